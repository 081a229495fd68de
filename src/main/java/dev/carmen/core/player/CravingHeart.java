/*
 * Gives Craving Heart bonuses while the item sits in an active Curios "tool_abnormality" slot: a
 * flat +10 max health and a +10% total attack speed multiplier. A per-tick pass adds or removes
 * both modifiers and counts ticks without combat; after IDLE_TICKS, 3600 ticks or three minutes at
 * 20 ticks a second, it applies an endless confusion effect. Any damage the wearer deals to or
 * takes from another living entity resets the counter and clears the effect, and the tick pass
 * does nothing while BookEgoTransformation reports the player active.
 */
package dev.carmen.core.player;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;

public final class CravingHeart {
    public static final String SLOT = "tool_abnormality";
    public static final int IDLE_TICKS = 3_600;
    private static final AttributeModifier HEALTH = new AttributeModifier(
            Identifier.parse("carmen:craving_heart.max_health"), 10, AttributeModifier.Operation.ADD_VALUE);
    private static final AttributeModifier SPEED = new AttributeModifier(
            Identifier.parse("carmen:craving_heart.attack_speed"), 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private CravingHeart() {}

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) tick(player);
        });
        bus.addListener(CravingHeart::damage);
    }

    /**
     * No Curios inventory, or no slot of this type, counts as not equipped; inactive slots are
     * ignored even when they hold the item.
     */
    public static boolean equipped(LivingEntity wearer) {
        return CuriosApi.getCuriosInventory(wearer).map(inventory -> {
            var handler = inventory.getStacksHandler(SLOT).orElse(null);
            if (handler == null) return false;
            for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                if (inventory.isSlotActive(SLOT, i)
                        && handler.getStacks().getStackInSlot(i).is(ModItems.CRAVING_HEART.get())) return true;
            }
            return false;
        }).orElse(false);
    }

    public static void tick(ServerPlayer player) {
        if (BookEgoTransformation.active(player)) return;
        boolean active = player.isAlive() && !player.isSpectator() && equipped(player);
        // Only the health removal result matters, because lowering max health can leave current
        // health above the new cap.
        boolean removedHealth = modifier(player.getAttribute(Attributes.MAX_HEALTH), HEALTH, active);
        modifier(player.getAttribute(Attributes.ATTACK_SPEED), SPEED, active);
        // e.g. 30/30 health while equipped becomes max 20 on removal, so health is clamped to 20.
        if (removedHealth && player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        if (!active) {
            // Unequipping, dying or spectating drops the idle counter and ends the confusion.
            player.removeData(ModAttachments.CRAVING_HEART_IDLE);
            player.removeEffect(ModEffects.CRAVING_HEART_CONFUSION);
            return;
        }
        int idle = player.getData(ModAttachments.CRAVING_HEART_IDLE);
        // The counter stops at IDLE_TICKS, so the stored value stays bounded while the player
        // keeps idling.
        if (idle < IDLE_TICKS) player.setData(ModAttachments.CRAVING_HEART_IDLE, ++idle);
        // The effect is reapplied on any later tick where it has gone but the counter is still at
        // the cap.
        if (idle >= IDLE_TICKS && !player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)) {
            // Duration -1 makes the effect last until removed, with amplifier 0, no ambient flag,
            // hidden particles and a shown icon.
            player.addEffect(new MobEffectInstance(ModEffects.CRAVING_HEART_CONFUSION, -1, 0, false, false, true));
        }
    }

    /**
     * Adds the modifier when enabled and missing, removes it when disabled and present, and
     * returns true only for a removal.
     */
    private static boolean modifier(AttributeInstance attribute, AttributeModifier modifier, boolean enabled) {
        if (enabled) {
            if (!attribute.hasModifier(modifier.id())) attribute.addPermanentModifier(modifier);
        } else if (attribute.hasModifier(modifier.id())) {
            attribute.removeModifier(modifier.id());
            return true;
        }
        return false;
    }

    private static void damage(LivingDamageEvent.Post event) {
        // Events that reduced neither health nor absorption do not count as fighting.
        if (event.getHealthDamage() <= 0 && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0) return;
        // The source must be a living entity other than the victim, so self-inflicted and
        // entityless damage leaves the counter running.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == event.getEntity()) return;
        if (attacker instanceof ServerPlayer player) fought(player);
        // A player hit by a mob resets as well, and in player-against-player fights both sides
        // reset.
        if (event.getEntity() instanceof ServerPlayer player) fought(player);
    }

    private static void fought(ServerPlayer player) {
        // Players not wearing the heart are ignored, so combat does not touch their attachment.
        if (!player.isAlive() || player.isSpectator() || !equipped(player)) return;
        player.setData(ModAttachments.CRAVING_HEART_IDLE, 0);
        player.removeEffect(ModEffects.CRAVING_HEART_CONFUSION);
    }
}
