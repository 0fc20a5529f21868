// Stand-in for Forge 47 net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: the vanilla HUD parts the mod checks.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar"), PLAYER_HEALTH("player_health"), ARMOR_LEVEL("armor_level"), FOOD_LEVEL("food_level"), EXPERIENCE_BAR("experience_bar");

    private final NamedGuiOverlay type;
    VanillaGuiOverlay(String id) { type = new NamedGuiOverlay(new ResourceLocation("minecraft", id)); }
    public NamedGuiOverlay type() { return type; }
}
