/*
 * Runs one player's timed rat hunt in an arena. start begins the countdown and shows the timer
 * bar; while active, tick updates the bar and tops the rat population back up; pauseForExit stops
 * it and close also removes the rats. Each rat is bound to the session token, and owns requires
 * both that token and membership in this battle's list.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RatHuntRules;
import dev.carmen.entity.RatEntity;
import dev.carmen.registry.ModRatEntities;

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

public final class RatHuntBattle {
  private final ServerPlayer player;
  private final UUID token;
  private final ServerLevel arena;
  private final BossArenaLayout.Center center;
  /**
   * Rats spawned by this battle; removed ones are pruned at the start of replenish.
   */
  private final List<RatEntity> rats = new ArrayList<>();
  /**
   * Starts labelled 60 seconds, and tick rewrites the label with the seconds left.
   */
  private final ServerBossEvent timer =
      new ServerBossEvent(
          UUID.randomUUID(),
          Component.translatable(
              "bar.carmen.rat_hunt",
              60),
          BossEvent.BossBarColor.YELLOW,
          BossEvent.BossBarOverlay.PROGRESS);
  /**
   * A value of -1 means not started, and remainingTicks then reports the full duration.
   */
  private long started = -1;
  private boolean paused;

  RatHuntBattle(
      ServerPlayer player,
      UUID token,
      ServerLevel arena,
      BossArenaLayout.Center center) {
    this.player = player;
    this.token = token;
    this.arena = arena;
    this.center = center;
  }

  public BossArenaLayout.Center center() {
    return center;
  }

  public List<RatEntity> rats() {
    // Returns a copy, so callers cannot change the battle's list.
    return List.copyOf(rats);
  }

  public int remainingTicks(long tick) {
    return started < 0 ? RatHuntRules.DURATION_TICKS : RatHuntRules.remainingTicks(started, tick);
  }

  public boolean active(long tick) {
    // Requires a start, no pause and time remaining, and tick does nothing unless all three hold.
    return started >= 0 && !paused && remainingTicks(tick) > 0;
  }

  public boolean owns(Entity entity) {
    return entity instanceof RatEntity rat && token.equals(rat.sessionId()) && rats.contains(rat);
  }

  void start(long tick) {
    started = tick;
    timer.addPlayer(player);
    replenish();
  }

  void tick(long tick) {
    if (!active(tick)) {
      return;
    }
    int remaining = remainingTicks(tick);
    // For example, 600 remaining ticks give progress 600 / 1200 = 0.5.
    timer.setProgress(remaining / 1200.0F);
    // Rounds up to whole seconds: 1 tick shows 1, 20 ticks show 1, and 21 ticks show 2.
    timer.setName(
        Component.translatable(
            "bar.carmen.rat_hunt",
            (remaining + 19) / 20));
    replenish();
  }

  private void replenish() {
    rats.removeIf(Entity::isRemoved);
    for (RatEntity rat : rats) {
      // Rats below y 60, or more than 108 blocks on x or 84 on z from the centre, are discarded.
      // They then count as not alive, so the loop below replaces them in the same pass.
      if (rat.isAlive() && (rat.getY() < 60.0
          || Math.abs(rat.getX() - center.x()) > 108.0
          || Math.abs(rat.getZ() - center.z()) > 84.0)) {
        rat.discard();
      }
    }
    int alive = (int) rats.stream().filter(Entity::isAlive).count();
    // Spawns only the shortfall up to RatHuntRules.POPULATION.
    for (int i = alive; i < RatHuntRules.POPULATION; i++) {
      spawn();
    }
  }

  private void spawn() {
    RatHuntRules.Variant variant =
        RatHuntRules.variant(arena.getRandom().nextInt(RatHuntRules.Variant.values().length));
    RatEntity rat =
        ModRatEntities.type(variant).create(arena, EntitySpawnReason.EVENT);
    if (rat == null) {
      throw new IllegalStateException("Could not create rat");
    }
    rat.bindChallenge(token, player);
    // Makes up to 128 tries at a spot 8 to 16 blocks from the player at height 65, clamped to
    // within 98 blocks of the centre on x and 16 on z. A spot is rejected if it is within 4 blocks
    // of the player (squared distance 16), collides, overlaps a live rat, or has no solid block
    // underneath.
    for (int attempt = 0; attempt < 128; attempt++) {
      double angle = arena.getRandom().nextDouble() * Math.PI * 2.0;
      double distance = 8.0 + arena.getRandom().nextDouble() * 8.0;
      double x = center.x() + Math.clamp(player.getX() - center.x() + Math.cos(angle) * distance,
          -98.0, 98.0);
      double z = center.z()
          + Math.clamp(player.getZ() - center.z() + Math.sin(angle) * distance,
              -16.0, 16.0);
      rat.snapTo(x, 65.0, z, 0.0F, 0.0F);
      if (rat.distanceToSqr(player) < 16.0 || !arena.noCollision(rat)
          || rats.stream().anyMatch(other -> other.isAlive() && other.getBoundingBox().intersects(rat.getBoundingBox()))) {
        continue;
      }
      if (!arena.getBlockState(BlockPos.containing(x, rat.getY() - 1.0, z)).isSolid()) {
        continue;
      }
      if (!arena.addFreshEntity(rat)) {
        throw new IllegalStateException("Rat spawn was refused");
      }
      rats.add(rat);
      return;
    }
    // Throws once every attempt fails, so a hunt never runs short without an error.
    throw new IllegalStateException("No safe rat spawn on the library bridge");
  }

  /**
   * Hides the timer and pauses each rat but keeps the list; close then discards and clears it.
   */
  void pauseForExit() {
    paused = true;
    timer.removeAllPlayers();
    rats.forEach(RatEntity::pauseForExit);
  }

  void close() {
    pauseForExit();
    rats.forEach(Entity::discard);
    rats.clear();
  }
}
