// Stand-in for Minecraft's TagValueOutput: saves named values into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter reporter, CompoundTag output) {
        this.reporter = reporter;
        this.output = output;
    }

    /**
     * The registries are ignored and codecs write with plain NbtOps, unlike Minecraft, which
     * writes through registry-aware ops built from them.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    @Override public void putBoolean(String key, boolean value) { output.put(key, new NumericTag((byte) (value ? 1 : 0))); }
    @Override public void putInt(String key, int value) { output.put(key, new NumericTag(value)); }
    @Override public void putLong(String key, long value) { output.put(key, new NumericTag(value)); }
    @Override public void putFloat(String key, float value) { output.put(key, new NumericTag(value)); }
    @Override public void putDouble(String key, double value) { output.put(key, new NumericTag(value)); }
    @Override public void putString(String key, String value) { output.put(key, new StringTag(value)); }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> result = codec.encodeStart(NbtOps.INSTANCE, value);
        result.error().ifPresentOrElse(error -> reporter.report("Failed to store " + key + ": " + error.message()),
                () -> output.put(key, result.getOrThrow()));
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(reporter, child);
    }

    public CompoundTag buildResult() {
        return output;
    }
}
