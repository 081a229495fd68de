// Stand-in for Curios' CuriosApi: an entity's curio inventory and whether a stack may go into a curio slot.
package top.theillusivec4.curios.api;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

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
}
