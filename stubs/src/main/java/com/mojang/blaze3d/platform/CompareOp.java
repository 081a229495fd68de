// Stand-in for Minecraft's CompareOp: the depth comparisons that the mod's pipelines use.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS, LESS_THAN_OR_EQUAL
}
