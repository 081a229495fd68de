// Stand-in for Minecraft's VillagerData: a villager's trade level.
package net.minecraft.world.entity.npc.villager;

public record VillagerData(int level) {
    public VillagerData withLevel(int level) { return new VillagerData(level); }
}
