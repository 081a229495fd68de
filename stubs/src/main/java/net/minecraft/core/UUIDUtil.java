// Stand-in for Minecraft's UUIDUtil: UUID codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.network.codec.StreamCodec;

/**
 * CODEC checks no length here: fewer than four ints throws and extra ints are ignored, where
 * Minecraft's codec returns an error result.
 */
public final class UUIDUtil {
    /** Four ints, most significant first, as saved data writes UUIDs. */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().xmap(
            ints -> new UUID((long) ints.get(0) << 32 | ints.get(1) & 0xFFFFFFFFL,
                    (long) ints.get(2) << 32 | ints.get(3) & 0xFFFFFFFFL),
            uuid -> java.util.List.of((int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                    (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()));
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buffer, uuid) -> buffer.writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits()),
            buffer -> new UUID(buffer.readLong(), buffer.readLong()));

    private UUIDUtil() {
    }
}
