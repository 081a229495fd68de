package dev.carmen.combat;

import dev.carmen.registry.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;

/// Tells whether a [MobEffectInstance] is one of this mod's debuffs supported against bosses.
public final class BossDebuffSupport {
    private BossDebuffSupport() {}
    /**
     * Exactly four effects qualify; every other effect returns false.
     */
    public static boolean isSupported(MobEffectInstance effect) {
        return effect.is(ModEffects.HUNTING_TARGET) || effect.is(ModEffects.CORROSION)
                || effect.is(ModEffects.BURNING) || effect.is(ModEffects.BLEEDING);
    }
}
