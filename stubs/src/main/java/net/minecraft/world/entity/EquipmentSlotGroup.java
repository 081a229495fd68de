// Stand-in for Minecraft's EquipmentSlotGroup: a set of equipment slots a modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY(null), ARMOR(null), MAINHAND(EquipmentSlot.MAINHAND), OFFHAND(EquipmentSlot.OFFHAND), FEET(EquipmentSlot.FEET),
    LEGS(EquipmentSlot.LEGS), CHEST(EquipmentSlot.CHEST), HEAD(EquipmentSlot.HEAD), BODY(EquipmentSlot.BODY);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) { this.slot = slot; }

    public boolean test(EquipmentSlot other) {
        // BODY fails here, unlike Minecraft, whose ARMOR group also takes the animal body slot.
        if (this == ARMOR) return other.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
        return slot == null || slot == other;
    }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        for (EquipmentSlotGroup group : values()) if (group.slot != null && group.slot == slot) return group;
        return ANY;
    }
}
