// Stand-in for Minecraft's StructureSet: structures placed together (a registry entry type; none exist here).
package net.minecraft.world.level.levelgen.structure;

public record StructureSet() {
}
