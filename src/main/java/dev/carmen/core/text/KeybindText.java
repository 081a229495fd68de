/*
 * Wraps Component.translatable so that certain description and message keys get keybind components
 * as their format arguments, letting the translation show the key the player actually bound.
 */
package dev.carmen.core.text;

import java.util.Arrays;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds descriptions whose control names follow the player's keybind settings. */
public final class KeybindText {
    public static final String ACTIVE_SKILL = "key.carmen.weapon_wheel";
    public static final String ABNORMALITY_BOOK = "key.carmen.abnormality_book";

    public static MutableComponent translatable(String key) {
        // The array order is the argument order; the furioso description takes the active-skill
        // key twice to fill two placeholders.
        String[] keybinds = switch (key) {
            case "item.carmen.abnormality_book.description",
                    "item.carmen.hunting_target_page.description",
                    "item.carmen.sword_of_tears_page.description",
                    "message.carmen.book_aim" -> new String[] {ABNORMALITY_BOOK};
            case "item.carmen.black_silence_gloves.description",
                    "skill.carmen.standing_alone.description",
                    "skill.carmen.fervent_emotions.description",
                    "skill.carmen.red_mist.description",
                    "skill.carmen.into_the_fray.description",
                    "skill.carmen.rnfmabj.description",
                    "skill.carmen.index.description" -> new String[] {ACTIVE_SKILL};
            case "skill.carmen.furioso.description" -> new String[] {ACTIVE_SKILL, ACTIVE_SKILL};
            // Any other key gets no arguments, which is the same as a plain translatable
            // component.
            default -> new String[0];
        };
        // Each id becomes a keybind component, which the client resolves to the current binding
        // when the text is shown.
        return Component.translatable(key, Arrays.stream(keybinds).map(Component::keybind).toArray());
    }

    private KeybindText() {}
}
