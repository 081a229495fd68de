// Stand-in for NeoForge's events posted around drawing a player-shaped entity; Pre can cancel the drawing.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Keeps the render state, pose stack and collector but drops the renderer passed to Pre and Post,
 * so unlike NeoForge's event it has no getRenderer.
 */
public abstract class RenderPlayerEvent<T extends LivingEntity> extends Event {
    private final AvatarRenderState renderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;

    protected RenderPlayerEvent(AvatarRenderState renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
    }

    public AvatarRenderState getRenderState() {
        return renderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    public static class Pre<T extends LivingEntity> extends RenderPlayerEvent<T> implements ICancellableEvent {
        public Pre(AvatarRenderState renderState, AvatarRenderer<T> renderer, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
            super(renderState, poseStack, submitNodeCollector);
        }
    }

    public static class Post<T extends LivingEntity> extends RenderPlayerEvent<T> {
        public Post(AvatarRenderState renderState, AvatarRenderer<T> renderer, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
            super(renderState, poseStack, submitNodeCollector);
        }
    }
}
