// Stand-in for Minecraft's BlockStateProperties: the shared block state properties the mod sets.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing",
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", List.of(SlabType.values()));

    private BlockStateProperties() {
    }
}
