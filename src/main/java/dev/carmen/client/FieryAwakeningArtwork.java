package dev.carmen.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Draws the awakening typography texture one paragraph region at a time. */
final class FieryAwakeningArtwork {
    private static final Identifier TEXTURE =
            Identifier.parse("carmen:textures/gui/fiery_invitation/awakening_typography.png");
    private static final int WIDTH = 1774;
    private static final int HEIGHT = 887;
    private static final int LEFT = 0;
    private static final int REGION_WIDTH = 1774;
    /**
     * The two regions are stacked and together span the full texture height: 440 + 447 = 887.
     */
    private static final int[] TOP = {0, 440};
    private static final int[] REGION_HEIGHT = {440, 447};

    /**
     * Draws the paragraph for groups 4 and 5 and returns whether one was drawn.
     */
    static boolean render(GuiGraphicsExtractor graphics, int completedLines, int screenWidth, int screenHeight) {
        // Four completed lines show region 0, five show region 1.
        int index = completedLines - 4;
        if (index < 0 || index >= TOP.length) return false;
        // Both paragraphs use the scale that fits the taller one, so the text size stays the same.
        int bodyTop = screenHeight / 2 + 24;
        int bodyWidth = Math.min(420, Math.max(1, screenWidth - 32));
        double scale = Math.min(bodyWidth / (double) WIDTH,
                Math.max(1, screenHeight - bodyTop - 32) / (double) REGION_HEIGHT[1]);
        int width = Math.max(1, (int) Math.round(REGION_WIDTH * scale));
        int height = Math.max(1, (int) Math.round(REGION_HEIGHT[index] * scale));
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, (screenWidth - width) / 2, bodyTop,
                LEFT, TOP[index], width, height, REGION_WIDTH, REGION_HEIGHT[index], WIDTH, HEIGHT);
        return true;
    }

    private FieryAwakeningArtwork() {}
}
