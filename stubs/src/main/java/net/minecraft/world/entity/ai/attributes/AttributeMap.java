// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made from its supplier; collects the changed syncable ones.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
    /** The syncable instances changed since their clients were last sent them. */
    private final Set<AttributeInstance> attributesToSync = new LinkedHashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        if (supplier != null) supplier.values().forEach((attribute, value) -> {
            AttributeInstance instance = new AttributeInstance(attribute, this::onAttributeModified);
            instance.setBaseValue(value);
            instances.put(attribute, instance);
        });
    }

    /** Attributes the supplier did not name start at their default value. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, key -> new AttributeInstance(key, this::onAttributeModified));
    }

    private void onAttributeModified(AttributeInstance instance) {
        if (instance.getAttribute().value().isClientSyncable()) attributesToSync.add(instance);
    }

    public Set<AttributeInstance> getAttributesToSync() { return attributesToSync; }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return instances.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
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
