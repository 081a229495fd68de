/*
 * Drives the Nihil boss encounter end to end on a live server and records every expectation
 * through the shared verification report. verify() installs a sound listener, runs the scenario
 * methods in a fixed order, and then always cancels, logs out, recovers and discards every fixture
 * player it created. Players come from visitor(), whose replacement connection captures outgoing
 * packets into the sent map instead of transmitting them. admit() pays a ticket and hands the new
 * battle a one-element clock array that step() increments before each manager frame. Scenarios
 * therefore depend on exact tick counts, such as 101 steps of preparation and 166 steps of
 * transition.
 */
package dev.carmen.debug;

import com.geckolib.cache.animation.Keyframe;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.NihilActorEntity;
import dev.carmen.boss.NihilAuxiliaryEntity;
import dev.carmen.boss.NihilBattle;
import dev.carmen.boss.NihilMotion;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.DurandalParry;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.boss.NihilPhaseRules;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.HumanoidAnimationTracks;
import dev.carmen.core.combat.SegmentedAnimationContract;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.item.NihilMechanismItem;
import dev.carmen.network.BossMusicNetwork;
import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

final class RuntimeNihilVerification {
    /**
     * Receives every assertion through check(); this class never throws on a failed expectation,
     * so later scenarios still run after an earlier failure.
     */
    private final FrameworkRuntimeVerification report;
    /**
     * Every visitor created here, admitted or not; the finally block in verify() walks this list
     * to cancel actions, recover and discard each one.
     */
    private final List<RuntimeRicardoArenaVerification.Visitor> players = new ArrayList<>();
    /**
     * One single-element array per admitted battle. The battle reads element zero through the
     * lambda given to useVerificationClock, and step() increments every array, so all battles
     * share one manually advanced time.
     */
    private final List<long[]> clocks = new ArrayList<>();
    /**
     * Keyed by object identity, so each fixture player maps to the exact list its overridden
     * connection appends to; scenarios clear a list before an action and then inspect only the
     * packets that action produced.
     */
    private final Map<RuntimeRicardoArenaVerification.Visitor, List<Packet<?>>> sent = new IdentityHashMap<>();
    /**
     * The overworld, assigned at the start of verify(); admissions start and safe returns end
     * here, which is what the level == world checks compare against.
     */
    private ServerLevel world;
    /**
     * Nihil sound cue ids with the "carmen:nihil." prefix removed, in emission order; scenarios
     * clear it immediately before the window they measure.
     */
    private final List<String> sounds = new ArrayList<>();
    /**
     * Running count of stone break sounds; statue scenarios snapshot it before an action and
     * compare the difference afterwards.
     */
    private int statueBreakSounds;

    RuntimeNihilVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Requires an idle manager, because the closing check expects the active count to return to
     * zero and any earlier challenge would distort that.
     */
    void verify(ServerLevel source) {
        check(BossChallengeManager.activeCount() == 0, "Nihil checks require no active challenge");
        world = source.getServer().overworld();
        // Saved so the finally block can restore the server's difficulty after the scenarios force
        // NORMAL.
        Difficulty difficulty = world.getDifficulty();
        // Events with no sound are ignored. Stone break sounds are validated and counted
        // separately; every other non-Nihil sound is dropped, and Nihil cues must use the hostile
        // source at pitch and volume 1.0 with a 64-block range.
        Consumer<PlayLevelSoundEvent> soundListener = event -> {
            if (event.getSound() == null) return;
            String id = event.getSound().value().location().toString();
            if (id.equals("minecraft:block.stone.break")) {
                check(event.getSource() == SoundSource.BLOCKS && event.getNewPitch() == 1.0F,
                        "Statue break uses an ordinary stone sound at its original pitch");
                statueBreakSounds++;
                return;
            }
            if (!id.startsWith("carmen:nihil.")) return;
            check(event.getSource() == SoundSource.HOSTILE
                            && event.getNewPitch() == 1.0F && event.getNewVolume() == 1.0F
                            && event.getSound().value().getRange(1.0F) == 64.0F,
                    "Nihil cues preserve pitch and published gain across the arena");
            // Strips the namespace prefix, so a cue registered as carmen:nihil.nihil_effect is
            // stored as nihil_effect, which is the form the scenario checks compare against.
            sounds.add(id.substring("carmen:nihil.".length()));
        };
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, soundListener);
        try {
            world.getServer().setDifficulty(Difficulty.NORMAL, true);
            happinessAnimation();
            // With failEntry set on this visitor, the expectation is that the ticket use fails,
            // both tickets of the two-item stack remain, the player stays in the overworld and no
            // return anchor is saved.
            var refused = visitor();
            refused.failEntry = true;
            useTicket(refused);
            step(1);
            check(refused.level() == world && refused.getMainHandItem().getCount() == 2
                            && refused.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Failed admission refunds exactly one paid ticket");
            // Scenarios run in this order, and each one admits its own players; several start from
            // the tick counts that fullBattle() establishes, such as 101 steps to the first pair
            // and 166 more to Jester's landing.
            admissionPackets();
            statueWeaponHits();
            fullBattle();
            ordinaryAttacks();
            rayAiming();
            atomicCombos();
            hammerCorrosion();
            attackSounds();
            remoteApproach();
            failedAndRecovered();
            new RuntimeBossArenaVerification(report).verifyDimensionStability(world);
        } finally {
            // The listener is unregistered first so cleanup sounds cannot reach the scenario lists
            // or fail the sound checks.
            NeoForge.EVENT_BUS.unregister(soundListener);
            // Every created player is canceled and logged out before any recovery, and the two
            // steps let the manager close all live encounters before players are moved back.
            for (var player : players) {
                ActionController.cancel(player);
                BossChallengeManager.logout(player);
            }
            step(2);
            // Recovery runs one player at a time with a step each, then per-player data is
            // forgotten and the entity discarded so nothing persists past the verification.
            for (var player : players) {
                BossChallengeManager.recover(player);
                step(1);
                PlayerDataManager.forget(player);
                player.discard();
            }
            world.getServer().setDifficulty(difficulty, true);
        }
        // Confirms that cleanup released every slot and actor, including those of scenarios that
        // ended early.
        check(BossChallengeManager.activeCount() == 0, "Nihil verification leaves no active slots or actors");
    }

    private void happinessAnimation() {
        // Used both as the key inside the raw JSON and for the baked lookup, so both sides
        // describe the same animation.
        String name = "animation.nihil.happiness_charged_punch";
        try (var input = RuntimeNihilVerification.class.getResourceAsStream(
                "/assets/carmen/nihil/player_charged_punch.animation.json")) {
            // A missing resource aborts the whole verification instead of silently skipping the
            // animation checks.
            if (input == null) throw new IllegalStateException("Missing happiness player animation");
            var json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // Bakes through GeckoLib's own loader so the comparison runs against the runtime
            // keyframe objects rather than a private reinterpretation of the JSON.
            var baked = new GeckoLibGsonLoader()
                    .bakeGeckoLibAnimationsFile(
                            Identifier.parse("carmen:nihil/player_charged_punch"), json,
                            MathParser.createWithDeduplication())
                    .getAnimation(name);
            // The 1.85 passed here is also the last sample time used below, so the contract and
            // the sampled range end together.
            SegmentedAnimationContract.validate(baked, name, 1.85);
            // The raw JSON bone map is the reference; each baked bone is looked up in it by name.
            var bones = json.getAsJsonObject("animations").getAsJsonObject(name).getAsJsonObject("bones");
            for (var bone : baked.boneAnimations()) {
                for (String channel : List.of("rotation", "position")) {
                    var source = bones.getAsJsonObject(bone.boneName());
                    // A bone may animate only one channel, and an absent channel is skipped rather
                    // than counted as a mismatch.
                    if (!source.has(channel)) continue;
                    // Sorted by time so floorEntry and ceilingEntry return the keyframes that
                    // bracket any sample time.
                    var keys = new TreeMap<Double, JsonArray>();
                    source.getAsJsonObject(channel).entrySet().forEach(
                            e -> keys.put(Double.parseDouble(e.getKey()), e.getValue().getAsJsonArray()));
                    var track = channel.equals("rotation") ? bone.rotationKeyFrames() : bone.positionKeyFrames();
                    var axes = new Keyframe[][] {
                            track.xKeyframes(),
                            track.yKeyframes(),
                            track.zKeyframes()
                    };
                    boolean matches = true;
                    // Sample times spread from start to end across the clip, matching the
                    // preparation, release, impact and recovery phases named in the check message.
                    for (double t : new double[] {0.0, 0.30, 0.74, 0.90, 1.08, 1.40, 1.85}) {
                        var a = keys.floorEntry(t);
                        var b = keys.ceilingEntry(t);
                        // Before the first key the first value is held, and after the last key the
                        // last value is held, so out-of-range times clamp instead of
                        // extrapolating.
                        if (a == null) a = keys.firstEntry();
                        if (b == null) b = keys.lastEntry();
                        // Interpolation fraction between the bracketing keys, zero on an exact key
                        // hit or after clamping. For keys at 0.0 and 0.74, t = 0.30 gives u = 0.30
                        // / 0.74, about 0.405.
                        double u = a.getKey().equals(b.getKey()) ? 0.0
                                : (t - a.getKey()) / (b.getKey() - a.getKey());
                        for (int axis = 0; axis < 3; axis++) {
                            double expected = a.getValue().get(axis).getAsDouble()
                                    + u * (b.getValue().get(axis).getAsDouble() - a.getValue().get(axis).getAsDouble());
                            if (channel.equals("rotation")) {
                                // Rotation keys are degrees; the expected value becomes radians
                                // with X and Y negated and Z kept, so 90 on the X axis is expected
                                // as about -1.5708.
                                expected = Math.toRadians(expected) * (axis == 2 ? 1 : -1);
                            }
                            // matches accumulates over every time and axis, so one deviation above
                            // 0.00002 fails the whole bone and channel pair in a single report
                            // line.
                            matches &= Math.abs(expected - HumanoidAnimationTracks.sample(axes[axis], t)) < 0.00002;
                        }
                    }
                    check(matches, "Happiness's real GeckoLib tracks retain preparation, release, "
                            + "impact and recovery: " + bone.boneName() + "/" + channel);
                }
            }
        } catch (IOException error) {
            // Only reading or closing the stream can raise IOException here; it is rethrown
            // unchecked so the verification stops.
            throw new IllegalStateException("Cannot bake happiness", error);
        }
    }

    private RuntimeRicardoArenaVerification.Visitor visitor() {
        var player = new RuntimeRicardoArenaVerification.Visitor(world);
        // Registered in players and sent before the connection exists, so cleanup and packet
        // inspection can find the player even if later setup fails.
        players.add(player);
        var packets = new ArrayList<Packet<?>>();
        sent.put(player, packets);
        // The anonymous listener overrides both send overloads to append to the captured list, so
        // no packet reaches a real channel and every outgoing packet stays available for
        // inspection.
        player.connection = new ServerGamePacketListenerImpl(world.getServer(),
                new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
            @Override public void send(Packet<?> packet) { packets.add(packet); }
            public void send(Packet<?> packet, ChannelFutureListener listener) { packets.add(packet); }
        };
        // Marks the client as loaded on the fixture connection before any scenario sends movement
        // or uses items through it.
        player.connection.markClientLoaded();
        // A thousand health keeps scenario damage from killing the player; many checks compare
        // exact values against 1,000, such as 992 after an 8-damage punch.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0);
        player.setHealth(1_000.0F);
        player.setData(ModAttachments.CARMEN_CALLED, true);
        return player;
    }

    private void useTicket(RuntimeRicardoArenaVerification.Visitor player) {
        // A stack of two is used so one paid admission leaves exactly one ticket, and a refunded
        // failure leaves two.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_PERFORMANCE.get(), 2));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private RuntimeRicardoArenaVerification.Visitor admit() {
        var player = visitor();
        return admit(player);
    }

    private RuntimeRicardoArenaVerification.Visitor admit(
            RuntimeRicardoArenaVerification.Visitor player) {
        useTicket(player);
        // A missing battle after the ticket use means admission failed, and the scenario cannot
        // continue without one.
        var battle = BossChallengeManager.nihilBattle(player.getUUID());
        if (battle == null) throw new IllegalStateException("Nihil fixture admission failed");
        // The clock starts at the level's current game time and is registered in clocks, so each
        // later step() advances this battle's view of time by one.
        long[] clock = { player.level().getGameTime() };
        clocks.add(clock);
        battle.useVerificationClock(() -> clock[0]);
        return player;
    }

