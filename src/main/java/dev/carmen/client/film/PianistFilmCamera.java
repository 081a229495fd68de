/*
 * Runs a scripted camera orbit for a filmed scene and checks it. prepare stores the current camera
 * entity, swaps in a Marker and resets every metric, and start stamps the clock. frame places the
 * marker on its orbit, and audit measures each extracted camera state against the observed target.
 * result turns these into a PASS or FAIL line, and stop restores the previous camera. All state is
 * static and shared; a non-null camera marks the film as active for the player render hooks.
 */
package dev.carmen.client.film;

import dev.carmen.debug.PianistFilmStage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

final class PianistFilmCamera {
    static final double RADIUS = 35.0, HEIGHT = 25.0, PERIOD = 40.0;
    private static Marker camera;
    private static Entity previous;
    /**
     * Zero means not started, so elapsed reads 0 and frame holds the starting angle until start is
     * called.
     */
    private static long epoch;
    private static int samples;
    private static double maxRadiusError, maxHeightError, maxAimError, lastAngle, sweptAngle;
    private static int renderedPlayers;
    private static boolean concealed;

    static void prepare(Minecraft mc) {
        previous = mc.getCameraEntity();
        camera = new Marker(EntityType.MARKER, mc.level);
        epoch = 0L;
        samples = 0; sweptAngle = 0.0; maxAimError = maxHeightError = maxRadiusError = 0.0;
        concealed = true; renderedPlayers = 0;
        // Placing the marker before switching cameras means the first rendered frame already sees
        // the orbit position.
        frame();
        mc.setCameraEntity(camera);
    }

    static void start() { epoch = System.nanoTime(); }
    static double elapsed() { return epoch == 0L ? 0.0 : (System.nanoTime() - epoch) / 1_000_000_000.0; }

    /** Places the marker camera on its orbit, aimed at the observed target. */
    static void frame() {
        PianistFilmStage.Observation observed = PianistFilmStage.observation();
        if (camera == null || observed == null) return;
        // Starts at π and turns once over PERIOD seconds, then holds; at 10 s the angle is 1.5π,
        // and at the start the offset is (0, 25, −35).
        double angle = Math.PI + Math.min(PERIOD, elapsed()) * Math.PI * 2.0 / PERIOD;
        Vec3 position = observed.origin().add(
                Math.sin(angle) * RADIUS, HEIGHT, Math.cos(angle) * RADIUS);
        Vec3 delta = observed.aim().subtract(position);
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance()));
        // setPos takes the feet position, so the eye height is subtracted to put the eye on the
        // orbit.
        camera.setPos(position.subtract(0.0, camera.getEyeHeight(), 0.0));
        // Resetting old position and rotation stops render interpolation from blending in the
        // previous pose.
        camera.setYRot(yaw); camera.setXRot(pitch); camera.setOldPosAndRot();
    }

    static void audit(ExtractLevelRenderStateEvent event) {
        // Only frames within the period plus a 0.1 s margin are audited.
        if (camera == null || epoch == 0L || elapsed() > PERIOD + 0.1) return;
        PianistFilmStage.Observation observed = PianistFilmStage.observation();
        CameraRenderState state = event.getRenderState().cameraRenderState;
        Vec3 delta = state.pos.subtract(observed.origin());
        maxRadiusError = Math.max(maxRadiusError, Math.abs(delta.horizontalDistance() - RADIUS));
        maxHeightError = Math.max(maxHeightError, Math.abs(delta.y - HEIGHT));
        Vec3 aim = observed.aim().subtract(state.pos).normalize();
        // Distance between unit vectors, so 0 means the view points exactly at the aim point.
        maxAimError = Math.max(maxAimError,
                Vec3.directionFromRotation(state.xRot, state.yRot).distanceTo(aim));
        double angle = Math.atan2(delta.x, delta.z);
        // The first sample only seeds lastAngle; each later step is wrapped into (−π, π], so going
        // from 179° to −179° adds 2° rather than −358°.
        if (samples++ > 0) sweptAngle += Math.atan2(Math.sin(angle - lastAngle), Math.cos(angle - lastAngle));
        lastAngle = angle;
        Minecraft minecraft = Minecraft.getInstance();
        // Latches false once any audited frame shows the GUI, a non-spectator player, another
        // camera entity or held items.
        concealed &= minecraft.options.hideGui && minecraft.player.isSpectator()
                && minecraft.getCameraEntity() == camera
                && minecraft.player.getMainHandItem().isEmpty()
                && minecraft.player.getOffhandItem().isEmpty();
    }

    static String result() {
        double degrees = Math.toDegrees(sweptAngle);
        // Requires over 200 frames, tight radius, height and aim errors, a sweep of one full turn
        // within (358°, 360.1°], concealment held, and no player rendered.
        boolean ok = samples > 200 && maxRadiusError < 0.01 && maxHeightError < 0.02
                && maxAimError < 0.001 && degrees > 358.0 && degrees <= 360.1 && concealed
                && renderedPlayers == 0;
        return (ok ? "PASS " : "FAIL ") + "radius=" + RADIUS + " height=" + HEIGHT
                + " cameraFrames=" + samples
                + " radiusError=" + maxRadiusError + " heightError=" + maxHeightError
                + " aimError=" + maxAimError + " orbitDegrees=" + degrees
                + " periodSeconds=" + PERIOD + " hiddenPlayerAndHands=" + concealed
                + " renderedPlayers=" + renderedPlayers;
    }

    /** Cancels player rendering while the film camera is active. */
    static void hidePlayer(RenderPlayerEvent.Pre<?> event) {
        if (camera != null) event.setCanceled(true);
    }

    static void playerRendered(RenderPlayerEvent.Post<?> event) {
        // Counts player renders that got through despite the Pre cancel; any count fails the
        // result.
        if (camera != null) renderedPlayers++;
    }

    static void stop(Minecraft mc) {
        // Falls back to the local player when no previous camera entity was stored.
        if (camera != null) mc.setCameraEntity(previous == null ? mc.player : previous);
        camera = null; previous = null; epoch = 0L;
    }

    private PianistFilmCamera() {}
}
