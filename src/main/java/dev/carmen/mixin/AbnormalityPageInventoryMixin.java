/*
 * Runs ahead of every container click so that abnormality page collection can claim it. When
 * collectClick returns true for the menu, slot, button, input type and player, the vanilla click
 * handling is skipped.
 */
package dev.carmen.mixin;

import dev.carmen.core.player.AbnormalityPageCollection;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class AbnormalityPageInventoryMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void carmen$collectPage(
            int slotIndex,
            int buttonNum,
            ContainerInput containerInput,
            Player player,
            CallbackInfo ci
    ) {
        if (AbnormalityPageCollection.collectClick(
                (AbstractContainerMenu) (Object) this,
                slotIndex,
                buttonNum,
                containerInput,
                player
        )) {
            // Cancelling at HEAD means the menu never moves, swaps or picks up items for a claimed
            // click, so the collector's own handling is the only effect.
            ci.cancel();
        }
    }
}
