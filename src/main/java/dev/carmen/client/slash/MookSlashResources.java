/*
 * Loads the slash profile from JSON during a client resource reload. prepare parses it with Gson
 * and throws if the file is missing or the named texture is absent; apply publishes the result and
 * calls MookSlashEffects.clear so stored effects and the cached material are rebuilt.
 */
package dev.carmen.client.slash;

import com.google.gson.Gson;

import dev.carmen.core.vfx.MookSlashProfile;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

final class MookSlashResources extends SimplePreparableReloadListener<MookSlashProfile> {
    /**
     * Null until the first successful reload; both receive overloads drop packets while it is
     * null.
     */
    static MookSlashProfile current;

    static void register(AddClientReloadListenersEvent event) {
        event.addListener(Identifier.parse("carmen:mook_close_slash"), new MookSlashResources());
    }

    @Override
    protected MookSlashProfile prepare(ResourceManager manager, ProfilerFiller profiler) {
        Identifier location = Identifier.parse("carmen:roland/mook_close_slash.json");
        try (BufferedReader reader = manager.getResourceOrThrow(location).openAsReader()) {
            MookSlashProfile profile = new Gson().fromJson(reader, MookSlashProfile.class);
            // A null result means the JSON was empty; either case rejects the reload.
            if (profile == null || manager.getResource(Identifier.parse(profile.texture())).isEmpty()) {
                throw new IllegalArgumentException("Missing Mook closing slash texture");
            }
            return profile;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load " + location, exception);
        }
    }

    @Override
    protected void apply(MookSlashProfile profile, ResourceManager manager, ProfilerFiller profiler) {
        current = profile;
        MookSlashEffects.clear();
    }
}
