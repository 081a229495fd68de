// Stand-in for Minecraft's Options: the key mappings and settings the mod reads and sets, held in fields.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;

/**
 * Holds a fixed set of key mappings and settings in fields, each sound source's volume starting at
 * 1.0; unlike the game's Options, nothing is loaded from or saved to an options file.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, KeyMapping.Category.MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final Map<SoundSource, OptionInstance<Double>> soundSources = new EnumMap<>(SoundSource.class);

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, KeyMapping.Category.INVENTORY);
        }
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
                keyShift, keySprint, keyDrop, keyInventory, keySwapOffhand, keyPickItem, keyTogglePerspective));
        all.addAll(List.of(keyHotbarSlots));
        // The list holds only these 23 mappings, fewer than the game's, which also holds mappings
        // such as chat and screenshot.
        keyMappings = all.toArray(KeyMapping[]::new);
        for (SoundSource source : SoundSource.values()) soundSources.put(source, new OptionInstance<>(1.0));
    }

    /** Adds mappings registered by mods to the list that options hold. */
    public void addMappings(KeyMapping... mappings) {
        List<KeyMapping> all = new ArrayList<>(List.of(keyMappings));
        all.addAll(List.of(mappings));
        keyMappings = all.toArray(KeyMapping[]::new);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /**
     * Always the client's own setting here; the game also caps it by a render distance the server
     * sends.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSources.get(source);
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundSources.get(source).get().floatValue();
    }

    /** Nothing is written to disk here. */
    public void save() {
    }
}
