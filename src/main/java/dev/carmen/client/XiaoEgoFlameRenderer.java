/*
 * Each frame, extract turns the Xiao Ego state of nearby players into one immutable list of
 * camera-relative quads and stores it in the level render state under FRAME. A player is skipped
 * if BookEgoTransformation is active, they are dead, spectating or invisible, or more than 96
 * blocks away. At most 24 players are drawn. Aura quads come from RedMistAuraMesh and use texture
 * slot 0. Ground and eruption quads come from XiaoEgoFlameMesh and use slot 1 or 2 by layer.
 * Later, submit reads the list, groups it by slot and emits one custom-geometry node per non-empty
 * slot, using render types cached in MATERIALS.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.vfx.ArgaliaSlashMesh;
import dev.carmen.core.vfx.RedMistAuraMesh;
import dev.carmen.core.vfx.XiaoEgoFlameMesh;
import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Renders Xiao Ego flame effects from one immutable extracted frame. */
public final class XiaoEgoFlameRenderer {
    /**
     * Indexed by Quad.texture: 0 is the aura sheet, 1 the slash body and 2 the ribbons, and
     * MATERIALS uses the same indices.
     */
    private static final Identifier[] TEXTURES = {
        Identifier.parse("carmen:textures/entity/kali/red_mist_aura.png"),
        Identifier.parse("carmen:textures/vfx/argalia/slash_body.png"),
        Identifier.parse("carmen:textures/vfx/argalia/slash_ribbons.png"),
    };
    /**
     * Pipeline for slots 1 and 2: translucent blending, no face culling, and a less-or-equal depth
     * test without depth writes, so opaque geometry hides the flames but flame quads never occlude
     * each other.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
        .withLocation(Identifier.parse("carmen:pipeline/xiao_ego_fire"))
        .withFragmentShader(Identifier.parse("carmen:core/xiao_fire"))
        .withShaderDefine("NO_OVERLAY")
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .build();
    /**
     * Render type per texture slot, built on first use in submit; slot 0 uses AURA_PIPELINE and
     * the others PIPELINE.
     */
    private static final RenderType[] MATERIALS = new RenderType[TEXTURES.length];
    private static final RenderPipeline AURA_PIPELINE = TransformationAuraPipeline.create(
        "carmen:pipeline/xiao_ego_aura", true);
    /**
     * Key used to pass the quad list from extract to submit through the level render state.
     */
    private static final ContextKey<List<Quad>> FRAME =
        new ContextKey<>(Identifier.parse("carmen:xiao_ego_fire"));

