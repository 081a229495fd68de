// Stand-in for Minecraft's ParticleStatus: how many particles a client shows.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
