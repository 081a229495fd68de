package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** World frames of the joined client drawn into a recorder that counts what the mod submits. */
public final class ClientWorld {
    private ClientWorld() {
    }

    /** The level the client joined through the start. */
    public static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** Every inventory slot of the client's player (hotbar, main, armour and off hand) matches the server player's. */
    public static void assertInventoryMatches(Player server, Player client) {
        for (int slot = 0; slot <= Inventory.SLOT_OFFHAND; slot++) {
            assertTrue(ItemStack.matches(server.getInventory().getItem(slot), client.getInventory().getItem(slot)), "slot " + slot);
        }
    }

    /** One frame of the client as the start renders it; returns what the level and the hands submitted. */
    public static Recorder frame() {
        Minecraft mc = Minecraft.getInstance();
        Recorder recorder = new Recorder();
        mc.gameRenderer.render(mc.getDeltaTracker(), true, recorder);
        return recorder;
    }

    /** The entity drawn by the renderer the client has for it; returns what it submitted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Recorder draw(Entity entity) {
        EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        Recorder recorder = new Recorder();
        renderer.submit(renderer.createRenderState(entity, 0.0F), new PoseStack(), recorder, new CameraRenderState());
        return recorder;
    }

    /** Counts the vertices of custom geometry and the model parts submitted, keeps the items and each type's last alpha. */
    public static final class Recorder implements SubmitNodeCollector {
        public final Map<String, Integer> vertices = new HashMap<>();
        public final Map<String, Integer> alpha = new HashMap<>();
        public final List<ItemStack> items = new ArrayList<>();
        public int parts;

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            return this;
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
            renderer.render(pose.last(), new Counter(type.name()));
        }

        @Override
        public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite) {
            parts++;
        }

        @Override
        public void submitParticleGroup(QuadParticleRenderState particles) {
        }

        @Override
        public void submitItem(PoseStack pose, ItemStack stack, int light, int overlay, int outlineColor) {
            items.add(stack);
        }

        private final class Counter implements VertexConsumer {
            private final String type;

            Counter(String type) {
                this.type = type;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices.merge(type, 1, Integer::sum);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                Recorder.this.alpha.put(type, alpha);
                return this;
            }

            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
