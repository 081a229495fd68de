// Stand-in for NeoForge's event posted while the level's render state is extracted for a frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState renderState;
    private final ClientLevel level;

    /**
     * The deltaTracker argument is dropped, so this stub has no getter for it, unlike NeoForge's
     * event, which exposes it.
     */
    public ExtractLevelRenderStateEvent(LevelRenderer levelRenderer, LevelRenderState renderState, ClientLevel level, DeltaTracker deltaTracker) {
        this.levelRenderer = levelRenderer;
        this.renderState = renderState;
        this.level = level;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }

    public ClientLevel getLevel() {
        return level;
    }
}
