// Stand-in for Sodium's LocalSectionIndex: a section's offset inside its 8x4x8 region, packed into one byte.
package net.caffeinemc.mods.sodium.client.render.chunk;

public final class LocalSectionIndex {
    private LocalSectionIndex() {
    }

    public static int unpackX(int index) {
        return index >> 5 & 7;
    }

    public static int unpackY(int index) {
        return index >> 3 & 3;
    }

    public static int unpackZ(int index) {
        return index & 7;
    }
}
