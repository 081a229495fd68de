/*
 * Sends a player to an ocean in the overworld, seated in a freshly spawned oak boat. Requests
 * queue per server in arrival order, and each server tick advances only the head of the queue. A
 * trip starts from the player's position scaled into overworld coordinates and draws candidates
 * from an OceanSearch. When a candidate lies in an ocean biome, its chunk is loaded under a
 * ticket, and the trip waits for it before findLanding looks for open water. embark spawns the
 * boat, teleports the player and mounts them, undoing the move if boarding fails. Logout,
 * dimension change, server stop, timeout and exhausted attempts all cancel the trip and release
 * its ticket.
 */
package dev.carmen.item;

import com.mojang.logging.LogUtils;

import dev.carmen.core.travel.OceanSearch;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WellCheersVoyage {
	/**
	 * Radius and step passed to each trip's OceanSearch, measured around an origin in overworld
	 * block coordinates.
	 */
	public static final int SEARCH_RADIUS = 6_400;
	public static final int SEARCH_STEP = 32;

	/**
	 * Upper bound on candidates drawn in one tick; the loop stops sooner once an ocean sample has
	 * a chunk load requested.
	 */
	private static final int SAMPLES_PER_TICK = 512;
	/**
	 * A trip's deadline is the server tick count at request time plus this value, checked on every
	 * advance.
	 */
	private static final int TIMEOUT_TICKS = 600;
	/**
	 * Counts ocean samples whose chunk was loaded; reaching a fourth such sample ends the trip in
	 * failure.
	 */
	private static final int MAX_LANDING_ATTEMPTS = 3;
	private static final DeferredRegister<TicketType> TICKETS = DeferredRegister.create(Registries.TICKET_TYPE, "carmen");

	private static final DeferredHolder<TicketType, TicketType> LANDING_TICKET = TICKETS.register(
		"well_cheers_landing", () -> new TicketType(620, 2));

	/**
	 * Keyed weakly by server; LinkedHashMap keeps request order so firstEntry is always the oldest
	 * trip.
	 */
	private static final Map<MinecraftServer, LinkedHashMap<UUID, Trip>> PENDING = new WeakHashMap<>();

	/**
	 * Call once, with the mod bus for the ticket registry and the game bus for tick and
	 * cancellation listeners.
	 */
	public static void register(IEventBus modBus, IEventBus gameBus) {
		TICKETS.register(modBus);
		gameBus.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
		gameBus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				cancel(player);
			}
		});
		gameBus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				cancel(player);
			}
		});
		// Dropping the whole map on stop removes every ticket still held for that server.
		gameBus.addListener((ServerStoppingEvent event) -> {
			var trips = PENDING.remove(event.getServer());
			if (trips != null) {
				trips.values().forEach(Trip::release);
			}
		});
	}

	public static boolean isPending(ServerPlayer player) {
		var trips = PENDING.get(player.level().getServer());
		return trips != null && trips.containsKey(player.getUUID());
	}

	/**
	 * Ignored if a trip is already queued or the player is dead or spectating; fails immediately
	 * when the overworld can never produce an ocean biome. The true flag shows the message on the
	 * overlay, not in chat.
	 */
	public static void request(ServerPlayer player) {
		if (isPending(player) || !player.isAlive() || player.isSpectator()) {
			return;
		}
		var overworld = player.level().getServer().overworld();
		if (!hasOceans(overworld.getChunkSource().getGenerator().getBiomeSource())) {
			failure(player);
			return;
		}
		PENDING.computeIfAbsent(player.level().getServer(), server -> new LinkedHashMap<>())
			.put(player.getUUID(), new Trip(player));
		player.sendSystemMessage(Component.translatable("message.carmen.well_cheers_searching"), true);
	}

	public static boolean hasOceans(BiomeSource source) {
		return source.possibleBiomes().stream().anyMatch(biome -> biome.is(BiomeTags.IS_OCEAN));
	}

	/**
	 * Sends no failure message itself; callers that need one call failure afterwards. Removing the
	 * emptied map keeps isPending and tick cheap.
	 */
	public static void cancel(ServerPlayer player) {
		var trips = PENDING.get(player.level().getServer());
		if (trips == null) {
			return;
		}
		var trip = trips.remove(player.getUUID());
		if (trip != null) {
			trip.release();
		}
		if (trips.isEmpty()) {
			PENDING.remove(player.level().getServer());
		}
	}

	// Only the oldest pending trip is advanced each tick.
	private static void tick(MinecraftServer server) {
		var trips = PENDING.get(server);
		if (trips == null || trips.isEmpty()) {
			return;
		}
		var trip = trips.firstEntry().getValue();
		// A different or missing player object under this UUID means the tracked player is gone,
		// so the trip is dropped silently.
		if (server.getPlayerList().getPlayer(trip.player.getUUID()) != trip.player) {
			cancel(trip.player);
			return;
		}
		advance(trip.player);
	}

	/**
	 * Acts only when this player owns the head trip. Each call either waits on a chunk load, tries
	 * a landing in the loaded chunk, or samples further candidates.
	 */
	public static void advance(ServerPlayer player) {
		var server = player.level().getServer();
		var trips = PENDING.get(server);
		if (trips == null || trips.isEmpty() || trips.firstEntry().getValue().player != player) {
			return;
		}
		var trip = trips.firstEntry().getValue();
		// Being in a different level than at request time counts as leaving, just like dying.
		if (!player.isAlive() || player.isRemoved() || player.isSpectator() || player.level() != trip.source) {
			cancel(player);
			return;
		}
		if (server.getTickCount() >= trip.deadline) {
			cancel(player);
			failure(player);
			return;
		}
		if (trip.loaded != null) {
			if (trip.loaded.isCancelled() || trip.loaded.isCompletedExceptionally()) {
				cancel(player);
				failure(player);
				return;
			}
			// Both the chunk future and its entities must be ready; otherwise nothing happens
			// until the next tick.
			if (trip.loaded.isDone() && trip.destination.areEntitiesLoaded(trip.chunk.pack())) {
				var landing = findLanding(trip.destination, trip.candidate);
				if (landing != null) {
					// Leaving the queue before embarking means the dimension-change listener fired
					// by the teleport finds nothing to cancel, and the finally block drops the
					// ticket whether embark succeeds, fails or throws.
					trips.remove(player.getUUID());
					if (trips.isEmpty()) {
						PENDING.remove(server);
					}
					try {
						if (!embark(player, trip.destination, landing)) {
							failure(player);
						}
					} finally {
						trip.release();
					}
					return;
				}
				// No landing near this candidate: free the ticket and fall through to keep
				// sampling this same tick.
				trip.release();
			} else {
				return;
			}
		}
		var chunks = trip.destination.getChunkSource();
		for (int i = 0; i < SAMPLES_PER_TICK; i++) {
			var candidate = trip.search.next();
			// A null candidate means the search has no positions left.
			if (candidate == null) {
				cancel(player);
				failure(player);
				return;
			}
			if (!trip.destination.getWorldBorder().isWithinBounds(candidate))
				continue;
			// Biome noise is sampled in quarter-block units, so block x 100 becomes 25.
			var biome = chunks.getGenerator().getBiomeSource().getNoiseBiome(candidate.getX() >> 2, candidate.getY() >> 2,
				candidate.getZ() >> 2, chunks.randomState().sampler());
			if (!biome.is(BiomeTags.IS_OCEAN)) {
				continue;
			}
			// Checked before incrementing, so three chunk loads are tried and the fourth ocean hit
			// fails.
			if (trip.landingAttempts >= MAX_LANDING_ATTEMPTS) {
				cancel(player);
				failure(player);
				return;
			}
			trip.landingAttempts++;
			trip.candidate = candidate;
			trip.chunk = ChunkPos.containing(candidate);
			// The ticket covers the candidate chunk and a ring of one around it; returning ends
			// this tick's sampling.
			trip.loaded = chunks.addTicketAndLoadWithRadius(LANDING_TICKET.get(), trip.chunk, 1);
			return;
		}
	}

	/**
	 * Walks columns within Manhattan distance 8 of the sample on its Y level, nearest first, and
	 * returns the centre of the first column that has loaded neighbour chunks, ocean biome, open
	 * sky, source water beneath and room for a boat; null if none qualifies.
	 */
	public static Vec3 findLanding(ServerLevel level, BlockPos sample) {
		for (var candidate : BlockPos.withinManhattan(sample, 8, 0, 8)) {
			int x = candidate.getX();
			int z = candidate.getZ();
			if (!level.hasChunksAt(x - 1, z - 1, x + 1, z + 1)) {
				continue;
			}
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			var water = new BlockPos(x, y, z);
			if (!level.getBiome(water.below()).is(BiomeTags.IS_OCEAN) || !level.canSeeSky(water)) {
				continue;
			}
			// The 3x3 area below the landing must be open water source blocks.
			boolean source = true;
			// The outer loop also checks source because the inner break leaves only the inner
			// loop.
			for (int dx = -1; dx <= 1 && source; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					var pos = water.offset(dx, -1, dz);
					var fluid = level.getFluidState(pos);
					if (!fluid.is(FluidTags.WATER) || !fluid.isSource() || level.getBlockState(pos).is(Blocks.BUBBLE_COLUMN) || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
						source = false;
						break;
					}
				}
			}
			// For x 10, y 63, z -4 the box spans 9.7 to 11.3, 63 to 65.5 and -4.3 to -2.7, and the
			// landing is 10.5, 63, -3.5.
			var boat = new AABB(x - 0.3D, y, z - 0.3D, x + 1.3D, y + 2.5D, z + 1.3D);
			if (source && level.getWorldBorder().isWithinBounds(boat) && level.noCollision(null, boat)) {
				return new Vec3(x + 0.5D, y, z + 0.5D);
			}
		}
		return null;
	}

	/**
	 * Returns true only when the player ends up riding the new boat; on every false path the boat
	 * is discarded.
	 */
	public static boolean embark(ServerPlayer player, ServerLevel destination, Vec3 landing) {
		var boat = EntityType.OAK_BOAT.create(destination, EntitySpawnReason.SPAWN_ITEM_USE);
		if (boat == null) {
			return false;
		}
		boat.setInitialPos(landing.x, landing.y, landing.z);
		boat.setYRot(player.getYRot());
		// Rechecks using the boat's own bounding box once it stands at the landing point.
		if (!destination.noCollision(boat, boat.getBoundingBox())) {
			LogUtils.getLogger().debug("Well Cheers boat placement blocked at {}: {}", landing, boat.getBoundingBox());
			boat.discard();
			return false;
		}
		if (!destination.addFreshEntity(boat)) {
			LogUtils.getLogger().debug("Well Cheers boat spawn was refused at {}", landing);
			boat.discard();
			return false;
		}
		// Captured before teleporting so the finally block can restore position, rotation and
		// vehicle.
		var source = player.level();
		var sourcePosition = player.position();
		float sourceYaw = player.getYRot();
		float sourcePitch = player.getXRot();
		var sourceVehicle = player.getVehicle();
		boolean teleported = false;
		boolean riding = false;
		try {
			// Yaw is kept and pitch reset to level; the empty set makes the coordinates absolute.
			teleported = player.teleportTo(destination, landing.x, landing.y, landing.z, Set.of(), sourceYaw, 0.0F, true);
			if (!teleported) {
				LogUtils.getLogger().debug("Well Cheers teleport was refused for {}", player.getUUID());
				return false;
			}
			player.setDeltaMovement(Vec3.ZERO);
			player.fallDistance = 0.0D;
			riding = player.startRiding(boat, true, true);
			if (!riding) {
				LogUtils.getLogger().debug("Well Cheers boarding was refused for {}", player.getUUID());
			}
			if (riding) {
				player.connection.send(new ClientboundLevelEventPacket(WORLD_EVENT, player.blockPosition(), 0, false));
			}
			return riding;
		} finally {
			// Undo the move and drop the boat if boarding did not succeed.
			if (!riding) {
				if (teleported) {
					player.teleportTo(source, sourcePosition.x, sourcePosition.y, sourcePosition.z, Set.of(), sourceYaw,
						sourcePitch, true);
					// The old vehicle is remounted only if it still exists in the level the player
					// was returned to.
					if (sourceVehicle != null && sourceVehicle.isAlive() && sourceVehicle.level() == player.level()) {
						player.startRiding(sourceVehicle, true, true);
					}
				}
				boat.discard();
			}
		}
	}

	private static void failure(ServerPlayer player) {
		player.sendSystemMessage(Component.translatable("message.carmen.well_cheers_failed"), true);
	}

	/**
	 * The player, the source level, the overworld destination, the search and the deadline are
	 * fixed when the trip is created; candidate, chunk and loaded describe the current landing
	 * attempt.
	 */
	private static final class Trip {
		final ServerPlayer player;
		final ServerLevel source;
		final ServerLevel destination;
		final OceanSearch search;
		final long deadline;
		BlockPos candidate;
		ChunkPos chunk;
		CompletableFuture<?> loaded;
		int landingAttempts;

		Trip(ServerPlayer player) {
			this.player = player;
			this.source = player.level();
			this.destination = source.getServer().overworld();
			// From a level whose coordinate scale is 8 into the overworld, the scale is 8, so x
			// 100 starts the search at 800; Y is the destination's sea level.
			double scale = DimensionType.getTeleportationScale(source.dimensionType(), destination.dimensionType());
			var origin = BlockPos.containing(player.getX() * scale, destination.getSeaLevel(), player.getZ() * scale);
			this.search = new OceanSearch(origin, SEARCH_RADIUS, SEARCH_STEP);
			this.deadline = source.getServer().getTickCount() + TIMEOUT_TICKS;
		}

		/**
		 * Removes the ticket only when a chunk was requested, and clearing the fields makes a
		 * second call harmless and lets advance resume sampling.
		 */
		void release() {
			if (chunk != null) {
				destination.getChunkSource().removeTicketWithRadius(LANDING_TICKET.get(), chunk, 1);
			}
			candidate = null;
			chunk = null;
			loaded = null;
		}
	}

	private static final int WORLD_EVENT = 1032;

	private WellCheersVoyage() {
	}
}
