/*
 * Drives the client side of the arena transition scene. It takes State and Story packets from the
 * server and keeps their fade, reveal and dialogue clocks in shared static fields. While a
 * transition runs it blocks movement input, and in phase two it hides terrain and render states
 * outside the current slot. Each call to renderFinal draws the black overlay and the dialogue,
 * advances the playback and sends Ready packets back to the server. register must run first to
 * hook these listeners, and clear resets everything when the player logs out, leaves the dimension
 * or loses the connection.
 */
package dev.carmen.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryAwakeningTimeline;
import dev.carmen.network.FieryInvitationSceneNetwork;
import dev.carmen.registry.ModWorldgen;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.world.entity.player.Input;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only transition state, render filtering, readiness and input fencing. */
public final class FieryInvitationSceneClient {
    /**
     * Last accepted scene state; null means no scene, and most queries then report inactive or a
     * zero centre.
     */
    private static FieryInvitationSceneNetwork.State state;
    /**
     * Time from seconds() at which the fade to black began, so pause time is excluded.
     */
    private static double fadeStarted;
    /**
     * Start of the fade back in for a non-story scene; negative means no fade back in is running.
     */
    private static double revealStarted = -1.0;
    /**
     * Counts full-black frames in stage 1; the second one triggers the stage 1 acknowledgement.
     */
    private static int blackFrames;
    /**
     * Consecutive frames on which renderReady passed in stage 3; any failing frame resets it to
     * zero.
     */
    private static int readyFrames;
    /**
     * Limits Ready packets to one per accepted state; receive resets it.
     */
    private static boolean acknowledged;
    /**
     * The lighting fence is queued once per accepted state, and lightingReady is set only by that
     * queued callback.
     */
    private static boolean lightingFenceQueued;
    private static boolean lightingReady;
    private static final double FADE_SECONDS = 0.45;
    /**
     * Transition id of the running story; zero means no story owns the scene.
     */
    private static long storyToken;
    private static UUID storySession;
    /**
     * When the story's black screen and dialogue began; negative until stage 2 or 3 arrives, which
     * also holds back the opening music.
     */
    private static double blackStarted = -1.0;
    /**
     * Set on the first frame in stage 4 once audio and reveal music have both started; until then
     * the screen stays black and no line is shown.
     */
    private static double storyRevealStarted = -1.0;
    /**
     * Last dialogue line drawn, so a line's cue plays only when the line changes.
     */
    private static int lastLine = -1;
    /**
     * Ensures CHARGE_READY is sent at most once per story.
     */
    private static boolean chargeAcknowledged;
    /**
     * Loaded lazily on the first active story and kept across stories and clears.
     */
    private static List<String> dialogue;
    /**
     * Together with pausedSeconds, lets seconds() freeze while the game is paused.
     */
    private static double pausedAt = -1.0;
    private static double pausedSeconds;
    private static final FieryAwakeningTimeline.Playback dialoguePlayback =
            new FieryAwakeningTimeline.Playback();

