// Stand-in for the mod loader's part (the start example): builds the mod bus, loads the mod into the stand-in host and runs typed commands as one operator player.
package start;

import com.geckolib.GeckoLib;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.carmen.CallOfCarmenMod;
import dev.carmen.client.CallOfCarmenClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleSpriteSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import top.theillusivec4.curios.Curios;

/**
 * The loader's part, done by hand: loads the mod (and, when asked, its client side) once, then
 * starts a stand-in server with one level and one operator player, and runs command lines as that
 * player. Run with {@code --client} to load the client side too: the player's client joins the
 * server and ticks with it, as in single-player. With {@code -Dcarmen.film=true} as well, the client
 * starts at the title screen instead and ticks on its own until it opens a save.
 */
public final class CarmenStart {
    private static final IEventBus MOD_BUS = BusBuilder.builder().build();
    /** The client's commands, as RegisterClientCommandsEvent fills them. */
    private static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    private static boolean loaded;
    private static boolean clientConstructed;
    private static boolean clientLoaded;
    private static CarmenStart current;

    public final MinecraftServer server;
    public final ServerPlayer player;
    private final boolean client;
    private int seen;

    private CarmenStart(MinecraftServer server, ServerPlayer player, boolean client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    /**
     * Loads the mod once (and its client side once, when first asked for), then starts a fresh
     * server (closing the last world) with its data loaded and an operator logged in; with the
     * client, that is the integrated server of the save "world", and the client joins it.
     */
    public static synchronized CarmenStart boot(boolean client) {
        return start(client, "world");
    }

    /**
     * The client at the title screen with no world open, as the game starts (the film sandbox's
     * start): the mod and its client side loaded, the last world closed. A save opened through
     * WorldOpenFlows starts its server and joins the client; {@link #current()} is then its start.
     */
    public static synchronized void title() {
        if (!loaded) loadMod(true);
        if (!clientLoaded) loadClient();
        close();
        Minecraft.getInstance().setScreen(new TitleScreen());
    }

    /** The start of the open world, or null at the title screen. */
    public static synchronized CarmenStart current() {
        return current;
    }

    private static synchronized CarmenStart start(boolean client, String save) {
        if (!loaded) loadMod(client);
        if (client && !clientLoaded) loadClient();
        close();
        MinecraftServer server = client ? new IntegratedServer(Minecraft.getInstance(), save) : new MinecraftServer();
        ResourceManager data = new ClasspathResourceManager(PackType.SERVER_DATA, CallOfCarmenMod.class.getClassLoader());
        try {
            server.loadRegistry(data, Registries.DAMAGE_TYPE, DamageType.CODEC);
            server.loadLevels(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.reloadResources(data).join();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("carmen:player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(profile, false));
        server.getPlayerList().op(profile.id());
        current = new CarmenStart(server, player, client);
        // As the game's login: the client has its level and player before the server logs the player in.
        if (client) current.join(player.level().dimension());
        server.getPlayerList().placeNewPlayer(player);
        // As the client's "player loaded" packet once its level is in: the server takes its moves from then on.
        if (client) player.connection.markClientLoaded();
        server.tickServer(() -> true);
        if (client) current.sendTime();
        return current;
    }

    /** Closes the open world, as leaving it does: the client leaves, then the server stops. */
    private static void close() {
        if (current == null) return;
        if (current.client) leave();
        current.server.stopServer();
        current = null;
    }

    /**
     * Joins the client to the given level as the server player, as the game's login (or, for another
     * level, its respawn there) does: a client level of that server level, the local player with its
     * connection at the server player's place, the integrated server set. Returns the local player.
     */
    public LocalPlayer join(ResourceKey<Level> dimension) {
        if (!(server instanceof IntegratedServer integrated)) throw new IllegalStateException("Boot with the client to join it");
        Minecraft mc = Minecraft.getInstance();
        ServerLevel joined = server.getLevel(dimension);
        ClientLevel level = new ClientLevel(dimension, joined.dimensionTypeRegistration(), joined.registryAccess());
        level.setTimeFromServer(joined.getGameTime());
        LocalPlayer local = new LocalPlayer(mc, level, player.getGameProfile(), new ClientPacketListener());
        local.snapTo(player.position(), 0.0F, 0.0F);
        local.setId(player.getId());
        level.addFreshEntity(local);
        mc.level = level;
        mc.player = local;
        mc.gameMode = new MultiPlayerGameMode();
        mc.setConnection(local.connection);
        mc.particleEngine.setLevel(level);
        // GLFW has no window here: the game's window is unfocused.
        mc.setWindowActive(false);
        mc.gameRenderer.extractCamera(mc.getDeltaTracker());
        mc.setSingleplayerServer(integrated);
        if (mc.screen != null) mc.setScreen(null);
        return local;
    }

    /**
     * Leaves the world as the client does: the mod's client state is dropped on logging out, and
     * the screen shown then lets go of every key mapping and its queued clicks.
     */
    private static void leave() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        KeyMapping.releaseAll();
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.setConnection(null);
        mc.setSingleplayerServer(null);
        mc.particleEngine.setLevel(null);
        mc.setWindowActive(true);
    }

    /** What the loader does for the mod: its bus, its construction, its registration events. */
    private static void loadMod(boolean client) {
        ModList.get().add(CallOfCarmenMod.MOD_ID, "1.0.0");
        new Curios(MOD_BUS);
        new CallOfCarmenMod(MOD_BUS);
        if (client) constructClient();
        // In the game's order: what blocks and items are made with comes before them.
        List<Registry<?>> order = new ArrayList<>(List.of(BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.BLOCK, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.ITEM,
                NeoForgeRegistries.ATTACHMENT_TYPES));
        BuiltInRegistries.REGISTRY.forEach(registry -> { if (!order.contains(registry)) order.add(registry); });
        order.forEach(registry -> MOD_BUS.post(new RegisterEvent(registry.key(), registry)));
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        MOD_BUS.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        loaded = true;
    }

    private static void constructClient() {
        new GeckoLib(MOD_BUS);
        new CallOfCarmenClient(MOD_BUS);
        clientConstructed = true;
    }

    /**
     * The client side (constructed now if not at the first boot): its registration events, each
     * handing what it collects to the client, then its reload listeners.
     */
    @SuppressWarnings("unchecked")
    private static void loadClient() {
        if (!clientConstructed) constructClient();
        Minecraft mc = Minecraft.getInstance();
        ResourceManager assets = new ClasspathResourceManager(PackType.CLIENT_RESOURCES, CallOfCarmenMod.class.getClassLoader());
        MOD_BUS.post(new RegisterClientPayloadHandlersEvent());
        MOD_BUS.post(new RegisterMenuScreensEvent(MenuScreens.screens()));
        mc.options.addMappings(MOD_BUS.post(new RegisterKeyMappingsEvent()).getKeyMappings().toArray(KeyMapping[]::new));
        Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> particles = new LinkedHashMap<>();
        MOD_BUS.post(new RegisterParticleProvidersEvent(particles));
        particles.forEach((type, registration) -> mc.particleEngine.register((ParticleType<ParticleOptions>) type,
                ((ParticleEngine.SpriteParticleRegistration<ParticleOptions>) registration)
                        .create(new ParticleSpriteSet(assets, BuiltInRegistries.PARTICLE_TYPE.getKey(type)))));
        MOD_BUS.post(new RegisterRenderPipelinesEvent());
        MOD_BUS.post(new RegisterRenderStateModifiersEvent(mc.getEntityRenderDispatcher().renderStateModifiers()));
        // Kept nowhere: the stand-in reads no item model definitions that could name them.
        MOD_BUS.post(new RegisterSpecialModelRendererEvent(new HashMap<>()));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        MOD_BUS.post(new EntityRenderersEvent.RegisterRenderers(providers));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.getItemModelResolver());
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        renderers.forEach(mc.getEntityRenderDispatcher()::register);
        Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> players = new LinkedHashMap<>();
        Map<PlayerModelType, AvatarRenderer<?>> mannequins = new LinkedHashMap<>();
        for (PlayerModelType skin : PlayerModelType.values()) {
            players.put(skin, new AvatarRenderer<>(context, skin == PlayerModelType.SLIM));
            mannequins.put(skin, new AvatarRenderer<>(context, skin == PlayerModelType.SLIM));
        }
        MOD_BUS.post(new EntityRenderersEvent.AddLayers(renderers, players, mannequins));
        players.forEach(mc.getEntityRenderDispatcher()::registerPlayer);
        MOD_BUS.post(new FMLClientSetupEvent());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(CLIENT_COMMANDS));
        mc.setWorldLoad(save -> start(true, save));
        mc.setResourceManager(assets);
        reload(MOD_BUS.post(new AddClientReloadListenersEvent()).getListeners(), assets);
        clientLoaded = true;
    }

    private static void reload(Map<?, PreparableReloadListener> listeners, ResourceManager resources) {
        listeners.values().forEach(listener -> listener.reload(resources));
    }

    /** Runs one command line as the player; returns the messages it was sent since the last call. */
    public List<Component> dispatch(String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        return messages();
    }

    /**
     * Runs a typed line as the game's chat does: in the client's command dispatcher when that knows
     * the command (its failures shown), else on the server as the player. Returns what was shown.
     */
    public List<Component> type(String line) {
        List<Component> shown = new ArrayList<>();
        if (!client || !clientCommand(line, shown::add)) return dispatch(line);
        shown.addAll(messages());
        return shown;
    }

    /** Runs the line as a client command; false, running nothing, when the client knows no such command. */
    private static boolean clientCommand(String line, Consumer<Component> failures) {
        Minecraft mc = Minecraft.getInstance();
        try {
            CLIENT_COMMANDS.execute(line.startsWith("/") ? line.substring(1) : line,
                    new CommandSourceStack(mc.getSingleplayerServer(), null, mc.player, 0, false));
        } catch (CommandSyntaxException e) {
            if (e.getCursor() == 0) return false;
            failures.accept(Component.literal(e.getMessage()));
        }
        return true;
    }

    /** The system messages the player was sent since the last call. */
    public List<Component> messages() {
        List<Component> all = player.getSystemMessages();
        List<Component> fresh = List.copyOf(all.subList(Math.min(seen, all.size()), all.size()));
        seen = all.size();
        return fresh;
    }

    /** One tick of the game's loop: the server's, then, with the client, the client's at the server's time and its frame. */
    public void tick() {
        server.tickServer(() -> true);
        if (!client) return;
        sendTime();
        clientTick();
    }

    /** One tick of the game's loop: the open world's, or, at the title screen, the client's alone and its frame. */
    public static void step() {
        CarmenStart start = current();
        if (start != null) start.tick();
        else clientTick();
    }

    /** The client's tick, then what the game's loop does after it: the player turned by the mouse, and the frame (into a collector that draws nothing). */
    private static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        mc.tick();
        mc.mouseHandler.handleAccumulatedMovement();
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
    }

