/*
 * Runs the per-slot scene switch of the Fiery Invitation arena, in which a slot's players are
 * frozen, moved to a prepared slot of the other scene and released once their clients confirm each
 * stage. Per-level Runtime state, created lazily on the server thread, holds the persisted
 * SceneData, the active Change for each source slot, the prepared destinations and each player's
 * last synced slot. A request passes checkRequest and starts a Change at WAIT_BLACKOUT. Client
 * acknowledgements set flags on its Viewers, and advance, run every server tick, moves it through
 * PREPARING, WAIT_READY and, for story awakenings, REVEAL before finish removes it. syncPlayer,
 * run every player tick, pulls arriving players into a running change or sends them the slot's
 * idle scene, and any failure or acknowledgement timeout disconnects the change's viewers.
 */
package dev.carmen.boss;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryInvitationArenaLayout;
import dev.carmen.core.boss.FieryInvitationBurningLayout;
import dev.carmen.network.BossMusicNetwork;
import dev.carmen.network.FieryInvitationSceneNetwork;
import dev.carmen.registry.ModWorldgen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Drives Fiery Invitation scene transitions. Viewers are frozen and must
 * acknowledge each stage before the transition moves on.
 */
public final class FieryInvitationSceneManager {
    /**
     * Stage codes sent to clients in scene messages. A change walks WAIT_BLACKOUT, PREPARING,
     * WAIT_READY and, for story changes, REVEAL, and IDLE is sent when it ends. CHARGE_READY is
     * never stored as a stage: acknowledge accepts it only as a reply while a story change is in
     * REVEAL.
     */
    public static final int IDLE = 0;
    public static final int WAIT_BLACKOUT = 1;
    public static final int PREPARING = 2;
    public static final int WAIT_READY = 3;
    public static final int REVEAL = 4;
    public static final int CHARGE_READY = 5;
    /**
     * Ticks a change may stay in WAIT_BLACKOUT, WAIT_READY or REVEAL before advance treats the
     * missing acknowledgements as a failure; PREPARING has no such limit.
     */
    private static final int ACK_TIMEOUT = 2_400;

    public enum Scene {
        P1(1), P2(2);

        private final int id;

        Scene(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        public Scene opposite() {
            return this == P1 ? P2 : P1;
        }

        /**
         * Only 1 and 2 are valid, so a bad saved phase throws here instead of mapping silently to
         * P1.
         */
        public static Scene fromId(int id) {
            if (id != 1 && id != 2) {
                throw new IllegalArgumentException("Unknown Fiery Invitation scene: " + id);
            }
            return id == 2 ? P2 : P1;
        }
    }

    private static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, "carmen");
    /**
     * Chunk ticket type handed to the preparations when advance runs them, when the periodic
     * cleanup releases one, and when the server stops.
     */
    private static final DeferredHolder<TicketType, TicketType> SCENE_TICKET =
            TICKETS.register("fiery_scene", () -> new TicketType(0L, 2));
    /**
     * One Runtime per arena level; runtime() creates entries and the stopping listener is the only
     * place that removes them.
     */
    private static final Map<ServerLevel, Runtime> RUNTIMES = new HashMap<>();
    /**
     * Incremented as each Change is built, so tokens start at 1 and never repeat within the
     * process; idle scene messages carry token 0, which matches no change.
     */
    private static long nextToken;
    /**
     * The player currently inside teleportTo, so frozenPosition does not report that player as
     * frozen during its own transfer.
     */
    private static ServerPlayer transferringPlayer;
    // Null outside verification, where the server tick count is used.
    private static IntSupplier verificationClock;

    private static int now(ServerLevel level) {
        return verificationClock == null ? level.getServer().getTickCount() : verificationClock.getAsInt();
    }

    /**
     * Temporarily replace only the state-machine clock while the checks run.
     */
    public static void withClockForVerification(IntSupplier clock, Runnable checks) {
        // Refuses to run while any change exists, so no change carries stamps from both clocks.
        if (RUNTIMES.values().stream().anyMatch(runtime -> !runtime.changes.isEmpty())) {
            throw new IllegalStateException("Scene clock verification requires no active scene transition");
        }
        IntSupplier previous = verificationClock;
        verificationClock = java.util.Objects.requireNonNull(clock);
        try {
            checks.run();
        } finally {
            verificationClock = previous;
            // Changes started during the checks hold stamps from the test clock; restamping them
            // with the real clock restarts their elapsed counts at zero instead of an unrelated
            // value.
            RUNTIMES.forEach((level, runtime) -> runtime.changes.values().forEach(change -> {
                change.stageSince = now(level);
                if (change.blackSince >= 0) {
                    change.blackSince = now(level);
                }
            }));
        }
    }

    /** Read-only view of an active transition. */
    public record Transition(long token, int stage, BossArenaLayout.Center destination) {
    }

    /**
     * Matches a change by either its source or destination, so the transition is reported from
     * both sides; null when the slot is idle.
     */
    public static Transition transitionAt(ServerLevel level, BossArenaLayout.Center center) {
        Change change = changeAt(runtime(level), center);
        return change == null ? null : new Transition(change.token, change.stage, change.preparation.destination);
    }

