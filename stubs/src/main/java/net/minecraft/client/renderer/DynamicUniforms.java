// Stand-in for Minecraft's DynamicUniforms: writes the per-draw transform block into a fresh in-memory buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicUniforms {
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
            Matrix4fc textureMatrix) {
        // This makes a new buffer on each call, unlike the game, which writes into a shared
        // per-frame uniform buffer.
        GpuBuffer buffer = new GpuBuffer(GpuBuffer.USAGE_UNIFORM, 160);
        ByteBuffer data = buffer.data().order(ByteOrder.nativeOrder());
        modelView.get(0, data);
        colorModulator.get(64, data);
        modelOffset.get(80, data);
        textureMatrix.get(96, data);
        return buffer.slice();
    }
}
