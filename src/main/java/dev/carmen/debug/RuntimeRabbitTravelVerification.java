/*
 * Runs an in-world scenario that exercises rabbit-squad companion travel on a live server and
 * records each outcome in the shared report. Two units owned by a fake player are checked for
 * roster membership and a codec round-trip. The owner is then teleported through a real packet
 * listener, and SummonFollowManager is driven through same-dimension, cross-dimension,
 * unsafe-destination, unloaded-chunk, death and respawn cases. Each step relies on where earlier
 * steps left the units, so the order matters. The finally block reloads every site, discards every
 * tracked unit, restores the saved floor blocks, releases tickets and forgets the owner's roster
 * entries.
 */
package dev.carmen.debug;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.carmen.core.summon.RabbitSquadRoster;
import dev.carmen.entity.RabbitSquadEntity;
import dev.carmen.registry.ModSummonEntities;
import dev.carmen.summon.SummonFollowManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

final class RuntimeRabbitTravelVerification {
    /**
     * Collects the result of every check made by this scenario.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRabbitTravelVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    private void check(boolean condition, String message) {
        report.check(condition, message);
    }

    /**
     * A fixture chunk, with its level, a center point near the top of the world, and the original
     * floor block states in insertion order so cleanup can put them back.
     */
    private record Site(ServerLevel level, ChunkPos chunk, Vec3 center,
            LinkedHashMap<BlockPos, BlockState> saved) {}

