/*
 * Manages, for each Red Mist boss, the planted and flying mimicry weapons of its opening in a
 * static map keyed by boss UUID, from spawn until cleanup. spawn places one planted weapon per
 * PlantedWeapon kind. launch turns the planted weapon matching a stroke into a flying one aimed at
 * the owner, and frayHitsWeapon breaks a planted one during preparation. beginFrayBossHit unlocks
 * the opening break, and finishFrayBossHit makes the boss kneel. cleanup discards every tracked
 * weapon and drops the entry, and spawn calls it first so respawning leaves no duplicates.
 */
package dev.carmen.boss;

import com.mojang.logging.LogUtils;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.debug.RedMistFrayFilmStage;
import dev.carmen.registry.ModBossEntities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class RedMistOpeningWeapons {
  private static final Map<UUID, Entities> ACTIVE = new HashMap<>();

  /**
   * The level is kept so stored ids can be resolved later; planted weapons are keyed by kind, and
   * flying ones are a set of ids.
   */
  private record Entities(
      ServerLevel level,
      EnumMap<RedMistBossRules.PlantedWeapon, UUID> planted,
      HashSet<UUID> flying) {}

  public static boolean spawn(RedMistBossEntity boss) {
    cleanup(boss);
    if (!(boss.level() instanceof ServerLevel level) || boss.ownerId() == null) {
      return false;
    }
    Entities entities = new Entities(
        level, new EnumMap<>(RedMistBossRules.PlantedWeapon.class), new HashSet<>());
    // The entry is registered before placement, so cleanup after any failure also discards weapons
    // already spawned.
    ACTIVE.put(boss.getUUID(), entities);
    ArrayList<Vec3> positions = new ArrayList<>();
    for (RedMistBossRules.PlantedWeapon kind : RedMistBossRules.PlantedWeapon.values()) {
      Vec3 filmPosition = RedMistFrayFilmStage.placement(boss, kind.ordinal());
      // A film stage placement takes precedence over the ground search, and such weapons face yaw
      // 180 instead of a random yaw.
      Vec3 position = filmPosition != null
          ? filmPosition
          : groundPosition(boss, level, positions, kind.ordinal());
      // Any single failure cleans up the whole set and returns false.
      if (position == null) {
        LogUtils.getLogger().error(
            "Cannot place Red Mist opening weapon on arena ground: boss={}, owner={}, position={}",
            boss.getUUID(), boss.ownerId(), boss.position());
        cleanup(boss);
        return false;
      }
      PlantedMimicryEntity weapon = ModBossEntities.PLANTED_MIMICRY.get()
          .create(level, EntitySpawnReason.MOB_SUMMONED);
      if (weapon == null) {
        cleanup(boss);
        return false;
      }
      weapon.bind(boss, kind);
      weapon.setPos(position);
      weapon.setYRot(filmPosition != null ? 180.0F : boss.getRandom().nextFloat() * 360.0F);
      if (!level.addFreshEntity(weapon)) {
        weapon.discard();
        cleanup(boss);
        return false;
      }
      // Positions already accepted are passed to the ground search, keeping later weapons at least
      // 6 blocks apart.
      positions.add(position);
      entities.planted.put(kind, weapon.getUUID());
    }
    return true;
  }

  private static Vec3 groundPosition(
      RedMistBossEntity boss, ServerLevel level, List<Vec3> accepted, int index) {
    BossArenaLayout.Center center = BossArenaLayout.nearestCenter(
        boss.blockPosition().getX(), boss.blockPosition().getZ());
    for (int attempt = 0; attempt < 168; attempt++) {
      // The first 96 tries pick random points in a ring 15 to 20 blocks out. The last 72 sweep a
      // 17.5-block circle in 5° steps, offset by index × 24 steps; for example, index 1 starts at
      // 24 × 360 / 72 = 120°, so each kind starts at a different angle.
      double angle = attempt < 96
          ? boss.getRandom().nextDouble() * 2.0 * Math.PI
          : (attempt - 96 + index * 24) * Math.PI * 2.0 / 72.0;
      double distance = attempt < 96 ? 15.0 + 5.0 * boss.getRandom().nextDouble() : 17.5;
      double x = boss.getX() + Math.cos(angle) * distance;
      double z = boss.getZ() + Math.sin(angle) * distance;
      // A point must lie inside the arena layout and at least 6 blocks (squared distance 36) from
      // every accepted position.
      if (!BossArenaLayout.contains(x - center.x() - 0.5, z - center.z() - 0.5)
          || accepted.stream().anyMatch(p -> new Vec3(x - p.x, 0.0, z - p.z).lengthSqr() < 36.0)) {
        continue;
      }
      int bx = (int) Math.floor(x);
      int bz = (int) Math.floor(z);
      // The heightmap gives the first free y above the surface. There must be room above it, and
      // the block at y - 1 must have a collision shape.
      int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
      if (y <= level.getMinY() || y + 3 >= level.getMaxY()) {
        continue;
      }
      BlockPos ground = new BlockPos(bx, y - 1, bz);
      if (!level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) {
        return new Vec3(x, y, z);
      }
    }
    // Returns null only after all 168 attempts fail.
    return null;
  }

  public static void launch(
      RedMistBossEntity boss, RedMistBossRules.Stroke stroke, ServerPlayer target) {
    Entities entities = ACTIVE.get(boss.getUUID());
    if (entities == null || !target.getUUID().equals(boss.ownerId())) {
      return;
    }
    RedMistBossRules.PlantedWeapon kind =
        RedMistBossRules.PlantedWeapon.values()[stroke.ordinal()];
    // The kind is removed even if its entity is gone, so each kind launches at most once.
    UUID id = entities.planted.remove(kind);
    if (id == null
        || !(entities.level.getEntity(id) instanceof PlantedMimicryEntity planted)
        || !planted.isAlive()) {
      return;
    }
    // The flight starts 1.2 blocks above the planted weapon and aims at the centre of the target's
    // box.
    Vec3 origin = planted.position().add(0.0, 1.2, 0.0);
    planted.discard();
    FlyingMimicryEntity flying = ModBossEntities.FLYING_MIMICRY.get()
        .create(entities.level, EntitySpawnReason.MOB_SUMMONED);
    if (flying == null) {
      return;
    }
    flying.launch(boss, kind, origin, target.getBoundingBox().getCenter());
    if (entities.level.addFreshEntity(flying)) {
      // Tracking the flying weapon lets cleanup discard it too.
      entities.flying.add(flying.getUUID());
    } else {
      flying.discard();
    }
  }

  public static boolean frayHitsWeapon(
      ServerPlayer player,
      PlantedMimicryEntity weapon,
      UUID activation,
      int strike) {
    if (!BossChallengeManager.allowsInteraction(player, weapon)) {
      return false;
    }
    RedMistBossEntity boss = weapon.boss();
    RedMistBossRules.OpeningPreparation opening =
        boss == null ? null : boss.openingPreparation();
    // A fray hit counts only from the owner, in the same level, while the boss is alive and
    // preparing with an opening, and only if the opening's rules accept this activation, strike
    // and weapon kind.
    if (boss == null
        || !boss.isAlive()
        || !weapon.isAlive()
        || opening == null
        || !player.getUUID().equals(weapon.ownerId())
        || player.level() != weapon.level()
        || boss.motion() != RedMistBossEntity.Motion.PREPARING
        || !opening.frayHitsWeapon(
            player.level().getGameTime(), activation, strike, weapon.kind())) {
      return false;
    }
    Entities entities = ACTIVE.get(boss.getUUID());
    if (entities != null) {
      // Dropping the kind means a later launch for it finds nothing.
      entities.planted.remove(weapon.kind());
    }
    weapon.breakForFray();
    return true;
  }

  public static boolean beginFrayBossHit(
      ServerPlayer player, RedMistBossEntity boss, UUID activation, int strike) {
    if (!BossChallengeManager.allowsInteraction(player, boss)) {
      return false;
    }
    RedMistBossRules.OpeningPreparation opening = boss.openingPreparation();
    if (!boss.isAlive()
        || player.level() != boss.level()
        || !player.getUUID().equals(boss.ownerId())
        || boss.motion() != RedMistBossEntity.Motion.PREPARING
        || opening == null
        || opening.frayHitsBoss(player.level().getGameTime(), activation, strike) == 0) {
      return false;
    }
    boss.unlockOpeningBreak();
    return true;
  }

  public static void finishFrayBossHit(RedMistBossEntity boss) {
    if (boss.isAlive()) {
      // A dead boss does not kneel.
      boss.kneel(RedMistBossRules.BREAK_KNEEL_TICKS);
    }
  }

  public static void cleanup(RedMistBossEntity boss) {
    Entities entities = ACTIVE.remove(boss.getUUID());
    if (entities == null) {
      return;
    }
    // Takes the union of the planted and flying ids; weapons already launched are no longer in
    // planted, and ids that no longer resolve to an entity are skipped.
    HashSet<UUID> all = new HashSet<>(entities.planted.values());
    all.addAll(entities.flying);
    for (UUID id : all) {
      Entity entity = entities.level.getEntity(id);
      if (entity != null) {
        entity.discard();
      }
    }
  }

  private RedMistOpeningWeapons() {}
}
