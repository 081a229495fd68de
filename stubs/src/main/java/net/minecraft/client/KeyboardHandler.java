// Stand-in for Minecraft's KeyboardHandler: the window's key callback handing a key to the open screen, the key mappings and InputEvent.Key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * A key event on the window (action is a GLFW action). An open screen takes a press or repeat
     * first, and one it handles goes no further; with no screen open a press or repeat holds and
     * clicks the key's mappings, a release lets them go; then InputEvent.Key is posted.
     */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.screen;
        if (screen != null && action != GLFW.GLFW_RELEASE && screen.keyPressed(event)) return;
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
        } else if (screen == null) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event, action));
    }
}
