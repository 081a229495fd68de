// Stand-in for Minecraft's ArmorMaterials: the iron, diamond and netherite materials the armour items are made of.
package net.minecraft.world.item.equipment;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Only three materials here; Minecraft also defines leather, chainmail, gold, turtle scute and
 * armadillo scute materials.
 */
public interface ArmorMaterials {
    ArmorMaterial IRON = new ArmorMaterial(15, defense(2, 5, 6, 2), 9, sound("item.armor.equip_iron"), 0.0F, 0.0F);
    ArmorMaterial DIAMOND = new ArmorMaterial(33, defense(3, 6, 8, 3), 10, sound("item.armor.equip_diamond"), 2.0F, 0.0F);
    ArmorMaterial NETHERITE = new ArmorMaterial(37, defense(3, 6, 8, 3), 15, sound("item.armor.equip_netherite"), 3.0F, 0.1F);

    private static Map<ArmorType, Integer> defense(int boots, int leggings, int chestplate, int helmet) {
        return Map.of(ArmorType.BOOTS, boots, ArmorType.LEGGINGS, leggings, ArmorType.CHESTPLATE, chestplate, ArmorType.HELMET, helmet);
    }

    private static Holder<SoundEvent> sound(String path) {
        return Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)));
    }
}
