/*
 * Draws the Red Mist gauge in the lower-left corner after the GUI renders. It shows only for a
 * living, non-spectating local player viewing from their own camera, with the HUD visible and the
 * red_mist skill taken and not disabled in the catalog. A background frame is drawn first. A
 * blocked gauge gets the locked overlay and nothing more; otherwise an animated fill is clipped by
 * scissor to a width proportional to the gauge value.
 */
package dev.carmen.client;

import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.data.Definitions;
import dev.carmen.registry.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Bottom-left Red Mist gauge. Hidden until the skill is taken, overlaid with a locked
 * texture while the gauge is blocked, and animated faster while full.
 */
public final class RedMistGaugeHud {
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/gui/red_mist_gauge.png");
    private static final Identifier LOCKED = Identifier.parse("carmen:textures/gui/red_mist_gauge_locked.png");

    public static void register() {
        NeoForge.EVENT_BUS.addListener(RedMistGaugeHud::render);
    }

    private static void render(final RenderGuiEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui
                || !minecraft.player.isAlive() || minecraft.player.isSpectator()
                || minecraft.getCameraEntity() != minecraft.player
                || !CallOfCarmenClient.progress.hasSkill("carmen:red_mist")) {
            return;
        }
        // With no catalog loaded the skill counts as missing and the gauge is hidden.
        final Definitions.Skill skill = CallOfCarmenClient.catalog == null ? null
                : CallOfCarmenClient.catalog.skills().get("carmen:red_mist");
        if (skill == null || skill.disabled()) {
            return;
        }
        final int gh = minecraft.getWindow().getGuiScaledHeight();
        final int x = 8;
        // 28 pixels above the scaled bottom edge, for a 20-pixel-tall gauge with 8 pixels of
        // margin.
        final int y = gh - 28;
        final GuiGraphicsExtractor g = event.getGuiGraphics();
        // Draws a 180×40 region scaled down to 90×20 from a 180×200 sheet; the top row is the
        // empty frame.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0, 0, 90, 20, 180, 40, 180, 200);
        if (RedMistTransformation.gaugeBlocked(CallOfCarmenClient.progress)) {
            // The locked overlay replaces the fill entirely.
            g.blit(RenderPipelines.GUI_TEXTURED, LOCKED, x, y, 0, 0, 90, 20, 180, 40, 180, 40);
            return;
        }
        // Clamped to 0..100 and mapped onto a 70-pixel fill: value 50 fills 35 pixels.
        final int value = Math.clamp((int) minecraft.player.getData(ModAttachments.RED_MIST_GAUGE), 0, 100);
        final int filled = 70 * value / 100;
        // Values below 2 round down to zero width and draw no fill.
        if (filled == 0) {
            return;
        }
        // One of four fill rows, advancing every 3 ticks when full and every 5 otherwise. Game
        // time 47 below full gives 47 / 5 = 9, mod 4 = 1, so the row at v 80.
        final int frame = (int)(minecraft.level.getGameTime() / (value == 100 ? 3 : 5) % 4L);
        // The fill starts 10 pixels into the gauge, and the scissor exposes only filled pixels of
        // the full-width fill frame.
        g.enableScissor(x + 10, y, x + 10 + filled, y + 20);
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0, 40 + frame * 40, 90, 20, 180, 40, 180, 200);
        g.disableScissor();
    }

    /**
     * Only static members; never instantiated.
     */
    private RedMistGaugeHud() {}
}
