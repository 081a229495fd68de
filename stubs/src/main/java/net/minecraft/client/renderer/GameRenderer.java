// Stand-in for Minecraft's GameRenderer: the main camera and the frame's render state; drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Places the camera at the camera entity for this frame and extracts it. */
    public void extractCamera(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        mainCamera.setEntity(minecraft.getCameraEntity());
        mainCamera.alignWithEntity(partialTick);
        mainCamera.extractRenderState(gameRenderState.levelRenderState.cameraRenderState, partialTick);
    }

    /** Extracts the open screen into the frame's GUI state. */
    public void extractGui(DeltaTracker deltaTracker, boolean shouldRenderLevel, boolean resourcesLoaded) {
        gameRenderState.guiRenderState.reset();
        if (minecraft.screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, gameRenderState.guiRenderState, 0, 0);
            minecraft.screen.extractRenderState(graphics, 0, 0, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }
}