    /**
     * The overlay field carries per-vertex data. Aura vertices store the aura quad's shaderData
     * there, while ground vertices take the three-argument constructor and get NO_OVERLAY.
     */
    private record Vertex(Vec3 point, float u, float v, int overlay) {
        private Vertex(Vec3 point, float u, float v) {
            this(point, u, v, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * texture is an index into TEXTURES and MATERIALS, and color is shared by all four corners.
     */
    private record Quad(Vertex a, Vertex b, Vertex c, Vertex d, int color, int texture) {}

    /**
     * The pipeline listener goes on the given bus, while extract and submit listen on the game
     * event bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(PIPELINE);
            event.registerPipeline(AURA_PIPELINE);
            // Emptying the cache whenever pipelines are registered makes submit rebuild each
            // render type against the newly registered pipelines.
            Arrays.fill(MATERIALS, null);
        });
        NeoForge.EVENT_BUS.addListener(XiaoEgoFlameRenderer::extract);
        NeoForge.EVENT_BUS.addListener(XiaoEgoFlameRenderer::submit);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Fractional game tick used as the clock for every animation below; for example, tick 1000
        // with partial 0.25 gives 1000.25.
        double now = (double) event.getLevel().getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getRenderState().cameraRenderState.pos;
        List<Quad> mesh = new ArrayList<>();
        int count = 0;
        for (AbstractClientPlayer player : event.getLevel().players()) {
            // The cap test uses count, which only grows for players that actually draw, so skipped
            // players never use up the 24 slots.
            if ((BookEgoTransformation.active(player) || !player.isAlive() || player.isSpectator() || player.isInvisible()
                || player.position().distanceToSqr(camera) > 96.0 * 96.0 || count >= 24)) continue;
            long charge = player.getData(ModAttachments.XIAO_EGO_CHARGE);
            long burst = player.getData(ModAttachments.XIAO_EGO_BURST);
            boolean active = player.getData(ModAttachments.XIAO_EGO_TRANSFORMED);
            // A negative burst means none; otherwise the eruption lasts 20 ticks from its start
            // tick. With burst 1000, now 1019.9 is erupting and now 1020.0 is not.
            boolean erupting = burst >= 0 && now >= burst && now - burst < 20.0;
            // With no transformation, a negative charge and no running eruption, the player draws
            // nothing and is not counted.
            if (!active && charge < 0 && !erupting) continue;
            count++;
            // True only when the camera shows this player's own first-person view; the mesh
            // builders receive it.
            boolean first = mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == player;
            // Subtracting the camera keeps coordinates small before they are narrowed to float in
            // vertex.
            Vec3 body = player.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)).subtract(camera);
            // The ambient aura is always added, with its sprite clock scaled by 0.55 so it cycles
            // more slowly than the game tick.
            aura(mesh, body, RedMistAuraMesh.ambient(now, active, first, false, player.getId()), now * 0.55);
            if (charge >= 0) aura(mesh, body,
                RedMistAuraMesh.sustainedCharge(now - charge, first, false, player.getId()), now - charge);
            if (erupting) {
                aura(mesh, body, RedMistAuraMesh.build(now - burst, true, first, false, player.getId()), now - burst);
                // Eruption flames are anchored at the stored origin, not the player's current
                // position, so they stay put if the player moves.
                Vec3 origin = player.<Vec3>getData(ModAttachments.XIAO_EGO_ORIGIN).subtract(camera);
                ground(mesh, origin, XiaoEgoFlameMesh.ground(now - burst));
                ground(mesh, origin, XiaoEgoFlameMesh.eruption(now - burst));
            }
        }
        // Copying freezes the frame, so later changes to mesh cannot reach submit.
        event.getRenderState().setRenderData(FRAME, List.copyOf(mesh));
    }

    private static void aura(List<Quad> mesh, Vec3 base, List<RedMistAuraMesh.Quad> source, double time) {
        // Picks one of 8 stacked sprite frames: time 12.6 gives floor(10.08) = 10, and 10 mod 8 =
        // 2. floorMod keeps negative times within 0..7.
        int frame = Math.floorMod((long) Math.floor(time * 0.8), 8);
        for (RedMistAuraMesh.Quad q : source) {
            mesh.add(new Quad(auraVertex(base, q.a(), frame, q.shaderData()), auraVertex(base, q.b(), frame, q.shaderData()),
                auraVertex(base, q.c(), frame, q.shaderData()), auraVertex(base, q.d(), frame, q.shaderData()), q.color(), 0));
        }
    }

    private static Vertex auraVertex(Vec3 base, RedMistAuraMesh.Vertex v, int frame, int shaderData) {
        // Treats the sheet as 32 units wide and 512 tall, with eight 64-unit frames, and insets
        // half a unit on each side. For example, frame 2 with v = 0 maps to 128.5 / 512.
        return new Vertex(base.add(v.x(), v.y(), v.z()), (0.5F + v.u() * 31.0F) / 32.0F,
            (frame * 64 + 0.5F + v.v() * 63.0F) / 512.0F, shaderData);
    }

    /**
     * Layer 0 goes to slot 1 (slash body), and every other layer goes to slot 2 (ribbons).
     */
    private static void ground(List<Quad> mesh, Vec3 base, List<ArgaliaSlashMesh.Quad> source) {
        for (ArgaliaSlashMesh.Quad q : source) mesh.add(new Quad(
            groundVertex(base, q.a()), groundVertex(base, q.b()),
            groundVertex(base, q.c()), groundVertex(base, q.d()),
            q.color(), q.layer() == 0 ? 1 : 2));
    }

    private static Vertex groundVertex(Vec3 base, ArgaliaSlashMesh.Vertex v) {
        // Lifted 0.025 blocks so ground quads sit just above the surface beneath them.
        return new Vertex(base.add(v.x(), v.y() + 0.025, v.z()), v.u(), v.v());
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Quad> frame = event.getLevelRenderState().getRenderData(FRAME);
        // Missing or empty frame data submits nothing and leaves MATERIALS untouched.
        if (frame == null || frame.isEmpty()) return;
        for (int i = 0; i < TEXTURES.length; i++) {
            if (MATERIALS[i] == null) MATERIALS[i] = RenderType.create(
                "carmen_xiao_ego_fire_" + i,
                RenderSetup.builder(i == 0 ? AURA_PIPELINE : PIPELINE)
                    .withTexture("Sampler0", TEXTURES[i])
                    .sortOnUpload()
                    .createRenderSetup());
            int texture = i;
            // Splits the frame by slot so each texture's quads go out under their own render type.
            List<Quad> quads = frame.stream().filter(q -> q.texture == texture).toList();
            if (quads.isEmpty()) continue;
            // Each slot gets its own order value (2, 3, 4), so the aura, body and ribbons go into
            // separate ordered groups.
            event.getSubmitNodeCollector().order(2 + i).submitCustomGeometry(event.getPoseStack(), MATERIALS[i], (pose, buffer) -> {
                for (Quad q : quads) {
                    vertex(buffer, pose, q.a, q.color);
                    vertex(buffer, pose, q.b, q.color);
                    vertex(buffer, pose, q.c, q.color);
                    vertex(buffer, pose, q.d, q.color);
                }
            });
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vertex v, int color) {
        // Uses maximum packed light so world lighting does not darken the flames; the normal is
        // fixed upward.
        buffer.addVertex(pose.pose(), (float) v.point.x, (float) v.point.y, (float) v.point.z)
            .setColor(color).setUv(v.u, v.v).setOverlay(v.overlay)
            .setLight(15728880).setNormal(pose, 0, 1, 0);
    }

    private XiaoEgoFlameRenderer() {}
}
