// Stand-in for Minecraft's ItemEnchantments component: enchantments on an item with their levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : levels.entrySet()) {
            if (entry.getKey().value() == enchantment.value()) return entry.getValue();
        }
        return 0;
    }

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public boolean isEmpty() { return levels.isEmpty(); }
    public int size() { return levels.size(); }

    /** A copy with the enchantment at the higher of its current and the given level. */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> copy = new LinkedHashMap<>();
        levels.forEach((holder, current) -> { if (holder.value() != enchantment.value()) copy.put(holder, current); });
        copy.put(enchantment, Math.max(level, getLevel(enchantment)));
        return new ItemEnchantments(Map.copyOf(copy));
    }
}
