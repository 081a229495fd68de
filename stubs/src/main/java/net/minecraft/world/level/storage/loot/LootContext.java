// Stand-in for Minecraft's LootContext: a loot roll in progress (the Curios hooks take it).
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
