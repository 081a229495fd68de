/*
 * Drives scripted filming runs on the client of a Minecraft mod, and does nothing unless the
 * system property carmen.film is true. Operations arrive as /pmfilm client commands or as a
 * control file that is polled every five client ticks. A prepare operation resets state and asks
 * the integrated server to build a stage. "start" saves options and volumes and enters a
 * string-keyed phase machine. On each client tick the current phase sends action, weapon-wheel and
 * Furioso packets and holds movement keys, while each render frame eases the player's aim toward
 * the observed target. Progress goes to film-status.txt and film-events.log, and stop releases
 * held keys and restores the saved options.
 */
package dev.carmen.client.film;

import dev.carmen.client.ActionPlayback;
import dev.carmen.client.IntoTheFrayClient;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.AllasChargeDefinition;
import dev.carmen.core.combat.FilmAim;
import dev.carmen.core.combat.FuriosoRules;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.ZelkovaAttackDefinition;
import dev.carmen.debug.ArgaliaFilmStage;
import dev.carmen.debug.BossFilmStage;
import dev.carmen.debug.FilmAudit;
import dev.carmen.debug.FilmStage;
import dev.carmen.debug.PianistFilmStage;
import dev.carmen.debug.RedMistFrayFilmStage;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.FuriosoNetwork;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.network.WeaponWheelNetwork;
import dev.carmen.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state, which is shared by the event listeners and the command paths and is
 * changed on the client thread, apart from the server-thread lambdas noted below; the private
 * constructor keeps it from being instantiated.
 */
public final class FilmController {
    private static final Logger LOG = LoggerFactory.getLogger(FilmController.class);
    /**
     * This path is relative, so it resolves against the process working directory; tick deletes
     * the file as soon as it has read it.
     */
    private static final Path CONTROL = Path.of("film-control.txt");
    /**
     * Overwritten on every status call, so it only ever holds the latest message.
     */
    private static final Path STATUS = Path.of("film-status.txt");
    /**
     * UUID of the entity the shot aims at; it comes either from FilmStage.prepare or from a stage
     * observation polled in tick, and findTarget resolves it against the client level.
     */
    private static UUID target;
    /**
     * Shot-type flags set by the prepare command from the operation name; prepare-red-mist sets
     * both bossTransitionShot and bossShot, while plain prepare leaves all of them false.
     */
    private static boolean bossShot;
    private static boolean bossTransitionShot;
    private static boolean redMistFrayShot;
    private static boolean argaliaShot;
    private static boolean pianistShot;
    /**
     * True while this controller holds the use input for the Argalia guard, so stop knows to
     * release the item use.
     */
    private static boolean argaliaGuard;
    private static boolean promoShot;
    /**
     * Yaw from the player toward the target, locked once per promo charge and reused by the brake,
     * wheel-equip and turn phases.
     */
    private static float chargeYaw;
    /**
     * Yaw at which the promo turn starts; updateAim eases from here toward the target.
     */
    private static float turnYaw;
    /**
     * Player position when the charge chained into wheels_industry, used only for the braking
     * distance that is reported in the status.
     */
    private static Vec3 brakePosition;
    private static boolean chargeDirectionLocked;
    /**
     * Zero means no look-back turn is running; otherwise it holds the System.nanoTime at which the
     * 0.8 second turn began.
     */
    private static long lookbackNanos;
    private static float lookbackYaw;
    private static float lookbackPitch;
    /**
     * Wrapped yaw offset from lookbackYaw to the target at the moment the look-back began, in
     * degrees from -180 to 180.
     */
    private static float lookbackArc;
    /**
     * Start of the boss stroke that was last defended; Long.MIN_VALUE means none has been
     * defended, so the first stroke is never mistaken for a repeat.
     */
    private static long defendedStart = Long.MIN_VALUE;
    /**
     * Set whenever this controller presses the strafe or back keys, so releaseOrbit only clears
     * keys that it pressed itself.
     */
    private static boolean orbitOwned;
    /**
     * Client tick age at which the boss backstep was first seen; -1 until then, which keeps
     * orbiting off.
     */
    private static long orbitStarted;
    /**
     * Current phase name; "idle", "ready" and "preparing" count as not running, and every other
     * name is handled by the switch in tick.
     */
    private static String phase = "idle";
    /**
     * Client tick counter that tick increments; every phase delay and timeout is measured as age
     * minus entered.
     */
    private static long age;
    private static long entered;
    /**
     * Incremented by every prepare and every stop; server callbacks compare it with the value they
     * captured, so results from superseded requests are dropped.
     */
    private static int generation;
    /**
     * One-shot flag for the current phase, cleared by enter; each phase uses it for its own
     * purpose, such as an attack sent, a guard held, an airborne slam seen or a chain accepted.
     */
    private static boolean queued;
    /**
     * savedHud, savedPause, savedCamera and savedVolumes are only meaningful while savedOptions is
     * true, which runs from start until stop restores them.
     */
    private static boolean savedHud;
    private static boolean savedPause;
    private static boolean savedOptions;
    /**
     * Last Durandal stage for which an attack was queued; start sets it to -1 so that stage 0 gets
     * exactly one attack.
     */
    private static int durandalQueuedStage;
    /**
     * movingForward and sprintOwned record whether this controller pressed forward or sprint, so
     * stop releases only those keys.
     */
    private static boolean movingForward;
    private static boolean sprintOwned;
    private static final Map<SoundSource, Double> savedVolumes =
            new EnumMap<>(SoundSource.class);
    private static CameraType savedCamera;
    /**
     * Refreshed from Minecraft.getInstance() at the start of each client tick; until the first
     * tick it is null, which is why promoPresentation and holdsUse check it.
     */
    private static Minecraft MC;
    /**
     * Eased aim state; it is null outside a started run, and updateAim then leaves the player's
     * rotation untouched.
     */
    private static FilmAim smoothAim;
    /**
     * Time of the last aim update in nanoseconds; the gap to the next update, converted to
     * seconds, is the step given to FilmAim.advance.
     */
    private static long aimNanos;
    /**
     * Player position at the previous aim update; a jump of more than 8 blocks between updates is
     * treated as a teleport and resets the smoothing.
     */
    private static Vec3 aimPosition;
    /**
     * Start time of the promo turn ease, in nanoseconds.
     */
    private static long turnNanos;

    /**
     * Boolean.getBoolean reads a JVM system property, so without -Dcarmen.film=true no listener is
     * added and every film hook stays inactive; the Pianist camera listeners are registered here
     * as well.
     */
    public static void register() {
        if (!Boolean.getBoolean("carmen.film")) return;
        NeoForge.EVENT_BUS.addListener(FilmController::tick);
        NeoForge.EVENT_BUS.addListener(FilmController::commands);
        NeoForge.EVENT_BUS.addListener(FilmController::hideHud);
        NeoForge.EVENT_BUS.addListener(FilmController::frame);
        NeoForge.EVENT_BUS.addListener(PianistFilmCamera::audit);
        NeoForge.EVENT_BUS.addListener(PianistFilmCamera::hidePlayer);
        NeoForge.EVENT_BUS.addListener(PianistFilmCamera::playerRendered);
        // Writes the initial "idle" so that an outside watcher sees a status file as soon as the
        // mod starts.
        status("idle");
    }

