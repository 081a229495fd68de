// Stand-in for Curios' ICurioSlot: a menu slot that shows one curio slot.
package top.theillusivec4.curios.api.type;

import top.theillusivec4.curios.api.SlotContext;

public interface ICurioSlot {
    SlotContext getSlotContext();
}
