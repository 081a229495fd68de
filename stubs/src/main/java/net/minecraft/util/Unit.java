// Stand-in for Minecraft's Unit: the one value of a flag-like component.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
