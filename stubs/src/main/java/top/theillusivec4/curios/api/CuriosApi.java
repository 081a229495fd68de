// Stand-in for Curios' CuriosApi: an entity's curio inventory, whether a stack may go into a curio slot and what it gives there.
package top.theillusivec4.curios.api;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.Curios;

public final class CuriosApi {
    private CuriosApi() {
    }

    /** Every living entity has one; its slot types are those the loaded slot definitions give its type. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(Curios.inventory(entity));
    }

    /** True when the item is tagged curios:<slot id> and, for a curio item, its canEquip agrees. */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("curios", slotContext.identifier())))
                && (!(stack.getItem() instanceof ICurioItem curio) || curio.canEquip(slotContext, stack));
    }

    /** What the stack gives in the slot: its component's modifiers for the slot type, as CurioAttributeModifierEvent listeners leave them. */
    public static Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext slotContext, ItemStack stack) {
        Multimap<Holder<Attribute>, AttributeModifier> modifiers = LinkedHashMultimap.create();
        for (var entry : stack.getOrDefault(CurioAttributeModifiers.COMPONENT, CurioAttributeModifiers.EMPTY).modifiers()) {
            if (entry.slot().equals(slotContext.identifier())) modifiers.put(entry.attribute(), entry.modifier());
        }
        return NeoForge.EVENT_BUS.post(new CurioAttributeModifierEvent(stack, modifiers)).getModifiers();
    }
}
