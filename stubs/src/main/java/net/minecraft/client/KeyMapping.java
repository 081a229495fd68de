// Stand-in for Minecraft's KeyMapping: a named binding to an input key, holding its down state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Sets the down state of every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : bound(key)) mapping.setDown(down);
    }

    /** Queues one click on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : bound(key)) mapping.clickCount++;
    }

    public static void releaseAll() {
        for (KeyMapping mapping : all()) mapping.release();
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    /**
     * Scans every mapping for its current key, so a setKey takes effect at once; Minecraft looks
     * mappings up in a table that only changes when the mappings are reset.
     */
    private static List<KeyMapping> bound(InputConstants.Key key) {
        return all().stream().filter(mapping -> mapping.key == key).toList();
    }

    public String getName() {
        return name;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return Component.translatable(key.getName());
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void release() {
        clickCount = 0;
        setDown(false);
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public record Category(String id) {
        public static final Category MOVEMENT = new Category("movement");
        public static final Category GAMEPLAY = new Category("gameplay");
        public static final Category INVENTORY = new Category("inventory");
        public static final Category MISC = new Category("misc");
    }
}
