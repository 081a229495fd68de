/*
 * Runs a two-stage skill for each player: a timed selection window in which each select request
 * queues an aimed living target, then a chain of strokes where the player dashes to each queued
 * target in turn and strikes it. All server state for a run lives in one Execution held in ACTIVE.
 * request, toggle and select create or feed that state, launch moves it from selection to
 * striking, and advance must be called each tick to move the player, play the actions, plan the
 * next stroke and end the run. finish removes the state, sets the cooldown once striking has
 * begun, and sends the phase to the client. The client keeps only that phase number (0 none, 1
 * selecting, 2 striking, 3 dashing).
 */
package dev.carmen.combat;

import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.boss.PlantedMimicryEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RedMistOpeningWeapons;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.combat.IntoTheFrayDefinition;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.IntoTheFrayNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side state for the Into the Fray target selection, dash and strike chain. */
public final class IntoTheFray {

    /**
     * One run of the skill. activation identifies this run to the opening-weapon logic, contacts
     * counts landed hits per target UUID so repeated hits can be scaled, stroke picks the action
     * through stroke % 3, and every time field is a game tick held as a double.
     */
    private static final class Execution {
        final UUID activation = UUID.randomUUID();
        final ItemStack stack; final Level level; final double selectedAt;
        final int maxTargets; final int selectTicks; final List<LivingEntity> queue = new ArrayList<>();
        final Map<UUID, Integer> contacts = new HashMap<>();
        boolean selecting = true; boolean killed; boolean hit; boolean planned; boolean mayRetarget = true;
        int stroke; int kills; int sentPhase;
        LivingEntity target; double start; double speed; double end;
        double nextStart; double nextSpeed; double dashStart; double dashEnd; double movedAt;
        /**
         * The stack and level are captured so advance can abort when either changes. The
         * transformation is checked only here, so the limits chosen at the start hold for the
         * whole run.
         */
        Execution(ServerPlayer p, double tick) {
            stack = p.getMainHandItem(); level = p.level(); selectedAt = tick;
            boolean transformed = RedMistTransformation.active(p);
            maxTargets = transformed ? IntoTheFrayDefinition.RED_MIST_MAX_TARGETS : IntoTheFrayDefinition.MAX_TARGETS; selectTicks = transformed ? IntoTheFrayDefinition.RED_MIST_SELECT_TICKS : IntoTheFrayDefinition.SELECT_TICKS;
        }
    }

    /**
     * COOLDOWNS stores absolute end ticks keyed by UUID, so the login and respawn listeners can
     * still look them up for a new player object.
     */
    private static final Map<ServerPlayer, Execution> ACTIVE = new HashMap<>();
    private static final Map<UUID, Double> COOLDOWNS = new HashMap<>();
    /**
     * This is the client-side mirror. clientPhase clears it before each put, so it holds at most
     * one entry.
     */
    private static final Map<Player, Integer> CLIENT_PHASE = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * This posture check is also the gate on every binding in ATTACKS.
     */
    public static boolean allowed(Player player) {
        return player.isAlive() && !player.isSpectator() && player.getMainHandItem().is(ModItems.MIMICRY.get())
                && !player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
                && !player.isUsingItem() && !player.isSleeping() && !ZelkovaStatusEffects.isStunned(player);
    }
    /**
     * eligible adds to allowed the catalog skill existing and not disabled and the player having
     * learned it. Both are looked up on every call.
     */
    private static boolean eligible(ServerPlayer p) {
        Definitions.Skill skill = CatalogLoader.current().skills().get("carmen:into_the_fray");
        return allowed(p) && skill != null && !skill.disabled() && PlayerDataManager.get(p).hasSkill("carmen:into_the_fray");
    }
    /**
     * On the server the answer comes from ACTIVE, and on a client it comes from the last phase
     * received.
     */
    public static boolean active(Player p) { return p instanceof ServerPlayer server ? ACTIVE.containsKey(server)
            : CLIENT_PHASE.getOrDefault(p, 0) != 0; }
    public static boolean selecting(Player p) { if (p instanceof ServerPlayer server) { Execution s = ACTIVE.get(server); return s != null && s.selecting; }
        return CLIENT_PHASE.getOrDefault(p, 0) == 1; }
    public static boolean dashing(Player p) { if (p instanceof ServerPlayer server) { Execution s = ACTIVE.get(server);
            return s != null && phase(s, p.level().getGameTime()) == 3; } return CLIENT_PHASE.getOrDefault(p, 0) == 3; }
    /**
     * A null player or phase 0 leaves the map empty.
     */
    public static void clientPhase(Player p, int phase) { CLIENT_PHASE.clear(); if (p != null && phase != 0) CLIENT_PHASE.put(p, phase); }
    /**
     * Protection starts only after selection ends, and it uses the same stack, level and
     * eligibility tests that make advance abort the run.
     */
    public static boolean protectedNow(ServerPlayer p) { Execution s = ACTIVE.get(p);
        return s != null && !s.selecting && eligible(p) && s.stack == p.getMainHandItem() && s.level == p.level(); }
    /**
     * For example, an end of 1200 at tick 1150 leaves 50. A past end, or no entry (end 0), clamps
     * to 0.
     */
    public static double cooldownRemaining(ServerPlayer p, double tick) {
        return Math.max(0, COOLDOWNS.getOrDefault(p.getUUID(), 0D) - tick);
    }

