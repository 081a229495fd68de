/*
 * Vetoes the container clicks that SoulboundItems.blocksClick rejects, for every slot click
 * handled by AbstractContainerMenu.clicked in any menu.
 */
package dev.carmen.mixin;

import dev.carmen.core.player.SoulboundItems;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class SoulboundContainerMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void carmen$keepPersonalItems(
            int slotId,
            int button,
            ContainerInput input,
            Player player,
            CallbackInfo callback
    ) {
        if (SoulboundItems.blocksClick((AbstractContainerMenu) (Object) this, slotId, button, input, player)) {
            // Cancelling at HEAD means no part of the click is applied, to either the slot
            // contents or the carried stack.
            callback.cancel();
        }
    }
}
