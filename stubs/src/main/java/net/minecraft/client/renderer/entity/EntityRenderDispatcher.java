// Stand-in for Minecraft's EntityRenderDispatcher: the renderer of each entity type, the players' renderers by skin model, and the render-state modifiers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = new EnumMap<>(PlayerModelType.class);
    private final List<RegisterRenderStateModifiersEvent.EntityModifier> renderStateModifiers = new ArrayList<>();

    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) {
        renderers.put(type, renderer);
    }

    public void registerPlayer(PlayerModelType model, AvatarRenderer<AbstractClientPlayer> renderer) {
        playerRenderers.put(model, renderer);
    }

    /** A client player is drawn by the renderer of its skin's model. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player && playerRenderers.containsKey(player.getSkin().model()))
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) playerRenderers.get(player.getSkin().model());
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    /** Filled by the client's registration (RegisterRenderStateModifiersEvent). */
    public List<RegisterRenderStateModifiersEvent.EntityModifier> renderStateModifiers() {
        return renderStateModifiers;
    }

    /** Runs the modifiers that match the renderer on a state it has just extracted. */
    public void modifyRenderState(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
        for (RegisterRenderStateModifiersEvent.EntityModifier modifier : renderStateModifiers) modifier.apply(renderer, entity, state);
    }
}
