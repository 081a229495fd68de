// Stand-in for Minecraft's ClientboundBossEventPacket: one boss bar change, replayed into a Handler.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public class ClientboundBossEventPacket implements Packet<Object> {
    private final Consumer<Handler> operation;

    private ClientboundBossEventPacket(Consumer<Handler> operation) {
        this.operation = operation;
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        UUID id = event.getId();
        Component name = event.getName();
        float progress = event.getProgress();
        BossEvent.BossBarColor color = event.getColor();
        BossEvent.BossBarOverlay overlay = event.getOverlay();
        boolean darken = event.shouldDarkenScreen(), music = event.shouldPlayBossMusic(), fog = event.shouldCreateWorldFog();
        return new ClientboundBossEventPacket(handler -> handler.add(id, name, progress, color, overlay, darken, music, fog));
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(handler -> handler.remove(id));
    }

    public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
        UUID id = event.getId();
        float progress = event.getProgress();
        return new ClientboundBossEventPacket(handler -> handler.updateProgress(id, progress));
    }

    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
        UUID id = event.getId();
        Component name = event.getName();
        return new ClientboundBossEventPacket(handler -> handler.updateName(id, name));
    }

    public void dispatch(Handler handler) {
        operation.accept(handler);
    }

    public interface Handler {
        default void add(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        }

        default void remove(UUID id) {
        }

        default void updateProgress(UUID id, float progress) {
        }

        default void updateName(UUID id, Component name) {
        }
    }
}
