/*
 * Lets a player holding Durandal, Mimicry, Yang Sword or Long Sheng Jiu Zi parry hits from the
 * front during a parry action window. Melee hits are cancelled and turned into the held weapon's
 * counter, explosions are cancelled and answered with a backward leap, and projectiles are sent
 * back in a random forward direction. The event handlers share static maps: explosion centres by
 * damage source, players who dodged a blast and the tick they did so, projectiles deflected this
 * tick, and players in mid-backstep. Each parry passes through respond, which asks
 * ActionController to move the player into the response action and plays the parry sound and feeds
 * the Red Mist gauge only if that succeeds. While a counter action runs, counterProtected cancels
 * any damage not tagged as bypassing invulnerability and zeroes explosion knockback.
 */
package dev.carmen.combat;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.BossCombatEvents;
import dev.carmen.boss.FlyingMimicryEntity;
import dev.carmen.boss.NihilActorEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.boss.YesodBossEntity;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.ability.ReverseScale;
import dev.carmen.core.ability.XiaoEgoGauge;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

public final class DurandalParry {
    public static final double BACKSTEP_HEIGHT = .5;
    /**
     * Explosion centres recorded at detonation, held in a weak map keyed by damage source so an
     * entry can be dropped once the source is no longer referenced; incomingDamage prefers them
     * over the source position.
     */
    private static final Map<DamageSource, Vec3> EXPLOSION_ORIGINS = new WeakHashMap<>();
    /**
     * For each explosion source, the UUID of each player who backstepped out of it and the game
     * tick when it happened; explosionKnockback uses up these entries.
     */
    private static final Map<DamageSource, Map<UUID, Long>> AVOIDED_EXPLOSIONS = new WeakHashMap<>();
    /**
     * Maps each deflected projectile to its defender and the deflection tick, so suppressesImpact
     * can ignore a repeat hit on that defender in the same tick.
     */
    private static final Map<Projectile, DeflectedContact> DEFLECTED_CONTACTS = new WeakHashMap<>();
    /**
     * Players in a backstep, held by strong references, so entries leave only through stop or
     * clear.
     */
    private static final Map<ServerPlayer, Backstep> BACKSTEPS = new HashMap<>();

    /**
     * Detonate fires before the blast damages entities, so the centre is already stored when
     * incomingDamage checks facing.
     */
    public static void explosion(ExplosionEvent.Detonate event) {
        EXPLOSION_ORIGINS.put(event.getExplosion().getDamageSource(), event.getExplosion().center());
    }

