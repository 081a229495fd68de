// Stand-in for Minecraft's GameRenderer: the main camera, the crosshair pick and the frame's render state, and the frame itself between NeoForge's render events; drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public class GameRenderer {
    /** Where a frame's geometry goes: nothing is drawn here. */
    private static final SubmitNodeCollector DRAWS_NOTHING = new SubmitNodeCollector() {
        @Override
        public OrderedSubmitNodeCollector order(int order) {
            return this;
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        }

        @Override
        public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light, int overlay, TextureAtlasSprite sprite) {
        }

        @Override
        public void submitParticleGroup(QuadParticleRenderState particles) {
        }

        @Override
        public void submitItem(PoseStack pose, ItemStack stack, int light, int overlay, int outlineColor) {
        }
    };
    private static final int FULL_BRIGHT = 0xF000F0;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The level and GUI states of the last frame. */
    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }

    /** One frame, as the game's loop renders it after its ticks, into a collector that draws nothing. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        render(deltaTracker, renderLevel, DRAWS_NOTHING);
    }

    /**
     * One frame with its geometry submitted into the given collector: RenderFrameEvent.Pre, then,
     * in a level, the camera and fog, the level and the first-person hands, then the GUI.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel, SubmitNodeCollector collector) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(deltaTracker));
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            gameRenderState.levelRenderState.reset();
            extractCamera(deltaTracker);
            // No biome colours here; the camera is never in a fluid, so its fog is the open air's, out to the render distance.
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(mainCamera, partialTick, 0.0F, 0.0F, 0.0F));
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(mainCamera, partialTick, FogType.ATMOSPHERIC,
                    new AtmosphericFogEnvironment(), 0.0F, minecraft.options.getEffectiveRenderDistance() * 16.0F));
            renderLevel(deltaTracker, partialTick, collector);
            renderHands(partialTick, collector);
        }
        extractGui(deltaTracker, renderLevel, true);
    }

    /**
     * Places the camera at the camera entity for this frame, with the angles and field of view
     * that NeoForge's camera events leave, and extracts it.
     */
    public void extractCamera(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        mainCamera.setEntity(minecraft.getCameraEntity());
        mainCamera.alignWithEntity(partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick, mainCamera.yRot(), mainCamera.xRot(), 0.0F));
        mainCamera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
        mainCamera.setFov((float) NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeFov(mainCamera, partialTick, minecraft.options.fov().get(), true)).getFOV());
        mainCamera.extractRenderState(gameRenderState.levelRenderState.cameraRenderState, partialTick);
    }

    /**
     * Sets the client's crosshair target as the game picks it: from the camera entity's eyes along
     * its view, the block its outline stops first, or a pickable entity nearer than that; the hit
     * counts within the player's block or entity interaction range, else it is a miss there.
     */
    public void pick(float partialTick) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null || minecraft.player == null) return;
        double range = minecraft.player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        double entityRange = minecraft.player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 reach = camera.getViewVector(partialTick).scale(Math.max(range, entityRange));
        HitResult hit = minecraft.level.clip(new ClipContext(eye, eye.add(reach), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
        Vec3 end = hit.getLocation();
        for (Entity entity : minecraft.level.getEntities(camera, camera.getBoundingBox().expandTowards(reach).inflate(1.0D),
                entity -> !entity.isSpectator() && entity.isPickable())) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> point = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (point.isPresent() && point.get().distanceToSqr(eye) < hit.getLocation().distanceToSqr(eye)) {
                hit = new EntityHitResult(entity, point.get());
                range = entityRange;
            }
        }
        Vec3 at = hit.getLocation();
        minecraft.hitResult = at.distanceToSqr(eye) < range * range ? hit
                : BlockHitResult.miss(at, Direction.getApproximateNearest(at.x - eye.x, at.y - eye.y, at.z - eye.z), BlockPos.containing(at));
    }

    /**
     * Each entity of the client level (the camera's own only when the camera is detached) extracted
     * by its renderer, the extraction event, each entity submitted by its renderer at its place
     * from the camera, then the custom geometry and the stage after the opaque features.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderLevel(DeltaTracker deltaTracker, float partialTick, SubmitNodeCollector collector) {
        ClientLevel level = minecraft.level;
        LevelRenderState state = gameRenderState.levelRenderState;
        Map<EntityRenderState, EntityRenderer> renderers = new IdentityHashMap<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == minecraft.getCameraEntity() && !mainCamera.isDetached()) continue;
            EntityRenderer renderer = minecraft.getEntityRenderDispatcher().getRenderer(entity);
            if (renderer == null) continue;
            EntityRenderState entityState = renderer.createRenderState(entity, partialTick);
            state.entityRenderStates.add(entityState);
            renderers.put(entityState, renderer);
        }
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(minecraft.levelRenderer, state, level, deltaTracker));
        PoseStack pose = new PoseStack();
        Vec3 camera = state.cameraRenderState.pos;
        for (EntityRenderState entityState : state.entityRenderStates) {
            EntityRenderer renderer = renderers.get(entityState);
            if (renderer == null) continue;
            pose.pushPose();
            pose.translate(entityState.x - camera.x, entityState.y - camera.y, entityState.z - camera.z);
            renderer.submit(entityState, pose, collector, state.cameraRenderState);
            pose.popPose();
        }
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, pose, collector));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueFeatures(state, new Matrix4f(state.cameraRenderState.viewRotationMatrix)));
    }

    /**
     * The first-person hands, as seen from the player's own eyes: RenderHandEvent for each hand with
     * what it holds (a cancel skips that hand), and RenderArmEvent for the bare arm of an empty main
     * hand; the hands and items themselves draw nothing here.
     */
    private void renderHands(float partialTick, SubmitNodeCollector collector) {
        LocalPlayer player = minecraft.player;
        if (player == null || !minecraft.options.getCameraType().isFirstPerson() || minecraft.options.hideGui
                || minecraft.getCameraEntity() != player || player.isSpectator()) return;
        for (InteractionHand hand : InteractionHand.values()) {
            PoseStack pose = new PoseStack();
            ItemStack stack = player.getItemInHand(hand);
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, collector, FULL_BRIGHT, partialTick, 0.0F, 0.0F, stack)).isCanceled()) continue;
            if (hand == InteractionHand.MAIN_HAND && stack.isEmpty() && !player.isInvisible()) {
                NeoForge.EVENT_BUS.post(new RenderArmEvent(pose, collector, FULL_BRIGHT, player, player.getMainArm()));
            }
        }
    }

    /** Extracts the HUD (in a level) and then the open screen into the frame's GUI state. */
    public void extractGui(DeltaTracker deltaTracker, boolean shouldRenderLevel, boolean resourcesLoaded) {
        gameRenderState.guiRenderState.reset();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, gameRenderState.guiRenderState, 0, 0);
        if (shouldRenderLevel && minecraft.level != null) minecraft.gui.extractRenderState(graphics, deltaTracker);
        if (minecraft.screen != null) {
            minecraft.screen.extractRenderState(graphics, 0, 0, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }
}
