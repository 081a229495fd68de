// Stand-in for Minecraft's Overlay: a full-screen overlay such as the loading overlay.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
    public boolean isPauseScreen() {
        return true;
    }
}
