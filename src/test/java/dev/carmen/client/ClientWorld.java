package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import start.CarmenStart;

/**
 * The local client joined to a started server (a client level mirroring one server level, the
 * local player with the server player's profile, C2S payloads reaching that server), and world
 * frames drawn into a recorder that counts what the mod submits. The window is unfocused: the
 * mod's input handlers poll GLFW only for a focused window, and GLFW's natives are absent here.
 */
public final class ClientWorld extends ClientLevel {
    private final ServerLevel server;

    private ClientWorld(ServerLevel server) {
        super(server.dimension(), server.dimensionTypeRegistration(), server.registryAccess());
        this.server = server;
    }

    /** The server's blocks, as its chunks reach the client. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    /** The client's clock, as the server's time packets set it. */
    public void time(long tick) {
        gameTime = tick;
    }

    public static ClientWorld level() {
        return (ClientWorld) Minecraft.getInstance().level;
    }

    /** Joins the client to the given level as the server player, at the server player's position. */
    public static LocalPlayer join(CarmenStart start, ResourceKey<Level> dimension) {
        Minecraft mc = Minecraft.getInstance();
        ServerLevel server = start.server.getLevel(dimension);
        ClientWorld level = new ClientWorld(server);
        level.time(server.getGameTime());
        LocalPlayer player = new LocalPlayer(mc, level, start.player.getGameProfile(), new ClientPacketListener());
        player.snapTo(start.player.position(), 0.0F, 0.0F);
        player.setId(start.player.getId());
        level.addFreshEntity(player);
        mc.level = level;
        mc.player = player;
        mc.setConnection(player.connection);
        mc.particleEngine.setLevel(level);
        mc.setWindowActive(false);
        mc.gameRenderer.extractCamera(mc.getDeltaTracker());
        mc.setSingleplayerServer(new IntegratedServer() {
            @Override
            public PlayerList getPlayerList() {
                return start.server.getPlayerList();
            }
        });
        // What the server sends a joining player: its progress and the catalog.
        NetworkHandler.sync(start.player, true, false, "");
        return player;
    }

    /** The client joined as the start's player, in the level that player is in. */
    public static LocalPlayer joinPlayer(CarmenStart start) {
        return join(start, start.player.level().dimension());
    }

    /** Leaves the world as the client does: the mod's client state is dropped on logging out. */
    public static void leave() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.setConnection(null);
        mc.setSingleplayerServer(null);
        mc.particleEngine.setLevel(null);
        mc.setWindowActive(true);
    }

    /** One world frame with these entities: extracted, then submitted; returns the vertices written, by render type name. */
    public static Map<String, Integer> frame(EntityRenderState... entities) {
        Minecraft mc = Minecraft.getInstance();
        LevelRenderState state = new LevelRenderState();
        mc.gameRenderer.extractCamera(mc.getDeltaTracker());
        mc.gameRenderer.getMainCamera().extractRenderState(state.cameraRenderState, 0.0F);
        state.entityRenderStates.addAll(List.of(entities));
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(mc.levelRenderer, state, mc.level, mc.getDeltaTracker()));
        Recorder recorder = new Recorder();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), recorder));
        return recorder.vertices;
    }

    /** The entity drawn by the renderer the client has for it; returns what it submitted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Recorder draw(Entity entity) {
        EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        Recorder recorder = new Recorder();
        renderer.submit(renderer.createRenderState(entity, 0.0F), new PoseStack(), recorder, new CameraRenderState());
        return recorder;
    }

    /** Counts the vertices of custom geometry and the model parts submitted, and keeps the items. */
    public static final class Recorder implements SubmitNodeCollector {
        public final Map<String, Integer> vertices = new HashMap<>();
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

            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
