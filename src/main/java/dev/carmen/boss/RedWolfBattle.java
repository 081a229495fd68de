/*
 * Runs one player's fight against two spawned actors, Red and the Wolf, which can attack each
 * other as well as the player. start spawns both actors and binds them to this battle. The actors
 * then report back through enteredRage, recordWolfDamage, beginWolfAttack and died, while the
 * caller drives resolveDeaths and tickVictory with the current tick. RedWolfCombatRules turns the
 * death flags into a verdict, which may complete the fight or push a survivor into rage. Red's
 * hunting target is kept in step with those flags through HuntingTarget.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.registry.ModBossEntities;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class RedWolfBattle {
    private static final int DEPARTURE_TICKS = 40;
    private final ServerPlayer player;
    private final UUID token;
    private final ServerLevel arena;
    private final BossArenaLayout.Center center;
    private RedWolfEntity red, wolf;
    private LivingEntity huntingTarget;
    private double wolfDamageFromRed, wolfDamageFromPlayer;
    /**
     * Long.MAX_VALUE means no departure is scheduled; tickVictory and close put it back to that
     * value.
     */
    private long departureAt = Long.MAX_VALUE;
    /**
     * paused is only ever set here, by pauseForExit, so active() stays false for the rest of the
     * battle once it is set.
     */
    private boolean started, paused, redDead, wolfDead, redKilledWolf, complete, rage;
    RedWolfBattle(ServerPlayer player, UUID token, ServerLevel arena, BossArenaLayout.Center center) {
        this.player = player;
        this.token = token;
        this.arena = arena;
        this.center = center;
    }

    public RedWolfEntity red() {
        return red;
    }

    public RedWolfEntity wolf() {
        return wolf;
    }

    public boolean owns(Entity e) {
        return e != null && (e == red || e == wolf);
    }

    public boolean active() {
        return started && !paused && !complete;
    }

    public boolean complete() {
        return complete;
    }

    public boolean rage() {
        return rage;
    }

    void enteredRage(RedWolfEntity actor) {
        // Rage reports from foreign actors, or after the fight has stopped, are ignored. The
        // hunting target is refreshed at once because an enraged Red hunts the player instead of
        // the Wolf.
        if (!active() || !owns(actor)) return;
        rage = true;
        updateHuntingTarget();
        player.sendSystemMessage(Component.translatable(actor.red() ? "message.carmen.red_wolf_red_rage" : "message.carmen.red_wolf_black_rage"));
    }

    public boolean missingActor() {
        // True when an actor was removed without died having recorded its death. Before start, the
        // started check short-circuits, so the still-null actors are never touched.
        return started && !complete && ((red.isRemoved() && !redDead) || (wolf.isRemoved() && !wolfDead));
    }

    void start() {
        if (started) return;
        red = ModBossEntities.LITTLE_RED.get().create(arena, EntitySpawnReason.EVENT);
        wolf = ModBossEntities.BIG_BAD_WOLF.get().create(arena, EntitySpawnReason.EVENT);
        if (red == null || wolf == null) throw new IllegalStateException("Cannot create Red/Wolf actors");
        // Both actors sit on a line through the centre along the unit vector (cos yaw, sin yaw),
        // with Red at -10 and the Wolf at +10 blocks, so they start 20 blocks apart at y 65.
        double yaw = Math.atan2(8, -92), rightX = Math.cos(yaw), rightZ = Math.sin(yaw);
        for (RedWolfEntity actor : List.of(red, wolf)) {
            double side = actor.red() ? -10 : 10;
            actor.bind(this, token, player, center);
            actor.snapTo(center.x() + rightX * side, 65, center.z() + rightZ * side, 0, 0);
            // A blocked spot or a rejected add aborts start with an exception before started is
            // set.
            if (!arena.noCollision(actor) || !arena.addFreshEntity(actor)) throw new IllegalStateException("Red/Wolf spawn obstructed");
        }
        started = true;
        updateHuntingTarget();
    }

    public boolean validVictim(RedWolfEntity actor, LivingEntity target) {
        // A target counts only if it is alive, is not the attacker itself, and is either the
        // non-spectator player or one of the two actors.
        return target != actor && target.isAlive() && ((target == player && !player.isSpectator()) || owns(target));
    }

    public List<LivingEntity> victims(RedWolfEntity actor) {
        return Stream.of((LivingEntity) player, red, wolf).filter(t -> validVictim(actor, t)).toList();
    }

    public LivingEntity selectTarget(RedWolfEntity actor) {
        // Red fights the Wolf until it is enraged and then fights the player; with the Wolf dead
        // and Red calm, Red has no target.
        if (actor.red()) return actor.enraged() ? player : wolf != null && wolf.isAlive() ? wolf : null;
        if (!actor.enraged() && red != null && red.isAlive()) {
            // The calm Wolf picks whoever hurt it more since the last beginWolfAttack. For
            // example, 6 damage from the player against 4 from Red picks the player, and a tie
            // keeps the player only if it is already targeted. When enraged, or once Red is dead,
            // the Wolf goes for the player.
            if (!validVictim(actor, player)) return red;
            if (wolfDamageFromPlayer > wolfDamageFromRed) return player;
            if (wolfDamageFromRed > wolfDamageFromPlayer) return red;
            return actor.getTarget() == player ? player : red;
        }
        return player;
    }

    void recordWolfDamage(DamageSource source, float damage) {
        // Tallies stop once the Wolf is enraged, and NaN, infinite, zero or negative amounts are
        // dropped so they cannot skew the comparison in selectTarget.
        if (!active() || wolf.enraged() || !Float.isFinite(damage) || damage <= 0) return;
        if (source.getEntity() == red) wolfDamageFromRed += damage;
        else if (source.getEntity() == player) wolfDamageFromPlayer += damage;
    }

    void beginWolfAttack() {
        // Zeroes both tallies, so selectTarget compares only damage recorded after this call.
        wolfDamageFromRed = 0;
        wolfDamageFromPlayer = 0;
    }

    void died(RedWolfEntity actor, DamageSource source) {
        // Deaths reported while paused are not recorded and cannot feed a verdict. redKilledWolf
        // is taken from the entity behind the killing blow.
        if (!owns(actor) || paused) return;
        if (actor == red) {
            redDead = true;
            clearHuntingTarget();
        }
        if (actor == wolf) {
            wolfDead = true;
            redKilledWolf = source.getEntity() == red;
        }
    }

    void resolveDeaths(long tick) {
        if (!active()) return;
        // The verdict comes from the three flags. Only VICTORY ends the fight; the two rage cases
        // ask a surviving actor to enrage.
        switch (RedWolfCombatRules.verdict(redDead, wolfDead, redKilledWolf)) {
            case VICTORY -> {
                complete = true;
                // Red departs only when it killed the Wolf and is itself alive; a victory at tick
                // 1000 schedules the departure for tick 1040.
                if (redKilledWolf && !redDead) departureAt = tick + DEPARTURE_TICKS;
            }
            case RED_RAGE -> { if (red.isAlive()) red.requestRage(); }
            case BLACK_WOLF -> { if (wolf.isAlive()) wolf.requestRage(); }
            default -> {}
        }
        if (complete) clearHuntingTarget();
        else updateHuntingTarget();
    }

    void tickVictory(long tick) {
        // Red turns to face the player on every call until the deadline. The pending time is
        // cleared before departWithPage so that departure runs only once.
        if (departureAt == Long.MAX_VALUE || !complete || !red.isAlive() || red.isRemoved()) return;
        red.faceDeparturePlayer(player);
        if (tick >= departureAt) {
            departureAt = Long.MAX_VALUE;
            red.departWithPage();
        }
    }

    private void updateHuntingTarget() {
        if (!active()) return;
        // A dead Red hunts nothing. Otherwise Red tracks the Wolf, or the player once enraged, and
        // a dead choice becomes null.
        if (redDead || !red.isAlive()) {
            clearHuntingTarget();
            return;
        }
        LivingEntity next = red.enraged() ? player : wolf;
        if (!next.isAlive()) next = null;
        // The previous target is released only when the choice changes, but maintain runs on every
        // call, possibly with null.
        if (huntingTarget != next) {
            HuntingTarget.clear(huntingTarget);
            huntingTarget = next;
        }
        HuntingTarget.maintain(huntingTarget);
    }

    private void clearHuntingTarget() {
        HuntingTarget.clear(huntingTarget);
        huntingTarget = null;
    }

    void pauseForExit() {
        paused = true;
        clearHuntingTarget();
        if (red != null) red.pauseForExit();
        if (wolf != null) wolf.pauseForExit();
    }

    void close() {
        // The pending departure is cleared first, so tickVictory cannot call departWithPage on a
        // discarded Red.
        departureAt = Long.MAX_VALUE;
        pauseForExit();
        if (red != null) red.discard();
        if (wolf != null) wolf.discard();
    }
}
