// Stand-in for Curios' CurioCanUnequipEvent: lets listeners decide whether a worn curio may be taken out of its slot.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

import top.theillusivec4.curios.api.SlotContext;

public class CurioCanUnequipEvent extends LivingEvent {
    private final SlotContext slotContext;
    private final ItemStack stack;
    private Boolean unequipResult;

    public CurioCanUnequipEvent(ItemStack stack, SlotContext slotContext) {
        super(slotContext.entity());
        this.slotContext = slotContext;
        this.stack = stack;
    }

    public SlotContext getSlotContext() {
        return slotContext;
    }

    public ItemStack getStack() {
        return stack;
    }

    /** Forces the answer; without it the item's own rule decides. */
    public void setUnequipResult(boolean result) {
        unequipResult = result;
    }

    /** The forced answer, or null when no listener forced one. */
    public Boolean getUnequipResult() {
        return unequipResult;
    }
}
