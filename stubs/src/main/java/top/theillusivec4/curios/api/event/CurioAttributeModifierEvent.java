// Stand-in for Curios' CurioAttributeModifierEvent: lets listeners edit the attribute modifiers a worn curio grants.
package top.theillusivec4.curios.api.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class CurioAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final List<AttributeModifier> modifiers;

    public CurioAttributeModifierEvent(ItemStack stack, List<AttributeModifier> modifiers) {
        this.stack = stack;
        this.modifiers = new ArrayList<>(modifiers);
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public List<AttributeModifier> getModifiers() {
        return modifiers;
    }

    public void clearModifiers() {
        modifiers.clear();
    }
}
