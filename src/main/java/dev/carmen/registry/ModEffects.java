/*
 * Registers the mod's status effects in the "carmen" namespace and holds two damage handlers that
 * apply them. incomingDamage first cancels hits that an evading player can dodge. Otherwise it
 * scales close-range damage a player deals, taking a base factor from the passives and multiplying
 * in the active transformations. standingAloneDamage scales damage a player takes, using Standing
 * Alone, prescript stacks and the Xiao transformation. isDodgeableAttack and hasCombinedPassive
 * are public helpers that the handlers also use, and clearLegacyAttributes strips two fixed
 * modifier ids from a player.
 */
package dev.carmen.registry;

import dev.carmen.boss.ArgaliaStatusEffects;
import dev.carmen.boss.HuntingTarget;
import dev.carmen.boss.PianistStatusEffects;
import dev.carmen.boss.RicardoStatusEffects;
import dev.carmen.combat.BlackSilenceCombat;
import dev.carmen.combat.Corrosion;
import dev.carmen.combat.MookWeaponActions;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.IndexPrescripts;
import dev.carmen.core.ability.KCorpAmpuleEffects;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.ability.XiaoEgoTransformation;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    /**
     * The holders below resolve only after this register has been attached to the mod event bus
     * and registration has run; calling get() on one before then fails.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "carmen");

    public static final DeferredHolder<MobEffect, MobEffect> CORROSION =
            EFFECTS.register("corrosion", Corrosion.Effect::new);
    public static final DeferredHolder<MobEffect, MobEffect> PRESCRIPT_BLESSING =
            EFFECTS.register("prescript_blessing", IndexPrescripts.Blessing::new);
    public static final DeferredHolder<MobEffect, MobEffect> K_CORP_RECOVERY =
            EFFECTS.register("k_corp_recovery", KCorpAmpuleEffects.Recovery::new);
    public static final DeferredHolder<MobEffect, MobEffect> K_CORP_SENSITIVITY =
            EFFECTS.register("k_corp_sensitivity", KCorpAmpuleEffects.Sensitivity::new);
    public static final DeferredHolder<MobEffect, MobEffect> K_CORP_HEALTH_PENALTY =
            EFFECTS.register("k_corp_health_penalty", KCorpAmpuleEffects.HealthPenalty::new);
    public static final DeferredHolder<MobEffect, MobEffect> BASIC_PHYSICAL_ENHANCEMENT =
            EFFECTS.register("basic_physical_enhancement", BasicPhysicalEnhancement::new);
    public static final DeferredHolder<MobEffect, MobEffect> BASIC_AGILITY_ENHANCEMENT =
            EFFECTS.register("basic_agility_enhancement", BasicAgilityEnhancement::new);
    public static final DeferredHolder<MobEffect, MobEffect> PERCEPTION_ENHANCEMENT =
            EFFECTS.register("perception_enhancement", PerceptionEnhancement::new);
    /**
     * The three combined passives share one class, and the id string passed in keeps their
     * attribute modifier identifiers apart.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BLACK_SILENCE =
            EFFECTS.register("black_silence", () -> new CombinedPassive("black_silence", 0x242424));
    public static final DeferredHolder<MobEffect, MobEffect> RED_MIST =
            EFFECTS.register("red_mist", () -> new CombinedPassive("red_mist", 0xA02030));
    public static final DeferredHolder<MobEffect, MobEffect> STANDING_ALONE =
            EFFECTS.register("standing_alone", () -> new CombinedPassive("standing_alone", 0xD46929));
    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING =
            EFFECTS.register("bleeding", ZelkovaStatusEffects.Bleeding::new);
    public static final DeferredHolder<MobEffect, MobEffect> FERVENT_EMOTIONS =
            EFFECTS.register("fervent_emotions", FerventEmotions.Fervent::new);
    public static final DeferredHolder<MobEffect, MobEffect> ELATION =
            EFFECTS.register("elation", FerventEmotions.Elation::new);
    public static final DeferredHolder<MobEffect, MobEffect> BURNING =
            EFFECTS.register("burning", FerventEmotions.Burning::new);
    public static final DeferredHolder<MobEffect, MobEffect> STUNNED =
            EFFECTS.register("stunned", ZelkovaStatusEffects.Stunned::new);
    public static final DeferredHolder<MobEffect, MobEffect> SILENCE =
            EFFECTS.register("silence", BlackSilenceCombat.Silence::new);
    public static final DeferredHolder<MobEffect, MobEffect> DISTORTED_VOICE =
            EFFECTS.register("distorted_voice", () -> new PianistStatusEffects.Harmful(0x8976AD));
    public static final DeferredHolder<MobEffect, MobEffect> CONFUSION =
            EFFECTS.register("confusion", () -> new PianistStatusEffects.Harmful(0xC273A4));
    /**
     * This entry reuses the colour of CONFUSION but is a separate registry entry, so a mob can
     * carry both effects at once.
     */
    public static final DeferredHolder<MobEffect, MobEffect> CRAVING_HEART_CONFUSION =
            EFFECTS.register("craving_heart_confusion", () -> new PianistStatusEffects.Harmful(0xC273A4));
    public static final DeferredHolder<MobEffect, MobEffect> RESONANCE =
            EFFECTS.register("resonance", ArgaliaStatusEffects.Resonance::new);
    public static final DeferredHolder<MobEffect, MobEffect> REVENGE =
            EFFECTS.register("revenge", RicardoStatusEffects.Revenge::new);
    public static final DeferredHolder<MobEffect, MobEffect> HUNTING_TARGET =
            EFFECTS.register("hunting_target", HuntingTarget.Effect::new);
    /**
     * An empty progress string makes this display the plain Furioso name with nothing appended.
     */
    public static final DeferredHolder<MobEffect, MobEffect> FURIOSO =
            EFFECTS.register("furioso", () -> new FuriosoStatus(""));
    /**
     * Eight stages are registered, one for each count from 1 to 8, and list index i holds count
     * i+1. For example, count 3 gets id furioso_incomplete_3 and the display suffix " 3/9".
     */
    public static final List<DeferredHolder<MobEffect, MobEffect>> FURIOSO_PROGRESS = IntStream.rangeClosed(1, 8)
            .mapToObj(count -> EFFECTS.<MobEffect>register("furioso_incomplete_" + count,
                    () -> new FuriosoStatus(" " + count + "/9")))
            .toList();

    /**
     * Each page effect carries only a category and a colour and adds no attribute modifiers.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SCAR_PAGE =
            EFFECTS.register("scar_page", () -> new BookPageEffect(0xD44832));
    public static final DeferredHolder<MobEffect, MobEffect> PREDATORY_INSTINCT_PAGE =
            EFFECTS.register("predatory_instinct_page", () -> new BookPageEffect(0xA5536C));
    public static final DeferredHolder<MobEffect, MobEffect> FEROCIOUS_CLAWS_PAGE =
            EFFECTS.register("ferocious_claws_page", () -> new BookPageEffect(0x5EA8CB));
    public static final DeferredHolder<MobEffect, MobEffect> VENOM_PAGE =
            EFFECTS.register("venom_page", () -> new BookPageEffect(0x69A85C));

    private static final class FuriosoStatus extends MobEffect {
        private final String progress;

        FuriosoStatus(String progress) {
            super(MobEffectCategory.BENEFICIAL, 0x191922);
            this.progress = progress;
        }

        /**
         * A non-empty progress switches to the "incomplete" key and appends the count suffix. For
         * example, " 3/9" shows the incomplete name followed by " 3/9".
         */
        @Override
        public Component getDisplayName() {
            return Component.translatable(progress.isEmpty() ? "effect.carmen.furioso" : "effect.carmen.furioso_incomplete")
                    .append(progress);
        }
    }

    /**
     * No modifiers are attached here; in this file its only effect is the 1.2 outgoing damage
     * factor in incomingDamage.
     */
    private static final class BasicPhysicalEnhancement extends MobEffect {
        private BasicPhysicalEnhancement() {
            super(MobEffectCategory.BENEFICIAL, 0xC8AA64);
        }
    }

    private static final class BasicAgilityEnhancement extends MobEffect {
        private BasicAgilityEnhancement() {
            super(MobEffectCategory.BENEFICIAL, 0xC8AA64);
            // ADD_MULTIPLIED_TOTAL with 0.20 multiplies the final attribute value by 1.2, after
            // the other operations are applied. For example, a total movement speed of 0.1 becomes
            // 0.12.
            addAttributeModifier(
                    Attributes.MOVEMENT_SPEED,
                    Identifier.parse("carmen:basic_agility_enhancement.movement"),
                    0.20,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            );
            addAttributeModifier(
                    Attributes.ATTACK_SPEED,
                    Identifier.parse("carmen:basic_agility_enhancement.attack_speed"),
                    0.20,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            );
        }
    }

    private static final class PerceptionEnhancement extends MobEffect {
        private PerceptionEnhancement() {
            super(MobEffectCategory.BENEFICIAL, 0xC8AA64);
        }
    }

    /**
     * Adds +30% movement and attack speed. An effect of this class also gives the 1.3 base factor
     * in incomingDamage through hasCombinedPassive. For example, id "red_mist" produces the
     * modifier ids carmen:red_mist.movement and carmen:red_mist.attack_speed.
     */
    private static final class CombinedPassive extends MobEffect {
        private CombinedPassive(String id, int color) {
            super(MobEffectCategory.BENEFICIAL, color);
            addAttributeModifier(
                    Attributes.MOVEMENT_SPEED,
                    Identifier.parse("carmen:" + id + ".movement"),
                    0.30,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            );
            addAttributeModifier(
                    Attributes.ATTACK_SPEED,
                    Identifier.parse("carmen:" + id + ".attack_speed"),
                    0.30,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            );
        }
    }

    private static final class BookPageEffect extends MobEffect {
        private BookPageEffect(int color) {
            super(MobEffectCategory.BENEFICIAL, color);
        }
    }

    public static void incomingDamage(LivingIncomingDamageEvent event) {
        // Another handler has already cancelled this hit, so there is neither a dodge nor a damage
        // change to apply.
        if (event.isCanceled()) {
            return;
        }
        var source = event.getSource();
        // A dodge needs positive damage, a server-side player who is evading and a source that
        // isDodgeableAttack accepts. Cancelling the event drops the whole hit and returns before
        // any damage scaling.
        if (event.getAmount() > 0.0F
                && event.getEntity() instanceof ServerPlayer defender
                && ActiveDodge.evading(defender)
                && isDodgeableAttack(source)) {
            event.setCanceled(true);
            return;
        }
        // Only plain player melee or Mook closing damage counts, and the direct entity must be the
        // player. Projectiles or other entities owned by the player therefore get no boost, and
        // neither do spectators or players in the Book EGO transformation.
        if (!event.isCanceled()
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(MookWeaponActions.CLOSING_DAMAGE))
                && source.getEntity() instanceof ServerPlayer player
                && source.getDirectEntity() == player
                && !player.isSpectator()
                && !BookEgoTransformation.active(player)) {
            // The combined passive replaces basic physical enhancement instead of stacking with
            // it: a player with both gets 1.3, not 1.3 × 1.2.
            var multiplier = hasCombinedPassive(player) ? 1.3F
                    : player.hasEffect(BASIC_PHYSICAL_ENHANCEMENT) ? 1.2F : 1.0F;
            if (RedMistTransformation.active(player) && RedMistTransformation.eligible(player)) {
                multiplier *= 1.3F;
            }
            if (XiaoEgoTransformation.active(player) && XiaoEgoTransformation.eligible(player)) {
                multiplier *= 1.2F;
            }
            // Worked case: combined passive 1.3, Red Mist 1.3 and Xiao 1.2 multiply to 2.028, so a
            // 5-damage hit becomes 10.14.
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * True when the player has any one of the three CombinedPassive effects.
     */
    public static boolean hasCombinedPassive(Player player) {
        return player.hasEffect(BLACK_SILENCE)
                || player.hasEffect(RED_MIST)
                || player.hasEffect(STANDING_ALONE);
    }

    /**
     * Damage from sources in any of the three bypass tags is left unchanged, as are cancelled
     * events, non-positive amounts, spectators and Book EGO players.
     */
    public static void standingAloneDamage(LivingIncomingDamageEvent event) {
        if (!event.isCanceled()
                && event.getAmount() > 0.0F
                && event.getEntity() instanceof ServerPlayer player
                && !player.isSpectator()
                && !BookEgoTransformation.active(player)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !event.getSource().is(DamageTypeTags.BYPASSES_RESISTANCE)
                && !event.getSource().is(DamageTypeTags.BYPASSES_EFFECTS)) {
            var multiplier = player.hasEffect(STANDING_ALONE) ? 0.8F : 1.0F;
            // Each prescript stack removes 3% from the factor. For example, Standing Alone with 5
            // stacks gives 0.8 × 0.85 = 0.68, and active Xiao then brings it to 0.544.
            multiplier *= 1.0F - 0.03F * IndexPrescripts.stacks(player);
            if (XiaoEgoTransformation.active(player) && XiaoEgoTransformation.eligible(player)) {
                multiplier *= 0.8F;
            }
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * The membership of this tag is defined by damage type tag data, not in code; any type listed
     * in it can never be dodged.
     */
    public static final TagKey<DamageType> UNDODGEABLE = TagKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.parse("carmen:undodgeable")
    );

    /**
     * The source must first avoid the undodgeable tag, the bleeding and burning types and
     * bypass-invulnerability damage. It then needs a living attacker, or a projectile or explosion
     * type. Fall damage, for example, has no attacker and neither tag, so it returns false.
     */
    public static boolean isDodgeableAttack(DamageSource source) {
        return !source.is(UNDODGEABLE)
                && !source.is(ZelkovaStatusEffects.BLEEDING_DAMAGE)
                && !source.is(FerventEmotions.BURNING_DAMAGE)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (source.getEntity() instanceof LivingEntity
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION));
    }

    /**
     * Removes the modifiers with these two ids from the player's attack damage and movement speed
     * attributes. No effect class in this file adds them.
     */
    public static void clearLegacyAttributes(ServerPlayer player) {
        player.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(
                Identifier.parse("carmen:basic_physical_enhancement.attack"));
        player.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(
                Identifier.parse("carmen:basic_physical_enhancement.speed"));
    }

    private ModEffects() {}
}
