/*
 * Draws the pianist battle effects on the client from the latest state packet: incoming waves as
 * ring-shaped staves, warning orbs above the four floor quadrants before a floor change, ink
 * bursts when the change lands, and the black and white floor with one symbol per quadrant.
 * receive stores the packet and anchors a local music clock. extract runs each frame, reads that
 * clock and turns the state into an immutable Frame placed in the level render state. submit reads
 * that Frame and emits geometry through render types it creates on first use. The packet, level
 * and clock anchor are static and shared by the payload handler, both render events and the
 * package-level queries.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.boss.PianistBossEntity;
import dev.carmen.core.boss.PianistBattleTimeline;
import dev.carmen.core.boss.PianistMusicClock;
import dev.carmen.core.vfx.PianistStaveShape;
import dev.carmen.network.PianistBattleNetwork;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPauseChangeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side rendering of the pianist battle effects, driven by the music clock from the server's
 * state packets.
 */
public final class PianistBattleRenderer {
    /**
     * ARGB colours for rings and orbs; stave notes and ink impacts use the opposite one so they
     * contrast with what they sit on.
     */
    private static final int BLACK = 0xFF101014;
    private static final int WHITE = 0xFFFAFAFA;
    /**
     * How long after a floor change extract keeps emitting Impact entries; it is also the ink
     * duration for quadrants whose colour changed, while unchanged quadrants fade after 0.35 s.
     */
    private static final double IMPACT_SECONDS = 0.70;
    /**
     * Floor quads sit 0.01 above the block top and marks 0.02 above it, so the marks always lie
     * over the floor quads.
     */
    private static final double FLOOR_OFFSET = 0.01;
    private static final double MARK_OFFSET = 0.02;
    /**
     * Texture sampled by the score and glow materials, so the vertex colour sets what is drawn.
     */
    private static final Identifier PIXEL =
            Identifier.parse("carmen:textures/pianist/effects/white.png");
    /**
     * Both use the translucent emissive pipeline; SOLID writes depth for staves and orbs, GLOW
     * does not, so halos and ink layers do not hide one another.
     */
    private static final RenderPipeline SOLID = pipeline("pianist_score", true);
    private static final RenderPipeline GLOW = pipeline("pianist_glow", false);
    /**
     * Opaque textured pipeline for the floor quads, depth-tested and depth-writing, with culling
     * off so the quads show from either side.
     */
    private static final RenderPipeline FLOOR = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/pianist_floor"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .build();
    /**
     * Key that hands the Frame from extract to submit through the level render state; null means
     * nothing is drawn.
     */
    private static final ContextKey<Frame> FRAME =
            new ContextKey<>(Identifier.parse("carmen:pianist_battle_frame"));
    /**
     * Created lazily in submit; floorMaterials is indexed by colour, 0 for black concrete and 1
     * for white.
     */
    private static RenderType solidMaterial;
    private static RenderType glowMaterial;
    private static final RenderType[] floorMaterials = new RenderType[2];
    /**
     * Indexed by quadrant: bit 0 of the index picks the -x or +x half and bit 1 the -z or +z half,
     * as everywhere else in this class.
     */
    private static final String[] FLOOR_MARKS = {
            "treble_clef", "eighth_note", "beamed_eighth_notes", "quarter_rest"
    };
    private static final RenderType[] markMaterials = new RenderType[4];
    /**
     * Translucent textured pipeline for the quadrant symbols, drawn just above the floor.
     */
    private static final RenderPipeline MARK = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/pianist_floor_mark"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .build();
    /**
     * Latest non-stopped packet; volatile so the render events see the newest assignment from the
     * payload handler.
     */
    private static volatile PianistBattleNetwork.State current;
    /**
     * Level in which current was accepted; checkLevel clears the battle whenever the client's
     * level is a different object.
     */
    private static ClientLevel playbackLevel;
    /**
     * Music time at a reading of CLIENT_CLOCK; musicSeconds extrapolates from it, and receive
     * replaces it as a whole record.
     */
    private static volatile ClockAnchor clock = new ClockAnchor(0.0, 0L);
    /**
     * Kept in step with the game's pause state by the pause, tick, checkLevel and receive paths.
     */
    private static final PianistMusicClock CLIENT_CLOCK = new PianistMusicClock(System::nanoTime);

