/*
 * Tests the catalog reload path end to end, together with the validator's rules. /reload from the
 * operator player moves CatalogLoader's revision forward and reaches the client mirror, while the
 * same command from a player at permission level 0 changes nothing. A data pack with broken
 * balance data must fail the carmen:framework listener's reload and keep the earlier catalog and
 * revision. The last test adds handmade skills and trees to the loaded catalog and expects
 * CatalogValidator to reject each one with a particular message.
 */
package dev.carmen.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.carmen.CallOfCarmenMod;
import dev.carmen.client.CallOfCarmenClient;

import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import start.CarmenStart;

/** An operator's /reload runs the catalog reload listener again, sent to online players; broken data is refused. */
class CatalogLoaderTest {
    /**
     * Posts a fresh AddServerReloadListenersEvent and picks the listener the mod registers under
     * carmen:framework, so the test can call the reload that /reload would run.
     */
    private static PreparableReloadListener framework() {
        return NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners().get(Identifier.parse("carmen:framework"));
    }

    @Test
    void anOperatorsReloadPublishesTheModsCatalogAndTheClientFollows() {
        CarmenStart start = CarmenStart.boot(true);
        // Taken before any command so the later checks can compare against it.
        int revision = CatalogLoader.revision();
        // Not for a player without the operator's permission.
        var player = new CommandSourceStack(start.server, start.player.level(), start.player, 0, false);
        start.server.getCommands().performPrefixedCommand(player, "/reload");
        assertEquals(revision, CatalogLoader.revision());
        // Sent as the booted player; the revision check below shows that this command is accepted.
        start.type("/reload");
        // The revision is only checked after a tick, so the reload finishes before the assertions
        // run.
        start.tick();
        assertEquals(revision + 1, CatalogLoader.revision());
        Definitions.Catalog catalog = CatalogLoader.current();
        // These expectations come from the mod's bundled data: 19 skills, and Black Silence costs
        // 80 light fragments.
        assertEquals(19, catalog.skills().size());
        assertEquals("carmen:light_fragment", catalog.balance().killCurrency());
        assertEquals(Map.of("carmen:light_fragment", 80L), catalog.skills().get("carmen:black_silence").cost());
        // The client state must reach the same revision and an equal catalog, which shows the
        // result was sent to the online player.
        assertEquals(revision + 1, CallOfCarmenClient.revision);
        assertEquals(catalog, CallOfCarmenClient.catalog);
    }

    @Test
    void brokenDataIsRefusedAndTheLoadedCatalogStays(@TempDir Path pack) throws IOException {
        CarmenStart.boot(false);
        Definitions.Catalog loaded = CatalogLoader.current();
        int revision = CatalogLoader.revision();
        // The pack holds only a balance file, so nothing in it declares the currency that
        // killCurrency names.
        Path data = pack.resolve("data/carmen");
        Files.createDirectories(data.resolve("balance"));
        Files.writeString(data.resolve("balance/framework.json"),
                "{\"killCurrency\": \"carmen:light_fragment\", \"hostileKillReward\": 1, \"bossKillReward\": 50, \"resetRefundPercent\": 50}");
        // Nothing declares the kill currency.
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] {pack.toUri().toURL()}, null)) {
            var failure = assertThrows(IllegalArgumentException.class,
                    () -> framework().reload(new ClasspathResourceManager(PackType.SERVER_DATA, loader)));
            assertEquals("Invalid balance configuration", failure.getMessage());
        }
        // assertSame: the same catalog object is still current, so the failed reload published
        // nothing.
        assertSame(loaded, CatalogLoader.current());
        assertEquals(revision, CatalogLoader.revision());
    }

    @Test
    void theValidatorRefusesCyclesBadStagesCostsAndBranchConflicts() {
        CarmenStart.boot(false);
        Definitions.Catalog base = CatalogLoader.current();
        var cost = Map.of("carmen:light_fragment", 1L);
        // Stage 4 is outside the allowed 0 or 1..3; assertRefused adds carmen:x to the loaded
        // skills.
        assertRefused("Skill stage must be 0 (automatic) or 1..3: carmen:x", base,
                Map.of("carmen:x", skill("roland", 4, cost)));
        // carmen:gold is not a declared currency, so the cost is refused.
        assertRefused("Invalid cost carmen:gold", base, Map.of("carmen:x", skill("roland", 1, Map.of("carmen:gold", 1L))));
        // x needs y and y needs x; only the prefix is checked because the message could begin the
        // cycle at either id.
        assertRefused("Skill prerequisite cycle: carmen:", base, Map.of(
                "carmen:x", skill("roland", 1, cost, "carmen:y"), "carmen:y", skill("roland", 1, cost, "carmen:x")));
        // x sits on the roland branch but needs y on the kali branch.
        assertRefused("Conflicting branch prerequisite: carmen:y", base, Map.of(
                "carmen:x", skill("roland", 1, cost, "carmen:y"), "carmen:y", skill("kali", 1, cost)));

        // Branch a leads to b and b back to a, so walking tree carmen:loop never ends and the
        // validator must refuse it.
        var trees = new HashMap<>(base.trees());
        trees.put("carmen:loop", new Definitions.Tree("tree.loop", 1, Map.of(
                "a", new Definitions.Branch("a", "b"), "b", new Definitions.Branch("b", "a"))));
        var looped = new Definitions.Catalog(base.currencies(), trees, base.skills(), base.shops(), base.balance());
        assertEquals("Branch cycle in carmen:loop",
                assertThrows(IllegalArgumentException.class, () -> CatalogValidator.validate(looped)).getMessage());
    }

    /**
     * Makes a skill whose prerequisites are given as JSON requirements of type carmen:skill, one
     * per id, with the other fields fixed at placeholder values.
     */
    private static Definitions.Skill skill(String branch, int stage, Map<String, Long> cost, String... prerequisites) {
        List<JsonObject> requirements = Arrays.stream(prerequisites).map(id ->
                JsonParser.parseString("{\"type\": \"carmen:skill\", \"skill\": \"" + id + "\"}").getAsJsonObject()).toList();
        return new Definitions.Skill("x", "x", "carmen:fixer", branch, 0, stage, cost, requirements, List.of());
    }

    /** The validator refuses the catalog with these skills added, with a message that starts with the given one. */
    private static void assertRefused(String message, Definitions.Catalog base, Map<String, Definitions.Skill> extra) {
        // The loaded skills plus the extra ones, where an extra entry replaces a loaded skill with
        // the same id; the other catalog parts stay as loaded.
        var skills = new HashMap<>(base.skills());
        skills.putAll(extra);
        var catalog = new Definitions.Catalog(base.currencies(), base.trees(), skills, base.shops(), base.balance());
        String refused = assertThrows(IllegalArgumentException.class, () -> CatalogValidator.validate(catalog)).getMessage();
        // The full message is also the failure text, so a wrong refusal shows what was actually
        // rejected.
        assertTrue(refused.startsWith(message), refused);
    }
}
