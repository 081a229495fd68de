/*
 * Freezes the local player's displayed animation time at the end of a stage's windup for actions
 * that either the Mimicry or the Long Sheng Jiu Zi definition supports. press records which stage
 * a hold targets, visualTick is called with the current playback and hands it to sample, and
 * release takes one last sample with the key still counted as held. A stage whose windup ended
 * while requested goes into WAITING and stays frozen after release until confirmOrdinary moves it
 * to ORDINARY, or a later stage or another instance prunes it. All state is static and is tied by
 * identity to the level and player seen at the last press.
 */
package dev.carmen.client;

import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.registry.ModItems;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/** Holds the local player's preview at the end of a stage's windup while the attack key stays held. */
final class HeldAttackPreparationPreview {
    /**
     * Compared only by identity against the client's current level and player, so a new world or a
     * new player object resets the state.
     */
    private static Object level;
    private static Object player;
    private static boolean held;
    /**
     * Playback instance the request belongs to; -1 means none yet, and sample adopts the first
     * instance it sees.
     */
    private static long expectedInstance = -1L;
    /**
     * Stage index the current press asks to hold; -1 before any press.
     */
    private static int requestedStage = -1;
    /**
     * Tick of the last press; starting at negative infinity makes the 20-tick repeat window in
     * press fail on the first press.
     */
    private static double requestedAt = Double.NEGATIVE_INFINITY;
    private record Waiting(long instance, int stage) {
    }
    /**
     * Stages whose windup ended while requested; they stay frozen even after the key is released.
     */
    private static final Set<Waiting> WAITING = new HashSet<>();
    /**
     * Stages confirmed through confirmOrdinary; these are never frozen and override any WAITING
     * entry for the same stage.
     */
    private static final Set<Waiting> ORDINARY = new HashSet<>();
    private HeldAttackPreparationPreview() {
    }
    static void clear() {
        level = null; player = null; held = false; expectedInstance = -1L; requestedStage = -1; requestedAt = Double.NEGATIVE_INFINITY; WAITING.clear(); ORDINARY.clear();
    }
    /**
     * Drops the stage's pending hold so its animation resumes, and records it so a later sample
     * cannot add the hold again.
     */
    static void confirmOrdinary(long instance, int stage) {
        Waiting decision = new Waiting(instance, stage);
        WAITING.remove(decision); ORDINARY.add(decision);
    }
    /**
     * The final sample passes physicalHold as true, so a stage whose windup already ended is
     * stored in WAITING before held turns false; in an ineligible context pending holds are
     * dropped instead.
     */
    static void release() {
        Minecraft mc = Minecraft.getInstance();
        if (held && eligibleContext(mc)) {
            double tick = (double) mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            sample(ActionPlayback.forInput(mc.player, tick), tick, true);
        } else WAITING.clear();
        held = false;
    }
    /**
     * With a supported action playing, the hold targets the next stage to start: entry stage 1
     * with 2 starts recorded gives stage 3. With nothing playing, a press within 20 ticks of the
     * last one, still without an instance, moves the target up one stage, so presses at ticks 100
     * and 110 ask for stages 0 then 1; otherwise the target restarts at stage 0 with no instance.
     */
    static void press() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !supportedItem(mc)) { clear(); return; }
        double tick = (double) mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // A different level or player wipes all state first, which also rules out the repeat-press
        // branch below.
        if (level != mc.level || player != mc.player) clear();
        ActionPlayback.Playing playing = ActionPlayback.forInput(mc.player, tick);
        if (playing != null && supported(playing.timeline().definition().id())) {
            requestedStage = playing.timeline().entryStage() + playing.timeline().starts().size(); expectedInstance = playing.instance();
        } else if (expectedInstance < 0L && level == mc.level && player == mc.player && requestedStage >= 0 && tick - requestedAt < 20.0) {
            requestedStage++;
        } else { requestedStage = 0; expectedInstance = -1L; }
        requestedAt = tick; held = true; level = mc.level; player = mc.player;
    }
    /**
     * Returns the tick to render for the entity; other entities and ineligible contexts get the
     * tick unchanged.
     */
    static double visualTick(LivingEntity entity, ActionPlayback.Playing playing, double tick) {
        Minecraft mc = Minecraft.getInstance();
        if (entity != mc.player) return tick;
        // Outside an eligible context, drop every pending hold.
        if (!eligibleContext(mc)) { WAITING.clear(); return tick; }
        // The hold counts only while the attack key is still physically down, so a release that
        // press never saw cannot keep requesting.
        return sample(playing, tick, held && mc.options.keyAttack.isDown());
    }
    /**
     * Requires the same level and player as the last press, no open screen, a grabbed mouse and a
     * supported item. Long Sheng Jiu Zi needs the Xiao transformation plus the standing_alone
     * skill or the Fiery Invitation EGO; other items need Red Mist and resolve_to_protect. The
     * item's skill must exist in the catalog and not be disabled; with no catalog the lookup
     * yields null, so disabled() is never reached.
     */
    private static boolean eligibleContext(Minecraft mc) {
        return mc.player != null && mc.level != null && mc.player == player && mc.level == level
                && mc.screen == null && mc.mouseHandler.isMouseGrabbed()
                && supportedItem(mc) && (mc.player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                        ? XiaoEgoTransformation.active(mc.player) && (CallOfCarmenClient.progress.hasSkill("carmen:standing_alone")
                                || FieryInvitationEgo.active(mc.player))
                        : RedMistTransformation.active(mc.player)
                                && CallOfCarmenClient.progress.hasSkill("carmen:resolve_to_protect"))
                && (CallOfCarmenClient.catalog == null ? null : CallOfCarmenClient.catalog.skills().get(
                        mc.player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                                ? "carmen:standing_alone" : "carmen:resolve_to_protect")) != null
                && !CallOfCarmenClient.catalog.skills().get(
                        mc.player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                                ? "carmen:standing_alone" : "carmen:resolve_to_protect").disabled();
    }
    /**
     * Returns tick capped at the current stage's windup end when that stage is requested or
     * already waiting. A playback instance newer than expected resets the target to stage 0.
     */
    private static double sample(ActionPlayback.Playing playing, double tick, boolean physicalHold) {
        if (playing == null) { WAITING.clear(); return tick; }
        ActionTimeline timeline = playing.timeline();
        if (!supported(timeline.definition().id())) { WAITING.clear(); return tick; }
        if (expectedInstance < 0L) expectedInstance = playing.instance();
        else if (playing.instance() > expectedInstance) { expectedInstance = playing.instance(); requestedStage = 0; }
        int stage = timeline.stageIndex(tick);
        // Entries for other instances or for stages already passed are pruned, so both sets only
        // hold the current instance.
        WAITING.removeIf(waiting -> waiting.instance() != playing.instance() || waiting.stage() < stage);
        ORDINARY.removeIf(decision -> decision.instance() != playing.instance() || decision.stage() < stage);
        // A negative stage index means no stage is running, so nothing is capped.
        if (stage < 0) return tick;
        Waiting waiting = new Waiting(playing.instance(), stage);
        if (ORDINARY.contains(waiting)) { WAITING.remove(waiting); return tick; }
        // Enhanced stages are never held.
        if (MimicryTransformDefinition.enhancedStage(timeline.stageId(tick))
                || LongShengJiuZiChargeDefinition.enhanced(timeline.definition().id(), stage)) { WAITING.remove(waiting); return tick; }
        // Requested only when the key counts as held, the instance matches the press and the stage
        // is the one asked for.
        boolean requested = physicalHold && playing.instance() == expectedInstance && stage == requestedStage;
        if (!requested && !WAITING.contains(waiting)) return tick;
        // Windup end is the stage start plus the windup value times 20 divided by playback speed:
        // a start of 100 with windup 0.5 gives 110 at speed 1 and 105 at speed 2.
        double windupEnd = timeline.stageStart(stage) + (LongShengJiuZiChargeDefinition.mask(timeline.definition().id())
                >= 0 ? LongShengJiuZiChargeDefinition.windup(stage)
                : MimicryTransformDefinition.windup(stage)) * 20.0 / timeline.speed();
        // A stage becomes a pending hold only once its windup has really passed; before that the
        // min below leaves tick unchanged.
        if (requested && tick > windupEnd) WAITING.add(waiting);
        return Math.min(tick, windupEnd);
    }
    /**
     * An action is supported when either definition gives it a non-negative mask.
     */
    static boolean supported(String action) {
        return MimicryTransformDefinition.mask(action) >= 0 || LongShengJiuZiChargeDefinition.mask(action) >= 0;
    }
    private static boolean supportedItem(Minecraft mc) {
        return mc.player.getMainHandItem().is(ModItems.MIMICRY.get()) || mc.player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get());
    }
}
