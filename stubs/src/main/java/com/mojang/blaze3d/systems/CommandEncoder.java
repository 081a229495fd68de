// Stand-in for Minecraft's CommandEncoder: copies written bytes into the held buffer and opens passes.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

/**
 * Clear values are ignored; writes go straight into the buffer's in-memory bytes.
 */
public class CommandEncoder {
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        ByteBuffer target = slice.buffer().data().duplicate();
        target.position(Math.toIntExact(slice.offset()));
        target.put(data.duplicate());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }
}
