package dev.carmen.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Hit tests for rays and cones against hitboxes. */
public final class ShotGeometry {
	private ShotGeometry() {}

	/** Slab distance from a ray to a hitbox, or infinity when missed. */
	public static double rayDistance(AABB b, Vec3 origin, Vec3 direction) {
		double near = 0.0;
		double far = Double.POSITIVE_INFINITY;
		double[] min = {b.minX, b.minY, b.minZ};
		double[] max = {b.maxX, b.maxY, b.maxZ};
		double[] start = {origin.x, origin.y, origin.z};
		double[] delta = {direction.x, direction.y, direction.z};
		for (int axis = 0; axis < 3; axis++) {
			// For a ray parallel to this axis, a hit is possible only if the origin lies within
			// the slab.
			if (Math.abs(delta[axis]) < 1.0e-12) {
				if (start[axis] < min[axis] || start[axis] > max[axis]) {
					return Double.POSITIVE_INFINITY;
				}
				continue;
			}
			double first = (min[axis] - start[axis]) / delta[axis];
			double second = (max[axis] - start[axis]) / delta[axis];
			near = Math.max(near, Math.min(first, second));
			far = Math.min(far, Math.max(first, second));
			// Tolerate a few ulps of rounding so a tangent entry is not a miss.
			double epsilon = 8.0
					* Math.ulp(Math.max(Math.abs(near), Math.abs(far)));
			if (near > far && near - far > epsilon) {
				return Double.POSITIVE_INFINITY;
			}
		}
		return near;
	}

	/** Whether a point lies within range and inside the cone of the given full arc. */
	public static boolean inCone(Vec3 point, Vec3 origin, Vec3 direction,
			double range, double angleDegrees) {
		Vec3 offset = point.subtract(origin);
		// A small tolerance keeps points exactly at range inside.
		if (offset.lengthSqr() > range * range + 1.0e-8) {
			return false;
		}
		// This compares against the half-angle cosine, which assumes direction has unit length.
		return offset.dot(direction) + 1.0e-8
				>= offset.length() * Math.cos(Math.toRadians(angleDegrees / 2.0));
	}

	/** Nearest point of the box reached by either the ray or the cone. */
	public static Optional<Vec3> nearestAimPoint(AABB box, Vec3 origin, Vec3 direction,
			double range, double angleDegrees) {
		// A direct ray hit within range wins.
		double direct = rayDistance(box, origin, direction);
		// A miss returns infinity, which always fails this test.
		if (direct <= range + 1.0e-8) {
			return Optional.of(origin.add(direction.scale(direct)));
		}
		Optional<Vec3> point = coneIntersection(box, origin, direction, range, angleDegrees);
		if (point.isEmpty()) {
			return point;
		}
		// Bisect the arc down to the narrowest cone that still reaches the box.
		double low = 0.0;
		double high = angleDegrees;
		for (int i = 0; i < 14; i++) {
			double candidate = (low + high) / 2.0;
			Optional<Vec3> candidateHit = coneIntersection(box, origin, direction,
					range, candidate);
			if (candidateHit.isPresent()) {
				high = candidate;
				point = candidateHit;
			} else {
				low = candidate;
			}
		}
		return point;
	}

	/**
	 * GJK intersection test between a finite cone at the origin and the box,
	 * both expressed relative to the origin. Returns a box point inside the cone.
	 */
	public static Optional<Vec3> coneIntersection(AABB box, Vec3 origin, Vec3 direction,
			double range, double angleDegrees) {
		double cosine = Math.cos(Math.toRadians(angleDegrees / 2.0));
		double sine = Math.sin(Math.toRadians(angleDegrees / 2.0));
		// The box is moved so the cone apex is at zero. The shapes intersect exactly when box
		// minus cone contains zero.
		AABB local = box.move(origin.scale(-1.0));
		Vec3 direction0 = local.getCenter().scale(-1.0);
		// If the box is centred on the apex there is no useful direction toward it, so the cone
		// axis is used.
		if (direction0.lengthSqr() < 1.0e-16) {
			direction0 = direction;
		}
		List<Vertex> simplex = new ArrayList<>();
		simplex.add(support(local, direction, range, cosine, sine, direction0));
		Vec3 searchDirection = direction0;
		// At most 64 refinements; a run that has not converged falls through to no hit.
		for (int i = 0; i < 64; i++) {
			Closest closest = closest(simplex);
			// The closest point has reached zero, so boxPoint, blended with the same weights, lies
			// in both shapes.
			if (closest.difference().lengthSqr() < 1.0e-12) {
				return Optional.of(closest.boxPoint().add(origin));
			}
			searchDirection = closest.difference().scale(-1.0 / closest.difference().length());
			Vertex next = support(local, direction, range, cosine, sine, searchDirection);
			// The new support does not pass the origin: the shapes are disjoint.
			if (next.difference().dot(searchDirection) < -1.0e-8) {
				return Optional.empty();
			}
			// A repeated support means no further progress is possible.
			if (closest.simplex().stream().anyMatch(v -> v.difference()
					.distanceToSqr(next.difference()) < 1.0e-20)) {
				return Optional.empty();
			}
			simplex = new ArrayList<>(closest.simplex());
			simplex.add(next);
		}
		// Not converged: treat as no hit.
		return Optional.empty();
	}

