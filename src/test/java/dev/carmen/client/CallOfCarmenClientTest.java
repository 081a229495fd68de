package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.registry.ModBossEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The client side is joined (renderers, payload handlers) and mirrors progress and catalog until logout. */
class CallOfCarmenClientTest {
    @Test
    void snapshotsFillTheClientMirrorAndLogoutResetsIt() {
        CarmenStart start = CarmenStart.boot(true);
        var boss = ModBossEntities.RED_MIST.get().create(start.server.overworld(), EntitySpawnReason.COMMAND);
        assertInstanceOf(RedMistBossRenderer.class, Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(boss));
        // The server logs its joined client's player in: the snapshot carries the catalog along with the progress.
        start.server.getPlayerList().remove(start.player);
        start.server.getPlayerList().placeNewPlayer(start.player);
        assertEquals(CatalogLoader.revision(), CallOfCarmenClient.revision);
        assertEquals(CatalogLoader.current().skills().keySet(), CallOfCarmenClient.catalog.skills().keySet());
        Definitions.Catalog catalog = CallOfCarmenClient.catalog;

        // A later snapshot carries the new progress and keeps the catalog already held.
        start.dispatch("/carmen currency add 7");
        assertEquals(7L, CallOfCarmenClient.progress.balance("carmen:light_fragment"));
        assertSame(catalog, CallOfCarmenClient.catalog);

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(CallOfCarmenPlayerData.empty(), CallOfCarmenClient.progress);
        assertNull(CallOfCarmenClient.catalog);
        assertEquals(0, CallOfCarmenClient.revision);
    }
}
