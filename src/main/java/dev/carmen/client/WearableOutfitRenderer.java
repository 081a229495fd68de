/*
 * Loads a 3D mesh for each wearable outfit piece on every resource reload and draws the worn
 * pieces on humanoid entities and on the first-person arm. On reload, prepare reads each piece's
 * mesh and checks its textures and materials. It then turns every mesh batch into bone-local
 * vertex arrays for wide and slim arms, and apply publishes the result in a static map. For each
 * entity, a render-state modifier records bitmasks of worn and glinting pieces and hides the
 * skin's outer layers under them. The Layer added to each humanoid renderer reads those bitmasks
 * and submits every worn piece's batches, posed by the model's bones. Until register has wired
 * these hooks and a reload has finished, the map is empty and nothing is drawn.
 */
package dev.carmen.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.core.model.EgoMesh;
import dev.carmen.core.model.JointSurface;
import dev.carmen.core.model.OutfitHemMotion;
import dev.carmen.registry.ModItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * An instance only loads meshes; all rendering state and every render-time method is static and
 * reads the map that apply sets.
 */
public final class WearableOutfitRenderer
    extends SimplePreparableReloadListener<Map<WearableOutfitRenderer.Piece, WearableOutfitRenderer.Appearance>> {

    /**
     * extract stores each entity's Equipment under this key, and the layer reads it back, drawing
     * nothing when it is absent.
     */
    private static final ContextKey<Equipment> EQUIPMENT =
        new ContextKey<>(Identifier.parse("carmen:wearable_outfit"));
    /**
     * Floats per vertex in every batch array; vertex loops step by it and the quad swap in prepare
     * steps by four times it.
     */
    private static final int STRIDE = 9;
    /**
     * apply replaces the whole map after each reload, and it is only read afterwards; it is
     * volatile so render code sees the new map. It starts empty, so every lookup returns null and
     * nothing draws before the first load.
     */
    private static volatile Map<Piece, Appearance> appearances = Map.of();
    /**
     * Bare player models baked once: index 0 has wide arms, index 1 slim arms. They are shared by
     * every firstPerson call, which re-poses the arm each time.
     */
    private static final ModelPart[] HANDS = {
        LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64).bakeRoot(),
        LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64).bakeRoot()};

    /**
     * Each constant's ordinal is its bit in Equipment's long masks, and a shift count is taken mod
     * 64, so the enum must stay within 64 constants. Enum order is also the draw order of worn
     * pieces and the order in which firstPerson picks a chest piece.
     */
    enum Piece {
        SUIT("roland/outfit", "black_suit", EquipmentSlot.CHEST, false, "suit.png"),
        TROUSERS("roland/outfit", "black_trousers", EquipmentSlot.LEGS, false, "suit.png"),
        SHOES("roland/outfit", "black_shoes", EquipmentSlot.FEET, false, "suit.png"),
        MIMICRY_CHEST("kali/mimicry_armor", "mimicry_chestplate", EquipmentSlot.CHEST, true,
            "mimicry_chestplate.png"), MIMICRY_LEGS("kali/mimicry_armor", "mimicry_leggings", EquipmentSlot.LEGS,
            false, "mimicry_leggings.png"), MIMICRY_FEET("kali/mimicry_armor", "mimicry_boots", EquipmentSlot.FEET,
            false, "mimicry_boots.png"), KALI_JACKET("kali/outfit", "jacket", EquipmentSlot.CHEST, false, true,
            "outfit.png", "outfit.png"), KALI_TROUSERS("kali/outfit", "trousers", EquipmentSlot.LEGS, false, true,
            "outfit.png", "outfit.png"), KALI_SHOES("kali/outfit", "shoes", EquipmentSlot.FEET, false, true,
            "outfit.png", "outfit.png"), XIAO_JACKET("xiao/outfit", "jacket", EquipmentSlot.CHEST, true,
            "outfit.png"), XIAO_TROUSERS("xiao/outfit", "trousers", EquipmentSlot.LEGS, false,
            "outfit.png"), XIAO_SHOES("xiao/outfit", "shoes", EquipmentSlot.FEET, false,
            "outfit.png"), YANG_JACKET("yang/outfit", "jacket", EquipmentSlot.CHEST, true,
            "outfit.png"), YANG_TROUSERS("yang/outfit", "trousers", EquipmentSlot.LEGS, false,
            "outfit.png"), YANG_SHOES("yang/outfit", "shoes", EquipmentSlot.FEET, false,
            "outfit.png"), MALKUTH_JACKET("malkuth", "jacket", EquipmentSlot.CHEST),
        MALKUTH_TROUSERS("malkuth", "trousers", EquipmentSlot.LEGS),
        MALKUTH_SHOES("malkuth", "shoes", EquipmentSlot.FEET), YESOD_JACKET("yesod", "jacket", EquipmentSlot.CHEST),
        YESOD_TROUSERS("yesod", "trousers", EquipmentSlot.LEGS),
        YESOD_SHOES("yesod", "shoes", EquipmentSlot.FEET), HOD_JACKET("hod", "jacket", EquipmentSlot.CHEST),
        HOD_TROUSERS("hod", "trousers", EquipmentSlot.LEGS), HOD_SHOES("hod", "shoes", EquipmentSlot.FEET),
        NETZACH_JACKET("netzach", "jacket", EquipmentSlot.CHEST),
        NETZACH_TROUSERS("netzach", "trousers", EquipmentSlot.LEGS),
        NETZACH_SHOES("netzach", "shoes", EquipmentSlot.FEET), TIPHERETH_JACKET("tiphereth", "jacket",
            EquipmentSlot.CHEST), TIPHERETH_TROUSERS("tiphereth", "trousers", EquipmentSlot.LEGS),
        TIPHERETH_SHOES("tiphereth", "shoes", EquipmentSlot.FEET), GEBURA_JACKET("gebura", "jacket",
            EquipmentSlot.CHEST), GEBURA_TROUSERS("gebura", "trousers", EquipmentSlot.LEGS),
        GEBURA_SHOES("gebura", "shoes", EquipmentSlot.FEET), CHESED_JACKET("chesed", "jacket",
            EquipmentSlot.CHEST), CHESED_TROUSERS("chesed", "trousers", EquipmentSlot.LEGS),
        CHESED_SHOES("chesed", "shoes", EquipmentSlot.FEET),
        BINAH_JACKET("binah", "jacket", EquipmentSlot.CHEST), BINAH_TROUSERS("binah", "trousers", EquipmentSlot.LEGS),
        BINAH_SHOES("binah", "shoes", EquipmentSlot.FEET), HOKMA_JACKET("hokma", "jacket", EquipmentSlot.CHEST),
        HOKMA_TROUSERS("hokma", "trousers", EquipmentSlot.LEGS), HOKMA_SHOES("hokma", "shoes", EquipmentSlot.FEET);

        final Identifier mesh;
        final EquipmentSlot slot;
        final boolean coversHands;
        final String libraryItem;
        final boolean movingHem;
        final List<Identifier> textures;

        /**
         * Named pieces with no moving hem and no library item key; each texture string becomes one
         * material slot.
         */
        Piece(String folder, String id, EquipmentSlot slot, boolean coversHands, String... textures) {
            this(folder, id, slot, coversHands, null, false, textures);
        }

        Piece(String folder, String id, EquipmentSlot slot, boolean coversHands, boolean movingHem, String... textures) {
            this(folder, id, slot, coversHands, null, movingHem, textures);
        }

        /**
         * Library outfits: ("hod", "jacket", CHEST) gives mesh
         * carmen:library_floors/outfits/hod/jacket.mesh, item key "hod_jacket", a moving hem and
         * two materials that both point at outfit.png.
         */
        Piece(String style, String piece, EquipmentSlot slot) {
            this("library_floors/outfits/" + style, piece, slot, false, style + "_" + piece, true,
                new String[]{"outfit.png", "outfit.png"});
        }

        Piece(String folder, String id, EquipmentSlot slot, boolean coversHands, String libraryItem, boolean movingHem,
            String[] textures) {
            // For example, SUIT resolves to carmen:roland/outfit/black_suit.mesh.
            this.mesh = Identifier.parse("carmen:" + folder + "/" + id + ".mesh");
            this.slot = slot;
            this.coversHands = coversHands;
            this.libraryItem = libraryItem;
            this.movingHem = movingHem;
            // A batch's material number indexes this list; prepare rejects any mesh whose material
            // reaches the list size.
            this.textures = Arrays.stream(textures)
                .map(texture -> Identifier.parse("carmen:textures/entity/" + folder + "/" + texture)).toList();
        }

        /**
         * Named pieces compare against their own registered item. Every other constant looks its
         * item up by libraryItem, which only the three-argument constructor sets, so a new
         * constant built another way needs its own case here.
         */
        boolean matches(ItemStack stack) {
            return switch (this) {
                case SUIT -> stack.is(ModItems.BLACK_SUIT.get());
                case TROUSERS -> stack.is(ModItems.BLACK_TROUSERS.get());
                case SHOES -> stack.is(ModItems.BLACK_SHOES.get());
                case MIMICRY_CHEST -> stack.is(ModItems.MIMICRY_CHESTPLATE.get());
                case MIMICRY_LEGS -> stack.is(ModItems.MIMICRY_LEGGINGS.get());
                case MIMICRY_FEET -> stack.is(ModItems.MIMICRY_BOOTS.get());
                case KALI_JACKET -> stack.is(ModItems.KALI_JACKET.get());
                case KALI_TROUSERS -> stack.is(ModItems.KALI_TROUSERS.get());
                case KALI_SHOES -> stack.is(ModItems.KALI_SHOES.get());
                case XIAO_JACKET -> stack.is(ModItems.XIAO_JACKET.get());
                case XIAO_TROUSERS -> stack.is(ModItems.XIAO_TROUSERS.get());
                case XIAO_SHOES -> stack.is(ModItems.XIAO_SHOES.get());
                case YANG_JACKET -> stack.is(ModItems.YANG_JACKET.get());
                case YANG_TROUSERS -> stack.is(ModItems.YANG_TROUSERS.get());
                case YANG_SHOES -> stack.is(ModItems.YANG_SHOES.get());
                default -> stack.is(ModItems.LIBRARY_OUTFITS.get(libraryItem).get());
            };
        }
    }

    /**
     * worn has a piece's bit set when the item in its slot matches it, and foil has it set when
     * that worn item also has a glint. For example, SUIT (ordinal 0) and SHOES (ordinal 2) worn
     * gives worn = 5.
     */
    private record Equipment(long worn, long foil) {
        boolean wears(Piece piece) {
            return (worn & 1L << piece.ordinal()) != 0;
        }

        boolean foil(Piece piece) {
            return (foil & 1L << piece.ordinal()) != 0;
        }

        /**
         * True when any worn piece sits in this slot; extract uses it to decide which skin layers
         * to hide.
         */
        boolean wears(EquipmentSlot slot) {
            for (Piece piece : Piece.values()) {
                if (piece.slot == slot && wears(piece))
                    return true;
            }
            return false;
        }
    }

    /**
     * bone indexes the six-part array built in Layer.submit, and bones 2 to 5 are limbs. segmented
     * marks the variants split at the joint, and lower marks the half turned by the joint
     * rotation. When connectors is set, vertices is empty and the connectors are drawn instead.
     */
    record Batch(int bone, int material, boolean segmented, boolean lower, float[] vertices,
        List<JointSurface.Edge> connectors) {}

    /**
     * Batches for wide and slim skins; only the arm vertices differ between the two lists.
     */
    record Appearance(List<Batch> standard, List<Batch> slim) {}

    /**
     * Adds the reload listener, the render-state modifier and the layer hook to the given bus, and
     * the first-person arm handler at LOW priority to the game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
            Identifier.parse("carmen:wearable_outfit"), new WearableOutfitRenderer()));
        bus.addListener(WearableOutfitRenderer::extract);
        bus.addListener(WearableOutfitRenderer::layers);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, WearableOutfitRenderer::firstPerson);
    }

    /**
     * A piece counts as worn when the item in its slot matches it; glint is recorded only for worn
     * pieces.
     */
    private static Equipment equipment(LivingEntity entity) {
        long worn = 0;
        long foil = 0;
        for (Piece piece : Piece.values()) {
            ItemStack stack = entity.getItemBySlot(piece.slot);
            if (piece.matches(stack)) {
                worn |= 1L << piece.ordinal();
                if (stack.hasFoil())
                    foil |= 1L << piece.ordinal();
            }
        }
        return new Equipment(worn, foil);
    }

    /**
     * Runs for every living renderer's state but stops at non-humanoid ones. For players and
     * mannequins, a worn chest piece hides the jacket and both sleeve layers, and a worn leg or
     * foot piece hides both pant layers, leaving only the base skin under the mesh.
     */
    private static void extract(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<?, ?, ?>>() {}, (entity, state) -> {
            if (!(state instanceof HumanoidRenderState))
                return;
            Equipment equipped = equipment(entity);
            state.setRenderData(EQUIPMENT, equipped);
            if (state instanceof AvatarRenderState avatar) {
                if (equipped.wears(EquipmentSlot.CHEST)) {
                    avatar.showJacket = false;
                    avatar.showLeftSleeve = false;
                    avatar.showRightSleeve = false;
                }
                if (equipped.wears(EquipmentSlot.LEGS) || equipped.wears(EquipmentSlot.FEET)) {
                    avatar.showLeftPants = false;
                    avatar.showRightPants = false;
                }
            }
        });
    }

    /**
     * Covers player and mannequin renderers for every skin model and every other living renderer
     * with a humanoid model. The identity set keeps a renderer reached twice from getting two
     * layers, which would draw each outfit twice.
     */
    private static void layers(EntityRenderersEvent.AddLayers event) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var skin : event.getSkins()) {
            addLayer(event.getPlayerRenderer(skin), seen);
            addLayer(event.getMannequinRenderer(skin), seen);
        }
        for (var entity : event.getEntityTypes()) {
            var renderer = event.getRenderer(entity);
            if (renderer instanceof LivingEntityRenderer<?, ?, ?> living)
                addLayer(living, seen);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addLayer(LivingEntityRenderer<?, ?, ?> renderer, Set<Object> seen) {
        // Skips null renderers and those without a humanoid model; the unchecked cast only lets
        // the layer reach the humanoid model's part fields.
        if (renderer != null && renderer.getModel() instanceof HumanoidModel && seen.add(renderer)) {
            ((LivingEntityRenderer<LivingEntity, HumanoidRenderState, HumanoidModel<HumanoidRenderState>>) renderer)
                .addLayer(new Layer<>((RenderLayerParent<HumanoidRenderState, HumanoidModel<HumanoidRenderState>>) renderer));
        }
    }

    private static final class Layer<S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends RenderLayer<S, M> {

        Layer(RenderLayerParent<S, M> renderer) {
            super(renderer);
        }

        /**
         * Nothing is drawn when no piece is worn, the entity is invisible or a spectator, or
         * EgoRenderer.replacing reports the state. The hem angles are computed once per entity and
         * shared by every batch.
         */
        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
            Equipment equipped = state.getRenderData(EQUIPMENT);
            if (equipped == null || equipped.worn == 0 || state.isInvisible)
                return;
            if (state instanceof AvatarRenderState avatar && avatar.isSpectator)
                return;
            if (EgoRenderer.replacing(state))
                return;
            M model = this.getParentModel();
            // This order must match the bone numbers stored in the meshes; pivot also relies on
            // it, treating 2 and 3 as arms and 4 and 5 as legs.
            ModelPart[] parts =
                {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
            // Only avatars whose skin model is named "SLIM" get the narrowed arms; other humanoids
            // use the standard batches.
            boolean slim = state instanceof AvatarRenderState avatar && avatar.skin.model().name().equals("SLIM");
            boolean segmented = SegmentedAvatar.enabled(state);
            // The leg pitches are measured relative to the body, so the hem follows the legs
            // rather than a body lean.
            Quaternionf bodyRotation = new Quaternionf().rotationZYX(model.body.zRot, model.body.yRot, model.body.xRot);
            float rightPitch = relativeLegPitch(bodyRotation, model.rightLeg);
            float leftPitch = relativeLegPitch(bodyRotation, model.leftLeg);
            // Non-avatar humanoids have no cape values, so only the leg pitches drive their rear
            // hem.
            float hemAngle = state instanceof AvatarRenderState avatar
                ? OutfitHemMotion.rearAngleRadians(avatar.capeLean, avatar.capeFlap, rightPitch, leftPitch)
                : OutfitHemMotion.rearAngleRadians(0.0F, 0.0F, rightPitch, leftPitch);
            float frontAngle = OutfitHemMotion.frontAngleRadians(rightPitch, leftPitch);
            // Turns on the red damage tint in the overlay when the state asks for it.
            int overlay = OverlayTexture.pack(0, OverlayTexture.v(state.hasRedOverlay));
            pose.pushPose();
            // The root transform comes first, and each batch is then posed by its own bone inside
            // it, the same way the model's parts are drawn.
            model.root().translateAndRotate(pose);
            for (Piece piece : Piece.values()) {
                if (!equipped.wears(piece))
                    continue;
                Appearance appearance = appearances.get(piece);
                if (appearance == null)
                    continue;
                for (Batch batch : slim ? appearance.slim : appearance.standard) {
                    // Limb batches exist in both a whole and a segmented variant; only the matching one is drawn.
                    if (batch.bone >= 2 && batch.segmented != segmented)
                        continue;
                    pose.pushPose();
                    parts[batch.bone].translateAndRotate(pose);
                    // Segmented batches get the joint rotation, and draw also needs it for
                    // connector batches; whole batches get null.
                    Quaternionf lower =
                        batch.segmented ? SegmentedAvatar.jointRotation(state, batch.bone) : null;
                    // The lower half turns about the x/z axis through the joint height: 4/16 up a
                    // limb for arms and 6/16 for legs.
                    if (batch.lower)
                        pose.rotateAround(lower, 0, pivot(batch.bone), 0);
                    draw(piece, batch, pose, collector, light, overlay, lower, equipped.foil(piece),
                        hemAngle, frontAngle);
                    pose.popPose();
                }
            }
            pose.popPose();
        }
    }

    /**
     * Expresses the leg rotation in body space (inverse body times leg) and rotates the +y axis by
     * it; atan2(z, y) is then the forward pitch. With no body rotation and leg xRot 0.5, +y
     * becomes (0, cos 0.5, sin 0.5), giving 0.5.
     */
    private static float relativeLegPitch(Quaternionf bodyRotation, ModelPart leg) {
        Vector3f down = new Quaternionf(bodyRotation).conjugate()
            .mul(new Quaternionf().rotationZYX(leg.zRot, leg.yRot, leg.xRot))
            .transform(new Vector3f(0.0F, 1.0F, 0.0F));
        return (float) Math.atan2(down.z, down.y);
    }

    /**
     * Takes the first chest piece in enum order that matches the chest item, and returns without
     * cancelling, so the default arm draws, when there is none or its appearance is not loaded.
     * Otherwise it draws a bare arm, unless the piece covers hands, then the arm's unsegmented
     * outfit batch, and cancels the default arm.
     */
    private static void firstPerson(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (player.isInvisible() || player.isSpectator())
            return;
        Piece piece = null;
        for (Piece candidate : Piece.values()) {
            if (candidate.slot == EquipmentSlot.CHEST
                && candidate.matches(player.getItemBySlot(EquipmentSlot.CHEST))) {
                piece = candidate;
                break;
            }
        }
        if (piece == null)
            return;
        Appearance appearance = appearances.get(piece);
        if (appearance == null)
            return;

        boolean slim = player.getSkin().model().name().equals("SLIM");
        boolean left = event.getArm() == HumanoidArm.LEFT;
        ModelPart arm = HANDS[slim ? 1 : 0].getChild(left ? "left_arm" : "right_arm");
        // HANDS is shared, so the pose is reset and the slight outward roll and hidden sleeve are
        // set again on every call.
        arm.resetPose();
        arm.visible = true;
        arm.zRot = left ? -0.1F : 0.1F;
        arm.getChild(left ? "left_sleeve" : "right_sleeve").visible = false;
        PoseStack pose = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // Pieces that cover hands skip the skin arm, so their mesh is the whole visible arm.
        if (!piece.coversHands)
            collector.submitModelPart(arm, pose, RenderTypes.entityTranslucent(player.getSkin().body().texturePath()),
                event.getPackedLight(), OverlayTexture.NO_OVERLAY, null);

        pose.pushPose();
        arm.translateAndRotate(pose);
        for (Batch batch : slim ? appearance.slim : appearance.standard) {
            // Bone 3 is the left arm and bone 2 the right. Zero hem angles mean no hem motion in
            // first person, and the glint comes from the current chest item.
            if (!batch.segmented && batch.bone == (left ? 3 : 2))
                draw(piece, batch, pose, collector, event.getPackedLight(), OverlayTexture.NO_OVERLAY, null,
                    player.getItemBySlot(EquipmentSlot.CHEST).hasFoil(), 0.0F, 0.0F);
        }
        pose.popPose();
        event.setCanceled(true);
    }

    /**
     * Joint height within a limb: bones below 4 give 4/16 = 0.25, and legs give 6/16 = 0.375.
     */
    private static float pivot(int bone) {
        return (bone < 4 ? 4 : 6) / 16.0F;
    }

    /**
     * Only the body's material 1 batch of a movingHem piece bends; every other batch gets zero
     * angles, which submit treats as unbent. A glint item draws the same geometry a second time
     * with the armor glint render type.
     */
    private static void draw(Piece piece, Batch batch, PoseStack pose, SubmitNodeCollector collector, int light,
        int overlay, Quaternionf lower, boolean foil, float hemAngle, float frontAngle) {
        boolean movingHem = piece.movingHem && batch.bone == 1 && batch.material == 1;
        float angle = movingHem ? hemAngle : 0.0F;
        float front = movingHem ? frontAngle : 0.0F;
        submit(batch, pose, collector, light, overlay, lower,
            RenderTypes.entityCutout(piece.textures.get(batch.material)), angle, front);
        if (foil)
            submit(batch, pose, collector, light, overlay, lower, RenderTypes.armorEntityGlint(), angle, front);
    }

    /**
     * Connector batches go to JointConnectorRenderer and return. Other batches write their
     * vertices directly, with the hem bend applied when either angle is positive.
     */
    private static void submit(Batch batch, PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
        Quaternionf lower, RenderType material, float hemAngle,
        float frontAngle) {
        collector.submitCustomGeometry(pose, material, (matrix, buffer) -> {
            if (batch.connectors != null) {
                JointConnectorRenderer.draw(batch.connectors, lower, pivot(batch.bone), 1.0F, matrix, buffer, light,
                    overlay, -1, null);
                return;
            }
            // When outerSign is non-zero, lower halves shift each vertex's x by 0.000125 times its
            // stored side sign, moving it away from the limb centre; a vertex with side -1 moves
            // 0.000125 toward -x.
            float bias =
                batch.lower && JointSurface.outerSign(lower) != 0.0F ? 0.000125F : 0.0F;
            float[] vertices = batch.vertices;
            // Scratch space for the bent y, z and normal, reused for each vertex; x and uv stay as
            // stored. Zero or negative angles allocate nothing and draw the stored values.
            float[] bent = hemAngle > 0.0F || frontAngle > 0.0F ? new float[5] : null;
            for (int i = 0; i < vertices.length; i += STRIDE) {
                if (bent != null)
                    OutfitHemMotion.transform(vertices[i + 1], vertices[i + 2], vertices[i + 5],
                        vertices[i + 6], vertices[i + 7], hemAngle, frontAngle, bent);
                buffer.addVertex(matrix.pose(), vertices[i] + vertices[i + 8] * bias,
                    bent == null ? vertices[i + 1] : bent[0], bent == null ? vertices[i + 2] : bent[1])
                    .setColor(-1).setUv(vertices[i + 3], vertices[i + 4]).setOverlay(overlay).setLight(light)
                    .setNormal(matrix, bent == null ? vertices[i + 5] : bent[2],
                        bent == null ? vertices[i + 6] : bent[3], bent == null ? vertices[i + 7] : bent[4]);
            }
        });
    }

    @Override
    protected Map<Piece, Appearance> prepare(ResourceManager manager, ProfilerFiller profiler) {
        try {
            EnumMap<Piece, Appearance> result = new EnumMap<>(Piece.class);
            for (Piece piece : Piece.values()) {
                for (Identifier texture : piece.textures)
                    manager.getResourceOrThrow(texture);
                EgoMesh mesh = EgoMesh.read(manager.getResourceOrThrow(piece.mesh).open());
                if (mesh.batches().stream().anyMatch(batch -> batch.material() >= piece.textures.size()))
                    throw new IOException("Unknown outfit material in " + piece.mesh);
                result.put(piece, new Appearance(prepare(mesh, false), prepare(mesh, true)));
            }
            return Map.copyOf(result);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load wearable outfits", error);
        }
    }

    /**
     * Builds the whole batch for every mesh batch and, for limb bones only, three more: the upper
     * half, the lower half and an empty-vertex batch carrying the joint connectors.
     */
    private static List<Batch> prepare(EgoMesh mesh, boolean slim) {
        ArrayList<Batch> result = new ArrayList<>();
        for (EgoMesh.Batch batch : mesh.batches()) {
            float[] source = batch.vertices();
            float[] data = new float[source.length];
            boolean arm = batch.bone() == 2 || batch.bone() == 3;
            // Arm centre line: -1/16 for the right arm (bone 2), +1/16 for the left.
            float center = arm ? (batch.bone() == 2 ? -1 : 1) / 16.0F : 0.0F;
            // Vertex layout: position (3), uv (2), normal (3), side of the limb centre (1).
            for (int i = 0; i < source.length; i += STRIDE) {
                for (int axis = 0; axis < 3; axis++)
                    data[i + axis] = EgoMesh.local(batch.bone(), axis, source[i + axis]);
                // Slim arms are narrowed to three quarters and recentred. For the right arm, x =
                // -3/16 becomes (-2/16)*0.75 - 0.5/16 = -2/16, and x = 1/16 stays 1/16, so a 4/16
                // width becomes 3/16.
                if (slim && arm)
                    data[i] = (data[i] - center) * 0.75F + center * 0.5F;
                data[i + 3] = source[i + 3];
                data[i + 4] = source[i + 4];
                // Dividing x by 0.75 undoes the squash for normals so they stay perpendicular to
                // the narrowed surface; y is negated to match the positions, and the result is
                // renormalized.
                Vector3f normal = new Vector3f(source[i + 5] / (slim && arm ? 0.75F : 1.0F),
                    -source[i + 6], source[i + 7]).normalize();
                data[i + 5] = normal.x;
                data[i + 6] = normal.y;
                data[i + 7] = normal.z;
                // The side is taken from the narrowed centre for slim arms; a vertex exactly on
                // the centre gets 0 and is never biased.
                data[i + 8] = Math.signum(data[i] - (slim && arm ? center * 0.5F : center));
            }
            // Reverse the winding order of every quad.
            for (int face = 0; face < data.length; face += STRIDE * 4) {
                // Swaps corners 0 and 3 and corners 1 and 2 across all nine floats; this expects
                // the data to hold whole four-vertex quads.
                for (int corner = 0; corner < 2; corner++) {
                    for (int component = 0; component < STRIDE; component++) {
                        int a = face + corner * STRIDE + component;
                        int b = face + (3 - corner) * STRIDE + component;
                        float value = data[a];
                        data[a] = data[b];
                        data[b] = value;
                    }
                }
            }
            result.add(new Batch(batch.bone(), batch.material(), false, false, data, null));
            // Head and body batches (bones 0 and 1) are never split, so Layer.submit always draws
            // their single whole variant.
            if (batch.bone() < 2)
                continue;
            float pivot = pivot(batch.bone());
            result.add(new Batch(batch.bone(), batch.material(), true, false,
                JointSurface.half(data, STRIDE, pivot, false), null));
            result.add(new Batch(batch.bone(), batch.material(), true, true,
                JointSurface.half(data, STRIDE, pivot, true), null));
            result.add(new Batch(batch.bone(), batch.material(), true, false, new float[0],
                JointSurface.connections(data, STRIDE, pivot, 1.0F / 16.0F)));
        }
        return List.copyOf(result);
    }

    @Override
    protected void apply(Map<Piece, Appearance> loaded, ResourceManager manager, ProfilerFiller profiler) {
        // Called after prepare finishes; a single reference swap, so a frame sees either the whole
        // old map or the whole new one.
        appearances = loaded;
    }
}
