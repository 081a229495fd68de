// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, item use and block breaking on the server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** Switches mode and the abilities that come with it; false when already in it. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        var abilities = player.getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        if (!abilities.mayfly) abilities.flying = false;
        return true;
    }

    /**
     * Uses the item unless it is cooling down or the RightClickItem event is cancelled (its cancellation result, a pass);
     * a result that transforms the held item puts the new one in hand.
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack)
                || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand)).isCanceled()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = stack.use(level, player, hand);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null
                && success.heldItemTransformedTo() != stack) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
        return result;
    }

    /** A right click on a block, unless the player is a spectator: {@link #performUseItemOn}. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        return gameModeForPlayer == GameType.SPECTATOR ? InteractionResult.PASS : performUseItemOn(player, level, stack, hand, hit);
    }

    /**
     * A right click on a block, on either side: the RightClickBlock event may cancel it; then the block's own use (with the main hand,
     * unless sneaking with an item in either hand), then the held item's use on the block (a block item places its block).
     */
    public static InteractionResult performUseItemOn(Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit)).isCanceled()) {
            return InteractionResult.PASS;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (hand == InteractionHand.MAIN_HAND && !(player.isShiftKeyDown() && holding)) {
            InteractionResult result = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(level, player, hand, stack, hit));
    }

    /** A block-break action from the client; here only its start: LeftClickBlock may cancel it, and a creative player breaks the block at once. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face) {
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK
                && !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face)).isCanceled()
                && gameModeForPlayer == GameType.CREATIVE) destroyBlock(pos);
    }

    /** Breaks the block as this player, unless the break event is cancelled or the mode forbids it. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.blockActionRestricted(level, pos, gameModeForPlayer)
                || CommonHooks.fireBlockBreak(level, gameModeForPlayer, player, pos, state).isCanceled()) {
            return false;
        }
        return level.destroyBlock(pos, gameModeForPlayer != GameType.CREATIVE, player);
    }
}
