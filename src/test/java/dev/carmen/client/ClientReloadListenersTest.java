/*
 * Checks that, after a client boot, the ground impact, action trail and muzzle flash lookups
 * return entries for the mod's own resources. It also checks that a ground impact reload fed a
 * profile whose texture is absent throws, while the entries loaded at boot stay reachable. Each
 * test boots through CarmenStart first, so the lookups have loaded data to return.
 */
package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.carmen.client.impact.GroundImpactResources;
import dev.carmen.client.muzzle.MuzzleFlashResources;
import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.core.combat.DurandalAttackDefinition;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import start.CarmenStart;

/** The client reload listeners load the mod's own resources, and a broken file fails its reload. */
class ClientReloadListenersTest {
    private static final Identifier WHEELS_SLAM = Identifier.parse("carmen:wheels_slam");

    @Test
    void theModsResourcesAreLoadedOnTheClient() {
        CarmenStart.boot(true);
        assertNotNull(ActionTrailResources.get(DurandalAttackDefinition.ACTION.id(), "sword", false).profile());
        assertNotNull(GroundImpactResources.get(WHEELS_SLAM));
        assertNotNull(MuzzleFlashResources.get(Identifier.parse("carmen:logic_revolver"), false));
    }

    @Test
    void aProfileWithoutItsTextureFailsTheReloadAndTheLoadedOnesStay(@TempDir Path pack) throws IOException {
        CarmenStart.boot(true);
        var loaded = GroundImpactResources.get(WHEELS_SLAM);
        Path file = pack.resolve("assets/carmen/ground_impacts/broken.json");
        Files.createDirectories(file.getParent());
        // The mod's wheels slam profile, in a pack without the texture it names.
        try (var in = getClass().getResourceAsStream("/assets/carmen/ground_impacts/wheels_slam.json")) {
            Files.copy(in, file);
        }
        // A null parent stops the loader from delegating to the test classpath, so the reload sees
        // only the temporary pack: the copied profile with no texture beside it.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {pack.toUri().toURL()}, null)) {
            var failure = assertThrows(IllegalArgumentException.class,
                    () -> new GroundImpactResources().reload(new ClasspathResourceManager(PackType.CLIENT_RESOURCES, loader)));
            assertEquals("Missing impact texture: carmen:ground_impacts/broken.json", failure.getMessage());
        }
        // Identity, not equality: the entry captured before the throwing reload must still be the
        // very object returned, so the failed reload left the published state untouched.
        assertSame(loaded, GroundImpactResources.get(WHEELS_SLAM));
    }
}
