/*
 * Turns raw presses of the weapon-wheel key into one of three Index-skill actions. input receives
 * the key state, tracks press edges through IndexWheelPress, and at the start of a press chooses
 * between opening the Yang hands wheel, a transform hold reported to the server, and a plain Index
 * request sent on release. finish and cancel end the press and reset the shared static flags, and
 * any change of session, key binding or eligibility cancels it.
 */
package dev.carmen.client;

import com.mojang.blaze3d.platform.Window;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.client.screen.YangHandsWheelScreen;
import dev.carmen.core.combat.YangHandState;
import dev.carmen.core.data.Definitions;
import dev.carmen.network.IndexPrescriptNetwork;
import dev.carmen.network.YangHandsNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class IndexWheelClient {
    private static final IndexWheelPress press = new IndexWheelPress();
    /**
     * active marks a press in progress; wheelPress and transformPress record which action it began
     * as; opened is set once the wheel screen is shown.
     */
    private static boolean active, opened, transformPress, wheelPress;
    /**
     * System.nanoTime at press start, for the 200 ms wheel delay.
     */
    private static long started;
    /**
     * Level, player, connection and key binding seen on the previous input call, compared to
     * detect a new session or a rebinding.
     */
    private static net.minecraft.client.multiplayer.ClientLevel level;
    private static net.minecraft.world.entity.player.Player player;
    private static Object connection;
    private static String binding = "";

    /**
     * True when the living, non-spectator player holds the Yang sword and has the rnfmabj skill
     * learned and enabled in the catalog.
     */
    private static boolean holdsT3Sword() {
        Minecraft mc = Minecraft.getInstance();
        Definitions.Skill skill = CallOfCarmenClient.catalog == null ? null : CallOfCarmenClient.catalog.skills().get("carmen:rnfmabj");
        return mc.player != null && mc.player.isAlive() && !mc.player.isSpectator()
                && mc.player.getMainHandItem().is(ModItems.YANG_SWORD.get())
                && CallOfCarmenClient.progress.hasSkill("carmen:rnfmabj") && skill != null && !skill.disabled();
    }
    /**
     * The wheel also needs the player's Yang hands attachment to be active.
     */
    public static boolean canOpen() {
        return holdsT3Sword() && Minecraft.getInstance().player.getData(ModAttachments.YANG_HANDS).active();
    }

    /** Cancels a pending press when any other screen opens. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> {
            // The wheel screen itself is exempt, since input opens it during a press.
            if (event.getNewScreen() != null && !(event.getNewScreen() instanceof YangHandsWheelScreen)) cancel();
        });
    }

    /** Returns true when this owner should consume the raw key input. */
    public static boolean input(boolean down) {
        Minecraft mc = Minecraft.getInstance();
        boolean learned = CallOfCarmenClient.progress.hasSkill("carmen:index");
        String key = WeaponWheelClient.KEY.saveString();
        // A changed binding alone still counts as the same session, so the cancel below notifies
        // the server; a new level, player or connection cancels without sending.
        boolean changed = level != mc.level || player != mc.player || connection != mc.getConnection() || !binding.equals(key);
        boolean sameSession = level == mc.level && player == mc.player && connection == mc.getConnection();
        boolean owned = press.owned(active);
        level = mc.level; player = mc.player; connection = mc.getConnection(); binding = key;
        // Focus needs both Minecraft's flag and GLFW's window attribute.
        boolean focused = mc.isWindowActive()
                && GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_FOCUSED) != 0;
        boolean valid = learned && mc.player != null && mc.level != null && mc.getConnection() != null && mc.player.isAlive()
                && !mc.player.isSpectator() && focused && !FieryAwakeningInput.locked(WeaponWheelClient.KEY)
                && !BossExitMovement.frozen(mc.player) && (mc.screen == null || mc.screen instanceof YangHandsWheelScreen);
        // Also cancels a press that began as a wheel or transform press once that action is no
        // longer available. The key stays consumed while the skill is learned or this owner held
        // the press.
        if (changed || !valid || (active && ((wheelPress && !canOpen()) || (transformPress && !holdsT3Sword())))) {
            cancel(sameSession);
            press.invalidate(learned, owned, down, focused); return learned || owned;
        }
        // A new press starts only on the down edge with no screen open: it opens the wheel if
        // possible, else starts a transform when the sword is held untransformed, else becomes a
        // plain press handled on release.
        if (down && !press.downBefore() && mc.screen == null) {
            active = true; opened = false; started = System.nanoTime(); wheelPress = canOpen();
            transformPress = !wheelPress && holdsT3Sword() && !mc.player.getData(ModAttachments.YANG_TRANSFORMED);
            if (transformPress) ClientPacketDistributor.sendToServer(new YangHandsNetwork.Hold(true, false));
        }
        // The wheel opens once the key has been down for 200 ms (200,000,000 ns); a shorter tap
        // leaves opened false, so finish sends the Index request instead of a selection.
        if (active && wheelPress && down && !opened && canOpen()
                && System.nanoTime() - started >= 200_000_000L) {
            opened = true;
            YangHandsWheelScreen screen = new YangHandsWheelScreen();
            mc.setScreen(screen);
            // If another screen took the place of the wheel during setScreen, the press is
            // dropped; otherwise the cursor is centred for the selection.
            if (mc.screen != screen) { cancel(); }
            else {
                Window window = mc.getWindow();
                ((WeaponWheelMouse) mc.mouseHandler).carmen$positionCursor(window.getScreenWidth() / 2.0, window.getScreenHeight() / 2.0);
            }
        }
        // On the up edge an open wheel decides the selection; otherwise finish runs with none.
        if (!down && press.downBefore() && active) {
            if (mc.screen instanceof YangHandsWheelScreen screen) screen.releaseSelection();
            else finish(null);
        }
        // The edge state is stored last, so every check above compares against the previous call.
        press.update(down); return learned || owned;
    }
    /** Sends the action that was chosen when the press began. */
    public static void finish(YangHandState.Mode selected) {
        // State is cleared before sending, so a repeated call does nothing, and with no connection
        // or inactive window nothing is sent. A transform press releases its hold, an opened wheel
        // sends a selection only if one was made and the wheel is still allowed, and any other
        // press sends the Index request.
        if (!active) return;
        Minecraft mc = Minecraft.getInstance(); boolean wasWheel = opened; boolean wasTransform = transformPress;
        active = opened = transformPress = wheelPress = false;
        if (mc.getConnection() == null || !mc.isWindowActive()) { return; }
        if (wasTransform) ClientPacketDistributor.sendToServer(new YangHandsNetwork.Hold(false, false));
        else if (wasWheel) { if (selected != null && canOpen()) ClientPacketDistributor.sendToServer(new YangHandsNetwork.Select(selected)); }
        else ClientPacketDistributor.sendToServer(new IndexPrescriptNetwork.Request());
    }
    public static void cancel() { cancel(true); }
    /**
     * Only a transform press needs undoing on the server; it sends Hold with the second flag set,
     * where finish sends it clear.
     */
    private static void cancel(boolean notifyServer) {
        Minecraft mc = Minecraft.getInstance();
        if (active && transformPress && notifyServer && mc.getConnection() != null) {
            ClientPacketDistributor.sendToServer(new YangHandsNetwork.Hold(false, true));
        }
        active = opened = transformPress = wheelPress = false;
        // An open wheel screen is told to cancel as well.
        if (mc.screen instanceof YangHandsWheelScreen screen) screen.cancel();
    }
    private IndexWheelClient() { }
}
