/*
 * Keeps the client's copy of the arena battle sent by the server and turns it into values for
 * rendering. Payload handlers replace or drop the shared battle state by session and keep the
 * latest ability packet per entity id. They also show each dialogue line once, in ordinal order.
 * Logging out or leaving the arena dimension wipes everything through clear(). Renderers read
 * state(), tick(), ability() and the gray and spotlight helpers, which ease values over ticks with
 * a smoothstep curve, and a HUD listener draws a pixel heart when the state asks for it.
 */
package dev.carmen.client;

import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModWorldgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NihilBattleClient {
    /**
     * Null whenever no battle session is known, so every reader checks for null first.
     */
    private static NihilBattleNetwork.State state;
    /**
     * Ordinal of the last dialogue line shown; -1 lets the first line of a session, ordinal 0,
     * through.
     */
    private static int lastDialogue = -1;
    /**
     * Keyed by entity id, so a newer packet for the same player replaces the older one.
     */
    private static final Map<Integer, NihilBattleNetwork.PlayerAbility> abilities = new HashMap<>();

    private NihilBattleClient() {}

    public static void register(IEventBus bus) {
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> {
            event.register(NihilBattleNetwork.State.TYPE, (packet, context) -> {
                if (packet.stopped()) {
                    // A stop packet clears only when it names the current session, so a late stop
                    // from an earlier session cannot wipe a newer one.
                    if (state != null && state.session().equals(packet.session())) clear();
                    return;
                }
                // A packet for a different session first clears the old session's dialogue
                // progress, abilities and effects.
                if (state != null && !state.session().equals(packet.session())) clear();
                state = packet;
            });
            event.register(NihilBattleNetwork.PlayerAbility.TYPE, (packet, context) -> {
                var previous = abilities.get(packet.playerId());
                // An inactive packet removes the stored ability only if it has the same session
                // and does not start earlier, so a stale end packet cannot cancel a newer
                // activation.
                if (packet.active()) abilities.put(packet.playerId(), packet);
                else if (previous != null && previous.session().equals(packet.session()) && previous.startTick() <= packet.startTick()) {
                    abilities.remove(packet.playerId());
                }
            });
            event.register(NihilBattleNetwork.StatueShatter.TYPE, (packet, context) -> NihilStatueShatter.receive(packet));
            event.register(NihilBattleNetwork.Dialogue.TYPE, (packet, context) -> {
                // Ignores lines from other sessions and any line whose ordinal is not above the
                // last one shown, so repeats and out-of-order lines are dropped.
                if (state == null || !state.session().equals(packet.session()) || packet.line().ordinal() <= lastDialogue) return;
                lastDialogue = packet.line().ordinal();
                Minecraft.getInstance().gui.getChat().addServerSystemMessage(
                    Component.translatable(packet.line().translationKey()));
                BattleDialogueCue.play();
            });
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || !mc.level.dimension().equals(ModWorldgen.NIHIL_ARENA)) {
                // Clears only when something is held, so an empty state is not cleared again on
                // every tick outside the arena.
                if (state != null || !abilities.isEmpty()) clear();
            } else {
                // Expires abilities two ticks after their rounded-up duration. For example, 1.85 s
                // gives ceil(37.0) = 37, so an ability starting at tick 100 is removed once game
                // time passes 139.
                abilities.values().removeIf(ability -> mc.level.getGameTime()
                    > ability.startTick() + Math.ceil(ability.durationSeconds() * 20.0) + 2.0);
            }
        });
        NeoForge.EVENT_BUS.addListener(NihilBattleClient::heart);
        NihilHappinessClient.register(bus);
        NihilStatueShatter.register(bus);
    }

    public static NihilBattleNetwork.State state() { return state; }
    /**
     * Game time plus the partial tick, so animations move smoothly between ticks; 0 when there is
     * no level.
     */
    public static double tick() {
        var mc = Minecraft.getInstance();
        return mc.level == null ? 0 : (double) mc.level.getGameTime()
            + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
    public static NihilBattleNetwork.PlayerAbility ability(LivingEntity player) {
        if (player == null || !player.level().dimension().equals(ModWorldgen.NIHIL_ARENA)) return null;
        var ability = abilities.get(player.getId());
        // Returns the ability only within [startTick, startTick + seconds*20). With start 100 and
        // 1.85 s, it is visible from tick 100 up to just under 137.
        return ability == null || tick() < ability.startTick()
            || tick() >= ability.startTick() + ability.durationSeconds() * 20.0 ? null : ability;
    }

    public static float lightGray(int girl, double tick) {
        if (state == null) return 0;
        if (!state.spotlightVisible(girl)) return 1;
        // The && binds tighter than ||, so the mask test applies only to DEFEAT: a defeat that has
        // not set all four bits 0-3.
        if (state.phase() == NihilBattleNetwork.ScenePhase.PREPARING
            || state.phase() == NihilBattleNetwork.ScenePhase.GIRLS
            || state.phase() == NihilBattleNetwork.ScenePhase.TRANSITION
            || state.phase() == NihilBattleNetwork.ScenePhase.DEFEAT
                && state.defeatedMask() != 0b1111) {
            long death = state.girlDeathTicks().get(girl);
            // A girl stays at 0 until her bit is set in defeatedMask, then fades to full gray over
            // 15 ticks from her death tick.
            return (state.defeatedMask() & (1 << girl)) == 0 ? 0
                : smooth((tick - death) / 15.0);
        }
        // In the remaining phases only the girl of the current mechanism stage changes: 0 while
        // her light is on, else fading in over 10 ticks from the light change.
        if (state.mechanismStage() != girl) return 1;
        return state.mechanismLightOn() ? 0 : smooth((tick - state.lightChangedTick()) / 10.0);
    }

    public static boolean spotlightVisible(int girl) { return state == null || state.spotlightVisible(girl); }

    public static float sceneGray(double tick) {
        if (state == null || state.phase() == NihilBattleNetwork.ScenePhase.PREPARING
            || state.phase() == NihilBattleNetwork.ScenePhase.GIRLS) return 0;
        if (state.phase() == NihilBattleNetwork.ScenePhase.TRANSITION) {
            // Starts graying 22 ticks into the transition and is full by 86. At 54 ticks,
            // (54-22)/64 = 0.5, which smooths to 0.5.
            return smooth((tick - state.phaseStartTick() - 22.0) / 64.0);
        }
        if (state.phase() == NihilBattleNetwork.ScenePhase.DEFEAT
            && state.defeatedMask() != 0b1111) return 0;
        return 1;
    }

    /**
     * Smoothstep: clamps to 0..1 and returns 3t²-2t³. For example, 0.25 gives 0.15625.
     */
    private static float smooth(double value) {
        float t = (float) Math.clamp(value, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    private static void heart(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (state == null || !state.courageHeart() || mc.player == null || mc.options.hideGui
            || !mc.player.level().dimension().equals(ModWorldgen.NIHIL_ARENA)) return;
        // Each '#' in these 11-column rows becomes one GUI pixel.
        String[] mask = {"  ### ###  "," ######### ","###########","###########","###########"," ######### ","  #######  ","   #####   ","    ###    ","     #     "};
        var graphics = event.getGuiGraphics();
        // x starts 5 pixels left of centre for the 11-wide heart; y is at 73% of the scaled height
        // but never less than 58 pixels above the bottom.
        int x = mc.getWindow().getGuiScaledWidth() / 2 - 5,
            y = Math.min(mc.getWindow().getGuiScaledHeight() - 58,
                (int)(mc.getWindow().getGuiScaledHeight() * .73));
        for (int row = 0; row < mask.length; ++row) for (int col = 0; col < 11; ++col) if (mask[row].charAt(col) == '#') {
            // A pixel is outline when it is on the grid edge or next to a non-'#' neighbour; the
            // clamped indices keep lookups inside the mask.
            boolean outline = row == 0 || row == mask.length - 1 || col == 0 || col == 10
                || mask[Math.max(0, row - 1)].charAt(col) != '#' || mask[Math.min(mask.length - 1, row + 1)].charAt(col) != '#'
                || mask[row].charAt(Math.max(0, col - 1)) != '#' || mask[row].charAt(Math.min(10, col + 1)) != '#';
            // Interior pixels in the top three rows, left of column 5, get the lighter highlight
            // colour.
            graphics.fill(x + col, y + row, x + col + 1, y + row + 1,
                outline ? 0xff133c28 : row < 3 && col < 5 ? 0xffb5ffc6 : 0xff45d977);
        }
    }

    /**
     * Resets this class together with the happiness and shatter helpers, so no stale session data
     * is left behind.
     */
    private static void clear() {
        state = null;
        lastDialogue = -1;
        abilities.clear();
        NihilHappinessClient.clear();
        NihilStatueShatter.clear();
    }
}
