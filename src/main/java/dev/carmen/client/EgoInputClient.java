/*
 * Turns the physical hold of the weapon-wheel key into EGO hold packets for whichever EGO skill
 * the player can use. On each client tick, and whenever a screen opens, update records the level,
 * player, connection, key binding and route, and detects any change since the last call. It then
 * decides whether input is active and feeds the result to a shared RedMistGesture. BEGIN, RELEASE
 * and CANCEL signals become Hold packets for the matching network channel.
 */
package dev.carmen.client;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.data.Definitions;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.network.XiaoEgoNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class EgoInputClient {
    /**
     * Keeps press ownership across calls; every update call feeds it.
     */
    private static final RedMistGesture GESTURE = new RedMistGesture();
    /**
     * Values from the previous update, compared by reference to detect a world, player or
     * connection swap.
     */
    private static Object level;
    private static Object player;
    private static Object connection;
    private static String binding = "";
    private static String route = "";

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) ->
                input(WeaponWheelClient.physicalHeld()));
        // A screen opening forces an update with input inactive, so the gesture is stopped before
        // the screen takes input.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> {
            if (event.getNewScreen() != null) {
                update(WeaponWheelClient.physicalHeld(), true);
            }
        });
    }

    public static boolean input(boolean physicalHeld) {
        return update(physicalHeld, false);
    }

    private static boolean update(boolean physicalHeld, boolean screenOpening) {
        Minecraft minecraft = Minecraft.getInstance();
        // Needs both the game's own window-active flag and the GLFW focus attribute, so a window
        // that has lost native focus counts as unfocused.
        boolean nativeFocused = minecraft.isWindowActive()
                && GLFW.glfwGetWindowAttrib(minecraft.getWindow().handle(), GLFW.GLFW_FOCUSED)
                != GLFW.GLFW_FALSE;
        String currentBinding = WeaponWheelClient.KEY.saveString();
        // Captured before route is overwritten, so a CANCEL is sent to the skill the press began
        // under rather than to a newly learned one.
        String previousRoute = route;
        String currentRoute = learnedRoute();
        boolean routeChanged = level != minecraft.level
                || player != minecraft.player
                || connection != minecraft.getConnection()
                || !binding.equals(currentBinding)
                || !route.equals(currentRoute);
        // Unlike routeChanged, this ignores binding and route changes, so a binding edit within
        // the same world still lets release and cancel through.
        boolean sameSession = level == minecraft.level
                && player == minecraft.player
                && connection == minecraft.getConnection();
        level = minecraft.level;
        player = minecraft.player;
        connection = minecraft.getConnection();
        binding = currentBinding;
        route = currentRoute;
        boolean learned = !route.isEmpty();
        boolean playerActive = learned
                && minecraft.player != null
                && minecraft.level != null
                && minecraft.getConnection() != null
                && minecraft.player.isAlive()
                && !minecraft.player.isSpectator();
        boolean active = playerActive
                && minecraft.screen == null
                && nativeFocused
                && !screenOpening
                && !FieryAwakeningInput.locked(WeaponWheelClient.KEY)
                && !BossExitMovement.frozen(minecraft.player);
        boolean ownedBefore = GESTURE.ownsPress();
        // The third argument is true on any session, binding or route change, or whenever input is
        // inactive.
        RedMistGesture.Signal signal = GESTURE.update(physicalHeld, active, routeChanged || !active,
                nativeFocused && !WeaponWheelClient.KEY.isUnbound());
        // Except for BEGIN, no packet goes out after a session change, so a press left over from
        // an old connection is never reported to a new one.
        if (minecraft.getConnection() != null && (sameSession || signal == RedMistGesture.Signal.BEGIN)) {
            switch (signal) {
                case BEGIN -> send(route, true, false);
                case RELEASE -> send(route, false, false);
                case CANCEL -> send(previousRoute, false, true);
                default -> { }
            }
        }
        // Including ownedBefore keeps the key claimed on the call where a press ends, even when no
        // route is learned.
        return learned || ownedBefore || GESTURE.ownsPress();
    }

    private static void send(String route, boolean pressed, boolean cancelled) {
        // Any other route, such as an empty previousRoute, sends nothing.
        if (route.equals("carmen:standing_alone")) {
            ClientPacketDistributor.sendToServer(new XiaoEgoNetwork.Hold(pressed, cancelled));
        } else if (route.equals("carmen:red_mist")) {
            ClientPacketDistributor.sendToServer(new RedMistNetwork.Hold(pressed, cancelled));
        }
    }

    private static String learnedRoute() {
        LocalPlayer currentPlayer = Minecraft.getInstance().player;
        // An active Fiery Invitation EGO takes precedence over learned skills.
        if (currentPlayer != null && FieryInvitationEgo.active(currentPlayer)) {
            return "carmen:standing_alone";
        }
        Definitions.Catalog catalog = CallOfCarmenClient.catalog;
        if (catalog == null) {
            return "";
        }
        // Red mist is checked first, so it wins when both skills are learned and enabled.
        for (String skill : List.of("carmen:red_mist", "carmen:standing_alone")) {
            Definitions.Skill definition = catalog.skills().get(skill);
            if (CallOfCarmenClient.progress.hasSkill(skill) && definition != null && !definition.disabled()) {
                return skill;
            }
        }
        return "";
    }

    private EgoInputClient() {
    }
}
