package dev.carmen.core.combat;

import java.util.Objects;

/** Press or release of an action button. */
public record ActionInput(Button button, boolean pressed) {
    public enum Button { ATTACK, USE }
    /**
     * Rejects a null button; pressed false means a release.
     */
    public ActionInput { Objects.requireNonNull(button); }
}
