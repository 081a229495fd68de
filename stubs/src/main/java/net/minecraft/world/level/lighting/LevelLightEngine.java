// Stand-in for Minecraft's LevelLightEngine: light is worked out when asked for here, so nothing is ever queued.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void updateSectionStatus(BlockPos pos, boolean onlyAir) {
    }

    public void checkBlock(BlockPos pos) {
    }

    public boolean hasLightWork() {
        return false;
    }
}