	private record Vertex(Vec3 difference, Vec3 boxPoint) {}

	/** Closest point of a simplex and the subsimplex that supports it. */
	private record Closest(List<Vertex> simplex, Vec3 difference, Vec3 boxPoint) {}

	/** Support point of Box minus Cone(direction) along `search`. */
	private static Vertex support(AABB box, Vec3 direction, double range,
			double cosine, double sine, Vec3 search) {
		// The box corner farthest along search.
		Vec3 boxPoint = new Vec3(
				search.x >= 0.0 ? box.maxX : box.minX,
				search.y >= 0.0 ? box.maxY : box.minY,
				search.z >= 0.0 ? box.maxZ : box.minZ);
		// The cone is subtracted, so its support is taken along the opposite direction.
		Vec3 n = search.scale(-1.0 / search.length());
		double axial = n.dot(direction);
		Vec3 conePoint;
		// The cone is capped by a sphere of radius range, so any direction inside the half-angle
		// reaches the cap.
		if (axial >= cosine) {
			conePoint = n.scale(range);
		} else {
			// Otherwise the farthest point lies on the rim circle, in the plane of the axis and n.
			Vec3 lateral = n.subtract(direction.scale(axial));
			double length = lateral.length();
			// When no rim point lies ahead along n, the apex is the support.
			conePoint = axial * cosine + length * sine <= 0.0 ? Vec3.ZERO
					: direction.scale(range * cosine)
					.add(lateral.scale(range * sine / length));
		}
		return new Vertex(boxPoint.subtract(conePoint), boxPoint);
	}

	private static Closest closest(List<Vertex> points) {
		Closest best = null;
		// Every non-empty subset is tried. The simplex holds at most 4 vertices, so at most 15
		// faces.
		for (int mask = 1; mask < (1 << points.size()); mask++) {
			ArrayList<Vertex> face = new ArrayList<>();
			for (int i = 0; i < points.size(); i++) {
				if ((mask & (1 << i)) != 0) {
					face.add(points.get(i));
				}
			}
			int n = face.size();
			// Gram matrix of the differences, bordered by the constraint that the weights sum to
			// 1; the solved weights end up in column n+1.
			double[][] m = new double[n + 1][n + 2];
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) {
					m[i][j] = face.get(i).difference().dot(face.get(j).difference());
				}
				m[i][n] = 1.0;
				m[n][i] = 1.0;
			}
			m[n][n + 1] = 1.0;
			if (!solve(m)) {
				continue;
			}
			Vec3 difference = Vec3.ZERO;
			Vec3 point = Vec3.ZERO;
			ArrayList<Vertex> retained = new ArrayList<>();
			boolean simplexWeights = true;
			for (int i = 0; i < n; i++) {
				double lambda = m[i][n + 1];
				// A clearly negative barycentric weight means the closest point lies
				// outside this face; reject the whole face.
				if (lambda < -1.0e-9) {
					simplexWeights = false;
					break;
				}
				if (lambda > 1.0e-10) {
					// Only vertices with a real weight stay in the reduced simplex.
					retained.add(face.get(i));
				}
				difference = difference.add(face.get(i).difference().scale(lambda));
				point = point.add(face.get(i).boxPoint().scale(lambda));
			}
			if (simplexWeights && !retained.isEmpty()
					&& (best == null || difference.lengthSqr() < best.difference().lengthSqr())) {
				best = new Closest(retained, difference, point);
			}
		}
		// A single vertex always solves with weight 1, so best is set whenever points is
		// non-empty.
		return Objects.requireNonNull(best);
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting on an n by n+1 augmented matrix. A near-zero
	 * pivot counts as singular and returns false.
	 */
	private static boolean solve(double[][] m) {
		int n = m.length;
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int row = col + 1; row < n; row++) {
				if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) {
					pivot = row;
				}
			}
			if (Math.abs(m[pivot][col]) < 1.0e-12) {
				return false;
			}
			double[] swap = m[col];
			m[col] = m[pivot];
			m[pivot] = swap;
			double divisor = m[col][col];
			for (int j = col; j <= n; j++) {
				m[col][j] /= divisor;
			}
			for (int row = 0; row < n; row++) {
				if (row == col) {
					continue;
				}
				double factor = m[row][col];
				for (int j = col; j <= n; j++) {
					m[row][j] -= factor * m[col][j];
				}
			}
		}
		return true;
	}
}
