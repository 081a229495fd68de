/*
 * Recomputes a player's skill-driven passives and keeps the mob effects it applies in step with
 * them. refresh runs each subsystem's refresh, then refreshPassives. refreshPassives gathers
 * effect requests from purchased skills of the selected tree into an AbilityContext, adjusts a
 * combined-form max-health modifier, then reconciles the player's real effects against the
 * requests. OWNED maps each player UUID to the exact effect instances applied here, so only those
 * are later removed. externalEffect, logout and clear drop entries from that shared static map.
 */
package dev.carmen.core.ability;

import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.FieryInvitationGrants;
import dev.carmen.core.player.FinaleInvitationGrants;
import dev.carmen.core.player.GeburaEquipment;
import dev.carmen.core.player.GlovesEquipment;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.skill.SkillEffectRegistry;
import dev.carmen.registry.ModEffects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class AbilityManager {

    /**
     * Fixed modifier id, so the +10 health bonus is found, added once and removed by the same key.
     */
    private static final Identifier COMBINED_MAX_HEALTH =
            Identifier.parse("carmen:combined_passive.max_health");
    /**
     * Per-player record of effect instances applied here, compared by reference to tell them apart
     * from effects from other sources.
     */
    private static final Map<UUID, Map<Holder<MobEffect>, MobEffectInstance>> OWNED = new HashMap<>();

    private AbilityManager() {
    }

    /**
     * Reacts to an effect added to the player: if it replaced one of the
     * skill-owned effects (an externally-applied potion or beacon at a higher
     * amplifier steals the same effect slot), drop the instance from the
     * ownership map. Otherwise the next {@link #refreshPassives} call would see
     * our stored reference still listed as owned and {@code player.removeEffect}
     * the foreign effect.
     */
    public static void externalEffect(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Map<Holder<MobEffect>, MobEffectInstance> owned = OWNED.get(p.getUUID());
        // A player with no recorded effects has nothing to release.
        if (owned == null) return;
        owned.remove(event.getEffectInstance().getEffect());
    }

    /**
     * The other subsystems refresh first, and refreshPassives runs last.
     */
    public static void refresh(ServerPlayer player) {
        IndexPrescripts.refresh(player);
        FerventEmotions.refresh(player);
        RedMistTransformation.refresh(player);
        XiaoEgoTransformation.refresh(player);
        GeburaEquipment.refresh(player);
        FinaleInvitationGrants.refresh(player);
        FieryInvitationGrants.refresh(player);
        GlovesEquipment.refresh(player);
        BlackSilenceEquipment.refresh(player);
        refreshPassives(player);
    }

    public static void refreshPassives(ServerPlayer player) {
        ModEffects.clearLegacyAttributes(player);
        AbilityContext context = new AbilityContext(player, PlayerDataManager.get(player));
        Definitions.Catalog catalog = CatalogLoader.current();
        context.progress().purchases().keySet().forEach(skillId -> {
            Definitions.Skill skill = catalog.skills().get(skillId);
            // Skills missing from the current catalog, or belonging to a tree other than the
            // selected one, contribute nothing.
            if (skill == null || !skill.tree().equals(context.progress().selectedTree())) {
                return;
            }
            // Each effect definition's registered type adds its requests to the shared context.
            skill.effects().forEach(d -> SkillEffectRegistry.type(d).contribute(d, context));
        });
        // Fiery Invitation's ego grants the Standing Alone passive; the
        // combined-form stat block follows from its presence like any other
        // activation.
        if (FieryInvitationEgo.active(player)) {
            // Amplifier 0 merged with Integer::max, so a higher request already present wins.
            context.mobEffects().merge(Identifier.parse("carmen:standing_alone"), 0, Integer::max);
        }
        // Any one of the three form effects turns on the combined-form handling below.
        boolean combined = context.mobEffects().containsKey(Identifier.parse("carmen:black_silence"))
                || context.mobEffects().containsKey(Identifier.parse("carmen:red_mist"))
                || context.mobEffects().containsKey(Identifier.parse("carmen:standing_alone"));

        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (combined) {
            // This check keeps repeated refreshes from stacking the modifier.
            if (!health.hasModifier(COMBINED_MAX_HEALTH)) {
                // +10 max health while a combined form is active.
                health.addPermanentModifier(new AttributeModifier(
                        COMBINED_MAX_HEALTH, 10.0, AttributeModifier.Operation.ADD_VALUE));
            }
        } else if (health.hasModifier(COMBINED_MAX_HEALTH)) {
            health.removeModifier(COMBINED_MAX_HEALTH);
            // Removing the bonus can leave current health above the new maximum, e.g. 28 of 30 is
            // clamped to 20 when the maximum falls to 20.
            if (player.getHealth() > player.getMaxHealth()) {
                player.setHealth(player.getMaxHealth());
            }
        }

        if (combined) {
            for (DeferredHolder<MobEffect, MobEffect> effect : List.of(
                    ModEffects.BASIC_PHYSICAL_ENHANCEMENT,
                    ModEffects.BASIC_AGILITY_ENHANCEMENT,
                    ModEffects.PERCEPTION_ENHANCEMENT)) {
                // While a combined form is active these three enhancements are neither requested
                // nor left on the player, whatever their source.
                context.mobEffects().remove(BuiltInRegistries.MOB_EFFECT.getKey(effect.value()));
                player.removeEffect(effect);
            }
        }

        Map<Holder<MobEffect>, MobEffectInstance> owned = OWNED.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
        // Iterates over a copy because entries are removed from owned inside the loop.
        for (Map.Entry<Holder<MobEffect>, MobEffectInstance> entry : Map.copyOf(owned).entrySet()) {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(entry.getKey().value());
            Integer desired = context.mobEffects().get(id);
            // An owned effect still requested at the same amplifier is kept. For example, owned
            // amplifier 1 with desired 1 stays; desired 2 or no request falls through.
            if (desired != null && desired == entry.getValue().getAmplifier()) {
                continue;
            }
            // Removed from the player only if the active instance is still the recorded one, so a
            // replacement from another source survives.
            if (player.getEffect(entry.getKey()) == entry.getValue()) {
                player.removeEffect(entry.getKey());
            }
            owned.remove(entry.getKey());
        }
        context.mobEffects().forEach((effectId, amplifier) -> {
            // orElseThrow makes the refresh fail when a requested id is not registered.
            Holder.Reference<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.get(effectId).orElseThrow();
            MobEffectInstance active = player.getEffect(holder);
            // Example: active amplifier 1 beats a request of 0; an equal amplifier with 30 ticks
            // left is kept, while one with 20 ticks left is reapplied.
            if (active != null && (active.getAmplifier() > amplifier
                    || active.getAmplifier() == amplifier
                    && (active.isInfiniteDuration() || active.getDuration() > 25))) {
                // An existing effect that is stronger, or equal and not about
                // to run out, is left as it is.
                return;
            }
            // Read before addEffect, which may change the stored instance.
            boolean wasOwned = active != null && owned.get(holder) == active;
            // A 60-tick ambient instance without particles but with an icon; reapplying it at 25
            // or fewer remaining ticks keeps it from lapsing between refreshes.
            player.addEffect(new MobEffectInstance(holder, 60, amplifier, true, false, true));
            // Ownership is recorded only when the slot was empty or held our instance, so an
            // overwritten foreign effect is not claimed. The instance is read back from the player
            // rather than taken from the one just built.
            if ((active == null || wasOwned) && player.getEffect(holder) != null) {
                owned.put(holder, player.getEffect(holder));
            }
        });
    }

    public static void logout(ServerPlayer player) {
        // Dropping the map entry first means a later refresh starts this player with no owned
        // effects.
        Map<Holder<MobEffect>, MobEffectInstance> owned = OWNED.remove(player.getUUID());
        if (owned != null) {
            owned.forEach((effect, instance) -> {
                // Only instances that are still ours are stripped at logout.
                if (player.getEffect(effect) == instance) {
                    player.removeEffect(effect);
                }
            });
        }
    }

    public static void clear() {
        // Forgets every player's ownership without touching any effects.
        OWNED.clear();
    }
}
