// Stand-in for Sodium's AbstractBlockRenderContext: the block being rendered and where it is read from.
package net.caffeinemc.mods.sodium.client.render.model;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBlockRenderContext {
    protected LevelSlice slice;
    protected BlockAndTintGetter level;
    protected BlockState state;
    protected BlockPos pos;

    protected AbstractBlockRenderContext() {
    }
}
