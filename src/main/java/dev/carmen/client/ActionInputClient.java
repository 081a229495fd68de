/*
 * Turns the attack and use bindings into action press and release requests for the server. It
 * tracks which buttons are held in a shared set, plus two flags for held-use weapons and Furioso
 * use. Mouse and key events feed input, which applies transformation, lock and screen guards, then
 * picks between IntoTheFray, Furioso, held-use weapons and registry actions. The tick handler
 * releases any held state whose key, screen, focus or weapon no longer allows it, and wipes
 * everything when the level or player object changes. The interaction handler cancels vanilla
 * attack and use where these paths own the button.
 */
package dev.carmen.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import dev.carmen.client.film.FilmController;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.AllasChargeNetwork;
import dev.carmen.registry.ModItems;

import java.util.EnumSet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Client attack and use bindings, forwarded to the server as action input. */
public final class ActionInputClient {
    /**
     * Buttons whose press was recorded, through a server request or, for IntoTheFray, its own
     * sender. A release request goes out only when a button is removed from here, so each recorded
     * press gets at most one release.
     */
    private static final EnumSet<ActionInput.Button> HELD = EnumSet.noneOf(ActionInput.Button.class);
    /**
     * Last seen level and local player, kept as plain objects only for identity comparison in
     * tick; a change of either resets all input state.
     */
    private static Object level;
    private static Object localPlayer;
    /**
     * True while Use drives a held-use weapon through vanilla item use instead of an action
     * request.
     */
    private static boolean heldUse;
    // Set while Use is taken by the weapon wheel's Furioso input.
    private static boolean furiosoUseHeld;

    /**
     * After this, Use counts as Furioso-held, so the next Use release is swallowed instead of
     * being sent as an action release.
     */
    public static void wheelUsePressed() {
        furiosoUseHeld = true;
    }

