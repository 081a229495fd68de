/*
 * Tracks one boss challenge as a tick-driven state machine. The caller reports events with the
 * current tick and carries out the returned effects. Every event first runs advance, which rejects
 * ticks that go backwards, commits an end deferred on an earlier tick, and fires expired
 * preparation or countdown deadlines. During the fight, lethal damage, a time-out, falling out,
 * withdrawal and interruption only defer an end to the current tick. That lets a boss kill or the
 * defeat story claim the tick before endTick or a later call commits it. Sessions finish through
 * RETURNING into CLOSED.
 */
package dev.carmen.core.boss;

import java.util.ArrayList;
import java.util.List;

/** Pure state for one invitation: preparation, battle, story, countdown and return sequencing. */
public final class BossChallengeSession {
    /**
     * At 20 ticks a second, these are 140, 200 and 40 ticks.
     */
    public static final long PREPARATION_TICKS = 7L * 20L;
    public static final long VICTORY_TICKS = 10L * 20L;
    public static final long DEFEAT_TICKS = 2L * 20L;

    public enum Phase {
        ENTERING,
        PREPARING,
        FIGHTING,
        STORY,
        VICTORY_COUNTDOWN,
        DEFEAT_COUNTDOWN,
        RETURNING,
        CLOSED
    }

    public enum Outcome {
        NONE,
        VICTORY,
        DEFEAT,
        INTERRUPTED,
        ENTRY_FAILURE
    }

    public enum Effect {
        START_BATTLE,
        GRANT_VICTORY,
        BEGIN_DEFEAT,
        RETURN_PLAYER,
        RETRY_RETURN,
        REFUND_INVITATION,
        CLOSE_SESSION
    }

    /**
     * effects is copied, so later changes to the caller's list do not reach the decision.
     */
    public record DamageDecision(float allowedDamage, boolean deathPrevented, List<Effect> effects) {
        public DamageDecision {
            effects = List.copyOf(effects);
        }
    }

    private Phase phase = Phase.ENTERING;
    private Outcome outcome = Outcome.NONE;
    /**
     * Starts at Long.MIN_VALUE, so the first call may pass any tick. After that, each call must
     * pass a tick no smaller than the last.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Expiry tick of PREPARING or of a countdown. Externally timed entries set Long.MAX_VALUE here
     * and leave the start to beginBattle.
     */
    private long deadline;
    /**
     * The tick on which a fight-ending event was deferred, or null when none is open. While set it
     * blocks all damage. endTick commits it on that tick, and advance commits it on any later one.
     */
    private Long pendingEndTick;
    /**
     * deferEnd ignores later reasons, so the first reason deferred on a tick is the one kept here.
     */
    private Outcome pendingOutcome = Outcome.NONE;
    /**
     * Set by fallOut, withdrawn and interrupted. It rules out the defeat story and makes a later
     * boss kill return at once.
     */
    private boolean earlyReturn;

    public Phase phase() {
        return phase;
    }

    public Outcome outcome() {
        return outcome;
    }

    public boolean blocksAllDamage() {
        // PREPARING and VICTORY_COUNTDOWN normally take damage, but an open pending end shields
        // them too until it is committed.
        return phase == Phase.STORY || phase == Phase.DEFEAT_COUNTDOWN || phase == Phase.RETURNING
                || pendingEndTick != null;
    }

    /** Movement is locked during the story and defeat phases. */
    public boolean locksMovement() {
        // The return after a defeat keeps movement locked; returns after victory or interruption
        // do not.
        return phase == Phase.STORY
                || phase == Phase.DEFEAT_COUNTDOWN
                || (phase == Phase.RETURNING && outcome == Outcome.DEFEAT);
    }

    /** Turns a defeat deferred on this tick into the story phase, unless an early return was requested. */
    public boolean beginStoryFromDefeat(long tick) {
        // Does not call advance, so it only succeeds on the same tick as the deferral and before
        // endTick commits it. The defeat is dropped and outcome keeps its earlier value, which
        // lets finishStory resume the fight.
        if (tick < lastTick) {
            throw new IllegalArgumentException("Challenge ticks must not run backwards");
        }
        if (phase == Phase.FIGHTING && pendingEndTick != null
                && pendingEndTick == tick
                && pendingOutcome == Outcome.DEFEAT && !earlyReturn) {
            lastTick = tick;
            pendingEndTick = null;
            pendingOutcome = Outcome.NONE;
            phase = Phase.STORY;
            return true;
        }
        return false;
    }

    /** Resumes fighting after the story phase. */
    public void finishStory(long tick) {
        if (tick < lastTick) {
            throw new IllegalArgumentException("Challenge ticks must not run backwards");
        }
        lastTick = tick;
        // Outside STORY, only the tick is recorded.
        if (phase == Phase.STORY) {
            phase = Phase.FIGHTING;
        }
    }

    public List<Effect> enteredArena(long tick) {
        return enteredArena(tick, false);
    }

