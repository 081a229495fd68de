// Stand-in for Minecraft's LevelLoadingScreen: shown while a level loads; it does not pause.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.translatable("connect.joining"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
