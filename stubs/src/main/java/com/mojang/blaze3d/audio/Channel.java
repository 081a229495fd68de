// Stand-in for Minecraft's audio Channel: a playing source whose pause/stop state is held; no audio is made.
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean paused;
    private boolean stopped;

    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
    }

    public void stop() {
        stopped = true;
    }

    public boolean paused() {
        return paused;
    }

    public boolean stopped() {
        return stopped;
    }
}
