/*
 * Draws a glow at the katana guard while the mook charge action plays: a core orb plus orbiting
 * sparks whose count, size and alpha grow with the fraction of the maximum charge time elapsed.
 * Listeners added by register record the current level, a chunk-aware block view and the camera
 * position when world render state is extracted. They also open a submission window that closes on
 * the custom geometry event. thirdPerson sends each presentation part to the arm it belongs to and
 * calls submit, which in third person hides orbs that a ray from the camera finds blocked. The
 * render type is built on the first submit and dropped by clear on logout.
 */
package dev.carmen.client.mook;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.client.ActionPlayback;
import dev.carmen.client.HumanoidActions;
import dev.carmen.client.WeaponPresentation;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.MookWaveDefinition;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/** Draws the glow gathering at the katana guard while the mook charge is held. */
public final class MookChargeRenderer {
    /**
     * Depth testing always passes and depth is not written, so the glow draws over world geometry;
     * in third person, occlusion is instead checked on the CPU by visible.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/mook_charge"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .build();

    /**
     * Built on the first submit because it needs the glow texture from the wave resources; clear
     * resets it so it is rebuilt.
     */
    private static RenderType material;
    private static ClientLevel worldLevel;
    /**
     * Rebuilt only when the extracted level changes; while null, visible returns false, so no
     * third-person orb is added.
     */
    private static BlockGetter worldBlocks;
    /**
     * World-space ray origin for visible; pose-space points are added to it as camera-relative
     * offsets.
     */
    private static Vec3 cameraPosition = Vec3.ZERO;
    /**
     * True from world render state extraction until the custom geometry submit event; third-person
     * drawing and visibleWeaponOverlay need it set.
     */
    private static boolean worldSubmissionOpen;

    /**
     * center marks the core orb, the only one drawn with a third plane.
     */
    private record Orb(float x, float y, float z, float radius, int alpha, boolean center) {}

