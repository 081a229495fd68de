/*
 * Stops mobs from targeting a player who wears Black Silence unless that player hurt them first. A
 * damaging, intentional hit from an active wearer records a grant in RETALIATION, and while it
 * stands, suppresses lets that mob target the player. Each mob tick drops grants whose player is
 * gone, inactive, in another level or beyond ESCAPE_DISTANCE; an escape puts Silence on the mob,
 * and a later Roland weapon hit doubles and then removes it. Without a grant, tickMob scrubs every
 * target, memory and anger slot pointing at the wearer. Boss-tagged mobs are never suppressed.
 */
package dev.carmen.combat;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.registry.ModEffects;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// Mobs cannot target a player wearing Black Silence unless that player attacked them.
/// A player-caused damage event grants reciprocal aggression until the player escapes out of range.
/// Every Boss-tagged mob is immune, while forced targets and memories are scrubbed directly.
public final class BlackSilenceCombat {
    /**
     * Length of the Silence effect in ticks; 200 ticks is ten seconds at twenty ticks per second.
     */
    public static final int SILENCE_TICKS = 200;
    /**
     * A grant ends once the mob is more than this many blocks away; tickMob compares squared
     * distances, so the limit is 256.
     */
    public static final double ESCAPE_DISTANCE = 16D;
    /**
     * Maps each mob to its granted players by UUID. Weak keys and weak player references let
     * unloaded mobs and players be collected. Inner maps are removed as soon as they empty, so a
     * stored inner map always holds at least one grant.
     */
    private static final Map<Mob, Map<UUID, WeakReference<Player>>> RETALIATION = new WeakHashMap<>();

    /// Marker effect put on a mob when a player it was allowed to retaliate against escapes.
    public static final class Silence extends MobEffect {
        public Silence() {
            super(MobEffectCategory.HARMFUL, 0xEEEEEE);
        }
    }

    private BlackSilenceCombat() {
    }

