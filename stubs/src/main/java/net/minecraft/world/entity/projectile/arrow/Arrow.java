// Stand-in for Minecraft's Arrow: a projectile that deals its base damage, scaled by speed, to what it hits.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class Arrow extends Projectile {
    private double baseDamage = 2.0D;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow shot by the owner from its eye; the weapon's Piercing is not modelled. */
    public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) {
        this(EntityType.ARROW, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
        setOwner(owner);
    }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level() instanceof ServerLevel level) {
            int damage = Mth.ceil(Math.clamp(getDeltaMovement().length() * baseDamage, 0.0D, Integer.MAX_VALUE));
            result.getEntity().hurtServer(level, damageSources().arrow(this, getOwner()), damage);
        }
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }
}
