// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.CrossbowItem: the mod only tells crossbows apart from other items.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) { super(properties); }
}
