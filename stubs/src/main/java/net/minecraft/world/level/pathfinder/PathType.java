// Stand-in for Minecraft's PathType: how a cell looks to a walking mob.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WALKABLE
}
