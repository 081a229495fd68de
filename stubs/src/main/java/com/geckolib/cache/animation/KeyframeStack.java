// Stand-in for GeckoLib's KeyframeStack: the x, y and z keyframes of one channel of a bone.
package com.geckolib.cache.animation;

public record KeyframeStack(Keyframe[] xKeyframes, Keyframe[] yKeyframes, Keyframe[] zKeyframes) {
}
