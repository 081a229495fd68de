/*
 * Status effects for pianist note hits: each hit steps distorted voice up until it becomes
 * confusion, and helpers clear both effects and mirror movement input.
 */
package dev.carmen.boss;

import dev.carmen.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Input;

public final class PianistStatusEffects {
  /**
   * In ticks, which is 5 seconds at 20 ticks per second; every hit refreshes to this.
   */
  public static final int DURATION = 100;

  public static final class Harmful extends MobEffect {
    public Harmful(int color) {
      super(MobEffectCategory.HARMFUL, color);
    }
  }

  /**
   * Hits do nothing while the player is confused. Otherwise no effect becomes voice at amplifier
   * 0, amplifier 0 becomes 1, and amplifier 1 becomes confusion at 0.
   */
  public static void noteHit(ServerPlayer player) {
    if (player.hasEffect(ModEffects.CONFUSION)) {
      return;
    }
    MobEffectInstance previous = player.getEffect(ModEffects.DISTORTED_VOICE);
    int next = previous == null ? 0 : previous.getAmplifier() + 1;
    // Removing the old voice effect first means the new instance replaces it outright, including
    // its remaining time.
    player.removeEffect(ModEffects.DISTORTED_VOICE);
    player.addEffect(
        new MobEffectInstance(
            next >= 2 ? ModEffects.CONFUSION : ModEffects.DISTORTED_VOICE,
            DURATION,
            next >= 2 ? 0 : next,
            false,
            false,
            true));
  }

  public static void clear(ServerPlayer player) {
    player.removeEffect(ModEffects.DISTORTED_VOICE);
    player.removeEffect(ModEffects.CONFUSION);
  }

  /**
   * Swaps forward with backward and left with right, and keeps jump, shift and sprint.
   */
  public static Input reverse(Input input) {
    return new Input(
        input.backward(),
        input.forward(),
        input.right(),
        input.left(),
        input.jump(),
        input.shift(),
        input.sprint());
  }

  private PianistStatusEffects() {}
}
