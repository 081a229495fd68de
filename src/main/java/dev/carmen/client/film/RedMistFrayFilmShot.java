/*
 * Drives a scripted client-side fray shot with four targets and counts what the HUD drew so the
 * shot can be judged. start resets the static state and asks the integrated server to stage the
 * scene. tick then advances a string phase machine once per game tick: waiting, selection-start,
 * selecting, confirming, charging, combo and done. Each step sends hold, confirm or attack packets
 * only when the server-side observation allows it. frame turns the player toward the current
 * target on every render frame, and overlay tallies HUD counts that result turns into a verdict.
 * stop releases the back key and the backwards flag, and restores the saved field of view.
 */
package dev.carmen.client.film;

import dev.carmen.client.ActionPlayback;
import dev.carmen.client.IntoTheFrayClient;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.FilmAim;
import dev.carmen.debug.RedMistFrayFilmStage;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.RedMistNetwork;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Scripted fray shot: confirms the four targets on fixed ticks, then charges and plays the combo. */
final class RedMistFrayFilmShot {
    /**
     * Tick offsets from selectionStart, indexed by choice, at which each confirmation is sent. The
     * last one, 56, falls just inside the 59-tick limit that confirming enforces.
     */
    private static final int[] SELECT_TICKS = {12, 29, 43, 56};
    private static String phase;
    private static long selectionStart;
    private static long legStart;
    private static long lastFrame;
    private static long weaponsVisibleAt;
    private static int choice;
    private static int queuedStage;
    private static int tintFrames;
    private static int markerFrames;
    private static int previewFrames;
    private static int maxMarkers;
    private static float legYaw;
    private static float legPitch;
    private static FilmAim aim;
    private static double maxSelectionYawStep;
    private static float lastYaw;
    private static boolean attackSeen;
    private static boolean reachStopped;
    /**
     * -1 means nothing is saved, so stop leaves the field of view alone.
     */
    private static int savedFov = -1;
    private static int croppedSelectionFrames;
    private static int framedSelectionFrames;
    private static int openingLayoutFrames;
    private static String openingLayout = "";

    /**
     * Clears per-shot counters but not savedFov, so a field of view saved by camera survives until
     * stop. A null aim makes frame rebuild it from the current rotation.
     */
    static void prepare() {
        phase = "waiting";
        choice = 0;
        queuedStage = -1;
        reachStopped = false;
        attackSeen = false;
        framedSelectionFrames = 0;
        croppedSelectionFrames = 0;
        openingLayoutFrames = 0;
        openingLayout = "";
        weaponsVisibleAt = -1L;
        maxMarkers = 0;
        previewFrames = 0;
        markerFrames = 0;
        tintFrames = 0;
        maxSelectionYawStep = 0;
        aim = null;
    }

    static void start(Minecraft mc) {
        prepare();
        aim = new FilmAim(mc.player.getYRot(), mc.player.getXRot());
        lastFrame = System.nanoTime();
        lastYaw = mc.player.getYRot();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Staging runs on the server thread through execute, where the player is looked up again
        // by UUID.
        server.execute(() -> RedMistFrayFilmStage.start(server.getPlayerList().getPlayer(id)));
    }

    static void camera(Minecraft mc) {
        // The current value is kept so stop can put it back after forcing 80.
        savedFov = mc.options.fov().get();
        mc.options.fov().set(80);
    }

    private static void phase(String value) {
        phase = value;
        FilmController.status("fray-" + value);
    }

