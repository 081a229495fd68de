package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.carmen.registry.ModAttachments;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * The mod's three key mappings, and a boss-exit freeze locking movement input. The R-key
 * multiplexing itself (WeaponWheelClient.input) cannot run here: every route past the E.G.O hold
 * needs a focused window, and GLFW, never initialised here, reports no window focused and no key held.
 */
class KeyBindingsTest {
    @AfterEach
    void leave() {
        Minecraft.getInstance().options.keyUp.setDown(false);
    }

    @Test
    void threeMappingsAreRegisteredWithTheirDefaultKeys() {
        CarmenStart.boot(true);
        Map<String, String> keys = Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .filter(mapping -> mapping.getName().startsWith("key.carmen."))
                .collect(Collectors.toMap(KeyMapping::getName, KeyMapping::saveString));
        assertEquals(Map.of("key.carmen.weapon_wheel", key(InputConstants.KEY_R),
                "key.carmen.crimson_scar_lock", key(InputConstants.KEY_R),
                "key.carmen.abnormality_book", key(GLFW.GLFW_KEY_F)), keys);
    }

    private static String key(int code) {
        return InputConstants.Type.KEYSYM.getOrCreate(code).getName();
    }

    @Test
    void aBossExitFreezeClearsMovementInput() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = start.join(Level.OVERWORLD);
        Minecraft.getInstance().options.keyUp.setDown(true);
        local.aiStep();
        assertTrue(local.input.keyPresses.forward());

        start.player.setData(ModAttachments.BOSS_EXIT_FROZEN, true);
        local.aiStep();
        assertEquals(Input.EMPTY, local.input.keyPresses);
    }
}
