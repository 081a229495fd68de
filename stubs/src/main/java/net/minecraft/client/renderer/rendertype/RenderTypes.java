// Stand-in for Minecraft's RenderTypes: the entity render types the mod draws with, one per texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    /**
     * Both glints sample the item glint texture here; Minecraft's armor glint samples the armor
     * glint texture.
     */
    private static final RenderType ARMOR_ENTITY_GLINT = glint("armor_entity_glint");
    private static final RenderType ENTITY_GLINT = glint("entity_glint");

    private RenderTypes() {
    }

    private static RenderType glint(String name) {
        return RenderType.create(name, RenderSetup.builder(RenderPipelines.GLINT)
                .withTexture("Sampler0", Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png"))
                .createRenderSetup());
    }

    private static RenderType entity(String name, RenderPipeline pipeline, Identifier texture, boolean sort) {
        return CACHE.computeIfAbsent(name + "/" + texture, key -> {
            RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline).withTexture("Sampler0", texture)
                    .useLightmap().useOverlay();
            if (sort) setup.sortOnUpload();
            return RenderType.create(name, setup.createRenderSetup());
        });
    }

    public static RenderType entityCutout(Identifier texture) {
        return entity("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture, false);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return entity("entity_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT_NO_CULL, texture, false);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return entity("entity_cutout_cull", RenderPipelines.ENTITY_CUTOUT, texture, false);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return entity("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture, true);
    }

    public static RenderType armorEntityGlint() {
        return ARMOR_ENTITY_GLINT;
    }

    public static RenderType entityGlint() {
        return ENTITY_GLINT;
    }
}
