// Stand-in for Minecraft's Camera: the view position and rotation, placed at the camera entity's eyes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private boolean detached;
    private float fov = 70.0F;
    private float depthFar = 512.0F;
    private FogType fluidInCamera = FogType.NONE;

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /** Places the camera at the entity's interpolated eye position, looking along its view angles. */
    public void alignWithEntity(float partialTicks) {
        if (entity == null) return;
        setRotation(entity.getViewYRot(partialTicks), entity.getViewXRot(partialTicks));
        setPosition(entity.getEyePosition(partialTicks));
        // Only the flag changes here: unlike Minecraft, which pulls a third-person camera back
        // from the eyes, this stub leaves the position at the eye.
        detached = !Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    public void extractRenderState(CameraRenderState state, float partialTicks) {
        state.pos = position;
        state.xRot = xRot;
        state.yRot = yRot;
        state.orientation.set(rotation);
        state.depthFar = depthFar;
        state.hudFov = fov;
        state.fogType = fluidInCamera;
        getViewRotationMatrix(state.viewRotationMatrix);
    }

    protected void setRotation(float yRot, float xRot) {
        setRotation(yRot, xRot, 0.0F);
    }

    /** The view angles in degrees, roll included, as the frame's camera event leaves them. */
    public void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F),
                roll * ((float) Math.PI / 180F));
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public boolean isDetached() {
        return detached;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /**
     * Always NONE in this stub, as nothing sets it; Minecraft works it out from the fluid at the
     * camera's position.
     */
    public FogType getFluidInCamera() {
        return fluidInCamera;
    }

    public Matrix4f getViewRotationMatrix(Matrix4f destination) {
        return destination.rotation(new Quaternionf(rotation).conjugate());
    }

    /** The perspective projection times the view rotation, as used to map camera-relative points to clip space. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f destination) {
        Window window = Minecraft.getInstance().getWindow();
        float aspect = (float) window.getWidth() / Math.max(1, window.getHeight());
        return destination.setPerspective(fov * ((float) Math.PI / 180F), aspect, 0.05F, depthFar)
                .mul(getViewRotationMatrix(new Matrix4f()));
    }
}
