// Stand-in for Minecraft's ChatComponent: the chat lines received, held for reading back.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addServerSystemMessage(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }
}
