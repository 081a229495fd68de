/*
 * Replaces or decorates player rendering with EGO meshes loaded from resources. On each resource
 * reload, prepare reads the mesh of every Form, converts each batch into a 17-float-per-vertex
 * array with wave coefficients and side markers, and splits limb batches for segmented avatars.
 * apply then builds one render type per texture and swaps in the shared appearances map. A render
 * state modifier copies the active form and item flags into each avatar's state. replacing and
 * allowLayer use those flags to suppress vanilla layers, and Layer uses them to submit meshes bone
 * by bone, while the first-person hand is drawn from an unposed arm model and cancels the vanilla
 * arm.
 */
package dev.carmen.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.model.EgoMesh;
import dev.carmen.core.model.JointSurface;
import dev.carmen.core.model.XiaoHipGuards;
import dev.carmen.core.player.LiuAssociationCoat;
import dev.carmen.core.player.RevengeBook;
import dev.carmen.core.player.SweeperTank;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

/**
 * The prepared value maps each Form to its converted batches; prepare builds it on the reload
 * worker and apply turns it into Appearance entries.
 */
public final class EgoRenderer extends SimplePreparableReloadListener<Map<EgoRenderer.Form, List<EgoRenderer.MeshBatch>>> {
    /**
     * Render-state keys written by the modifier registered in extract; ACTIVE is null when neither
     * transformation is active, and the three flags report whether the coat, tank and book are
     * visible.
     */
    private static final ContextKey<Form> ACTIVE = new ContextKey<>(Identifier.parse("carmen:ego_form"));
    private static final ContextKey<Boolean> COAT = new ContextKey<>(Identifier.parse("carmen:liu_coat"));
    private static final ContextKey<Boolean> TANK = new ContextKey<>(Identifier.parse("carmen:sweeper_tank"));
    private static final ContextKey<Boolean> BOOK = new ContextKey<>(Identifier.parse("carmen:revenge_book"));

    /**
     * Each constant names a mesh and its textures; a batch's material number indexes the texture
     * list, so RED_MIST and XIAO have two materials and the others one.
     */
    enum Form {
        RED_MIST("kali/red_mist_ego.mesh",
                "textures/entity/kali/red_mist_armor.png",
                "textures/entity/kali/red_mist_coat.png"),
        XIAO("xiao/ego/xiao_ego.mesh",
                "textures/entity/xiao/ego/xiao_ego.png",
                "textures/entity/xiao/ego/xiao_ego.png"),
        LIU_COAT("xiao/ego/liu_association_coat.mesh",
                "textures/entity/xiao/ego/xiao_ego.png"),
        SWEEPER_TANK("sweepers/a/sweeper_tank.mesh",
                "textures/entity/sweepers/a.png"),
        REVENGE_BOOK("ricardo/items/revenge_book.mesh",
                "textures/entity/ricardo/ricardo.png");

        final Identifier mesh;
        final Identifier[] textures;

        Form(String mesh, String... textures) {
            // Paths are relative, so the namespace is prefixed here; xiao/ego/xiao_ego.mesh
            // becomes carmen:xiao/ego/xiao_ego.mesh.
            this.mesh = Identifier.parse("carmen:" + mesh);
            this.textures = Arrays.stream(textures).map(path -> Identifier.parse("carmen:" + path)).toArray(Identifier[]::new);
        }
    }

    /**
     * A form ready to draw: the prepared batches plus one render type per texture, in the same
     * order as Form.textures.
     */
    private record Appearance(List<MeshBatch> meshes, RenderType[] materials) {}
    /**
     * Replaced whole by apply and read without locking by the render code; it is empty until the
     * first reload completes, so replacing returns false and vanilla rendering stays until then.
     */
    private static volatile Map<Form, Appearance> appearances = Map.of();
    /**
     * Entity pipeline with per-face lighting and culling off, so both sides of every face are
     * drawn; every EGO render type is built on it.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/red_mist_ego"))
            .withShaderDefine("PER_FACE_LIGHTING").withSampler("Sampler1").withCull(false).build();
    // Unposed player models for the first-person hand: wide arms at 0, slim arms at 1.
    private static final ModelPart[] HANDS = {
            LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64).bakeRoot(),
            LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64).bakeRoot()
    };
    /**
     * Floats per prepared vertex: 0 to 2 position, 3 to 4 UV, 5 to 7 normal, 8 to 15 four
     * cosine/sine coefficient pairs for the sway, 16 the side-edge sign.
     */
    private static final int STRIDE = 17;

