// Stand-in for Curios' CurioAttributeModifierEvent: lets listeners edit the attribute modifiers a curio grants in its slot.
package top.theillusivec4.curios.api.event;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class CurioAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final Multimap<Holder<Attribute>, AttributeModifier> modifiers;

    public CurioAttributeModifierEvent(ItemStack stack, Multimap<Holder<Attribute>, AttributeModifier> modifiers) {
        this.stack = stack;
        this.modifiers = LinkedHashMultimap.create(modifiers);
    }

    public ItemStack getItemStack() {
        return stack;
    }

    /**
     * Returns the live map, which listeners can edit directly, unlike Curios, whose getModifiers
     * gives a read-only view changed through addModifier and removeModifier.
     */
    public Multimap<Holder<Attribute>, AttributeModifier> getModifiers() {
        return modifiers;
    }

    public void clearModifiers() {
        modifiers.clear();
    }
}
