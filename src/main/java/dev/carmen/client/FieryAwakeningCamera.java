/*
 * Drives the kneeling knockdown shot at the start of the awakening scene. A reload listener loads
 * and checks the authored animation and timing. begin captures the player's view and starts the
 * knockdown sound, and the two-second timeline starts only once that sound reports it has started.
 * While active, a camera-angle listener holds yaw and adds a short pitch recoil and a roll,
 * cameraDrop lowers the view toward the authored drop, and extract poses the player model from the
 * animation. State is static and reset by clear.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.SegmentedAnimationContract;
import dev.carmen.registry.ModItems;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FieryAwakeningCamera {
	private static final Identifier RESOURCE = Identifier.parse("carmen:fiery_invitation/knockdown");
	private static final WeaponPresentation.Clip CLIP = new WeaponPresentation.Clip(RESOURCE, "animation.fiery_invitation.knockdown.fall");
	private static FieryAwakeningCamera.Data data;
	/**
	 * Scene time when the knockdown sound started, or -1 while still waiting for it.
	 */
	private static double started = -1.0;
	/**
	 * owned is set by begin and cleared by clear; yaw and pitch hold the view captured at begin.
	 */
	private static boolean owned;
	private static float yaw;
	private static float pitch;
	/**
	 * Two shared presentations, which guandao() tells apart by identity.
	 */
	private static final WeaponPresentation GUANDAO = presentation(true);
	private static final WeaponPresentation GENERIC = presentation(false);

	static void register(IEventBus bus) {
		bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(RESOURCE, new SimplePreparableReloadListener<FieryAwakeningCamera.Data>() {
			protected FieryAwakeningCamera.Data prepare(ResourceManager manager, ProfilerFiller profiler) {
				// Both checks are made against a 2-second clip, the same length as the timeline
				// used throughout this class.
				Animation animation = AnimationTracks.validate(
					manager, FieryAwakeningCamera.CLIP, SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS, 2.0
				);
				SegmentedAnimationContract.validate(animation, FieryAwakeningCamera.CLIP.toString(), 2.0);

				try {
					try (BufferedReader reader = manager.openAsReader(Identifier.parse("carmen:fiery_invitation/knockdown.json"))) {
						JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
						double duration = json.get("duration_seconds").getAsDouble();
						double landing = json.get("land_seconds").getAsDouble();
						double drop = json.get("camera_drop_blocks").getAsDouble();
						// A file outside these ranges fails the reload rather than giving a
						// landing after the clip ends or a drop of more than one block.
						if (duration != 2.0 || landing < 1.2 || landing > 1.5 || !Double.isFinite(drop) || drop < 0.0 || drop > 1.0) {
							throw new IllegalArgumentException("Invalid authored kneeling camera timing");
						}

						return new FieryAwakeningCamera.Data(animation, duration, landing, drop);
					}
				} catch (IOException failure) {
					throw new IllegalStateException("Cannot load kneeling camera", failure);
				}
			}

			protected void apply(FieryAwakeningCamera.Data value, ResourceManager manager, ProfilerFiller profiler) {
				// Data is null until the first successful reload, and the defaults below apply
				// until then.
				FieryAwakeningCamera.data = value;
			}
		}));
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles event) -> {
			if (active(Minecraft.getInstance().player)) {
				double time = seconds();
				// Recoil eases from 0 to 1 over the first 0.3 s and back to 0 by 0.75 s; at 0.15 s
				// it is 0.5.
				float recoil = (float)(time < 0.3 ? smooth(time / 0.3) : 1.0 - smooth((time - 0.3) / 0.45));
				boolean first = Minecraft.getInstance().options.getCameraType().isFirstPerson();
				event.setYaw(yaw);
				// Pitch shifts by up to 5 degrees in first person only, clamped to ±89 so it never
				// passes vertical.
				event.setPitch(Math.clamp(pitch - (first ? 5.0F * recoil : 0.0F), -89.0F, 89.0F));
				// Roll eases from 0 to 3 degrees between 0.3 s and the landing time, in first
				// person only.
				event.setRoll(first ? (float)(3.0 * smooth((time - 0.3) / (landing() - 0.3))) : 0.0F);
			}
		});
	}

	static void begin(double now) {
		Minecraft mc = Minecraft.getInstance();
		// With no player nothing is captured and the scene stays unowned.
		if (mc.player != null) {
			yaw = mc.player.getYRot();
			pitch = mc.player.getXRot();
			owned = true;
			started = -1.0;
			FieryAwakeningAudio.down();
		}
	}

	static void update() {
		// Polled from seconds(), so the timeline starts on the first query after the sound's start
		// event, and the scene is notified only once.
		if (owned && started < 0.0 && FieryAwakeningAudio.downStarted()) {
			started = FieryInvitationSceneClient.seconds();
			FieryInvitationSceneClient.openingStarted(started);
		}
	}

	public static boolean active(LivingEntity player) {
		// Ends by itself once the clamped time reaches 2 s, or earlier if the scene stops owning
		// story input.
		return owned && player != null && player == Minecraft.getInstance().player && FieryInvitationSceneClient.ownsStoryInput() && seconds() < 2.0;
	}

	static boolean waiting() {
		return owned && started < 0.0;
	}

	private static double seconds() {
		update();
		// Before the start, time holds at 0, so the pose and camera stay on the first frame.
		return started < 0.0 ? 0.0 : Math.clamp(FieryInvitationSceneClient.seconds() - started, 0.0, 2.0);
	}

	private static double landing() {
		return data == null ? 1.4 : data.landing;
	}

	public static double cameraDrop() {
		// Example: with landing 1.4, at 0.85 s the ratio is 0.55 / 1.1 = 0.5, smoothed to 0.5,
		// giving half the authored drop; with no data the drop is 0.
		return !active(Minecraft.getInstance().player) ? 0.0 : (data == null ? 0.0 : data.cameraDrop) * smooth((seconds() - 0.3) / (landing() - 0.3));
	}

	static boolean extract(LivingEntity player, AvatarRenderState state) {
		if (active(player) && data != null) {
			state.walkAnimationSpeed = 0.0F;
			state.isCrouching = false;
			// Zeroing walk speed and crouch keeps those poses out of the authored frame; true
			// tells the caller the state was posed here.
			HumanoidActions.authoredFrame(state, player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get()) ? GUANDAO : GENERIC, data.animation, seconds());
			return true;
		} else {
			return false;
		}
	}

	private static WeaponPresentation presentation(boolean guandao) {
		// The guandao variant binds the part to main_blade with an offset of (0, -0.6, 1.0); any
		// other held item uses unchanged_held_item with a zero offset.
		return new WeaponPresentation(
			CLIP,
			null,
			Map.of(),
			List.of(
				new WeaponPresentation.Part(
					"cinematic_item",
					guandao ? "main_blade" : "unchanged_held_item",
					false,
					null,
					new TrailProfile.Point(0.0, guandao ? -0.6 : 0.0, guandao ? 1.0 : 0.0),
					Identifier.parse("carmen:models/item/long_sheng_jiu_zi.json"),
					null,
					null
				)
			),
			(model, state) -> {},
			state -> true,
			time -> time,
			Map.of(),
			false,
			false,
			true
		);
	}

	static boolean guandao(WeaponPresentation presentation) {
		return presentation == GUANDAO;
	}

	static void clear() {
		owned = false;
		started = -1.0;
	}

	private static double smooth(double value) {
		// Smoothstep on a clamped input: 0.25 gives 0.15625, and anything past 1 stays at 1.
		double t = Math.clamp(value, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	private FieryAwakeningCamera() {
	}

	private static record Data(Animation animation, double duration, double landing, double cameraDrop) {
	}
}
