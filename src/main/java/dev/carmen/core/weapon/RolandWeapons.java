/*
 * Lists nine weapon ids in a fixed order whose indices act as mask bits and selector sectors. It
 * also maps each id to a required skill and decides from plain flags whether the selector may
 * open.
 */
package dev.carmen.core.weapon;

import java.util.List;

/** Roland workshop catalogue and selector geometry. */
public final class RolandWeapons {
    public static final List<String> IDS = List.of("durandal", "wheels_industry",
            "crystal_atelier", "logic_atelier", "ranga_workshop",
            "mook_workshop", "allas_workshop", "old_boys_workshop",
            "zelkova_workshop");

    private RolandWeapons() {
    }

    /**
     * Unknown ids give an empty string; four ids need weapon_master and the other five need
     * fire_suppression.
     */
    public static String requiredSkill(String id) {
        if (!IDS.contains(id))
            return "";
        return switch (id) {
            case "durandal", "wheels_industry", "crystal_atelier",
                    "zelkova_workshop" -> "carmen:weapon_master";
            default -> "carmen:fire_suppression";
        };
    }

    public static boolean canOpen(boolean gloves, boolean alive,
            boolean spectator, boolean summoned, boolean mainEmpty,
            boolean hasWeapon) {
        // Opens when a weapon is already held, or when nothing is summoned and the main hand is
        // empty.
        return gloves && alive && !spectator
                && (hasWeapon || !summoned && mainEmpty);
    }

    public static int sector(double x, double y, double deadZone,
            double distance) {
        // Squared distance against squared bounds gives -1 inside the dead zone or at distance and
        // beyond.
        double radius = x * x + y * y;
        if (radius < deadZone * deadZone || radius >= distance * distance)
            return -1;
        // A quarter turn plus half of a 40-degree sector centres sector 0 on (0, -1): atan2 gives
        // -π/2, so the angle is π/9 and the index is 0.
        double angle = Math.atan2(y, x) + Math.PI / 2 + Math.PI / 9;
        if (angle < 0)
            angle += Math.PI * 2;
        return (int) (angle / (Math.PI * 2 / IDS.size())) % IDS.size();
    }
}