    /**
     * Builds the shared translucent emissive pipeline; depthWrite alone separates SOLID from GLOW.
     */
    private static RenderPipeline pipeline(String name, boolean depthWrite) {
        return RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(Identifier.parse("carmen:pipeline/" + name))
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, depthWrite))
                .build();
    }

    /**
     * Pipelines and the payload handler go on the given mod bus, and render, logout and pause
     * listeners on the game bus. The pause state is set both on the pause-change event and again
     * at the start of every client tick.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(SOLID);
            event.registerPipeline(GLOW);
            event.registerPipeline(FLOOR);
            event.registerPipeline(MARK);
        });
        bus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(PianistBattleNetwork.State.TYPE,
                        (payload, context) -> receive(payload)));
        NeoForge.EVENT_BUS.addListener(PianistBattleRenderer::extract);
        NeoForge.EVENT_BUS.addListener(PianistBattleRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ignored) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientPauseChangeEvent.Pre event) ->
                CLIENT_CLOCK.setPaused(event.isPaused())
        );
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre ignored) ->
                CLIENT_CLOCK.setPaused(Minecraft.getInstance().isPaused()));
    }

    /**
     * Leaves the clock anchor untouched; the next accepted packet is treated as fresh and
     * reanchors it.
     */
    private static void clear() {
        current = null;
        playbackLevel = null;
    }

    /** Whether a battle is playing in the current client level, which must be the pianist arena. */
    static boolean active() {
        // Compares the level by identity, so a reloaded level object counts as a different level
        // even with the same dimension.
        ClientLevel level = Minecraft.getInstance().level;
        return current != null && level != null && level == playbackLevel
                && level.dimension().equals(ModWorldgen.PIANIST_ARENA);
    }

    /**
     * Called before reading the battle state; on a level change the old battle is dropped before
     * the new level is recorded, so a packet from the previous level is never drawn in the next
     * one.
     */
    private static void checkLevel() {
        CLIENT_CLOCK.setPaused(Minecraft.getInstance().isPaused());
        ClientLevel level = Minecraft.getInstance().level;
        if (level != playbackLevel) {
            clear();
            playbackLevel = level;
        }
    }

    /**
     * Handles one state packet. A stop packet clears only a matching session and is ignored
     * otherwise. Other packets are accepted only in the arena dimension. A new or different
     * session reanchors the clock at the server time. For the same session the anchor moves only
     * if the server is more than 0.05 s ahead of the local estimate: local 10.00 and server 10.03
     * keep the anchor, server 10.08 jumps to 10.08. A server value behind the local one never
     * pulls the clock back.
     */
    private static void receive(PianistBattleNetwork.State state) {
        checkLevel();
        if (state.stopped()) {
            if (current != null && current.session().equals(state.session())) current = null;
            return;
        }
        if (playbackLevel == null || !playbackLevel.dimension().equals(ModWorldgen.PIANIST_ARENA)) {
            return;
        }
        boolean fresh = current == null || !current.session().equals(state.session());
        double now = fresh ? state.musicSeconds() : musicSeconds();
        if (fresh || state.musicSeconds() > now + 0.05) {
            clock = new ClockAnchor(state.musicSeconds(), CLIENT_CLOCK.nowNanos());
        }
        current = state;
        if (fresh) {
            // A fresh session stops every playing sound and schedules the music with a supplier
            // that turns NaN once this session is no longer current.
            Minecraft.getInstance().getSoundManager().stop();
            BossMusicClient.schedulePianist(
                    state.session(), () -> musicSeconds(state.session())
            );
        }
    }

    /**
     * Elapsed client-clock nanoseconds added to the anchor: anchor 12.0 s and 500,000,000 ns later
     * gives 12.5. The anchor is read once so both fields come from the same record.
     */
    private static double musicSeconds() {
        ClockAnchor anchor = clock;
        return anchor.seconds + (CLIENT_CLOCK.nowNanos() - anchor.nanos) / 1e9;
    }

    /**
     * NaN when no battle is held or it belongs to another session, so a caller holding an old
     * session gets no time.
     */
    static double musicSeconds(UUID session) {
        PianistBattleNetwork.State state = current;
        return state != null && state.session().equals(session)
                ? musicSeconds() : Double.NaN;
    }

    /** Music-clock seconds for a boss owned by the local player at the battle center, otherwise NaN. */
    static double performanceSeconds(PianistBossEntity entity) {
        // Distance squared above 1.0 means the boss stands more than one block from the packet's
        // centre.
        checkLevel();
        LocalPlayer player = Minecraft.getInstance().player;
        if (current == null || player == null
                || !player.getUUID().equals(entity.ownerId())
                || entity.position().distanceToSqr(current.center()) > 1.0) {
            return Double.NaN;
        }
        return musicSeconds();
    }

    /**
     * Walks the waves in list order and stops at the first one not yet arrived, so it relies on
     * waves sorted by arrival time. Returns the first arrived wave whose flash strength is
     * positive, or null if there is none.
     */
    static AccentFlash accentFlashAt(double seconds) {
        PianistBattleNetwork.State state = current;
        if (state == null) return null;
        for (PianistBattleNetwork.Wave wave : state.waves()) {
            double age = seconds - wave.arrivalSeconds();
            if (age < 0.0) break;
            float strength = PianistBattleTimeline.accentFlashStrength(age);
            if (strength > 0.0f) return new AccentFlash(wave.white(), strength);
        }
        return null;
    }

    /**
     * Snapshots the battle for this frame. A null Frame is stored when no battle is held so an
     * earlier frame's data is not reused.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        if (current == null) {
            event.getRenderState().setRenderData(FRAME, null);
            return;
        }
        double now = musicSeconds();
        List<Ring> rings = new ArrayList<>();
        for (PianistBattleNetwork.Wave wave : current.waves()) {
            double remaining = wave.arrivalSeconds() - now;
            // A ring shows only during the last 3 seconds before its wave arrives; the negated
            // test also skips a NaN time.
            if (!(remaining > 0.0) || remaining > 3.0) continue;
            rings.add(new Ring(PianistBattleTimeline.waveRadius(remaining), wave.white()));
        }

        List<Orb> orbs = new ArrayList<>();
        for (PianistBattleNetwork.FloorChange floor : current.floorChanges()) {
            double remaining = floor.seconds() - now;
            if (remaining <= 0.0 || remaining > PianistBattleTimeline.WARNING_SECONDS) continue;
            // Height falls linearly from 8.0 blocks at the start of the warning to 0.5 at the
            // change; halfway through the warning it is 4.25.
            double height = 0.5 + 7.5 * remaining / PianistBattleTimeline.WARNING_SECONDS;
            // One orb above each quadrant centre, 12 blocks out on both axes, coloured by that
            // quadrant's bit in the upcoming mask.
            for (int region = 0; region < 4; region++) {
                orbs.add(new Orb(
                        current.center().add((region & 1) == 0 ? -12.0 : 12.0, height,
                                (region & 2) == 0 ? -12.0 : 12.0), (floor.whiteMask() & (1 << region)) != 0
                ));
            }
        }

        // Replays the changes that have already happened, starting from the initial mask, so
        // floorMask ends as the current floor. The loop stops at the first future change, which
        // relies on changes sorted by time.
        int floorMask = current.initialFloorMask();
        List<Impact> impacts = new ArrayList<>();
        for (PianistBattleNetwork.FloorChange floor : current.floorChanges()) {
            if (floor.seconds() > now) break;
            double age = now - floor.seconds();
            // Changes younger than IMPACT_SECONDS add one impact per quadrant; changed compares
            // each bit with the previous mask, so previous 0b0101 and new 0b0011 give XOR 0b0110,
            // marking quadrants 1 and 2 as changed.
            if (age < IMPACT_SECONDS) {
                for (int region = 0; region < 4; region++) {
                    int bit = 1 << region;
                    impacts.add(new Impact(current.center().add((region & 1) == 0 ? -12.0 : 12.0,
                            0.025, (region & 2) == 0 ? -12.0 : 12.0), (floor.whiteMask() & bit) != 0,
                            ((floorMask ^ floor.whiteMask()) & bit) != 0, age
                    ));
                }
            }
            floorMask = floor.whiteMask();
        }
        // Light is sampled once at the centre block and shared by every floor and mark vertex.
        BlockPos floorPosition = BlockPos.containing(current.center());
        event.getRenderState().setRenderData(FRAME, new Frame(
                current.center(), List.copyOf(rings), List.copyOf(orbs), List.copyOf(impacts),
                floorMask,
                LightCoordsUtil.pack(
                        playbackLevel.getBrightness(LightLayer.BLOCK, floorPosition),
                        playbackLevel.getBrightness(LightLayer.SKY, floorPosition)
                )
        ));
    }

    /**
     * Emits the Frame from extract. The floor and marks are submitted at order -1, staves and orbs
     * at 0, and glow at 1; all positions are made relative to the camera.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null) return;
        // Created on first use, after the pipelines have been registered.
        if (solidMaterial == null) solidMaterial = material("carmen_pianist_score", SOLID);
        if (glowMaterial == null) glowMaterial = material("carmen_pianist_glow", GLOW);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (int color = 0; color < 2; color++) {
            if (floorMaterials[color] == null) floorMaterials[color] = floorMaterial(color);
            int selected = color;
            event.getSubmitNodeCollector().order(-1).submitCustomGeometry(
                    event.getPoseStack(), floorMaterials[color], (pose, buffer) -> {
                Vec3 base = frame.center.subtract(camera).add(0.0, FLOOR_OFFSET, 0.0);
                for (int region = 0; region < 4; region++) {
                    // Each colour pass draws only quadrants whose mask bit equals its colour, so
                    // pass 0 with black concrete takes quadrants with bit 0.
                    if (((frame.floorMask >> region) & 1) != selected) continue;
                    // Each quadrant is 24 by 24 one-block quads; bit 0 clear gives x from -24 to
                    // -1, set gives 0 to 23, and bit 1 does the same for z.
                    int left = (region & 1) == 0 ? -24 : 0;
                    int back = (region & 2) == 0 ? -24 : 0;
                    for (int x = left; x < left + 24; x++) {
                        for (int z = back; z < back + 24; z++) {
                            // UV spans 0 to 1 per block, so the concrete texture repeats once per
                            // block.
                            floorVertex(buffer, pose, base.add(x, 0, z), 0, 0, frame.floorLight);
                            floorVertex(buffer, pose, base.add(x, 0, z + 1), 0, 1, frame.floorLight);
                            floorVertex(buffer, pose, base.add(x + 1, 0, z + 1), 1, 1, frame.floorLight);
                            floorVertex(buffer, pose, base.add(x + 1, 0, z), 1, 0, frame.floorLight);
                        }
                    }
                }
            });
        }
        for (int region = 0; region < 4; region++) {
            if (markMaterials[region] == null) {
                markMaterials[region] = RenderType.create(
                        "carmen_pianist_floor_mark_" + region,
                        RenderSetup.builder(MARK)
                                .withTexture("Sampler0", Identifier.parse(
                                        "carmen:textures/pianist/floor_marks/"
                                                + FLOOR_MARKS[region] + ".png"
                                ))
                                .useLightmap()
                                .createRenderSetup()
                );
            }
            int selected = region;
            event.getSubmitNodeCollector().order(-1).submitCustomGeometry(
                    event.getPoseStack(), markMaterials[region], (pose, buffer) -> {
                Vec3 center = frame.center.subtract(camera).add(
                        (selected & 1) == 0 ? -12.0 : 12.0, MARK_OFFSET,
                        (selected & 2) == 0 ? -12.0 : 12.0
                );
                // Symbol ink contrasts with the quadrant: white on a black quadrant and black on a
                // white one.
                int ink = ((frame.floorMask >> selected) & 1) == 0 ? 0xFFFFFFFF : 0xFF000000;
                // A 16 by 16 block symbol centred on the quadrant; u grows toward -x and v toward
                // -z.
                markVertex(buffer, pose, center.add(8, 0, 8), 0, 0, ink, frame.floorLight);
                markVertex(buffer, pose, center.add(8, 0, -8), 0, 1, ink, frame.floorLight);
                markVertex(buffer, pose, center.add(-8, 0, -8), 1, 1, ink, frame.floorLight);
                markVertex(buffer, pose, center.add(-8, 0, 8), 1, 0, ink, frame.floorLight);
            });
        }
        // Rings and orbs share the depth-writing material.
        event.getSubmitNodeCollector().order(0).submitCustomGeometry(event.getPoseStack(), solidMaterial, (pose, buffer) -> {
            Vec3 origin = frame.center.subtract(camera);
            for (Ring ring : frame.rings) {
                stave(buffer, pose, origin, ring.radius, ring.white ? WHITE : BLACK);
            }
            for (Orb orb : frame.orbs) {
                sphere(buffer, pose, orb.position.subtract(camera), orb.white ? WHITE : BLACK);
            }
        });
        // Halos and ink bursts use the non-depth-writing glow material.
        event.getSubmitNodeCollector().order(1).submitCustomGeometry(
                event.getPoseStack(), glowMaterial, (pose, buffer) -> {
            for (Orb orb : frame.orbs) halo(buffer, pose, orb.position.subtract(camera), orb.white);
            for (Impact impact : frame.impacts) {
                inkImpact(buffer, pose, impact.position.subtract(camera), impact);
            }
        });
    }

    // 地板变色时从区域中心扩散的墨迹：不规则的边缘向外扩张，并伴随零星墨点逐渐褪去。
    private static void inkImpact(
            VertexConsumer buffer, PoseStack.Pose pose, Vec3 center, Impact impact
    ) {
        // Time is normalised per impact: changed quadrants last 0.70 s, unchanged 0.35 s. The
        // spread eases out, so at t = 0.5 it is 0.75 and a changed radius is 0.35 + 0.75 * 2.8 =
        // 2.45. Alpha stays full until t = 0.55, then falls to zero; at t = 0.775 a changed impact
        // has 235 * 0.5, truncated to 117.
        double duration = impact.changed ? IMPACT_SECONDS : 0.35;
        double t = impact.age / duration;
        if (t < 0 || t >= 1) return;
        double spread = 1 - (1 - t) * (1 - t);
        double radius = 0.35 + spread * (impact.changed ? 2.8 : 0.65);
        double width = (impact.changed ? 0.65 : 0.25) * (1 - 0.65 * t);
        int alpha = (int) ((impact.changed ? 235 : 130) * Math.min(1, (1 - t) / 0.45));
        // Ink takes the colour opposite the quadrant's new colour.
        int color = (alpha << 24) | ((impact.white ? BLACK : WHITE) & 0xFFFFFF);
        // Grid of 0.25-block cells; extent 15 gives 31 by 31 cells spanning -3.75 to 4.0, enough
        // for the largest changed radius of 3.15 plus edge wobble.
        double pixel = 0.25;
        int extent = impact.changed ? 15 : 6;
        for (int x = -extent; x <= extent; x++) {
            for (int z = -extent; z <= extent; z++) {
                double px = (x + 0.5) * pixel;
                double pz = (z + 0.5) * pixel;
                double angle = Math.atan2(pz, px);
                // Two sine terms wobble the edge by at most 0.21 blocks around the radius.
                double edge = radius + 0.12 * Math.sin(angle * 5) + 0.09 * Math.sin(angle * 9 + 1.3);
                // Per-cell noise in 0 to 1 depends only on the cell, so the pattern stays the same
                // from frame to frame.
                int hash = x * 73428767 ^ z * 912931 ^ 0x5BD1E995;
                hash ^= hash >>> 16;
                double noise = (hash & 255) / 255.0;
                double distance = Math.hypot(px, pz);
                // Rim cells lie within half the width of the edge; past t = 0.35 only cells whose
                // noise exceeds t - 0.35 remain, so the rim breaks up as it fades.
                boolean rim = Math.abs(distance - edge) < width * 0.5 && noise > Math.max(0, t - 0.35);
                // Flecks are the cells with noise above 0.88 in a band just outside the rim that
                // shrinks with t; none remain from t = 0.75, and they sit 0.018 higher than the
                // rim.
                boolean fleck = noise > 0.88 && distance > edge + width * 0.5
                        && distance < edge + 0.45 * (1 - t) && t < 0.75;
                if (!rim && !fleck) continue;
                Vec3 corner = center.add(x * pixel, fleck ? 0.018 : 0, z * pixel);
                quad(buffer, pose, corner, corner.add(0, 0, pixel), corner.add(pixel, 0, pixel),
                        corner.add(pixel, 0, 0), color);
            }
        }
    }

    /**
     * Materials sampling the single texture, sorted on upload because both pipelines blend
     * translucently.
     */
    private static RenderType material(String name, RenderPipeline pipeline) {
        return RenderType.create(name,
                RenderSetup.builder(pipeline)
                        .withTexture("Sampler0", PIXEL)
                        .sortOnUpload()
                        .createRenderSetup());
    }

    /**
     * Colour 0 maps to black concrete and 1 to white; the lightmap makes the floor follow the
     * light sampled in extract.
     */
    private static RenderType floorMaterial(int color) {
        return RenderType.create("carmen_pianist_floor_" + color,
                RenderSetup.builder(FLOOR)
                        .withTexture("Sampler0", Identifier.parse(
                                "minecraft:textures/block/"
                                        + (color == 0 ? "black" : "white") + "_concrete.png"))
                        .useLightmap()
                        .createRenderSetup()
        );
    }

    /**
     * Five bands 0.1 blocks tall follow PianistStaveShape around the circle, with heights scaled
     * by 1.5. There are 48 notes at two radii 0.012 inside and outside the line radius, in the
     * contrasting colour.
     */
    private static void stave(VertexConsumer buffer, PoseStack.Pose pose,
            Vec3 origin, double radius, int color) {
        int noteColor = color == WHITE ? BLACK : WHITE;
        int segments = PianistStaveShape.segments(radius);
        for (int segment = 0; segment < segments; segment++) {
            double from = Math.PI * 2.0 * segment / segments;
            double to = Math.PI * 2.0 * (segment + 1) / segments;
            for (int line = 0; line < 5; line++) {
                double half = 0.05;
                Vec3 a = origin.add(Math.cos(from) * radius,
                        PianistStaveShape.lineCenter(from, line) * 1.5, Math.sin(from) * radius);
                Vec3 b = origin.add(Math.cos(to) * radius,
                        PianistStaveShape.lineCenter(to, line) * 1.5, Math.sin(to) * radius);
                quad(buffer, pose, a.add(0, -half, 0), b.add(0, -half, 0),
                        b.add(0, half, 0), a.add(0, half, 0), color);
            }
        }
        for (double noteRadius : new double[] {radius - 0.012, radius + 0.012}) for (int note = 0; note < 48; note++) {
            double angle = Math.PI * 2.0 * (note + 0.35) / 48.0;
            // Note half-width in radians is capped at 0.04; from a radius of 5.75 upward it is
            // 0.23 / radius, keeping the arc about 0.23 blocks, so at radius 10 it is 0.023.
            double half = Math.min(0.04, 0.23 / Math.max(radius, 0.1));
            // Note heights cycle through 0.17, 0.37 and 0.57.
            double height = 0.17 + (note % 3) * 0.20;
            // 音符由贴在五线谱圆柱面上的几块小四边形拼成。
            cylinderQuad(buffer, pose, origin, noteRadius, angle - half, angle + half,
                    height, height + 0.15, noteColor);
            cylinderQuad(buffer, pose, origin, noteRadius, angle - half * 0.7,
                    angle + half * 0.7, height - 0.035, height + 0.185, noteColor);
            cylinderQuad(buffer, pose, origin, noteRadius, angle + half * 0.45,
                    angle + half, height + 0.06, height + 0.40, noteColor);
            // Every other note gets an extra flag quad beside its stem top.
            if (note % 2 == 0) {
                cylinderQuad(buffer, pose, origin, noteRadius, angle + half,
                        angle + half * 1.65, height + 0.29, height + 0.40, noteColor);
            }
        }
    }

    /**
     * A quad on the cylinder between two angles and two heights, with the heights bent by the
     * stave shape.
     */
    private static void cylinderQuad(VertexConsumer buffer, PoseStack.Pose pose, Vec3 center,
            double radius, double from, double to, double low, double high, int color) {
        Vec3 a = stavePoint(center, radius, from, low);
        Vec3 b = stavePoint(center, radius, to, low);
        Vec3 c = stavePoint(center, radius, to, high);
        Vec3 d = stavePoint(center, radius, from, high);
        quad(buffer, pose, a, b, c, d, color);
    }

    /**
     * Uses the same 1.5 height scale as the stave lines so notes stay on their staff.
     */
    private static Vec3 stavePoint(Vec3 center, double radius, double angle, double height) {
        return center.add(Math.cos(angle) * radius, PianistStaveShape.height(angle, height) * 1.5,
                Math.sin(angle) * radius);
    }

    /**
     * Sphere of radius 0.5 made of 8 latitude bands by 16 longitude steps, 128 quads in all.
     */
    private static void sphere(VertexConsumer buffer, PoseStack.Pose pose, Vec3 center, int color) {
        for (int row = 0; row < 8; row++) for (int column = 0; column < 16; column++) {
            double low = -Math.PI / 2.0 + Math.PI * row / 8.0;
            double high = -Math.PI / 2.0 + Math.PI * (row + 1) / 8.0;
            double from = Math.PI * 2.0 * column / 16.0;
            double to = Math.PI * 2.0 * (column + 1) / 16.0;
            quad(buffer, pose, spherePoint(center, low, from), spherePoint(center, low, to),
                    spherePoint(center, high, to), spherePoint(center, high, from), color);
        }
    }

    private static Vec3 spherePoint(Vec3 center, double latitude, double longitude) {
        return center.add(0.5 * Math.cos(latitude) * Math.cos(longitude), 0.5 * Math.sin(latitude),
                0.5 * Math.cos(latitude) * Math.sin(longitude));
    }

    private static void halo(VertexConsumer buffer, PoseStack.Pose pose, Vec3 center, boolean white) {
        // Since center is camera-relative, the normal points from the orb toward the camera, so
        // the rings always face the viewer; the side fallback covers looking straight up or down.
        Vec3 normal = center.scale(-1.0).normalize();
        Vec3 side = normal.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.001) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(normal).normalize();
        // Three bands from 0.485 to 0.59, starting just inside the sphere's edge, with alpha 210,
        // 75 and 25 fading outward; black orbs get a grey halo.
        for (int ring = 0; ring < 3; ring++) {
            double inner = 0.485 + ring * 0.035;
            double outer = inner + 0.035;
            int alpha = ring == 0 ? 210 : ring == 1 ? 75 : 25;
            int color = (alpha << 24) | (white ? 0x00FFFFFF : 0x00C7C7D0);
            for (int segment = 0; segment < 32; segment++) {
                double a = Math.PI * 2.0 * segment / 32.0;
                double b = Math.PI * 2.0 * (segment + 1) / 32.0;
                Vec3 av = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                Vec3 bv = side.scale(Math.cos(b)).add(up.scale(Math.sin(b)));
                quad(buffer, pose, center.add(av.scale(inner)), center.add(bv.scale(inner)),
                        center.add(bv.scale(outer)), center.add(av.scale(outer)), color);
            }
        }
    }

    /**
     * Emits one quad with corner UVs 0,0 to 0,1 in the order a, b, c, d.
     */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        vertex(buffer, pose, a, 0, 0, color);
        vertex(buffer, pose, b, 1, 0, color);
        vertex(buffer, pose, c, 1, 1, color);
        vertex(buffer, pose, d, 0, 1, color);
    }

    /**
     * Fixed light value and an upward normal for every score and glow vertex.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose,
            Vec3 position, float u, float v, int color) {
        buffer.addVertex(pose.pose(), (float) position.x, (float) position.y, (float) position.z)
                .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    /**
     * White vertex colour leaves the concrete texture unchanged; only the sampled light varies.
     */
    private static void floorVertex(
            VertexConsumer buffer, PoseStack.Pose pose,
            Vec3 position, float u, float v, int light
    ) {
        markVertex(buffer, pose, position, u, v, 0xFFFFFFFF, light);
    }

    private static void markVertex(
            VertexConsumer buffer, PoseStack.Pose pose,
            Vec3 position, float u, float v, int color, int light
    ) {
        buffer.addVertex(pose.pose(), (float) position.x, (float) position.y, (float) position.z)
                .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    private PianistBattleRenderer() {}
    /**
     * Client-clock reading paired with the music seconds that were current at it.
     */
    private record ClockAnchor(double seconds, long nanos) {}
    private record Ring(double radius, boolean white) {}
    private record Orb(Vec3 position, boolean white) {}
    /**
     * white is the quadrant's new colour, changed means it differs from the previous mask, and age
     * is seconds since the change.
     */
    private record Impact(Vec3 position, boolean white, boolean changed, double age) {}
    record AccentFlash(boolean white, float strength) {}
    /**
     * Immutable per-frame snapshot built in extract and read by submit's geometry callbacks.
     */
    private record Frame(
            Vec3 center, List<Ring> rings, List<Orb> orbs,
            List<Impact> impacts, int floorMask, int floorLight
    ) {}
}
