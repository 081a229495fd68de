// Stand-in for Minecraft's ChatFormatting: text colours used to style components.
package net.minecraft;

public enum ChatFormatting {
    GRAY, RED
}
