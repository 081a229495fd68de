// Stand-in for Minecraft's DataSlot: one int a menu keeps in step between server and client.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override public int get() { return value; }
            @Override public void set(int value) { this.value = value; }
        };
    }

    public abstract int get();

    public abstract void set(int value);

    /** True when the value moved since the last check. */
    public boolean checkAndClearUpdateFlag() {
        int current = get();
        boolean changed = current != prevValue;
        prevValue = current;
        return changed;
    }
}
