// Stand-in for Minecraft's block-breaking render state: a block being broken and how far along.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;

public record BlockBreakingRenderState(BlockPos blockPos, int progress) {
}
