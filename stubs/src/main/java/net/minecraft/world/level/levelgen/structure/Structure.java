// Stand-in for Minecraft's Structure: a kind of generated structure (named by structure tags; none is generated here).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
