// Stand-in for Minecraft's camera entity render state: the camera entity's view bob and flinch flags.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public boolean preventFlinch;
    public float bob;
}
