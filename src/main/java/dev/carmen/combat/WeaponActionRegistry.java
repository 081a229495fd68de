/*
 * Keeps global tables of weapon action sets by weapon id and of their bindings by action id.
 * register fills both tables. find maps an item stack to the first registered set whose item it
 * is, and weapon and action are plain lookups that return null for unknown ids.
 */
package dev.carmen.combat;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public final class WeaponActionRegistry {
    private static final Map<String, WeaponActionSet> WEAPONS = new LinkedHashMap<>();
    private static final Map<String, WeaponActionSet.Binding> ACTIONS = new LinkedHashMap<>();

    public static void register(WeaponActionSet set) {
        // All checks run before either map changes, so a rejected set leaves nothing
        // half-registered; action ids must be unique within the set and against every set already
        // registered.
        if (WEAPONS.containsKey(set.weaponId()))
            throw new IllegalArgumentException("Duplicate weapon: " + set.weaponId());
        Set<String> identifiers = new HashSet<>();
        for (WeaponActionSet.Binding action : set.bindings())
            if (!identifiers.add(action.definition().id()) || ACTIONS.containsKey(
                    action.definition().id()))
                throw new IllegalArgumentException("Duplicate action: " + action.definition().id());
        WEAPONS.put(set.weaponId(), set);
        set.bindings().forEach(action -> ACTIONS.put(action.definition().id(), action));
    }

    public static WeaponActionSet find(ItemStack stack) {
        if (stack.isEmpty())
            return null;
        // The scan follows registration order, so if two sets name the same item the earlier one
        // wins; each supplier is resolved on every lookup.
        for (WeaponActionSet set : WEAPONS.values())
            if (stack.is(set.item().get()))
                return set;
        return null;
    }

    public static WeaponActionSet weapon(String id) {
        return WEAPONS.get(id);
    }

    public static WeaponActionSet.Binding action(String id) {
        return ACTIONS.get(id);
    }

    private WeaponActionRegistry() {
    }
}
