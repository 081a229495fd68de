/*
 * Drives third-person weapon action poses for humanoid models. During render-state extraction,
 * extract samples the entity's action playback and stores a Frame, a weapon presentation, trail
 * and muzzle data under context keys on the render state. Model setup later reads these keys:
 * apply and restingGrip turn the body, arms, head and legs, and weapon moves held items along
 * authored tracks. Segmented avatars pass every joint through HumanoidJointLimits, converting
 * between ZYX Euler angles and quaternions. The keys are rewritten on each extraction, and
 * appliedArmRotation works only after finishSegmentedPose has stored the arm rotations.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.HingeAngleLimits;
import dev.carmen.core.combat.HumanoidAnimationTracks;
import dev.carmen.core.combat.HumanoidJointLimits;
import dev.carmen.core.model.HumanoidLegPose;
import dev.carmen.core.model.HumanoidTorsoPivot;
import dev.carmen.core.model.TorsoItemAttachment;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public final class HumanoidActions {
	/**
	 * The sampled animation for this render; it stays null when nothing should drive the pose,
	 * which makes active return false.
	 */
	private static final ContextKey<Frame> FRAME = new ContextKey<>(Identifier.parse("carmen:action_frame"));
	private static final ContextKey<TrailFrame> TRAIL = new ContextKey<>(Identifier.parse("carmen:action_trail"));
	/**
	 * Set whenever a presentation is allowed, even with no playback, whereas TRAIL is set only
	 * once an animation frame has been sampled.
	 */
	private static final ContextKey<TrailFrame> MUZZLE = new ContextKey<>(Identifier.parse("carmen:muzzle_frame"));
	private static final ContextKey<WeaponPresentation> PRESENTATION = new ContextKey<>(Identifier.parse("carmen:action_presentation"));
	private static final ContextKey<AppliedArms> APPLIED_ARMS = new ContextKey<>(Identifier.parse("carmen:applied_arm_rotations"));
	/**
	 * The main-hand matrix recorded during the workshop hold; weapon corrects primary parts
	 * against it.
	 */
	private static final ContextKey<Matrix4f> SHEATHED_HAND = new ContextKey<>(Identifier.parse("carmen:sheathed_hand"));

	private HumanoidActions() {}

	/**
	 * The final arm rotations captured by finishSegmentedPose, kept for the hand corrections done
	 * in weapon.
	 */
	private record AppliedArms(Quaternionf right, Quaternionf left) {}

	/**
	 * Render state is reused between frames, so the five action keys are cleared before the early
	 * returns below; that way a camera or Nihil takeover leaves no leftover action data.
	 * Subtracting tickCount from ageInTicks leaves the partial-tick fraction, so tick is game time
	 * with sub-tick precision.
	 */
	static void extract(LivingEntity player, AvatarRenderState state) {
		SegmentedAvatar.extract(player, state);
		RolandBlenderPresentation.extract(player, state);
		FuriosoMist.extract(player, state);
		LongShengJiuZiChargeRenderer.extract(player, state);
		YangSwordSmoke.extract(player, state);
		state.setRenderData(FRAME, null);
		state.setRenderData(APPLIED_ARMS, null);
		state.setRenderData(SHEATHED_HAND, null);
		state.setRenderData(TRAIL, null);
		state.setRenderData(MUZZLE, null);
		if (FieryAwakeningCamera.extract(player, state)) return;
		if (NihilHappinessClient.extract(player, state)) return;
		double tick = (double) player.level().getGameTime() + state.ageInTicks - player.tickCount;
		ActionPlayback.Playing playing = ActionPlayback.get(player, tick);
		// The preview may move the sampled tick, and every later sample, including both trail
		// frames, uses the moved value.
		tick = HeldAttackPreparationPreview.visualTick(player, playing, tick);
		// Each selector can replace the presentation picked from the playback and main-hand item,
		// so the last one to change it wins.
		WeaponPresentation presentation = WeaponPresentation.forPlayback(playing, player.getMainHandItem());
		presentation = WheelsGuardPresentation.select(player, playing, presentation);
		presentation = AllasPresentation.select(player, playing, presentation);
		// The presentation is stored before the allowed test, so eligible checks that test again
		// for later readers.
		state.setRenderData(PRESENTATION, presentation);
		YangSwordPresentation.extract(state, presentation, playing != null);
		MookPresentation.extract(state, presentation, playing != null);
		AllasPresentation.extract(player, state, tick, presentation);
		if (presentation == null || !presentation.allowed().test(state)) return;
		// Guard and charge poses hide the off-hand item, which is on the left for a right-handed
		// player and on the right otherwise.
		if (WheelsGuardPresentation.isGuard(presentation) || AllasPresentation.isCharge(presentation)) {
			if (state.mainArm == HumanoidArm.RIGHT) state.leftHandItemState.clear();
			else state.rightHandItemState.clear();
		}
		// The playing field here may be null, so muzzle readers must not call timeline() on it.
		state.setRenderData(MUZZLE, new TrailFrame(player.getUUID(), tick, playing, presentation));
		if (playing == null) return;
		ActionTimeline timeline = playing.timeline();
		Animation animation = presentation.thirdPerson(timeline, tick).animation();
		double seconds = CrystalDashPresentation.sampleSeconds(timeline, tick);
		float weight = timeline.weight(tick);
		// Returning here leaves FRAME null. Seconds below zero or a zero weight both mean the
		// timeline is not showing an animation at this tick.
		if (animation == null || seconds < 0.0 || weight <= 0.0F) return;
		// Quaternion-interpolated animations always play at full weight, ignoring the timeline's
		// fade.
		if (HumanoidAnimationTracks.quaternionInterpolation(animation)) weight = 1.0F;
		state.setRenderData(
			FRAME,
			new Frame(
				animation,
				Math.min(seconds, animation.length()),
				weight,
				ActionPoseTransition.get(playing, tick, false)
			)
		);
		state.setRenderData(TRAIL, new TrailFrame(player.getUUID(), tick, playing, presentation));
	}

	/**
	 * timeline() dereferences playing; TRAIL frames always carry playback because they are set
	 * only after the null check in extract.
	 */
	public record TrailFrame(UUID player, double tick, ActionPlayback.Playing playing, WeaponPresentation presentation) {
		public ActionTimeline timeline() { return playing.timeline(); }
	}

	public static TrailFrame trailFrame(AvatarRenderState state) { return state.getRenderData(TRAIL); }
	public static TrailFrame muzzleFrame(AvatarRenderState state) { return state.getRenderData(MUZZLE); }

	public static boolean eligible(HumanoidRenderState state) {
		WeaponPresentation presentation = state.getRenderData(PRESENTATION);
		return presentation != null && presentation.allowed().test(state);
	}

	public static boolean active(HumanoidRenderState state) {
		return eligible(state) && state.getRenderData(FRAME) != null;
	}

	/**
	 * Sets the presentation and frame directly at full weight with no transition; a null animation
	 * clears the frame, and seconds are clamped into the animation's length.
	 */
	static void authoredFrame(HumanoidRenderState state, WeaponPresentation presentation, Animation animation, double seconds) {
		state.setRenderData(PRESENTATION, presentation);
		state.setRenderData(
			FRAME,
			animation == null ? null : new Frame(animation, Math.clamp(seconds, 0.0, animation.length()), 1.0F)
		);
	}

	public static void useRestingFrame(HumanoidRenderState state, Animation animation) {
		useRestingFrame(state, animation, 0.0);
	}

	/**
	 * Only fills an empty frame, so an action frame sampled by extract always takes priority over
	 * the resting animation.
	 */
	public static void useRestingFrame(HumanoidRenderState state, Animation animation, double seconds) {
		if (state.getRenderData(FRAME) != null || animation == null) return;
		state.setRenderData(FRAME, new Frame(animation, Math.clamp(seconds, 0.0, animation.length()), 1.0F));
	}

	/**
	 * Samples the bone's rotation, mirrored for left-handed players, and scales it by the frame
	 * weight. Shins are also scaled by the stance weight in locomotion stances, and forearms by
	 * the resting arm weight. Example: frame weight 0.5 and stance weight 0.4 give a shin at 0.2
	 * of its authored angle. Shins return zero when vanilla legs are in use.
	 */
	public static Vector3f poseRotation(HumanoidRenderState state, String bone) {
		Frame frame = state.getRenderData(FRAME);
		if (frame != null && AllasPresentation.usesVanillaLegs(state) && bone.endsWith("_shin")) return new Vector3f();
		return frame == null ? new Vector3f() : rotation(
			frame,
			bone,
			state.mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F
		).mul(
			frame.weight
				* (bone.endsWith("_shin") && locomotionStance(frame.animation)
					? LongShengJiuZiPresentation.stanceWeight(state)
					: 1.0F)
				* (bone.endsWith("_forearm") ? restingArmWeight(state, frame, bone.startsWith("main_")) : 1.0F)
		);
	}

	/**
	 * Same scaling as poseRotation, except that root and legs get the stance weight and come back
	 * zero when vanilla legs are in use.
	 */
	public static Vector3f posePosition(HumanoidRenderState state, String bone) {
		Frame frame = state.getRenderData(FRAME);
		if (
			frame != null
				&& AllasPresentation.usesVanillaLegs(state)
				&& (bone.equals("root") || bone.endsWith("_leg"))
		) {
			return new Vector3f();
		}
		return frame == null
			? new Vector3f()
			: position(frame, bone, state.mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F).mul(
				frame.weight
					* ((bone.equals("root") || bone.endsWith("_leg"))
						&& locomotionStance(frame.animation)
							? LongShengJiuZiPresentation.stanceWeight(state)
							: 1.0F)
			);
	}

	/**
	 * Order matters here. The native arm rotations are captured before the resting pose overwrites
	 * them, and then apply runs. Next comes optional head aiming, then the waist pivot shift.
	 * Last, restingArmSwing blends the captured native rotations back in.
	 */
	public static void restingGrip(HumanoidModel<?> model, HumanoidRenderState state) {
		state.setRenderData(SHEATHED_HAND, null);
		if (!eligible(state)) return;
		Quaternionf nativeRight = partRotation(model.rightArm);
		Quaternionf nativeLeft = partRotation(model.leftArm);
		if (!RolandBlenderPresentation.resting(state, state.getRenderData(PRESENTATION))) {
			state.getRenderData(PRESENTATION).restingPose().accept(model, state);
		}
		apply(model, state);
		if (state.getRenderData(PRESENTATION).aimWithHead()) {
			// Yaw first, then pitch, from the head, so the arms follow where the head looks.
			Quaternionf aim = new Quaternionf().rotationYXZ(model.head.yRot, model.head.xRot, 0.0F);
			boolean whole = state.getRenderData(PRESENTATION).aimUpperBody();
			for (ModelPart arm : new ModelPart[] { model.rightArm, model.leftArm }) {
				if (whole) {
					// When the whole upper body aims, each arm's pivot swings around the body
					// pivot as well as turning.
					Vector3f offset = new Vector3f(
							arm.x - model.body.x,
							arm.y - model.body.y,
							arm.z - model.body.z
						).rotate(aim);
					arm.setPos(
						model.body.x + offset.x,
						model.body.y + offset.y,
						model.body.z + offset.z
					);
				}
				// The aim is applied on top of the existing arm rotation, so the authored pose
				// stays relative to the aim direction.
				Vector3f rotation = euler(new Quaternionf(aim).mul(partRotation(arm)));
				arm.setRotation(rotation.x, rotation.y, rotation.z);
			}
			if (whole) {
				Quaternionf torso = new Quaternionf(aim).mul(partRotation(model.body));
				Vector3f rotation = euler(torso);
				model.body.setRotation(rotation.x, rotation.y, rotation.z);
			}
		}
		WeaponPresentation presentation = state.getRenderData(PRESENTATION);
		// Shifts body, arms and head by the pivot offset for the torso rotation; the legs stay
		// put, so the torso appears to bend at the waist.
		if (presentation.waistPivot() || presentation.aimUpperBody() || RolandBlenderPresentation.held(state)) {
			Vector3f authored = poseRotation(state, "body");
			// When aimUpperBody is set, the model body has already been turned by the aim above,
			// so its current rotation is used instead of the authored one.
			Quaternionf torso = presentation.aimUpperBody()
				? partRotation(model.body)
				: quaternion(authored);
			Vector3f offset = HumanoidTorsoPivot.offset(torso);
			for (
				ModelPart part : new ModelPart[] {
					model.body,
					model.rightArm,
					model.leftArm,
					model.head
				}
			) {
				part.setPos(part.x + offset.x, part.y + offset.y, part.z + offset.z);
			}
		}
		restingArmSwing(model, state, nativeRight, nativeLeft);
	}

	/**
	 * For each arm whose resting weight is below 1, blends the shoulder rotation between the
	 * native pose captured before the resting pose and the held pose. Both are taken relative to
	 * the torso, and the result is turned back by it. The blend amount passed is 1 - weight.
	 */
	private static void restingArmSwing(
		HumanoidModel<?> model,
		HumanoidRenderState state,
		Quaternionf nativeRight,
		Quaternionf nativeLeft
	) {
		Frame frame = state.getRenderData(FRAME);
		if (frame == null || !SegmentedAvatar.enabled(state)) return;
		float mainWeight = restingArmWeight(state, frame, true);
		float freeWeight = restingArmWeight(state, frame, false);
		// Full weight on both arms means the held pose stands unchanged, so the limit pass and
		// blending are skipped.
		if (mainWeight == 1.0F && freeWeight == 1.0F) return;
		constrainExternalPose(model);
		float sign = state.mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
		// Record the main hand pose of the workshop hold so the held item can be corrected against it later.
		if (frame.animation.name().equals("animation.roland.blender_hold.mook_workshop")) {
			state.setRenderData(
				SHEATHED_HAND,
				TorsoItemAttachment.hand(
					partRotation(sign > 0.0F ? model.rightArm : model.leftArm),
					quaternion(rotation(frame, "main_forearm", sign)),
					sign < 0.0F
				)
			);
		}
		Quaternionf torso = partRotation(model.body);
		for (boolean left : new boolean[] { false, true }) {
			// left == (sign < 0) is true exactly for the main arm, so it gets mainWeight.
			float weight = left == sign < 0.0F ? mainWeight : freeWeight;
			if (weight == 1.0F) continue;
			ModelPart arm = left ? model.leftArm : model.rightArm;
			// Multiplying by the conjugate of the torso rotation turns the model-space rotation
			// into a torso-local one.
			Quaterniond held = new Quaterniond(torso).conjugate().mul(new Quaterniond(partRotation(arm)));
			Quaterniond baseline = new Quaterniond(torso).conjugate()
				.mul(new Quaterniond(left ? nativeLeft : nativeRight));
			// The native rotation is projected into shoulder limits first, so the blend starts
			// from an allowed pose.
			baseline = HumanoidJointLimits.project(HumanoidJointLimits.Joint.SHOULDER, baseline, left);
			Quaterniond local = HumanoidJointLimits.blend(
				HumanoidJointLimits.Joint.SHOULDER,
				baseline,
				held,
				1.0F - weight,
				left,
				"holding/native arm"
			);
			Vector3f result = euler(new Quaternionf(torso).mul(new Quaternionf(local)));
			arm.setRotation(result.x, result.y, result.z);
		}
	}

	/**
	 * Temporarily swaps in a full-weight frame at the given seconds and runs setupAnim, which can
	 * overwrite APPLIED_ARMS and SHEATHED_HAND. It then builds the hand-plus-weapon transform. The
	 * finally block restores all three keys even if posing throws. An existing frame is required
	 * so that the restore puts a real frame back.
	 */
	public static <S extends HumanoidRenderState> PoseStack sampleTrailPose(
		S state,
		Animation animation,
		double seconds,
		HumanoidModel<S> model,
		WeaponPresentation.Part part
	) {
		HumanoidArm arm = part.secondary() ? state.mainArm.getOpposite() : state.mainArm;
		Frame original = state.getRenderData(FRAME);
		AppliedArms originalArms = state.getRenderData(APPLIED_ARMS);
		Matrix4f originalSheathedHand = state.getRenderData(SHEATHED_HAND);
		if (original == null) throw new IllegalStateException("Trail requires an animation frame");
		state.setRenderData(FRAME, new Frame(animation, seconds, 1.0F));
		try {
			model.setupAnim(state);
			PoseStack pose = new PoseStack();
			if (model instanceof PlayerModel playerModel && state instanceof AvatarRenderState avatar) {
				playerModel.translateToHand(avatar, arm, pose);
			} else {
				model.translateToHand(state, arm, pose);
			}
			pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
			pose.mulPose(Axis.YP.rotationDegrees(180.0F));
			// The sideways 1/16 offset flips sign with the arm, so both hands mirror.
			pose.translate((arm == HumanoidArm.RIGHT ? 1 : -1) / 16.0F, 0.125F, -0.625F);
			weapon(state, arm, pose);
			return pose;
		} finally {
			state.setRenderData(FRAME, original);
			state.setRenderData(APPLIED_ARMS, originalArms);
			state.setRenderData(SHEATHED_HAND, originalSheathedHand);
		}
	}

	/**
	 * Returns a copy, so callers may change it without altering the stored rotation.
	 */
	static Quaternionf appliedArmRotation(HumanoidRenderState state, HumanoidArm arm) {
		AppliedArms applied = state.getRenderData(APPLIED_ARMS);
		if (applied == null) throw new IllegalStateException("Segmented hand correction requires a posed avatar");
		return new Quaternionf(arm == HumanoidArm.RIGHT ? applied.right : applied.left);
	}

	/**
	 * Adds the weighted authored body pitch and roll to the model, but replaces yaw. It moves the
	 * arm pivots by the torso rotation, then rotates the arms and head and adds arm position
	 * tracks. The legs are handled last. Segmented avatars blend each joint within limits through
	 * joint; the others interpolate angles through arm.
	 */
	public static void apply(HumanoidModel<?> model, HumanoidRenderState state) {
		Frame frame = state.getRenderData(FRAME);
		if (frame == null || !eligible(state)) return;
		boolean segmented = SegmentedAvatar.enabled(state);
		boolean segmentedHold = segmented && YangSwordPresentation.isRestingAnimation(frame.animation);
		boolean restingStance = segmented && restingStance(frame.animation);
		boolean locomotionStance = segmented && locomotionStance(frame.animation);
		float sign = state.mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
		ModelPart main = sign > 0.0F ? model.rightArm : model.leftArm;
		ModelPart free = sign > 0.0F ? model.leftArm : model.rightArm;
		Quaternionf beforeTorso = partRotation(model.body);
		Vector3f body = rotation(frame, "body", sign);
		model.body.xRot += body.x * frame.weight;
		// Assigned rather than added, so any yaw set before this call is discarded.
		model.body.yRot = body.y * frame.weight;
		model.body.zRot += body.z * frame.weight;
		Quaternionf torso = quaternion(new Vector3f(body).mul(frame.weight));
		// Segmented avatars use the model's actual body rotation, which includes the added pitch
		// and roll, instead of only the authored part.
		if (segmented) torso = partRotation(model.body);
		for (ModelPart arm : new ModelPart[] { model.rightArm, model.leftArm }) {
			// Only the vertical offset is measured from the body pivot; x and z are rotated about
			// the model origin.
			Vector3f offset = new Vector3f(arm.x, arm.y - model.body.y, arm.z).rotate(torso);
			arm.setPos(offset.x, model.body.y + offset.y, offset.z);
		}
		if (segmented) {
			joint(
				main,
				rotation(frame, "main_arm", sign),
				beforeTorso,
				torso,
				frame.weight,
				HumanoidJointLimits.Joint.SHOULDER,
				sign < 0.0F
			);
			joint(
				free,
				rotation(frame, "free_arm", sign),
				beforeTorso,
				torso,
				frame.weight,
				HumanoidJointLimits.Joint.SHOULDER,
				sign > 0.0F
			);
		} else {
			arm(main, rotation(frame, "main_arm", sign), torso, frame.weight);
			arm(free, rotation(frame, "free_arm", sign), torso, frame.weight);
		}
		// The head is posed only when the animation has a head track, and never during resting
		// holds or resting stances.
		for (BoneAnimation track : frame.animation.boneAnimations()) {
			if (segmentedHold || restingStance) break;
			if (!track.boneName().equals("head")) continue;
			if (segmented) joint(
				model.head,
				rotation(frame, "head", sign),
				beforeTorso,
				torso,
				frame.weight,
				HumanoidJointLimits.Joint.NECK,
				false
			);
			else arm(model.head, rotation(frame, "head", sign), torso, frame.weight);
			break;
		}
		for (BoneAnimation track : frame.animation.boneAnimations()) {
			ModelPart part = switch (track.boneName()) {
				case "main_arm" -> main;
				case "free_arm" -> free;
				default -> null;
			};
			if (part == null) continue;
			// Position tracks apply only to the two arms, rotated into the torso frame and scaled
			// by the weight.
			Vector3f offset = position(frame, track.boneName(), sign).rotate(torso);
			part.x += offset.x * frame.weight;
			part.y += offset.y * frame.weight;
			part.z += offset.z * frame.weight;
		}
		if (AllasPresentation.usesVanillaLegs(state)) return;
		// Non-segmented avatars and segmented holds just add the weighted leg angles, then stop.
		if (!segmented || segmentedHold) {
			add(
				sign > 0.0F ? model.rightLeg : model.leftLeg,
				rotation(frame, "main_leg", sign),
				frame.weight
			);
			add(
				sign > 0.0F ? model.leftLeg : model.rightLeg,
				rotation(frame, "free_leg", sign),
				frame.weight
			);
			return;
		}
		Quaternionf authoredBody = quaternion(body);
		for (String bone : new String[] { "main_leg", "free_leg" }) {
			// Example: for a right-handed player, sign is 1, so main_leg maps to the right leg and
			// free_leg to the left.
			boolean left = bone.startsWith("free_") != sign < 0.0F;
			ModelPart leg = left ? model.leftLeg : model.rightLeg;
			Quaterniond posed = HumanoidLegPose.blend(
				new Quaterniond(partRotation(leg)),
				new Quaterniond(quaternion(rotation(frame, bone, sign))),
				new Quaterniond(authoredBody),
				new Quaterniond(torso),
				frame.weight
					* (locomotionStance
						? LongShengJiuZiPresentation.stanceWeight(state)
						: 1.0F),
				left
			);
			Vector3f angles = euler(new Quaternionf(posed));
			leg.setRotation(angles.x, angles.y, angles.z);
		}
	}

	/**
	 * Projects every limb into its joint limits relative to the final torso, then records the arm
	 * rotations for weapon's hand correction.
	 */
	static void finishSegmentedPose(HumanoidModel<?> model, HumanoidRenderState state) {
		constrainExternalPose(model);
		state.setRenderData(
			APPLIED_ARMS,
			new AppliedArms(
				partRotation(model.rightArm),
				partRotation(model.leftArm)
			)
		);
	}

	private static boolean restingStance(Animation animation) {
		return LongShengJiuZiPresentation.isRestingAnimation(animation)
			|| MimicryPresentation.isRestingAnimation(animation)
			|| RolandBlenderPresentation.isRestingAnimation(animation);
	}

	/**
	 * Players always count as walking holders, but the boss counts only while pursuing or pacing.
	 * Riding, using an item, gliding or swimming give full weight 1. Otherwise, tracks marked for
	 * resting swing use the stance weight.
	 */
	private static float restingArmWeight(HumanoidRenderState state, Frame frame, boolean main) {
		boolean walkingHolder = state instanceof AvatarRenderState
			|| state instanceof RedMistBossRenderer.State boss
				&& (
					boss.motion == RedMistBossEntity.Motion.PURSUING
						|| boss.motion == RedMistBossEntity.Motion.PACING
				);
		return walkingHolder
				&& !state.isUsingItem
				&& !state.isPassenger
				&& !state.isFallFlying
				&& state.swimAmount <= 0.0F
				&& HumanoidAnimationTracks.restingArmSwing(frame.animation.name(), main)
			? LongShengJiuZiPresentation.stanceWeight(state)
			: 1.0F;
	}

	private static boolean locomotionStance(Animation animation) {
		return restingStance(animation)
			|| HumanoidAnimationTracks.sustainedGuard(animation.name());
	}

	/**
	 * Builds the rotation in Z, Y, X order, as ModelPart applies its angles, working in double
	 * precision before narrowing.
	 */
	private static Quaternionf partRotation(ModelPart part) {
		return new Quaternionf(
			new Quaterniond().rotationZYX(part.zRot, part.yRot, part.xRot)
		);
	}

	private static Quaternionf quaternion(Vector3f angles) {
		return new Quaternionf(
			new Quaterniond().rotationZYX(angles.z, angles.y, angles.x)
		);
	}

	private static Vector3f euler(Quaternionfc rotation) {
		return new Vector3f(HumanoidJointLimits.eulerZYX(new Quaterniond(rotation)));
	}

	/**
	 * Expresses the part's current rotation relative to the torso as it was before apply changed
	 * it. That baseline is projected into the joint's limits and blended toward the authored
	 * target by 1 - weight. The result is then placed under the new torso rotation, so the limb
	 * follows the turned torso.
	 */
	private static void joint(
		ModelPart part,
		Vector3f authored,
		Quaternionf beforeTorso,
		Quaternionf torso,
		float weight,
		HumanoidJointLimits.Joint joint,
		boolean left
	) {
		Quaterniond baseline = new Quaterniond(beforeTorso).conjugate()
			.mul(new Quaterniond(partRotation(part)));
		Quaterniond admissible = HumanoidJointLimits.project(joint, baseline, left);
		Quaterniond target = new Quaterniond().rotationZYX(authored.z, authored.y, authored.x);
		Quaterniond local = HumanoidJointLimits.blend(
			joint,
			admissible,
			target,
			1.0F - weight,
			left,
			"avatar/" + joint.id()
		);
		Vector3f result = euler(new Quaternionf(torso).mul(new Quaternionf(local)));
		part.setRotation(result.x, result.y, result.z);
	}

	/**
	 * Clamps the head, both arms and both legs against the current torso; the boolean marks
	 * left-side limbs so mirrored limits are used.
	 */
	private static void constrainExternalPose(HumanoidModel<?> model) {
		Quaternionf torso = partRotation(model.body);
		constrainExternalPart(model.head, torso, HumanoidJointLimits.Joint.NECK, false);
		constrainExternalPart(model.rightArm, torso, HumanoidJointLimits.Joint.SHOULDER, false);
		constrainExternalPart(model.leftArm, torso, HumanoidJointLimits.Joint.SHOULDER, true);
		constrainExternalPart(model.rightLeg, torso, HumanoidJointLimits.Joint.HIP, false);
		constrainExternalPart(model.leftLeg, torso, HumanoidJointLimits.Joint.HIP, true);
	}

	private static void constrainExternalPart(
		ModelPart part,
		Quaternionf torso,
		HumanoidJointLimits.Joint joint,
		boolean left
	) {
		Quaterniond local = new Quaterniond(torso).conjugate()
			.mul(new Quaterniond(partRotation(part)));
		Vector3f result = euler(
			new Quaternionf(torso).mul(
				new Quaternionf(HumanoidJointLimits.project(joint, local, left))
			)
		);
		part.setRotation(result.x, result.y, result.z);
	}

	/**
	 * Moves each angle linearly toward the torso-composed target. Example: xRot 0, target 1.0 and
	 * weight 0.25 give 0.25.
	 */
	private static void arm(ModelPart arm, Vector3f rotation, Quaternionf torso, float weight) {
		Quaternionf local = quaternion(rotation);
		Vector3f result = euler(new Quaternionf(torso).mul(local));
		arm.xRot += (result.x - arm.xRot) * weight;
		arm.yRot += (result.y - arm.yRot) * weight;
		arm.zRot += (result.z - arm.zRot) * weight;
	}

	private static void add(ModelPart part, Vector3f rotation, float weight) {
		part.xRot += rotation.x * weight;
		part.yRot += rotation.y * weight;
		part.zRot += rotation.z * weight;
	}

	/**
	 * Back carry takes over the pose entirely. Otherwise, the hand origin corrections run first,
	 * and Roland's quaternion animations skip the Mook, Durandal and wheels corrections. Each part
	 * drawn from this arm is then offset and turned about its grip point.
	 */
	public static void weapon(HumanoidRenderState state, HumanoidArm arm, PoseStack pose) {
		if (YangSwordPresentation.backCarry(state, arm, pose)) return;
		if (!active(state)) return;
		Frame frame = state.getRenderData(FRAME);
		WeaponPresentation presentation = state.getRenderData(PRESENTATION);
		boolean roland = HumanoidAnimationTracks.quaternionInterpolation(frame.animation);
		if (roland) {
			RolandBlenderPresentation.correctHandOrigin(state, arm, pose);
		} else {
			MookPresentation.correctHandOrigin(state, arm, pose, presentation);
			DurandalPresentation.correctHandOrigin(state, arm, pose, presentation);
		}
		LongShengJiuZiPresentation.correctHandOrigin(state, arm, pose, presentation);
		MimicryPresentation.correctHandOrigin(state, arm, pose, presentation);
		YangSwordPresentation.correctHandOrigin(state, arm, pose, presentation);
		if (!roland) WheelsGuardPresentation.correctHandOrigin(state, arm, pose, presentation);
		for (WeaponPresentation.Part part : presentation.parts()) {
			HumanoidArm expected = part.secondary() ? state.mainArm.getOpposite() : state.mainArm;
			if (arm != expected) continue;
			Matrix4f sheathedHand = state.getRenderData(SHEATHED_HAND);
			// Only primary parts are corrected, turning the hand from its current pose back to the
			// one recorded during the workshop hold.
			if (sheathedHand != null && !part.secondary()) {
				boolean left = arm == HumanoidArm.LEFT;
				Matrix4f currentHand = TorsoItemAttachment.hand(
					appliedArmRotation(state, arm),
					SegmentedAvatar.jointRotation(state, left ? 3 : 2),
					left
				);
				pose.mulPose(
					TorsoItemAttachment.correction(currentHand, new Matrix4f(), sheathedHand)
				);
			}
			Vector3f rotation = rotation(
				frame,
				part.bone(),
				state.mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F
			);
			Vector3f position = position(
				frame,
				part.bone(),
				state.mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F
			).mul(frame.weight / 16.0F);
			pose.translate(position.x, position.y, position.z);
			TrailProfile.Point grip = part.grip();
			// Moving to the grip, rotating and moving back makes the part turn about its grip
			// rather than the hand origin.
			pose.translate(grip.x() / 16.0, grip.y() / 16.0, grip.z() / 16.0);
			Quaternionf target = quaternion(rotation);
			// Slerping from identity by the weight gives a partial rotation; for example, weight
			// 0.5 turns halfway to the target.
			pose.mulPose(new Quaternionf().slerp(target, frame.weight));
			pose.translate(-grip.x() / 16.0, -grip.y() / 16.0, -grip.z() / 16.0);
		}
	}

	/**
	 * With a transition, hinge bones return a single X angle from the transition, and other bones
	 * convert the transition's quaternion back to Euler angles. Without one, the track is sampled
	 * directly.
	 */
	private static Vector3f rotation(Frame frame, String bone, float sign) {
		if (frame.transition != null && HingeAngleLimits.isHinge(bone)) {
			return new Vector3f(
				(float) frame.transition.hingeRotation(frame.animation, bone, frame.seconds, sign),
				0.0F,
				0.0F
			);
		}
		return frame.transition == null
			? AnimationTracks.rotation(frame.animation, bone, frame.seconds, sign)
			: euler(frame.transition.rotation(frame.animation, bone, frame.seconds, sign));
	}

	private static Vector3f position(Frame frame, String bone, float sign) {
		return frame.transition != null && frame.transition.thirdPersonPositions()
			? frame.transition.position(frame.animation, bone, frame.seconds, sign, false)
			: AnimationTracks.position(frame.animation, bone, frame.seconds, sign);
	}

	/**
	 * Only extract supplies a transition; frames built with the three-argument constructor sample
	 * their tracks directly.
	 */
	private record Frame(Animation animation, double seconds, float weight, ActionPoseTransition transition) {
		private Frame(Animation animation, double seconds, float weight) {
			this(animation, seconds, weight, null);
		}
	}
}