    /** What the server's time packet does: the client's clock set to its level's on the server. */
    private void sendTime() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) level.setTimeFromServer(server.getLevel(level.dimension()).getGameTime());
    }

    public static void main(String[] args) throws IOException {
        boolean client = List.of(args).contains("--client");
        Map<String, String> lang = language();
        if (client && Boolean.getBoolean("carmen.film")) {
            film(lang);
            return;
        }
        CarmenStart start = boot(client);
        start.messages().forEach(message -> System.out.println(text(message, lang)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            List<Component> sent = new ArrayList<>(start.type(line.strip()));
            start.tick();
            sent.addAll(start.messages());
            sent.forEach(message -> System.out.println(text(message, lang)));
        }
        close();
    }

    /**
     * The film sandbox: the client at the title screen, ticked 20 times a second as the game's loop
     * does (with the server of the save it opens), and typed lines run between ticks, until the
     * client stops.
     */
    private static void film(Map<String, String> lang) {
        title();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) typed.add(line.strip());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        Minecraft mc = Minecraft.getInstance();
        List<Component> shown = new ArrayList<>();
        while (mc.isRunning()) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; (line = typed.poll()) != null; ) {
                if (line.isBlank()) continue;
                CarmenStart start = current();
                if (start != null) shown.addAll(start.type(line));
                else if (!clientCommand(line, shown::add)) shown.add(Component.literal("No world is open yet: " + line));
            }
            step();
            if (current() != null) shown.addAll(current().messages());
            shown.forEach(message -> System.out.println(text(message, lang)));
            shown.clear();
            LockSupport.parkNanos(next - System.nanoTime());
        }
        close();
    }

    /** The mod's English names, as the player's client shows its messages. */
    private static Map<String, String> language() throws IOException {
        Map<String, String> lang = new HashMap<>();
        var stream = CallOfCarmenMod.class.getClassLoader().getResourceAsStream("assets/carmen/lang/en_us.json");
        if (stream == null) return lang;
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
        }
        return lang;
    }

    private static String text(Component component, Map<String, String> lang) {
        StringBuilder text = new StringBuilder();
        if (component.getContents() instanceof TranslatableContents t && lang.containsKey(t.getKey())) {
            Object[] args = t.getArgs().clone();
            for (int i = 0; i < args.length; i++) if (args[i] instanceof Component c) args[i] = text(c, lang);
            try {
                text.append(String.format(lang.get(t.getKey()), args));
            } catch (IllegalFormatException e) {
                text.append(t.text());
            }
        } else {
            text.append(component.getContents().text());
        }
        component.getSiblings().forEach(sibling -> text.append(text(sibling, lang)));
        return text.toString();
    }
}
