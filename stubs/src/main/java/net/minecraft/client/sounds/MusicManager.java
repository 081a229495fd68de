// Stand-in for Minecraft's MusicManager: whether background music is playing; no audio is made.
package net.minecraft.client.sounds;

public class MusicManager {
    private boolean playing;

    public void stopPlaying() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
