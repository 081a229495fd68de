/*
 * Hooks that the wheel client casts the mouse handler to: drop pending motion, and place the
 * cursor in window pixels.
 */
package dev.carmen.client;

public interface WeaponWheelMouse {
    void carmen$discardMotion();
    void carmen$positionCursor(double x, double y);
}
