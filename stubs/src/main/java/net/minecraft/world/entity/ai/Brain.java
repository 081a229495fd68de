// Stand-in for Minecraft's Brain: a mob's memories held in a map.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/**
 * Memories here never expire, and a type the brain was not built with reads as empty, where
 * Minecraft's Brain throws.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }
    public boolean hasMemoryValue(MemoryModuleType<?> type) { return memories.containsKey(type); }
    public <U> boolean isMemoryValue(MemoryModuleType<U> type, U value) { return Objects.equals(memories.get(type), value); }
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }
    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
}
