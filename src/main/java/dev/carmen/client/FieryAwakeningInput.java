/*
 * Blocks and tracks player input while the awakening scene owns it, through a
 * FieryAwakeningInputGate keyed by InputConstants.Key. begin records which bound keys and the left
 * mouse button are physically down, hands them to the gate and releases every mapping.
 * Highest-priority listeners then cancel blocked mouse buttons, interaction triggers and
 * scrolling, while locked, set and click put the same gate check to other callers. A left click
 * the gate accepts, with the cursor grabbed, skips dialogue. end releases mappings again and ends
 * the gate.
 */
package dev.carmen.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import dev.carmen.core.boss.FieryAwakeningInputGate;

import java.util.HashSet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class FieryAwakeningInput {
	private static final FieryAwakeningInputGate<InputConstants.Key> GATE = new FieryAwakeningInputGate<>();

	static void register() {
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (InputEvent.MouseButton.Pre event) -> {
			Minecraft mc = Minecraft.getInstance();
			InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(event.getButton());
			// Blocked is read before the press or release is recorded, so the event is judged on
			// the state it arrived in.
			boolean blocked = GATE.blocked(key);
			// GLFW action 0 is release and 1 is press; any other action only reaches the cancel
			// check.
			if (event.getAction() == 0) {
				GATE.release(key);
			} else if (event.getAction() == 1 && GATE.press(key) && event.getButton() == 0 && mc.screen == null && mc.mouseHandler.isMouseGrabbed()) {
				FieryInvitationSceneClient.skipDialogue();
			}

			// With a screen open the click always goes through, so menus stay usable.
			if (blocked && mc.screen == null) {
				event.setCanceled(true);
			}
		});
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (InputEvent.InteractionKeyMappingTriggered event) -> {
			Options options = Minecraft.getInstance().options;
			// Picks the mapping that matches the trigger kind; a cancelled trigger also suppresses
			// the hand swing.
			if (locked(event.isAttack() ? options.keyAttack : event.isPickBlock() ? options.keyPickItem : options.keyUse)) {
				event.setCanceled(true);
				event.setSwingHand(false);
			}
		});
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (InputEvent.MouseScrollingEvent event) -> {
			if (FieryInvitationSceneClient.ownsStoryInput() && Minecraft.getInstance().screen == null) {
				event.setCanceled(true);
			}
		});
	}

	static void begin() {
		Minecraft mc = Minecraft.getInstance();
		HashSet<InputConstants.Key> held = new HashSet();

		for (KeyMapping mapping : mc.options.keyMappings) {
			InputConstants.Key key = InputConstants.getKey(mapping.saveString());
			if (physical(key)) {
				held.add(key);
			}
		}

		InputConstants.Key left = InputConstants.Type.MOUSE.getOrCreate(0);
		if (physical(left)) {
			held.add(left);
		}

		GATE.begin(held);
		// Releasing mappings and discarding mouse motion keeps keys and movement held at the
		// moment of capture from acting during the scene.
		KeyMapping.releaseAll();
		WeaponWheelClient.cancelGesture();
		HeldAttackPreparationPreview.clear();
		((WeaponWheelMouse)mc.mouseHandler).carmen$discardMotion();
	}

	static void end() {
		KeyMapping.releaseAll();
		GATE.end();
		((WeaponWheelMouse)Minecraft.getInstance().mouseHandler).carmen$discardMotion();
	}

	static void clear() {
		GATE.clear();
	}

	public static boolean locked(KeyMapping mapping) {
		return GATE.blocked(InputConstants.getKey(mapping.saveString()));
	}

	public static boolean set(InputConstants.Key key, boolean down) {
		boolean blocked = GATE.blocked(key);
		if (down) {
			GATE.press(key);
		} else {
			GATE.release(key);
		}

		// Only a press that was already blocked is reported for suppression; releases are never
		// suppressed, so held mappings can still clear.
		return down && blocked;
	}

	public static boolean click(InputConstants.Key key) {
		return GATE.blocked(key);
	}

	private static boolean physical(InputConstants.Key key) {
		Window window = Minecraft.getInstance().getWindow();
		if (key.getType() == InputConstants.Type.MOUSE) {
			// GLFW reports 1 for a pressed button.
			return GLFW.glfwGetMouseButton(window.handle(), key.getValue()) == 1;
		} else if (key.getType() == InputConstants.Type.KEYSYM) {
			// Negative values name no physical key and count as not held.
			return key.getValue() >= 0 && InputConstants.isKeyDown(window, key.getValue());
		} else {
			// Scancode keys: find the key code that maps to this scancode and query it.
			for (int code = 32; code <= 348; code++) {
				if (GLFW.glfwGetKeyScancode(code) == key.getValue()) {
					return GLFW.glfwGetKey(window.handle(), code) == 1;
				}
			}

			// No key code in the range maps to this scancode, so the key is treated as up.
			return false;
		}
	}

	private FieryAwakeningInput() {
	}
}
