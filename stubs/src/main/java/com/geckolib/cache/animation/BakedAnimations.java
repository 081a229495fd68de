// Stand-in for GeckoLib's BakedAnimations: the clips of one animation file by name.
package com.geckolib.cache.animation;

import java.util.Map;

public record BakedAnimations(Map<String, Animation> animations) {
    /** Null when the file has no clip of that name. */
    public Animation getAnimation(String name) {
        return animations.get(name);
    }
}
