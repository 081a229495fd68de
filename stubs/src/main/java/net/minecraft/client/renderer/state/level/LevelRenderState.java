// Stand-in for Minecraft's LevelRenderState: the camera, entities and block entities extracted for one frame, plus render data.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.context.ContextKey;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();
    public final List<BlockBreakingRenderState> blockBreakingRenderStates = new ArrayList<>();
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }

    public void reset() {
        entityRenderStates.clear();
        blockEntityRenderStates.clear();
        blockBreakingRenderStates.clear();
        renderData.clear();
    }
}
