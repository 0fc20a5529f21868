// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.PickaxeItem: the mod only tells pickaxes apart from other items.
package net.minecraft.world.item;

public class PickaxeItem extends Item {
    public PickaxeItem(Properties properties) { super(properties); }
}
