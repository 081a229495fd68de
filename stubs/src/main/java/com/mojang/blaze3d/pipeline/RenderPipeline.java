// Stand-in for Minecraft's RenderPipeline: a named shader pipeline built by its builder; with nothing drawn here, only the name is kept.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Builder builder) {
        this.location = builder.location.orElseThrow(() -> new IllegalStateException("Pipeline has no location"));
    }

    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** A reusable part of a pipeline; it holds only GPU settings, which are not kept here. */
    public record Snippet() {
    }

    /** Keeps the location; the shaders, samplers, uniforms, defines, vertex format and GPU states are accepted and not kept. */
    public static final class Builder {
        private Optional<Identifier> location = Optional.empty();

        private Builder() {
        }

        public Builder withLocation(String location) {
            return withLocation(Identifier.withDefaultNamespace(location));
        }

        public Builder withLocation(Identifier location) {
            this.location = Optional.of(location);
            return this;
        }

        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withShaderDefine(String flag) {
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            return this;
        }

        public Builder withSampler(String sampler) {
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet();
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
