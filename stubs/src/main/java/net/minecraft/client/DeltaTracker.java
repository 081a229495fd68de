// Stand-in for Minecraft's DeltaTracker: the partial tick of the current frame, held and read back.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

    /** The held frame timing: the host sets the partial tick and the ticks passed since the last frame. */
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks;

        public void set(float partialTick, float deltaTicks) {
            this.partialTick = partialTick;
            this.deltaTicks = deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
            return partialTick;
        }
    }
}
