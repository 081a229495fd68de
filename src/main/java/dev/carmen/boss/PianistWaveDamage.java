/*
 * Deals pianist-wave damage to a player and, only when the hit lands, steps up the note-hit status
 * effects.
 */
package dev.carmen.boss;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class PianistWaveDamage {
  /**
   * getOrThrow in hit throws unless this key exists in the damage type registry.
   */
  public static final ResourceKey<DamageType> TYPE =
      ResourceKey.create(
          Registries.DAMAGE_TYPE, Identifier.parse("carmen:pianist_wave"));

  public static boolean hit(ServerPlayer player, float amount) {
    DamageSource source =
        new DamageSource(
            player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TYPE));
    // hurtServer returns false when the hit is refused, and then the effects are left alone.
    boolean hit = player.hurtServer(player.level(), source, amount);
    if (hit) {
      PianistStatusEffects.noteHit(player);
    }
    return hit;
  }

  private PianistWaveDamage() {}
}
