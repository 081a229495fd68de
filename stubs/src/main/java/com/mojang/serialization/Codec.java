// Stand-in for DataFixerUpper's Codec: encodes values to and decodes them from any DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = numeric(DynamicOps::createInt, Number::intValue);
    Codec<Long> LONG = numeric(DynamicOps::createLong, Number::longValue);
    Codec<Float> FLOAT = numeric(DynamicOps::createFloat, Number::floatValue);
    Codec<Double> DOUBLE = numeric(DynamicOps::createDouble, Number::doubleValue);

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                List<Pair<T, T>> entries = new ArrayList<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<T> key = keyCodec.encodeStart(ops, entry.getKey());
                    if (key.isError()) return key;
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    if (value.isError()) return value;
                    entries.add(Pair.of(key.getOrThrow(), value.getOrThrow()));
                }
                return DataResult.success(ops.createMap(entries.stream()));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> map = new LinkedHashMap<>();
                    // Stops at the first bad entry, keeps no partial map and returns a mutable
                    // map, unlike DataFixerUpper, which goes on past bad entries, keeps the good
                    // ones as a partial result and returns an immutable map.
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = valueCodec.parse(ops, entry.getSecond());
                        if (key.isError()) return DataResult.error(() -> key.error().orElseThrow().message());
                        if (value.isError()) return DataResult.error(() -> "Entry " + map.size() + ": " + value.error().orElseThrow().message());
                        map.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(map);
                });
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(value -> to.apply(value).map(Function.<S>identity()));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(value -> DataResult.success(to.apply(value)), from);
    }

    /** Checks the value both ways: before encoding and after decoding. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return check.apply(input).flatMap(value -> self.encodeStart(ops, value));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(check);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> values = new ArrayList<>();
                for (A element : input) {
                    DataResult<T> value = self.encodeStart(ops, element);
                    if (value.isError()) return value;
                    values.add(value.getOrThrow());
                }
                return DataResult.success(ops.createList(values.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> list = new ArrayList<>();
                    // Stops at the first bad element with no partial list, unlike DataFixerUpper,
                    // which decodes the rest and keeps the good elements as a partial result.
                    for (T element : (Iterable<T>) stream::iterator) {
                        DataResult<A> value = self.parse(ops, element);
                        if (value.isError()) return DataResult.error(() -> "Element " + list.size() + ": " + value.error().orElseThrow().message());
                        list.add(value.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(list));
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, Optional.empty(), true);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, Optional.empty(), false).xmap(Optional::ofNullable, value -> value.orElse(null));
    }

    /** A missing field decodes as the default; a value equal to the default is left out when encoding. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, Optional.of(defaultValue), false);
    }

    private static <A> Codec<A> primitive(Encode<A> encode, Decode<A> decode) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success(encode.apply(ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decode.apply(ops, input);
            }
        };
    }

    private static <A> Codec<A> numeric(Encode<A> encode, Function<Number, A> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success(encode.apply(ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        };
    }

    /** How a primitive codec writes its value (a method of DynamicOps). */
    interface Encode<A> {
        <T> T apply(DynamicOps<T> ops, A value);
    }

    /** How a primitive codec reads its value (a method of DynamicOps). */
    interface Decode<A> {
        <T> DataResult<A> apply(DynamicOps<T> ops, T input);
    }
}
