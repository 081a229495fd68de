/*
 * Draws one to four swords around each living entity whose SWORD_OF_TEARS_VISUAL attachment is
 * positive. extract collects a Draw for each qualifying entity and stores the list, with the
 * current sword mesh, in the level render state under FRAME. submit reads that Frame back and
 * places each sword relative to the camera, 90 degrees apart and tilted 30 degrees. The sword mesh
 * is memoized and rebuilt only when the despair_swords appearance object changes.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.core.model.NihilAssets;
import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SwordOfTearsRenderer {
    private record Draw(Vec3 center, float yaw, int count) {}
    private record Frame(NihilRenderResources.Draw sword, List<Draw> entities) {}
    private static final ContextKey<Frame> FRAME =
            new ContextKey<>(NihilRenderResources.id("sword_of_tears"));
    /**
     * A one-entry memo: sword is the draw built from cached.
     */
    private static NihilRenderResources.Appearance cached;
    private static NihilRenderResources.Draw sword;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SwordOfTearsRenderer::extract);
        NeoForge.EVENT_BUS.addListener(SwordOfTearsRenderer::submit);
    }

    private SwordOfTearsRenderer() {}

    private static NihilRenderResources.Draw sword() {
        NihilRenderResources.Appearance source = NihilRenderResources.get("despair_swords");
        // Compared by reference, so any new Appearance rebuilds the sword; a null source leaves
        // sword null and submit then draws nothing.
        if (source != cached) {
            cached = source;
            sword = null;
            if (source != null) {
                NihilRenderResources.Draw sample =
                        NihilVisuals.sword("despair_swords", 0D, "front_right", 1F);
                // Visibility is 1 for meshes whose role is weapon and 0 for every other mesh; pose
                // and vertices come from the sample.
                float[] visible = new float[source.model().meshes().size()];
                for (int i = 0; i < visible.length; i++) {
                    visible[i] = source.model().meshes().get(i).role()
                            .equals("weapon") ? 1F : 0F;
                }
                sword = new NihilRenderResources.Draw(
                        source, sample.pose(), sample.vertices(), 1F, "front_right", visible);
            }
        }
        return sword;
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        ArrayList<Draw> draws = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getRenderState().cameraRenderState.pos;
        for (Entity entity : event.getLevel().entitiesForRendering()) {
            // Also skips the camera entity in first person and anything shouldRender rejects for
            // the camera position.
            if (entity instanceof LivingEntity living
                    && living.hasData(ModAttachments.SWORD_OF_TEARS_VISUAL)
                    && living.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) > 0
                    && living.isAlive() && !living.isRemoved() && !living.isInvisible()
                    && !living.isSpectator()
                    && (living != mc.getCameraEntity()
                        || !mc.options.getCameraType().isFirstPerson())
                    && living.shouldRender(camera.x, camera.y, camera.z)) {
                // The center sits at 64% of the box height, 1.152 blocks up for an entity 1.8
                // tall; the count is capped at 4, which fits the 90-degree spacing.
                draws.add(new Draw(living.getPosition(partial).add(0,
                        living.getBbHeight() * .64D, 0),
                        Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot),
                        Math.min(4, living.getData(
                                ModAttachments.SWORD_OF_TEARS_VISUAL))));
            }
        }
        // sword() is resolved once per frame, not once per entity.
        event.getRenderState().setRenderData(FRAME, new Frame(sword(), List.copyOf(draws)));
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(FRAME);
        if (frame == null || frame.sword == null) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (Draw draw : frame.entities) {
            for (int i = 0; i < draw.count; i++) {
                // Camera-relative offset for the pose stack used by this event.
                Vec3 delta = draw.center.subtract(camera);
                PoseStack pose = event.getPoseStack();
                pose.pushPose();
                pose.translate(delta.x, delta.y, delta.z);
                // With yaw 0 and a count of 2, the two Y angles are 45 and 135 degrees.
                pose.mulPose(Axis.YP.rotationDegrees(-draw.yaw + 45F + i * 90));
                pose.mulPose(Axis.ZP.rotationDegrees(30F));
                // Full-bright light and no overlay, so neither world light nor hurt tint changes
                // the swords.
                NihilRenderResources.submit(frame.sword, pose, event.getSubmitNodeCollector(),
                        0x00F0_00F0, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
    }
}
