/*
 * Turns boss entities into render state each frame and then draws them. The extraction step starts
 * from the model's hold pose or a sampled animation clip. For the assistant librarian it blends
 * separate black-fire and white-fire clips per bone. Legs, and the Yesod boss's left arm, then get
 * a walk-driven gait rotation, and the finished bone list is frozen into State. Drawing reads only
 * State: it applies yaw and death roll around the model, then for the librarian draws its shots in
 * the unrotated frame.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.AssistantLibrarianBossEntity;
import dev.carmen.boss.FieryInvitationCombatant;
import dev.carmen.boss.YesodBossEntity;
import dev.carmen.core.combat.ActionTimeMap;
import dev.carmen.core.model.FieryInvitationGait;

import java.util.ArrayList;
import java.util.List;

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

import org.joml.Vector3f;

/**
 * Generic over any combatant type; anything type-specific is chosen by instanceof checks during
 * extraction.
 */
public final class FieryInvitationActorRenderer<T extends FieryInvitationCombatant> extends EntityRenderer<T, FieryInvitationActorRenderer.State> {
    public FieryInvitationActorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    /**
     * Both registrations must be hooked onto the mod bus before any of these entities can be
     * drawn.
     */
    public static void register(IEventBus bus) {
        FieryInvitationActorModel.register(bus);
        SolemnLamentShootingRenderer.register(bus);
    }

    public static final class State extends EntityRenderState {
        FieryInvitationActorModel.Snapshot model;
        List<FieryInvitationActorModel.Transform> transforms;
        boolean librarian;
        boolean shooting;
        float yaw;
        float pitch;
        float deathRoll;
        float coatPosition;
        float coatSpeed;
        int overlay;
        /**
         * Ticks since each hand last fired, with fractional partial ticks; positive infinity when
         * that hand has never fired.
         */
        double blackAge;
        double whiteAge;
        Vec3 blackOrigin = Vec3.ZERO;
        Vec3 blackTarget = Vec3.ZERO;
        Vec3 whiteOrigin = Vec3.ZERO;
        Vec3 whiteTarget = Vec3.ZERO;
        int actorId;
        boolean trailActive;
        String motion;
        long actionStartedAt;
        long empoweredAt;
        double gameTime;
        double actionSpeed;
        double normalActionSpeed;
        ActionTimeMap timeMap;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean shouldShowName(T entity, double distance) {
        return false;
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity) {
        // The librarian's shots are drawn from its own submit call, so its culling box is widened
        // far beyond the body so the entity keeps being submitted while the shots are on screen.
        return entity.getBoundingBox().inflate(entity instanceof AssistantLibrarianBossEntity ? 50.0 : 6.0);
    }

