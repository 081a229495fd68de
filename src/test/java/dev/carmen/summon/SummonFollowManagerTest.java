/*
 * Boots the game without the client, summons a squad rabbit by using the pager in the overworld,
 * sets its health and then teleports the owner onto a stone floor built in the Nether. After a
 * single tick it checks that the same rabbit, found by its UUID, has left the overworld and stands
 * near the player in the Nether. It also checks that the rabbit kept its health and owner, and
 * that the roster now records the Nether as its dimension.
 */
package dev.carmen.summon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.summon.RabbitSquadRoster;
import dev.carmen.entity.RabbitSquadEntity;
import dev.carmen.registry.ModItems;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Summoned rabbits rejoin their owner in another dimension. */
class SummonFollowManagerTest {
    @Test
    void rabbitFollowsItsOwnerIntoAnotherDimension() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        var overworld = player.level();
        player.setPos(0.5, overworld.getMinY() + 4, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.R_CORP_PAGER.get()));
        player.gameMode.useItem(player, overworld, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // getFirst throws if using the pager added no rabbit to the owner's roster, so the test
        // fails here rather than later.
        UUID unit = RabbitSquadRoster.get(start.server).ownedBy(player.getUUID()).getFirst().unit();
        ((RabbitSquadEntity) overworld.getEntity(unit)).setHealth(23.0F);

        var nether = start.server.getLevel(Level.NETHER);
        // A 9×9 stone platform at y 99, centred under the teleport target at y 100, so the player
        // and the rabbit land on solid ground.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) nether.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        player.teleportTo(nether, 0.5, 100, 0.5, Set.of(), 0, 0, true);
        // The rabbit gets only this one tick to follow its owner.
        start.tick();

        // The same UUID must be gone from the overworld, so the rabbit moved rather than being
        // copied.
        assertNull(overworld.getEntity(unit));
        var rabbit = (RabbitSquadEntity) nether.getEntity(unit);
        // 36.0 is a squared distance, so the rabbit must be within 6 blocks of the player.
        assertTrue(rabbit.isAlive() && rabbit.distanceToSqr(player) <= 36.0);
        assertEquals(23.0F, rabbit.getHealth());
        assertEquals(player.getUUID(), rabbit.getOwnerUUID());
        assertEquals(nether.dimension(), RabbitSquadRoster.get(start.server).get(unit).dimension());
    }
}
