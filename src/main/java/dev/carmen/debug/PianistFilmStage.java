/*
 * Films one player's Pianist boss challenge and judges whether a floor change was seen after a
 * recorded start. `prepare` resets the player, starts the challenge and parks them as an invisible
 * spectator 30 blocks up. `tick` publishes the boss's position and music time as an `Observation`,
 * and once `start` has run it watches the floor's quadrant colours for a change matching the boss
 * timeline. `start` needs a prior `tick` with the boss present, because it reads `observation`.
 * `result` stops the watch and builds a PASS/FAIL line, and `cancel` ends the challenge and clears
 * the state. All state is static, so only one actor is tracked at a time.
 */
package dev.carmen.debug;

import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.PianistBossEntity;
import dev.carmen.combat.ActionController;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PianistFilmStage {
    private static final Logger LOG = LoggerFactory.getLogger(PianistFilmStage.class);
    /**
     * Player being filmed; null means no session, and both `tick` and `cancel` then return at
     * once.
     */
    private static UUID actor;
    private static boolean started;
    private static double startSeconds;
    private static int lastMask;
    private static int floorChanges;
    private static boolean completeWarning;
    /**
     * Volatile so a read through `observation()` on any thread sees the latest snapshot written by
     * `tick`.
     */
    private static volatile Observation observation;

    private PianistFilmStage() {
    }

    /**
     * `origin` is the boss's position and `aim` the centre of its bounding box.
     */
    public record Observation(UUID target, Vec3 origin, Vec3 aim, double musicSeconds) {
    }

    public static Observation observation() {
        return observation;
    }

    /**
     * Any running challenge for the player is ended first, before inventory and effects are
     * cleared. The cleared hands are later required by `result`. `startSeconds` and `lastMask` are
     * not reset here; `start` sets them.
     */
    public static void prepare(ServerPlayer player) {
        var server = player.level().getServer();
        if (!FilmStage.allowed(server)) throw new IllegalStateException("Isolated film save required");
        if (BossChallengeManager.session(player.getUUID()) != null) {
            BossChallengeManager.logout(player);
            BossChallengeManager.advanceFrame(server);
        }
        ActionController.cancel(player);
        player.setGameMode(GameType.CREATIVE);
        player.getInventory().clearContent();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        actor = player.getUUID();
        observation = null;
        started = false;
        floorChanges = 0;
        completeWarning = false;
        if (!BossChallengeManager.start(player, BossChallengeKind.PIANIST)) {
            throw new IllegalStateException("Cannot enter Pianist challenge");
        }
        player.setGameMode(GameType.SPECTATOR);
        player.setInvisible(true);
        // Raises the player 30 blocks with yaw and pitch set to zero.
        player.connection.teleport(player.getX(), player.getY() + 30.0, player.getZ(), 0, 0);
    }

    public static void tick(MinecraftServer server) {
        if (actor == null || !FilmStage.allowed(server)) return;
        if (!(BossChallengeManager.actor(actor) instanceof PianistBossEntity boss)) return;
        var player = server.getPlayerList().getPlayer(actor);
        if (player == null) return;
        var seconds = BossChallengeManager.pianistSeconds(actor);
        observation = new Observation(boss.getUUID(), boss.position(), boss.getBoundingBox().getCenter(), seconds);
        // `observation` is refreshed before this return so `start` has a boss position to read.
        if (!started) return;
        var mask = floorMask(player, boss.position());
        if (mask != lastMask) {
            var timeline = BossChallengeManager.pianistTimeline(actor);
            for (var change : timeline.floorChanges()) {
                // A change counts only if its warning began at or after `startSeconds`, its
                // scheduled time has passed, it is under 0.3 s old, and the new mask equals its
                // white layout. Example: start at 10 s and a change warned at 12 s and due at 14
                // s; a matching mask seen at 14.1 s counts, while one first seen at 14.4 s does
                // not.
                if (change.warningSeconds() >= startSeconds && change.seconds() <= seconds
                        && seconds - change.seconds() < 0.3 && mask == change.layout().whiteMask()) {
                    completeWarning = true;
                    floorChanges++;
                    LOG.info("PM_FILM_PIANIST_FLOOR musicSeconds={} from={} to={} changedQuadrants={} warningSeconds={}",
                            seconds, lastMask, mask, Integer.bitCount(lastMask ^ mask), change.warningSeconds());
                }
            }
            // Updated whether or not a change matched, so the same mask is not evaluated again on
            // later ticks.
            lastMask = mask;
        }
    }

    // One bit per quadrant, set where the floor six blocks out from the center is white concrete.
    private static int floorMask(ServerPlayer player, Vec3 center) {
        var mask = 0;
        // Bit 0 samples (-6, -6), bit 1 (+6, -6), bit 2 (-6, +6) and bit 3 (+6, +6) as x, z
        // offsets. White only at bits 1 and 2 gives a mask of 6. Any sampled block that is neither
        // white nor black concrete throws.
        for (var quadrant = 0; quadrant < 4; quadrant++) {
            var x = (quadrant & 1) == 0 ? -6 : 6;
            var z = (quadrant & 2) == 0 ? -6 : 6;
            var block = player.level().getBlockState(BlockPos.containing(center.x + x, center.y - 1.0, center.z + z));
            if (block.is(Blocks.WHITE_CONCRETE)) mask |= 1 << quadrant;
            else if (!block.is(Blocks.BLACK_CONCRETE)) {
                throw new IllegalStateException("Missing Pianist floor");
            }
        }
        return mask;
    }

    public static void start(ServerPlayer player) {
        if (!FilmStage.allowed(player.level().getServer()) || observation == null)
            throw new IllegalStateException("Pianist not ready");
        // The baseline mask is read around the last observed boss position, not the live one.
        startSeconds = BossChallengeManager.pianistSeconds(actor);
        lastMask = floorMask(player, observation.origin());
        started = true;
        LOG.info("PM_FILM_PIANIST_START musicSeconds={} floorMask={}", startSeconds, lastMask);
    }

    public static String result(ServerPlayer player) {
        // Clearing `started` stops `tick` from counting further changes.
        started = false;
        // PASS needs at least one matched floor change, a spectator player and both hands empty.
        var ok = completeWarning && floorChanges >= 1 && player.isSpectator()
                && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
        return (ok ? "PASS" : "FAIL") + " floorChanges=" + floorChanges
                + " fullOrbDescent=" + completeWarning + " musicStart=" + startSeconds
                + " musicEnd=" + BossChallengeManager.pianistSeconds(actor)
                + " spectator=" + player.isSpectator()
                + " emptyHands=" + (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
    }

    /**
     * Static state is cleared even if the player is offline; the challenge teardown and the
     * visibility and game mode restore run only when the player is found.
     */
    public static void cancel(MinecraftServer server) {
        if (actor == null || !FilmStage.allowed(server)) return;
        var player = server.getPlayerList().getPlayer(actor);
        started = false;
        actor = null;
        observation = null;
        if (player != null) {
            BossChallengeManager.logout(player);
            BossChallengeManager.advanceFrame(server);
            player.setInvisible(false);
            player.setGameMode(GameType.CREATIVE);
        }
    }
}
