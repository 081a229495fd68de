// Stand-in for Minecraft's QuadParticleRenderState: the quads that particles extracted for one frame; with nothing drawn here, only whether there are any is kept.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;

public class QuadParticleRenderState {
    private boolean empty = true;

    public void add(float x, float y, float z, Quaternionf rotation, float size, TextureAtlasSprite sprite,
            float u0, float u1, float v0, float v1, int color, int light) {
        empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }
}
