/*
 * Finds the coat in an active cape curio slot and changes incoming damage for server players
 * wearing it. Fire damage is cancelled outright. Other positive damage is cut by 10% unless its
 * source bypasses invulnerability, resistance or effects. visible also requires the slot's render
 * toggle to be on.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import top.theillusivec4.curios.api.CuriosApi;

public final class LiuAssociationCoat {
    public static final String SLOT = "cape";

    private LiuAssociationCoat() {
    }

    public static boolean equipped(LivingEntity wearer) {
        return equipped(wearer, false);
    }

    public static boolean visible(LivingEntity wearer) {
        return equipped(wearer, true);
    }

    /**
     * With rendered true, a slot also needs its render flag set. Returns false when there is no
     * curios inventory or no cape slot type.
     */
    private static boolean equipped(LivingEntity wearer, boolean rendered) {
        return CuriosApi.getCuriosInventory(wearer).map(inventory -> {
            var handler = inventory.getStacksHandler(SLOT).orElse(null);
            if (handler == null)
                return false;
            for (int slot = 0; slot < handler.getStacks().getSlots(); slot++) {
                if (inventory.isSlotActive(SLOT, slot)
                        && handler.getStacks().getStackInSlot(slot).is(ModItems.LIU_ASSOCIATION_COAT.get())
                        && (!rendered || handler.getRenders().get(slot)))
                    return true;
            }
            return false;
        }).orElse(false);
    }

    public static void incomingDamage(LivingIncomingDamageEvent event) {
        // Events that are already cancelled, and spectators, are left alone.
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || player.isSpectator()
                || !equipped(player))
            return;
        var source = event.getSource();
        // The fire check comes before the bypass checks, so fire sources are cancelled even if
        // they also carry a bypass tag.
        if (source.is(DamageTypeTags.IS_FIRE))
            event.setCanceled(true);
        else if (event.getAmount() > 0f
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)
                && !source.is(DamageTypeTags.BYPASSES_EFFECTS))
            event.setAmount(event.getAmount() * 0.9f);
    }
}
