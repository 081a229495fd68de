// Stand-in for Minecraft's ArmorType: the four armour pieces and their slots.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Lacks Minecraft's BODY type for animal armour.
 */
public enum ArmorType {
    HELMET(EquipmentSlot.HEAD, "helmet"),
    CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
    LEGGINGS(EquipmentSlot.LEGS, "leggings"),
    BOOTS(EquipmentSlot.FEET, "boots");

    private final EquipmentSlot slot;
    private final String name;

    ArmorType(EquipmentSlot slot, String name) {
        this.slot = slot;
        this.name = name;
    }

    public EquipmentSlot getSlot() { return slot; }
    public String getName() { return name; }
}
