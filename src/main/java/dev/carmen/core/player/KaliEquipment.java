/*
 * Reports whether a player holds the mimicry item, leaving the search to SoulboundItems.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;

public final class KaliEquipment {
    public static final String SKILL = "carmen:kali";

    private KaliEquipment() {
    }

    public static boolean hasItem(ServerPlayer player) {
        return SoulboundItems.hasItem(player, ModItems.MIMICRY.get());
    }
}
