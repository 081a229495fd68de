// Stand-in for Minecraft's client singleton: holds the player, level, options, window, screen and the client's managers; its tick handles the attack and use key bindings.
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPauseChangeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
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
    /** What the crosshair is on, as {@link GameRenderer#pick} last found it. */
    public HitResult hitResult;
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

    /**
     * One client tick: queued work, the open screen, HUD, the crosshair target, the selected slot
     * sent, the key bindings (with no screen open), the level's entities, particles and sounds,
     * between the tick events.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runTasks();
        if (screen != null) screen.tick();
        gui.tick();
        gameRenderer.pick(1.0F);
        if (level != null && !paused) gameMode.tick();
        if (screen == null && player != null) handleKeybinds();
        if (level != null && !paused) level.tickEntities();
        particleEngine.tick();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * A hotbar key's click selects its slot. The attack and use mappings' clicks: while an item is
     * in use they are dropped, and a let-go use key releases the item; otherwise each attack click
     * starts an attack and each use click an item use.
     */
    private void handleKeybinds() {
        for (int slot = 0; slot < Inventory.SELECTION_SIZE; slot++) {
            if (options.keyHotbarSlots[slot].consumeClick()) player.getInventory().setSelectedSlot(slot);
        }
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) { }
            while (options.keyUse.consumeClick()) { }
            return;
        }
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /**
     * InteractionKeyMappingTriggered first (a cancel stops the attack); then the entity at the
     * crosshair is attacked, or the block there starts breaking; the event's swing flag swings the hand.
     */
    private void startAttack() {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (!event.isCanceled() && hitResult instanceof EntityHitResult hit) gameMode.attack(player, hit.getEntity());
        if (!event.isCanceled() && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Each hand in turn: InteractionKeyMappingTriggered first (a cancel stops the use, swinging the
     * hand if its flag says so); then an interaction with the entity at the crosshair, or a use on
     * the block there (a failure stops it), and unless that took the click, the held item's use.
     * A successful click stops there; a SUCCESS (not a CONSUME) swings the hand when the event's flag allows.
     */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            InteractionResult result = InteractionResult.PASS;
            if (hitResult instanceof EntityHitResult hit) result = gameMode.interact(player, hit.getEntity(), hit, hand);
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = gameMode.useItemOn(player, hand, hit);
                if (result instanceof InteractionResult.Fail) return;
            }
            if (!result.consumesAction() && !player.getItemInHand(hand).isEmpty()) result = gameMode.useItem(player, hand);
            if (result.consumesAction()) {
                if (result == InteractionResult.SUCCESS && event.shouldSwingHand()) player.swing(hand);
                return;
            }
        }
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
