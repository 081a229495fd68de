/*
 * Emits a Wheels slam ground impact on the server with a joined client and checks what the client
 * plays. It expects particles, among them GroundDustParticle instances, one ground flash, and
 * vertices drawn under the carmen_ground_impact frame key. A second burst is sent straight to the
 * player but tagged with the boss arena's dimension, and it must leave the flash count at one.
 */
package dev.carmen.client.impact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.network.GroundImpactNetwork;
import dev.carmen.registry.ModWorldgen;
import dev.carmen.vfx.GroundImpacts;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** A slam's ground_impact burst kicks up debris on the client and flashes on the ground. */
class GroundImpactEffectsTest {
    @Test
    void slamBurstSpawnsDebrisAndAGroundFlash() {
        CarmenStart start = CarmenStart.boot(true);
        ServerLevel level = start.server.overworld();
        // Stands the player on the top motion-blocking block of column 0,0, so the impact point
        // two blocks along +X is at the player's feet level.
        start.player.snapTo(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        start.join(Level.OVERWORLD);
        Vec3 at = start.player.position().add(2, 0, 0);
        GroundImpacts.emit(level, Identifier.parse("carmen:wheels_slam"), at, at.add(0, 2, 0), 90.0F, 3.0);

        assertFalse(Minecraft.getInstance().particleEngine.particles().isEmpty());
        // Dust puffs too, through the provider made from the dust particle's sprites.
        assertTrue(Minecraft.getInstance().particleEngine.particles().stream().anyMatch(p -> p instanceof GroundDustParticle));
        assertEquals(1, GroundImpactEffects.flashes(0.0).size());
        assertTrue(ClientWorld.frame().vertices.getOrDefault("carmen_ground_impact", 0) > 0);
        // A burst of another dimension is not played.
        PacketDistributor.sendToPlayer(start.player, new GroundImpactNetwork.Burst(Identifier.parse("carmen:wheels_slam"),
                ModWorldgen.BOSS_ARENA.identifier(), at, 90.0F, 3.0, 1L, level.getGameTime()));
        // Still one flash, since the client is in the overworld and the burst names another
        // dimension.
        assertEquals(1, GroundImpactEffects.flashes(0.0).size());
    }
}
