// Stand-in for Minecraft's GameRenderState: the level and GUI states of one frame.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
