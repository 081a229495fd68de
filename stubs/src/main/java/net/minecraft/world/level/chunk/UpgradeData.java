// Stand-in for Minecraft's UpgradeData: upgrades owed to an old chunk (none here).
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
