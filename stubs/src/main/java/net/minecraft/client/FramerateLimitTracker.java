// Stand-in for Minecraft's FramerateLimitTracker: told when input arrives; no frame rate is limited here.
package net.minecraft.client;

public class FramerateLimitTracker {
    public void onInputReceived() {
    }
}
