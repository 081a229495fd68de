/*
 * Immutable record of where a player was before a boss challenge: position, facing, a slot, a
 * random token, the challenge kind, and flags for returned, pending refund and pending Fiery disc.
 * Each change produces a new copy through the with-methods, and CODEC saves and loads it.
 */
package dev.carmen.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public record BossReturnAnchor(UUID token, int slot, double x, double y, double z,
        float yaw, float pitch, boolean returned, boolean pendingRefund,
        BossChallengeKind kind, boolean pendingFieryDisc) {
    /**
     * The token is stored as a string. Missing optional keys decode as false or RED_MIST, so data
     * saved without these keys still loads.
     */
    public static final Codec<BossReturnAnchor> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.xmap(UUID::fromString, UUID::toString).fieldOf("token").forGetter(BossReturnAnchor::token),
            Codec.INT.fieldOf("slot").forGetter(BossReturnAnchor::slot),
            Codec.DOUBLE.fieldOf("x").forGetter(BossReturnAnchor::x),
            Codec.DOUBLE.fieldOf("y").forGetter(BossReturnAnchor::y),
            Codec.DOUBLE.fieldOf("z").forGetter(BossReturnAnchor::z),
            Codec.FLOAT.fieldOf("yaw").forGetter(BossReturnAnchor::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(BossReturnAnchor::pitch),
            Codec.BOOL.optionalFieldOf("returned", false).forGetter(BossReturnAnchor::returned),
            Codec.BOOL.optionalFieldOf("pending_refund", false).forGetter(BossReturnAnchor::pendingRefund),
            BossChallengeKind.CODEC.optionalFieldOf("kind", BossChallengeKind.RED_MIST)
                    .forGetter(BossReturnAnchor::kind),
            Codec.BOOL.optionalFieldOf("pending_fiery_disc", false).forGetter(BossReturnAnchor::pendingFieryDisc))
                    .apply(i, BossReturnAnchor::new));

    /**
     * Also runs when the codec decodes, so a null token or kind, a negative slot, or NaN or
     * infinite coordinates or angles in saved data throw IllegalArgumentException.
     */
    public BossReturnAnchor {
        if (token == null || kind == null || slot < 0 || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("Invalid Boss return anchor");
        }
    }
    /**
     * Shorter constructors default pendingFieryDisc to false, and kind to RED_MIST.
     */
    public BossReturnAnchor(UUID token, int slot, double x, double y, double z, float yaw, float pitch,
                            boolean returned, boolean pendingRefund, BossChallengeKind kind) {
        this(token, slot, x, y, z, yaw, pitch, returned, pendingRefund, kind, false);
    }
    public BossReturnAnchor(UUID token, int slot, double x, double y, double z, float yaw, float pitch,
                            boolean returned, boolean pendingRefund) {
        this(token, slot, x, y, z, yaw, pitch, returned, pendingRefund, BossChallengeKind.RED_MIST);
    }

    public static BossReturnAnchor capture(ServerPlayer player, int slot) {
        return capture(player, slot, BossChallengeKind.RED_MIST);
    }

    /**
     * Each capture gets a fresh random token, with returned and pendingRefund both false.
     */
    public static BossReturnAnchor capture(ServerPlayer player, int slot, BossChallengeKind kind) {
        return new BossReturnAnchor(UUID.randomUUID(), slot, player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), false, false, kind);
    }

    /**
     * Each with-method copies every other field unchanged.
     */
    public BossReturnAnchor withReturned() {
        return new BossReturnAnchor(token, slot, x, y, z, yaw, pitch, true, pendingRefund, kind, pendingFieryDisc);
    }

    public BossReturnAnchor withRefund(boolean pending) {
        return new BossReturnAnchor(token, slot, x, y, z, yaw, pitch, returned, pending, kind, pendingFieryDisc);
    }

    /**
     * Only Fiery Invitation anchors can carry the disc flag; any other kind throws
     * IllegalStateException, even when clearing it.
     */
    public BossReturnAnchor withFieryDisc(boolean pending) {
        if (kind != BossChallengeKind.FIERY_INVITATION)
            throw new IllegalStateException("Only Fiery Invitation has a story reward");
        return new BossReturnAnchor(token, slot, x, y, z, yaw, pitch, returned, pendingRefund, kind, pending);
    }
}
