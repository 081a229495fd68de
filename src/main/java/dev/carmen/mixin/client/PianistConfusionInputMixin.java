/*
 * While the local player has either confusion effect, inverts keyboard movement after each input
 * tick. The key press record goes through PianistStatusEffects.reverse and the movement vector is
 * negated on both axes, so forward input moves backward and left moves right.
 */
package dev.carmen.mixin.client;

import dev.carmen.boss.PianistStatusEffects;
import dev.carmen.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
abstract class PianistConfusionInputMixin extends ClientInput {
    @Inject(method = "tick", at = @At("RETURN"))
    private void carmen$reverseDirections(CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        // && binds tighter than ||, so this returns when there is no player, or when the player
        // has neither effect.
        if (player == null || !player.hasEffect(ModEffects.CONFUSION) && !player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)) return;
        keyPresses = PianistStatusEffects.reverse(keyPresses);
        moveVector = new Vec2(-moveVector.x, -moveVector.y);
    }
}
