/*
 * Boots a test server with CarmenStart, marks villagers with the NOTHING_THERE attachment, and
 * checks how NothingThereDisguise swaps them for a NothingThereEntity and back. The tests cover
 * the reveal by distance, wall and game mode, and the chase on the ground. They also check that a
 * hit reveals the creature while a fall does not, and that a save while revealed reloads as the
 * villager. revealed lists the live creatures, and wall builds or clears a barrier between
 * villager and player.
 */
package dev.carmen.abnormality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.entity.NothingThereEntity;
import dev.carmen.registry.ModAttachments;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Nothing There: a hidden villager shows itself to a survival player within six blocks in sight, and hides again when its quarry is gone. */
class NothingThereDisguiseTest {
    @Test
    void hiddenVillagerRevealsInSightAndConcealsWhenItsQuarryIsGone() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel level = start.player.level();
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
        // The attachment is set before the villager is added, so it is already marked when it
        // joins the level.
        villager.setData(ModAttachments.NOTHING_THERE, true);
        villager.snapTo(0.5, 0.0, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(villager);

        // At z 7 the player stands 6.5 blocks from the villager at z 0.5, just past six. Yaw 180
        // faces toward negative z, which is toward the villager.
        start.player.snapTo(0.5, 0.0, 7.0, 180.0F, 0.0F);
        start.tick();
        assertEquals(List.of(), revealed(level), "beyond six blocks it stays hidden");
        // At z 5.9 the gap is 5.4 blocks, inside six, so only the wall decides whether it is seen.
        start.player.snapTo(0.5, 0.0, 5.9, 180.0F, 0.0F);
        wall(level, Blocks.STONE.defaultBlockState());
        start.tick();
        assertEquals(List.of(), revealed(level), "a wall keeps it hidden");
        wall(level, Blocks.AIR.defaultBlockState());
        start.tick();
        // getFirst throws on an empty list, so this also asserts that a creature appeared once the
        // wall was cleared.
        NothingThereEntity monster = revealed(level).getFirst();
        assertTrue(villager.isRemoved());
        assertEquals(start.player, monster.getTarget());

        // Switching to creative mode is enough to lose the quarry, and the very next tick swaps
        // the creature back.
        start.player.setGameMode(GameType.CREATIVE);
        start.tick();
        assertTrue(monster.isRemoved());
        // The shell is found by type, not by UUID, and the removed original villager is filtered
        // out.
        Villager shell = level.getAllEntities().stream().filter(e -> e instanceof Villager v && !v.isRemoved())
                .map(Villager.class::cast).findFirst().orElseThrow();
        assertTrue(NothingThereDisguise.hidden(shell));
    }

    /** On the ground the revealed creature walks after its quarry. */
    @Test
    void theRevealedCreatureChasesItsQuarryOnTheGround() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel level = start.player.level();
        // Both entities stand on the ground height that AbilityFixture reports, rather than at y 0
        // as in the first test.
        double ground = AbilityFixture.ground(start.player);
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
        villager.setData(ModAttachments.NOTHING_THERE, true);
        villager.snapTo(0.5, ground, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(villager);
        // Five blocks apart with nothing between them, the creature is revealed on the first tick.
        start.player.snapTo(0.5, ground, 5.5, 180.0F, 0.0F);
        start.tick();
        NothingThereEntity monster = revealed(level).getFirst();
        AbilityFixture.ticks(start, 20);
        // It started at z 0.5, so passing z 2.0 within 20 ticks means it moved over 1.5 blocks
        // toward the player at z 5.5.
        assertTrue(monster.getZ() > 2.0, "at z " + monster.getZ());
    }

    private static List<NothingThereEntity> revealed(ServerLevel level) {
        return level.getAllEntities().stream().filter(e -> e instanceof NothingThereEntity && !e.isRemoved())
                .map(NothingThereEntity.class::cast).toList();
    }

    private static void wall(ServerLevel level, BlockState state) {
        // Covers x from -2 to 2 and y from 0 to 3 at z 3, between the villager at z 0.5 and the
        // player at z 5.9.
        for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) level.setBlock(new BlockPos(x, y, 3), state, Block.UPDATE_ALL);
    }

    /**
     * A hit on the disguise (as the villager's damage hook hands it over) reveals the creature and lands on its 800
     * health, a fall does not; saved while revealed (as a chunk unloads), it loads back as the healed villager it was.
     */
    @Test
    void hitOnTheDisguiseRevealsAndTheCreatureSavesAsItsVillager() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel level = start.player.level();
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
        villager.setData(ModAttachments.NOTHING_THERE, true);
        villager.setCustomName(Component.literal("Village identity"));
        villager.setVillagerData(villager.getVillagerData().withLevel(3));
        level.addFreshEntity(villager);
        // A fall returns Boolean.FALSE and leaves the villager in place, as the next line
        // confirms.
        assertEquals(Boolean.FALSE, NothingThereDisguise.damage(villager, level, level.damageSources().fall(), 5.0F));
        assertEquals(List.of(), revealed(level));
        assertEquals(Boolean.TRUE, NothingThereDisguise.damage(villager, level,
                start.player.damageSources().playerAttack(start.player), 10.0F));
        NothingThereEntity monster = revealed(level).getFirst();
        assertTrue(villager.isRemoved());
        assertEquals(start.player.getUUID(), monster.quarryId());
        assertEquals(796.0F, monster.getHealth(), 0.001F, "the true form takes 4 of a 10-point direct hit");

        // The tag built here is read back through EntityType.create with reason LOAD, the same
        // route a chunk load takes.
        TagValueOutput disk = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        assertTrue(monster.save(disk));
        // assertInstanceOf checks that the loaded entity is a Villager rather than the creature,
        // and returns it already cast.
        Villager shell = assertInstanceOf(Villager.class, EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING,
                level.registryAccess(), disk.buildResult()), level, EntitySpawnReason.LOAD).orElseThrow());
        assertTrue(NothingThereDisguise.hidden(shell));
        // The UUID, trade level 3 and custom name carry over from the villager that was hit, while
        // its health is back at the maximum.
        assertEquals(villager.getUUID(), shell.getUUID());
        assertEquals(shell.getMaxHealth(), shell.getHealth());
        assertEquals(3, shell.getVillagerData().level());
        assertEquals(villager.getCustomName(), shell.getCustomName());
    }
}
