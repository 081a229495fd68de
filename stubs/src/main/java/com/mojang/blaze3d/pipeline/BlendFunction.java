// Stand-in for Minecraft's BlendFunction: the named blend modes that the mod's pipelines use.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
}
