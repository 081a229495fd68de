// Stand-in for Minecraft's Gizmos: debug lines and points (nothing is drawn here).
package net.minecraft.gizmos;

import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private Gizmos() {
    }

    public static void point(Vec3 position, int color, int size) {
    }

    public static void line(Vec3 from, Vec3 to, int color, int width) {
    }
}
