// Stand-in for Minecraft's RenderPipeline: the held description of a shader pipeline, built by its builder.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Builder settings = new Builder();

    private RenderPipeline(Builder builder) {
        this.location = builder.location.orElseThrow(() -> new IllegalStateException("Pipeline has no location"));
        settings.apply(new Snippet(builder));
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.apply(snippet);
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** A reusable part of a pipeline: what it sets is copied into each builder that starts from it. */
    public record Snippet(Builder values) {
    }

    public static final class Builder {
        private Optional<Identifier> location = Optional.empty();
        private Optional<Identifier> vertexShader = Optional.empty();
        private Optional<Identifier> fragmentShader = Optional.empty();
        private final Map<String, Object> defines = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode = VertexFormat.Mode.QUADS;
        private boolean cull = true;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;

        private Builder() {
        }

        private void apply(Snippet snippet) {
            Builder other = snippet.values();
            if (other.location.isPresent()) location = other.location;
            if (other.vertexShader.isPresent()) vertexShader = other.vertexShader;
            if (other.fragmentShader.isPresent()) fragmentShader = other.fragmentShader;
            defines.putAll(other.defines);
            samplers.addAll(other.samplers);
            uniforms.putAll(other.uniforms);
            if (other.vertexFormat != null) {
                vertexFormat = other.vertexFormat;
                vertexFormatMode = other.vertexFormatMode;
            }
            cull = other.cull;
            if (other.colorTargetState != null) colorTargetState = other.colorTargetState;
            if (other.depthStencilState != null) depthStencilState = other.depthStencilState;
        }

        public Builder withLocation(String location) {
            return withLocation(Identifier.withDefaultNamespace(location));
        }

        public Builder withLocation(Identifier location) {
            this.location = Optional.of(location);
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = Optional.of(shader);
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = Optional.of(shader);
            return this;
        }

        public Builder withShaderDefine(String flag) {
            defines.put(flag, Boolean.TRUE);
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            defines.put(name, value);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, value);
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(this);
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
