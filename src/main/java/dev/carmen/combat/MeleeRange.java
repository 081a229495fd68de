/*
 * Describes a melee hit zone: a horizontal disc of radius radius around a centre pushed
 * forwardOffset ahead of the attacker, spanning below under it and above over it, and either cut
 * to a forward wedge of arcDegrees or left as a full ring. bounds gives a coarse query box, and
 * contains does the exact box test, falling back to clip when the quick wedge check fails.
 */
package dev.carmen.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record MeleeRange(double radius, double below, double above, double forwardOffset, double arcDegrees) {
	public MeleeRange(double radius, double below, double above, double forwardOffset, boolean fullCircle) {
		this(radius, below, above, forwardOffset, fullCircle ? 360.0D : 180.0D);
	}

	public MeleeRange {
		// Arcs above 180 degrees are rejected unless they are exactly 360, so a wedge is never
		// reflex; the two half-plane test in contains relies on that. below may be 0, but above
		// must be positive.
		if (!Double.isFinite(radius) || radius <= 0.0D || !Double.isFinite(below) || below < 0.0D
				|| !Double.isFinite(above) || above <= 0.0D || !Double.isFinite(forwardOffset)
				|| !Double.isFinite(arcDegrees) || arcDegrees <= 0.0D || arcDegrees > 180.0D && arcDegrees != 360.0D) {
			throw new IllegalArgumentException("Invalid melee range");
		}
	}

	public boolean fullCircle() {
		return arcDegrees == 360.0D;
	}

	public SweepVolume aimed(LivingEntity player) {
		return SweepVolume.at(this, player.getEyePosition(), player.getYRot(), player.getXRot());
	}

	/**
	 * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0); pitch is not used, so the vector is
	 * always horizontal and unit length.
	 */
	public static Vec3 forward(float yaw) {
		return new Vec3(
				-Math.sin(Math.toRadians(yaw)),
				0.0D,
				Math.cos(Math.toRadians(yaw))
		);
	}

	public Vec3 center(Vec3 position, Vec3 forward) {
		return position.add(forward.scale(forwardOffset));
	}

	public AABB bounds(Vec3 center) {
		return new AABB(
				center.x - radius,
				center.y - below,
				center.z - radius,
				center.x + radius,
				center.y + above,
				center.z + radius
		);
	}

	public boolean contains(AABB box, Vec3 center, Vec3 forward) {
		// x and z are the horizontal offset from the centre to the nearest point of the box; both
		// are 0 when the centre lies inside the box.
		double x = Math.clamp(center.x, box.minX, box.maxX) - center.x;
		double z = Math.clamp(center.z, box.minZ, box.maxZ) - center.z;
		if (x * x + z * z > radius * radius || box.maxY < center.y - below || box.minY > center.y + above) {
			return false;
		}
		if (fullCircle()) {
			return true;
		}
		double sine = Math.sin(Math.toRadians(arcDegrees / 2.0D));
		// At exactly 180 degrees the cosine is forced to 0 because the floating-point cosine of 90
		// degrees is not exactly zero; both normals then equal forward, and the wedge becomes the
		// exact front half-plane.
		double cosine = arcDegrees == 180.0D ? 0.0D : Math.cos(Math.toRadians(arcDegrees / 2.0D));
		double leftX = sine * forward.x - cosine * forward.z;
		double leftZ = sine * forward.z + cosine * forward.x;
		double rightX = sine * forward.x + cosine * forward.z;
		double rightZ = sine * forward.z - cosine * forward.x;
		// Each normal bounds one edge of the wedge, and a point is inside when it lies on the
		// non-negative side of both. If the nearest point already qualifies, the box overlaps the
		// zone; otherwise the footprint is cut to the wedge below.
		if (leftX * x + leftZ * z >= 0.0D && rightX * x + rightZ * z >= 0.0D) {
			return true;
		}
		List<Vec3> polygon = List.of(
				new Vec3(box.minX - center.x, 0.0D, box.minZ - center.z),
				new Vec3(box.maxX - center.x, 0.0D, box.minZ - center.z),
				new Vec3(box.maxX - center.x, 0.0D, box.maxZ - center.z),
				new Vec3(box.minX - center.x, 0.0D, box.maxZ - center.z)
		);
		polygon = clip(polygon, leftX, leftZ);
		polygon = clip(polygon, rightX, rightZ);
		if (polygon.isEmpty()) {
			return false;
		}
		for (int index = 0; index < polygon.size(); index++) {
			Vec3 start = polygon.get(index);
			Vec3 end = polygon.get((index + 1) % polygon.size());
			double directionX = end.x - start.x;
			double directionZ = end.z - start.z;
			double lengthSquared = directionX * directionX + directionZ * directionZ;
			// progress is the clamped projection of the origin onto the edge, which gives the edge
			// point nearest the centre; a zero-length edge uses its start. The 1.0E-10 slack keeps
			// boxes that just touch the rim from failing on rounding.
			double progress = lengthSquared == 0.0D
					? 0.0D
					: Math.clamp(-(start.x * directionX + start.z * directionZ) / lengthSquared, 0.0D, 1.0D);
			double nearestX = start.x + progress * directionX;
			double nearestZ = start.z + progress * directionZ;
			if (nearestX * nearestX + nearestZ * nearestZ <= radius * radius + 1.0E-10D) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the part of the polygon where dot(point, normal) >= 0, walking the edges from the last
	 * vertex. An edge that crosses the line gets its crossing point inserted; for example,
	 * distances 2 then -1 give progress 2/3. A polygon lying wholly outside comes back empty.
	 */
	private static List<Vec3> clip(List<Vec3> polygon, double normalX, double normalZ) {
		ArrayList<Vec3> result = new ArrayList<>();
		if (polygon.isEmpty()) {
			return result;
		}
		Vec3 previous = polygon.getLast();
		double previousDistance = previous.x * normalX + previous.z * normalZ;
		for (Vec3 point : polygon) {
			double distance = point.x * normalX + point.z * normalZ;
			if (distance >= 0.0D != previousDistance >= 0.0D) {
				double progress = previousDistance / (previousDistance - distance);
				result.add(previous.add(point.subtract(previous).scale(progress)));
			}
			if (distance >= 0.0D) {
				result.add(point);
			}
			previous = point;
			previousDistance = distance;
		}
		return result;
	}
}
