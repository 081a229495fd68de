// Stand-in for Minecraft's DeltaTracker: the partial tick of the current frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

    /** The client's frame timing: frames here fall on whole ticks, so the partial tick is zero. */
    final class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
            return 0.0F;
        }
    }
}
