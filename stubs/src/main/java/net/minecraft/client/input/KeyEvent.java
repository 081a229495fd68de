// Stand-in for Minecraft's KeyEvent: one keyboard event.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
