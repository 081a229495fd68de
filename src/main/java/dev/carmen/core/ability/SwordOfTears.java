/*
 * Server-side ability state for the Sword of Tears page. arm sets a per-player armed flag. Each
 * release then adds one seal stack and 200 ticks to a State stored in the seal attachment, and
 * applySeal shrinks maximum health through a transient modifier. strike damages living targets
 * within 32 blocks by five times the maximum health lost, and stacks a mark State on every target
 * it actually hurt. tick is meant to run per player and tickMark per living entity each server
 * tick. refreshVisual merges seal and mark stacks into one visual count.
 */
package dev.carmen.core.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.network.AbnormalityBookNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModSounds;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sword of Tears book page. While armed, each release adds one seal stack (up to four) and
 * TICKS_PER_SWORD ticks of duration. Every seal lowers the wielder's maximum HP by 20%, and the
 * lost maximum HP is dealt as damage to nearby targets, which receive a mark in return.
 */
public final class SwordOfTears {
    /**
     * Caps seal and mark stacks, the visual count and the codec range, and is the number of
     * releases per arming.
     */
    public static final int MAX_SWORDS = 4;
    /**
     * Each release adds this many ticks, so the codec accepts at most 4 * 200 = 800 ticks.
     */
    public static final int TICKS_PER_SWORD = 200;
    /**
     * Applied per stack to the unsealed maximum: with 20 natural HP, one stack targets 16 and four
     * stacks target 4, before sanitizeValue clamps the result.
     */
    public static final double SEALED_FRACTION = 0.2D;
    /** The maximum HP lost to the seal is multiplied by this to give the damage of each release. */
    public static final double DAMAGE_MULTIPLIER = 5.0D;
    /**
     * Used both to inflate the cube-shaped entity query and as the spherical distance test in
     * inRange.
     */
    public static final double RADIUS = 32.0D;
    /**
     * Id of the seal modifier; unsealedRawMaximum skips it so the seal never compounds on itself.
     */
    public static final Identifier HEALTH_ATTRIBUTE = Identifier.parse("carmen:sword_of_tears_seal");

