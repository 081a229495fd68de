// Stand-in for Minecraft's ColorTargetState: how a pipeline blends into its color target.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blend) {
}
