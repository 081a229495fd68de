/*
 * Loads a first-person camera height curve on resource reload and, during the charge action's
 * matching stage, returns a vertical camera offset that is shortened so the camera stays out of
 * blocks. prepare validates the curve against the attack's fourth stroke and throws on any
 * mismatch. apply stores the result in the static field that offset reads each frame. offset
 * returns zero outside first person, for other actions or stages, and for negligible heights.
 */
package dev.carmen.client;

import com.google.gson.Gson;

import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.LongShengJiuZiAttackDefinition;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.vfx.LongShengJiuZiCameraMotion;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

public final class LongShengJiuZiCamera {
    /**
     * Null until the first successful reload; offset returns zero while it is null.
     */
    private static LongShengJiuZiCameraMotion motion;

    public static void register(IEventBus bus) {
        bus.addListener(AddClientReloadListenersEvent.class, event -> event.addListener(
                Identifier.parse("carmen:guandao_camera"),
                new SimplePreparableReloadListener<LongShengJiuZiCameraMotion>() {
                    @Override
                    protected LongShengJiuZiCameraMotion prepare(ResourceManager manager, ProfilerFiller profiler) {
                        try (BufferedReader reader = manager.openAsReader(Identifier.parse(
                                "carmen:weapons/long_sheng_jiu_zi_first_person_camera.json"))) {
                            var loaded = new Gson().fromJson(reader, LongShengJiuZiCameraMotion.class);
                            // The fourth stroke is the contact stroke the curve must line up with.
                            var contact = LongShengJiuZiAttackDefinition.INSTANCE.strokes().get(3);
                            // The curve is rejected when its last key time differs from the
                            // contact time by more than 1e-6, when any key at or before windup has
                            // a nonzero second entry, or when the height at windup is nonzero.
                            if (loaded == null
                                    || Math.abs(loaded.keys().getLast().getFirst() - contact.seconds()) > 1.0E-6
                                    || loaded.keys().stream().anyMatch(key -> key.getFirst() <= contact.windupSeconds()
                                    && key.get(1) != 0)
                                    || Math.abs(loaded.height(contact.windupSeconds())) > 1.0E-6) {
                                throw new IllegalArgumentException(
                                        "Guandao camera must stay grounded throughout preparation");
                            }
                            return loaded;
                        } catch (IOException exception) {
                            // Read failures are rethrown as unchecked errors, so a reload cannot
                            // succeed without the curve.
                            throw new IllegalStateException("Cannot load guandao camera", exception);
                        }
                    }

                    @Override
                    protected void apply(LongShengJiuZiCameraMotion loaded,
                            ResourceManager manager, ProfilerFiller profiler) {
                        motion = loaded;
                    }
                }));
    }

    public static Vec3 offset(Vec3 eye, float partialTick) {
        var client = Minecraft.getInstance();
        // Applies only while the player is the camera entity in first person, is not spectating,
        // and the fiery awakening camera is not active.
        if (motion == null || client.player == null || client.level == null
                || client.getCameraEntity() != client.player
                || !client.options.getCameraType().isFirstPerson() || client.player.isSpectator()
                || FieryAwakeningCamera.active(client.player)) {
            return Vec3.ZERO;
        }
        // Game time plus the partial tick gives a fractional tick for smooth sampling.
        double tick = (double) client.level.getGameTime() + partialTick;
        var playing = ActionPlayback.get(client.player, tick);
        // A negative mask means the playing action is not one of the charge definitions.
        if (playing == null || LongShengJiuZiChargeDefinition
                .mask(playing.timeline().definition().id()) < 0) {
            return Vec3.ZERO;
        }
        // The tick is replaced by the preview's visual tick before the stage and time lookups, so
        // the camera follows what is drawn.
        tick = HeldAttackPreparationPreview.visualTick(client.player, playing, tick);
        ActionTimeline timeline = playing.timeline();
        // The offset applies only during the stage the curve was authored for.
        if (!motion.stage().equals(timeline.stageId(tick))) {
            return Vec3.ZERO;
        }
        double height = motion.height(timeline.seconds(tick));
        // Heights below 1e-8 skip the block ray entirely.
        if (Math.abs(height) < 1.0E-8) {
            return Vec3.ZERO;
        }
        // Shorten the offset so the camera stays out of blocks
        BlockHitResult clip = client.level.clip(new ClipContext(eye, eye.add(0, height + Math.copySign(.1, height), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        // The ray reaches 0.1 past the target height, and a hit caps the height at the hit
        // distance minus 0.1, never below 0, with the sign kept: a height of 0.5 with a hit at
        // 0.55 becomes 0.45.
        if (clip.getType() != HitResult.Type.MISS) {
            height = Math.copySign(Math.min(Math.abs(height),
                    Math.max(0, eye.distanceTo(clip.getLocation()) - .1)), height);
        }
        return new Vec3(0, height, 0);
    }

    private LongShengJiuZiCamera() {
    }
}
