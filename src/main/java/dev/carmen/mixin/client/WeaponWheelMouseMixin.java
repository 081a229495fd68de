/*
 * Lets mouse motion steer the weapon wheel instead of the camera, and lets a story scene freeze
 * camera turning. While WeaponWheelClient.waitingForWheel() is true, each move event for the game
 * window is cancelled and its scaled delta goes to movePointer. Each handleAccumulatedMovement
 * call first clears pending camera motion if the wheel or a story scene owns input, then advances
 * the wheel gesture. turnPlayer is skipped for as long as a story scene owns input. discardMotion
 * and positionCursor are exposed through the WeaponWheelMouse interface.
 */
package dev.carmen.mixin.client;

import dev.carmen.client.FieryInvitationSceneClient;
import dev.carmen.client.WeaponWheelClient;
import dev.carmen.client.WeaponWheelMouse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.util.SmoothDouble;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class WeaponWheelMouseMixin implements WeaponWheelMouse {
    /**
     * Shadowed MouseHandler state: the cached cursor position, the deltas waiting for
     * handleAccumulatedMovement, the first-move flag and the smoothing filters.
     */
    @Shadow @Final private Minecraft minecraft;
    @Shadow private double xpos;
    @Shadow private double ypos;
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;
    @Shadow private boolean ignoreFirstMove;
    @Shadow @Final private SmoothDouble smoothTurnX;
    @Shadow @Final private SmoothDouble smoothTurnY;

    @Override
    public void carmen$discardMotion() {
        // Drops stored and smoothed deltas so they cannot turn the camera later.
        this.accumulatedDX = 0;
        this.accumulatedDY = 0;
        // The smoothing filters keep leftover motion of their own, so clearing only the
        // accumulated deltas would not stop a smoothed turn.
        this.smoothTurnX.reset();
        this.smoothTurnY.reset();
    }

    @Override public void carmen$positionCursor(double x, double y) {
        // Keep Java's cached cursor position and GLFW's hardware cursor agreeing.
        this.xpos = x;
        this.ypos = y;
        // Any delta gathered against the old position is cleared, so the jump to the new position
        // is not read as movement.
        carmen$discardMotion();
        // If GLFW reports this move back through onMove, xpos and ypos already equal x and y, so
        // that report measures a zero delta.
        GLFW.glfwSetCursorPos(this.minecraft.getWindow().handle(), x, y);
    }

    @Inject(method = "onMove", at = @At("HEAD"), cancellable = true)
    private void carmen$captureWheelMovement(
            long windowPointer, double x, double y, CallbackInfo callback) {
        // Events for other windows, or any event while the wheel is not waiting, fall through to
        // vanilla onMove unchanged.
        if (windowPointer != this.minecraft.getWindow().handle()
                || !WeaponWheelClient.waitingForWheel()) return;

        // Measure cursor motion against the previous cursor position.
        double deltaX = this.ignoreFirstMove ? 0.0 : x - this.xpos;
        double deltaY = this.ignoreFirstMove ? 0.0 : y - this.ypos;
        // The cancel below skips the rest of onMove, so the position and first-move flag are kept
        // current here and the next event measures from this point.
        this.xpos = x;
        this.ypos = y;
        this.ignoreFirstMove = false;
        // The wheel consumes this motion; none of it may reach the camera.
        carmen$discardMotion();

        // The pixel deltas are converted to GUI-scaled units, so the pointer covers the same
        // on-screen distance at any window size.
        WeaponWheelClient.movePointer(MouseHandler.getScaledXPos(this.minecraft.getWindow(), deltaX),
                MouseHandler.getScaledYPos(this.minecraft.getWindow(), deltaY));
        callback.cancel();
    }

    @Inject(method = "handleAccumulatedMovement", at = @At("HEAD"))
    private void carmen$advanceWheelClock(CallbackInfo callback) {
        // Suppress camera motion while the wheel or a story scene owns input, then advance the gesture.
        if (WeaponWheelClient.waitingForWheel()
                || FieryInvitationSceneClient.ownsStoryInput()) carmen$discardMotion();
        // The gesture advances on every call, whether or not the wheel is open.
        WeaponWheelClient.updateGesture();
    }

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void carmen$cinematicLook(double deltas, CallbackInfo callback) {
        if (!FieryInvitationSceneClient.ownsStoryInput()) return;
        // The filters are cleared as well, so a smoothed turn does not resume when the scene
        // releases input.
        carmen$discardMotion();
        callback.cancel();
    }
}
