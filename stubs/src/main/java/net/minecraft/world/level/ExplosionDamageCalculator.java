// Stand-in for Minecraft's ExplosionDamageCalculator: how an explosion treats blocks and entities.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
