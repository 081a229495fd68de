// Stand-in for Minecraft's WorldOpenFlows: opening or creating a singleplayer save in the client's saves folder, then loading it.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Loads the save of that name; runs the cancel action when there is no such save. */
    public void openWorld(String levelId, Runnable onCancel) {
        if (Files.isDirectory(save(levelId))) minecraft.doWorldLoad(levelId);
        else onCancel.run();
    }

    /** Makes the save's folder, then loads it; the settings, options and dimensions are not stored here. */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        try {
            Files.createDirectories(save(levelId));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft.doWorldLoad(levelId);
    }

    private Path save(String levelId) {
        return minecraft.gameDirectory.toPath().resolve("saves").resolve(levelId);
    }
}
