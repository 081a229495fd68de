// Stand-in for NeoForge's client mod-bus renderer events: registering entity renderers and adding layers to built ones.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Collects a renderer provider for each entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers;

        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
            this.providers = providers;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            providers.put(type, provider);
        }
    }

    /** Posted once the renderers are built, so that layers can be added to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
        private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers;
        private final Map<PlayerModelType, AvatarRenderer<?>> mannequinRenderers;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers, Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers,
                Map<PlayerModelType, AvatarRenderer<?>> mannequinRenderers) {
            this.renderers = renderers;
            this.playerRenderers = playerRenderers;
            this.mannequinRenderers = mannequinRenderers;
        }

        public Set<EntityType<?>> getEntityTypes() {
            return renderers.keySet();
        }

        public EntityRenderer<?, ?> getRenderer(EntityType<?> type) {
            return renderers.get(type);
        }

        public Set<PlayerModelType> getSkins() {
            return playerRenderers.keySet();
        }

        public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(PlayerModelType skin) {
            return playerRenderers.get(skin);
        }

        public AvatarRenderer<?> getMannequinRenderer(PlayerModelType skin) {
            return mannequinRenderers.get(skin);
        }
    }
}
