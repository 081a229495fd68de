// Stand-in for Minecraft's RenderSetup: a pipeline with its named textures and lightmap/overlay/sorting flags; with nothing drawn here, none of it is kept.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    private RenderSetup() {
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder();
    }

    public static final class RenderSetupBuilder {
        private RenderSetupBuilder() {
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup();
        }
    }
}