    /**
     * Hooks the input, audio and camera helpers, the two payload handlers and the game event
     * listeners; call it once during client setup.
     */
    public static void register(IEventBus bus) {
        FieryAwakeningInput.register();
        FieryAwakeningAudio.register();
        FieryAwakeningCamera.register(bus);
        bus.addListener(
                RegisterClientPayloadHandlersEvent.class,
                event -> {
                    event.register(
                            FieryInvitationSceneNetwork.State.TYPE,
                            (payload, context) -> receive(payload));
                    event.register(
                            FieryInvitationSceneNetwork.Story.TYPE,
                            (packet, context) -> {
                                // Ignores a packet that repeats the current situation. For
                                // example, active with token 7 while storyToken is 7 is ignored,
                                // and inactive with token 5 while storyToken is 7 is ignored.
                                if (packet.active() && packet.transitionId() == storyToken
                                        || !packet.active() && packet.transitionId() != storyToken)
                                    return;
                                // Audio and camera are reset before the input is switched and all
                                // story clocks are zeroed, so nothing carries over from the
                                // previous story.
                                FieryAwakeningAudio.clear();
                                FieryAwakeningCamera.clear();
                                if (packet.active()) FieryAwakeningInput.begin(); else FieryAwakeningInput.end();
                                storyToken = packet.active() ? packet.transitionId() : 0L;
                                storySession = packet.active() ? packet.session() : null;
                                storyRevealStarted = -1.0;
                                blackStarted = -1.0;
                                lastLine = -1;
                                chargeAcknowledged = false;
                                // A failed dialogue read throws out of this handler, since
                                // readDialogue turns it into an IllegalStateException.
                                if (packet.active() && dialogue == null) dialogue = readDialogue();
                                // Ending a story also drops the scene state and any pending
                                // non-story reveal.
                                if (!packet.active()) { revealStarted = -1.0; state = null; }
                            });
                });
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> clear());
        NeoForge.EVENT_BUS.addListener(
                ClientTickEvent.Post.class,
                event -> {
                    var mc = Minecraft.getInstance();
                    // Leaving the arena dimension while a scene is held discards it.
                    if (state != null
                            && mc.level != null
                            && !mc.level.dimension().equals(ModWorldgen.FIERY_INVITATION_ARENA))
                        clear();
                });
        NeoForge.EVENT_BUS.addListener(MovementInputUpdateEvent.class, event -> {
            // Key presses are replaced with empty input for every nonzero stage, so the player
            // cannot move during the transition.
            if (transitioning()) event.getInput().keyPresses = Input.EMPTY;
        });
        NeoForge.EVENT_BUS.addListener(ExtractLevelRenderStateEvent.class, event -> {
            if (!phaseTwo()) return;
            var extracted = event.getRenderState();
            // In phase two, drop entities, block entities and block-breaking overlays outside the current slot.
            extracted.entityRenderStates.removeIf(entity -> !insideCurrentSlot(entity.x, entity.z));
            extracted.blockEntityRenderStates.removeIf(entity ->
                    !insideCurrentSlot(entity.blockPos.getX(), entity.blockPos.getZ()));
            extracted.blockBreakingRenderStates.removeIf(block ->
                    !insideCurrentSlot(block.blockPos().getX(), block.blockPos().getZ()));
        });
    }

    /**
     * Drops packets with a phase outside 1–2 or a stage outside 0–4. An exact repeat of the
     * current state is ignored so that the acknowledgement and frame counters are not reset.
     */
    private static void receive(FieryInvitationSceneNetwork.State packet) {
        if (packet.phase() < 1 || packet.phase() > 2
                || packet.stage() < 0 || packet.stage() > 4) return;
        if (state != null && state.equals(packet)) return;
        // Same transition means the same id and the same arena centre.
        var same = state != null
                && state.transitionId() == packet.transitionId()
                && state.centerX() == packet.centerX()
                && state.centerZ() == packet.centerZ();
        // A repeated stage 1 for the same, already hidden transition keeps its fade clock.
        var wasHidden = state != null && state.stage() != 0;
        // storyToken of zero means no story, so a transition id of zero never counts as a story.
        var story = packet.transitionId() != 0 && packet.transitionId() == storyToken;
        // Restarts the fade clock for a new transition, or for one that was visible, and starts
        // the story camera from the same instant.
        if (packet.stage() == 1 && (!same || !wasHidden)) {
            fadeStarted = seconds();
            if (story) FieryAwakeningCamera.begin(fadeStarted);
        }
        if (packet.stage() == 2
                || packet.stage() == 3) {
            // Joining at stage 2 or 3 starts with the screen already faded out.
            fadeStarted = seconds() - (story ? 2.0 : FADE_SECONDS);
            // The blackStarted guard starts dialogue and audio only once per story, so stage 3
            // arriving after stage 2 does not restart them.
            if (story && blackStarted < 0) {
                blackStarted = seconds();
                dialoguePlayback.begin(false);
                FieryAwakeningAudio.begin();
                FieryAwakeningCamera.clear();
            }
        }
        // Stage 4 restarts playback in reveal mode and begins the reveal music. storyRevealStarted
        // stays negative until renderFinal sees both the audio and the music running.
        if (packet.stage() == 4 && story) {
            storyRevealStarted = -1.0;
            dialoguePlayback.begin(true);
            FieryAwakeningAudio.begin();
            FieryAwakeningAudio.prepareReveal();
            BossMusicClient.startFieryReveal(storySession);
        }
        // A fade back in runs only when a non-story scene returns to stage 0 from a hidden stage;
        // otherwise it is cancelled.
        revealStarted = packet.stage() == 0
                && wasHidden
                && !story
                ? seconds() : -1.0;
        // Every accepted state starts a fresh readiness cycle, so each stage can be acknowledged
        // once.
        acknowledged = false;
        lightingReady = false;
        lightingFenceQueued = false;
        readyFrames = 0;
        blackFrames = 0;
        state = packet;
        // Stage 0 of a story ends it but keeps the state, so active() can still report the scene
        // at its centre.
        if (packet.stage() == 0 && story) {
            FieryAwakeningInput.end();
            FieryAwakeningAudio.clear();
            FieryAwakeningCamera.clear();
            storyToken = 0;
            storySession = null;
            storyRevealStarted = -1.0;
            blackStarted = -1.0;
            lastLine = -1;
        }
        // Entering stage 3 asks the renderer to update sections, which renderReady then waits on.
        if (packet.stage() == 3
                && Minecraft.getInstance().level != null)
            Minecraft.getInstance().levelRenderer.needsUpdate();
    }

    /**
     * A nonzero stage is active anywhere in the arena dimension. At stage 0 the scene is active
     * only when the player's nearest arena centre matches the state's centre.
     */
    public static boolean active() {
        var mc = Minecraft.getInstance();
        if (state == null || mc.level == null || mc.player == null
                || !mc.level.dimension().equals(ModWorldgen.FIERY_INVITATION_ARENA))
            return false;
        var local = BossArenaLayout.nearestCenter(mc.player.blockPosition().getX(), mc.player.blockPosition().getZ());
        return state.stage() != 0 || local.x() == state.centerX()
                && local.z() == state.centerZ();
    }

    public static boolean phaseTwo() {
        return active() && state.phase() == 2;
    }

    public static int centerX() {
        return state == null ? 0 : state.centerX();
    }

    public static int centerZ() {
        return state == null ? 0 : state.centerZ();
    }

    /** True while an active scene is at any nonzero stage; movement input is suppressed meanwhile. */
    public static boolean transitioning() {
        return active() && state.stage() != 0;
    }

    /**
     * True only while the current state belongs to the running story's transition.
     */
    private static boolean story() {
        return state != null && storyToken != 0 && state.transitionId() == storyToken;
    }

    public static boolean ownsStoryInput() { return storyToken != 0; }
    /**
     * Holds the voice clock only in stage 4 before the reveal has started.
     */
    static boolean voiceClockReady() {
        return state == null || state.stage() != 4
                || storyRevealStarted >= 0.0;
    }

    /**
     * Reveal music waits for this session until renderFinal records the reveal start.
     */
    static boolean delaysRevealMusic(UUID session) {
        return session.equals(storySession) && storyRevealStarted < 0.0;
    }

    static boolean delaysOpeningMusic(UUID session) {
        return session.equals(storySession) && blackStarted < 0.0;
    }

    /**
     * Moves the fade clock to the moment the opening began, so the story opacity timeline is
     * measured from there.
     */
    static void openingStarted(double now) {
        fadeStarted = now;
        BossMusicClient.fadeFieryOpening(storySession);
    }

    /**
     * Skipping is allowed only in the story's black stages 2 and 3; the audio group follows the
     * line playback skips to.
     */
    static void skipDialogue() {
        if (!story() || state.stage() < 2
                || state.stage() > 3) return;
        var clock = FieryAwakeningAudio.clock(seconds());
        if (dialoguePlayback.skip(clock)) FieryAwakeningAudio.group(dialoguePlayback.current());
    }

    /**
     * Outside phase two the same list instance comes back; otherwise a new list holds only
     * sections whose render origin lies in the current slot.
     */
    public static ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleTerrain(
            ObjectArrayList<SectionRenderDispatcher.RenderSection> original) {
        if (!phaseTwo()) return original;
        var filtered = new ObjectArrayList<SectionRenderDispatcher.RenderSection>(original.size());
        for (var section : original) {
            var origin = section.getRenderOrigin();
            if (insideCurrentSlot(origin.getX(), origin.getZ())) filtered.add(section);
        }
        return filtered;
    }



    /**
     * Half-open square 256 blocks wide around the centre. For centre 0, x = -128 is inside and x =
     * 128 is outside.
     */
    private static boolean insideCurrentSlot(double x, double z) {
        var radius = 128;
        return x >= (double) centerX() - radius && x < (double) centerX() + radius
                && z >= (double) centerZ() - radius && z < (double) centerZ() + radius;
    }

    public static boolean terrainVisible(int blockX, int blockZ) {
        return !phaseTwo() || insideCurrentSlot(blockX, blockZ);
    }

    /**
     * Runs the per-frame scene work: camera, dialogue, overlay, text and readiness
     * acknowledgements.
     */
    public static void renderFinal(GuiRenderState guiState) {
        var mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            // Without a connection, drop all scene state, whether or not the scene is active.
            clear();
            return;
        }
        if (!active()) return;
        var now = seconds();
        var story = story();
        FieryAwakeningCamera.update();
        var line = -1;
        // The playback reads the audio clock rather than wall time, so dialogue lines stay in step
        // with the voice audio.
        if (story && state.stage() >= 2) {
            var clock = FieryAwakeningAudio.clock(now);
            line = dialoguePlayback.extract(clock);
            FieryAwakeningAudio.group(line);
            if (state.stage() == 4
                    && storyRevealStarted < 0.0
                    && FieryAwakeningAudio.started()
                    && BossMusicClient.fieryRevealStarted(storySession)) {
                storyRevealStarted = now;
            }
            if (state.stage() == 4
                    && (dialoguePlayback.current() == 5
                            && dialoguePlayback.remainingSeconds(clock) <= 1.0
                            || dialoguePlayback.complete()) && !chargeAcknowledged) {
                chargeAcknowledged = true;
                ClientPacketDistributor.sendToServer(new FieryInvitationSceneNetwork.Ready(
                        state.transitionId(), FieryInvitationSceneNetwork.CHARGE_READY));
            }
            // No line is shown in stage 4 until the reveal clock has started.
            if (state.stage() == 4
                    && storyRevealStarted < 0.0) line = -1;
        }
        // For a story, stage 0 gives 0 and stage 4 stays 1 until the reveal, then follows the
        // reveal timeline. Other story stages give 0 while the camera waits, then follow the
        // opening timeline. For a non-story scene, a hidden stage fades in over 0.45 s (0.225 s
        // gives 0.5), and stage 0 fades out from revealStarted.
        var opacity = story
                ? state.stage() == 0 ? 0.0
                : state.stage() == 4
                ? storyRevealStarted < 0.0 ? 1.0
                : FieryAwakeningTimeline.opacity(true, now - storyRevealStarted)
                : FieryAwakeningCamera.waiting() ? 0.0
                : FieryAwakeningTimeline.opacity(false, now - fadeStarted)
                : state.stage() != 0
                ? Math.clamp((now - fadeStarted) / FADE_SECONDS, 0, 1)
                : revealStarted < 0 ? 0
                : 1 - Math.clamp((now - revealStarted) / FADE_SECONDS, 0, 1);
        if (opacity > 0) {
            var graphics = new GuiGraphicsExtractor(mc, guiState, 0, 0);
            graphics.nextStratum();
            graphics.fill(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                    (int) Math.ceil(opacity * 255) << 24);
            // Loading, rendering or paused text appears only over a fully black non-story screen.
            if (opacity >= 1 && !story) {
                var loading = Component.translatable(mc.isPaused()
                        ? "message.carmen.fiery_scene_paused"
                        : state.stage() == 3
                        ? "message.carmen.fiery_scene_rendering"
                        : "message.carmen.fiery_scene_loading");
                graphics.text(mc.font, loading,
                        (mc.getWindow().getGuiScaledWidth() - mc.font.width(loading)) / 2,
                        mc.getWindow().getGuiScaledHeight() / 2 + 12, 0xFF999999);
            }
        }
        if (story && state.stage() >= 2) {
            if (line < 0 && state.stage() == 4
                    && dialoguePlayback.complete()) line = 5;
            if (line >= 0) {
                if (line != lastLine) {
                    lastLine = line;
                    if (FieryAwakeningTimeline.cue(line)) BattleDialogueCue.play();
                }
                var graphics = new GuiGraphicsExtractor(mc, guiState, 0, 0);
                graphics.nextStratum();
                var width = mc.getWindow().getGuiScaledWidth();
                var y = mc.getWindow().getGuiScaledHeight() / 2 + 24;
                // When artwork draws nothing for this line, the dialogue text is wrapped to the
                // screen width minus 40, never under 80, and each row is centred.
                if (!FieryAwakeningArtwork.render(graphics, line, width,
                        mc.getWindow().getGuiScaledHeight())) {
                    for (var text : mc.font.split(Component.literal(
                            FieryAwakeningTimeline.text(dialogue, line)), Math.max(80, width - 40))) {
                        graphics.text(mc.font, text, (width - mc.font.width(text)) / 2, y, -1);
                        y += mc.font.lineHeight + 2;
                    }
                }
            }
        }
        // ++blackFrames runs only on full-black frames because of short-circuiting, so the
        // acknowledgement comes on the second such frame.
        if (state.stage() == 1 && opacity >= 1 && ++blackFrames >= 2)
            acknowledge(1);
        if (state.stage() == 3) {
            readyFrames = renderReady(mc) ? readyFrames + 1 : 0;
            // A story also waits for its dialogue to finish before reporting stage 3.
            if (readyFrames >= 3 && (!story || dialoguePlayback.complete()))
                acknowledge(3);
        }
        // Stage 4 of a story is acknowledged once playback is complete.
        if (story && state.stage() == 4
                && dialoguePlayback.complete()) acknowledge(4);
    }


    /**
     * Reports whether the slot around the player is loaded, lit and compiled. Each check returns
     * false early, so the expensive checks run only after the cheaper ones pass.
     */
    private static boolean renderReady(Minecraft mc) {
        if (mc.player == null || mc.level == null) return false;
        if (state.phase() == 2 && !FieryInvitationSceneRenderer.loaded()) return false;
        var feet = mc.player.blockPosition();
        var local = BossArenaLayout.nearestCenter(feet.getX(), feet.getZ());
        if (local.x() != state.centerX() || local.z() != state.centerZ()) return false;
        // The chunks around the player's feet must be loaded.
        for (var dx = -16; dx <= 16; dx += 16) for (var dz = -16; dz <= 16; dz += 16) {
            if (!mc.level.hasChunkAt(new BlockPos(feet.getX() + dx, feet.getY(), feet.getZ() + dz)))
                return false;
        }
        var viewDistance = mc.options.getEffectiveRenderDistance();
        // Chunks covering centre - 108 through centre + 107 that lie within view distance of the
        // player's chunk must be present. For centre 0 this means chunks -7 through 6 on each
        // axis.
        for (var x = (state.centerX() - 108) >> 4;
                x <= (state.centerX() + 107) >> 4; x++)
            for (var z = (state.centerZ() - 108) >> 4;
                    z <= (state.centerZ() + 107) >> 4; z++)
                if (ChunkTrackingView.isInViewDistance(feet.getX() >> 4, feet.getZ() >> 4,
                        viewDistance, x, z) && !mc.level.hasChunk(x, z)) return false;
        // Loaded chunks may still be relighting; wait until a queued light update has run.
        if (!lightingFenceQueued) {
            lightingFenceQueued = true;
            // Ignore the fence if the scene state or the level changed in the meantime.
            var expected = state;
            var level = mc.level;
            // The callback runs once the light updates queued before it have been processed, which
            // is what marks lighting as caught up.
            level.queueLightUpdate(() -> {
                if (state == expected && Minecraft.getInstance().level == level) {
                    lightingReady = true;
                    // Rebuild sections once lighting has caught up.
                    Minecraft.getInstance().levelRenderer.needsUpdate();
                }
            });
        }
        // Both the fence and an empty light-engine queue are required.
        if (!lightingReady || mc.level.getLightEngine().hasLightWork()) return false;
        // A renderer exposing its own terrain readiness check decides directly.
        if (mc.levelRenderer instanceof FieryInvitationTerrain terrain)
            return terrain.carmen$terrainReady(feet);
        // Without the section-work hook, never report readiness.
        if (!(mc.levelRenderer.getSectionRenderDispatcher()
                instanceof FieryInvitationSectionWork work)
                || !work.carmen$sectionWorkUploaded()) return false;
        // Dirty visible sections block readiness, except uncompiled ones still missing neighbours.
        for (var section : visibleTerrain(mc.levelRenderer.getVisibleSections())) {
            if (!section.isDirty()) continue;
            var mesh = section.getSectionMesh();
            if (mesh != CompiledSectionMesh.UNCOMPILED || section.hasAllNeighbors()) return false;
        }
        // Finally, the section under the player's feet must be compiled and visible.
        return mc.levelRenderer.isSectionCompiledAndVisible(feet.below());
    }

    /**
     * Sends Ready at most once per accepted state, carrying the current transition id and the
     * given stage.
     */
    private static void acknowledge(int stage) {
        if (acknowledged) return;
        acknowledged = true;
        ClientPacketDistributor.sendToServer(new FieryInvitationSceneNetwork.Ready(
                state.transitionId(), stage));
    }

    /**
     * Input is ended only if a story owned it, then every clock, counter and flag is reset. The
     * cached dialogue and fadeStarted are kept.
     */
    private static void clear() {
        if (storyToken != 0) FieryAwakeningInput.end();
        FieryAwakeningInput.clear();
        FieryAwakeningAudio.clear();
        FieryAwakeningCamera.clear();
        state = null;
        revealStarted = -1.0;
        readyFrames = blackFrames = 0;
        lightingReady = lightingFenceQueued = acknowledged = false;
        storyToken = 0;
        storySession = null;
        storyRevealStarted = -1.0;
        blackStarted = -1.0;
        lastLine = -1;
        chargeAcknowledged = false;
        pausedAt = -1.0;
        pausedSeconds = 0.0;
    }

    /**
     * Expects a JSON array of exactly 12 strings; a wrong count or an I/O error becomes an
     * IllegalStateException.
     */
    private static List<String> readDialogue() {
        var resource = Identifier.parse("carmen:fiery_invitation/awakening_dialogue.json");
        try (var reader = Minecraft.getInstance().getResourceManager().openAsReader(resource)) {
            var lines = JsonParser.parseReader(reader).getAsJsonArray().asList().stream()
                    .map(JsonElement::getAsString).toList();
            if (lines.size() != 12) {
                throw new IllegalStateException("Invalid awakening dialogue line count");
            }
            return lines;
        } catch (IOException failure) {
            throw new IllegalStateException("Awakening dialogue is unavailable", failure);
        }
    }

    /**
     * Monotonic seconds with total pause time removed; while paused the value stays frozen. For
     * example, pausing at 10 s for 3 s makes a real time of 14 s return 11. Pause changes are seen
     * only when this method is called.
     */
    static double seconds() {
        var now = System.nanoTime() / 1_000_000_000.0;
        if (Minecraft.getInstance().isPaused()) {
            if (pausedAt < 0) pausedAt = now;
        } else if (pausedAt >= 0) {
            pausedSeconds += now - pausedAt;
            pausedAt = -1.0;
        }
        return (pausedAt < 0 ? now : pausedAt) - pausedSeconds;
    }
    private FieryInvitationSceneClient() {}
}
