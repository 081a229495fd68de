/*
 * Renders the rabbit squad entity. extractRenderState copies the current model snapshot,
 * interpolated yaw and pitch, walk animation, hurt overlay and last-shot data into State, and
 * submit rotates by yaw, draws the baked model through RabbitSquadModel.submit, then hands the
 * same state to RabbitSquadShootingRenderer. The culling box grows to cover a recent shot's line,
 * and register wires the model's and the shooting renderer's listeners on one bus.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.entity.RabbitSquadEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

public final class RabbitSquadRenderer
    extends EntityRenderer<RabbitSquadEntity, RabbitSquadRenderer.State>
{
    public static final class State extends EntityRenderState {
        RabbitSquadModel.Snapshot model;
        boolean shooting;
        float yaw;
        float pitch;
        float walkPosition;
        float walkSpeed;
        int overlay;
        double shotAgeTicks;
        Vec3 shotOrigin = Vec3.ZERO;
        Vec3 shotTarget = Vec3.ZERO;
    }

    public RabbitSquadRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void register(IEventBus bus) {
        RabbitSquadModel.register(bus);
        RabbitSquadShootingRenderer.register(bus);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(
        RabbitSquadEntity entity
    ) {
        // Starts from the entity box grown by 2 blocks; a negative lastShotTick means no shot yet.
        // A shot at tick 100 still widens the box at game time 102 but not at 103.
        var bounds = entity.getBoundingBox().inflate(2.0);
        // Keep a recent shot's tracer inside the culling box
        if (entity.lastShotTick() >= 0L
            && entity.level().getGameTime() - entity.lastShotTick() < 3L)
            bounds = bounds.minmax(new AABB(
                entity.lastShotOrigin(),
                entity.lastShotTarget()
            ).inflate(0.1));
        return bounds;
    }

    @Override
    public void extractRenderState(
        RabbitSquadEntity entity,
        State state,
        float partialTicks
    ) {
        super.extractRenderState(entity, state, partialTicks);
        state.model = RabbitSquadModel.snapshot();
        // Dead entities never take the shooting pose.
        state.shooting = entity.isAlive() && entity.isShooting();
        state.yaw = Mth.rotLerp(
            partialTicks,
            entity.yRotO,
            entity.getYRot()
        );
        state.pitch = Mth.lerp(
            partialTicks,
            entity.xRotO,
            entity.getXRot()
        );
        state.walkPosition = entity.walkAnimation.position(partialTicks);
        // Walk speed is zero when dead or riding, which makes the leg stride zero so legs hold
        // still.
        state.walkSpeed = entity.isAlive() && !entity.isPassenger()
            ? entity.walkAnimation.speed(partialTicks)
            : 0.0F;
        // Selects the hurt row of the overlay texture while the entity is hurt or dying.
        state.overlay = OverlayTexture.pack(
            0,
            OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0)
        );
        // Age in fractional ticks since the last shot; game time 200, partial tick 0.5 and shot
        // tick 199 give 1.5. With no shot it is infinite, so any age limit compares false.
        state.shotAgeTicks = entity.lastShotTick() < 0L
            ? Double.POSITIVE_INFINITY
            : (double) entity.level().getGameTime()
                + partialTicks
                - entity.lastShotTick();
        state.shotOrigin = entity.lastShotOrigin();
        state.shotTarget = entity.lastShotTarget();
    }

    @Override
    public void submit(
        State state,
        PoseStack pose,
        SubmitNodeCollector collector,
        CameraRenderState camera
    ) {
        // Nothing is drawn before the first reload has published a model or while invisible, yet
        // super.submit still runs.
        if (!state.isInvisible && state.model != null) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            RabbitSquadModel.submit(
                state.model,
                state.shooting,
                state.pitch,
                state.walkPosition,
                state.walkSpeed,
                pose,
                collector,
                state.lightCoords,
                state.overlay
            );
            pose.popPose();
            // Called after popPose, so the shooting renderer receives the pose without the yaw
            // rotation, along with the camera position.
            RabbitSquadShootingRenderer.submit(
                state,
                pose,
                collector,
                camera.pos
            );
        }
        super.submit(state, pose, collector, camera);
    }
}
