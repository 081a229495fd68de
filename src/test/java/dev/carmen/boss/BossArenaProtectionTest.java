/*
 * Runs the same block checks in the fiery invitation arena and then in the overworld. guarded is
 * true only in the arena, so each assertion expects guarded or its negation. Each pass places a
 * book pile by click, breaks stone, and posts a Detonate event whose block list holds one
 * position. It also queries BossArenaProtection.protectsWrite directly. The last line checks that
 * the tailor arena also counts as an arena.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.Test;

/** Arena protection: breaking, placing and blasts change nothing in an arena dimension, and do elsewhere. */
class BossArenaProtectionTest {
    @Test
    void arenaRefusesBreakPlaceAndBlastButTheOverworldDoesNot() {
        BossFixture f = new BossFixture();
        ServerLevel overworld = f.player.level();
        // The one arena a player may enter without a session.
        ServerLevel arena = f.start.server.getLevel(ModWorldgen.FIERY_INVITATION_ARENA);
        BlockPos pos = new BlockPos(2, 64, 2);
        for (ServerLevel level : List.of(arena, overworld)) {
            boolean guarded = level == arena;
            f.player.teleportTo(level, 2.5, 65.0, 4.5, Set.of(), 0.0F, 0.0F, true);
            // Stone at y 64 is the block that will be clicked, broken and blasted.
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // A block placed on it from the hand is refused there (the place event), and the item kept.
            f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BOOK_PILE.get()));
            // In the overworld, clicking the stone puts the book pile on pos.above(). In the arena
            // that spot stays clear and the item stays in the hand.
            AbilityFixture.click(f.player, pos);
            assertEquals(!guarded, level.getBlockState(pos.above()).is(ModBlocks.BOOK_PILE.get()));
            assertEquals(guarded, f.player.getMainHandItem().is(ModItems.BOOK_PILE.get()));
            // destroyBlock reports whether the break happened; in the arena it is false and the
            // stone remains.
            assertEquals(!guarded, f.player.gameMode.destroyBlock(pos));
            assertEquals(guarded, level.getBlockState(pos).is(Blocks.STONE));

            List<BlockPos> blasted = new ArrayList<>(List.of(pos));
            // An anonymous Explosion that supplies only a center at the block and a generic damage
            // source.
            Explosion blast = new Explosion() {
                @Override public Vec3 center() { return pos.getCenter(); }
                @Override public DamageSource getDamageSource() { return level.damageSources().generic(); }
            };
            // The block list is shared with the event: in the arena the listeners empty it, and in
            // the overworld pos stays in it.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blast, new ArrayList<>(), blasted));
            assertEquals(guarded, blasted.isEmpty());

            // The write guard the arena chunk hands to: every write is refused there but putting out fire.
            BlockState air = Blocks.AIR.defaultBlockState();
            // Replacing stone with air is a protected write in the arena but not in the overworld.
            assertEquals(guarded, BossArenaProtection.protectsWrite(level, pos, air));
            level.setBlock(pos.above(), Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            // Turning fire at pos.above() into air is not protected in either level.
            assertFalse(BossArenaProtection.protectsWrite(level, pos.above(), air));
        }
        assertTrue(BossChallengeKind.isArena(ModWorldgen.TAILOR_ARENA));
    }
}
