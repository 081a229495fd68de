// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, item use and block breaking on the server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;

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

    /** Uses the item unless it is cooling down; a result that transforms the held item puts the new one in hand. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        InteractionResult result = stack.use(level, player, hand);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null
                && success.heldItemTransformedTo() != stack) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
        return result;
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
