/*
 * Reports whether the player holds the LONG_SHENG_JIU_ZI item, delegating to
 * SoulboundItems.hasItem, which also counts carried and pending-return stacks.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;

/** 持有《长生九子》即可，不需要佩带。 */
public final class XiaoEquipment {
    public static final String SKILL = "carmen:liu_association";
    private XiaoEquipment() {}

    public static boolean hasItem(ServerPlayer player) {
        return SoulboundItems.hasItem(player, ModItems.LONG_SHENG_JIU_ZI.get());
    }
}
