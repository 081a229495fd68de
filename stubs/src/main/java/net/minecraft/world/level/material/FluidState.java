// Stand-in for Minecraft's FluidState: the fluid in a block cell (a source block, or none).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == null;
    }

    public boolean isSource() {
        return fluid != null;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid != null && fluid.is(tag);
    }
}
