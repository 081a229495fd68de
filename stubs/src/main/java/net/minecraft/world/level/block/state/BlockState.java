// Stand-in for Minecraft's BlockState: a block with chosen property values, asking its block for behaviour.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Answers mostly from its block's properties; StateDefinition caches states by their values, so
 * equal values give the same object.
 */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }
    public boolean isAir() { return block.properties.air; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " of " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " of " + block);
        // Only the property is checked, so any value gives a new state; Minecraft throws for a
        // value the property does not allow.
        Map<Property<?>, Comparable<?>> changed = new java.util.LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.state(changed);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public FluidState getFluidState() {
        return new FluidState(block.properties.fluid);
    }

    public int getLightEmission() { return block.properties.lightEmission.applyAsInt(this); }
    public float getFriction(BlockGetter level, BlockPos pos, Entity entity) { return block.properties.friction; }

    /** Blocks with collision that are not liquids. */
    public boolean isSolid() { return block.properties.hasCollision && block.properties.fluid == null; }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        // Needs one box to span the whole cube; Minecraft tests the joined shape, so boxes that
        // fill it only together pass there, not here.
        return getCollisionShape(level, pos).toAabbs().stream().anyMatch(box -> box.minX <= 0 && box.minY <= 0 && box.minZ <= 0
                && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1);
    }

    /** Whether one collision box covers the whole face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return getCollisionShape(level, pos).toAabbs().stream().anyMatch(box -> switch (face.getAxis()) {
            case X -> box.minY <= 0 && box.maxY >= 1 && box.minZ <= 0 && box.maxZ >= 1 && (face == Direction.EAST ? box.maxX >= 1 : box.minX <= 0);
            case Y -> box.minX <= 0 && box.maxX >= 1 && box.minZ <= 0 && box.maxZ >= 1 && (face == Direction.UP ? box.maxY >= 1 : box.minY <= 0);
            case Z -> box.minX <= 0 && box.maxX >= 1 && box.minY <= 0 && box.maxY >= 1 && (face == Direction.SOUTH ? box.maxZ >= 1 : box.minZ <= 0);
        });
    }

    /** A player breaks the block: it becomes air. */
    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, ItemStack tool, boolean willHarvest,
            FluidState fluid) {
        // Always places air, ignoring the fluid argument, where NeoForge's default puts back the
        // fluid's block.
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties.destroyTime; }
    public boolean requiresCorrectToolForDrops() { return block.properties.requiresCorrectToolForDrops; }
    public boolean shouldSpawnTerrainParticles() { return block.properties.spawnTerrainParticles; }
    public boolean canSurvive(BlockGetter level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    /** Whether the entity may break this block: only blocks with a breaking time can be. */
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
        return getDestroySpeed(level, pos) >= 0.0F;
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** Air and liquids give way to a block placed into them. */
    public boolean canBeReplaced() { return isAir() || block.properties.fluid != null; }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return block.getMenuProvider(this, level, pos);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