    /**
     * Cancels the whole GUI render while a started shot is running; the Red Mist fray shot still
     * draws its selection overlay, using what IntoTheFrayClient renders for the film.
     */
    private static void hideHud(RenderGuiEvent.Pre event) {
        if (savedOptions && running()) {
            event.setCanceled(true);
            if (selectionOverlay()) RedMistFrayFilmShot.overlay(
                    IntoTheFrayClient.renderForFilm(event));
        }
    }

    /**
     * True only during a started Red Mist fray shot; it repeats the property check so that it
     * stays false when filming is disabled.
     */
    public static boolean selectionOverlay() {
        return Boolean.getBoolean("carmen.film") && redMistFrayShot
                && savedOptions && running();
    }

    /**
     * Registers /pmfilm with one literal per operation; "quit" is not among them, so it can only
     * arrive through the control file.
     */
    private static void commands(RegisterClientCommandsEvent event) {
        var root = Commands.literal("pmfilm");
        for (var operation : new String[] {"open", "prepare", "prepare-boss",
                "prepare-red-mist", "prepare-red-mist-fray", "prepare-promo",
                "prepare-argalia", "prepare-pianist", "start", "cancel"}) {
            // Each executor returns 1 unconditionally, because command reports its own failures
            // through stop and the status file.
            root.then(Commands.literal(operation).executes(
                    context -> { command(operation); return 1; }));
        }
        event.getDispatcher().register(root);
    }

