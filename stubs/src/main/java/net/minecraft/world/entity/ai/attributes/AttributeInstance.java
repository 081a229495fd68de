// Stand-in for Minecraft's AttributeInstance: a base value plus modifiers, giving the current value; tells its map when it changes.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Works out its value again on every read, where Minecraft's AttributeInstance caches the value
 * until a change marks it dirty.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<Identifier> permanent = new LinkedHashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    public AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public boolean hasModifier(Identifier id) { return modifiers.containsKey(id); }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.add(modifier.id());
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        permanent.remove(modifier.id());
        onDirty.accept(this);
    }

    public boolean removeModifier(Identifier id) {
        permanent.remove(id);
        if (modifiers.remove(id) == null) return false;
        onDirty.accept(this);
        return true;
    }

    public void removeModifiers() {
        modifiers.clear();
        permanent.clear();
        onDirty.accept(this);
    }

    public void removeModifier(AttributeModifier modifier) { removeModifier(modifier.id()); }

    /** Base plus ADD_VALUE modifiers, then ADD_MULTIPLIED_BASE, then ADD_MULTIPLIED_TOTAL, kept in the attribute's range. */
    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0D + m.amount();
        return attribute.value().sanitizeValue(value);
    }

    /** The base value and the permanent modifiers, as the entity saves them. */
    public Saved save() {
        return new Saved(attribute.unwrapKey().orElseThrow().identifier(), baseValue, permanent.stream().map(modifiers::get).toList());
    }

    /** Sets the saved base value and puts back the saved permanent modifiers. */
    public void load(Saved saved) {
        // The map is told of a change only when a saved modifier is put back, so a base value
        // loaded with no modifiers is not reported, unlike Minecraft's AttributeInstance, which
        // marks itself dirty after loading.
        baseValue = saved.base();
        for (AttributeModifier modifier : saved.modifiers()) {
            removeModifier(modifier.id());
            addPermanentModifier(modifier);
        }
    }

    public record Saved(Identifier id, double base, List<AttributeModifier> modifiers) {
        public static final Codec<Saved> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("id").forGetter(Saved::id),
                Codec.DOUBLE.fieldOf("base").forGetter(Saved::base),
                AttributeModifier.CODEC.listOf().fieldOf("modifiers").forGetter(Saved::modifiers))
                .apply(instance, Saved::new));
    }
}
