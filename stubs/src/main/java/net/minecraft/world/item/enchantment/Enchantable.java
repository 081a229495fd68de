// Stand-in for Minecraft's Enchantable component: how well an item takes enchantments.
package net.minecraft.world.item.enchantment;

public record Enchantable(int value) {
}
