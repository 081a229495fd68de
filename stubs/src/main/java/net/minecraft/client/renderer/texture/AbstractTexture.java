// Stand-in for Minecraft's AbstractTexture: a loaded texture and its view.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

public class AbstractTexture {
    private final GpuTextureView view;

    public AbstractTexture(String label) {
        this.view = new GpuTextureView(label);
    }

    public GpuTextureView getTextureView() {
        return view;
    }
}
