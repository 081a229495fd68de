/*
 * Checks the Red Mist HUD gauge through what a ticked frame actually puts into the GUI render
 * state. hud() ticks the start and flattens every stratum of the render state into one list of
 * elements. drawn() then narrows that list to one texture. The test moves the player through three
 * stages: no ability, then a half-full gauge, then a state where the locked texture is drawn next
 * to a single gauge element.
 */
package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.registry.ModAttachments;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The HUD overlays, as the start's frame draws them on RenderGuiEvent.Post. */
public class HudOverlaysTest {
    private static final Identifier GAUGE = Identifier.parse("carmen:textures/gui/red_mist_gauge.png");
    private static final Identifier LOCKED = Identifier.parse("carmen:textures/gui/red_mist_gauge_locked.png");

    /** What the HUD drew in the frame that the start renders after its tick. */
    public static List<GuiGraphicsExtractor.Element> hud() {
        // The tick comes first so that the render state reflects data set just before the call.
        CarmenStart.current().tick();
        GuiRenderState state = Minecraft.getInstance().gameRenderer.getGameRenderState().guiRenderState;
        return state.strata().stream().flatMap(List::stream).map(GuiGraphicsExtractor.Element.class::cast).toList();
    }

    /**
     * Each call runs hud(), so it ticks the game once more before filtering on the element's
     * subject.
     */
    private static List<GuiGraphicsExtractor.Element> drawn(Identifier texture) {
        return hud().stream().filter(element -> texture.equals(element.subject())).toList();
    }

    @Test
    void redMistGaugeFillsToTheSyncedGaugeAndLocksUntilResolve() {
        CarmenStart start = CarmenStart.boot(true);
        assertTrue(drawn(GAUGE).isEmpty());

        AbilityFixture.learn(start.player, "carmen:red_mist");
        start.player.setData(ModAttachments.RED_MIST_GAUGE, 50);
        List<GuiGraphicsExtractor.Element> gauge = drawn(GAUGE);
        // Two elements use the gauge texture, and the second carries the scissor checked below.
        assertEquals(2, gauge.size());
        // The fill shows through a scissor 70 * 50 / 100 = 35 px wide.
        int[] scissor = gauge.get(1).scissor();
        assertEquals(35, scissor[2] - scissor[0]);

        AbilityFixture.learn(start.player, "carmen:red_mist", "carmen:gebura");
        assertEquals(1, drawn(GAUGE).size());
        assertEquals(1, drawn(LOCKED).size());
    }
}
