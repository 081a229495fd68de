/*
 * Keeps the boss arena dimensions read-only for normal play while letting this class's own
 * maintenance methods rewrite chosen blocks. Event listeners cancel entity placement and block
 * breaking in those levels and empty explosion block lists, and protectsWrite refuses any other
 * write unless a per-thread permit names that exact level, position and state. Each update or
 * clear method first checks that it runs in its own arena on the server thread. It then walks a
 * region column by column, sets the permit around each single setBlock and drops it in finally.
 * The Pianist ruins, Argalia shelves and book bridge rewrites record finished slots or centers per
 * level, so each runs once while that level object lives.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.ArgaliaArenaLayout;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryInvitationArenaLayout;
import dev.carmen.core.boss.PianistArenaLayout;
import dev.carmen.core.boss.PianistBattleTimeline;
import dev.carmen.core.boss.SweeperArenaLayout;
import dev.carmen.registry.ModWorldgen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class BossArenaProtection {
    /**
     * Slots whose Pianist ruins have been fully rewritten, per level; weak keys let an unloaded
     * level's entry be collected, so a new level object starts with an empty set.
     */
    private static final Map<ServerLevel, Set<Integer>> UPDATED_RUINS = new WeakHashMap<>();
    /**
     * Argalia slots already rewritten by updateArgaliaShelves, keyed per level in the same way.
     */
    private static final Map<ServerLevel, Set<Integer>> UPDATED_LIBRARIES = new WeakHashMap<>();
    /**
     * Fiery Invitation centers whose book bridge is done. A center is added only after a complete
     * pass, so a pass that returned early or threw is tried again.
     */
    private static final Map<ServerLevel, Set<BossArenaLayout.Center>> UPDATED_BOOK_BRIDGES = new WeakHashMap<>();
    /**
     * One-shot write permit: the level (compared by identity), the immutable position and the only
     * state that may be written there.
     */
    private record TemplateRemoval(ServerLevel level, BlockPos pos, BlockState allowedState) { }
    /**
     * Held per thread and at most one at a time; each maintenance write sets it just before
     * setBlock and removes it in finally.
     */
    private static final ThreadLocal<TemplateRemoval> TEMPLATE_REMOVAL = new ThreadLocal<>();

    /**
     * Decides by dimension key alone which levels the event listeners and protectsWrite guard.
     */
    public static boolean protectedLevel(Level level) {
        return BossChallengeKind.isArena(level.dimension()) || level.dimension().equals(ModWorldgen.FIERY_INVITATION_ARENA);
    }

    /**
     * Returns true when a write must be refused: any write in a protected level, except turning
     * fire into air or a write that matches the current permit in level, position and state.
     * Outside protected levels it always returns false.
     */
    public static boolean protectsWrite(Level level, BlockPos pos, BlockState state) {
        if (!protectedLevel(level)) return false;
        // Removing fire is always allowed.
        if (state.isAir() && level.getBlockState(pos).is(Blocks.FIRE)) return false;
        // With no permit, or with one for another level, position or state, the write stays
        // blocked; for example, a permit for a barrier at a position does not allow air there.
        TemplateRemoval allowed = TEMPLATE_REMOVAL.get();
        return allowed == null || allowed.level() != level || !allowed.pos().equals(pos) || !state.equals(allowed.allowedState());
    }

    /**
     * Puts barriers in the two layers at and just below FLOOR_Y across the Sweeper layout's box
     * around center. It keeps no record, so every call rescans the box and skips blocks that
     * already match. The center must be a multiple of SLOT_SPACING on both axes, or the method
     * throws.
     */
    public static void updateSweeperDeck(ServerLevel arena, BossArenaLayout.Center center) {
        if (!arena.dimension().equals(ModWorldgen.SWEEPER_ARENA)
                || !(arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator) || !generator.isSweeper()
                || !arena.getServer().isSameThread()
                || center.x() % BossArenaLayout.SLOT_SPACING != 0
                || center.z() % BossArenaLayout.SLOT_SPACING != 0) {
            throw new IllegalStateException("Sweeper deck maintenance requires its arena and slot on the server thread");
        }
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int dx = SweeperArenaLayout.MIN_X; dx <= SweeperArenaLayout.MAX_X; dx++) {
            for (int dz = SweeperArenaLayout.MIN_Z; dz <= SweeperArenaLayout.MAX_Z; dz++) {
                // The arithmetic shift rounds toward negative infinity, so block x = -1 maps to
                // chunk -1 and x = 16 to chunk 1.
                LevelChunk chunk = arena.getChunk((center.x() + dx) >> 4, (center.z() + dz) >> 4);
                for (int y = -1; y <= 0; y++) {
                    position.set(center.x() + dx, BossArenaChunkGenerator.FLOOR_Y + y, center.z() + dz);
                    // Reading straight from the chunk lets blocks that are already barriers skip
                    // the write and its permit.
                    if (chunk.getBlockState(position).equals(barrier)) continue;
                    // The permit covers only this position and the barrier state, so protectsWrite
                    // lets exactly this write through.
                    TEMPLATE_REMOVAL.set(new TemplateRemoval(arena, position.immutable(), barrier));
                    try {
                        // setBlock also returns false when nothing changed, so a failure is only
                        // reported if the block still isn't the target afterward.
                        // UPDATE_SUPPRESS_DROPS keeps the replaced block from dropping items, and
                        // UPDATE_KNOWN_SHAPE skips neighbor shape updates.
                        if (!arena.setBlock(position, barrier,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)
                                && !arena.getBlockState(position).equals(barrier)) {
                            throw new IllegalStateException("Could not update Sweeper deck at " + position);
                        }
                    } finally {
                        // Runs even when setBlock throws, so the permit never carries over to a
                        // later write on this thread.
                        TEMPLATE_REMOVAL.remove();
                    }
                }
            }
        }
    }

    /**
     * Rewrites the book bridge template around center to the layout's materials, column by column
     * and layer by layer. While the scene manager reports the spot busy or in scene P2, it returns
     * without marking the center, so a later call does the work.
     */
    public static void updateFieryInvitationBridge(ServerLevel arena, BossArenaLayout.Center center) {
        if (!arena.dimension().equals(ModWorldgen.FIERY_INVITATION_ARENA)
                || !(arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator) || !generator.isFieryInvitation()
                || !arena.getServer().isSameThread()
                || center.x() % BossArenaLayout.SLOT_SPACING != 0
                || center.z() % BossArenaLayout.SLOT_SPACING != 0) {
            throw new IllegalStateException("Book bridge maintenance requires its arena and slot on the server thread");
        }
        if (FieryInvitationSceneManager.busyAt(arena, center)
                || FieryInvitationSceneManager.sceneAt(arena, center)
                == FieryInvitationSceneManager.Scene.P2) return;
        // Checked per center, so once a pass has finished, later calls from the per-tick listener
        // return here at once.
        Set<BossArenaLayout.Center> updated = UPDATED_BOOK_BRIDGES.computeIfAbsent(arena, ignored -> new HashSet<>());
        if (updated.contains(center)) return;
        // Indexed by Material ordinal: values() comes in ordinal order, so materials[m.ordinal()]
        // is m's block state.
        BlockState[] materials = Arrays.stream(FieryInvitationArenaLayout.Material.values())
                .map(BossArenaChunkGenerator::block).toArray(BlockState[]::new);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // dx runs over a half-open range, from -H to H-1 for an OUTER_HALF_SIZE of H, while dz
        // includes both enclosure ends. Every column in that range must have a layout column, or
        // orElseThrow stops the pass before the center is marked.
        for (int dx = -FieryInvitationArenaLayout.OUTER_HALF_SIZE; dx < FieryInvitationArenaLayout.OUTER_HALF_SIZE; dx++) {
            for (int dz = FieryInvitationArenaLayout.ENCLOSURE_MIN_Z; dz <= FieryInvitationArenaLayout.ENCLOSURE_MAX_Z; dz++) {
                FieryInvitationArenaLayout.Column column =
                        FieryInvitationArenaLayout.columnAt(dx, dz).orElseThrow();
                LevelChunk chunk = arena.getChunk((center.x() + dx) >> 4, (center.z() + dz) >> 4);
                // Top layer of the lower part of the template for this column: the bridge heaps
                // top on the bridge deck, the lower heaps top everywhere else.
                int bridge = FieryInvitationArenaLayout.isBridgeDeck(dx, dz) ? FieryInvitationArenaLayout.BRIDGE_HEAPS_TOP : FieryInvitationArenaLayout.LOWER_HEAPS_TOP;
                // Columns outside dx -104..103 or dz -80..79 count as the walls and are rewritten
                // over their full height, with no skip.
                boolean boundary = dx < -104
                        || dx >= 104
                        || dz < -80
                        || dz > 79;
                for (int surfaceY = FieryInvitationArenaLayout.FOUNDATION_BOTTOM; surfaceY <= FieryInvitationArenaLayout.MAX_HEIGHT; surfaceY++) {
                    // Inside the walls, jump over the open space up to layer 90.
                    if (!boundary && surfaceY > bridge && surfaceY < FieryInvitationArenaLayout.UPPER_HEAPS_BOTTOM) {
                        surfaceY = 89;
                        continue;
                    }
                    BlockState state = materials[column.materialAt(surfaceY).ordinal()];
                    position.set(center.x() + dx, BossArenaChunkGenerator.FLOOR_Y + surfaceY, center.z() + dz);
                    if (chunk.getBlockState(position).equals(state)) continue;
                    TEMPLATE_REMOVAL.set(new TemplateRemoval(arena, position.immutable(), state));
                    try {
                        if (!arena.setBlock(position, state,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)
                                && !arena.getBlockState(position).equals(state)) {
                            throw new IllegalStateException("Could not update book bridge at " + position);
                        }
                    } finally {
                        TEMPLATE_REMOVAL.remove();
                    }
                }
            }
        }
        // Reached only after every block in the region matched or was written.
        updated.add(center);
    }

    /**
     * Rewrites the Argalia library template in the 108 by 86 column box around the slot center (dx
     * -54..53, dz -43..42), once per slot per level. Columns with no layout column become air at
     * every layer.
     */
    public static void updateArgaliaShelves(ServerLevel arena, int slot) {
        if (!arena.dimension().equals(ModWorldgen.ARGALIA_ARENA)
                || !(arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator) || !generator.isArgalia()
                || !arena.getServer().isSameThread()) {
            throw new IllegalStateException("Library maintenance requires its arena on the server thread");
        }
        Set<Integer> updated = UPDATED_LIBRARIES.computeIfAbsent(arena, ignored -> new HashSet<>());
        if (updated.contains(slot)) return;
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
        BlockState[] materials = Arrays.stream(ArgaliaArenaLayout.Material.values())
                .map(BossArenaChunkGenerator::block).toArray(BlockState[]::new);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int dx = -54; dx < 54; dx++) {
            for (int dz = -43; dz < 43; dz++) {
                ArgaliaArenaLayout.Column column = ArgaliaArenaLayout.columnAt(dx, dz).orElse(null);
                LevelChunk chunk = arena.getChunk((center.x() + dx) >> 4, (center.z() + dz) >> 4);
                for (int surfaceY = ArgaliaArenaLayout.FOUNDATION_BOTTOM; surfaceY <= ArgaliaArenaLayout.MAX_HEIGHT; surfaceY++) {
                    // The 0.5 offsets measure from block centers, so edgeHeap covers dz 12..14 and
                    // -15..-13 and dx -48..47 at layers 1 to 4; for example, dz = 14 gives 14.5,
                    // inside, and dz = 15 gives 15.5, outside.
                    boolean edgeHeap = Math.abs(dz + 0.5) >= 12.0 && Math.abs(dz + 0.5) < 15.0
                            && Math.abs(dx + 0.5) < 48.0
                            && surfaceY >= 1 && surfaceY <= 4;
                    // Leaves the central band dx -35..34 untouched at layer 20 and below, apart
                    // from the edge heaps; dx = 34 gives 34.5 < 35 and is left alone, while dx =
                    // 35 is rewritten.
                    if (Math.abs(dx + 0.5) < 35.0 && surfaceY <= 20 && !edgeHeap) {
                        continue;
                    }
                    BlockState state = materials[column == null
                            ? ArgaliaArenaLayout.Material.AIR.ordinal()
                            : column.materialAt(surfaceY).ordinal()];
                    position.set(center.x() + dx, BossArenaChunkGenerator.FLOOR_Y + surfaceY, center.z() + dz);
                    if (chunk.getBlockState(position).equals(state)) continue;
                    TEMPLATE_REMOVAL.set(new TemplateRemoval(arena, position.immutable(), state));
                    try {
                        if (!arena.setBlock(position, state,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)
                                && !arena.getBlockState(position).equals(state)) {
                            throw new IllegalStateException("Could not update library shelf at " + position);
                        }
                    } finally {
                        TEMPLATE_REMOVAL.remove();
                    }
                }
            }
        }
        updated.add(slot);
    }

    /**
     * Rewrites the Pianist ruins over the outer square minus the central gap square, from 7 layers
     * below FLOOR_Y up to each column's surface or layer 58, whichever is higher. Runs once per
     * slot per level, and every column in range must have a layout column.
     */
    static void updatePianistRuins(ServerLevel arena, int slot) {
        if (!arena.dimension().equals(ModWorldgen.PIANIST_ARENA)
                || !(arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator) || !generator.isPianist()
                || !arena.getServer().isSameThread()) {
            throw new IllegalStateException("Pianist template maintenance requires its arena on the server thread");
        }
        Set<Integer> updated = UPDATED_RUINS.computeIfAbsent(arena, ignored -> new HashSet<>());
        if (updated.contains(slot)) return;
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
        BlockState[] materials = Arrays.stream(PianistArenaLayout.Material.values())
                .map(BossArenaChunkGenerator::block).toArray(BlockState[]::new);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int half = PianistArenaLayout.OUTER_HALF_SIZE;
        int gapHalf = PianistArenaLayout.GAP_OUTER_HALF_SIZE;
        for (int dx = -half; dx < half; dx++) {
            for (int dz = -half; dz < half; dz++) {
                // Skips the central square [-gapHalf, gapHalf) on both axes, so those columns keep
                // whatever they already hold.
                if (dx >= -gapHalf && dx < gapHalf
                        && dz >= -gapHalf && dz < gapHalf) continue;
                PianistArenaLayout.Column column = PianistArenaLayout.columnAt(dx, dz).orElseThrow();
                // Raising the top to at least 58 means low columns are also rewritten up to that
                // layer, with whatever materialAt gives above their surface.
                int top = Math.max(58, column.surfaceY());
                LevelChunk chunk = arena.getChunk((center.x() + dx) >> 4, (center.z() + dz) >> 4);
                for (int surfaceY = -7; surfaceY <= top; surfaceY++) {
                    position.set(center.x() + dx, BossArenaChunkGenerator.FLOOR_Y + surfaceY, center.z() + dz);
                    BlockState state = materials[column.materialAt(surfaceY).ordinal()];
                    if (chunk.getBlockState(position).equals(state)) continue;
                    TEMPLATE_REMOVAL.set(new TemplateRemoval(arena, position.immutable(), state));
                    try {
                        if (!arena.setBlock(position, state,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)
                                && !arena.getBlockState(position).equals(state)) {
                            throw new IllegalStateException("Could not update Pianist ruin block at " + position);
                        }
                    } finally {
                        TEMPLATE_REMOVAL.remove();
                    }
                }
            }
        }
        updated.add(slot);
    }

    /**
     * Sets to air every non-air block at absolute y 57 to 64, not offset from FLOOR_Y, in the
     * gap-square columns that isPlazaGap selects. It keeps no record, so each call rescans, and
     * repeated calls write nothing once the space is empty.
     */
    static void clearPianistPlazaGap(ServerLevel arena, int slot) {
        if (!arena.dimension().equals(ModWorldgen.PIANIST_ARENA)
                || !(arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator) || !generator.isPianist()
                || !arena.getServer().isSameThread()) {
            throw new IllegalStateException("Pianist template maintenance requires its arena on the server thread");
        }
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
        int half = PianistArenaLayout.GAP_OUTER_HALF_SIZE;
        for (int dx = -half; dx < half; dx++) {
            for (int dz = -half; dz < half; dz++) {
                if (!PianistArenaLayout.isPlazaGap(dx, dz)) continue;
                for (int y = 57; y <= 64; y++) {
                    BlockPos clearPos = new BlockPos(center.x() + dx, y, center.z() + dz);
                    if (arena.getBlockState(clearPos).isAir()) continue;
                    TEMPLATE_REMOVAL.set(new TemplateRemoval(
                            arena, clearPos, Blocks.AIR.defaultBlockState()));
                    try {
                        if (!arena.setBlock(clearPos, Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)
                                && !arena.getBlockState(clearPos).isAir()) {
                            throw new IllegalStateException("Could not clear obsolete Pianist plaza block at "
                                    + clearPos);
                        }
                    } finally {
                        TEMPLATE_REMOVAL.remove();
                    }
                }
            }
        }
    }

    /**
     * Paints the 48 by 48 floor layer at FLOOR_Y (dx and dz -24..23) in four quadrants, each in
     * white or black concrete as layout.color gives for it. Blocks that already have the right
     * color are skipped.
     */
    static void colorPianistFloor(ServerLevel arena, int slot,
            PianistBattleTimeline.Layout layout) {
        if (!arena.dimension().equals(ModWorldgen.PIANIST_ARENA)
                || !(arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator)
                || !generator.isPianist() || !arena.getServer().isSameThread()) {
            throw new IllegalStateException("Pianist floor updates require its arena on the server thread");
        }
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
        for (int dx = -24; dx < 24; dx++) {
            for (int dz = -24; dz < 24; dz++) {
                // Bit 0 is set for dx >= 0 and bit 1 for dz >= 0; for example, dx = -3, dz = 5
                // gives 0 | 2 = 2, and dx = 0, dz = 0 gives 3.
                int quadrant = (dx >= 0 ? 1 : 0) | (dz >= 0 ? 2 : 0);
                // Any color other than WHITE paints black concrete.
                BlockState floor = (layout.color(quadrant)
                        == PianistBattleTimeline.Color.WHITE
                        ? Blocks.WHITE_CONCRETE
                        : Blocks.BLACK_CONCRETE).defaultBlockState();
                BlockPos pos = new BlockPos(center.x() + dx,
                        BossArenaChunkGenerator.FLOOR_Y, center.z() + dz);
                if (arena.getBlockState(pos).equals(floor)) continue;
                TEMPLATE_REMOVAL.set(new TemplateRemoval(arena, pos, floor));
                try {
                    if (!arena.setBlock(pos, floor,
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)
                            && !arena.getBlockState(pos).equals(floor)) {
                        throw new IllegalStateException("Could not recolor Pianist floor at " + pos);
                    }
                } finally {
                    TEMPLATE_REMOVAL.remove();
                }
            }
        }
    }

    public static void register(IEventBus gameBus) {
        // Runs on every post-tick of each server player in the Fiery Invitation arena. Once the
        // nearest center has been rewritten, the UPDATED_BOOK_BRIDGES check makes each call return
        // early.
        gameBus.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            if (!player.level().dimension().equals(ModWorldgen.FIERY_INVITATION_ARENA)) return;
            // Repeats the generator check that updateFieryInvitationBridge would otherwise throw
            // on.
            if (player.level().getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator
                    && generator.isFieryInvitation()) {
                updateFieryInvitationBridge(player.level(), BossArenaLayout.nearestCenter(
                        player.blockPosition().getX(), player.blockPosition().getZ()));
            }
        });
        gameBus.addListener((BlockEvent.EntityPlaceEvent event) -> {
            // The instanceof check is needed because the event hands over a LevelAccessor, while
            // protectedLevel takes a Level.
            if (event.getLevel() instanceof Level level && protectedLevel(level)) {
                event.setCanceled(true);
                // Asks for the client to be notified, so the cancelled block does not stay visible
                // to the player who placed it.
                event.setNotifyClient(true);
            }
        });
        gameBus.addListener((BreakBlockEvent event) -> {
            if (event.getLevel() instanceof Level level && protectedLevel(level)) event.setCanceled(true);
        });
        gameBus.addListener((ExplosionEvent.Detonate event) -> {
            // Emptying the affected list keeps the explosion itself but destroys no blocks.
            if (protectedLevel(event.getLevel())) event.getAffectedBlocks().clear();
        });
    }

    private BossArenaProtection() { }
}
