// Stand-in for Minecraft's NbtOps: lets codecs write to and read from tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    /**
     * Gives an empty compound here, while Minecraft's NbtOps gives the end tag.
     */
    @Override public Tag empty() { return new CompoundTag(); }
    @Override public Tag createNumeric(Number value) { return new NumericTag(value); }
    @Override public Tag createString(String value) { return new StringTag(value); }
    @Override public Tag createBoolean(boolean value) { return new NumericTag((byte) (value ? 1 : 0)); }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(entry -> tag.put(((StringTag) entry.getFirst()).value(), entry.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag(Number value) ? DataResult.success(value) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag(String value) ? DataResult.success(value) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    /**
     * Only a list streams here; Minecraft's NbtOps also streams byte, int and long array tags.
     */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag tag
                ? DataResult.success(tag.keySet().stream().map(key -> Pair.of(createString(key), tag.get(key))))
                : DataResult.error(() -> "Not a compound: " + input);
    }

    /** Copies a value from one format into another: maps, lists, strings, then numbers, then booleans. */
    public static <A, B> B convert(DynamicOps<A> from, DynamicOps<B> to, A value) {
        DataResult<Stream<Pair<A, A>>> map = from.getMapValues(value);
        if (!map.isError()) {
            return to.createMap(map.getOrThrow().map(entry -> Pair.of(convert(from, to, entry.getFirst()),
                    convert(from, to, entry.getSecond()))));
        }
        DataResult<Stream<A>> list = from.getStream(value);
        if (!list.isError()) return to.createList(list.getOrThrow().map(element -> convert(from, to, element)));
        DataResult<String> string = from.getStringValue(value);
        if (!string.isError()) return to.createString(string.getOrThrow());
        DataResult<Number> number = from.getNumberValue(value);
        if (!number.isError()) return to.createNumeric(number.getOrThrow());
        DataResult<Boolean> bool = from.getBooleanValue(value);
        if (!bool.isError()) return to.createBoolean(bool.getOrThrow());
        return to.empty();
    }
}
