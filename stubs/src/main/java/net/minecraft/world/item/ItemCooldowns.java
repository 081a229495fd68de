// Stand-in for Minecraft's ItemCooldowns: per-group cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Keeps start and end ticks per group; tick() advances the count and drops the cooldowns that have
 * run out.
 */
public class ItemCooldowns {
    private final Map<Identifier, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    /**
     * Only the item id here; the game prefers a use_cooldown component's group when the stack has
     * one.
     */
    public Identifier getCooldownGroup(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()); }

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }

    /** Share of the cooldown still to run, from 1 at its start down to 0. */
    public float getCooldownPercent(ItemStack stack, float partial) {
        int[] span = cooldowns.get(getCooldownGroup(stack));
        if (span == null) return 0.0F;
        float total = span[1] - span[0];
        float left = span[1] - (tickCount + partial);
        return Math.clamp(left / total, 0.0F, 1.0F);
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(span -> span[1] <= tickCount);
    }

    public void addCooldown(ItemStack stack, int ticks) { addCooldown(getCooldownGroup(stack), ticks); }
    public void addCooldown(Identifier group, int ticks) { cooldowns.put(group, new int[] {tickCount, tickCount + ticks}); }
    public void removeCooldown(Identifier group) { cooldowns.remove(group); }
}