    public static void request(ServerPlayer p, IntoTheFrayNetwork.Request request) {
        // Non-finite angles or a pitch beyond ±90 reject the whole request before anything is
        // applied to the player.
        if (!Float.isFinite(request.yaw()) || !Float.isFinite(request.pitch()) || Math.abs(request.pitch()) > 90) return;
        p.setYRot(request.yaw()); p.setXRot(request.pitch()); double tick = p.level().getGameTime();
        if (request.select()) select(p, tick); else toggle(p, tick);
    }
    /**
     * The first press opens selection and a second press launches early. A press during striking
     * does nothing. Opening selection zeroes horizontal velocity but keeps vertical velocity.
     */
    public static void toggle(ServerPlayer p, double tick) {
        Execution s = ACTIVE.get(p);
        if (s != null) { if (s.selecting) launch(p, s, tick); return; }
        if (!eligible(p) || ActionController.isActing(p) || cooldownRemaining(p, tick) > 0) return;
        s = new Execution(p, tick); ACTIVE.put(p, s); p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
        PlayerAirSupport.start(p, s.selectTicks); sync(p, s);
    }
    public static void select(ServerPlayer p, double tick) {
        Execution s = ACTIVE.get(p); if (s == null || !s.selecting || !eligible(p)) return;
        // A select that arrives after the window has run out launches instead of queueing.
        if (tick >= s.selectedAt + s.selectTicks) { launch(p, s, tick); return; }
        LivingEntity target = AssistedTargeting.select(p, Double.POSITIVE_INFINITY, 10, entity -> true);
        // The queue does not reject repeats, so the same entity can sit in it more than once.
        if (target == null) return; s.queue.add(target); sync(p, s);
        // Targets are added one at a time and launch ends selection, so reaching exactly
        // maxTargets is enough to launch.
        if (s.queue.size() == s.maxTargets) launch(p, s, tick);
    }
    /**
     * Pops from the front and drops entries that left the level, were removed or are no longer
     * valid melee targets. It returns null once the queue is exhausted.
     */
    private static LivingEntity next(ServerPlayer p, Execution s) {
        while (!s.queue.isEmpty()) {
            LivingEntity target = s.queue.removeFirst();
            if (target.level() == p.level() && !target.isRemoved() && MeleeResolver.eligible(p, target)) return target;
        } return null;
    }
    /**
     * With no valid target the run ends without cooldown. Otherwise the first dash runs from now
     * to the end of the first windup, e.g. a windup of 0.5 s at speed 1.25 gives 0.5*20/1.25 = 8
     * ticks.
     */
    private static void launch(ServerPlayer p, Execution s, double tick) {
        s.target = next(p, s); if (s.target == null) { finish(p, tick, false); return; }
        s.selecting = false; PlayerAirSupport.stop(p); s.speed = ATTACKS.getFirst().playbackSpeed(p);
        s.dashStart = tick; s.movedAt = tick; s.dashEnd = tick + IntoTheFrayDefinition.WINDUP[0] * 20 / s.speed;
        // beginStroke may already have ended the run, and finish has then sent the cleared state.
        beginStroke(p, s, tick, s.speed); if (ACTIVE.get(p) == s) sync(p, s);
    }
    /**
     * Per-stroke flags reset here. end is the start plus the first stage's seconds converted to
     * ticks and divided by speed. Chained strokes pass the planned nextStart rather than the
     * current tick, so timing stays on schedule. A refused action ends the run with cooldown.
     */
    private static void beginStroke(ServerPlayer p, Execution s, double tick, double speed) {
        s.start = tick; s.speed = speed; s.hit = false; s.killed = false; s.planned = false;
        WeaponActionSet.Binding binding = ATTACKS.get(s.stroke % 3);
        s.end = tick + binding.definition().stages().getFirst().duration() * 20 / speed;
        if (!ActionController.startTriggered(p, binding, tick, speed)) finish(p, tick, true);
    }
    /**
     * The binding calls this for each action event. The hit flag limits it to one resolution per
     * stroke. A hit needs the target's box grown by 2 to touch the player's box plus line of
     * sight. A miss still plays the sound and the air step.
     */
    private static void strike(ServerPlayer p) {
        Execution s = ACTIVE.get(p); if (s == null || s.selecting || s.hit) return; s.hit = true;
        WeaponSounds.mimicry(p, s.stroke % 3); LivingEntity target = s.target;
        if (target != null && MeleeResolver.eligible(p, target) && target.getBoundingBox().inflate(2).intersects(p.getBoundingBox()) && p.hasLineOfSight(target)) {
            // merge returns the new count, so subtracting 1 gives the landed hits before this one,
            // 0 on first contact.
            int previousContacts = s.contacts.merge(target.getUUID(), 1, Integer::sum) - 1;
            // Planted weapons are resolved by the opening-weapon logic; everything else takes normal melee damage.
            if (target instanceof PlantedMimicryEntity weapon) {
                s.killed = RedMistOpeningWeapons.frayHitsWeapon(p, weapon, s.activation, s.stroke + 1);
            } else {
                RedMistBossEntity boss = target instanceof RedMistBossEntity value ? value : null;
                // A boss hit opens a bracket in the opening-weapon logic that the finally block
                // closes even if resolution throws.
                boolean brokeOpening = boss != null && RedMistOpeningWeapons.beginFrayBossHit(p, boss, s.activation, s.stroke + 1);
                boolean[] landed = new boolean[1];
                try {
                    // The supplier stops resolution once this run is no longer active or eligible.
                    // Base damage grows with kills so far.
                    MeleeResolver.resolveTargets(p, List.of(target), () -> ACTIVE.get(p) == s && eligible(p),
                            p.getAttackStrengthScale(0.5F), null, victim -> landed[0] = true, IntoTheFrayDefinition.damage(s.kills),
                            IntoTheFrayDefinition.repeatMultiplier(previousContacts));
                } finally { if (brokeOpening) RedMistOpeningWeapons.finishFrayBossHit(boss); }
                // A kill counts only if this hit landed and left the target dead.
                s.killed = landed[0] && !target.isAlive();
            }
            if (s.killed) s.kills++;
        }
        LightAirStep.apply(p);
    }

