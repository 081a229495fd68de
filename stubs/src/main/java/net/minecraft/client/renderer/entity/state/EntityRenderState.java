// Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted for one frame, plus attached render data.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public boolean isPassenger;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }
}
