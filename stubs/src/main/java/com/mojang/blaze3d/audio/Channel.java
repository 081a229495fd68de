// Stand-in for Minecraft's audio Channel: a playing source that can be paused or stopped; no audio is made.
package com.mojang.blaze3d.audio;

public class Channel {
    public void pause() {
    }

    public void stop() {
    }
}