    /** Externally timed entries wait for beginBattle instead of the preparation deadline. */
    public List<Effect> enteredArena(long tick, boolean externallyTimed) {
        // Repeated calls after entry change no phase, but they can still return effects from
        // advance.
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.ENTERING) {
            // Entering on tick 1000 starts the fight on the first call at tick 1140 or later.
            // addExact throws on overflow instead of wrapping.
            deadline = externallyTimed ? Long.MAX_VALUE : Math.addExact(tick, PREPARATION_TICKS);
            phase = Phase.PREPARING;
        }
        return List.copyOf(effects);
    }

    public List<Effect> tick(long tick) {
        return List.copyOf(advance(tick));
    }

    public List<Effect> beginBattle(long tick) {
        ArrayList<Effect> effects = advance(tick);
        // If advance already started the fight at the deadline, the phase is FIGHTING and
        // START_BATTLE is not added twice. A defeat left pending by lethal damage during
        // preparation blocks the start.
        if (phase == Phase.PREPARING && pendingEndTick == null) {
            phase = Phase.FIGHTING;
            effects.add(Effect.START_BATTLE);
        }
        return List.copyOf(effects);
    }

    public List<Effect> timeExpired(long tick) {
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.FIGHTING) {
            // Only defers the defeat, so a boss kill reported on the same tick still wins.
            deferEnd(tick, Outcome.DEFEAT);
        }
        return List.copyOf(effects);
    }

    /** Completes a timed challenge as a victory and starts the return. */
    public List<Effect> timedChallengeCompleted(long tick) {
        ArrayList<Effect> effects = advance(tick);
        // Unlike bossDefeated, this emits no GRANT_VICTORY and has no countdown; the return begins
        // immediately. A pending end on this tick prevents it.
        if (phase == Phase.FIGHTING && pendingEndTick == null) {
            outcome = Outcome.VICTORY;
            beginReturn(effects);
        }
        return List.copyOf(effects);
    }

    /** A boss kill overrides a pending end and starts the victory countdown. */
    public List<Effect> bossDefeated(long tick) {
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.FIGHTING) {
            // Computed before any field changes, so an overflow throws with the session untouched.
            long victoryDeadline = Math.addExact(tick, VICTORY_TICKS);
            // Clearing the pending end lets the kill override a defeat or interruption deferred on
            // this tick. Ends deferred on earlier ticks were already committed by advance.
            pendingEndTick = null;
            pendingOutcome = Outcome.NONE;
            outcome = Outcome.VICTORY;
            phase = Phase.VICTORY_COUNTDOWN;
            deadline = victoryDeadline;
            effects.add(Effect.GRANT_VICTORY);
            // After a fall-out, withdrawal or interruption, the player is sent back without
            // waiting out VICTORY_TICKS, though GRANT_VICTORY is still listed first.
            if (earlyReturn) {
                beginReturn(effects);
            }
        }
        return List.copyOf(effects);
    }

    public DamageDecision beforeDamage(long tick, float health, float damage) {
        // Invalid health or damage throws before the tick is recorded.
        if (!Float.isFinite(health) || health <= 0.0f || !Float.isFinite(damage) || damage < 0.0f) {
            throw new IllegalArgumentException("Expected positive current health and nonnegative finite damage");
        }
        ArrayList<Effect> effects = advance(tick);
        if (blocksAllDamage()) {
            // Blocked hits deal nothing, and deathPrevented reports whether the hit would have
            // been lethal.
            return new DamageDecision(0.0f, damage >= health, effects);
        }
        if (phase == Phase.ENTERING) {
            // Because advance has already run, lastTick has moved when this throws.
            throw new IllegalStateException("Damage handling starts after entry has completed");
        }
        // A CLOSED session passes even lethal damage through unchanged.
        if (damage < health || phase == Phase.CLOSED) {
            return new DamageDecision(damage, false, effects);
        }

        // Lethal damage is reduced so the player keeps up to one health point.
        if (phase == Phase.PREPARING || phase == Phase.FIGHTING) {
            // In VICTORY_COUNTDOWN, death is still prevented but no defeat is deferred. Once a
            // defeat is deferred, blocksAllDamage shields the rest of the tick.
            deferEnd(tick, Outcome.DEFEAT);
        }
        // The player keeps min(health, 1). Health 20 with damage 25 allows 19, and health 0.5
        // allows 0.
        return new DamageDecision(Math.max(0.0f, health - Math.min(health, 1.0f)), true, effects);
    }

    public List<Effect> fallOut(long tick) {
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.PREPARING || phase == Phase.FIGHTING) {
            // Marking an early return makes the pending defeat skip the story, though it still
            // passes through DEFEAT_COUNTDOWN once committed.
            earlyReturn = true;
            deferEnd(tick, Outcome.DEFEAT);
        } else if (phase == Phase.VICTORY_COUNTDOWN) {
            // After a kill, leaving the arena cuts the victory countdown short and keeps outcome
            // VICTORY.
            beginReturn(effects);
        }
        return List.copyOf(effects);
    }

    /** Commits an outcome deferred on this tick. */
    public List<Effect> endTick(long tick) {
        ArrayList<Effect> effects = advance(tick);
        // Unlike advance, this also commits an end deferred on this very tick. After it, no
        // same-tick override can apply.
        if (pendingEndTick != null && pendingEndTick <= tick) {
            finishPendingEnd(effects);
        }
        return List.copyOf(effects);
    }

    public List<Effect> interrupted(long tick) {
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.CLOSED || phase == Phase.RETURNING) {
            return List.copyOf(effects);
        }
        earlyReturn = true;
        // The interruption is deferred like a defeat, but a defeat already deferred on this tick
        // keeps precedence.
        if (phase == Phase.FIGHTING) {
            deferEnd(tick, Outcome.INTERRUPTED);
        } else {
            // An outcome already set, such as VICTORY or DEFEAT during a countdown, is kept.
            // Otherwise INTERRUPTED is recorded, and the return starts at once.
            if (outcome == Outcome.NONE) {
                outcome = Outcome.INTERRUPTED;
            }
            beginReturn(effects);
        }
        return List.copyOf(effects);
    }

    public List<Effect> withdrawn(long tick) {
        ArrayList<Effect> effects = advance(tick);
        // Handled the same way as fallOut.
        if (phase == Phase.PREPARING || phase == Phase.FIGHTING) {
            earlyReturn = true;
            deferEnd(tick, Outcome.DEFEAT);
        } else if (phase == Phase.VICTORY_COUNTDOWN) {
            beginReturn(effects);
        }
        return List.copyOf(effects);
    }

    public List<Effect> entryFailed(long tick) {
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.ENTERING) {
            outcome = Outcome.ENTRY_FAILURE;
            // The refund is listed before RETURN_PLAYER.
            effects.add(Effect.REFUND_INVITATION);
            beginReturn(effects);
        }
        return List.copyOf(effects);
    }

    public List<Effect> returnFailed(long tick) {
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.RETURNING) {
            // The phase stays RETURNING, so this can be reported any number of times until
            // returned is called.
            effects.add(Effect.RETRY_RETURN);
        }
        return List.copyOf(effects);
    }

    public List<Effect> returned(long tick) {
        ArrayList<Effect> effects = advance(tick);
        if (phase == Phase.RETURNING) {
            // No method moves a session out of CLOSED.
            phase = Phase.CLOSED;
            effects.add(Effect.CLOSE_SESSION);
        }
        return List.copyOf(effects);
    }

    private ArrayList<Effect> advance(long tick) {
        if (tick < lastTick) {
            throw new IllegalArgumentException("Challenge ticks must not run backwards");
        }
        lastTick = tick;
        ArrayList<Effect> effects = new ArrayList<>();

        // Only strictly earlier ticks are committed here, so a deferral made on this tick stays
        // open. For example, a defeat deferred at tick 100 and next seen at tick 150 emits
        // BEGIN_DEFEAT with deadline 140, and the branch below then emits RETURN_PLAYER in the
        // same call.
        if (pendingEndTick != null && pendingEndTick < tick) {
            finishPendingEnd(effects);
        }

        if (phase == Phase.PREPARING && tick >= deadline) {
            phase = Phase.FIGHTING;
            effects.add(Effect.START_BATTLE);
        } else if ((phase == Phase.VICTORY_COUNTDOWN || phase == Phase.DEFEAT_COUNTDOWN)
                && tick >= deadline) {
            beginReturn(effects);
        }
        return effects;
    }

    private void deferEnd(long tick, Outcome reason) {
        // Later reasons are ignored until the pending end is committed or cleared.
        if (pendingEndTick == null) {
            pendingEndTick = tick;
            pendingOutcome = reason;
        }
    }

    private void finishPendingEnd(List<Effect> effects) {
        outcome = pendingOutcome;
        if (outcome == Outcome.DEFEAT) {
            // The countdown runs from the tick of the deferral, not the tick of the commit, so a
            // late commit shortens or skips it.
            deadline = Math.addExact(pendingEndTick, DEFEAT_TICKS);
            pendingEndTick = null;
            pendingOutcome = Outcome.NONE;
            phase = Phase.DEFEAT_COUNTDOWN;
            effects.add(Effect.BEGIN_DEFEAT);
        } else {
            // The only other reason ever deferred is INTERRUPTED, which goes straight to the
            // return.
            beginReturn(effects);
        }
    }

    private void beginReturn(List<Effect> effects) {
        // Returns early when already returning or closed, so RETURN_PLAYER is emitted at most once
        // per session, however many paths request a return.
        if (phase == Phase.RETURNING || phase == Phase.CLOSED) {
            return;
        }
        pendingEndTick = null;
        pendingOutcome = Outcome.NONE;
        phase = Phase.RETURNING;
        effects.add(Effect.RETURN_PLAYER);
    }
}
