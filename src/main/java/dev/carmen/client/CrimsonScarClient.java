/*
 * Drives the local client while BookEgoTransformation reports the player active. Mod-bus listeners
 * register the LOCK key and a render-state modifier, and NeoForge listeners cancel hand rendering,
 * scrolling, interaction triggers, container screens and some HUD layers. Key and mouse events go
 * through will, attack, use and lock, which keep held-button state in the static flags and send
 * CrimsonScarNetwork or MagicalGirlsNetwork input packets, chosen by which transformation is
 * active. tick saves the camera on entry, forces third-person back, restores it on exit or player
 * change, and cancels held input when focus is lost; hud draws a replacement health bar, timer,
 * lock line and control prompt.
 */
package dev.carmen.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;

import dev.carmen.client.screen.AbnormalityCardsScreen;
import dev.carmen.core.ability.AbnormalityBookTargeting;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.ability.CrimsonScarTransformation;
import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.core.player.CrimsonScarState;
import dev.carmen.network.CrimsonScarNetwork;
import dev.carmen.network.MagicalGirlsNetwork;
import dev.carmen.registry.ModAttachments;

import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side input, camera, rendering and HUD handling while a book ego transformation is active.
 */
public final class CrimsonScarClient {
    public static final KeyMapping LOCK = new KeyMapping(
            "key.carmen.crimson_scar_lock",
            InputConstants.KEY_R,
            KeyMapping.Category.GAMEPLAY
    );

    private static final ContextKey<RedWolfRenderer.State> MODEL =
            new ContextKey<>(Identifier.parse("carmen:crimson_scar_model"));

    /**
     * Cancelled in RenderGuiLayerEvent.Pre only while active; hud draws its own bar and text near
     * the bottom centre instead.
     */
    private static final Set<Identifier> HIDDEN_LAYERS = Set.of(
            VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.EXPERIENCE_LEVEL,
            VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND,
            VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
            VanillaGuiLayers.SELECTED_ITEM_NAME
    );

    /**
     * Non-null once tick has entered the transformed state; holds the camera type to restore when
     * it ends.
     */
    private static CameraType previousCamera;
    /**
     * Compared by identity with minecraft.player, so a different player instance triggers a
     * restore and re-capture on the next tick.
     */
    private static Object previousPlayer;
    /**
     * Held flags: right for use, left for attack (Magical Girls only), will for LOCK under Magical
     * Girls. They are set on press, cleared on release, focus loss or exit, and keep press packets
     * from being sent twice.
     */
    private static boolean right;
    private static boolean left;
    private static boolean will;

