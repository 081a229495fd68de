// Stand-in for Minecraft's RenderSetup: a pipeline with its named textures and lightmap/overlay/sorting flags.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    public final RenderPipeline pipeline;
    public final Map<String, Identifier> textures;
    public final boolean useLightmap;
    public final boolean useOverlay;
    public final boolean sortOnUpload;

    private RenderSetup(RenderSetupBuilder builder) {
        this.pipeline = builder.pipeline;
        this.textures = Map.copyOf(builder.textures);
        this.useLightmap = builder.useLightmap;
        this.useOverlay = builder.useOverlay;
        this.sortOnUpload = builder.sortOnUpload;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean sortOnUpload;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            useOverlay = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
