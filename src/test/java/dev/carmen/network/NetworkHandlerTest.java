package dev.carmen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.weapon.RolandWeaponManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The registered payloads travel both ways: a request reaches its server handler, whose reply reaches the client's. */
class NetworkHandlerTest {
    @Test
    void aRequestReachesTheServerAndItsReplyTheClientHandler() {
        CarmenStart start = CarmenStart.boot(true);
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(mc, new ClientLevel(), start.player.getGameProfile(), new ClientPacketListener());
        try {
            // Opening the wheel without the gloves is refused, and the refusal is shown on the HUD.
            NetworkRegistry.deliverToServer(start.player, new WeaponWheelNetwork.Request(""));
            var reply = AbilityFixture.payloads(start.player, WeaponWheelNetwork.Reply.class).getLast();
            assertEquals(new WeaponWheelNetwork.Reply(false, RolandWeaponManager.availableMask(), 0, "unavailable"), reply);
            assertEquals("wheel.carmen.unavailable", ((TranslatableContents) mc.gui.overlayMessage().getContents()).getKey());
        } finally {
            mc.player = null;
        }
    }
}
