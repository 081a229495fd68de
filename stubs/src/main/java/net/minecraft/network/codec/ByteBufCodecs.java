// Stand-in for Minecraft's ByteBufCodecs: the primitive stream codecs over netty's ByteBuf.
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /** Seven bits a byte, low first; the high bit marks that more follow. */
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buffer, value) -> {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            buffer.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buffer.writeByte((int) v);
    }, buffer -> {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    });
    StreamCodec<ByteBuf, Integer> VAR_INT = VAR_LONG.map(value -> {
        if ((value & ~0xFFFFFFFFL) != 0) throw new IllegalArgumentException("VarInt too big");
        return (int) (long) value;
    }, value -> value & 0xFFFFFFFFL);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /** A length-prefixed UTF-8 string of at most maxLength characters. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            if (value.length() > maxLength) {
                throw new IllegalArgumentException("String too big (was " + value.length()
                        + " characters, max " + maxLength + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }, buffer -> {
            int length = VAR_INT.decode(buffer);
            if (length < 0 || length > maxLength * 3 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Bad string length " + length);
            }
            String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (value.length() > maxLength) throw new IllegalArgumentException("String too long: " + value.length());
            return value;
        });
    }

    /** A value sent as the JSON text its codec writes. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // The codec's value is sent as JSON text inside a string of at most 32767 characters, so a
        // longer encoding throws on write. Minecraft's own fromCodec writes the value as NBT
        // instead.
        return STRING_UTF8.map(text -> codec.parse(JsonOps.INSTANCE, JsonParser.parseString(text)).getOrThrow(),
                value -> codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString());
    }

    /** A count-prefixed list of at most maxSize elements. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buffer, list) -> {
            if (list.size() > maxSize) throw new IllegalArgumentException("List too big: " + list.size());
            VAR_INT.encode(buffer, list.size());
            for (V value : list) element.encode(buffer, value);
        }, buffer -> {
            int size = VAR_INT.decode(buffer);
            if (size < 0 || size > maxSize) throw new IllegalArgumentException("List size " + size + " outside 0.." + maxSize);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(element.decode(buffer));
            return list;
        });
    }
}