    /**
     * bone indexes the parts array in submitAppearance (0 head, 1 body, 2 right arm, 3 left arm, 4
     * right leg, 5 left leg); a non-null connections list makes draw render joint connectors
     * instead of data.
     */
    record MeshBatch(int bone, int material, float emissive, boolean segmented, boolean lower, float[] data, List<JointSurface.Edge> connections, XiaoHipGuards.Guard hipGuard) {}

    /**
     * The reload listener, state modifier, layer and pipeline go on the given bus; the
     * first-person hook goes on the game bus at high priority so it runs, and can cancel, before
     * normal-priority listeners.
     */
    public static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(Identifier.parse("carmen:ego_appearances"), new EgoRenderer()));
        bus.addListener(EgoRenderer::extract);
        bus.addListener(EgoRenderer::layers);
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, EgoRenderer::firstPerson);
    }

    private static void extract(RegisterRenderStateModifiersEvent event) {
        // Runs for every avatar renderer when its state is extracted, so the flags reflect the
        // player at that frame.
        event.registerEntityModifier(new TypeToken<AvatarRenderer<?>>() {}, (player, state) -> {
            state.setRenderData(ACTIVE, form(player));
            state.setRenderData(COAT, LiuAssociationCoat.visible(player));
            state.setRenderData(TANK, SweeperTank.visible(player));
            state.setRenderData(BOOK, RevengeBook.visible(player));
        });
    }

    private static Form form(Entity entity) {
        // Xiao takes precedence when both transformations report active.
        return XiaoEgoTransformation.active(entity) ? Form.XIAO : RedMistTransformation.active(entity) ? Form.RED_MIST : null;
    }

    public static boolean replacing(LivingEntityRenderState state) {
        // Spectators, and forms whose appearance is not loaded, fall back to vanilla rendering.
        return state instanceof AvatarRenderState avatar && !avatar.isSpectator
                && avatar.getRenderData(ACTIVE) != null && appearances.containsKey(avatar.getRenderData(ACTIVE));
    }

    public static boolean allowLayer(LivingEntityRenderState state, RenderLayer<?, ?> layer) {
        // The vanilla cape is hidden whenever the Liu coat or sweeper tank is visible, even with
        // no active form.
        if (layer instanceof CapeLayer && state instanceof AvatarRenderState avatar
                && (Boolean.TRUE.equals(avatar.getRenderData(COAT))
                || Boolean.TRUE.equals(avatar.getRenderData(TANK)))) return false;
        // While replacing, only this class's layer and held items remain; every other layer is
        // dropped.
        return !replacing(state) || layer instanceof Layer || layer instanceof ItemInHandLayer<?, ?>;
    }

    private static void layers(EntityRenderersEvent.AddLayers event) {
        // One layer is added per skin type so both wide and slim player renderers draw the meshes.
        for (PlayerModelType skin : event.getSkins()) {
            var renderer = event.getPlayerRenderer(skin);
            if (renderer != null) renderer.addLayer(new Layer(renderer));
        }
    }

    private static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        Layer(AvatarRenderer<AbstractClientPlayer> renderer) { super(renderer); }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
            // Invisible or spectating players get no meshes at all, the book included.
            if (state.isInvisible || state.isSpectator) return;
            // One main appearance is chosen: the active form first, then the tank, then the coat;
            // so a visible coat is not drawn under Red Mist.
            Form shown = replacing(state) ? state.getRenderData(ACTIVE)
                    : Boolean.TRUE.equals(state.getRenderData(TANK)) ? Form.SWEEPER_TANK
                    : Boolean.TRUE.equals(state.getRenderData(COAT)) ? Form.LIU_COAT : null;
            if (shown != null) submitAppearance(shown, getParentModel(), state, pose, collector, light);
            // The Xiao form is always drawn together with the Liu association coat.
            if (shown == Form.XIAO) submitAppearance(Form.LIU_COAT, getParentModel(), state, pose, collector, light);
            // The book does not depend on the main choice and is drawn alongside any of them.
            if (Boolean.TRUE.equals(state.getRenderData(BOOK))) submitAppearance(Form.REVENGE_BOOK, getParentModel(), state, pose, collector, light);
        }
    }

    /**
     * Entry point for other renderers that draw Red Mist on their own humanoid model.
     */
    static void submitRedMistAppearance(HumanoidModel<?> model, LivingEntityRenderState state,
            PoseStack pose, SubmitNodeCollector submitNodeCollector, int packedLight) {
        submitAppearance(Form.RED_MIST, model, state, pose, submitNodeCollector, packedLight);
    }

    /**
     * Draws every batch of a form attached to its model part; does nothing if the form has not
     * loaded.
     */
    private static void submitAppearance(Form form, HumanoidModel<?> model, LivingEntityRenderState state, PoseStack pose,
                                  SubmitNodeCollector collector, int lightCoords) {
        Appearance appearance = appearances.get(form);
        if (appearance == null) return;
        // The coat follows the cape swing: half the lean plus the flap, clamped to 0..60 degrees;
        // lean 40 and flap 5 give 25 degrees about X, applied after each bone transform.
        Quaternionf coat = form == Form.LIU_COAT && state instanceof AvatarRenderState avatar
                ? new Quaternionf().rotationX((float) Math.toRadians(Math.clamp(avatar.capeLean * 0.5f + avatar.capeFlap, 0f, 60f)))
                : null;
        ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        pose.pushPose();
        model.root().translateAndRotate(pose);
        // Ticks to seconds; the same wave values are shared by every batch of this draw.
        float time = state.ageInTicks / 20f;
        float[] wave = waves(time);
        for (MeshBatch batch : appearance.meshes) {
            boolean segmented = state instanceof HumanoidRenderState humanoid && SegmentedAvatar.enabled(humanoid);
            // Limb batches exist as an unsplit and a segmented set; only the set matching the
            // avatar's current mode is drawn, while head and body batches are always drawn.
            if (batch.bone >= 2 && batch.bone <= 5 && batch.segmented != segmented) continue;
            pose.pushPose();
            parts[batch.bone].translateAndRotate(pose);
            if (coat != null) pose.mulPose(coat);
            // Hip guards pitch about their hinge by an angle derived from the body and leg
            // rotations, so they follow the leg relative to the torso.
            if (batch.hipGuard != null) {
                var guard = batch.hipGuard;
                ModelPart leg = parts[guard.legBone()];
                var body = new Quaternionf().rotationZYX(model.body.zRot, model.body.yRot, model.body.xRot);
                var limb = new Quaternionf().rotationZYX(leg.zRot, leg.yRot, leg.xRot);
                float pitch = XiaoHipGuards.forwardPitch(body, limb);
                pose.rotateAround(new Quaternionf().rotationX(pitch), 0f, EgoMesh.local(1, 1, guard.hingeY()), guard.hingeZ() / 16f);
            }
            // Only segmented batches get the joint rotation; unsplit ones pass null to draw.
            Quaternionf lower = batch.segmented && state instanceof HumanoidRenderState humanoid
                    ? SegmentedAvatar.jointRotation(humanoid, batch.bone) : null;
            // Lower halves bend around the joint line at y = 4/16 for arms and 6/16 for legs, the
            // same height prepareBatch splits at.
            if (batch.lower && lower != null) pose.rotateAround(lower, 0f, (batch.bone < 4 ? 4f : 6f) / 16f, 0f);
            // The overlay switches to the red hurt tint when hasRedOverlay is set.
            draw(appearance, batch, pose, collector, lightCoords, OverlayTexture.pack(0, OverlayTexture.v(state.hasRedOverlay)), wave, batch.segmented ? lower : null);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Replaces the first-person arm while a form is active and its appearance is loaded.
     */
    private static void firstPerson(RenderArmEvent event) {
        Form form = form(event.getPlayer());
        Appearance appearance = form == null ? null : appearances.get(form);
        if (appearance == null || event.getPlayer().isInvisible() || event.getPlayer().isSpectator()) return;
        boolean left = event.getArm() == HumanoidArm.LEFT;
        // Slim skins use the baked model at index 1 so the arm matches the thinner shape.
        boolean slim = event.getPlayer().getSkin().model().name().equals("SLIM");
        ModelPart arm = HANDS[slim ? 1 : 0].getChild(left ? "left_arm" : "right_arm");
        // The shared part is reset on each call so no earlier pose carries over, then tilted 0.1
        // rad about Z, mirrored per side.
        arm.resetPose();
        arm.zRot = left ? -0.1f : 0.1f;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        arm.translateAndRotate(pose);
        // Time 0 gives a fixed sway: every sine is 0 and every cosine 1.
        float[] wave = waves(0f);
        for (MeshBatch batch : appearance.meshes) {
            // Only unsplit batches of the arm's own bone are drawn: bone 2 for the right arm, 3
            // for the left.
            if (!batch.segmented && batch.bone == (left ? 3 : 2))
                draw(appearance, batch, pose, event.getSubmitNodeCollector(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, wave, null);
        }
        pose.popPose();
        // Cancelling stops the vanilla arm from being drawn under the mesh.
        event.setCanceled(true);
    }

    /**
     * Four sine/cosine pairs at fixed angular speeds; draw combines each pair with a vertex's
     * coefficients into one phase-shifted sine.
     */
    private static float[] waves(float time) {
        return new float[]{
                (float) Math.sin(time * 1.17), (float) Math.cos(time * 1.17),
                (float) Math.sin(time * 1.8), (float) Math.cos(time * 1.8),
                (float) Math.sin(time * 2.71), (float) Math.cos(time * 2.71),
                (float) Math.sin(time * 1.48), (float) Math.cos(time * 1.48)
        };
    }

    private static void draw(Appearance appearance, MeshBatch batch, PoseStack pose,
                             SubmitNodeCollector collector, int lightCoords, int overlay, float[] wave, Quaternionf lower) {
        // Emissive becomes a 0..15 light level in packed units of 16; 1.0 gives 240 and 0.5 gives
        // round(7.5) = 8, so 128. Each channel then takes the brighter of this and the world
        // light.
        int fullBright = Math.round(batch.emissive * 15f) * 16;
        // Packed light keeps block light in the low 16 bits and sky light in the high 16 bits.
        int blockLight = Math.max(lightCoords & 0xffff, fullBright);
        int skyLight = Math.max(lightCoords >>> 16, fullBright);
        int light = blockLight | (skyLight << 16);
        // batch.material must be below the form's texture count.
        RenderType material = appearance.materials[batch.material];
        collector.submitCustomGeometry(pose, material, (matrix, buffer) -> {
            float[] v = batch.data;
            // Connector batches carry empty data and are drawn from their edge list, bent by the
            // lower rotation at the joint height.
            if (batch.connections != null) {
                JointConnectorRenderer.draw(batch.connections, lower, (batch.bone < 4 ? 4f : 6f) / 16f, 1f, matrix, buffer, light, overlay, 0xffffffff, wave);
                return;
            }
            // Offset each vertex by its precomputed wave coefficients.
            for (int i = 0; i < v.length; i += STRIDE) {
                // With c = cos(phase)*a and s = sin(phase)*a, x gains a*sin(1.17t - phase); weight
                // 0 gives a = 0 and no motion.
                float x = v[i] + v[i + 8] * wave[0] - v[i + 9] * wave[1];
                // Push side-face vertices slightly outward while the lower segment is bent.
                if (batch.lower && lower != null && JointSurface.outerSign(lower) != 0f)
                    x += v[i + 16] * JointSurface.RENDER_BIAS_PIXELS / 16f;
                // Y sums two such terms at 1.8 and 2.71 rad/s; Z has one at 1.48.
                float y = v[i + 1] + v[i + 10] * wave[2] - v[i + 11] * wave[3]
                        + v[i + 12] * wave[4] - v[i + 13] * wave[5];
                float z = v[i + 2] + v[i + 14] * wave[6] - v[i + 15] * wave[7];
                buffer.addVertex(matrix.pose(), x, y, z)
                        .setColor(-1).setUv(v[i + 3], v[i + 4]).setOverlay(overlay)
                        .setLight(light).setNormal(matrix, v[i + 5], v[i + 6], v[i + 7]);
            }
        });
    }

    @Override
    protected Map<Form, List<MeshBatch>> prepare(ResourceManager resources, ProfilerFiller profiler) {
        try {
            EnumMap<Form, List<MeshBatch>> loaded = new EnumMap<>(Form.class);
            // The coat mesh is read once and used both as the LIU_COAT form and to cut the coat
            // layer out of the Xiao mesh.
            EgoMesh coat = EgoMesh.read(resources.getResourceOrThrow(Form.LIU_COAT.mesh).open());
            for (Form form : Form.values()) {
                // Textures are only checked for existence here, so a missing one aborts the reload
                // before any render type is built.
                for (Identifier texture : form.textures) resources.getResourceOrThrow(texture);
                EgoMesh source = form == Form.LIU_COAT
                        ? coat
                        : EgoMesh.read(resources.getResourceOrThrow(form.mesh).open());
                List<XiaoHipGuards.Guard> guards = List.of();
                // The Xiao mesh contains the coat and hip guard layers; both are removed from the
                // main mesh, and the guards are added back below as separate batches that carry
                // their Guard.
                if (form == Form.XIAO) {
                    try (BufferedReader manifest = resources.getResourceOrThrow(Identifier.parse("carmen:xiao/ego/xiao_ego.manifest.json")).openAsReader()) {
                        guards = XiaoHipGuards.read(source, manifest);
                    }
                    source = source.withoutLayer(coat);
                    for (XiaoHipGuards.Guard guard : guards) source = source.withoutLayer(guard.mesh());
                }
                ArrayList<MeshBatch> meshes = new ArrayList<>();
                for (EgoMesh.Batch batch : source.batches()) meshes.addAll(prepareBatch(form, batch, null));
                for (XiaoHipGuards.Guard guard : guards) {
                    for (EgoMesh.Batch batch : guard.mesh().batches()) meshes.addAll(prepareBatch(form, batch, guard));
                }
                loaded.put(form, List.copyOf(meshes));
            }
            return Map.copyOf(loaded);
        } catch (IOException error) { throw new IllegalStateException("Cannot load EGO appearance", error); }
    }

    private static List<MeshBatch> prepareBatch(Form form, EgoMesh.Batch batch, XiaoHipGuards.Guard hipGuard) {
        // Converts one batch from EgoMesh.STRIDE floats per vertex into the 17-float layout, with
        // positions mapped into the bone's local space.
        float[] source = batch.vertices();
        float[] result = new float[batch.vertexCount() * STRIDE];
        for (int si = 0, di = 0; si < source.length; si += EgoMesh.STRIDE) {
            for (int axis = 0; axis < 3; axis++)
                result[di + axis] = EgoMesh.local(batch.bone(), axis, source[si + axis]);
            result[di + 3] = source[si + 3]; result[di + 4] = source[si + 4];
            // Red Mist's first material has all normals flipped; Y is negated for every form, so
            // for that material only X and Z change sign in the end.
            float normalSign = form == Form.RED_MIST && batch.material() == 0 ? -1f : 1f;
            result[di + 5] = source[si + 5] * normalSign;
            result[di + 6] = -source[si + 6] * normalSign;
            result[di + 7] = source[si + 7] * normalSign;
            // The vertex weight drives the sway: phase spreads it around the circle and along raw
            // Z, and amplitude grows with its square; weight 0.5 at z 10 gives phase 3.65 and
            // amplitude 0.005.
            float weight = source[si + 8];
            float phase = weight * 6.2f + source[si + 2] * 0.055f;
            float amplitude = 0.32f * weight * weight / 16f;
            // Slots 8, 10, 12 and 14 feed the x term, the two y terms and the z term of draw, with
            // scales 0.52, -0.66, -0.34 and 0.28 and phase factors 1, 1, 1.31 and 0.8.
            coefficient(result, di + 8, amplitude * 0.52f, phase);
            coefficient(result, di + 10, -amplitude * 0.66f, phase);
            coefficient(result, di + 12, -amplitude * 0.34f, phase * 1.31f);
            coefficient(result, di + 14, amplitude * 0.28f, phase * 0.8f);
            di += STRIDE;
        }
        // Mark every vertex that shares a position with a side-facing vertex
        // with the sign of that side's normal.
        HashMap<List<Integer>, Float> sideEdges = new HashMap<>();
        for (int i = 0; i < result.length; i += STRIDE) {
            // A normal with |x| above 0.999 marks a face pointing straight sideways; positions are
            // keyed by exact float bits, so only bit-identical positions match, and a later side
            // vertex at the same spot overwrites the sign.
            if (Math.abs(result[i + 5]) > 0.999f) {
                sideEdges.put(List.of(Float.floatToIntBits(result[i]),
                        Float.floatToIntBits(result[i + 1]), Float.floatToIntBits(result[i + 2])),
                        Math.signum(result[i + 5]));
            }
        }
        for (int i = 0; i < result.length; i += STRIDE) {
            // Slot 16 gets the side's sign for every vertex sharing a side position, including
            // corners of other faces, and 0 otherwise; draw uses it to push them sideways while a
            // lower half bends.
            result[i + 16] = sideEdges.getOrDefault(List.of(Float.floatToIntBits(result[i]),
                    Float.floatToIntBits(result[i + 1]), Float.floatToIntBits(result[i + 2])), 0f);
        }
        // Limb batches additionally get upper and lower halves split at the joint,
        // plus connectors between them, for segmented avatars.
        MeshBatch original = new MeshBatch(batch.bone(), batch.material(), batch.emissive(), false, false, result, null, hipGuard);
        // Head and body batches are never split.
        if (batch.bone() < 2 || batch.bone() > 5) return List.of(original);
        // Split height in bone space: 4/16 for arms, 6/16 for legs, matching the bend pivot used
        // when drawing.
        float joint = (batch.bone() < 4 ? 4f : 6f) / 16f;
        // Order: the unsplit original (the only one keeping the hip guard), the upper half, the
        // lower half, and a connector batch with no vertex data.
        return List.of(original,
                new MeshBatch(batch.bone(), batch.material(), batch.emissive(), true, false,
                        JointSurface.half(result, STRIDE, joint, false), null, null),
                new MeshBatch(batch.bone(), batch.material(), batch.emissive(), true, true,
                        JointSurface.half(result, STRIDE, joint, true), null, null),
                new MeshBatch(batch.bone(), batch.material(), batch.emissive(), true, false,
                        new float[0], JointSurface.connections(result, STRIDE, joint, 0.0625f), null));
    }

    private static void coefficient(float[] target, int at, float amplitude, float phase) {
        // Paired with the wave array so that cos(p)*sin(w) - sin(p)*cos(w) = sin(w - p).
        target[at] = (float) Math.cos(phase) * amplitude;
        target[at + 1] = (float) Math.sin(phase) * amplitude;
    }

    @Override
    protected void apply(Map<Form, List<MeshBatch>> loaded, ResourceManager resources, ProfilerFiller profiler) {
        EnumMap<Form, Appearance> next = new EnumMap<>(Form.class);
        loaded.forEach((form, meshes) -> {
            RenderType[] materials = new RenderType[form.textures.length];
            for (int i = 0; i < materials.length; i++) {
                materials[i] = RenderType.create("carmen_ego_" + form.name().toLowerCase(Locale.ROOT) + "_" + i,
                        RenderSetup.builder(PIPELINE).withTexture("Sampler0", form.textures[i]).useLightmap().useOverlay().createRenderSetup());
            }
            next.put(form, new Appearance(List.copyOf(meshes), materials));
        });
        // The map is swapped in one assignment, so readers see either the old or the new complete
        // set of forms.
        appearances = Map.copyOf(next);
    }
}