    /** Returns a copy of the persisted scene state. */
    public static SceneData snapshot(ServerLevel level) {
        // The constructor copies into a new map and rechecks every key, so a bad key would throw
        // here as well.
        return new SceneData(runtime(level).data.scenes);
    }

    public record SavedScene(int phase, boolean pending, Optional<String> partner) {
        /**
         * fromId rejects any phase but 1 or 2, and decodeCenter rejects a partner key that is not
         * an aligned slot pair, both by throwing.
         */
        public SavedScene {
            Scene.fromId(phase);
            partner.ifPresent(FieryInvitationSceneManager::decodeCenter);
        }

        /**
         * A slot with no partner recorded; at() uses this form as the default for unknown slots.
         */
        public SavedScene(int phase, boolean pending) {
            this(phase, pending, Optional.empty());
        }

        /**
         * A missing pending field loads as false and a missing partner as empty; the phase range
         * matches the constructor's check.
         */
        public static final Codec<SavedScene> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.intRange(1, 2).fieldOf("phase").forGetter(SavedScene::phase),
                        Codec.BOOL.optionalFieldOf("pending", false).forGetter(SavedScene::pending),
                        Codec.STRING.optionalFieldOf("partner").forGetter(SavedScene::partner)
                ).apply(instance, SavedScene::new));
    }

    /** The persisted scene state of every slot. */
    public static final class SceneData extends SavedData {
        /**
         * Stored as a map from slot keys to scenes; encoding copies the live map.
         */
        public static final Codec<SceneData> CODEC =
                Codec.unboundedMap(Codec.STRING, SavedScene.CODEC)
                        .xmap(SceneData::new, data -> Map.copyOf(data.scenes));
        private static final SavedDataType<SceneData> TYPE =
                new SavedDataType<>(Identifier.parse("carmen:fiery_invitation_scenes"),
                        SceneData::new, CODEC);
        /**
         * Changed only through pair(), which marks the data dirty; every key passed decodeCenter
         * when it was loaded.
         */
        private final Map<String, SavedScene> scenes;

        public SceneData() {
            this(Map.of());
        }

        private SceneData(Map<String, SavedScene> scenes) {
            this.scenes = new HashMap<>(scenes);
            scenes.keySet().forEach(FieryInvitationSceneManager::decodeCenter);
        }

        public SavedScene at(BossArenaLayout.Center center) {
            // Unknown slots read as the first scene, not pending and unpaired, without being
            // stored.
            return scenes.getOrDefault(key(center), new SavedScene(1, false));
        }

        boolean contains(BossArenaLayout.Center center) {
            return scenes.containsKey(key(center));
        }

        /**
         * Links two slots: source keeps its phase and pending flag and gains destination as
         * partner, and destination is written with the target phase, not pending, pointing back at
         * source unless source was pending. Example: source 0,0 in P1 not pending, destination
         * 256,0, target P2 give 0,0 → (1, false, 256,0) and 256,0 → (2, false, 0,0).
         */
        void pair(BossArenaLayout.Center source, BossArenaLayout.Center destination, Scene target) {
            SavedScene old = at(source);
            scenes.put(key(source), new SavedScene(old.phase(), old.pending(), Optional.of(key(destination))));
            scenes.put(key(destination), new SavedScene(target.id(), false,
                    old.pending() ? Optional.empty() : Optional.of(key(source))));
            setDirty();
        }
    }

    /**
     * Live state of one arena level: the persisted data, active changes keyed by source slot in
     * start order, the slot last synced to each player, the prepared destinations, and the source
     * slots kept prepared by retain.
     */
    private static final class Runtime {
        final SceneData data;
        final LinkedHashMap<BossArenaLayout.Center, Change> changes = new LinkedHashMap<>();
        final Map<UUID, BossArenaLayout.Center> synced = new HashMap<>();
        final FieryInvitationPreparedScenes preparations = new FieryInvitationPreparedScenes();
        final java.util.Set<BossArenaLayout.Center> retained = new java.util.HashSet<>();

        Runtime(SceneData data) {
            this.data = data;
        }
    }

    /**
     * One frozen player in a change. position is the spot frozenPosition reports and is updated
     * after transport; the flags record which acknowledgements the client has sent.
     */
    private static final class Viewer {
        final ServerPlayer player;
        Vec3 position;
        boolean black;
        boolean ready;
        boolean chargeReady;
        boolean complete;

        Viewer(ServerPlayer player) {
            this.player = player;
            this.position = player.position();
        }
    }

    /**
     * One transition of a slot from source to target scene. stageSince is the clock value of the
     * last stage() call, transported flips once viewers stand in the destination, and a non-null
     * musicSession marks a story awakening whose callbacks are all set.
     */
    private static final class Change {
        final BossArenaLayout.Center center;
        final Scene source;
        final Scene target;
        /**
         * Assigned at construction, so a Change that is never registered still uses up a token.
         */
        final long token = ++nextToken;
        final Map<UUID, Viewer> viewers = new LinkedHashMap<>();
        final FieryInvitationPreparedScenes.Preparation preparation;
        int stage = WAIT_BLACKOUT;
        int stageSince;
        boolean transported;
        UUID musicSession;
        Consumer<BossArenaLayout.Center> onTransferred;
        Runnable onAwakened;
        Runnable onCompleted;
        /**
         * Clock values for when the blackout ended and the charge began; -1 means not yet.
         */
        int blackSince = -1;
        int chargeSince = -1;

        Change(BossArenaLayout.Center center, Scene source,
                FieryInvitationPreparedScenes.Preparation preparation, int tick) {
            this.center = center;
            this.source = source;
            this.target = preparation.target;
            this.preparation = preparation;
            this.stageSince = tick;
        }

        BossArenaLayout.Center currentCenter() {
            // The slot the viewers stand in now: the source until advance moves them, the
            // destination afterwards.
            return transported ? preparation.destination : center;
        }

        boolean story() {
            return musicSession != null;
        }
    }

    /**
     * Persistence key for a slot, in the form decodeCenter parses.
     */
    private static String key(BossArenaLayout.Center center) {
        return center.x() + "," + center.z();
    }

    static BossArenaLayout.Center decodeCenter(String key) {
        // The -1 limit keeps trailing empty parts, so a key with an extra comma gives three parts
        // and is rejected. Example: 512,-256 decodes to Center(512, -256); 100,0 fails alignment
        // since 100 % 256 is 100, while -256 passes because Java's remainder of -256 by 256 is 0.
        // Non-numeric parts throw from parseInt.
        String[] pair = key.split(",", -1);
        if (pair.length != 2) {
            throw new IllegalArgumentException("Invalid arena scene center " + key);
        }
        BossArenaLayout.Center center = new BossArenaLayout.Center(
                Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
        if (center.x() % 256 != 0 || center.z() % 256 != 0) {
            throw new IllegalArgumentException("Arena scene center must align to a slot: " + key);
        }
        return center;
    }

    private static boolean arena(ServerLevel level) {
        // True only for the Fiery Invitation dimension whose generator is the arena generator in
        // its Fiery Invitation mode.
        return level.dimension().equals(ModWorldgen.FIERY_INVITATION_ARENA)
                && level.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator
                && generator.isFieryInvitation();
    }

    private static Runtime runtime(ServerLevel level) {
        // Callers of runtime() therefore get an exception instead of state when called off the
        // server thread or for another level.
        if (!arena(level) || !level.getServer().isSameThread()) {
            throw new IllegalStateException("Scene access requires its arena on the server thread");
        }
        Runtime existing = RUNTIMES.get(level);
        if (existing != null) {
            return existing;
        }
        // Loads the saved scenes from the level's storage or creates empty ones, then passes the
        // P2 slots to the chunk generator.
        Runtime runtime = new Runtime(level.getDataStorage().computeIfAbsent(SceneData.TYPE));
        RUNTIMES.put(level, runtime);
        bindGenerator(level, runtime.data);
        return runtime;
    }

    /**
     * Collects every slot saved in the second scene and hands the set to the generator. Through
     * runtime() the cast holds, since arena() has already checked the generator type.
     */
    static void bindGenerator(ServerLevel level, SceneData data) {
        HashSet<BossArenaLayout.Center> burning = new HashSet<>();
        data.scenes.forEach((key, saved) -> {
            if (saved.phase() == Scene.P2.id()) {
                burning.add(decodeCenter(key));
            }
        });
        ((BossArenaChunkGenerator) level.getChunkSource().getGenerator()).setBurningScenes(burning);
    }

    public static Scene sceneAt(ServerLevel level, BossArenaLayout.Center center) {
        return Scene.fromId(runtime(level).data.at(center).phase());
    }

    /**
     * Linear scan in start order matching either end of a change, so a slot being left and a slot
     * being filled both count as changing.
     */
    private static Change changeAt(Runtime runtime, BossArenaLayout.Center center) {
        for (Change change : runtime.changes.values()) {
            if (center.equals(change.center) || center.equals(change.preparation.destination)) {
                return change;
            }
        }
        return null;
    }

    public static boolean busyAt(ServerLevel level, BossArenaLayout.Center center) {
        Runtime runtime = runtime(level);
        // A slot is busy while its saved scene is pending or while any change uses it as source or
        // destination.
        return runtime.data.at(center).pending() || changeAt(runtime, center) != null;
    }

    /**
     * syncPlayer calls this every tick for a player's slot when no change is running there.
     */
    public static void prepare(ServerLevel level, BossArenaLayout.Center center) {
        Runtime runtime = runtime(level);
        runtime.preparations.prepare(center, runtime.data);
    }

    public static boolean prepared(ServerLevel level, BossArenaLayout.Center center) {
        FieryInvitationPreparedScenes.Preparation preparation = runtime(level).preparations.entries.get(center);
        // False both when no preparation exists and when one exists but is not ready yet.
        return preparation != null && preparation.ready;
    }

    /** Returns the failure of the slot's preparation, if any. */
    public static RuntimeException preparationFailure(ServerLevel level, BossArenaLayout.Center center) {
        FieryInvitationPreparedScenes.Preparation preparation = runtime(level).preparations.entries.get(center);
        return preparation == null ? null : preparation.failure;
    }

    public static BossArenaLayout.Center pairedDestination(ServerLevel level, BossArenaLayout.Center center) {
        FieryInvitationPreparedScenes.Preparation preparation = runtime(level).preparations.entries.get(center);
        // Null when the slot has no preparation; otherwise the preparation's destination, which
        // itself may be null.
        return preparation == null ? null : preparation.destination;
    }

    // Keeps a source slot's preparation alive until it is released.
    public static void retain(ServerLevel level, BossArenaLayout.Center center) {
        // Marking the slot retained before preparing keeps this preparation through the periodic
        // cleanup in advance even when its slots are empty.
        runtime(level).retained.add(center);
        prepare(level, center);
    }

    public static void release(ServerLevel level, BossArenaLayout.Center center) {
        // Reads the map directly, so it never creates a runtime and does nothing for a level
        // without one.
        Runtime runtime = RUNTIMES.get(level);
        if (runtime != null) {
            runtime.retained.remove(center);
        }
    }

    /**
     * Starts the P1-to-P2 story transition. The participants stay frozen until
     * they awaken and finish the charge presentation.
     */
    public static void beginAwakening(ServerPlayer player, BossArenaLayout.Center source,
            UUID musicSession, Consumer<BossArenaLayout.Center> onTransferred,
            Runnable onAwakened, Runnable onCompleted) {
        ServerLevel level = player.level();
        Runtime runtime = runtime(level);
        // Both checks go through runtime(), so the player must be in the arena on the server
        // thread; a change at either end of the slot blocks the awakening.
        if (sceneAt(level, source) != Scene.P1 || changeAt(runtime, source) != null) {
            throw new IllegalStateException("Awakening requires an idle first scene");
        }
        // The change is built before the callbacks are checked, so a null argument throws before
        // the change is registered or any packet is sent.
        Change change = new Change(source, Scene.P1,
                runtime.preparations.prepare(source, runtime.data), now(level));
        change.musicSession = java.util.Objects.requireNonNull(musicSession);
        change.onTransferred = java.util.Objects.requireNonNull(onTransferred);
        change.onAwakened = java.util.Objects.requireNonNull(onAwakened);
        change.onCompleted = java.util.Objects.requireNonNull(onCompleted);
        // Only the requesting player becomes a viewer; syncPlayer keeps other players out of story
        // changes.
        runtime.changes.put(source, change);
        FieryInvitationSceneNetwork.story(player, change.token, musicSession, true);
        // Red Mist plays through the awakening; Iron Lotus fades in once every viewer is ready.
        BossMusicNetwork.send(player, musicSession, BossMusicNetwork.Command.VICTORY,
                BossMusicNetwork.Track.FIERY_RED_MIST);
        addViewer(change, player);
    }

    /** Cancels every story transition the player takes part in. */
    public static void cancelAwakening(ServerPlayer player) {
        // Walks every level over a copy of its changes because matching changes are removed inside
        // the loop.
        for (Map.Entry<ServerLevel, Runtime> entry : RUNTIMES.entrySet()) {
            Runtime runtime = entry.getValue();
            for (Change change : List.copyOf(runtime.changes.values())) {
                if (change.story() && change.viewers.containsKey(player.getUUID())) {
                    FieryInvitationSceneNetwork.story(player, change.token, change.musicSession, false);
                    BossArenaLayout.Center center = change.currentCenter();
                    // The player is told the story ended and is sent the idle scene of the side it
                    // stands on, with token 0. Removing the change drops all its viewers and runs
                    // none of its callbacks.
                    FieryInvitationSceneNetwork.send(player, center.x(), center.z(),
                            change.transported ? change.target.id() : change.source.id(), 0, IDLE);
                    runtime.changes.remove(change.center);
                }
            }
        }
    }

    /** Returns the only position an active scene viewer may use for this tick. */
    public static Vec3 frozenPosition(ServerPlayer player) {
        if (player == transferringPlayer) {
            return null;
        }
        Runtime runtime = RUNTIMES.get(player.level());
        if (runtime == null) {
            return null;
        }
        for (Change change : runtime.changes.values()) {
            Viewer viewer = change.viewers.get(player.getUUID());
            // The identity check skips a Viewer recorded for an earlier ServerPlayer object with
            // the same UUID.
            if (viewer != null && viewer.player == player) {
                return viewer.position;
            }
        }
        return null;
    }

    /**
     * Returns the message key of the first failed check, in this order: dimension, busy slot, slot
     * already in target, challenge, mount, position, then those three checks for every player in
     * the slot, then a partner slot that is occupied or changing; an empty result means the
     * request may start. target is only compared with the saved phase.
     */
    public static String checkRequest(ServerPlayer player, Scene target) {
        if (!arena(player.level())) {
            return "message.carmen.fiery_scene_dimension";
        }
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(player.blockPosition().getX(),
                player.blockPosition().getZ());
        Runtime runtime = runtime(player.level());
        if (busyAt(player.level(), center)) {
            return "message.carmen.fiery_scene_busy";
        }
        if (runtime.data.at(center).phase() == target.id() && !runtime.data.at(center).pending()) {
            return "message.carmen.fiery_scene_already";
        }
        if (BossChallengeManager.session(player.getUUID()) != null) {
            return "message.carmen.fiery_scene_challenge";
        }
        if (player.isPassenger() || player.isVehicle()) {
            return "message.carmen.fiery_scene_mount";
        }
        if (!safeBridgePosition(player, center)) {
            return "message.carmen.fiery_scene_bridge";
        }
        for (ServerPlayer viewer : slotPlayers(player.level(), center)) {
            if (BossChallengeManager.session(viewer.getUUID()) != null) {
                return "message.carmen.fiery_scene_challenge";
            }
            if (viewer.isPassenger() || viewer.isVehicle()) {
                return "message.carmen.fiery_scene_mount";
            }
            if (!safeBridgePosition(viewer, center)) {
                return "message.carmen.fiery_scene_bridge";
            }
        }
        // The partner recorded by pair() must hold no players and no change.
        java.util.Optional<BossArenaLayout.Center> partner = runtime.data.at(center).partner()
                .map(FieryInvitationSceneManager::decodeCenter);
        if (partner.isPresent() && (!slotPlayers(player.level(), partner.get()).isEmpty()
                || changeAt(runtime, partner.get()) != null)) {
            return "message.carmen.fiery_scene_occupied";
        }
        return "";
    }

    /**
     * The player must be alive with its whole bounding box within 104 blocks of the center on X,
     * 18 on Z, and between Y 65 and 79. Example: center 512,0 allows X 408 to 616 and Z -18 to 18.
     */
    private static boolean safeBridgePosition(ServerPlayer player, BossArenaLayout.Center center) {
        AABB box = player.getBoundingBox();
        return player.isAlive()
                && box.minX >= center.x() - 104
                && box.maxX <= center.x() + 104
                && box.minZ >= center.z() - 18
                && box.maxZ <= center.z() + 18
                && box.minY >= 65.0
                && box.maxY <= 79.0;
    }

    private static java.util.List<ServerPlayer> slotPlayers(ServerLevel level,
            BossArenaLayout.Center center) {
        // Every player in the level whose nearest slot center is this one, including players
        // outside the bridge box.
        return level.players().stream().filter(candidate -> BossArenaLayout.nearestCenter(
                candidate.blockPosition().getX(), candidate.blockPosition().getZ()).equals(center)).toList();
    }

    public static boolean request(ServerPlayer player, Scene target) {
        String error = checkRequest(player, target);
        if (!error.isEmpty()) {
            player.sendSystemMessage(Component.translatable(error));
            return false;
        }
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(
                player.blockPosition().getX(), player.blockPosition().getZ());
        // Uses the same nearest center that checkRequest validated; the started message names the
        // requested scene, such as P2.
        start(player, center);
        player.sendSystemMessage(Component.translatable(
                "message.carmen.fiery_scene_started", target.name()));
        return true;
    }

    private static void start(ServerPlayer player, BossArenaLayout.Center center) {
        ServerLevel level = player.level();
        Runtime runtime = runtime(level);
        // The change's target comes from the preparation that prepare returns, not from the
        // requested scene.
        Change change = new Change(center, sceneAt(level, center),
                runtime.preparations.prepare(center, runtime.data), now(level));
        runtime.changes.put(center, change);
        for (ServerPlayer viewer : slotPlayers(level, center)) {
            addViewer(change, viewer);
        }
        if (!change.viewers.containsKey(player.getUUID())) {
            // Defensive only; slotPlayers already includes the requester.
            addViewer(change, player);
        }
    }

    private static void addViewer(Change change, ServerPlayer player) {
        // put replaces any earlier Viewer under the same UUID, clearing its flags and freeze
        // point; the client then receives the change's current stage.
        change.viewers.put(player.getUUID(), new Viewer(player));
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        send(player, change);
    }

    private static void send(ServerPlayer player, Change change) {
        // Before transport the client gets the source phase at the source slot, afterwards the
        // target phase at the destination.
        int phase = change.transported ? change.target.id() : change.source.id();
        BossArenaLayout.Center center = change.currentCenter();
        FieryInvitationSceneNetwork.send(player, center.x(), center.z(), phase, change.token, change.stage);
    }

    /** Validates the token rather than trusting the network's current stage alone. */
    public static void acknowledge(ServerPlayer player, long token, int stage) {
        // Players outside the arena are ignored here, since runtime() would throw for them.
        if (!arena(player.level())) {
            return;
        }
        Runtime runtime = runtime(player.level());
        for (Change change : runtime.changes.values()) {
            // An acknowledgement counts only for the change with its token and the change's
            // current stage, so a late reply for an earlier stage sets nothing. The one exception
            // is CHARGE_READY, accepted while a story change is in REVEAL.
            if (change.token != token || (change.stage != stage
                    && !(stage == CHARGE_READY && change.stage == REVEAL && change.story()))) {
                continue;
            }
            Viewer viewer = change.viewers.get(player.getUUID());
            if (viewer == null || viewer.player != player) {
                return;
            }
            // PREPARING acknowledgements, and REVEAL ones for non-story changes, match but set no
            // flag.
            if (stage == WAIT_BLACKOUT) {
                viewer.black = true;
            } else if (stage == WAIT_READY) {
                viewer.ready = true;
            } else if (stage == CHARGE_READY) {
                viewer.chargeReady = true;
            } else if (stage == REVEAL && change.story()) {
                viewer.complete = true;
            }
            return;
        }
    }

    private static void stage(ServerLevel level, Change change, int stage) {
        // stageSince restarts here, so the timeout and every wait in advance count from the latest
        // stage() call, including a repeated call with the same stage.
        change.stage = stage;
        change.stageSince = now(level);
        change.viewers.values().forEach(viewer -> send(viewer.player, change));
        LogUtils.getLogger().info("Fiery scene {}: {} -> {}, stage {}", change.token,
                change.center, change.preparation.destination, stage);
    }

    private static void finish(ServerLevel level, Runtime runtime, Change change) {
        // Viewers receive IDLE while still listed, then the change is removed under its source
        // key. Story changes hand completion to onCompleted instead of sending the chat message.
        stage(level, change, IDLE);
        runtime.changes.remove(change.center);
        if (change.story()) {
            change.onCompleted.run();
            return;
        }
        change.viewers.values().forEach(viewer -> viewer.player.sendSystemMessage(Component.translatable(
                "message.carmen.fiery_scene_finished", change.target.name())));
    }

    /** Symmetric X -> Y slot mapping, preserving every in-slot coordinate. */
    public static Vec3 translatedPosition(Vec3 position, BossArenaLayout.Center source,
            BossArenaLayout.Center destination) {
        // Adds the slot offset on X and Z and leaves Y unchanged. Example: from 0,0 to 512,-256,
        // (10, 70, 5) becomes (522, 70, -251), and swapping the centers maps it back.
        return position.add((double) destination.x() - source.x(), 0.0, (double) destination.z() - source.z());
    }

    /**
     * Moves a scene participant by the offset between two slots, keeping its
     * rotation.
     */
    public static void transferParticipant(Entity entity, BossArenaLayout.Center source,
            BossArenaLayout.Center destination) {
        transferParticipant(entity, translatedPosition(entity.position(), source, destination),
                entity.getYRot(), entity.getXRot());
    }

    public static void transferParticipantToArrival(LivingEntity entity,
            BossArenaLayout.Center destination, FieryInvitationArenaLayout.Arrival arrival, float pitch) {
        // Arrival offsets are relative to the destination center, with Y measured above 64.
        // Example: destination 256,0 and arrival (3, 1.5, -4) give (259, 65.5, -4). Head and body
        // yaw then follow the arrival yaw and motion is cleared.
        Vec3 position = new Vec3(destination.x() + arrival.x(),
                64.0 + arrival.y(), destination.z() + arrival.z());
        transferParticipant(entity, position, arrival.yaw(), pitch);
        entity.setYHeadRot(arrival.yaw());
        entity.setYBodyRot(arrival.yaw());
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0;
    }

    private static void transferParticipant(Entity entity, Vec3 position, float yaw, float pitch) {
        // Any entity outside the arena, or a call off the server thread, is rejected.
        if (!(entity.level() instanceof ServerLevel level) || !arena(level)
                || !level.getServer().isSameThread()) {
            throw new IllegalStateException("Scene transport requires the Fiery Invitation server thread");
        }
        // The previous value is restored in finally, so nested transfers unwind and a refused or
        // throwing teleport leaves no player marked. Set.of() passes no relative flags, so the
        // coordinates are absolute.
        ServerPlayer previous = transferringPlayer;
        try {
            transferringPlayer = entity instanceof ServerPlayer player ? player : null;
            if (!entity.teleportTo(level, position.x, position.y, position.z,
                    Set.of(), yaw, pitch, false)) {
                throw new IllegalStateException("Scene transport was refused");
            }
        } finally {
            transferringPlayer = previous;
        }
    }

    public static void advance(ServerLevel level) {
        Runtime runtime = runtime(level);
        // Preparations advance first, so one that becomes ready or fails this tick is seen by the
        // changes below.
        runtime.preparations.advance(level, runtime.data, SCENE_TICKET.get());
        // Iterates over a copy because finish and the failure path remove changes.
        for (Change change : List.copyOf(runtime.changes.values())) {
            // Drop viewers that were removed or left this level; a change with
            // no viewers left is abandoned.
            change.viewers.entrySet().removeIf(entry ->
                    entry.getValue().player.isRemoved()
                            || entry.getValue().player.level() != level);
            if (change.viewers.isEmpty()) {
                runtime.changes.remove(change.center);
                continue;
            }
            try {
                if (change.preparation.failure != null) {
                    // A failed preparation takes the same path as any other error: viewers
                    // disconnected and the change dropped.
                    throw change.preparation.failure;
                }
                if (change.stage == WAIT_BLACKOUT) {
                    // Story changes also hold the blackout for at least 40 ticks from the stage
                    // start, even when every viewer confirmed sooner.
                    if (change.viewers.values().stream().allMatch(candidate -> candidate.black)
                            && (!change.story() || now(level) - change.stageSince >= 40)) {
                        change.blackSince = now(level);
                        stage(level, change, PREPARING);
                    }
                } else if (change.stage == PREPARING && change.preparation.ready) {
                    if (!change.transported) {
                        // Any player already standing in the destination slot aborts the change
                        // through the catch block.
                        if (!slotPlayers(level, change.preparation.destination).isEmpty()) {
                            throw new IllegalStateException("Prepared destination is occupied");
                        }
                        for (Viewer viewer : change.viewers.values()) {
                            if (change.story()) {
                                BossChallengeManager.transferFieryParticipant(viewer.player,
                                        change.preparation.destination);
                            } else {
                                transferParticipant(viewer.player, change.center,
                                        change.preparation.destination);
                            }
                            // The freeze point and synced slot follow the viewer, so the freeze
                            // holds at the new spot and syncPlayer sends nothing extra on arrival.
                            viewer.position = viewer.player.position();
                            runtime.synced.put(viewer.player.getUUID(), change.preparation.destination);
                        }
                        change.transported = true;
                        if (change.story()) {
                            change.onTransferred.accept(change.preparation.destination);
                        }
                        // Resend the preparing stage with the new center.
                        stage(level, change, PREPARING);
                    } else if (now(level) - change.stageSince >= 2) {
                        stage(level, change, WAIT_READY);
                    }
                } else if (change.stage == WAIT_READY
                        && change.viewers.values().stream().allMatch(candidate -> candidate.ready)) {
                    // Non-story changes end once every client is ready; story changes run
                    // onAwakened, start the second track fading in and enter REVEAL.
                    if (!change.story()) {
                        finish(level, runtime, change);
                    } else {
                        change.onAwakened.run();
                        change.viewers.values().forEach(candidate -> BossMusicNetwork.send(
                                candidate.player, change.musicSession,
                                BossMusicNetwork.Command.START_FADE_IN, BossMusicNetwork.Track.IRON_LOTUS));
                        stage(level, change, REVEAL);
                    }
                } else if (change.stage == REVEAL) {
                    // Example: if every viewer reports CHARGE_READY by elapsed 313, the charge
                    // starts then and the change may finish at elapsed 333; if the charge starts
                    // at elapsed 400, the earliest finish is 420.
                    int elapsed = now(level) - change.stageSince;
                    if (change.chargeSince < 0 && elapsed >= 313
                            && change.viewers.values().stream().allMatch(candidate -> candidate.chargeReady)) {
                        // Every viewer is ready for the charge presentation.
                        change.chargeSince = now(level);
                        change.viewers.values().forEach(candidate ->
                                XiaoEgoTransformation.beginChallengeCharge(candidate.player));
                    }
                    // Finish once the charge has run and every viewer reports completion.
                    if (elapsed >= 333 && change.chargeSince >= 0
                            && now(level) - change.chargeSince >= 20
                            && change.viewers.values().stream().allMatch(candidate -> candidate.complete)) {
                        finish(level, runtime, change);
                    }
                }
                // Checked after the stage step, so a stage entered this tick starts a fresh count;
                // REVEAL's count includes the charge because starting the charge does not reset
                // stageSince.
                if ((change.stage == WAIT_BLACKOUT || change.stage == WAIT_READY
                        || change.stage == REVEAL)
                        && now(level) - change.stageSince > ACK_TIMEOUT) {
                    throw new IllegalStateException("Scene acknowledgement timed out in stage " + change.stage);
                }
            } catch (RuntimeException exception) {
                // Every error, whether a timeout, a failed preparation, an occupied destination or
                // a refused teleport, disconnects all remaining viewers and drops the change.
                LogUtils.getLogger().error("Fiery scene transfer failed at {}", change.center, exception);
                for (Viewer viewer : List.copyOf(change.viewers.values())) {
                    viewer.player.connection.disconnect(
                            Component.translatable("message.carmen.fiery_scene_reconnect"));
                }
                runtime.changes.remove(change.center);
            }
        }
        // Unused preparations are released every 100 ticks, and only on the
        // real server clock.
        if (verificationClock == null && now(level) % 100 == 0) {
            runtime.preparations.entries.entrySet().removeIf(entry -> {
                FieryInvitationPreparedScenes.Preparation preparation = entry.getValue();
                // A preparation is kept while retained, while a change starts or ends at its
                // source slot, or while players stand in its source or destination slot; otherwise
                // its ticket is released and the entry removed.
                boolean used = runtime.retained.contains(preparation.source)
                        || changeAt(runtime, preparation.source) != null
                        || !slotPlayers(level, preparation.source).isEmpty()
                        || (preparation.destination != null
                        && !slotPlayers(level, preparation.destination).isEmpty());
                if (!used) {
                    preparation.release(level, SCENE_TICKET.get());
                }
                return !used;
            });
        }
    }

    /**
     * Block for an in-slot coordinate: the burning layout for P2, the first arena layout
     * otherwise.
     */
    public static BlockState templateState(Scene scene, int x, int y, int z) {
        return scene == Scene.P2
                ? BossArenaChunkGenerator.block(FieryInvitationBurningLayout.materialAt(x, y, z))
                : BossArenaChunkGenerator.block(FieryInvitationArenaLayout.materialAt(x, y, z));
    }

    private static void syncPlayer(ServerPlayer player) {
        if (!arena(player.level())) {
            return;
        }
        Runtime runtime = runtime(player.level());
        BossArenaLayout.Center center = BossArenaLayout.nearestCenter(
                player.blockPosition().getX(), player.blockPosition().getZ());
        SavedScene saved = runtime.data.at(center);
        // A slot saved as pending with no running change is restarted with this player as
        // requester, so the lookup below finds the new change; a player outside the bridge box is
        // disconnected instead.
        if (saved.pending() && changeAt(runtime, center) == null) {
            if (!safeBridgePosition(player, center)) {
                player.connection.disconnect(Component.translatable("message.carmen.fiery_scene_reconnect"));
                return;
            }
            start(player, center);
        }
        Change change = changeAt(runtime, center);
        // A newcomer to a running non-story change is frozen into it when standing in the bridge
        // box, and disconnected otherwise.
        if (change != null && !change.viewers.containsKey(player.getUUID())) {
            // Story transitions admit no further viewers.
            if (change.story()) {
                return;
            }
            if (!safeBridgePosition(player, center)) {
                player.connection.disconnect(Component.translatable("message.carmen.fiery_scene_reconnect"));
                return;
            }
            addViewer(change, player);
            runtime.synced.put(player.getUUID(), center);
        } else if (!center.equals(runtime.synced.put(player.getUUID(), center))) {
            if (change != null) {
                send(player, change);
            } else {
                FieryInvitationSceneNetwork.send(player, center.x(), center.z(),
                        sceneAt(player.level(), center).id(), 0, IDLE);
            }
        }
        // Idle slots are prepared on every tick a player stands in them.
        if (change == null) {
            prepare(player.level(), center);
        }
    }

    /**
     * Cancelling first tells the player its story ended; the player is then removed from every
     * level's synced map and changes, and a change left without viewers is dropped by the next
     * advance.
     */
    private static void forget(ServerPlayer player) {
        cancelAwakening(player);
        for (Runtime runtime : RUNTIMES.values()) {
            runtime.synced.remove(player.getUUID());
            // Drop the player from every transition right away.
            runtime.changes.values().forEach(change -> change.viewers.remove(player.getUUID()));
        }
    }

    /**
     * The ticket registry goes on the mod bus; every listener goes on the game bus.
     */
    public static void register(IEventBus modBus, IEventBus gameBus) {
        TICKETS.register(modBus);

        gameBus.addListener((LevelEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level && arena(level)) {
                // Creating the runtime at load also passes the saved P2 slots to the generator.
                runtime(level);
            }
        });
        gameBus.addListener((ServerTickEvent.Post event) -> {
            // Only the arena level is advanced, once per server tick after the tick has run.
            ServerLevel level = event.getServer().getLevel(ModWorldgen.FIERY_INVITATION_ARENA);
            if (level != null && arena(level)) {
                advance(level);
            }
        });
        gameBus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                syncPlayer(player);
                // After syncing, frozen players lose velocity and fall distance each tick.
                if (frozenPosition(player) != null) {
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0;
                }
            }
        });
        gameBus.addListener((LivingIncomingDamageEvent event) -> {
            // && binds tighter than ||, so damage is cancelled when a frozen player is hurt or
            // when the damage comes from a frozen player.
            if (event.getEntity() instanceof ServerPlayer player && frozenPosition(player) != null
                    || event.getSource().getEntity() instanceof ServerPlayer attacker
                    && frozenPosition(attacker) != null) {
                event.setCanceled(true);
            }
        });
        gameBus.addListener((AttackEntityEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && frozenPosition(player) != null) {
                event.setCanceled(true);
            }
        });
        gameBus.addListener((PlayerInteractEvent.LeftClickBlock event) -> {
            if (event.getEntity() instanceof ServerPlayer player && frozenPosition(player) != null) {
                event.setCanceled(true);
            }
        });
        gameBus.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            if (event.getEntity() instanceof ServerPlayer player && frozenPosition(player) != null) {
                event.setCanceled(true);
            }
        });
        gameBus.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (event.getEntity() instanceof ServerPlayer player && frozenPosition(player) != null) {
                event.setCanceled(true);
            }
        });
        // Leaving the server or changing dimension both forget the player.
        gameBus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                forget(player);
            }
        });
        gameBus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                forget(player);
            }
        });
        // LOWEST priority runs this after other stopping listeners; each runtime of this server's
        // levels releases all its preparations and is dropped.
        gameBus.addListener(EventPriority.LOWEST, (ServerStoppingEvent event) ->
                RUNTIMES.entrySet().removeIf(entry -> {
                    if (entry.getKey().getServer() != event.getServer()) {
                        return false;
                    }
                    entry.getValue().preparations.release(entry.getKey(), SCENE_TICKET.get());
                    return true;
                }));
    }

    private FieryInvitationSceneManager() {
    }
}
