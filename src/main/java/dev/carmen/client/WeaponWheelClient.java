/*
 * Turns presses and releases of the wheel key into either a quick tap or a held gesture that opens
 * WeaponWheelScreen, then sends the chosen weapon to the server. Key events, mouse events and a
 * per-tick poll of the physical key all feed input(). Fiery Awakening's lock, ego input, the index
 * wheel, Fervent Emotions and Into the Fray each get a chance to claim the press before a gesture
 * starts. Static fields hold at most one gesture, and checkSession clears them whenever the level
 * or player object changes. If an accepting Furioso window is open at release, a Furioso request
 * goes out instead of a plain weapon request, and its source is remembered so specialInput can
 * follow up.
 */
package dev.carmen.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import dev.carmen.client.screen.WeaponWheelScreen;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.combat.FuriosoRules;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.network.FerventEmotionsNetwork;
import dev.carmen.network.FuriosoNetwork;
import dev.carmen.network.WeaponWheelNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Client input edge; wheel transmits the request and waits for server confirmation. */
public final class WeaponWheelClient {
    /**
     * R is the default binding, under the gameplay category; physicalHeld reads this same binding
     * straight from GLFW, so rebinding it changes both the event path and the polled path.
     */
    public static final KeyMapping KEY = new KeyMapping("key.carmen.weapon_wheel",
            InputConstants.KEY_R, KeyMapping.Category.GAMEPLAY);
    /**
     * The last state passed to input; the press and release branches fire only on a change against
     * it, so a tick poll that repeats the current state does nothing.
     */
    private static boolean wasHeld;
    /**
     * Set by the press that starts a gesture and cleared by cancelGesture; gesture is non-null
     * exactly while this is true.
     */
    private static boolean gestureActive;
    private static WeaponWheelGesture gesture;
    /**
     * Set once updateGesture has shown the screen; after that waitingForWheel is false, so pointer
     * motion no longer feeds the gesture and a release can no longer count as a tap.
     */
    private static boolean wheelOpened;
    /**
     * The playing action instance, its stage index and the accepting Furioso window found for it;
     * 0, -1 and null mean no source.
     */
    private static long sourceInstance;
    private static int sourceStage;
    private static FuriosoRules.Window sourceWindow;
    /**
     * Kept after a Furioso selection that changed weapon, so specialInput can send a Special while
     * that window still accepts; tick clears it once the window closes.
     */
    private static long selectedSourceInstance;
    private static FuriosoRules.Window selectedSourceWindow;
    /**
     * Identity snapshot compared by reference in checkSession; the player is kept only as Object,
     * for that comparison.
     */
    private static net.minecraft.world.level.Level level;
    private static Object localPlayer;

    private WeaponWheelClient() {}

    /**
     * Key mapping and payload registration go on the mod bus; tick and raw input listeners go on
     * the game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener(WeaponWheelClient::keys);
        bus.addListener(WeaponWheelClient::network);
        NeoForge.EVENT_BUS.addListener(WeaponWheelClient::tick);
        NeoForge.EVENT_BUS.addListener(WeaponWheelClient::key);
        NeoForge.EVENT_BUS.addListener(WeaponWheelClient::mouse);
    }

    private static void keys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }

    /**
     * Needs a bound key and a focused window, so losing focus reads as a release.
     */
    public static boolean held() {
        Window window = Minecraft.getInstance().getWindow();
        boolean focused = !KEY.isUnbound()
                && GLFW.glfwGetWindowAttrib(window.handle(), GLFW.GLFW_FOCUSED) != 0;
        return focused && physicalHeld();
    }

    /**
     * Resolves the binding from its saved string. Mouse buttons and keysyms are queried directly.
     * For a scancode binding it scans keysyms from space to GLFW_KEY_LAST for one with that
     * scancode and reads that key; if none matches, the key reads as not held.
     */
    static boolean physicalHeld() {
        Window window = Minecraft.getInstance().getWindow();
        if (KEY.isUnbound()) return false;
        InputConstants.Key input = InputConstants.getKey(KEY.saveString());
        if (input.getType() == InputConstants.Type.MOUSE)
            return GLFW.glfwGetMouseButton(window.handle(), input.getValue()) == GLFW.GLFW_PRESS;
        if (input.getType() == InputConstants.Type.KEYSYM)
            return InputConstants.isKeyDown(window, input.getValue());
        for (int keysym = GLFW.GLFW_KEY_SPACE; keysym <= GLFW.GLFW_KEY_LAST; keysym++)
            if (GLFW.glfwGetKeyScancode(keysym) == input.getValue())
                return GLFW.glfwGetKey(window.handle(), keysym) == GLFW.GLFW_PRESS;
        return false;
    }

