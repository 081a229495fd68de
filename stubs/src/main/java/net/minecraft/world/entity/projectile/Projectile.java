// Stand-in for Minecraft's Projectile: an owned entity that flies by its motion and hits what lies on its path.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public abstract class Projectile extends Entity {
    private EntityReference<Entity> owner;
    // Whether the projectile has left its owner's box; the stand-in never lets a projectile hit its owner.
    private boolean leftOwner;
    private boolean leftOwnerChecked;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity entity) { owner = entity == null ? null : EntityReference.of(entity); }

    public Entity getOwner() {
        if (owner == null) return null;
        Entity entity = owner.getEntity();
        if (entity == null && level() instanceof ServerLevel server) entity = server.getEntity(owner.getUUID());
        return entity;
    }

    /** Living, pickable entities other than the owner. */
    protected boolean canHitEntity(Entity target) {
        if (!target.isAlive() || target.isSpectator() || !target.isPickable()) return false;
        return owner == null || !owner.matches(target);
    }

    /** Sets the motion toward the given direction at the given speed. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** Turns the projectile with the deflection; the deflecting entity becomes the owner. */
    public boolean deflect(ProjectileDeflection deflection, Entity deflector, EntityReference<Entity> newOwner, boolean byAttack) {
        deflection.deflect(this, deflector, getRandom());
        if (newOwner != null) owner = newOwner;
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, hit)) {
            setPos(hit.getLocation());
            hitTargetOrDeflectSelf(hit);
            return;
        }
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
    }

    /** Hits the target; the stand-in's targets never deflect projectiles on their own. */
    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult result) {
        onHit(result);
        return ProjectileDeflection.NONE;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) onHitEntity(entityHit);
        else if (result instanceof BlockHitResult blockHit) onHitBlock(blockHit);
    }

    protected void onHitEntity(EntityHitResult result) {}
    protected void onHitBlock(BlockHitResult result) {}

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (owner != null) output.putString("Owner", owner.getUUID().toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.getString("Owner").ifPresent(id -> owner = EntityReference.of(UUID.fromString(id)));
    }
}
