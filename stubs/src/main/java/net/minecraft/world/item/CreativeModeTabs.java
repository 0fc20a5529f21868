// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.CreativeModeTabs: only what the symbioses mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256839_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab")), new ResourceLocation("food_and_drinks"));
}
