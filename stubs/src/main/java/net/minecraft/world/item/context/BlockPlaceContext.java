// Stand-in for Minecraft's BlockPlaceContext: a use that places a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    /** The clicked block when it can be replaced, else the one against the clicked face. */
    @Override
    public BlockPos getClickedPos() {
        BlockPos clicked = getHitResult().getBlockPos();
        return getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(getHitResult().getDirection());
    }
}
