/*
 * Declares one readiness query keyed by a section's block position.
 */
package dev.carmen.client;

import net.minecraft.core.BlockPos;

public interface FieryInvitationTerrain {
	boolean carmen$terrainReady(BlockPos section);
}
