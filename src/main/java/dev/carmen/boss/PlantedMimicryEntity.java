package dev.carmen.boss;

import dev.carmen.core.boss.RedMistBossRules;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * One of the three weapons the Red Mist plants around the arena in its third-phase opening. It
 * stands still until RedMistOpeningWeapons launches it as a FlyingMimicryEntity or an Into the
 * Fray strike breaks it; ordinary damage and effects do not touch it.
 */
public final class PlantedMimicryEntity extends LivingEntity {
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(PlantedMimicryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> OWNER =
            SynchedEntityData.defineId(PlantedMimicryEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> BOSS =
            SynchedEntityData.defineId(PlantedMimicryEntity.class, EntityDataSerializers.STRING);

    public PlantedMimicryEntity(EntityType<? extends PlantedMimicryEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Health never changes: ordinary damage is refused and the Fray breaks it outright.
        return LivingEntity.createLivingAttributes();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(KIND, 0);
        data.define(OWNER, "");
        data.define(BOSS, "");
    }

    /** Ties the weapon to its boss and to the boss's challenged player. */
    public void bind(RedMistBossEntity boss, RedMistBossRules.PlantedWeapon kind) {
        entityData.set(KIND, kind.ordinal());
        entityData.set(OWNER, boss.ownerId() == null ? "" : boss.ownerId().toString());
        entityData.set(BOSS, boss.getUUID().toString());
    }

    public RedMistBossRules.PlantedWeapon kind() {
        return RedMistBossRules.PlantedWeapon.values()[entityData.get(KIND)];
    }

    public UUID ownerId() {
        return parse(entityData.get(OWNER));
    }

    public UUID bossId() {
        return parse(entityData.get(BOSS));
    }

    public RedMistBossEntity boss() {
        // Null on the client or when no Boss with the stored id is loaded.
        return level() instanceof ServerLevel level && bossId() != null
                && level.getEntity(bossId()) instanceof RedMistBossEntity boss ? boss : null;
    }

    /** An Into the Fray strike destroys the weapon; RedMistOpeningWeapons has already untracked it. */
    public void breakForFray() {
        discard();
    }

    private static UUID parse(String raw) {
        try {
            return raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean canBeAffected(MobEffectInstance effect) { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public void push(Entity entity) {}
    @Override public void knockback(double power, double x, double z) {}
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
}
