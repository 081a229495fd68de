// Stand-in for Minecraft's TagValueInput: reads named values back from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, CompoundTag input) {
        this.reporter = reporter;
        this.input = input;
    }

    /**
     * The registries are ignored and codecs read with plain NbtOps, unlike Minecraft, which reads
     * through registry-aware ops built from them.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    private Optional<Number> number(String key) {
        return input.get(key) instanceof NumericTag(Number value) ? Optional.of(value) : Optional.empty();
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return number(key).map(n -> n.byteValue() != 0).orElse(fallback); }
    @Override public int getIntOr(String key, int fallback) { return number(key).map(Number::intValue).orElse(fallback); }
    @Override public long getLongOr(String key, long fallback) { return number(key).map(Number::longValue).orElse(fallback); }
    @Override public float getFloatOr(String key, float fallback) { return number(key).map(Number::floatValue).orElse(fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return number(key).map(Number::doubleValue).orElse(fallback); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }

    /** The decoded value; a value that fails to decode is reported and read as missing. */
    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, tag);
        result.error().ifPresent(error -> reporter.report("Failed to read " + key + ": " + error.message()));
        return result.result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.get(key) instanceof CompoundTag child ? Optional.of(new TagValueInput(reporter, child)) : Optional.empty();
    }
}
