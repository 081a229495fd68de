// Stand-in for Minecraft's QuadParticleRenderState: the quads that particles extracted for one frame.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;

public class QuadParticleRenderState {
    private final List<Quad> quads = new ArrayList<>();

    public void add(float x, float y, float z, Quaternionf rotation, float size, TextureAtlasSprite sprite,
            float u0, float u1, float v0, float v1, int color, int light) {
        quads.add(new Quad(x, y, z, new Quaternionf(rotation), size, sprite, u0, u1, v0, v1, color, light));
    }

    public boolean isEmpty() {
        return quads.isEmpty();
    }

    public List<Quad> quads() {
        return quads;
    }

    public void clear() {
        quads.clear();
    }

    /** One camera-facing particle quad, positioned relative to the camera. */
    public record Quad(float x, float y, float z, Quaternionf rotation, float size, TextureAtlasSprite sprite,
            float u0, float u1, float v0, float v1, int color, int light) {
    }
}
