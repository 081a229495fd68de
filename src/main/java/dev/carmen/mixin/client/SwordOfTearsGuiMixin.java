/*
 * Alters the health bar for sealed heart slots. The maximum health read while laying out the bar
 * passes through SwordOfTearsHud.maximum. Each heart draw asks SwordOfTearsHud.mask about its
 * container index to choose how it is drawn.
 */
package dev.carmen.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.carmen.client.SwordOfTearsHud;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Gui.class)
abstract class SwordOfTearsGuiMixin {
    @WrapOperation(
        method = "extractHealthLevel",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getAttributeValue(Lnet/minecraft/core/Holder;)D")
    )
    private double carmen$reserveSealedSlots(Player player, Holder<Attribute> attribute, Operation<Double> original) {
        // Only the value used by extractHealthLevel is changed; the player's attribute itself is
        // not modified.
        return SwordOfTearsHud.maximum(player, original.call(player, attribute));
    }

    // Unmasked hearts draw normally. Masked containers get the sealed overlay drawn
    // over them; with mask 2 only the left half of the heart is drawn, and other
    // masked hearts are skipped.
    @WrapOperation(
        method = "extractHearts",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/Gui;extractHeart(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Gui$HeartType;IIZZZ)V"
        ),
        require = 4
    )
    private void carmen$sealedHeart(
        Gui gui,
        GuiGraphicsExtractor graphics,
        Gui.HeartType type,
        int x,
        int y,
        boolean hardcore,
        boolean blink,
        boolean half,
        Operation<Void> original,
        @Local(argsOnly = true) Player player,
        @Local(name = "containerIndex") int index
    ) {
        // index is the heart's container slot captured from extractHearts; with require = 4 the
        // mixin fails to load unless four extractHeart calls there are wrapped.
        int mask = SwordOfTearsHud.mask(player, index);
        if (mask == 0) {
            original.call(gui, graphics, type, x, y, hardcore, blink, half);
        } else if (type == Gui.HeartType.CONTAINER) {
            // The container is drawn first so the sealed overlay is added on top of it.
            original.call(gui, graphics, type, x, y, hardcore, blink, half);
            SwordOfTearsHud.draw(graphics, x, y, hardcore, mask);
        } else if (mask == 2) {
            // The scissor box is 5 pixels wide and 9 tall from the heart's corner, e.g. a heart at
            // x 100 keeps only columns 100 to 104.
            graphics.enableScissor(x, y, x + 5, y + 9);
            try {
                original.call(gui, graphics, type, x, y, hardcore, blink, half);
            } finally {
                graphics.disableScissor();
            }
        }
    }
}
