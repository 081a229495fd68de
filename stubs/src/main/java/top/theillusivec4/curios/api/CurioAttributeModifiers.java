// Stand-in for Curios' CurioAttributeModifiers component (curios:attribute_modifiers): attribute modifiers a stack gives in curio slots of a type.
package top.theillusivec4.curios.api;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record CurioAttributeModifiers(List<Entry> modifiers) {
    public static final DataComponentType<CurioAttributeModifiers> COMPONENT = new DataComponentType<>("curios:attribute_modifiers");
    public static final CurioAttributeModifiers EMPTY = new CurioAttributeModifiers(List.of());

    /** A modifier given in slots of the slot type's id. */
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, String slot) {}
}
