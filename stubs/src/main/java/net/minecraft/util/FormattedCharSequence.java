// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of styled text.
package net.minecraft.util;

public interface FormattedCharSequence {
}
