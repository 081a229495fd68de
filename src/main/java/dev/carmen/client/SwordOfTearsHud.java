package dev.carmen.client;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.ability.SwordOfTears;
import dev.carmen.core.ui.SealedHeartLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class SwordOfTearsHud {
    private static final Identifier NORMAL = Identifier.parse(
            "carmen:textures/gui/sword_of_tears/sealed_heart.png");
    private static final Identifier HARDCORE = Identifier.parse(
            "carmen:textures/gui/sword_of_tears/sealed_heart_hardcore.png");

    private SwordOfTearsHud() {}

    /**
     * Sealed only while alive, outside the Book Ego transformation, and while max health carries
     * the Sword of Tears modifier.
     */
    private static boolean active(Player player) {
        return player.isAlive()
                && !BookEgoTransformation.active(player)
                && player.getAttribute(Attributes.MAX_HEALTH)
                .hasModifier(SwordOfTears.HEALTH_ATTRIBUTE);
    }

    /** While sealed, the health bar is laid out for at least the unsealed maximum. */
    public static double maximum(Player player, double actualMaximum) {
        // Never shrinks the layout below the actual maximum.
        return active(player)
                ? Math.max(actualMaximum, SwordOfTears.unsealedMaximum(player))
                : actualMaximum;
    }

    /** Returns the sealed-heart mask for the given heart, or zero when not sealed. */
    public static int mask(Player player, int heart) {
        return active(player) ? SealedHeartLayout.mask(
                heart, player.getMaxHealth(),
                SwordOfTears.unsealedMaximum(player)) : 0;
    }

    /** Draws the sealed heart: mask 1 draws its left part, mask 2 its right part, otherwise the whole heart. */
    public static void draw(GuiGraphicsExtractor graphics, int x, int y,
                            boolean hardcore, int mask) {
        // The texture is 9 by 9. Mask 1 draws pixels 0 to 4, mask 2 draws pixels 5 to 8 at a
        // matching screen offset, and any other mask draws all 9.
        int offset = mask == 2 ? 5 : 0;
        int width = mask == 1 ? 5 : 9 - offset;
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                hardcore ? HARDCORE : NORMAL, x + offset, y, offset, 0F,
                width, 9, 9, 9);
    }
}
