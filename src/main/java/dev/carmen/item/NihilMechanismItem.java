/*
 * Provides one of the four mechanism tools used inside a Nihil boss battle. The item stores its
 * Kind. On use, it finds the player's running NihilBattle through BossChallengeManager, and that
 * battle decides the effect and the result.
 */
package dev.carmen.item;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.NihilBattle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class NihilMechanismItem extends Item {
	/**
	 * This is set once at construction and passed to the battle on every use, so the battle can
	 * tell the four mechanisms apart.
	 */
	private final Kind kind;

	public enum Kind {
		HAPPINESS_FIST,
		BENEVOLENCE_RAY,
		JUSTICE_SWORD,
		COURAGE_HEART
	}

	public NihilMechanismItem(Properties properties, Kind kind) {
		super(properties);
		this.kind = kind;
	}

	public Kind kind() {
		return kind;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!player.isAlive() || player.isSpectator()) return InteractionResult.FAIL;
		// The client cannot see battles, so it reports success and leaves the decision to the
		// server.
		if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
		NihilBattle battle = BossChallengeManager.nihilBattle(serverPlayer.getUUID());
		// With no active battle for this player the use fails; otherwise the battle alone decides
		// whether the item is spent and what it does.
		return battle == null ? InteractionResult.FAIL : battle.useMechanismItem(serverPlayer, hand, kind);
	}
}
