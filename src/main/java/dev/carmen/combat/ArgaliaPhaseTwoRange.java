package dev.carmen.combat;

import dev.carmen.core.boss.ArgaliaSecondPhaseRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Hit areas for Argalia's phase-two attacks. */
public final class ArgaliaPhaseTwoRange {
	private record Point(double x, double y) {}

	/** Is the target box inside the overhead strike: a 6-block-wide lane in front of the boss,
	 * between straight up and 10° below forward, within 16 blocks of the boss's center? */
	public static boolean overhead(AABB target, Vec3 bossCenter, Vec3 horizontalForward) {
		ArrayList<Point> footprint = new ArrayList<>();
		// Unit vector perpendicular to horizontalForward.
		double rx = horizontalForward.z;
		double rz = -horizontalForward.x;
		for (double[] corner : new double[][]{{target.minX, target.minZ}, {target.maxX, target.minZ},
			{target.maxX, target.maxZ}, {target.minX, target.maxZ}}) {
			double dx = corner[0] - bossCenter.x;
			double dz = corner[1] - bossCenter.z;
			// Corner in (forward distance, lateral offset) coordinates.
			footprint.add(new Point(dx * horizontalForward.x + dz * horizontalForward.z, dx * rx + dz * rz));
		}
		// Keeps the part with lateral offset ≥ -3, then ≤ 3: a lane 6 blocks wide.
		List<Point> clipped = clip(footprint, 0.0, 1.0, -3.0);
		clipped = clip(clipped, 0.0, -1.0, -3.0);
		if (clipped.isEmpty()) return false;
		double minX = clipped.stream().mapToDouble(Point::x).min().orElseThrow();
		double maxX = clipped.stream().mapToDouble(Point::x).max().orElseThrow();
		double minY = target.minY - bossCenter.y;
		double maxY = target.maxY - bossCenter.y;
		// Vertical cross-section: forward distance against height relative to the boss.
		List<Point> section = List.of(new Point(minX, minY), new Point(maxX, minY), new Point(maxX, maxY), new Point(minX, maxY));
		// Keeps only points in front of the boss.
		section = clip(section, 1.0, 0.0, 0.0);
		// Keeps height ≥ -forward × tan 10°, i.e. no lower than 10° below forward.
		section = clip(section, Math.tan(Math.toRadians(10.0)), 1.0, 0.0);
		if (section.isEmpty()) return false;
		// 16 blocks squared, with a small tolerance.
		double distanceSquared = 256.0 + 1.0e-9;
		// A target whose box contains the boss's center is always hit.
		if (minX <= 0.0 && maxX >= 0.0 && minY <= 0.0 && maxY >= 0.0) return true;
		// The nearest point on each edge of the section is tested against the radius.
		for (int i = 0; i < section.size(); i++) {
			Point a = section.get(i);
			Point b = section.get((i + 1) % section.size());
			double dx = b.x - a.x;
			double dy = b.y - a.y;
			double lengthSquared = dx * dx + dy * dy;
			double t = lengthSquared == 0.0 ? 0.0 : Math.clamp(-(a.x * dx + a.y * dy) / lengthSquared, 0.0, 1.0);
			double x = a.x + t * dx;
			double y = a.y + t * dy;
			if (x * x + y * y <= distanceSquared) return true;
		}
		return false;
	}

	/** Does the target, up to half a block above the ground, touch the ring the wave swept
	 * between the two radii (capped at 48 blocks)? */
	public static boolean wave(AABB target, Vec3 origin, double startRadius, double endRadius) {
		double max = 48.0;
		// The target must overlap the band from ground level to half a block above it.
		if (endRadius < 0.0 || startRadius > max
			|| target.maxY < origin.y || target.minY > origin.y + 0.5) return false;
		return annulus(target, origin, Math.max(0.0, startRadius), Math.min(max, endRadius));
	}

	/** Does the target, up to 20 blocks above the ground, touch any of the eruption's danger rings? */
	public static boolean eruption(AABB target, Vec3 origin) {
		if (target.maxY < origin.y || target.minY > origin.y + 20.0) return false;
		for (double[] ring : ArgaliaSecondPhaseRules.DANGER_RINGS) {
			if (annulus(target, origin, ring[0], ring[1])) return true;
		}
		return false;
	}

	/**
	 * Hit when the nearest box point is within outer and the farthest corner is at least inner.
	 * Both sides use a 1e-9 tolerance.
	 */
	private static boolean annulus(AABB box, Vec3 origin, double inner, double outer) {
		if (outer < inner) return false;
		double nearestX = Math.clamp(origin.x, box.minX, box.maxX) - origin.x;
		double nearestZ = Math.clamp(origin.z, box.minZ, box.maxZ) - origin.z;
		double farthestX = Math.max(Math.abs(box.minX - origin.x), Math.abs(box.maxX - origin.x));
		double farthestZ = Math.max(Math.abs(box.minZ - origin.z), Math.abs(box.maxZ - origin.z));
		return nearestX * nearestX + nearestZ * nearestZ <= outer * outer + 1.0e-9
			&& farthestX * farthestX + farthestZ * farthestZ >= inner * inner - 1.0e-9;
	}

	/**
	 * Clips a polygon to the half-plane a·x + b·y ≥ limit. Points on the line are kept; empty
	 * input gives empty output.
	 */
	private static List<Point> clip(List<Point> input, double a, double b, double limit) {
		ArrayList<Point> output = new ArrayList<>();
		if (input.isEmpty()) return output;
		Point previous = input.getLast();
		double previousDistance = a * previous.x + b * previous.y - limit;
		for (Point current : input) {
			double distance = a * current.x + b * current.y - limit;
			if ((previousDistance >= 0.0) != (distance >= 0.0)) {
				// The signs differ, so the denominator is never zero.
				double t = previousDistance / (previousDistance - distance);
				output.add(new Point(previous.x + t * (current.x - previous.x),
					previous.y + t * (current.y - previous.y)));
			}
			if (distance >= 0.0) output.add(current);
			previous = current;
			previousDistance = distance;
		}
		return output;
	}

	private ArgaliaPhaseTwoRange() {}
}
