/*
 * Keeps, per player UUID, the client's copy of each action playback the server reports, plus the
 * superseded one for continuity, and answers timing queries from rendering and input code. The
 * State handler rejects out-of-order updates, rebuilds timelines from the packet and decides
 * whether the old playback moves to PREVIOUS. The two Decision handlers confirm preview stages for
 * the local player. tick prunes entries no longer retained, and both maps are dropped on a level
 * change or logout. get and forInput fall back to PREVIOUS before the current timeline starts.
 */
package dev.carmen.client;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.core.combat.ActionPartClock;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.ActionVisualTiming;
import dev.carmen.core.combat.AllasChargeDefinition;
import dev.carmen.core.combat.FuriosoRules;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.LongShengJiuZiNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Last accepted player action, retained while its playback is still in use. */
public final class ActionPlayback {
    /**
     * timeline drives visuals and may be shifted to start at receipt, while inputTimeline keeps
     * the server timing for input checks. receivedTick is the client time the instance was first
     * seen, and preparation links to a charge playback this one follows.
     */
    public record Playing(String weapon, long instance, int revision, ActionTimeline timeline,
            ActionTimeline inputTimeline, double receivedTick, Playing preparation) { }

    /**
     * Current playback per player.
     */
    private static final Map<UUID, Playing> PLAYING = new HashMap<>();
    /**
     * Playback replaced by a new instance of the same action, or a parry replaced by its own
     * guard, kept so queries before the new timeline's first tick still have something to use.
     */
    private static final Map<UUID, Playing> PREVIOUS = new HashMap<>();
    /**
     * Level the maps belong to; checkLevel clears both maps on any change, so lookups never mix
     * levels.
     */
    private static ClientLevel level;

