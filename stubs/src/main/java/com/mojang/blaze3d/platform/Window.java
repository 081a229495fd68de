// Stand-in for Minecraft's Window: the window handle and its fixed size and GUI scale; no keyboard is attached.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2.0;

    public Window(long handle) {
        this.handle = handle;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    /** No keyboard is attached here, so no key is ever down. */
    public boolean isKeyDown(int key) {
        return false;
    }
}
