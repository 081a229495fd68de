/*
 * Binds a weapon's actions to input buttons: one entry action per button, optional cycles that
 * step through several bindings on repeated presses, and triggered bindings tied to no button. The
 * compact constructor copies and checks the collections. bindings gives the flattened list that
 * the registry indexes by id, and select picks a button's binding for a given cycle counter.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput.Button;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public record WeaponActionSet(String weaponId, Supplier<? extends Item> item, Map<Button, Binding> actions,
        Map<Button, List<WeaponActionSet.Binding>> cycles, List<Binding> triggered) {
    public WeaponActionSet(String weaponId, Supplier<? extends Item> item,
            Map<Button, Binding> actions) { this(weaponId, item, actions, Map.of(), List.of()); }

    public WeaponActionSet(String weaponId, Supplier<? extends Item> item,
            Map<Button, Binding> actions, Map<Button, List<WeaponActionSet.Binding>> cycles) {
        this(weaponId, item, actions, cycles, List.of());
    }

    public WeaponActionSet {
        Objects.requireNonNull(weaponId);
        Objects.requireNonNull(item);
        // Map.copyOf and List.copyOf make unmodifiable copies and reject null keys, values or
        // elements.
        actions = Map.copyOf(actions);
        triggered = List.copyOf(triggered);
        if (actions.isEmpty())
            throw new IllegalArgumentException("Weapon has no actions");
        EnumMap<Button, List<Binding>> copied = new EnumMap<>(Button.class);
        for (Map.Entry<Button, List<Binding>> entry : cycles.entrySet()) {
            List<Binding> sequence = List.copyOf(entry.getValue());
            // A cycle needs 1 to 32 steps, must start with the very same Binding object as the
            // button's entry action, and may hold no bufferRepeat binding; a cycle on a button
            // without an entry action fails because that lookup returns null.
            if (sequence.isEmpty() || sequence.size() > 32 || sequence.getFirst() != actions.get(
                    entry.getKey()) || sequence.stream()
                    .anyMatch(binding -> binding.definition().bufferRepeat()))
                throw new IllegalArgumentException("Cycle requires a matching entry action and explicit presses");
            copied.put(entry.getKey(), sequence);
        }
        cycles = Map.copyOf(copied);
    }

    /**
     * The order is triggered, then entry actions, then cycle steps. distinct uses record equality,
     * so each cycle's first step, being the entry action itself, appears once.
     */
    public List<Binding> bindings() {
        return Stream
                .concat(triggered.stream(),
                        Stream.concat(actions.values().stream(),
                                cycles.values().stream().flatMap(Collection::stream)))
                .distinct().toList();
    }

    public WeaponActionSet.Binding select(Button button, int cycle) {
        List<Binding> sequence = cycles.get(button);
        // floorMod wraps any counter, including negative ones: with three steps, 4 picks step 1
        // and -1 picks step 2. Without a cycle the entry action is returned, or null if the button
        // has none.
        return sequence == null ? actions.get(button)
                : sequence.get(Math.floorMod(cycle, sequence.size()));
    }

    public record Binding(ActionDefinition definition, Predicate<Player> allowed, ActionBehavior behavior,
            boolean scalesWithAttackSpeed, double cooldownSeconds) {
        /**
         * The shorter constructors default to scaling with attack speed and having no cooldown.
         */
        public Binding(ActionDefinition definition, Predicate<Player> allowed, ActionBehavior behavior) { this(definition, allowed, behavior, true, 0); }

        public Binding(ActionDefinition definition, Predicate<Player> allowed, ActionBehavior behavior,
                boolean scalesWithAttackSpeed) { this(definition, allowed, behavior, scalesWithAttackSpeed, 0); }

        /**
         * A positive cooldown is refused for a definition that repeats from the buffer.
         */
        public Binding { Objects.requireNonNull(definition); Objects.requireNonNull(allowed); Objects.requireNonNull(behavior); if (!Double.isFinite(cooldownSeconds) || cooldownSeconds < 0 || cooldownSeconds > 0 && definition.bufferRepeat()) throw new IllegalArgumentException("Cooldown requires a finite duration and a fresh press after completion"); }

        public double playbackSpeed(Player player) {
            // The speed comes from the definition, either from the player's attack-speed attribute
            // or as its fixed base speed, and is doubled when both FuriosoBuff checks pass, so 1.2
            // becomes 2.4.
            return (FuriosoBuff.chargeAction(definition.id()) && FuriosoBuff.active(player) ? 2 : 1)
                    * (scalesWithAttackSpeed ? definition.playbackSpeed(player.getAttributeValue(Attributes.ATTACK_SPEED)) : definition.baseSpeed());
        }
    }
}
