package dev.carmen.core.boss;

import java.util.HashSet;
import java.util.Set;

/**
 * Input memory for Fiery Awakening. While the gate is active every key is blocked; keys held when it
 * begins or pressed while it is active stay blocked after it ends until their release is observed.
 */
public final class FieryAwakeningInputGate<K> {
    private final Set<K> held = new HashSet<>();
    private boolean active;

    public void begin(Iterable<K> alreadyHeld) {
        // Replaces any keys remembered from an earlier activation.
        held.clear();
        for (K key : alreadyHeld) {
            held.add(key);
        }
        active = true;
    }

    /** Returns whether this is a new press while the gate is active. */
    public boolean press(K key) {
        // Presses after end are not recorded, so those keys are never blocked.
        return active && held.add(key);
    }

    public boolean blocked(K key) {
        return active || held.contains(key);
    }

    public void release(K key) {
        // A release counts even while active, so a key let go during the gate is free once it
        // ends.
        held.remove(key);
    }

    public void end() {
        active = false;
    }

    public void clear() {
        // Unlike end, this also forgets held keys, unblocking them at once.
        active = false;
        held.clear();
    }
}
