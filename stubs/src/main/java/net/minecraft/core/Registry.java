// Stand-in for Minecraft's Registry: ids mapped to values, filled at run time.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Set<ResourceKey<T>> registryKeySet();

    int size();

    Registry<T> freeze();

    /**
     * This looks the value up by identifier alone, so a key naming another registry still finds a
     * value registered under the same identifier. In Minecraft, MappedRegistry looks up the whole
     * key, so such a key finds nothing.
     */
    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default T getValue(Identifier id) {
        return get(id).map(Holder::value).orElse(null);
    }

    default T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    default T getValueOrThrow(ResourceKey<T> key) {
        return getOrThrow(key).value();
    }

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    default boolean containsKey(Identifier id) {
        return get(id).isPresent();
    }

    default Holder<T> wrapAsHolder(T value) {
        Optional<ResourceKey<T>> key = getResourceKey(value);
        return key.<Holder<T>>map(this::getOrThrow).orElseGet(() -> Holder.direct(value));
    }

    default Stream<Holder.Reference<T>> listElements() {
        return registryKeySet().stream().map(this::getOrThrow);
    }

    default Stream<T> stream() {
        return registryKeySet().stream().map(this::getValueOrThrow);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}