    public static void register(IEventBus bus) {
        bus.addListener(ActionPlayback::network); NeoForge.EVENT_BUS.addListener(ActionPlayback::tick); NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    private static void clear() { PLAYING.clear(); PREVIOUS.clear(); level = null; }

    private static void checkLevel() { ClientLevel current = Minecraft.getInstance().level; if (current != level) { clear(); level = current; } }

    /**
     * Confirms a preview stage only for the local player's current instance, when the action is of
     * the decision's kind (mask not negative) and the stage lies inside the timeline. For example,
     * entry stage 1 with three starts accepts stages 1 to 3.
     */
    private static void network(RegisterClientPayloadHandlersEvent event) { event.register(ActionNetwork.MimicryDecision.TYPE, (decision, context) -> {
        checkLevel(); LocalPlayer local = Minecraft.getInstance().player;
        if (level == null || local == null) return; Playing playing = PLAYING.get(local.getUUID());
        if (playing == null || playing.instance() != decision.instance() || MimicryTransformDefinition.mask(playing.timeline().definition().id()) < 0
                || decision.stage() < playing.timeline().entryStage() || decision.stage() >= playing.timeline().entryStage() + playing.timeline().starts().size()) return;
        HeldAttackPreparationPreview.confirmOrdinary(decision.instance(), decision.stage());
    }); event.register(LongShengJiuZiNetwork.Decision.TYPE, (decision, context) -> {
        checkLevel(); LocalPlayer local = Minecraft.getInstance().player;
        if (level == null || local == null) return; Playing playing = PLAYING.get(local.getUUID());
        if (playing == null || playing.instance() != decision.instance() || LongShengJiuZiChargeDefinition.mask(playing.timeline().definition().id()) < 0
                || decision.stage() < playing.timeline().entryStage() || decision.stage() >= playing.timeline().entryStage() + playing.timeline().starts().size()) return;
        HeldAttackPreparationPreview.confirmOrdinary(decision.instance(), decision.stage());
    }); event.register(ActionNetwork.State.TYPE, (state, context) -> {
        // States from another dimension are dropped.
        checkLevel(); if (level == null || !level.dimension().identifier().toString().equals(state.dimension())) return;
        Playing previous = PLAYING.get(state.player());
        // Updates are ordered by instance, then revision. With instance 5 revision 2 stored,
        // instance 4 or instance 5 revision 1 is dropped, while 5/2 or 5/3 replaces it.
        if (previous != null && (state.instance() < previous.instance() || state.instance() == previous.instance() && state.revision() < previous.revision())) return;
        // No starts means the action stopped; if the stopped playback was an Allas charge
        // belonging to the local player, the local charge stops too.
        if (state.starts().isEmpty()) {
            if (previous != null && chargeClock(previous)) {
                LocalPlayer local = Minecraft.getInstance().player;
                if (local != null && local.getUUID().equals(state.player())) AllasCharge.stop(local);
            }
            PLAYING.remove(state.player()); PREVIOUS.remove(state.player()); return;
        }
        var set = WeaponActionRegistry.weapon(state.weapon()); var binding = WeaponActionRegistry.action(state.action());
        // Weapon and action must both resolve and the action must belong to the weapon; otherwise
        // the state is ignored and the old playback stays.
        if (set == null || binding == null || !set.bindings().contains(binding)) return;
        ActionTimeline inputTimeline = ActionTimeline.restore(binding.definition(), state.starts(), state.speed(), state.entryStage());
        if (state.pauseTick() >= 0) inputTimeline.pauseAt(state.pauseTick());
        ActionTimeline timeline = inputTimeline;
        // Keep one receipt tick for every state of one action instance.
        double receivedTick = previous != null && previous.instance() == state.instance() ? previous.receivedTick()
                : (double) level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Actions with a muzzle-flash part get a visual timeline that starts at receipt, while
        // inputTimeline keeps the server timing.
        var presentation = WeaponPresentation.get(state.action());
        if (presentation != null && presentation.parts().stream().anyMatch(part -> part.muzzleFlash() != null))
            timeline = ActionVisualTiming.startOnReceipt(timeline, receivedTick);
        // A later state of the same instance keeps its preparation. A new instance on the same
        // weapon that a presentation says follows a charge takes the previous playback as its
        // preparation; anything else has none.
        var preparation = previous != null && previous.instance() == state.instance() ? previous.preparation()
                : previous != null && previous.weapon().equals(state.weapon()) && (CrystalDashPresentation.followsCharge(previous, state.action())
                        || MookWavePresentation.followsCharge(previous, state.action())
                        || OldBoysSlamPresentation.followsCharge(previous, state.action())) ? previous : null;
        Playing next = new Playing(state.weapon(), state.instance(), state.revision(), timeline, inputTimeline, receivedTick, preparation);
        // On a new instance, previous is kept for fallback only when the weapon matches and the
        // action is the same or is a guard following its own parry; otherwise any older fallback
        // is dropped.
        if (previous != null && previous.instance() != next.instance()) {
            if (previous.weapon().equals(next.weapon()) && (previous.timeline().definition().id().equals(timeline.definition().id())
                    || previous.timeline().definition().id().equals(MimicryDefenseDefinition.PARRY.id())
                            && timeline.definition().id().equals(MimicryDefenseDefinition.GUARD.id())
                    || previous.timeline().definition().id().equals(LongShengJiuZiDefenseDefinition.PARRY.id())
                            && timeline.definition().id().equals(LongShengJiuZiDefenseDefinition.GUARD.id())
                    || previous.timeline().definition().id().equals(YangSwordDefenseDefinition.PARRY.id())
                            && timeline.definition().id().equals(YangSwordDefenseDefinition.GUARD.id()))) PREVIOUS.put(state.player(), previous);
            else PREVIOUS.remove(state.player());
        }
        // Only retained playback is stored, so a state that is already over clears both maps for
        // the player.
        if (retains(next, level.getGameTime())) PLAYING.put(state.player(), next); else { PLAYING.remove(state.player()); PREVIOUS.remove(state.player()); }
    }); }

    /**
     * Prunes both maps each tick, judged at whole game ticks.
     */
    private static void tick(ClientTickEvent.Post event) { checkLevel(); if (level != null) { PLAYING.entrySet().removeIf(e -> expiredOrInvalid(e.getKey(), e.getValue())); PREVIOUS.entrySet().removeIf(e -> expiredOrInvalid(e.getKey(), e.getValue())); } }

    /**
     * An entry no longer retained is removed, and an unfinished one is kept. A finished but
     * retained entry is removed only if its player is in the level and no longer eligible.
     */
    private static boolean expiredOrInvalid(UUID id, Playing playing) {
        if (!retains(playing, level.getGameTime())) return true; if (!playing.timeline().finished(level.getGameTime())) return false;
        AbstractClientPlayer player = level.players().stream().filter(candidate -> candidate.getUUID().equals(id)).findFirst().orElse(null);
        return player != null && eligible(player, playing) == null;
    }

    /**
     * Kept while Furioso's window is open, while the timeline runs, or while a first-person
     * animation part still samples for this tick.
     */
    private static boolean retains(Playing playing, double tick) {
        if (rWindowOpen(playing, tick)) return true;
        if (!playing.timeline().finished(tick)) return true; var presentation = WeaponPresentation.get(playing.timeline().definition().id());
        var animation = presentation == null || presentation.firstPerson() == null ? null : presentation.firstPerson().animation();
        return animation != null && presentation.parts().stream().anyMatch(part -> part.firstPersonStage() != null
                && ActionPartClock.sample(playing.timeline(), null, part.firstPersonStage(), tick, animation.length()) != null);
    }

    private static Playing eligible(LivingEntity entity, Playing playing) {
        // Playback counts only while the player holds its weapon and may still use its action.
        if (playing == null || !(entity instanceof Player player)) return null; var set = WeaponActionRegistry.find(entity.getMainHandItem());
        var binding = WeaponActionRegistry.action(playing.timeline().definition().id());
        return set != null && set.weaponId().equals(playing.weapon()) && binding != null && ActionController.eligible(player, binding) ? playing : null;
    }

    /** Returns the unfinished, eligible playback of a player, or null. */
    public static Playing get(LivingEntity entity, double tick) {
        checkLevel(); if (entity.level() != level || !(entity instanceof Player player)) return null;
        Playing playing = PLAYING.get(entity.getUUID());
        // Before the current timeline's first tick, the superseded playback is used instead, which
        // may be null.
        if (playing != null && tick < playing.timeline().firstTick()) playing = PREVIOUS.get(entity.getUUID());
        // Allas charge playback is never returned here.
        return playing == null || chargeClock(playing) || playing.timeline().finished(tick) ? null : eligible(entity, playing);
    }

    /** Returns playback for input checks, including an open Furioso window after the input timeline finishes. */
    public static Playing forInput(LivingEntity entity, double tick) {
        checkLevel(); if (entity.level() != level || !(entity instanceof Player player)) return null;
        Playing playing = PLAYING.get(entity.getUUID());
        // Same fallback, but on the input timeline.
        if (playing != null && tick < playing.inputTimeline().firstTick()) playing = PREVIOUS.get(entity.getUUID());
        // Null before any stage begins (negative stage index) or after the input timeline ends,
        // unless Furioso's window still accepts this tick.
        return playing == null || playing.inputTimeline().stageIndex(tick) < 0
                || playing.inputTimeline().finished(tick) && !rWindowOpen(playing, tick)
                ? null : eligible(entity, playing);
    }

    private static boolean rWindowOpen(Playing playing, double tick) {
        // Furioso windows apply only when client progress has the furioso skill.
        if (!CallOfCarmenClient.progress.hasSkill("carmen:furioso")) return false;
        var window = FuriosoRules.window(playing.inputTimeline(), tick);
        return window != null && window.accepts(tick);
    }

    /**
     * True for a living, non-spectator player whose current playback matches the main-hand weapon,
     * is not the Allas charge, and whose input timeline has not ended; PREVIOUS and action
     * eligibility are not consulted.
     */
    public static boolean isActing(LivingEntity entity, double tick) { checkLevel(); if (entity.level() != level || !(entity instanceof Player player) || !player.isAlive() || player.isSpectator()) return false; Playing playing = PLAYING.get(entity.getUUID()); var set = WeaponActionRegistry.find(entity.getMainHandItem()); return playing != null && set != null && set.weaponId().equals(playing.weapon()) && !chargeClock(playing) && !playing.inputTimeline().finished(tick); }

    /**
     * The Allas charge is recognised by its input timeline's definition id.
     */
    static boolean chargeClock(Playing playing) { return playing != null && playing.inputTimeline().definition().id().equals(AllasChargeDefinition.ACTION.id()); }

    /**
     * Passes both the current and superseded timelines to ActionPartClock, each dropped if
     * ineligible, so the stage is sampled against both.
     */
    public static ActionPartClock.Sample partSample(Player player, String stage, double tick, double length) {
        checkLevel(); if (player.level() != level) return null;
        Playing current = eligible(player, PLAYING.get(player.getUUID())), previous = eligible(player, PREVIOUS.get(player.getUUID()));
        return ActionPartClock.sample(current == null ? null : current.timeline(), previous == null ? null : previous.timeline(), stage, tick, length);
    }

    private ActionPlayback() { }
}
