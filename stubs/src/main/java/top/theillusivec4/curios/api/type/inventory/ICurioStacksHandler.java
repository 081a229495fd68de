// Stand-in for Curios' ICurioStacksHandler: one curio slot type of an entity, its worn and cosmetic stacks and render toggles.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    /** Per index: whether the worn curio is drawn. */
    List<Boolean> getRenders();

    int getSlots();
}
