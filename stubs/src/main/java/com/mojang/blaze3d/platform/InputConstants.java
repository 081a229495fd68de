// Stand-in for Minecraft's InputConstants: input keys by type and code, named and parsed back; key state is read from the held window.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * Keys are named by code, such as key.keyboard.82, where the game says key.keyboard.r.
 */
public final class InputConstants {
    public static final int KEY_R = GLFW.GLFW_KEY_R;
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int RELEASE = GLFW.GLFW_RELEASE;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    /** Parses a key name written by {@link Key#getName()}; an unknown name gives {@link #UNKNOWN}. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix + ".")) {
                try {
                    return type.getOrCreate(Integer.parseInt(name.substring(type.prefix.length() + 1)));
                } catch (NumberFormatException ignored) {
                    return UNKNOWN;
                }
            }
        }
        // The game throws IllegalArgumentException for a name that no type prefix matches.
        return UNKNOWN;
    }

    /**
     * The game polls GLFW here; this window reports no key as down.
     */
    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, code -> new Key(prefix + "." + code, this, code));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
