// Stand-in for Minecraft's GuiGraphicsExtractor: records each GUI draw call into the frame's GUI render state.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Records each draw call as an Element in the frame's render state, tagged with the scissor on top
 * of the stack; unlike the game's class, the pose matrix is never applied to the recorded
 * coordinates, and nothing is rasterised.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState state;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /**
     * The mouse position is ignored.
     */
    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState state, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.state = state;
    }

    /** One recorded call: what was asked for, where, and the scissor it was clipped by. */
    public record Element(String kind, Object subject, int x0, int y0, int x1, int y1, int color, int[] scissor) {
    }

    private void submit(String kind, Object subject, int x0, int y0, int x1, int y1, int color) {
        state.submit(new Element(kind, subject, x0, y0, x1, y1, color, scissors.peek()));
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        state.nextStratum();
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fill(null, x0, y0, x1, y1, color);
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        submit("fill", pipeline, Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        // Each scissor is pushed as given, not intersected with the one beneath it as the game
        // does.
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /**
     * The shadow flag is ignored, so a shadowed and a plain draw record the same Element.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        submit("text", text, x, y, x + font.width(text), y + font.lineHeight, color);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        submit("text", text instanceof Font.Line line ? line.text() : text, x, y, x + font.width(text),
                y + font.lineHeight, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, -1);
    }

    /**
     * The texture coordinates, region and texture size are ignored; only the screen rectangle and
     * colour are recorded.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        submit("blit", texture, x, y, x + width, y + height, color);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, float alpha) {
        blitSprite(pipeline, sprite, x, y, width, height, Math.round(alpha * 255.0F) << 24 | 0xFFFFFF);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        submit("sprite", sprite, x, y, x + width, y + height, color);
    }

    public void item(ItemStack stack, int x, int y) {
        submit("item", stack, x, y, x + 16, y + 16, -1);
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        item(stack, x, y);
    }

    /** Tooltips are not drawn here. */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, ItemStack stack, int x, int y) {
    }
}