    /**
     * Shared shape for the wielder's seal and a target's mark: a stack count plus remaining ticks.
     */
    public record State(int stacks, int ticks) {
        public static final State EMPTY = new State(0, 0);
        /**
         * Decoding fails for stacks outside 0..4 or ticks outside 0..800.
         */
        public static final Codec<State> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, MAX_SWORDS).fieldOf("stacks").forGetter(State::stacks),
                Codec.intRange(0, MAX_SWORDS * TICKS_PER_SWORD).fieldOf("ticks").forGetter(State::ticks))
                .apply(instance, State::new));

        /**
         * Both parts must be positive, so a State with stacks but no ticks counts as inactive.
         */
        public boolean active() {
            return stacks > 0 && ticks > 0;
        }

        /**
         * The final tick drops straight to EMPTY, resetting stacks too: State(3,2) becomes
         * State(3,1), then EMPTY.
         */
        public State tick() {
            return ticks <= 1 ? EMPTY : new State(stacks, ticks - 1);
        }
    }

    /**
     * Unarmed players report 0; armed ones report swords left, e.g. armed with 1 stack gives 3.
     */
    public static int remaining(ServerPlayer player) {
        if (!player.getData(ModAttachments.SWORD_OF_TEARS_ARMED)) return 0;
        return MAX_SWORDS - player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).stacks();
    }

    /**
     * Arms the sword when the page is available, no seal is active and the book is off cooldown.
     */
    public static boolean arm(ServerPlayer player) {
        // remaining <= 0 holds when unarmed, and also when armed with all four stacks used. Arming
        // additionally needs no live seal and no book cooldown.
        if (!(eligible(player) && remaining(player) <= 0
                && !player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).active()
                && player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() <= 0)) return false;
        AbnormalityBookAbilities.cancelTargeting(player);
        // A pre-expired sentinel lets the first release land in the same tick as arming.
        player.setData(ModAttachments.SWORD_OF_TEARS_LAST_RELEASE, -1L);
        player.setData(ModAttachments.SWORD_OF_TEARS_ARMED, true);
        return true;
    }

    /**
     * Looks up the page's slot in the selected set and tests that bit of the availability mask.
     * For example, slot 2 checks mask & 4, and a set without the page gives slot -1 and fails.
     */
    private static boolean eligible(ServerPlayer player) {
        if (!AbnormalityBookAbilities.usable(player)) return false;
        int selected = AbnormalityPages.selected(AbnormalityBook.equippedStack(player));
        AbnormalityPages.SetDefinition set = AbnormalityPages.SETS.get(selected);
        int slot = set.pages().indexOf(AbnormalityPages.Page.SWORD_OF_TEARS);
        return slot >= 0 && (AbnormalityPages.available(player, selected) & (1 << slot)) != 0;
    }

    /** Consumes one of the four swords and adds its duration in the same step. */
    public static boolean release(ServerPlayer player, long tick) {
        // The strict comparison allows at most one release per game tick per player.
        if (!(eligible(player) && remaining(player) > 0 && tick > player.getData(ModAttachments.SWORD_OF_TEARS_LAST_RELEASE))) return false;
        State current = player.getData(ModAttachments.SWORD_OF_TEARS_SEAL);
        // A new seal cannot be started while the book is on cooldown.
        if (!current.active() && player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() > 0) return false;
        // Durations accumulate rather than reset: State(1,150) becomes State(2,350).
        State next = new State(current.stacks() + 1, current.ticks() + TICKS_PER_SWORD);
        // The new state is stored before applySeal, so the modifier is computed for the new stack
        // count.
        player.setData(ModAttachments.SWORD_OF_TEARS_LAST_RELEASE, tick);
        player.setData(ModAttachments.SWORD_OF_TEARS_SEAL, next);
        double natural = applySeal(player);
        // Only the first sword counts as a Nihil cast.
        if (next.stacks() == 1) AbnormalityBookAbilities.cast(player, "nihil", 1);
        // The fourth release disarms, so remaining drops to 0 while the seal keeps running.
        if (next.stacks() == MAX_SWORDS) cancel(player);
        refreshVisual(player);
        // Damage uses the total health lost so far, not just this release's share. At 20 natural
        // HP, one stack gives (20 - 16) * 5 = 20 and two stacks give (20 - 12) * 5 = 40.
        float damage = (float) (Math.max(0.0D, natural - player.getMaxHealth()) * DAMAGE_MULTIPLIER);
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                ModSounds.NIHIL_DESPAIR_STAB.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // Marks receive the seal's remaining ticks so they last at least as long as the seal.
        strike(player, damage, next.ticks());
        return true;
    }

    /**
     * Only disarms; an active seal keeps ticking. Targeting is synced only when the flag actually
     * flips.
     */
    public static void cancel(ServerPlayer player) {
        if (player.getData(ModAttachments.SWORD_OF_TEARS_ARMED)) {
            player.setData(ModAttachments.SWORD_OF_TEARS_ARMED, false);
            AbnormalityBookNetwork.syncTargeting(player);
        }
    }

    public static void tick(ServerPlayer player) {
        // Disarms if the page stopped being eligible while swords were still left.
        if (remaining(player) > 0 && !eligible(player)) cancel(player);
        State seal = player.getData(ModAttachments.SWORD_OF_TEARS_SEAL);
        if (seal.active()) {
            // A dead wielder loses seal, mark and modifier at once instead of ticking down.
            if (!player.isAlive()) {
                clear(player);
                return;
            }
            State next = seal.tick();
            player.setData(ModAttachments.SWORD_OF_TEARS_SEAL, next);
            // When the seal expires, any leftover armed state is dropped with it.
            if (!next.active()) cancel(player);
        }
        applySeal(player); // Continuously absorbs same-tick healing without replacing unrelated modifiers.
        refreshVisual(player);
    }

    /**
     * Applies or removes the seal modifier and returns the maximum health the player would have
     * without it.
     */
    public static double applySeal(ServerPlayer player) {
        // The ADD_MULTIPLIED_TOTAL modifier multiplies the raw total by 1 + amount, and amount is
        // target / raw - 1. With raw 20 and one stack, target is 16 and amount is -0.2.
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        double raw = unsealedRawMaximum(player);
        double natural = Attributes.MAX_HEALTH.value().sanitizeValue(raw);
        State seal = player.getData(ModAttachments.SWORD_OF_TEARS_SEAL);
        if (seal.active()) {
            double target = Attributes.MAX_HEALTH.value().sanitizeValue(
                    natural * (1.0D - SEALED_FRACTION * seal.stacks()));
            // Guard the division so the modifier amount stays finite.
            double targetAmount = raw > 0.0D ? target / raw - 1.0D : 0.0D;
            AttributeModifier existing = health.getModifier(HEALTH_ATTRIBUTE);
            // The tolerance skips re-adding an unchanged modifier on every tick.
            if (existing == null || Math.abs(existing.amount() - targetAmount) > 1.0e-12D)
                health.addOrUpdateTransientModifier(new AttributeModifier(HEALTH_ATTRIBUTE, targetAmount,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Current health is clamped to the new maximum unless the book EGO transformation is
            // active.
            if (!BookEgoTransformation.active(player) && player.getHealth() > player.getMaxHealth())
                player.setHealth(player.getMaxHealth());
        } else {
            health.removeModifier(HEALTH_ATTRIBUTE);
        }
        return natural;
    }

    /** Maximum health of the entity, excluding only the seal modifier. */
    public static double unsealedMaximum(LivingEntity entity) {
        // Same as the raw value, but passed through the attribute's own range clamp.
        return Attributes.MAX_HEALTH.value().sanitizeValue(unsealedRawMaximum(entity));
    }

    /**
     * Recomputes the attribute in the attribute order while ignoring the seal: ADD_VALUE sums onto
     * the base, ADD_MULTIPLIED_BASE adds multiples of that sum, then ADD_MULTIPLIED_TOTAL
     * multiplies. Base 20 with +4, +0.5 base and +0.1 total gives 24, then 36, then 39.6.
     */
    private static double unsealedRawMaximum(LivingEntity entity) {
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        double base = health.getBaseValue();
        for (AttributeModifier modifier : health.getModifiers())
            if (!modifier.id().equals(HEALTH_ATTRIBUTE) && modifier.operation() == AttributeModifier.Operation.ADD_VALUE)
                base += modifier.amount();
        double raw = base;
        for (AttributeModifier modifier : health.getModifiers())
            if (!modifier.id().equals(HEALTH_ATTRIBUTE) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                raw += base * modifier.amount();
        for (AttributeModifier modifier : health.getModifiers())
            if (!modifier.id().equals(HEALTH_ATTRIBUTE) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                raw *= 1.0D + modifier.amount();
        return raw;
    }

    /**
     * Resets both seal and mark on the player and removes the modifier directly, whether or not
     * the seal is active.
     */
    public static void clear(ServerPlayer player) {
        cancel(player);
        player.setData(ModAttachments.SWORD_OF_TEARS_SEAL, State.EMPTY);
        player.setData(ModAttachments.SWORD_OF_TEARS_MARK, State.EMPTY);
        player.getAttribute(Attributes.MAX_HEALTH).removeModifier(HEALTH_ATTRIBUTE);
        refreshVisual(player);
    }

    public static void tickMark(LivingEntity entity) {
        // Skips the client side and entities that never received a mark, so no attachment is
        // created for them.
        if (entity.level().isClientSide() || !entity.hasData(ModAttachments.SWORD_OF_TEARS_MARK)) return;
        State mark = entity.getData(ModAttachments.SWORD_OF_TEARS_MARK);
        // A dead entity's mark is emptied rather than ticked.
        if (mark.active()) entity.setData(ModAttachments.SWORD_OF_TEARS_MARK, entity.isAlive() ? mark.tick() : State.EMPTY);
        refreshVisual(entity);
    }

    public static void refreshVisual(LivingEntity entity) {
        int sealed = entity.hasData(ModAttachments.SWORD_OF_TEARS_SEAL) ? entity.getData(ModAttachments.SWORD_OF_TEARS_SEAL).stacks() : 0;
        int marked = entity.hasData(ModAttachments.SWORD_OF_TEARS_MARK) ? entity.getData(ModAttachments.SWORD_OF_TEARS_MARK).stacks() : 0;
        // Seal and mark stacks are combined and capped at four; dead entities show zero.
        int visual = entity.isAlive() ? Math.min(MAX_SWORDS, sealed + marked) : 0;
        // Avoids writing a zero visual to entities that never had one; later writes happen only on
        // change.
        if (visual == 0 && !entity.hasData(ModAttachments.SWORD_OF_TEARS_VISUAL)) return;
        if (entity.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) != visual)
            entity.setData(ModAttachments.SWORD_OF_TEARS_VISUAL, visual);
    }

    /**
     * Measures the gap from the center to the nearest point of the box on each axis, which is zero
     * when the center lies within that span. Example: center x 0 and box x from 30 to 31 gives a
     * gap of 30.
     */
    public static boolean inRange(Vec3 center, AABB box) {
        double x = Math.max(box.minX - center.x, Math.max(0.0D, center.x - box.maxX));
        double y = Math.max(box.minY - center.y, Math.max(0.0D, center.y - box.maxY));
        double z = Math.max(box.minZ - center.z, Math.max(0.0D, center.z - box.maxZ));
        return x * x + y * y + z * z <= RADIUS * RADIUS;
    }

    private static void strike(ServerPlayer player, float damage, int remainingTicks) {
        Vec3 center = player.position();
        // The player is both the direct and the causing entity of the damage.
        DamageSource source = player.damageSources().mobProjectile(player, player);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(RADIUS),
                entity -> entity != player && entity.isAlive() && entity.isAttackable() && !entity.isSpectator()
                        && !(entity instanceof ArmorStand)
                        && !player.isAlliedTo(entity)
                        && (!(entity instanceof Player other) || player.canHarmPlayer(other)))) {
            // The query box is a cube, so corner entities are dropped here, along with any the
            // boss challenge forbids.
            if (!inRange(center, target.getBoundingBox()) || !BossChallengeManager.allowsInteraction(player, target)) continue;
            // Grace time is zeroed so the hit is not swallowed by earlier damage. It is then
            // restored to the larger of the old value and whatever the hit set.
            int previousGrace = target.invulnerableTime;
            float before = target.getHealth() + target.getAbsorptionAmount();
            target.invulnerableTime = 0;
            try {
                // The dragon is damaged through its head part.
                if (target instanceof EnderDragon dragon) dragon.hurt(player.level(), dragon.head, source, damage);
                else target.hurtServer(player.level(), source, damage);
            } finally {
                target.invulnerableTime = Math.max(previousGrace, target.invulnerableTime);
            }
            // Only targets whose health plus absorption actually fell receive or stack a mark.
            if (target.getHealth() + target.getAbsorptionAmount() < before) {
                State old = target.getData(ModAttachments.SWORD_OF_TEARS_MARK);
                target.setData(ModAttachments.SWORD_OF_TEARS_MARK, new State(
                        Math.min(MAX_SWORDS, old.stacks() + 1), Math.max(remainingTicks, old.ticks())));
                refreshVisual(target);
            }
        }
    }

    private SwordOfTears() {
    }
}
