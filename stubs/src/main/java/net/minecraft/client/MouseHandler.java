// Stand-in for Minecraft's MouseHandler: the cursor position, accumulated motion and grab state, handing moves and drags to the open screen or turning the player by the motion, and the window's button and scroll callbacks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.SmoothDouble;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean ignoreFirstMove = true;
    private boolean mouseGrabbed;
    /** The button held since its press, or -1. */
    private int activeButton = -1;
    private final SmoothDouble smoothTurnX = new SmoothDouble();
    private final SmoothDouble smoothTurnY = new SmoothDouble();

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static double getScaledXPos(Window window, double x) {
        return x * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public static double getScaledYPos(Window window, double y) {
        return y * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public double getScaledXPos(Window window) {
        return getScaledXPos(window, xpos);
    }

    public double getScaledYPos(Window window) {
        return getScaledYPos(window, ypos);
    }

    /** Records a cursor move on the window, adding the motion while the window is active. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        if (ignoreFirstMove) {
            xpos = x;
            ypos = y;
            ignoreFirstMove = false;
            return;
        }
        if (minecraft.isWindowActive()) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    /**
     * A button event on the window (action is a GLFW action), as KeyboardHandler.keyPress is for keys:
     * InputEvent.MouseButton.Pre, whose cancel swallows it; an open screen takes the click or release
     * at the cursor, and one it handles goes no further; with no screen open a press grabs the mouse
     * of a focused window and holds and clicks the button's mappings, a release lets them go; then
     * InputEvent.MouseButton.Post. No mod screen reads the double-click flag, so none is tracked.
     */
    public void onButton(long window, int button, int action, int modifiers) {
        if (window != minecraft.getWindow().handle()
                || NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) return;
        boolean press = action == GLFW.GLFW_PRESS;
        activeButton = press ? button : -1;
        Screen screen = minecraft.screen;
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), button, modifiers);
            if (press ? screen.mouseClicked(event, false) : screen.mouseReleased(event)) return;
        } else if (press && !mouseGrabbed && minecraft.isWindowActive()) {
            grabMouse();
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (!press) {
            KeyMapping.set(key, false);
        } else if (screen == null) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action));
    }

    /**
     * A wheel scroll on the window: the open screen's mouseScrolled at the cursor; with no screen
     * open, MouseScrollingEvent, and unless it is cancelled the selected hotbar slot moves one step
     * against the wheel (up selects the slot to the left, wrapping round).
     */
    public void onScroll(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), x, y);
        } else if (minecraft.player != null) {
            double amount = y == 0 ? -x : y;
            if (amount == 0 || NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent()).isCanceled()) return;
            Inventory inventory = minecraft.player.getInventory();
            inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(amount), Inventory.SELECTION_SIZE));
        }
    }

    /**
     * The motion since the last call, while the window is active: with a screen open, a button held
     * drags at the cursor by the motion in GUI units; with the mouse grabbed, it turns the player.
     */
    public void handleAccumulatedMovement() {
        Screen screen = minecraft.screen;
        if (minecraft.isWindowActive() && screen != null && activeButton != -1 && (accumulatedDX != 0 || accumulatedDY != 0)) {
            Window window = minecraft.getWindow();
            screen.mouseDragged(new MouseButtonEvent(getScaledXPos(window), getScaledYPos(window), activeButton, 0),
                    getScaledXPos(window, accumulatedDX), getScaledYPos(window, accumulatedDY));
        }
        turnPlayer(0.05);
    }

    /** Turns the player by the accumulated motion and clears it. */
    public void turnPlayer(double seconds) {
        double dx = accumulatedDX;
        double dy = accumulatedDY;
        accumulatedDX = 0;
        accumulatedDY = 0;
        if (minecraft.player != null && mouseGrabbed) minecraft.player.turn(dx * 0.15, dy * 0.15);
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
        ignoreFirstMove = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
