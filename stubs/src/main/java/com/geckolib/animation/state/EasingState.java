// Stand-in for GeckoLib's EasingState: one keyframe's interpolation at a point of its length.
package com.geckolib.animation.state;

import com.geckolib.animation.object.EasingType;
import com.geckolib.loading.math.MathValue;

import java.util.List;
import java.util.function.ToDoubleFunction;

public record EasingState(EasingType easingType, List<MathValue> easingArgs, double delta, double startValue, double endValue) {
    /** The value at delta, with easing arguments and variables evaluated through variables (null reads them as 0). */
    public double interpolate(ToDoubleFunction<String> variables) {
        double t = Math.clamp(delta, 0.0, 1.0);
        if (easingType == EasingType.CATMULLROM && easingArgs.size() == 2) {
            double p0 = easingArgs.get(0).get(variables), p3 = easingArgs.get(1).get(variables);
            return 0.5 * (2 * startValue + (endValue - p0) * t + (2 * p0 - 5 * startValue + 4 * endValue - p3) * t * t
                    + (3 * startValue - p0 - 3 * endValue + p3) * t * t * t);
        }
        return startValue + (endValue - startValue) * easingType.apply(t);
    }
}
