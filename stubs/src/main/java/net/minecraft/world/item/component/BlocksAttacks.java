// Stand-in for Minecraft's BlocksAttacks component: an item held up with it blocks attacks once its block delay has passed.
package net.minecraft.world.item.component;

public record BlocksAttacks(float blockDelaySeconds) {
}
