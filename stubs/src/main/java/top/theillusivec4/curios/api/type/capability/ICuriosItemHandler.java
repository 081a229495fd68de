// Stand-in for Curios' ICuriosItemHandler: all curio slot types of one entity.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.ListTag;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    boolean isSlotActive(String identifier, int index);

    void setSlotActive(String identifier, int index, boolean active);

    /** The slot types' contents and flags as NBT; with clear, the worn stacks are emptied afterwards. */
    ListTag saveInventory(boolean clear);

    /** Puts back what saveInventory returned. */
    void loadInventory(ListTag data);

    /** Brings the slot types in line with the loaded slot definitions for this entity's type. */
    void loadDatapacks();
}
