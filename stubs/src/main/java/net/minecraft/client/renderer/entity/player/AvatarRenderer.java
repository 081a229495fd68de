// Stand-in for Minecraft's AvatarRenderer: the player-model renderer of player-shaped entities, drawn between NeoForge's player render events.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class AvatarRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    private static final Identifier DEFAULT_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        addLayer(new ItemInHandLayer<>(this));
        // Adds only these two layers; Minecraft's AvatarRenderer also adds armor, custom-head,
        // wings, arrow and other layers.
        addLayer(new CapeLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, itemModelResolver);
        state.id = entity.getId();
        state.isSpectator = entity.isSpectator();
        // Copies only the skin, id and spectator flag; Minecraft also fills the outer-layer, cape
        // and parrot fields, which keep their defaults here.
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) state.skin = player.getSkin();
    }

    /** Posts RenderPlayerEvent.Pre (a cancel draws nothing of the player) and, once drawn, Post. */
    @Override
    public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre<>(state, this, pose, collector)).isCanceled()) return;
        super.submit(state, pose, collector, camera);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post<>(state, this, pose, collector));
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin == null ? DEFAULT_SKIN : state.skin.body().texturePath();
    }
}
