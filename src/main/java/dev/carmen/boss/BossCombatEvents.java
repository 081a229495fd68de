/*
 * Applies boss-specific combat rules through event listeners: damage caps for several boss
 * entities, death cancellation at a health floor, weaker armor against two boss attackers, and
 * ranged counters for the Red Mist boss. Counters work on two paths: incoming-damage handling
 * cancels area, burst, gun or projectile damage from the boss owner, while impact handling turns
 * the owner's projectiles into a random forward cone. A weak map keyed by projectile remembers
 * which boss deflected it and on which game tick, so a repeat impact in that tick is cancelled
 * without spending another counter. The map is emptied when the server stops, and nothing runs
 * until register is called on a bus.
 */
package dev.carmen.boss;

import dev.carmen.combat.FuriosoBurst;
import dev.carmen.combat.GunResolver;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.ParryProjectileAccess;
import dev.carmen.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class BossCombatEvents {
    public static void register(IEventBus bus) {
        RicardoCombat.register(bus);
        bus.addListener(EventPriority.HIGH, BossCombatEvents::incoming);
        bus.addListener(EventPriority.LOWEST, ArgaliaCombat::damage);
        // Runs after damage is applied and passes the result on: blocked hits on a player
        // defender, damage taken by a Red Wolf, and damage dealt by a Red Mist boss or Red Wolf.
        // All four checks are independent, so one event can trigger several.
        bus.addListener(EventPriority.LOWEST, (LivingDamageEvent.Post event) -> {
            if (event.getBlockedDamage() > 0f && event.getEntity() instanceof ServerPlayer defender) {
                blocked(defender, event.getSource());
            }
            if (event.getEntity() instanceof RedWolfEntity actor) {
                actor.recordIncomingDamage(event.getSource(), BossChallengeManager.resolvedHealthDamage(event));
            }
            // The boss is only credited for damage to other entities, not for hurting itself.
            if (event.getSource().getEntity() instanceof RedMistBossEntity boss && event.getEntity() != boss) {
                boss.absorbHealthDamage(BossChallengeManager.resolvedHealthDamage(event));
            }
            if (event.getSource().getEntity() instanceof RedWolfEntity actor) {
                actor.absorbHealthDamage(event.getEntity(), event.getSource(), BossChallengeManager.resolvedHealthDamage(event));
            }
        });
        // LOWEST priority so the cap sees the damage after other listeners have changed it.
        // Absorption is taken out first and only the rest is capped: with 4 absorption and 10
        // damage, 4 passes through and capHealthDamage gets 6; with 3 damage, all 3 is absorbed
        // and the cap gets 0.
        bus.addListener(EventPriority.LOWEST, (LivingDamageEvent.Pre event) -> {
            if (event.getEntity() instanceof RedMistBossEntity boss) {
                float absorbed = Math.min(boss.getAbsorptionAmount(), event.getNewDamage());
                event.setNewDamage(absorbed + boss.capHealthDamage(event.getNewDamage() - absorbed));
            } else if (event.getEntity() instanceof ArgaliaBossEntity argalia) {
                float absorbed = Math.min(argalia.getAbsorptionAmount(), event.getNewDamage());
                event.setNewDamage(absorbed + argalia.capHealthDamage(event.getNewDamage() - absorbed));
            } else if (event.getEntity() instanceof RicardoFighterEntity ricardo
                    && ricardo.isRicardo()) {
                float absorbed = Math.min(ricardo.getAbsorptionAmount(), event.getNewDamage());
                event.setNewDamage(absorbed + ricardo.capHealthDamage(event.getNewDamage() - absorbed));
            } else if (event.getEntity() instanceof NihilActorEntity nihil) {
                float absorbed = Math.min(nihil.getAbsorptionAmount(), event.getNewDamage());
                event.setNewDamage(absorbed + nihil.capHealthDamage(event.getNewDamage() - absorbed));
            }
        });
        // HIGHEST priority so the death is cancelled before other death listeners act. A positive
        // health floor restores health to that floor and cancels the death; a floor of zero or
        // less lets the death proceed.
        bus.addListener(EventPriority.HIGHEST, (LivingDeathEvent event) -> {
            if (event.getEntity() instanceof RicardoFighterEntity ricardo
                    && ricardo.healthFloor() > 0f) {
                ricardo.setHealth(ricardo.healthFloor());
                event.setCanceled(true);
            }
            if (event.getEntity() instanceof ArgaliaBossEntity argalia
                    && argalia.healthFloor() > 0f) {
                argalia.setHealth(argalia.healthFloor());
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, (ProjectileImpactEvent event) -> {
            // Impacts already cancelled are left alone; cancelling an intercepted impact stops the
            // normal hit from being processed.
            if (event.isCanceled()) return;
            if (interceptImpact(event.getProjectile(), event.getRayTraceResult())) event.setCanceled(true);
        });
        // Clears the deflection records so projectile entries do not outlive a server session.
        bus.addListener((ServerStoppedEvent event) -> DEFLECTED.clear());
    }

    /**
     * Forwards a player's successful block to the Argalia logic, and to a Yesod boss when that
     * boss was the direct attacker.
     */
    public static void blocked(ServerPlayer defender, DamageSource source) {
        ArgaliaCombat.blocked(defender, source);
        if (source.getDirectEntity() instanceof YesodBossEntity boss) {
            boss.onAttackBlocked(defender, source);
        }
    }

    /**
     * Which boss deflected a projectile and on which game tick.
     */
    private record Contact(UUID defender, long tick) {}

    private static void incoming(LivingIncomingDamageEvent event) {
        // Cancelled or non-positive damage is ignored.
        if (event.isCanceled() || event.getAmount() <= 0f) return;
        if (event.getSource().getEntity() instanceof RedMistBossEntity
                || event.getSource().getEntity() instanceof ArgaliaBossEntity) {
            // Damage from a Red Mist or Argalia attacker keeps only 80% of the armor reduction, so
            // an armor reduction of 5 becomes 4 and one more point gets through.
            event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, reduction) -> reduction * 0.80F);
        }
        if (!(event.getEntity() instanceof RedMistBossEntity boss)) return;
        DamageSource source = event.getSource();
        if (source.getDirectEntity() instanceof FlyingMimicryEntity) return;
        // Only damage caused by the boss's owner can be countered, and the null check must come
        // before the UUID comparison.
        if (source.getEntity() == null || !source.getEntity().getUUID().equals(boss.ownerId())) return;
        // Explosions, wave damage and bursts count as backstep counters; gun damage and direct
        // projectile hits count as deflects. receiveRangedCounter decides whether a counter is
        // available, and only then is the damage cancelled and the parry sound played.
        boolean backstep = source.is(MookWave.DAMAGE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(FuriosoBurst.DAMAGE)
                || source.is(FuriosoBurst.RED_MIST_DAMAGE);
        boolean deflect = source.is(GunResolver.DAMAGE) || source.getDirectEntity() instanceof Projectile;
        if ((backstep || deflect) && boss.receiveRangedCounter(backstep)) {
            event.setCanceled(true);
            cue(boss);
        }
    }

    /**
     * Returns true when the impact should be cancelled because the Red Mist boss deflected the
     * projectile.
     */
    public static boolean interceptImpact(Projectile projectile, HitResult hit) {
        if (!(hit instanceof EntityHitResult contact) || !(contact.getEntity() instanceof RedMistBossEntity boss)) {
            return false;
        }
        Contact previous = DEFLECTED.get(projectile);
        // The same projectile hitting the same boss again in the same tick is cancelled again
        // without another counter.
        if (previous != null
                && previous.defender.equals(boss.getUUID())
                && previous.tick == boss.level().getGameTime()) {
            return true;
        }
        // Flying mimicry, dead or ownerless projectiles, projectiles not owned by the boss's
        // owner, or no available counter leave the impact untouched.
        if (projectile instanceof FlyingMimicryEntity || !projectile.isAlive()
                || projectile.getOwner() == null
                || !projectile.getOwner().getUUID().equals(boss.ownerId())
                || !boss.receiveRangedCounter(false)) {
            return false;
        }
        // Speed has a small floor so a nearly still projectile still moves after redirection.
        double speed = Math.max(0.001D, projectile.getDeltaMovement().length());
        Vec3 forward = MeleeRange.forward(boss.getYRot());
        // front is the cosine of the angle away from the boss's facing, in (0,1], and radius is
        // the matching sine; angle picks the spot around that axis. For a horizontal unit forward
        // vector the result has unit length: front 1 points straight ahead, and the 0.0001 floor
        // keeps the direction slightly in front of the boss.
        double front = Math.max(0.0001D, boss.getRandom().nextDouble());
        double angle = boss.getRandom().nextDouble() * Math.PI * 2D;
        double radius = Math.sqrt(1D - front * front);
        Vec3 direction = forward.scale(front)
                .add(new Vec3(forward.z, 0D, -forward.x).scale(radius * Math.cos(angle)))
                .add(0D, radius * Math.sin(angle), 0D);
        ProjectileDeflection deflection = (deflected, deflectingEntity, random) -> {
            deflected.setDeltaMovement(direction.scale(speed));
            deflected.setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
            deflected.setXRot((float) Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
            // Previous rotations are set to the new ones so the projectile does not turn smoothly
            // from its old heading; needsSync sends the change to clients.
            deflected.yRotO = deflected.getYRot();
            deflected.xRotO = deflected.getXRot();
            deflected.needsSync = true;
        };
        // If the built-in deflect refuses, the same redirection is applied by hand and the boss
        // takes ownership.
        if (!projectile.deflect(deflection, boss, EntityReference.of(boss), true)) {
            deflection.deflect(projectile, boss, boss.getRandom());
            projectile.setOwner(boss);
        }
        ((ParryProjectileAccess) projectile).carmen$resetParryOwner();
        // Recorded so a repeat impact in this tick is recognised above.
        DEFLECTED.put(projectile, new Contact(boss.getUUID(), boss.level().getGameTime()));
        cue(boss);
        return true;
    }

    /**
     * A null player excludes no listener, so everyone nearby hears the parry.
     */
    private static void cue(RedMistBossEntity boss) {
        boss.level().playSound(null, boss.getX(), boss.getY(), boss.getZ(),
                ModSounds.PARRY.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    /**
     * Weak keys let projectiles drop out once nothing else references them.
     */
    private static final Map<Projectile, Contact> DEFLECTED = new WeakHashMap<>();
    private BossCombatEvents() {}
}
