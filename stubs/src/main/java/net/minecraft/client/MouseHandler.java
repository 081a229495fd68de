// Stand-in for Minecraft's MouseHandler: the cursor position, accumulated motion and grab state, turning the player by the motion.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.util.SmoothDouble;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean ignoreFirstMove = true;
    private boolean mouseGrabbed;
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

    /** Records a cursor move on the window, adding the motion while the mouse is grabbed. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        if (ignoreFirstMove) {
            xpos = x;
            ypos = y;
            ignoreFirstMove = false;
            return;
        }
        if (mouseGrabbed) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    public void handleAccumulatedMovement() {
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
