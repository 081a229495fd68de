/*
 * Maps skill effect type ids, read from each object's "type" field, to handlers that check an
 * effect's JSON and add it to an AbilityContext. The static block registers one handler,
 * "carmen:mob_effect". register adds further handlers and rejects an id that is already taken. The
 * static validate finds the handler through type and hands the object to it.
 */
package dev.carmen.core.skill;

import com.google.gson.JsonObject;

import dev.carmen.core.ability.AbilityContext;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SkillEffectRegistry {
    private static final Map<String, Type> TYPES = new HashMap<>();

    static {
        register("carmen:mob_effect", new Type() {
            public void validate(JsonObject d) {
                Identifier id = Identifier.parse(d.get("effect").getAsString());
                int level = d.get("level").getAsInt();
                // Only ids present in the game's mob effect registry and levels 1 through 256
                // pass, so the amplifier that contribute derives stays within 0 to 255.
                if (!BuiltInRegistries.MOB_EFFECT.containsKey(id) || level < 1 || level > 256) {
                    throw new IllegalArgumentException("Invalid mob effect: " + d);
                }
            }
            public void contribute(JsonObject d, AbilityContext context) {
                // Levels are 1-based in data, amplifiers are 0-based
                context.mobEffect(Identifier.parse(d.get("effect").getAsString()), d.get("level").getAsInt() - 1);
            }
        });
    }

    private SkillEffectRegistry() {}

    public static void register(String id, Type type) {
        // The first registration of an id wins, and any later one throws.
        if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate effect " + id);
    }

    public static Type type(JsonObject d) {
        Type type = TYPES.get(d.get("type").getAsString());
        if (type == null) throw new IllegalArgumentException("Unknown skill effect: " + d);
        return type;
    }

    public static void validate(JsonObject d) { type(d).validate(d); }

    public interface Type {
        void validate(JsonObject d);
        void contribute(JsonObject d, AbilityContext context);
    }
}