    public static void advance(ServerPlayer p, double tick) {
        Execution s = ACTIVE.get(p); if (s == null) return;
        // Losing eligibility, or switching stack or level, ends the run with cooldown, or without
        // it if still selecting.
        if (!eligible(p) || s.stack != p.getMainHandItem() || s.level != p.level()) { finish(p, tick, true); return; }
        if (s.selecting) { if (tick >= s.selectedAt + s.selectTicks) launch(p, s, tick); return; }
        // A target that became invalid before its hit, or after planning, is replaced from the
        // queue. After a non-killing hit, mayRetarget is false and the target becomes null
        // instead.
        if ((!s.hit || s.planned) && s.target != null && (!MeleeResolver.eligible(p, s.target)
                || s.target.isRemoved() || s.target.level() != p.level())) { s.target = s.mayRetarget ? next(p, s) : null; sync(p, s); }
        // travel and the action playback can each end the run, so identity is checked after both.
        travel(p, s, tick); if (ACTIVE.get(p) != s) return; ActionController.advance(p, tick); if (ACTIVE.get(p) != s) return;

        if (s.hit && !s.planned) {
            // Planning happens once per stroke, after its hit. next consumes the head of the queue
            // even when it is then discarded. When that head is the same entity as the one just
            // struck, a surviving target is struck again.
            s.planned = true; LivingEntity previousTarget = s.target; LivingEntity nextTarget = next(p, s);
            // Only a kill lets the chain move on to a different queued target.
            s.mayRetarget = s.killed; s.target = s.killed || nextTarget == previousTarget ? nextTarget : null;
            if (s.target != null) {
                s.nextSpeed = ATTACKS.get((s.stroke + 1) % 3).playbackSpeed(p);
                // For example, with start 100, speed 1, a handoff of 0.4 s and a swing end of 0.3
                // s, nextStart is 108 and dashStart is 106. A next windup of 0.25 s then gives
                // dashEnd 113. movedAt restarts at dashStart.
                s.nextStart = s.start + IntoTheFrayDefinition.handoff(s.stroke) * 20 / s.speed;
                s.dashStart = s.start + IntoTheFrayDefinition.SWING_END[s.stroke % 3] * 20 / s.speed;
                s.dashEnd = s.nextStart + IntoTheFrayDefinition.WINDUP[(s.stroke + 1) % 3] * 20 / s.nextSpeed;
                s.movedAt = s.dashStart;
            } sync(p, s);
        }
        if (s.planned && s.target != null) {
            // The next stroke starts at its scheduled tick, and the recursive call processes it in
            // this same tick.
            if (s.target != null && tick >= s.nextStart) { s.stroke++; beginStroke(p, s, s.nextStart, s.nextSpeed); advance(p, tick); return; }
            travel(p, s, tick);
        }
        // Without a follow-up stroke, the run ends when the stroke ends, and the cooldown counts
        // from s.end. Otherwise the state is resent only when the phase changes.
        if (ACTIVE.get(p) == s && tick >= s.end) finish(p, s.end, true);
        else if (ACTIVE.get(p) == s && phase(s, tick) != s.sentPhase) sync(p, s, tick);
    }
    /**
     * Each call covers the elapsed share of the remaining dash, so the player arrives exactly at
     * dashEnd. With movedAt 106, dashEnd 113 and tick 108, the player moves 2/7 of the way. The
     * destination is recomputed every call, so it follows a moving target.
     */
    private static void travel(ServerPlayer p, Execution s, double tick) {
        if (s.target == null || tick <= s.dashStart || s.movedAt >= s.dashEnd) return;
        double through = Math.min(tick, s.dashEnd);
        double fraction = Math.clamp((through - s.movedAt) / (s.dashEnd - s.movedAt), 0, 1);
        LivingEntity target = s.target; Vec3 direction = target.position().subtract(p.position());
        Vec3 horizontal = new Vec3(direction.x, 0, direction.z).normalize();
        // Directly above or below the target, normalize yields a zero vector, so the player's
        // facing is used instead.
        if (horizontal.lengthSqr() < 1.0E-8) horizontal = MeleeRange.forward(p.getYRot());
        // The player stops in front of the target at half both widths plus 0.35, e.g. widths 0.6
        // and 0.6 give 0.95.
        double gap = (target.getBbWidth() + p.getBbWidth()) / 2.0F + 0.35;
        Vec3 destination = target.position().subtract(horizontal.scale(gap)); s.movedAt = through;
        if (!FrayTravel.move(p, p.position().lerp(destination, fraction), target.getBoundingBox().getCenter())) finish(p, tick, true);
    }
    public static void cancel(ServerPlayer p) { finish(p, p.level().getGameTime(), true); }
    /**
     * Cancelling during selection sets no cooldown. sync with null sends phase 0 and clears the
     * dashing attachment.
     */
    private static void finish(ServerPlayer p, double tick, boolean cooldown) {
        Execution s = ACTIVE.remove(p); if (s == null) return;
        PlayerAirSupport.stop(p); ActionController.cancel(p);
        if (cooldown && !s.selecting) { COOLDOWNS.put(p.getUUID(), tick + IntoTheFrayDefinition.COOLDOWN_TICKS); syncCooldown(p, tick); }
        sync(p, null);
    }
    private static void syncCooldown(ServerPlayer p, double tick) {
        // Rounded up to whole ticks and shown as an item cooldown on the weapon.
        int remaining = (int) Math.ceil(cooldownRemaining(p, tick));
        if (remaining > 0) p.getCooldowns().addCooldown(new ItemStack(ModItems.MIMICRY.get()), remaining);
    }
    private static void sync(ServerPlayer p, Execution s) { sync(p, s, p.level().getGameTime()); }
    private static int phase(Execution s, double tick) {
        return s.selecting ? 1 : s.target != null && tick >= s.dashStart && tick < s.dashEnd ? 3 : 2;
    }
    /**
     * The dashing attachment tracks phase 3. sentPhase lets advance resend only when the phase
     * changes.
     */
    private static void sync(ServerPlayer p, Execution s, double tick) {
        IntoTheFrayNetwork.State state = snapshot(p, tick);
        p.setData(ModAttachments.FRAY_DASHING, state.phase() == 3);
        if (s != null) s.sentPhase = state.phase();
        PacketDistributor.sendToPlayer(p, state);
    }
    /**
     * While striking, the current target's id comes first, followed by the remaining queue. During
     * selection only the queue is sent.
     */
    public static IntoTheFrayNetwork.State snapshot(ServerPlayer p, double tick) {
        Execution s = ACTIVE.get(p); ArrayList<Integer> targets = new ArrayList<>();
        if (s != null) { if (!s.selecting && s.target != null) targets.add(s.target.getId());
            s.queue.forEach(target -> targets.add(target.getId())); }
        return new IntoTheFrayNetwork.State(p.level().dimension().identifier().toString(), s == null ? 0 : phase(s, tick), targets);
    }

