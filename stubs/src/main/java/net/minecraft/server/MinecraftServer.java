// Stand-in for Minecraft's MinecraftServer: holds the levels, players and registries, runs queued tasks and ticks.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path worldPath;
    /** The data packs the reloadable data was last loaded from. */
    private ResourceManager resources;
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;

    /** A server on the world in the folder "world". */
    public MinecraftServer() {
        this(Path.of("world"));
    }

    /** A server on the world in the given folder. */
    protected MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public GameRules getGameRules() { return gameRules; }
    public WorldData getWorldData() { return worldData; }
    public ServerClockManager clockManager() { return clockManager; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public boolean isDedicatedServer() { return false; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()); }

    /** Adds a level for the stem and posts its load event. */
    public ServerLevel createLevel(ResourceKey<Level> dimension, LevelStem stem) {
        ServerLevel level = new ServerLevel(this, dimension, stem);
        levels.put(dimension, level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    /** Registers every data/<ns>/<registry path>/<name>.json as entry <ns>:<name>, read with the codec. */
    public <T> void loadRegistry(ResourceManager data, ResourceKey<Registry<T>> key, Codec<T> codec) throws IOException {
        Registry<T> registry = registryAccess.lookupOrThrow(key);
        for (var file : readJson(data, key.identifier().getPath()).entrySet()) {
            registry.register(ResourceKey.create(key, file.getKey()), codec.parse(JsonOps.INSTANCE, file.getValue()).getOrThrow());
        }
    }

    /**
     * Loads the dimension types and the dimensions (data/<ns>/dimension: a type id and a generator),
     * registers them, and makes a level for each dimension.
     */
    public void loadLevels(ResourceManager data) throws IOException {
        loadRegistry(data, Registries.DIMENSION_TYPE, DimensionType.CODEC);
        Registry<DimensionType> types = registryAccess.lookupOrThrow(Registries.DIMENSION_TYPE);
        Registry<LevelStem> stems = registryAccess.lookupOrThrow(Registries.LEVEL_STEM);
        for (var file : readJson(data, "dimension").entrySet()) {
            JsonObject json = file.getValue().getAsJsonObject();
            var type = types.getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse(json.get("type").getAsString())));
            LevelStem stem = new LevelStem(type, ChunkGenerator.CODEC.parse(JsonOps.INSTANCE, json.get("generator")).getOrThrow());
            stems.register(ResourceKey.create(Registries.LEVEL_STEM, file.getKey()), stem);
            createLevel(ResourceKey.create(Registries.DIMENSION, file.getKey()), stem);
        }
    }

    /**
     * Binds the tag files (data/<ns>/tags/<registry>/<name>.json, {"values": [id, "#tag", ...]})
     * of the damage type, entity type, item, block and biome registries to the registered entries; the files of one tag
     * from several packs are merged, in pack order, a "replace": true file dropping what came before it.
     */
    public void loadTags(ResourceManager data) throws IOException {
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.DAMAGE_TYPE, Registries.ENTITY_TYPE, Registries.ITEM,
                Registries.BLOCK, Registries.BIOME)) {
            Map<Identifier, List<String>> files = new LinkedHashMap<>();
            readJsonStacks(data, "tags/" + key.identifier().getPath()).forEach((tag, stack) -> {
                List<String> values = new ArrayList<>();
                for (JsonElement json : stack) {
                    if (json.getAsJsonObject().has("replace") && json.getAsJsonObject().get("replace").getAsBoolean()) values.clear();
                    for (var value : json.getAsJsonObject().getAsJsonArray("values")) {
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                }
                files.put(tag, values);
            });
            bindTags(registryAccess.lookupOrThrow(key), files);
        }
    }

    /**
     * Reads data/<ns>/loot_table/<name>.json: pools of "rolls" and "minecraft:item" entries ("name",
     * "weight"); a "minecraft:random_chance" condition becomes an entry that drops nothing, other
     * conditions are not read.
     */
    public void loadLootTables(ResourceManager data) throws IOException {
        for (var file : readJson(data, "loot_table").entrySet()) {
            List<LootTable.Pool> pools = new ArrayList<>();
            for (var element : file.getValue().getAsJsonObject().getAsJsonArray("pools")) {
                JsonObject pool = element.getAsJsonObject();
                List<LootTable.Entry> entries = new ArrayList<>();
                for (var item : pool.getAsJsonArray("entries")) {
                    JsonObject json = item.getAsJsonObject();
                    entries.add(new LootTable.Entry(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(json.get("name").getAsString()))),
                            json.has("weight") ? json.get("weight").getAsInt() : 1));
                }
                int weight = entries.stream().mapToInt(LootTable.Entry::weight).sum();
                for (var condition : pool.has("conditions") ? pool.getAsJsonArray("conditions") : new JsonArray()) {
                    JsonObject json = condition.getAsJsonObject();
                    if (json.get("condition").getAsString().equals("minecraft:random_chance")) {
                        float chance = json.get("chance").getAsFloat();
                        entries.add(new LootTable.Entry(ItemStack.EMPTY, Math.round(weight * (1 - chance) / chance)));
                    }
                }
                pools.add(new LootTable.Pool(pool.get("rolls").getAsInt(), entries));
            }
            reloadableRegistries.putLootTable(ResourceKey.create(Registries.LOOT_TABLE, file.getKey()), new LootTable(pools));
        }
    }

    /**
     * Reads data/<ns>/recipe/<name>.json of type "minecraft:crafting_shaped" ("pattern" rows, a
     * "key" of item ids, "#tags" or lists of them, a "result" id and count) into the recipe
     * manager; other recipe types are not read.
     */
    public void loadRecipes(ResourceManager data) throws IOException {
        ResourceKey<Registry<Recipe<?>>> registry = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe"));
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (var file : readJson(data, "recipe").entrySet()) {
            JsonObject json = file.getValue().getAsJsonObject();
            if (!json.get("type").getAsString().equals("minecraft:crafting_shaped")) continue;
            List<String> rows = new ArrayList<>();
            json.getAsJsonArray("pattern").forEach(row -> rows.add(row.getAsString()));
            List<Predicate<ItemStack>> pattern = new ArrayList<>();
            for (String row : rows) {
                for (char cell : row.toCharArray())
                    pattern.add(cell == ' ' ? ItemStack::isEmpty : ingredient(json.getAsJsonObject("key").get(String.valueOf(cell))));
            }
            JsonObject result = json.getAsJsonObject("result");
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(result.get("id").getAsString())),
                    result.has("count") ? result.get("count").getAsInt() : 1);
            recipes.add(new RecipeHolder<>(ResourceKey.create(registry, file.getKey()),
                    new ShapedRecipe(rows.getFirst().length(), rows.size(), pattern, stack)));
        }
        recipeManager.replaceRecipes(recipes);
    }

    /**
     * Loads the data packs' reloadable data as the game's reload does: the tags, loot tables and recipes, then the
     * listeners that a fresh AddServerReloadListenersEvent collects; then the players are sent the new data. A failure
     * fails the returned future.
     */
    public CompletableFuture<Void> reloadResources(ResourceManager data) {
        try {
            loadTags(data);
            loadLootTables(data);
            loadRecipes(data);
            NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners().values().forEach(listener -> listener.reload(data));
        } catch (IOException | RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        resources = data;
        playerList.reloadResources();
        return CompletableFuture.completedFuture(null);
    }

    /** The game's /reload: the data packs the data was last loaded from, read again. */
    public CompletableFuture<Void> reloadResources() {
        return reloadResources(resources);
    }

    /** Every data/<ns>/<folder>/<name>.json, parsed, under the id <ns>:<name> (the first pack's, when several have it). */
    private static Map<Identifier, JsonElement> readJson(ResourceManager data, String folder) throws IOException {
        Map<Identifier, JsonElement> files = new LinkedHashMap<>();
        readJsonStacks(data, folder).forEach((id, stack) -> files.put(id, stack.getFirst()));
        return files;
    }

    /** Every pack's data/<ns>/<folder>/<name>.json, parsed, under the id <ns>:<name>. */
    private static Map<Identifier, List<JsonElement>> readJsonStacks(ResourceManager data, String folder) throws IOException {
        Map<Identifier, List<JsonElement>> files = new LinkedHashMap<>();
        for (var entry : data.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            List<JsonElement> stack = new ArrayList<>();
            for (var resource : entry.getValue()) {
                try (var reader = resource.openAsReader()) {
                    stack.add(JsonParser.parseReader(reader));
                }
            }
            files.put(Identifier.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(folder.length() + 1, path.length() - ".json".length())), stack);
        }
        return files;
    }

    /** An item id, a "#tag" of items, or a list of these. */
    private static Predicate<ItemStack> ingredient(JsonElement json) {
        if (json.isJsonArray()) {
            Predicate<ItemStack> any = stack -> false;
            for (JsonElement element : json.getAsJsonArray()) any = any.or(ingredient(element));
            return any;
        }
        String id = json.getAsString();
        if (id.startsWith("#")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(id.substring(1)));
            return stack -> stack.is(tag);
        }
        // By id, as the game's own items are registered only once first named.
        Identifier item = Identifier.parse(id);
        return stack -> !stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(item);
    }

    private static <T> void bindTags(Registry<T> registry, Map<Identifier, List<String>> files) {
        for (Identifier tag : files.keySet()) {
            TagKey<T> tagKey = TagKey.create(registry.key(), tag);
            for (Identifier member : members(tag, files, new java.util.HashSet<>())) {
                registry.get(member).ifPresent(holder -> holder.addTag(tagKey));
            }
        }
    }

    /** The ids in a tag, with the tags it names ("#ns:tag") opened up. */
    private static List<Identifier> members(Identifier tag, Map<Identifier, List<String>> files, java.util.Set<Identifier> seen) {
        List<Identifier> members = new ArrayList<>();
        if (!seen.add(tag)) return members;
        for (String value : files.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) members.addAll(members(Identifier.parse(value.substring(1)), files, seen));
            else members.add(Identifier.parse(value));
        }
        return members;
    }

    /**
     * The overworld, made if no overworld was created: land in the superflat's layers around the origin and the sea
     * past its coast; the vanilla stems (the nether's and the end's superflat) are registered and their levels made.
     */
    public ServerLevel overworld() {
        ServerLevel overworld = levels.get(Level.OVERWORLD);
        if (overworld != null) return overworld;
        FlatLevelGeneratorSettings layers = FlatLevelGeneratorSettings.getDefault(registryAccess.lookupOrThrow(Registries.BIOME),
                registryAccess.lookupOrThrow(Registries.STRUCTURE_SET), registryAccess.lookupOrThrow(Registries.PLACED_FEATURE));
        FlatLevelSource flat = new FlatLevelSource(layers);
        Registry<LevelStem> stems = registryAccess.lookupOrThrow(Registries.LEVEL_STEM);
        LevelStem stem = stems.register(LevelStem.OVERWORLD, new LevelStem(DimensionType.defaultHolder(), new NoiseBasedChunkGenerator(
                new MultiNoiseBiomeSource(registryAccess.lookupOrThrow(Registries.BIOME)), layers, DimensionType.defaultHolder().value().minY()))).value();
        stems.register(LevelStem.NETHER, new LevelStem(vanillaType("the_nether",
                new DimensionType(true, false, 8.0D, 0, 256, 0.1F, DimensionType.Skybox.NONE, Map.of())), flat));
        stems.register(LevelStem.END, new LevelStem(vanillaType("the_end",
                new DimensionType(true, false, 1.0D, 0, 256, 0.0F, DimensionType.Skybox.END, Map.of())), flat));
        overworld = createLevel(Level.OVERWORLD, stem);
        createLevel(Level.NETHER, stems.getValueOrThrow(LevelStem.NETHER));
        createLevel(Level.END, stems.getValueOrThrow(LevelStem.END));
        return overworld;
    }

    private static Holder<DimensionType> vanillaType(String name, DimensionType type) {
        return new Holder.Reference<>(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace(name)), type);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return dimension.equals(Level.OVERWORLD) ? overworld() : levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        overworld();
        return new ArrayList<>(levels.values());
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        worldData.setDifficulty(difficulty);
    }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forServer(this, overworld());
    }

    // ---- the server thread --------------------------------------------------------------------

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            task.run();
            future.complete(null);
        });
        return future;
    }

    private boolean runPendingTask() {
        Runnable task = tasks.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    /** Keeps running queued tasks until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (!runPendingTask()) Thread.onSpinWait();
        }
    }

    /** One server tick: queued tasks, then every level, between the server tick events. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        while (runPendingTask()) {
        }
        clockManager.tick();
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Logs every player out, then posts the stopping and stopped events. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var player : playerList.getPlayers()) playerList.remove(player);
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
