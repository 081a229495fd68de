// Stand-in for Minecraft's PathComputationType: what kind of mob a path is computed for.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND
}
