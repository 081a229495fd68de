/*
 * Plays a charged-punch animation on players and freezes the local player's gameplay input while
 * the punch lasts. A reload listener loads and validates one animation clip. ability() reports an
 * active punch either from the player's pose attachment or from the battle client's server data.
 * When the local player becomes active, the tick handler starts the input gate with the gameplay
 * keys held at that moment. From then on, the input listeners and set()/click() ask the gate which
 * keys to swallow, and the gate is ended when the punch stops. extract() poses the avatar render
 * state from the loaded clip.
 */
package dev.carmen.client;

import com.geckolib.cache.animation.Animation;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.ability.HappinessPath;
import dev.carmen.core.boss.FieryAwakeningInputGate;
import dev.carmen.core.combat.SegmentedAnimationContract;
import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModAttachments;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class NihilHappinessClient {
    private static final Identifier RESOURCE = Identifier.parse("carmen:nihil/player_charged_punch");
    private static final WeaponPresentation.Clip CLIP = new WeaponPresentation.Clip(RESOURCE, "animation.nihil.happiness_charged_punch");
    private static final WeaponPresentation PRESENTATION = new WeaponPresentation(
        CLIP, null, Map.of(),
        List.of(new WeaponPresentation.Part("unchanged_item", "unchanged_held_item", false, null,
            new TrailProfile.Point(0, 0, 0), Identifier.parse("minecraft:item/air"), null, null)),
        (joint, part) -> {}, source -> true, time -> time, Map.of(), false, false, true);
    /**
     * Receives gameplay key presses and all releases even when no punch is active, so it knows
     * which keys are already held when one begins.
     */
    private static final FieryAwakeningInputGate<InputConstants.Key> GATE = new FieryAwakeningInputGate<>();
    /**
     * Null until the first resource reload applies; extract() refuses to pose the avatar until
     * then.
     */
    private static Animation animation;
    /**
     * True while the gate has been begun for the current punch; it flips only on the edges of
     * active().
     */
    private static boolean ownsInput;

    private NihilHappinessClient() {}

    public static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(RESOURCE, new SimplePreparableReloadListener<Animation>() {
            @Override protected Animation prepare(ResourceManager manager, ProfilerFiller profiler) {
                // Any read failure becomes an IllegalStateException, which fails the reload
                // instead of leaving a half-loaded clip.
                try (var reader = manager.openAsReader(Identifier.parse("carmen:nihil/player_charged_punch.animation.json"))) {
                    var root = JsonParser.parseReader(reader).getAsJsonObject();
                    var parsed = new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(RESOURCE, root, MathParser.createWithDeduplication());
                    var clip = parsed.getAnimation(CLIP.name());
                    // Validates the clip against 1.85, the same value used below as the ability's
                    // duration in seconds.
                    SegmentedAnimationContract.validate(clip, CLIP.toString(), 1.85);
                    return clip;
                } catch (IOException failure) { throw new IllegalStateException("Cannot load happiness punch", failure); }
            }
            // Runs after prepare() has finished, so readers only ever see a fully validated clip
            // or the previous one.
            @Override protected void apply(Animation value, ResourceManager manager, ProfilerFiller profiler) { animation = value; }
        }));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> inputTick());
        NeoForge.EVENT_BUS.addListener((MovementInputUpdateEvent event) -> {
            // Replaces all movement key presses with none while punching, so the player cannot
            // walk, jump or sneak.
            if (active(Minecraft.getInstance().player)) event.getInput().keyPresses = Input.EMPTY;
        });
        // Highest priority lets the cancel happen before other listeners react; cancelling and
        // suppressing the swing stops the attack, use or pick action.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (InputEvent.InteractionKeyMappingTriggered event) -> {
            var options = Minecraft.getInstance().options;
            // Maps the kind of interaction to the key bound to its mapping.
            if (blocked(InputConstants.getKey((event.isAttack() ? options.keyAttack : event.isPickBlock() ? options.keyPickItem : options.keyUse).saveString()))) {
                event.setCanceled(true); event.setSwingHand(false);
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (InputEvent.MouseButton.Pre event) -> {
            var key = InputConstants.Type.MOUSE.getOrCreate(event.getButton());
            // Blocked status is read before the gate sees this event, so the release of a blocked
            // key is consumed as well.
            boolean consume = blocked(key);
            if (event.getAction() == GLFW.GLFW_RELEASE) GATE.release(key);
            else if (event.getAction() == GLFW.GLFW_PRESS && gameplay(key)) GATE.press(key);
            // Consumes only when no screen is open, so menus still get mouse clicks during a
            // punch.
            if (consume && Minecraft.getInstance().screen == null) event.setCanceled(true);
        });
    }

    public static NihilBattleNetwork.PlayerAbility ability(LivingEntity player) {
        if (player == null) return null;
        HappinessPath.Pose pose = player.getData(ModAttachments.HAPPINESS_POSE);
        // A negative startTick means the player has no pose.
        if (pose.startTick() >= 0) {
            double tick = NihilBattleClient.tick();
            // 37 ticks matches ceil(1.85 * 20); inside that window an active ability is built from
            // the pose, otherwise the server-sent one is used.
            if (tick >= pose.startTick() && tick < pose.startTick() + 37L) {
                return new NihilBattleNetwork.PlayerAbility(player.getUUID(), player.getId(),
                    true, pose.startTick(), 1.85, pose.yaw(), pose.pitch());
            }
        }
        return NihilBattleClient.ability(player);
    }
    public static boolean active(LivingEntity player) { return ability(player) != null; }

    /**
     * Returns false and leaves the state untouched when there is no punch or the clip is not
     * loaded. Otherwise it stops walk and crouch poses, turns the body to the locked yaw and
     * samples the clip at seconds elapsed (ticks × 0.05).
     */
    static boolean extract(LivingEntity player, AvatarRenderState state) {
        var ability = ability(player);
        if (ability == null || animation == null) return false;
        state.walkAnimationSpeed = 0;
        state.isCrouching = false;
        state.bodyRot = ability.lockedYaw();
        HumanoidActions.authoredFrame(state, PRESENTATION, animation, (NihilBattleClient.tick() - ability.startTick()) * 0.05);
        return true;
    }

    /**
     * A key counts as gameplay if any mapping bound to it is attack, use, movement, jump, sneak,
     * sprint, or has a name starting with key.carmen.
     */
    private static boolean gameplay(InputConstants.Key key) {
        var options = Minecraft.getInstance().options;
        for (var mapping : options.keyMappings) {
            if (!InputConstants.getKey(mapping.saveString()).equals(key)) continue;
            if (mapping == options.keyAttack || mapping == options.keyUse || mapping == options.keyUp
                || mapping == options.keyDown || mapping == options.keyLeft || mapping == options.keyRight
                || mapping == options.keyJump || mapping == options.keyShift || mapping == options.keySprint
                || mapping.getName().startsWith("key.carmen.")) return true;
        }
        return false;
    }

    private static boolean blocked(InputConstants.Key key) { return gameplay(key) && GATE.blocked(key); }
    /**
     * As in the mouse handler, blocked is read before the gate is updated; it returns true only
     * for a press of a blocked key, so releases always pass.
     */
    public static boolean set(InputConstants.Key key, boolean down) {
        boolean blocked = blocked(key);
        if (gameplay(key)) { if (down) GATE.press(key); else GATE.release(key); }
        return down && blocked;
    }
    public static boolean click(InputConstants.Key key) { return blocked(key); }

    private static void inputTick() {
        var mc = Minecraft.getInstance();
        boolean active = active(mc.player);
        // On the first active tick, collects the gameplay keys held right now and starts the gate
        // with them, then cancels any weapon-wheel gesture and attack preview.
        if (active && !ownsInput) {
            var held = new HashSet<InputConstants.Key>();
            for (var mapping : mc.options.keyMappings) {
                var key = InputConstants.getKey(mapping.saveString());
                if (gameplay(key) && mapping.isDown()) held.add(key);
            }
            GATE.begin(held);
            WeaponWheelClient.cancelGesture();
            HeldAttackPreparationPreview.clear();
        } else if (!active && ownsInput) GATE.end();
        ownsInput = active;
        // Every tick, each mapping on a blocked key is forced up and its queued clicks drained, so
        // presses that slipped through still never fire.
        for (var mapping : mc.options.keyMappings) {
            if (blocked(InputConstants.getKey(mapping.saveString()))) {
                mapping.setDown(false);
                while (mapping.consumeClick()) {}
            }
        }
    }
    /**
     * Called from NihilBattleClient.clear() so a new session starts with no gate state.
     */
    static void clear() { ownsInput = false; GATE.clear(); }
}
