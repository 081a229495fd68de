// Stand-in for Minecraft's TooltipComponent: extra content an item shows in its tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
