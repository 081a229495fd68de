/*
 * Runs live server-side checks of the tailor invitation encounter and of the tailoring station
 * recipe, recording every result through a shared report object. verify tests the recipe first,
 * then creates test visitors in the overworld who use invitations, and advances the world with
 * RuntimeRicardoArenaVerification.step between actions. The scenarios run in a fixed sequence:
 * admission, arena placement, terrain protection, spawning, combat isolation, victory, defeat,
 * removal, logout and serialized recovery. Later checks depend on state left by earlier ones.
 * Every visitor is kept in one list so the finally block can log out, recover, forget and discard
 * each of them before the final active-encounter check.
 */
package dev.carmen.debug;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.carmen.block.TailoringStationBlock;
import dev.carmen.boss.BossArenaChunkGenerator;
import dev.carmen.boss.BossArenaProtection;
import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.boss.TailorInvitationBattle;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runtime checks for the tailor invitation encounter, its arena and the
 * tailoring station recipe.
 */
final class RuntimeTailorInvitationVerification {
    /**
     * Receives every check result; a failed check is recorded there rather than thrown.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeTailorInvitationVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel source) {
        verifyStationRecipe(source);
        // This check only reports; the scenarios still run when it fails, and the slot and cleanup
        // checks assume the manager starts empty.
        report.check(BossChallengeManager.activeCount() == 0, "Tailor checks require no active encounters");

        ServerLevel world = source.getServer().overworld();
        List<RuntimeRicardoArenaVerification.Visitor> visitors = new ArrayList<>();
        try {
            // failEntry makes admission fail after the invitation is charged; use gives a stack of
            // 2, so seeing 2 again after one tick, with no return anchor and the player still in
            // the overworld, proves exactly one refund.
            RuntimeRicardoArenaVerification.Visitor failed = visitor(world, visitors);
            failed.failEntry = true;
            use(failed, InteractionHand.MAIN_HAND);
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(failed.level() == world && count(failed) == 2
                            && failed.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Tailor failed admission refunds precisely once");

            // use always starts from a stack of 2, so a successful single charge leaves a count of
            // 1.
            RuntimeRicardoArenaVerification.Visitor p = visitor(world, visitors);
            use(p, InteractionHand.MAIN_HAND);
            // A creative player holds the invitation in the other hand. Both
            // buyers must pay, but they must never share an arena.
            RuntimeRicardoArenaVerification.Visitor other = visitor(world, visitors);
            other.setGameMode(GameType.CREATIVE);
            use(other, InteractionHand.OFF_HAND);
            // orElseThrow aborts the rest of the scenarios if admission left no anchor; the
            // finally block still cleans up.
            BossReturnAnchor a = p.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            BossReturnAnchor b = other.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            ServerLevel arena = p.level();
            // The arena center is derived from p's slot, and arrival is expected at center.x - 8,
            // y 65, facing yaw -90.
            BossArenaLayout.Center center = BossArenaLayout.centerForSlot(a.slot());
            report.check(a.kind() == BossChallengeKind.TAILOR && b.kind() == a.kind()
                            && a.slot() != b.slot()
                            && arena.dimension().equals(ModWorldgen.TAILOR_ARENA)
                            && count(p) == 1 && count(other) == 1,
                    "Either hand pays one invitation, including creative, and receives its own literature slot");

            // The cast assumes the arena uses BossArenaChunkGenerator; any other generator throws
            // ClassCastException here.
            BossArenaChunkGenerator generator = (BossArenaChunkGenerator) arena.getChunkSource().getGenerator();
            report.check(generator.isTailor()
                            && arena.dimensionTypeRegistration().is(ModWorldgen.TAILOR_ARENA_TYPE)
                            && p.getX() == center.x() - 8
                            && p.getZ() == center.z()
                            && p.getY() == 65.0 && p.getYRot() == -90.0F,
                    "Arrival faces along the center of the authored literature bridge");
            // The sampled offsets cover the bridge ends (x -106 and +105), its sides (z -19 and
            // +19) and the center. Each is checked at y 64 both in the placed world and in the
            // generator's base column, so the barrier collision must come from generation itself.
            for (int[] local : new int[][]{{-106, 0}, {105, 0}, {0, -19}, {0, 19}, {0, 0}}) {
                BlockPos pos = new BlockPos(center.x() + local[0], 64, center.z() + local[1]);
                report.check(arena.getBlockState(pos).is(Blocks.BARRIER)
                                && generator.getBaseColumn(pos.getX(), pos.getZ(), arena, arena.getChunkSource().randomState())
                                .getBlock(64).is(Blocks.BARRIER),
                        "Actual deck generation agrees with the immutable literature collision columns");
            }
            BlockPos floor = new BlockPos(center.x(), 64, center.z());
            // setBlock must return false, and the barrier must still be there afterwards, so a
            // refused write that silently changed the block would also fail.
            report.check(BossArenaProtection.protectedLevel(arena)
                            && !arena.setBlock(floor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
                            && arena.getBlockState(floor).is(Blocks.BARRIER),
                    "Literature terrain cannot be destroyed during combat");

            // This calls useItem directly on the remaining stack of 1 instead of use, which would
            // refill the stack to 2. A count still at 1 and an unchanged anchor token show no
            // second charge or entry.
            p.gameMode.useItem(p, arena, p.getMainHandItem(), InteractionHand.MAIN_HAND);
            report.check(count(p) == 1 && p.getData(ModAttachments.BOSS_RETURN).orElseThrow().token().equals(a.token()),
                    "Repeated use cannot charge or enter twice");

            // Runs 141 ticks so both battles have spawned their actors before they are inspected.
            RuntimeRicardoArenaVerification.step(world, 141L);
            TailorInvitationBattle battle = BossChallengeManager.tailorBattle(p.getUUID());
            TailorInvitationBattle otherBattle = BossChallengeManager.tailorBattle(other.getUUID());
            // Sorting the variants and comparing them with 0, 1, 2 requires each variant exactly
            // once; a null generic actor for p rules out the ordinary boss path.
            report.check(battle.actors().size() == 3 && otherBattle.actors().size() == 3
                            && BossChallengeManager.actor(p.getUUID()) == null
                            && battle.actors().stream().map(CarnivalEntity::variant).sorted().toList()
                            .equals(List.of(0, 1, 2)),
                    "Exactly Beta, Gamma and Alpha spawn, with no generic Boss or reinforcement");
            // Actors stand at center.x + 8, which is 16 blocks ahead of the arrival at center.x -
            // 8, spread on z offsets -3, 0 and 3. Each may target p but not the other challenger.
            report.check(battle.actors().stream().allMatch(actor -> actor.getX() == center.x()
                            + 8 && actor.getY() == 65.0
                            && actor.canAttack(p) && !actor.canAttack(other))
                            && battle.actors().stream().mapToDouble(actor -> actor.getZ() - center.z())
                            .sorted().boxed().toList().equals(List.of(-3.0, 0.0, 3.0)),
                    "The enemy line is centered sixteen blocks ahead and only attacks its own challenger");

            CarnivalEntity guest = battle.actors().getFirst();
            // The hit from the other challenger must be rejected, and the guest must keep its full
            // 500 health.
            report.check(!guest.hurtServer(arena, other.damageSources().playerAttack(other), 100.0F)
                            && guest.getHealth() == 500.0F,
                    "Another invitation cannot damage these guests");
            // Overkill damage kills the first two actors outright; one tick then lets the battle
            // re-evaluate.
            for (int i = 0; i < 2; i++) {
                battle.actors().get(i).hurtServer(arena, p.damageSources().playerAttack(p), 100000.0F);
            }
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(!battle.complete() && BossChallengeManager.session(p.getUUID()).phase()
                            == BossChallengeSession.Phase.FIGHTING,
                    "Two deaths do not finish a three-enemy invitation");
            battle.actors().getLast().hurtServer(arena, p.damageSources().playerAttack(p), 100000.0F);
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(battle.complete() && BossChallengeManager.session(p.getUUID()).outcome()
                            == BossChallengeSession.Outcome.VICTORY,
                    "The third real death completes only its own encounter");

            // failReturn makes the return teleport refuse. After 201 ticks the anchor must survive
            // and the phase must stay RETURNING rather than being dropped.
            p.failReturn = true;
            RuntimeRicardoArenaVerification.step(world, 201L);
            report.check(p.getData(ModAttachments.BOSS_RETURN).isPresent()
                            && BossChallengeManager.session(p.getUUID()).phase()
                            == BossChallengeSession.Phase.RETURNING,
                    "A refused return retains the destination and protection");
            p.failReturn = false;
            // Clearing the flag and stepping 2 ticks lets the return succeed. The exact position
            // and rotation must match, and a count of 1 shows the spent invitation is not refunded
            // on victory.
            RuntimeRicardoArenaVerification.step(world, 2L);
            report.check(p.level() == world && p.getX() == 40.25 && p.getY() == 90.0
                            && p.getZ() == 41.75 && p.getYRot() == 13.0F && p.getXRot() == 4.0F
                            && count(p) == 1 && p.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Victory restores the exact entrance without refunding the used invitation");

            // Moving other to y 58, below the deck at y 64, must register defeat within one tick;
            // the following 41 ticks let the return finish.
            other.setPos(other.getX(), 58.0, other.getZ());
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(BossChallengeManager.session(other.getUUID()).outcome()
                            == BossChallengeSession.Outcome.DEFEAT,
                    "Falling below the bridge is defeat");
            RuntimeRicardoArenaVerification.step(world, 41L);
            report.check(other.level() == world && other.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Falling safely returns the challenger");

            // Discarding an actor removes it without a death. Afterwards the player must be back
            // in the overworld, and completedBosses must stay empty.
            RuntimeRicardoArenaVerification.Visitor removed = visitor(world, visitors);
            use(removed, InteractionHand.MAIN_HAND);
            RuntimeRicardoArenaVerification.step(world, 141L);
            BossChallengeManager.tailorBattle(removed.getUUID()).actors().getFirst().discard();
            RuntimeRicardoArenaVerification.step(world, 2L);
            report.check(removed.level() == world && PlayerDataManager.get(removed).completedBosses().isEmpty(),
                    "Removal without death interrupts instead of granting victory");

            RuntimeRicardoArenaVerification.Visitor offline = visitor(world, visitors);
            use(offline, InteractionHand.MAIN_HAND);
            // Logging out mid-encounter must keep the anchor, and recover, as on rejoin, must then
            // send the player home and clear it.
            BossChallengeManager.logout(offline);
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(offline.getData(ModAttachments.BOSS_RETURN).isPresent(),
                    "Logout retains a durable return address");
            BossChallengeManager.recover(offline);
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(offline.level() == world && offline.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Rejoin returns without restoring an old fight");

            RuntimeRicardoArenaVerification.Visitor recovered = visitor(world, visitors);
            // This visitor never used an invitation. Its anchor is captured with slot 5 and
            // TAILOR, encoded to JSON and parsed back, and then it is placed in the arena, so
            // recover must work from a codec round-trip alone.
            BossReturnAnchor saved = BossReturnAnchor.capture(recovered, 5, BossChallengeKind.TAILOR);
            JsonElement encoded = BossReturnAnchor.CODEC.encodeStart(JsonOps.INSTANCE, saved).getOrThrow();
            recovered.setData(ModAttachments.BOSS_RETURN, Optional.of(BossReturnAnchor.CODEC
                    .parse(JsonOps.INSTANCE, encoded).getOrThrow()));
            recovered.setServerLevel(arena);
            recovered.setPos(0.0, 65.0, 0.0);
            BossChallengeManager.recover(recovered);
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(recovered.level() == world && recovered.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Serialized restart recovery recognizes the tailor invitation");
        } finally {
            // Clearing failReturn and logging out every visitor first means that, two ticks later,
            // recover can send each one home before its data is forgotten and the entity
            // discarded.
            for (RuntimeRicardoArenaVerification.Visitor p : visitors) {
                p.failReturn = false;
                BossChallengeManager.logout(p);
            }
            RuntimeRicardoArenaVerification.step(world, 2L);
            for (RuntimeRicardoArenaVerification.Visitor p : visitors) {
                BossChallengeManager.recover(p);
                PlayerDataManager.forget(p);
                p.discard();
            }
            RuntimeRicardoArenaVerification.step(world, 1L);
        }
        // After cleanup, every slot claimed during the scenarios must be released.
        report.check(BossChallengeManager.activeCount() == 0, "Tailor verification releases all isolated slots");
    }

    private void verifyStationRecipe(ServerLevel world) {
        // Mixed wool colours and plank types must all satisfy the same recipe.
        List<ItemStack> ingredients = new ArrayList<>(List.of(
                new ItemStack(Items.SHEARS), new ItemStack(ModItems.SPECIAL_FABRIC.get()),
                new ItemStack(Items.STRING), new ItemStack(Items.RED_WOOL),
                new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.BLUE_WOOL),
                new ItemStack(Items.BAMBOO_PLANKS), new ItemStack(Items.CRIMSON_PLANKS),
                new ItemStack(Items.BIRCH_PLANKS)));
        // The 3x3 grid is read row by row, so index 1 is the top middle (Special Fabric) and index
        // 4 is the center (oak planks).
        CraftingInput input = CraftingInput.of(3, 3, ingredients);
        // orElseThrow stops verification if no crafting recipe matches the mixed grid.
        RecipeHolder<CraftingRecipe> holder = world.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, world).orElseThrow();
        ItemStack output = holder.value().assemble(input);
        report.check(holder.id().identifier().toString().equals("carmen:nuovo_tailoring_station")
                        && output.is(ModItems.NUOVO_TAILORING_STATION.get()) && output.getCount() == 1,
                "Tailoring station recipe loads and accepts mixed wool colors and plank types, producing one station");
        // Every remaining-item slot must be empty, so even the shears are consumed.
        report.check(holder.value().getRemainingItems(input).stream().allMatch(ItemStack::isEmpty),
                "Tailoring station consumes all ordinary ingredients, including shears");

        ingredients.set(1, new ItemStack(Items.PAPER));
        report.check(!holder.value().matches(CraftingInput.of(3, 3, ingredients), world),
                "Ordinary materials cannot replace Special Fabric");
        ingredients.set(1, new ItemStack(ModItems.SPECIAL_FABRIC.get()));
        // Swapping indices 1 and 4 moves the fabric to the center and the planks to the top; the
        // same items in the wrong places must not match.
        Collections.swap(ingredients, 1, 4);
        report.check(!holder.value().matches(CraftingInput.of(3, 3, ingredients), world),
                "Tailoring station requires the specified shaped layout");

        TailoringStationBlock block = ModBlocks.NUOVO_TAILORING_STATION.get();
        // Each horizontal facing is checked separately, with a null breaking entity, and each must
        // drop exactly one item of the crafted output's type.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockState state = block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing);
            List<ItemStack> drops = Block.getDrops(state, world, BlockPos.ZERO, null);
            report.check(drops.size() == 1 && drops.getFirst().is(output.getItem()) && drops.getFirst().getCount() == 1,
                    "Each station facing drops one recoverable block item");
        }
    }

    /**
     * The visitor is registered in the list before it is returned, so cleanup reaches it even if a
     * later step throws.
     */
    private static RuntimeRicardoArenaVerification.Visitor visitor(
            ServerLevel world, List<RuntimeRicardoArenaVerification.Visitor> all) {
        RuntimeRicardoArenaVerification.Visitor p = new RuntimeRicardoArenaVerification.Visitor(world);
        all.add(p);
        return p;
    }

    static void use(RuntimeRicardoArenaVerification.Visitor player, InteractionHand hand) {
        // This replaces whatever the hand held with exactly 2 invitations, so a successful charge
        // leaves 1 and a refund leaves 2.
        player.setItemInHand(hand, new ItemStack(ModItems.TAILOR_INVITATION.get(), 2));
        player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    /**
     * Sums invitation counts over every inventory slot, so the total stays correct wherever the
     * stack ends up.
     */
    private static int count(RuntimeRicardoArenaVerification.Visitor player) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.TAILOR_INVITATION)) count += stack.getCount();
        }
        return count;
    }
}
