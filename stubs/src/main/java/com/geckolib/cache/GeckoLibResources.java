// Stand-in for GeckoLib's GeckoLibResources: the baked animation files of the loaded resources, by file id.
package com.geckolib.cache;

import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public final class GeckoLibResources {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FOLDER = "geckolib/animations/";
    private static final String SUFFIX = ".animation.json";
    /**
     * Only animations are held here; GeckoLib's own resource cache also bakes and serves geo
     * models, which this stub never loads.
     */
    private static volatile BakedAnimationCache baked = new BakedAnimationCache(Map.of());

    private GeckoLibResources() {
    }

    public static BakedAnimationCache getBakedAnimations() {
        return baked;
    }

    /**
     * GeckoLib's own client reload: bakes every <namespace>:geckolib/animations/<path>.animation.json
     * under the id <namespace>:<path>. A file that fails to bake is logged and left out.
     */
    public static void reload(ResourceManager manager) {
        Map<Identifier, BakedAnimations> files = new HashMap<>();
        MathParser parser = MathParser.createWithDeduplication();
        manager.listResources(FOLDER.substring(0, FOLDER.length() - 1), id -> id.getPath().endsWith(SUFFIX)).forEach((id, resource) -> {
            Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(),
                    id.getPath().substring(FOLDER.length(), id.getPath().length() - SUFFIX.length()));
            try (BufferedReader reader = resource.openAsReader()) {
                files.put(file, new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(file,
                        JsonParser.parseReader(reader).getAsJsonObject(), parser));
            } catch (Exception e) {
                LOGGER.error("Cannot load animation file {}", id, e);
            }
        });
        baked = new BakedAnimationCache(Map.copyOf(files));
    }

    public record BakedAnimationCache(Map<Identifier, BakedAnimations> cache) {
    }
}
