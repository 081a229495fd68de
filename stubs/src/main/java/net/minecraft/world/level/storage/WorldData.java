// Stand-in for Minecraft's WorldData: a world's difficulty and whether its settings are experimental.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Lifecycle;
import net.minecraft.world.Difficulty;

public class WorldData {
    private Difficulty difficulty = Difficulty.NORMAL;
    private final Lifecycle worldGenSettingsLifecycle = Lifecycle.stable();

    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public Lifecycle worldGenSettingsLifecycle() { return worldGenSettingsLifecycle; }
}
