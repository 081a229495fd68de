// Stand-in for Minecraft's Level: a dimension's blocks (chunks made on first use), entities and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    protected final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final DamageSources damageSources;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final GameRules gameRules = new GameRules();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, RegistryAccess registryAccess,
            boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.damageSources = new DamageSources(registryAccess);
    }

    /** A client-side overworld with its own registries. */
    protected Level() {
        this(OVERWORLD, DimensionType.defaultHolder(), new RegistryAccess(), true);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }
    public DimensionType dimensionType() { return dimensionType.value(); }
    public RegistryAccess registryAccess() { return registryAccess; }
    public DamageSources damageSources() { return damageSources; }
    public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public long getGameTime() { return gameTime; }
    public int getSeaLevel() { return 63; }
    @Override public int getMinY() { return dimensionType().minY(); }
    @Override public int getHeight() { return dimensionType().height(); }

    /** The server running this level; none on the client. */
    public MinecraftServer getServer() { return null; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public GameRules getGameRules() { return gameRules; }

    public Difficulty getDifficulty() {
        MinecraftServer server = getServer();
        return server == null ? Difficulty.NORMAL : server.getWorldData().getDifficulty();
    }

    // ---- blocks -------------------------------------------------------------------------------

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z).pack(), key -> {
            LevelChunk chunk = new LevelChunk(this, new ChunkPos(x, z));
            generate(chunk);
            return chunk;
        });
    }

    /** Fills a chunk made on first use; a level without a generator leaves it empty. */
    protected void generate(LevelChunk chunk) {
    }

    /** The chunk if it has been made, without making it. */
    protected LevelChunk loadedChunk(long pos) {
        return chunks.get(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * These four are always true here, where Minecraft reports whether chunks are actually loaded;
     * getChunk here makes any chunk on demand.
     */
    public boolean hasChunk(int x, int z) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean hasChunksAt(BlockPos from, BlockPos to) { return true; }
    public boolean hasChunksAt(int x1, int z1, int x2, int z2) { return true; }

    private boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY() && worldBorder.isWithinBounds(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return isInWorldBounds(pos) ? getChunkAt(pos).getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Sets a block; block entities follow the block. False when nothing changed or the position is outside the level. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        // No neighbour or shape updates follow, unlike Minecraft, where flags such as
        // UPDATE_NEIGHBORS notify adjacent blocks; here the flags are only passed to the chunk.
        BlockState previous = getChunkAt(pos).setBlockState(pos, state, flags);
        if (previous == null) return false;
        getChunkAt(pos).markUnsaved();
        BlockPos key = pos.immutable();
        if (previous.getBlock() != state.getBlock()) blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock entityBlock && !blockEntities.containsKey(key)) {
            blockEntities.put(key, entityBlock.newBlockEntity(key, state));
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always sets air and ignores isMoving, where Minecraft leaves the fluid's own block, so a
        // waterlogged block becomes water, and adds the moved-block flag.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    /** Breaks the block, dropping its items and any container contents when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof net.minecraft.server.level.ServerLevel server) {
            BlockEntity blockEntity = getBlockEntity(pos);
            List<ItemStack> drops = new ArrayList<>(Block.getDrops(state, server, pos, blockEntity));
            if (blockEntity instanceof Container container) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    if (!container.getItem(slot).isEmpty()) drops.add(container.removeItemNoUpdate(slot));
                }
            }
            for (ItemStack stack : drops) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
            }
        }
        // Air even where a fluid was, where Minecraft leaves the fluid's block in place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15);
    }

    /** Nothing above the position down to it stops motion. */
    public boolean canSeeSky(BlockPos pos) {
        // Only collision shapes above stop the sky here, where Minecraft asks for full sky light;
        // so glass blocks the sky here and water does not.
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            if (!getBlockState(above).getCollisionShape(this, above).isEmpty()) return false;
        }
        return true;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        // No light spreads: sky light is 15 or 0 and block light is only what the block at pos
        // itself emits, where Minecraft propagates light and lowers it by one per block.
        if (layer == LightLayer.SKY) return dimensionType().hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        return getBlockState(pos).getLightEmission();
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Plains at every position, where Minecraft reads the biome stored in the chunk.
        return registryAccess.lookupOrThrow(Registries.BIOME).get(Biomes.PLAINS).<Holder<Biome>>map(h -> h)
                .orElseGet(() -> new Holder.Reference<>(Biomes.PLAINS, new Biome()));
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    public BlockHitResult clipIncludingBorder(ClipContext context) {
        // Ignores the world border, which Minecraft's version also clips against.
        return clip(context);
    }

    // ---- collisions ---------------------------------------------------------------------------

    /** The collision shapes of the blocks touching the box, in world coordinates. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.0E-7D, box.minY - 1.0E-7D, box.minZ - 1.0E-7D),
                BlockPos.containing(box.maxX + 1.0E-7D, box.maxY + 1.0E-7D, box.maxZ + 1.0E-7D))) {
            List<AABB> boxes = new ArrayList<>();
            for (AABB local : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                AABB world = local.move(pos);
                if (world.intersects(box)) boxes.add(world);
            }
            if (!boxes.isEmpty()) shapes.add(new VoxelShape(boxes));
        }
        return shapes;
    }

    public Iterable<VoxelShape> getCollisions(Entity entity, AABB box) {
        // Blocks only; Minecraft also adds entity shapes such as boats and the world border.
        return getBlockCollisions(entity, box);
    }

    public boolean noCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!getFluidState(pos).isEmpty()) return true;
        }
        return false;
    }

    // ---- entities -----------------------------------------------------------------------------

    /** Adds the entity unless it (or another with its UUID) is already here, or a join listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getUUID(), entity);
        entity.setAddedToLevel(true);
        return true;
    }

    /** The entities still in the level (removed ones, and ones gone to another level, are dropped here). */
    public List<Entity> getAllEntities() {
        entities.values().removeIf(entity -> entity.isRemoved() || entity.level() != this);
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity == null || entity.isRemoved() || entity.level() != this ? null : entity;
    }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    /** Every entity not riding another ticks (on the server and on the client alike). */
    public void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        }
    }

    /** Ticks the entity, then its passengers, between the entity tick events. */
    public void tickNonPassenger(Entity entity) {
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity passenger : entity.getPassengers()) {
            if (!passenger.isRemoved()) tickNonPassenger(passenger);
        }
    }

    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player player ? player : null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, entity -> entity != except && filter.test(entity));
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    /** The parts of every multipart entity in the level. */
    public Collection<PartEntity<?>> dragonParts() {
        List<PartEntity<?>> parts = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity.isMultipartEntity() && entity.getParts() != null) parts.addAll(List.of(entity.getParts()));
        }
        return parts;
    }

    // ---- sounds and effects -------------------------------------------------------------------

    /** Posts the sound event; no audio plays here. */
    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category,
            float volume, float pitch) {
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, category, volume, pitch));
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
        playSound(source, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), category, volume, pitch);
    }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playSound(source, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, category, volume, pitch);
    }
}
