// Stand-in for Minecraft's client singleton: holds the player, level, options, window, screen and the client's managers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPauseChangeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private final Window window = new Window(1L);
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderTarget mainRenderTarget = new RenderTarget("main");
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    private Consumer<String> worldLoad = levelId -> {
        throw new IllegalStateException("No host loads worlds here");
    };
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;
    private boolean paused;
    private boolean windowActive = true;
    private boolean running = true;

    public Minecraft() {
        atlasManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        atlasManager.register(AtlasIds.PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
        instance = this;
    }

    /** The client; made on first use. */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    /** Shows a screen (null closes it), sizing it to the GUI-scaled window, unless a listener cancels the opening. */
    public void setScreen(Screen screen) {
        if (screen != null && NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen)).isCanceled()) return;
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            mouseHandler.releaseMouse();
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** Queues work for the client thread; it runs on the next {@link #runTasks()}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        if (paused != this.paused) NeoForge.EVENT_BUS.post(new ClientPauseChangeEvent.Pre(paused));
        this.paused = paused;
    }

    /** One client tick: queued work, the open screen, HUD, the level's entities, particles and sounds, between the tick events. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runTasks();
        if (screen != null) screen.tick();
        gui.tick();
        if (level != null && !paused) level.tickEntities();
        particleEngine.tick();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public Window getWindow() {
        return window;
    }

    /** The entity the camera follows; the player when none was set. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** No loading overlay is shown here. */
    public Overlay getOverlay() {
        return null;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /**
     * Loads the save and joins its player: the integrated server started on it with the data loaded
     * and the client joined. Loading data is the host's part here, handed in with {@link #setWorldLoad}.
     */
    public void doWorldLoad(String levelId) {
        worldLoad.accept(levelId);
    }

    public void setWorldLoad(Consumer<String> worldLoad) {
        this.worldLoad = worldLoad;
    }
}
