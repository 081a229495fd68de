// Stand-in for Minecraft's MusicManager: the background music, which never plays here.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
