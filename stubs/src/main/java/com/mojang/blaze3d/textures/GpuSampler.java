// Stand-in for Minecraft's GpuSampler: the filter a texture is read with.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
