/*
 * Renders the boss by copying entity data into a per-frame State, sampling the current animation
 * into one transform per bone, and drawing those transforms through ArgaliaModel.
 * extractRenderState must run before submit, since it fills every field that submit reads. It
 * keeps a Playback per entity across frames to notice when an animation changes. When one of three
 * interrupt animations starts, it freezes the interrupted pose and blends out of it over the first
 * 0.15 seconds. In phase one it layers a walk cycle on top, and during the phase-two hook it
 * overrides the floating scythe bone.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.core.model.ArgaliaPose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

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

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArgaliaBossRenderer extends EntityRenderer<ArgaliaBossEntity, ArgaliaBossRenderer.State> {
    /**
     * Length of the blend out of a frozen pose. At 0.075 seconds into the new animation the blend
     * weight is 0.5.
     */
    private static final double INTERRUPT_BLEND_SECONDS = 0.15;
    /**
     * Keeps per-entity history between frames. Weak keys let an entry go once nothing else holds
     * the entity.
     */
    private final Map<ArgaliaBossEntity, Playback> playback = new WeakHashMap<>();

    public ArgaliaBossRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void register(IEventBus bus) {
        ArgaliaModel.register(bus);
    }

    /**
     * Per-frame values taken from the entity. submit reads them, and the trail sources read them
     * from the level's entity render states. gameTime is counted in ticks and includes the partial
     * tick.
     */
    public static final class State extends EntityRenderState {
        int entityId;
        long actionStartedAt;
        long actionEndsAt;
        double gameTime;
        double animationSeconds;
        String animation;
        float yaw;
        int overlay;
        ArgaliaModel.Snapshot model;
        List<ArgaliaPose.Transform> transforms;
        boolean phaseTwo;
        ArgaliaBossEntity.Motion motion;
        long transformationBurstAt;
        boolean auraActive;
        long hookPullStartedAt;
        Vec3 hookTarget = Vec3.ZERO;
        Vec3 hookDestination = Vec3.ZERO;
    }

    /**
     * What was last sampled for one entity. It is compared against the next frame to detect a new
     * animation or a restart, and it lets the pose at the moment of interruption be rebuilt.
     */
    private static final class Playback {
        ArgaliaModel.Snapshot model;
        String animation = "";
        long startedAt;
        double gameTime;
        double seconds;
        float speed;
        List<ArgaliaPose.Transform> interruptedPose;
        Walk walk;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean shouldShowName(ArgaliaBossEntity entity, double distanceToCameraSq) {
        return false;
    }

    @Override
    protected AABB getBoundingBoxForCulling(ArgaliaBossEntity entity) {
        // The culling box grows by 100 during the phase-two hook, when the scythe flies far from
        // the body. It grows by 10 for the rest of phase two and by 5 in phase one.
        return entity.getBoundingBox()
                .inflate(entity.phaseTwo() ? entity.animationId().equals("conduct_hook") ? 100.0 : 10.0 : 5.0);
    }

    @Override
    public void extractRenderState(ArgaliaBossEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.yaw = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
        // Selects the hurt tint while the entity is hurt or dying.
        state.overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
        state.phaseTwo = entity.phaseTwo();
        state.motion = entity.motion();
        state.transformationBurstAt = entity.transformationBurstAt();
        state.auraActive = entity.auraActive();
        state.hookPullStartedAt = entity.hookPullStartedAt();
        state.hookTarget = entity.hookTarget();
        state.hookDestination = entity.hookDestination();
        // The model snapshot depends on the phase and may be null. In that case no transforms are
        // built and submit draws nothing.
        state.model = ArgaliaModel.snapshot(state.phaseTwo);
        state.entityId = entity.getId();
        state.actionStartedAt = entity.actionStartedAt();
        state.actionEndsAt = entity.actionEndsAt();
        // Tick 1000 at partial tick 0.25 gives 1000.25.
        state.gameTime = entity.level().getGameTime() + (double) partialTicks;
        state.animationSeconds = entity.animationSeconds(state.gameTime);
        // Trail sources see an empty animation once the entity is dead. The sampling below still
        // uses entity.animationId().
        state.animation = entity.isAlive() ? entity.animationId() : "";
        if (state.model != null) {
            String animation = entity.animationId();
            double seconds = state.animationSeconds;
            Playback previous = playback.computeIfAbsent(entity, ignored -> new Playback());
            // A change is either a different animation id or the same id restarted at a new
            // actionStartedAt.
            boolean changed = !animation.equals(previous.animation) || entity.actionStartedAt() != previous.startedAt;
            // A new snapshot, for example after a phase change, drops the frozen pose because it
            // was sampled against the other model.
            if (previous.model != state.model) {
                previous.interruptedPose = null;
            } else if (changed && (animation.equals("stagger")
                    || animation.equals("floating_stagger")
                    || animation.equals("transition_kneel"))) {
                // Freeze the pose of the interrupted animation so the new one can blend out of it
                previous.interruptedPose = ArgaliaModel.sample(state.model, previous.animation,
                        previous.seconds + (entity.actionStartedAt() - previous.gameTime) / 20.0 * previous.speed);
                // The frozen pose is sampled at the instant the new action began. The old
                // animation's seconds are advanced by the ticks between its last frame and the new
                // start, divided by 20 and scaled by its speed. For example, 1.0 s, last frame at
                // tick 995, new start at 1000 and speed 1 give 1.25 s. The last walk layer is then
                // reapplied so the frozen pose keeps its leg motion.
                if (previous.walk != null) {
                    previous.interruptedPose = previous.walk.apply(state.model, previous.interruptedPose);
                }
            } else if (changed) {
                // Any other change starts the new animation without a blend.
                previous.interruptedPose = null;
            }
            state.transforms = ArgaliaModel.sample(state.model, animation, seconds);
            // The blend weight rises from 0 to 1 over the window. The first frame past the window
            // discards the frozen pose, so later frames never blend.
            if (previous.interruptedPose != null && seconds < INTERRUPT_BLEND_SECONDS) {
                state.transforms = ArgaliaModel.blend(state.model, previous.interruptedPose, state.transforms,
                        (float) (seconds / INTERRUPT_BLEND_SECONDS));
            } else {
                previous.interruptedPose = null;
            }
            // The walk direction is rotated into the body frame using the interpolated yaw:
            // forward is c·x + s·z and sideways is −s·x + c·z. The walk cycle therefore knows how
            // much of the motion is forward and how much is sideways.
            Vec3 direction = entity.walkDirection(partialTicks);
            double yaw = Math.toRadians(state.yaw);
            double c = Math.cos(yaw);
            double s = Math.sin(yaw);
            // Walk speed is forced to zero when the entity is dead, riding or staggered, which
            // stops the legs. freeArm is set only when no action animation is playing.
            boolean canWalk = entity.isAlive() && !entity.isPassenger() && entity.motion() != ArgaliaBossEntity.Motion.STAGGERED;
            Walk walk = new Walk(entity.walkAnimation.position(partialTicks),
                    canWalk ? entity.walkAnimation.speed(partialTicks) : 0.0F,
                    (float) (c * direction.x + s * direction.z), (float) (-s * direction.x + c * direction.z),
                    animation.isEmpty());
            // The walk layer applies only in phase one, and not during transition_kneel or
            // transform.
            if (!state.phaseTwo && !animation.equals("transition_kneel")
                    && !animation.equals("transform")) {
                state.transforms = walk.apply(state.model, state.transforms);
            }
            // The hook override runs last, so it replaces whatever the earlier layers did to the
            // scythe bone.
            if (state.phaseTwo && animation.equals("conduct_hook")) {
                state.transforms = hookPose(state, state.transforms);
            }
            // These values are remembered for the next frame's change test. walk is kept only in
            // phase one, where it is applied.
            previous.model = state.model;
            previous.animation = animation;
            previous.startedAt = entity.actionStartedAt();
            previous.gameTime = state.gameTime;
            previous.seconds = seconds;
            previous.speed = entity.animationSpeed();
            previous.walk = state.phaseTwo ? null : walk;
        }
    }

    /**
     * Replaces the floating_scythe transform so the scythe flies to the hook target and back. The
     * source list is returned unchanged when the model has no flight data or no such bone. Before
     * the pull, the scythe rotates in over 0.35 s and moves from rest to the target between 0.35
     * and 0.88 s. After the pull, it follows the destination for 10 ticks and then returns to rest
     * over 3 ticks while its rotation fades.
     */
    static List<ArgaliaPose.Transform> hookPose(State state, List<ArgaliaPose.Transform> source) {
        ArgaliaModel.Flight flight = state.model.data().flight();
        if (flight == null) return source;
        List<ArgaliaPose.Bone> bones = state.model.data().bones();
        int index = -1;
        for (int i = 0; i < bones.size(); i++) {
            if (bones.get(i).name().equals("floating_scythe")) {
                index = i;
                break;
            }
        }
        if (index < 0) return source;
        double angle = Math.toRadians(state.yaw);
        double c = Math.cos(angle), s = Math.sin(angle);
        Vector3f hub = flight.hub();
        // The flight hub is rotated by yaw into world space. At yaw 0 (c=1, s=0) the rest point is
        // the entity position plus the hub.
        Vec3 restWorld = new Vec3(state.x + c * hub.x - s * hub.z, state.y + hub.y, state.z + s * hub.x + c * hub.z);
        // The hook target is aimed 1.1 blocks above its stored point. The destination below uses
        // the same offset.
        Vec3 target = state.hookTarget.add(0, 1.1, 0);
        Vec3 anchor;
        double rotationAmount;
        // Once the pull has started the scythe travels to the destination, then returns to its rest position
        if (state.hookPullStartedAt >= 0 && state.gameTime >= state.hookPullStartedAt) {
            double age = state.gameTime - state.hookPullStartedAt;
            Vec3 arrived = state.hookDestination.add(0, 1.1, 0);
            // At age 5 the anchor is halfway from target to destination. At age 11.5, smooth(0.5)
            // = 0.5 puts it halfway back to rest.
            anchor = age <= 10 ? target.lerp(arrived, Math.clamp(age / 10, 0, 1))
                    : arrived.lerp(restWorld, smooth((age - 10) / 3));
            rotationAmount = age <= 10 ? 1 : 1 - smooth((age - 10) / 3);
        } else {
            // This is 0 at 0.35 s and 1 at 0.88 s. At 0.615 s it gives 0.5.
            double t = smooth((state.animationSeconds - 0.35) / 0.53);
            anchor = restWorld.lerp(target, t);
            rotationAmount = smooth(state.animationSeconds / 0.35);
        }
        double dx = anchor.x - state.x, dz = anchor.z - state.z;
        // The anchor is turned into model space with the inverse yaw rotation, the same formula
        // used for the walk direction.
        Vector3f local = new Vector3f((float) (c * dx + s * dz), (float) (anchor.y - state.y), (float) (-s * dx + c * dz));
        ArgaliaPose.Bone bone = bones.get(index);
        // The aim direction is fixed from rest toward the target, so the scythe keeps the same
        // orientation while it travels and returns.
        Vec3 direction = target.subtract(restWorld);
        Vector3f localDirection = new Vector3f((float) (c * direction.x + s * direction.z), (float) direction.y,
                (float) (-s * direction.x + c * direction.z));
        // The rotation is slerped from identity by rotationAmount, so 0 leaves the bone unrotated
        // and 1 applies the full hook rotation.
        Quaternionf rotation = new Quaternionf().slerp(ArgaliaPose.hookScytheRotation(localDirection, flight.restRotation()), (float) rotationAmount);
        Vector3f offset = new Vector3f(hub).sub(bone.pivot());
        rotation.transform(offset);
        // translation = local − pivot − R(hub − pivot), where R is the scaled rotation.
        Vector3f translation = local.sub(bone.pivot()).sub(offset);
        ArrayList<ArgaliaPose.Transform> result = new ArrayList<>(source);
        result.set(index, new ArgaliaPose.Transform(translation, rotation));
        return List.copyOf(result);
    }

    /**
     * Smoothstep: clamps the input to [0,1] and returns 3t² − 2t³. For example, 0.25 gives 0.15625
     * and 0.5 gives 0.5.
     */
    private static double smooth(double value) {
        double t = Math.clamp(value, 0, 1);
        return t * t * (3 - 2 * t);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Invisible entities and a null model draw no body, but super.submit still runs.
        if (!state.isInvisible && state.model != null) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw));
            ArgaliaModel.submit(state.model, state.transforms, pose, collector, state.lightCoords, state.overlay);
            pose.popPose();
        }
        super.submit(state, pose, collector, camera);
    }


    /**
     * Inputs of one frame's walk cycle, kept so the same walk can be reapplied later onto a frozen
     * pose.
     */
    private record Walk(float position, float speed, float directionX, float directionZ, boolean freeArm) {
        List<ArgaliaPose.Transform> apply(ArgaliaModel.Snapshot model, List<ArgaliaPose.Transform> pose) {
            return ArgaliaPose.walk(model.data().bones(), model.data().hold(), pose, position, speed,
                    directionX, directionZ, freeArm);
        }
    }
}