    /**
     * Ignored unless player, level and game mode exist and the event's dimension is the current
     * one. Use stays held only if the start succeeded, no screen is open, the mouse is grabbed,
     * and Use is physically down or FilmController holds it. The binding is then forced down so
     * tick does not release it at once; otherwise item use is released.
     */
    public static void maximumAllasStarted(AllasChargeNetwork.MaximumStart event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null || client.gameMode == null
                || !client.level.dimension().identifier().equals(event.dimension())) return;
        furiosoUseHeld = false;
        boolean started = AllasCharge.startMaximum(client.player);
        heldUse = started && client.screen == null && client.mouseHandler.isMouseGrabbed()
                && (physicalUseDown() || FilmController.holdsUse());
        if (heldUse) binding(ActionInput.Button.USE).setDown(true);
        if (!heldUse) client.gameMode.releaseUsingItem(client.player);
    }

    // Reads the Use binding's physical state directly from GLFW.
    private static boolean physicalUseDown() {
        Window window = Minecraft.getInstance().getWindow();
        KeyMapping mapping = binding(ActionInput.Button.USE);
        // Returns false when the binding is unbound or the window lacks focus; mouse bindings
        // query the button and key-symbol bindings query the key.
        if (mapping.isUnbound() || GLFW.glfwGetWindowAttrib(window.handle(), GLFW.GLFW_FOCUSED) == 0) return false;
        InputConstants.Key key = InputConstants.getKey(mapping.saveString());
        if (key.getType() == InputConstants.Type.MOUSE) return GLFW.glfwGetMouseButton(window.handle(), key.getValue()) == GLFW.GLFW_PRESS;
        if (key.getType() == InputConstants.Type.KEYSYM) return InputConstants.isKeyDown(window, key.getValue());
        // Remaining bindings hold a scancode, so GLFW key codes from space to the last key are
        // scanned for the first one with that scancode; false if none matches.
        for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_LAST; code++)
            if (GLFW.glfwGetKeyScancode(code) == key.getValue()) return GLFW.glfwGetKey(window.handle(), code) == GLFW.GLFW_PRESS;
        return false;
    }

    /**
     * Installs the Allas local-release callback and the four input listeners; the callback
     * releases item use only for the current local player with a live connection.
     */
    public static void register() {
        AllasCharge.onLocalRelease(player -> {
            Minecraft client = Minecraft.getInstance();
            if (client.player == player && client.gameMode != null && client.getConnection() != null)
                client.gameMode.releaseUsingItem(player);
        });
        NeoForge.EVENT_BUS.addListener(ActionInputClient::mouse); NeoForge.EVENT_BUS.addListener(ActionInputClient::key);
        NeoForge.EVENT_BUS.addListener(ActionInputClient::interaction);
        NeoForge.EVENT_BUS.addListener(ActionInputClient::tick);
    }
    /**
     * ATTACK maps to the attack key; every other button maps to the use key.
     */
    private static KeyMapping binding(ActionInput.Button button) { var options = Minecraft.getInstance().options; return button == ActionInput.Button.ATTACK ? options.keyAttack : options.keyUse; }

    /**
     * Repeat actions are ignored. A mouse button feeds every ActionInput button whose binding
     * resolves to that mouse button, so each match reaches input once per press and once per
     * release.
     */
    private static void mouse(InputEvent.MouseButton.Post event) { if (event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_RELEASE) return; for (var button : ActionInput.Button.values()) { InputConstants.Key key = InputConstants.getKey(binding(button).saveString()); if (key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.getButton()) input(button, event.getAction() == GLFW.GLFW_PRESS); } }

    /**
     * Key events use the same press/release filter, matched through the binding itself.
     */
    private static void key(InputEvent.Key event) { if (event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_RELEASE) return; for (var button : ActionInput.Button.values()) if (binding(button).matches(event.getKeyEvent())) input(button, event.getAction() == GLFW.GLFW_PRESS); }

    /**
     * Releases are handled before the screen and grab checks, so a button let go behind a screen
     * still clears its held state; presses only go on in game with the mouse grabbed.
     */
    private static void input(ActionInput.Button button, boolean pressed) {
        Minecraft client = Minecraft.getInstance();
        if (BookEgoTransformation.active(client.player)) {
            // The transformation suppresses normal action input and drops any held state.
            HELD.clear();
            heldUse = false;
            furiosoUseHeld = false;
            return;
        }
        // Presses locked by FieryAwakeningInput or consumed by NihilHappinessClient stop here;
        // releases still pass so held state can clear.
        if (pressed && (FieryAwakeningInput.locked(binding(button))
                || NihilHappinessClient.click(InputConstants.getKey(binding(button).saveString())))) return;
        if (!pressed) {
            if (button == ActionInput.Button.ATTACK) HeldAttackPreparationPreview.release();
            // A Furioso-held Use release is consumed whole: no item release and no server release.
            if (button == ActionInput.Button.USE && furiosoUseHeld) {
                furiosoUseHeld = false;
                return;
            }
            // Ending held use releases item use only if the player is still using a held-use
            // weapon.
            if (button == ActionInput.Button.USE && heldUse) {
                heldUse = false;
                if (client.player != null && client.gameMode != null && client.player.isUsingItem()
                        && heldUseWeapon(client.player.getUseItem()))
                    client.gameMode.releaseUsingItem(client.player);
            }
            // HELD.remove is true only for a button whose press was recorded, so an unrecorded
            // release sends nothing.
            if (HELD.remove(button) && client.player != null && client.getConnection() != null)
                ClientPacketDistributor.sendToServer(new ActionNetwork.Request(new ActionInput(button, false)));
            return;
        }
        if (client.screen != null || !client.mouseHandler.isMouseGrabbed() || client.player == null) return;
        // While IntoTheFray is active, only an attack press during selection does anything, sent
        // through IntoTheFrayClient. Recording it in HELD means its later release sends an
        // ordinary action release.
        if (IntoTheFray.active(client.player)) {
            if (button == ActionInput.Button.ATTACK && IntoTheFray.selecting(client.player) && HELD.add(button))
                IntoTheFrayClient.send(true);
            return;
        }
        // Use goes to Furioso when it is already held that way or the weapon wheel reports special
        // input.
        if (button == ActionInput.Button.USE && (furiosoUseHeld || WeaponWheelClient.specialInput())) {
            furiosoUseHeld = true;
            return;
        }
        // Held-use weapons go through vanilla item use, and a second press while held is ignored.
        // WHEELS_INDUSTRY starts use even while an action plays; the other weapon starts only when
        // no action is playing.
        if (button == ActionInput.Button.USE && heldUseWeapon(client.player.getMainHandItem())) {
            if (heldUse) return;
            heldUse = true;
            if (client.gameMode != null && (client.player.getMainHandItem().is(ModItems.WHEELS_INDUSTRY.get())
                    || !ActionPlayback.isActing(client.player, client.level.getGameTime())))
                client.gameMode.useItem(client.player, InteractionHand.MAIN_HAND);
            return;
        }
        // Because && binds tighter than ||, a press is sent when the action is eligible, or when
        // it is ATTACK while the input playback is the Allas charge. HELD.add then blocks a
        // duplicate press of a button already held.
        var set = WeaponActionRegistry.find(client.player.getMainHandItem());
        var action = set == null ? null : set.actions().get(button);
        if (action != null && (ActionController.eligible(client.player, action) || button == ActionInput.Button.ATTACK
                && ActionPlayback.chargeClock(ActionPlayback.forInput(client.player, client.level.getGameTime()))) && HELD.add(button)) {
            if (button == ActionInput.Button.ATTACK) HeldAttackPreparationPreview.press();
            ClientPacketDistributor.sendToServer(new ActionNetwork.Request(new ActionInput(button, true)));
        }
    }

    /**
     * Cancels vanilla handling, with no hand swing, for Use owned by Furioso or held use and for
     * any button ActionController supports. Spectators and absent players keep vanilla behaviour.
     */
    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        var player = Minecraft.getInstance().player;
        if (player == null || player.isSpectator()) return;
        ActionInput.Button button = event.isAttack() ? ActionInput.Button.ATTACK : event.isUseItem() ? ActionInput.Button.USE : null;
        if (button == ActionInput.Button.USE && (furiosoUseHeld || heldUse || heldUseWeapon(player.getMainHandItem()))) {
            // Use is handled by the held-use and Furioso paths, not by vanilla interaction.
            event.setCanceled(true); event.setSwingHand(false); return;
        }
        if (button != null && ActionController.supports(player, button)) {
            event.setCanceled(true); event.setSwingHand(false);
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // A new level or player object means the old input belongs elsewhere, so every client
        // combat state is cleared.
        if (level != client.level || localPlayer != client.player) {
            AllasCharge.clearClient(); OldBoysSlamFall.clearClient();
            PlayerAirSupport.clearClient(); HeldAttackPreparationPreview.clear(); HELD.clear(); heldUse = false; furiosoUseHeld = false;
            level = client.level; localPlayer = client.player;
        }
        // Furioso Use ends silently when the use key is up or play leaves the grabbed-mouse view.
        if (furiosoUseHeld && (client.player == null || client.screen != null
                || !client.mouseHandler.isMouseGrabbed() || !binding(ActionInput.Button.USE).isDown()))
            furiosoUseHeld = false;
        // Release held use once a screen opens, focus is lost, the key is up or the weapon changes.
        if (heldUse && (client.player == null || client.screen != null || !client.mouseHandler.isMouseGrabbed()
                || !binding(ActionInput.Button.USE).isDown() || !heldUseWeapon(client.player.getMainHandItem())))
            input(ActionInput.Button.USE, false);
        // Checked after the release above, so it only applies while held use survives this tick.
        if (heldUse && client.player != null && client.gameMode != null && AllasCharge.isCharging(client.player)
                && ActionPlayback.isActing(client.player, client.level.getGameTime()))
            // Stop charging once an action is playing.
            client.gameMode.releaseUsingItem(client.player);
        // Iterates a copy because input removes buttons from HELD. Each held button whose key,
        // screen, focus or support is lost gets a normal release.
        for (var button : EnumSet.copyOf(HELD)) { if (client.player == null || client.screen != null || !client.mouseHandler.isMouseGrabbed() || !binding(button).isDown() || !ActionController.supports(client.player, button)) input(button, false); }
    }

    /**
     * The two items that use vanilla held use instead of action requests.
     */
    private static boolean heldUseWeapon(ItemStack stack) {
        return stack.is(ModItems.WHEELS_INDUSTRY.get()) || stack.is(ModItems.ALLAS_WORKSHOP.get());
    }

    private ActionInputClient() { }
}
