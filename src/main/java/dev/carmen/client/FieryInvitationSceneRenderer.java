/*
 * Loads a JSON scene of textured meshes on each client resource reload and builds one render type
 * per mesh. While phase two is active, it draws those meshes around the arena centre every frame,
 * adds procedural ember quads, and tints and pushes back the fog. prepare reads the scene and
 * checks every texture exists, and apply publishes an immutable mesh list through a volatile
 * field. extract snapshots the camera position, taken relative to the arena centre, into a Frame
 * on the level render state. submit reads that Frame and submits sky, opaque and back-to-front
 * translucent geometry with explicit ordering. register wires the reload listener and pipelines
 * onto the given bus, and the frame and fog hooks onto the game bus.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.core.boss.FieryInvitationSceneAssets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FieryInvitationSceneRenderer
		extends SimplePreparableReloadListener<FieryInvitationSceneAssets.Scene> {
	/**
	 * Resource path of the scene definition, also used as the id of the reload listener.
	 */
	private static final Identifier SCENE = Identifier.parse("carmen:fiery_invitation/arena/phase_two_scene.json");
	/**
	 * Opaque meshes write depth with no blending; translucent and sky layers test depth without
	 * writing it and blend.
	 */
	private static final RenderPipeline SOLID = pipeline("fiery_scene_solid", false, true);
	private static final RenderPipeline TRANSLUCENT = pipeline("fiery_scene_translucent", false, false);
	private static final RenderPipeline SKY = pipeline("fiery_scene_sky", true, false);
	/**
	 * Embers use untextured position-colour quads with translucent blending, and they do not write
	 * depth, so they never occlude one another through the depth buffer.
	 */
	private static final RenderPipeline SPARKS = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
			.withLocation(Identifier.parse("carmen:pipeline/fiery_scene_sparks"))
			.withVertexShader("core/position_color").withFragmentShader("core/position_color")
			.withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false)
			.withDepthStencilState(
					new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
			.build();

	/**
	 * Builds a quad pipeline that samples Sampler0. The sky flag swaps in a custom vertex shader,
	 * and only pipelines that do not write depth get translucent blending.
	 */
	private static RenderPipeline pipeline(String name, boolean sky, boolean writeDepth) {
		var builder = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
				.withLocation(Identifier.parse("carmen:pipeline/" + name))
				.withFragmentShader("core/position_tex_color").withSampler("Sampler0")
				.withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
				.withCull(false)
				.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, writeDepth));
		if (sky) builder.withVertexShader(Identifier.parse("carmen:core/fiery_scene_sky"));
		else builder.withVertexShader("core/position_tex_color");
		if (!writeDepth) builder.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
		return builder.build();
	}

	/**
	 * Pairs a mesh with its render type and a centre point in arena-local coordinates; the centre
	 * is only used to sort translucent meshes.
	 */
	private record MaterialMesh(FieryInvitationSceneAssets.Mesh mesh, RenderType material, float x,
			float y, float z) {
		/**
		 * Squared distance is enough because only the ordering matters. The Frame camera is
		 * already arena-relative, so both points share one origin.
		 */
		double distanceSquared(Frame frame) {
			return (x - frame.cameraX()) * (x - frame.cameraX()) + (y - frame.cameraY()) * (y - frame.cameraY())
					+ (z - frame.cameraZ()) * (z - frame.cameraZ());
		}
	}

	/**
	 * Per-frame snapshot passed from extract to submit through the render state; ticks includes
	 * the partial tick.
	 */
	private record Frame(List<MaterialMesh> meshes, double cameraX, double cameraY, double cameraZ,
			double ticks, float skyScale) {
	}

	private static final ContextKey<Frame> FRAME = new ContextKey<>(
			Identifier.parse("carmen:fiery_scene"));
	/**
	 * Replaced whole by apply and read each frame by extract; an empty list means nothing is drawn
	 * and loaded() reports false.
	 */
	private static volatile List<MaterialMesh> meshes = List.of();
	/**
	 * Created lazily in submit and reset when pipelines are registered again, so the next submit
	 * creates it afresh.
	 */
	private static RenderType sparks;

	public static boolean loaded() {
		return !meshes.isEmpty();
	}

	public static void register(IEventBus bus) {
		bus.addListener((AddClientReloadListenersEvent event) ->
				event.addListener(SCENE, new FieryInvitationSceneRenderer()));
		bus.addListener((RegisterRenderPipelinesEvent event) -> {
			event.registerPipeline(SOLID);
			event.registerPipeline(TRANSLUCENT);
			event.registerPipeline(SKY);
			event.registerPipeline(SPARKS);
			sparks = null;
		});
		NeoForge.EVENT_BUS.addListener(FieryInvitationSceneRenderer::extract);
		NeoForge.EVENT_BUS.addListener(FieryInvitationSceneRenderer::submit);
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor event) -> {
			// Leaves the fog colour alone outside phase two or whenever the camera fog type is
			// anything but NONE.
			if (!FieryInvitationSceneClient.phaseTwo() || event.getCamera().getFluidInCamera() != FogType.NONE)
				return;
			event.setRed(0.310F);
			event.setGreen(0.105F);
			event.setBlue(0.045F);
		});
		NeoForge.EVENT_BUS.addListener((ViewportEvent.RenderFog event) -> {
			// Only atmospheric fog is moved, to a near plane of 84 and a far plane of 190.
			if (!FieryInvitationSceneClient.phaseTwo() || event.getType() != FogType.ATMOSPHERIC
					|| !(event.getEnvironment() instanceof AtmosphericFogEnvironment)) return;
			event.setNearPlaneDistance(84.0F);
			event.setFarPlaneDistance(190.0F);
		});
	}

	@Override
	protected FieryInvitationSceneAssets.Scene prepare(ResourceManager manager, ProfilerFiller profiler) {
		// Fetching each texture with getResourceOrThrow fails the reload here when one is missing,
		// and the resulting IOException is wrapped like a read failure.
		try (var reader = manager.openAsReader(SCENE)) {
			var scene = FieryInvitationSceneAssets.read(reader);
			for (var mesh : scene.meshes()) manager.getResourceOrThrow(Identifier.parse(mesh.texture()));
			return scene;
		} catch (IOException error) {
			throw new IllegalStateException("Cannot load the fiery invitation P2 scene", error);
		}
	}

	@Override
	protected void apply(FieryInvitationSceneAssets.Scene data, ResourceManager manager, ProfilerFiller profiler) {
		var result = new ArrayList<MaterialMesh>();
		for (var mesh : data.meshes()) {
			var sky = mesh.layer().equals("sky");
			// "sky" maps to the sky pipeline, "solid" and "flag" to the opaque one (matching
			// opaque()), and any other layer to translucent.
			var pipeline = sky ? SKY : mesh.layer().equals("solid") || mesh.layer().equals("flag") ? SOLID : TRANSLUCENT;
			var setup = RenderSetup.builder(pipeline).withTexture("Sampler0", Identifier.parse(mesh.texture()));
			// Only translucent-pipeline meshes ask for their quads to be sorted on upload.
			if (!sky && pipeline == TRANSLUCENT) setup.sortOnUpload();
			// Horizontal bounds of the mesh, used as its sort centre
			float minX = Float.POSITIVE_INFINITY, minZ = minX, maxX = Float.NEGATIVE_INFINITY, maxZ = maxX;
			// Vertices are packed five floats each (x, y, z, u, v), so only indices i and i + 2
			// are scanned. For example, x values from -4 to 6 give a centre x of 1, while y comes
			// from the mesh's stored range.
			for (int i = 0; i < mesh.vertices().length; i += 5) {
				minX = Math.min(minX, mesh.vertices()[i]);
				maxX = Math.max(maxX, mesh.vertices()[i]);
				minZ = Math.min(minZ, mesh.vertices()[i + 2]);
				maxZ = Math.max(maxZ, mesh.vertices()[i + 2]);
			}
			result.add(new MaterialMesh(mesh,
					RenderType.create("carmen_fiery_" + mesh.name(), setup.createRenderSetup()),
					(minX + maxX) * 0.5F, (mesh.minY() + mesh.maxY()) * 0.5F, (minZ + maxZ) * 0.5F));
		}
		// A single assignment of an immutable copy means a reader sees either the whole old list
		// or the whole new one.
		meshes = List.copyOf(result);
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		// A null Frame makes submit return at once, so neither the scene nor the embers are drawn.
		if (!FieryInvitationSceneClient.phaseTwo() || meshes.isEmpty()) {
			event.getRenderState().setRenderData(FRAME, null);
			return;
		}
		var camera = event.getRenderState().cameraRenderState;
		double ticks = (double) event.getLevel().getGameTime()
				+ Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// The sky scale is depthFar / 1800, capped at 1. For example, depthFar 900 gives 0.5,
		// pulling sky vertices halfway toward the camera.
		float scale = Math.min(1.0F, camera.depthFar / 1800.0F);
		// The camera is expressed relative to (centerX, 64, centerZ), the same origin the mesh
		// coordinates use.
		event.getRenderState().setRenderData(FRAME, new Frame(meshes, camera.pos.x
				- FieryInvitationSceneClient.centerX(), camera.pos.y - 64.0,
				camera.pos.z - FieryInvitationSceneClient.centerZ(), ticks, scale));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		var frame = event.getLevelRenderState().getRenderData(FRAME);
		if (frame == null) return;
		// Sky takes orders from -200 upward, every opaque mesh takes 0, translucent meshes take 10
		// upward, and embers take 100.
		int skyOrder = -200, transparentOrder = 10;
		// Sky and opaque meshes first, then translucent meshes from farthest to nearest
		var ordered = new ArrayList<MaterialMesh>();
		// Sky and opaque meshes keep their file order, while translucent meshes are sorted by
		// descending squared distance.
		frame.meshes().stream().filter(meshSource -> meshSource.mesh().layer().equals("sky") || opaque(meshSource.mesh()))
				.forEach(ordered::add);
		frame.meshes().stream().filter(meshSource -> !meshSource.mesh().layer().equals("sky")
				&& !opaque(meshSource.mesh())).sorted(Comparator.comparingDouble((MaterialMesh meshSource) ->
				meshSource.distanceSquared(frame)).reversed()).forEach(ordered::add);
		for (var source : ordered) {
			var mesh = source.mesh();
			var sky = mesh.layer().equals("sky");
			int order = sky ? skyOrder++ : opaque(mesh) ? 0 : transparentOrder++;
			event.getSubmitNodeCollector().order(order).submitCustomGeometry(event.getPoseStack(), source.material(), (pose, buffer) -> {
				float[] vertices = mesh.vertices();
				var animation = mesh.animation();
				var atlas = mesh.atlas();
				// The atlas frame is floor(ticks / frameTicks + phase) mod frames. For example,
				// ticks 130, frameTicks 4, phase 0.5 and 8 frames give floor(33) = 33, so frame 1.
				// floorMod keeps the result non-negative.
				int atlasFrame = atlas == null ? 0 : Math.floorMod((long) Math.floor(
						frame.ticks() / atlas.frameTicks() + (animation == null ? 0.0F : animation.phase())), atlas.frames());
				// ticks * 0.05 is seconds at 20 ticks per second, scaled by speed and offset by
				// phase.
				double time = animation == null ? 0.0 : frame.ticks() * 0.05 * animation.speed() + animation.phase();
				// The floor of 1 keeps the smoke weight finite for flat meshes.
				double height = Math.max(1.0F, mesh.maxY() - mesh.minY());
				float scale = sky ? frame.skyScale() : 1.0F;
				for (int i = 0, vertex = 0; i < vertices.length; i += 5, vertex++) {
					double x = vertices[i], y = vertices[i + 1], z = vertices[i + 2];
					float u = vertices[i + 3], v = vertices[i + 4];
					if (animation != null && animation.kind().equals("smoke")) {
						// Sway weight goes from 0 at minY to 1 at maxY, so the base of the smoke
						// stays put while the top moves; z sway is 0.55 of x sway.
						double weight = Math.clamp((y - mesh.minY()) / height, 0.0, 1.0);
						x += Math.sin(time + y * 0.13) * animation.amplitude() * weight;
						z += Math.cos(time * 0.73 + y * 0.095) * animation.amplitude() * weight * 0.55;
					} else if (animation != null && animation.kind().equals("flag")) {
						// Flag displacement is scaled by u, so vertices at u = 0 stay fixed and
						// those at u = 1 move fully.
						z += Math.sin(time * 2.0 + x * 0.60 + y * 0.22) * animation.amplitude() * u;
						y += Math.sin(time * 1.4 + x * 0.45) * animation.amplitude() * 0.2 * u;
					}
					// Maps v into the current frame's vertical slot. For example, 8 frames, frame
					// 1 and v 0.5 give (0.5 + 1) / 8 = 0.1875.
					if (atlas != null) v = (v + atlasFrame) / atlas.frames();
					// Positions are sent camera-relative and multiplied by the sky scale, which is
					// 1 for every layer except sky.
					buffer.addVertex(pose.pose(), (float) ((x - frame.cameraX()) * scale),
							(float) ((y - frame.cameraY()) * scale), (float) ((z - frame.cameraZ()) * scale))
							.setUv(u, v).setColor(mesh.colors()[vertex]);
				}
			});
		}
		if (sparks == null)
			sparks = RenderType.create("carmen_fiery_scene_sparks", RenderSetup.builder(SPARKS)
					.createRenderSetup());
		// Rising ember quads drawn after the scene
		event.getSubmitNodeCollector().order(100).submitCustomGeometry(event.getPoseStack(), sparks, (pose, buffer) -> {
			// Each of the 110 embers is recomputed from ticks and its index alone, so no
			// per-particle state is kept.
			for (int particle = 0; particle < 110; particle++) {
				// Age cycles through [0, 1) at 0.011 to 0.017 per tick; the golden-ratio offset
				// per index spreads the embers' starting phases.
				double age = (frame.ticks() * (0.011 + particle % 7 * 0.001)
						+ particle * 0.61803398875) % 1.0;
				// The base x lies in [-101, 100] and sways by up to 2 blocks.
				double x = particle * 47 % 202 - 101 + Math.sin(frame.ticks() * 0.014 + particle) * 2.0;
				// Even embers go to positive z and odd embers to negative z, at a distance of 30
				// to 93.
				double z = (particle % 2 == 0 ? 1 : -1) * (30 + particle * 17 % 64);
				// Each ember rises from y -18 by 35 to 65 blocks over one age cycle.
				double y = -18.0 + age * (35 + particle % 31);
				float px = (float) (x - frame.cameraX()), py = (float) (y - frame.cameraY()),
						pz = (float) (z - frame.cameraZ());
				float size = 0.06F + particle % 3 * 0.025F;
				// Alpha is 0 at both ends of the cycle and peaks at 170 when age is 0.5.
				int alpha = (int) (Math.sin(age * Math.PI) * 170.0);
				// Every fourth ember is grey and the rest are orange, with alpha in the top byte.
				int color = alpha << 24 | (particle % 4 == 0 ? 0x88776B : 0xFFB03A);
				// Each ember is a quad in the XY plane, 2 × size wide and 3 × size tall.
				buffer.addVertex(pose.pose(), px - size, py, pz).setColor(color);
				buffer.addVertex(pose.pose(), px + size, py, pz).setColor(color);
				buffer.addVertex(pose.pose(), px + size, py + size * 3.0F, pz).setColor(color);
				buffer.addVertex(pose.pose(), px - size, py + size * 3.0F, pz).setColor(color);
			}
		});
	}

	/**
	 * Must agree with the layer test in apply that picks the SOLID pipeline.
	 */
	private static boolean opaque(FieryInvitationSceneAssets.Mesh mesh) {
		return mesh.layer().equals("solid") || mesh.layer().equals("flag");
	}
}
