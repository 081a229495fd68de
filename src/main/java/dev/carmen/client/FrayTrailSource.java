/*
 * Builds fading dash trails each frame for rendered players, Red Mist boss render states and the
 * local player in first person. Each entity id and view pair owns a Wake holding its own history
 * and profile. extract feeds a wake a new blade section when one can be sampled, or an empty
 * advance otherwise. It then returns a draw for every wake with at least two samples. All wakes
 * reset when the level or camera type changes, are emptied while the GUI is hidden, and are
 * dropped once their owner is gone, dead or invisible, or once their history runs empty.
 */
package dev.carmen.client;

import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.ActionTrailSource;
import dev.carmen.client.trail.FrayTrailHistory;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.client.trail.WeaponTrailRenderer;
import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

public final class FrayTrailSource implements WeaponTrailRenderer.Source {
	/**
	 * firstPerson keeps the viewmodel trail apart from the world trail of the same entity.
	 */
	private record Key(int entity, boolean firstPerson) {}

	private static final class Wake {
		final FrayTrailHistory history = new FrayTrailHistory();
		final TrailProfile profile;

		/**
		 * The profile is derived once when the wake is created. Later profiles passed to advance
		 * are ignored, because computeIfAbsent reuses the existing wake.
		 */
		Wake(TrailProfile blade) {
			profile = FrayTrailHistory.profile(blade);
		}
	}

	private final Map<Key, Wake> wakes = new HashMap<>();
	private final RedMistBossTrailSource bossSampler = new RedMistBossTrailSource();
	/**
	 * Compared only by identity, to detect a level or camera-type change.
	 */
	private Object level;
	private Object perspective;

	@Override
	public void clear() {
		wakes.clear();
		level = null;
		perspective = null;
	}

	@Override
	public List<WeaponTrailRenderer.Draw> extract(ExtractLevelRenderStateEvent event) {
		var mc = Minecraft.getInstance();
		if (level != event.getLevel() || perspective != mc.options.getCameraType()) {
			clear();
			level = event.getLevel();
			perspective = mc.options.getCameraType();
		}
		// Wakes are cleared here but level and perspective are kept, so no extra reset happens
		// when the GUI returns.
		if (mc.options.hideGui) {
			wakes.clear();
			return List.of();
		}

		double tick = (double) event.getLevel().getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Sample times are in seconds at 20 ticks per second.
		double now = tick / 20.0;
		var seen = new HashSet<Key>();

		for (var rendered : event.getRenderState().entityRenderStates) {
			if (rendered instanceof AvatarRenderState state) {
				var frame = HumanoidActions.trailFrame(state);
				if (frame == null || !HumanoidActions.active(state) || state.deathTime > 0.0F
						|| state.isInvisible) continue;
				var player = event.getLevel().getPlayerByUUID(frame.player());
				// The local player seen from first person is skipped here, because the
				// first-person block below handles it.
				if (player == null || player.isSpectator() || mc.getCameraEntity() == player
						&& mc.options.getCameraType().isFirstPerson()) continue;
				var key = new Key(player.getId(), false);
				boolean active = player.getData(ModAttachments.FRAY_DASHING);
				// An entity that is not dashing is still sampled if it already has a wake, so its
				// trail keeps updating after the dash ends; with no wake it is skipped.
				if (!active && !wakes.containsKey(key)) continue;
				var part = frame.presentation().parts().getFirst();
				var data = ActionTrailResources.get(frame.timeline().definition().id(), part.id(),
						false, frame.timeline().stageId(frame.tick()));
				if (data == null) continue;
				var animation = frame.presentation().thirdPerson(frame.timeline(), frame.tick()).animation();
				if (animation == null) continue;
				var section = ActionTrailSource.section(state, animation,
						frame.timeline().seconds(frame.tick()), data, part,
						new TrailProfile.Point(state.x, state.y, state.z), state.bodyRot, 0, 0.0);
				advance(key, data.profile(), now, section, active, frame.playing().instance(), seen);
			} else if (rendered instanceof RedMistBossRenderer.State bossState) {
				var key = new Key(bossState.id, false);
				// Boss states follow the same rule, with the dashing flag in place of the player
				// attachment.
				if ((!bossState.dashing && !wakes.containsKey(key))
						|| !HumanoidActions.active(bossState) || bossState.deathTime > 0.0F
						|| bossState.isInvisible || bossState.animation == null) continue;
				var part = bossState.presentation.parts().getFirst();
				var data = ActionTrailResources.get(bossState.actionId, part.id(), false,
						bossState.animationStage);
				if (data == null) continue;
				var section = bossSampler.section(bossState, bossState.animationSeconds, data, part,
						new TrailProfile.Point(bossState.x, bossState.y, bossState.z),
						bossState.bodyRot, 0, 0.0);
				advance(key, data.profile(), now, section, bossState.dashing, bossState.actionSeed, seen);
			}
		}

		var camera = mc.player;
		if (camera != null && camera.isAlive() && !camera.isInvisible() && !camera.isSpectator()
				&& !camera.isScoping() && mc.getCameraEntity() == camera
				&& mc.options.getCameraType().isFirstPerson()) {
			var key = new Key(camera.getId(), true);
			boolean active = camera.getData(ModAttachments.FRAY_DASHING);
			var playing = ActionPlayback.get(camera, tick);
			var presentation = WeaponPresentation.forPlayback(playing, camera.getMainHandItem());
			if ((active || wakes.containsKey(key)) && playing != null && presentation != null) {
				var part = presentation.parts().getFirst();
				var data = ActionTrailResources.get(playing.timeline().definition().id(), part.id(),
						false, playing.timeline().stageId(tick));
				// Only trails with a first-person profile are drawn on the viewmodel.
				if (data != null && data.firstPersonProfile() != null)
					advance(key, data.firstPersonProfile(), now,
							ActionViewmodel.fraySection(playing, presentation, part, data, tick),
							active, playing.instance(), seen);
			}
		}

		var draws = new ArrayList<WeaponTrailRenderer.Draw>();
		Iterator<Map.Entry<Key, Wake>> iterator = wakes.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			Entity owner = event.getLevel().getEntity(entry.getKey().entity());
			if (owner == null || !owner.isAlive() || owner.isInvisible()) {
				iterator.remove();
				continue;
			}
			var wake = entry.getValue();
			// A wake not fed this frame advances with no section, inactive, and segment -1,
			// letting its samples age out.
			if (!seen.contains(entry.getKey())) wake.history.advance(now, null, false, -1);
			var samples = wake.history.snapshot();
			if (samples.isEmpty()) {
				iterator.remove();
				continue;
			}
			// At least two samples are needed to form a strip, but a wake with one sample is kept.
			if (samples.size() > 1)
				draws.add(new WeaponTrailRenderer.Draw(samples, wake.profile, now, FrayTrailHistory.LIFETIME));
		}
		return List.copyOf(draws);
	}

	private void advance(Key key, TrailProfile profile, double now,
			TrailHistory.Section section, boolean active, long segment, HashSet<Key> seen) {
		// A null section records nothing and leaves the key unseen, so the draw loop gives it an
		// empty advance instead.
		if (section == null) return;
		var wake = wakes.computeIfAbsent(key, ignored -> new Wake(profile));
		wake.history.advance(now, section, active, segment);
		seen.add(key);
	}
}