    public static boolean active() {
        return BookEgoTransformation.active(Minecraft.getInstance().player);
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterKeyMappingsEvent event) -> event.register(LOCK));

        // Runs for every AvatarRenderer. When Crimson Scar is active it builds the wolf state with
        // the current partial tick; otherwise it stores null explicitly.
        bus.addListener((RegisterRenderStateModifiersEvent event) -> event.registerEntityModifier(
                new TypeToken<AvatarRenderer<?>>() {},
                (player, state) -> state.setRenderData(
                        MODEL,
                        CrimsonScarTransformation.active(player)
                                ? RedWolfRenderer.crimsonState(
                                        player,
                                        state.lightCoords,
                                        Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)
                                )
                                : null
                )
        ));
        // HIGHEST priority, so the wolf model is submitted and the vanilla player model cancelled
        // before lower-priority listeners run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderPlayerEvent.Pre event) -> {
            RedWolfRenderer.State state = event.getRenderState().getRenderData(MODEL);
            if (state == null) return;
            RedWolfRenderer.submitCrimson(state, event.getPoseStack(), event.getSubmitNodeCollector());
            event.setCanceled(true);
        });

        NeoForge.EVENT_BUS.addListener((RenderHandEvent event) -> {
            if (active()) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(CrimsonScarClient::key);
        NeoForge.EVENT_BUS.addListener(CrimsonScarClient::mouse);
        // Only cancelled with no screen open, so scrolling inside screens still works while the
        // vanilla scroll action is suppressed in game.
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (active() && minecraft.screen == null) event.setCanceled(true);
        });
        // Vanilla attack/use/pick triggers and the arm swing are suppressed; these inputs reach
        // the server only as packets from key and mouse.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            if (!active()) return;
            event.setCanceled(true);
            event.setSwingHand(false);
        });
        // Stops new container screens from opening; tick closes any that are already open.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> {
            if (active() && event.getNewScreen() instanceof AbstractContainerScreen<?>) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
            if (!active()) return;
            if (HIDDEN_LAYERS.contains(event.getName())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(CrimsonScarClient::hud);
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (previousCamera != null && (!active() || previousPlayer != minecraft.player)) {
            minecraft.options.setCameraType(previousCamera);
            previousCamera = null;
            previousPlayer = null;
            right = left = will = false;
            KeyMapping.releaseAll();
        }
        if (!active()) return;

        if (previousCamera == null) {
            previousCamera = minecraft.options.getCameraType();
            previousPlayer = minecraft.player;
            KeyMapping.releaseAll();
            WeaponWheelClient.cancelGesture();
            HeldAttackPreparationPreview.clear();
        }
        minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Container and card screens are closed while transformed.
        if (minecraft.screen instanceof AbstractContainerScreen<?> || minecraft.screen instanceof AbnormalityCardsScreen) {
            minecraft.setScreen(null);
        }

        if (right || left || will) {
            if (minecraft.screen != null || !minecraft.isWindowActive() || !minecraft.mouseHandler.isMouseGrabbed()) {
                // Input focus was lost while something was held: send a cancel and clear the held state.
                if (MagicalGirlsTransformation.active(minecraft.player)) sendMagical(3);
                else send(4, -1);
                right = left = will = false;
            }
        }

        // Release every blocked binding and discard its queued clicks.
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            // Each mapping is tested by its own key, so a binding that only shares a key with a
            // blocked one is also released.
            if (!blocked(InputConstants.getKey(mapping.saveString()))) continue;
            mapping.setDown(false);
            // consumeClick returns true while queued clicks remain, so the loop ends once the
            // count reaches zero.
            while (mapping.consumeClick()) {
                // Intentional drain for the neutralized mapping.
            }
        }
    }

    /** Returns whether vanilla input for {@code input} must not reach the game. */
    public static boolean blocked(InputConstants.Key input) {
        // Any bound mapping on this key that is blocked makes the result true. For example, if R
        // is bound both to LOCK and to another action, R is blocked, because LOCK's name starts
        // with "key.carmen.". Unbound mappings are skipped.
        if (!active()) return false;
        Options options = Minecraft.getInstance().options;
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.isUnbound() || !InputConstants.getKey(mapping.saveString()).equals(input)) continue;
            if (mapping.getName().startsWith("key.carmen.")
                    || mapping == options.keyAttack
                    || mapping == options.keyUse
                    || mapping == options.keyPickItem
                    || mapping == options.keyInventory
                    || mapping == options.keySwapOffhand
                    || mapping == options.keyDrop
                    || mapping == options.keyTogglePerspective) return true;
            for (KeyMapping hotbar : options.keyHotbarSlots) {
                if (mapping == hotbar) return true;
            }
        }
        return false;
    }

    /**
     * Repeats are ignored, so held state changes only on the press and release edges. LOCK is
     * handled as a hold under Magical Girls but only on press, and only when ready, under Crimson
     * Scar.
     */
    private static void key(InputEvent.Key event) {
        if (!active() || event.getAction() == GLFW.GLFW_REPEAT) return;
        Minecraft minecraft = Minecraft.getInstance();
        boolean down = event.getAction() == GLFW.GLFW_PRESS;
        if (MagicalGirlsTransformation.active(minecraft.player) && LOCK.matches(event.getKeyEvent())) will(down);
        if (CrimsonScarTransformation.active(minecraft.player) && LOCK.matches(event.getKeyEvent())
                && event.getAction() == GLFW.GLFW_PRESS && ready()) lock();
        if (minecraft.options.keyAttack.matches(event.getKeyEvent())) attack(down);
        if (minecraft.options.keyUse.matches(event.getKeyEvent())) use(down);
    }

    /**
     * Picks a target from the rendered entities along the look vector and sends operation 3 with
     * its entity id. If no target is found, no packet is sent.
     */
    private static void lock() {
        Minecraft minecraft = Minecraft.getInstance();
        LivingEntity target = AbnormalityBookTargeting.find(
                minecraft.player,
                minecraft.level.entitiesForRendering(),
                minecraft.player.getLookAngle()
        );
        if (target != null) send(3, target.getId());
    }

    /**
     * Because && binds tighter than ||, this returns when inactive or when the action is neither
     * press nor release. Mouse buttons are matched against each mapping's saved key, so
     * keyboard-bound mappings never match here; key covers those.
     */
    private static void mouse(InputEvent.MouseButton.Post event) {
        if (!active() || event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_RELEASE) return;
        Options options = Minecraft.getInstance().options;
        boolean down = event.getAction() == GLFW.GLFW_PRESS;
        InputConstants.Key pressed = InputConstants.Type.MOUSE.getOrCreate(event.getButton());
        if (MagicalGirlsTransformation.active(Minecraft.getInstance().player)
                && pressed.equals(InputConstants.getKey(LOCK.saveString()))) will(down);
        if (CrimsonScarTransformation.active(Minecraft.getInstance().player) && down
                && pressed.equals(InputConstants.getKey(LOCK.saveString())) && ready()) lock();
        if (pressed.equals(InputConstants.getKey(options.keyAttack.saveString()))) attack(down);
        if (pressed.equals(InputConstants.getKey(options.keyUse.saveString()))) use(down);
    }

    /**
     * Gameplay input counts only with no screen, a focused window and a grabbed mouse, the same
     * conditions whose loss makes tick send a cancel.
     */
    private static boolean ready() {
        Minecraft minecraft = Minecraft.getInstance();
        return active()
                && minecraft.screen == null
                && minecraft.isWindowActive()
                && minecraft.mouseHandler.isMouseGrabbed();
    }

    /**
     * A press sends 4 once. A release sends 5 when still ready, otherwise 3, the code tick sends
     * for Magical Girls on focus loss.
     */
    private static void will(boolean held) {
        if (held) {
            if (!ready() || will) return;
            will = true;
            sendMagical(4);
        } else if (will) {
            will = false;
            sendMagical(ready() ? 5 : 3);
        }
    }

    /**
     * Under Magical Girls a press sends 0 and a release sends 1 if ready, otherwise 3. Under the
     * other transformation only the press matters, sending 0 with no target (-1).
     */
    private static void attack(boolean pressed) {
        if (MagicalGirlsTransformation.active(Minecraft.getInstance().player)) {
            if (pressed) {
                if (!ready() || left) return;
                left = true;
                sendMagical(0);
            } else if (left) {
                left = false;
                sendMagical(ready() ? 1 : 3);
            }
            return;
        }
        if (!pressed || !ready()) return;
        send(0, -1);
    }

    /**
     * Under Magical Girls a press sends 2 and a release only clears the flag, with no packet.
     * Otherwise a press sends 1 and a release sends 2 if ready or 4, the focus-loss code used in
     * tick.
     */
    private static void use(boolean pressed) {
        if (MagicalGirlsTransformation.active(Minecraft.getInstance().player)) {
            if (pressed) {
                if (!ready() || right) return;
                right = true;
                sendMagical(2);
            } else right = false;
            return;
        }
        if (pressed) {
            if (!ready() || right) return;
            right = true;
            send(1, -1);
        } else if (right) {
            right = false;
            send(ready() ? 2 : 4, -1);
        }
    }

    /**
     * Drops the input when there is no player or connection. Each packet carries whether the
     * back-movement key is held, plus the current yaw and pitch.
     */
    private static void send(int operation, int target) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) return;
        ClientPacketDistributor.sendToServer(new CrimsonScarNetwork.Input(
                operation,
                minecraft.options.keyDown.isDown(),
                target,
                minecraft.player.getYRot(),
                minecraft.player.getXRot()
        ));
    }

    /**
     * Same guard as send; the second field is always false from this class.
     */
    private static void sendMagical(int operation) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) return;
        ClientPacketDistributor.sendToServer(new MagicalGirlsNetwork.Input(operation,
                false,
                minecraft.options.keyDown.isDown(),
                minecraft.player.getYRot(),
                minecraft.player.getXRot()));
    }

    /**
     * Skipped while the GUI is hidden. The timer value comes from whichever transformation's
     * attachment applies.
     */
    private static void hud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active() || minecraft.options.hideGui) return;
        CrimsonScarState state = minecraft.player.getData(ModAttachments.CRIMSON_SCAR);
        GuiGraphicsExtractor graphics = event.getGuiGraphics();

        boolean magicalGirls = MagicalGirlsTransformation.active(minecraft.player);
        int remaining = magicalGirls
                ? minecraft.player.getData(ModAttachments.MAGICAL_GIRLS).remaining()
                : state.remaining();
        // Subtracting 91 centres the 182-wide bar. For example, a scaled width of 480 gives left
        // 149, so the bar spans 149 to 331.
        int left = minecraft.getWindow().getGuiScaledWidth() / 2 - 91;
        int top = minecraft.getWindow().getGuiScaledHeight() - 29;
        graphics.fill(left - 2, top - 2, left + 184, top + 15, 0xD0181014);
        graphics.fill(left, top, left + 182, top + 6, 0xFF392327);
        // Health over 200, clamped to 0..1. For example, 100 health gives 182 × 0.5 = 91 pixels;
        // 200 or more fills the bar.
        int fill = (int) (182 * Math.clamp(minecraft.player.getHealth() / 200.0F, 0.0F, 1.0F));
        graphics.fill(left, top, left + fill, top + 6, 0xFFD74340);
        // (remaining + 19) / 20 is integer division that rounds up: 21 gives 2, 20 gives 1, 0
        // gives 0.
        graphics.text(
                minecraft.font,
                Component.translatable(
                        magicalGirls ? "hud.carmen.magical_girls" : "hud.carmen.crimson_scar",
                        Math.round(minecraft.player.getHealth()),
                        (remaining + 19) / 20
                ),
                left,
                top - 12,
                0xFFFFD5B1,
                true
        );
        // The lock line sits 24 pixels above the bar and is drawn only for Crimson Scar with a
        // target other than -1.
        if (!magicalGirls && state.target() != -1) {
            // Negative targets other than -1 show as reserved without a named entity.
            Entity target = state.target() >= 0 ? minecraft.level.getEntity(state.target()) : null;
            // getEntity can return null for an id with no loaded entity, and that also shows the
            // reserved text.
            MutableComponent locked = target == null
                    ? Component.translatable("hud.carmen.crimson_scar_reserved")
                    : Component.translatable("hud.carmen.crimson_scar_target", target.getDisplayName());
            graphics.text(minecraft.font, locked, (minecraft.getWindow().getGuiScaledWidth()
                            - minecraft.font.width(locked)) / 2, top - 24, 0xFFFFAB91, true);
        }
        MutableComponent controls = magicalGirls
                ? Component.translatable("hud.carmen.magical_girls_controls", LOCK.getTranslatedKeyMessage())
                : Component.translatable("hud.carmen.crimson_scar_controls", LOCK.getTranslatedKeyMessage());
        // The prompt is wrapped to the screen width minus 16; at most two lines are drawn under
        // the bar, each centred.
        List<FormattedCharSequence> prompt = minecraft.font.split(
                controls,
                minecraft.getWindow().getGuiScaledWidth() - 16
        );
        for (int i = 0; i < Math.min(2, prompt.size()); i++) {
            graphics.text(
                    minecraft.font,
                    prompt.get(i),
                    (minecraft.getWindow().getGuiScaledWidth()
                            - minecraft.font.width(prompt.get(i))) / 2,
                    top + 8 + i * minecraft.font.lineHeight,
                    0xFFEAD4CB,
                    true
            );
        }
    }

    private CrimsonScarClient() {
    }
}
