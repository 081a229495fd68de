/*
 * Draws the equipped Abnormality Book as a 20-pixel icon near the bottom left after each GUI
 * render. It skips drawing when the GUI is hidden, the player is dead or spectating, or the camera
 * is on another entity. A dark overlay rises from the icon's bottom in proportion to the book's
 * cooldown.
 */
package dev.carmen.client;

import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.registry.ModAttachments;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AbnormalityBookHud {
    private static final net.minecraft.resources.Identifier TEXTURE = net.minecraft.resources.Identifier.parse("carmen:textures/item/abnormality_book.png");
    private static final int SIZE = 20;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AbnormalityBookHud::render);
    }

    private static void render(RenderGuiEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui
                || !mc.player.isAlive() || mc.player.isSpectator() || mc.getCameraEntity() != mc.player) {
            return;
        }
        ItemStack book = AbnormalityBook.equippedStack(mc.player);
        if (book.isEmpty()) return;
        int x = 8;
        // Puts the icon 8 + 29 + 4 pixels above the bottom edge; with a scaled height of 240, y =
        // 240 - 41 - 20 = 179.
        int y = mc.getWindow().getGuiScaledHeight() - 8 - 29 - 4 - SIZE;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        // The whole 128 by 128 texture is scaled down into the 20 by 20 icon.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0.0F, 0.0F, SIZE, SIZE, 128, 128, 128, 128);
        dev.carmen.core.player.AbnormalityBookProgress progress = mc.player.getData(ModAttachments.ABNORMALITY_BOOK);
        // Subtracting the partial tick makes the overlay shrink smoothly between ticks, and the
        // result never goes below zero.
        float ticks = Math.max(0.0F, progress.cooldown() - mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // The icon is fully covered at 1200 or more ticks, and rounding up means any cooldown
        // shows something: 600 ticks covers 10 pixels, 1 tick covers 1.
        int covered = (int) Math.ceil(SIZE * Math.clamp(ticks / 1200.0F, 0.0F, 1.0F));
        if (covered > 0) {
            g.fill(x, y + SIZE - covered, x + SIZE, y + SIZE, 0xA0000000);
        }
    }

    private AbnormalityBookHud() {}
}
