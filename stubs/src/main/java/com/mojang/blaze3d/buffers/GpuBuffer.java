// Stand-in for Minecraft's GpuBuffer: a buffer's bytes held in direct memory, as the game's mapped buffers are; no GPU is touched.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final ByteBuffer data;

    public GpuBuffer(int usage, long size) {
        this.data = ByteBuffer.allocateDirect(Math.toIntExact(size));
    }

    public long size() {
        return data.capacity();
    }

    public ByteBuffer data() {
        return data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    @Override
    public void close() {
    }
}
