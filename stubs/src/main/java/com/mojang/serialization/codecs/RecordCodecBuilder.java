// Stand-in for DataFixerUpper's RecordCodecBuilder: builds record codecs from named fields and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of the record O (its map codec and its getter), or, after apply, the whole record. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** Decodes the fields in order (the first error wins), then builds O; encodes every field through its getter. */
    @SuppressWarnings("unchecked")
    private static <O> RecordCodecBuilder<O, O> record(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> value = fields.get(i).codec.decode(ops, input);
                    // Returns the first failing field's error alone, unlike DataFixerUpper, which
                    // decodes every field and joins the messages of all that fail.
                    if (value.isError()) return (DataResult<O>) value;
                    values[i] = value.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> output) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> result = encodeField(field, input, ops, output);
                    if (result.isError()) return result;
                }
                return DataResult.success(output);
            }
        });
    }

    private static <O, F, T> DataResult<Map<String, T>> encodeField(RecordCodecBuilder<O, F> field, O input, DynamicOps<T> ops, Map<String, T> output) {
        return field.codec.encode(field.getter.apply(input), ops, output);
    }

    public interface Function3<A, B, C, R> { R apply(A a, B b, C c); }

    public interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    public interface Function6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }

    public interface Function7<A, B, C, D, E, F, G, R> { R apply(A a, B b, C c, D d, E e, F f, G g); }

    public interface Function11<A, B, C, D, E, F, G, H, I, J, K, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k); }

    /**
     * Only group sizes 2, 3, 5, 6, 7 and 11 exist here, while DataFixerUpper's Instance offers
     * group for every field count from 1 through 16.
     */
    @SuppressWarnings("unchecked")
    public static final class Instance<O> {
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new P2<>(List.of(a, b));
        }

        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(List.of(a, b, c));
        }

        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new P5<>(List.of(a, b, c, d, e));
        }

        public <A, B, C, D, E, F> P6<O, A, B, C, D, E, F> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f) {
            return new P6<>(List.of(a, b, c, d, e, f));
        }

        public <A, B, C, D, E, F, G> P7<O, A, B, C, D, E, F, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g) {
            return new P7<>(List.of(a, b, c, d, e, f, g));
        }

        public <A, B, C, D, E, F, G, H, I, J, K> P11<O, A, B, C, D, E, F, G, H, I, J, K> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g,
                RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k) {
            return new P11<>(List.of(a, b, c, d, e, f, g, h, i, j, k));
        }
    }

    @SuppressWarnings("unchecked")
    public record P2<O, A, B>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<A, B, O> f) {
            return record(fields, v -> f.apply((A) v[0], (B) v[1]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P3<O, A, B, C>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<A, B, C, O> f) {
            return record(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P5<O, A, B, C, D, E>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<A, B, C, D, E, O> f) {
            return record(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P6<O, A, B, C, D, E, F>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<A, B, C, D, E, F, O> f) {
            return record(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P7<O, A, B, C, D, E, F, G>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function7<A, B, C, D, E, F, G, O> f) {
            return record(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P11<O, A, B, C, D, E, F, G, H, I, J, K>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function11<A, B, C, D, E, F, G, H, I, J, K, O> f) {
            return record(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6],
                    (H) v[7], (I) v[8], (J) v[9], (K) v[10]));
        }
    }
}
