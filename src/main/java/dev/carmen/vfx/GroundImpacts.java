package dev.carmen.vfx;

import dev.carmen.network.GroundImpactNetwork;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GroundImpacts {
    /**
     * Finds the surface at the attack point's horizontal position near its Y
     * and emits an impact there, unless a collider blocks the straight path
     * from the approach point to that surface.
     */
    public static void emit(ServerLevel level, Identifier profile, Vec3 nominal, Vec3 approach, float yaw, double radius) {
        // Searches from 0.55 above to 0.75 below the nominal Y.
        GroundSurface.Surface surface = GroundSurface.find(level, nominal.x, nominal.z, nominal.y, 0.55, 0.75);
        if (surface == null) return;
        // Ends 0.06 above the surface so the clip does not count the surface block itself as
        // blocking.
        Vec3 end = surface.position().add(0.0, 0.06, 0.0);
        // Any fluid also counts as blocking.
        HitResult blocked = level.clip(new ClipContext(approach, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, CollisionContext.empty()));
        if (blocked.getType() != HitResult.Type.MISS) return;
        emitContact(level, profile, surface.position(), yaw, radius);
    }

    /** Emits an impact at an already chosen upward contact surface. */
    public static void emitContact(ServerLevel level, Identifier profile, Vec3 contact, float yaw, double radius) {
        // The random seed and game time travel with the burst, so every receiving player gets
        // identical values.
        GroundImpactNetwork.Burst event = new GroundImpactNetwork.Burst(profile,
                level.dimension().identifier(), contact, yaw, radius,
                level.getRandom().nextLong(), level.getGameTime());
        // The null player means no one near the contact is excluded. It reaches players within 48
        // blocks.
        PacketDistributor.sendToPlayersNear(level, null, contact.x, contact.y, contact.z, 48.0, event,
                new CustomPacketPayload[0]);
    }

    private GroundImpacts() {
    }
}
