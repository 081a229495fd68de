// Stand-in for Minecraft's StructureStart: a placed structure, or the invalid start for none.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(false);
    private final boolean valid;

    private StructureStart(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
