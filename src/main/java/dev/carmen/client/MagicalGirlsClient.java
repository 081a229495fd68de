/*
 * Replaces the normal player model with Nihil model draws while the Magical Girls transformation
 * is active. During render-state extraction, a modifier builds a Frame for each avatar and stores
 * it under MODEL. The Frame holds the body clip, companion effects, the air-charge aura, yaw,
 * light and overlay. A highest-priority RenderPlayerEvent.Pre listener then submits those draws
 * and cancels the vanilla player render. HISTORIES keeps one NihilVisuals.History per player
 * across frames and is cleared for a player once the transformation ends. register also wires up
 * the burst client.
 */
package dev.carmen.client;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.carmen.boss.NihilMotion;
import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.model.MagicalGirlsWillPlayback;
import dev.carmen.core.model.NihilAssets;
import dev.carmen.core.player.MagicalGirlsState;
import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MagicalGirlsClient {
    /**
     * Everything the render event needs, computed during extraction so rendering reads no live
     * entity state.
     */
    private record Frame(List<NihilRenderResources.Draw> draws, float yaw, int light, int overlay) {}

    private static final ContextKey<Frame> MODEL =
            new ContextKey<>(Identifier.parse("carmen:magical_girls_model"));
    /**
     * Weakly keyed, so a history does not keep an unloaded player alive.
     */
    private static final Map<Player, NihilVisuals.History> HISTORIES = new WeakHashMap<>();

    public static void register(IEventBus bus) {
        MagicalGirlsBurstClient.register(bus);
        bus.addListener((RegisterRenderStateModifiersEvent e) -> e.registerEntityModifier(
                new TypeToken<AvatarRenderer<?>>() {},
                (player, state) -> {
                    // Stores null for inactive or non-player avatars, which replaces any frame a
                    // reused render state still holds.
                    state.setRenderData(MODEL, player instanceof Player active
                            && MagicalGirlsTransformation.active(active)
                            ? frame(active, state.lightCoords) : null);
                    // Dropping the history here makes the next transformation start with an empty
                    // record.
                    if (!MagicalGirlsTransformation.active(player)) HISTORIES.remove(player);
                }));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderPlayerEvent.Pre e) -> {
            Frame frame = e.getRenderState().getRenderData(MODEL);
            if (frame == null) return;
            PoseStack pose = e.getPoseStack();
            pose.pushPose();
            // Turns the model to the body yaw computed in frame().
            pose.mulPose(Axis.YP.rotationDegrees(-frame.yaw));
            for (NihilRenderResources.Draw draw : frame.draws) {
                NihilRenderResources.submit(draw, pose, e.getSubmitNodeCollector(), frame.light, frame.overlay);
            }
            pose.popPose();
            // Cancelling stops the vanilla player model from also being drawn.
            e.setCanceled(true);
        });
    }

    private static Frame frame(Player player, int light) {
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        MagicalGirlsState state = player.getData(ModAttachments.MAGICAL_GIRLS);
        double clock = (double) player.level().getGameTime() + partial;
        // A locked state uses its stored yaw; otherwise the yaw is interpolated between last tick
        // and now.
        float yaw = state.locked() ? state.yaw() : Mth.rotLerp(partial, player.yRotO, player.getYRot());
        // Body clip: Will of Nihil playback, the idle or walk loop between attacks,
        // or the current attack.
        String clip;
        double time;
        if (state.willOfNihil()) {
            MagicalGirlsWillPlayback.Sample sample =
                    MagicalGirlsWillPlayback.body((clock - state.startedAt()) * 0.05);
            clip = sample.clip();
            time = sample.seconds();
        } else if (state.attack() < 0) {
            // Counts as walking if the horizontal velocity squared exceeds 1e-7 or the player
            // moved more than 1e-4 blocks since last tick. The second test catches movement that
            // velocity alone misses.
            boolean walking = player.getDeltaMovement().horizontalDistanceSqr() > 1.0E-7
                    || Math.hypot(player.getX() - player.xOld, player.getZ() - player.zOld) > 1.0E-4;
            clip = walking ? "jester_walk" : "jester_idle";
            NihilRenderResources.Appearance model = NihilRenderResources.get(clip);
            // Loops on the global clock. Example: clock 1000.5 ticks gives 50.025 s, and with a 2
            // s clip that is 0.025 s into the loop. If the model is not loaded, time is 0.
            time = model == null ? 0 : clock * 0.05 % model.model().geometry().duration();
        } else {
            // state.attack() is used directly as an ordinal into Attack.values(), so it must be in
            // range whenever it is not negative.
            NihilCombatRules.Attack attack = NihilCombatRules.Attack.values()[state.attack()];
            clip = MagicalGirlsTransformation.clip(attack);
            NihilRenderResources.Appearance model = NihilRenderResources.get(clip);
            // Elapsed seconds since the attack began are mapped through the player clock for this
            // clip to get the clip's own time.
            time = model == null ? 0 : NihilMotion.playerClock(clip, attack)
                    .sourceSeconds((clock - state.startedAt()) * 0.05);
        }
        NihilVisuals.History history = HISTORIES.computeIfAbsent(player, ignored -> new NihilVisuals.History());
        // Record the clock that drove the body for the companion effects.
        history.add(time, state.startedAt(), player.getPosition(partial), yaw);
        ArrayList<NihilRenderResources.Draw> draws = new ArrayList<>();
        NihilRenderResources.Draw body = NihilRenderResources.draw(clip, time, 1);
        if (body != null) {
            draws.add(body);
            for (NihilAssets.Companion companion : body.appearance().model().companions()) {
                // The queen_magic_ray companion is never drawn on the player.
                if (companion.clip().equals("queen_magic_ray")) continue;
                NihilRenderResources.Draw effect = NihilRenderResources.draw(
                        companion.clip(), time, 1);
                if (effect != null) {
                    // Each companion is transformed against the body draw, the history and the
                    // state's pitch before it is added.
                    draws.add(NihilVisuals.effects(effect, body, history, state.pitch()));
                }
            }
        }
        // Air-charge aura during the opening of the Will of Nihil.
        if (state.willOfNihil() && (clock - state.startedAt()) * 0.05
                < MagicalGirlsWillPlayback.CHARGE_SECONDS) {
            NihilRenderResources.Draw effect = NihilVisuals.mechanism("air_charge",
                    MagicalGirlsWillPlayback.chargeSeconds((clock - state.startedAt()) * 0.05));
            if (effect != null) draws.add(effect);
        }
        // The overlay carries the hurt flag while hurtTime is positive, so the model gets the hurt
        // tint.
        return new Frame(List.copyOf(draws), yaw, light,
                OverlayTexture.pack(0, OverlayTexture.v(player.hurtTime > 0)));
    }

    private MagicalGirlsClient() {}
}