    /**
     * Damage that is cancelled, zero or less, aimed at a non-player, or tagged as bypassing
     * invulnerability is ignored. A counter-protected player takes nothing. Otherwise the hit
     * counts only during an active parry window, or for melee while ReverseScaleCounter reports
     * guarding, and only if its origin is in front. Projectile damage that gets this far falls
     * through both branches and is left alone, because projectiles are handled at impact.
     */
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer defender))
        return;
        var source = event.getSource();
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if(counterProtected(defender)){event.setCanceled(true);return;}
        var explosion = source.is(DamageTypeTags.IS_EXPLOSION);
        var melee = !explosion && !source.is(DamageTypeTags.IS_PROJECTILE) && isMelee(source);
        if (!active(defender) && !(melee && ReverseScaleCounter.guarding(defender))) return;
        // An explosion with no recorded centre falls back to the source position.
        var origin = explosion ? EXPLOSION_ORIGINS.getOrDefault(source, source.getSourcePosition())
                : source.getSourcePosition();
        if (!WheelsGuard.isInFront(defender, origin)) return;
        // An explosion needs an accepted BACKSTEP transition. The tick is stored so that the
        // knockback event for the same blast can be zeroed.
        if (explosion) {
            if(!respond(defender, DurandalWeaponActions.BACKSTEP))return;
            event.setCanceled(true);
            AVOIDED_EXPLOSIONS.computeIfAbsent(source, ignore -> new HashMap<>())
                    .put(defender.getUUID(), defender.level().getGameTime());
            startBackstep(defender);
        } else if (melee && respond(defender, DurandalWeaponActions.COUNTER, (LivingEntity)source.getDirectEntity())) {
            event.setCanceled(true);
            BossCombatEvents.blocked(defender, source);
            if(source.getDirectEntity() instanceof RedMistBossEntity redMist)redMist.onMeleeParried(defender);
            else if(source.getDirectEntity() instanceof ArgaliaBossEntity argalia)argalia.onMeleeParried(defender);
            else if(source.getDirectEntity() instanceof YesodBossEntity yesod)yesod.onMeleeParried(defender);
            else if(source.getDirectEntity() instanceof RicardoFighterEntity ricardo)ricardo.onMeleeParried(defender);
            else if(source.getDirectEntity() instanceof NihilActorEntity nihil)nihil.onMeleeParried(defender);
        }
    }

    /**
     * Knockback is zeroed only when the stored dodge tick equals the current tick. For example, a
     * dodge at tick 500 cancels knockback at tick 500, but a stale entry met at tick 501 is
     * removed and has no effect. The per-source map is dropped once it is empty.
     */
    public static void explosionKnockback(ExplosionKnockbackEvent event) {
        if (!(event.getAffectedEntity() instanceof ServerPlayer defender))return;
        if(counterProtected(defender)&&!event.getExplosion().getDamageSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)){event.setKnockbackVelocity(Vec3.ZERO);return;}
        var avoided = AVOIDED_EXPLOSIONS.get(event.getExplosion().getDamageSource());
        if (avoided == null)return;
        var tick = avoided.remove(defender.getUUID());
        if (tick != null && tick == defender.level().getGameTime())
            event.setKnockbackVelocity(Vec3.ZERO);
        if (avoided.isEmpty())AVOIDED_EXPLOSIONS.remove(event.getExplosion().getDamageSource());
    }

    /**
     * Cancelling the impact stops the redirected projectile from still hitting the defender.
     */
    public static void projectileImpact(ProjectileImpactEvent event) {
        if (!event.isCanceled() && event.getRayTraceResult() instanceof EntityHitResult hit
                && tryDeflect(event.getProjectile(), hit))event.setCanceled(true);
    }

    /**
     * The checks run in order: an active window, a live projectile in front, then an accepted
     * DEFLECT transition, so the transition is tried only for valid hits. Mimicry's flying weapon
     * is sent to the boss rather than redirected, and if that fails the hit goes through.
     */
    private static boolean tryDeflect(Projectile projectile, EntityHitResult hit) {
        if (!(hit.getEntity() instanceof ServerPlayer defender) || !active(defender))return false;
        if (!projectile.isAlive()||!WheelsGuard.isInFront(defender, projectile.position()))return false;
        if(!respond(defender, DurandalWeaponActions.DEFLECT))return false;
        if (projectile instanceof FlyingMimicryEntity weapon) {
            if(!weapon.deflectToBoss(defender))return false;
            ((ParryProjectileAccess) projectile).carmen$resetParryOwner();
            DEFLECTED_CONTACTS.put(projectile, new DeflectedContact(defender.getUUID(),
                    defender.level().getGameTime()));
            return true;
        }
        // The floor keeps a stationary projectile moving after it is deflected.
        var speed = Math.max(.001, projectile.getDeltaMovement().length());
        var forward = MeleeRange.forward(defender.getYRot());
        // Random direction within the hemisphere in front of the defender
        var lift = Math.max(.0001, defender.getRandom().nextDouble());
        var angle = defender.getRandom().nextDouble() * Math.PI * 2;
        var radius = Math.sqrt(1 - lift * lift);
        // A horizontal vector perpendicular to forward in the xz plane.
        var side = new Vec3(forward.z, 0, -forward.x);
        var direction = forward.scale(lift)
                .add(side.scale(radius * Math.cos(angle)))
                .add(0, radius * Math.sin(angle), 0);
        ProjectileDeflection deflection = (entity, ignored, random) -> {
            entity.setDeltaMovement(direction.scale(speed));
            // Yaw and pitch come from the new direction. Setting the previous-tick rotations to
            // match them stops interpolation from the old heading.
            entity.setYRot((float)Math.toDegrees(Math.atan2(direction.x, direction.z)));
            entity.setXRot((float)Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
            entity.yRotO = entity.getYRot();entity.xRotO = entity.getXRot();entity.needsSync = true;
        };
        // If the vanilla deflect reports no deflection, the same redirect is applied directly and
        // the defender becomes the owner, so the parry still takes effect.
        if (!projectile.deflect(deflection, defender, EntityReference.of(defender), true)) {
            deflection.deflect(projectile, defender, defender.getRandom());
            projectile.setOwner(defender);
        }
        ((ParryProjectileAccess) projectile).carmen$resetParryOwner();
        DEFLECTED_CONTACTS.put(projectile, new DeflectedContact(defender.getUUID(),
                defender.level().getGameTime()));
        return true;
    }

    /**
     * Impact hook: first suppresses a repeat hit in the same tick, otherwise tries a deflect on
     * entity hits.
     */
    public static boolean interceptImpact(Projectile projectile, HitResult hit) {
        return suppressesImpact(projectile, hit) || hit instanceof EntityHitResult entity
                && tryDeflect(projectile, entity);
    }

    /**
     * For ray attacks from origin, a counter-protected player always blocks. Otherwise the block
     * needs an active window, an origin in front and an accepted DEFLECT.
     */
    public static boolean deflectRay(ServerPlayer defender, Vec3 origin) {
        return counterProtected(defender) || active(defender) && WheelsGuard.isInFront(defender, origin)
                && respond(defender, DurandalWeaponActions.DEFLECT);
    }

    /**
     * True only for an entity hit on the recorded defender in the same tick as the deflection.
     * Later ticks hit normally, and the entry stays until the projectile key is collected or clear
     * runs.
     */
    public static boolean suppressesImpact(Projectile projectile, HitResult hit) {
        var contact = DEFLECTED_CONTACTS.get(projectile);
        return contact != null && contact.tick() == projectile.level().getGameTime()
                && hit instanceof EntityHitResult entity
                && contact.defender().equals(entity.getEntity().getUUID());
    }

    /**
     * The main hand must hold one of the four weapons and the current action must be one of the
     * listed parry or recovery ids. The seconds since the first start must also fall inside
     * Durandal's window, which applies to every weapon. For example, starting at tick 100 and
     * checking at tick 110 gives 0.5 seconds.
     */
    private static boolean active(ServerPlayer player) {
        ActionController.advanceHeldGuard(player);
        if (!player.getMainHandItem().is(ModItems.DURANDAL.get()) && !player.getMainHandItem().is(ModItems.MIMICRY.get())
                && !player.getMainHandItem().is(ModItems.YANG_SWORD.get()) && !player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                || !ActionController.isActing(player))return false;
        var state = ActionController.snapshot(player);
        return state != null && (state.action().equals(DurandalParryDefinition.PARRY.id())
                || state.action().equals(MimicryDefenseDefinition.PARRY.id())
                || state.action().equals(MimicryDefenseDefinition.RECOVERY.id())
                || state.action().equals(YangSwordDefenseDefinition.PARRY.id())
                || state.action().equals(YangSwordDefenseDefinition.RECOVERY.id())
                || state.action().equals(LongShengJiuZiDefenseDefinition.PARRY.id())
                || state.action().equals(LongShengJiuZiDefenseDefinition.RECOVERY.id())) && !state.starts().isEmpty()
                && DurandalParryDefinition.INSTANCE.active((player.level().getGameTime()
                - state.starts().getFirst()) / 20.0);
    }

    /**
     * Protection covers any counter action, including Reverse Scale counters, from its first start
     * tick onward, whatever item is held.
     */
    public static boolean counterProtected(ServerPlayer player) {
        ActionController.advanceHeldGuard(player);
        if (!ActionController.isActing(player))return false;
        var state = ActionController.snapshot(player);
        return state != null&&(state.action().equals(DurandalParryDefinition.COUNTER.id())
                    ||state.action().equals(MimicryDefenseDefinition.COUNTER.id())
                    ||state.action().equals(YangSwordDefenseDefinition.COUNTER.id())
                    ||state.action().equals(LongShengJiuZiDefenseDefinition.COUNTER.id())
                    ||ReverseScaleDefinition.isCounter(state.action()))
                    && !state.starts().isEmpty()&&player.level().getGameTime()>=state.starts().getFirst();
    }

    private static boolean respond(ServerPlayer player, WeaponActionSet.Binding response) {
        return respond(player, response, null);
    }

    /**
     * Swaps the Durandal binding for the held weapon's own binding. Durandal must currently be in
     * PARRY, while the other weapons use their current action as the expected one. When Long Sheng
     * Jiu Zi counters under Reverse Scale, the Xiao gauge ticks and ReverseScaleCounter decides,
     * detonating on the attacker from GUARD. In every other case ActionController.transition
     * decides.
     */
    private static boolean respond(ServerPlayer player, WeaponActionSet.Binding response, LivingEntity attacker) {
        var expected = DurandalParryDefinition.PARRY.id();
        var reverseScale=false;
        if (player.getMainHandItem().is(ModItems.YANG_SWORD.get())) {
            expected = ActionController.snapshot(player).action();
            response = response == DurandalWeaponActions.COUNTER ? YangSwordWeaponActions.COUNTER
                    : response == DurandalWeaponActions.DEFLECT ? YangSwordWeaponActions.DEFLECT
                    : YangSwordWeaponActions.BACKSTEP;
        }
        if (player.getMainHandItem().is(ModItems.MIMICRY.get())) {
            expected = ActionController.snapshot(player).action();
            response = response == DurandalWeaponActions.COUNTER ? MimicryDefense.COUNTER
                    : response == DurandalWeaponActions.DEFLECT ? MimicryDefense.DEFLECT
                    : MimicryDefense.BACKSTEP;
        }
        if (player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())) {
            expected = ActionController.snapshot(player).action();
            if(response==DurandalWeaponActions.COUNTER&&ReverseScale.active(player))XiaoEgoGauge.tick(player,player.level().getGameTime());
            reverseScale = response==DurandalWeaponActions.COUNTER&&ReverseScale.active(player);
            response = response == DurandalWeaponActions.COUNTER ? LongShengJiuZiWeaponActions.COUNTER
                    : response == DurandalWeaponActions.DEFLECT ? LongShengJiuZiWeaponActions.DEFLECT
                    : LongShengJiuZiWeaponActions.BACKSTEP;
        }
        if(reverseScale?((expected.equals(LongShengJiuZiDefenseDefinition.GUARD.id()))?
                        !ReverseScaleCounter.detonate(player,attacker):!ReverseScaleCounter.respond(player,expected))
                :!ActionController.transition(player,expected,response,player.level().getGameTime()))return false;
        WeaponSounds.parry(player);RedMistGauge.parry(player);return true;
    }

    /**
     * Melee means a living attacker dealing direct damage of one of the listed contact types,
     * including the mod's closing and boss melee types.
     */
    private static boolean isMelee(DamageSource source) {
        return source.getDirectEntity() instanceof LivingEntity&&source.isDirect()
                &&(source.is(DamageTypeTags.IS_PLAYER_ATTACK)||source.is(DamageTypes.MOB_ATTACK)
                ||source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)||source.is(DamageTypes.STING)
                ||source.is(MookWeaponActions.CLOSING_DAMAGE)||source.is(RedMistBossEntity.MELEE_DAMAGE)
                ||source.is(ArgaliaBossEntity.MELEE_DAMAGE));
    }

    /**
     * Launches the player backward at BACKSTEP_HEIGHT over Durandal's backstep distance.
     * hurtMarked makes the new velocity reach the client. The level and the exact stack are stored
     * so tick can spot a change.
     */
    private static void startBackstep(ServerPlayer player) {
        var impulse = OldBoysLaunch.impulse(player, MeleeRange.forward(player.getYRot()).scale(-1),
                BACKSTEP_HEIGHT, DurandalParryDefinition.INSTANCE.backstepDistance());
        player.setDeltaMovement(impulse.movement());
        player.needsSync = true;player.hurtMarked = true;
        BACKSTEPS.put(player, new Backstep(player.level().getGameTime(), impulse.flightTicks(), player.level(),
                player.getMainHandItem()));
    }

    public static void tick(ServerPlayer player) {
        tick(player, player.level().getGameTime());
    }

    /**
     * Ends the backstep early on death, spectator mode, a level change or a different main hand
     * stack instance. Otherwise it ends once flightTicks have passed: a start at 200 with 8 flight
     * ticks stops at tick 208.
     */
    public static void tick(ServerPlayer player, double tick) {
        var backstep = BACKSTEPS.get(player);
        if (backstep == null)return;
        if (!player.isAlive() || player.isSpectator() || player.level() != backstep.level
                || player.getMainHandItem() != backstep.stack)stop(player);
        else if (tick - backstep.startTick >= backstep.flightTicks)stop(player);
    }

    /**
     * Zeroes horizontal velocity but keeps vertical, so the player keeps falling. Does nothing if
     * no backstep is recorded.
     */
    public static void stop(ServerPlayer player) {
        if (BACKSTEPS.remove(player) == null)return;
        var velocity = player.getDeltaMovement();
        player.setDeltaMovement(0, velocity.y, 0);
        player.needsSync = true;player.hurtMarked = true;
    }

    /**
     * Empties all four maps, dropping every recorded explosion, dodge, deflection and backstep.
     */
    public static void clear() {
        BACKSTEPS.clear();EXPLOSION_ORIGINS.clear();
        AVOIDED_EXPLOSIONS.clear();DEFLECTED_CONTACTS.clear();
    }

    private record DeflectedContact(UUID defender, long tick) {}
    private record Backstep(double startTick, int flightTicks, Level level, ItemStack stack) {}
    private DurandalParry() {}
}
