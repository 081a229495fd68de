/*
 * Draws the Sweeper from an actor model and a trail effect that a client reload listener loads
 * into one shared static Appearance. Models.prepare reads and checks the assets off the main
 * thread, and apply publishes them. extractRenderState copies that reference into the per-frame
 * State and picks the pose: the attack clip during a swing, otherwise the hold pose with walking
 * legs. submit applies yaw and the death tilt, then draws the model and the trail, and no model is
 * drawn before the first reload completes.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.core.model.FieryInvitationGait;
import dev.carmen.core.model.RatPose;
import dev.carmen.entity.SweeperEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Quaterniond;

public final class SweeperRenderer extends EntityRenderer<SweeperEntity, SweeperRenderer.State> {
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/entity/sweepers/a.png");
    /**
     * Volatile because apply writes it on reload while extraction reads it each frame; it stays
     * null until the first reload.
     */
    private static volatile Appearance appearance;

    public SweeperRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Without the reload listener added here, appearance stays null and no Sweeper model is ever
     * drawn.
     */
    public static void register(IEventBus modBus) {
        SweeperTrail.register(modBus);
        modBus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.parse("carmen:sweeper"), new Models()
        ));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean shouldShowName(SweeperEntity entity, double distance) {
        return false;
    }

    @Override
    public void extractRenderState(SweeperEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Copied once so that submit uses the same Appearance even if a reload replaces the static
        // field meanwhile.
        state.appearance = appearance;
        if (state.appearance == null) return;

        FieryInvitationActorModel.Snapshot actor = state.appearance.actor();
        state.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        // The tilt grows over 20 ticks of dying and then stays at 90 degrees: deathTime 10 with
        // partialTick 0.5 gives 10.5 / 20 × 90 = 47.25.
        state.death = entity.deathTime > 0
                ? Math.min(1F, (entity.deathTime + partialTick) / 20F) * 90F : 0F;
        state.overlay = OverlayTexture.pack(
                0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
        // Seconds since the swing began, at 20 ticks a second, so 5.5 ticks gives 0.275. A dead
        // entity or one with no recorded swing gives infinity, which skips both the attack clip
        // and the trail.
        state.attackTime = !entity.isAlive() || entity.swingStartedAt() < 0 ? Double.POSITIVE_INFINITY
                : (entity.level().getGameTime() - entity.swingStartedAt() + partialTick) / 20F;

        // A negative time, from a start after the current game time, also falls through to the
        // walk pose.
        if (state.attackTime >= 0.0 && state.attackTime < 1.25) {
            state.pose = FieryInvitationActorModel.sample(actor, "attack", state.attackTime);
            return;
        }

        // Outside the attack, the legs of the hold pose follow the walk gait.
        ArrayList<FieryInvitationActorModel.Transform> pose =
                new ArrayList<>(actor.data().hold());
        // The hold list is indexed like the bones list, so entry i belongs to bone i.
        for (int i = 0; i < pose.size(); i++) {
            String bone = actor.data().bones().get(i).name();
            if (bone.equals("right_leg") || bone.equals("left_leg")) {
                FieryInvitationActorModel.Transform hold = pose.get(i);
                // Only leg rotations change and translations are kept; a dead Sweeper passes a
                // walk speed of 0.
                pose.set(i, new FieryInvitationActorModel.Transform(
                        hold.translation(), FieryInvitationGait.leg(
                        hold.rotation(), bone.equals("right_leg"),
                        entity.walkAnimation.position(partialTick),
                        entity.isAlive() ? entity.walkAnimation.speed(partialTick) : 0F)));
            }
        }
        state.pose = List.copyOf(pose);
    }

    @Override
    public void submit(State state, PoseStack stack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // The inherited submit runs whether or not the model is drawn.
        if (!state.isInvisible && state.appearance != null) {
            stack.pushPose();
            // Yaw is applied first, so the death tilt about Z happens in the Sweeper's own facing
            // frame.
            stack.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            stack.mulPose(Axis.ZP.rotationDegrees(state.death));
            FieryInvitationActorModel.submit(state.appearance.actor(), state.pose, stack,
                    collector, state.lightCoords, state.overlay);
            // The trail gets the same attack time and the same rotated pose, so it follows the
            // swing and is skipped when that time is infinite.
            SweeperTrail.submit(state.appearance.trail(), state.attackTime, stack, collector);
            stack.popPose();
        }
        super.submit(state, stack, collector, camera);
    }

    /**
     * A single reference keeps the actor and the trail from the same reload paired.
     */
    private record Appearance(FieryInvitationActorModel.Snapshot actor,
                               SweeperTrail.Data trail) {}
    private record Prepared(FieryInvitationActorModel.Data actor,
                             SweeperTrail.Data trail) {}

    public static final class State extends EntityRenderState {
        Appearance appearance;
        List<FieryInvitationActorModel.Transform> pose;
        float yaw;
        float death;
        double attackTime;
        int overlay;
    }

    private static final class Models
            extends SimplePreparableReloadListener<Prepared> {
        @Override
        protected Prepared prepare(ResourceManager resources,
                                   ProfilerFiller profiler) {
            FieryInvitationActorModel.Data actor = FieryInvitationActorModel.readActor(resources,
                    Identifier.parse("carmen:sweepers/a/model.scene.json"),
                    Identifier.parse("carmen:sweepers/a/animation.json"),
                    TEXTURE, Set.of("attack"), null);
            // Every bone rotation of every frame of every clip goes to RatPose.validate at reload
            // time, labelled with the clip name and the frame time.
            actor.clips().forEach((name, clip) -> clip.frames().forEach(frame -> {
                for (int i = 0; i < frame.pose().size(); i++) {
                    RatPose.validate(actor.bones().get(i).name(),
                            new Quaterniond(frame.pose().get(i).rotation()),
                            "Sweeper/" + name + "/" + frame.time());
                }
            }));
            return new Prepared(actor, SweeperTrail.read(resources));
        }

        @Override
        protected void apply(Prepared data, ResourceManager resources,
                             ProfilerFiller profiler) {
            // Replaces both parts in one assignment and turns the raw actor data into a snapshot
            // here.
            appearance = new Appearance(
                    FieryInvitationActorModel.snapshot(data.actor(), TEXTURE, "carmen_sweeper"),
                    data.trail());
        }
    }
}
