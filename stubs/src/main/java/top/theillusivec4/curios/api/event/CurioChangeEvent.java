// Stand-in for Curios' CurioChangeEvent: posted on the game bus when the stack in a curio slot changes.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

import top.theillusivec4.curios.api.SlotContext;

public class CurioChangeEvent extends LivingEvent {
    private final SlotContext slotContext;
    private final ItemStack from;
    private final ItemStack to;

    protected CurioChangeEvent(LivingEntity entity, SlotContext slotContext, ItemStack from, ItemStack to) {
        super(entity);
        this.slotContext = slotContext;
        this.from = from;
        this.to = to;
    }

    public SlotContext getSlotContext() {
        return slotContext;
    }

    public ItemStack getFrom() {
        return from;
    }

    public ItemStack getTo() {
        return to;
    }

    /** The change of an item stack (the only kind posted here). */
    public static class Item extends CurioChangeEvent {
        public Item(LivingEntity entity, SlotContext slotContext, ItemStack from, ItemStack to) {
            super(entity, slotContext, from, to);
        }
    }
}
