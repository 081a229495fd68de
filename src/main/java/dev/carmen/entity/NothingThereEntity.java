/*
 * A persistent boss mob that fixes on one player, turns to face them every server tick, leaves
 * movement to a pursuit helper and runs a two-move attack clock. customServerAiStep feeds the game
 * tick into advanceCombat, which first finds and locks a player, then checks that player, aims at
 * them, and then starts, strikes or ends an attack. The attack index and start tick live in synced
 * entity data. Projectile and melee-tagged damage is scaled, fall damage is ignored, and a boss
 * bar follows health for every viewer. Saving writes a disguise shell, and loading clears the lock
 * and the attack and restores full health.
 */
package dev.carmen.entity;

import dev.carmen.abnormality.NothingThereDisguise;
import dev.carmen.abnormality.NothingTherePursuit;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MeleeResolver;
import dev.carmen.combat.MimicryWeaponActions;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingGroundContact;
import dev.carmen.core.abnormality.NothingThereRules;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.registry.ModSounds;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NothingThereEntity extends PathfinderMob implements Enemy {
    /**
     * Game tick at which the current attack began, or -1 before any attack; being synced data, it
     * reaches clients along with ATTACK.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(NothingThereEntity.class, EntityDataSerializers.LONG);
    /**
     * Index into NothingThereRules.ATTACKS of the running attack, or -1 when idle; attack 1 is the
     * hammer swing and 0 is the horizontal sweep.
     */
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(NothingThereEntity.class, EntityDataSerializers.INT);
    private static final TagKey<DamageType> MELEE = TagKey.create(Registries.DAMAGE_TYPE, Identifier.parse("carmen:melee"));
    /**
     * Kept as a private copy by setDisguise and saved under the VillagerDisguise key.
     */
    private CompoundTag disguise = new CompoundTag();
    /**
     * Once set, lockOn refuses any other player; only loading from save clears it.
     */
    private UUID quarry;
    private ServerPlayer quarryPlayer;
    /**
     * Guards strike so it fires once per attack, even though the strike window stays open for the
     * rest of the attack's duration.
     */
    private boolean hitResolved;
    /**
     * Last tick handled; starts at Long.MIN_VALUE so the first tick always passes, and repeated
     * calls in the same tick do nothing.
     */
    private long advanced = Long.MIN_VALUE;
    private final NothingTherePursuit pursuit = new NothingTherePursuit(this);
    private final ServerBossEvent bossBar = new ServerBossEvent(UUID.randomUUID(), Component.translatable("entity.carmen.nothing_there"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    public NothingThereEntity(EntityType<? extends NothingThereEntity> type, Level level) {
        super(type, level);
        // Together with the empty checkDespawn, this keeps the fight from despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, NothingThereRules.HEALTH)
                .add(Attributes.MOVEMENT_SPEED, NothingThereRules.MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 30.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.FOLLOW_RANGE, 128.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(START, -1L);
        builder.define(ATTACK, -1);
    }

    @Override
    protected void registerGoals() {
        // All movement and combat are driven by NothingTherePursuit and advanceCombat.
    }

    @Override
    public void checkDespawn() {
        // Persistent fight.
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        // No goals drive movement, so any positive speed becomes full forward input, and zero or
        // less sets none.
        setZza(speed > 0.0F ? 1.0F : 0.0F);
    }

    public CompoundTag disguise() {
        return disguise;
    }

    public void setDisguise(CompoundTag value) {
        disguise = value.copy();
    }

    public UUID quarryId() {
        return quarry;
    }

    public long attackStartedAt() {
        return entityData.get(START);
    }

    public int attackIndex() {
        return entityData.get(ATTACK);
    }

    public void lockOn(ServerPlayer player, boolean hello) {
        // Runs only server-side and only once: an existing quarry or an invalid player leaves the
        // state unchanged.
        if (quarry != null || !(level() instanceof ServerLevel level) || !NothingThereDisguise.validPlayer(player, level)) {
            return;
        }
        quarry = player.getUUID();
        quarryPlayer = player;
        setTarget(player);
        if (hello) {
            level.playSound(null, getX(), getY(), getZ(), ModSounds.NOTHING_THERE_HELLO.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        advanceCombat(level.getGameTime());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (isAlive() && !isRemoved()) {
            // Progress is set before the player is added so a new viewer sees current health
            // rather than a stale value.
            bossBar.setProgress(getHealth() / getMaxHealth());
            bossBar.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void die(DamageSource source) {
        // Both die and remove empty the bar so no viewer is left holding a dead boss's bar.
        bossBar.removeAllPlayers();
        super.die(source);
    }

    @Override
    public void remove(RemovalReason reason) {
        bossBar.removeAllPlayers();
        super.remove(reason);
    }

    public void advanceCombat(long tick) {
        // Time must move forward: a tick equal to or older than the last one handled is skipped.
        if (tick <= advanced || !isAlive() || isRemoved()) {
            return;
        }
        advanced = tick;
        bossBar.setProgress(getHealth() / getMaxHealth());
        ServerLevel level = (ServerLevel) level();

        if (quarry == null) {
            ServerPlayer found = NothingThereDisguise.discover(this);
            if (found == null) {
                pursuit.stop();
                return;
            }
            lockOn(found, false);
        }
        ServerPlayer player = quarryPlayer;
        if (!NothingThereDisguise.validPlayer(player, level)) {
            pursuit.stop();
            // The quarry is not cleared here, so later ticks keep re-checking the same player
            // instead of discovering another.
            NothingThereDisguise.conceal(this);
            return;
        }
        setTarget(player);
        Vec3 direction = player.getEyePosition().subtract(getEyePosition());
        // Yaw from the eye-to-eye vector: a target straight along +Z gives 0 degrees, one along +X
        // gives -90. A target above gives a negative pitch.
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
        setYHeadRot(getYRot());
        yBodyRot = getYRot();
        // The hull depends on yaw, so the box is rebuilt right after turning.
        setBoundingBox(makeBoundingBox(position()));
        pursuit.tick(player);

        int attack = attackIndex();
        if (attack >= 0) {
            NothingThereRules.Attack clock = NothingThereRules.ATTACKS.get(attack);
            // Ticks to seconds at 20 per second: an attack started 30 ticks ago gives 1.5.
            double elapsed = (tick - attackStartedAt()) / 20.0;
            if (!hitResolved && elapsed >= clock.strike()) {
                hitResolved = true;
                strike(attack);
            }
            // While the attack runs, no new one may begin.
            if (elapsed < clock.duration()) {
                return;
            }
            // After the attack ends, control falls through so a new attack can start on this same
            // tick.
            entityData.set(ATTACK, -1);
        }
        if (distanceToSqr(player) <= NothingThereRules.ATTACK_DISTANCE * NothingThereRules.ATTACK_DISTANCE) {
            // nextInt(2) yields 0 or 1, picking sweep or hammer with equal odds.
            entityData.set(ATTACK, random.nextInt(2));
            entityData.set(START, tick);
            hitResolved = false;
        }
    }

    public void strike(int attack) {
        ServerLevel level = (ServerLevel) level();
        boolean hammer = attack == 1;
        // The hammer uses stage 0 and the sweep stage 1, for both the damage lookup and the strike
        // packet.
        int stage = hammer ? 0 : 1;
        SweepVolume swing = MimicryWeaponActions.TRANSFORM_VERTICAL_SWING.aimed(this);
        SweepVolume sweep = MimicryWeaponActions.TRANSFORM_HORIZONTAL.aimed(this);
        // Only the hammer looks for ground contact, and it may find none (null), which the bounds
        // and hit test below handle.
        Vec3 ground = hammer ? SwingGroundContact.find(this, swing) : null;
        MeleeRange base = MimicryWeaponActions.TRANSFORM_VERTICAL;
        // A copy of the vertical range with the same radius, below and above values, used to test
        // the area around the ground contact.
        MeleeRange shock = new MeleeRange(base.radius(), base.below(), base.above(), 0.0, true);
        // Broad query box: the hammer's swing box, joined with the box around the ground contact
        // when there is one; the sweep uses its own box.
        AABB bounds = hammer ? (ground == null ? swing.bounds() : swing.bounds().minmax(shock.bounds(ground))) : sweep.bounds();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds, candidate -> candidate != this && candidate.isAlive())) {
            boolean contains = hammer
                    ? MeleeResolver.swingContains(this, target, swing, ground, shock)
                    : sweep.contains(target.getBoundingBox());
            // The exact volume test alone is not enough; a target must also be in sight, so walls
            // block hits.
            if (contains && hasLineOfSight(target)) {
                target.hurtServer(level, damageSources().mobAttack(this), MimicryTransformDefinition.damage(stage));
            }
        }

        Vec3 origin = hammer ? swing.origin() : getEyePosition();
        Vec3 forward = hammer ? swing.forward() : getLookAngle();
        // For the sweep, reach and radius are the same value; the hammer reaches as far as the
        // aimed swing.
        double radius = hammer ? base.radius() : MimicryWeaponActions.TRANSFORM_HORIZONTAL.radius();
        double reach = hammer ? swing.radius() : radius;
        double degrees = hammer ? swing.degrees() : MimicryWeaponActions.TRANSFORM_HORIZONTAL.arcDegrees();
        // Players within 96 blocks receive the strike's shape along with a random seed and the
        // current game time.
        PacketDistributor.sendToPlayersNear(level, null, getX(), getY(), getZ(), 96.0, new MimicryStrikeNetwork.Strike(
                level.dimension().identifier(), origin, forward, getYRot(), stage, true, false,
                reach, radius, 0.0, degrees, random.nextLong(), level.getGameTime(), ground));
        level.playSound(null, getX(), getY() + 1.0, getZ(), hammer ? ModSounds.MIMICRY_VERTICAL.get() : ModSounds.MIMICRY_HORIZONTAL.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    public static boolean reduced(DamageSource source) {
        // Scaled sources are those tagged as projectile or with carmen:melee; all others take full
        // damage.
        return source.is(DamageTypeTags.IS_PROJECTILE) || source.is(MELEE);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Fall damage is refused here as well as in causeFallDamage.
        if (source.is(DamageTypes.FALL)) {
            return false;
        }
        return super.hurtServer(level, source, reduced(source) ? damage * NothingThereRules.DIRECT_DAMAGE_FACTOR : damage);
    }

    @Override
    public boolean causeFallDamage(double distance, float modifier, DamageSource source) {
        return false;
    }

    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        return hull(position, getYRot());
    }

    public static AABB hull(Vec3 p, float yaw) {
        // Rotates the four XZ corners of the MIN/MAX box by yaw and takes their extent; Y is not
        // rotated. At yaw 90, c=0 and s=-1, so corner (x,z) maps to (-z,x): an x range of [-1,1]
        // and z range of [-2,2] become x [-2,2] and z [-1,1].
        double angle = Math.toRadians(-yaw);
        double c = Math.cos(angle), s = Math.sin(angle);
        double minX = Double.POSITIVE_INFINITY, maxX = -minX, minZ = minX, maxZ = -minX;
        for (double x : new double[]{NothingThereRules.MIN[0], NothingThereRules.MAX[0]}) {
            for (double z : new double[]{NothingThereRules.MIN[2], NothingThereRules.MAX[2]}) {
                double X = x * c + z * s, Z = z * c - x * s;
                minX = Math.min(minX, X);
                maxX = Math.max(maxX, X);
                minZ = Math.min(minZ, Z);
                maxZ = Math.max(maxZ, Z);
            }
        }
        return new AABB(p.x + minX, p.y + NothingThereRules.MIN[1], p.z + minZ,
                p.x + maxX, p.y + NothingThereRules.MAX[1], p.z + maxZ);
    }

    @Override
    public boolean saveAsPassenger(ValueOutput output) {
        // A dead entity, or one removed for a reason that is not saved, writes nothing.
        if (!isAlive() || (isRemoved() && !getRemovalReason().shouldSave())) {
            return false;
        }
        // Writes the disguise shell from NothingThereDisguise in place of this entity.
        return NothingThereDisguise.shell(this).saveAsPassenger(output);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("VillagerDisguise", CompoundTag.CODEC, disguise);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key yields an empty tag, never null.
        disguise = input.read("VillagerDisguise", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        // A loaded entity starts with no lock and no attack; START stays as it was but is ignored
        // while ATTACK is -1. Health is reset to the full rules value whatever was saved.
        quarry = null;
        quarryPlayer = null;
        entityData.set(ATTACK, -1);
        setHealth(NothingThereRules.HEALTH);
    }
}
