// Stand-in for Minecraft's RenderTarget: a color and depth view pair.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Always has a depth view, and allocates no textures.
 */
public class RenderTarget {
    private final GpuTextureView color;
    private final GpuTextureView depth;

    public RenderTarget(String name) {
        this.color = new GpuTextureView(name + " color");
        this.depth = new GpuTextureView(name + " depth");
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
