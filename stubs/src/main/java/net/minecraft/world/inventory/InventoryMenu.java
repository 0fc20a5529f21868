// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.InventoryMenu: only what the symbioses mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {}
}
