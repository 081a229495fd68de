/*
 * Runs a scripted server-side test scene in which one player fights a Red Mist boss with Into the
 * Fray and mimicry combos, records timings and distances, then grades the run. prepare resets
 * every static field, grants skill permits and starts the challenge. Each server tick then pins
 * the boss, waits for its transformation to settle, and places the player 15 blocks in front of
 * it. Once start is called, tick and damage record phases, targets, hits and ranges. result checks
 * them against fixed bounds, and cancel tears the scene down. All state is static and tied to one
 * actor UUID.
 */
package dev.carmen.debug;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.PlantedMimicryEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RedMistFrayFilmStage {
    /**
     * One entry per planted weapon and then the boss, pairing the entity's network id with its
     * current bounding box.
     */
    public record Target(int id, AABB bounds) {}
    /**
     * Rebuilt on every tick. currentTarget is the first selected fray target, or -1 when none are
     * selected. comboHits is the count of distinct combo stage indices that landed.
     */
    public record Observation(
            UUID target, AABB bounds, String motion, List<Target> order,
            List<Integer> selected, int frayPhase, int currentTarget,
            boolean countered, int comboHits
    ) {}

    private static final Logger LOG = LoggerFactory.getLogger(RedMistFrayFilmStage.class);
    /**
     * UUID of the player running the scene. When it is null, tick and cancel return at once, and
     * owns is false, so spawn, placement and damage ignore every boss.
     */
    private static UUID actor;
    /**
     * initialized is set on the first tick, when the boss is pinned. prepared is set once the
     * player is placed in front of the boss. started is true from start until result or cancel.
     */
    private static boolean initialized, prepared, started, retreatInterrupted, stoppedAtReach;
    /**
     * Game-tick timestamps. A value of -1 means the event has not been seen yet, so each is
     * recorded only once.
     */
    private static long settledAt, openingAt, selectAt, launchAt;
    private static long kneelAt, freeAt, comboAt;
    /**
     * drift is the largest horizontal distance the player moves from origin before the fray
     * launches. retreatStart and retreatEnd are the player-to-boss distances at the first and
     * latest combo ticks.
     */
    private static double distance, front, drift, retreatStart, retreatEnd, stoppedRange, finalRange;
    private static Vec3 origin;
    private static int frayHits;
    private static final List<Integer> selected = new ArrayList<>();
    private static final Set<Integer> comboHits = new HashSet<>();
    /**
     * Keyed by weapon kind ordinal. Because it is a TreeMap, iteration runs in ordinal order,
     * which fixes the order of both the observed targets and the expected list in result.
     */
    private static final Map<Integer, PlantedMimicryEntity> weapons = new TreeMap<>();
    private static volatile RedMistFrayFilmStage.Observation observation;
    private static volatile boolean backwards;

    private RedMistFrayFilmStage() {}

    public static RedMistFrayFilmStage.Observation observation() {
        return observation;
    }

    public static void backwards(boolean value) {
        backwards = value;
    }

    public static void reachStop() {
        stoppedAtReach = true;
    }

    public static boolean owns(RedMistBossEntity boss) {
        // Requires a live scene, a boss owned by the actor, and a film-enabled server.
        return actor != null && actor.equals(boss.ownerId()) && FilmStage.allowed(boss.level().getServer());
    }

    /**
     * Cancels any earlier scene before recovering and re-preparing the player. Every flag is reset
     * before BossChallengeManager.start, so a boss that joins the level during start sees started
     * false and has its AI switched off by spawn. Throws if the server is not a film save or the
     * challenge cannot be entered.
     */
    public static void prepare(ServerPlayer player) {
        var server = player.level().getServer();
        if (!FilmStage.allowed(server)) throw new IllegalStateException("Isolated film save required");
        cancel(server);
        BossChallengeManager.recover(player);
        BossChallengeManager.advanceFrame(server);
        FilmStage.prepare(player);
        var permits = new LinkedHashMap<String, Map<String, Long>>();
        for (var id : java.util.List.of(
                "basic_physical_enhancement", "basic_agility_enhancement", "perception_enhancement",
                "kali", "into_the_fray", "red_mist", "gebura")) {
            // Each permit is granted with an empty detail map.
            permits.put("carmen:" + id, Map.of());
        }
        PlayerDataManager.commit(player, new CallOfCarmenPlayerData(
                1, Map.of(), "carmen:fixer", Map.of("carmen:fixer", "kali"), permits, true, true
        ));
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        actor = player.getUUID();
        started = false;
        prepared = false;
        initialized = false;
        backwards = false;
        retreatInterrupted = false;
        stoppedAtReach = false;
        openingAt = launchAt = kneelAt = freeAt = comboAt = selectAt = settledAt = -1L;
        retreatEnd = retreatStart = drift = front = distance = 0.0;
        // Set to -1 so that stoppedRange is captured only once, on the first combo tick after
        // reachStop.
        finalRange = stoppedRange = -1.0;
        frayHits = 0;
        selected.clear();
        comboHits.clear();
        weapons.clear();
        observation = null;
        if (!BossChallengeManager.start(player)) {
            throw new IllegalStateException("Cannot enter Red Mist challenge");
        }
    }

    public static void spawn(EntityJoinLevelEvent event) {
        // Until start runs, the actor's boss joins the level frozen so the scripted placement can
        // happen.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof RedMistBossEntity boss && owns(boss) && !started) {
            boss.setNoAi(true);
        }
    }

    /**
     * Offsets are relative to the boss, so ordinal 1 lands 27 blocks along x and 12 along z from
     * it. Returns null outside a started scene and throws for an ordinal above 2.
     */
    public static Vec3 placement(RedMistBossEntity boss, int ordinal) {
        if (!owns(boss) || !started) return null;
        var origin = boss.position();
        return origin.add(switch (ordinal) {
            case 0 -> new Vec3(-19.0, 0.0, 14.0);
            case 1 -> new Vec3(27.0, 0.0, 12.0);
            case 2 -> new Vec3(13.0, 0.0, 17.0);
            default -> throw new IllegalArgumentException("Unknown opening weapon");
        });
    }

    /**
     * front is the dot product of the boss's yaw-only facing and the unit vector from boss to
     * player. With yaw 180 the facing is (0,0,-1), and the player, placed at z minus 15, gives
     * (0,0,-1) as well, so front is 1 and distance is 15.
     */
    public static void start(ServerPlayer player) {
        var boss = BossChallengeManager.boss(actor);
        if (!prepared || boss == null || !player.getUUID().equals(actor)) {
            throw new IllegalStateException("Fray shot not ready");
        }
        origin = player.position();
        distance = boss.position().subtract(origin).horizontalDistance();
        front = Vec3.directionFromRotation(0.0F, boss.getYRot())
                .dot(origin.subtract(boss.position()).normalize());
        started = true;
        boss.setHealth(400.0F);
        boss.setNoAi(false);
        LOG.info("PM_FILM_FRAY_START distance={} front={}", distance, front);
    }

    public static void tick(MinecraftServer server) {
        if (actor == null || !FilmStage.allowed(server)) return;
        var player = server.getPlayerList().getPlayer(actor);
        var boss = BossChallengeManager.boss(actor);
        if (player == null || boss == null) return;
        // tick only advances the scene while the actor and their boss both exist.
        long tick = player.level().getGameTime();
        // First tick: freeze the boss, move the player 35 blocks toward negative z, advance the
        // battle, and remember when the current action ends.
        if (!initialized) {
            boss.setNoAi(true);
            player.connection.teleport(boss.getX(), boss.getY(), boss.getZ() - 35.0, 0.0F, 0.0F);
            boss.setHealth(800.0F);
            boss.advanceBattle(tick);
            initialized = true;
            settledAt = boss.actionEndsAt();
            return;
        }
        // If the boss is still transforming past settledAt, it is pushed on to the next stage.
        // Positioning waits until more than 22 ticks after settledAt; for example, settledAt 100
        // means placement happens on tick 123.
        if (!prepared) {
            if (boss.motion() == RedMistBossEntity.Motion.TRANSFORMING && tick >= settledAt) {
                boss.advanceBattle(tick);
            }
            if (tick <= settledAt + 22L) return;
            boss.getNavigation().stop();
            boss.setDeltaMovement(Vec3.ZERO);
            boss.setHealth(401.0F);
            player.connection.teleport(boss.getX(), boss.getY(), boss.getZ() - 15.0, 0.0F, 0.0F);
            boss.setYRot(180.0F);
            boss.setYBodyRot(180.0F);
            boss.setYHeadRot(180.0F);
            prepared = true;
        }
        var fray = IntoTheFray.snapshot(player, tick);
        if (started) {
            if (openingAt < 0L && boss.motion() == RedMistBossEntity.Motion.PREPARING) openingAt = boss.actionStartedAt();
            // drift is sampled only before the launch and while the fray phase is below 2.
            if (launchAt < 0L && fray.phase() < 2) drift = Math.max(drift, player.position().subtract(origin).horizontalDistance());
            // The entity scan stops once all three weapons are known. A weapon of the same kind
            // replaces the earlier entry instead of adding to the count.
            if (weapons.size() < 3) {
                for (var entity : player.level().getAllEntities()) {
                    if (entity instanceof PlantedMimicryEntity weapon && boss.getUUID().equals(weapon.bossId())) {
                        weapons.put(weapon.kind().ordinal(), weapon);
                    }
                }
            }
            if (fray.phase() == 1 && selectAt < 0L) selectAt = tick;
            // The stored selection only grows, replaced whenever the fray reports more targets
            // than stored, and it is frozen after the launch.
            if (fray.targets().size() > selected.size() && launchAt < 0L) {
                selected.clear();
                selected.addAll(fray.targets());
                LOG.info("PM_FILM_FRAY_SELECTION tick={} elapsed={} targets={}", tick, tick - selectAt, selected);
            }
            if (fray.phase() > 1 && launchAt < 0L) {
                launchAt = tick;
                LOG.info("PM_FILM_FRAY_LAUNCH ticks={}", tick - selectAt);
            }
            if (boss.motion() == RedMistBossEntity.Motion.KNEELING && kneelAt < 0L) {
                kneelAt = tick;
                LOG.info("PM_FILM_FRAY_KNEEL tick={} duration={}", tick, boss.actionEndsAt() - boss.actionStartedAt());
            }
            var action = ActionController.snapshot(player);
            // freeAt is the first tick after the kneel on which neither Into the Fray nor any
            // action is running on the player.
            if (kneelAt >= 0L && !IntoTheFray.active(player) && action == null && freeAt < 0L) freeAt = tick;
            if (action != null && action.action().equals("carmen:mimicry_combo")) {
                if (comboAt < 0L) {
                    comboAt = tick;
                    retreatStart = player.position().distanceTo(boss.position());
                }
                // The flag sticks once set: any combo tick taken with neither backwards nor
                // reachStop in effect marks the retreat as interrupted.
                retreatInterrupted |= !backwards && !stoppedAtReach;
                retreatEnd = player.position().distanceTo(boss.position());
                var bounds = boss.getBoundingBox();
                // Horizontal distance from the player to the nearest point of the boss's bounding box
                finalRange = Math.hypot(
                        Math.clamp(player.getX(), bounds.minX, bounds.maxX) - player.getX(),
                        Math.clamp(player.getZ(), bounds.minZ, bounds.maxZ) - player.getZ()
                );
                if (stoppedAtReach && stoppedRange < 0.0) stoppedRange = finalRange;
            }
        }
        // The list is rebuilt each tick, weapons in ordinal order followed by the boss, and is
        // published even before start.
        var ordered = new ArrayList<RedMistFrayFilmStage.Target>();
        weapons.values().forEach(weapon -> ordered.add(new RedMistFrayFilmStage.Target(weapon.getId(), weapon.getBoundingBox())));
        ordered.add(new RedMistFrayFilmStage.Target(boss.getId(), boss.getBoundingBox()));
        observation = new RedMistFrayFilmStage.Observation(
                boss.getUUID(), boss.getBoundingBox(), boss.motion().name(), List.copyOf(ordered),
                fray.targets(), fray.phase(), fray.targets().isEmpty() ? -1 : fray.targets().getFirst(),
                boss.openingPreparation() != null && boss.openingPreparation().countered(), comboHits.size()
        );
    }

    public static void damage(LivingDamageEvent.Post event) {
        // Only positive health damage dealt by the actor to their own boss during a started scene
        // is counted.
        if (!started || !(event.getEntity() instanceof RedMistBossEntity boss)
                || !owns(boss) || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !player.getUUID().equals(actor) || event.getHealthDamage() <= 0.0F) return;
        var action = ActionController.snapshot(player);
        if (action == null) return;
        if (action.action().equals("carmen:fray_vertical")) frayHits++;
        if (action.action().equals("carmen:mimicry_combo")) {
            // The stage is entryStage plus the last index whose start tick has been reached. With
            // entryStage 0, starts [10,20,30] and game time 25, hits is 1. If no start has been
            // reached, it stays at entryStage.
            int hits = action.entryStage();
            for (int j = 0; j < action.starts().size(); j++) {
                if (action.starts().get(j) <= player.level().getGameTime()) hits = action.entryStage() + j;
            }
            comboHits.add(hits);
        }
        LOG.info("PM_FILM_FRAY_HIT action={} damage={} health={} comboHits={} backwards={}",
                action.action(), event.getHealthDamage(), boss.getHealth(), comboHits, backwards);
    }

    public static String result(ServerPlayer player) {
        var boss = BossChallengeManager.boss(actor);
        var expected = new ArrayList<Integer>();
        weapons.values().forEach(weapon -> expected.add(weapon.getId()));
        if (boss != null) expected.add(boss.getId());
        // Every bound must hold: distance within 0.01 of 15, selection lasting 50 to 60 ticks,
        // exactly one fray hit, a countered opening, and a kneel within 160 ticks of the opening.
        // The boss's current action must also span exactly 140 ticks, combo stages must be exactly
        // 0, 1 and 2, and the follow-up must begin at most 4 ticks after being freed. The retreat
        // must gain more than one block and end between 3.5 and 4.0 blocks from the boss box.
        boolean pass = Math.abs(distance - 15.0) < 0.01 && front > 0.999 && drift < 0.05
                && openingAt >= 0 && weapons.size() == 3 && selected.equals(expected)
                && launchAt - selectAt <= 60L && launchAt - selectAt >= 50L
                && weapons.values().stream().noneMatch(LivingEntity::isAlive)
                && frayHits == 1 && boss != null && boss.openingPreparation() != null
                && boss.openingPreparation().countered()
                && kneelAt - openingAt < 160L && boss.actionEndsAt() - boss.actionStartedAt() == 140L
                && comboHits.equals(Set.of(0, 1, 2))
                && freeAt >= 0 && comboAt - freeAt <= 4L && !retreatInterrupted
                && retreatEnd - retreatStart > 1.0 && stoppedAtReach
                && finalRange >= 3.5 && finalRange < 4.0;
        // Whatever the outcome, the boss is frozen and recording stops, because tick skips the
        // started branch once started is false.
        if (boss != null) boss.setNoAi(true);
        started = false;
        return (pass ? "PASS" : "FAIL") + " distance=" + distance + " front=" + front
                + " drift=" + drift + " selected=" + selected + " expected=" + expected
                + " selectionTicks=" + (launchAt - selectAt) + " frayHits=" + frayHits
                + " kneelAfter=" + (kneelAt - openingAt) + " comboHits=" + comboHits
                + " followupDelay=" + (comboAt - freeAt) + " retreat=" + (retreatEnd - retreatStart)
                + " retreatInterrupted=" + retreatInterrupted
                + " stoppedRange=" + stoppedRange + " finalRange=" + finalRange;
    }

    public static void cancel(MinecraftServer server) {
        if (actor == null || !FilmStage.allowed(server)) return;
        var player = server.getPlayerList().getPlayer(actor);
        // actor is cleared before the teardown calls, so tick, spawn and damage stop treating the
        // boss as part of the scene. The other fields are left for the next prepare to reset.
        actor = null;
        started = false;
        backwards = false;
        observation = null;
        // Player-side teardown runs only if the actor is still online. Each challenge step is
        // followed by a frame advance.
        if (player != null) {
            IntoTheFray.cancel(player);
            BossChallengeManager.logout(player);
            BossChallengeManager.advanceFrame(server);
            BossChallengeManager.recover(player);
            BossChallengeManager.advanceFrame(server);
        }
    }
}
