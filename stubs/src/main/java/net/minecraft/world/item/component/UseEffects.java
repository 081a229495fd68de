// Stand-in for Minecraft's UseEffects component: whether using an item lets the user sprint and how fast they move.
package net.minecraft.world.item.component;

public record UseEffects(boolean canSprint, boolean interactVibrations, float speedMultiplier) {
}
