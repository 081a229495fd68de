/*
 * Sends a one-way snapshot of a boss fight's presentation from server to client: a session id, a
 * centre point, the music position, timed waves, an initial floor mask with later mask changes, or
 * a stop marker. The public send and stop methods build a State, whose constructor checks every
 * range and copies both lists, then the private send passes it to the player. The codec writes
 * fields in a fixed order, and the reader checks each count against a cap before building its
 * list. register must run during payload registration so both sides agree on the type and codec.
 */
package dev.carmen.network;

import dev.carmen.core.boss.PianistBattleTimeline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class PianistBattleNetwork {
    /**
     * The wave cap is read once from the timeline's wave list when the class loads, so the decoder
     * and the constructor both follow that list's length.
     */
    private static final int MAX_WAVES = PianistBattleTimeline.waveArrivalSeconds().size();

    public record Wave(double arrivalSeconds, boolean white) {
        public Wave {
            // Double.isFinite rejects NaN and infinities first, because every comparison with NaN
            // is false and NaN would otherwise slip through the range checks.
            if (!Double.isFinite(arrivalSeconds) || arrivalSeconds < 0.0D || arrivalSeconds > 145.0D) {
                throw new IllegalArgumentException("Invalid Pianist wave arrival");
            }
        }
    }

    public record FloorChange(double seconds, int whiteMask) {
        public FloorChange {
            // A mask must lie in 1..14, with at least one bit set and not all four low bits set:
            // 0b0101 = 5 passes, while 0 and 0b1111 = 15 fail, as does anything above 15.
            if (!Double.isFinite(seconds) || seconds < 0.0D || seconds > 145.0D
                || whiteMask <= 0 || whiteMask >= 0b1111) {
                throw new IllegalArgumentException("Invalid Pianist floor change");
            }
        }
    }

    public record State(
        UUID session,
        Vec3 center,
        double musicSeconds,
        List<Wave> waves,
        int initialFloorMask,
        List<FloorChange> floorChanges,
        boolean stopped
    ) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Identifier.parse("carmen:pianist_battle"));
        /**
         * The writer's field order must match the reader below exactly: the UUID, three centre
         * doubles, the music time, the stopped flag, the waves, the initial mask and then the
         * floor changes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buffer, state) -> {
            buffer.writeUUID(state.session);
            buffer.writeDouble(state.center.x);
            buffer.writeDouble(state.center.y);
            buffer.writeDouble(state.center.z);
            buffer.writeDouble(state.musicSeconds);
            buffer.writeBoolean(state.stopped);
            buffer.writeVarInt(state.waves.size());
            for (Wave wave : state.waves) {
                buffer.writeDouble(wave.arrivalSeconds);
                buffer.writeBoolean(wave.white);
            }
            // writeByte keeps only the low 8 bits, so a mask in 1..14 survives intact and is read
            // back with readUnsignedByte.
            buffer.writeByte(state.initialFloorMask);
            buffer.writeVarInt(state.floorChanges.size());
            for (FloorChange change : state.floorChanges) {
                buffer.writeDouble(change.seconds);
                buffer.writeByte(change.whiteMask);
            }
        }, buffer -> {
            UUID session = buffer.readUUID();
            Vec3 center = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            double musicSeconds = buffer.readDouble();
            boolean stopped = buffer.readBoolean();
            int count = buffer.readVarInt();
            // A bad count throws here, before it is used as an ArrayList capacity.
            if (count < 0 || count > MAX_WAVES) {
                throw new IllegalArgumentException("Invalid Pianist wave count");
            }
            List<Wave> waves = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // Each Wave constructor validates again, so an arrival time outside 0..145 seconds
                // aborts decoding.
                waves.add(new Wave(buffer.readDouble(), buffer.readBoolean()));
            }
            int initialMask = buffer.readUnsignedByte();
            int changeCount = buffer.readVarInt();
            // This cap of 12 matches the size limit on floorChanges in the State constructor.
            if (changeCount < 0 || changeCount > 12) {
                throw new IllegalArgumentException("Invalid Pianist floor change count");
            }
            List<FloorChange> changes = new ArrayList<>(changeCount);
            for (int index = 0; index < changeCount; index++) {
                changes.add(new FloorChange(buffer.readDouble(), buffer.readUnsignedByte()));
            }
            return new State(session, center, musicSeconds, waves, initialMask, changes, stopped);
        });

        public State {
            // The music time may range from -20 to 150 seconds, wider than the 0..145 window
            // allowed for waves and floor changes.
            if (session == null || center == null || !Double.isFinite(center.x)
                || !Double.isFinite(center.y) || !Double.isFinite(center.z)
                || !Double.isFinite(musicSeconds) || musicSeconds < -20.0D
                || musicSeconds > 150.0D || waves == null
                || waves.size() > MAX_WAVES || initialFloorMask <= 0 || initialFloorMask >= 0b1111
                || floorChanges == null || floorChanges.size() > 12) {
                throw new IllegalArgumentException("Invalid Pianist presentation snapshot");
            }
            // List.copyOf makes the stored lists unmodifiable and throws NullPointerException on
            // null elements.
            waves = java.util.List.copyOf(waves);
            floorChanges = java.util.List.copyOf(floorChanges);
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    public static void send(
        ServerPlayer player,
        UUID session,
        Vec3 center,
        double musicSeconds,
        List<Wave> waves,
        double floorChangeSeconds,
        int whiteMask
    ) {
        // With one change, a negative floorChangeSeconds means no change at all, and otherwise
        // whiteMask is both the initial mask and the mask at that time: 30.0 and 5 give an initial
        // mask of 5 and one change to 5 at 30 s.
        send(
            player,
            session,
            center,
            musicSeconds,
            whiteMask,
            waves,
            floorChangeSeconds < 0.0D
                ? List.of()
                : List.of(new FloorChange(floorChangeSeconds, whiteMask))
        );
    }

    public static void send(
        ServerPlayer player,
        UUID session,
        Vec3 center,
        double musicSeconds,
        int initialFloorMask,
        List<Wave> waves,
        List<FloorChange> floorChanges
    ) {
        send(
            player,
            new State(session, center, musicSeconds, waves, initialFloorMask, floorChanges, false)
        );
    }

    public static void stop(ServerPlayer player, UUID session) {
        // The stop snapshot still passes through the constructor's checks, so it needs a finite
        // centre and a mask in 1..14; 0b11 is 3.
        send(player, new State(session, Vec3.ZERO, 0.0D, List.of(), 0b11, List.of(), true));
    }

    private static void send(ServerPlayer player, State state) {
        // A FakePlayer is a server-side simulated player with no client behind it, so nothing is
        // sent to it.
        if (!(player instanceof FakePlayer)) {
            PacketDistributor.sendToPlayer(player, state);
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // This registration is client-bound only and attaches no receive handler.
        event.registrar("2").playToClient(State.TYPE, State.CODEC);
    }

    private PianistBattleNetwork() {
    }
}