    static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        NeoForge.EVENT_BUS.addListener((ExtractLevelRenderStateEvent event) -> {
            // Compared by identity, so the block view is rebuilt only when the client switches
            // level.
            if (worldLevel != event.getLevel()) {
                worldLevel = event.getLevel();
                worldBlocks = loadedBlocks(worldLevel);
            }
            cameraPosition = event.getRenderState().cameraRenderState.pos;
            worldSubmissionOpen = true;
        });
        NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) -> worldSubmissionOpen = false);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * cameraPosition is left as is; the null level alone blocks third-person drawing until the
     * next extraction.
     */
    static void clear() {
        material = null;
        worldLevel = null;
        worldBlocks = null;
        worldSubmissionOpen = false;
    }

    public static void thirdPerson(AvatarRenderState state, HumanoidArm arm, PoseStack pose,
                                   SubmitNodeCollector collector) {
        var frame = HumanoidActions.muzzleFrame(state);
        // A null frame means no muzzle frame is active; invisible avatars draw nothing.
        if (frame == null || state.isInvisible) return;
        for (WeaponPresentation.Part part : frame.presentation().parts()) {
            // Secondary parts go to the off hand: with main arm RIGHT, a secondary part is drawn
            // only on the call for LEFT.
            var slot = part.secondary() ? state.mainArm.getOpposite() : state.mainArm;
            if (slot == arm) submit(part, frame.playing(), frame.tick(), false, arm == HumanoidArm.LEFT, pose, collector);
        }
    }

    public static void submit(WeaponPresentation.Part part, ActionPlayback.Playing playing, double tick,
                              boolean firstPerson, boolean left, PoseStack pose, SubmitNodeCollector collector) {
        var resources = MookWaveResources.current;
        // Draws only for the katana part, during the charge action, and while resources are
        // loaded.
        if (resources == null || playing == null || !part.id().equals("katana")
                || !playing.timeline().definition().id().equals(MookWaveDefinition.CHARGE.id())) return;
        // Third person only draws while this frame's world state has been extracted for the current level.
        if (!firstPerson && (!worldSubmissionOpen || worldLevel != Minecraft.getInstance().level)) return;
        double charge = playing.timeline().seconds(tick);
        // Outside zero to the maximum nothing is drawn. For example, with a 2 second maximum, 0.5
        // seconds gives amount 0.25.
        if (charge < 0 || charge > MookWaveDefinition.INSTANCE.maximumChargeSeconds()) return;
        double amount = Math.clamp(charge / MookWaveDefinition.INSTANCE.maximumChargeSeconds(), 0.0, 1.0);

        TrailProfile.Point muzzle = resources.guard(firstPerson, left);
        if (material == null) {
            material = RenderType.create("carmen_mook_charge", RenderSetup.builder(PIPELINE)
                    .withTexture("Sampler0", resources.glowTexture()).sortOnUpload().createRenderSetup());
        }

        pose.pushPose();
        pose.translate(muzzle.x(), muzzle.y(), muzzle.z());

        // First person draws the glow slightly smaller than third person.
        double scale = firstPerson ? 0.82 : 1.0;
        // Radius grows with amount squared: amount 0.5 gives 0.07 + 0.06 = 0.13, or about 0.107 in
        // first person. Alpha runs from 55 to 250; amount 0.5 gives 152.
        float coreRadius = (float) ((0.07 + 0.24 * amount * amount) * scale);
        int coreAlpha = (int) (55 + 195 * amount);
        var orbs = new ArrayList<Orb>();
        // In third person the core is dropped when the camera ray to the guard is blocked.
        if (firstPerson || visible(pose, 0, 0, 0)) orbs.add(new Orb(0, 0, 0, coreRadius, coreAlpha, true));

        // Truncation gives 2 sparks at the start and 8 at full charge; amount 0.9 gives 2 + 5 = 7.
        int orbitals = 2 + (int) (amount * 6);
        for (int i = 0; i < orbitals; i++) {
            // Progress wraps from 0 to 1, and each spark is offset by a golden-ratio fraction so
            // they are spread out. Distance falls from 0.36 to 0.12 as progress rises, so sparks
            // move inward; angles step by the golden angle in radians.
            double progress = (charge * (1.1 + amount * 1.8) + i * 0.61803398875) % 1.0;
            double angle = i * 2.39996322973 + charge * 0.80;
            double distance = (0.12 + 0.24 * (1.0 - progress)) * scale;
            float x = (float) (Math.cos(angle) * distance);
            float z = (float) (Math.sin(angle) * distance);
            float y = (float) (Math.sin(angle * 1.7) * distance * 0.55);
            float size = (float) ((0.017 + 0.014 * amount) * (1.0 - 0.35 * progress) * scale);
            // The sine fades each spark in and out over its cycle; at progress 0 alpha is 0 and
            // the spark is skipped.
            int alpha = (int) ((60 + 150 * amount) * Math.sin(Math.PI * progress));
            if (alpha > 0 && (firstPerson || visible(pose, x, y, z)))
                orbs.add(new Orb(x, y, z, size, alpha, false));
        }
        // The orb list is built before submission, so the callback only emits vertices and makes
        // no visibility test.
        if (!orbs.isEmpty()) collector.order(1).submitCustomGeometry(pose, material, (matrix, buffer) -> {
            for (var orb : orbs) {
                // Two crossed quads per orb; the core adds a third at 80% alpha so it looks solid
                // from every angle.
                glow(buffer, matrix, orb.x, orb.y, orb.z, orb.radius, 0, orb.alpha);
                glow(buffer, matrix, orb.x, orb.y, orb.z, orb.radius, 1, orb.alpha);
                if (orb.center) glow(buffer, matrix, orb.x, orb.y, orb.z, orb.radius, 2, (int) (orb.alpha * 0.8));
            }
        });
        pose.popPose();
    }

    /** True when the point belongs to this frame's world and no block hides it from the camera. */
    public static boolean visibleWeaponOverlay(PoseStack pose, float x, float y, float z) {
        // Adds the same frame and level check that submit applies in third person, so stale world
        // data is never tested.
        return worldSubmissionOpen && worldLevel == Minecraft.getInstance().level && visible(pose, x, y, z);
    }

    private static boolean visible(PoseStack pose, float x, float y, float z) {
        if (worldBlocks == null) return false;
        var point = new Vector3f(x, y, z).mulPosition(pose.last().pose());
        // Non-finite points, for example NaN from a broken pose, count as hidden.
        if (!point.isFinite()) return false;
        Vec3 eye = cameraPosition;
        Vec3 loaded = eye.add(point.x, point.y, point.z);
        // Collider shapes are tested and fluids ignored; any hit means the point is hidden.
        BlockHitResult hit = worldBlocks.clip(new ClipContext(eye, loaded, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, Minecraft.getInstance().player));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** Read-only view that treats unloaded chunks as solid and exposes no block entities. */
    private static BlockGetter loadedBlocks(ClientLevel level) {
        return new BlockGetter() {
            public BlockEntity getBlockEntity(BlockPos p) { return null; }
            @Override
            public BlockState getBlockState(BlockPos p) {
                // Unloaded chunks read as barriers, so a ray that crosses one counts as blocked.
                return level.hasChunkAt(p) ? level.getBlockState(p) : Blocks.BARRIER.defaultBlockState();
            }
            public FluidState getFluidState(BlockPos p) { return getBlockState(p).getFluidState(); }
            public int getHeight() { return level.getHeight(); }
            public int getMinY() { return level.getMinY(); }
        };
    }

    private static void glow(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
                             float radius, int plane, int alpha) {
        // Corners go around the quad in order; v is 1 on the negative b edge.
        corner(buffer, pose, x, y, z, -radius, -radius, plane, 0, 1, alpha);
        corner(buffer, pose, x, y, z,  radius, -radius, plane, 1, 1, alpha);
        corner(buffer, pose, x, y, z,  radius,  radius, plane, 1, 0, alpha);
        corner(buffer, pose, x, y, z, -radius,  radius, plane, 0, 0, alpha);
    }

    private static void corner(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
                               float a, float b, int plane, float u, float v, int alpha) {
        // Plane 0 offsets x by a and y by b; plane 1 offsets x by a and z by b; plane 2 offsets z
        // by a and y by b.
        float ox = x + (plane == 2 ? 0 : a), oy = y + (plane == 1 ? 0 : b);
        float oz = z + (plane == 0 ? 0 : plane == 1 ? b : a);
        // Alpha is set over full white RGB. For example, alpha 250 shifted left by 24 becomes
        // a negative int, which is still the right bit pattern. 0xF000F0 is full packed block and
        // sky light.
        buffer.addVertex(pose.pose(), ox, oy, oz).setColor((alpha << 24) | 0xFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }

    private MookChargeRenderer() {}
}
