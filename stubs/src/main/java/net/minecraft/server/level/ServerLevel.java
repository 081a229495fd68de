// Stand-in for Minecraft's ServerLevel: a server dimension that generates its chunks, ticks its entities and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import com.mojang.datafixers.util.Pair;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.util.ProgressListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final EnvironmentAttributeSystem environmentAttributes;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem) {
        super(dimension, stem.type(), server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, stem.generator());
        this.environmentAttributes = new EnvironmentAttributeSystem(stem.type().value());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public ServerScoreboard getScoreboard() { return server.getScoreboard(); }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }
    public ServerClockManager clockManager() { return server.clockManager(); }
    public boolean canHaveWeather() { return dimensionType().hasSkyLight() && !dimensionType().hasFixedTime(); }

    @Override
    protected void generate(LevelChunk chunk) {
        chunkSource.getGenerator().fillFromNoise(Blender.empty(), chunkSource.randomState(), structureManager, chunk).join();
    }

    public LevelChunk getChunkIfLoaded(long pos) {
        return loadedChunk(pos);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Reads the biome source straight at the block's quarter-scale cell (x 13 gives cell 3),
        // unlike Minecraft, which takes the stored chunk biomes through a seeded jitter among
        // nearby cells.
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2,
                chunkSource.randomState().sampler());
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are fixed at zero here, unlike Minecraft, which takes
        // them from the chunk and the moon phase, so the local difficulty depends only on
        // difficulty and game time.
        return new DifficultyInstance(getDifficulty(), getGameTime(), 0L, 0.0F);
    }

    /**
     * The nearest position (on a grid of the given steps, within the horizontal radius and the
     * level's height) whose biome passes the test, nearest rings first.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos origin, int radius,
            int horizontalStep, int verticalStep) {
        for (int ring = 0; ring <= radius; ring += horizontalStep) {
            for (int dx = -ring; dx <= ring; dx += horizontalStep) {
                for (int dz = -ring; dz <= ring; dz += horizontalStep) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int y = getMinY(); y <= getMaxY(); y += verticalStep) {
                        BlockPos pos = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                        Holder<Biome> biome = getBiome(pos);
                        if (test.test(biome)) return Pair.of(pos, biome);
                    }
                }
            }
        }
        return null;
    }

    /** Saves the level's data (chunks stay in memory; there is no disk). */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (!skipSave) dataStorage.scheduleSave();
    }

    // ---- players and entities -----------------------------------------------------------------

    @Override
    public List<ServerPlayer> players() {
        // Builds a new list from all entities on every call, unlike Minecraft, which returns the
        // level's own player list, so changes to the result do not reach the level.
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Adds the entity; every player in the level starts tracking it (a new player, every entity here). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        for (Entity other : getAllEntities()) {
            if (other == entity) continue;
            if (other instanceof ServerPlayer player) startTracking(player, entity);
            if (entity instanceof ServerPlayer player) startTracking(player, other);
        }
        return true;
    }

    private void startTracking(ServerPlayer player, Entity entity) {
        chunkSource.chunkMap.addPairing(player, entity);
        entity.startSeenByPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        entities.remove(player.getUUID());
    }

    /** Entities never leave memory here, so they are always loaded. */
    public void waitForEntities(ChunkPos pos, int radius) {
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    /** Shows particles to the players; nothing is drawn here, so none are counted as sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    // ---- ticking ------------------------------------------------------------------------------

    /** One game tick: time moves on, every entity not riding another ticks, then the players' clients are sent what changed. */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        tickEntities();
        getAllEntities();
        chunkSource.tick(hasTimeLeft, true);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
