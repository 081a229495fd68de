// Stand-in for Minecraft's WorldOpenFlows: opening or creating a singleplayer world; no world can be opened here, so each request is refused.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** Runs the cancel action, since there are no saves to open. */
    public void openWorld(String levelId, Runnable onCancel) {
        onCancel.run();
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
    }
}
