/*
 * A horizontally facing workstation block that, when used on the server, opens a TailoringMenu
 * tied to the block's own level and position. On placement the block stores the opposite of the
 * placer's horizontal direction in FACING. getShape reads a precomputed outline for that facing,
 * so the outline turns with the block. Mobs treat the block as impassable for every pathfinding
 * type.
 */
package dev.carmen.block;

import com.mojang.serialization.MapCodec;

import dev.carmen.inventory.TailoringMenu;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Horizontal workstation block that opens the tailoring menu on use.
 */
public final class TailoringStationBlock extends HorizontalDirectionalBlock {
    /**
     * Built from the properties-only constructor, so the block type can be recreated from its
     * properties alone.
     */
    public static final MapCodec<TailoringStationBlock> CODEC = simpleCodec(TailoringStationBlock::new);

    /**
     * Nine boxes in pixel units (0 to 16 per block) are combined once and rotated into one shape
     * per horizontal direction, so getShape is a map lookup instead of building a shape on every
     * call.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Shapes.or(
            Block.box(0.5, 1.0, 1.0, 15.5, 9.0, 15.5),
            Block.box(0.0, 9.0, 0.5, 16.0, 11.0, 16.0),
            Block.box(12.0, 0.0, 1.0, 15.5, 1.0, 4.0),
            Block.box(0.5, 0.0, 1.0, 4.0, 1.0, 4.0),
            Block.box(12.0, 0.0, 12.5, 15.5, 1.0, 15.5),
            Block.box(0.5, 0.0, 12.5, 4.0, 1.0, 15.5),
            Block.box(2.0, 11.0, 13.0, 14.0, 16.0, 16.0),
            Block.box(4.0, 11.0, 0.5, 12.0, 11.125, 13.0),
            Block.box(4.0, 5.5, 0.0, 12.0, 11.125, 0.5)));

    public TailoringStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Sets a valid FACING value before any placement does; getStateForPlacement replaces it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<TailoringStationBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Only the server opens the menu, and both sides return SUCCESS so the use counts as
        // handled.
        if (!level.isClientSide()) {
            player.openMenu(state.getMenuProvider(level, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // The factory captures level and pos in a ContainerLevelAccess, so each TailoringMenu it
        // creates is bound to this block's location.
        return new SimpleMenuProvider(
                (id, inventory, player) -> new TailoringMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                Component.translatable("block.carmen.nuovo_tailoring_station"));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the block toward the placer: a player looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here, or the setValue calls in the constructor and at
        // placement would be rejected for an unknown property.
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }
}
