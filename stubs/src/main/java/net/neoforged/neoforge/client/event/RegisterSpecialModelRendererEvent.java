// Stand-in for NeoForge's client mod-bus event that registers special item model renderer kinds (their codecs) by id.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterSpecialModelRendererEvent extends Event {
    private final Map<Identifier, MapCodec<?>> renderers;

    public RegisterSpecialModelRendererEvent(Map<Identifier, MapCodec<?>> renderers) {
        this.renderers = renderers;
    }

    public void register(Identifier id, MapCodec<?> codec) {
        if (renderers.putIfAbsent(id, codec) != null)
            throw new IllegalStateException("Duplicate special model renderer " + id);
    }
}
