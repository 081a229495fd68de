package dev.carmen.core.vfx;

import dev.carmen.client.trail.TrailProfile;

/** Converts pixel coordinates (16 per unit) to trail profile model units. */
public final class FuriosoMistCoordinates {
    /**
     * Each axis is divided by 16; e.g. 8 pixels become 0.5 model units.
     */
    public static TrailProfile.Point modelUnits(double x, double y, double z) {
        return new TrailProfile.Point(x / 16.0, y / 16.0, z / 16.0);
    }

    private FuriosoMistCoordinates() {
    }
}
