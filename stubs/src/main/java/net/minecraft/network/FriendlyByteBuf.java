// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with the game's extra read and write forms.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }
    public FriendlyByteBuf writeVarInt(int value) { ByteBufCodecs.VAR_INT.encode(this, value); return this; }
    public long readVarLong() { return ByteBufCodecs.VAR_LONG.decode(this); }
    public FriendlyByteBuf writeVarLong(long value) { ByteBufCodecs.VAR_LONG.encode(this, value); return this; }
    public UUID readUUID() { return UUIDUtil.STREAM_CODEC.decode(this); }
    public FriendlyByteBuf writeUUID(UUID value) { UUIDUtil.STREAM_CODEC.encode(this, value); return this; }
    public String readUtf(int maxLength) { return ByteBufCodecs.stringUtf8(maxLength).decode(this); }
    public FriendlyByteBuf writeUtf(String value, int maxLength) { ByteBufCodecs.stringUtf8(maxLength).encode(this, value); return this; }
    public Identifier readIdentifier() { return Identifier.parse(readUtf(32767)); }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString(), 32767); }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }
}
