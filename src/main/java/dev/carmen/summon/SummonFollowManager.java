/*
 * Once per server tick, tick runs advanceOwner for every online player and then sweeps the open
 * chunk loads, releasing units whose owner has become unavailable or whose load passed its
 * deadline. A per-server State holds those loads, keyed by dimension and chunk, plus the earliest
 * tick at which each unit may be tried again. A Flight keeps its chunk ticketed while any unit
 * waits on it, and releaseUnit is the only path that takes a unit out of a flight and drops the
 * ticket once nobody waits. Player events call requestTravel, which marks the owner's request and
 * clears retry delays, and clear releases all tickets when the server stops.
 */
package dev.carmen.summon;

import dev.carmen.core.summon.RabbitSquadRoster;
import dev.carmen.entity.RabbitSquadEntity;
import dev.carmen.registry.ModSummonEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Moves each player's summoned rabbits to their owner.  Unloaded rabbits are
 * reached by ticketing their source chunk, with only a bounded number of
 * chunk loads in flight at once, and a rabbit is only moved after its chunk
 * reports that its entities are loaded.
 */
public final class SummonFollowManager {
    /**
     * Both values are game-time ticks: a flight's units give up 100 ticks after the flight was
     * created, and a unit that failed waits 20 ticks before advanceOwner tries it again.
     */
    private static final long LOAD_TIMEOUT = 100L;
    private static final long RETRY_DELAY = 20L;
    /**
     * Caps how many distinct chunks are ticketed at once; a unit whose chunk already has a flight
     * may still join it when the cap is reached.
     */
    private static final int MAX_CONCURRENT_LOADS = 8;

    /**
     * Key for loads; as a record it compares by dimension and chunk, so rabbits stored in the same
     * chunk share one Flight and one ticket.
     */
    private record SourceChunk(ResourceKey<Level> dimension, ChunkPos chunk) {
    }

    /**
     * One ticketed chunk load shared by every unit in waiting; the ticket stays until release is
     * called.
     */
    private static final class Flight {
        final ServerLevel level;
        final SourceChunk source;
        final CompletableFuture<?> loaded;
        final long deadline;
        final Set<UUID> waiting = new HashSet<>();

        /**
         * Constructing a Flight adds its radius-0 ticket at once, so each one created must later
         * reach release, through releaseUnit or clear.
         */
        Flight(ServerLevel level, SourceChunk source, long tick) {
            this.level = level;
            this.source = source;
            this.deadline = tick + LOAD_TIMEOUT;
            this.loaded = level.getChunkSource().addTicketAndLoadWithRadius(ModSummonEntities.FOLLOW_TICKET.get(), source.chunk, 0);
        }

        void release() {
            level.getChunkSource().removeTicketWithRadius(ModSummonEntities.FOLLOW_TICKET.get(), source.chunk, 0);
        }
    }

    private static final class State {
        final Map<SourceChunk, Flight> loads = new HashMap<>();
        /**
         * Unit id to the tick before which advanceOwner skips that unit.
         */
        final Map<UUID, Long> retryAt = new HashMap<>();
    }

