/*
 * Watches the integrated server's pause flag as tickServer writes it, and reports each flip to
 * BossChallengeManager.pianistPauseChanged with the new value. The write itself still goes through
 * the original operation.
 */
package dev.carmen.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.carmen.boss.BossChallengeManager;

import net.minecraft.client.server.IntegratedServer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(IntegratedServer.class)
abstract class PianistServerPauseMixin {
    /**
     * Shadowed so the old value can be read before the wrapped write replaces it.
     */
    @Shadow private boolean paused;

    @WrapOperation(
        method = "tickServer",
        at = @At(value = "FIELD", target = "Lnet/minecraft/client/server/IntegratedServer;paused:Z", opcode = Opcodes.PUTFIELD)
    )
    private void carmen$pianistPause(IntegratedServer server, boolean value, Operation<Void> original) {
        // Only a change is reported, on the server thread, once the new state is written.
        boolean changed = value != paused;
        original.call(server, value);
        // Because the report comes after the write, the manager already sees the new paused value.
        if (changed) BossChallengeManager.pianistPauseChanged(server, value);
    }
}