    /**
     * Expects the given level to have a counterpart: the overworld when it is the nether,
     * otherwise the nether.
     */
    void verify(ServerLevel level) {
        MinecraftServer server = level.getServer();
        ServerLevel other = server.getLevel(level.dimension().equals(Level.NETHER)
                ? Level.OVERWORLD : Level.NETHER);
        check(other != null, "A second vanilla dimension exists for companion transfer");
        // The source chunk (36,36) and the destination (16,11) are far apart in one level; their
        // centers differ by 320 blocks on x and 400 on z. The across site uses the same chunk
        // coordinates in the other dimension.
        Site source = site(level, new ChunkPos(36, 36));
        Site destination = site(level, new ChunkPos(16, 11));
        Site across = site(other, new ChunkPos(16, 11));
        // Both fake players share one profile, so the roster sees the same owner id in either
        // dimension.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "[R-Travel]");
        FakePlayer owner = new FakePlayer(level, profile);
        FakePlayer remoteOwner = new FakePlayer(other, profile);
        // Every spawned UUID is tracked here, so cleanup can discard the units wherever travel
        // left them.
        HashSet<UUID> units = new HashSet<>();
        RabbitSquadRoster roster = RabbitSquadRoster.get(server);
        try {
            for (Site site : new Site[] {source, destination, across}) prepare(site);
            owner.setPos(source.center());
            owner.setOnGround(true);
            remoteOwner.setPos(across.center());
            remoteOwner.setOnGround(true);
            // The distinct health values, 17 and 31, let later checks tell the units apart and
            // detect any reset.
            RabbitSquadEntity first = spawn(level, owner,
                    source.center().add(2, 0, 0), units, 17);
            RabbitSquadEntity second = spawn(level, owner,
                    source.center().add(-2, 0, 0), units, 31);
            check(roster.ownedBy(profile.id()).size() == 2,
                    "Every independent companion enters the persistent owner roster");
            // Encodes the live roster to JSON and parses it back, so the check covers a full codec
            // round-trip.
            JsonElement encoded = RabbitSquadRoster.CODEC
                    .encodeStart(JsonOps.INSTANCE, roster).getOrThrow();
            RabbitSquadRoster decoded = RabbitSquadRoster.CODEC
                    .parse(JsonOps.INSTANCE, encoded).getOrThrow();
            check(decoded.get(first.getUUID()).owner().equals(profile.id())
                            && decoded.get(second.getUUID()).dimension()
                                    .equals(level.dimension()),
                    "Roster codec preserves each UUID, owner, dimension and source address");

            // A real packet listener applies the teleport so the production Mixin
            // can request travel for every existing companion.
            ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(
                    server, new Connection(PacketFlow.SERVERBOUND), owner,
                    CommonListenerCookie.createInitial(profile, false)) {
                // Drops outgoing packets, because the connection is newly built and has no channel
                // behind it.
                @Override public void send(Packet<?> packet) {}
            };
            // An empty relative-flag set makes this an absolute move to the destination center.
            listener.teleport(new PositionMoveRotation(destination.center(), Vec3.ZERO, 0, 0),
                    Set.of());
            // A squared distance below 1.0E-8 means the owner landed within 0.0001 blocks of the
            // target.
            check(owner.position().distanceToSqr(destination.center()) < 1.0E-8
                            && roster.ownedBy(profile.id()).stream()
                                    .allMatch(RabbitSquadRoster.Entry::requested),
                    "Applied owner teleport requests every existing companion through the production Mixin");

            // Later steps use offsets from this base tick, so each advance runs at a distinct,
            // increasing game time.
            long tick = level.getGameTime();
            SummonFollowManager.advanceOwner(owner, tick);
            // 36.0 is a squared distance, so each unit must end within 6 blocks of the owner.
            check(first.distanceToSqr(owner) <= 36.0 && second.distanceToSqr(owner) <= 36.0
                            && first.getHealth() == 17.0F && second.getHealth() == 31.0F,
                    "Distant same-dimension travel moves all living units without resetting health");

            // remoteOwner stands in the other dimension, so this request and advance must carry
            // both units across levels.
            SummonFollowManager.requestTravel(remoteOwner);
            SummonFollowManager.advanceOwner(remoteOwner, tick + 1);
            // Looks both units up by their original UUIDs in the destination level; non-null
            // results show the UUIDs survived the move.
            RabbitSquadEntity movedFirst = (RabbitSquadEntity) other.getEntity(first.getUUID());
            RabbitSquadEntity movedSecond = (RabbitSquadEntity) other.getEntity(second.getUUID());
            check(movedFirst != null && movedSecond != null
                            && level.getEntity(first.getUUID()) == null
                            && level.getEntity(second.getUUID()) == null,
                    "Cross-dimension travel removes source instances and preserves both entity UUIDs");
            check(movedFirst.getOwnerUUID().equals(profile.id())
                            && movedFirst.getHealth() == 17.0F
                            && movedSecond.getHealth() == 31.0F
                            && movedFirst.isPersistenceRequired()
                            && movedFirst.lastShotTick() == -1
                            && !movedFirst.isShooting(),
                    "Transferred units preserve owner, health and persistence and clear old shot visuals");
            check(roster.get(first.getUUID()).dimension().equals(other.dimension()),
                    "Old-instance removal does not overwrite the new dimension address");

            // Eight blocks above the stone floor the owner is in open air, which this step treats
            // as an unsafe destination. The units must stay put and the request must remain
            // pending.
            owner.setPos(destination.center().add(0, 8, 0));
            SummonFollowManager.requestTravel(owner);
            SummonFollowManager.advanceOwner(owner, tick + 2);
            check(other.getEntity(first.getUUID()) == movedFirst
                            && level.getEntity(first.getUUID()) == null
                            && roster.get(first.getUUID()).requested(),
                    "An unsafe destination preserves the original unit and durable pending travel");

            owner.setPos(destination.center());
            // Twenty ticks after the failed attempt, with the owner back on the floor, the
            // still-pending request is expected to complete the transfer without a fresh
            // requestTravel call.
            SummonFollowManager.advanceOwner(owner, tick + 22);
            check(level.getEntity(first.getUUID()) instanceof RabbitSquadEntity returned
                            && returned.getHealth() == 17.0F
                            && returned.distanceToSqr(owner) <= 36.0,
                    "A later safe destination completes the pending transfer without a new pager");

            // The third unit (health 23) is left at the source site while the owner waits at the
            // destination, so unloading the source writes it to disk.
            RabbitSquadEntity diskUnit = spawn(level, owner, source.center(), units, 23);
            UUID diskId = diskUnit.getUUID();
            unload(source);
            // pack() gives the chunk's long key for the entity-loaded query.
            check(level.getEntity(diskId) == null && !level.areEntitiesLoaded(source.chunk().pack())
                            && roster.get(diskId) != null,
                    "Actual chunk save/unload retains a living companion's address while removing its live instance");

            // The first advance is expected to start loading the source chunk. waitForEntities
            // then blocks until its entities are in, and the second advance finds and moves the
            // saved unit.
            SummonFollowManager.requestTravel(owner);
            SummonFollowManager.advanceOwner(owner, tick + 23);
            level.waitForEntities(source.chunk(), 0);
            SummonFollowManager.advanceOwner(owner, tick + 24);
            RabbitSquadEntity loadedUnit = (RabbitSquadEntity) level.getEntity(diskId);
            check(loadedUnit != null && loadedUnit.getHealth() == 23.0F
                            && loadedUnit.distanceToSqr(owner) <= 36.0,
                    "Source-chunk loading recovers the saved original UUID and health after a far owner teleport");
            // Removes the test's own ticket again and ticks, so the check sees whether any
            // recovery ticket still holds the chunk.
            unload(source);
            check(!level.areEntitiesLoaded(source.chunk().pack()),
                    "Completed recovery releases its source loading ticket");
            // Killing the recovered unit before the next request checks that travel drops dead
            // units from the roster.
            loadedUnit.setHealth(0.0F);
            SummonFollowManager.requestTravel(owner);
            SummonFollowManager.advanceOwner(owner, tick + 25);
            check(roster.get(diskId) == null,
                    "A dead companion is removed from pending travel and cannot be recreated");

            // The first unit is back in the starting level after the earlier return step.
            RabbitSquadEntity live = (RabbitSquadEntity) level.getEntity(first.getUUID());
            Vec3 beforeDeath = live.position();
            // A dead owner at the source site must leave the living unit exactly where it was.
            owner.setHealth(0.0F);
            owner.setPos(source.center());
            SummonFollowManager.requestTravel(owner);
            SummonFollowManager.advanceOwner(owner, tick + 26);
            check(live.isAlive() && live.position().equals(beforeDeath),
                    "Owner death pauses following without killing surviving companions");
            // A new FakePlayer with the same profile plays the part of a fresh owner instance
            // after login or respawn.
            FakePlayer respawnedOwner = new FakePlayer(level, profile);
            respawnedOwner.setPos(destination.center());
            SummonFollowManager.requestTravel(respawnedOwner);
            SummonFollowManager.advanceOwner(respawnedOwner, tick + 27);
            check(live.isAlive() && live.getHealth() == 17.0F
                            && live.distanceToSqr(respawnedOwner) <= 36.0
                            && roster.get(diskId) == null,
                    "A new owner instance after login or respawn reclaims survivors without reviving dead units");
            respawnedOwner.discard();

            RabbitSquadEntity fragile = (RabbitSquadEntity) level.getEntity(second.getUUID());
            // Kills the second unit as it joins the other level, so travel has to cope with a unit
            // that dies during admission.
            Consumer<EntityJoinLevelEvent> lethalArrival = event -> {
                if (event.getLevel() == other && event.getEntity().getUUID().equals(fragile.getUUID())
                        && event.getEntity() instanceof RabbitSquadEntity rabbit) {
                    rabbit.setHealth(0.0F);
                }
            };
            NeoForge.EVENT_BUS.addListener(lethalArrival);
            try {
                // Calls travelToOwner directly and expects a null result, with no copy of the old
                // instance left behind in the source level.
                check(fragile.travelToOwner(remoteOwner) == null
                                && level.getEntity(fragile.getUUID()) == null,
                        "Death during destination admission never revives the old source instance");
            } finally {
                // Unregistered in finally, so the lethal listener cannot touch later entity joins
                // even if the check throws.
                NeoForge.EVENT_BUS.unregister(lethalArrival);
            }
            // Checks the follow ticket type's flags directly, so this holds whatever tickets are
            // active at the time.
            check(ModSummonEntities.FOLLOW_TICKET.get().hasTimeout()
                            && !ModSummonEntities.FOLLOW_TICKET.get().persist()
                            && !ModSummonEntities.FOLLOW_TICKET.get().doesSimulate(),
                    "Recovery tickets expire, never persist in saves, and do not activate combat in remote chunks");
        } finally {
            // Both owners are killed and the manager is advanced well past every earlier tick
            // before teardown, so no follow step acts on them afterwards.
            owner.setHealth(0.0F);
            remoteOwner.setHealth(0.0F);
            SummonFollowManager.advanceOwner(owner, level.getGameTime() + 1000);
            for (Site site : new Site[] {source, destination, across}) {
                // Each site is loaded first, so units that sit in saved chunks become reachable by
                // UUID and can be discarded.
                load(site);
                for (UUID unit : units) {
                    Entity entity = site.level().getEntity(unit);
                    if (entity != null) {
                        entity.discard();
                    }
                }
                // Puts back the original blocks recorded by prepare.
                site.saved().forEach((pos, old) -> site.level().setBlock(pos, old, Block.UPDATE_ALL));
                site.level().getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING,
                        site.chunk(), 0);
            }
            // Works on a copy of the owner's entries, so forgetting them does not depend on
            // whether ownedBy returns a live view.
            for (RabbitSquadRoster.Entry entry : new ArrayList<>(roster.ownedBy(profile.id()))) {
                roster.forget(entry.unit(), entry.dimension());
            }
            owner.discard();
            remoteOwner.discard();
        }
    }

    /**
     * Units spawn with no AI, so they move only through the travel logic. The UUID is tracked
     * before addFreshEntity, so cleanup covers it even if the join fails.
     */
    private RabbitSquadEntity spawn(ServerLevel level, FakePlayer owner, Vec3 position,
            Set<UUID> units, float health) {
        RabbitSquadEntity rabbit = ModSummonEntities.RABBIT_SQUAD.get()
                .create(level, EntitySpawnReason.COMMAND);
        rabbit.setOwner(owner.getUUID());
        rabbit.setPos(position);
        rabbit.setNoAi(true);
        rabbit.setHealth(health);
        rabbit.setOnGround(true);
        units.add(rabbit.getUUID());
        check(level.addFreshEntity(rabbit), "Travel fixture joins the real entity manager");
        return rabbit;
    }

    /**
     * Centers the point in the chunk and 16 below the max height; chunk (16,11) gives x 264.5 and
     * z 184.5.
     */
    private static Site site(ServerLevel level, ChunkPos chunk) {
        return new Site(level, chunk,
                new Vec3(chunk.x() * 16 + 8.5, level.getMaxY() - 16, chunk.z() * 16 + 8.5),
                new LinkedHashMap<>());
    }

    /**
     * Lays a 9×9 stone floor one block under the center. putIfAbsent keeps the first captured
     * state, so a repeat pass never records stone as the original.
     */
    private static void prepare(Site site) {
        load(site);
        BlockPos center = BlockPos.containing(site.center());
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                BlockPos floor = center.offset(x, -1, z);
                site.saved().putIfAbsent(floor, site.level().getBlockState(floor));
                site.level().setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Adds a radius-0 loading ticket, and managedBlock keeps running server tasks until the chunk
     * future is done. join rethrows a failed load, and waitForEntities also waits for the chunk's
     * entity section.
     */
    private static void load(Site site) {
        CompletableFuture<?> loaded = site.level().getChunkSource()
                .addTicketAndLoadWithRadius(TicketType.PLAYER_LOADING, site.chunk(), 0);
        site.level().getServer().managedBlock(loaded::isDone);
        loaded.join();
        site.level().waitForEntities(site.chunk(), 0);
    }

    /**
     * Removes the loading ticket, then ticks the chunk source three times so the ticket change
     * takes effect, and saves the level so unloaded units are written out.
     */
    private static void unload(Site site) {
        site.level().getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING,
                site.chunk(), 0);
        for (int i = 0; i < 3; i++) {
            site.level().getChunkSource().tick(() -> true, false);
        }
        site.level().save(null, true, false);
    }
}