    /**
     * Hooks every listener below; incomingDamage is not among them and is called by
     * CombatEventBridge instead.
     */
    public static void register(IEventBus bus) {
        // LOWEST priority runs this after other listeners have picked the new target, so the
        // suppression has the last word.
        bus.addListener(EventPriority.LOWEST, (LivingChangeTargetEvent event) -> {
            if (!event.isCanceled() && suppresses(event.getEntity(), event.getNewAboutToBeSetTarget()))
                event.setNewAboutToBeSetTarget(null);
        });
        bus.addListener(BlackSilenceCombat::damage);
        bus.addListener((EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof Mob mob) BlackSilenceCombat.tickMob(mob);
        });
        // Taking off the equipment, dying, spectating or entering the Book EGO transformation ends
        // all of the player's grants on the next tick.
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player && !active(player)) clearPlayer(player);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> clearPlayer(event.getEntity()));
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> clearPlayer(event.getEntity()));
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (!event.isCanceled() && event.getEntity() instanceof Player player) clearPlayer(player);
        });
        // Sends a player who starts tracking a silenced entity its current Silence effect,
        // matching the packets that mark and removed send to existing trackers.
        bus.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity target) {
                MobEffectInstance effect = target.getEffect(ModEffects.SILENCE);
                if (effect != null)
                    viewer.connection.send(new ClientboundUpdateMobEffectPacket(target.getId(), effect, false));
            }
        });
        // Removal and expiry both send the remove packet, and only once the cancel check at LOWEST
        // shows the effect is really going away.
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Remove event) -> {
            if (!event.isCanceled() && event.getEffect().value() == ModEffects.SILENCE.get())
                removed(event.getEntity());
        });
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Expired event) -> {
            if (!event.isCanceled() && event.getEffectInstance() != null
                    && event.getEffectInstance().getEffect().value() == ModEffects.SILENCE.get())
                removed(event.getEntity());
        });
        // Clears all grants when the server stops, so none carry over to a later server started in
        // the same process.
        bus.addListener((ServerStoppedEvent event) -> RETALIATION.clear());
    }

    /**
     * Protection and grants both depend on this: the player must be alive, present, not
     * spectating, not transformed and equipped.
     */
    private static boolean active(Player player) {
        return player.isAlive() && !BookEgoTransformation.active(player) && !player.isRemoved()
                && !player.isSpectator() && BlackSilenceEquipment.isEquipped(player);
    }

    public static boolean isBoss(Mob mob) {
        return mob.is(Tags.EntityTypes.BOSSES);
    }

    /**
     * True only when a server-side, non-boss mob would target an active wearer it holds no grant
     * against. A null or non-player candidate gives false, so callers may pass possibly empty
     * targets and may cast to Player after a true result.
     */
    public static boolean suppresses(LivingEntity potentialAggressor, Entity candidate) {
        if (!(potentialAggressor instanceof Mob mob) || !(mob.level() instanceof ServerLevel)
                || !(candidate instanceof Player player) || !active(player) || isBoss(mob)) return false;
        Map<UUID, WeakReference<Player>> allowed = RETALIATION.get(mob);
        return allowed == null || !allowed.containsKey(player.getUUID());
    }

    /**
     * Runs as the last step of CombatEventBridge.onIncomingDamage. It cancels mob-attack hits that
     * a suppressed mob delivers itself; a mob's projectiles have a different direct entity and
     * still pass.
     */
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof Mob attacker && suppresses(attacker, event.getEntity())
                && source.getDirectEntity() == attacker && source.is(DamageTypes.MOB_ATTACK)) {
            event.setCanceled(true);
            return;
        }
        // A Roland weapon hit on a silenced entity deals double, so 7 becomes 14; the damage
        // listener then removes the effect.
        if (event.getAmount() > 0F && event.getEntity().hasEffect(ModEffects.SILENCE)
                && isRolandWeaponHit(source, event.getEntity())) event.setAmount(event.getAmount() * 2F);
    }

    public static boolean isRolandWeaponHit(DamageSource source, LivingEntity target) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return false;
        // Gun and wave damage count however they arrive. Melee counts only when the player is the
        // direct entity, is resolving a Roland weapon against this target, and the type is a
        // player attack or closing damage.
        return source.is(GunResolver.DAMAGE) || source.is(MookWave.DAMAGE) || source.getDirectEntity() == player
                && MeleeResolver.resolvingRolandWeapon(player, target)
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(MookWeaponActions.CLOSING_DAMAGE));
    }

    /**
     * Provocation means direct player melee, gun, wave, closing, projectile or explosion damage,
     * but never thorns, bleeding or a type tagged as causing no anger.
     */
    private static boolean intentionalAttack(DamageSource source, Player player) {
        return !source.is(DamageTypes.THORNS) && !source.is(ZelkovaStatusEffects.BLEEDING_DAMAGE)
                && !source.is(DamageTypeTags.NO_ANGER)
                && (source.is(GunResolver.DAMAGE) || source.is(MookWave.DAMAGE)
                || source.is(MookWeaponActions.CLOSING_DAMAGE)
                || source.getDirectEntity() == player && source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypeTags.IS_EXPLOSION));
    }

    /**
     * Runs after damage is applied. A hit fully soaked by absorption still counts; a hit that
     * takes neither health nor absorption is ignored.
     */
    private static void damage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel)
                || !(event.getSource().getEntity() instanceof Player player)
                || event.getHealthDamage() <= 0F && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0F) return;
        // This runs before the active check, so a Roland hit clears Silence even when the attacker
        // no longer wears Black Silence.
        if (mob.hasEffect(ModEffects.SILENCE) && isRolandWeaponHit(event.getSource(), mob))
            mob.removeEffect(ModEffects.SILENCE);
        if (!active(player) || !intentionalAttack(event.getSource(), player)) return;
        // A repeat hit only replaces the same player's reference; the grant has no timer and ends
        // only through tickMob or clearPlayer.
        RETALIATION.computeIfAbsent(mob, ignored -> new HashMap<>()).put(player.getUUID(), new WeakReference<>(player));
    }

    /**
     * Called after each entity tick. Grant bookkeeping runs for every mob, bosses included; the
     * scrub after it runs only for non-bosses.
     */
    public static void tickMob(Mob mob) {
        if (!(mob.level() instanceof ServerLevel) || !mob.isAlive() || mob.isRemoved()) return;
        Map<UUID, WeakReference<Player>> allowed = RETALIATION.get(mob);
        if (allowed != null) {
            var iterator = allowed.entrySet().iterator();
            while (iterator.hasNext()) {
                Player player = iterator.next().getValue().get();
                // A collected reference, an inactive player or a different level ends the grant
                // quietly, without Silence.
                if (player == null || !active(player) || player.level() != mob.level()) {
                    iterator.remove();
                    continue;
                }
                // For example, at 17 blocks the squared distance is 289, above 256, so the player
                // has escaped.
                if (mob.distanceToSqr(player) > ESCAPE_DISTANCE * ESCAPE_DISTANCE) {
                    iterator.remove();
                    if (!isBoss(mob)) forget(mob, player);
                    // Bosses are marked too, though their memories are left alone.
                    mark(mob, player);
                }
            }
            if (allowed.isEmpty()) RETALIATION.remove(mob);
        }
        if (isBoss(mob)) return;

        // Every slot that can hold the wearer is checked in turn; each cast holds because
        // suppresses is only true for a Player.
        LivingEntity usualTarget = mob.getTargetUnchecked();
        if (suppresses(mob, usualTarget)) forget(mob, (Player) usualTarget);
        Brain<?> brain = mob.getBrain();
        for (MemoryModuleType<LivingEntity> memory : List.of(MemoryModuleType.ATTACK_TARGET,
                MemoryModuleType.HURT_BY_ENTITY, MemoryModuleType.ROAR_TARGET)) {
            if (!brain.hasMemoryValue(memory)) continue;
            LivingEntity remembered = brain.getMemory(memory).orElse(null);
            if (suppresses(mob, remembered)) forget(mob, (Player) remembered);
        }
        if (suppresses(mob, mob.getLastHurtByMob())) forget(mob, (Player) mob.getLastHurtByMob());
        if (brain.hasMemoryValue(MemoryModuleType.ANGRY_AT)) {
            // ANGRY_AT holds a UUID; a player not found in this level gives null, which suppresses
            // rejects.
            Player player = mob.level().getPlayerByUUID(brain.getMemory(MemoryModuleType.ANGRY_AT).orElseThrow());
            if (suppresses(mob, player)) forget(mob, player);
        }
        if (mob instanceof NeutralMob neutral && neutral.getPersistentAngerTarget() != null) {
            Player player = mob.level().getPlayerByUUID(neutral.getPersistentAngerTarget().getUUID());
            if (suppresses(mob, player)) forget(mob, player);
        }
        // The Warden's anger manager is checked separately from its brain memories.
        if (mob instanceof Warden warden && warden.getAngerManagement().getActiveEntity().orElse(null) instanceof Player player
                && suppresses(mob, player)) forget(mob, player);
    }

    /**
     * An existing Silence is left as is, so another escape does not refresh its timer.
     */
    private static void mark(Mob mob, Player player) {
        if (mob.hasEffect(ModEffects.SILENCE)) return;
        // Ambient and particles off, icon on, with the escaping player recorded as the source.
        mob.addEffect(new MobEffectInstance(ModEffects.SILENCE, SILENCE_TICKS, 0, false, false, true), player);
        // addEffect can be refused, so trackers are told only when the effect actually landed.
        if (mob.hasEffect(ModEffects.SILENCE)) {
            ServerLevel level = (ServerLevel) mob.level();
            level.getChunkSource().sendToTrackingPlayers(mob,
                    new ClientboundUpdateMobEffectPacket(mob.getId(), mob.getEffect(ModEffects.SILENCE), false));
        }
    }

    /**
     * Clears every reference the mob holds to this player: target, last attacker, brain memories,
     * anger state and Warden anger.
     */
    private static void forget(Mob mob, Player player) {
        Brain<?> brain = mob.getBrain();
        // Read before anything is cleared, because the clearing below would hide whether the mob
        // was chasing.
        boolean wasChasing = mob.getTargetUnchecked() == player
                || brain.isMemoryValue(MemoryModuleType.ATTACK_TARGET, player);
        if (mob.getTargetUnchecked() == player) mob.setTarget(null);
        if (mob.getLastHurtByMob() == player) mob.setLastHurtByMob(null);
        for (MemoryModuleType<LivingEntity> memory : List.of(MemoryModuleType.ATTACK_TARGET,
                MemoryModuleType.HURT_BY_ENTITY, MemoryModuleType.ROAR_TARGET))
            if (brain.isMemoryValue(memory, player)) brain.eraseMemory(memory);
        if (brain.hasMemoryValue(MemoryModuleType.HURT_BY)
                && brain.getMemory(MemoryModuleType.HURT_BY).orElseThrow().getEntity() == player)
            brain.eraseMemory(MemoryModuleType.HURT_BY);
        if (brain.isMemoryValue(MemoryModuleType.ANGRY_AT, player.getUUID()))
            brain.eraseMemory(MemoryModuleType.ANGRY_AT);
        if (mob instanceof NeutralMob neutral && neutral.getPersistentAngerTarget() != null
                && neutral.getPersistentAngerTarget().matches(player)) {
            neutral.setPersistentAngerTarget(null);
            neutral.setPersistentAngerEndTime(-1L);
        }
        if (mob instanceof Warden warden) warden.clearAnger(player);
        // Only a mob that was chasing has its path, walk target and look target dropped, so it
        // stops heading toward the player.
        if (wasChasing) {
            mob.getNavigation().stop();
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            brain.eraseMemory(MemoryModuleType.LOOK_TARGET);
        }
    }

    /**
     * Called on logout, respawn, a death that goes through, and each tick the player is inactive;
     * mobs left with no grants are dropped.
     */
    public static void clearPlayer(Player player) {
        var iterator = RETALIATION.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            entry.getValue().remove(player.getUUID());
            if (entry.getValue().isEmpty()) iterator.remove();
        }
    }

    /**
     * Tells tracking clients to drop the Silence effect from this entity.
     */
    private static void removed(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level)
            level.getChunkSource().sendToTrackingPlayers(entity,
                    new ClientboundRemoveMobEffectPacket(entity.getId(), ModEffects.SILENCE));
    }
}
