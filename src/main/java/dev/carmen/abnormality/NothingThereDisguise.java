/*
 * Hides a Nothing There abnormality inside some village villagers and swaps between the two forms.
 * When structure generation spawns a villager inside a village, a one-time roll stores true or
 * false in the NOTHING_THERE attachment; only true marks the villager as hidden. Hidden villagers
 * are checked after every server tick and turn into a NothingThereEntity when a nearby, visible,
 * non-creative player is found, and damage can force the same swap. The entity keeps a saved tag
 * of the villager so that conceal can rebuild the villager later. Each swap adds the new entity
 * before discarding the old one.
 */
package dev.carmen.abnormality;

import dev.carmen.combat.MeleeResolver;
import dev.carmen.core.abnormality.NothingThereRules;
import dev.carmen.entity.NothingThereEntity;
import dev.carmen.registry.ModAbnormalities;
import dev.carmen.registry.ModAttachments;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class NothingThereDisguise {
    public static void register(IEventBus bus) {
        bus.addListener(NothingThereDisguise::onSpawn);
        bus.addListener(NothingThereDisguise::onTick);
    }

    /**
     * Only villagers placed by structure generation are considered, and a villager that already
     * has the attachment is never rolled again. Villagers outside a village piece get no
     * attachment at all. The roll compares a uniform double in [0,1) with SPAWN_CHANCE, so a
     * chance of 0.05 would hide about one villager in twenty. False is stored as well, so the
     * outcome stays fixed.
     */
    private static void onSpawn(FinalizeSpawnEvent event) {
        if (event.getEntity() instanceof Villager villager
                && event.getSpawnType() == EntitySpawnReason.STRUCTURE
                && event.getLevel() instanceof WorldGenRegion region
                && !villager.hasData(ModAttachments.NOTHING_THERE)) {
            // The server level's structure manager is scoped to the region being generated before
            // asking whether the villager's block lies in a village piece.
            StructureManager structures = region.getLevel().structureManager().forWorldGenRegion(region);
            if (!structures.getStructureWithPieceAt(villager.blockPosition(), StructureTags.VILLAGE).isValid()) {
                return;
            }
            villager.setData(ModAttachments.NOTHING_THERE, villager.getRandom().nextDouble() < NothingThereRules.SPAWN_CHANCE);
        }
    }

    /**
     * hasData is checked first, so a villager that never received the attachment counts as not
     * hidden instead of reading a default value.
     */
    public static boolean hidden(Villager villager) {
        return villager.hasData(ModAttachments.NOTHING_THERE) && villager.getData(ModAttachments.NOTHING_THERE);
    }

    /**
     * A target must be alive, still connected, in the same level instance, and in neither creative
     * nor spectator mode. A null player is rejected, so callers may pass null.
     */
    public static boolean validPlayer(ServerPlayer player, ServerLevel level) {
        return player != null && player.isAlive() && !player.hasDisconnected() && player.level() == level
                && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Returns the nearest valid player within REVEAL_DISTANCE that the entity can see, or null on
     * the client or when no player qualifies. Distances stay squared to avoid square roots: with a
     * distance of 8, a player 9 blocks away gives 81 against 64 and is skipped.
     */
    public static ServerPlayer discover(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        return level.players().stream()
                .filter(player -> validPlayer(player, level) && entity.distanceToSqr(player) <= NothingThereRules.REVEAL_DISTANCE * NothingThereRules.REVEAL_DISTANCE && entity.hasLineOfSight(player))
                .min(Comparator.comparingDouble(entity::distanceToSqr))
                .orElse(null);
    }

    /**
     * Non-hidden villagers return at once, so only hidden ones pay for the player scan on each
     * tick.
     */
    private static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)
                || !(villager.level() instanceof ServerLevel)
                || !villager.isAlive()
                || !hidden(villager)) {
            return;
        }
        ServerPlayer player = discover(villager);
        if (player != null) {
            reveal(villager, player);
        }
    }

    /**
     * Returns one of three answers to the caller. Null means the villager is not a live hidden
     * one, the hit cannot hurt it, or the reveal failed. False means fall damage, which neither
     * reveals nor hurts. Otherwise it returns the result of passing the same source and amount to
     * the revealed entity inside MeleeResolver.withReplacement. A valid attacking player becomes
     * the lock-on target; otherwise the nearest visible player is used, which may be null.
     */
    public static Boolean damage(Villager villager, ServerLevel level, DamageSource source, float amount) {
        if (!hidden(villager) || amount <= 0 || !villager.isAlive() || villager.isRemoved()
                || villager.isInvulnerableTo(level, source)) {
            return null;
        }
        if (source.is(DamageTypes.FALL)) {
            return false;
        }
        ServerPlayer attacker = source.getEntity() instanceof ServerPlayer player && validPlayer(player, level)
                ? player : discover(villager);
        NothingThereEntity revealed = reveal(villager, attacker);
        return revealed == null ? null : MeleeResolver.withReplacement(villager, revealed,
                () -> revealed.hurtServer(level, source, amount));
    }

    /**
     * Saves the villager's full state without its type id and ignores save problems, so that shell
     * can load the tag back into a fresh villager.
     */
    public static CompoundTag snapshot(Villager villager) {
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, villager.registryAccess());
        villager.saveWithoutId(output);
        return output.buildResult();
    }

    /**
     * Returns null on the client, for a dead or removed villager, or when the entity cannot be
     * created or added. The villager is discarded only after the new entity has entered the level,
     * so a failed add leaves the villager in place.
     */
    public static NothingThereEntity reveal(Villager villager, ServerPlayer target) {
        if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive() || villager.isRemoved()) {
            return null;
        }
        NothingThereEntity entity = ModAbnormalities.NOTHING_THERE.get()
                .create(level, EntitySpawnReason.CONVERSION);
        if (entity == null) {
            return null;
        }
        entity.setDisguise(snapshot(villager));
        entity.snapTo(villager.getX(), villager.getY(), villager.getZ(), villager.getYRot(), 0);
        entity.setCustomName(villager.getCustomName());
        // Each effect is copied into a new instance, so the two entities never share effect
        // objects.
        villager.getActiveEffects().forEach(effect -> entity.addEffect(new MobEffectInstance(effect)));
        entity.setRemainingFireTicks(villager.getRemainingFireTicks());
        if (!level.addFreshEntity(entity)) {
            return null;
        }
        villager.discard();
        // Lock-on happens only after the swap and only for a valid player, so a null target simply
        // leaves the entity without one.
        if (validPlayer(target, level)) {
            entity.lockOn(target, true);
        }
        return entity;
    }

    /**
     * Builds a villager from the saved disguise but does not add it to the level; conceal does
     * that. It throws instead of returning null when no villager can be created.
     */
    public static Villager shell(NothingThereEntity entity) {
        Villager villager = EntityType.VILLAGER.create(entity.level(), EntitySpawnReason.CONVERSION);
        if (villager == null) {
            throw new IllegalStateException("Cannot restore Nothing There villager");
        }
        if (!entity.disguise().isEmpty()) {
            // The tag is copied before loading, so the stored disguise stays intact for later
            // swaps.
            villager.load(TagValueInput.create(
                    ProblemReporter.DISCARDING, entity.registryAccess(), entity.disguise().copy()));
        }
        // These steps run after load so they override the saved state: they apply the entity's
        // current position, the hidden flag so the villager can reveal again, full health, and the
        // entity's effects and fire in place of those saved with the villager.
        villager.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), 0);
        villager.setData(ModAttachments.NOTHING_THERE, true);
        villager.setHealth(villager.getMaxHealth());
        villager.removeAllEffects();
        entity.getActiveEffects().forEach(effect -> villager.addEffect(new MobEffectInstance(effect)));
        villager.setRemainingFireTicks(entity.getRemainingFireTicks());
        return villager;
    }

    /**
     * Returns false with no change if the entity is not live on the server or the villager cannot
     * be added. The entity is discarded only after the villager is in the level.
     */
    public static boolean conceal(NothingThereEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive() || entity.isRemoved()) {
            return false;
        }
        Villager villager = shell(entity);
        if (!level.addFreshEntity(villager)) {
            return false;
        }
        entity.discard();
        return true;
    }

    private NothingThereDisguise() {
    }
}
