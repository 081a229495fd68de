/*
 * A stationary boss mob that only its bound owner can damage. It keeps its animation clocks in
 * synced entity data, so clients can work out where they are in a looping performance and in a
 * one-shot accent. bindOwner sets the owner and restarts the performance clock, playAccent marks
 * an accent on the server, and performanceSeconds and accentSeconds turn a game time into seconds
 * since those marks. Movement, pushing, knockback, targeting and despawning are overridden to do
 * nothing, and the bounding box is rebuilt from the yaw. A health boss bar is shown to the owner
 * while it sees the boss, and pauseForChallengeExit blocks both accents and damage.
 */
package dev.carmen.boss;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PianistBossEntity extends PathfinderMob {
  /**
   * Serves as the attribute base, as the value getAttributeValue reports, and as the divisor for
   * boss bar progress.
   */
  public static final float MAX_HEALTH = 1_500.0F;
  public static final double WIDTH = 7.0;
  public static final double HEIGHT = 6.0;
  public static final double DEPTH = 4.982;
  public static final double SOURCE_CENTRE_Z = 0.491;
  /**
   * Length of the performance loop; performanceSeconds wraps at this value.
   */
  public static final double PERFORMANCE_SECONDS = 6.4;
  public static final double ACCENT_SECONDS = 1.6;

  /**
   * Holds the owner UUID as a string, and the empty string means no owner, which ownerId reports
   * as null.
   */
  private static final EntityDataAccessor<String> OWNER =
      SynchedEntityData.defineId(PianistBossEntity.class, EntityDataSerializers.STRING);
  private static final EntityDataAccessor<Long> PERFORMANCE_START =
      SynchedEntityData.defineId(PianistBossEntity.class, EntityDataSerializers.LONG);
  /**
   * A value of -1 means no accent has played, and accentSeconds then returns -1.0.
   */
  private static final EntityDataAccessor<Long> ACCENT_START =
      SynchedEntityData.defineId(PianistBossEntity.class, EntityDataSerializers.LONG);

  /**
   * Each boss has its own bar with a random id, and players join it only through
   * startSeenByPlayer.
   */
  private final ServerBossEvent bossBar =
      new ServerBossEvent(
          UUID.randomUUID(),
          Component.translatable("entity.carmen.pianist_boss"),
          BossEvent.BossBarColor.WHITE,
          BossEvent.BossBarOverlay.PROGRESS);
  /**
   * Not synced to clients, but written to and read from save data.
   */
  private boolean challengePaused;

  public PianistBossEntity(EntityType<? extends PianistBossEntity> type, Level level) {
    super(type, level);
    // With no AI and no gravity the boss stays where it is placed, and persistence together with
    // the empty checkDespawn keeps it from despawning.
    setNoAi(true);
    setNoGravity(true);
    setPersistenceRequired();
    setHealth(MAX_HEALTH);
  }

  public static AttributeSupplier.Builder createAttributes() {
    return PathfinderMob.createMobAttributes()
        .add(Attributes.MAX_HEALTH, MAX_HEALTH)
        .add(Attributes.MOVEMENT_SPEED, 0.0)
        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
        .add(Attributes.ATTACK_DAMAGE, 0.0)
        .add(Attributes.ARMOR, 0.0);
  }

  @Override
  public double getAttributeValue(Holder<Attribute> attribute) {
    // Max health always reads as the constant, whatever modifiers are applied, so health divided
    // by MAX_HEALTH in tick matches the bar.
    return attribute.equals(Attributes.MAX_HEALTH) ? MAX_HEALTH : super.getAttributeValue(attribute);
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    builder.define(OWNER, "");
    builder.define(PERFORMANCE_START, 0L);
    builder.define(ACCENT_START, -1L);
  }

  public UUID ownerId() {
    String value = entityData.get(OWNER);
    // fromString would throw on a malformed value, so bindOwner writes only UUID.toString and
    // readAdditionalSaveData blanks anything unparsable.
    return value.isEmpty() ? null : UUID.fromString(value);
  }

  public void bindOwner(UUID owner) {
    entityData.set(OWNER, Objects.requireNonNull(owner).toString());
    // The performance clock restarts at bind time, so performanceSeconds reads 0 on that tick, and
    // any earlier accent is cleared.
    entityData.set(PERFORMANCE_START, level().getGameTime());
    entityData.set(ACCENT_START, -1L);
  }

  public void playAccent() {
    // Only the server writes the mark, and synced data carries it to clients. A dead or paused
    // boss plays no accent.
    if (level().isClientSide() || !isAlive() || challengePaused) {
      return;
    }
    entityData.set(ACCENT_START, level().getGameTime());
  }

  public double performanceSeconds(double gameTime) {
    // Times before the start clamp to 0. For example, a start at tick 100 and a gameTime of 300
    // give 200 / 20 = 10 s, and 10 % 6.4 = 3.6 s. A fractional gameTime allows partial ticks.
    double status =
        Math.max(0.0, gameTime - entityData.get(PERFORMANCE_START)) / 20.0 % PERFORMANCE_SECONDS;
    return status;
  }

  public double accentSeconds(double gameTime) {
    long started = entityData.get(ACCENT_START);
    // Returns -1.0 when no accent is set or the time is before it. Otherwise the result is not
    // wrapped, so a start at 500 and a time of 516 give 0.8 s.
    if (started < 0 || gameTime < started) {
      return -1.0;
    }
    return (gameTime - started) / 20.0;
  }

  public void pauseForChallengeExit() {
    // The flag makes hurtServer refuse all damage and playAccent do nothing, and it survives
    // saving.
    challengePaused = true;
    getNavigation().stop();
    setDeltaMovement(Vec3.ZERO);
  }

  @Override
  protected void registerGoals() {}

  @Override
  public void checkDespawn() {}

  @Override
  public boolean shouldBeSaved() {
    // Tells the game not to write this entity with its chunk.
    return false;
  }

  @Override
  public boolean canAttack(LivingEntity target) {
    return false;
  }

  @Override
  public void setTarget(LivingEntity target) {}

  @Override
  public boolean isPushable() {
    return false;
  }

  @Override
  public void push(Entity entity) {}

  @Override
  public void knockback(double power, double x, double z) {}

  @Override
  public void travel(Vec3 input) {
    // Zeroing velocity instead of moving means neither input nor outside forces change the
    // position.
    setDeltaMovement(Vec3.ZERO);
  }

  @Override
  public void move(MoverType type, Vec3 movement) {
    setDeltaMovement(Vec3.ZERO);
  }

  // Axis-aligned box enclosing the rotated rectangular footprint.
  @Override
  protected AABB makeBoundingBox(Vec3 position) {
    // Uses the half-extents of a WIDTH by DEPTH rectangle turned by the yaw. At yaw 0 they are 3.5
    // on x and 2.491 on z, at yaw 90 they swap, and at yaw 45 both are 11.982 × 0.7071 / 2 ≈
    // 4.236. The box rises HEIGHT from the feet.
    double radians = Math.toRadians(getYRot());
    double cosine = Math.abs(Math.cos(radians));
    double sine = Math.abs(Math.sin(radians));
    double horizontalWidth = (WIDTH * cosine + DEPTH * sine) / 2.0;
    double horizontalDepth = (WIDTH * sine + DEPTH * cosine) / 2.0;
    return new AABB(
        position.x - horizontalWidth,
        position.y,
        position.z - horizontalDepth,
        position.x + horizontalWidth,
        position.y + HEIGHT,
        position.z + horizontalDepth);
  }

  @Override
  public void setYRot(float yaw) {
    super.setYRot(yaw);
    // The box depends on yaw, so it is rebuilt on every rotation; otherwise it would keep the old
    // orientation.
    setBoundingBox(makeBoundingBox(position()));
  }

  @Override
  public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
    // Damage counts only when the boss is not paused, the amount is finite and positive, an owner
    // is set, the source entity is that owner, and the challenge manager allows the interaction.
    // Every other source, environmental ones included, returns false.
    return !challengePaused
        && Float.isFinite(amount)
        && amount > 0.0F
        && ownerId() != null
        && source.getEntity() instanceof ServerPlayer player
        && player.getUUID().equals(ownerId())
        && BossChallengeManager.allowsInteraction(player, this)
        && super.hurtServer(level, source, amount);
  }

  @Override
  public void tick() {
    // Velocity is zeroed both before and after the base tick so none is left over. Body and head
    // follow the yaw so the model lines up with the box.
    setDeltaMovement(Vec3.ZERO);
    super.tick();
    setDeltaMovement(Vec3.ZERO);
    yBodyRot = getYRot();
    setYHeadRot(getYRot());
    if (!level().isClientSide()) {
      // For example, 750 health gives progress 0.5, and the clamp keeps the value within 0 to 1.
      bossBar.setProgress(Math.clamp(getHealth() / MAX_HEALTH, 0.0F, 1.0F));
    }
  }

  @Override
  public void startSeenByPlayer(ServerPlayer player) {
    super.startSeenByPlayer(player);
    // Only the owner, and only while the boss is alive, gets the bar.
    if (player.getUUID().equals(ownerId()) && isAlive()) {
      bossBar.addPlayer(player);
    }
  }

  @Override
  public void stopSeenByPlayer(ServerPlayer player) {
    super.stopSeenByPlayer(player);
    // Called for every viewer, including ones that were never added.
    bossBar.removePlayer(player);
  }

  @Override
  public void die(DamageSource source) {
    // The bar is cleared on both death and removal so no player keeps a stale bar.
    bossBar.removeAllPlayers();
    super.die(source);
  }

  @Override
  public void remove(Entity.RemovalReason reason) {
    bossBar.removeAllPlayers();
    super.remove(reason);
  }

  @Override
  protected void addAdditionalSaveData(ValueOutput output) {
    super.addAdditionalSaveData(output);
    output.putString("ChallengeOwner", entityData.get(OWNER));
    output.putLong("PerformanceStart", entityData.get(PERFORMANCE_START));
    output.putLong("AccentStart", entityData.get(ACCENT_START));
    output.putBoolean("ChallengePaused", challengePaused);
  }

  @Override
  protected void readAdditionalSaveData(ValueInput input) {
    super.readAdditionalSaveData(input);
    // An owner string that will not parse becomes empty, meaning no owner, so ownerId cannot throw
    // later.
    String owner = input.getStringOr("ChallengeOwner", "");
    try {
      if (!owner.isEmpty()) {
        UUID.fromString(owner);
      }
    } catch (IllegalArgumentException ignored) {
      owner = "";
    }
    entityData.set(OWNER, owner);
    // A missing start defaults to the current time and restarts the loop, and a missing accent
    // defaults to -1 (none).
    entityData.set(PERFORMANCE_START, input.getLongOr("PerformanceStart", level().getGameTime()));
    entityData.set(ACCENT_START, input.getLongOr("AccentStart", -1L));
    challengePaused = input.getBooleanOr("ChallengePaused", false);
    // Reapplied after the base read, since it may have restored these flags from save data.
    setNoAi(true);
    setNoGravity(true);
  }
}
