/*
 * Runs in-game checks of the slam ability's terrain damage against a temporary block patch high in
 * a server level, posting each outcome to the shared report. `verify` opens a `TerrainFixture`,
 * which places a fake survival player above the patch holding the mod item and registers event-bus
 * listeners that count break events and collect drops. Each scenario rebuilds the patch with
 * `fill`, calls `OldBoysSlamTerrain.breakGround` and reads the result back through `excavations`,
 * `depth` or `layerIntact`. Closing the fixture unregisters the listeners, discards drops and the
 * player, and restores every block it touched.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.OldBoysSlamTerrain;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.OldBoysSlamPattern;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

final class RuntimeOldBoysSlamTerrainVerification {
    /**
     * Receives every pass/fail check, each with a message describing the expected behavior.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeOldBoysSlamTerrainVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        // The fixture must close even when a check throws, so the try-with-resources block is what
        // restores the terrain and detaches the listeners.
        try (TerrainFixture fixture = new TerrainFixture(level)) {
            FakePlayer player = fixture.player;
            OldBoysSlamDefinition definition = OldBoysSlamDefinition.INSTANCE;
            int totalBlocks = 0;
            int totalLoot = 0;
            Map<BlockPos, Integer> fullAerialCrater = Map.of();
            for (boolean aerial : new boolean[] {false, true}) {
                for (double seconds : new double[] {0.5, 2.0}) {
                    double radius = definition.radius(seconds, aerial);
                    // Expected depth at the impact point for each case: a 0.5 s charge digs 2 on
                    // the ground and 3 aerial, and a 2.0 s charge digs 4 and 6.
                    int centerDepth = seconds == 0.5
                    ? (aerial ? 3 : 2)
                    : (aerial ? 6 : 4);
                    // The scan reaches one block past the rounded-up radius, so a stray change
                    // outside the crater still fails `matches`. For example, a radius of 4.2 gives
                    // an extent of 6.
                    int extent = (int) Math.ceil(radius) + 1;
                    fixture.fill(extent, Blocks.STONE);
                    // Drops and break events pile up across all cases, so the counts before this
                    // impact are saved and only the difference is checked.
                    int dropStart = fixture.drops.size();
                    int breaksStart = fixture.breakEvents;
                    // A fixed seed makes any random loot roll repeat from run to run.
                    player.getRandom().setSeed(20_260_914L);
                    OldBoysSlamTerrain.Result result = OldBoysSlamTerrain.breakGround(
                            player, fixture.center, radius, aerial, seconds);
                    Map<BlockPos, Integer> actual = fixture.excavations(extent);
                    int surfaceColumns = 0;
                    int selectedColumns = 0;
                    int expectedBlocks = 0;
                    int openCells = 0;
                    int shallowEdges = 0;
                    boolean matches = true;
                    for (int x = -extent; x <= extent; x++) {
                        for (int z = -extent; z <= extent; z++) {
                            double distance = Math.hypot(x, z);
                            // The pattern helper computes the expected depth for each column from
                            // its offset, the radius, the center depth and the player's yaw.
                            int expected = OldBoysSlamPattern.depthAt(
                                    x,
                                    z,
                                    radius,
                                    centerDepth,
                                    player.getYRot());
                            int depth = actual.getOrDefault(fixture.top.offset(x, 0, z), 0);
                            // A column passes only when its air depth matches the pattern and the
                            // first block under the hole is still stone. Depth 0 means the top
                            // block itself must still be stone.
                            matches &= depth == expected
                                    && level.getBlockState(fixture.top.offset(x, -depth, z)).is(Blocks.STONE);
                            // Columns inside the radius are split into open ones (nothing dug) and
                            // selected ones. Their expected layers are summed into the block count
                            // the result must report.
                            if (distance <= radius) {
                                surfaceColumns++;
                                if (depth == 0) {
                                    openCells++;
                                } else {
                                    selectedColumns++;
                                    expectedBlocks += expected;
                                    // A shallow edge is a selected column in the outer fifth of
                                    // the radius that is only one block deep.
                                    if (distance >= radius * 0.80D && depth == 1) shallowEdges++;
                                }
                            }
                        }
                    }
                    // Every selected column must be fully broken, and the break-event delta must
                    // equal the broken-block total. That means one event per removed layer.
                    report.check(matches
                            && result.surfaceColumns() == surfaceColumns
                            && result.selectedColumns() == selectedColumns
                            && result.brokenColumns() == selectedColumns
                            && result.brokenBlocks() == expectedBlocks
                            && fixture.breakEvents - breaksStart == expectedBlocks,
                            "The radially symmetric crater changes exactly its selected columns and emits a break event per layer: "
                                    + result);
                    // The center must reach the case's depth, with no untouched column inside the
                    // radius, at least one shallow rim column, and no column deeper than the
                    // center.
                    report.check(actual.getOrDefault(fixture.top, 0) == centerDepth
                                    && openCells == 0
                                    && shallowEdges > 0
                                    && actual.values().stream().allMatch(value -> value <= centerDepth),
                            "Ground/aerial minimum/maximum charge gives central depth " + centerDepth
                                    + ", shallow rim and no interior gaps");
                    int dropped = fixture.drops.size() - dropStart;
                    // Every collected drop from this impact must be a single cobblestone item, and
                    // their count must equal the result's loot count.
                    report.check(dropped == result.lootBlocks()
                                    && fixture.drops.subList(dropStart, fixture.drops.size()).stream()
                                    .allMatch(item -> item.getItem().is(Items.COBBLESTONE)
                                            && item.getItem().getCount() == 1),
                            "Crater excavation uses normal stone loot and NeoForge drop hooks: " + result);
                    totalBlocks += result.brokenBlocks();
                    totalLoot += result.lootBlocks();
                    // Keeps the 2.0 s aerial excavation map for the later yaw and seed comparison,
                    // after which the patch is refilled.
                    if (aerial && seconds == 2.0D) fullAerialCrater = Map.copyOf(actual);
                }
            }
            // Over all four craters, loot must come from more than 15% and less than 45% of the
            // broken blocks.
            report.check(totalLoot > totalBlocks * 0.15D && totalLoot < totalBlocks * 0.45D,
                    "Independent block loot remains partial around the configured thirty percent probability");

            fixture.fill(16, Blocks.STONE);
            player.getRandom().setSeed(77_123_456L);
            player.setYRot(73.0F);
            // Re-excavates with a different seed and yaw, using a literal radius of 15 and a
            // 16-block scan, and compares against the recorded full aerial map.
            OldBoysSlamTerrain.breakGround(player, fixture.center, 15.0D, true, 2.0D);
            report.check(fixture.excavations(16).equals(fullAerialCrater),
                    "Changing yaw and the random seed changes neither selected crater columns nor excavation depth");

            for (Block block : new Block[] {
                    Blocks.IRON_ORE, Blocks.IRON_BLOCK, Blocks.OAK_LOG, Blocks.DIRT
            }) {
                // Each candidate block forms the top layer over stone, so a ground 0.5 s slam
                // should dig through it into the stone and leave the center 2 deep.
                fixture.fill(5, block, Blocks.STONE);
                OldBoysSlamTerrain.Result result = OldBoysSlamTerrain.breakGround(
                        player, fixture.center, 5.0D, false, 0.5D);
                report.check(result.selectedColumns() > 0
                                && result.brokenColumns() == result.selectedColumns()
                                && result.brokenBlocks() > result.brokenColumns()
                                && fixture.depth(fixture.top) == 2,
                        "Stone-tier destruction accepts stone-harvestable ore, metal storage, wood and soil: " + block);
            }
            for (Block block : new Block[] {
                    Blocks.GOLD_BLOCK, Blocks.DIAMOND_ORE, Blocks.OBSIDIAN, Blocks.BEDROCK
            }) {
                // With a hard top over dirt, an aerial full-charge impact still finds all 81
                // integer offsets within distance 5 as surface columns. It must break nothing and
                // leave layer 1 as dirt.
                fixture.fill(5, block, Blocks.DIRT);
                OldBoysSlamTerrain.Result result = OldBoysSlamTerrain.breakGround(
                        player, fixture.center, 5.0D, true, 2.0D);
                report.check(result.surfaceColumns() == 81
                                && result.selectedColumns() > 0
                                && result.brokenBlocks() == 0
                                && fixture.layerIntact(5, 1, Blocks.DIRT),
                        "Iron/diamond-tier and unbreakable surfaces shield the lower column: " + block);
            }

            // Stone on top, gold at depth 1 and dirt below. Each selected column should lose
            // exactly its stone block and stop at the gold.
            fixture.fill(5, Blocks.STONE, Blocks.GOLD_BLOCK, Blocks.DIRT);
            OldBoysSlamTerrain.Result hardLayer = OldBoysSlamTerrain.breakGround(
                    player, fixture.center, 5.0D, true, 2.0D);
            report.check(hardLayer.selectedColumns() > 0
                            && hardLayer.brokenColumns() == hardLayer.selectedColumns()
                            && hardLayer.brokenBlocks() == hardLayer.selectedColumns()
                            && fixture.layerIntact(5, 1, Blocks.GOLD_BLOCK)
                            && fixture.layerIntact(5, 2, Blocks.DIRT),
                    "A hidden hard layer stops excavation without punching through to softer blocks");

            fixture.fill(5, Blocks.STONE, Blocks.STONE, Blocks.DIRT);
            // The break listener cancels any event at depth 1 and counts the cancellation, so only
            // the top layer may go.
            fixture.cancelAtY = fixture.top.getY() - 1;
            int cancellationsStart = fixture.canceledBreakEvents;
            OldBoysSlamTerrain.Result canceled = OldBoysSlamTerrain.breakGround(
                    player, fixture.center, 5.0D, true, 2.0D);
            report.check(canceled.brokenBlocks() == canceled.selectedColumns()
                            && fixture.canceledBreakEvents > cancellationsStart
                            && fixture.layerIntact(5, 1, Blocks.STONE)
                            && fixture.layerIntact(5, 2, Blocks.DIRT),
                    "A protection mod canceling a deeper BreakEvent prevents that layer and all layers below it");
            // Reset so that no later scenario has its breaks canceled.
            fixture.cancelAtY = Integer.MIN_VALUE;

            for (Block gapBlock : new Block[] {Blocks.AIR, Blocks.WATER}) {
                // Layer 1 is air or water, with dirt under it. Breaking must end at the top stone
                // and leave the gap and the dirt as they were.
                fixture.fill(5, Blocks.STONE, gapBlock, Blocks.DIRT);
                OldBoysSlamTerrain.Result gap = OldBoysSlamTerrain.breakGround(
                        player, fixture.center, 5.0D, true, 2.0D);
                report.check(gap.selectedColumns() > 0
                                && gap.brokenBlocks() == gap.selectedColumns()
                                && fixture.layerIntact(5, 1, gapBlock)
                                && fixture.layerIntact(5, 2, Blocks.DIRT),
                        "The crater stops at an air/fluid gap instead of excavating a separate lower floor: " + gapBlock);
            }

            fixture.fill(5, Blocks.STONE);
            // The player is switched back to survival right after the check, because the following
            // scenarios need ordinary breaking rights.
            player.gameMode.changeGameModeForPlayer(GameType.ADVENTURE);
            report.check(OldBoysSlamTerrain.breakGround(player, fixture.center, 5.0D, true, 2.0D)
                            .brokenBlocks() == 0
                            && fixture.layerIntact(5, 0, Blocks.STONE),
                    "Adventure mode respects the held item's ordinary block-breaking permission");
            player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);

            // Layers 0 to 2 become air with stone from depth 3 down, and a stone roof is laid four
            // blocks above the top. Neither surface may be picked.
            fixture.fill(5, Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.STONE);
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) {
                    fixture.set(fixture.top.offset(x, 4, z), Blocks.STONE.defaultBlockState());
                }
            }
            report.check(OldBoysSlamTerrain.breakGround(player, fixture.center, 5.0D, true, 2.0D)
                            .surfaceColumns() == 0
                            && fixture.layerIntact(5, 3, Blocks.STONE),
                    "Local surface sampling cannot select an overhead roof or a deep separate floor");

            Vec3 unloaded = new Vec3(1_000_008.5D, fixture.center.y, 1_000_008.5D);
            BlockPos unloadedPos = BlockPos.containing(unloaded);
            // The check runs only if that far-off chunk is not already loaded, and it also asserts
            // the chunk is still unloaded after the call.
            if (!level.hasChunkAt(unloadedPos)) {
                report.check(OldBoysSlamTerrain.breakGround(player, unloaded, 5.0D, true, 2.0D)
                                .surfaceColumns() == 0
                                && !level.hasChunkAt(unloadedPos),
                        "A distant impact never loads absent chunks to discover or break ground");
            }
            // A NaN radius, and an impact five blocks above the level's maximum height, must both
            // break nothing.
            report.check(OldBoysSlamTerrain.breakGround(player, fixture.center, Double.NaN, false, 0.5D)
                            .brokenBlocks() == 0
                            && OldBoysSlamTerrain.breakGround(player,
                                    new Vec3(fixture.center.x, level.getMaxY() + 5.0D, fixture.center.z),
                                    5.0D, false, 0.5D).brokenBlocks() == 0,
                    "Invalid radius and outside-build-height impacts cannot mutate terrain");
        }
    }

    /**
     * Owns the fake player, the block patch and the event listeners for one verification run.
     * Every block write goes through `set`, so `close` can undo it.
     */
    private static final class TerrainFixture implements AutoCloseable {
        final ServerLevel level;
        final FakePlayer player;
        final BlockPos top;
        final Vec3 center;
        /**
         * Holds the first state seen at each touched position, in insertion order, for
         * restoration.
         */
        final LinkedHashMap<BlockPos, BlockState> originals = new LinkedHashMap<>();
        final ArrayList<ItemEntity> drops = new ArrayList<>();
        final Consumer<BreakBlockEvent> onBreak;
        final Consumer<BlockDropsEvent> onDrops;
        int breakEvents;
        int canceledBreakEvents;
        /**
         * `Integer.MIN_VALUE` turns off cancellation, since no break event has that Y.
         */
        int cancelAtY = Integer.MIN_VALUE;

        TerrainFixture(ServerLevel level) {
            this.level = level;
            // A random UUID gives every run its own player identity, so the listeners react only
            // to this instance.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-SlamTerrain]"));
            top = new BlockPos(88, level.getMaxY() - 24, 88);
            // The impact point sits centered on the top block and one block up, on its upper face.
            center = new Vec3(top.getX() + 0.5D, top.getY() + 1.0D, top.getZ() + 0.5D);
            player.setPos(center);
            player.setOnGround(true);
            player.setYRot(17.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.OLD_BOYS_WORKSHOP.get()));
            player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
            // Counts only this player's break events. Events at the chosen Y are canceled, with
            // client notification set on the event, and tallied separately.
            onBreak = event -> {
                if (event.getPlayer() == player) {
                    breakEvents++;
                    if (event.getPos().getY() == cancelAtY) {
                        event.setCanceled(true);
                        event.setNotifyClient(true);
                        canceledBreakEvents++;
                    }
                }
            };
            onDrops = event -> {
                // Keeps the item entities from this player's breaks, so `close` can discard them
                // and checks can inspect them.
                if (event.getBreaker() == player) drops.addAll(event.getDrops());
            };
            NeoForge.EVENT_BUS.addListener(BreakBlockEvent.class, onBreak);
            NeoForge.EVENT_BUS.addListener(BlockDropsEvent.class, onDrops);
        }

        /**
         * Writes seven layers downward from `top`, and clears four blocks above each column.
         * Depths past the given layers repeat the last one: `fill(5, STONE, GOLD_BLOCK, DIRT)`
         * gives stone, gold, then dirt for depths 2 to 6.
         */
        void fill(int radius, Block... layers) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = top.offset(x, 0, z);
                    for (int depth = 0; depth < 7; depth++) {
                        set(pos.below(depth), layers[Math.min(depth, layers.length - 1)]
                                .defaultBlockState());
                    }
                    for (int up = 1; up <= 4; up++) set(pos.above(up),
                            Blocks.AIR.defaultBlockState());
                }
            }
        }

        /**
         * Counts the consecutive air blocks downward from `pos`, capped at the seven filled
         * layers.
         */
        int depth(BlockPos pos) {
            int depth = 0;
            while (depth < 7 && level.getBlockState(pos.below(depth)).isAir()) depth++;
            return depth;
        }

        /**
         * Maps each column top to its air depth and skips untouched columns, so two runs can be
         * compared with `equals`.
         */
        Map<BlockPos, Integer> excavations(int extent) {
            LinkedHashMap<BlockPos, Integer> depths = new LinkedHashMap<>();
            for (int x = -extent; x <= extent; x++) {
                for (int z = -extent; z <= extent; z++) {
                    BlockPos pos = top.offset(x, 0, z);
                    int depth = depth(pos);
                    if (depth > 0) depths.put(pos, depth);
                }
            }
            return depths;
        }

        void set(BlockPos pos, BlockState state) {
            // Loads the chunk first, so the recorded original state and the write both hit a
            // loaded chunk.
            level.getChunkAt(pos);
            // `putIfAbsent` keeps the state from before the first fixture write. Repeated fills
            // therefore still restore the real pre-test terrain.
            originals.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, 18);
        }

        boolean layerIntact(int radius, int depth, Block expected) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (!level.getBlockState(top.offset(x, -depth, z)).is(expected)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void close() {
            // Listeners are removed by the same consumer instances passed to `addListener`.
            NeoForge.EVENT_BUS.unregister(onBreak);
            NeoForge.EVENT_BUS.unregister(onDrops);
            drops.forEach(Entity::discard);
            originals.forEach((pos, state) -> level.setBlock(pos, state, 18));
            player.discard();
        }
    }
}
