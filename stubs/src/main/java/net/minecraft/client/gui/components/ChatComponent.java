// Stand-in for Minecraft's ChatComponent: takes the chat lines received; nothing is shown here.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addServerSystemMessage(Component message) {
    }
}
