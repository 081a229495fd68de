/*
 * Bundles a player, their progress and a mutable map from effect id to requested amplifier.
 */
package dev.carmen.core.ability;

import dev.carmen.core.player.CallOfCarmenPlayerData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public record AbilityContext(ServerPlayer player, CallOfCarmenPlayerData progress, Map<Identifier, Integer> mobEffects) {

    public AbilityContext(ServerPlayer player, CallOfCarmenPlayerData progress) {
        this(player, progress, new HashMap<>());
    }

    public void mobEffect(Identifier id, int amplifier) {
        // Duplicate requests keep the highest amplifier, e.g. 0 then 2 leaves 2.
        mobEffects.merge(id, amplifier, Math::max);
    }
}
