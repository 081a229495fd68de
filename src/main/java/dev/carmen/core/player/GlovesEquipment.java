/*
 * Ties the black silence gloves to a skill. refresh first returns pending soulbound items. It then
 * treats the gloves as active only when the skill is owned, the skill is still defined in the
 * loaded catalog, and the gloves are in the off hand. That state is stored in GLOVES_EQUIPPED and
 * turned into +3 armor and +3 toughness modifiers under fixed ids. Tossing is handed to
 * SoulboundItems.
 */
package dev.carmen.core.player;

import dev.carmen.core.data.CatalogLoader;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;

public final class GlovesEquipment {
    public static final String SKILL = "carmen:weapon_master";
    private static final Identifier ARMOR = Identifier.parse("carmen:black_silence_gloves");
    private static final Identifier TOUGHNESS = Identifier.parse("carmen:black_silence_gloves.toughness");

    private GlovesEquipment() {
    }

    /**
     * Both checks are needed: a skill the player owns but the current catalog no longer defines
     * does not unlock the gloves.
     */
    public static boolean unlocked(ServerPlayer p) {
        return PlayerDataManager.get(p).hasSkill(SKILL) && CatalogLoader.current().skills().containsKey(SKILL);
    }

    /**
     * Only inventory slots and the open menu's cursor stack are searched.
     */
    public static boolean hasItem(ServerPlayer p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(ModItems.BLACK_SILENCE_GLOVES.get()))
                return true;
        return p.containerMenu.getCarried().is(ModItems.BLACK_SILENCE_GLOVES.get());
    }

    public static void refresh(ServerPlayer p) {
        SoulboundItems.returnPending(p);
        boolean active = unlocked(p) && p.getOffhandItem().is(ModItems.BLACK_SILENCE_GLOVES.get());
        // The attachment is written only when the value changes.
        if (p.getData(ModAttachments.GLOVES_EQUIPPED) != active)
            p.setData(ModAttachments.GLOVES_EQUIPPED, active);
        updateAttribute(p.getAttribute(Attributes.ARMOR), ARMOR, active);
        updateAttribute(p.getAttribute(Attributes.ARMOR_TOUGHNESS), TOUGHNESS, active);
    }

    /**
     * Safe to call every refresh. When active, a modifier that is already +3 ADD_VALUE is kept and
     * anything else under the id is replaced. When inactive, the modifier is removed. A missing
     * attribute is skipped. The modifiers are transient, so they are not saved with the player and
     * need a refresh to come back.
     */
    private static void updateAttribute(AttributeInstance attribute, Identifier id, boolean active) {
        if (attribute == null)
            return;
        AttributeModifier existing = attribute.getModifier(id);
        if (!active) {
            attribute.removeModifier(id);
        } else if (existing == null || existing.amount() != 3d
                || existing.operation() != AttributeModifier.Operation.ADD_VALUE) {
            attribute.removeModifier(id);
            attribute.addTransientModifier(
                    new AttributeModifier(id, 3d, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public static void onToss(ItemTossEvent e) {
        SoulboundItems.onToss(e);
    }
}