    /**
     * Logs the message, overwrites the status file and appends a millisecond-timestamped line to
     * film-events.log, creating it if needed; an I/O failure is logged but not rethrown, so the
     * film carries on.
     */
    static void status(String message) {
        LOG.info("PM_FILM {}", message);
        try {
            Files.writeString(STATUS, message + "\n");
            Files.writeString(Path.of("film-events.log"), System.currentTimeMillis() + " "
                    + message + "\n", StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.error("Cannot write film status", e);
        }
    }

    /**
     * Records the entry tick for phase delays and timeouts, clears the one-shot flag and publishes
     * the new phase name as a status.
     */
    private static void enter(String next) {
        phase = next;
        entered = age;
        queued = false;
        status(next);
    }

    private static boolean running() {
        return !phase.equals("idle") && !phase.equals("ready")
                && !phase.equals("preparing");
    }

    /**
     * Any exception thrown in here, including the precondition checks, is turned into
     * stop("failed: ...") so that the reason reaches the status file.
     */
    private static void command(String operation) {
        try {
            switch (operation) {
                // stop runs before MC.stop so that options and volumes are restored while the
                // client is still alive.
                case "quit" -> { stop("closing"); MC.stop(); }
                case "open" -> {
                    // Opening is refused unless the client is on the title screen with no level
                    // loaded.
                    if (MC.level != null || !(MC.screen instanceof TitleScreen)) {
                        throw new IllegalStateException("Open from the title screen");
                    }
                    // An existing "carmen-film" save is reopened, and the supplied callback
                    // returns to a fresh title screen; otherwise a new flat survival world is
                    // created.
                    if (Files.isDirectory(MC.gameDirectory.toPath()
                            .resolve("saves").resolve("carmen-film"))) {
                        MC.createWorldOpenFlows().openWorld("carmen-film",
                                () -> MC.setScreen(new TitleScreen()));
                    } else {
                        // The fixed seed gives every freshly created save the same world, and the
                        // two false flags turn off structures and the bonus chest.
                        MC.createWorldOpenFlows().createFreshLevel("carmen-film",
                                new LevelSettings("The Call of Carmen Film",
                                        GameType.SURVIVAL,
                                        LevelSettings.DifficultySettings.DEFAULT,
                                        true, WorldDataConfiguration.DEFAULT),
                                new WorldOptions(20260916L, false, false),
                                provider -> provider
                                        .lookupOrThrow(Registries.WORLD_PRESET)
                                        .getOrThrow(WorldPresets.FLAT).value()
                                        .createWorldDimensions(), MC.screen);
                    }
                    // This only records that the request was issued.
                    status("opening");
                }
                case "prepare", "prepare-boss", "prepare-red-mist",
                     "prepare-red-mist-fray", "prepare-promo",
                     "prepare-argalia", "prepare-pianist" -> {
                    requireWorld();
                    // stop has to run before the shot flags are overwritten, because it reads
                    // redMistFrayShot from the previous run to decide whether the fray camera
                    // needs stopping, and it also bumps generation and restores any saved options.
                    stop("reset");
                    target = null;
                    enter("preparing");
                    bossTransitionShot = operation.equals("prepare-red-mist");
                    redMistFrayShot = operation.equals("prepare-red-mist-fray");
                    if (redMistFrayShot) RedMistFrayFilmShot.prepare();
                    bossShot = operation.equals("prepare-boss")
                            || bossTransitionShot;
                    // Resets the sentinels that the boss defense phase relies on for the new run.
                    defendedStart = Long.MIN_VALUE;
                    orbitStarted = -1L;
                    argaliaShot = operation.equals("prepare-argalia");
                    argaliaGuard = false;
                    pianistShot = operation.equals("prepare-pianist");
                    promoShot = operation.equals("prepare-promo");
                    chargeDirectionLocked = false;
                    lookbackNanos = 0L;
                    // The promo render distance is saved to the options file, and stop does not
                    // restore it.
                    if (promoShot) {
                        MC.options.renderDistance().set(24);
                        MC.options.save();
                    }
                    // Results of an older request are dropped once a newer one starts
                    int requestGeneration = ++generation;
                    // Only the UUID is captured, and the server resolves its own player entity
                    // from that UUID on the server thread.
                    var playerId = MC.player.getUUID();
                    var server = MC.getSingleplayerServer();
                    // server.execute runs this block on the integrated server thread, which reads
                    // the shot flags as they stand when it runs.
                    server.execute(() -> {
                        try {
                            var serverPlayer = server.getPlayerList()
                                    .getPlayer(playerId);
                            // The fray, boss, Argalia and Pianist stages return without posting
                            // back; for those, tick polls the stage observation while the phase is
                            // "preparing".
                            if (redMistFrayShot) {
                                RedMistFrayFilmStage.prepare(serverPlayer);
                                return;
                            }
                            if (bossShot) {
                                BossFilmStage.prepare(serverPlayer,
                                        bossTransitionShot);
                                return;
                            }
                            if (argaliaShot) {
                                ArgaliaFilmStage.prepare(serverPlayer);
                                return;
                            }
                            if (pianistShot) {
                                PianistFilmStage.prepare(serverPlayer);
                                return;
                            }
                            // Only the plain and promo stages return the target UUID directly, and
                            // it is handed back to the client thread.
                            UUID id = FilmStage.prepare(serverPlayer, promoShot);
                            MC.execute(() -> {
                                // Ready is entered only if no prepare or stop has happened since
                                // this request captured its generation.
                                if (generation == requestGeneration) {
                                    target = id;
                                    enter("ready");
                                }
                            });
                        } catch (Exception e) {
                            // Server-side failures are also reported on the client thread, and
                            // only for the request that is still current.
                            MC.execute(() -> {
                                if (generation == requestGeneration) {
                                    stop("failed: " + e.getMessage());
                                }
                            });
                        }
                    });
                }
                // Starting needs the "ready" phase and a living target that the client can already
                // see.
                case "start" -> {
                    requireWorld();
                    if (!phase.equals("ready") || findTarget() == null) {
                        throw new IllegalStateException("Prepare a fresh stage first");
                    }
                    MC.getFramerateLimitTracker().onInputReceived();
                    // The HUD flag, pause-on-focus-loss and camera type are saved before anything
                    // is changed, and savedOptions marks that there is something for stop to
                    // restore.
                    savedHud = MC.options.hideGui;
                    savedPause = MC.options.pauseOnLostFocus;
                    savedCamera = MC.options.getCameraType();
                    savedOptions = true;
                    savedVolumes.clear();
                    // Every sound source is saved and then set: music goes to 0 except in the
                    // Pianist shot, master to 0.8 and every other source to 1.0. For example, in a
                    // Pianist shot MUSIC is set to 1.0.
                    for (var source : SoundSource.values()) {
                        var option = MC.options.getSoundSourceOptionInstance(source);
                        savedVolumes.put(source, option.get());
                        option.set(source == SoundSource.MUSIC && !pianistShot ? 0.0
                                : source == SoundSource.MASTER ? 0.8 : 1.0);
                    }
                    // Only the Pianist shot hides the GUI through the option; the other shots rely
                    // on hideHud cancelling the render event.
                    MC.options.hideGui = pianistShot;
                    MC.options.pauseOnLostFocus = false;
                    MC.options.setCameraType(CameraType.FIRST_PERSON);
                    // Seeding the eased aim from the current rotation makes the first frames start
                    // from where the player already looks instead of snapping.
                    smoothAim = new FilmAim(MC.player.getYRot(), MC.player.getXRot());
                    aimNanos = System.nanoTime();
                    aimPosition = MC.player.position();
                    // The screen has to be closed here, because tick cancels the run whenever a
                    // screen is open.
                    MC.setScreen(null);
                    MC.mouseHandler.grabMouse();
                    if (pianistShot) PianistFilmCamera.prepare(MC);
                    if (redMistFrayShot)
                        RedMistFrayFilmShot.camera(MC);
                    durandalQueuedStage = -1;
                    // The promo shot begins with its weapon seeding sequence; every other shot
                    // waits out a 40-tick preroll.
                    enter(promoShot ? "promo-seed" : "preroll");
                }
                case "cancel" -> stop("cancelled");
                default -> throw new IllegalArgumentException(
                        "Unknown film command: " + operation);
            }
        } catch (Exception e) {
            stop("failed: " + e.getMessage());
        }
    }
    /**
     * Throws, which the caller turns into a failed stop, unless there is a player, an integrated
     * server and a save that FilmStage.allowed accepts.
     */
    private static void requireWorld() {
        if (MC.player == null
                || MC.getSingleplayerServer() == null
                || !FilmStage.allowed(MC.getSingleplayerServer())) {
            throw new IllegalStateException(
                    "Only the isolated local filming save is allowed");
        }
    }

    /**
     * Scans every entity the client renders for the target UUID; it returns null when the target
     * is missing, dead or not a LivingEntity, and it runs on every running tick.
     */
    private static LivingEntity findTarget() {
        if (MC.level == null || target == null) return null;
        for (Entity entity : MC.level.entitiesForRendering()) {
            if (entity.getUUID().equals(target)
                    && entity instanceof LivingEntity living && living.isAlive()) {
                return living;
            }
        }
        return null;
    }

    private static void stop(String reason) {
        // generation is bumped first so that any pending prepare callback is ignored, and
        // wasActive is taken before the phase is reset because running() depends on it.
        generation++;
        boolean wasActive = running() || phase.equals("preparing");
        phase = "idle";
        PianistFilmCamera.stop(MC);
        if (redMistFrayShot)
            RedMistFrayFilmShot.stop(MC);
        smoothAim = null;
        // Forward and sprint are released only if this controller pressed them; the use key is
        // always released.
        if (sprintOwned) { MC.options.keySprint.setDown(false); sprintOwned = false; }
        if (movingForward) { MC.options.keyUp.setDown(false); movingForward = false; }
        MC.options.keyUse.setDown(false);
        ArgaliaFilmStage.forwardInput(false);
        // The held Argalia guard is ended through the game mode so that the item use really stops.
        if (argaliaGuard && MC.player != null && MC.gameMode != null && MC.player.isUsingItem()) {
            MC.gameMode.releaseUsingItem(MC.player);
        }
        argaliaGuard = false;
        // A moving Allas charge is ended on both the use side and the charge state.
        if (MC.player != null && AllasCharge.isMoving(MC.player)) {
            MC.gameMode.releaseUsingItem(MC.player);
            AllasCharge.stop(MC.player);
        }
        releaseOrbit();
        // Only a run that was active sends a release for every action button, so the server is not
        // left with a held input; the stage cancels then run on the server thread.
        if (MC.player != null && MC.getConnection() != null && wasActive) {
            for (var button : ActionInput.Button.values()) {
                send(new ActionNetwork.Request(new ActionInput(button, false)));
            }
            var server = MC.getSingleplayerServer();
            if (server != null && FilmStage.allowed(server)) {
                var id = MC.player.getUUID();
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayer(id);
                    if (p != null) ActionController.cancel(p);
                    PianistFilmStage.cancel(server);
                    BossFilmStage.cancel(server);
                    RedMistFrayFilmStage.cancel(server);
                });
            }
        }
        // Restores the HUD, pause, camera and volume values captured by start, then clears the
        // saved state so that a second stop restores nothing twice.
        if (savedOptions) {
            MC.options.hideGui = savedHud;
            MC.options.pauseOnLostFocus = savedPause;
            MC.options.setCameraType(savedCamera);
            savedOptions = false;
            savedVolumes.forEach((source, volume) ->
                    MC.options.getSoundSourceOptionInstance(source).set(volume));
            savedVolumes.clear();
            // Logs the restored values read back from the options.
            LOG.info("PM_FILM_RESTORE hud={} camera={} master={}",
                    MC.options.hideGui, MC.options.getCameraType(),
                    MC.options.getSoundSourceVolume(SoundSource.MASTER));
        }
        status(reason);
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    /**
     * A press and a release sent in the same tick make a single attack tap.
     */
    private static void attack() {
        send(new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, true)));
        send(new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, false)));
    }

    private static void select(String weapon) {
        send(new WeaponWheelNetwork.Request(weapon));
    }

    /**
     * Sets both keys and both ownership flags together, so forward(false, false) releases forward
     * and sprint at once.
     */
    private static void forward(boolean value, boolean sprint) {
        MC.options.keyUp.setDown(value);
        movingForward = value;
        MC.options.keySprint.setDown(sprint);
        sprintOwned = sprint;
    }

    /**
     * Does nothing unless this controller pressed the strafe or back keys, and then releases both.
     */
    private static void releaseOrbit() {
        if (!orbitOwned) return;
        MC.options.keyLeft.setDown(false);
        MC.options.keyDown.setDown(false);
        orbitOwned = false;
    }

    /**
     * Sends a press and then a release, making one tap.
     */
    private static void tapKaliR() {
        send(new RedMistNetwork.Hold(true, false));
        send(new RedMistNetwork.Hold(false, false));
    }

    /**
     * Returns true only when a Furioso chain request was actually sent, with now given in game
     * ticks. Within a stage after the first, 3 ticks must have passed since the stage started; the
     * Furioso window must exist and accept now; and the window must stay open for at least 2 more
     * ticks. For example, if stage 1 started at tick 100, a call at 102 fails, and a call at 103
     * with the window closing at 104 fails because 1 < 2.
     */
    private static boolean chain(ActionPlayback.Playing playing, String weapon,
                                 boolean special, double now) {
        if (playing == null) return false;
        var timeline = playing.inputTimeline();
        int stage = timeline.stageIndex(now);
        // Let a freshly started stage run a few ticks before chaining
        if (stage > 0 && now - timeline.stageStart(stage) < 3.0) return false;
        var window = FuriosoRules.window(timeline, now);
        if (window == null || !window.accepts(now)) return false;
        if (window.close() - now < 2.0) return false;
        send(new FuriosoNetwork.Request(weapon, playing.instance(),
                timeline.stageIndex(now), true, special));
        LOG.info("PM_FILM_CHAIN tick={} target={} yaw={} pitch={} stageStart={} speed={}",
                now, weapon, MC.player.getYRot(), MC.player.getXRot(),
                timeline.stageStart(stage), timeline.speed());
        return true;
    }

    /**
     * Updates the aim and then sends the rotation to the server, so the server applies actions
     * with the same yaw and pitch the client shows on this tick.
     */
    private static void aim(LivingEntity living) {
        updateAim();
        MC.player.connection.send(new ServerboundMovePlayerPacket.Rot(
                MC.player.getYRot(), MC.player.getXRot(), MC.player.onGround(),
                MC.player.horizontalCollision));
    }

    /**
     * Runs on every render frame of a started shot, but not while a screen is open; the Pianist
     * shot drives its own camera instead of the target aim.
     */
    private static void frame(RenderFrameEvent.Pre event) {
        if (!savedOptions || !running() || MC.player == null || MC.screen != null) return;
        if (pianistShot) {
            PianistFilmCamera.frame();
            return;
        }
        reservePromoCharge();
        updateAim();
    }

    /**
     * Called from both frame and tick during the promo charge. It locks the charge direction once,
     * waits until the player really moves at charge speed, and once the player is 1.8 blocks past
     * the target while the Allas charge plays, chains into wheels_industry.
     */
    private static void reservePromoCharge() {
        if (!promoShot || !phase.equals("promo-charge") || !AllasCharge.isCharging(MC.player)) return;
        var observed = FilmAudit.aim();
        if (observed == null) return;
        if (!chargeDirectionLocked) {
            var delta = observed.center().subtract(MC.player.position());
            // Minecraft yaw 0 faces +Z, so atan2(-dx, dz) gives the facing: a target 5 blocks
            // along +Z gives 0 degrees, and one 5 blocks along -X gives 90 degrees.
            chargeYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
            chargeDirectionLocked = true;
            status("promo-charge-moving");
        }
        // Pitch 0 gives a horizontal unit vector along the locked charge yaw.
        var direction = Vec3.directionFromRotation(0, chargeYaw);
        double speed = AllasCharge.walkSpeed(MC.player)
                * AllasCharge.speedRatio(MC.player, MC.level.getGameTime());
        // Horizontal distance moved since the previous tick; with an expected speed of 0.5 the
        // check needs at least 0.475 before going on.
        double actual = Math.hypot(MC.player.getX() - MC.player.xo,
                MC.player.getZ() - MC.player.zo);
        if (actual < speed * 0.95) return;
        // Signed distance of the player beyond the target centre along the charge direction; it is
        // negative before the player passes the target and must reach 1.8.
        double past = MC.player.position().subtract(observed.center()).dot(direction);
        double now = MC.level.getGameTime();
        var playing = ActionPlayback.forInput(MC.player, now);
        if (past < 1.8 || playing == null
                || !playing.inputTimeline().definition().id().equals(
                AllasChargeDefinition.ACTION.id())) {
            return;
        }
        // A chain that is accepted stops the run, records the brake point and hands over to the
        // wheel-equip phase; a refused chain retries on the next frame or tick.
        if (chain(playing, "wheels_industry", false, now)) {
            forward(false, false);
            releaseOrbit();
            brakePosition = MC.player.position();
            status("promo-reserved past=" + past);
            enter("promo-wheel-equip");
        }
    }

    /**
     * The fray shot delegates entirely to its own camera. Otherwise the target comes from the
     * Argalia observation, then the boss observation, then FilmAudit.aim, and nothing changes
     * unless that target is the filmed one and the eased aim exists.
     */
    private static void updateAim() {
        if (redMistFrayShot) {
            RedMistFrayFilmShot.frame(MC);
            return;
        }
        var bossObserved = bossShot ? BossFilmStage.observation() : null;
        var argaliaObserved = argaliaShot ? ArgaliaFilmStage.observation() : null;
        var observed = argaliaObserved != null
                ? new FilmAudit.Aim(argaliaObserved.target(), argaliaObserved.bounds())
                : bossObserved == null ? FilmAudit.aim()
                : new FilmAudit.Aim(bossObserved.target(), bossObserved.bounds());
        if (observed == null || !observed.target().equals(target) || smoothAim == null) return;
        // Moving more than 8 blocks since the last update (64 is 8 squared) resets the smoothing
        // to the current rotation; in the promo shot while holding Crystal Atelier it also starts
        // a 0.8 second look-back toward the target.
        if (aimPosition != null && MC.player.position().distanceToSqr(aimPosition) > 64.0) {
            smoothAim = new FilmAim(MC.player.getYRot(), MC.player.getXRot());
            if (promoShot && MC.player.getMainHandItem().is(ModItems.CRYSTAL_ATELIER.get())) {
                lookbackNanos = System.nanoTime();
                lookbackYaw = MC.player.getYRot();
                lookbackPitch = MC.player.getXRot();
                var behind = observed.center().subtract(MC.player.getEyePosition());
                // The start offset is wrapped into -180 to 180 degrees, so the look-back starts by
                // taking the shorter way round.
                lookbackArc = Mth.wrapDegrees((float) Math.toDegrees(
                        Math.atan2(-behind.x, behind.z)) - lookbackYaw);
            }
        }
        aimPosition = MC.player.position();
        var point = observed.center();
        // Angles are taken from the eyes toward the target centre, and a negative pitch looks up:
        // a centre 3 blocks higher and 4 blocks away gives atan2(3, 4), about 36.9 degrees, so the
        // pitch is about -36.9.
        var delta = point.subtract(MC.player.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y,
                Math.hypot(delta.x, delta.z)));
        if (lookbackNanos != 0L) {
            // t rises from 0 to 1 over 800 million nanoseconds, which is 0.8 seconds.
            double t = Math.clamp((System.nanoTime() - lookbackNanos) / 800_000_000D, 0, 1);
            // Smootherstep easing of the look-back turn
            double blend = t * t * t * (10 + t * (-15 + 6 * t));
            // Adds only the wrapped change to the original arc, so a moving target does not flip
            // the turn direction: with an arc of 170 and the target now at -175 relative to the
            // start, the correction is 15 and the arc becomes 185.
            float arc = lookbackArc + Mth.wrapDegrees(yaw - lookbackYaw - lookbackArc);
            MC.player.setYRot(lookbackYaw + (float) (arc * blend));
            MC.player.setXRot(lookbackPitch + (float) ((pitch - lookbackPitch) * blend));
            // The previous-tick rotation is set equal to the new one so that render interpolation
            // does not blend with the old angle.
            MC.player.yRotO = MC.player.getYRot();
            MC.player.xRotO = MC.player.getXRot();
            // The eased aim is reset to the look-back pose so that normal smoothing carries on
            // from there once the turn finishes.
            smoothAim = new FilmAim(MC.player.getYRot(), MC.player.getXRot());
            aimNanos = System.nanoTime();
            if (t >= 1) lookbackNanos = 0L;
            return;
        }
        // While the first Logic burst stage runs, up to its last marker plus one tick, the view
        // points straight ahead at yaw 0 and steeply up at pitch -75. With a marker at 0.5 seconds
        // and speed 1, this lasts 11 ticks after the stage starts.
        var current = ActionPlayback.forInput(MC.player, MC.level.getGameTime());
        if (current != null && current.weapon().equals("logic_atelier")
                && MC.level.getGameTime() - current.inputTimeline().stageStart(0)
                <= LogicAttackDefinition.BURST.stages().getFirst().markers().getLast()
                .seconds() * 20 / current.inputTimeline().speed() + 1) {
            yaw = 0F;
            pitch = -75F;
        }
        // During promo seeding the player faces yaw 180 and looks level.
        if (promoShot && (phase.equals("promo-seed")
                || phase.equals("promo-seed-wheels") || phase.equals("promo-equip"))) {
            yaw = 180F;
            pitch = 0F;
        }
        // Through the locked charge, the brake and the wheel equip, the player holds the charge
        // yaw with a slight downward pitch of 4 degrees.
        if (promoShot && ((phase.equals("promo-charge") && chargeDirectionLocked)
                || phase.equals("promo-brake")
                || phase.equals("promo-wheel-equip"))) {
            yaw = chargeYaw;
            pitch = 4F;
        }
        // The promo turn eases over 0.6 seconds with smoothstep, always turning in the negative
        // direction: from a turnYaw of 10 to a target of 100, the arc is -270.
        if (promoShot && phase.equals("promo-turn")) {
            double elapsed = (System.nanoTime() - turnNanos) / 1_000_000_000D;
            double t = Math.clamp(elapsed / 0.6, 0, 1);
            double arc = -((turnYaw - yaw) % 360 + 360) % 360;
            double angle = arc * t * t * (3 - 2 * t);
            MC.player.setYRot(turnYaw + (float) angle);
            MC.player.setXRot(4F);
            MC.player.yRotO = MC.player.getYRot();
            MC.player.xRotO = 4F;
            smoothAim = new FilmAim(MC.player.getYRot(), 4);
            aimNanos = System.nanoTime();
            return;
        }
        // The default path advances the eased aim by the real time elapsed in seconds and copies
        // it onto both the current and the previous-tick rotation.
        long nanos = System.nanoTime();
        smoothAim.advance(yaw, pitch, (nanos - aimNanos) / 1_000_000_000D);
        aimNanos = nanos;
        MC.player.setYRot((float) smoothAim.yaw());
        MC.player.setXRot((float) smoothAim.pitch());
        MC.player.yRotO = MC.player.getYRot();
        MC.player.xRotO = MC.player.getXRot();
    }

    /**
     * Public query that is true only while a started promo shot runs on an allowed local save.
     */
    public static boolean promoPresentation() {
        return Boolean.getBoolean("carmen.film") && promoShot && savedOptions
                && running() && MC != null && MC.getSingleplayerServer() != null
                && FilmStage.allowed(MC.getSingleplayerServer());
    }

    /**
     * Reports whether the use key is down while this controller is meant to hold it, during the
     * promo charge or the Argalia guard.
     */
    public static boolean holdsUse() {
        return Boolean.getBoolean("carmen.film")
                && ((promoShot && phase.equals("promo-charge"))
                || (argaliaShot && argaliaGuard))
                && MC != null && MC.options.keyUse.isDown();
    }

    /**
     * The main per-tick driver: it polls the control file, promotes a preparing stage to ready,
     * then enforces timeouts and target presence and runs the current phase.
     */
    private static void tick(ClientTickEvent.Post event) {
        MC = Minecraft.getInstance();
        age++;
        // The control file is checked every 5 ticks and deleted right after it is read, so an
        // operation runs only once; command catches its own failures.
        if (age % 5 == 0 && Files.isRegularFile(CONTROL)) {
            try {
                String operation = Files.readString(CONTROL).trim();
                Files.delete(CONTROL);
                command(operation);
            } catch (IOException e) { stop("failed: control file " + e.getMessage()); }
        }
        // The boss, fray, Argalia and Pianist stages report their target through observations, and
        // ready is entered only once the client can see that entity alive.
        if (bossShot && phase.equals("preparing")) {
            var observed = BossFilmStage.observation();
            if (observed != null) {
                target = observed.target();
                if (findTarget() != null) enter("ready");
            }
        }
        if (redMistFrayShot && phase.equals("preparing")) {
            var observed = RedMistFrayFilmStage.observation();
            if (observed != null) {
                target = observed.target();
                if (findTarget() != null) enter("ready");
            }
        }
        if (argaliaShot && phase.equals("preparing")) {
            var observed = ArgaliaFilmStage.observation();
            if (observed != null) {
                target = observed.target();
                if (findTarget() != null) enter("ready");
            }
        }
        if (pianistShot && phase.equals("preparing")) {
            var observed = PianistFilmStage.observation();
            if (observed != null) {
                target = observed.target();
                if (findTarget() != null) enter("ready");
            }
        }
        if (!running()) return;
        try {
            requireWorld();
            // Opening any screen or dying cancels the run.
            if (MC.screen != null || !MC.player.isAlive()) {
                stop("cancelled: screen opened or player died");
                return;
            }
            // Each phase may last at most 1,000 ticks in the Pianist shot, 400 in the fray shot or
            // 200 otherwise, which is 50, 20 or 10 seconds at 20 ticks per second, counted from
            // the last enter.
            if (age - entered > (pianistShot ? 1_000
                    : redMistFrayShot ? 400 : 200)) {
                stop("failed: timeout at " + phase);
                return;
            }
            LivingEntity living = findTarget();
            // Losing the target is only tolerated in the end phases, postroll, promo-finish and
            // auditing.
            if (living == null && !phase.equals("postroll")
                    && !phase.equals("promo-finish") && !phase.equals("auditing")) {
                stop("failed: target lost at " + phase);
                return;
            }
            if (living != null && !pianistShot) aim(living);
            double now = MC.level.getGameTime();
            var playing = ActionPlayback.forInput(MC.player, now);
            // The action is an empty string when nothing is playing, so the equals checks below
            // stay null-free.
            String action = playing == null ? "" : playing.inputTimeline().definition().id();
            // True from one tick after the Zelkova double chop hit onward; for example, a first
            // tick of 1000 with a 0.4 second hit at speed 1 gives 1009.
            boolean leavingZelkova = promoShot && action.equals("carmen:zelkova_double_chop")
                    && now >= playing.inputTimeline().firstTick() + ZelkovaAttackDefinition.INSTANCE
                    .hitSeconds() * 20 / playing.inputTimeline().speed() + 1;
            if (promoShot && age % 5 == 0) {
                LOG.info("PM_FILM_CLIENT phase={} action={} pos={} velocity={} grounded={} using={} sprint={}",
                        phase, action, MC.player.position(), MC.player.getDeltaMovement(),
                        MC.player.onGround(), MC.player.isUsingItem(), MC.player.isSprinting());
            }
            // Sprinting is switched off in the gun, backstab and Ranga-Durandal stretches of the
            // promo shot.
            if (promoShot && (phase.equals("guns") || phase.equals("backstab")
                    || (phase.equals("durandal") && playing != null
                    && playing.weapon().equals("ranga_workshop")))) {
                MC.options.keySprint.setDown(false);
                sprintOwned = false;
                MC.player.setSprinting(false);
            }
            // Walks forward while any weapon other than Logic plays and the target is more than
            // 1.25 blocks away horizontally.
            if (promoShot && (phase.equals("promo-opening") || phase.equals("promo-launch")
                    || phase.equals("guns"))) {
                var observed = FilmAudit.aim();
                forward(playing != null && !playing.weapon().equals("logic_atelier")
                        && observed != null && observed.center()
                        .subtract(MC.player.position()).horizontalDistance() > 1.25, false);
            }
            // Sprints at the target while it is more than 1.3 blocks away, until the Zelkova chop
            // leaves, and stands still once the Mook weapon plays.
            if (promoShot && (phase.equals("promo-zelkova") || phase.equals("mook"))
                    && playing != null && (playing.weapon().equals("durandal")
                    || playing.weapon().equals("zelkova_workshop"))) {
                var observed = FilmAudit.aim();
                forward(!leavingZelkova && observed != null && observed.center()
                        .subtract(MC.player.position()).horizontalDistance() > 1.3, !leavingZelkova);
            } else if (promoShot && playing != null
                    && playing.weapon().equals("mook_workshop") && phase.equals("mook")) {
                forward(false, false);
            }
            // Backs away whenever the target is closer than 13 blocks in these stretches, and
            // marks the keys as owned so that releaseOrbit later clears them.
            if (promoShot && (leavingZelkova || (phase.equals("mook") && playing != null
                    && playing.weapon().equals("mook_workshop")) || phase.equals("dive")
                    || phase.equals("promo-landing")
                    || (phase.equals("promo-charge") && !AllasCharge.isMoving(MC.player)))) {
                var observed = FilmAudit.aim();
                MC.options.keyDown.setDown(observed != null
                        && observed.center().subtract(MC.player.position())
                        .horizontalDistance() < 13);
                orbitOwned = true;
            }
            switch (phase) {
                // Sends one attack, then chains Durandal into wheels_industry once a window opens.
                case "promo-seed" -> {
                    if (!queued) { attack(); queued = true; }
                    if (playing != null && playing.weapon().equals("durandal")
                            && chain(playing, "wheels_industry", false, now)) {
                        enter("promo-seed-wheels");
                    }
                }
                case "promo-seed-wheels" -> {
                    if (playing != null && playing.weapon().equals("wheels_industry")
                            && chain(playing, "mook_workshop", false, now)) {
                        enter("promo-equip");
                    }
                }
                // Once Mook is equipped, the rotation snaps to 0, 0 both locally and on the
                // server, "preroll" is reported, and the opening begins.
                case "promo-equip" -> {
                    if (playing != null && playing.weapon().equals("mook_workshop")) {
                        MC.player.setYRot(0);
                        MC.player.setXRot(0);
                        smoothAim = new FilmAim(0, 0);
                        MC.player.connection.send(new ServerboundMovePlayerPacket.Rot(
                                0, 0, MC.player.onGround(),
                                MC.player.horizontalCollision));
                        status("preroll");
                        enter("promo-opening");
                    }
                }
                // Waits 40 ticks and then branches by shot type; each break skips the plain
                // opening attack below.
                case "preroll" -> {
                    if (age - entered >= 40) {
                        if (redMistFrayShot) {
                            RedMistFrayFilmShot.start(MC);
                            enter("red-mist-fray");
                            break;
                        }
                        if (pianistShot) {
                            var server = MC.getSingleplayerServer();
                            var id = MC.player.getUUID();
                            server.execute(() -> PianistFilmStage
                                    .start(server.getPlayerList().getPlayer(id)));
                            PianistFilmCamera.start();
                            enter("pianist-orbit");
                            break;
                        }
                        if (argaliaShot) {
                            var id = MC.player.getUUID();
                            var server = MC.getSingleplayerServer();
                            server.execute(() -> ArgaliaFilmStage
                                    .start(server.getPlayerList().getPlayer(id)));
                            enter("argalia-transition");
                            break;
                        }
                        if (bossShot) {
                            var id = MC.player.getUUID();
                            var server = MC.getSingleplayerServer();
                            server.execute(() -> BossFilmStage
                                    .start(server.getPlayerList().getPlayer(id)));
                            enter(bossTransitionShot ? "boss-transition" : "boss-defense");
                            break;
                        }
                        attack();
                        enter(promoShot ? "promo-opening" : "hammer");
                    }
                }
                case "red-mist-fray" -> {
                    if (RedMistFrayFilmShot.tick(MC, playing))
                        enter("postroll");
                }
                // The orbit ends once the Pianist camera reports an elapsed value of at least 40.
                case "pianist-orbit" -> {
                    if (PianistFilmCamera.elapsed() >= 40) {
                        status("pianist-orbit-end");
                        enter("postroll");
                    }
                }
                // The four Argalia phases share one handler that is driven by the stage
                // observation, where negative fired and pull values mean the event has not
                // happened yet.
                case "argalia-transition", "argalia-eruption", "argalia-launch", "argalia-hook" -> {
                    var observed = ArgaliaFilmStage.observation();
                    if (observed == null) break;
                    if (observed.motion().equals("ERUPTING")) {
                        // On the first erupting tick the use input is pressed and held as the
                        // guard.
                        if (phase.equals("argalia-transition")) {
                            MC.options.keyUse.setDown(true);
                            MC.gameMode.useItem(MC.player, InteractionHand.MAIN_HAND);
                            argaliaGuard = true;
                            enter("argalia-eruption");
                            status("argalia-right-button-held");
                        }
                        // Ten ticks after the eruption starts, the guard is released and walking
                        // begins, with a status written only when walking changes.
                        long elapsed = (long) now - observed.eruptionStart();
                        if (elapsed >= 10 && argaliaGuard) {
                            MC.options.keyUse.setDown(false);
                            if (MC.player.isUsingItem()) MC.gameMode.releaseUsingItem(MC.player);
                            argaliaGuard = false;
                            status("argalia-right-button-released");
                        }
                        boolean walk = elapsed >= 10;
                        if (walk != movingForward) status(walk
                                ? "argalia-forward-held" : "argalia-forward-released");
                        forward(walk, false);
                        ArgaliaFilmStage.forwardInput(walk);
                    } else if (observed.fired() >= 0L
                            && phase.equals("argalia-eruption")) {
                        status("argalia-forward-released-on-launch");
                        forward(false, false);
                        ArgaliaFilmStage.forwardInput(false);
                        enter("argalia-launch");
                    }
                    // A pull during the launch releases use and waits for the hook, and a hook
                    // ends in postroll.
                    if (observed.pull() >= 0L && phase.equals("argalia-launch")) {
                        MC.options.keyUse.setDown(false);
                        if (MC.player.isUsingItem()) MC.gameMode.releaseUsingItem(MC.player);
                        argaliaGuard = false;
                        enter("argalia-hook");
                    }
                    if (observed.hooked()) enter("postroll");
                }
                case "promo-opening" -> {
                    if (playing != null && playing.weapon().equals("mook_workshop")
                            && chain(playing, "old_boys_workshop", false, now)) {
                        enter("promo-launch");
                    }
                }
                case "promo-launch" -> {
                    if (playing != null && playing.weapon().equals("old_boys_workshop")
                            && chain(playing, "logic_atelier", true, now)) enter("guns");
                }
                // The guard is held once, when a transform impact is 0 to 9 ticks away (an impact
                // at 500 seen at tick 492 is 8 ticks away), and released 12 ticks after the burst.
                case "boss-transition" -> {
                    var observed = BossFilmStage.observation();
                    if (observed != null && !queued && observed.motion().equals("TRANSFORMING")
                            && observed.impact() - now <= 9 && observed.impact() >= now) {
                        send(new ActionNetwork.Request(
                                new ActionInput(ActionInput.Button.USE, true)));
                        queued = true;
                        status("red-mist-guard-held ticksUntilContact=" + (observed.impact() - now));
                    }
                    if (observed != null && observed.burstAt() >= 0L
                            && now - observed.burstAt() >= 12) {
                        send(new ActionNetwork.Request(
                                new ActionInput(ActionInput.Button.USE, false)));
                        status("red-mist-guard-released");
                        enter("postroll");
                    }
                }
                case "boss-defense" -> {
                    var observed = BossFilmStage.observation();
                    if (observed == null) break;
                    // A kneeling boss ends the defense and opens the riposte.
                    if (observed.kneeling()) {
                        enter("boss-riposte-ready");
                        break;
                    }
                    // Orbiting starts at the first backstep and pauses while the mimicry backstep
                    // action plays.
                    if (observed.backstep() && orbitStarted < 0L) orbitStarted = age;
                    boolean orbit = orbitStarted >= 0L
                            && !action.equals("carmen:mimicry_backstep");
                    if (orbit) {
                        MC.options.keyLeft.setDown(true);
                        double distance = observed.bounds().getCenter()
                                .subtract(MC.player.position()).horizontalDistance();
                        // Since && binds tighter than ||, the player backs away when closer than 7
                        // blocks, or while the boss is pursuing within 35 ticks of the orbit
                        // starting.
                        MC.options.keyDown.setDown(distance < 7 || observed.motion()
                                .equals("PURSUING") && age - orbitStarted < 35);
                        orbitOwned = true;
                    } else releaseOrbit();
                    // Guard only once per stroke, just before its impact
                    if ((!observed.motion().equals("TRANSFORMING")
                            && !observed.motion().equals("ATTACKING"))
                            && (observed.backstep() || observed.burstAt() < 0L)
                            || observed.start() == defendedStart
                            || observed.impact() - now > 3
                            || observed.impact() < now) break;
                    send(new ActionNetwork.Request(
                            new ActionInput(ActionInput.Button.USE, true)));
                    send(new ActionNetwork.Request(
                            new ActionInput(ActionInput.Button.USE, false)));
                    defendedStart = observed.start();
                    status("boss-defense input stroke=" + observed.stroke()
                            + " motion=" + observed.motion());
                }
                // Waits for the current action to finish before tapping to start the fray.
                case "boss-riposte-ready" -> {
                    if (playing == null) {
                        releaseOrbit();
                        tapKaliR();
                        enter("boss-riposte-select");
                    }
                }
                // Confirms the selection once the fray selection is active.
                case "boss-riposte-select" -> {
                    if (IntoTheFray.selecting(MC.player)) {
                        IntoTheFrayClient.send(true);
                        enter("boss-riposte-launch");
                    }
                }
                // Taps again once exactly one fray target is marked.
                case "boss-riposte-launch" -> {
                    var observed = BossFilmStage.observation();
                    if (observed != null && observed.frayTargets() == 1) {
                        tapKaliR();
                        enter("boss-riposte-hit");
                    }
                }
                // After the fray hit lands and the fray has ended, the player backs away into
                // postroll.
                case "boss-riposte-hit" -> {
                    var observed = BossFilmStage.observation();
                    if (observed != null && observed.frayHit() && playing == null
                            && !IntoTheFray.active(MC.player)) {
                        MC.options.keyDown.setDown(true);
                        orbitOwned = true;
                        enter("postroll");
                    }
                }
                // A second attack is queued once, and the chain into Logic is attempted only in
                // stage 1 of the Old Boys attack.
                case "hammer" -> {
                    if (playing != null && action.equals("carmen:old_boys_attack")) {
                        if (!queued) { attack(); queued = true; }
                        if (playing.inputTimeline().stageIndex(now) == 1
                                && chain(playing, "logic_atelier", true, now)) {
                            enter("guns");
                        }
                    }
                }
                // Any action other than the shotgun burst while Logic plays aborts the run; the
                // chain into Ranga also holds forward.
                case "guns" -> {
                    if (playing != null && playing.weapon().equals("logic_atelier")) {
                        if (!action.equals("carmen:logic_shotgun_burst")) {
                            throw new IllegalStateException(
                                    "Expected shotgun burst, got " + action);
                        }
                        if (chain(playing, "ranga_workshop", true, now)) {
                            MC.options.keyUp.setDown(true);
                            movingForward = true;
                            enter("backstab");
                        }
                    }
                }
                case "backstab" -> {
                    if (playing != null && playing.weapon().equals("ranga_workshop")) {
                        if (!action.equals("carmen:ranga_backstab")) {
                            throw new IllegalStateException(
                                    "Expected backstab, got " + action);
                        }
                        MC.options.keyUp.setDown(true);
                        movingForward = true;
                        if (chain(playing, "durandal", false, now)) enter("durandal");
                    }
                }
                // The player sprints toward the target while it is more than 1.7 blocks away.
                case "durandal" -> {
                    if (playing != null && playing.weapon().equals("durandal")) {
                        if (!action.equals("carmen:durandal_slash")) {
                            throw new IllegalStateException(
                                    "Expected Durandal attack, got " + action);
                        }
                        var observed = FilmAudit.aim();
                        boolean approach = observed != null
                                && observed.center().subtract(MC.player.position())
                                .horizontalDistance() > 1.7;
                        MC.options.keySprint.setDown(approach);
                        sprintOwned = approach;
                        MC.options.keyUp.setDown(approach);
                        movingForward = approach;
                        var timeline = playing.inputTimeline();
                        int stage = timeline.stageIndex(now);
                        // Because durandalQueuedStage starts at -1, one attack is queued in stage
                        // 0, and stage 1 then chains into Zelkova for the promo shot or into
                        // Wheels otherwise.
                        if (stage == 0 && stage > durandalQueuedStage
                                && (stage == 0 || now - timeline.stageStart(stage) >= 3)) {
                            attack(); durandalQueuedStage = stage;
                        }
                        if (stage == 1 && chain(playing,
                                promoShot ? "zelkova_workshop" : "wheels_industry",
                                promoShot, now)) {
                            // Forward and sprint are released as the next weapon takes over.
                            MC.options.keySprint.setDown(false);
                            sprintOwned = false;
                            MC.options.keyUp.setDown(false);
                            movingForward = false;
                            enter(promoShot ? "promo-zelkova" : "wheels");
                        }
                    }
                }
                case "promo-zelkova" -> {
                    if (playing != null && playing.weapon().equals("zelkova_workshop")
                            && chain(playing, "mook_workshop", true, now)) enter("mook");
                }
                // Wheels must be in its slam stage 1 here, or the run aborts.
                case "wheels" -> {
                    if (playing != null && playing.weapon().equals("wheels_industry")) {
                        if (playing.inputTimeline().stageIndex(now) != 1) {
                            throw new IllegalStateException("Expected Wheels slam entry");
                        }
                        if (chain(playing, "mook_workshop", true, now)) enter("mook");
                    }
                }
                // Only the full Mook wave action is accepted before chaining into the Old Boys
                // dive.
                case "mook" -> {
                    if (playing != null && playing.weapon().equals("mook_workshop")) {
                        if (!action.equals(MookWaveDefinition.ACTION.id())) {
                            throw new IllegalStateException(
                                    "Expected full Mook release, got " + action);
                        }
                        if (chain(playing, "old_boys_workshop", true, now)) enter("dive");
                    }
                }
                // queued records that the airborne hold was seen, and a landing without it aborts
                // the run.
                case "dive" -> {
                    if (playing != null && action.equals(OldBoysSlamDefinition.AIR_HOLD.id())) queued = true;
                    if (playing != null && action.equals(OldBoysSlamDefinition.LAND.id())) {
                        if (!queued) throw new IllegalStateException("Slam was not airborne");
                        enter(promoShot ? "promo-landing" : "landing");
                    }
                }
                // Chains the slam landing into Allas, then holds use to charge, with the charge
                // direction unlocked again.
                case "promo-landing" -> {
                    if (playing != null && action.equals(OldBoysSlamDefinition.LAND.id())
                            && chain(playing, "allas_workshop", true, now)) {
                        chargeDirectionLocked = false;
                        MC.options.keyUse.setDown(true);
                        enter("promo-charge");
                    }
                }
                // While charging, the controller stops orbiting, sprints forward and tries to
                // reserve the wheels chain.
                case "promo-charge" -> {
                    if (AllasCharge.isCharging(MC.player)) {
                        releaseOrbit();
                        forward(true, true);
                        reservePromoCharge();
                    }
                }
                // Once Wheels plays, use is released, the braking distances are reported and the
                // server is told where the player parked and which way they face, and then the
                // turn starts.
                case "promo-wheel-equip" -> {
                    if (playing != null && playing.weapon().equals("wheels_industry")) {
                        MC.options.keyUse.setDown(false);
                        var observed = FilmAudit.aim();
                        status("promo-braked distance="
                                + MC.player.position().distanceTo(brakePosition)
                                + " targetDistance=" + (observed == null ? -1
                                : observed.center().subtract(MC.player.position())
                                .horizontalDistance()));
                        var position = MC.player.position();
                        var direction = Vec3.directionFromRotation(0, chargeYaw);
                        MC.getSingleplayerServer().execute(() ->
                                FilmAudit.parked(position, direction));
                        turnYaw = chargeYaw;
                        turnNanos = System.nanoTime();
                        enter("promo-turn");
                    }
                }
                // Chains into Crystal Atelier at most once while turning, and moves on after 16
                // ticks whether or not that chain was accepted.
                case "promo-turn" -> {
                    if (playing != null && playing.weapon().equals("wheels_industry")
                            && !queued && chain(playing, "crystal_atelier", true, now)) {
                        queued = true;
                    }
                    if (age - entered >= 16) enter("promo-crystal");
                }
                // enter cleared queued, so the Crystal chain is retried here until it is accepted,
                // and the phase ends once Crystal Atelier plays.
                case "promo-crystal" -> {
                    if (playing != null && playing.weapon().equals("wheels_industry") && !queued) {
                        queued = chain(playing, "crystal_atelier", true, now);
                    }
                    if (playing != null && playing.weapon().equals("crystal_atelier")) {
                        forward(false, false);
                        enter("promo-finish");
                    }
                }
                case "promo-finish" -> { if (age - entered >= 36) enter("postroll"); }
                case "landing" -> {
                    if (playing == null) enter("postroll");
                }
                case "postroll" -> {
                    // Boss shots release the orbit keys after 18 ticks of postroll.
                    if (bossShot && age - entered >= 18) releaseOrbit();
                    // Postroll lasts 12 ticks for Argalia, Red Mist transition and fray shots, 28
                    // for other boss shots and 40 otherwise.
                    if (age - entered >= (argaliaShot || bossTransitionShot
                            || redMistFrayShot ? 12
                            : bossShot ? 28 : 40)) {
                        String cameraResult = pianistShot
                                ? PianistFilmCamera.result()
                                : redMistFrayShot
                                ? RedMistFrayFilmShot.result() : "";
                        // The phase is set without enter, so no status is written, but entered is
                        // reset so that the timeout still ends the run if the server never
                        // answers.
                        phase = "auditing";
                        entered = age;
                        // The stage result is computed on the server thread from the server's own
                        // player entity.
                        MC.getSingleplayerServer().execute(() -> {
                            String result = redMistFrayShot
                                    ? RedMistFrayFilmStage.result(MC
                                    .getSingleplayerServer().getPlayerList()
                                    .getPlayer(MC.player.getUUID()))
                                    : pianistShot
                                    ? PianistFilmStage.result(MC
                                    .getSingleplayerServer().getPlayerList()
                                    .getPlayer(MC.player.getUUID()))
                                    : argaliaShot
                                    ? ArgaliaFilmStage.result(MC
                                    .getSingleplayerServer().getPlayerList()
                                    .getPlayer(MC.player.getUUID()))
                                    : bossShot ? BossFilmStage.result(MC.getSingleplayerServer().getPlayerList()
                                    .getPlayer(MC.player.getUUID()))
                                    : FilmAudit.result();
                            // The ternary binds last, so camera shots pass only when both the
                            // stage result and the camera result start with "PASS", and other
                            // shots need only the stage result; a stage FAIL with a camera PASS
                            // still fails.
                            boolean passed = result.startsWith("PASS")
                                    && (pianistShot || redMistFrayShot)
                                    ? cameraResult.startsWith("PASS") : result.startsWith("PASS");
                            // The final stop runs back on the client thread.
                            MC.execute(() -> stop((passed ? "complete " : "failed: ") + result
                                    + " " + cameraResult));
                        });
                    }
                }
                // Waits for the server's verdict, which arrives through stop.
                case "auditing" -> {}
                default -> throw new IllegalStateException("Unknown phase " + phase);
            }
        } catch (Exception e) {
            stop("failed: " + e.getMessage());
        }
    }

    private FilmController() {
    }
}
