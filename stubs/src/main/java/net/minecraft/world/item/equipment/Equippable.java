// Stand-in for Minecraft's Equippable component: the slot an item is worn in and how wearing it behaves.
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<Identifier> assetId, boolean damageOnHurt, boolean swappable) {
    public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

    public static final class Builder {
        private final EquipmentSlot slot;
        /**
         * Null unless set, where Minecraft's builder defaults to the generic armour equip sound.
         */
        private Holder<SoundEvent> equipSound;
        /**
         * No setter here, so assetId stays empty.
         */
        private Optional<Identifier> assetId = Optional.empty();
        private boolean damageOnHurt = true;
        private boolean swappable = true;

        private Builder(EquipmentSlot slot) { this.slot = slot; }

        public Builder setEquipSound(Holder<SoundEvent> sound) { equipSound = sound; return this; }
        public Builder setDamageOnHurt(boolean damageOnHurt) { this.damageOnHurt = damageOnHurt; return this; }
        public Builder setSwappable(boolean swappable) { this.swappable = swappable; return this; }

        public Equippable build() { return new Equippable(slot, equipSound, assetId, damageOnHurt, swappable); }
    }
}
