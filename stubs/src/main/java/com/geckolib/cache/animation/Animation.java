// Stand-in for GeckoLib's Animation: one baked clip, its length in seconds, its bones and the variables its values read.
package com.geckolib.cache.animation;

import java.util.Set;

public record Animation(String name, double length, BoneAnimation[] boneAnimations, Set<String> usedVariables) {
}