    /**
     * Weak keys let a discarded server's state be collected; clear also removes the entry on
     * shutdown and releases its tickets.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private static State state(MinecraftServer server) {
        return STATES.computeIfAbsent(server, ignored -> new State());
    }

    public static void register(IEventBus bus) {
        bus.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event)
                -> { if (event.getEntity() instanceof ServerPlayer player) requestTravel(player); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event)
                -> { if (event.getEntity() instanceof ServerPlayer player) requestTravel(player); });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event)
                -> { if (event.getEntity() instanceof ServerPlayer player) requestTravel(player); });
        bus.addListener((ServerStoppedEvent event) -> clear(event.getServer()));
    }

    public static void requestTravel(ServerPlayer owner) {
        MinecraftServer server = owner.level().getServer();
        // Off the server thread the call is re-posted with server.execute and handled later on
        // that thread.
        if (!server.isSameThread()) {
            server.execute(() -> requestTravel(owner));
            return;
        }
        RabbitSquadRoster.get(server).request(owner.getUUID());
        State state = state(server);
        // A fresh player/portal event earns a fresh attempt.  The periodic owner
        // advance still throttles transient failures with RETRY_DELAY.
        for (RabbitSquadRoster.Entry entry : RabbitSquadRoster.get(server).ownedBy(owner.getUUID())) {
            state.retryAt.remove(entry.unit());
        }
    }

    public static void tick(MinecraftServer server) {
        // Overworld game time is the single clock for deadlines and retry ticks in every
        // dimension.
        long tick = server.overworld().getGameTime();
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            advanceOwner(owner, tick);
        }

        State state = STATES.get(server);
        if (state == null) return;
        RabbitSquadRoster roster = RabbitSquadRoster.get(server);
        // Copies are iterated because releaseUnit removes units from waiting and whole flights
        // from loads.
        for (Flight flight : new ArrayList<>(state.loads.values())) {
            for (UUID unit : new ArrayList<>(flight.waiting)) {
                RabbitSquadRoster.Entry entry = roster.get(unit);
                ServerPlayer owner = entry == null ? null : server.getPlayerList().getPlayer(entry.owner());
                // A unit keeps waiting only while its owner is online, available and before the
                // deadline; a flight made at tick 1000 has deadline 1100, so at tick 1100 the unit
                // is released and, if still in the roster, retried from 1120.
                if (available(owner) && tick < flight.deadline) continue;
                releaseUnit(state, unit);
                if (entry != null) state.retryAt.put(unit, tick + RETRY_DELAY);
            }
        }
        // Drops retry entries for units the roster no longer knows.
        state.retryAt.keySet().removeIf(unit -> roster.get(unit) == null);
    }

    public static void advanceOwner(ServerPlayer owner, long tick) {
        MinecraftServer server = owner.level().getServer();
        RabbitSquadRoster roster = RabbitSquadRoster.get(server);
        State state = state(server);
        for (RabbitSquadRoster.Entry entry : roster.ownedBy(owner.getUUID())) {
            // An unavailable owner releases each unit it owns without setting a retry.
            if (!available(owner)) {
                releaseUnit(state, entry.unit());
                continue;
            }
            // With no entry the default Long.MIN_VALUE lets any tick pass.
            if (tick < state.retryAt.getOrDefault(entry.unit(), Long.MIN_VALUE)) continue;

            ServerLevel source = server.getLevel(entry.dimension());
            if (source == null) {
                releaseUnit(state, entry.unit());
                state.retryAt.put(entry.unit(), tick + RETRY_DELAY);
                continue;
            }
            Entity found = source.getEntity(entry.unit());
            // Far means another dimension or more than 12 blocks away, measured from the live
            // entity when loaded and the stored position otherwise; 13 blocks gives 169, above
            // 144, so far.
            boolean far = !entry.dimension().equals(owner.level().dimension())
                    || (found != null ? found.distanceToSqr(owner)
                    : entry.position().distToCenterSqr(owner.position())) > 12.0 * 12.0;
            // A unit neither requested nor far needs no travel, and any wait it holds is released.
            if (!entry.requested() && !far) {
                releaseUnit(state, entry.unit());
                continue;
            }

            Entity entity = found;
            if (entity == null) {
                SourceChunk key = new SourceChunk(entry.dimension(), ChunkPos.containing(entry.position()));
                // At the cap a new chunk is skipped with no retry delay, so the unit is tried
                // again on the next tick.
                if (!state.loads.containsKey(key) && state.loads.size() >= MAX_CONCURRENT_LOADS) {
                    continue; // try again on the owner's next advance
                }
                // The first unit for a chunk creates the flight and its ticket; later units join
                // the same one.
                Flight flight = state.loads.computeIfAbsent(key, ignored -> new Flight(source, key, tick));
                flight.waiting.add(entry.unit());
                // Past the deadline, or after the load future failed or was cancelled, the unit
                // gives up and waits out RETRY_DELAY.
                if (tick >= flight.deadline || flight.loaded.isCompletedExceptionally()
                        || flight.loaded.isCancelled()) {
                    releaseUnit(state, entry.unit());
                    state.retryAt.put(entry.unit(), tick + RETRY_DELAY);
                    continue;
                }
                // Both the load future and the chunk's entities must be ready; until then the unit
                // stays in waiting and the ticket is held.
                if (!flight.loaded.isDone()
                        || !source.areEntitiesLoaded(key.chunk.pack())) continue;
                entity = source.getEntity(entry.unit());
                if (entity == null) {
                    // Loaded entities without this unit mean it is gone from that dimension, so
                    // its roster entry is forgotten.
                    roster.forget(entry.unit(), entry.dimension());
                    releaseUnit(state, entry.unit());
                    continue;
                }
            }

            // A different entity type, a dead rabbit or one with another owner also drops the
            // roster entry.
            if (!(entity instanceof RabbitSquadEntity rabbit) || !rabbit.isAlive()
                    || !owner.getUUID().equals(rabbit.getOwnerUUID())) {
                roster.forget(entry.unit(), entry.dimension());
                releaseUnit(state, entry.unit());
                continue;
            }
            // A non-null result is recorded with remember and arrived and clears the retry delay;
            // null schedules another attempt after RETRY_DELAY.
            RabbitSquadEntity arrived = rabbit.travelToOwner(owner);
            if (arrived != null) {
                roster.remember(arrived);
                roster.arrived(entry.unit());
                state.retryAt.remove(entry.unit());
            } else {
                state.retryAt.put(entry.unit(), tick + RETRY_DELAY);
            }
            // The source ticket is released once the travel attempt is done.
            releaseUnit(state, entry.unit());
        }
    }

    private static boolean available(ServerPlayer owner) {
        return owner != null && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator();
    }

    /**
     * Removes the unit from every flight's waiting set; a flight left empty releases its ticket
     * and leaves loads, so a ticket lives only while some unit waits.
     */
    private static void releaseUnit(State state, UUID unit) {
        for (Flight flight : new ArrayList<>(state.loads.values())) {
            if (flight.waiting.remove(unit) && flight.waiting.isEmpty()) {
                flight.release();
                state.loads.remove(flight.source);
            }
        }
    }

    public static void clear(MinecraftServer server) {
        State removed = STATES.remove(server);
        // Releases every ticket still held before the state is discarded.
        if (removed != null) removed.loads.values().forEach(Flight::release);
    }

    private SummonFollowManager() {
    }
}
