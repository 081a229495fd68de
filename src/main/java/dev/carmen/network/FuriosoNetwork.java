/*
 * Receives Furioso input from clients. Request carries a target name, a source instance, a stage
 * and two flags. Its handler first tries queue, and only if queue fails for an explicit non-empty
 * target does it select that weapon and reply with a WeaponWheelNetwork.Reply. Special carries
 * only a source instance and goes straight to ActionController.furiosoSpecial. queue is public and
 * takes the tick as a parameter, so callers other than this handler can queue a Request.
 */
package dev.carmen.network;

import dev.carmen.combat.ActionController;
import dev.carmen.core.weapon.RolandWeaponManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class FuriosoNetwork {
	public record Request(
			String target,
			long sourceInstance,
			int sourceStage,
			boolean explicitSelection,
			boolean special
	) implements CustomPacketPayload {
		/**
		 * Builds a Request with special set to false.
		 */
		public Request(String target, long sourceInstance, int sourceStage,
				boolean explicitSelection) {
			this(target, sourceInstance, sourceStage, explicitSelection, false);
		}

		public static final Type<Request> TYPE = new Type<>(
				Identifier.parse("carmen:furioso_input"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
				StreamCodec.composite(
						ByteBufCodecs.stringUtf8(64),
						Request::target,
						ByteBufCodecs.VAR_LONG, Request::sourceInstance,
						ByteBufCodecs.VAR_INT, Request::sourceStage,
						ByteBufCodecs.BOOL, Request::explicitSelection,
						ByteBufCodecs.BOOL, Request::special,
						Request::new);

		public Type<Request> type() { return TYPE; }
	}

	public record Special(long sourceInstance) implements CustomPacketPayload {
		public static final Type<Special> TYPE = new Type<>(
				Identifier.parse("carmen:furioso_special"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Special> CODEC =
				StreamCodec.composite(ByteBufCodecs.VAR_LONG, Special::sourceInstance, Special::new);

		public Type<Special> type() { return TYPE; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("2");
		registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> {
			if (context.player() instanceof ServerPlayer serverPlayer) {
				// Short-circuiting means selection runs only after queue returns false. For
				// example, if queue fails with explicit=true and target "x", the handler selects
				// and replies; if it fails with explicit=false, or with an empty target, nothing
				// is sent. The long game time widens to queue's double tick.
				if (!queue(serverPlayer, request, serverPlayer.level().getGameTime())
						&& request.explicitSelection() && !request.target().isEmpty()) {
					var result = RolandWeaponManager.select(serverPlayer, request.target());
					// The reply sends the RolandWeaponManager availability and unlock masks
					// together with the selection result, with the leading flag set to false.
					PacketDistributor.sendToPlayer(serverPlayer,
							new WeaponWheelNetwork.Reply(
									false,
									RolandWeaponManager.availableMask(),
									RolandWeaponManager.unlockedMask(serverPlayer), result));
				}
			}
		});
		registrar.playToServer(Special.TYPE, Special.CODEC, (request, context) -> {
			if (context.player() instanceof ServerPlayer serverPlayer)
				ActionController.furiosoSpecial(serverPlayer, request.sourceInstance());
		});
	}

	public static boolean queue(ServerPlayer player, Request request, double tick) {
		// When furioso refuses, the method returns false before applying any special.
		if (!ActionController.furioso(
				player, request.target(), request.sourceInstance(), request.sourceStage(),
				request.explicitSelection(), tick)) return false;
		// The special is applied only after furioso accepts, and only when both explicitSelection
		// and special are set. For example, a Request with explicit=true and special=false just
		// queues the action.
		if (request.explicitSelection() && request.special())
			ActionController.furiosoSpecial(player, request.sourceInstance(), tick);
		return true;
	}

	private FuriosoNetwork() {}
}
