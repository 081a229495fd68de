/*
 * Links a held input on the client to a transformation on the server, and reports each life point
 * the server takes. Hold travels to the server, where the sender and the request go to
 * RedMistTransformation.request. deductLife removes one point of health but never goes below 1.
 * For a real player it first sends a vanilla health packet carrying the health before the cut,
 * then lowers the health, then sends LifeCost with the dimension id, the entity id and the new
 * health.
 */
package dev.carmen.network;

import dev.carmen.core.ability.RedMistTransformation;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class RedMistNetwork {
    public record Hold(boolean held, boolean cancel) implements CustomPacketPayload {
        public static final Type<Hold> TYPE = new Type<>(Identifier.parse("carmen:red_mist_hold"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Hold> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, Hold::held,
            ByteBufCodecs.BOOL, Hold::cancel,
            Hold::new
        );

        @Override
        public Type<Hold> type() {
            return TYPE;
        }
    }

    public record LifeCost(String dimension, int playerId, float health) implements CustomPacketPayload {
        public static final Type<LifeCost> TYPE = new Type<>(Identifier.parse("carmen:red_mist_life_cost"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LifeCost> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), LifeCost::dimension,
            ByteBufCodecs.VAR_INT, LifeCost::playerId,
            ByteBufCodecs.FLOAT, LifeCost::health,
            LifeCost::new
        );

        @Override
        public Type<LifeCost> type() {
            return TYPE;
        }
    }

    public static void deductLife(ServerPlayer player) {
        // At 1.0 or below nothing happens, so this path never takes health to zero; 1.5 becomes
        // max(1.0, 0.5) = 1.0.
        if (player.getHealth() <= 1.0F) return;
        // A FakePlayer has no client behind it, so both packets are skipped for it while its
        // health still drops.
        boolean syncVanillaHealth = !(player instanceof FakePlayer);
        if (syncVanillaHealth) {
            // This packet carries the health from before the deduction, so the client receives the
            // old value and then the lowered one through LifeCost.
            player.connection.send(new ClientboundSetHealthPacket(
                player.getHealth(),
                player.getFoodData().getFoodLevel(),
                player.getFoodData().getSaturationLevel()
            ));
        }
        player.setHealth(Math.max(1.0F, player.getHealth() - 1.0F));
        if (syncVanillaHealth) {
            PacketDistributor.sendToPlayer(
                player,
                new LifeCost(player.level().dimension().identifier().toString(), player.getId(), player.getHealth())
            );
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(
            Hold.TYPE,
            Hold.CODEC,
            (request, context) -> {
                // On a server-bound payload the context player is the sender; the instanceof check
                // keeps the request tied to that server player.
                if (context.player() instanceof ServerPlayer player) {
                    RedMistTransformation.request(player, request);
                }
            }
        );
        // LifeCost is registered client-bound with no handler attached here.
        event.registrar("1").playToClient(LifeCost.TYPE, LifeCost.CODEC);
    }

    private RedMistNetwork() {
    }
}
