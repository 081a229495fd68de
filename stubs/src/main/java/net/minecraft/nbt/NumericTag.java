// Stand-in for Minecraft's numeric tags: a saved number (booleans are saved as 0 or 1).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    /** Equal when the numbers are, whatever class holds them (a parsed number equals the int it was written from). */
    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag(Number other) && other.doubleValue() == value.doubleValue()
                && other.longValue() == value.longValue();
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value.doubleValue());
    }
}
