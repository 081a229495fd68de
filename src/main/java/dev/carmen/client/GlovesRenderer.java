/*
 * Draws a thin glove band on both arms of a player whose GLOVES_EQUIPPED attachment is set: in
 * third person through a render layer, and in first person through RenderArmEvent. register wires
 * layer creation and the render-state modifier on the given bus and the two hand events on the
 * game bus. The modifier copies the flag into AvatarRenderState, which the layer reads later,
 * while the first-person path reads the player directly. Gloves held in the offhand are hidden in
 * both views.
 */
package dev.carmen.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class GlovesRenderer {

    private static final Identifier TEXTURE =
        Identifier.parse("carmen:textures/entity/black_silence_gloves.png");
    /**
     * Render-state flag filled by the modifier; the layer treats anything other than TRUE as not
     * equipped.
     */
    private static final ContextKey<Boolean> ACTIVE =
        new ContextKey<>(Identifier.parse("carmen:gloves"));
    /**
     * Indexed by (slim ? 2 : 0) + (left ? 1 : 0), which matches the order of this initializer.
     */
    private static final ModelPart[] PARTS = {
        part(false, false), part(false, true), part(true, false), part(true, true)
    };
    /**
     * Separate wide (index 0) and slim (index 1) player meshes whose arms give the first-person
     * pose, because the arm event supplies no model.
     */
    private static final ModelPart[] HANDS = {
        LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64).bakeRoot(),
        LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64).bakeRoot()};

    public static void register(IEventBus bus) {
        bus.addListener(GlovesRenderer::layers);
        bus.addListener(GlovesRenderer::extract);
        NeoForge.EVENT_BUS.addListener(GlovesRenderer::firstPerson);
        NeoForge.EVENT_BUS.addListener(GlovesRenderer::offhandItem);
    }

    private static void extract(RegisterRenderStateModifiersEvent e) {
        // Besides the glove flag, this modifier also feeds the paired-weapon and humanoid-action
        // data into the same state.
        e.registerEntityModifier(new TypeToken<AvatarRenderer<?>>() {}, (player, state) -> {
            state.setRenderData(ACTIVE, player.getData(ModAttachments.GLOVES_EQUIPPED));
            // With a right main arm the offhand is the left hand, so the left item state is
            // cleared, and the reverse for a left main arm.
            if (player.getOffhandItem().is(ModItems.BLACK_SILENCE_GLOVES.get()))
                // Gloves held in the offhand are not drawn as an item.
                if (player.getMainArm() == HumanoidArm.RIGHT) state.leftHandItemState.clear();
                else state.rightHandItemState.clear();
            PairedWeaponRenderer.extract(player, state);
            HumanoidActions.extract(player, state);
        });
    }

    private static void offhandItem(RenderHandEvent e) {
        // Cancels only the first-person offhand item when it is the gloves; a main-hand stack is
        // left alone.
        if (e.getHand() == InteractionHand.OFF_HAND
                && e.getItemStack().is(ModItems.BLACK_SILENCE_GLOVES.get()))
            e.setCanceled(true);
    }

    /**
     * Compares the enum constant name, so only a skin model named SLIM counts as slim.
     */
    private static boolean slim(AvatarRenderState state) {
        return state.skin.model().name().equals("SLIM");
    }

    /**
     * Bakes a single band cube on a 16x16 texture: x starts at -1 for left arms and at -3 (wide)
     * or -2 (slim) for right arms, with width 4 or 3, so right bands span -3..1 or -2..1 and left
     * bands -1..3 or -1..2, at y 8.4 to 10 in arm space.
     */
    private static ModelPart part(boolean slim, boolean left) {
        MeshDefinition mesh = new MeshDefinition();
        float x = left ? -1 : slim ? -2 : -3;
        // Thin band near the lower end of the arm, slightly inflated over the arm cube.
        mesh.getRoot().addOrReplaceChild("glove", CubeListBuilder.create().texOffs(0, 0)
            .addBox(x, 8.4F, -2, slim ? 3 : 4, 1.6F, 4, new CubeDeformation(.04F)), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot().getChild("glove");
    }

    private static void draw(PoseStack pose, SubmitNodeCollector collector, int light, ModelPart arm,
                             boolean slim, boolean left, AvatarRenderState state) {
        // The arm's transform is applied inside a push/pop pair, so the caller's pose is unchanged
        // afterwards.
        pose.pushPose(); arm.translateAndRotate(pose);
        ModelPart glove = PARTS[(slim ? 2 : 0) + (left ? 1 : 0)];
        // Segmented avatars get the band as an attachment; a null state, as passed by the
        // first-person path, always takes the plain model-part path.
        if (state != null && SegmentedAvatar.enabled(state))
            SegmentedAvatar.submitAttachment(glove, state, left ? 3 : 2, pose, collector,
                RenderTypes.entityCutout(TEXTURE), light, OverlayTexture.NO_OVERLAY);
        else collector.submitModelPart(glove, pose, RenderTypes.entityCutout(TEXTURE),
            light, OverlayTexture.NO_OVERLAY, null);
        pose.popPose();
    }

    private static void layers(EntityRenderersEvent.AddLayers e) {
        for (PlayerModelType skin : e.getSkins()) {
            var renderer = e.getPlayerRenderer(skin);
            if (renderer != null) renderer.addLayer(new Layer(renderer));
        }
    }

    private static final class Layer
            extends RenderLayer<AvatarRenderState, PlayerModel> {

        Layer(AvatarRenderer<AbstractClientPlayer> renderer) { super(renderer); }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                           AvatarRenderState state, float yRot, float xRot) {
            // Skips invisible and spectator players, and states where the flag is missing or
            // false.
            if (state.isInvisible || state.isSpectator
                    || !Boolean.TRUE.equals(state.getRenderData(ACTIVE))) return;
            // Applies the model root transform first, so the arm transforms in draw are relative
            // to it, as they are for the parent model.
            pose.pushPose(); getParentModel().root().translateAndRotate(pose);
            draw(pose, collector, light, getParentModel().rightArm, slim(state), false, state);
            draw(pose, collector, light, getParentModel().leftArm, slim(state), true, state);
            pose.popPose();
        }
    }

    /**
     * Reads visibility and the attachment from the live player, because the arm event carries no
     * render state.
     */
    private static void firstPerson(RenderArmEvent e) {
        if (e.getPlayer().isInvisible()
                || !e.getPlayer().getData(ModAttachments.GLOVES_EQUIPPED)) return;
        boolean slim = e.getPlayer().getSkin().model().name().equals("SLIM");
        boolean left = e.getArm() == HumanoidArm.LEFT;
        // The shared baked arm part is changed here, so its zRot stays set until the next
        // first-person call.
        ModelPart arm = HANDS[slim ? 1 : 0].getChild(left ? "left_arm" : "right_arm");
        // Small fixed roll for the first-person arm.
        arm.zRot = left ? -.1F : .1F;
        draw(e.getPoseStack(), e.getSubmitNodeCollector(), e.getPackedLight(), arm, slim, left, null);
    }

    private GlovesRenderer() {}
}
