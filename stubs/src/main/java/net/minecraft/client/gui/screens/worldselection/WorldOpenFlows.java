// Stand-in for Minecraft's WorldOpenFlows: opening or creating a singleplayer world; no world can be opened here, so each request is recorded and refused.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final List<String> requests = new ArrayList<>();

    /** Runs the cancel action, since there are no saves to open. */
    public void openWorld(String levelId, Runnable onCancel) {
        requests.add("open " + levelId);
        onCancel.run();
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        requests.add("create " + levelId);
    }

    public List<String> requests() {
        return requests;
    }
}
