// Stand-in for Forge 47 net.minecraftforge.client.gui.overlay.NamedGuiOverlay: a HUD overlay known by id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id) {}