    private void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Clocks are incremented before the frame so the battle observes the new tick during
            // the same advance.
            for (long[] clock : clocks) clock[0]++;
            BossChallengeManager.advanceFrame(world.getServer());
        }
    }

    private void until(NihilBattle battle, NihilPhaseRules.Phase phase, int maximum) {
        // Stops as soon as the phase is reached; the check runs afterwards and reports the actual
        // phase state when the limit of steps is exhausted.
        for (int i = 0; i < maximum && battle.phaseState().phase() != phase; i++) step(1);
        check(battle.phaseState().phase() == phase, "Expected actual phase " + phase + ", got " + battle.phaseState());
    }

    private void hurt(NihilActorEntity actor, RuntimeRicardoArenaVerification.Visitor player, float damage) {
        // Clearing invulnerableTime lets back-to-back hits in one tick all reach hurtServer
        // instead of being absorbed by vanilla's hurt cooldown.
        actor.invulnerableTime = 0;
        actor.hurtServer(player.level(), player.damageSources().playerAttack(player), damage);
    }

    private void killGirls(NihilBattle battle, RuntimeRicardoArenaVerification.Visitor player) {
        // The four girls in stage order; dead or absent actors are skipped, and 100,000 damage is
        // far above any girl's 500 health.
        for (var kind : List.of(NihilActorEntity.Kind.GREED, NihilActorEntity.Kind.HATRED,
                NihilActorEntity.Kind.DESPAIR, NihilActorEntity.Kind.WRATH)) {
            var actor = battle.actor(kind);
            if (actor != null && actor.isAlive()) hurt(actor, player, 100_000.0F);
        }
        // Exactly four statues are expected, one per killed girl, regardless of how many kills
        // this call performed.
        check(battle.statues().size() == 4, "Every real girl death creates exactly one statue");
    }

    private void admissionPackets() {
        var player = visitor();
        // Places the player at a known overworld spot and facing before admission; this departure
        // point becomes the coordinate carried by the stale movement packet.
        player.snapTo(80.25, -60.0, 90.75, 13.0F, 4.0F);
        var departure = player.position();
        admit(player);
        var battle = BossChallengeManager.nihilBattle(player.getUUID());
        var arrival = player.position();
        // Cleared so the next captured packet is the teleport sent by the explicit call below.
        var packets = sent.get(player);
        packets.clear();
        // Capture the entrance teleport packet and its id.
        player.connection.teleport(arrival.x, arrival.y, arrival.z, player.getYRot(), player.getXRot());
        // The captured teleport's id is what a correct acknowledgement must carry; the explicit
        // teleport to the current arrival position exposes that id for the test.
        var entryTeleport = (ClientboundPlayerPositionPacket) packets.getLast();
        packets.clear();
        // Authentic overworld input carries the departure coordinates until
        // the acknowledgement reaches the server. It must neither displace the
        // arriving participant nor inherit the outgoing dimension's state.
        var staleMove = new ServerboundMovePlayerPacket.PosRot(departure, 45.0F, 10.0F, true, false);
        player.connection.handleMovePlayer(staleMove);
        // The step must keep the participant at the arrival point, still preparing and with no
        // outcome, even though the stale packet carried overworld coordinates.
        step(1);
        var session = BossChallengeManager.session(player.getUUID());
        check(player.position().equals(arrival)
                        && session.phase() == BossChallengeSession.Phase.PREPARING
                        && session.outcome() == BossChallengeSession.Outcome.NONE,
                "Pre-acknowledgement overworld movement must not displace or defeat the arriving participant: "
                        + player.position() + ", " + session.phase());

        // id + 1 matches no pending teleport, so the acknowledgement must be ignored and the
        // following stale movement must not trigger a replacement teleport.
        player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(entryTeleport.id() + 1));
        player.connection.handleMovePlayer(staleMove);
        check(player.position().equals(arrival)
                        && packets.stream().noneMatch(ClientboundPlayerPositionPacket.class::isInstance),
                "An unmatched acknowledgement and repeated stale movement never replace the pending entrance teleport");
        player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(entryTeleport.id()));
        var walking = arrival.add(0.5, 0.0, 0.0);
        // The player is briefly added to the arena level so the movement handler processes it like
        // an in-level player, then removed again in finally; revive clears the removal state so
        // the same entity keeps serving the scenario.
        player.level().addNewPlayer(player);
        try {
            player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(walking, 45.0F, 10.0F, true, false));
        } finally {
            player.level().removePlayerImmediately(player, Entity.RemovalReason.CHANGED_DIMENSION);
            player.revive();
        }
        // The accepted move is half a block east of arrival and carries yaw 45, so both position
        // and camera must follow the packet.
        check(player.position().distanceTo(walking) < 0.000001 && player.getYRot() == 45.0F,
                "Acknowledging the original entrance teleport resumes ordinary movement and camera input");

        // A move 100 blocks east of the center must be clamped, and the last position packet sent
        // is the correction whose id is acknowledged later.
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                battle.center().add(100.0, 0.0, 0.0), 45.0F, 10.0F, true, false));
        var correction = packets.stream().filter(ClientboundPlayerPositionPacket.class::isInstance)
                .map(ClientboundPlayerPositionPacket.class::cast)
                .reduce((first, last) -> last).orElseThrow();
        var boundary = player.position();
        // 31.7 is the horizontal distance from the center at which the boundary stops the player.
        check(Math.abs(boundary.subtract(battle.center()).horizontalDistance() - 31.7) < 0.0001,
                "Acknowledged gameplay still corrects movement at the physical arena boundary");
        packets.clear();
        // While the correction is unacknowledged, the stale departure move must neither move the
        // player nor send another position packet.
        player.connection.handleMovePlayer(staleMove);
        check(player.position().equals(boundary)
                        && packets.stream().noneMatch(ClientboundPlayerPositionPacket.class::isInstance),
                "A pending boundary correction also ignores stale movement without changing its teleport target");
        player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(correction.id()));
        // Counting the single step after the stale move, 100 ticks have now elapsed since
        // admission with preparation still active; the next step is the 101st, which starts the
        // fight, the same 101 used by the other scenarios.
        step(99);
        check(session.phase() == BossChallengeSession.Phase.PREPARING && battle.actors().isEmpty(),
                "Packet handling preserves the complete five-second preparation");
        step(1);
        check(session.phase() == BossChallengeSession.Phase.FIGHTING && battle.actors().size() == 2,
                "The acknowledged entrance starts the first pair normally");
        // Four blocks below the center counts as falling out of the arena; the defeat outcome is
        // expected while the player stays alive.
        player.setPos(battle.center().add(0, -4, 0));
        step(1);
        check(session.outcome() == BossChallengeSession.Outcome.DEFEAT && player.isAlive(),
                "A genuine fall below the arena still triggers protected defeat");
        // Forty ticks carry the defeated participant back to the overworld with the return anchor
        // cleared.
        step(40);
        check(player.level() == world && player.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                "The packet regression leaves through the normal safe return");
    }

    private void fullBattle() {
        var player = admit();
        // A second concurrent admission checks slot isolation, damage rejection and per-session
        // music and dialogue.
        var other = admit();
        var battle = BossChallengeManager.nihilBattle(player.getUUID());
        var foreign = BossChallengeManager.nihilBattle(other.getUUID());
        // After one paid ticket the stack holds one; the entrance is center plus 20 on the z axis,
        // which is south in Minecraft coordinates.
        check(player.level().dimension().equals(ModWorldgen.NIHIL_ARENA)
                        && player.getMainHandItem().getCount() == 1
                        && player.position().equals(battle.center().add(0, 0, 20)),
                "The paid Nihil entrance is twenty blocks south of its own center");
        check(!battle.center().equals(foreign.center()), "Concurrent Nihil sessions occupy separate slots");
        check(battle.presentationState().brokenStatuesMask() == 0,
                "Every new session starts with all four spotlights present");
        // 99 plus 2 steps cross the 101-step preparation boundary; at 99 no actor may exist yet.
        step(99);
        check(battle.actors().isEmpty(), "The five-second preparation has no early enemies");
        step(2);
        check(battle.actors().size() == 2, "Only Greed and Hatred join after preparation");
        check(battle.musicTrack() == BossMusicNetwork.Track.NIHIL_FIRST_PAIR,
                "The first pair starts Roland section one");
        var greed = battle.actor(NihilActorEntity.Kind.GREED);
        var hatred = battle.actor(NihilActorEntity.Kind.HATRED);
        check(greed.getHealth() == 500 && hatred.getArmorValue() == 0 && Math.abs(greed.getBbWidth() - 0.6) < 0.000001,
                "Girls register five hundred health, no armor, and accepted collision dimensions");
        check(greed.addEffect(new MobEffectInstance(MobEffects.POISON, 100)),
                "Girls accept ordinary negative effects");
        greed.removeAllEffects();
        // Damage from the other battle's participant must be refused by this battle's actor.
        check(!greed.hurtServer(player.level(), other.damageSources().playerAttack(other), 100.0F),
                "A concurrent participant cannot hurt this battle's actor");
        // 250 plus 250 removes exactly 500 of the pair's combined 1,000 health, leaving 500; the
        // reinforcement rule needs strictly less, so one more point, leaving 499, unlocks the
        // second pair.
        hurt(greed, player, 250.0F);
        hurt(hatred, player, 250.0F);
        check(battle.actors().size() == 2,
                "Combined health exactly five hundred does not unlock the second pair");
        check(battle.musicTrack() == BossMusicNetwork.Track.NIHIL_FIRST_PAIR,
                "Music does not switch before reinforcement");
        hurt(greed, player, 1.0F);
        check(battle.actors().size() == 4,
                "Strictly below five hundred unlocks both independent actors");
        check(battle.musicTrack() == BossMusicNetwork.Track.NIHIL_SECOND_PAIR
                        && foreign.musicTrack() == BossMusicNetwork.Track.NIHIL_FIRST_PAIR,
                "The second pair switches only its own encounter to Roland section two");
        // Position and yaw are captured so the transition can be shown not to move or turn the
        // participant.
        var heldPosition = player.position();
        float heldYaw = player.getYRot();
        killGirls(battle, player);
        check(player.position().equals(heldPosition) && player.getYRot() == heldYaw
                        && BossChallengeManager.frozenPosition(player) == null,
                "Transition neither teleports, turns, nor freezes the participant");
        float hp = player.getHealth();
        player.invulnerableTime = 0;
        // A 5,000-point generic hit during the transition must leave health unchanged.
        player.hurtServer(player.level(), player.damageSources().generic(), 5_000.0F);
        check(player.getHealth() == hp, "The monochrome transition protects real health");
        // 85 steps plus one: Jester and the third music section appear on the 86th step after the
        // last kill.
        step(85);
        check(battle.musicTrack() == BossMusicNetwork.Track.NIHIL_SECOND_PAIR
                        && battle.actor(NihilActorEntity.Kind.JESTER) == null,
                "Section two continues through desaturation without an early Jester on the floor");
        step(1);
        check(battle.musicTrack() == BossMusicNetwork.Track.NIHIL_JESTER,
                "Section three starts with Jester's first visible arrival, before combat");
        var jester = battle.actor(NihilActorEntity.Kind.JESTER);
        // Arrival begins eight blocks above the center with gravity off.
        check(jester.position().equals(battle.center().add(0, 8, 0))
                        && jester.isNoGravity()
                        && jester.motion() == NihilActorEntity.Motion.ARRIVAL,
                "The first actual Jester position is eight blocks above center with gravity disabled");
        // After 40 steps Jester is four blocks above center, so the descent covers 0.1 block per
        // tick.
        step(40);
        check(jester.position().equals(battle.center().add(0, 4, 0))
                        && !battle.actorCanAct(jester) && battle.playerProtected()
                        && battle.blocksPlayerActions() && battle.auxiliaries().isEmpty(),
                "Halfway through descent both sides remain protected and no body or auxiliary attack starts");
        // Lethal damage during descent must be refused, and a direct tick must not move the
        // scripted actor or let gravity take over.
        hurt(jester, player, 100_000.0F);
        var airborne = jester.position();
        jester.tick();
        check(jester.position().distanceTo(airborne) < 0.000001 && jester.getHealth() == 3_000.0F,
                "A real entity tick cannot turn the scripted arrival into a gravity fall or accept damage");
        // 39 more steps make 79 of the 80-tick descent; 8 blocks at 0.1 per tick lands on step 80,
        // so the transition totals 86 plus 80, or 166, the figure other scenarios use.
        step(39);
        check(battle.scene() == NihilBattleNetwork.ScenePhase.TRANSITION
                        && jester.getY() > battle.center().y && jester.isNoGravity(),
                "The complete descent remains protected through its last airborne tick");
        // Moves the participant 30 blocks away before landing.
        player.setPos(battle.center().add(0, 0, 30));
        step(1);
        check(battle.scene() == NihilBattleNetwork.ScenePhase.JESTER
                        && jester.position().equals(battle.center())
                        && !jester.isNoGravity() && jester.fallDistance == 0.0
                        && battle.actorCanAct(jester) && !battle.playerProtected()
                        && jester.motion() == NihilActorEntity.Motion.IDLE,
                "Only exact landing restores gravity and combat without accumulated fall damage");
        // Vanilla clamps the max health attribute to 1,024, so 3,000 for both current and maximum
        // health requires handling beyond the attribute.
        check(jester.getHealth() == 3_000.0F && jester.getMaxHealth() == 3_000.0F
                        && jester.getArmorValue() == 0,
                "Jester's actual health exceeds vanilla's attribute clamp without losing its confirmed maximum");
        // Two consecutive snapshots must produce the arrival line once, and the other participant
        // must receive none.
        battle.entered();
        battle.entered();
        check(dialogueLines(player).equals(List.of(NihilBattleNetwork.Line.ARRIVAL))
                        && dialogueLines(other).isEmpty(),
                "Arrival speaks once only to its participant; repeated snapshots do not replay dialogue");
        // Poison is refused while the mod's bleeding effect is accepted.
        check(!jester.addEffect(new MobEffectInstance(MobEffects.POISON, 100))
                        && jester.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100)),
                "Only the common four boss debuffs affect Jester");
        jester.removeAllEffects();
        jester.setDeltaMovement(Vec3.ZERO);
        // Velocity is zeroed first, so any non-zero value after knockback would come from the
        // knockback itself.
        jester.knockback(10, 1, 0);
        check(jester.getDeltaMovement().equals(Vec3.ZERO), "Jester ignores knockback");
        measureWalkingSpeed(battle, jester, player, 1.40);
        // Jester goes from 3,000 to 2,550: only 450 of the 100,000 damage counts, the rest is
        // discarded and center return begins.
        hurt(jester, player, 100_000.0F);
        check(jester.getHealth() == 2_550
                        && battle.phaseState().phase() == NihilPhaseRules.Phase.RETURNING_TO_CENTER,
                "Actual post-defense damage discards overflow and immediately begins center return");
        hurt(jester, player, 1_000.0F);
        check(jester.getHealth() == 2_550, "Returning to center is invulnerable");
        // 39 steps plus the next one make a 40-tick return before the mechanism phase starts.
        step(39);
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.RETURNING_TO_CENTER,
                "Center return does not consume charge time");
        check(dialogueLines(player).equals(List.of(NihilBattleNetwork.Line.ARRIVAL)),
                "Travel to center does not speak before charging starts");
        step(1);
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.MECHANISM,
                "The ten-second mechanism starts only at center arrival");
        battle.entered();
        battle.entered();
        check(dialogueLines(player).equals(List.of(
                        NihilBattleNetwork.Line.ARRIVAL, NihilBattleNetwork.Line.HATRED)),
                "The first transition line speaks at charge start and repeated snapshots do not replay it");
        // All 36 main inventory slots are filled with full stone stacks, so the mechanism drop
        // cannot be picked up.
        for (int i = 0; i < 36; i++) {
            player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        }
        var fistDrop = breakStatue(battle, player, NihilPhaseRules.Stage.GREED);
        fistDrop.playerTouch(player);
        check(!fistDrop.isRemoved() && fistDrop.getItem().is(ModItems.HAPPINESS_FIST),
                "A full bag preserves the mechanism drop");
        check(!fistDrop.hurtServer(player.level(), player.damageSources().explosion(null, null), 1_000.0F),
                "Mechanism drops survive explosion damage");
        // With the inventory emptied the same drop can be collected and moved to the main hand.
        player.getInventory().clearContent();
        fistDrop.playerTouch(player);
        equip(player, ModItems.HAPPINESS_FIST.get());
        // Ten blocks south of center facing yaw 180, which points north toward the center.
        player.setPos(battle.center().add(0, 0, 10));
        player.setYRot(180.0F);
        player.setXRot(0.0F);
        // Cleared so the position packets gathered below come only from the happiness use.
        sent.get(player).clear();
        useHeld(player);
        var fistStart = player.position();
        check(BossChallengeManager.frozenPosition(player) != null,
                "Happiness locks voluntary movement while its own controlled displacement remains possible");
        // Over 40 steps the player must travel 24 blocks from the starting point and the battle
        // must reach the stagger phase.
        step(40);
        check(Math.abs(player.position().distanceTo(fistStart) - 24.0) < 0.001
                        && battle.phaseState().phase() == NihilPhaseRules.Phase.STAGGER,
                "The actual twenty-four-block source-curve punch breaks the sphere and continues "
                        + "through its full distance");
        // The position carried by each captured player position packet, in send order; at least
        // four must exist and the last must equal the final position.
        var positions = sent.get(player).stream()
                .filter(ClientboundPlayerPositionPacket.class::isInstance)
                .map(packet -> ((ClientboundPlayerPositionPacket) packet).change().position())
                .toList();
        check(positions.size() >= 4
                        && positions.getLast().distanceTo(player.position()) < 0.000001,
                "Every happiness displacement reaches its own participant through authoritative "
                        + "position packets, including the final endpoint");
        check(BossChallengeManager.frozenPosition(player) == null,
                "Happiness releases input after its complete source recovery");
        // 100,000 damage takes Jester from 2,550 to 1,950, a 600 budget, and only queues the next
        // mechanism while the stagger continues.
        hurt(jester, player, 100_000.0F);
        check(jester.getHealth() == 1_950
                        && battle.phaseState().phase() == NihilPhaseRules.Phase.STAGGER
                        && battle.phaseState().nextMechanismPending(),
                "Damage during kneeling queues the next threshold without interrupting the three-second stagger");
        // The list was cleared before the happiness use, so any dialogue since then would fail
        // this.
        check(dialogueLines(player).isEmpty(),
                "Interruption, landing and queued threshold damage do not speak");

        // Within 101 steps the queued threshold leads to the next mechanism; only Hatred's
        // spotlight relights, and the foreign battle's mask stays zero.
        until(battle, NihilPhaseRules.Phase.MECHANISM, 101);
        check(!battle.presentationState().spotlightVisible(NihilPhaseRules.Stage.GREED.ordinal())
                        && battle.presentationState().spotlightVisible(NihilPhaseRules.Stage.HATRED.ordinal())
                        && battle.presentationState().mechanismLightOn()
                        && foreign.presentationState().brokenStatuesMask() == 0,
                "The next charge relights only its intact statue and cannot restore a broken or foreign spotlight");
        check(jester.getY() == battle.center().y + 8, "Later mechanisms charge eight blocks above the floor");
        check(dialogueLines(player).equals(List.of(NihilBattleNetwork.Line.DESPAIR)),
                "The second transition line speaks when the next charge starts");
        sounds.clear();
        // Over 150 steps of this charge only the effect cue may have started, so the interruption
        // below happens after that cue.
        step(150);
        check(sounds.stream().filter(s -> s.startsWith("nihil_")).toList().equals(List.of("nihil_effect")),
                "A late interrupt can occur after the first explosion cue has started");
        takeMechanism(battle, player, NihilPhaseRules.Stage.HATRED);
        sent.get(player).clear();
        player.setPos(battle.center().add(0, 0, 10));
        // The player stands 10 blocks south and aims at the weak point before using the ray item.
        aim(player, battle.weakPointPosition());
        useHeld(player);
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.LANDING
                        && player.getMainHandItem().isEmpty(),
                "The real finite benevolence ray consumes its item and interrupts the authored chest sphere");
        // The player-cast ray is the first benevolence auxiliary, created on the tick of use at
        // the player's eye with the locked look direction.
        var playerCast = battle.auxiliaries().stream()
                .filter(a -> a.kind() == NihilAuxiliaryEntity.Kind.BENEVOLENCE_RAY)
                .findFirst().orElseThrow();
        check(playerCast.actionStartTick() == battle.now()
                        && playerCast.position().distanceTo(player.getEyePosition()) < 0.000001
                        && renderedBeamDirection(playerCast).distanceTo(player.getLookAngle().normalize()) < 0.00001
                        && Math.abs(playerCast.beamVisibleSeconds() - 1.04) < 0.000001
                        && Math.abs(playerCast.beamLifetimeSeconds() - 1.10) < 0.000001,
                "Benevolence synchronizes a full ordinary Queen cast at the player's eye and locked aim");
        check(BossChallengeManager.frozenPosition(player) == null && !battle.blocksPlayerActions(),
                "The effects-only cast never applies a player action or movement lock");
        // Packets were cleared just before the cast, so a stop sound packet here belongs to this
        // interruption.
        check(sent.get(player).stream().anyMatch(p -> p instanceof ClientboundStopSoundPacket)
                        && !sounds.contains("nihil_filter"),
                "Breaking the charge stops its active Effect cue and never emits Filter");

        // Landing precedes the stagger; the cast must still exist and be uncanceled when the
        // stagger starts.
        until(battle, NihilPhaseRules.Phase.STAGGER, 20);
        check(!playerCast.isRemoved() && playerCast.cancelledAtTick() < 0,
                "A successful interruption keeps the ordinary circle and ray alive through the boss landing");
        // The cast remains through its tick 43 and is removed on the next step; 2.20 seconds at 20
        // ticks per second is 44 ticks.
        step(23);
        check(!playerCast.isRemoved(), "Benevolence preserves the source recovery through tick 43");
        step(1);
        check(playerCast.isRemoved(), "Benevolence expires after the complete 2.20-second source cast");
        // Damage during this stagger queues the next threshold; no dialogue may be sent until the
        // next charge begins.
        hurt(jester, player, 100_000.0F);
        check(dialogueLines(player).isEmpty(),
                "The third transition line waits through landing and queued damage");
        until(battle, NihilPhaseRules.Phase.MECHANISM, 101);
        check(dialogueLines(player).equals(List.of(NihilBattleNetwork.Line.WRATH)),
                "The third transition line speaks at charge start");
        takeMechanism(battle, player, NihilPhaseRules.Stage.DESPAIR);
        // Six blocks north of Jester, inside the orbit from which the stars are shot.
        player.setPos(jester.position().add(0, 0, -6));
        for (int shot = 0; shot < 4; shot++) {
            // Bitmask of broken stars, bit i for star i; a set bit is excluded from the
            // nearest-star search.
            int before = jester.brokenCardsMask();
            int nearest = -1;
            double distance = Double.POSITIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                if ((before & (1 << i)) != 0) continue;
                // Squared distances suffice for finding the minimum; with all four intact the
                // closest star from the eye is chosen.
                double candidate = player.getEyePosition().distanceToSqr(battle.cardCenter(i));
                if (candidate < distance) {
                    distance = candidate;
                    nearest = i;
                }
            }
            var target = battle.cardCenter(nearest);
            // Each star center must sit 4.2 blocks horizontally from Jester.
            check(Math.abs(target.subtract(jester.position()).horizontalDistance() - 4.2) < 0.0001,
                    "Authoritative star centres match the enlarged published orbit");
            // The first shot aims above the star centre, at its upper ray.
            aim(player, shot == 0 ? target.add(0.0, 1.6, 0.0) : target);
            useHeld(player);
            // Ten steps per shot allow the sword to travel before the broken count must equal
            // shots fired.
            step(10);
            check(Integer.bitCount(jester.brokenCardsMask()) == shot + 1,
                    shot == 0
                            ? "A real justice sword hits the enlarged upper star ray beyond the former card"
                            : "Each launched justice sword breaks exactly one independently rotating star");
        }
        check(player.getMainHandItem().isEmpty()
                        && battle.phaseState().phase() == NihilPhaseRules.Phase.LANDING,
                "Four successful swords exhaust the item and interrupt Despair");
        until(battle, NihilPhaseRules.Phase.STAGGER, 20);
        hurt(jester, player, 100_000.0F);
        // The previous budget reduces Jester to exactly one health, which later only the final
        // strike can remove.
        check(jester.getHealth() == 1.0F, "The last damage budget leaves one health for the final mechanism");
        until(battle, NihilPhaseRules.Phase.MECHANISM, 101);
        takeMechanism(battle, player, NihilPhaseRules.Stage.WRATH);
        // Using the held courage heart arms the battle's survival charge.
        useHeld(player);
        hp = player.getHealth();
        check(battle.courageHeart(), "Using the exclusive heart equips its independent survival charge");
        check(dialogueLines(player).equals(List.of(
                        NihilBattleNetwork.Line.WRATH, NihilBattleNetwork.Line.FINAL_CHARGE)),
                "The third and final charges emit their authored lines once in order");
        sounds.clear();
        // 138 quiet steps, the effect cue on step 139, 60 more, and the filter on step 200, which
        // is ten seconds at 20 ticks per second.
        step(138);
        check(!sounds.contains("nihil_effect") && !sounds.contains("nihil_filter"),
                "No burst sound starts during early charge");
        step(1);
        check(Collections.frequency(sounds, "nihil_effect") == 1 && !sounds.contains("nihil_filter"),
                "Nihil_Effect starts once with enough time for its complete original recording");
        step(60);
        check(!battle.complete() && !sounds.contains("nihil_filter"),
                "The final charge cannot explode early");
        step(1);
        check(sounds.stream().filter(s -> s.startsWith("nihil_")).toList()
                        .equals(List.of("nihil_effect", "nihil_filter")),
                "The final burst plays Effect before Filter exactly once, at original pitch");
        // After the burst the heart is consumed, player health is unchanged, Jester lives, and
        // there are no drops and zero kill currency.
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.FINAL_BURST
                        && !battle.complete() && !battle.courageHeart()
                        && player.getHealth() == hp && jester.isAlive() && !jester.isRemoved()
                        && drops(battle).isEmpty()
                        && PlayerDataManager.get(player).balance(
                        CatalogLoader.current().balance().killCurrency()) == 0,
                "The final burst consumes only the dedicated heart; the actor survives and no "
                        + "rewards are granted");

        // The surviving Jester descends from eight blocks and then kneels.
        step(26);
        // The recovery starts eight blocks up, with gravity disabled, like the arrival descent.
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.FINAL_DESCENT
                        && jester.isNoGravity()
                        && jester.position().equals(battle.center().add(0, 8, 0)),
                "The surviving Jester starts protected recovery at the original eight-block height");
        step(40);
        // Halfway down at four blocks, lethal damage and a direct tick must change neither height
        // nor Jester's one health point.
        hurt(jester, player, 100_000.0F);
        var recoveryPosition = jester.position();
        jester.tick();
        check(recoveryPosition.equals(battle.center().add(0, 4, 0))
                        && jester.position().distanceTo(recoveryPosition) < 0.000001
                        && jester.getHealth() == 1.0F
                        && !battle.actorCanAct(jester)
                        && battle.auxiliaries().isEmpty(),
                "Halfway through final recovery there is no gravity fall, early finisher or resumed attack");
        step(40);
        // After 80 steps the descent ends on the floor with gravity restored and the kneel motion.
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.AWAITING_FINAL_STRIKE
                        && jester.motion() == NihilActorEntity.Motion.FINAL_KNEEL
                        && jester.position().equals(battle.center())
                        && !jester.isNoGravity(),
                "Recovery ends on the floor in a dedicated kneel waiting for the participant");
        // 240 steps of waiting must produce the farewell line once and no automatic victory.
        step(240);
        check(dialogueLines(player).equals(List.of(
                        NihilBattleNetwork.Line.WRATH,
                        NihilBattleNetwork.Line.FINAL_CHARGE,
                        NihilBattleNetwork.Line.DEFEATED))
                        && dialogueLines(other).isEmpty(),
                "Final kneeling speaks the farewell once, with no replay while waiting and no cross-session delivery");
        check(!battle.complete() && !jester.isRemoved() && jester.isAlive()
                        && battle.phaseState().phase() == NihilPhaseRules.Phase.AWAITING_FINAL_STRIKE
                        && battle.auxiliaries().isEmpty()
                        && BossChallengeManager.session(player.getUUID()).outcome()
                        != BossChallengeSession.Outcome.VICTORY,
                "Waiting beyond the old victory countdown never despawns, resumes combat or automatically wins");
        // Generic, thorns, the other participant's attack and a zero-damage own attack are each
        // refused, and health and completion stay unchanged.
        check(!jester.hurtServer(player.level(), player.damageSources().generic(), 100.0F)
                        && !jester.hurtServer(player.level(), player.damageSources().thorns(player), 100.0F)
                        && !jester.hurtServer(player.level(), other.damageSources().playerAttack(other), 100.0F)
                        && !jester.hurtServer(player.level(), player.damageSources().playerAttack(player), 0.0F)
                        && jester.getHealth() == 1.0F && !battle.complete(),
                "Environment, retaliation, another participant and zero damage cannot supply the final strike");
        // Cancels any incoming damage event aimed at Jester, so the next player attack never
        // lands.
        Consumer<LivingIncomingDamageEvent> cancelFinisher = event -> {
            if (event.getEntity() == jester) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, cancelFinisher);
        try {
            hurt(jester, player, 100.0F);
        } finally {
            NeoForge.EVENT_BUS.unregister(cancelFinisher);
        }
        check(!battle.complete() && jester.getHealth() == 1.0F,
                "A canceled player attack cannot trigger victory");
        // Even 0.1 damage from the participant is an accepted finishing strike once the event is
        // not canceled.
        hurt(jester, player, 0.1F);
        step(1);
        check(battle.complete() && jester.isRemoved()
                        && BossChallengeManager.session(player.getUUID()).outcome()
                        == BossChallengeSession.Outcome.VICTORY,
                "A single accepted participant strike finishes the kneeling actor, even below one damage");

        // Only the four page items are counted among drops near the center.
        var pages = drops(battle).stream().filter(e -> List.of(
                ModItems.BENEVOLENCE_PAGE.get(), ModItems.SWORD_OF_TEARS_PAGE.get(),
                ModItems.HAPPINESS_PAGE.get(), ModItems.VENOM_PAGE.get()).contains(e.getItem().getItem())).toList();
        check(pages.size() == 4 && PlayerDataManager.get(player).balance(
                        CatalogLoader.current().balance().killCurrency()) == 100,
                "Only the terminal Jester reward grants four ordinary pages and one hundred fragments");
        // The player is moved onto each page to pick it up through ordinary touch.
        for (var drop : pages) {
            player.setPos(drop.position());
            drop.playerTouch(player);
        }
        // A second award call must leave the balance at 100.
        battle.awardVictory();
        check(PlayerDataManager.get(player).balance(
                CatalogLoader.current().balance().killCurrency()) == 100,
                "Repeated victory callbacks cannot grant fragments again");
        // After the strike's step and 199 more, the participant is still in the arena; the next
        // step returns them.
        step(199);
        check(player.level() != world,
                "The pickup interval starts with the final strike, not the earlier explosion");
        step(1);
        check(player.level() == world
                        && player.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                "Victory returns through the shared lifecycle after exactly its pickup interval");

        // The authoritative boundary accounts for the participant hull and
        // sends a client correction even when a packet claims an outside
        // position.
        other.setPos(foreign.center().add(100, 0, 0));
        check(Math.abs(other.position().subtract(foreign.center()).horizontalDistance() - 31.7) < 0.0001,
                "Direct positions stop at the physical circle including participant radius");
        sent.get(other).clear();
        // A movement packet claiming that outside position must make the server send its sender a
        // correction within 31.70001 blocks of center.
        other.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                foreign.center().add(100, 0, 0), other.getYRot(), other.getXRot(), true, false));
        check(sent.get(other).stream().anyMatch(packet ->
                        packet instanceof ClientboundPlayerPositionPacket position
                                && position.change().position().subtract(foreign.center())
                                .horizontalDistance() <= 31.70001),
                "An out-of-bounds movement packet sends an authoritative correction to its sender");
        step(1);
        check(BossChallengeManager.session(other.getUUID()).outcome()
                        == BossChallengeSession.Outcome.NONE,
                "Touching the physical arena boundary is not defeat");
        // Closes the second participant's battle through the usual logout and recovery cycle.
        BossChallengeManager.logout(other);
        step(1);
        BossChallengeManager.recover(other);
        step(1);
    }

    private void statueWeaponHits() {
        // Fourteen entries; LOGIC_ATELIER appears twice, and the second-to-last index is played
        // with the USE button, so that weapon is tested with both inputs.
        List<Item> weapons = List.of(
                ModItems.DURANDAL.get(), ModItems.WHEELS_INDUSTRY.get(),
                ModItems.CRYSTAL_ATELIER.get(), ModItems.RANGA_WORKSHOP.get(),
                ModItems.ZELKOVA_WORKSHOP.get(), ModItems.ALLAS_WORKSHOP.get(),
                ModItems.OLD_BOYS_WORKSHOP.get(), ModItems.MOOK_WORKSHOP.get(),
                ModItems.MIMICRY.get(), ModItems.LONG_SHENG_JIU_ZI.get(),
                ModItems.YANG_SWORD.get(), ModItems.LOGIC_ATELIER.get(),
                ModItems.LOGIC_ATELIER.get(), Items.DIAMOND_SWORD);
        for (int i = 0; i < weapons.size(); i++) {
            var player = admit();
            var battle = BossChallengeManager.nihilBattle(player.getUUID());
            // Baseline of stone break sounds before this iteration, used to prove exactly one
            // break sound later.
            int soundCount = statueBreakSounds;
            // 101 steps reach the first pair, and after the kills 166 more bring Jester's landing.
            step(101);
            killGirls(battle, player);
            // Wait through the transition until Jester has landed.
            step(166);
            var statue = battle.statues().stream()
                    .filter(s -> s.girlKind() == NihilActorEntity.Kind.GREED).findFirst().orElseThrow();
            var weapon = weapons.get(i);
            var button = i == weapons.size() - 2 ? ActionInput.Button.USE : ActionInput.Button.ATTACK;
            String label = weapon + "/" + button;
            player.setOnGround(true);
            player.setPos(statue.position().add(0.0, 0.0, -2.0));
            aim(player, statue.getBoundingBox().getCenter());
            // Only the first iteration runs the negative cases, starting with a hit on a statue
            // whose mechanism has not begun.
            if (i == 0) {
                weaponAttack(player, weapon, button);
                check(!statue.isRemoved() && drops(battle).isEmpty(),
                        "A real weapon cannot break an inactive statue");
            }
            // Damaging Jester to the threshold and waiting 40 steps for center return opens the
            // Greed mechanism, making its statue breakable.
            hurt(battle.actor(NihilActorEntity.Kind.JESTER), player, 100_000.0F);
            step(40);
            check(statue.breakable(), "Weapon regression reaches the actual Greed mechanism: " + label);
            if (i == 0) {
                var wrong = battle.statues().stream()
                        .filter(s -> s.girlKind() == NihilActorEntity.Kind.HATRED).findFirst().orElseThrow();
                player.setPos(wrong.position().add(0.0, 0.0, -2.0));
                aim(player, wrong.getBoundingBox().getCenter());
                weaponAttack(player, weapon, button);
                check(!wrong.isRemoved() && drops(battle).isEmpty(),
                        "Real weapon hits cannot break another stage's statue");
                // The active statue rejects other participants.
                var outsider = visitor();
                check(!statue.hurtServer(player.level(),
                                outsider.damageSources().playerAttack(outsider), 1.0F),
                        "The activated statue rejects a different player's damage");

                // Out of the weapon's range.
                player.setPos(statue.position().add(0.0, 0.0, -20.0));
                aim(player, statue.getBoundingBox().getCenter());
                weaponAttack(player, weapon, button);
                check(!statue.isRemoved(), "Statues outside the weapon's authored range remain intact");

                // Distance is not enough: the real weapon box continues out
                // of the player's facing rather than around the player.
                player.setPos(statue.position().add(0.0, 0.0, -2.0));
                // Two blocks north of the statue facing yaw 180, which points north, so the statue
                // is behind the swing.
                player.setYRot(180.0F);
                player.setXRot(0.0F);
                weaponAttack(player, weapon, button);
                check(!statue.isRemoved(), "A forward weapon swing cannot break a statue behind the player");
                aim(player, statue.getBoundingBox().getCenter());

                // Cancellation ends the attack before its authored contact.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
                double now = player.level().getGameTime();
                ActionController.input(player, new ActionInput(button, true), now);
                ActionController.cancel(player);
                ActionController.advance(player, now + 120.0);
                check(!statue.isRemoved()
                                && battle.presentationState().brokenStatuesMask() == 0,
                        "Rejected or canceled statue hits leave all spotlights present");
            }
            // Every rejected case so far must have produced neither a shatter packet nor a stone
            // sound.
            check(shatterEvents(player).isEmpty() && statueBreakSounds == soundCount,
                    "Inactive, foreign, wrong-stage, missed and canceled hits produce no break feedback");

            player.setPos(statue.position().add(0.0, 0.0, -2.0));
            aim(player, statue.getBoundingBox().getCenter());
            // The vanilla sword has no registered action, so it uses the ordinary vanilla attack
            // path.
            if (weapon == Items.DIAMOND_SWORD) {
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
                player.attack(statue);
            } else {
                weaponAttack(player, weapon, button);
            }
            var drops = drops(battle);
            check(statue.isRemoved() && drops.size() == 1
                            && drops.getFirst().getItem().is(ModItems.HAPPINESS_FIST),
                    "A real weapon contact breaks the active statue and creates exactly one mechanism item: " + label);
            check(!statue.hurtServer(player.level(), player.damageSources().playerAttack(player), 1.0F)
                            && drops(battle).size() == 1
                            && battle.statues().stream().filter(s -> !s.isRemoved()).count() == 3,
                    "Repeated contacts cannot duplicate the drop or break other statues: " + label);
            check(shatterEvents(player).size() == 1
                            && statueBreakSounds == soundCount + 1,
                    "Real weapon contact emits one shatter packet and stone sound, including multi-hit weapons: "
                            + label);
            // Girl index 0 is Greed's ordinal; the event must carry the statue's position, yaw,
            // the battle token and the current game time.
            var effect = shatterEvents(player).getFirst();
            check(effect.session().equals(battle.token()) && effect.girl() == 0
                            && effect.position().equals(statue.position())
                            && effect.yaw() == statue.getYRot()
                            && effect.gameTick() == player.level().getGameTime(),
                    "Shatter playback retains the removed statue's position, yaw, kind and authoritative time");
            // Logout and recovery remove the remaining three statues; no further shatter or sound
            // may appear.
            BossChallengeManager.logout(player);
            step(1);
            BossChallengeManager.recover(player);
            step(1);
            check(shatterEvents(player).size() == 1
                            && statueBreakSounds == soundCount + 1,
                    "Battle cleanup silently removes remaining statues without invented shatters");
        }
    }

    private List<NihilBattleNetwork.StatueShatter> shatterEvents(
            RuntimeRicardoArenaVerification.Visitor player) {
        // Custom payload packets captured for the player, narrowed to statue shatter payloads in
        // send order.
        return sent.get(player).stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(p -> ((ClientboundCustomPayloadPacket) p).payload())
                .filter(NihilBattleNetwork.StatueShatter.class::isInstance)
                .map(NihilBattleNetwork.StatueShatter.class::cast)
                .toList();
    }

    private List<NihilBattleNetwork.Line> dialogueLines(
            RuntimeRicardoArenaVerification.Visitor player) {
        // Reads every dialogue payload sent since the player's list was last cleared; the token
        // check reads the player's live battle, so it needs an active battle for that player.
        return sent.get(player).stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(p -> ((ClientboundCustomPayloadPacket) p).payload())
                .filter(NihilBattleNetwork.Dialogue.class::isInstance)
                .map(NihilBattleNetwork.Dialogue.class::cast)
                .peek(d -> check(d.session().equals(
                                BossChallengeManager.nihilBattle(player.getUUID()).token()),
                        "Dialogue carries the receiving participant's session token"))
                .map(NihilBattleNetwork.Dialogue::line).toList();
    }

    private void weaponAttack(
            RuntimeRicardoArenaVerification.Visitor player, Item weapon, ActionInput.Button button) {
        // Any earlier action is canceled first so the new input starts its own action.
        ActionController.cancel(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
        // Action time is driven directly from the current game time, without stepping the world,
        // so battle clocks do not advance during the swing.
        double now = player.level().getGameTime();
        ActionController.input(player, new ActionInput(button, true), now);
        check(ActionController.snapshot(player) != null,
                "The actual weapon input starts its registered action: " + weapon);
        // Advances one tick at a time until the action ends, up to 120 ticks.
        for (int tick = 1; tick <= 120 && ActionController.snapshot(player) != null; tick++) {
            ActionController.advance(player, now + tick);
        }
        // The final cancel and zeroed velocity stop leftover action movement from carrying into
        // the next setup.
        ActionController.cancel(player);
        player.setDeltaMovement(Vec3.ZERO);
    }

    private void ordinaryAttacks() {
        var player = admit();
        step(101);
        var battle = BossChallengeManager.nihilBattle(player.getUUID());
        var actor = battle.actor(NihilActorEntity.Kind.GREED);
        // Hatred is paused so only Greed's punches can damage the player.
        battle.actor(NihilActorEntity.Kind.HATRED).pauseForExit();
        actor.setPos(battle.center());
        // Greed stands at the center and the player 4.5 blocks south, inside the punch path.
        player.setPos(battle.center().add(0.0, 0.0, 4.5));
        actor.setOnGround(true);
        actor.beginAttack(NihilCombatRules.Attack.PUNCH_COMBO, battle.now());
        // Six steps must deal nothing, the seventh the first punch's 8 damage, and the eighth
        // nothing more.
        step(6);
        check(player.getHealth() == 1_000.0F,
                "The punch preparation and release do not deal early damage");
        step(1);
        check(player.getHealth() == 992.0F,
                "The first authored marker resolves its actual forward-path box once");
        step(1);
        check(player.getHealth() == 992.0F,
                "Recovery frames do not retry a consumed punch contact");

        // Cancel the remaining punches' damage; each must resolve exactly once.
        int[] canceled = { 0 };
        Consumer<LivingIncomingDamageEvent> block = event -> {
            if (event.getEntity() != player || event.getSource().getEntity() != actor) return;
            canceled[0]++;
            event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, block);
        try {
            step(40);
        } finally {
            NeoForge.EVENT_BUS.unregister(block);
        }
        // Over 40 steps exactly two blocked punches are expected and health stays at 992.
        check(canceled[0] == 2 && player.getHealth() == 992.0F,
                "The second and third blocked punches each resolve once without retrying their movement path");

        // A 5-by-3 stone wall, one block south of the center block, is placed to stop Greed's
        // forward displacement; original states are recorded in insertion order and restored in
        // finally.
        var contestedBlocks = new LinkedHashMap<BlockPos, BlockState>();
        try {
            actor.setPos(battle.center());
            player.setPos(battle.center().add(0.0, 0.0, 4.5));
            for (int x = -2; x <= 2; x++) for (int y = 0; y < 3; y++) {
                var pos = BlockPos.containing(battle.center()).offset(x, y, 1);
                contestedBlocks.put(pos, player.level().getBlockState(pos));
                fixtureBlock(player.level(), pos, Blocks.STONE.defaultBlockState());
            }
            actor.beginAttack(NihilCombatRules.Attack.PUNCH_COMBO, battle.now());
            player.setPos(battle.center().add(0.0, 0.0, 5.0));
            step(7);
            // Greed stops at most 0.70001 blocks south of center, so the punch path uses the
            // clipped displacement and cannot reach the player at 5 blocks.
            check(actor.getZ() <= battle.center().z + 0.70001 && player.getHealth() == 992.0F,
                    "The attack path uses actual wall-clipped displacement instead of the untravelled three-block plan");
        } finally {
            for (var entry : contestedBlocks.entrySet()) {
                fixtureBlock(player.level(), entry.getKey(), entry.getValue());
            }
        }

        // Movement input speed, then collision-resolved movement past the
        // arena boundary.
        actor.setSpeed((float) actor.getAttributeValue(Attributes.MOVEMENT_SPEED));
        check(Math.abs(actor.getSpeed() - 0.12) < 0.000001 && Math.abs(actor.zza - 0.98) < 0.000001,
                "Melee girls feed the confirmed player-speed factor through vanilla's actual .98 movement input");
        // From 31 blocks east, a 10-block move must clip at 31.7 from center.
        actor.setPos(battle.center().add(31.0, 0.0, 0.0));
        actor.move(MoverType.SELF, new Vec3(10.0, 0.0, 0.0));
        check(actor.getX() <= battle.center().x + 31.70001,
                "Collision-resolved actor movement also clips at the circular boundary");
        // Waits 41 steps before measuring Greed's walk at 1.20 times the player walk speed.
        step(41);
        measureWalkingSpeed(battle, actor, player, 1.20);
        BossChallengeManager.logout(player);
        step(1);
        BossChallengeManager.recover(player);
        step(1);
    }

    private void rayAiming() {
        for (var kind : List.of(NihilActorEntity.Kind.HATRED, NihilActorEntity.Kind.JESTER)) {
            var player = admit();
            step(101);
            var battle = BossChallengeManager.nihilBattle(player.getUUID());
            // Jester only exists after the kills and the 166-step transition.
            if (kind == NihilActorEntity.Kind.JESTER) {
                killGirls(battle, player);
                step(166);
            }
            var actor = battle.actor(kind);
            for (var other : battle.actors()) if (other != actor) other.pauseForExit();

            // 1. Mark I hits a stationary target at release, misses it while
            // it steps out for the middle hit, and hits it again on return.
            for (var offset : List.of(new Vec3(0.0, 0.0, 12.0), new Vec3(6.0, 3.0, -8.0), new Vec3(-6.0, -2.0, 8.0))) {
                actor.setPos(battle.center().add(0.0, 2.0, 0.0));
                actor.setOnGround(true);
                player.setPos(actor.position().add(offset));
                player.setHealth(1_000.0F);
                var clip = NihilMotion.clip(kind, NihilCombatRules.Attack.MAGIC_MARK_1);
                long start = battle.now();
                actor.beginAttack(NihilCombatRules.Attack.MAGIC_MARK_1, start);
                // Release tick rounds the ray start up to whole ticks, so a start of 0.62 seconds
                // becomes tick 13.
                int fire = (int) Math.ceil(NihilMotion.rayStart(clip) * 20.0);
                step(fire);
                var beam = emittedBeam(battle, actor, start);
                checkRayAim(beam, player.getBoundingBox().getCenter(), kind + " normal ray " + offset);
                // Jester's ray deals 12 and Hatred's 10, and each hit is checked exactly.
                float damage = kind == NihilActorEntity.Kind.JESTER ? 12.0F : 10.0F;
                check(player.getHealth() == 1_000.0F - damage, "An emitter-aimed ray hits a stationary target at release");
                var heldPosition = player.position();
                float yaw = beam.lockedYaw();
                float pitch = beam.lockedPitch();

                // Step out of the locked ray for its middle hit.
                player.setPos(heldPosition.add(15.0, 0.0, 0.0));
                // The middle hit tick is ray start plus half the visible time, rounded up; the
                // player stands 15 blocks aside during it.
                int middle = (int) Math.ceil((NihilMotion.rayStart(clip)
                        + NihilMotion.rayVisible(clip) / 2.0) * 20.0);
                step(middle - fire);
                check(player.getHealth() == 1_000.0F - damage && beam.lockedYaw() == yaw
                                && beam.lockedPitch() == pitch,
                        "Moving out of a locked ray avoids its middle hit without steering the synchronized beam");
                player.setPos(heldPosition);
                // The last visible tick is ceil((start + visible) * 20) - 1, the final tick on
                // which the ray still shows.
                int last = (int) Math.ceil((NihilMotion.rayStart(clip) + NihilMotion.rayVisible(clip)) * 20.0) - 1;
                step(last - middle);
                check(player.getHealth() == 1_000.0F - damage * 2.0F,
                        "Returning to the ray independently receives its last visible hit");
                // Steps to the end of the clip so the next offset begins from an idle actor.
                step((int) Math.ceil(NihilMotion.duration(clip) * 20.0) - last);
            }

            // 2. The Mark II retreat ray keeps its initial facing and target
            // snapshot, so a sidestep before release avoids it, while its
            // origin follows the retreat circle.
            for (var dodge : List.of(false, true)) {
                actor.setPos(battle.center());
                actor.setOnGround(true);
                player.setPos(battle.center().add(0.0, 0.0, 2.0));
                player.setHealth(1_000.0F);
                var target = player.getBoundingBox().getCenter();
                var clip = NihilMotion.clip(kind, NihilCombatRules.Attack.MAGIC_MARK_2);
                long start = battle.now();
                actor.beginAttack(NihilCombatRules.Attack.MAGIC_MARK_2, start);
                // The lock tick is the start of the clip's first movement segment, when facing and
                // target are captured.
                int lock = (int) Math.ceil(NihilMotion.movement(
                        clip, NihilCombatRules.Attack.MAGIC_MARK_2, 0).start() * 20.0);
                step(lock);
                float facing = actor.getYRot();
                // The dodge variant sidesteps eight blocks east after the lock and before release.
                if (dodge) player.setPos(battle.center().add(8.0, 0.0, 2.0));
                int fire = (int) Math.ceil(NihilMotion.rayStart(clip) * 20.0);
                step(fire - lock);
                var beam = emittedBeam(battle, actor, start);
                checkRayAim(beam, target, kind + " close retreat ray, dodge=" + dodge);
                // Facing must not change, and health drops by the ray's damage only without the
                // sidestep.
                check(actor.getYRot() == facing
                                && player.getHealth() == 1_000
                                - (dodge ? 0 : kind == NihilActorEntity.Kind.JESTER ? 12 : 10),
                        "Retreat keeps its initial facing and target snapshot, allowing a pre-release sidestep");
                var before = beam.position();
                float yaw = beam.lockedYaw();
                float pitch = beam.lockedPitch();
                // After two more steps the origin is recomputed from elapsed seconds, ticks times
                // 0.05, along the circle with the captured facing.
                step(2);
                var direction = renderedBeamDirection(beam);
                var origin = NihilMotion.rayOrigin(
                        clip, NihilCombatRules.Attack.MAGIC_MARK_2, (battle.now() - start) * 0.05,
                        actor.position(), facing, direction);
                check(beam.position().distanceTo(origin) < 0.00001
                                && beam.position().distanceTo(before) > 0.01
                                && beam.lockedYaw() == yaw && beam.lockedPitch() == pitch,
                        "The retreat beam follows the actual circle using actor facing while its own aim stays fixed");
                // Finishes the clip so the next variant starts from idle.
                step((int) Math.ceil(NihilMotion.duration(clip) * 20.0) - fire - 2);
            }
            BossChallengeManager.logout(player);
            step(1);
            BossChallengeManager.recover(player);
            step(1);
        }
    }

    private NihilAuxiliaryEntity emittedBeam(NihilBattle battle, NihilActorEntity actor, long start) {
        // The first uncanceled beam from this actor started at or after the given tick.
        return battle.auxiliaries().stream()
                .filter(a -> a.kind() == NihilAuxiliaryEntity.Kind.BEAM
                        && a.sourceActorId() == actor.getId()
                        && a.actionStartTick() >= start && a.cancelledAtTick() < 0)
                .findFirst().orElseThrow(() -> new IllegalStateException("The actual ray did not emit"));
    }

    private Vec3 renderedBeamDirection(NihilAuxiliaryEntity beam) {
        // Vanilla look vector: yaw 0 points to positive z, yaw 90 gives (-1, 0, 0), and pitch 90
        // points straight down.
        double yaw = Math.toRadians(beam.lockedYaw());
        double pitch = Math.toRadians(beam.lockedPitch());
        return new Vec3(
                -Math.sin(yaw) * Math.cos(pitch),
                -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
    }

    private void checkRayAim(NihilAuxiliaryEntity beam, Vec3 target, String label) {
        var direction = renderedBeamDirection(beam);
        var delta = target.subtract(beam.position());
        // along is the projection onto the beam, and miss the perpendicular distance from the
        // centerline; the target must lie in front within the beam length and no more than 0.0001
        // blocks off the line.
        double along = delta.dot(direction);
        double miss = delta.subtract(direction.scale(along)).length();
        check(along > 0.0 && along < beam.beamLength() && miss < 0.0001,
                label + " synchronized beam centerline passes through the locked body center; miss="
                        + miss);
    }

    private void atomicCombos() {
        var player = admit();
        step(101);
        var battle = BossChallengeManager.nihilBattle(player.getUUID());
        killGirls(battle, player);
        // Thirty blocks south during the transition, away from the landing point.
        player.setPos(battle.center().add(0.0, 0.0, 30.0));
        step(166);
        var actor = battle.actor(NihilActorEntity.Kind.JESTER);
        // Stages in declared order; each must unlock in turn before its combos are observed.
        for (var stage : NihilPhaseRules.Stage.values()) {
            check(battle.phaseState().stage() == stage
                            && battle.phaseState().phase() == NihilPhaseRules.Phase.COMBAT,
                    "Actual stage unlocks before testing its combo: " + stage);
            check(battle.meleeParryCount() == 0,
                    "A new combat stage starts without carried melee parries");
            var group = new ArrayList<NihilCombatRules.Attack>();
            NihilCombatRules.Attack previous = null;
            long start = -1, ended = -1;
            int groups = 0;
            var rays = new TreeSet<Long>();
            var swords = new TreeSet<Long>();
            boolean afterimageAimChecked = false;
            // Up to 1,000 steps, stopping after two complete combos.
            for (int ticks = 0; ticks < 1_000 && groups < 2; ticks++) {
                // Between attacks Jester is returned to center and the player set three blocks
                // south, so every atom has a target in reach.
                if (actor.motion() != NihilActorEntity.Motion.ATTACK) actor.setPos(battle.center());
                player.setPos(actor.position().add(0.0, 0.0, 3.0));
                player.setHealth(1_000.0F);
                player.invulnerableTime = 0;
                step(1);
                for (var aux : battle.auxiliaries()) {
                    if (aux.kind() == NihilAuxiliaryEntity.Kind.AFTERIMAGE_RAY) rays.add(aux.actionStartTick());
                    if (aux.kind() == NihilAuxiliaryEntity.Kind.SWORD) swords.add(aux.actionStartTick());
                    // In Hatred only, the first afterimage ray launched on this tick is paired
                    // with a beam launched within three blocks and aimed at the player.
                    if (stage == NihilPhaseRules.Stage.HATRED && !afterimageAimChecked
                            && aux.kind() == NihilAuxiliaryEntity.Kind.AFTERIMAGE_RAY
                            && aux.launchedAtTick() == battle.now()) {
                        var beam = battle.auxiliaries().stream()
                                .filter(a -> a.kind() == NihilAuxiliaryEntity.Kind.BEAM
                                        && a.launchedAtTick() == battle.now()
                                        && a.position().distanceTo(aux.position()) < 3.0)
                                .findFirst().orElseThrow();
                        checkRayAim(beam, player.getBoundingBox().getCenter(), "Independent afterimage ray");
                        afterimageAimChecked = true;
                    }
                }
                // A new atom is recognized when the attack motion shows a start tick different
                // from the one last recorded.
                if (actor.motion() == NihilActorEntity.Motion.ATTACK
                        && actor.actionStartTick() != start) {
                    var attack = NihilCombatRules.Attack.values()[actor.attackId()];
                    if (!group.isEmpty()) {
                        // Inside a combo an atom must start exactly the previous clip's duration,
                        // rounded up to ticks, after it.
                        check(actor.actionStartTick() - start == (long) Math.ceil(
                                        NihilMotion.duration(NihilMotion.clip(actor.kind(), previous))
                                                * 20.0),
                                "An atom follows the previous full clip immediately, with no inserted idle or wait");
                    } else if (ended >= 0) {
                        // Between combos the wait after the previous combo ended must be 10 to 20
                        // ticks.
                        check(battle.now() - ended >= 10 && battle.now() - ended <= 20,
                                "Only the completed combo incurs the original half-to-one-second wait");
                    }
                    check(attack != previous
                                    && NihilCombatRules.bodyChoices(stage).contains(attack),
                            "Actual controller respects unlocks and nonrepeat across atom and group boundaries");
                    group.add(attack);
                    previous = attack;
                    start = actor.actionStartTick();
                } else if (actor.motion() != NihilActorEntity.Motion.ATTACK && !group.isEmpty()) {
                    check(group.size() >= NihilCombatRules.comboMinimum(stage)
                                    && group.size() <= NihilCombatRules.comboMaximum(stage)
                                    && NihilCombatRules.comboFinisher(group.getLast()),
                            "Actual complete combo has the stage's length and a recovery finisher: "
                                    + stage + " " + group);
                    group.clear();
                    groups++;
                    ended = battle.now();
                }
            }
            check(groups == 2, "Two complete real combos execute without stalling: " + stage);
            if (stage == NihilPhaseRules.Stage.HATRED) {
                check(afterimageAimChecked, "The independent afterimage's actual emitter aim was exercised");
            }
            // Afterimage rays must be absent only in Greed, and swords absent in Greed and Hatred.
            check(rays.isEmpty() == (stage == NihilPhaseRules.Stage.GREED)
                            && swords.isEmpty() == (stage == NihilPhaseRules.Stage.GREED
                            || stage == NihilPhaseRules.Stage.HATRED),
                    "Independent auxiliaries retain their original stage unlocks during combos");
            // Successive starts must be 50 to 120 ticks apart for rays and 60 to 100 for swords.
            for (var times : List.of(rays, swords)) {
                long prior = -1;
                int minimum = times == rays ? 50 : 60;
                int maximum = times == rays ? 120 : 100;
                for (long generated : times) {
                    if (prior >= 0) {
                        check(generated - prior >= minimum && generated - prior <= maximum,
                                "Independent auxiliary period is unaffected by atom switches or group recovery");
                    }
                    prior = generated;
                }
            }

            meleeParries(battle, actor, player, stage, rays, swords);
            // If the parry test left the phase at combat, a new combo is started and lethal damage
            // forces center return.
            if (battle.phaseState().phase() == NihilPhaseRules.Phase.COMBAT) {
                for (int i = 0; i < 25 && actor.motion() != NihilActorEntity.Motion.ATTACK; i++) {
                    actor.setPos(battle.center());
                    player.setPos(battle.center().add(0.0, 0.0, 3.0));
                    step(1);
                }
                check(actor.motion() == NihilActorEntity.Motion.ATTACK,
                        "A new combo starts before the phase interruption");
                hurt(actor, player, 100_000.0F);
                step(1);
            }
            check(actor.motion() == NihilActorEntity.Motion.RETURNING
                            && battle.meleeParryCount() == 0
                            && battle.auxiliaries().stream()
                            .allMatch(a -> a.cancelledAtTick() >= 0),
                    "Center return clears accumulated parries, the current atom, remaining combo and auxiliary damage");
            if (stage == NihilPhaseRules.Stage.WRATH) break;
            // Wrath is the final stage, so earlier stages go on to break their mechanism and
            // return to combat.
            until(battle, NihilPhaseRules.Phase.MECHANISM, 40);
            takeMechanism(battle, player, stage);
            // Despair's stars are shot from six blocks north; the other mechanisms are used from
            // ten blocks south.
            player.setPos(battle.center().add(0, 0, stage == NihilPhaseRules.Stage.DESPAIR ? -6 : 10));
            if (stage == NihilPhaseRules.Stage.GREED) {
                player.setYRot(180.0F);
                player.setXRot(0.0F);
                // Greed uses the happiness punch facing north and waits 37 steps for it.
                useHeld(player);
                step(37);
            } else if (stage == NihilPhaseRules.Stage.HATRED) {
                aim(player, battle.weakPointPosition());
                useHeld(player);
            } else {
                player.setPos(actor.position().add(0, 0, -6));
                for (int shot = 0; shot < 4; shot++) {
                    int nearest = -1;
                    double distance = Double.POSITIVE_INFINITY;
                    for (int i = 0; i < 4; i++) {
                        if ((actor.brokenCardsMask() & (1 << i)) != 0) continue;
                        double candidate = player.getEyePosition().distanceToSqr(battle.cardCenter(i));
                        if (candidate < distance) {
                            distance = candidate;
                            nearest = i;
                        }
                    }
                    check(nearest >= 0, "A remaining star is available to the phase-transition fixture");
                    aim(player, battle.cardCenter(nearest));
                    useHeld(player);
                    step(10);
                }
            }
            player.setPos(battle.center().add(0, 0, 30));
            until(battle, NihilPhaseRules.Phase.COMBAT, 100);
        }
        BossChallengeManager.logout(player);
        step(1);
        BossChallengeManager.recover(player);
        step(1);
    }

    private void meleeParries(NihilBattle battle, NihilActorEntity actor,
                              RuntimeRicardoArenaVerification.Visitor player,
                              NihilPhaseRules.Stage stage,
                              TreeSet<Long> rays, TreeSet<Long> swords) {
        // One melee weapon per stage, chosen by the stage ordinal.
        var weapon = List.of(
                ModItems.DURANDAL.get(), ModItems.MIMICRY.get(),
                ModItems.YANG_SWORD.get(), ModItems.LONG_SHENG_JIU_ZI.get()
        ).get(stage.ordinal());
        // Parries needed to stagger: 4 in Greed through 7 in Wrath; the loop performs required -
        // 1.
        int required = new int[]{4, 5, 6, 7}[stage.ordinal()];
        var melee = NihilCombatRules.bodyChoices(stage).stream()
                .filter(NihilCombatRules.Attack::melee).toList();

        for (int i = 1; i < required; i++) {
            // Cycles through the stage's melee attacks; with two choices, parries alternate
            // between them.
            parryContact(battle, actor, player, melee.get((i - 1) % melee.size()), weapon);
            check(battle.meleeParryCount() == i
                            && battle.phaseState().phase() == NihilPhaseRules.Phase.COMBAT
                            && actor.motion() == NihilActorEntity.Motion.ATTACK,
                    "A real weapon parry accumulates without interrupting before the stage threshold: "
                            + stage + "/" + i);
        }
        // Holds a defense facing north and takes projectile damage from the actor, then calls the
        // parry callback with a fresh visitor; neither may add to the count.
        ActionController.cancel(player);
        player.setYRot(180.0F);
        player.setXRot(0.0F);
        ActionController.input(player, new ActionInput(ActionInput.Button.USE, true),
                player.level().getGameTime());
        player.invulnerableTime = 0;
        // A projectile contact must not count as a melee parry.
        player.hurtServer(player.level(), player.damageSources().mobProjectile(actor, actor), 1.0F);
        actor.onMeleeParried(visitor());
        check(battle.meleeParryCount() == required - 1
                        && battle.phaseState().phase() == NihilPhaseRules.Phase.COMBAT,
                "Neither a projectile contact nor another player's callback contributes a melee parry");
        ActionController.cancel(player);

        long expectedRay = -1;
        long expectedSwords = -1;
        // In stages with auxiliaries, the loop seeds the player's random generator and restarts a
        // punch each step until the latest ray is 25 to 35 ticks old, and in later stages the
        // latest sword 45 to 55 ticks old, both started after seeding.
        if (stage != NihilPhaseRules.Stage.GREED) {
            long seededAt = battle.now();
            boolean ready = false;
            for (int i = 0; i < 1000; i++) {
                recordAuxiliaryStarts(battle, rays, swords);
                long rayAge = rays.isEmpty() ? -1 : battle.now() - rays.last();
                long swordAge = swords.isEmpty() ? -1 : battle.now() - swords.last();
                ready = !rays.isEmpty() && rays.last() > seededAt
                        && rayAge >= 25 && rayAge <= 35
                        && (stage == NihilPhaseRules.Stage.HATRED
                        || !swords.isEmpty() && swords.last() > seededAt
                        && swordAge >= 45 && swordAge <= 55);
                if (ready) break;
                actor.setPos(battle.center());
                player.setPos(battle.center().add(0.0, 0.0, 20.0));
                player.setHealth(1_000.0F);
                // A fixed seed keeps the fixture deterministic.
                player.getRandom().setSeed(529295L);
                actor.beginAttack(NihilCombatRules.Attack.PUNCH_FIRST, battle.now());
                step(1);
            }
            check(ready, "The seeded auxiliary fixture reaches both existing deadlines without restarting their clocks");
            // The expected next ray start is the last one plus 55, and for swords the last plus
            // 65.
            expectedRay = rays.last() + 55;
            if (stage != NihilPhaseRules.Stage.HATRED) expectedSwords = swords.last() + 65;
        }
        List<NihilAuxiliaryEntity> hovering = List.of();
        // Despair and Wrath start a volley just before the threshold parry, so four hovering
        // swords exist when the body is staggered.
        if (stage == NihilPhaseRules.Stage.DESPAIR || stage == NihilPhaseRules.Stage.WRATH) {
            actor.beginAttack(NihilCombatRules.Attack.SWORD_VOLLEY, battle.now());
            hovering = battle.auxiliaries().stream()
                    .filter(a -> a.kind() == NihilAuxiliaryEntity.Kind.SWORD
                            && a.actionStartTick() == battle.now())
                    .toList();
            check(hovering.size() == 4,
                    "A real volley supplies four hovering swords before the threshold parry");
        }
        // Greed passes null, so the threshold parry waits for a fresh AI combo instead of a forced
        // punch.
        parryContact(battle, actor, player,
                stage == NihilPhaseRules.Stage.GREED ? null : NihilCombatRules.Attack.PUNCH_FIRST,
                weapon);
        long started = battle.now();
        var position = actor.position();
        // The threshold parry must reset the count, clear the attack id, stagger the actor and
        // leave auxiliaries uncanceled.
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.PARRY_STAGGER
                        && actor.motion() == NihilActorEntity.Motion.STAGGER
                        && battle.meleeParryCount() == 0
                        && actor.attackId() == -1
                        && battle.auxiliaries().stream().allMatch(a -> a.cancelledAtTick() < 0),
                "Only the threshold parry cancels the remaining body strikes and starts a fresh three-second kneel");
        ActionController.cancel(player);
        player.setHealth(1_000.0F);
        player.setPos(position.add(0.0, 0.0, 5.0));
        float health = actor.getHealth();
        // The kneeling actor takes ordinary 10-point damage.
        hurt(actor, player, 10.0F);
        check(actor.getHealth() == health - 10.0F, "The parry kneel accepts normal health damage");
        // Steps 1 through 59 of the 60-tick kneel, recording new auxiliary starts each step.
        for (int tick = 1; tick < 60; tick++) {
            step(1);
            recordAuxiliaryStarts(battle, rays, swords);
            // In Wrath at tick 10, lethal damage must leave one health and queue the mechanism
            // without restarting the kneel.
            if (stage == NihilPhaseRules.Stage.WRATH && tick == 10) {
                hurt(actor, player, 100_000.0F);
                check(actor.getHealth() == 1.0F && battle.phaseState().nextMechanismPending()
                                && actor.actionStartTick() == started,
                        "Reaching the final health floor during a parry kneel queues the mechanism "
                                + "without resetting its clock");
            }
        }
        check(battle.phaseState().phase() == NihilPhaseRules.Phase.PARRY_STAGGER
                        && actor.motion() == NihilActorEntity.Motion.STAGGER
                        && actor.position().equals(position)
                        && actor.actionStartTick() == started
                        && battle.meleeParryCount() == 0,
                "No canceled body strike or movement replaces the kneel before its last tick");
        if (stage != NihilPhaseRules.Stage.GREED) {
            // A new afterimage must appear at the precomputed deadline during the kneel and still
            // damage the player.
            check(expectedRay > started && rays.contains(expectedRay)
                            && player.getHealth() < 1_000.0F,
                    "New independent afterimages appear at their original deadline and still damage during the parry kneel");
        }
        if (!hovering.isEmpty()) {
            check(expectedSwords > started && swords.contains(expectedSwords),
                    "Automatic four-sword groups retain their original generation deadline during the parry kneel");
            for (var sword : hovering) {
                // Each hovering sword launches at its start tick plus the volley launch time,
                // rounded up to ticks.
                check(sword.cancelledAtTick() < 0
                                && sword.launchedAtTick() == sword.actionStartTick() + (long) Math.ceil(
                                NihilMotion.swordLaunch("jester_sword_volley", sword.swordIndex()) * 20.0),
                        "Each pre-existing hovering sword launches at its original node despite the body's kneel");
            }
        }
        // The sixtieth step ends the kneel: Wrath moves to center return because of the queued
        // threshold, and the other stages return to combat.
        step(1);
        check(battle.phaseState().phase() == (stage == NihilPhaseRules.Stage.WRATH
                        ? NihilPhaseRules.Phase.RETURNING_TO_CENTER : NihilPhaseRules.Phase.COMBAT),
                "The full parry kneel ends at exactly sixty ticks, honoring a queued health threshold");
        if (stage != NihilPhaseRules.Stage.WRATH) {
            // After recovery one parry must count as one.
            parryContact(battle, actor, player, NihilCombatRules.Attack.PUNCH_FIRST, weapon);
            check(battle.meleeParryCount() == 1
                            && battle.phaseState().phase() == NihilPhaseRules.Phase.COMBAT,
                    "After recovery the next successful parry starts a fresh count");
            ActionController.cancel(player);
        }
    }

    private void parryContact(NihilBattle battle, NihilActorEntity actor,
                              RuntimeRicardoArenaVerification.Visitor player,
                              NihilCombatRules.Attack attack, Item weapon) {
        ActionController.cancel(player);
        // With no forced attack, the player waits far south until the AI combo finishes, up to 100
        // steps, so the next combo is fresh.
        if (attack == null) {
            // Let the current AI combo finish before the threshold parry.
            player.setPos(battle.center().add(0.0, 0.0, 30.0));
            for (int tick = 0; tick < 100 && actor.motion() == NihilActorEntity.Motion.ATTACK; tick++) {
                step(1);
            }
            check(actor.motion() == NihilActorEntity.Motion.IDLE,
                    "The threshold-parry fixture reaches a fresh AI combo");
        }
        // Actor at center and player 4.5 blocks south facing north toward it with the weapon in
        // hand.
        actor.setPos(battle.center());
        actor.setOnGround(true);
        player.setPos(battle.center().add(0.0, 0.0, 4.5));
        player.setOnGround(true);
        player.setHealth(1_000.0F);
        player.setYRot(180.0F);
        player.setXRot(0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
        if (attack != null) actor.beginAttack(attack, battle.now());
        ActionController.input(player, new ActionInput(ActionInput.Button.USE, true),
                player.level().getGameTime());
        check(ActionController.snapshot(player) != null,
                "The real weapon defense starts: " + weapon);
        int before = battle.meleeParryCount();
        // A forced attack waits its clip duration in ticks, and an AI combo up to 100 ticks.
        int duration = attack == null ? 100 : (int) Math.ceil(
                NihilMotion.duration(NihilMotion.clip(actor.kind(), attack)) * 20.0);
        // Stops as soon as the parry count changes, so a single contact is measured.
        for (int tick = 0; tick < duration && battle.meleeParryCount() == before; tick++) {
            step(1);
        }
        check(DurandalParry.counterProtected(player) && battle.meleeParryCount() != before,
                "The authored melee contact routes a successful weapon parry to the current encounter: "
                        + attack);
    }

    private void recordAuxiliaryStarts(NihilBattle battle,
                                       Set<Long> rays, Set<Long> swords) {
        // The sets ignore repeats, so an auxiliary present over several steps is recorded once by
        // its start tick.
        for (var aux : battle.auxiliaries()) {
            if (aux.kind() == NihilAuxiliaryEntity.Kind.AFTERIMAGE_RAY) {
                rays.add(aux.actionStartTick());
            }
            if (aux.kind() == NihilAuxiliaryEntity.Kind.SWORD) {
                swords.add(aux.actionStartTick());
            }
        }
    }

    private void hammerCorrosion() {
        for (var kind : List.of(NihilActorEntity.Kind.WRATH, NihilActorEntity.Kind.JESTER)) {
            var player = admit();
            step(101);
            var battle = BossChallengeManager.nihilBattle(player.getUUID());
            if (kind == NihilActorEntity.Kind.JESTER) {
                killGirls(battle, player);
                step(166);
            } else {
                // 251 plus 250 brings the pair to 499 combined, strictly below 500, so the second
                // pair including Wrath appears.
                hurt(battle.actor(NihilActorEntity.Kind.GREED), player, 251.0F);
                hurt(battle.actor(NihilActorEntity.Kind.HATRED), player, 250.0F);
            }
            var actor = battle.actor(kind);
            for (var other : battle.actors()) if (other != actor) other.pauseForExit();
            player.removeEffect(ModEffects.CORROSION);

            // Twelve hits alternating vertical and horizontal hammers to pass the ten-stack cap.
            for (int hit = 1; hit <= 12; hit++) {
                var attack = hit % 2 == 1
                        ? NihilCombatRules.Attack.HAMMER_VERTICAL
                        : NihilCombatRules.Attack.HAMMER_HORIZONTAL;
                float damage = hammerContact(battle, actor, player, attack, 4.5);
                var effect = player.getEffect(ModEffects.CORROSION);
                // Amplifier min(hit, 10) - 1 and duration 160; damage is base times 1 + 0.05 *
                // min(hit - 1, 10), so hit 1 is 1.0, hit 5 is 1.2 and hit 12 is 1.5, since damage
                // is computed before the new stack.
                check(effect != null && effect.getAmplifier() == Math.min(hit, 10) - 1
                                && effect.getDuration() == 160
                                && Math.abs(damage - attack.damage(0, kind == NihilActorEntity.Kind.JESTER)
                                * (1.0F + 0.05F * Math.min(hit - 1, 10))) < 0.001,
                        kind + " hammer damages before adding one stack, caps at ten and refreshes all stacks to eight seconds");
                float after = player.getHealth();
                // Two recovery steps must change neither health nor stack count.
                step(2);
                check(player.getHealth() == after
                                && player.getEffect(ModEffects.CORROSION).getAmplifier() == Math.min(hit, 10) - 1,
                        kind + " hammer recovery cannot repeat its consumed damage or Corrosion application");
                // The checks expect effects(n) to tick effect durations down by n, so 25 ticks
                // pass between hits without expiring the refreshed effect.
                if (hit < 12) player.effects(25);
            }

            // Tick the effects down to the last refreshed tick, then past it.
            player.effects(159);
            check(player.getEffect(ModEffects.CORROSION).getDuration() == 1
                            && player.getEffect(ModEffects.CORROSION).getAmplifier() == 9,
                    kind + " hammer retains all ten stacks until the last refreshed tick");
            player.effects(1);
            check(!player.hasEffect(ModEffects.CORROSION),
                    kind + " hammer Corrosion expires completely after one hundred sixty ticks");

            // Cancels only damage from this actor to this player.
            Consumer<LivingIncomingDamageEvent> block = event -> {
                if (event.getEntity() == player && event.getSource().getEntity() == actor) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, block);
            try {
                hammerContact(battle, actor, player, NihilCombatRules.Attack.HAMMER_VERTICAL, 4.5);
                check(player.getHealth() == 1_000.0F && !player.hasEffect(ModEffects.CORROSION),
                        kind + " canceled hammer cannot apply Corrosion");
                // A pre-existing two-stack corrosion lasting 40 ticks must be neither raised nor
                // refreshed by a canceled hammer.
                player.addEffect(new MobEffectInstance(ModEffects.CORROSION, 40, 1));
                hammerContact(battle, actor, player, NihilCombatRules.Attack.HAMMER_HORIZONTAL, 4.5);
                check(player.getHealth() == 1_000.0F
                                && player.getEffect(ModEffects.CORROSION).getAmplifier() == 1
                                && player.getEffect(ModEffects.CORROSION).getDuration() == 40,
                        kind + " canceled hammer cannot stack or refresh existing Corrosion");
            } finally {
                NeoForge.EVENT_BUS.unregister(block);
            }
            player.removeEffect(ModEffects.CORROSION);

            // A target out of range is missed.
            hammerContact(battle, actor, player, NihilCombatRules.Attack.HAMMER_HORIZONTAL, 30.0);
            check(player.getHealth() == 1_000.0F && !player.hasEffect(ModEffects.CORROSION),
                    kind + " missed hammer cannot apply Corrosion");

            // Keeps the event but sets the amount to zero, so the hit lands without damage.
            Consumer<LivingIncomingDamageEvent> negate = event -> {
                if (event.getEntity() == player && event.getSource().getEntity() == actor) {
                    event.setAmount(0.0F);
                }
            };
            NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, negate);
            try {
                hammerContact(battle, actor, player, NihilCombatRules.Attack.HAMMER_VERTICAL, 4.5);
                check(player.getHealth() == 1_000.0F && !player.hasEffect(ModEffects.CORROSION),
                        kind + " zero-damage hammer cannot apply Corrosion");
            } finally {
                NeoForge.EVENT_BUS.unregister(negate);
            }

            // Absorption takes this hit, which still applies one Corrosion
            // stack.
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(50.0);
            player.setAbsorptionAmount(50.0F);
            hammerContact(battle, actor, player, NihilCombatRules.Attack.HAMMER_HORIZONTAL, 4.5);
            check(player.getHealth() == 1_000.0F && player.getAbsorptionAmount() < 50.0F
                            && player.getEffect(ModEffects.CORROSION).getAmplifier() == 0,
                    kind + " hammer absorbed by yellow health still applies one Corrosion stack");
            player.setAbsorptionAmount(0.0F);
            player.removeEffect(ModEffects.CORROSION);

            // Only Jester also has an ordinary punch, which must damage without corrosion.
            if (kind == NihilActorEntity.Kind.JESTER) {
                float damage = hammerContact(
                        battle, actor, player, NihilCombatRules.Attack.PUNCH_FIRST, 4.5);
                check(damage > 0.0F && !player.hasEffect(ModEffects.CORROSION),
                        "Jester's ordinary punch does not inherit the hammer's Corrosion");
            }
            BossChallengeManager.logout(player);
            step(1);
            BossChallengeManager.recover(player);
            step(1);
        }
    }

    private float hammerContact(NihilBattle battle, NihilActorEntity actor,
                                RuntimeRicardoArenaVerification.Visitor player,
                                NihilCombatRules.Attack attack, double distance) {
        // Resets positions and health, starts the attack, then steps to the first hit, rounded up
        // to ticks.
        actor.setPos(battle.center());
        actor.setOnGround(true);
        player.setPos(battle.center().add(0.0, 0.0, distance));
        player.setHealth(1_000.0F);
        actor.beginAttack(attack, battle.now());
        step((int) Math.ceil(NihilMotion.hit(NihilMotion.clip(actor.kind(), attack), 0) * 20.0));
        // Reports the damage as health lost from the reset value of 1,000.
        return 1_000.0F - player.getHealth();
    }

    private void attackSounds() {
        // Each actor with the attacks whose release cues are checked; Jester carries all of them.
        var cases = List.of(
                Map.entry(NihilActorEntity.Kind.GREED, List.of(
                        NihilCombatRules.Attack.PUNCH_COMBO,
                        NihilCombatRules.Attack.CHARGED_PUNCH)),
                Map.entry(NihilActorEntity.Kind.HATRED, List.of(
                        NihilCombatRules.Attack.MAGIC_MARK_1,
                        NihilCombatRules.Attack.MAGIC_MARK_2)),
                Map.entry(NihilActorEntity.Kind.DESPAIR, List.of(
                        NihilCombatRules.Attack.SWORD_VOLLEY)),
                Map.entry(NihilActorEntity.Kind.WRATH, List.of(
                        NihilCombatRules.Attack.HAMMER_HORIZONTAL,
                        NihilCombatRules.Attack.HAMMER_VERTICAL)),
                Map.entry(NihilActorEntity.Kind.JESTER, List.of(
                        NihilCombatRules.Attack.PUNCH_FIRST,
                        NihilCombatRules.Attack.PUNCH_SECOND,
                        NihilCombatRules.Attack.PUNCH_THIRD,
                        NihilCombatRules.Attack.CHARGED_PUNCH,
                        NihilCombatRules.Attack.MAGIC_MARK_1,
                        NihilCombatRules.Attack.MAGIC_MARK_2,
                        NihilCombatRules.Attack.SWORD_VOLLEY,
                        NihilCombatRules.Attack.HAMMER_HORIZONTAL,
                        NihilCombatRules.Attack.HAMMER_VERTICAL)));
        for (var row : cases) {
            var player = admit();
            step(101);
            var battle = BossChallengeManager.nihilBattle(player.getUUID());
            // Jester needs the kills and transition; other kinds need only the 251 plus 250 damage
            // that unlocks the second pair.
            if (row.getKey() == NihilActorEntity.Kind.JESTER) {
                killGirls(battle, player);
                step(166);
            } else {
                hurt(battle.actor(NihilActorEntity.Kind.GREED), player, 251.0F);
                hurt(battle.actor(NihilActorEntity.Kind.HATRED), player, 250.0F);
            }
            var actor = battle.actor(row.getKey());
            for (var other : battle.actors()) if (other != actor) other.pauseForExit();
            // Sixty blocks apart for 120 steps, so no attack is underway when testing begins.
            actor.setPos(battle.center().add(0.0, 0.0, -30.0));
            player.setPos(battle.center().add(0.0, 0.0, 30.0));
            // Let the actor settle far from the player before the first attack.
            step(120);

            for (var attack : row.getValue()) {
                actor.setPos(battle.center());
                player.setPos(battle.center().add(0.0, 0.0, 30.0));
                player.setHealth(1_000.0F);
                sounds.clear();
                var clip = NihilMotion.clip(actor.kind(), attack);
                actor.beginAttack(attack, battle.now());
                // First cue time: ray start for rays, first sword launch for volleys, otherwise
                // the first movement segment's start.
                double rayStart;
                switch (attack) {
                    case MAGIC_MARK_1, MAGIC_MARK_2 -> rayStart = NihilMotion.rayStart(clip);
                    case SWORD_VOLLEY -> rayStart = NihilMotion.swordLaunch(
                            actor.kind() == NihilActorEntity.Kind.JESTER
                                    ? "jester_sword_volley" : "despair_swords", 0);
                    default -> rayStart = NihilMotion.movement(clip, attack, 0).start();
                }
                // The first cue must wait for its authored tick and fire once
                // on that tick.
                int firstTick = (int) Math.ceil(20.0 * rayStart);
                step(firstTick - 1);
                check(sounds.isEmpty(), "No early attack sound: " + actor.kind() + "/" + attack);
                step(1);
                check(sounds.size() == 1,
                        "Release emits once on its own authored tick: " + actor.kind() + "/" + attack);
                // Steps to the end of the clip before comparing the full ordered cue list.
                step((int) Math.ceil(NihilMotion.duration(clip) * 20.0) - firstTick);
                // Cues per attack; the combo emits three, the volley four, the others one.
                var expected = switch (attack) {
                    case HAMMER_HORIZONTAL -> List.of("angry_hori");
                    case HAMMER_VERTICAL -> List.of("angry_vert");
                    case PUNCH_COMBO -> List.of("greed_stab", "greed_vert", "greed_stab");
                    case PUNCH_SECOND -> List.of("greed_vert");
                    case CHARGED_PUNCH -> List.of("greed_strong");
                    case PUNCH_FIRST, PUNCH_THIRD -> List.of("greed_stab");
                    case MAGIC_MARK_1 -> List.of("magical_cast");
                    case MAGIC_MARK_2 -> List.of("magical_gun");
                    case SWORD_VOLLEY -> List.of("despair_stab", "despair_stab",
                            "despair_stab", "despair_stab");
                };
                check(sounds.equals(expected),
                        "Every chosen original plays once per release, including misses and inherited speed: "
                                + actor.kind() + "/" + attack + ": " + sounds);
            }
            sounds.clear();
            // The attack is started and then paused at once; 50 steps must emit none of its cues.
            actor.beginAttack(row.getValue().getFirst(), battle.now());
            battle.pauseForExit();
            step(50);
            check(sounds.isEmpty(), "Interrupted preparations do not emit deferred attack cues");
            BossChallengeManager.logout(player);
            step(1);
            BossChallengeManager.recover(player);
            step(1);
        }
    }

    private void failedAndRecovered() {
        var player = admit();
        step(101);
        var battle = BossChallengeManager.nihilBattle(player.getUUID());
        killGirls(battle, player);
        step(166);
        var jester = battle.actor(NihilActorEntity.Kind.JESTER);
        hurt(jester, player, 100_000.0F);
        step(40);
        var item = breakStatue(battle, player, NihilPhaseRules.Stage.GREED);
        item.playerTouch(player);
        equip(player, ModItems.HAPPINESS_FIST.get());
        player.setPos(battle.center().add(0, 0, 10));
        // Yaw 0 faces south, away from the center, so the happiness punch misses.
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        useHeld(player);
        // Thirty-seven steps complete the punch; the item is consumed, and the mechanism
        // continues.
        step(37);
        check(player.getMainHandItem().isEmpty()
                        && battle.phaseState().phase() == NihilPhaseRules.Phase.MECHANISM,
                "A missed happiness punch consumes its single use without replacing the broken statue");
        // A shulker box holding a bundle with a courage heart and three diamonds sits in hotbar
        // slot 8.
        player.getInventory().setItem(8, nestedMechanism());
        // 37 plus 163 steps make the 200-tick mechanism, which ends in defeat with the player
        // alive.
        step(163);
        check(battle.failed() && BossChallengeManager.session(player.getUUID()).outcome()
                        == BossChallengeSession.Outcome.DEFEAT && player.isAlive(),
                "An unbroken first mechanism defeats through protected return rather than actual lethal damage");
        check(dialogueLines(player).equals(List.of(
                        NihilBattleNetwork.Line.ARRIVAL, NihilBattleNetwork.Line.HATRED)),
                "Failure preserves the already spoken charge line without emitting later charges or farewell");
        // Forty steps, two seconds, for the return; the mechanism items must then be gone and the
        // nested heart removed.
        step(40);
        check(player.level() == world
                        && player.getInventory().countItem(ModItems.HAPPINESS_FIST.get()) == 0,
                "Failure returns after two seconds and removes all temporary mechanism inventory");
        check(nestedClean(player.getInventory().getItem(8)),
                "Failure removes mechanism items from nested portable contents while retaining ordinary items");

        var disconnected = admit();
        step(101);
        // The saved return anchor is read before logout and compared on recovery.
        var anchor = disconnected.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        disconnected.getInventory().setItem(8, nestedMechanism());
        // Logout must close the battle while the return anchor survives until recovery.
        BossChallengeManager.logout(disconnected);
        step(1);
        check(BossChallengeManager.nihilBattle(disconnected.getUUID()) == null
                        && disconnected.getData(ModAttachments.BOSS_RETURN).isPresent(),
                "Disconnect closes the live encounter while preserving the existing durable return address");
        BossChallengeManager.recover(disconnected);
        step(1);
        check(disconnected.level() == world
                        && disconnected.getData(ModAttachments.BOSS_RETURN).isEmpty()
                        && Math.abs(disconnected.getX() - anchor.x()) < 0.00000001
                        && nestedClean(disconnected.getInventory().getItem(8)),
                "Reconnect uses the common saved return recovery and recursively clears temporary contents");
    }

    private void remoteApproach() {
        var player = admit();
        step(101);
        var battle = BossChallengeManager.nihilBattle(player.getUUID());
        var queen = battle.actor(NihilActorEntity.Kind.HATRED);
        // After 130 steps Hatred's walking speed is measured at 0.80 times the player walk speed.
        step(130);
        queen.setPos(battle.center().add(-30, 0, 0));
        player.setPos(battle.center().add(30, 0, 0));
        step(50);
        measureWalkingSpeed(battle, queen, player, 0.80);
        // Hatred at 20 west and the player at 16.001 east are 36.001 blocks apart, just out of ray
        // range.
        queen.setPos(battle.center().add(-20, 0, 0));
        queen.setOnGround(true);
        player.setPos(battle.center().add(16.001, 0, 0));
        for (int i = 0; i < 150 && queen.motion() != NihilActorEntity.Motion.IDLE; i++) step(1);
        // The selected ray stays pending while the target is out of range.
        step(90);
        check(queen.motion() == NihilActorEntity.Motion.IDLE,
                "Queen keeps her selected ray pending outside its thirty-six-block range");
        player.setPos(battle.center().add(16, 0, 0));
        step(1);
        check(queen.attackId() == NihilCombatRules.Attack.MAGIC_MARK_1.ordinal(),
                "The pending queen ray starts exactly at thirty-six blocks");

        // Unlock the second pair to test the knight's sword range.
        hurt(battle.actor(NihilActorEntity.Kind.GREED), player, 400.0F);
        hurt(queen, player, 101.0F);
        var knight = battle.actor(NihilActorEntity.Kind.DESPAIR);
        knight.setPos(battle.center().add(-20, 0, 0));
        knight.setOnGround(true);
        // 20 west and 12.001 east are 32.001 blocks; at exactly 32 the volley starts.
        player.setPos(battle.center().add(12.001, 0, 0));
        step(1);
        check(knight.motion() == NihilActorEntity.Motion.IDLE,
                "Knight pursues outside the finite sword travel range");
        player.setPos(battle.center().add(12, 0, 0));
        step(1);
        check(knight.attackId() == NihilCombatRules.Attack.SWORD_VOLLEY.ordinal(),
                "The pending four-sword attack starts exactly at thirty-two blocks");
        BossChallengeManager.logout(player);
        step(1);
        BossChallengeManager.recover(player);
        step(1);
    }

    private ItemEntity breakStatue(
            NihilBattle battle, RuntimeRicardoArenaVerification.Visitor player,
            NihilPhaseRules.Stage stage) {
        // Statues match stages by ordinal, so stage GREED selects Greed's statue.
        var statue = battle.statues().stream()
                .filter(s -> s.girlKind().ordinal() == stage.ordinal()).findFirst().orElseThrow();
        // Prior broken mask, position, facing and held item are saved; the finally block restores
        // player state.
        int previousMask = battle.presentationState().brokenStatuesMask();
        var held = player.getMainHandItem();
        var position = player.position();
        float yaw = player.getYRot(), pitch = player.getXRot();
        // Each stage's weapon for the hit.
        var weapon = switch (stage) {
            case GREED -> ModItems.DURANDAL.get();
            case HATRED -> ModItems.ALLAS_WORKSHOP.get();
            case DESPAIR -> ModItems.MIMICRY.get();
            case WRATH -> ModItems.LONG_SHENG_JIU_ZI.get();
        };
        try {
            player.setPos(statue.position().add(0, 0, -2));
            player.setOnGround(true);
            aim(player, statue.getBoundingBox().getCenter());
            weaponAttack(player, weapon, ActionInput.Button.ATTACK);
            check(statue.isRemoved(),
                    "Each stage's enabled statue accepts its participant's actual weapon contact: "
                            + stage);
            var snapshot = battle.presentationState();
            // The mask must gain only this stage's bit, with its spotlight and the mechanism light
            // off.
            check(snapshot.brokenStatuesMask() == (previousMask | 1 << stage.ordinal())
                            && !snapshot.spotlightVisible(stage.ordinal())
                            && !snapshot.mechanismLightOn(),
                    "The real statue hit immediately extinguishes exactly its own spotlight before item pickup: "
                            + stage);
            // A single registry-aware buffer encodes then decodes the snapshot; decoding consumes
            // what was written, so the shatter round trip reuses it.
            var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
            try {
                NihilBattleNetwork.State.CODEC.encode(buffer, snapshot);
                check(NihilBattleNetwork.State.CODEC.decode(buffer).equals(snapshot),
                        "The extinguished spotlight mask survives the client snapshot protocol: " + stage);

                var effect = shatterEvents(player).getLast();
                check(effect.girl() == stage.ordinal()
                                && effect.session().equals(battle.token())
                                && effect.position().equals(statue.position()),
                        "Every girl's shatter uses her actual silhouette and break position: " + stage);
                NihilBattleNetwork.StatueShatter.CODEC.encode(buffer, effect);
                check(NihilBattleNetwork.StatueShatter.CODEC.decode(buffer).equals(effect),
                        "The one-shot shatter survives network serialization independently of the removed entity");
                // No other fixture player may have received a shatter carrying this battle's
                // token.
                check(players.stream().filter(other -> other != player)
                                .noneMatch(other -> shatterEvents(other).stream().anyMatch(
                                        e -> e.session().equals(battle.token()))),
                        "Statue shatter does not leak into other concurrent admissions");
            } finally {
                buffer.release();
            }
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            player.setPos(position);
            player.setYRot(yaw);
            player.setXRot(pitch);
        }
        // Returns the first mechanism item among drops, failing when none exists.
        return drops(battle).stream().filter(e -> e.getItem().getItem() instanceof NihilMechanismItem)
                .findFirst().orElseThrow();
    }

    private void takeMechanism(
            NihilBattle battle, RuntimeRicardoArenaVerification.Visitor player, NihilPhaseRules.Stage stage) {
        var drop = breakStatue(battle, player, stage);
        var item = drop.getItem().getItem();
        drop.playerTouch(player);
        equip(player, item);
    }

    private List<ItemEntity> drops(NihilBattle battle) {
        // Item entities within a box from 32 blocks west, north, and 2 below the center to 32
        // east, south, and 20 above.
        return battle.player().level().getEntitiesOfClass(
                ItemEntity.class, new AABB(battle.center().add(-32, -2, -32), battle.center().add(32, 20, 32)));
    }

    private void equip(RuntimeRicardoArenaVerification.Visitor player, Item item) {
        // Swaps the first main inventory slot holding the item with the main hand; none found
        // means the pickup failed.
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(item)) {
                var held = player.getMainHandItem();
                var wanted = player.getInventory().getItem(i);
                player.getInventory().setItem(i, held);
                player.setItemInHand(InteractionHand.MAIN_HAND, wanted);
                return;
            }
        }
        throw new IllegalStateException("Missing real mechanism pickup: " + item);
    }

    private void useHeld(RuntimeRicardoArenaVerification.Visitor player) {
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private void aim(RuntimeRicardoArenaVerification.Visitor player, Vec3 target) {
        var direction = target.subtract(player.getEyePosition());
        // Yaw atan2(-dx, dz): a target due north, dz negative and dx zero, gives 180; pitch is
        // negative when the target is above the eye.
        player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(
                direction.y, direction.horizontalDistance())));
    }

    private void check(boolean condition, String message) {
        report.check(condition, message);
    }

    private void measureWalkingSpeed(NihilBattle battle, NihilActorEntity actor,
                                     RuntimeRicardoArenaVerification.Visitor player, double speedRatio) {
        // Sixty blocks apart on open ground with velocity zeroed and gravity on, so the actor
        // walks toward the player.
        actor.setPos(battle.center().add(-30, 0, 0));
        actor.setDeltaMovement(Vec3.ZERO);
        actor.setNoGravity(false);
        actor.setOnGround(true);
        player.setPos(battle.center().add(30, 0, 0));
        double horizontal = 0.0;
        int samples = 0;
        // Each step also ticks the actor directly, so the recorded speed includes that extra tick;
        // only ticks 25 to 36 are sampled, after acceleration.
        for (int tick = 1; tick <= 36; tick++) {
            var before = actor.position();
            step(1);
            actor.tick();
            if (tick > 24) {
                horizontal += actor.position().subtract(before).horizontalDistance();
                samples++;
            }
        }
        // Expected per-tick speed is the player walk speed times the actor's ratio, within 0.0001.
        double expected = AllasCharge.walkSpeed(player) * speedRatio;
        check(Math.abs(horizontal / samples - expected) < 0.0001,
                "Real entity ticks preserve player-relative walking speed for " + actor.kind()
                        + ": " + horizontal / samples + " / " + expected);
    }

    private ItemStack nestedMechanism() {
        var bundle = new ItemStack(Items.BUNDLE);
        var contents = new BundleContents.Mutable(BundleContents.EMPTY);
        // The bundle must accept the heart, with one item inserted, before the nested box is
        // built.
        check(contents.tryInsert(new ItemStack(ModItems.COURAGE_HEART.get())) == 1,
                "Vanilla bundles genuinely accept an ordinary temporary mechanism item");
        bundle.set(DataComponents.BUNDLE_CONTENTS, contents.toImmutable());
        var box = new ItemStack(Items.SHULKER_BOX);
        box.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(bundle, new ItemStack(Items.DIAMOND, 3))));
        return box;
    }

    private boolean nestedClean(ItemStack box) {
        // A box without a container component fails; otherwise the bundle must be empty and the
        // three diamonds kept.
        var contents = box.get(DataComponents.CONTAINER);
        if (contents == null) {
            return false;
        }
        var items = contents.allItemsCopyStream().toList();
        return items.size() >= 2
                && items.get(0).is(Items.BUNDLE)
                && items.get(0).getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY).isEmpty()
                && items.get(1).is(Items.DIAMOND)
                && items.get(1).getCount() == 3;
    }

    private static void fixtureBlock(ServerLevel level, BlockPos pos, BlockState state) {
        // Writes directly into the chunk section, bypassing level updates; coordinates are masked
        // to 0 to 15, so y = -60 becomes 4 within its section.
        level.getChunkAt(pos).getSection(level.getSectionIndex(pos.getY()))
                .setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
