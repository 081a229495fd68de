/*
 * Gathers weapon-trail draws from every registered source during render-state extraction and
 * stores them in the level render state. Later, at custom-geometry submission, it turns them into
 * camera-relative textured quads. Each profile window is cut to its own lifetime and drawn once
 * per layer, either as a ribbon or as a thrust mesh, and fragment meshes are drawn after the
 * windows. Render types are cached in a static map keyed by texture and pipeline flags, and
 * logging out empties that map and clears every source. Nothing renders until register has added
 * the pipelines and listeners.
 */
package dev.carmen.client.trail;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class WeaponTrailRenderer {
	/**
	 * Each frame, every source's extract result is merged into one list of draws, and its clear is
	 * called on logout.
	 */
	public interface Source {
		List<Draw> extract(ExtractLevelRenderStateEvent event);

		void clear();
	}

	/**
	 * Only thrust and forked-thrust geometry use mirrored and thrustLungeDistance; the shorter
	 * constructors default them to false and 0.
	 */
	public record Draw(List<TrailHistory.Sample> samples, TrailProfile profile, double time, double lifetime, boolean mirrored, double thrustLungeDistance) {
		public Draw(List<TrailHistory.Sample> samples, TrailProfile profile, double time, double lifetime) {
			this(samples, profile, time, lifetime, false, 0);
		}

		public Draw(List<TrailHistory.Sample> samples, TrailProfile profile, double time, double lifetime, boolean mirrored) {
			this(samples, profile, time, lifetime, mirrored, 0);
		}

		/**
		 * The copy keeps later changes to the caller's list from reaching a draw already held by
		 * the render state; List.copyOf also rejects a null list or null samples.
		 */
		public Draw {
			samples = List.copyOf(samples);
		}
	}

	/**
	 * Written by extract and read back by submitWorld, which carries the draws from extraction to
	 * submission.
	 */
	private static final ContextKey<List<Draw>> DRAW =
			new ContextKey<>(Identifier.parse("carmen:weapon_trails"));
	/**
	 * The key joins texture, fireBrush and authoredFlame, so the same texture gets one render type
	 * per pipeline.
	 */
	private static final Map<String, RenderType> MATERIALS = new HashMap<>();
	private static final List<Source> SOURCES = new ArrayList<>();

	public static void addSource(Source source) {
		SOURCES.add(source);
	}

	public static void register(IEventBus bus) {
		bus.addListener((RegisterRenderPipelinesEvent event) -> {
			event.registerPipeline(TrailPipeline.PIPELINE);
			event.registerPipeline(TrailPipeline.FIRE_BRUSH);
			event.registerPipeline(TrailPipeline.AUTHORED_FLAME);
		});
		// extract fills the render state first, and submitWorld consumes it when geometry is
		// submitted.
		NeoForge.EVENT_BUS.addListener(WeaponTrailRenderer::extract);
		NeoForge.EVENT_BUS.addListener(WeaponTrailRenderer::submitWorld);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
	}

	public static void clear() {
		SOURCES.forEach(Source::clear);
		MATERIALS.clear();
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		var draws = new ArrayList<Draw>();
		SOURCES.forEach(source -> draws.addAll(source.extract(event)));
		event.getRenderState().setRenderData(DRAW, List.copyOf(draws));
		debug(event, draws);
	}

	private static void debug(ExtractLevelRenderStateEvent event, List<Draw> draws) {
		Minecraft client = Minecraft.getInstance();
		// Debug points and lines are drawn only while the entity-hitbox debug entry is on.
		if (!client.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES)) {
			return;
		}
		try (var ignored = event.getLevelRenderer().collectPerFrameGizmos()) {
			for (Draw draw : draws) {
				List<TrailHistory.Sample> points = draw.samples();
				for (int index = 0; index < points.size(); index++) {
					TrailHistory.Sample sample = points.get(index);
					Gizmos.point(vec(sample.root()), 0xFF00E5FF, 3);
					Gizmos.point(vec(sample.tip()), 0xFFFFBA48, 3);
					// Root-to-tip lines are drawn every fourth sample (indices 0, 4, 8, ...) to
					// keep the overlay readable.
					if (index % 4 == 0) {
						Gizmos.line(vec(sample.root()), vec(sample.tip()), 0x8850FF90, 1);
					}
					// Tips are joined only between neighbouring samples of the same strip, so
					// separate strips are not bridged.
					if (index > 0 && points.get(index - 1).strip() == sample.strip()) {
						Gizmos.line(vec(points.get(index - 1).tip()), vec(sample.tip()), 0xFFFFBA48, 1);
					}
				}
			}
		}
	}

	private static Vec3 vec(TrailProfile.Point point) {
		return new Vec3(point.x(), point.y(), point.z());
	}

	private static void submitWorld(SubmitCustomGeometryEvent event) {
		List<Draw> draws = event.getLevelRenderState().getRenderData(DRAW);
		// Null means extract stored nothing for this frame.
		if (draws == null || draws.isEmpty()) {
			return;
		}
		// All vertex positions are made relative to the camera, in double precision, before being
		// cast to float.
		Vec3 source = event.getLevelRenderState().cameraRenderState.pos;
		var camera = new TrailProfile.Point(source.x, source.y, source.z);
		for (Draw draw : draws) {
			submit(draw, event.getPoseStack(), event.getSubmitNodeCollector(), camera);
		}
	}

	public static void submit(Draw draw, PoseStack pose, SubmitNodeCollector collector, TrailProfile.Point camera) {
		// Scales profile timings to this draw, e.g. profile lifetime 10 and draw lifetime 5 give
		// dilation 2, so a window lifetime of 6 becomes a local lifetime of 3, and only samples
		// younger than 3 are kept.
		double dilation = draw.profile().lifetime() / draw.lifetime();
		for (int index = 0; index < draw.profile().windows().size(); index++) {
			final int window = index;
			double local = draw.profile().lifetimeForWindow(index) / dilation;
			List<TrailHistory.Sample> sliced = draw.samples().stream()
					.filter(sample -> sample.window() == window && draw.time() - sample.birth() < local)
					.toList();
			if (sliced.isEmpty()) {
				continue;
			}
			// The sliced draw carries the window's local lifetime in place of the whole draw's, so
			// the geometry fades over that window's span.
			submitWindow(new Draw(sliced, draw.profile(), draw.time(), local, draw.mirrored(), draw.thrustLungeDistance()), draw.profile().windows().get(index), dilation, draw.profile().thrustForWindow(index), draw.profile().
					layersForWindow(index), pose, collector, camera);
		}
		TrailProfile.Fragments fragments = draw.profile().fragments();
		if (fragments != null) {
			// Samples from forked-thrust windows are left out of the fragment mesh.
			List<TrailHistory.Sample> fragmentSamples = draw.samples().stream()
					.filter(sample -> draw.profile().windows().get(sample.window()).forkedThrust() == null).toList();
			List<ThrustTrailGeometry.Quad> mesh = TrailFragmentGeometry.mesh(fragmentSamples, fragments, draw.time(), dilation);
			if (!mesh.isEmpty()) {
				collector.submitCustomGeometry(pose, material(fragments.texture()), (entry, consumer) -> {
					for (ThrustTrailGeometry.Quad quad : mesh) {
						for (ThrustTrailGeometry.Vertex v : List.of(quad.a(), quad.b(), quad.c(), quad.d())) {
							// Alpha is a 0..1 fraction here, scaled and truncated to a byte, e.g.
							// 0.5 gives 127.
							vertex(consumer, entry, v.position().subtract(camera), v.u(), (float) v.v(), (int) (v.alpha() * 255), fragments.rgb(), quad.normal());
						}
					}
				});
			}
		}
	}

	private static void submitWindow(
			Draw draw,
			TrailProfile.Window window,
			double dilation,
			TrailProfile.Thrust thrust,
			List<TrailProfile.Layer> layers,
			PoseStack pose,
			SubmitNodeCollector collector,
			TrailProfile.Point camera
	) {
		for (int index = 0; index < layers.size(); index++) {
			TrailProfile.Layer layer = layers.get(index);
			// Without a thrust the layer is drawn as a ribbon built lazily in the callback; with
			// one the mesh is built now, so empty meshes submit nothing.
			if (thrust == null) {
				collector.submitCustomGeometry(pose, material(layer.texture(), layer.fireBrush()), (entry, consumer) -> ribbon(consumer, entry, draw, layer, camera));
			}
			else {
				List<ThrustTrailGeometry.Quad> mesh = window.forkedThrust() == null
						? ThrustTrailGeometry.mesh(draw.samples(), thrust, layer, draw.time(), draw.lifetime(), draw.thrustLungeDistance())
						: ForkedThrustGeometry.mesh(draw.samples(), window, index, draw.time(), dilation, draw.mirrored());
				if (!mesh.isEmpty()) {
					// Forked-thrust windows select the authored-flame pipeline, which takes
					// precedence over fireBrush in material.
					collector.submitCustomGeometry(pose, material(layer.texture(), layer.fireBrush(), window.forkedThrust() != null), (entry, consumer) -> {
						for (ThrustTrailGeometry.Quad quad : mesh) {
							for (ThrustTrailGeometry.Vertex v : List.of(quad.a(), quad.b(), quad.c(), quad.d())) {
								vertex(consumer, entry, v.position().subtract(camera), v.u(), (float) v.v(), (int) (v.alpha() * 255), layer.rgb(), quad.normal());
							}
						}
					});
				}
			}
		}
	}

	private static RenderType material(String texture) {
		return material(texture, false);
	}

	private static RenderType material(String texture, boolean fireBrush) {
		return material(texture, fireBrush, false);
	}

	private static RenderType material(String texture, boolean fireBrush, boolean authoredFlame) {
		// The first request for a key creates the render type and later requests reuse it until
		// clear.
		return MATERIALS.computeIfAbsent(texture + ":" + fireBrush + ":" + authoredFlame, value -> RenderType.create(
				"carmen_weapon_trail",
				RenderSetup.builder(authoredFlame
								? TrailPipeline.AUTHORED_FLAME
								: fireBrush ? TrailPipeline.FIRE_BRUSH : TrailPipeline.PIPELINE)
						.withTexture("Sampler0", Identifier.parse(texture))
						.sortOnUpload()
						.createRenderSetup()
		));
	}

	private static void ribbon(VertexConsumer consumer, PoseStack.Pose entry, Draw draw, TrailProfile.Layer layer, TrailProfile.Point camera) {
		for (RibbonTrailGeometry.Quad quad : RibbonTrailGeometry.mesh(draw.samples(), layer, draw.time(), draw.lifetime())) {
			for (RibbonTrailGeometry.Vertex v : java.util.List.of(quad.a(), quad.b(), quad.c(), quad.d())) {
				// Ribbon vertices already carry an integer alpha, so no scaling is applied here.
				vertex(consumer, entry, v.position().subtract(camera), v.u(), (float) v.v(), v.alpha(), layer.rgb(), quad.normal());
			}
		}
	}

	/**
	 * Colour puts alpha in bits 24 to 31 and ORs rgb beneath it, so rgb must fit in the low 24
	 * bits or it overwrites the alpha.
	 */
	private static void vertex(VertexConsumer consumer, PoseStack.Pose entry, TrailProfile.Point p, double u, float v, int alpha, int rgb, TrailProfile.Point normal) {
		consumer.addVertex(entry.pose(), (float) p.x(), (float) p.y(), (float) p.z())
				.setColor((alpha << 24) | rgb)
				.setUv((float) u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				// full block and sky light
				.setLight(15728880)
				.setNormal(entry, (float) normal.x(), (float) normal.y(), (float) normal.z());
	}

	private WeaponTrailRenderer() {
	}
}
