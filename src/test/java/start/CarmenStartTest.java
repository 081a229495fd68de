package start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.CallOfCarmenClient;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModMenus;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** The start, run as a player would run it, with and without the client. */
class CarmenStartTest {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    /** The mod's content is registered, and the joining player is sent the mod's snapshot payload. */
    @Test
    void startRegistersTheModAndSyncsTheJoiningPlayer() {
        CarmenStart start = CarmenStart.boot(false);
        assertSame(ModItems.CARMEN_CALL.get(), BuiltInRegistries.ITEM.getValue(id("carmen_call")));
        assertSame(ModBlocks.NUOVO_TAILORING_STATION.get(), BuiltInRegistries.BLOCK.getValue(id("nuovo_tailoring_station")));
        assertSame(ModEffects.BLACK_SILENCE.get(), BuiltInRegistries.MOB_EFFECT.getValue(id("black_silence")));
        assertSame(ModMenus.TAILORING.get(), BuiltInRegistries.MENU.getValue(id("tailoring")));
        assertSame(ModAttachments.PLAYER.get(), NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id("player_progress")));
        // The entity type exists and gets the attributes the mod gave it.
        var boss = ModBossEntities.RED_MIST.get().create(start.server.overworld(), EntitySpawnReason.COMMAND);
        assertEquals(1200.0F, boss.getMaxHealth());
        assertTrue(AbilityFixture.sent(start.player, NetworkHandler.Snapshot.class) > 0);
    }

    /** A currency add changes the balance, tells the player, and status shows it. */
    @Test
    void currencyAddThenStatusShowTheNewBalance() {
        CarmenStart start = CarmenStart.boot(false);
        start.dispatch("/carmen currency add 5");
        List<Component> added = start.dispatch("/carmen currency add 7");
        assertEquals(1, added.size());
        var contents = (TranslatableContents) added.get(0).getContents();
        assertEquals("message.carmen.currency_set", contents.getKey());
        assertEquals(12L, contents.getArgs()[0]);
        assertEquals(Map.of("carmen:light_fragment", 12L), PlayerDataManager.get(start.player).currencies());
        assertEquals("Tree=; skills=[]; currencies={carmen:light_fragment=12}",
                start.dispatch("/carmen status").get(0).getString());
    }

    /** With the client: the started client joins the server, so a typed currency add reaches its progress mirror. */
    @Test
    void theJoinedClientMirrorsATypedCurrencyAdd() {
        CarmenStart start = CarmenStart.boot(true);
        start.type("/carmen currency add 5");
        start.tick();
        assertEquals(5L, CallOfCarmenClient.progress.balance("carmen:light_fragment"));
    }
}
