// Stand-in for NeoForge's client mod-bus event that adds functions run on an entity's render state after a matching renderer extracts it.
package net.neoforged.neoforge.client.renderstate;

import java.util.List;
import java.util.function.BiConsumer;

import com.google.common.reflect.TypeToken;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class RegisterRenderStateModifiersEvent extends Event {
    /** One modifier, for renderers of the given class (and its subclasses). */
    public record EntityModifier(Class<?> rendererClass, BiConsumer<Entity, EntityRenderState> modifier) {
        /** Called by the host after a renderer extracted the state of an entity. */
        public void apply(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
            if (rendererClass.isInstance(renderer)) modifier.accept(entity, state);
        }
    }

    private final List<EntityModifier> modifiers;

    public RegisterRenderStateModifiersEvent(List<EntityModifier> modifiers) {
        this.modifiers = modifiers;
    }

    public <T extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends T, ? extends S>> renderer, BiConsumer<T, S> modifier) {
        add(renderer.getRawType(), modifier);
    }

    public <T extends Entity, S extends EntityRenderState> void registerEntityModifier(
            Class<? extends EntityRenderer<? extends T, ? extends S>> renderer, BiConsumer<T, S> modifier) {
        add(renderer, modifier);
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity, S extends EntityRenderState> void add(Class<?> renderer, BiConsumer<T, S> modifier) {
        modifiers.add(new EntityModifier(renderer, (entity, state) -> modifier.accept((T) entity, (S) state)));
    }
}
