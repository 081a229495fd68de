/*
 * A boss mob that fights only the one player bound to its challenge session, with no AI goals:
 * each server tick advanceCombat either plays out the current attack or paces around that player.
 * The chosen attack, its start tick and its locked yaw sit in synced entity data, so clients can
 * animate from them. An attack lands at most once, at its hit tick, and only if the player's box
 * falls inside the attack's shape and is in line of sight; then a random 40–80 tick pacing delay
 * follows. Until setChallenge or bindChallenge supplies an owner, the entity stands still with no
 * attack. CombatMoveControl keeps the body's facing fixed and turns path motion into strafe input.
 */
package dev.carmen.entity;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.CarnivalAttackSounds;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.CarnivalCombatRules;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CarnivalEntity extends PathfinderMob implements Enemy {
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(CarnivalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(CarnivalEntity.class, EntityDataSerializers.INT);
    /**
     * Holds -1 while no attack runs, and the game tick the attack began while one does.
     */
    private static final EntityDataAccessor<Long> ATTACK_START = SynchedEntityData.defineId(CarnivalEntity.class, EntityDataSerializers.LONG);
    /**
     * The yaw taken when the attack began; the hit test uses it, so the struck area doesn't turn
     * to follow the player.
     */
    private static final EntityDataAccessor<Float> ATTACK_YAW = SynchedEntityData.defineId(CarnivalEntity.class, EntityDataSerializers.FLOAT);

    /** Session id of the challenge this entity belongs to. */
    private UUID challenge;
    /**
     * The owner's UUID is used to look up challenger again from the player list while it is null.
     */
    private UUID owner;
    private ServerPlayer challenger;
    private boolean paused;
    /**
     * True from beginAttack until the attack's single hit check has run or the attack is cleared.
     */
    private boolean hitPending;
    private boolean clockwise;
    /**
     * lastTick stops the same or an earlier tick from being processed twice.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * The earliest game tick at which a new attack may begin.
     */
    private long nextAttack = Long.MIN_VALUE;

    public CarnivalEntity(EntityType<? extends CarnivalEntity> type, Level level) {
        super(type, level);
        // Persistence is required and xpReward is zero, so the mob neither despawns naturally nor
        // drops experience.
        setPersistenceRequired();
        xpReward = 0;
        moveControl = new CombatMoveControl();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, CarnivalCombatRules.HEALTH).add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, CarnivalCombatRules.DAMAGE).add(Attributes.MOVEMENT_SPEED, CarnivalCombatRules.MOVEMENT_SPEED)
                .add(Attributes.FOLLOW_RANGE, 240.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, CarnivalCombatRules.KNOCKBACK_RESISTANCE)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 0.5);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Attack id 0 is the value clearAttack restores, and a start of -1 marks that no attack
        // has begun.
        super.defineSynchedData(b); b.define(VARIANT, 0); b.define(ATTACK, 0);
        b.define(ATTACK_START, -1L); b.define(ATTACK_YAW, 0.0F);
    }

    /** Binds this entity to a challenge session and its owning player. */
    public void setChallenge(UUID id, UUID owner, int variant) {
        // Only variants 0, 1 and 2 are valid; they map to the beta, gamma and alpha names below.
        if (variant < 0 || variant > 2) throw new IllegalArgumentException("Carnival variant must be Beta, Gamma or Alpha");
        this.challenge = Objects.requireNonNull(id); this.owner = Objects.requireNonNull(owner);
        entityData.set(VARIANT, variant);
        String name = variant == 1 ? "entity.carmen.carnival_gamma"
                : variant == 2 ? "entity.carmen.carnival_alpha"
                : "entity.carmen.carnival_beta";
        setCustomName(Component.translatable(name));
        // The first attack is held back 40–80 ticks from the current game time.
        schedulePacing(level().getGameTime());
    }

    public void bindChallenge(UUID token, ServerPlayer gladiator, int variant) {
        setChallenge(token, gladiator.getUUID(), variant);
        // Also caches the player and makes it the target at once, rather than waiting for
        // advanceCombat to find it by UUID.
        challenger = gladiator;
        setTarget(gladiator);
    }

    public UUID challengeId() { return challenge; }
    /**
     * Returns the same session id as challengeId.
     */
    public UUID sessionId() { return challenge; }
    public UUID ownerId() { return owner; }
    public int variant() { return entityData.get(VARIANT); }
    public int attackId() { return entityData.get(ATTACK); }
    public CarnivalCombatRules.Attack attack() {
        return CarnivalCombatRules.Attack.fromId(attackId());
    }
    public long attackStartTick() { return entityData.get(ATTACK_START); }
    public float attackYaw() { return entityData.get(ATTACK_YAW); }
    public long nextAttackAt() { return nextAttack; }
    public boolean paused() { return paused; }

    /** Seconds into the current attack animation, measured from the synced attack start tick. */
    public double animationSeconds(double partialTick) {
        // The argument is taken from the start tick, so it has to be on the game-time tick scale;
        // a start of 100 and an argument of 130.5 give 1.525 seconds at 20 ticks per second.
        return attack().animationSeconds((partialTick - attackStartTick()) / 20.0);
    }

    /** No goals; movement and attacks are driven by advanceCombat. */
    @Override protected void registerGoals() {}
    /**
     * Not written to disk, and never despawn-checked, so its lifetime is tied to the session.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public void checkDespawn() {}

    @Override public boolean canAttack(LivingEntity target) {
        // The session also has to be marked active for this owner and session by
        // BossChallengeManager.
        return target == challenger && challenger != null && challenger.isAlive()
                && !challenger.isSpectator() && !paused
                && BossChallengeManager.tailorCombatActive(owner, challenge);
    }

    /**
     * Any positive speed becomes a fixed forward input of 0.98, and zero clears it, so
     * MoveControl's speed drives forward motion.
     */
    @Override public void setSpeed(float v) { super.setSpeed(v); setZza(v > 0.0F ? 0.98F : 0.0F); }

    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level); advanceCombat(level.getGameTime());
    }
    /**
     * Body and head are locked to the entity's yaw, so face() alone sets the direction it looks.
     */
    @Override protected void tickHeadTurn(float g) { yBodyRot = getYRot(); setYHeadRot(getYRot()); }

    /**
     * Once paused, canAttack stays false, so advanceCombat keeps clearing and standing.
     */
    public void pauseForExit() { paused = true; clearAttack(); stopMovement(); }

    public void advanceCombat(long tick) {
        if (tick <= lastTick || !isAlive()) return; lastTick = tick;
        // The player can be offline, in which case challenger stays null and the branch below
        // stops the entity.
        if (challenger == null && owner != null && level() instanceof ServerLevel serverLevel)
            challenger = serverLevel.getServer().getPlayerList().getPlayer(owner);
        if (challenger == null || challenger.level() != level() || !canAttack(challenger)) {
            clearAttack(); stopMovement(); return;
        }
        setTarget(challenger);
        var action = attack();
        // While an attack runs, the entity stands and holds the locked yaw rather than turning
        // toward the player.
        if (action != CarnivalCombatRules.Attack.IDLE) {
            stopMovement(); face(attackYaw());
            // For example, a start of 200 and a hitTick of 12 put the hit check at the first tick
            // that is 212 or later.
            if (hitPending && tick >= attackStartTick() + action.hitTick()) {
                hitPending = false;
                // The sound plays at the hit tick even when the hit test below fails.
                CarnivalAttackSounds.play(this, action);
                if (inAttack(challenger, action, attackYaw()) && hasLineOfSight(challenger)) strike();
            }
            // If the hit left the entity paused or dead, it returns before a new pacing delay is
            // set.
            if (paused || !isAlive()) return;
            if (tick < attackStartTick() + action.durationTicks()) return;
            // Once the attack's duration is over, execution falls through so that pacing begins on
            // the same tick.
            clearAttack(); schedulePacing(tick);
        }
        faceTarget();
        // The player is addressable if any of the three attacks, aimed along the current yaw,
        // would hit them.
        boolean addressable = inAttack(challenger, CarnivalCombatRules.Attack.SWEEP, getYRot())
                || inAttack(challenger, CarnivalCombatRules.Attack.CLEAVE, getYRot())
                || inAttack(challenger, CarnivalCombatRules.Attack.THRUST, getYRot());
        boolean ready = tick >= nextAttack;
        // 9.0 is the squared distance, so the player has to be within 3 blocks.
        if (ready && distanceToSqr(challenger) <= 9.0 && addressable && hasLineOfSight(challenger)) {
            // Indices 1 to 3 pick evenly among the three attacks that follow the first entry of
            // values().
            beginAttack(CarnivalCombatRules.Attack.values()[1 + getRandom().nextInt(3)], tick);
            return;
        }

        // Circle the challenger at a distance until the next attack is due, then close in.
        Vec3 toSelf = position().subtract(challenger.position()).multiply(1, 0, 1);
        double distance = toSelf.length();
        // Standing directly on the player would make normalize undefined, so an arbitrary +z
        // direction is used.
        if (distance < 1.0E-8) toSelf = new Vec3(0, 0, 1);
        toSelf = toSelf.normalize();
        // A 2-block sideways offset at right angles to the radius; its sign sets the circling
        // direction.
        Vec3 tangent = new Vec3(-toSelf.z, 0, toSelf.x).scale(clockwise ? 2.0 : -2.0);
        // Example: with the entity 5 blocks along +x from the player and clockwise set, the target
        // is the player's position plus PACING_DISTANCE along +x and 2 along +z.
        Vec3 target = ready ? challenger.position() : challenger.position().add(toSelf.scale(CarnivalCombatRules.PACING_DISTANCE)).add(tangent);
        // Nearby, with a flat clear step, the move control is steered directly and pathfinding is
        // skipped.
        if (distance <= 7.0 && clearPacingStep(target)) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(target.x, getY(), target.z, 1.0);
        } else if (tick % 5 == 0 || getNavigation().isDone()) {
            if (getNavigation().isDone()) getNavigation().stop();
            // For a width of 0.6 this gives (int)1.6 / 2 = 0.5 of slack, taken off the goal's x
            // and z.
            double goalSlack = (int) (getBbWidth() + 1.0F) / 2.0;
            getNavigation().moveTo(target.x - goalSlack, target.y, target.z - goalSlack, 0, 1.0);
        }
        faceTarget();
    }

    private void beginAttack(CarnivalCombatRules.Attack action, long tick) {
        stopMovement(); faceTarget();
        // Freezing the yaw here fixes the attack's hit area for its whole duration.
        entityData.set(ATTACK_YAW, getYRot());
        entityData.set(ATTACK, action.ordinal());
        entityData.set(ATTACK_START, tick);
        hitPending = true;
    }

    private void strike() {
        // The player's invulnerability frames are zeroed so the hit can land during them; the
        // finally block restores the larger of the old and new values.
        int cooldown = challenger.invulnerableTime; float hp = challenger.getHealth();
        float shield = challenger.getAbsorptionAmount(); challenger.invulnerableTime = 0;
        try {
            boolean hurt = challenger.hurtServer((ServerLevel) level(), damageSources().mobAttack(this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
            // Bleeding needs the hit to have actually lowered health or absorption, and then has a
            // 50% chance.
            if (hurt && challenger.isAlive() && canAttack(challenger)
                    && (challenger.getHealth() < hp || challenger.getAbsorptionAmount() < shield)
                    && getRandom().nextBoolean()) {
                ZelkovaStatusEffects.addBleeding(challenger, this, CarnivalCombatRules.BLEEDING_STACKS);
            }
        } finally { challenger.invulnerableTime = Math.max(cooldown, challenger.invulnerableTime); }
    }

    public boolean inAttack(LivingEntity target, CarnivalCombatRules.Attack action, float yaw) {
        // Moves the target's box into coordinates relative to this entity's position, which is the
        // frame that hits expects.
        AABB box = target.getBoundingBox().move(-getX(), -getY(), -getZ());
        return CarnivalCombatRules.hits(action, yaw, box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ);
    }

    private void schedulePacing(long tick) {
        // nextInt(41) yields 0–40, so the delay is 40–80 ticks, and the circling direction is
        // drawn again.
        nextAttack = tick + 40 + getRandom().nextInt(41); clockwise = getRandom().nextBoolean();
    }

    private void clearAttack() {
        hitPending = false;
        entityData.set(ATTACK, 0);
        entityData.set(ATTACK_START, -1L);
    }

    private void faceTarget() {
        Vec3 direction = challenger.position().subtract(position());
        // In this yaw formula 0° faces +z; a direction of (-1, 0, 0) gives atan2(1, 0), which is
        // 90°.
        face((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
    }

    /** True if the straight step to the target is unobstructed and has solid floor under every corner. */
    private boolean clearPacingStep(Vec3 target) {
        // A target more than half a block above or below is rejected.
        if (Math.abs(target.y - getY()) > 0.5) return false;
        Vec3 delta = target.subtract(position()).multiply(1, 0, 1);
        // The hitbox is swept along the whole horizontal step to check for collisions.
        if (!level().noCollision(this, getBoundingBox().expandTowards(delta))) return false;
        // The path is sampled every half block; a 1.3-block step gives 3 steps and 4 sample
        // points.
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.5));
        // The corners are kept just inside the hitbox so they don't fall on the next block over.
        double inset = getBbWidth() / 2.0 - 0.01;
        for (int step = 0; step <= steps; step++) {
            Vec3 point = position().add(delta.scale(step / (double) steps));
            for (double x : new double[] {-inset, inset}) for (double z : new double[] {-inset, inset}) {
                BlockPos floor = BlockPos.containing(point.x + x, getY() - 0.1, point.z + z);
                if (!level().getBlockState(floor).isFaceSturdy(level(), floor, Direction.UP)) return false;
            }
        }
        return true;
    }

    private void face(float yaw) { setYRot(yaw); setYHeadRot(yaw); yBodyRot = yaw; }
    private void stopMovement() { getNavigation().stop(); getMoveControl().setWait(); setSpeed(0); setXxa(0); }

    /** Moves toward the wanted position while keeping the current facing, converting the motion into strafe input. */
    private final class CombatMoveControl extends MoveControl {
        CombatMoveControl() { super(CarnivalEntity.this); }

        @Override public void tick() {
            // The yaw before moving is kept, so that facing can be restored after the base tick
            // turns the entity.
            float original = getYRot(); setXxa(0);
            if (operation == Operation.MOVE_TO || operation == Operation.JUMPING) {
                double dx = wantedX - getX(), dz = wantedZ - getZ();
                // The entity briefly faces the wanted point, so the base tick produces forward
                // motion toward it; the check avoids atan2 of a zero vector.
                if (dx * dx + dz * dz > 1.0E-8) setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            }
            super.tick();
            // The angle between the yaw the base tick reached and the original facing.
            double moveYaw = Math.toRadians(Mth.wrapDegrees(getYRot() - original));
            float strafe = xxa, forward = zza; face(original);
            // This rotates the input by that angle into the original frame; forward 0.98 at a 90°
            // angle gives strafe -0.98 and forward 0.
            setXxa((float) (strafe * Math.cos(moveYaw) - forward * Math.sin(moveYaw)));
            setZza((float) (forward * Math.cos(moveYaw) + strafe * Math.sin(moveYaw)));
        }
    }
}
