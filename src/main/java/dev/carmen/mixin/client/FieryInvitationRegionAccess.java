/*
 * Exposes the private client level of a render section region through a generated accessor.
 */
package dev.carmen.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSectionRegion.class)
public interface FieryInvitationRegionAccess {
    @Accessor("level")
    ClientLevel carmen$level();
}
