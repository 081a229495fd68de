/*
 * Lowers damage for an entity wearing mimicry armor by 5% per piece, counting chestplate, leggings
 * and boots. The reduction is skipped during the book transformation, off the server, for
 * spectators, for damage already at zero or below, and for sources that bypass invulnerability,
 * resistance or effects.
 */
package dev.carmen.core.player;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class MimicryArmorEquipment {
    public static final float REDUCTION_PER_PIECE = .05f;

    private MimicryArmorEquipment() {
    }

    /**
     * Each slot is checked only against its matching piece, so the count runs from 0 to 3.
     */
    public static int equippedPieces(LivingEntity wearer) {
        int count = 0;
        if (wearer.getItemBySlot(EquipmentSlot.CHEST).is(ModItems.MIMICRY_CHESTPLATE.get()))
            count++;
        if (wearer.getItemBySlot(EquipmentSlot.LEGS).is(ModItems.MIMICRY_LEGGINGS.get()))
            count++;
        if (wearer.getItemBySlot(EquipmentSlot.FEET).is(ModItems.MIMICRY_BOOTS.get()))
            count++;
        return count;
    }

    public static void beforeDamage(LivingDamageEvent.Pre event) {
        LivingEntity wearer = event.getEntity();
        if (BookEgoTransformation.active(wearer))
            return;
        DamageSource source = event.getSource();
        if (!(wearer.level() instanceof ServerLevel)
                || wearer.isSpectator()
                || event.getNewDamage() <= 0f
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypeTags.BYPASSES_RESISTANCE)
                || source.is(DamageTypeTags.BYPASSES_EFFECTS))
            return;
        int count = equippedPieces(wearer);
        // Example: two pieces and 20 damage give 20 × (1 − 0.10) = 18. All three pieces give the
        // largest cut, 15%.
        if (count > 0)
            event.setNewDamage(event.getNewDamage() * (1f - count * REDUCTION_PER_PIECE));
    }
}
