// Stand-in for Minecraft's GpuTextureView: a named view of a texture; no GPU is touched.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
