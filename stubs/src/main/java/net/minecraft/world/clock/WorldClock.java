// Stand-in for Minecraft's WorldClock: a named day clock that levels can share.
package net.minecraft.world.clock;

public record WorldClock() {
}
