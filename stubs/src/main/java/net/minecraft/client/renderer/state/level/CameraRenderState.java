// Stand-in for Minecraft's CameraRenderState: the camera position, orientation and matrices extracted for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public float xRot;
    public float yRot;
    public float depthFar = 512.0F;
    public float hudFov = 70.0F;
    public FogType fogType = FogType.NONE;
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
}
