// Stand-in for Forge 47 net.minecraftforge.client.event.EntityRenderersEvent: renderer registration and player-skin layers.
package net.minecraftforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers;
        /** providers: the game's renderer table that registrations go into. */
        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) { this.providers = providers; }
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) { providers.put(type, provider); }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, ? extends EntityRenderer<? extends Player>> skins;
        /** skins: the player renderers by skin model name ("default", "slim"). */
        public AddLayers(Map<String, ? extends EntityRenderer<? extends Player>> skins) { this.skins = skins; }
        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(String name) { return (R) skins.get(name); }
    }
}
