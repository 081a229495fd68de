// Stand-in for GeckoLib's Keyframe: one baked key, reached at startTime after length seconds from the previous key.
package com.geckolib.cache.animation;

import com.geckolib.animation.object.EasingType;
import com.geckolib.loading.math.MathValue;

import java.util.List;

/**
 * startTime is the time (seconds) written for this key in the file; length is the gap since the
 * previous key (the first key's gap counts from 0); the value goes from startValue (the previous
 * key's value) to endValue (this key's value).
 */
public record Keyframe(double startTime, double length, MathValue startValue, MathValue endValue, EasingType easingType,
        List<MathValue> easingArgs) {
}
