// Stand-in for Minecraft's ProgressListener: told the progress of a long task such as saving.
package net.minecraft.util;

public interface ProgressListener {
}
