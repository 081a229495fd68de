/*
 * Shows a radial wheel for picking one of nine weapons while the wheel key is held, and reports
 * the choice when it is released. The constructor takes two bitmasks, one for unlocked and one for
 * available weapons, plus a combat flag. In combat mode the screen draws only the icons and a
 * highlight box over the world; otherwise it also draws a dimmed backdrop, the shaded ring and
 * text labels. Every way out of the screen sets `finished`, so a release, a use-key confirm, a
 * close or a removal produces exactly one outcome: a selection or a cancelled gesture.
 */
package dev.carmen.client.screen;

import dev.carmen.client.ActionInputClient;
import dev.carmen.client.WeaponWheelClient;
import dev.carmen.combat.FuriosoBuff;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class WeaponWheelScreen extends Screen {
    private static final int ICON_SIZE = 20;
    private static final List<Identifier> ICONS = RolandWeapons.IDS.stream().map(id -> Identifier.fromNamespaceAndPath("carmen", "textures/item/roland_icons/" + id + ".png")).toList();
    /**
     * One horizontal pixel run of a single sector on one row, from `x` up to but not including
     * `end`, relative to the wheel centre.
     */
    private record Strip(int x, int y, int end, int sector) {}
    private final List<Strip> strips = new ArrayList<>();
    private final List<ItemStack> iconStacks = RolandWeapons.IDS.stream().map(id -> ModItems.ROLAND_WEAPONS.get(id).get().getDefaultInstance()).toList();
    private final int available, unlocked; private final boolean combat; private int radius, inner; private boolean finished;
    public WeaponWheelScreen(int available, int unlocked, boolean combat) { super(Component.translatable("key.carmen.weapon_wheel")); this.available = available; this.unlocked = unlocked; this.combat = combat; }
    @Override protected void init() {
        // Fits the ring to the GUI size and clamps it to 36..118. For example, 427x240 gives
        // min(205, 92) = 92, and `inner` becomes max(18, 30) = 30.
        radius = Math.max(36, Math.min(118, Math.min(width / 2 - 8, height / 2 - 28)));
        inner = Math.max(18, radius / 3); strips.clear(); if (combat) return;
        // Precompute one horizontal run per row for each contiguous sector span of the ring.
        for (int y = -radius; y <= radius; y++) {
            int start = -radius, previous = -1;
            // The scan goes one column past the ring edge, so a run still open at the edge is
            // closed there if the sector changes. Negative sectors are never stored as runs.
            for (int x = -radius; x <= radius + 1; x++) { int sector = RolandWeapons.sector(x, y, inner, radius); if (sector != previous) { if (previous >= 0) strips.add(new Strip(start, y, x, previous)); start = x; previous = sector; } }
        }
    }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) { if (combat) minecraft.gui.extractDeferredSubtitles(); else super.extractBackground(g, mx, my, delta); }
    @Override public void tick() {
        if (!WeaponWheelClient.canOpen()) { onClose(); return; }
        // Close when the game window loses focus.
        if (GLFW.glfwGetWindowAttrib(minecraft.getWindow().handle(), GLFW.GLFW_FOCUSED) == 0) { onClose(); return; }
        // Polling the held state also releases the wheel when the key-up event never reached this
        // screen.
        if (!WeaponWheelClient.held()) releaseSelection();
    }
    /**
     * Closes only on these two results; any other result leaves the wheel open.
     */
    public void updated(String result) { if (result.equals("success") || result.equals("unavailable")) onClose(); }
    @Override public void onClose() { finished = true; WeaponWheelClient.cancelGesture(); super.onClose(); }
    /**
     * Reached when the screen is replaced without going through a release or `onClose`, so the
     * pending gesture still gets cancelled.
     */
    @Override public void removed() { if (!finished) WeaponWheelClient.cancelGesture(); super.removed(); }
    private void center(GuiGraphicsExtractor g, Component text, int x, int y, int color) { g.text(font, text, x - font.width(text) / 2, y, color); }
    /**
     * Tests bit `sector` of the mask. For example, `unlocked` = 0b101 unlocks sectors 0 and 2, and
     * a negative sector is never unlocked.
     */
    private boolean unlocked(int sector) { return sector >= 0 && (unlocked & 1 << sector) != 0; }
    private boolean enabled(int sector) { return unlocked(sector) && (available & 1 << sector) != 0; }
    /**
     * All clicks are consumed; only the use binding acts.
     */
    @Override public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) { if (minecraft.options.keyUse.matchesMouse(event)) confirmSpecialSelection(); return true; }
    @Override public boolean keyPressed(net.minecraft.client.input.KeyEvent event) { if (minecraft.options.keyUse.matches(event)) { confirmSpecialSelection(); return true; } return super.keyPressed(event); }
    private void confirmSpecialSelection() {
        if (finished || !WeaponWheelClient.canConfirmSpecialSelection() || !WeaponWheelClient.canOpen() || !enabled(selectedSector())) return;
        // Notifies the action input before the release, which is then sent with the special flag
        // set.
        ActionInputClient.wheelUsePressed();
        releaseSelection(true);
    }
    /**
     * Reads the live cursor in scaled GUI coordinates, so it does not depend on the last render's
     * mouse values.
     */
    private int selectedSector() { return RolandWeapons.sector(minecraft.mouseHandler.getScaledXPos(minecraft.getWindow()) - width / 2, minecraft.mouseHandler.getScaledYPos(minecraft.getWindow()) - height / 2, inner, radius); }
    @Override public boolean keyReleased(net.minecraft.client.input.KeyEvent event) {
        if (WeaponWheelClient.KEY.matches(event)) { releaseSelection(); return true; }
        return super.keyReleased(event);
    }
    @Override public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) { if (WeaponWheelClient.KEY.matchesMouse(event)) releaseSelection(); return true; }
    public void releaseSelection() { releaseSelection(false); }
    private void releaseSelection(boolean special) {
        if (finished) return;
        int selected = selectedSector();
        boolean select = WeaponWheelClient.canOpen() && enabled(selected);
        // `finished` is set before closing so that `removed` does not cancel the gesture.
        // `super.onClose` skips this class's `onClose`, which would cancel it.
        finished = true;
        super.onClose();
        // Hovering a disabled weapon cancels the gesture. Over the hub or outside the ring, a
        // release is still sent with an empty id and `select` false.
        if (selected >= 0 && !select) WeaponWheelClient.cancelGesture();
        else WeaponWheelClient.releaseSelection(select ? RolandWeapons.IDS.get(selected) : "", select, special);
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int cx = width / 2, cy = height / 2, hover = RolandWeapons.sector(mx - cx, my - cy, inner, radius);
        if (!combat) g.fill(0, 0, width, height, 0x99090B0F);
        for (Strip strip : strips) {
            // Even and odd sectors alternate between two shades, and the hovered sector is drawn
            // lighter.
            int color = strip.sector() == hover ? 0xFF53504A : (strip.sector() % 2 == 0 ? 0xFF262B30 : 0xFF30353A);
            g.fill(cx + strip.x(), cy + strip.y(), cx + strip.end(), cy + strip.y() + 1, color);
            // One border pixel at each end of every run traces the sector boundaries and the ring
            // edge.
            g.fill(cx + strip.x(), cy + strip.y(), cx + strip.x() + 1, cy + strip.y() + 1, 0xFF62605A);
            g.fill(cx + strip.end() - 1, cy + strip.y(), cx + strip.end(), cy + strip.y() + 1, 0xFF62605A);
        }
        int progressMask = minecraft.player == null ? 0 : FuriosoBuff.wheelMask(minecraft.player);
        for (int i = 0; i < 9; i++) {
            // Icons start at the top and step 40 degrees clockwise, at 0.69 of the radius. For
            // example, radius 92 puts them 63 pixels from the centre, and subtracting 10 centres
            // each 20-pixel icon.
            double angle = -Math.PI / 2 + i * Math.PI * 2 / 9;
            int x = cx + (int) (Math.cos(angle) * radius * 0.69), y = cy + (int) (Math.sin(angle) * radius * 0.69), left = x - 10, top = y - 10;
            // In combat mode, the hovered icon gets a 26-pixel box with a one-pixel frame, which
            // is brighter when the weapon is enabled.
            if (combat && i == hover) { int edge = enabled(i) ? 0xFFE0D8B8 : 0xFF777C80; g.fill(left - 3, top - 3, left + 23, top + 23, 0x7043484D); g.fill(left - 3, top - 3, left + 23, top - 2, edge); g.fill(left - 3, top + 22, left + 23, top + 23, edge); g.fill(left - 3, top - 2, left - 2, top + 22, edge); g.fill(left + 22, top - 2, left + 23, top + 22, edge); }
            // Draws the whole 64x64 texture scaled down to 20 pixels, tinted grey when the weapon
            // is locked.
            g.blit(RenderPipelines.GUI_TEXTURED, ICONS.get(i), left, top, 0, 0, ICON_SIZE, ICON_SIZE, 64, 64, 64, 64, unlocked(i) ? ~0 : 0xFF777C80);
            float cooldown = minecraft.player == null ? 0 : minecraft.player.getCooldowns().getCooldownPercent(iconStacks.get(i), minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true));
            // The overlay covers the bottom share of the icon that matches the remaining cooldown.
            // For example, 0.25 gives cooldownTop = top + 15 and a height of 5 rows.
            if (cooldown > 0 && unlocked(i)) { int cooldownTop = top + Mth.floor(ICON_SIZE * (1 - cooldown)); g.fill(RenderPipelines.GUI, left, cooldownTop, left + ICON_SIZE, Math.min(top + ICON_SIZE, cooldownTop + Mth.ceil(ICON_SIZE * cooldown)), Integer.MAX_VALUE); }
            if ((progressMask & 1 << i) != 0 && unlocked(i)) g.blit(RenderPipelines.GUI_TEXTURED, Identifier.parse("carmen:textures/furioso/star.png"), left + ICON_SIZE - 5, top - 2, 0, 0, 8, 8, 16, 16, 16, 16, ~0);
        }
        if (combat) return;
        center(g, Component.translatable("wheel.carmen.center"), cx, cy - 4, 0xFFBEB5A3);
        MutableComponent label = hover >= 0 ? Component.translatable("weapon.carmen." + RolandWeapons.IDS.get(hover)) : Component.translatable("wheel.carmen.choose");
        center(g, label, cx, cy + radius + 7, 0xFFE0D8C8);
        // A hovered weapon that is locked shows "locked", and one that is unlocked but not
        // available shows "unfinished". Otherwise the hint is shown.
        String status = hover >= 0 && !enabled(hover) ? (unlocked(hover) ? "unfinished" : "locked") : "hint";
        center(g, Component.translatable("wheel.carmen." + status), cx, cy + radius + 19, 0xFF929799);
    }
}
