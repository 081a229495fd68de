/*
 * Draws the boss as a player-model humanoid scaled by 1.5. Each frame, extractRenderState copies
 * the entity's motion, action timing and charge window into State. It also picks a weapon
 * presentation and animation clip by motion and builds the aura meshes. The registered modifier
 * then applies the authored animation frame to that state. submit runs the base renderer, whose
 * own model draw is skipped because getRenderType returns null. The body therefore comes from
 * BodyLayer, which draws the appearance plus the held weapon, a charged stroke form, or a kneeling
 * pose with the sword planted. The aura quads follow at the same scale.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.vfx.RedMistAuraMesh;
import dev.carmen.registry.ModItems;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RedMistBossRenderer
        extends LivingEntityRenderer<RedMistBossEntity, RedMistBossRenderer.State, HumanoidModel<RedMistBossRenderer.State>> {
    /**
     * Shared by the body, the aura and the culling margin.
     */
    static final float VISUAL_SCALE = 1.5F;
    private static final Identifier ARMOR =
            Identifier.parse("carmen:textures/entity/kali/red_mist_armor.png");

    public RedMistBossRenderer(EntityRendererProvider.Context context) {
        super(context,
                new RedMistBossModel(context.bakeLayer(ModelLayers.PLAYER)), 0.75F);
        addLayer(new BodyLayer(this));
    }

    public static void register(IEventBus modEvents) {
        // Poses the model from the chosen clip each frame; without an animation stage the clip is
        // held at time zero.
        modEvents.addListener((RegisterRenderStateModifiersEvent event) -> event.registerEntityModifier(RedMistBossRenderer.class,
                (entity, state) -> HumanoidActions.authoredFrame(state, state.presentation,
                        state.animation, state.animationStage == null ? 0.0 : state.animationSeconds)));
    }

    /**
     * Per-frame snapshot read by BodyLayer and RedMistBossFanSource; gameTime is the level tick
     * plus the partial tick, and chargeTicks stays -1 outside the charge window.
     */
    public static final class State extends HumanoidRenderState {
        int id, ambientFrame, effectFrame;
        RedMistBossEntity.Motion motion;
        int stroke;
        boolean charged, dashing;
        double animationSeconds, chargeTicks = -1.0, actionSpeed, gameTime, chargeStartedAt;
        double plannedChargeSeconds;
        double fanEyeHeight;
        long actionStartedAt, actionSeed;
        String actionId, animationStage;
        WeaponPresentation presentation;
        Animation animation;
        List<RedMistAuraMesh.Quad> ambient = List.of(), effect = List.of();
        // Separate item state for the sword planted in the ground while kneeling.
        final ItemStackRenderState plantedSword = new ItemStackRenderState();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return ARMOR;
    }

    @Override
    protected boolean shouldShowName(RedMistBossEntity entity, double distance) {
        return false;
    }

    /**
     * Returning null makes the base renderer skip its model draw, leaving the body to BodyLayer.
     */
    @Override
    protected RenderType getRenderType(State state, boolean visible, boolean invisible,
            boolean outline) {
        return null;
    }

    @Override
    protected void scale(State state, PoseStack pose) {
        pose.scale(VISUAL_SCALE, VISUAL_SCALE, VISUAL_SCALE);
    }

    /**
     * A charged attack inflates the box by 6 * 1.5 = 9 blocks, anything else by 4.5, so effects
     * reaching past the hitbox are not culled with it.
     */
    @Override
    protected AABB getBoundingBoxForCulling(
            RedMistBossEntity entity) {
        float margin = (entity.chargedAttack() ? 6 : 3) * VISUAL_SCALE;
        return super.getBoundingBoxForCulling(entity).inflate(margin);
    }

    @Override
    public void extractRenderState(RedMistBossEntity entity, State state, float delta) {
        super.extractRenderState(entity, state, delta);
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, delta, itemModelResolver);
        state.id = entity.getId();
        // Read by the fan source to place blade origins at eye height.
        state.fanEyeHeight = entity.getEyeHeight();
        // Forced right-handed with no swing; arm motion comes from the authored animation.
        state.mainArm = HumanoidArm.RIGHT;
        state.attackTime = 0.0F;
        state.motion = entity.motion();
        // A dash attack counts as dashing only until its animation time reaches the first windup,
        // after which it draws as a normal stroke.
        state.dashing = entity.dashAttack() && state.motion == RedMistBossEntity.Motion.ATTACKING
                && entity.animationSeconds((double) entity.level().getGameTime() + delta)
                < MimicryTransformDefinition.windup(0);
        state.stroke = entity.stroke().ordinal();
        state.charged = entity.chargedAttack() && state.motion == RedMistBossEntity.Motion.ATTACKING;
        double now = (double) entity.level().getGameTime() + delta;
        state.gameTime = now;
        state.actionStartedAt = entity.actionStartedAt();
        state.chargeStartedAt = entity.chargeStartedAt();
        state.plannedChargeSeconds = entity.plannedChargeSeconds();
        state.animationSeconds = entity.animationSeconds(now);
        state.actionSpeed = entity.actionSpeed();
        // Differs per entity and per action start, so per-action effects vary from one action to
        // the next.
        state.actionSeed = entity.getId() * 31L + entity.actionStartedAt();
        double chargeStart = entity.chargeStartedAt();
        // Ticks elapsed inside the planned charge window, else -1. With the charge started at 100
        // and 2 planned seconds the window is ticks 100 to 140: at 120.5 this gives 20.5, at 140
        // it gives -1.
        state.chargeTicks = state.charged && chargeStart >= 0.0 && now >= chargeStart
                && now < chargeStart + entity.plannedChargeSeconds() * 20.0 ? now - chargeStart : -1.0;
        // The same weapon item fills the hand and the planted sword every frame; the left hand is
        // always cleared.
        final ItemStack weapon = ModItems.MIMICRY.get().getDefaultInstance();
        state.rightHandItemStack = weapon;
        itemModelResolver.updateForLiving(state.rightHandItemState, weapon,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
        itemModelResolver.updateForLiving(state.plantedSword, weapon, ItemDisplayContext.NONE, entity);
        state.leftHandItemState.clear();
        // The plain attack presentation is the default and is kept by motions the switch does not
        // name, which then have no stage and fall back to the third-person clip.
        WeaponPresentation presentation = WeaponPresentation.get(MimicryAttackDefinition.ACTION.id());
        state.actionId = MimicryAttackDefinition.ACTION.id();
        String actionStage = null;
        switch (state.motion) {
            case ATTACKING -> {
                if (state.charged) {
                    // The stroke ordinal selects the transform action through a single bit: stroke
                    // 0 maps to 1, stroke 1 to 2.
                    state.actionId = MimicryTransformDefinition.action(1 << state.stroke).id();
                    presentation = WeaponPresentation.get(state.actionId);
                }
                actionStage = entity.animationStage();
            }
            case DEFLECTING -> {
                presentation = WeaponPresentation.get(MimicryDefenseDefinition.DEFLECT.id());
                actionStage = "deflect";
            }
            case BACKSTEPPING -> {
                presentation = WeaponPresentation.get(MimicryDefenseDefinition.BACKSTEP.id());
                actionStage = "backstep";
            }
            // Kneeling has no presentation and so no animation; BodyLayer poses it by hand.
            case KNEELING -> presentation = null;
            default -> {
            }
        }
        // Attack clips are looked up only when both a presentation and a stage exist; otherwise,
        // or when the stage has no entry, the presentation's third-person clip is used.
        WeaponPresentation.AttackClips attack = presentation == null || actionStage == null
                ? null : presentation.attacks().get(actionStage);
        WeaponPresentation.Clip clip = presentation == null ? null
                : attack == null ? presentation.thirdPerson() : attack.thirdPerson();
        state.animationStage = actionStage;
        state.presentation = presentation;
        state.animation = clip == null ? null : clip.animation();
        state.ambient = RedMistAuraMesh.ambient(now, entity.auraActive(), false,
                entity.onGround(), entity.getId());
        // Eight aura frames cycle at 0.44 frames per tick: at tick 100, floor(44) mod 8 gives
        // frame 4. floorMod keeps the frame within 0..7.
        state.ambientFrame = Math.floorMod((long) Math.floor(now * 0.55 * 0.8), 8);
        long burst = entity.transformationBurstAt();
        // A burst counts only for BURST_TICKS after it starts; a negative timestamp means none.
        boolean burstActive = burst >= 0 && now >= burst && now - burst < RedMistAuraMesh.BURST_TICKS;
        double effectAge = now - (burstActive ? burst : entity.actionStartedAt());
        // A burst or transforming motion gets the full aura, aged from the burst or else the
        // action start; preparing before the action ends gets the sustained charge; anything else
        // gets no effect quads.
        state.effect = burstActive || state.motion == RedMistBossEntity.Motion.TRANSFORMING
                ? RedMistAuraMesh.build(effectAge, burstActive, false, entity.onGround(),
                        entity.getId())
                : !burstActive && state.motion == RedMistBossEntity.Motion.PREPARING
                && now < entity.actionEndsAt()
                ? RedMistAuraMesh.sustainedCharge(effectAge, entity.onGround(), entity.getId())
                : List.of();
        state.effectFrame = Math.floorMod((long) Math.floor(effectAge * 0.8), 8);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
            CameraRenderState camera) {
        // The base renderer's scale is popped with its own pose, so the aura applies the same
        // factor again.
        super.submit(state, pose, collector, camera);
        if (!state.isInvisible) {
            pose.pushPose();
            pose.scale(VISUAL_SCALE, VISUAL_SCALE, VISUAL_SCALE);
            RedMistChargeRenderer.submitEntityAura(pose, collector, state.ambient, state.ambientFrame);
            RedMistChargeRenderer.submitEntityAura(pose, collector, state.effect, state.effectFrame);
            pose.popPose();
        }
    }

    private static final class BodyLayer extends RenderLayer<State, HumanoidModel<State>> {
        BodyLayer(RedMistBossRenderer parent) {
            super(parent);
        }

        /**
         * Kneeling replaces the model pose before the appearance is drawn and swaps the held
         * weapon for the planted sword.
         */
        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                State state, float yaw, float pitch) {
            if (state.isInvisible) {
                return;
            }
            HumanoidModel<State> model = getParentModel();
            if (state.motion == RedMistBossEntity.Motion.KNEELING) {
                supportPose(model);
            }
            EgoRenderer.submitRedMistAppearance(model, state, pose, collector, packedLight);
            if (state.motion == RedMistBossEntity.Motion.KNEELING) {
                plantedSword(model, state, pose, collector, packedLight);
                return;
            }
            pose.pushPose();
            model.translateToHand(state, HumanoidArm.RIGHT, pose);
            // These turns and offsets align a held item with the hand, matching the vanilla
            // held-item layer, before the action's own weapon adjustment.
            pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
            pose.mulPose(Axis.YP.rotationDegrees(180.0F));
            pose.translate(0.0625F, 0.125F, -0.625F);
            HumanoidActions.weapon(state, HumanoidArm.RIGHT, pose);
            // Packs the red hurt tint into the overlay.
            int overlay = OverlayTexture.pack(0, OverlayTexture.v(state.hasRedOverlay));
            // A charged stroke may draw the transformed weapon instead; the plain item is drawn
            // only when that returns false or the attack is not charged.
            boolean rendered = state.charged && MimicryFormRenderer.submitBossStroke(state.stroke,
                    state.animationSeconds, state.chargeTicks, state.actionSpeed, state.actionSeed,
                    pose, collector, packedLight, overlay);
            if (!rendered) {
                state.rightHandItemState.submit(pose, collector, packedLight,
                        overlay, state.outlineColor);
            }
            pose.popPose();
        }
    }

    /**
     * Kneeling pose: the torso leans forward around the hip pivot, the shoulders follow that rotation and
     * the sword arm reaches forward.
     */
    private static void supportPose(HumanoidModel<State> model) {
        ModelPart[] used = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        // Resetting first keeps the offsets below from stacking on the previous frame's pose.
        for (ModelPart part : used) part.resetPose();
        float body = (float) Math.toRadians(35.0);
        // Rotation origin is the 12px hip pivot.
        Quaternionf rotation = new Quaternionf().rotationX(body);
        Vector3f pivot = new Vector3f(0.0F, 12.0F, 0.0F);
        // Delta turns a rotation about the model origin into one about the hip: the pivot minus
        // its rotated copy. At 35 degrees, (0,12,0) rotates to about (0,9.83,6.88), so delta is
        // about (0,2.17,-6.88).
        Vector3f delta = pivot.sub(pivot.rotate(rotation, new Vector3f()), new Vector3f());
        model.body.xRot = body;
        // Body and head sit at the origin, so they only take the offset; the arms' shoulder
        // positions are rotated first and then offset, so they swing with the torso around the
        // hip.
        for (ModelPart part : new ModelPart[] { model.body, model.head }) {
            part.setPos(part.x + delta.x, part.y + delta.y, part.z + delta.z);
        }
        for (ModelPart arm : new ModelPart[] { model.rightArm, model.leftArm }) {
            Vector3f position = new Vector3f(arm.x, arm.y, arm.z)
                    .rotate(rotation, new Vector3f()).add(delta);
            arm.setPos(position.x, position.y, position.z);
        }
        // Head tilt in radians, about 22 degrees.
        model.head.xRot = 0.38F;
        // Plant the blade forward.
        model.rightArm.setRotation((float) Math.toRadians(-150.0), 0.0F, (float) Math.toRadians(-20.0));
        model.leftArm.setRotation(0.15F, 0.0F, -0.08F);
    }

    // Draws the sword at the right hand's position for the kneeling pose, independent of the hand's rotation.
    private static void plantedSword(HumanoidModel<State> model, State state, PoseStack pose,
            SubmitNodeCollector collector, int packedLight) {
        // A fresh stack holds only the model-space hand transform, so the grip point converts
        // without the world pose.
        PoseStack hand = new PoseStack();
        model.translateToHand(state, HumanoidArm.RIGHT, hand);
        // Hand origin in model space, and the grip point of the 16px item model.
        Vector3f origin = new Vector3f(-0.0625F, 0.5625F, 0.0F).mulPosition(hand.last().pose());
        Vector3f centre = new Vector3f(8.0F, 6.0F, 8.0F).div(16.0F);
        float matched = 1.3F;
        pose.pushPose();
        // Translate before scaling so the hand offset is not scaled.
        pose.translate(origin.x, origin.y, origin.z);
        pose.scale(matched, matched, matched);
        // With the grip centre at (0.5, 0.375, 0.5) this offset is (0, 0.125, 0), applied after
        // scaling, so the item moves 0.125 * 1.3 = 0.1625 on y from the hand point.
        pose.translate(0.5F - centre.x, 0.5F - centre.y, 0.5F - centre.z);
        state.plantedSword.submit(pose, collector, packedLight, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();
    }
}
