// Stand-in for DataFixerUpper's MapCodec: encodes a value as named fields of a map (a JSON object, a compound...).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds this codec's fields to output and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> output) {
                return self.encode(from.apply(input), ops, output);
            }
        };
    }

    /** The whole value as one map in the format. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(fields -> ops.createMap(fields.entrySet().stream()
                        .map(entry -> Pair.of(ops.createString(entry.getKey()), entry.getValue()))));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<String, T> fields = new LinkedHashMap<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                        // A key that is not a string fails the whole map here, while
                        // DataFixerUpper's MapCodec looks fields up by encoded key and does not
                        // reject other keys.
                        DataResult<String> key = ops.getStringValue(entry.getFirst());
                        if (key.isError()) return DataResult.error(() -> "Map key is not a string: " + entry.getFirst());
                        fields.put(key.getOrThrow(), entry.getSecond());
                    }
                    return self.decode(ops, fields);
                });
            }
        };
    }

    /**
     * One named field. A required field must be present; otherwise a missing field decodes as the
     * default (null without one), and a value equal to the default (or null) is left out.
     */
    static <A> MapCodec<A> field(String name, Codec<A> codec, Optional<A> defaultValue, boolean required) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return required ? DataResult.error(() -> "No key " + name + " in " + input.keySet())
                        : DataResult.success(defaultValue.orElse(null));
                DataResult<A> result = codec.parse(ops, value);
                return result.isError() ? DataResult.error(() -> name + ": " + result.error().orElseThrow().message()) : result;
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                if (!required && (input == null || defaultValue.isPresent() && Objects.equals(defaultValue.get(), input)))
                    return DataResult.success(output);
                return codec.encodeStart(ops, input).map(value -> {
                    output.put(name, value);
                    return output;
                });
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }
}
