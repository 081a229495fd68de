/*
 * Reload listener that reads the wave visual description, checks the referenced textures and atlas
 * sizes, and turns two guard points into four hand-specific anchors using item model display
 * transforms. prepare builds a Data record; apply publishes it in current, then clears the effect
 * and charge renderer state so they rebuild from the new values. Any invalid or missing input
 * throws, so a bad description never becomes current.
 */
package dev.carmen.client.mook;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.TrailProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Vector3f;

final class MookWaveResources extends SimplePreparableReloadListener<MookWaveResources.Data> {

    /**
     * Registers the vanilla ItemTransform deserializer so model display entries parse into
     * transforms.
     */
    private static final Gson JSON = new GsonBuilder()
            .registerTypeAdapter(ItemTransform.class, new ItemTransform.Deserializer())
            .create();

    /**
     * Null until the first successful apply; readers check for null before use.
     */
    static Data current;

    record Data(
            Identifier solidTexture, Identifier glowTexture, Identifier coreTexture, Identifier edgeTexture,
            Identifier wakeTexture, int frameCount, float frameRate,
            TrailProfile.Point firstRight, TrailProfile.Point firstLeft,
            TrailProfile.Point thirdRight, TrailProfile.Point thirdLeft) {

        /**
         * Picks one of four anchors by perspective and hand.
         */
        TrailProfile.Point guard(boolean first, boolean left) {
            return first ? left ? firstLeft : firstRight : left ? thirdLeft : thirdRight;
        }
    }

    static void register(AddClientReloadListenersEvent event) {
        event.addListener(Identifier.parse("carmen:mook_wave_visual"), new MookWaveResources());
    }

    /**
     * solidTexture is optional and null when absent; the other four textures are required.
     * frameCount is read as a double so a fractional value fails: it must be whole and from 1 to
     * 64, and frameRate must be above 0 and at most 60.
     */
    @Override
    protected Data prepare(ResourceManager manager, ProfilerFiller profiler) {
        Identifier id = Identifier.parse("carmen:roland/mook_wave_visual.json");
        try (BufferedReader reader = manager.getResourceOrThrow(id).openAsReader()) {
            JsonObject source = JsonParser.parseReader(reader).getAsJsonObject();
            Identifier solid = source.has("solidTexture") ? texture(manager, source, "solidTexture") : null;
            Identifier glow = texture(manager, source, "glowTexture");
            Identifier core = texture(manager, source, "coreTexture");
            Identifier edge = texture(manager, source, "edgeTexture");
            Identifier wake = texture(manager, source, "wakeTexture");
            double countValue = source.get("frameCount").getAsDouble();
            float frameRate = source.get("frameRate").getAsFloat();
            if (!Double.isFinite(countValue) || countValue != Math.rint(countValue)
                    || countValue < 1D || countValue > 64D
                    || !Float.isFinite(frameRate) || frameRate <= 0F || frameRate > 60F) {
                throw new IllegalArgumentException("Invalid Mook wave atlas animation");
            }
            int frameCount = (int) countValue;
            // Cell heights of 64 for core and wake and 32 for edge match what submit samples.
            atlas(manager, core, 64, frameCount);
            atlas(manager, edge, 32, frameCount);
            atlas(manager, wake, 64, frameCount);

            JsonObject first = model(manager, source.get("firstPersonModel").getAsString());
            JsonObject third = model(manager, source.get("thirdPersonModel").getAsString());
            TrailProfile.Point firstGuard = JSON.fromJson(source.get("firstPersonGuard"), TrailProfile.Point.class);
            TrailProfile.Point thirdGuard = JSON.fromJson(source.get("thirdPersonGuard"), TrailProfile.Point.class);
            return new Data(
                    solid, glow, core, edge, wake, frameCount, frameRate,
                    anchor(first, "firstperson_righthand", firstGuard, false),
                    anchor(first, "firstperson_lefthand", firstGuard, true),
                    anchor(third, "thirdperson_righthand", thirdGuard, false),
                    anchor(third, "thirdperson_lefthand", thirdGuard, true));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load " + id, e);
        }
    }

    /**
     * Fails when the key's resource does not exist, so later texture binds always name a real
     * file.
     */
    private static Identifier texture(ResourceManager manager, JsonObject source, String key) {
        Identifier id = Identifier.parse(source.get(key).getAsString());
        if (manager.getResource(id).isEmpty()) {
            throw new IllegalArgumentException("Missing Mook wave texture " + id);
        }
        return id;
    }

    /**
     * Only decodes the image to check its size: 128 wide and frameHeight * count tall, so 8 edge
     * frames need 128 by 256.
     */
    private static void atlas(
            ResourceManager manager, Identifier id, int frameHeight, int count) throws IOException {
        try (InputStream stream = manager.getResourceOrThrow(id).open();
                NativeImage image = NativeImage.read(stream)) {
            if (image.getWidth() != 128 || image.getHeight() != frameHeight * count) {
                throw new IllegalArgumentException("Mook atlas dimensions do not match its frame layout: " + id);
            }
        }
    }

    /**
     * Returns only the model's display object, which holds the per-context transforms.
     */
    private static JsonObject model(ResourceManager manager, String path) throws IOException {
        try (BufferedReader reader = manager.getResourceOrThrow(Identifier.parse(path)).openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("display");
        }
    }

    /**
     * Converts the guard point from model pixels to blocks (divided by 16), then applies the
     * display transform for the given hand. A missing context entry or guard point throws, as does
     * a non-finite result.
     */
    private static TrailProfile.Point anchor(
            JsonObject display, String context, TrailProfile.Point point, boolean left) {
        ItemTransform transform = JSON.fromJson(display.get(context), ItemTransform.class);
        if (transform == null || point == null) {
            throw new IllegalArgumentException("Missing Mook guard display transform");
        }
        PoseStack.Pose pose = new PoseStack.Pose();
        transform.apply(left, pose);
        Vector3f value = new Vector3f(
                (float) point.x() / 16F, (float) point.y() / 16F, (float) point.z() / 16F)
                .mulPosition(pose.pose());
        if (!value.isFinite()) {
            throw new IllegalArgumentException("Nonfinite Mook guard anchor");
        }
        return new TrailProfile.Point(value.x, value.y, value.z);
    }

    /**
     * Clearing after publishing drops waves and render types built from the previous textures and
     * sizes.
     */
    @Override
    protected void apply(Data value, ResourceManager manager, ProfilerFiller profiler) {
        current = value;
        MookWaveEffects.clear();
        MookChargeRenderer.clear();
    }
}
