// Stand-in for Minecraft's RegistryAccess: the registries of a server or level, looked up by key.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biomes;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    /**
     * The registry under the key: a built-in one, else this access's own data registry, made on
     * first use (the damage types, enchantments and biomes start with the vanilla ones).
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (builtIn != null) return (Registry<T>) builtIn;
        return (Registry<T>) registries.computeIfAbsent(key, k -> {
            MappedRegistry<T> registry = new MappedRegistry<>((ResourceKey<? extends Registry<T>>) key, Lifecycle.stable());
            if ((Object) key == Registries.DAMAGE_TYPE) {
                DamageTypes.bootstrap((type, value) -> registry.register((ResourceKey<T>) (Object) type, (T) value));
                DamageTypes.bootstrapTags((type, tag) -> registry.get(type.identifier())
                        .ifPresent(holder -> holder.addTag((net.minecraft.tags.TagKey<T>) (Object) tag)));
            }
            if ((Object) key == Registries.BIOME) Biomes.bootstrap((biome, value) -> registry.register((ResourceKey<T>) (Object) biome, (T) value));
            if ((Object) key == Registries.ENCHANTMENT) Enchantments.bootstrap((type, value) -> registry.register((ResourceKey<T>) (Object) type, (T) value));
            return registry;
        });
    }
}
