// Stand-in for Minecraft's NarrationElementOutput: where a widget describes itself for narration.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    enum NarratedElementType {
        TITLE, POSITION, HINT, USAGE
    }
}
