/*
 * Runs a bracelet curio's effects on server players. While it is worn, the wearer heals slowly,
 * and once they go long enough without taking damage the bracelet starts hurting them with its own
 * damage type. Three attached counters carry this state between ticks: idle ticks since the last
 * damage, the heal cycle and the backlash cycle. register wires a per-tick handler and a damage
 * handler that resets the idle and backlash counters. It also wires handlers that wipe all three
 * counters when the bracelet leaves its last slot or the player dies.
 */
package dev.carmen.core.player;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

public final class FluorescentBracelet {
    public static final String SLOT = "bracelet";
    /**
     * Cap of the idle counter: 2400 ticks, two minutes at 20 ticks per second, before the backlash
     * starts.
     */
    public static final int IDLE_TICKS = 2400;
    public static final int HEAL_TICKS = 40;
    public static final int BACKLASH_TICKS = 20;
    public static final float HEAL_AMOUNT = 1f;
    public static final float BACKLASH_DAMAGE = 6f;
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.parse("carmen:fluorescent_bracelet"));

    private FluorescentBracelet() {
    }

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player)
                tick(player);
        });
        bus.addListener(FluorescentBracelet::damage);
        // Clears only when a non-cosmetic bracelet slot loses the bracelet and no other active
        // bracelet slot still holds one, so swapping between two slots keeps the counters.
        bus.addListener((CurioChangeEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getSlotContext().identifier().equals(SLOT)
                    && !event.getSlotContext().cosmetic()
                    && event.getFrom().is(ModItems.FLUORESCENT_BRACELET.get())
                    && !event.getTo().is(ModItems.FLUORESCENT_BRACELET.get())
                    && !equipped(player)) {
                clear(player);
            }
        });
        // Runs at LOWEST priority so that handlers which cancel the death run first. A cancelled
        // death keeps the counters.
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player)
                clear(player);
        });
    }

    /**
     * Counts only active slots of the bracelet slot type. Returns false when the player has no
     * curios inventory or no such slot type.
     */
    public static boolean equipped(LivingEntity wearer) {
        return CuriosApi.getCuriosInventory(wearer).map(inventory -> {
            var handler = inventory.getStacksHandler(SLOT).orElse(null);
            if (handler == null)
                return false;
            for (int slot = 0; slot < handler.getStacks().getSlots(); slot++) {
                if (inventory.isSlotActive(SLOT, slot)
                        && handler.getStacks().getStackInSlot(slot).is(ModItems.FLUORESCENT_BRACELET.get()))
                    return true;
            }
            return false;
        }).orElse(false);
    }

    public static void tick(ServerPlayer player) {
        // During the book transformation the counters are neither advanced nor cleared, so they
        // freeze until it ends.
        if (BookEgoTransformation.active(player))
            return;
        if (!player.isAlive() || player.isSpectator() || !equipped(player)) {
            clear(player);
            return;
        }
        int previousIdle = player.getData(ModAttachments.FLUORESCENT_BRACELET_IDLE);
        // Idle stops rising at IDLE_TICKS, so it equals the cap on every tick after reaching it
        // until damage resets it.
        int idle = Math.min(IDLE_TICKS, previousIdle + 1);
        int healing = player.getData(ModAttachments.FLUORESCENT_BRACELET_HEAL) + 1;
        player.setData(ModAttachments.FLUORESCENT_BRACELET_IDLE, idle);
        // The heal counter wraps at 40. On the tick it reaches 40, 0 is stored and the heal fires,
        // giving one heal every 40 ticks.
        player.setData(ModAttachments.FLUORESCENT_BRACELET_HEAL, healing % HEAL_TICKS);
        if (healing == HEAL_TICKS)
            player.heal(HEAL_AMOUNT);
        if (idle == IDLE_TICKS) {
            int backlash = player.getData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH) + 1;
            // A pulse fires on the first tick idle hits the cap, then every 20 ticks. Example:
            // idle reaches 2400 at tick t, so a pulse fires and 0 is stored. Backlash then counts
            // 1 to 19 over the next ticks, and at t+20 it reaches 20, firing another pulse and
            // storing 0.
            boolean pulse = previousIdle < IDLE_TICKS || backlash == BACKLASH_TICKS;
            player.setData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH, pulse ? 0 : backlash);
            if (pulse) {
                // The damage type is looked up in the level's registry on each pulse. getOrThrow
                // throws if the type is not registered.
                DamageSource source = new DamageSource(player.level().registryAccess()
                        .lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(DAMAGE));
                player.hurtServer(player.level(), source, BACKLASH_DAMAGE);
            }
        }
    }

    /**
     * Resets idle and backlash only when the hit actually landed, meaning health was lost or
     * absorption was used up. The bracelet's own damage is ignored so a pulse does not restart the
     * timer. The heal cycle is kept.
     */
    private static void damage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getSource().is(DAMAGE)
                || !player.isAlive()
                || player.isSpectator() || !equipped(player)
                || event.getHealthDamage() <= 0f && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0f)
            return;
        player.removeData(ModAttachments.FLUORESCENT_BRACELET_IDLE);
        player.removeData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH);
    }

    private static void clear(ServerPlayer player) {
        player.removeData(ModAttachments.FLUORESCENT_BRACELET_IDLE);
        player.removeData(ModAttachments.FLUORESCENT_BRACELET_HEAL);
        player.removeData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH);
    }
}
