/*
 * Draws the first-person held weapon for action presentations in place of vanilla hand rendering,
 * posing each weapon part from authored animation bones, then records and draws per-part swing
 * trails. The render method handles RenderHandEvent. It picks a presentation and poses each part
 * from a charge pose, a stage-timed sample, a per-part clock or a transition blend. It then
 * submits the item and its effect overlays and advances that part's TrailHistory. The level,
 * instance, arm and cachedAnimation fields form a cache key; when any of them changes, all trail
 * histories and data are dropped. The extract method only clears state when the first-person view
 * stops applying, because trails are submitted directly from render. fraySection reuses the same
 * posing to give world-space trail points.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.mook.MookChargeRenderer;
import dev.carmen.client.muzzle.MuzzleFlashRenderer;
import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.ActionTrailSource;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.FuriosoBuff;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionPartClock;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.vfx.MimicryFanMesh;
import dev.carmen.core.vfx.MimicryThrustMesh;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ActionViewmodel implements WeaponTrailRenderer.Source {
	/**
	 * Single instance, registered both on the event bus and as a trail source.
	 */
	private static final ActionViewmodel INSTANCE = new ActionViewmodel();
	/**
	 * Trails are submitted in the current pose-stack space, so a zero origin is passed.
	 */
	private static final TrailProfile.Point ORIGIN = new TrailProfile.Point(0.0, 0.0, 0.0);

	/**
	 * Both maps are keyed by part id; entries are removed when a part has no first-person trail or
	 * the player is invisible.
	 */
	private final Map<String, TrailHistory> histories = new HashMap<>();
	private final Map<String, ActionTrailResources.Data> trailData = new HashMap<>();
	/**
	 * Together with instance, arm and cachedAnimation, this is compared by identity to detect a
	 * new level, action, main arm or clip; -1 for instance means no action is cached.
	 */
	private Object level;
	private long instance = -1;
	private HumanoidArm arm;
	private Animation cachedAnimation;

	public static void register() {
		NeoForge.EVENT_BUS.addListener(INSTANCE::render);
		// High priority lets the arm be cancelled before normal-priority listeners see the event.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ActionViewmodel::hideArm);
		WeaponTrailRenderer.addSource(INSTANCE);
	}

	public static boolean manages(ItemStack stack) {
		return ready(WeaponPresentation.forStack(stack));
	}

	/**
	 * Requires every return clip and every first-person attack clip to have a loaded animation, so
	 * a partly loaded presentation falls back to vanilla rendering.
	 */
	private static boolean ready(WeaponPresentation presentation) {
		return presentation != null
				&& presentation.firstPerson() != null
				&& presentation.firstPerson().animation() != null
				&& presentation.returns().values().stream().allMatch(clip -> clip.animation() != null)
				&& presentation.attacks().values().stream()
				.allMatch(clip -> clip.firstPerson() == null || clip.firstPerson().animation() != null);
	}

	private static void hideArm(RenderArmEvent event) {
		// Only the main-hand item is checked.
		if (manages(event.getPlayer().getMainHandItem())) {
			event.setCanceled(true);
		}
	}

	@Override
	public void clear() {
		histories.clear();
		trailData.clear();
		level = null;
		instance = -1;
		arm = null;
		cachedAnimation = null;
	}

	@Override
	public List<WeaponTrailRenderer.Draw> extract(ExtractLevelRenderStateEvent event) {
		Minecraft mc = Minecraft.getInstance();
		// The level is compared by identity; after a clear it is null, so the check keeps clearing
		// until render caches a level again. An empty list is returned because render submits the
		// draws itself.
		if (event.getLevel() != level
				|| !mc.options.getCameraType().isFirstPerson()
				|| mc.options.hideGui
				|| mc.player == null
				|| mc.getCameraEntity() != mc.player
				|| mc.player.isInvisible()
				|| mc.player.isScoping()
				|| ActionPlayback.get(mc.player, event.getLevel().getGameTime()) == null) {
			clear();
		}
		return List.of();
	}

	private void render(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) {
			clear();
			return;
		}
		// When the Yang hand renderer takes over, this renderer keeps no trail state.
		if (YangHandsRenderer.renderHand(event)) {
			clear();
			return;
		}
		if (event.getHand() != InteractionHand.MAIN_HAND) {
			// The off hand is hidden while guarding, while holding the Yang sword without using an
			// item, while the Allas charge is moving, or during an enhanced Mimicry form.
			if (WheelsGuard.isGuarding(player)
					|| !player.isUsingItem() && YangSwordPresentation.isHolding(WeaponPresentation.forStack(player.getMainHandItem()))
					|| AllasCharge.isMoving(player)
					|| MimicryFormRenderer.isEnhanced(
							ActionPlayback.get(player, (double) mc.level.getGameTime() + event.getPartialTick()),
							(double) mc.level.getGameTime() + event.getPartialTick())) {
				event.setCanceled(true);
			}
			return;
		}
		// Game ticks plus the partial tick; for example, game time 100 with partial 0.25 gives
		// 100.25.
		double tick = (double) mc.level.getGameTime() + event.getPartialTick();
		ActionPlayback.Playing playing = ActionPlayback.get(player, tick);
		tick = HeldAttackPreparationPreview.visualTick(player, playing, tick);
		// During an action the main-hand item is drawn rather than the event's stack.
		ItemStack renderStack = playing == null ? event.getItemStack() : player.getMainHandItem();
		WeaponPresentation heldPresentation = WheelsGuardPresentation.select(
				player,
				playing,
				WeaponPresentation.forPlayback(playing, renderStack)
		);
		WeaponPresentation presentation = AllasPresentation.select(player, playing, heldPresentation);
		// Returning before the cancel lets vanilla draw the hand.
		if (!ready(presentation)) {
			clear();
			return;
		}
		boolean guarding = WheelsGuardPresentation.isGuard(presentation);
		boolean charging = AllasPresentation.isCharge(presentation);
		AllasBrakePose braking = charging ? AllasPresentation.brakingPose(player, tick) : null;
		ActionTimeline timeline = playing == null ? null : playing.timeline();
		Animation animation = presentation.firstPerson(timeline, tick).animation();
		// From here on vanilla is suppressed, so scoping or spectating shows no hand at all.
		event.setCanceled(true);
		if (player.isScoping() || player.isSpectator()) {
			clear();
			return;
		}
		boolean mirror = player.getMainArm() == HumanoidArm.LEFT;
		// Idle or invisible clears trails but still draws the item; otherwise a changed cache key
		// resets trails for the new action.
		if (playing == null || player.isInvisible()) {
			clear();
		} else if (level != mc.level
				|| instance != playing.instance()
				|| arm != player.getMainArm()
				|| cachedAnimation != presentation.firstPerson().animation()) {
			clear();
			level = mc.level;
			instance = playing.instance();
			arm = player.getMainArm();
			cachedAnimation = presentation.firstPerson().animation();
		}
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		// Equip lowering applies only when idle, up to 0.6 blocks at full equip progress.
		if (!guarding && !charging && playing == null) {
			pose.translate(0.0f, -event.getEquipProgress() * 0.6f, 0.0f);
		}
		for (WeaponPresentation.Part part : presentation.parts()) {
			// Secondary parts sit in the opposite hand; the side chooses both the display context
			// and the trail anchors.
			HumanoidArm partArm = part.secondary() ? player.getMainArm().getOpposite() : player.getMainArm();
			boolean left = partArm == HumanoidArm.LEFT;
			// The charge pose wins, then the shared timeline unless the part has its own
			// first-person stage clock.
			Pose frame = charging
					? chargeFrame(animation, part.bone(), braking, mirror)
					: part.firstPersonStage() == null
					? frame(presentation, animation, part.bone(), timeline, tick, mirror)
					: independentFrame(animation, part.bone(), ActionPlayback.partSample(player, part.firstPersonStage(), tick, animation.length()), mirror);
			// A transition replaces the frame; its position is in sixteenths like the sampled
			// tracks, and the time is clamped to the clip's length.
			ActionPoseTransition transition = ActionPoseTransition.get(playing, tick, true);
			if (transition != null) {
				double seconds = Math.clamp(timeline.seconds(tick), 0.0, animation.length());
				frame = new Pose(
						transition.position(animation, part.bone(), seconds, mirror ? -1.0f : 1.0f, true).div(16.0f),
						transition.rotation(animation, part.bone(), seconds, mirror ? -1.0f : 1.0f)
				);
			}
			ItemStackRenderState state = new ItemStackRenderState();
			mc.getItemModelResolver().updateForLiving(
					state,
					part.displayStack(guarding || charging ? player.getMainHandItem() : renderStack),
					left
							? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
							: ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
					player
			);
			pose.pushPose();
			frame.apply(pose);
			// The Mimicry form renderer may draw a replacement, in which case the item itself is
			// skipped.
			boolean transformed = MimicryFormRenderer.submit(
					part,
					playing,
					tick,
					true,
					left,
					pose,
					event.getSubmitNodeCollector(),
					event.getPackedLight(),
					OverlayTexture.NO_OVERLAY,
					!player.isInvisible()
			);
			if (!transformed) {
				state.submit(
						pose,
						event.getSubmitNodeCollector(),
						event.getPackedLight(),
						OverlayTexture.NO_OVERLAY,
						0
				);
			}
			if (!player.isInvisible()) {
				MuzzleFlashRenderer.submit(
						part,
						playing,
						tick,
						true,
						left,
						pose,
						event.getSubmitNodeCollector(),
						player.getUUID()
				);
			}
			if (!player.isInvisible()) {
				MookChargeRenderer.submit(part, playing, tick, true, left, pose, event.getSubmitNodeCollector());
			}
			if (!player.isInvisible()) {
				LongShengJiuZiChargeRenderer.submit(
						part,
						playing,
						tick,
						true,
						left,
						pose,
						event.getSubmitNodeCollector(),
						player.getUUID()
				);
			}
			// Smoke is drawn only on the primary part.
			if (!player.isInvisible() && !part.secondary()) {
				YangSwordSmoke.submit(player.getUUID(), true, left, pose, event.getSubmitNodeCollector());
			}
			if (!player.isInvisible()
					&& WeaponPresentation.hasRolandAction(presentation)) {
				FuriosoMist.submit(
						part,
						tick,
						FuriosoBuff.visualTicks(player),
						true,
						left,
						pose,
						event.getSubmitNodeCollector()
				);
			}
			// Popped before the trail draw, so trails use the outer pose; trail sections already
			// carry the part transform.
			pose.popPose();
			// Trail data depends on the action definition, the part, whether Furioso is active and
			// the current stage.
			ActionTrailResources.Data data = timeline == null
					? null
					: ActionTrailResources.get(
							timeline.definition().id(),
							part.id(),
							FuriosoBuff.visualTicks(player) > 0,
							timeline.stageId(tick)
					);
			if (data == null || data.firstPersonProfile() == null || player.isInvisible()) {
				histories.remove(part.id());
				trailData.remove(part.id());
				continue;
			}
			// Compared by identity: any different data object resets the history so old samples
			// are not drawn with the new profile.
			if (trailData.put(part.id(), data) != data) {
				histories.remove(part.id());
			}
			TrailHistory history = histories.computeIfAbsent(part.id(), ignored -> new TrailHistory());
			// Time in seconds at 20 ticks per second. Lifetimes are divided by speed, so a
			// lifetime of 0.4 at speed 2 lasts 0.2 seconds.
			double now = tick / 20.0;
			double speed = timeline.speed();
			TrailProfile profile = data.firstPersonProfile();
			ActionTrailResources.Anchors anchors = left ? data.firstPersonLeft() : data.firstPersonRight();
			double lifetime = profile.lifetime() / speed;
			// Sample interval is 1 / (samplesPerSecond × samplingSpeed); for example, 60 samples
			// at sampling speed 1 gives about 0.0167 seconds.
			history.advance(
					now,
					1.0 / (profile.samplesPerSecond() * ActionTrailSource.samplingSpeed(timeline)),
					profile.historyLifetime() / speed,
					sampleTime -> {
						if (timeline.pauseTick() >= 0 && sampleTime * 20.0 >= timeline.pauseTick()) {
							return null;
						}
						var partTime = part.firstPersonStage() == null
								? null
								: ActionPlayback.partSample(player, part.firstPersonStage(), sampleTime * 20.0, animation.length());
						if (part.firstPersonStage() != null && partTime == null) {
							return null;
						}
						double partSeconds = partTime == null ? timeline.seconds(sampleTime * 20.0) : partTime.seconds();
						// Timeline-driven parts skip samples while the timeline weight is below 1.
						if (partTime == null && timeline.weight(sampleTime * 20.0) < 1.0f) {
							return null;
						}
						for (int index = 0; index < profile.windows().size(); index++) {
							TrailProfile.Window window = profile.windows().get(index);
							if (!window.appliesTo(timeline.stageId(sampleTime * 20.0))) {
								continue;
							}
							// Window bounds are mapped to clip seconds, and the first matching
							// window wins. Progress is (partSeconds - start) / (end - start), so
							// 0.4 within 0.2..0.6 gives 0.5.
							double start = presentation.authoredTime().applyAsDouble(window.start());
							double end = presentation.authoredTime().applyAsDouble(window.end());
							if (partSeconds >= start && partSeconds <= end) {
								if (XiaoChargedThrustRenderer.replacesTrail(timeline.definition().id(), timeline.stageId(sampleTime * 20.0))) {
									return null;
								}
								if (MimicryFanMesh.replacesTrail(timeline.definition().id(), timeline.stageId(sampleTime * 20.0))) {
									return null;
								}
								if (MimicryThrustMesh.replacesTrail(timeline.definition().id(), timeline.stageId(sampleTime * 20.0))) {
									return null;
								}
								// The timeline clip is looked up again at the sample time, since
								// it may differ from the clip at the current tick; transitions are
								// not applied to trail samples.
								Pose sampled = partTime == null
										? sample(
												presentation.firstPerson(timeline, sampleTime * 20.0).animation(),
												part.bone(),
												partSeconds,
												mirror
										)
										: independentFrame(animation, part.bone(), partTime, mirror);
								return new TrailHistory.Section(
										sampled.transform(anchors.root()),
										sampled.transform(anchors.tip()),
										index,
										(partSeconds - start) / (end - start),
										anchors.orientation() == null ? null : sampled.transform(anchors.orientation())
								);
							}
						}
						return null;
					}
			);
			List<TrailHistory.Sample> samples = history.snapshot();
			// At least two samples are needed to form a segment.
			if (samples.size() > 1) {
				WeaponTrailRenderer.submit(
						new WeaponTrailRenderer.Draw(samples, profile, now, lifetime, left),
						pose,
						event.getSubmitNodeCollector(),
						ORIGIN
				);
			}
		}
		pose.popPose();
		// The thrust renderers use the event's pose stack after the viewmodel pose is popped.
		XiaoChargedThrustRenderer.submitFirstPerson(event.getPoseStack(), event.getSubmitNodeCollector());
		MimicryThrustRenderer.submitFirstPerson(event.getPoseStack(), event.getSubmitNodeCollector());
	}

	/**
	 * Requires a player and a playing action. Anchors are chosen only by main-arm side, and charge
	 * and per-part clocks are not applied. The section gets window index 0 and progress 0.
	 */
	static TrailHistory.Section fraySection(
			ActionPlayback.Playing playing,
			WeaponPresentation presentation,
			WeaponPresentation.Part part,
			ActionTrailResources.Data data,
			double tick
	) {
		Minecraft mc = Minecraft.getInstance();
		boolean mirror = mc.player.getMainArm() == HumanoidArm.LEFT;
		Animation animation = presentation.firstPerson(playing.timeline(), tick).animation();
		if (animation == null) {
			return null;
		}
		Pose sampled = frame(presentation, animation, part.bone(), playing.timeline(), tick, mirror);
		ActionPoseTransition transition = ActionPoseTransition.get(playing, tick, true);
		if (transition != null) {
			double seconds = Math.clamp(playing.timeline().seconds(tick), 0.0, animation.length());
			sampled = new Pose(
					transition.position(animation, part.bone(), seconds, mirror ? -1.0f : 1.0f, true).div(16.0f),
					transition.rotation(animation, part.bone(), seconds, mirror ? -1.0f : 1.0f)
			);
		}
		ActionTrailResources.Anchors anchors = mirror ? data.firstPersonLeft() : data.firstPersonRight();
		return new TrailHistory.Section(
				frayWorld(sampled.transform(anchors.root())),
				frayWorld(sampled.transform(anchors.tip())),
				0,
				0.0
		);
	}

	/**
	 * Converts a camera-relative point to world space by rotating it by the camera orientation and
	 * adding the camera position.
	 */
	private static TrailProfile.Point frayWorld(TrailProfile.Point local) {
		Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
		Vector3f offset = new Vector3f((float) local.x(), (float) local.y(), (float) local.z())
				.rotate(camera.rotation());
		Vec3 origin = camera.position();
		return new TrailProfile.Point(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z);
	}

	/**
	 * Offsets the pose down and back and tilts it by overshoot; for example, 0.5 moves it y
	 * -0.0325, z -0.08 and rotates it -1 degree about X.
	 */
	private static Pose chargeFrame(Animation animation, String bone, AllasBrakePose braking, boolean mirror) {
		Pose prepared = sample(animation, bone, braking.firstPersonSeconds(), mirror);
		float overshoot = (float) braking.overshoot();
		Vector3f position = new Vector3f(prepared.position()).add(0.0f, -0.065f * overshoot, -0.16f * overshoot);
		Quaternionf rotation = new Quaternionf()
				.rotationX((float) Math.toRadians(-2.0f * overshoot))
				.mul(prepared.rotation());
		return new Pose(position, rotation);
	}

	/**
	 * A null clock sample gives the first frame; a negative previousSeconds means no blend;
	 * otherwise the pose is interpolated from the previous time toward the current one by blend.
	 */
	private static Pose independentFrame(Animation animation, String bone, ActionPartClock.Sample time, boolean mirror) {
		if (time == null) {
			return sample(animation, bone, 0.0, mirror);
		}
		Pose pose = sample(animation, bone, time.seconds(), mirror);
		if (time.previousSeconds() < 0) {
			return pose;
		}
		Pose previous = sample(animation, bone, time.previousSeconds(), mirror);
		float blend = (float) time.blend();
		return new Pose(
				new Vector3f(previous.position()).lerp(pose.position(), blend),
				new Quaternionf(previous.rotation()).slerp(pose.rotation(), blend)
		);
	}

	/**
	 * With no timeline, returns the first frame. When a presentation without attack clips returns
	 * early, it plays the stage's return clip at length × (1 - weight); for example, a 0.8-second
	 * clip at weight 0.75 samples 0.2 seconds.
	 */
	private static Pose frame(
			WeaponPresentation presentation,
			Animation attack,
			String bone,
			ActionTimeline timeline,
			double tick,
			boolean mirror
	) {
		if (timeline == null) {
			return sample(attack, bone, 0.0, mirror);
		}
		if (presentation.attacks().isEmpty()
				&& timeline.returningEarly(tick)
				&& timeline.weight(tick) < 1.0f) {
			String stage = timeline.definition().stages().get(timeline.stageIndex(tick)).id();
			WeaponPresentation.Clip clip = presentation.returns().get(stage);
			if (clip == null) {
				throw new IllegalStateException("Missing recovery clip for " + stage);
			}
			Animation returning = clip.animation();
			return sample(returning, bone, returning.length() * (1.0f - timeline.weight(tick)), mirror);
		}
		return sample(
				attack,
				bone,
				Math.clamp(CrystalDashPresentation.sampleSeconds(timeline, tick), 0.0, attack.length()),
				mirror
		);
	}

	/**
	 * Uses the first bone track with this name and throws when none exists. Positions are divided
	 * by 16, and mirroring reflects across the YZ plane by negating x position and the y and z
	 * rotations.
	 */
	private static Pose sample(Animation animation, String name, double seconds, boolean mirror) {
		for (BoneAnimation bone : animation.boneAnimations()) {
			if (!bone.boneName().equals(name)) {
				continue;
			}
			Vector3f position = AnimationTracks.vector(bone.positionKeyFrames(), seconds).div(16.0f);
			Vector3f rotation = AnimationTracks.vector(bone.rotationKeyFrames(), seconds);
			if (mirror) {
				position.x = -position.x;
				rotation.y = -rotation.y;
				rotation.z = -rotation.z;
			}
			return new Pose(position, new Quaternionf().rotationZYX(rotation.z, rotation.y, rotation.x));
		}
		throw new IllegalStateException("Viewmodel has no part bone: " + name);
	}

	private record Pose(Vector3f position, Quaternionf rotation) {
		/**
		 * Translates then rotates; transform follows the same order, so anchor points land where
		 * the pose stack draws them.
		 */
		void apply(PoseStack pose) {
			pose.translate(position.x, position.y, position.z);
			pose.mulPose(rotation);
		}

		TrailProfile.Point transform(TrailProfile.Point point) {
			Vector3f transformed = new Vector3f((float) point.x(), (float) point.y(), (float) point.z())
					.rotate(rotation)
					.add(position);
			return new TrailProfile.Point(transformed.x, transformed.y, transformed.z);
		}
	}

	/**
	 * Private, so only the single instance exists.
	 */
	private ActionViewmodel() {
	}
}
