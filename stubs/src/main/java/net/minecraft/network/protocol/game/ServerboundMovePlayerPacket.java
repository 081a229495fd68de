// Stand-in for Minecraft's ServerboundMovePlayerPacket: a client's reported position and rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public abstract class ServerboundMovePlayerPacket implements Packet<Object> {
    protected final double x;
    protected final double y;
    protected final double z;
    protected final float yRot;
    protected final float xRot;
    protected final boolean onGround;
    /**
     * This flag is stored but cannot be read, and neither can hasPos or hasRot. Minecraft offers
     * horizontalCollision(), hasPosition() and hasRotation() for them.
     */
    protected final boolean horizontalCollision;
    protected final boolean hasPos;
    protected final boolean hasRot;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
            boolean horizontalCollision, boolean hasPos, boolean hasRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
    }

    public double getX(double fallback) { return hasPos ? x : fallback; }
    public double getY(double fallback) { return hasPos ? y : fallback; }
    public double getZ(double fallback) { return hasPos ? z : fallback; }
    public float getYRot(float fallback) { return hasRot ? yRot : fallback; }
    public float getXRot(float fallback) { return hasRot ? xRot : fallback; }
    public boolean isOnGround() { return onGround; }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(Vec3 pos, float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
            super(pos.x, pos.y, pos.z, yRot, xRot, onGround, horizontalCollision, true, true);
        }
    }

    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
            super(0.0D, 0.0D, 0.0D, yRot, xRot, onGround, horizontalCollision, false, true);
        }
    }
}
