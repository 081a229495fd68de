/*
 * Holds the server-side state of one timed Sweeper hunt: the hunting player, a session token, the
 * arena level and its center, the Sweepers it spawned, and a boss bar used as the countdown. After
 * construction, start records the origin and start tick, shows the bar and turns ambience on. Each
 * later tick call runs the intro countdown, then combat with replenishment, then a loot phase once
 * the time runs out. The phase queries compare the stored start tick against SweeperHuntRules.
 * pauseForExit and close stop the hunt, and close also removes every tracked Sweeper.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.SweeperArenaLayout;
import dev.carmen.core.boss.SweeperHuntRules;
import dev.carmen.entity.SweeperEntity;
import dev.carmen.network.SweeperAmbienceNetwork;
import dev.carmen.registry.ModSweeperEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/** Authoritative mutable state for one midnight Sweeper hunt. */
public final class SweeperHuntBattle {
    private final ServerPlayer player;
    private final UUID token;
    private final ServerLevel arena;
    private final BossArenaLayout.Center center;
    private final List<SweeperEntity> sweepers = new ArrayList<>();
    /**
     * Created with the preparing title and an argument of 5, but no player sees it until start
     * adds the hunter.
     */
    private final ServerBossEvent timer = new ServerBossEvent(UUID.randomUUID(),
        Component.translatable("bar.carmen.midnight_cleanup_preparing", 5),
        BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
    private Vec3 spawnOrigin;
    /**
     * A value of -1 means not started: every phase query is false and remainingTicks reports the
     * full duration until start stores a real tick.
     */
    private long started = -1L;
    /**
     * Only pauseForExit sets this, and nothing here clears it, so a paused hunt never ticks again;
     * finished ignores it.
     */
    private boolean paused;
    /**
     * Lets pauseForExit send the ambience-off message at most once, and only after start sent the
     * ambience-on message.
     */
    private boolean ambienceStarted;
    /**
     * Makes the switch into the loot phase run once, even though every later tick also sees zero
     * remaining ticks.
     */
    private boolean lootStarted;

    SweeperHuntBattle(ServerPlayer player, UUID token, ServerLevel arena,
                      BossArenaLayout.Center center) {
        this.player = player;
        this.token = token;
        this.arena = arena;
        this.center = center;
    }

    public BossArenaLayout.Center center() { return center; }

    public Vec3 spawnOrigin() { return spawnOrigin; }

    /**
     * Returns an unmodifiable copy, so callers cannot change the tracked list.
     */
    public List<SweeperEntity> sweepers() { return List.copyOf(sweepers); }

    public int remainingTicks(long tick) {
        return started < 0L ? SweeperHuntRules.DURATION_TICKS
            : SweeperHuntRules.remainingTicks(started, tick);
    }

    public boolean active(long tick) {
        return started >= 0L && !paused && SweeperHuntRules.combat(started, tick);
    }

    public boolean collecting(long tick) {
        return started >= 0L && !paused && SweeperHuntRules.collecting(started, tick);
    }

    public boolean finished(long tick) {
        return started >= 0L && SweeperHuntRules.finished(started, tick);
    }

    /**
     * Needs both the matching session token and membership in this battle's list, so a Sweeper
     * already dropped from the list is no longer owned.
     */
    public boolean owns(Entity entity) {
        return entity instanceof SweeperEntity sweeper && token.equals(sweeper.sessionId())
            && sweepers.contains(sweeper);
    }

    /**
     * spawn places Sweepers around the position stored here, which is why tick does nothing while
     * started is still -1.
     */
    void start(long tick) {
        spawnOrigin = player.position();
        started = tick;
        timer.addPlayer(player);
        SweeperAmbienceNetwork.send(player, token, true);
        ambienceStarted = true;
    }

    void tick(long tick) {
        if (paused || started < 0L) return;
        // During the intro the title shows whole seconds left, rounded up: 21 ticks left gives (21
        // + 19) / 20 = 2, and 20 left gives 1.
        if (tick - started < SweeperHuntRules.INTRO_TICKS) {
            timer.setName(Component.translatable("bar.carmen.midnight_cleanup_preparing",
                (SweeperHuntRules.INTRO_TICKS - (tick - started) + 19L) / 20L));
            return;
        }

        if (remainingTicks(tick) == 0) {
            if (!lootStarted) {
                lootStarted = true;
                // On the first loot tick every Sweeper is discarded and forgotten at once, and the
                // ambience fades over the loot window.
                sweepers.forEach(Entity::discard);
                sweepers.clear();
                SweeperAmbienceNetwork.fade(player, token, SweeperHuntRules.LOOT_TICKS);
            }
            int left = SweeperHuntRules.lootRemaining(started, tick);
            timer.setName(Component.translatable("bar.carmen.midnight_cleanup_loot",
                (left + 19) / 20));
            // The bar is full at 200 ticks left, for example 100 left gives 0.5.
            timer.setProgress(left / 200.0F);
            return;
        }

        int remaining = remainingTicks(tick);
        // The bar is full at 2400 ticks left, for example 1200 left gives 0.5.
        timer.setProgress(remaining / 2400.0F);
        timer.setName(Component.translatable("bar.carmen.midnight_cleanup", (remaining + 19) / 20));
        replenish();
    }

    /**
     * First drops removed entities from the list. Then it discards any living Sweeper below y 62
     * or outside the arena footprint measured from the center. A discarded entity no longer counts
     * as alive, so the count below leaves it out and the next call prunes it.
     */
    private void replenish() {
        sweepers.removeIf(Entity::isRemoved);
        for (SweeperEntity sweeper : sweepers) {
            if (sweeper.isAlive() && (sweeper.getY() < 62.0
                || !SweeperArenaLayout.contains(sweeper.getX() - center.x(), sweeper.getZ() - center.z()))) {
                sweeper.discard();
            }
        }
        int alive = (int) sweepers.stream().filter(Entity::isAlive).count();
        // The loop has an empty body and stops at the first failed spawn, so a crowded arena costs
        // at most one failed search per tick.
        for (int i = alive; i < SweeperHuntRules.POPULATION
            && spawn(); i++) {}
    }

    /**
     * Makes up to 128 random tries on a ring around the origin. A spot is rejected if it is within
     * 4 blocks of the player (squared distance 16), collides with blocks, overlaps a living
     * tracked Sweeper, or has no solid block underfoot. If every try fails, the unused entity is
     * discarded and false is returned. A failed create or a refused add throws instead.
     */
    private boolean spawn() {
        SweeperEntity sweeper = ModSweeperEntities.SWEEPER.get().create(arena, EntitySpawnReason.EVENT);
        if (sweeper == null) throw new IllegalStateException("Could not create Sweeper");
        sweeper.bindChallenge(token, player);
        for (int attempt = 0; attempt < 128; attempt++) {
            double angle = arena.getRandom().nextDouble() * Math.PI * 2.0;
            // Spawn on a ring 8 to 16 blocks around the hunt origin.
            double distance = 8.0 + arena.getRandom().nextDouble() * 8.0;
            double x = spawnOrigin.x + Math.cos(angle) * distance;
            double z = spawnOrigin.z + Math.sin(angle) * distance;
            // Every candidate uses the origin's height, so Sweepers appear only at the level where
            // the hunter stood at start.
            sweeper.snapTo(x, spawnOrigin.y, z, 0.0F, 0.0F);
            if (sweeper.distanceToSqr(player) < 16.0 || !arena.noCollision(sweeper)
                || sweepers.stream().anyMatch(other -> other.isAlive()
                && other.getBoundingBox().intersects(sweeper.getBoundingBox()))
                || !arena.getBlockState(BlockPos.containing(x, sweeper.getY() - 1.0, z)).isSolid()) {
                continue;
            }
            if (!arena.addFreshEntity(sweeper)) {
                throw new IllegalStateException("Sweeper spawn was refused");
            }
            sweepers.add(sweeper);
            return true;
        }
        sweeper.discard();
        return false;
    }

    /**
     * Hides the bar from everyone, tells each tracked Sweeper to pause, and sends the ambience-off
     * message only if ambience was on.
     */
    void pauseForExit() {
        paused = true;
        timer.removeAllPlayers();
        sweepers.forEach(SweeperEntity::pauseForExit);
        if (ambienceStarted) {
            ambienceStarted = false;
            SweeperAmbienceNetwork.send(player, token, false);
        }
    }

    /**
     * Runs the pause steps first, then discards and forgets every Sweeper, so the list is empty
     * afterward.
     */
    void close() {
        pauseForExit();
        sweepers.forEach(Entity::discard);
        sweepers.clear();
    }
}
