/*
 * Runs a scripted Red Mist boss fight on an isolated film save and grades it as either the melee
 * shot or the transition shot. prepare resets every static field, gives the player a fixed skill
 * set and the Mimicry item, and enters the boss challenge. The first tick after that freezes and
 * places the boss and player, and start then records the opening geometry and releases the AI.
 * Each server tick adds to travel, action and stroke counters and publishes a fresh Observation,
 * while damage records wave contact and fray hits. result compares the counters with fixed
 * thresholds; because all state is static, only one actor is staged at a time.
 */
package dev.carmen.debug;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.FuriosoBurst;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.MimicryDefense;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.slf4j.LoggerFactory;

/**
 * Scripted Red Mist boss encounter for an isolated film save. Records what the
 * boss and the player did so that the result can be checked afterwards.
 */
public final class BossFilmStage {
    /**
     * UUID of the filmed player; while it is null, tick returns at once, owns is false and cancel
     * does nothing.
     */
    private static UUID actor;
    /**
     * Set by the first tick after prepare, once the boss is frozen and the player teleported;
     * start throws until then.
     */
    private static boolean prepared;
    /**
     * Gates all recording in tick and damage; set by start and cleared by result or cancel.
     */
    private static boolean started;
    /**
     * Latches true on any tick after start that sees the mimicry_backstep action; only prepare
     * clears it.
     */
    private static boolean backstep;
    private static boolean kneeling;
    /**
     * Counts distinct mimicry_counter action instances; lastCounter keeps a counter spanning many
     * ticks from being counted again.
     */
    private static int parries;
    private static long lastCounter;
    private static float initialHealth;
    private static Vec3 lastPlayerPosition;
    private static Vec3 lastBossPosition;
    /**
     * Sums the horizontal distance moved between consecutive ticks, from start until the boss
     * first kneels.
     */
    private static double playerTravel;
    private static double bossTravel;
    private static boolean frayHit;
    /**
     * Selects the transition shot: owns returns false, the player is placed 15 blocks away instead
     * of 9, and result uses the transition checks.
     */
    private static boolean transitionShot;
    private static double initialDistance;
    /**
     * Dot product of the boss's facing with the unit vector towards the player, where 1 means dead
     * ahead.
     */
    private static double frontAlignment;
    /**
     * Largest horizontal distance the player strays from playerStart before the first wave
     * contact.
     */
    private static double stationaryDrift;
    private static Vec3 shotOrigin;
    private static Vec3 playerStart;
    private static long transformTicks;
    private static long burstAt;
    private static long contactAt;
    /**
     * Instance ids of the last counted parry and backstep, with -1 meaning none yet, so each
     * action instance is counted once.
     */
    private static long lastDefense;
    private static long lastBackstep;
    private static int defenseCount;
    private static int backstepCount;
    private static int waveHits;
    private static boolean guardedWave;
    private static float waveDamage;
    /**
     * Ticks from the start of the player's first listed action to wave contact while guarding, or
     * -1 when not guarding.
     */
    private static double guardLeadTicks;
    /**
     * Stroke ordinals seen while the boss attacks; the set's size is the number of distinct
     * strokes.
     */
    private static final Set<Integer> strokes = new HashSet<>();
    /**
     * Volatile so a reader on another thread sees the latest snapshot written by the server tick.
     */
    private static volatile Observation observation;

    /**
     * Per-tick snapshot; impact is the predicted hit tick and the burstAt component carries the
     * boss's transformation burst tick.
     */
    public record Observation(UUID target, AABB bounds, String motion, long start, double impact,
                              int stroke, int parries, boolean backstep, boolean kneeling,
                              int frayTargets, boolean frayHit, long burstAt, boolean guardedWave) {}

    public static Observation observation() { return observation; }

    /**
     * Claims a boss only outside the transition shot, when it belongs to the actor and the server
     * is a film save.
     */
    public static boolean owns(RedMistBossEntity boss) {
        return !transitionShot
                && actor != null
                && actor.equals(boss.ownerId())
                && FilmStage.allowed(boss.level().getServer());
    }

    /**
     * Prepares the melee shot.
     */
    public static void prepare(ServerPlayer p) { prepare(p, false); }

