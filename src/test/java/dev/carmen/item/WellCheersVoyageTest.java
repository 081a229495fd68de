/*
 * Follows the Well Cheers voyage. Drinking the soda starts a pending voyage, which ends with the
 * player seated in an oak boat on ocean water. OceanSearch produces candidate positions ordered by
 * distance from an origin, and embark places the player in a new boat at a chosen landing. The
 * last two tests call these pieces directly, without the drink.
 */
package dev.carmen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.travel.OceanSearch;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The Well Cheers voyage, from the drink to a boat on the ocean past the stand-in overworld's coast. */
class WellCheersVoyageTest {
    @Test
    void drinkingEndsWithThePlayerInABoatOnTheOcean() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // A food level of 10 leaves the player hungry enough to drink the soda.
        player.getFoodData().setFoodLevel(10);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WELL_CHEERS_SODA.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Ticks until the drinking is done and no voyage is pending, with at most 100 ticks.
        for (int i = 0; i < 100 && (player.isUsingItem() || WellCheersVoyage.isPending(player)); i++) start.tick();
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(EntityType.OAK_BOAT, player.getVehicle().getType());
        BlockPos below = player.getVehicle().blockPosition().below();
        assertTrue(player.level().getBiome(below).is(BiomeTags.IS_OCEAN));
        assertTrue(player.level().getFluidState(below).is(FluidTags.WATER));
    }

    /** Candidates come nearest first (ties by z, then x) and stop at the radius. */
    @Test
    void oceanSearchVisitsNearestCellsFirstWithinTheRadius() {
        BlockPos origin = new BlockPos(100, 63, -50);
        // With a reach of 64 and a spacing of 32, the cells are the offsets in multiples of 32
        // that lie within 64: the origin, four at 32, four diagonals at about 45, and four at 64,
        // which makes 13. Ties at distance 32 come in order of z, then x, so (0, -32) is first,
        // then (-32, 0) and (32, 0).
        OceanSearch search = new OceanSearch(origin, 64, 32);
        List<BlockPos> seen = new ArrayList<>();
        for (BlockPos next; (next = search.next()) != null; ) seen.add(next);
        assertEquals(List.of(origin, origin.offset(0, 0, -32), origin.offset(-32, 0, 0), origin.offset(32, 0, 0)),
                seen.subList(0, 4));
        assertEquals(13, seen.size());
        for (int i = 1; i < seen.size(); i++) {
            assertTrue(seen.get(i - 1).distSqr(origin) <= seen.get(i).distSqr(origin));
        }
    }

    /** Embarking puts the player, still, into a new oak boat at the landing. */
    @Test
    void embarkSeatsThePlayerInANewOakBoat() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        var level = player.level();
        player.setPos(0.5, level.getMinY() + 4, 0.5);
        // The player is given a downward velocity so the test can confirm that embarking zeroes
        // it.
        player.setDeltaMovement(new Vec3(0, -1, 0));
        Vec3 landing = new Vec3(40.5, level.getMinY() + 4, 8.5);
        assertTrue(WellCheersVoyage.embark(player, level, landing));
        assertEquals(EntityType.OAK_BOAT, player.getVehicle().getType());
        assertEquals(landing, player.getVehicle().position());
        assertTrue(player.position().distanceTo(landing) < 1.0E-6);
        assertEquals(Vec3.ZERO, player.getDeltaMovement());
        // findLanding finds nothing from this landing block, so embark seats the player there
        // without needing a found landing.
        assertNull(WellCheersVoyage.findLanding(level, BlockPos.containing(landing)));
    }
}
