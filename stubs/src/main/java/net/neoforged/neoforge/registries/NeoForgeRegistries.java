// Stand-in for NeoForge's own registries: the attachment type registry, listed with the built-in ones.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>(
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types")), Lifecycle.stable());

    static {
        Registry.register(BuiltInRegistries.REGISTRY, ATTACHMENT_TYPES.key().identifier(), ATTACHMENT_TYPES);
    }

    private NeoForgeRegistries() {
    }
}
