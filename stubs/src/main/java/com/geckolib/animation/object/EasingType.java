// Stand-in for GeckoLib's EasingType: how a keyframe moves from its start value to its end value.
package com.geckolib.animation.object;

import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

public enum EasingType {
    LINEAR(t -> t),
    /** Holds the start value until the keyframe ends. */
    STEP(t -> t >= 1 ? 1 : 0),
    /** Curves through the neighbouring values, which the keyframe carries as its two easing arguments. */
    CATMULLROM(t -> t),
    EASE_IN_SINE(t -> 1 - Math.cos(t * Math.PI / 2)),
    EASE_OUT_SINE(t -> Math.sin(t * Math.PI / 2)),
    EASE_IN_OUT_SINE(t -> -(Math.cos(Math.PI * t) - 1) / 2),
    EASE_IN_QUAD(t -> t * t),
    EASE_OUT_QUAD(t -> 1 - (1 - t) * (1 - t)),
    EASE_IN_OUT_QUAD(t -> t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2),
    EASE_IN_CUBIC(t -> t * t * t),
    EASE_OUT_CUBIC(t -> 1 - Math.pow(1 - t, 3)),
    EASE_IN_OUT_CUBIC(t -> t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2);

    private final DoubleUnaryOperator curve;

    EasingType(DoubleUnaryOperator curve) {
        this.curve = curve;
    }

    /** The eased fraction of the way from start to end at delta (0 to 1). */
    public double apply(double delta) {
        return curve.applyAsDouble(delta);
    }

    /** Reads a file's name for it: "linear", "easeInOutSine", "catmullrom"... */
    public static EasingType fromName(String name) {
        String wanted = name.replace("_", "").toLowerCase(Locale.ROOT);
        for (EasingType type : values()) {
            if (type.name().replace("_", "").toLowerCase(Locale.ROOT).equals(wanted)) return type;
        }
        throw new IllegalArgumentException("Unknown easing type: " + name);
    }
}
