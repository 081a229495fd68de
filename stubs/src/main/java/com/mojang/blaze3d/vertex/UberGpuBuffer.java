// Stand-in for Minecraft's UberGpuBuffer: a shared geometry buffer whose staged uploads do nothing here.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;

public class UberGpuBuffer<T> {
    /** Returns whether the buffer had to grow; nothing is staged here, so it never does. */
    public boolean uploadStagedAllocations(GpuDevice device, CommandEncoder encoder) {
        return false;
    }
}
