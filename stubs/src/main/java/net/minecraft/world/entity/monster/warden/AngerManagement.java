// Stand-in for Minecraft's AngerManagement: how angry a warden is at each entity.
package net.minecraft.world.entity.monster.warden;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class AngerManagement {
    private final Map<Entity, Integer> anger = new LinkedHashMap<>();

    public int increaseAnger(Entity entity, int amount) {
        return anger.merge(entity, amount, (a, b) -> Math.min(150, a + b));
    }

    public void clearAnger(Entity entity) { anger.remove(entity); }

    /** The living entity the warden is angriest at. */
    public Optional<LivingEntity> getActiveEntity() {
        anger.keySet().removeIf(Entity::isRemoved);
        return anger.entrySet().stream().filter(e -> e.getKey() instanceof LivingEntity)
                .max(Map.Entry.comparingByValue()).map(e -> (LivingEntity) e.getKey());
    }

    public int getActiveAnger(Entity entity) { return anger.getOrDefault(entity, 0); }
}
