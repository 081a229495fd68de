// Stand-in for Minecraft's RenderSystem: the device, uniform writer and sampler cache; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.SamplerCache;

/**
 * The device exists without initialization, and bindDefaultUniforms binds nothing where the game
 * binds its shared uniforms.
 */
public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
