// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made from its supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        if (supplier != null) supplier.values().forEach((attribute, value) -> {
            AttributeInstance instance = new AttributeInstance(attribute);
            instance.setBaseValue(value);
            instances.put(attribute, instance);
        });
    }

    /** Attributes the supplier did not name start at their default value. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute); }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }

    /** The registered attributes' base values and permanent modifiers, as the entity saves them. */
    public List<AttributeInstance.Saved> save() {
        return instances.values().stream().filter(i -> i.getAttribute().unwrapKey().isPresent()).map(AttributeInstance::save).toList();
    }

    public void load(List<AttributeInstance.Saved> saved) {
        for (AttributeInstance.Saved attribute : saved)
            BuiltInRegistries.ATTRIBUTE.get(attribute.id()).ifPresent(holder -> getInstance(holder).load(attribute));
    }
}
