// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.SwordItem: the mod only tells melee weapons apart from other items.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) { super(properties); }
}
