/*
 * Base for the challenge bosses: a pathfinding mob with no goals that advances its fight at most
 * once per game tick, and only while it has a reachable owner and is neither story-paused nor
 * exiting. The owner UUID and pause flag are synced entity data; the boss bar is shown only to the
 * owner and follows health on each combat tick. Move targets are clamped through
 * FieryInvitationCombatBounds around the arena anchor. Damage counts only when positive and
 * finite, while active, and from the owner or with no causing entity.
 */
package dev.carmen.boss;

import dev.carmen.combat.BossDebuffSupport;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class FieryInvitationCombatant extends PathfinderMob {
    /**
     * Stored as a string; the empty default means unbound, and ownerId() then returns null.
     */
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(FieryInvitationCombatant.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> PAUSED = SynchedEntityData.defineId(FieryInvitationCombatant.class, EntityDataSerializers.BOOLEAN);
    private final ServerBossEvent bar;
    private UUID sessionId;
    private Vec3 arenaAnchor = Vec3.ZERO;
    private boolean exiting;
    /**
     * Starting at Long.MIN_VALUE lets the first tick run; a later call with the same or an earlier
     * tick does nothing, so advancing from both customServerAiStep and elsewhere can't double a
     * step.
     */
    private long lastTick = Long.MIN_VALUE;
    protected FieryInvitationCombatant(EntityType<? extends FieryInvitationCombatant> type, Level level, String name) {
        // Persistence blocks natural despawn, while shouldBeSaved() returning false keeps the mob
        // out of saved chunks.
        super(type, level); this.setPersistenceRequired();
        bar = new ServerBossEvent(UUID.randomUUID(), Component.translatable(name), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    }
    protected static AttributeSupplier.Builder attributes(double health) { return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.ARMOR, 15.0D).add(Attributes.ARMOR_TOUGHNESS, 0.0D).add(Attributes.KNOCKBACK_RESISTANCE, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.30D).add(Attributes.ATTACK_DAMAGE, 0.0D).add(Attributes.FOLLOW_RANGE, 128.0D).add(Attributes.STEP_HEIGHT, 1.0D); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(OWNER, ""); builder.define(PAUSED, false); }
    public final void bindChallenge(UUID session, ServerPlayer target, Vec3 anchor) { this.sessionId = Objects.requireNonNull(session); this.entityData.set(OWNER, target.getUUID().toString()); this.setTarget(target); this.updateArenaAnchor(anchor); }
    public final UUID sessionId() { return sessionId; } public final UUID ownerId() { return entityData.get(OWNER).isEmpty() ? null : UUID.fromString(entityData.get(OWNER)); } public final Vec3 arenaAnchor() { return arenaAnchor; }
    /**
     * Stopping navigation drops any path chosen under the old anchor.
     */
    public final void updateArenaAnchor(Vec3 anchor) { this.arenaAnchor = Objects.requireNonNull(anchor); this.getNavigation().stop(); }
    public final boolean storyPaused() { return entityData.get(PAUSED); }
    /**
     * Unpausing only clears the flag; movement resumes on the next advanceBattle.
     */
    public final void setStoryPaused(boolean paused) { entityData.set(PAUSED, paused); if (paused) { stopMoving(); onCombatStopped(); } }
    /**
     * Nothing in this class clears exiting, so the mob then stays stopped and refuses damage.
     */
    public final void pauseForChallengeExit() { exiting = true; setStoryPaused(true); }
    /**
     * Prefers the current target when it is the owner, in this level, alive and not spectating,
     * and otherwise looks the owner up in the player list under the same checks; null stops
     * combat.
     */
    public final ServerPlayer ownerPlayer() { if (!(this.level() instanceof ServerLevel server) || ownerId() == null) return null; if (getTarget() instanceof ServerPlayer targetPlayer && targetPlayer.getUUID().equals(ownerId()) && targetPlayer.level() == this.level() && targetPlayer.isAlive() && !targetPlayer.isSpectator()) return targetPlayer; ServerPlayer listed = server.getServer().getPlayerList().getPlayer(ownerId()); return listed != null && listed.level() == this.level() && listed.isAlive() && !listed.isSpectator() ? listed : null; }
    @Override protected void customServerAiStep(ServerLevel level) { super.customServerAiStep(level); advanceBattle(level.getGameTime()); }
    public final void advanceBattle(long tick) {
        if (tick <= lastTick || !this.isAlive()) return;
        lastTick = tick;
        ServerPlayer target = ownerPlayer();
        // Inactive ticks keep the mob stopped and call onCombatStopped() each time.
        if (storyPaused() || exiting || target == null) { stopMoving(); onCombatStopped(); return; }
        this.setTarget(target); advanceCombat(target, tick); this.bar.setProgress(this.getHealth() / this.getMaxHealth());
    }
    protected abstract void advanceCombat(ServerPlayer target, long tick);
    protected void onCombatStopped() {}
    /**
     * The yaw follows Minecraft's convention where 0 faces +z; e.g. a target straight along +x
     * gives atan2(-1, 0) = -90 degrees, and a target above gives negative pitch.
     */
    protected final void face(ServerPlayer target) { Vec3 d = target.getBoundingBox().getCenter().subtract(this.getEyePosition()); this.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z))); this.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance()))); this.setYHeadRot(this.getYRot()); this.yBodyRot = this.getYRot(); }
    protected final void stopMoving() { this.getNavigation().stop(); this.getMoveControl().setWait(); this.setSpeed(0.0F); this.setXxa(0.0F); this.setZza(0.0F); this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D); }
    /**
     * Paths are recomputed every 10 ticks or when the current path is done, to a point 0.65
     * radians further round a circle about the player, so repeated calls circle it; e.g. due east
     * at radius 4 gives the offset (3.18, 2.42).
     */
    protected final void pace(ServerPlayer target, long tick, double radius) { if (tick % 10L != 0L && !this.getNavigation().isDone()) return; double angle = Math.atan2(this.getZ() - target.getZ(), this.getX() - target.getX()) + 0.65D; navigateTo(new Vec3(target.getX() + radius * Math.cos(angle), target.getY(), target.getZ() + radius * Math.sin(angle)), 0.55D); }
    protected final void navigateTo(Vec3 desired, double speed) { Vec3 destination = FieryInvitationCombatBounds.destination(arenaAnchor, desired, this.getBbWidth() / 2.0F); this.getNavigation().moveTo(destination.x, destination.y, destination.z, speed); }
    @Override public boolean canAttack(LivingEntity target) { return target instanceof ServerPlayer && target.getUUID().equals(ownerId()) && target.canBeSeenAsEnemy(); }
    /**
     * Refuses damage while paused or exiting, non-positive or non-finite amounts, and damage
     * caused by anyone but the owner.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return !storyPaused() && !exiting && Float.isFinite(damage) && damage > 0.0F && (source.getEntity() == null || source.getEntity().getUUID().equals(ownerId())) && super.hurtServer(level, source, damage); }
    /**
     * Harmful effects apply only when BossDebuffSupport supports them; other categories pass to
     * the parent's check.
     */
    @Override public boolean canBeAffected(MobEffectInstance effect) { return (BossDebuffSupport.isSupported(effect) || effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) && super.canBeAffected(effect); }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override public void push(Entity other) {}
    @Override public void knockback(double power, double x, double z) {}
    @Override protected void registerGoals() {}
    @Override public void checkDespawn() {}
    /**
     * The bar is added only for the owner but removed for any player who stops seeing the mob.
     */
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); if (player.getUUID().equals(ownerId())) this.bar.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); this.bar.removePlayer(player); }
    /**
     * Both death and removal clear the bar, so no viewer keeps a stale one.
     */
    @Override public void die(DamageSource source) { onCombatStopped(); this.bar.removeAllPlayers(); super.die(source); }
    @Override public void remove(Entity.RemovalReason reason) { onCombatStopped(); this.bar.removeAllPlayers(); super.remove(reason); }
}
