/*
 * Defines the wire formats and server-side handlers for the giant hands ability. STATE_CODEC
 * writes a YangHandState field by field, with each enum as a one-byte ordinal, and reads it back
 * in the same order. register installs two client-to-server payloads. Hold passes the held and
 * cancel flags, plus the server's current game time, to YangHandsTransformation.input. Select
 * passes the chosen mode to YangGiantHands.select. Both codecs decode enums through value, which
 * rejects ordinals outside the enum's range.
 */
package dev.carmen.network;

import dev.carmen.combat.YangGiantHands;
import dev.carmen.core.ability.YangHandsTransformation;
import dev.carmen.core.combat.YangHandState;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Payloads and codecs for the Yang giant hands. */
public final class YangHandsNetwork {
    /**
     * Decode must read fields in exactly the order encode writes them, or every later field
     * shifts. Enum ordinals go out through writeByte and come back through readUnsignedByte
     * (0–255), so this format holds only while each enum has at most 256 constants.
     */
    public static final StreamCodec<ByteBuf, YangHandState> STATE_CODEC = new StreamCodec<>() {
        @Override public YangHandState decode(ByteBuf b) {
            return new YangHandState(b.readBoolean(), value(YangHandState.Mode.values(), b.readUnsignedByte()),
                    value(YangHandState.Mode.values(), b.readUnsignedByte()),
                    value(YangHandState.Phase.values(), b.readUnsignedByte()), b.readDouble(),
                    value(YangHandState.Attack.values(), b.readUnsignedByte()), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readInt(), b.readLong());
        }
        @Override public void encode(ByteBuf b, YangHandState s) {
            b.writeBoolean(s.active()); b.writeByte(s.mode().ordinal()); b.writeByte(s.previousMode().ordinal());
            b.writeByte(s.phase().ordinal()); b.writeDouble(s.phaseTick()); b.writeByte(s.attack().ordinal());
            b.writeDouble(s.attackTick()); b.writeDouble(s.attackSpeed()); b.writeDouble(s.chargeTicks());
            b.writeInt(s.targetId()); b.writeLong(s.revision());
        }
    };

    /**
     * Throws IllegalArgumentException for a bad ordinal instead of letting the array access fail;
     * with a three-constant enum, for example, index 3 is rejected.
     */
    private static <T> T value(T[] values, int i) { if (i < 0 || i >= values.length) throw new IllegalArgumentException("Invalid giant hand enum"); return values[i]; }
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both handlers act only when the context player is a ServerPlayer; otherwise the packet
        // is silently ignored.
        event.registrar("1").playToServer(Hold.TYPE, Hold.CODEC, (packet, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) YangHandsTransformation.input(player, packet.held(), packet.cancel(), player.level().getGameTime());
        });
        event.registrar("1").playToServer(Select.TYPE, Select.CODEC, (packet, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) YangGiantHands.select(player, packet.mode());
        });
    }
    /** Hold input. */
    public record Hold(boolean held, boolean cancel) implements CustomPacketPayload {
        public static final Type<Hold> TYPE = new Type<>(Identifier.parse("carmen:yang_hands_hold"));
        /**
         * Two booleans: held first, then cancel, matching the record's component order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Hold> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL,Hold::held,ByteBufCodecs.BOOL,Hold::cancel,Hold::new);
        @Override public Type<Hold> type() {return TYPE;}
    }
    /** Mode selection request. */
    public record Select(YangHandState.Mode mode) implements CustomPacketPayload {
        public static final Type<Select> TYPE = new Type<>(Identifier.parse("carmen:yang_hand_mode"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Select> CODEC = new StreamCodec<>() {
            // Unlike STATE_CODEC's single byte, Select sends the mode ordinal as a VarInt;
            // out-of-range values still fail through value.
            @Override public Select decode(RegistryFriendlyByteBuf b) { return new Select(value(YangHandState.Mode.values(), b.readVarInt())); }
            @Override public void encode(RegistryFriendlyByteBuf b, Select p) { b.writeVarInt(p.mode.ordinal()); }
        };
        /**
         * Rejects a null mode, so encode can always call ordinal() without a null check.
         */
        public Select { Objects.requireNonNull(mode); }
        @Override public Type<Select> type() {return TYPE;}
    }
    private YangHandsNetwork() {}
}
