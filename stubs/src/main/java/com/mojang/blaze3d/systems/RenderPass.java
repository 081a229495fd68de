// Stand-in for Minecraft's RenderPass: holds the bound pipeline and counts draws; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final String label;
    private RenderPipeline pipeline;
    private final Map<String, Object> bindings = new HashMap<>();
    private int draws;

    public RenderPass(String label) {
        this.label = label;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        bindings.put(name, buffer);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        bindings.put(name, slice);
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        bindings.put(name, texture);
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        bindings.put("vertex" + slot, buffer);
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        bindings.put("index", buffer);
    }

    public void draw(int firstVertex, int vertexCount) {
        draws++;
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        draws++;
    }

    public String label() {
        return label;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public int draws() {
        return draws;
    }

    @Override
    public void close() {
    }
}
