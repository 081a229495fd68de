/*
 * Replaces the head and hat cubes of player models with a clipped skin surface while a wig is
 * worn. `setup` stores a scope of head part, hat part and surface for each model, or drops it when
 * no wig should clip. `drawModel` makes that model's scope current on this thread for the duration
 * of the draw. `compile` is asked per part and draws the surface instead of the cube only when the
 * part matches the current scope and passes the cube check. `setup` must run before `drawModel`
 * for the scope to apply. The weak maps let their model and part keys be released.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.core.model.WigSkinSurface;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public final class WigSkinClip {
	/**
	 * The parts are compared by identity, so they must be the same instances the model later
	 * draws.
	 */
	private record Scope(ModelPart head, ModelPart hat, WigSkinSurface surface) {}

	private static final Map<Model<?>, Scope> MODELS = new WeakHashMap<>();
	private static final Map<ModelPart, Boolean> VANILLA_CUBES = new WeakHashMap<>();
	private static final ThreadLocal<Scope> DRAWING = new ThreadLocal<>();

	public static void setup(HumanoidModel<?> model, HumanoidRenderState state) {
		// Only player models are clipped. Any other case removes an earlier scope, so a wig that
		// is taken off stops clipping.
		WigSkinSurface surface = model instanceof PlayerModel ? WigRenderer.clippedSkin(state) : null;
		if (surface == null) {
			MODELS.remove(model);
		} else {
			MODELS.put(model, new Scope(model.head, model.hat, surface));
		}
	}

	public static void drawModel(Model<?> model, Runnable draw) {
		// The outer scope is restored afterwards, so a nested draw does not leave its own scope
		// behind. A model without a scope clears the current one, so its parts are never clipped.
		Scope outer = DRAWING.get();
		Scope scope = MODELS.get(model);
		if (scope == null) {
			DRAWING.remove();
		} else {
			DRAWING.set(scope);
		}
		try {
			draw.run();
		} finally {
			if (outer == null) {
				DRAWING.remove();
			} else {
				DRAWING.set(outer);
			}
		}
	}

	/**
	 * Draws the clipped skin surface in place of the head or hat cube of the model being drawn.
	 * Returns false when the part should be drawn normally.
	 */
	public static boolean compile(
		ModelPart part,
		List<ModelPart.Cube> cubes,
		PoseStack.Pose pose,
		VertexConsumer consumer,
		int light,
		int overlay,
		int color
	) {
		Scope scope = DRAWING.get();
		if (scope == null || part != scope.head && part != scope.hat) return false;
		boolean hat = part == scope.hat;
		// The cube check is cached per part instance and runs only on the first call for that
		// part.
		if (!VANILLA_CUBES.computeIfAbsent(part, ignored -> vanillaCube(cubes, hat))) return false;
		float[] vertices = hat ? scope.surface.hat() : scope.surface.head();
		// Nine floats per vertex, the same layout as the wig meshes: position, then UV, then
		// normal.
		for (int index = 0; index < vertices.length; index += 9) {
			consumer.addVertex(pose.pose(), vertices[index], vertices[index + 1], vertices[index + 2])
				.setColor(color).setUv(vertices[index + 3], vertices[index + 4])
				.setOverlay(overlay).setLight(light)
				.setNormal(pose, vertices[index + 5], vertices[index + 6], vertices[index + 7]);
		}
		// True tells the caller the part is already drawn and its cubes must be skipped.
		return true;
	}

	// Only an unmodified single head or hat cube with the standard skin UV layout is replaced.
	private static boolean vanillaCube(List<ModelPart.Cube> cubes, boolean hat) {
		if (cubes.size() != 1 || cubes.getFirst().polygons.length != 6) return false;
		// Half-extent of the cube: 4 for the 8-unit head and 4.5 for the hat, which is inflated by
		// 0.5. The +4 on y recenters the head span of -8 to 0; for example, y = -8 gives 4.
		float expected = hat ? 4.5F : 4.0F;
		// Starting minimums above and maximums below the normalized UV range lets the first vertex
		// set all four bounds.
		float minU = 1, maxU = 0, minV = 1, maxV = 0;
		for (ModelPart.Polygon polygon : cubes.getFirst().polygons) {
			for (ModelPart.Vertex vertex : polygon.vertices()) {
				if (Math.abs(Math.abs(vertex.x()) - expected) > 1.0E-5F
					|| Math.abs(Math.abs(vertex.y() + 4) - expected) > 1.0E-5F
					|| Math.abs(Math.abs(vertex.z()) - expected) > 1.0E-5F) return false;
				minU = Math.min(minU, vertex.u());
				maxU = Math.max(maxU, vertex.u());
				minV = Math.min(minV, vertex.v());
				maxV = Math.max(maxV, vertex.v());
			}
		}
		// The head must span u 0 to 0.5 and the hat u 0.5 to 1, both with v from 0 to 0.25. On a
		// 64×64 skin this is the 32×16-pixel block for each.
		return minU == (hat ? 0.5F : 0) && maxU == (hat ? 1 : 0.5F) && minV == 0 && maxV == 0.25F;
	}

	private WigSkinClip() {}
}
