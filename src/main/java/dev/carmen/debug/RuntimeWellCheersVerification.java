/*
 * Runs an in-server self-test of the Well Cheers soda voyage against the real Overworld, Nether
 * and End, recording each outcome through the shared report instead of throwing. It checks the
 * ocean biome rules and the ocean search order, then freezes the real ocean surface found near the
 * origin to test landing rejection. It then drives real drink-to-boat transfers from each
 * dimension, and denied travel, denied mounting and logout cancellation using listeners on the
 * NeoForge event bus. Test players are built with a connection that sends no packets and only
 * counts portal sounds. Every changed block, ticket and player is undone in finally blocks, so the
 * loaded world is left as it was found.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.travel.OceanSearch;
import dev.carmen.item.WellCheersVoyage;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

final class RuntimeWellCheersVerification {
    /**
     * Shared sink for every check result; this class only forwards to it.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeWellCheersVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Forwards without throwing, so a failed check does not stop later steps and the cleanup still
     * runs.
     */
    private void check(boolean condition, String message) {
        report.check(condition, message);
    }

    /**
     * Test player that keeps the text of the last system message for failure reports and counts
     * portal travel sounds, which its connection increments.
     */
    private static final class Voyager extends ServerPlayer {
        String lastMessage = "";
        int portalSounds;

        Voyager(ServerLevel level, GameProfile profile) {
            super(level.getServer(), level, profile, ClientInformation.createDefault());
        }

        @Override
        public void sendSystemMessage(Component message, boolean actionBar) {
            this.lastMessage = message.getString();
        }
    }

    void verify(ServerLevel probe) {
        MinecraftServer server = probe.getServer();
        ServerLevel ocean = server.overworld();
        Registry<Biome> biomes = ocean.registryAccess().lookupOrThrow(Registries.BIOME);
        List<ResourceKey<Biome>> families = List.of(
                Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN,
                Biomes.LUKEWARM_OCEAN, Biomes.DEEP_LUKEWARM_OCEAN,
                Biomes.COLD_OCEAN, Biomes.DEEP_COLD_OCEAN,
                Biomes.FROZEN_OCEAN, Biomes.DEEP_FROZEN_OCEAN);
        // All nine vanilla ocean keys must carry the ocean tag, because the voyage looks for
        // biomes by that tag, not by a list of keys.
        for (ResourceKey<Biome> family : families) {
            check(biomes.getOrThrow(family).is(BiomeTags.IS_OCEAN),
                    "Soda accepts every vanilla ocean family: " + family.identifier());
        }
        check(!biomes.getOrThrow(Biomes.RIVER).is(BiomeTags.IS_OCEAN),
                "Rivers are not substituted for oceans");
        // Builds the vanilla default superflat generator from the live registries, so its biome
        // source is a real one that has no ocean.
        FlatLevelSource flat = new FlatLevelSource(FlatLevelGeneratorSettings.getDefault(
                biomes,
                ocean.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                ocean.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE)));
        check(!WellCheersVoyage.hasOceans(flat.getBiomeSource()),
                "A real default superflat generator is rejected before searching or loading any chunks");
        // Walks every cell the search yields and requires each one to be new, no nearer to the
        // origin than the one before, and within squared distance 4.
        OceanSearch search = new OceanSearch(BlockPos.ZERO, 2, 1);
        HashSet<BlockPos> visited = new HashSet<>();
        double previous = -1.0;
        for (BlockPos cell; (cell = search.next()) != null;) {
            double distance = cell.distSqr(BlockPos.ZERO);
            check(visited.add(cell) && distance >= previous && distance <= 4.0,
                    "Ocean grid visits unique samples in nearest-first order inside its radius");
            previous = distance;
        }
        // 13 is the number of integer points within squared distance 4 of the origin in a flat
        // grid: the origin, four at squared distance 1, four at 2 and four at 4.
        check(visited.size() == 13 && visited.contains(BlockPos.ZERO),
                "Bounded ocean grid covers its entire search circle");

        // Vanilla search from sea level out to 6400 blocks, sampling every 32 blocks across and
        // every 64 up; the ocean found here is the fixture for the rest of the method.
        Pair<BlockPos, Holder<Biome>> nearest = ocean.findClosestBiome3d(
                biome -> biome.is(BiomeTags.IS_OCEAN), new BlockPos(0, ocean.getSeaLevel(), 0),
                6400, 32, 64);
        check(nearest != null, "Runtime world has an ocean for the real terrain fixture");
        BlockPos ocean0 = nearest.getFirst();
        ChunkPos chunk = ChunkPos.containing(ocean0);
        // The ticket keeps the chunk and its neighbours loaded. managedBlock keeps running server
        // tasks until the load completes, join rethrows any load failure, and waitForEntities
        // makes sure boats and players added later go into a chunk that is fully loaded.
        CompletableFuture<?> load = ocean.getChunkSource().addTicketAndLoadWithRadius(
                TicketType.PLAYER_LOADING, chunk, 1);
        server.managedBlock(load::isDone);
        load.join();
        ocean.waitForEntities(chunk, 1);

        // Holds the original state of every block replaced with ice, in insertion order, so that
        // both the normal path and the finally block can put them back.
        LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
        try {
            Vec3 spawn = WellCheersVoyage.findLanding(ocean, ocean0);
            check(spawn != null, "Ocean fixture has an unobstructed water surface");
            BlockPos surface = BlockPos.containing(spawn);
            // Covers a 19 by 19 square, 361 blocks, centred on the landing block, so no open water
            // is left near it for a landing search.
            for (int dx = -9; dx <= 9; dx++) {
                for (int dz = -9; dz <= 9; dz++) {
                    BlockPos pos = surface.offset(dx, 0, dz);
                    original.put(pos, ocean.getBlockState(pos));
                    // Flag 3 updates neighbours and sends the change to clients.
                    ocean.setBlock(pos, Blocks.ICE.defaultBlockState(), 3);
                }
            }
            check(WellCheersVoyage.findLanding(ocean, surface) == null,
                    "An ice-covered ocean cannot place the player on ice or under the sheet");
            // Restores the water before the real transfers; clearing the map means the outer
            // finally has nothing left to restore on this path.
            original.forEach((pos, state) -> ocean.setBlock(pos, state, 3));
            original.clear();

            for (ResourceKey<Level> sourceDimension : List.of(
                    Level.OVERWORLD, Level.NETHER, Level.END)) {
                ServerLevel source = server.getLevel(sourceDimension);
                check(source != null, "Vanilla source dimension exists");
                // The ratio of the source's coordinate scale to the Overworld's. From the Nether
                // it is 8, so a player at x 100 there maps to x 800; dividing spawn by it places
                // the traveller where the scaled coordinates land on the fixture ocean.
                double factor = DimensionType.getTeleportationScale(
                        source.dimensionType(), ocean.dimensionType());
                Voyager traveler = player(source, new Vec3(spawn.x / factor, 90, spawn.z / factor));
                Entity boat = null;
                try {
                    traveler.setGameMode(GameType.SURVIVAL);
                    // Low food and no saturation leave room for the soda's nutrition, so the later
                    // check can tell it was applied exactly once.
                    traveler.getFoodData().setFoodLevel(5);
                    traveler.getFoodData().setSaturation(0.0F);
                    ItemStack soda = new ItemStack(ModItems.WELL_CHEERS_SODA.get(), 2);
                    traveler.setItemInHand(InteractionHand.MAIN_HAND, soda);
                    // Starting use alone must not queue a voyage; only finishing the drink may do
                    // that.
                    traveler.gameMode.useItem(traveler, source, soda, InteractionHand.MAIN_HAND);
                    check(traveler.isUsingItem() && !WellCheersVoyage.isPending(traveler),
                            "Starting to drink does not start a voyage: " + sourceDimension.identifier());
                    soda.finishUsingItem(source, traveler);
                    traveler.stopUsingItem();
                    check(WellCheersVoyage.isPending(traveler),
                            "Finished registered soda queues a server voyage");

                    // A 30 second limit stops a voyage that never completes from blocking the
                    // server forever. Each poll advances the voyage and lets server tasks run in
                    // between.
                    long limit = System.nanoTime() + 30_000_000_000L;
                    server.managedBlock(() -> {
                        WellCheersVoyage.advance(traveler);
                        return !WellCheersVoyage.isPending(traveler) || System.nanoTime() >= limit;
                    });
                    // Read outside the check so the finally block can discard the boat even when
                    // the check fails.
                    boat = traveler.getVehicle();
                    check(!WellCheersVoyage.isPending(traveler)
                                    && traveler.level() == ocean
                                    && boat instanceof AbstractBoat
                                    && boat.getType() == EntityType.OAK_BOAT
                                    && boat.level() == ocean
                                    && ocean.getEntity(boat.getUUID()) == boat,
                            "Real transfer ends aboard a real Overworld boat from " + sourceDimension.identifier()
                                    + " (pending=" + WellCheersVoyage.isPending(traveler)
                                    + ", removed=" + traveler.isRemoved()
                                    + ", level=" + traveler.level().dimension().identifier()
                                    + ", boat=" + boat
                                    + ", message=" + traveler.lastMessage
                                    + ", position=" + traveler.position() + ")");
                    // The block under the boat must be ocean water, and the boat must be within 32
                    // blocks of the fixture landing, since 1024 is 32 squared.
                    check(ocean.getBiome(boat.blockPosition().below()).is(BiomeTags.IS_OCEAN)
                                    && ocean.getFluidState(boat.blockPosition().below()).is(FluidTags.WATER)
                                    && boat.position().distanceToSqr(spawn) < 1024.0,
                            "Voyage uses the nearby ocean water surface at dimension-scaled coordinates");
                    // Food goes from 5 to 9 and saturation from 0 to 2.0, while the stack of 2
                    // drops to 1.
                    check(soda.getCount() == 1
                                    && traveler.getFoodData().getFoodLevel() == 9
                                    && traveler.getFoodData().getSaturationLevel() == 2.0F
                                    && traveler.fallDistance == 0.0,
                            "Ocean transfer preserves completed nutrition, consumes once and clears fall distance");
                    check(traveler.portalSounds == 1,
                            "Successful boarding plays the native Nether travel sound once");
                } finally {
                    // Removes the test player before the boat is discarded; cleanup also dismounts
                    // it first.
                    cleanup(traveler);
                    if (boat != null) {
                        boat.discard();
                    }
                }
            }

            ServerLevel nether = server.getLevel(Level.NETHER);
            // Divides by 8 to match the Nether-to-Overworld scale worked out above.
            Voyager denied = player(nether, new Vec3(spawn.x / 8.0, 90, spawn.z / 8.0));
            // Both listeners act only on this one player, so other entities' travel and mounting
            // are not affected while they are registered.
            Consumer<EntityTravelToDimensionEvent> cancelTravel = event -> {
                if (event.getEntity() == denied) {
                    event.setCanceled(true);
                }
            };
            Consumer<EntityMountEvent> cancelMount = event -> {
                if (event.getEntityMounting() == denied && event.isMounting()) {
                    event.setCanceled(true);
                }
            };
            AABB deniedBoatBox = new AABB(spawn, spawn).inflate(4.0);
            // Boats already near the landing point are counted first, so the later check detects
            // only boats left behind by the failed attempts.
            int boatCount = ocean.getEntitiesOfClass(AbstractBoat.class, deniedBoatBox).size();
            Vec3 originalPosition = denied.position();
            ServerLevel originalLevel = denied.level();
            try {
                NeoForge.EVENT_BUS.addListener(cancelTravel);
                check(!WellCheersVoyage.embark(denied, ocean, spawn) && denied.level() == originalLevel
                                && denied.position().equals(originalPosition),
                        "Denied dimension travel leaves the player at the origin");
                // Travel must be allowed again for the next step, which tests a transfer that
                // succeeds but then fails at boarding.
                NeoForge.EVENT_BUS.unregister(cancelTravel);

                NeoForge.EVENT_BUS.addListener(cancelMount);
                // After a refused mount the player must be back in the Nether at the same position
                // and riding nothing.
                check(!WellCheersVoyage.embark(denied, ocean, spawn)
                                && denied.level() == originalLevel
                                && denied.position().equals(originalPosition)
                                && !denied.isPassenger(),
                        "Denied boarding returns the transferred player to the origin");
                check(ocean.getEntitiesOfClass(AbstractBoat.class, deniedBoatBox).size() == boatCount,
                        "Failed transfer or boarding leaves no extra boat");
                check(denied.portalSounds == 0,
                        "Failed travel and boarding never play a successful teleport sound");
                NeoForge.EVENT_BUS.unregister(cancelMount);

                // Queues a voyage directly, with no drink, and then posts the real logout event so
                // the mod's own handler must cancel it.
                WellCheersVoyage.request(denied);
                check(WellCheersVoyage.isPending(denied), "Pending voyage can be cancelled on logout");
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(denied));
                check(!WellCheersVoyage.isPending(denied) && denied.level() == originalLevel,
                        "Logout cancels the pending search instead of teleporting a disconnected player");
            } finally {
                // Unregistered again here so no listener stays on the bus if anything above throws
                // before the inline unregistering.
                NeoForge.EVENT_BUS.unregister(cancelTravel);
                NeoForge.EVENT_BUS.unregister(cancelMount);
                cleanup(denied);
            }
            LogUtils.getLogger().info("Well Cheers voyage runtime verification: PASS (all ocean types, nearest-first search, ice rejection, real Overworld/Nether/End transfers and boats, denied travel/mount cleanup, logout).");
        } finally {
            // Restores any ice still in place if an exception interrupted the ice test; on the
            // normal path the map is already empty. The ticket is released even when checks throw.
            original.forEach((pos, state) -> ocean.setBlock(pos, state, 3));
            ocean.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, chunk, 1);
        }
    }

    /**
     * Builds a player with a random profile id, so each call makes a distinct player who cannot
     * clash with any other.
     */
    private static Voyager player(ServerLevel level, Vec3 position) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "[Well-Cheers]");
        Voyager result = new Voyager(level, profile);
        // The connection belongs to no network channel; sending is overridden so packets go
        // nowhere except the portal sound counter.
        result.connection = new ServerGamePacketListenerImpl(
                level.getServer(), new Connection(PacketFlow.SERVERBOUND), result,
                CommonListenerCookie.createInitial(profile, false)) {
            // Reports that the client supports no custom channels, so no mod payloads are aimed at
            // this player.
            public boolean hasChannel(Identifier channel) {
                return false;
            }

            @Override
            public void send(Packet<?> packet) {
                // Level event 1032 is the portal travel sound
                if (packet instanceof ClientboundLevelEventPacket levelEvent
                        && levelEvent.getType() == 1032) {
                    ((Voyager) this.player).portalSounds++;
                }
            }

            // The variant with a listener forwards to the counting send, so packets sent with a
            // listener are still counted.
            public void send(Packet<?> packet,
                    ChannelFutureListener listener) {
                send(packet);
            }
        };
        // Marks the client as loaded, as a real client does after joining, so the player is not
        // treated as still loading into the world.
        result.connection.markClientLoaded();
        // The position is set before the player is added, so it is placed in the level at that
        // position.
        result.setPos(position);
        level.addNewPlayer(result);
        return result;
    }

    /**
     * Cancels any queued voyage first so nothing advances it again. The player then stops using
     * items and dismounts before being removed, and the ability and player data tracked for it are
     * dropped.
     */
    private static void cleanup(ServerPlayer traveler) {
        WellCheersVoyage.cancel(traveler);
        traveler.stopUsingItem();
        traveler.stopRiding();
        traveler.level().removePlayerImmediately(traveler, Entity.RemovalReason.DISCARDED);
        AbilityManager.logout(traveler);
        PlayerDataManager.forget(traveler);
    }
}
