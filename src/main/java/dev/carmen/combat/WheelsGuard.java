/*
 * Decides whether a server player is guarding and, if so, cuts damage that comes from in front. A
 * player counts as guarding through Mimicry's guard, through an active action whose id matches the
 * Long Sheng Jiu Zi or Yang Sword guard, or by using the Wheels Industry item in the main hand.
 * incomingDamage finds where the damage came from, explosions using the centers stored by the
 * detonate handler. It requires that origin to lie ahead of the defender and scales the amount by
 * kind, then reports the block to boss logic and plays the block sound. validate and stop end use
 * of the Wheels item.
 */
package dev.carmen.combat;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.BossCombatEvents;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class WheelsGuard {
    /**
     * Weak keys let an entry go once its DamageSource is no longer referenced; a missing entry
     * falls back to the source's own position.
     */
    private static final Map<DamageSource, Vec3> EXPLOSION_ORIGINS = new WeakHashMap<>();

    public static void explosion(ExplosionEvent.Detonate event) {
        // Storing the blast center means later damage from the same source is judged from the
        // explosion's middle.
        EXPLOSION_ORIGINS.put(event.getExplosion().getDamageSource(), event.getExplosion().center());
    }

    public static boolean isGuarding(LivingEntity entity) {
        // The first two routes apply only to server players; the item-use route below accepts any
        // Player.
        if (entity instanceof ServerPlayer player && MimicryDefense.isGuarding(player)) {
            return true;
        }
        if (entity instanceof ServerPlayer player && ActionController.isActing(player)) {
            ActionNetwork.State state = ActionController.snapshot(player);
            // The snapshot may be null even while acting, so it is checked before the action id is
            // read.
            if (state != null
                    && (state.action().equals(
                                LongShengJiuZiDefenseDefinition.GUARD.id())
                            || state.action().equals(
                        YangSwordDefenseDefinition.GUARD.id()))) {
                return true;
            }
        }
        // The used stack must be the very main-hand stack (reference comparison), not merely an
        // equal one.
        return entity instanceof Player player
                && player.isAlive()
                && !player.isSpectator()
                && player.isUsingItem()
                && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && player.getUseItem() == player.getMainHandItem()
                && player.getUseItem().is(ModItems.WHEELS_INDUSTRY.get());
    }

    public static boolean isInFront(Player defender, Vec3 sourcePosition) {
        // Damage without a known origin is never counted as frontal, so it is never reduced.
        if (sourcePosition == null) {
            return false;
        }
        // The dot product with the facing vector must be clearly positive, so a source exactly
        // beside the defender (dot 0) or behind fails.
        Vec3 offset = sourcePosition.subtract(defender.position());
        return offset.dot(MeleeRange.forward(defender.getYRot())) > 1.0e-7;
    }

    public static void incomingDamage(LivingIncomingDamageEvent event) {
        // Cancelled or zero damage, non-server players and players not guarding pass through
        // untouched.
        if (event.isCanceled()
                || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer defender)
                || !isGuarding(defender)) {
            return;
        }
        DamageSource source = event.getSource();
        Vec3 origin = source.is(DamageTypeTags.IS_EXPLOSION)
                ? EXPLOSION_ORIGINS.getOrDefault(source, source.getSourcePosition())
                : source.getSourcePosition();
        // Damage that bypasses invulnerability is never reduced, even from the front.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || !isInFront(defender, origin)) {
            return;
        }
        if (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_PROJECTILE)) {
            // Explosions and projectiles are cut to a fifth, for example 10 becomes 2.
            event.setAmount(event.getAmount() * 0.2F);
        } else if (isMelee(source)) {
            // These three main-hand weapons guard melee less well: 10 melee damage becomes 4 with
            // one of them and 2 otherwise. The Wheels route needs Wheels in the main hand, so 40%
            // only follows the Mimicry or action-based guards.
            boolean reducedMeleeGuard =
                    defender.getMainHandItem().is(ModItems.MIMICRY.get())
                            || defender.getMainHandItem().is(
                                    ModItems.LONG_SHENG_JIU_ZI.get())
                            || defender.getMainHandItem().is(ModItems.YANG_SWORD.get());
            event.setAmount(event.getAmount() * (reducedMeleeGuard ? 0.4F : 0.2F));
        } else {
            // Damage that is neither explosive, projectile nor melee keeps its full amount and
            // sounds no block.
            return;
        }
        // Reached only after a reduction, so boss logic and the block sound see real blocks only.
        BossCombatEvents.blocked(defender, source);
        WeaponSounds.wheelsBlock(defender);
    }

    static Vec3 sourcePosition(DamageSource source) {
        return source.is(DamageTypeTags.IS_EXPLOSION)
                ? EXPLOSION_ORIGINS.getOrDefault(source, source.getSourcePosition())
                : source.getSourcePosition();
    }

    /**
     * Melee means a direct hit whose direct entity is alive-type, with a vanilla attack, sting or
     * one of the mod's own melee damage types.
     */
    static boolean isMelee(DamageSource source) {
        return source.getDirectEntity() instanceof LivingEntity
                && source.isDirect()
                && (source.is(DamageTypeTags.IS_PLAYER_ATTACK)
                        || source.is(DamageTypes.MOB_ATTACK)
                        || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
                        || source.is(DamageTypes.STING)
                        || source.is(MookWeaponActions.CLOSING_DAMAGE)
                        || source.is(RedMistBossEntity.MELEE_DAMAGE)
                        || source.is(ArgaliaBossEntity.MELEE_DAMAGE));
    }

    /**
     * Ends a Wheels use that no longer counts as a guard, for example one held in the off hand or
     * by a spectator.
     */
    static void validate(ServerPlayer player) {
        if (player.isUsingItem()
                && player.getUseItem().is(ModItems.WHEELS_INDUSTRY.get())
                && !isGuarding(player)) {
            player.stopUsingItem();
        }
    }

    /**
     * Ends any Wheels use regardless of guard state.
     */
    static void stop(ServerPlayer player) {
        if (player.isUsingItem() && player.getUseItem().is(ModItems.WHEELS_INDUSTRY.get())) {
            player.stopUsingItem();
        }
    }

    private WheelsGuard() {
    }
}