    /**
     * There is one binding per action definition, each gated by allowed, and any action event
     * triggers strike. Strokes pick bindings with stroke % 3.
     */
    public static final List<WeaponActionSet.Binding> ATTACKS = dev.carmen.core.combat.IntoTheFrayDefinition.ACTIONS.stream()
            .map(action -> new WeaponActionSet.Binding(action, IntoTheFray::allowed, (player, event, valid) -> strike(player))).toList();

    public static void register(IEventBus bus) {
        // Pianist wave damage is the one source that still lands while protected.
        bus.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent event) -> {
            // Running at highest priority, this cancels all incoming damage except pianist waves
            // while protectedNow holds.
            if (!event.getSource().is(PianistWaveDamage.TYPE) && event.getEntity() instanceof ServerPlayer p && protectedNow(p)) event.setCanceled(true);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) cancel(p); });
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) { cancel(p);
            // Cancelling first ensures the cooldown shown in the new dimension includes any set by
            // that cancel.
            syncCooldown(p, p.level().getGameTime()); } });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) syncCooldown(p, p.level().getGameTime()); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) syncCooldown(p, p.level().getGameTime()); });
        // A cancelled death leaves the run going.
        bus.addListener((LivingDeathEvent e) -> { if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p) cancel(p); });
        bus.addListener((ServerStoppedEvent e) -> { ACTIVE.clear(); COOLDOWNS.clear(); });
        // Once every 20 overworld ticks, expired cooldown entries are pruned.
        bus.addListener((ServerTickEvent.Post e) -> { long tick = e.getServer().overworld().getGameTime(); if (tick % 20 == 0) COOLDOWNS.values().removeIf(end -> end <= tick); });
    }

    private IntoTheFray() {}
}
