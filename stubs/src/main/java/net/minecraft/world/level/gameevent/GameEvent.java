// Stand-in for Minecraft's GameEvent: a vibration-causing event (eating, stepping...).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * EAT uses radius 16, as Minecraft does.
 */
public record GameEvent(int notificationRadius) {
    public static final Holder.Reference<GameEvent> EAT = new Holder.Reference<>(
            ResourceKey.create(Registries.GAME_EVENT, Identifier.withDefaultNamespace("eat")), new GameEvent(16));
}
