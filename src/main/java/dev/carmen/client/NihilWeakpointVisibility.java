/*
 * Keeps only the triangles of a draw whose three corners and centroid can all be seen from the
 * eye, so only the exposed part of a mesh survives. Each local point is turned by the yaw and
 * placed at the owner's interpolated position. It is then ray-tested against blocks and against
 * nearby entities, and the result is cached per point. The returned draw keeps every other field
 * unchanged.
 */
package dev.carmen.client;

import dev.carmen.boss.NihilActorEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class NihilWeakpointVisibility {
  static NihilRenderResources.Draw filter(NihilRenderResources.Draw draw, NihilActorEntity owner, float partial, float yaw, Vec3 eye) {
    Vec3 origin = owner.getPosition(partial);
    Level level = owner.level();
    Entity camera = Minecraft.getInstance().getCameraEntity();
    // Occluders are gathered once, from a box spanning the eye to 1.3 above the origin and grown
    // by 1. The owner, the camera entity, and invisible, spectator or non-pickable entities are
    // left out.
    List<Entity> occluders = level.getEntities(owner, new AABB(eye, origin.add(0, 1.3, 0)).inflate(1),
        entity -> entity != camera && !entity.isInvisible() && !entity.isSpectator() && entity.isPickable());
    HashMap<Vec3, Boolean> seen = new HashMap<>();
    // The cache is keyed on the local vertex, so a vertex shared by adjacent triangles costs one
    // set of ray casts per call.
    Predicate<Vec3> visible = point -> seen.computeIfAbsent(point, value -> {
      Vec3 world = origin.add(value.yRot((float) -Math.toRadians(yaw)));
      if (level.clip(new ClipContext(eye, world, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, owner)).getType() != HitResult.Type.MISS) return false;
      for (Entity occluder : occluders) if (occluder.getBoundingBox().clip(eye, world).isPresent()) return false;
      return true;
    });
    ArrayList<float[]> surviving = new ArrayList<>();
    for (float[] source : draw.vertices()) {
      float[] kept = new float[source.length];
      int used = 0;
      // Each triangle spans 24 floats: three vertices of 8 floats, position first.
      for (int offset = 0; offset < source.length; offset += 24) {
        Vec3 a = new Vec3(source[offset], source[offset + 1], source[offset + 2]);
        Vec3 b = new Vec3(source[offset + 8], source[offset + 9], source[offset + 10]);
        Vec3 c = new Vec3(source[offset + 16], source[offset + 17], source[offset + 18]);
        Vec3 centroid = a.add(b).add(c).scale(1.0 / 3.0);
        // A triangle is dropped if any corner or its centroid is hidden, so partly covered faces
        // vanish whole.
        if (!visible.test(a) || !visible.test(b) || !visible.test(c) || !visible.test(centroid)) continue;
        System.arraycopy(source, offset, kept, used, 24);
        used += 24;
      }
      // Each input array yields one output array trimmed to the kept floats. An array with no
      // visible triangle becomes empty rather than removed, so the list keeps its length.
      surviving.add(Arrays.copyOf(kept, used));
    }
    return new NihilRenderResources.Draw(draw.appearance(), draw.pose(), surviving, draw.alpha(), draw.swordId(), draw.meshAlpha());
  }

  private NihilWeakpointVisibility() {}
}
