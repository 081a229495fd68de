/*
 * Draws a charged-thrust effect on the client for strikes that arrive as network packets. receive
 * filters each packet and queues it in ACTIVE. On each render-state extraction, extract ties every
 * queued strike to its owner's action playback and samples the weapon trail to fix a basis. It
 * then builds and clips a mesh and sorts the result into world frames and first-person frames.
 * submit and submitFirstPerson draw those frames through a custom pipeline. The shared static
 * state is reset by clear() on pipeline registration, resource reload, logout and any change of
 * client level.
 */
package dev.carmen.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.ActionTrailSource;
import dev.carmen.client.trail.TrailHistory;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.LongShengJiuZiAttackDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.core.vfx.XiaoChargedThrust;
import dev.carmen.network.LongShengJiuZiNetwork;
import dev.carmen.registry.ModItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.ClipContext;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class XiaoChargedThrustRenderer {
    private static final Identifier TEXTURE = id("textures/vfx/xiao/charged_thrust.png");
    /**
     * Cap on queued strikes; when it is reached, receive evicts the oldest entry before adding a
     * new one.
     */
    private static final int MAX_ACTIVE = 16;

    /**
     * Stays null until the first reload completes; while it is null, extract publishes only empty
     * frame lists.
     */
    private static Asset asset;
    /**
     * The level the queued strikes belong to; checkLevel compares it against the client's current
     * level to detect a world change.
     */
    private static ClientLevel level;

    private record Asset(XiaoChargedThrust mesh, ActionTrailResources.Data shaft) {}

    private static final List<Active> ACTIVE = new ArrayList<>();

    /**
     * Per-strike state. latch fills playing, presentation, stage and transfer once. basis is
     * re-sampled every frame until frozen is set, and after that the last basis keeps being drawn.
     */
    private static final class Active {
        final LongShengJiuZiNetwork.Strike packet;
        ActionPlayback.Playing playing;
        WeaponPresentation presentation;
        int stage;
        double transfer;
        XiaoChargedThrust.Basis basis;
        boolean frozen;

        Active(LongShengJiuZiNetwork.Strike p) {
            packet = p;
        }
    }

    private record Frame(XiaoChargedThrust.Basis basis, float[] vertices) {}
    /**
     * Written by extract and read by submitFirstPerson; it is always replaced with an immutable
     * list rather than mutated.
     */
    private static List<Frame> handFrames = List.of();

    /**
     * Carries the world-space frames from extract to submit through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES =
        new ContextKey<>(id("xiao_charged_thrust"));

    /**
     * Emissive entity pipeline for triangle lists with translucent blending. Culling is disabled
     * so both faces of the mesh show.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
        .withLocation(id("pipeline/xiao_charged_thrust"))
        .withVertexShader(Identifier.parse("carmen:core/xiao_charged_thrust"))
        .withFragmentShader(Identifier.parse("carmen:core/xiao_charged_thrust"))
        .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.TRIANGLES)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withCull(false)
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .build();
    /**
     * Built lazily in draw and reset to null whenever the pipeline is registered or assets reload,
     * so the next draw rebuilds it.
     */
    private static RenderType material;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(PIPELINE);
            // Clearing the material here forces draw to create a fresh RenderType against the
            // newly registered pipeline.
            material = null;
            clear();
        });
        bus.addListener((AddClientReloadListenersEvent event) ->
            event.addListener(id("xiao_charged_thrust"), new SimplePreparableReloadListener<Asset>() {
                @Override
                protected Asset prepare(ResourceManager manager, ProfilerFiller profiler) {
                    // ItemTransform needs its own deserializer to read the model's display
                    // entries.
                    var gson = new GsonBuilder()
                        .registerTypeAdapter(ItemTransform.class, new ItemTransform.Deserializer())
                        .create();
                    try (
                        var rules = manager.openAsReader(id("vfx/xiao/charged_thrust.json"));
                        var model = manager.openAsReader(id("models/item/long_sheng_jiu_zi.json"));
                        var third = manager.openAsReader(id("weapons/long_sheng_jiu_zi_trail.json"));
                        var first = manager.openAsReader(id("weapons/long_sheng_jiu_zi_first_person_trail.json"))
                    ) {
                        if (manager.getResource(TEXTURE).isEmpty()) {
                            throw new IllegalStateException("Missing charged thrust atlas");
                        }
                        // The model's "display" object supplies the per-hand transforms used to
                        // place the trail anchors.
                        var display = JsonParser.parseReader(model)
                            .getAsJsonObject()
                            .getAsJsonObject("display");
                        var p = gson.fromJson(third, TrailProfile.class);
                        var f = gson.fromJson(first, TrailProfile.class);
                        // Pairs the mesh builder with trail data holding root and tip anchors for
                        // each profile in both the right and the left hand.
                        return new Asset(new XiaoChargedThrust(rules),
                            new ActionTrailResources.Data(p,
                                anchors(p, gson.fromJson(display.get("thirdperson_righthand"), ItemTransform.class), false),
                                anchors(p, gson.fromJson(display.get("thirdperson_lefthand"), ItemTransform.class), true),
                                f,
                                anchors(f, gson.fromJson(display.get("firstperson_righthand"), ItemTransform.class), false),
                                anchors(f, gson.fromJson(display.get("firstperson_lefthand"), ItemTransform.class), true)));
                    } catch (IOException ex) {
                        throw new IllegalStateException("Cannot load charged thrust", ex);
                    }
                }

                @Override
                protected void apply(Asset a, ResourceManager manager, ProfilerFiller profiler) {
                    // Queued strikes are dropped before the asset swap, so none keeps a basis
                    // computed against the old data.
                    clear();
                    asset = a;
                    material = null;
                }
            }));
        // Extraction, submission and logout listen on the game bus, while pipeline and reload
        // events use the bus passed in.
        NeoForge.EVENT_BUS.addListener(XiaoChargedThrustRenderer::extract);
        NeoForge.EVENT_BUS.addListener(XiaoChargedThrustRenderer::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /**
     * Places the profile's root and tip heights on the model's centre line (x and z at 0.5) and
     * runs them through the hand's display transform. Heights are given in pixels and divided by
     * 16; for example, a root y of 8 becomes 0.5. A missing display entry throws.
     */
    private static ActionTrailResources.Anchors anchors(TrailProfile p, ItemTransform display, boolean left) {
        if (display == null) {
            throw new IllegalArgumentException("Missing guandao item display");
        }
        var pose = new PoseStack.Pose();
        display.apply(left, pose);
        var root = new Vector3f(.5F, (float) p.root().y() / 16, .5F).mulPosition(pose.pose());
        var tip = new Vector3f(.5F, (float) p.tip().y() / 16, .5F).mulPosition(pose.pose());
        return new ActionTrailResources.Anchors(point(root), point(tip));
    }

    public static boolean replacesTrail(String action, String stage) {
        return XiaoChargedThrust.replacesTrail(action, stage);
    }

    private static void clear() {
        ACTIVE.clear();
        handFrames = List.of();
        level = null;
    }

    /**
     * Any change of level, including to or from null, wipes queued strikes and hand frames, so
     * nothing carries over between worlds.
     */
    private static void checkLevel() {
        var current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    /**
     * Accepts only enhanced stage-2 strikes with positive reach, a radius between 1.5 and about 3,
     * and a dimension matching the client's. The packet must also be fresh and not a duplicate.
     */
    public static void receive(LongShengJiuZiNetwork.Strike packet) {
        checkLevel();
        var strike = packet.geometry();
        if (level == null || !strike.enhanced() || strike.stage() != 2
            || strike.reach() <= 0 || strike.radius() < 1.5 || strike.radius() > 3.00001
            || !level.dimension().identifier().equals(strike.dimension())) {
            return;
        }
        // Age is in seconds at 20 ticks per second. For a packet at tick 100, game time 110 gives
        // 0.5 and is accepted, while 118 gives 0.9 and is rejected. Up to 2 ticks early is
        // tolerated.
        double age = (level.getGameTime() - strike.gameTick()) / 20.0;
        if (age < -.1 || age >= .86) {
            return;
        }
        // Owner, action instance and strike tick together identify a strike, so a resent packet is
        // ignored.
        if (ACTIVE.stream().anyMatch(a -> a.packet.owner().equals(packet.owner())
            && a.packet.instance() == packet.instance()
            && a.packet.geometry().gameTick() == strike.gameTick())) {
            return;
        }
        if (ACTIVE.size() >= MAX_ACTIVE) {
            // ACTIVE is kept in arrival order, so the first entry is the oldest.
            ACTIVE.removeFirst();
        }
        ACTIVE.add(new Active(packet));
    }

    /**
     * Binds a strike to its owner's playback the first time every condition holds, and returns
     * true from then on. Until then it needs a present owner, a playback with the packet's
     * instance, an unpaused timeline, an action that replaces the thrust trail, a reached stage
     * and a presentation.
     */
    private static boolean latch(Active a, double tick) {
        if (a.playing != null) return true;
        var player = level.getPlayerByUUID(a.packet.owner());
        if (player == null) return false;
        var playing = ActionPlayback.get(player, tick);
        if (playing == null || playing.instance() != a.packet.instance()) {
            return false;
        }
        var timeline = playing.timeline();
        if (timeline.pauseTick() >= 0) {
            return false;
        }
        if (!replacesTrail(timeline.definition().id(), "thrust")) {
            return false;
        }
        // If the action's stroke is 2, the thrust is timed from stage 0; otherwise it is timed
        // from stage 2.
        int stage = ReverseScaleDefinition.stroke(timeline.definition().id()) == 2 ? 0 : 2;
        if (timeline.stageIndex(tick) < stage) {
            return false;
        }
        var presentation = WeaponPresentation.get(timeline.definition().id());
        if (presentation == null) {
            return false;
        }
        a.playing = playing;
        a.stage = stage;
        a.presentation = presentation;
        // Tick at which the trail transfers into the thrust, taken from the stroke at index 2;
        // after it, the basis is frozen.
        a.transfer = timeline.stageTick(stage,
            LongShengJiuZiAttackDefinition.INSTANCE.strokes().get(2).transferSeconds());
        return a.presentation != null;
    }

    /**
     * Rebuilds all frames each frame from the queued strikes and publishes world frames and hand
     * frames separately.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        checkLevel();
        var world = new ArrayList<Frame>();
        var hands = new ArrayList<Frame>();
        if (level == null || asset == null) {
            // Empty lists are still published, so neither draw path reuses frames from an earlier
            // world or asset.
            handFrames = List.copyOf(hands);
            event.getRenderState().setRenderData(FRAMES, List.copyOf(world));
            return;
        }
        var mc = Minecraft.getInstance();
        // Fractional game tick, so the effect moves smoothly between ticks.
        double tick = (double) level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        ACTIVE.removeIf(a -> {
            var p = level.getPlayerByUUID(a.packet.owner());
            // 17.2 ticks is 0.86 seconds, the same upper age bound receive uses. Strikes whose
            // owner is gone, dead, spectating or invisible are also pruned.
            return tick - a.packet.geometry().gameTick() >= 17.2
                || p == null || !p.isAlive() || p.isSpectator() || p.isInvisible();
        });
        var camera = mc.gameRenderer.getMainCamera();
        // Camera right and up vectors in world space; the mesh builder receives them in
        // basis-local form to orient its faces toward the viewer.
        var right = vector(new Vector3f(1, 0, 0).rotate(camera.rotation()));
        var up = vector(new Vector3f(0, 1, 0).rotate(camera.rotation()));
        for (var a : ACTIVE) {
            var owner = level.getPlayerByUUID(a.packet.owner());
            if (!latch(a, tick)) {
                continue;
            }
            // Uses the viewmodel path only when the local player is the owner and is viewed from
            // their own eyes in first person. The GUI must also be shown, the player must not be
            // scoping, and the weapon must be in the main hand.
            boolean hand = owner == mc.player
                && mc.getCameraEntity() == owner
                && mc.options.getCameraType().isFirstPerson()
                && !mc.options.hideGui
                && !owner.isScoping()
                && owner.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get());
            var current = ActionPlayback.get(owner, tick);
            // If the playback ended, was replaced, or the weapon left the hand, the strike is
            // frozen on its last basis rather than removed.
            if (current == null || current.instance() != a.packet.instance()
                || !owner.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())) {
                a.frozen = true;
            }
            if (!a.frozen) {
                // Samples the trail no later than the last representable tick before the transfer
                // point, so the sample never reaches transfer.
                double sample = Math.min(tick, Math.nextDown(a.transfer));
                TrailHistory.Section section = null;
                var part = a.presentation.parts().getFirst();
                if (!hand) {
                    // Third person: finds the owner's avatar render state with an active humanoid
                    // action and derives the trail section from that avatar's position and body
                    // rotation.
                    for (EntityRenderState state : event.getRenderState().entityRenderStates) {
                        if (state instanceof AvatarRenderState avatar) {
                            var frame = HumanoidActions.trailFrame(avatar);
                            if (frame != null && frame.player().equals(a.packet.owner())
                                && HumanoidActions.active(avatar)) {
                                var animation = a.presentation.thirdPerson(a.playing.timeline(), sample).animation();
                                section = ActionTrailSource.section(avatar, animation,
                                    a.playing.timeline().seconds(sample), asset.shaft, part,
                                    new TrailProfile.Point(avatar.x, avatar.y, avatar.z), avatar.bodyRot, 0, 0);
                                break;
                            }
                        }
                    }
                } else {
                    // First person: the trail section comes from the viewmodel animation instead.
                    section = ActionViewmodel.fraySection(a.playing, a.presentation, part, asset.shaft, sample);
                }
                if (section != null) {
                    // The basis combines trail root and tip, the owner's eye position at the
                    // partial tick, and the strike direction.
                    a.basis = XiaoChargedThrust.basis(vector(section.root()), vector(section.tip()),
                        vector(owner.getEyePosition((float) (tick - Math.floor(tick)))),
                        vector(a.packet.geometry().direction()));
                    // Once the transfer tick is reached, this basis becomes final.
                    if (tick >= a.transfer) {
                        a.frozen = true;
                    }
                }
            }
            // No trail section has been found yet, so there is nothing to place.
            if (a.basis == null) {
                continue;
            }
            var b = a.basis;
            var strike = a.packet.geometry();
            double age = (tick - strike.gameTick()) / 20;
            // Strikes stamped slightly in the future (allowed by receive) are not drawn until
            // their tick arrives.
            if (age < 0) {
                continue;
            }
            // Strike direction expressed in the basis's local axes; its x part measures how far
            // the thrust axis points along the strike.
            var normal = b.local(vector(strike.direction()));
            // Reach remaining past the basis origin, measured along the strike direction from the
            // strike's origin.
            double limit = strike.reach() - b.origin().sub(vector(strike.origin())).dot(vector(strike.direction()));
            // Converts that remaining reach into a length along the basis axis, capped at the full
            // reach. For example, reach 6, origin 1 ahead and normal.x 0.5 give a limit of 5 and a
            // length of min(6, 10) = 6. An axis that is nearly perpendicular or points backward
            // gets 0.
            double length = Math.min(strike.reach(), normal.x() > 1e-4 ? Math.max(0, limit / normal.x()) : 0);
            // Block colliders shorten the thrust to the first hit, and fluids are ignored.
            var hit = level.clip(new ClipContext(vec(b.origin()), vec(b.point(length, 0, 0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                length = Math.min(length, hit.getLocation().distanceTo(vec(b.origin())));
            }
            var mesh = asset.mesh.build(length, strike.radius(), age, b.root(), b.tip(), b.local(right), b.local(up));
            // Cuts the mesh at the strike's reach plane; if everything lies beyond it, no frame is
            // produced.
            float[] vertices = XiaoChargedThrust.clip(mesh.vertices(), mesh.front(), normal, limit);
            if (vertices.length > 0) {
                (hand ? hands : world).add(new Frame(b, vertices));
            }
        }
        // Immutable copies keep the published lists stable while the next extraction builds new
        // ones.
        handFrames = List.copyOf(hands);
        event.getRenderState().setRenderData(FRAMES, List.copyOf(world));
    }

    /**
     * Draws the world frames stored by extract; the data is absent when no extraction has set it.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        var frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames != null) {
            draw(frames, event.getPoseStack(), event.getSubmitNodeCollector(), false);
        }
    }

    /**
     * Called from the first-person hand rendering path with that path's pose stack and collector.
     */
    public static void submitFirstPerson(PoseStack pose, SubmitNodeCollector collector) {
        draw(handFrames, pose, collector, true);
    }

    /**
     * Turns each frame's local vertices into camera-relative positions and emits them as triangles
     * with the lazily created material.
     */
    private static void draw(List<Frame> frames, PoseStack poses, SubmitNodeCollector collector, boolean first) {
        if (frames.isEmpty()) {
            return;
        }
        if (material == null) {
            material = RenderType.create("carmen_xiao_charged_thrust", RenderSetup.builder(PIPELINE)
                .withTexture("Sampler0", TEXTURE).createRenderSetup());
        }
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        var eye = vector(camera.position());
        var inverse = new Quaternionf(camera.rotation()).conjugate();
        for (var frame : frames) {
            collector.order(3).submitCustomGeometry(poses, material, (pose, buffer) -> {
                // Each vertex is 9 floats: local x, y, z, u, v, r, g, b, a.
                float[] v = frame.vertices;
                var b = frame.basis;
                // Subtracting the eye position before the float casts keeps precision at large
                // world coordinates.
                var origin = b.origin().sub(eye);
                var at = new Vector3f();
                for (int i = 0; i < v.length; i += 9) {
                    double tx = v[i];
                    double ty = v[i + 1];
                    double tz = v[i + 2];
                    // Local coordinates map to the basis as origin + axis·x + up·y + side·z.
                    at.set((float) (origin.x() + b.axis().x() * tx + b.up().x() * ty + b.side().x() * tz),
                        (float) (origin.y() + b.axis().y() * tx + b.up().y() * ty + b.side().y() * tz),
                        (float) (origin.z() + b.axis().z() * tx + b.up().z() * ty + b.side().z() * tz));
                    if (first) {
                        // First-person poses have no view rotation, so the inverse camera rotation
                        // puts positions into view space.
                        at.rotate(inverse);
                    }
                    buffer.addVertex(pose.pose(), at.x, at.y, at.z)
                        .setColor(v[i + 5], v[i + 6], v[i + 7], v[i + 8])
                        .setUv(v[i + 3], v[i + 4])
                        .setOverlay(0)
                        .setLight(0xF000F0)
                        .setNormal(pose, 0, 1, 0);
                }
            });
        }
    }

    /**
     * Every resource this renderer uses lives in the carmen namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("carmen", path);
    }

    private static XiaoChargedThrust.V vector(net.minecraft.world.phys.Vec3 p) {
        return new XiaoChargedThrust.V(p.x, p.y, p.z);
    }

    private static XiaoChargedThrust.V vector(Vector3f p) {
        return new XiaoChargedThrust.V(p.x, p.y, p.z);
    }

    private static XiaoChargedThrust.V vector(dev.carmen.client.trail.TrailProfile.Point p) {
        return new XiaoChargedThrust.V(p.x(), p.y(), p.z());
    }

    /**
     * Converts the effect's vector type into a Minecraft Vec3 for ray clipping and distance
     * checks.
     */
    private static net.minecraft.world.phys.Vec3 vec(XiaoChargedThrust.V p) {
        return new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z());
    }

    /**
     * Converts a transformed anchor position into the trail profile's point type.
     */
    private static dev.carmen.client.trail.TrailProfile.Point point(Vector3f p) {
        return new dev.carmen.client.trail.TrailProfile.Point(p.x, p.y, p.z);
    }

    private XiaoChargedThrustRenderer() {
    }
}
