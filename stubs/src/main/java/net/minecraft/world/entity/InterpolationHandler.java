// Stand-in for Minecraft's InterpolationHandler: where the client is moving an entity toward (the stand-in moves at once).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;

    public InterpolationHandler(Entity entity) { this.entity = entity; }

    public Vec3 position() { return entity.position(); }
    public float yRot() { return entity.getYRot(); }
    public void cancel() {}
}
