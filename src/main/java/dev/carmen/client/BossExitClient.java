/*
 * While BossExitMovement.frozen reports the local entity frozen, each movement input update
 * replaces its key presses with Input.EMPTY, so no movement keys take effect.
 */
package dev.carmen.client;

import dev.carmen.boss.BossExitMovement;

import net.minecraft.world.entity.player.Input;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BossExitClient {

    public static void register() {
        NeoForge.EVENT_BUS.addListener((MovementInputUpdateEvent event) -> {
            if (BossExitMovement.frozen(event.getEntity())) {
                event.getInput().keyPresses = Input.EMPTY;
            }
        });
    }

    private BossExitClient() {
    }
}
