package dev.carmen.core.ability;

import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.PlayerDataManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ReverseScale {
    public static final String SKILL = "carmen:reverse_scale";
    public static final int BURNING_STACKS = 4;
    /** Automatic consumption waits until Burning has at least this many stacks. */
    public static final int MINIMUM_DETONATION_STACKS = 20;
    public static final float DETONATION_DAMAGE_PER_STACK = 3.0f;

    private ReverseScale() {
    }

    /**
     * Requires the Xiao transformation, plus either the Reverse Scale skill or
     * an active Fiery Invitation.
     */
    public static boolean active(ServerPlayer player) {
        Definitions.Skill skill = CatalogLoader.current().skills().get(SKILL);
        // The skill must exist and be enabled even when Fiery Invitation supplies it.
        return skill != null && !skill.disabled()
                && XiaoEgoTransformation.active(player) && XiaoEgoTransformation.eligible(player)
                && (PlayerDataManager.get(player).hasSkill(SKILL)
                || FieryInvitationEgo.active(player));
    }

    // Advances the Xiao gauge before checking whether the skill is active.
    public static boolean automaticReady(ServerPlayer player) {
        XiaoEgoGauge.tick(player, player.level().getGameTime());
        return active(player);
    }

    /**
     * Consumes half of the attacker's Burning stacks, rounded up, once at
     * least {@link #MINIMUM_DETONATION_STACKS} are present.
     */
    public static boolean consumeAutomatic(
            LivingEntity attacker,
            ServerPlayer player) {
        if (!automaticReady(player)) {
            return false;
        }
        // Stacks are read from the attacker, not from the player.
        int stacks = FerventEmotions.burningStacks(attacker);
        // Rounded-up half: 21 stacks consume 11, 20 consume 10. Below 20 nothing is taken and
        // false is returned.
        return stacks >= MINIMUM_DETONATION_STACKS
                && FerventEmotions.consumeBurning(attacker, (stacks + 1) / 2);
    }
}