    /**
     * False with no player or during the Book Ego transformation. Otherwise it defers to
     * RolandWeapons.canOpen, passing: gloves equipped and actually in the offhand, alive,
     * spectator, Roland summoned, empty main hand, and whether the main hand holds a Roland
     * weapon.
     */
    public static boolean canOpen() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && !BookEgoTransformation.active(player) && RolandWeapons.canOpen(
                player.getData(ModAttachments.GLOVES_EQUIPPED)
                        && player.getOffhandItem().is(ModItems.BLACK_SILENCE_GLOVES.get()),
                player.isAlive(), player.isSpectator(), player.getData(ModAttachments.ROLAND_SUMMONED),
                player.getMainHandItem().isEmpty(),
                !RolandWeaponManager.weaponId(player.getMainHandItem()).isEmpty());
    }

    /**
     * Game time plus the partial tick, so window checks resolve within a tick; for example, tick
     * 1000 at 0.25 gives 1000.25. Returns 0 with no level.
     */
    private static double now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : (double) mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * When the world or the player changes, the gesture, the remembered special source and the
     * edge state are reset, so nothing carries across sessions.
     */
    private static void checkSession() {
        Minecraft mc = Minecraft.getInstance();
        if (level == mc.level && localPlayer == mc.player) return;
        cancelGesture(); selectedSourceInstance = 0; selectedSourceWindow = null; wasHeld = false;
        level = mc.level; localPlayer = mc.player;
    }

    /**
     * Repeat actions are ignored; only press and release reach input.
     */
    private static void key(InputEvent.Key event) {
        if (KEY.matches(event.getKeyEvent()) && (event.getAction() == InputConstants.PRESS
                || event.getAction() == InputConstants.RELEASE)) input(event.getAction() == InputConstants.PRESS);
    }

    /**
     * A mouse-bound key arrives on a different event, so it is matched by button number against
     * the resolved binding.
     */
    private static void mouse(InputEvent.MouseButton.Post event) {
        InputConstants.Key input = InputConstants.getKey(KEY.saveString());
        if (input.getType() == InputConstants.Type.MOUSE && input.getValue() == event.getButton()
                && (event.getAction() == InputConstants.PRESS || event.getAction() == InputConstants.RELEASE))
            input(event.getAction() == InputConstants.PRESS);
    }

    /**
     * The chain is ordered and the first branch that claims the input wins. wasHeld is updated
     * after every branch, so a press claimed by ego or index input is not taken later by the tick
     * poll as a fresh press that opens the wheel.
     */
    private static void input(boolean held) {
        checkSession();
        Minecraft mc = Minecraft.getInstance();
        // While Fiery Awakening locks this key, input goes only to ego handling and any gesture is
        // dropped.
        if (FieryAwakeningInput.locked(KEY)) {
            EgoInputClient.input(held);
            cancelGesture();
        } else if (EgoInputClient.input(held)) {
        } else if (IndexWheelClient.input(held)) {
        } else if (held && !wasHeld && mc.screen == null && mc.isWindowActive()
                && mc.player != null && mc.getConnection() != null
                && mc.player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                && CallOfCarmenClient.progress.hasSkill("carmen:fervent_emotions"))
            ClientPacketDistributor.sendToServer(new FerventEmotionsNetwork.Request());
        else if (held && !wasHeld && mc.screen == null && mc.isWindowActive()
                && IntoTheFrayClient.activate()) {
        } else if (held && !wasHeld && mc.screen == null && mc.isWindowActive() && canOpen()) {
            // Gesture timing starts at this press, and pending mouse motion is discarded so
            // earlier movement does not count toward the drag threshold.
            gestureActive = true; gesture = new WeaponWheelGesture(System.nanoTime());
            wheelOpened = false; ((WeaponWheelMouse) mc.mouseHandler).carmen$discardMotion();
            sourceInstance = 0; sourceStage = -1; sourceWindow = null;
            // The Furioso source is captured only when the skill is owned and the current playback
            // has a window that accepts now.
            if (CallOfCarmenClient.progress.hasSkill("carmen:furioso")) {
                var playing = ActionPlayback.forInput(mc.player, now());
                if (playing != null) {
                    FuriosoRules.Window found = FuriosoRules.window(playing.inputTimeline(), now());
                    if (found != null && found.accepts(now())) {
                        sourceInstance = playing.instance();
                        sourceStage = playing.inputTimeline().stageIndex(now());
                        sourceWindow = found;
                    }
                }
            }
        }
        else if (!held && wasHeld && gestureActive) {
            // An open wheel screen settles the selection itself; with no screen the release is
            // reported with no weapon selected, which only a Furioso tap can act on; any other
            // screen cancels.
            if (mc.screen instanceof WeaponWheelScreen screen) screen.releaseSelection();
            else if (mc.screen == null) releaseSelection("", false);
            else cancelGesture();
        }
        wasHeld = held;
    }

    /**
     * True from the gesture's start until the wheel screen is shown, as long as no screen is open.
     */
    public static boolean waitingForWheel() {
        return gestureActive && !wheelOpened && Minecraft.getInstance().screen == null;
    }

    /**
     * Mouse deltas accumulate in the gesture only before the wheel appears, then updateGesture
     * checks whether they reached the drag threshold.
     */
    public static void movePointer(double dx, double dy) {
        if (!waitingForWheel()) return;
        gesture.move(dx, dy); updateGesture();
    }

    /**
     * Runs every tick and after each pointer move. It cancels when the wheel cannot open, the
     * window is inactive or another screen is up. A release the events missed is replayed as
     * input(false). The screen opens once, after reveal reports hold time or drag distance.
     */
    public static void updateGesture() {
        checkSession();
        Minecraft mc = Minecraft.getInstance();
        if (!gestureActive) return;
        if (!canOpen() || !mc.isWindowActive()
                || (mc.screen != null && !(mc.screen instanceof WeaponWheelScreen))) { cancelGesture(); return; }
        if (!held()) { input(false); return; }
        if (!waitingForWheel() || !gesture.reveal(System.nanoTime())) return;

        // Bit i is set for IDS entry i when its required skill is owned and, if a catalog is
        // loaded, listed in it; owning entries 0 and 2 gives 0b101, which is 5.
        int unlocked = 0;
        for (int index = 0; index < RolandWeapons.IDS.size(); index++) {
            String id = RolandWeapons.requiredSkill(RolandWeapons.IDS.get(index));
            if (CallOfCarmenClient.progress.hasSkill(id)
                    && (CallOfCarmenClient.catalog == null || CallOfCarmenClient.catalog.skills().containsKey(id)))
                unlocked |= 1 << index;
        }
        double dx = gesture.x(); double dy = gesture.y(); wheelOpened = true;
        WeaponWheelScreen screen = new WeaponWheelScreen(RolandWeaponManager.availableMask(), unlocked,
                sourceInstance > 0L);
        mc.setScreen(screen);
        // If the new screen did not become current, the gesture is dropped rather than left
        // waiting.
        if (mc.screen != screen) { cancelGesture(); return; }
        // The cursor starts at the screen centre plus the drag offset, clamped in GUI units, then
        // scaled to window pixels. For example, a GUI width of 480 with dx 30 gives 270, and a
        // window width of 960 gives 540.
        Window window = mc.getWindow();
        double x = Math.clamp(window.getGuiScaledWidth() / 2 + dx, 0,
                window.getGuiScaledWidth() - 1.0);
        double y = Math.clamp(window.getGuiScaledHeight() / 2 + dy, 0,
                window.getGuiScaledHeight() - 1.0);
        ((WeaponWheelMouse) mc.mouseHandler).carmen$positionCursor(
                x * window.getScreenWidth() / window.getGuiScaledWidth(),
                y * window.getScreenHeight() / window.getGuiScaledHeight());
    }

    /**
     * Leaves the remembered special source alone, so a follow-up special survives the end of the
     * gesture.
     */
    public static void cancelGesture() {
        gestureActive = false; gesture = null; wheelOpened = false;
        sourceInstance = 0; sourceStage = -1; sourceWindow = null;
    }

    public static void releaseSelection(String weaponId, boolean selected) {
        releaseSelection(weaponId, selected, false);
    }

    /**
     * Re-reads the source before checking, so the answer reflects the current playback and time.
     */
    public static boolean canConfirmSpecialSelection() {
        refreshSelectionSource();
        return gestureActive && sourceInstance > 0 && sourceWindow != null
                && sourceWindow.accepts(now());
    }

    /**
     * Clears the source and then rebuilds it, the same way input does at press; an expired or
     * replaced playback leaves it empty.
     */
    private static void refreshSelectionSource() {
        if (!gestureActive) return;
        sourceInstance = 0; sourceStage = -1; sourceWindow = null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !CallOfCarmenClient.progress.hasSkill("carmen:furioso")) return;
        double current = now();
        var playing = ActionPlayback.forInput(mc.player, current);
        if (playing == null) return;
        FuriosoRules.Window window = FuriosoRules.window(playing.inputTimeline(), current);
        if (window == null || !window.accepts(current)) return;
        sourceInstance = playing.instance();
        sourceStage = playing.inputTimeline().stageIndex(current);
        sourceWindow = window;
    }

    /**
     * A tap is a release before the wheel opened and before the hold or drag threshold was
     * reached. With a Furioso source, a selection or a tap sends a Furioso request. Without one,
     * only a real selection sends a plain weapon request, and a tap sends nothing.
     */
    public static void releaseSelection(String weaponId, boolean selected, boolean instantFuriosoSpecial) {
        if (!gestureActive) return;
        refreshSelectionSource();
        boolean tap = !wheelOpened && gesture.tap(System.nanoTime());
        Minecraft mc = Minecraft.getInstance();
        if (!canOpen() || !mc.isWindowActive() || mc.getConnection() == null) { cancelGesture(); return; }
        if (sourceInstance > 0 && (selected || tap)) {
            ClientPacketDistributor.sendToServer(new FuriosoNetwork.Request(weaponId,
                    sourceInstance, sourceStage, selected, instantFuriosoSpecial));
            selectedSourceInstance = 0; selectedSourceWindow = null;
            // The source is remembered only when the selection changes the weapon in hand and its
            // window is still open.
            if (selected && !weaponId.equals(RolandWeaponManager.weaponId(mc.player.getMainHandItem()))
                    && sourceWindow != null && sourceWindow.accepts(now())) {
                selectedSourceInstance = sourceInstance; selectedSourceWindow = sourceWindow;
            }
        } else if (selected) {
            selectedSourceInstance = 0; selectedSourceWindow = null;
            ClientPacketDistributor.sendToServer(new WeaponWheelNetwork.Request(weaponId));
        }
        cancelGesture();
    }

    /**
     * Returns true only when it sent a Special: the remembered window must still accept, and the
     * current playback must be the same instance.
     */
    public static boolean specialInput() {
        checkSession();
        Minecraft mc = Minecraft.getInstance();
        if (selectedSourceInstance <= 0 || selectedSourceWindow == null
                || !selectedSourceWindow.accepts(now()) || !canOpen() || mc.getConnection() == null)
            return false;
        var playing = ActionPlayback.forInput(mc.player, now());
        if (playing == null || playing.instance() != selectedSourceInstance) return false;
        ClientPacketDistributor.sendToServer(new FuriosoNetwork.Special(selectedSourceInstance));
        return true;
    }

    /**
     * Physical state is read before the click queue is drained, so queued clicks never pile up.
     * input(physical) then catches any press or release the events missed.
     */
    private static void tick(ClientTickEvent.Post event) {
        checkSession();
        Minecraft mc = Minecraft.getInstance();
        boolean physical = held();
        while (KEY.consumeClick()) { }
        if (mc.player == null || !canOpen()
                || GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_FOCUSED) == 0)
            cancelGesture();
        input(physical);
        updateGesture();
        if (selectedSourceWindow != null && !selectedSourceWindow.accepts(now())) {
            selectedSourceInstance = 0; selectedSourceWindow = null;
        }
    }

    /**
     * A reply goes to an open wheel screen; otherwise a non-empty message is shown as an overlay
     * under the wheel.carmen. translation prefix.
     */
    private static void network(RegisterClientPayloadHandlersEvent event) {
        event.register(WeaponWheelNetwork.Reply.TYPE, (reply, context) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof WeaponWheelScreen screen) screen.updated(reply.message());
            else if (!reply.message().isEmpty() && mc.player != null)
                mc.gui.setOverlayMessage(Component.translatable("wheel.carmen."
                        + reply.message()), false);
        });
    }
}
