/*
 * Draws the Xiao Ego meter in the bottom-left corner after the GUI renders, but only for a living,
 * non-spectating local player who is the camera. The player must have the standing_alone skill or
 * an active Fiery Invitation, and that skill must exist in the catalog and not be disabled. The
 * empty frame is always drawn, then one of four animated fill frames is clipped to the meter's
 * width.
 */
package dev.carmen.client;

import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.data.Definitions;
import dev.carmen.registry.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Bottom-left gauge showing the Xiao Ego meter; the texture stacks the empty frame above four fill frames. */
public final class XiaoEgoGaugeHud {
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/gui/xiao_ego_gauge.png");
    /**
     * Source frames are 1254 by 300 and stacked five high on the sheet, and each is drawn scaled
     * to 120 by 29 GUI pixels.
     */
    private static final int WIDTH = 1254, HEIGHT = 300, GUI_WIDTH = 120, GUI_HEIGHT = 29;
    /**
     * Horizontal source pixels where the fill begins and ends; the art outside this range is frame
     * border.
     */
    private static final int FILL_LEFT = 175, FILL_RIGHT = 1137;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(XiaoEgoGaugeHud::render);
    }

    private static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui || !mc.player.isAlive()
            || mc.player.isSpectator() || mc.getCameraEntity() != mc.player
            || !CallOfCarmenClient.progress.hasSkill("carmen:standing_alone")
                && !FieryInvitationEgo.active(mc.player)) return;
        Definitions.Skill skill = CallOfCarmenClient.catalog == null ? null
            : CallOfCarmenClient.catalog.skills().get("carmen:standing_alone");
        if (skill == null || skill.disabled()) return;
        int x = 8, y = mc.getWindow().getGuiScaledHeight() - GUI_HEIGHT - 8;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0, 0, GUI_WIDTH, GUI_HEIGHT,
            WIDTH, HEIGHT, WIDTH, HEIGHT * 5);
        // The attachment value is clamped to 0..100 before use.
        float meter = Math.clamp(mc.player.<Float>getData(ModAttachments.XIAO_EGO_GAUGE), 0, 100);
        // Written as a negated comparison so a zero or NaN meter skips the fill.
        if (!(meter > 0)) return;
        // Maps the meter onto the fill span, then to GUI pixels. At 50: 175 + 962 × 0.5 = 656,
        // then 656 × 120 / 1254 ≈ 62.8, rounded up to 63.
        int edge = (int) Math.ceil((FILL_LEFT + (FILL_RIGHT - FILL_LEFT) * meter / 100.0f)
            * GUI_WIDTH / (float) WIDTH);
        // Advances every 5 ticks through frames 0..3; the +1 below skips the empty frame at the
        // top of the sheet.
        int frame = (int) ((mc.level.getGameTime() / 5L) % 4L);
        // The scissor hides everything right of edge, so the whole fill frame is drawn but only
        // the filled part shows.
        g.enableScissor(x, y, x + edge, y + GUI_HEIGHT);
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0, (frame + 1) * HEIGHT,
            GUI_WIDTH, GUI_HEIGHT, WIDTH, HEIGHT, WIDTH, HEIGHT * 5);
        g.disableScissor();
    }

    private XiaoEgoGaugeHud() {}
}
