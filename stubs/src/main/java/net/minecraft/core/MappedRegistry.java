// Stand-in for Minecraft's MappedRegistry: a Registry kept in insertion-ordered maps.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        // The lifecycle argument is dropped; Minecraft keeps it as the registry's lifecycle.
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (frozen) throw new IllegalStateException("Registry is already frozen: " + key);
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public synchronized Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> keys = new LinkedHashSet<>();
        byId.values().forEach(holder -> keys.add(holder.key()));
        return keys;
    }

    @Override
    public synchronized int size() {
        return byId.size();
    }

    @Override
    public Registry<T> freeze() {
        frozen = true;
        return this;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).toList().iterator();
    }
}
