/*
 * Defines the guandao payloads under channel version "4": a Decision holding an instance id and a
 * stage, and a Strike that wraps a MimicryStrikeNetwork.Strike geometry with the owner's UUID and
 * an action instance. strike runs on the server and turns a combo step and its attack geometry
 * into a Strike. It ties that Strike to the instance from ActionController.snapshot, then sends it
 * to the attacker and to nearby players. Both payloads are client-bound, and their constructors
 * validate the fields on decode as well.
 */
package dev.carmen.network;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.LongShengJiuZiWeaponActions;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LongShengJiuZiNetwork {
    public record Decision(long instance, int stage) implements CustomPacketPayload {
        public Decision {
            // Instance ids must be positive and stage must be 0 to 3, so a decoded packet with
            // stage 4 throws.
            if (instance <= 0L || stage < 0 || stage >= 4) {
                throw new IllegalArgumentException("Invalid guandao decision");
            }
        }

        public static final Type<Decision> TYPE =
                new Type<>(Identifier.parse("carmen:guandao_decision"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Decision> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_LONG, Decision::instance,
                        ByteBufCodecs.VAR_INT, Decision::stage,
                        Decision::new
                );

        @Override
        public Type<Decision> type() { return TYPE; }
    }

    public record Strike(MimicryStrikeNetwork.Strike geometry, UUID owner, long instance)
            implements CustomPacketPayload {
        public Strike {
            // A non-enhanced strike is valid only as stage 0 with a ground contact, which is what
            // strike produces for combo 3. Enhanced strikes skip the stage and contact check.
            if (owner == null || instance <= 0L || geometry == null
                    || (!geometry.enhanced() && (geometry.stage() != 0 || geometry.groundContact() == null))) {
                throw new IllegalArgumentException("Invalid guandao strike geometry");
            }
        }

        public static final Type<Strike> TYPE =
                new Type<>(Identifier.parse("carmen:guandao_strike"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Strike> CODEC =
                StreamCodec.of((buf, value) -> {
                    MimicryStrikeNetwork.Strike.CODEC.encode(buf, value.geometry);
                    buf.writeUUID(value.owner);
                    buf.writeVarLong(value.instance);
                }, buf -> new Strike(
                        MimicryStrikeNetwork.Strike.CODEC.decode(buf),
                        buf.readUUID(),
                        buf.readVarLong()
                ));

        @Override
        public Type<Strike> type() { return TYPE; }
    }

    public static void strike(ServerPlayer player, int combo, boolean enhanced,
                              LongShengJiuZiWeaponActions.AttackGeometry geometry) {
        if (combo < 0 || combo > 3) {
            throw new IllegalArgumentException("Invalid guandao strike stage");
        }
        // Non-enhanced steps are sent only when combo is 3 and the geometry has a ground contact.
        // Every other non-enhanced step returns without sending anything.
        if (!enhanced && (combo != 3 || geometry.groundContact() == null)) return;
        ActionNetwork.State instance = ActionController.snapshot(player);
        if (instance == null) {
            throw new IllegalStateException("Guandao contact requires its authoritative action instance");
        }
        Vec3 origin = geometry.origin();
        // Maps combo 0 and 1 to stage 1, combo 2 to stage 2, and combo 3 to stage 0, so a
        // non-enhanced combo 3 satisfies Strike's stage 0 rule.
        int stage = combo < 2 ? 1 : combo == 2 ? 2 : 0;
        // The main-arm flag is flipped on combo 1: a right-handed player gets true on combo 1 and
        // false otherwise, and a left-handed player gets the reverse. Combo 2 sends a full
        // 360-degree sweep in place of the geometry's swing.
        Strike packet = new Strike(new MimicryStrikeNetwork.Strike(
                player.level().dimension().identifier(),
                origin,
                geometry.forward(),
                player.getYRot(),
                stage,
                enhanced,
                player.getMainArm() == HumanoidArm.LEFT ^ combo == 1,
                geometry.length(),
                geometry.radius(),
                0.0,
                combo == 2 ? 360.0 : geometry.swing().degrees(),
                player.getRandom().nextLong(),
                player.level().getGameTime(),
                geometry.groundContact()
        ), player.getUUID(), instance.instance());
        PacketDistributor.sendToPlayer(player, packet);
        // The attacker is passed as the excluded player, so the line above gives them their own
        // copy. Other players within 64 blocks of the origin get this one.
        PacketDistributor.sendToPlayersNear(
                player.level(), player, origin.x, origin.y, origin.z, 64.0, packet);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("4");
        registrar.playToClient(Decision.TYPE, Decision.CODEC);
        registrar.playToClient(Strike.TYPE, Strike.CODEC);
    }

    private LongShengJiuZiNetwork() {
    }
}
