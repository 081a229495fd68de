/*
 * Renders rats as posed actor models, one model per hunt variant, loaded and checked on each
 * resource reload. A reload listener reads every variant's scene and animation data in prepare and
 * validates each bone rotation of the hold pose and of every attack and walk frame. In apply it
 * then publishes an immutable map of render snapshots through a volatile field. Per frame,
 * extractRenderState picks the variant's snapshot, blends the walk cycle over the hold pose and
 * overrides the right arm with the attack clip for 15 ticks after a swing; submit then turns and
 * tips the model and draws it.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.core.boss.RatHuntRules;
import dev.carmen.core.model.RatPose;
import dev.carmen.entity.RatEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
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

public final class RatRenderer extends EntityRenderer<RatEntity, RatRenderer.State> {
    /**
     * Replaced as a whole by the reload listener and read on each extract, so readers see either
     * the old or the new complete map; it starts empty, so no rat draws until the first reload.
     */
    private static volatile Map<RatHuntRules.Variant, FieryInvitationActorModel.Snapshot> models =
            Map.of();

    public RatRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static final class State extends EntityRenderState {
        FieryInvitationActorModel.Snapshot model;
        List<FieryInvitationActorModel.Transform> pose;
        float yaw;
        float death;
        int overlay;
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(
                (AddClientReloadListenersEvent event) -> event.addListener(
                        Identifier.parse("carmen:rats"),
                        new Models()
                )
        );
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean shouldShowName(RatEntity rat, double distance) {
        // Name tags are never drawn for rats, whatever the distance.
        return false;
    }

    @Override
    public void extractRenderState(RatEntity rat, State state, float partialTick) {
        super.extractRenderState(rat, state, partialTick);
        state.model = models.get(rat.variant());
        // A variant with no loaded model leaves the rest of the state untouched, and submit skips
        // drawing because model is null.
        if (state.model == null) return;
        // rotLerp interpolates across the wrap between -180 and 180 degrees.
        state.yaw = Mth.rotLerp(partialTick, rat.yRotO, rat.getYRot());
        // Tips the corpse to a 90-degree roll over 20 ticks; at deathTime 10 and partial tick 0.5
        // that is 90 * 10.5 / 20 = 47.25 degrees.
        state.death = rat.deathTime > 0
                ? 90.0F * Math.min(1.0F, (rat.deathTime + partialTick) / 20.0F)
                : 0.0F;
        // The overlay's v row is picked from one flag that is true while the rat is hurt or dying.
        state.overlay = OverlayTexture.pack(
                0,
                OverlayTexture.v(rat.hurtTime > 0 || rat.deathTime > 0)
        );

        List<FieryInvitationActorModel.Transform> hold = state.model.data().hold();
        // A negative swing start means no swing and gives an infinite age, which keeps the attack
        // override below off; otherwise the age is the ticks since the swing plus the partial
        // tick.
        double attackAge = rat.swingStartedAt() < 0L
                ? Double.POSITIVE_INFINITY
                : (rat.level().getGameTime() - rat.swingStartedAt()) + (double) partialTick;
        List<FieryInvitationActorModel.Transform> attack =
                FieryInvitationActorModel.sample(state.model, "attack", attackAge / 20.0);
        // Treats walk position times 0.6662 as a phase in radians and keeps the fraction of one
        // turn, which is used as the sample time into the walk clip.
        double walkSeconds = rat.walkAnimation.position(partialTick) * 0.6662 / (2.0 * Math.PI) % 1.0;
        // Walk speed is the blend weight toward the walk sample, capped at 1; a dead rat gets
        // weight 0.
        List<FieryInvitationActorModel.Transform> walk = FieryInvitationActorModel.blend(
                hold,
                FieryInvitationActorModel.sample(state.model, "walk", walkSeconds),
                rat.isAlive()
                        ? Math.min(1.0F, rat.walkAnimation.speed(partialTick))
                        : 0.0F
        );
        ArrayList<FieryInvitationActorModel.Transform> pose = new ArrayList<>(walk);
        // For 15 ticks after a swing only the right_arm and right_forearm bones take the attack
        // sample; pose lists and the model's bones are matched by index.
        if (rat.isAlive() && attackAge < 15.0) {
            for (int index = 0; index < pose.size(); index++) {
                String bone = state.model.data().bones().get(index).name();
                if (bone.equals("right_arm") || bone.equals("right_forearm")) {
                    pose.set(index, attack.get(index));
                }
            }
        }
        // An immutable copy, so the render state does not share the working list.
        state.pose = List.copyOf(pose);
    }

    @Override
    public void submit(
            State state,
            PoseStack pose,
            SubmitNodeCollector nodes,
            CameraRenderState camera
    ) {
        if (!state.isInvisible && state.model != null) {
            pose.pushPose();
            // Yaw is applied first and the death roll second, so the roll turns about the
            // already-yawed frame.
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            pose.mulPose(Axis.ZP.rotationDegrees(state.death));
            FieryInvitationActorModel.submit(
                    state.model,
                    state.pose,
                    pose,
                    nodes,
                    state.lightCoords,
                    state.overlay
            );
            pose.popPose();
        }
        // The base renderer still runs for invisible rats and for rats with no model.
        super.submit(state, pose, nodes, camera);
    }

    private static final class Models extends SimplePreparableReloadListener<
            Map<RatHuntRules.Variant, FieryInvitationActorModel.Data>> {
        @Override
        protected Map<RatHuntRules.Variant, FieryInvitationActorModel.Data> prepare(
                ResourceManager resources,
                ProfilerFiller profiler
        ) {
            // prepare reads only the attack and walk clips of each variant and builds the whole
            // map before apply sees any of it.
            EnumMap<RatHuntRules.Variant, FieryInvitationActorModel.Data> loaded =
                    new EnumMap<>(RatHuntRules.Variant.class);
            for (RatHuntRules.Variant variant : RatHuntRules.Variant.values()) {
                String base = "carmen:rats/" + variant.id();
                FieryInvitationActorModel.Data data = FieryInvitationActorModel.readActor(
                        resources,
                        Identifier.parse(base + ".scene.json"),
                        Identifier.parse(base + ".animation.json"),
                        texture(variant),
                        Set.of("attack", "walk"),
                        null
                );
                // Checks every bone rotation of the hold pose and of every frame of each clip
                // through RatPose.validate, labelled by variant, clip, sample time and bone so
                // each check names its exact frame.
                validate(data, data.hold(), variant.id() + "/hold");
                data.clips().forEach((clip, samples) -> samples.frames().forEach(
                        sample -> validate(
                                data,
                                sample.pose(),
                                variant.id() + "/" + clip + "/" + sample.time()
                        )
                ));
                loaded.put(variant, data);
            }
            return Map.copyOf(loaded);
        }

        @Override
        protected void apply(
                Map<RatHuntRules.Variant, FieryInvitationActorModel.Data> data,
                ResourceManager resources,
                ProfilerFiller profiler
        ) {
            // Snapshots are built here and then published in one assignment; each gets the
            // variant's texture and the name carmen_rat_ followed by the variant id.
            EnumMap<RatHuntRules.Variant, FieryInvitationActorModel.Snapshot> next =
                    new EnumMap<>(RatHuntRules.Variant.class);
            data.forEach((variant, model) -> next.put(
                    variant,
                    FieryInvitationActorModel.snapshot(
                            model,
                            texture(variant),
                            "carmen_rat_" + variant.id()
                    )
            ));
            RatRenderer.models = Map.copyOf(next);
        }

        private static Identifier texture(RatHuntRules.Variant variant) {
            // The path is carmen:textures/entity/rats/ followed by the variant id and .png;
            // prepare and apply both use it.
            return Identifier.parse("carmen:textures/entity/rats/" + variant.id() + ".png");
        }

        private static void validate(
                FieryInvitationActorModel.Data data,
                List<FieryInvitationActorModel.Transform> pose,
                String context
        ) {
            // Pairs each pose entry with the bone at the same index, so the pose is expected to be
            // no longer than the bone list.
            for (int index = 0; index < pose.size(); index++) {
                String bone = data.bones().get(index).name();
                RatPose.validate(
                        bone,
                        new Quaterniond(pose.get(index).rotation()),
                        context + "/" + bone
                );
            }
        }
    }
}
