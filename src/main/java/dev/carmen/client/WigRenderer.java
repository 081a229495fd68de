/*
 * Loads wig appearances on resource reload and draws the wig a humanoid entity wears on its head.
 * `prepare` builds one `Appearance` per style that has resources, and `apply` publishes it into
 * the static `appearances` map. A render-state modifier records the worn style and foil in each
 * humanoid state and hides the normal head item. A `Layer` added to humanoid renderers then reads
 * that record and draws the meshes at the head. `clippedSkin` and `cullingInflation` read the same
 * map, for skin clipping and for culling bounds. `register` must be called on the event bus for
 * any of this to happen.
 */
package dev.carmen.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.core.model.EgoMesh;
import dev.carmen.core.model.WigSkinSurface;
import dev.carmen.item.WigItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public final class WigRenderer extends SimplePreparableReloadListener<Map<WigItem.Style, WigRenderer.Appearance>> {
	/**
	 * Per-render-state slot holding the worn wig; it is null whenever no wig should be drawn.
	 */
	private static final ContextKey<Equipment> EQUIPMENT =
		new ContextKey<>(Identifier.parse("carmen:wig"));
	/**
	 * Replaced as a whole by `apply`, and each map it holds is immutable. Render code therefore
	 * reads either the old complete map or the new one.
	 */
	private static volatile Map<WigItem.Style, Appearance> appearances = Map.of();

	private record Equipment(WigItem.Style style, boolean foil) {}

	/**
	 * `batches` are in head-local space and `radius` is the farthest vertex distance from the head
	 * origin in those units.
	 */
	record Appearance(
		List<WigMeshes.Batch> batches,
		double radius,
		WigSkinSurface skin
	) {}

	public static void register(IEventBus bus) {
		bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
			Identifier.parse("carmen:wigs"), new WigRenderer()));
		bus.addListener(WigRenderer::extract);
		bus.addListener(WigRenderer::layers);
		bus.addListener((RegisterSpecialModelRendererEvent event) -> event.register(
			Identifier.parse("carmen:static_wig"), StaticWigItemRenderer.Unbaked.CODEC));
	}

	/**
	 * This is the same humanoid-model test that `addLayer` uses, so a wig is only recorded for
	 * entities that have a wig layer.
	 */
	private static boolean supports(LivingEntity entity) {
		var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
		return renderer instanceof LivingEntityRenderer<?, ?, ?> living && living.getModel() instanceof HumanoidModel;
	}

	private static void extract(RegisterRenderStateModifiersEvent event) {
		event.registerEntityModifier(new TypeToken<LivingEntityRenderer<?, ?, ?>>() {}, (entity, state) -> {
			// Cleared first so that no wig from an earlier extraction stays on the state when this
			// entity wears none.
			state.setRenderData(EQUIPMENT, null);
			if (!(state instanceof HumanoidRenderState renderState)) return;
			ItemStack stack = entity.getItemBySlot(EquipmentSlot.HEAD);
			Item item = stack.getItem();
			if (item instanceof WigItem wig && supports(entity)) {
				state.setRenderData(EQUIPMENT, new Equipment(wig.style(), stack.hasFoil()));
				// The wig layer draws the head slot instead of the regular head item.
				state.headItem.clear();
				renderState.headEquipment = ItemStack.EMPTY;
			}
		});
	}

	static WigSkinSurface clippedSkin(HumanoidRenderState state) {
		// These are the same skip conditions as `Layer.submit`, plus a requirement for an avatar
		// state. Skin is therefore clipped only when the wig itself is drawn.
		if (!(state instanceof AvatarRenderState avatar) || avatar.isSpectator || state.isInvisible
			|| EgoRenderer.replacing(state)) return null;
		Equipment equipped = state.getRenderData(EQUIPMENT);
		Appearance appearance = equipped == null ? null : appearances.get(equipped.style);
		return appearance == null ? null : appearance.skin;
	}

	private static void layers(EntityRenderersEvent.AddLayers event) {
		// Identity set: a renderer reached through several skins or entity types gets only one
		// layer.
		Set<Object> renderers = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PlayerModelType skin : event.getSkins()) {
			addLayer(event.getPlayerRenderer(skin), renderers);
			addLayer(event.getMannequinRenderer(skin), renderers);
		}
		for (EntityType<?> type : event.getEntityTypes()) {
			if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?, ?> renderer) {
				addLayer(renderer, renderers);
			}
		}
	}

	private static void addLayer(LivingEntityRenderer<?, ?, ?> renderer, Set<Object> renderers) {
		// `renderers.add` returns false for a renderer already seen, which stops a second layer
		// being added.
		if (renderer != null && renderer.getModel() instanceof HumanoidModel && renderers.add(renderer)) {
			// A raw cast, because the wildcard type arguments of the renderer cannot be named
			// here.
			renderer.addLayer(new Layer<>((RenderLayerParent) renderer));
		}
	}

	private static final class Layer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
		Layer(RenderLayerParent<S, M> parent) {
			super(parent);
		}

		@Override
		public void submit(
			PoseStack pose,
			SubmitNodeCollector nodes,
			int light,
			S state,
			float yRotation,
			float xRotation
		) {
			Equipment equipped = state.getRenderData(EQUIPMENT);
			if (equipped == null || state.isInvisible || EgoRenderer.replacing(state)
				|| state instanceof AvatarRenderState avatar && avatar.isSpectator) return;
			// A style missing from the map (no resources loaded) is skipped instead of failing.
			Appearance appearance = appearances.get(equipped.style);
			if (appearance == null) return;
			M model = getParentModel();
			pose.pushPose();
			// Applying the root and then the head transform puts the head-local vertices from
			// `prepare` onto the posed head.
			model.root().translateAndRotate(pose);
			model.head.translateAndRotate(pose);
			// Packs the red hurt tint into the overlay coordinate when `hasRedOverlay` is set.
			int overlay = net.minecraft.client.renderer.texture.OverlayTexture.pack(0,
				net.minecraft.client.renderer.texture.OverlayTexture.v(state.hasRedOverlay));
			WigMeshes.submit(appearance.batches, pose, nodes, light, overlay, equipped.foil, true);
			pose.popPose();
		}
	}

	/**
	 * Widens culling bounds by the wig radius times the entity scale; for example, radius 0.6 at
	 * scale 2 gives 1.2. It returns 0 when no wig is worn, the renderer is not humanoid, or the
	 * style did not load.
	 */
	public static double cullingInflation(LivingEntity entity) {
		ItemStack stack = entity.getItemBySlot(EquipmentSlot.HEAD);
		if (!(stack.getItem() instanceof WigItem wig) || !supports(entity)) return 0;
		Appearance appearance = appearances.get(wig.style());
		return appearance == null ? 0 : appearance.radius * entity.getScale();
	}

	@Override
	protected Map<WigItem.Style, Appearance> prepare(ResourceManager manager, ProfilerFiller profiler) {
		try {
			EnumMap<WigItem.Style, Appearance> built = new EnumMap<>(WigItem.Style.class);
			for (WigItem.Style style : WigItem.Style.values()) {
				Identifier parts = Identifier.parse("carmen:wigs/" + style.id() + ".parts.json");
				if (manager.getResource(parts).isPresent()) {
					WigSkinSurface surface = WigSkinSurface.read(manager.getResourceOrThrow(
						Identifier.parse("carmen:wigs/" + style.id() + "_skin.mesh")).open());
					built.put(style, prepare(WigMeshes.read(manager, parts, true), surface));
					// Skips the single-mesh path for a style that already has a multi-part
					// descriptor.
					continue;
				}
				Identifier texture = Identifier.parse("carmen:textures/entity/wigs/" + style.id() + ".png");
				manager.getResourceOrThrow(texture);
				EgoMesh mesh = EgoMesh.read(manager.getResourceOrThrow(
					Identifier.parse("carmen:wigs/" + style.id() + ".mesh")).open());
				WigSkinSurface surface = WigSkinSurface.read(manager.getResourceOrThrow(
					Identifier.parse("carmen:wigs/" + style.id() + "_skin.mesh")).open());
				built.put(style, prepare(texture, mesh, surface));
			}
			return Map.copyOf(built);
		} catch (IOException error) {
			throw new IllegalStateException("Cannot load wearable wigs", error);
		}
	}

	/**
	 * Wraps every batch of a single mesh with the same texture as double-sided, after requiring
	 * bone 0, material 0 and no emissive value.
	 */
	private static Appearance prepare(
		Identifier texture,
		EgoMesh mesh,
		WigSkinSurface surface
	) throws IOException {
		ArrayList<WigMeshes.Batch> local = new ArrayList<>();
		for (EgoMesh.Batch batch : mesh.batches()) {
			if (batch.bone() != 0 || batch.material() != 0 || batch.emissive() != 0) {
				throw new IOException("Wig must contain only opaque head-bound material: " + texture);
			}
			local.add(new WigMeshes.Batch(texture, batch.vertices(), true));
		}
		return prepare(local, surface);
	}

	/**
	 * Moves each batch into head-local space with `headLocal` and measures the bounding radius
	 * over the moved vertices.
	 */
	private static Appearance prepare(
		List<WigMeshes.Batch> source,
		WigSkinSurface surface
	) throws IOException {
		ArrayList<WigMeshes.Batch> local = new ArrayList<>();
		// Largest squared distance from the head origin; the root is taken at the end.
		double radius = 0;
		for (WigMeshes.Batch batch : source) {
			float[] mesh = WigSkinSurface.headLocal(batch.vertices());
			for (int offset = 0; offset < mesh.length; offset += EgoMesh.STRIDE) {
				radius = Math.max(radius, mesh[offset] * mesh[offset]
					+ mesh[offset + 1] * mesh[offset + 1] + mesh[offset + 2] * mesh[offset + 2]);
			}
			local.add(new WigMeshes.Batch(batch.texture(), mesh, batch.doubleSided()));
		}
		// The square root comes last; for example, a farthest vertex at (3, 4, 0) gives 25 and
		// thus a radius of 5.
		return new Appearance(List.copyOf(local), Math.sqrt(radius), surface);
	}

	@Override
	protected void apply(Map<WigItem.Style, Appearance> loaded, ResourceManager manager, ProfilerFiller profiler) {
		// Runs after `prepare` and swaps the whole map in at once.
		appearances = loaded;
	}
}
