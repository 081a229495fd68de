/*
 * Scatters animated mist puffs over the surface of a held weapon while the Furioso buff has visual
 * ticks left. As a reload listener, prepare samples 56 points on the cuboids of each carmen item
 * model, moves them through each hand's display transform and keys them by model resource and
 * context; apply then publishes that map in anchors and drops the cached render types. At render
 * time extract stores the tick count in the avatar state, thirdPerson routes each weapon part to
 * its arm, and submit turns the anchors into crossed quads in two passes, the second of which
 * always passes the depth test.
 */
package dev.carmen.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.client.mook.MookChargeRenderer;
import dev.carmen.combat.FuriosoBuff;
import dev.carmen.core.vfx.FuriosoMistCoordinates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Vector3f;

public final class FuriosoMist extends SimplePreparableReloadListener<Map<String, List<Vector3f>>> {
    /**
     * Parses the display blocks of model JSON into ItemTransform objects.
     */
    private static final Gson JSON = new GsonBuilder().registerTypeAdapter(ItemTransform.class,
            new ItemTransform.Deserializer()).create();
    /**
     * Render-state slot holding the remaining visual ticks that extract copies from the player.
     */
    private static final ContextKey<Integer> DURATION = new ContextKey<>(Identifier.parse("carmen:furioso_mist"));
    /**
     * Main pass: translucent and unculled, depth-tested with less-or-equal but not writing depth,
     * so overlapping puffs blend instead of hiding each other.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/furioso_mist")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING").withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Veil pass: the same as the main pass except that the depth test always passes, so veils stay
     * visible through the weapon and the hand.
     */
    private static final RenderPipeline VEIL_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/furioso_mist_veil")).withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING").withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false)).build();
    /**
     * Both render types are built lazily on the first submit after each reload, because apply
     * resets them to null.
     */
    private static RenderType veilMaterial;
    /**
     * Anchor points keyed by model resource plus a suffix such as /firstperson_righthand; the map
     * is empty until the first reload finishes, so submit draws nothing before then.
     */
    private static Map<String, List<Vector3f>> anchors = Map.of();
    private static RenderType material;

    /**
     * Matches by identity against the currently cached types, so a type created before the last
     * reload no longer counts.
     */
    public static boolean isMistMaterial(RenderType type) { return type != null && (type == material || type == veilMaterial); }
    public static void register(net.neoforged.bus.api.IEventBus bus) { bus.addListener((RegisterRenderPipelinesEvent e) -> { e.registerPipeline(PIPELINE); e.registerPipeline(VEIL_PIPELINE); }); bus.addListener((AddClientReloadListenersEvent e) -> e.addListener(Identifier.parse("carmen:furioso_mist"), new FuriosoMist())); }
    /**
     * A missing value, as when extract never ran for this state, counts as not enhanced.
     */
    public static boolean enhanced(AvatarRenderState state) { Integer ticks = state.getRenderData(DURATION); return ticks != null && ticks > 0; }
    /**
     * Non-player entities get 0, which turns the mist off.
     */
    static void extract(LivingEntity entity, AvatarRenderState state) { state.setRenderData(DURATION, entity instanceof Player player ? FuriosoBuff.visualTicks(player) : 0); }

    /**
     * Draws nothing unless a muzzle frame exists, ticks are positive, the avatar is visible and
     * the presentation has a Roland action.
     */
    public static void thirdPerson(AvatarRenderState state, HumanoidArm arm, PoseStack pose, SubmitNodeCollector collector) {
        HumanoidActions.TrailFrame frame = HumanoidActions.muzzleFrame(state);
        Integer ticks = state.getRenderData(DURATION);
        if (frame == null || ticks == null || ticks <= 0 || state.isInvisible
                || !WeaponPresentation.hasRolandAction(frame.presentation())) return;
        for (WeaponPresentation.Part part : frame.presentation().parts()) {
            // Secondary parts go on the off arm and the others on the main arm; only parts on the
            // arm being rendered are submitted, so calling this once per arm draws each part once.
            HumanoidArm slot = part.secondary() ? state.mainArm.getOpposite() : state.mainArm;
            if (slot == arm) submit(part, frame.tick(), ticks, false, arm == HumanoidArm.LEFT, pose, collector);
        }
    }

    public static void submit(WeaponPresentation.Part part, double tick, int ticks, boolean first, boolean left,
            PoseStack pose, SubmitNodeCollector collector) {
        // Parts whose id contains "sheath" never get mist.
        if (ticks <= 0 || part.id().contains("sheath")) return;
        String model = part.model().toString();
        // The katana has separate first- and third-person models, and these swaps rewrite the name
        // to the variant for the current view, so the key finds that view's sampled points; in
        // third person, .../mook_katana.json becomes .../mook_katana_thirdperson.json.
        if (first && model.endsWith("/mook_katana_thirdperson.json")) model = model.replace("/mook_katana_thirdperson.json", "/mook_katana.json");
        if (!first && model.endsWith("/mook_katana.json")) model = model.replace("/mook_katana.json", "/mook_katana_thirdperson.json");
        // The lookup only hits when the part's model string equals the resource key used in
        // prepare.
        List<Vector3f> points = anchors.get(model + "/" + (first ? "firstperson_" : "thirdperson_") + (left ? "lefthand" : "righthand"));
        if (points == null || points.isEmpty()) return;
        if (material == null) material = RenderType.create("carmen_furioso_mist",
                RenderSetup.builder(PIPELINE).withTexture("Sampler0", Identifier.parse("carmen:textures/furioso/mist.png"))
                        .sortOnUpload().createRenderSetup());
        if (veilMaterial == null) veilMaterial = RenderType.create("carmen_furioso_mist_veil",
                RenderSetup.builder(VEIL_PIPELINE).withTexture("Sampler0", Identifier.parse("carmen:textures/furioso/mist.png"))
                        .sortOnUpload().createRenderSetup());
        // fade ramps linearly to full over the first 12 ticks; with 6 ticks left it is 0.5.
        float fade = Math.min(1F, ticks / 12F); ArrayList<float[]> clouds = new ArrayList<>(); ArrayList<float[]> veils = new ArrayList<>();
        // A per-model value in 0..996 that shifts every phase by seed/100, so different weapons do
        // not pulse in step.
        int seed = Math.floorMod(model.hashCode(), 997);
        for (int i = 0; i < points.size(); i++) {
            // Each point's phase cycles from 0 to 1 every 25 ticks, and the golden-ratio step per
            // index staggers neighbours: at tick 0 with seed 0, points 0 and 1 sit at phases 0 and
            // 0.618.
            Vector3f p = points.get(i); double phase = (tick / 25D + i * .61803398875 + seed * .01) % 1D;
            // The golden-angle step per index spreads drift directions around the circle, with a
            // slow spin of .026 rad per tick added.
            double angle = i * 2.39996 + tick * .026;
            // Over one cycle the puff drifts out from .025 to .1 and rises by up to .035, while
            // radius and alpha follow sin(pi*phase): radius is .085 at the ends and .16 at phase
            // 0.5, and alpha goes from 0 up to .98*fade and back, so each puff fades in and out
            // without popping.
            float bloom = (float) (.025 + phase * .075);
            float radius = (float) (.085 + .075 * Math.sin(Math.PI * phase));
            float alpha = (float) (fade * Math.sin(Math.PI * phase) * .98);
            // Layout is x, y, z, radius, alpha, texture column 0..3 and rotation angle; corner
            // reads these fields by index.
            clouds.add(new float[]{p.x + (float) Math.cos(angle) * bloom, p.y + (float) (Math.sin(angle * 1.37) * bloom + phase * .035),
                    p.z + (float) Math.sin(angle) * bloom, radius, alpha, i % 4, (float) angle});
            // Every even-index puff also gets a veil copy 86% as wide and 60% as opaque; in third
            // person the copy is kept only where MookChargeRenderer.visibleWeaponOverlay accepts
            // its position.
            if (i % 2 == 0) { float[] veil = clouds.getLast().clone(); veil[3] *= .86F; veil[4] *= .60F;
                if (first || MookChargeRenderer.visibleWeaponOverlay(pose, veil[0], veil[1], veil[2])) veils.add(veil); }
        }
        // Each puff becomes three quads in mutually perpendicular planes, so it shows some area
        // from any viewing angle.
        collector.submitCustomGeometry(pose, material, (matrix, buffer) -> {
            for (float[] c : clouds) for (int plane = 0; plane < 3; plane++) {
                corner(buffer, matrix, c, -1, -1, plane); corner(buffer, matrix, c, 1, -1, plane);
                corner(buffer, matrix, c, 1, 1, plane); corner(buffer, matrix, c, -1, 1, plane);
            }
        });
        // Veils are submitted at order 1 with the always-pass pipeline, and this submission is
        // skipped when no veil was kept.
        if (!veils.isEmpty()) collector.order(1).submitCustomGeometry(pose, veilMaterial, (matrix, buffer) -> {
            for (float[] c : veils) for (int plane = 0; plane < 3; plane++) {
                corner(buffer, matrix, c, -1, -1, plane); corner(buffer, matrix, c, 1, -1, plane);
                corner(buffer, matrix, c, 1, 1, plane); corner(buffer, matrix, c, -1, 1, plane);
            }
        });
    }

    /**
     * Emits one corner of a puff quad: x and y in {-1, 1} pick the corner, the offset is stretched
     * 1.35 times vertically and rotated by c[6], then laid into the XY plane (plane 0), the YZ
     * plane (plane 1, offset in z and y) or the XZ plane (plane 2, offset in x and z).
     */
    private static void corner(com.mojang.blaze3d.vertex.VertexConsumer buffer, PoseStack.Pose pose, float[] c, int x, int y, int plane) {
        float a = x * c[3], b = y * c[3] * 1.35F;
        float rx = (float) (a * Math.cos(c[6]) - b * Math.sin(c[6]));
        float ry = (float) (a * Math.sin(c[6]) + b * Math.cos(c[6]));
        // The colour is white with alpha from c[4] in the top byte, so alpha .5 gives 127; u
        // covers column c[5] of a four-column strip, for example column 2 spans 0.5 to 0.75, and v
        // covers the full height.
        buffer.addVertex(pose.pose(), c[0] + (plane == 1 ? 0 : rx), c[1] + (plane == 2 ? 0 : ry),
                        c[2] + (plane == 1 ? rx : plane == 2 ? ry : 0))
                .setColor(((int) (255 * c[4])) << 24 | 0xFFFFFF).setUv((c[5] + (x + 1) * .5F) / 4,
                        (y + 1) * .5F).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, 0, 1, 0);
    }

    /**
     * Runs off the render thread during reload and builds the whole anchor map before apply
     * publishes it; an unreadable model aborts the reload with IllegalStateException.
     */
    @Override
    protected Map<String, List<Vector3f>> prepare(ResourceManager manager, ProfilerFiller profiler) {
        HashMap<String, List<Vector3f>> result = new HashMap<>();
        for (var entry : manager.listResources("models/item", id -> id.getNamespace().equals("carmen") && id.getPath().endsWith(".json")).entrySet()) {
            try (var reader = entry.getValue().openAsReader()) {
                JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
                // A model without inline cuboids or a display block has nothing to sample or
                // transform.
                if (!model.has("elements") || !model.has("display")) continue;
                JsonArray elements = model.getAsJsonArray("elements");
                if (elements.isEmpty()) continue;
                // Seeding from the resource key keeps the sampled points identical across reloads.
                Random random = new Random(entry.getKey().hashCode()); ArrayList<Vector3f> surfaces = new ArrayList<>();
                // areas holds running totals of each element's weight, which is half its box
                // surface area (xy + xz + yz), floored at .01 so flat or zero-size elements can
                // still be picked.
                double total = 0; double[] areas = new double[elements.size()];
                for (int i = 0; i < elements.size(); i++) {
                    JsonObject e = elements.get(i).getAsJsonObject(); Vector3f size = vec(e.getAsJsonArray("to")).sub(vec(e.getAsJsonArray("from")));
                    total += Math.max(.01, size.x * size.y + size.x * size.z + size.y * size.z); areas[i] = total;
                }
                // Sample 56 surface points, picking elements weighted by their surface area.
                for (int i = 0; i < 56; i++) {
                    // A linear search for the first running total not below pick: with weights 2
                    // and 6, areas is [2, 8] and a pick of 5 selects element 1.
                    double pick = random.nextDouble() * total; int index = 0; while (index < areas.length - 1 && areas[index] < pick) index++;
                    JsonObject e = elements.get(index).getAsJsonObject(); Vector3f from = vec(e.getAsJsonArray("from")), to = vec(e.getAsJsonArray("to"));
                    Vector3f point = new Vector3f(from.x + (to.x - from.x) * random.nextFloat(), from.y + (to.y - from.y) * random.nextFloat(),
                            from.z + (to.z - from.z) * random.nextFloat()); Vector3f size = new Vector3f(to).sub(from);
                    // A random point inside the box is pushed onto one face; the axis is chosen
                    // with weight equal to the area of the faces normal to it, so a size of 1x4x2
                    // gives weights 8, 2 and 4 for x, y and z, and a coin flip picks the from or
                    // to side.
                    double face = random.nextDouble() * (size.y * size.z + size.x * size.z + size.x * size.y);
                    int axis = face < size.y * size.z ? 0 : face < size.y * size.z + size.x * size.z ? 1 : 2;
                    point.setComponent(axis, random.nextBoolean() ? from.get(axis) : to.get(axis));
                    // Element rotation is applied about its origin, given in degrees; an unknown
                    // axis name leaves the point unrotated.
                    if (e.has("rotation")) { JsonObject r = e.getAsJsonObject("rotation"); Vector3f origin = vec(r.getAsJsonArray("origin"));
                        float angle = (float) Math.toRadians(r.get("angle").getAsDouble()); point.sub(origin);
                        switch (r.get("axis").getAsString()) { case "x" -> point.rotateX(angle); case "y" -> point.rotateY(angle); case "z" -> point.rotateZ(angle); default -> {} }
                        point.add(origin); }
                    surfaces.add(point);
                }
                // Each hand context gets its own transformed copy of the same sampled points; a
                // context missing from display yields null from Gson and is skipped, so submit
                // finds no key and draws nothing for that view.
                for (String context : List.of("firstperson_righthand", "firstperson_lefthand", "thirdperson_righthand", "thirdperson_lefthand")) {
                    ItemTransform transform = JSON.fromJson(model.getAsJsonObject("display").get(context), ItemTransform.class);
                    if (transform == null) continue; PoseStack.Pose pose = new PoseStack.Pose(); transform.apply(context.endsWith("lefthand"), pose);
                    // Points are converted to model units before the display transform is applied,
                    // so the anchors end up in the item's held-pose space.
                    result.put(entry.getKey() + "/" + context, surfaces.stream().map(point -> { var raw = FuriosoMistCoordinates.modelUnits(point.x, point.y, point.z);
                        return new Vector3f((float) raw.x(), (float) raw.y(), (float) raw.z()).mulPosition(pose.pose()); }).toList());
                }
            } catch (IOException exception) { throw new IllegalStateException("Cannot read Furioso surface " + entry.getKey(), exception); }
        }
        // Immutable copy, so the published map cannot change after apply.
        return Map.copyOf(result);
    }

    private static Vector3f vec(JsonArray v) { return new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()); }

    /**
     * Swaps in the new anchors and nulls both render types, so the next submit recreates them.
     */
    @Override protected void apply(Map<String, List<Vector3f>> value, ResourceManager manager, ProfilerFiller profiler) { anchors = value; material = null; veilMaterial = null; }
}
