package dev.carmen.boss;

import dev.carmen.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;

/** Resonance stacks are stored as the amplifier of a server-side status effect. */
public final class ArgaliaStatusEffects {
    public static final class Resonance extends MobEffect {
        public Resonance() {
            super(MobEffectCategory.HARMFUL, 0x398DDD);
        }
    }

    public static int stacks(ServerPlayer player) {
        MobEffectInstance effect = player == null ? null : player.getEffect(ModEffects.RESONANCE);
        // Amplifier 0 is one stack; no effect means zero stacks.
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    /** Returns true when the fifth resonance contact arrives. */
    public static boolean hit(ServerPlayer player) {
        return hit(player, 1);
    }

    /** Adds one or two stacks; returns true once five or more have accumulated. */
    public static boolean hit(ServerPlayer player, int stacks) {
        if (stacks < 1 || stacks > 2) {
            throw new IllegalArgumentException("A resonance contact adds one or two stacks");
        }
        // For example, 4 stacks plus 2 gives 6, so this returns true and leaves the player with
        // none.
        int next = stacks(player) + stacks;
        // Clears first so the re-added effect sets the exact amplifier and a fresh duration
        // instead of merging.
        clear(player);
        if (next >= 5) {
            return true;
        }
        // 140 ticks, amplifier next - 1, not ambient, no particles, icon shown.
        player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 140, next - 1, false, false, true));
        return false;
    }

    public static void clear(ServerPlayer player) {
        player.removeEffect(ModEffects.RESONANCE);
    }

    private ArgaliaStatusEffects() {
    }
}
