// Stand-in for GeckoLib's BoneAnimation: one bone's rotation (radians), position and scale keyframes.
package com.geckolib.cache.animation;

public record BoneAnimation(String boneName, KeyframeStack rotationKeyFrames, KeyframeStack positionKeyFrames,
        KeyframeStack scaleKeyFrames) {
}