    /**
     * Sends a press and then a release, so each call is one click.
     */
    private static void attack() {
        ClientPacketDistributor.sendToServer(new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, true)));
        ClientPacketDistributor.sendToServer(new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, false)));
    }

    /**
     * Returns true only on the tick the combo finishes. Without an observation it returns false
     * and the phase machine does not move.
     */
    static boolean tick(Minecraft mc, ActionPlayback.Playing playing) {
        RedMistFrayFilmStage.Observation observed = RedMistFrayFilmStage.observation();
        if (observed == null) {
            return false;
        }
        // Game time is used, so every threshold below counts server ticks rather than wall time.
        long now = mc.level.getGameTime();
        switch (phase) {
            case "waiting" -> {
                if (observed.motion().equals("PREPARING")
                        && observed.order().size() == 4
                        && observed.order().stream().allMatch(t -> mc.level.getEntity(t.id()) != null)) {
                    // Marks the first tick on which all four targets exist on the client. If that
                    // tick is 100, the hold is pressed and released at 108 or later.
                    if (weaponsVisibleAt < 0L) {
                        weaponsVisibleAt = now;
                    }
                    if (now - weaponsVisibleAt >= 8) {
                        ClientPacketDistributor.sendToServer(new RedMistNetwork.Hold(true, false));
                        ClientPacketDistributor.sendToServer(new RedMistNetwork.Hold(false, false));
                        phase("selection-start");
                    }
                }
            }
            case "selection-start" -> {
                // Waits until selection mode has actually begun before starting the clock.
                if (IntoTheFray.selecting(mc.player)) {
                    selectionStart = now;
                    newLeg(mc);
                    phase("selecting");
                }
            }
            case "selecting" -> {
                // For example, choice 1 is confirmed on the first tick where now - selectionStart
                // is at least 29.
                if (choice < 4 && now - selectionStart >= SELECT_TICKS[choice]) {
                    if (!IntoTheFray.selecting(mc.player)) {
                        throw new IllegalStateException("Fray selection expired before four confirmations");
                    }
                    IntoTheFrayClient.send(true);
                    FilmController.status("fray-confirm choice=" + choice
                            + " expected=" + observed.order().get(choice).id()
                            + " elapsed=" + (now - selectionStart));
                    // choice already counts this confirmation, so confirming can compare it with
                    // the server's selected list.
                    choice++;
                    phase("confirming");
                }
            }
            case "confirming" -> {
                // After the fourth confirmation, it waits for frayPhase to pass 1. Earlier, it
                // waits until the server holds exactly choice selections. Past 59 ticks from
                // selectionStart, the shot aborts.
                if (choice == 4 && observed.frayPhase() > 1) {
                    phase("charging");
                } else if (choice < 4 && observed.selected().size() == choice) {
                    newLeg(mc);
                    phase("selecting");
                } else if (now - selectionStart > 59) {
                    throw new IllegalStateException("Fray target confirmation failed");
                }
            }
            case "charging" -> {
                // The combo starts only after the server reports a counter, fray is no longer
                // active and no playback is running. The back key is then held and the backwards
                // flag set.
                if (observed.countered() && !IntoTheFray.active(mc.player) && playing == null) {
                    mc.options.keyDown.setDown(true);
                    RedMistFrayFilmStage.backwards(true);
                    attack();
                    phase("combo");
                }
            }
            case "combo" -> {
                if (!reachStopped) {
                    // gap is the horizontal distance to the nearest point of the bounds, which is
                    // zero when inside them. coast is the horizontal speed divided by a fixed
                    // constant. For example, with a gap of 3.2 and a speed of 0.227, coast is 0.5,
                    // the sum reaches 3.7 and backing off stops.
                    AABB box = observed.bounds();
                    double gap = Math.hypot(
                            Math.clamp(mc.player.getX(), box.minX, box.maxX) - mc.player.getX(),
                            Math.clamp(mc.player.getZ(), box.minZ, box.maxZ) - mc.player.getZ());
                    double coast = mc.player.getDeltaMovement().horizontalDistance() / 0.45399999999999996;
                    if (gap + coast >= 3.7) {
                        reachStopped = true;
                        mc.options.keyDown.setDown(false);
                        RedMistFrayFilmStage.reachStop();
                        RedMistFrayFilmStage.backwards(false);
                        FilmController.status("fray-reach-stop gap=" + gap + " coast=" + coast);
                    }
                }
                // Each of stages 0 and 1 of the combo playback gets exactly one extra attack;
                // queuedStage stops repeats within a stage.
                if (playing != null && playing.inputTimeline().definition().id().equals("carmen:mimicry_combo")) {
                    attackSeen = true;
                    int stage = playing.inputTimeline().stageIndex(now);
                    if (stage < 2 && stage != queuedStage) {
                        attack();
                        queuedStage = stage;
                    }
                }
                // Done only once the combo playback has been seen and has then ended.
                if (attackSeen && playing == null) {
                    mc.options.keyDown.setDown(false);
                    RedMistFrayFilmStage.backwards(false);
                    phase("done");
                    return true;
                }
            }
            default -> {}
        }
        return false;
    }

    /**
     * Records the start time and rotation that the eased turn in frame blends away from.
     */
    private static void newLeg(Minecraft mc) {
        legStart = System.nanoTime();
        legYaw = mc.player.getYRot();
        legPitch = mc.player.getXRot();
    }

    static void frame(Minecraft mc) {
        RedMistFrayFilmStage.Observation observed = RedMistFrayFilmStage.observation();
        if (observed == null) {
            return;
        }
        // Covers frame running before start has built an aim.
        if (aim == null) {
            aim = new FilmAim(mc.player.getYRot(), mc.player.getXRot());
            lastFrame = System.nanoTime();
        }
        AABB bounds = observed.bounds();
        if ((phase.equals("selecting") || phase.equals("confirming"))
                && observed.order().size() == 4) {
            // confirming has already incremented choice, so it still aims at the target just
            // confirmed. Math.min keeps the index within the four targets.
            bounds = observed.order().get(Math.min(3, phase.equals("confirming") ? choice - 1 : choice)).bounds();
        } else if (observed.frayPhase() > 1) {
            for (var t : observed.order()) {
                if (t.id() == observed.currentTarget()) {
                    bounds = t.bounds();
                }
            }
        }
        Vec3 delta = bounds.getCenter().subtract(mc.player.getEyePosition());
        // atan2(-x, z) gives yaw 0 when facing +Z. Pitch is negated so that looking up is
        // negative.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance()));
        long nanos = System.nanoTime();
        if (phase.equals("selecting") || phase.equals("confirming")) {
            // t runs from 0 to 1 over 550 ms. blend is the smootherstep curve, with zero slope at
            // both ends; t = 0.5 gives 0.5. Wrapping the yaw difference makes the turn take the
            // short way round.
            double t = Math.clamp((nanos - legStart) / 550_000_000.0, 0, 1);
            double blend = t * t * t * (10 + t * (-15 + 6 * t));
            yaw = legYaw + Mth.wrapDegrees(yaw - legYaw) * (float) blend;
            pitch = legPitch + (pitch - legPitch) * (float) blend;
            aim = new FilmAim(yaw, pitch);
            if (observed.frayPhase() == 1) {
                // Tracks the largest yaw change between frames while frayPhase is 1, for the
                // report only.
                maxSelectionYawStep = Math.max(maxSelectionYawStep, Math.abs(Mth.wrapDegrees(yaw - lastYaw)));
            }
        } else {
            // Outside selection, FilmAim advances toward the target by the elapsed seconds.
            aim.advance(yaw, pitch, (nanos - lastFrame) / 1_000_000_000.0);
        }
        lastFrame = nanos;
        mc.player.setYRot((float) aim.yaw());
        mc.player.setXRot((float) aim.pitch());
        // Copying the current rotation into the previous-rotation fields keeps render
        // interpolation from blending back toward an older angle.
        mc.player.yRotO = mc.player.getYRot();
        mc.player.xRotO = mc.player.getXRot();
        lastYaw = mc.player.getYRot();
    }

    /**
     * counts[0] is treated as a tint flag, counts[1] as the number of markers drawn and counts[2]
     * as previews. Each nonzero value adds one frame to its tally.
     */
    static void overlay(int[] counts) {
        if (counts[0] != 0) { tintFrames++; }
        if (counts[1] > 0) { markerFrames++; }
        if (counts[2] > 0) { previewFrames++; }
        maxMarkers = Math.max(maxMarkers, counts[1]);
        RedMistFrayFilmStage.Observation observed = RedMistFrayFilmStage.observation();
        Minecraft mc = Minecraft.getInstance();
        // While waiting, projects each target's centre to a horizontal screen position from 0
        // (left) to 1 (right). An NDC x of 0.356 maps to 0.678. A frame matches when all four are
        // in front of the camera and within 0.035 of their expected positions.
        if (observed != null && observed.order().size() == 4 && phase.equals("waiting")) {
            Camera camera = mc.gameRenderer.getMainCamera();
            Matrix4f transform = camera.getViewRotationProjectionMatrix(new Matrix4f());
            double[] expected = {0.678, 0.228, 0.390, 0.500};
            ArrayList<Double> actual = new ArrayList<>();
            boolean matched = true;
            for (int i = 0; i < 4; i++) {
                Vec3 position = observed.order().get(i).bounds().getCenter().subtract(camera.position());
                Vector4f clip = new Vector4f((float) position.x, (float) position.y, (float) position.z, 1).mul(transform);
                double x = (clip.x / clip.w + 1) / 2;
                actual.add(Math.round(x * 1000) / 1000.0);
                matched &= clip.w > 0.01 && Math.abs(x - expected[i]) < 0.035;
            }
            if (matched) {
                openingLayoutFrames++;
            }
            // Holds the last measured positions, rounded to three places, for the report.
            openingLayout = actual.toString();
        }
        // On tinted frames, the frame counts as framed only if every target centre lies inside 95%
        // of the view in both axes.
        if (counts[0] != 0 && observed != null && observed.order().size() == 4) {
            Camera camera = mc.gameRenderer.getMainCamera();
            Matrix4f transform = camera.getViewRotationProjectionMatrix(new Matrix4f());
            boolean framed = true;
            for (var target : observed.order()) {
                Vec3 position = target.bounds().getCenter().subtract(camera.position());
                Vector4f clip = new Vector4f((float) position.x, (float) position.y, (float) position.z, 1).mul(transform);
                framed &= clip.w > 0.01
                        && Math.abs(clip.x / clip.w) < 0.95
                        && Math.abs(clip.y / clip.w) < 0.95;
            }
            if (framed) {
                framedSelectionFrames++;
            } else {
                croppedSelectionFrames++;
            }
        }
    }

    static String result() {
        // Only tint, marker, preview, marker-count and opening-layout tallies decide PASS. Yaw
        // step and framing counts are reported only.
        boolean ok = tintFrames > 30 && markerFrames > 30 && previewFrames > 5
                && maxMarkers >= 3 && openingLayoutFrames >= 5;
        return (ok ? "PASS" : "FAIL")
                + " tintFrames=" + tintFrames
                + " markerFrames=" + markerFrames
                + " previewFrames=" + previewFrames
                + " maxMarkers=" + maxMarkers
                + " selectionMaxYawStep=" + maxSelectionYawStep
                + " framedSelectionFrames=" + framedSelectionFrames
                + " croppedSelectionFrames=" + croppedSelectionFrames
                + " openingLayoutFrames=" + openingLayoutFrames
                + " openingScreenX=" + openingLayout;
    }

    static void stop(Minecraft mc) {
        // Accepts a null client. Resetting savedFov to -1 stops a second call from reapplying it.
        if (mc != null) {
            mc.options.keyDown.setDown(false);
        }
        if (mc != null && savedFov >= 0) {
            mc.options.fov().set(savedFov);
            savedFov = -1;
        }
        RedMistFrayFilmStage.backwards(false);
    }

    private RedMistFrayFilmShot() {
    }
}