    @Override
    public void extractRenderState(T entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.librarian = entity instanceof AssistantLibrarianBossEntity;
        state.model = FieryInvitationActorModel.snapshot(state.librarian);
        state.yaw = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
        state.pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        // The roll eases in by square root and caps at -90 degrees. At deathTime 1 with partial 0
        // it is 0; it reaches the cap when deathTime + partial - 1 hits 12.5, since 12.5 / 20 *
        // 1.6 = 1.
        state.deathRoll = entity.deathTime > 0 ? -90F * Math.min(1F, Mth.sqrt((entity.deathTime + partialTicks - 1F) / 20F * 1.6F)) : 0F;
        // Selects the red damage tint while hurt or dying.
        state.overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
        state.trailActive = false;
        state.coatPosition = entity.walkAnimation.position(partialTicks);
        // The coat gets no swing for the librarian, when dead, or while the story is paused.
        state.coatSpeed = !state.librarian && entity.isAlive() && !entity.storyPaused() ? entity.walkAnimation.speed(partialTicks) : 0F;
        // submit draws nothing when there is no snapshot, so the bone transforms are left unset
        // here.
        if (state.model == null) {
            return;
        }
        var bones = state.model.data().bones();
        double now = (double) entity.level().getGameTime() + partialTicks;
        // Mutable copy of the hold pose, used as the default for every bone that no clip
        // overrides.
        var transforms = new ArrayList<>(state.model.data().hold());
        if (entity instanceof YesodBossEntity yesod) {
            String motion = yesod.animationClip();
            state.actorId = entity.getId();
            state.motion = motion;
            state.actionStartedAt = yesod.actionStartedAt();
            state.gameTime = now;
            state.actionSpeed = yesod.animationSpeedMultiplier();
            state.timeMap = yesod.animationTimeMap();
            state.normalActionSpeed = yesod.normalAnimationSpeedMultiplier();
            // -1 is stored as the empowered time during charge and stagger.
            state.empoweredAt = motion.equals("charge") || motion.equals("stagger") ? -1L : yesod.empoweredAt();
            state.trailActive = entity.isAlive() && !entity.storyPaused() && !motion.isEmpty() && !motion.equals("stagger");
            // A Yesod clip replaces the whole hold pose rather than blending over it.
            transforms = new ArrayList<>(FieryInvitationActorModel.sample(state.model, motion, yesod.animationSeconds(now)));
        } else if (entity instanceof AssistantLibrarianBossEntity librarian) {
            state.shooting = entity.isAlive() && librarian.shooting();
            state.blackAge = age(now, librarian.lastShotTick(false));
            state.whiteAge = age(now, librarian.lastShotTick(true));
            state.blackOrigin = librarian.shotOrigin(false);
            state.blackTarget = librarian.shotTarget(false);
            state.whiteOrigin = librarian.shotOrigin(true);
            state.whiteTarget = librarian.shotTarget(true);
            // Ages are in ticks; dividing by 20 turns them into the seconds the clip sampler
            // takes.
            var black = FieryInvitationActorModel.sample(state.model, "black_fire", state.blackAge / 20.0);
            var white = FieryInvitationActorModel.sample(state.model, "white_fire", state.whiteAge / 20.0);
            // The right arm follows the black clip and the left arm the white clip. The body
            // follows whichever hand fired more recently. With blackAge 5 and whiteAge 30 the body
            // uses black; on a tie, including both infinite, it uses white.
            for (int i = 0; i < bones.size(); i++) {
                String name = bones.get(i).name();
                if (name.equals("right_arm")) {
                    transforms.set(i, black.get(i));
                } else if (name.equals("left_arm")) {
                    transforms.set(i, white.get(i));
                } else if (name.equals("body")) {
                    transforms.set(i, state.blackAge < state.whiteAge ? black.get(i) : white.get(i));
                }
            }
        }

        // Gait speed drops to zero when dead or paused. For Yesod it is also zero in any motion
        // other than pacing or pursuing, which freezes the swing without moving the limb off the
        // base pose.
        float speed = entity.isAlive() && !entity.storyPaused()
            && (!(entity instanceof YesodBossEntity y) || y.motion() == YesodBossEntity.Motion.PACING || y.motion() == YesodBossEntity.Motion.PURSUING)
            ? entity.walkAnimation.speed(partialTicks) : 0F;
        for (int i = 0; i < bones.size(); i++) {
            String name = bones.get(i).name();
            // Legs get gait for every actor, but the left arm and forearm only for Yesod. Every
            // other bone is skipped.
            boolean freeArm = entity instanceof YesodBossEntity && (name.equals("left_arm") || name.equals("left_forearm"));
            if (!freeArm && !name.equals("right_leg") && !name.equals("left_leg")) {
                continue;
            }
            var old = transforms.get(i);
            float position = entity.walkAnimation.position(partialTicks);
            // The translation is kept as a fresh copy, and only the rotation is replaced by the
            // gait function applied to the clip's rotation.
            transforms.set(i, new FieryInvitationActorModel.Transform(new Vector3f(old.translation()), freeArm
                ? FieryInvitationGait.freeArm(old.rotation(), name.equals("left_forearm"), position, speed)
                : FieryInvitationGait.leg(old.rotation(), name.equals("right_leg"), position, speed)));
        }
        // Frozen so the drawing side cannot alter the list.
        state.transforms = List.copyOf(transforms);
    }

    private static double age(double now, long tick) {
        // A negative tick means the hand has never fired, so infinity is returned. Otherwise the
        // age is clamped at zero; now 105.5 and tick 100 give 5.5.
        return tick < 0 ? Double.POSITIVE_INFINITY : Math.max(0, now - tick);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Invisible actors and actors without a model skip their own geometry, but super.submit
        // still runs.
        if (!state.isInvisible && state.model != null) {
            pose.pushPose();
            // Yaw is negated and applied before the death roll, so the roll tips the model about
            // its already-turned axis.
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            pose.mulPose(Axis.ZP.rotationDegrees(state.deathRoll));
            if (state.librarian) {
                FieryInvitationActorModel.submitLibrarian(state.model, state.transforms, state.pitch, pose, collector, state.lightCoords, state.overlay);
            } else {
                FieryInvitationActorModel.submit(state.model, state.transforms, state.coatPosition, state.coatSpeed,
                    pose, collector, state.lightCoords, state.overlay);
            }
            pose.popPose();
            // Shots are submitted after popPose, so they use the entity-origin pose without the
            // body's yaw or roll.
            if (state.librarian) {
                SolemnLamentShootingRenderer.submit(state, pose, collector, camera.pos);
            }
        }
        super.submit(state, pose, collector, camera);
    }
}
