/*
 * Shows a three-sector wheel for choosing a `YangHandState.Mode`, and hands the hovered mode, or
 * null, to `IndexWheelClient` when the wheel key is released. The same `sector` function serves
 * hit-testing and the per-row fill, and the icons sit at the centres of those sectors.
 * `releaseSelection` and `cancel` close the screen directly. A plain close request, such as
 * Escape, is passed to `IndexWheelClient.cancel` instead. `finished` stops a second release from
 * reporting again.
 */
package dev.carmen.client.screen;

import dev.carmen.client.IndexWheelClient;
import dev.carmen.client.WeaponWheelClient;
import dev.carmen.core.combat.YangHandState;
import dev.carmen.registry.ModAttachments;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class YangHandsWheelScreen extends Screen {
    private boolean finished; private int radius;
    public YangHandsWheelScreen() { super(Component.translatable("wheel.carmen.yang.title")); }
    /**
     * For example, a 427x240 GUI gives radius min(120, 80) = 80.
     */
    @Override protected void init() { radius = Math.min(120, Math.min(width, height) / 3); }
    @Override public boolean isPauseScreen() { return false; }
    // Three equal sectors, the first centred at the top; -1 inside the hub or outside the ring.
    public static int sector(double x, double y, double radius) { double distance = Math.hypot(x, y); if (distance < radius * 0.25 || distance > radius) return -1; return Math.floorMod((int) Math.floor((Math.atan2(y, x) + Math.PI / 2 + Math.PI / 3) / (Math.PI * 2 / 3)), 3); }
    /**
     * Indexes `Mode.values()` by sector, so modes 0..2 must follow the clockwise order of the
     * sectors. `super.onClose` closes without routing through this class's `onClose`.
     */
    public void releaseSelection() { if (finished) return; int chosen = sector(minecraft.mouseHandler.getScaledXPos(minecraft.getWindow()) - width / 2.0, minecraft.mouseHandler.getScaledYPos(minecraft.getWindow()) - height / 2.0, radius); finished = true; IndexWheelClient.finish(chosen < 0 ? null : YangHandState.Mode.values()[chosen]); super.onClose(); }
    public void cancel() { finished = true; super.onClose(); }
    /**
     * Closing is handed to `IndexWheelClient.cancel` rather than closing the screen here.
     */
    @Override public void onClose() { IndexWheelClient.cancel(); }
    @Override public boolean keyReleased(net.minecraft.client.input.KeyEvent event) { if (WeaponWheelClient.KEY.matches(event)) { releaseSelection(); return true; } return super.keyReleased(event); }
    @Override public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) { if (WeaponWheelClient.KEY.matchesMouse(event)) releaseSelection(); return true; }
    /**
     * Swallows clicks so that none reach the default screen handling.
     */
    @Override public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) { return true; }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        int cx = width / 2, cy = height / 2, hover = sector(mx - cx, my - cy, radius);
        for (int y = -radius; y <= radius; y++) {
            // `last` starts at -2 so the first column always opens a run. Columns past the radius
            // count as -1, so the final run is always filled.
            int run = -1; int last = -2;
            for (int x = -radius; x <= radius + 1; x++) { int next = x > radius ? -1 : sector(x, y, radius); if (next != last) { if (last >= 0) g.fill(cx + run, cy + y, cx + x, cy + y + 1, last == hover ? 0xD0706040 : 0xB020232B); run = x; last = next; } }
        }
        // The 1254-pixel source texture is scaled to this size, which is never below 28 pixels.
        int size = Math.max(28, radius / 2);
        for (int i = 0; i < 3; i++) {
            double angle = -Math.PI / 2 + i * Math.PI * 2 / 3;
            int x = cx + (int) (Math.cos(angle) * radius * 0.62), y = cy + (int) (Math.sin(angle) * radius * 0.62);
            YangHandState.Mode mode = YangHandState.Mode.values()[i];
            g.blit(RenderPipelines.GUI_TEXTURED, Identifier.parse("carmen:textures/gui/sprites/yang_giant_hands/" + mode.id() + ".png"), x - size / 2, y - size / 2, 0, 0, size, size, 1254, 1254, 1254, 1254, ~0);
            g.centeredText(font, Component.translatable("wheel.carmen.yang." + mode.id()), x, y + size / 2 + 3, 0xFFF2E6C5);
        }
        // Off the wheel, the centre shows the player's current mode from the attachment.
        YangHandState.Mode selected = hover >= 0 ? YangHandState.Mode.values()[hover] : minecraft.player.getData(ModAttachments.YANG_HANDS).mode();
        g.centeredText(font, title, cx, cy - radius - 24, 0xFFFFFFFF);
        g.centeredText(font, Component.translatable("wheel.carmen.yang." + selected.id()), cx, cy - 4, 0xFFE7D097);
        g.centeredText(font, Component.translatable("wheel.carmen.yang.hint"), cx, cy + radius + 16, 0xFFD0CDC5);
    }
}
