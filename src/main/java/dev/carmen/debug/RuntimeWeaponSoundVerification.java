/*
 * Runs a scripted, in-world check of weapon sound cues on a server level, recording every level
 * sound and reporting each expectation through report.check. verify is the entry point: it builds
 * a packet-discarding fake player, lays a temporary stone floor, subscribes a sound listener and
 * runs the sub-checks in a fixed order that share one player, one sound list and one list of cow
 * targets. Most checks follow the same timing pattern: drive ActionController to just before a
 * computed marker time, assert no cue yet, then advance past it twice to prove the cue plays
 * exactly once. The finally blocks restore the floor, unregister the listener, stop every action
 * state and discard the spawned entities.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.DurandalParry;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.OldBoysSlam;
import dev.carmen.combat.SwingGroundContact;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.SlamSoundTiming;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.network.ActionNetwork;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

final class RuntimeWeaponSoundVerification {

	/**
	 * Pressed attack button; pressing again inside a transition's input window chains to the next
	 * combo stage.
	 */
	private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
	private static final ActionInput USE = new ActionInput(ActionInput.Button.USE, true);
	/**
	 * Release of the use button, which ends the charged holds in the Mook, Crystal and Old Boys
	 * scenarios.
	 */
	private static final ActionInput RELEASE = new ActionInput(ActionInput.Button.USE, false);

	/**
	 * Receives the pass or fail result of every check made here.
	 */
	private final FrameworkRuntimeVerification report;

	RuntimeWeaponSoundVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	/**
	 * Fake player with a random profile whose game listener overrides both send overloads to drop
	 * outgoing packets, so server code that sends to this player's connection needs no network
	 * channel.
	 */
	private static final class SoundPlayer extends FakePlayer {

		SoundPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "[PM-Sounds]"));
			this.connection = new ServerGamePacketListenerImpl(level.getServer(), new Connection(PacketFlow.SERVERBOUND), this, CommonListenerCookie.createInitial(this.getGameProfile(), false)) {
					@Override
					public void send(Packet<?> packet) {
						// Outgoing packets are discarded.
					}

					public void send(Packet<?> packet, ChannelFutureListener listener) {
						// Outgoing packets are discarded.
					}
				};
		}

		/**
		 * Sets the vanilla attack-strength ticker far above any cooldown, so a direct
		 * player.attack or counter strike sees a full-strength swing; equip and the parry check
		 * call it before striking.
		 */
		void ready() {
			this.attackStrengthTicker = 1000;
		}
	}

	/**
	 * One captured sound: the registry id as a string, the source, the volume and pitch after
	 * listeners have changed them (getNewVolume/getNewPitch), and where it played.
	 */
	private record Played(String id, SoundSource source, float volume, float pitch, Vec3 position) {
	}

	void verify(ServerLevel level) {
		SoundPlayer player = new SoundPlayer(level);
		List<Played> sounds = new ArrayList<>();
		List<Cow> targets = new ArrayList<>();
		// Fixture point 20 blocks below the level's maximum Y; every scenario places the player
		// here through equip.
		Vec3 origin = new Vec3(40.5, level.getMaxY() - 20, 4.5);
		LinkedHashMap<BlockPos, BlockState> ground = new LinkedHashMap<>();
		BlockPos base = BlockPos.containing(origin);
		// Snapshots a 15 by 20 patch (x -7..7, z -7..12) one block below the player, 300 positions
		// in all. immutable() is needed because betweenClosed reuses a single mutable cursor, and
		// LinkedHashMap keeps the order for the restore in finally.
		Iterator<BlockPos> positions = BlockPos.betweenClosed(base.offset(-7, -1, -7), base.offset(7, -1, 12)).iterator();
		while (positions.hasNext()) {
			BlockPos pos = positions.next();
			ground.put(pos.immutable(), level.getBlockState(pos));
		}
		// Records every sound in this level, vanilla ones included; cues() later narrows the list
		// to mod cues. Other levels and null sounds are skipped, and the position falls back to
		// Vec3.ZERO for event kinds that are neither positional nor entity-bound.
		Consumer<PlayLevelSoundEvent> listener = event -> {
			if (event.getLevel() != level || event.getSound() == null) return;
			Vec3 position = event instanceof PlayLevelSoundEvent.AtPosition at
				? at.getPosition()
				: event instanceof PlayLevelSoundEvent.AtEntity atEntity ? atEntity.getEntity().position() : Vec3.ZERO;
			sounds.add(new Played(BuiltInRegistries.SOUND_EVENT.getKey(event.getSound().value()).toString(), event.getSource(), event.getNewVolume(), event.getNewPitch(), position));
		};
		// Registered before the try so the finally block can always unregister it.
		NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
		try {
			// Solid stone under the fixture gives SwingGroundContact a real surface for the slam
			// checks.
			ground.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState()));
			// Checks that all eight cue ids exist under the carmen:roland. prefix before any
			// behaviour is exercised.
			for (String event : List.of("slash", "heavy_swing", "ground_swing", "ground_impact", "mook_draw", "parry", "revolver", "shotgun"))
				this.report.check(BuiltInRegistries.SOUND_EVENT.containsKey(Identifier.parse("carmen:roland." + event)), "Attack sound is registered on the dedicated server: " + event);
			level.getChunkAt(BlockPos.containing(origin));

			// Ten melee weapons run their first attack combo while targets is still empty, so
			// every contact here is a miss.
			for (String weapon : List.of("durandal", "wheels_industry", "crystal_atelier", "zelkova_workshop", "ranga_workshop", "allas_workshop", "mook_workshop", "old_boys_workshop", "mimicry", "yang_sword")) {
				equip(player, weapon, origin);
				verifyEmptyCombo(player, sounds, weapon);
			}
			// verifyContacts spawns three cows into targets, and verifyParry reuses the first as
			// its attacker, so these two calls must stay in this order.
			verifyContacts(level, player, targets, origin, sounds);
			verifyParry(level, player, targets.getFirst(), origin, sounds);
			// Those cows are removed before the slam checks, which spawn their own target;
			// verifyCharge then adds two new cows that the finally block discards.
			targets.forEach(Entity::discard);
			targets.clear();
			verifySlams(level, player, origin, sounds);
			verifyUseCues(level, player, origin, sounds);
			verifyGuns(level, player, origin, sounds);
			verifyCharge(level, player, targets, origin, sounds);
		} finally {
			// Puts back each original block state, then unregisters the listener and clears every
			// action, parry, use and charge state before the fake player is discarded.
			ground.forEach((pos, state) -> level.setBlockAndUpdate(pos, state));
			NeoForge.EVENT_BUS.unregister(listener);
			ActionController.cancel(player);
			DurandalParry.stop(player);
			player.releaseUsingItem();
			AllasCharge.stop(player);
			targets.forEach(Entity::discard);
			player.discard();
		}
	}

	/**
	 * Walks one weapon's first attack definition stage by stage with no victims and builds the
	 * list of cues expected so far. After each marker it compares that list with what was actually
	 * played.
	 */
	private void verifyEmptyCombo(SoundPlayer player, List<Played> sounds, String weapon) {
		double start = player.level().getGameTime();
		ActionDefinition definition = WeaponActionRegistry.weapon(weapon).select(ActionInput.Button.ATTACK, 0).definition();
		sounds.clear();
		// The captured speed read from the snapshot scales every later marker time; a null
		// snapshot would fail the check and then throw on snapshot.speed().
		ActionController.input(player, ATTACK, start);
		ActionNetwork.State snapshot = ActionController.snapshot(player);
		this.report.check(snapshot != null && cues(sounds).isEmpty(), "Empty swing is silent at input: " + weapon);
		double speed = snapshot.speed();
		List<String> expected = new ArrayList<>();
		for (int stageIndex = 0; stageIndex < definition.stages().size(); stageIndex++) {
			// Each stage's start is read from a fresh snapshot, because later stages begin only
			// once the ATTACK press below has chained into them.
			double stageStart = ActionController.snapshot(player).starts().get(stageIndex);
			ActionDefinition.Stage stage = definition.stages().get(stageIndex);
			// These two weapons get an attack-button release just after each stage begins.
			if (weapon.equals("mimicry") || weapon.equals("yang_sword")) ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, false), stageStart + 0.0001);

			if (stageIndex < definition.transitions().size()) {
				// Maps the transition's input-open time through the stage's time map into ticks
				// (20 per second) divided by the captured speed. At speed 4, a window that maps to
				// 0.4 s opens 0.4 * 20 / 4 = 2 ticks after stageStart, and the press lands 0.001
				// tick later.
				double open = stageStart + stage.timeMap().elapsedSeconds(definition.transitions().get(stageIndex).inputOpenSeconds()) * 20.0 / speed;
				ActionController.input(player, ATTACK, open + 0.001);
			}
			for (ActionDefinition.Marker marker : stage.markers()) {
				double hit = stageStart + stage.timeMap().elapsedSeconds(marker.seconds()) * 20.0 / speed;
				// Stopping 0.0001 tick short of the marker proves no cue plays early; the two
				// identical advances past it prove the marker fires once and not again on a
				// repeated time.
				ActionController.advance(player, hit - 0.0001);
				this.report.check(cues(sounds).equals(expected), "No attack cue precedes its marker: " + weapon + "/" + marker.id());
				ActionController.advance(player, hit + 0.0001);
				ActionController.advance(player, hit + 0.0001);
				// Expected cue per marker. close, followup and slam_support play nothing. Any Mook
				// marker plays mook_draw. slam_swing and slam play the ground swing and impact.
				// sweep, rise or any Allas marker play heavy_swing, and everything else plays
				// slash.
				String cue = marker.id().equals("close") || marker.id().equals("followup") || marker.id().equals("slam_support")
					? null
					: weapon.equals("mook_workshop") ? "mook_draw"
					: marker.id().equals("slam_swing") ? "ground_swing"
					: marker.id().equals("slam") ? "ground_impact"
					: marker.id().equals("sweep") || marker.id().equals("rise") || weapon.equals("allas_workshop") ? "heavy_swing" : "slash";
				// Mimicry is checked before the cue table, so it expects its own stage-named cue
				// for every marker, even close or followup.
				if (weapon.equals("mimicry")) expected.add("carmen:mimicry." + stage.id());
				else if (cue != null) expected.add("carmen:roland." + cue);
				this.report.check(cues(sounds).equals(expected), "Each real contact emits one cue even when empty: " + weapon + "/" + marker.id());
			}
		}
		// Jumping 1000 ticks past the start covers recovery. The final check spans all captured
		// sounds, not only cues: each must use the players source with positive volume and lie
		// within 12 blocks, and only ground_swing may differ from pitch 1, matching
		// expectedSwingPitch(speed * 2).
		ActionController.advance(player, start + 1000.0);
		this.report.check(
			cues(sounds).equals(expected)
				&& sounds.stream().allMatch(sound -> sound.source() == SoundSource.PLAYERS
					&& sound.volume() > 0.0F
					&& Math.abs(sound.pitch() - (sound.id().equals("carmen:roland.ground_swing") ? expectedSwingPitch(speed * 2.0) : 1.0F)) < 1.0E-6
					&& sound.position().distanceTo(player.position()) < 12.0),
			"Recovery is silent; only the split downstroke adjusts pitch, and all cues use positional players audio: " + weapon
		);
	}

	/**
	 * Checks real hits for Durandal and Yang Sword with one and then three victims, then that
	 * switching items cancels a pending cue, and finally that a plain vanilla sword still plays
	 * vanilla attack sounds.
	 */
	private void verifyContacts(ServerLevel level, SoundPlayer player, List<Cow> targets, Vec3 origin, List<Played> sounds) {
		// Three cows side by side at x offsets -0.5, 0 and 0.5, two blocks in front of the player.
		for (int i = 0; i < 3; i++) targets.add(cow(level, origin.add((i - 1) * 0.5, 0.0, 2.0)));
		double start = level.getGameTime();
		for (String weapon : List.of("durandal", "yang_sword")) {
			for (int count : new int[] {1, 3}) {
				equip(player, weapon, origin);
				for (int i = 0; i < targets.size(); i++) {
					// Cows with index below count stay two blocks ahead; the rest move 20 blocks
					// away, so count 1 leaves only the left cow in reach.
					targets.get(i).setPos(origin.add((i - 1) * 0.5, 0.0, i < count ? 2.0 : 20.0));
					targets.get(i).setHealth(1000.0F);
					// Clearing the vanilla hurt cooldown lets each repeated run damage the cows
					// again.
					targets.get(i).invulnerableTime = 0;
				}
				// The attribute is 16 at input and drops to 2 after capture. The check requires
				// the fixed speeds 1.4 and 4.0 instead of 16, and the lowered attribute must not
				// move the hit earlier.
				player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(16.0);
				sounds.clear();
				ActionController.input(player, ATTACK, start);
				ActionDefinition.Stage stage = WeaponActionRegistry.weapon(weapon).select(ActionInput.Button.ATTACK, 0).definition().stages().getFirst();
				double expectedSpeed = weapon.equals("yang_sword") ? 1.4 : 4.0;
				this.report.check(ActionController.snapshot(player).speed() == expectedSpeed, "Sound contact uses the weapon's captured or fixed speed: " + weapon);
				double hit = start + stage.timeMap().elapsedSeconds(stage.markers().getFirst().seconds()) * 20.0 / expectedSpeed;
				player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(2.0);
				ActionController.advance(player, hit - 0.0001);
				this.report.check(cues(sounds).isEmpty(), "Changing attack speed cannot play a contact cue early: " + weapon);
				ActionController.advance(player, hit + 0.0001);
				ActionController.advance(player, hit + 0.0001);
				// Whether one cow or three are hurt, exactly one slash cue must play, no vanilla
				// entity.player.attack sound may appear, and at least one cow hurt sound must
				// remain.
				this.report.check(
					cues(sounds).equals(List.of("carmen:roland.slash"))
						&& targets.subList(0, count).stream().allMatch(target -> target.getHealth() < 1000.0F)
						&& sounds.stream().noneMatch(sound -> sound.id().startsWith("minecraft:entity.player.attack."))
						&& sounds.stream().anyMatch(sound -> sound.id().equals("minecraft:entity.cow.hurt")),
					"One or several actual victims produce one authored cue, preserve hurt sounds and omit vanilla attack layers: " + weapon + "/" + count
				);
			}

			equip(player, weapon, origin);
			sounds.clear();
			ActionController.input(player, ATTACK, start);
			// Replacing the weapon with a stick mid-action must drop the action entirely, leaving
			// no snapshot and no cue even after 1000 ticks.
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
			ActionController.advance(player, start + 1000.0);
			this.report.check(cues(sounds).isEmpty() && ActionController.snapshot(player) == null, "Switching before the marker cancels its pending sound: " + weapon);
		}

		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
		player.ready();
		targets.getFirst().invulnerableTime = 0;
		sounds.clear();
		// Direct vanilla attack with an iron sword, outside the action system, must keep vanilla
		// attack sounds and add no mod cue.
		player.attack(targets.getFirst());
		this.report.check(sounds.stream().anyMatch(sound -> sound.id().startsWith("minecraft:entity.player.attack.")) && cues(sounds).isEmpty(), "Ordinary vanilla sword attacks keep their original attack sounds");
	}

	/**
	 * Drives Durandal's parry through real LivingIncomingDamageEvent posts on the event bus. It
	 * covers an expired parry, a hit from behind, a frontal hit that enters the counter, a repeat
	 * hit during the counter, and the delayed counter swing.
	 */
	private void verifyParry(ServerLevel level, SoundPlayer player, Cow attacker, Vec3 origin, List<Played> sounds) {
		double start = level.getGameTime();
		equip(player, "durandal", origin);
		sounds.clear();
		ActionController.input(player, USE, start);
		// Eight ticks with no incoming hit; the parry must end without a sound.
		ActionController.advance(player, start + 8.0);
		this.report.check(cues(sounds).isEmpty(), "A parry which expires without success is silent");

		equip(player, "durandal", origin);
		sounds.clear();
		ActionController.input(player, USE, start);
		// equip leaves yaw 0, which faces +Z, so -2 on Z places the attacker behind the player.
		// That hit must neither be cancelled nor cued.
		attacker.setPos(origin.add(0.0, 0.0, -2.0));
		LivingIncomingDamageEvent rear = new LivingIncomingDamageEvent(player, new DamageContainer(level.damageSources().mobAttack(attacker), 10.0F));
		NeoForge.EVENT_BUS.post(rear);
		this.report.check(!rear.isCanceled() && cues(sounds).isEmpty(), "An ineligible rear hit does not play the success cue");

		attacker.setPos(origin.add(0.0, 0.0, 2.0));
		LivingIncomingDamageEvent front = new LivingIncomingDamageEvent(player, new DamageContainer(level.damageSources().mobAttack(attacker), 10.0F));
		NeoForge.EVENT_BUS.post(front);
		// A frontal hit must be cancelled, switch the action to the COUNTER definition and play
		// exactly one parry cue.
		this.report.check(
			front.isCanceled() && ActionController.snapshot(player).action().equals(DurandalParryDefinition.COUNTER.id()) && cues(sounds).equals(List.of("carmen:roland.parry")),
			"The actual incoming-damage response emits one success cue after entering the counter"
		);
		// A second hit during the counter must not add another parry cue.
		NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, new DamageContainer(level.damageSources().mobAttack(attacker), 10.0F)));
		// The counter hit time is measured from the original USE time in unscaled ticks, with no
		// speed division.
		double hit = start + DurandalParryDefinition.INSTANCE.counterHitSeconds() * 20.0;
		ActionController.advance(player, hit - 0.0001);
		this.report.check(cues(sounds).equals(List.of("carmen:roland.parry")), "Counter protection does not retrigger parry or play its swing early");
		// Resets the attack-strength ticker before the counter strike lands.
		player.ready();
		ActionController.advance(player, hit + 0.0001);
		ActionController.advance(player, hit + 0.0001);
		this.report.check(cues(sounds).equals(List.of("carmen:roland.parry", "carmen:roland.slash")), "Successful parry and delayed outward counter each have their own single cue");
	}

	/**
	 * Runs eight slam cases: Wheels and Old Boys, speed factors 1 and 4, each with and without an
	 * item switch after the downstroke starts. It then checks Old Boys' charged ground release and
	 * an airborne release that strikes only on landing.
	 */
	private void verifySlams(ServerLevel level, SoundPlayer player, Vec3 origin, List<Played> sounds) {
		Cow target = cow(level, origin.add(0.0, 0.0, 11.0));
		double start = level.getGameTime();
		try {
			for (String weapon : List.of("wheels_industry", "old_boys_workshop")) {
				for (double speed : new double[] {1.0, 4.0}) {
					for (boolean cancel : new boolean[] {false, true}) {
						equip(player, weapon, origin);
						target.setPos(origin.add(0.0, 0.0, 11.0));
						target.setHealth(1000.0F);
						target.invulnerableTime = 0;
						// An attribute of 4 * speed gives 4 or 16 at input; it drops to 2 after
						// the snapshot captures it.
						player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0 * speed);
						ActionDefinition action = WeaponActionRegistry.weapon(weapon).select(ActionInput.Button.ATTACK, 0).definition();
						// Wheels' slam lives in its second stage, reached by a second ATTACK press
						// 0.001 tick after the first; Old Boys' slam is stage 0.
						int stageIndex = weapon.equals("wheels_industry") ? 1 : 0;
						ActionController.input(player, ATTACK, start);
						if (stageIndex == 1) ActionController.input(player, ATTACK, start + 0.001);
						ActionNetwork.State snapshot = ActionController.snapshot(player);
						double stageStart = snapshot.starts().get(stageIndex);
						ActionDefinition.Stage stage = action.stages().get(stageIndex);
						List<ActionDefinition.Marker> markers = stage.markers();
						// Both slam_swing and slam markers must exist in the stage, or orElseThrow
						// aborts the run.
						double swingSource = markers.stream().filter(marker -> marker.id().equals("slam_swing")).findFirst().orElseThrow().seconds();
						double hitSource = markers.stream().filter(marker -> marker.id().equals("slam")).findFirst().orElseThrow().seconds();
						double swing = stageStart + stage.timeMap().elapsedSeconds(swingSource) * 20.0 / snapshot.speed();
						double hit = stageStart + stage.timeMap().elapsedSeconds(hitSource) * 20.0 / snapshot.speed();
						player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(2.0);
						ActionController.advance(player, swing - 0.0001);
						// Clearing here limits the checks below to sounds from the downstroke
						// onward.
						sounds.clear();
						double offset = stageIndex == 1 ? WheelsAttackDefinition.INSTANCE.slamForwardOffset() : OldBoysAttackDefinition.INSTANCE.slamForwardOffset();
						// Finds the blade-to-ground contact from the weapon's forward offset and a
						// vertical range of 3.0. The cow is moved onto that point, so any damage
						// from the swing itself would show.
						Vec3 center = SwingGroundContact.find(player, SwingRange.vertical(offset, 3.0).aimed(player));
						this.report.check(center != null, "Sound fixture has a real blade-to-ground contact");
						target.setPos(center);
						ActionController.advance(player, swing + 0.0001);
						ActionController.advance(player, swing + 0.0001);
						// Besides one ground_swing with no damage, the pitch must match
						// expectedSwingPitch(speed * 2), the sound must sit one block above
						// origin, and the tick gap times speed over 20 must equal 0.15. At speed 4
						// that gap is 0.15 * 20 / 4 = 0.75 ticks.
						this.report.check(
							cues(sounds).equals(List.of("carmen:roland.ground_swing"))
								&& target.getHealth() == 1000.0F
								&& Math.abs(sounds.getFirst().pitch() - expectedSwingPitch(speed * 2.0)) < 1.0E-6
								&& sounds.getFirst().position().distanceTo(origin.add(0.0, 1.0, 0.0)) < 1.0E-6
								&& Math.abs(((hit - swing) * speed / 20.0) - 0.15) < 1.0E-6,
							"Downstroke cue precedes actual damage and retains captured pitch/time: " + weapon + ", speed=" + speed
						);
						// The cancel variant swaps to a stick after the swing cue has already
						// played.
						if (cancel) player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
						ActionController.advance(player, hit - 0.0001);
						this.report.check(target.getHealth() == 1000.0F && cues(sounds).size() == 1, "The swing clip never causes collision damage or an early impact cue");
						ActionController.advance(player, hit + 0.0001);
						ActionController.advance(player, hit + 0.0001);
						if (cancel) {
							this.report.check(
								target.getHealth() == 1000.0F && cues(sounds).equals(List.of("carmen:roland.ground_swing")) && ActionController.snapshot(player) == null,
								"Canceling after the downstroke starts suppresses its still-pending collision: " + weapon
							);
						} else {
							// The impact cue must have pitch exactly 1 and sit 0.1 above the
							// contact center found earlier.
							Optional<Played> impact = sounds.stream().filter(sound -> sound.id().equals("carmen:roland.ground_impact")).findFirst();
							this.report.check(
								target.getHealth() < 1000.0F
									&& cues(sounds).equals(List.of("carmen:roland.ground_swing", "carmen:roland.ground_impact"))
									&& impact.isPresent()
									&& impact.get().pitch() == 1.0F
									&& impact.get().position().distanceTo(center.add(0.0, 0.1, 0.0)) < 1.0E-6,
								"The separate fixed-pitch impact coincides with real damage at its actual circle center: " + weapon
							);
						}
					}
				}
			}

			equip(player, "old_boys_workshop", origin);
			sounds.clear();
			target.setPos(origin.add(0.0, 0.0, OldBoysSlamDefinition.INSTANCE.forwardOffset()));
			target.setHealth(1000.0F);
			target.invulnerableTime = 0;
			player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(16.0);
			// Charged Old Boys slam: hold USE for ten ticks, with the attribute at 16, then
			// release.
			ActionController.input(player, USE, start);
			ActionController.advance(player, start + 10.0 - 0.0001);
			this.report.check(cues(sounds).isEmpty(), "Charged hammer preparation does not play its future downstroke");
			// Release must start the downstroke cue at once, with captured speed 1.0 despite the
			// attribute and pitch expectedSwingPitch(2.0).
			ActionController.input(player, RELEASE, start + 10.0);
			this.report.check(
				cues(sounds).equals(List.of("carmen:roland.ground_swing")) && target.getHealth() == 1000.0F && ActionController.snapshot(player).speed() == 1.0
					&& Math.abs(sounds.getFirst().pitch() - expectedSwingPitch(2.0)) < 1.0E-6,
				"Ground release immediately starts a fixed-clock downstroke without striking, even with high attack speed"
			);
			// Impact time is the release time plus the mapped impact seconds in ticks, with no
			// speed division.
			double impact = start + 10.0 + OldBoysSlamDefinition.RELEASE.stages().getFirst().timeMap().elapsedSeconds(OldBoysSlamDefinition.INSTANCE.impactSeconds()) * 20.0;
			ActionController.advance(player, impact - 0.0001);
			this.report.check(target.getHealth() == 1000.0F && cues(sounds).size() == 1, "Charged hammer collision waits for the entire downstroke");
			ActionController.advance(player, impact + 0.0001);
			ActionController.advance(player, impact + 0.0001);
			this.report.check(
				target.getHealth() < 1000.0F && cues(sounds).equals(List.of("carmen:roland.ground_swing", "carmen:roland.ground_impact")),
				"Ground charge emits one later collision cue with its real damage"
			);

			equip(player, "old_boys_workshop", origin);
			sounds.clear();
			target.setHealth(1000.0F);
			target.invulnerableTime = 0;
			// Marking the player airborne before release must keep the slam in its airborne state,
			// silent and harmless, for 30 ticks.
			player.setOnGround(false);
			ActionController.input(player, USE, start);
			ActionController.input(player, RELEASE, start + 10.0);
			ActionController.advance(player, start + 40.0);
			this.report.check(
				OldBoysSlam.airborne(player) && cues(sounds).isEmpty() && target.getHealth() == 1000.0F,
				"An airborne hold cannot predict landing or play the grounded downstroke cue"
			);
			player.setOnGround(true);
			// Two landings at the same time must produce exactly one impact cue and damage, with
			// no swing cue.
			OldBoysSlam.land(player, start + 40.0);
			OldBoysSlam.land(player, start + 40.0);
			ActionController.advance(player, start + 40.0);
			this.report.check(
				target.getHealth() < 1000.0F && cues(sounds).equals(List.of("carmen:roland.ground_impact")),
				"Actual landing strikes immediately once with collision audio only, never a late swing"
			);
		} finally {
			// Clears the action and slam state even if a check threw, then removes this method's
			// cow.
			ActionController.cancel(player);
			OldBoysSlam.cancel(player);
			target.discard();
		}
	}

	/**
	 * Scales the swing sample length over 0.3 by speed and clamps to 0.5..2.0. If the ratio times
	 * speed came to 3.0, the expected pitch would be 2.0.
	 */
	private static float expectedSwingPitch(double speed) {
		return (float) Math.clamp(SlamSoundTiming.swingSampleSeconds() / 0.3 * speed, 0.5, 2.0);
	}

	/**
	 * Checks cues for use-button actions: Zelkova's paired overhead, Mook's charged wave and
	 * Crystal's dash.
	 */
	private void verifyUseCues(ServerLevel level, SoundPlayer player, Vec3 origin, List<Played> sounds) {
		double start = level.getGameTime();
		equip(player, "zelkova_workshop", origin);
		sounds.clear();
		ActionController.input(player, USE, start);
		ActionDefinition chop = WeaponActionRegistry.weapon("zelkova_workshop").select(ActionInput.Button.USE, 0).definition();
		// The chop hit uses the first marker's raw seconds times 20, with no time map or speed
		// scaling.
		double hit = start + chop.stages().getFirst().markers().getFirst().seconds() * 20.0;
		ActionController.advance(player, hit - 0.0001);
		this.report.check(cues(sounds).isEmpty(), "Paired overhead preparation is silent");
		ActionController.advance(player, hit + 0.0001);
		ActionController.advance(player, hit + 0.0001);
		this.report.check(cues(sounds).equals(List.of("carmen:roland.slash")), "Paired overhead contact emits one shared slash cue");

		equip(player, "mook_workshop", origin);
		sounds.clear();
		ActionController.input(player, USE, start);
		ActionController.input(player, RELEASE, start + 10.0);
		// Wave emission is measured from the release at start + 10.
		hit = start + 10.0 + MookWaveDefinition.INSTANCE.emissionSeconds() * 20.0;
		ActionController.advance(player, hit - 0.0001);
		this.report.check(cues(sounds).isEmpty(), "Charged sword wave remains silent until its emission marker");
		ActionController.advance(player, hit + 0.0001);
		ActionController.advance(player, hit + 0.0001);
		// Letting the wave travel 1000 ticks further must add no cue beyond the single draw.
		MookWave.advance(player, hit + 1000.0);
		this.report.check(cues(sounds).equals(List.of("carmen:roland.mook_draw")), "Wave emission plays one draw cue; travel adds none");

		equip(player, "crystal_atelier", origin);
		sounds.clear();
		// Loads the chunk 12 blocks ahead, since the Crystal dash moves the player away from
		// origin.
		level.getChunkAt(BlockPos.containing(origin.add(0.0, 0.0, 12.0)));
		ActionController.input(player, USE, start);
		ActionController.input(player, RELEASE, start + 10.0);
		// The cue must already be present at release, after the player has moved more than one
		// block.
		this.report.check(player.position().distanceTo(origin) > 1.0 && cues(sounds).equals(List.of("carmen:roland.slash")), "Crystal plays its cue at the accepted dash displacement");
		ActionController.advance(player, start + 1000.0);
		this.report.check(cues(sounds).equals(List.of("carmen:roland.slash")), "Crystal's delayed contacts and decorative cuts add no duplicate audio");
	}

	/**
	 * Checks the Allas lance charge against two cows. Hits must produce heavy_swing cues, repeated
	 * ticks must add nothing, and the expected count is throttled so a later successful hit batch
	 * does not always add a cue.
	 */
	private void verifyCharge(ServerLevel level, SoundPlayer player, List<Cow> targets, Vec3 origin, List<Played> sounds) {
		equip(player, "allas_workshop", origin);
		for (int i = 0; i < 2; i++) targets.add(cow(level, origin.add(i * 0.4, 0.0, 3.0)));
		sounds.clear();
		// Starts the charge through the item's own use method, not through ActionController.
		player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND);
		double start = level.getGameTime() + 100L;
		// Charge times are taken 100 ticks past the current game time; at start + 1 the player has
		// not moved, so only a silent hold is expected.
		AllasCharge.tick(player, start + 1.0);
		this.report.check(AllasCharge.isCharging(player) && cues(sounds).isEmpty(), "Holding a stationary lance is silent");
		for (int tick : new int[] {2, 3, 4, 16, 17}) {
			// On ticks 3 and 16 the cows' invulnerability timers are left untouched, and the check
			// then expects unchanged health.
			boolean blocked = tick == 3 || tick == 16;
			if (!blocked) targets.forEach(target -> target.invulnerableTime = 0);
			List<Float> health = targets.stream().map(LivingEntity::getHealth).toList();
			// Moves 0.05 blocks forward per tick, and 0.6 on tick 16.
			player.setPos(player.position().add(0.0, 0.0, 0.05 * (tick == 16 ? 12 : 1)));
			AllasCharge.tick(player, start + tick);
			AllasCharge.tick(player, start + tick);
			// Trace: tick 2 hits and gives the first cue; tick 3 is blocked; tick 4 hurts the
			// first cow but must stay at one cue; tick 16 is blocked; tick 17 hits again and must
			// reach two cues.
			int expected = tick == 17 ? 2 : 1;
			this.report.check(
				cues(sounds).equals(Collections.nCopies(expected, "carmen:roland.heavy_swing"))
					&& (blocked
						? targets.stream().map(LivingEntity::getHealth).toList().equals(health)
						: targets.getFirst().getHealth() < health.getFirst()),
				"Charge sound follows actual damage, ignores duplicate ticks and throttles successful target batches: tick=" + tick + ", health=" + targets.stream().map(LivingEntity::getHealth).toList() + ", before=" + health + ", sounds=" + cues(sounds)
			);
		}
		// After release and one more forward step, braking must not raise the count above two.
		AllasCharge.release(player, start + 17.0);
		player.releaseUsingItem();
		player.setPos(player.position().add(0.0, 0.0, 0.1));
		AllasCharge.tick(player, start + 18.0);
		this.report.check(cues(sounds).size() == 2, "Released lance braking adds no contact sound");
	}

	/**
	 * Checks the Logic gun: four left-gun shots, a three-shot burst timed by its markers, then a
	 * second burst that is cancelled by switching items.
	 */
	private void verifyGuns(ServerLevel level, SoundPlayer player, Vec3 origin, List<Played> sounds) {
		equip(player, "logic_atelier", origin);
		sounds.clear();
		double tick = level.getGameTime();
		List<String> expected = new ArrayList<>();
		for (int shot = 0; shot < 4; shot++) {
			ActionController.input(player, ATTACK, tick);
			ActionNetwork.State state = ActionController.snapshot(player);
			// Shots 0 to 2 expect revolver and shot 3 expects shotgun, each added once by the
			// input plus two advances at the same tick.
			expected.add("carmen:roland." + (shot < 3 ? "revolver" : "shotgun"));
			ActionController.advance(player, tick);
			ActionController.advance(player, tick);
			this.report.check(state != null && cues(sounds).equals(expected), "The left gun cycle fires its matching immediate cue once: shot=" + shot);
			ActionDefinition action = WeaponActionRegistry.action(state.action()).definition();
			// Moves past the end of the shot's first stage at its captured speed so the next input
			// starts a fresh shot.
			tick += action.stages().getFirst().duration() * 20.0 / state.speed() + 0.001;
			ActionController.advance(player, tick);
		}

		sounds.clear();
		ActionController.input(player, USE, tick);
		ActionNetwork.State state = ActionController.snapshot(player);
		this.report.check(state != null && cues(sounds).equals(List.of("carmen:roland.shotgun")), "The shotgun burst immediately plays its first shot");
		double speed = state.speed();
		// The attribute rises to 16 after capture; the remaining burst markers must still follow
		// the captured speed.
		player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(16.0);
		List<ActionDefinition.Marker> markers = LogicAttackDefinition.BURST.stages().getFirst().markers();
		for (int shot = 1; shot < 3; shot++) {
			double hit = tick + markers.get(shot).seconds() * 20.0 / speed;
			ActionController.advance(player, hit - 0.0001);
			this.report.check(cues(sounds).size() == shot, "Burst audio preserves its captured firing cadence: shot=" + shot);
			ActionController.advance(player, hit + 0.0001);
			ActionController.advance(player, hit + 0.0001);
			this.report.check(cues(sounds).equals(Collections.nCopies(shot + 1, "carmen:roland.shotgun")), "Each remaining shotgun marker adds exactly one cue: shot=" + shot);
		}

		double end = tick + LogicAttackDefinition.BURST.stages().getFirst().duration() * 20.0 / speed;
		ActionController.advance(player, end + 0.001);
		// Waits out the burst duration and then the cooldown plus one tick before a second burst.
		tick = end + LogicAttackDefinition.INSTANCE.burstCooldownSeconds() * 20.0 + 1.0;
		sounds.clear();
		ActionController.input(player, USE, tick);
		this.report.check(cues(sounds).equals(List.of("carmen:roland.shotgun")), "A ready second burst emits its initial shot");
		// Switching to a stick right after the first shot must drop the burst's two later shots.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
		ActionController.advance(player, tick + 1000.0);
		this.report.check(cues(sounds).equals(List.of("carmen:roland.shotgun")), "Switching guns cancels both unplayed burst shots");
	}

	/**
	 * Spawns a stationary cow with no AI or gravity, 1000 health and full knockback resistance, so
	 * hits show as lost health without moving it. The check fails if the level rejects the entity.
	 */
	private Cow cow(ServerLevel level, Vec3 position) {
		Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
		cow.setPos(position);
		cow.setNoAi(true);
		cow.setNoGravity(true);
		cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
		cow.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
		cow.setHealth(1000.0F);
		level.getChunkAt(cow.blockPosition());
		this.report.check(level.addFreshEntity(cow), "Sound fixture joins the real server target query");
		return cow;
	}

	/**
	 * Keeps only ids in the carmen:roland. and carmen:mimicry. namespaces, so vanilla sounds such
	 * as cow hurt never affect cue comparisons.
	 */
	private static List<String> cues(List<Played> sounds) {
		return sounds.stream().map(Played::id).filter(id -> id.startsWith("carmen:roland.") || id.startsWith("carmen:mimicry.")).toList();
	}

	/**
	 * Resets every action, parry, use and charge state before a scenario. It then puts the player
	 * at the fixture point facing yaw 0 on the ground with no motion, holding the named weapon's
	 * item at attack speed 4 with full attack strength.
	 */
	private static void equip(SoundPlayer player, String weapon, Vec3 position) {
		ActionController.cancel(player);
		DurandalParry.stop(player);
		player.releaseUsingItem();
		AllasCharge.stop(player);
		player.setPos(position);
		player.setYRot(0.0F);
		player.setXRot(0.0F);
		player.setOnGround(true);
		player.setDeltaMovement(Vec3.ZERO);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WeaponActionRegistry.weapon(weapon).item().get()));
		player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
		player.ready();
	}
}