    public static void prepare(ServerPlayer p, boolean transition) {
        if (!FilmStage.allowed(p.level().getServer())) throw new IllegalStateException("Isolated film save required");
        // Any earlier boss for this player is discarded and a frame advanced before recovery and
        // the new challenge.
        RedMistBossEntity old = BossChallengeManager.boss(p.getUUID());
        if (old != null) {
            old.discard();
            BossChallengeManager.advanceFrame(p.level().getServer());
        }
        BossChallengeManager.recover(p);
        BossChallengeManager.advanceFrame(p.level().getServer());
        FilmStage.prepare(p);
        // LinkedHashMap keeps the listed order; each skill becomes "carmen:" plus its name with no
        // extra data.
        Map<String, Map<String, Long>> skills = new LinkedHashMap<>();
        for (String skill : new String[]{
                "basic_physical_enhancement", "basic_agility_enhancement", "perception_enhancement",
                "kali", "into_the_fray", "red_mist", "gebura"}) {
            skills.put("carmen:" + skill, Map.of());
        }
        // Replaces the player's saved data outright, with tree carmen:fixer using kali and the
        // skills above.
        PlayerDataManager.commit(p, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer",
                Map.of("carmen:fixer", "kali"), skills, true, true));
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        actor = p.getUUID();
        // Resets every counter and sentinel, so a second prepare never inherits results from an
        // earlier take.
        kneeling = backstep = started = prepared = false;
        parries = 0;
        transitionShot = transition;
        lastDefense = lastBackstep = contactAt = burstAt = transformTicks = -1L;
        defenseCount = backstepCount = 0;
        stationaryDrift = waveDamage = 0.0F;
        waveHits = 0;
        guardedWave = false;
        guardLeadTicks = -1.0;
        lastCounter = Long.MIN_VALUE;
        strokes.clear();
        observation = null;
        // Baseline for the melee check that the player ends at exactly this health.
        initialHealth = p.getHealth();
        lastBossPosition = lastPlayerPosition = null;
        bossTravel = playerTravel = 0.0;
        frayHit = false;
        // Runs after the reset, so a refused challenge still leaves actor set and all counters
        // cleared.
        if (!BossChallengeManager.start(p)) throw new IllegalStateException("Cannot enter boss challenge");
    }

    public static void start(ServerPlayer p) {
        RedMistBossEntity boss = BossChallengeManager.boss(p.getUUID());
        if (!prepared || boss == null) {
            throw new IllegalStateException("Boss not prepared");
        }
        // Right after placement this is 9, or 15 in the transition shot.
        initialDistance = boss.position().subtract(p.position()).horizontalDistance();
        // Yaw 180 gives a facing of (0, 0, -1), and the player stands at negative z from the boss,
        // so the dot product is 1 and passes the 0.999 check.
        frontAlignment = Vec3.directionFromRotation(0.0f, boss.getYRot())
                .dot(p.position().subtract(boss.position()).normalize());
        // Only horizontal distances are taken from this point, so its small raised height does not
        // change them.
        shotOrigin = boss.position().add(0.0, 0.1, 0.0);
        playerStart = p.position();
        started = true;
        // The boss stays frozen from the first tick until here, when it gets 800 health and its AI
        // back.
        boss.setHealth(800.0f);
        boss.setNoAi(false);
    }

    public static void tick(MinecraftServer server) {
        if (actor == null || !FilmStage.allowed(server)) return;
        ServerPlayer p = server.getPlayerList().getPlayer(actor);
        RedMistBossEntity boss = BossChallengeManager.boss(actor);
        if (p == null || boss == null) return;
        // Runs once per prepare: it freezes the boss, moves the player 9 or 15 blocks towards
        // negative z and turns the boss to yaw 180 to face them.
        if (!prepared) {
            boss.setNoAi(true);
            p.connection.teleport(boss.getX(), boss.getY(), boss.getZ() - (transitionShot ? 15 : 9), 0f, 0f);
            boss.setYRot(180f);
            boss.setYBodyRot(180f);
            boss.setYHeadRot(180f);
            prepared = true;
        }
        ActionNetwork.State action = ActionController.snapshot(p);
        if (started && transitionShot) {
            // Drift is measured only until contactAt is set by the first wave hit.
            if (contactAt < 0) {
                stationaryDrift = Math.max(stationaryDrift,
                        p.position().subtract(playerStart).horizontalDistance());
            }
            if (boss.motion() == RedMistBossEntity.Motion.TRANSFORMING) {
                // Length of the transform action in ticks; the transition shot passes only when it
                // is 20.
                transformTicks = boss.actionEndsAt() - boss.actionStartedAt();
            }
            burstAt = boss.transformationBurstAt();
            if (action != null) {
                // A parry and its recovery share a counted instance id only when they report the
                // same one; each new instance adds one defense.
                if ((action.action().equals("carmen:mimicry_parry")
                        || action.action().equals("carmen:mimicry_parry_recovery"))
                        && action.instance() != lastDefense) {
                    defenseCount++;
                    lastDefense = action.instance();
                }
                if (action.action().equals("carmen:mimicry_backstep")
                        && action.instance() != lastBackstep) {
                    backstepCount++;
                    lastBackstep = action.instance();
                }
            }
        }
        // Once kneeling latches, positions stop updating, so travel after the kneel is ignored.
        if (started && !kneeling) {
            if (lastPlayerPosition != null) {
                playerTravel += p.position().subtract(lastPlayerPosition).horizontalDistance();
            }
            if (lastBossPosition != null) {
                bossTravel += boss.position().subtract(lastBossPosition).horizontalDistance();
            }
            lastPlayerPosition = p.position();
            lastBossPosition = boss.position();
        }
        if (started && action != null) {
            if (action.action().equals("carmen:mimicry_backstep")) backstep = true;
            if (action.action().equals("carmen:mimicry_counter") && action.instance() != lastCounter) {
                lastCounter = action.instance();
                parries++;
            }
        }
        // In the melee shot every attack must use a 0.7 second charge, within 1e-4, or the tick
        // throws.
        if (started && !transitionShot
                && boss.motion() == RedMistBossEntity.Motion.ATTACKING) {
            if (Math.abs(boss.plannedChargeSeconds() - 0.7) > 1.0e-4) {
                throw new IllegalStateException("Unexpected film charge");
            }
            strokes.add(boss.stroke().ordinal());
        }
        // Latches: once the boss has knelt after start, this stays true.
        kneeling |= started && boss.motion() == RedMistBossEntity.Motion.KNEELING;
        long waveStart = boss.transformationBurstAt();
        // Expected hit tick: first marker of the charged stroke, or the burst wave reaching the player.
        double impact = backstep || (boss.motion() != RedMistBossEntity.Motion.TRANSFORMING && waveStart < 0)
                ? boss.actionStartedAt()
                + (MimicryAttackDefinition.ACTION.stages().get(boss.stroke().ordinal()).markers()
                .getFirst().seconds() + MimicryTransformDefinition.TRANSFORM_SECONDS) * 20.0
                / boss.actionSpeed()
                + boss.plannedChargeSeconds() * 20.0
                : (waveStart >= 0 ? waveStart : boss.actionEndsAt())
                + Math.ceil(16.0 * (
                1.0 - Math.sqrt(1.0 - Math.min(1.0, (initialDistance - 0.3) / 20.0))));
        // Rebuilt on every tick, including before start; frayTargets counts Into the Fray targets
        // at the current game time.
        observation = new Observation(
                boss.getUUID(),
                boss.getBoundingBox(),
                boss.motion().name(),
                boss.actionStartedAt(),
                impact,
                boss.stroke().ordinal(),
                parries,
                backstep,
                kneeling,
                IntoTheFray.snapshot(p, p.level().getGameTime()).targets().size(),
                frayHit,
                waveStart,
                guardedWave);
    }

    public static void damage(LivingDamageEvent.Post event) {
        // Each burst hit on the actor during the transition shot overwrites contactAt and
        // guardedWave and adds to waveHits and waveDamage.
        if (transitionShot && started && event.getEntity() instanceof ServerPlayer p
                && p.getUUID().equals(actor)
                && FilmStage.allowed(p.level().getServer())
                && event.getSource().is(RedMistBossEntity.BURST_DAMAGE)) {
            contactAt = p.level().getGameTime();
            waveHits++;
            waveDamage += event.getHealthDamage();
            guardedWave = MimicryDefense.isGuarding(p);
            ActionNetwork.State state = ActionController.snapshot(p);
            // Lead time is measured from the first start listed in the player's action state.
            guardLeadTicks = guardedWave
                    ? contactAt - (double) state.starts().getFirst()
                    : -1.0;
            // Logs the wave's age since the burst, the burst radius at that age and the player's
            // horizontal distance from shotOrigin.
            LoggerFactory.getLogger(BossFilmStage.class).info(
                    "PM_FILM_RED_MIST_WAVE_CONTACT age={} radius={} playerDistance={} guard={} guardLeadTicks={} damage={} health={}",
                    contactAt - burstAt, FuriosoBurst.radiusAt(contactAt - burstAt),
                    p.position().subtract(shotOrigin).horizontalDistance(),
                    guardedWave, guardLeadTicks,
                    event.getHealthDamage(), p.getHealth());
        }
        // Fray hits count only on a boss this stage owns, so never in the transition shot, and
        // only for positive damage dealt by the actor.
        if (!(event.getEntity() instanceof RedMistBossEntity boss) || !owns(boss) || !started
                || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || !attacker.getUUID().equals(actor)
                || event.getHealthDamage() <= 0.0f) return;
        ActionNetwork.State action = ActionController.snapshot(attacker);
        // Only a fray_vertical strike that lands after the boss has knelt sets frayHit.
        if (action == null || !action.action().equals("carmen:fray_vertical") || !kneeling) return;
        frayHit = true;
        LoggerFactory.getLogger(BossFilmStage.class).info(
                "PM_FILM_FRAY_HIT damage={} bossHealth={}",
                event.getHealthDamage(), boss.getHealth());
    }

    public static String result(ServerPlayer p) {
        if (transitionShot) {
            RedMistBossEntity boss = BossChallengeManager.boss(p.getUUID());
            // Contact 7 to 9 ticks after the burst brackets the 8 ticks predicted for 15 blocks;
            // exactly one guarded hit of 8 damage and a boss in phase two are also required.
            boolean ok = Math.abs(initialDistance - 15.0) < 0.001
                    && frontAlignment > 0.999
                    && stationaryDrift < 0.05
                    && transformTicks == 20L
                    && defenseCount == 1
                    && backstepCount == 0
                    && parries == 0
                    && contactAt - burstAt >= 7
                    && contactAt - burstAt <= 9
                    && guardedWave
                    && waveHits == 1
                    && Math.abs(waveDamage - 8.0F) < 0.001
                    && guardLeadTicks >= 0.0
                    && guardLeadTicks <= 3.0
                    && boss != null
                    && boss.phase() == RedMistBossRules.Phase.TWO;
            // Freezes the boss and stops recording, so the grade and any later observations refer
            // to this take.
            if (boss != null) boss.setNoAi(true);
            started = false;
            return (ok ? "PASS" : "FAIL")
                    + " distance=" + initialDistance
                    + " frontAlignment=" + frontAlignment
                    + " stationaryDrift=" + stationaryDrift
                    + " transformTicks=" + transformTicks
                    + " defenses=" + defenseCount
                    + " backsteps=" + backstepCount
                    + " waveContactAge=" + (contactAt - burstAt)
                    + " guardedWave=" + guardedWave
                    + " guardLeadTicks=" + guardLeadTicks
                    + " waveHits=" + waveHits
                    + " waveDamage=" + waveDamage
                    + " meleeParries=" + parries
                    + " health=" + p.getHealth();
        }
        // The melee shot needs a backstep, exactly 3 counters, a kneel, 3 distinct charged
        // strokes, unchanged health, more than 5 blocks of player travel, more than 3 of boss
        // travel, and a fray hit.
        boolean ok = backstep
                && parries == 3
                && kneeling
                && strokes.size() == 3
                && p.getHealth() == initialHealth
                && playerTravel > 5.0
                && bossTravel > 3.0
                && frayHit;
        return (ok ? "PASS" : "FAIL")
                + " burstBackstep=" + backstep
                + " meleeParries=" + parries
                + " kneeling=" + kneeling
                + " chargedStrokes=" + strokes
                + " health=" + p.getHealth()
                + " playerTravel=" + playerTravel
                + " bossTravel=" + bossTravel
                + " frayHit=" + frayHit;
    }

    public static void cancel(MinecraftServer server) {
        // Acts only during the transition shot; actor is cleared first so later ticks and damage
        // events stop recording.
        if (!transitionShot || actor == null || !FilmStage.allowed(server)) return;
        ServerPlayer p = server.getPlayerList().getPlayer(actor);
        actor = null;
        started = false;
        observation = null;
        if (p != null) {
            BossChallengeManager.logout(p);
            BossChallengeManager.advanceFrame(server);
            BossChallengeManager.recover(p);
            BossChallengeManager.advanceFrame(server);
        }
    }

    private BossFilmStage() {}
}
