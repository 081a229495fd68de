/*
 * Spawns and draws two kinds of flame and lava particles on the guandao for every player rendered:
 * charge puffs during an enhanced action stage, and fervent flames while the player's fervent flag
 * is set. Render calls (thirdPerson, and submit for first person) create or refresh a per-player
 * Emitter, spawn particles within a per-tick budget and the particle setting, then draw them. The
 * client tick ages the particles and drops emitters whose player, view, hand or playback no longer
 * match, or that were not rendered within two ticks. All shared static state is wiped on a level
 * change, on logout and on resource reload. extract must run before thirdPerson so the player's
 * UUID is on the render state.
 */
package dev.carmen.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.TrailProfile;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.vfx.LongShengJiuZiChargeParticles;
import dev.carmen.core.vfx.LongShengJiuZiFerventParticles;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.particle.LavaParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/** Builds and submits guandao charge and fervent flame particles from the action playback. */
public final class LongShengJiuZiChargeRenderer {
    /**
     * Caps the number of entries in each map on its own; only a player with no emitter yet is
     * refused when a map is full, so replacing an existing player's emitter still works.
     */
    private static final int MAX_EMITTERS = 16;
    /**
     * Budget shared by charge and fervent emitters together within one game tick; budgetTick and
     * emitted are reset when the first emission of a new game time starts.
     */
    private static final int MAX_PER_TICK = 208;
    private static final Identifier FLAME = Identifier.withDefaultNamespace("flame");
    private static final Identifier LAVA = Identifier.withDefaultNamespace("lava");
    private static final Map<UUID, Emitter> EMITTERS = new HashMap<>();
    private static final Map<UUID, Emitter> FERVENT = new HashMap<>();
    /**
     * Carries the entity UUID from extract into the render state, because thirdPerson only
     * receives the state and must look the player up again.
     */
    private static final ContextKey<UUID> PLAYER = new ContextKey<>(Identifier.parse("carmen:guandao_particle_player"));
    /**
     * Keyed by the strings from context(), such as "thirdperson_righthand"; empty until the first
     * reload applies, so submitFervent draws nothing before then.
     */
    private static Map<String, List<LongShengJiuZiFerventParticles.Point>> surfaces = Map.of();
    private static ClientLevel level;
    /**
     * Starts at Long.MIN_VALUE so the first emission after a clear always resets the emitted
     * count.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int emitted;

    /**
     * instance and stage tie a charge emitter to one playback stage and are -1 for fervent
     * emitters; a change in them, first or left makes the caller replace the emitter. seen holds
     * the game time of the last render that reached it.
     */
    private static final class Emitter {
        final long instance;
        final int stage;
        final boolean first;
        final boolean left;
        final LongShengJiuZiChargeParticles.Clock clock = new LongShengJiuZiChargeParticles.Clock();
        final List<SingleQuadParticle> particles = new ArrayList<>();
        long seen;

        Emitter(long instance, int stage, boolean first, boolean left) {
            this.instance = instance;
            this.stage = stage;
            this.first = first;
            this.left = left;
        }
    }

    /**
     * Tick and logout listeners go on the game bus and the reload listener on the mod bus; prepare
     * reads the surfaces, and apply clears every emitter before swapping them in, so particles
     * placed on old surfaces are dropped.
     */
    public static void register(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener(LongShengJiuZiChargeRenderer::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.parse("carmen:guandao_charge_particles"),
                new SimplePreparableReloadListener<Map<String, List<LongShengJiuZiFerventParticles.Point>>>() {
                    @Override
                    protected Map<String, List<LongShengJiuZiFerventParticles.Point>> prepare(ResourceManager manager, ProfilerFiller profiler) {
                        return loadSurfaces(manager);
                    }

                    @Override
                    protected void apply(Map<String, List<LongShengJiuZiFerventParticles.Point>> ready, ResourceManager manager, ProfilerFiller profiler) {
                        clear();
                        surfaces = ready;
                    }
                }));
    }

    private static void clear() {
        EMITTERS.clear();
        FERVENT.clear();
        level = null;
        budgetTick = Long.MIN_VALUE;
        emitted = 0;
    }

    /**
     * Compares by identity, so joining another world clears all emitters and the budget, whose
     * particles still hold the old level.
     */
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (level != current) {
            clear();
            level = current;
        }
    }

    /**
     * Particles only age here, once per game tick, not per frame; a pause returns early and
     * freezes them.
     */
    private static void tick(ClientTickEvent.Post event) {
        checkLevel();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();
        EMITTERS.entrySet().removeIf(entry -> {
            Emitter emitter = entry.getValue();
            Player player = level.getPlayerByUUID(entry.getKey());
            if (player == null || !player.isAlive() || player.isInvisible() || player.isSpectator()) {
                return true;
            }
            // With seen = 100, the emitter survives ticks 101 and 102 and is removed at 103 if no
            // render has refreshed it.
            if (now - emitter.seen > 2) {
                return true;
            }
            boolean first = mc.getCameraEntity() == player && mc.options.getCameraType().isFirstPerson();
            boolean left = player.getMainArm() == HumanoidArm.LEFT;
            ActionPlayback.Playing playing = ActionPlayback.get(player, now);
            // Drops the charge emitter when the view or main arm flips, the playback ends or is
            // replaced, the timeline has no pause point (pauseTick below zero), or the stage has
            // moved on.
            if (first != emitter.first || left != emitter.left || playing == null
                    || playing.instance() != emitter.instance
                    || playing.timeline().pauseTick() < 0.0
                    || playing.timeline().stageIndex(now) != emitter.stage) {
                return true;
            }
            emitter.particles.forEach(Particle::tick);
            emitter.particles.removeIf(particle -> !particle.isAlive());
            return false;
        });
        FERVENT.entrySet().removeIf(entry -> {
            Emitter emitter = entry.getValue();
            Player player = level.getPlayerByUUID(entry.getKey());
            if (player == null || !player.isAlive() || player.isInvisible() || player.isSpectator()
                    || !player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get()) || now - emitter.seen > 2) {
                return true;
            }
            boolean first = mc.getCameraEntity() == player && mc.options.getCameraType().isFirstPerson();
            boolean left = player.getMainArm() == HumanoidArm.LEFT;
            if (first != emitter.first || left != emitter.left) {
                return true;
            }
            emitter.particles.forEach(Particle::tick);
            emitter.particles.removeIf(particle -> !particle.isAlive());
            // After the fervent flag turns off, the emitter is kept until its last particle dies
            // so the flames burn out instead of vanishing.
            return !player.getData(ModAttachments.FERVENT_VISUAL) && emitter.particles.isEmpty();
        });
    }

    static void extract(LivingEntity player, AvatarRenderState state) {
        state.setRenderData(PLAYER, player.getUUID());
    }

    /**
     * Handles only the main arm and skips a player seen by its own first-person camera, since that
     * view calls submit with first set. Fervent flames follow the held item alone, while charge
     * puffs need a muzzle frame from the current action.
     */
    public static void thirdPerson(AvatarRenderState state, ItemStack stack, HumanoidArm arm, PoseStack pose, SubmitNodeCollector collector) {
        if (state.isInvisible || arm != state.mainArm) {
            return;
        }
        UUID player = state.getRenderData(PLAYER);
        if (player == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.getCameraEntity() != null && mc.getCameraEntity().getUUID().equals(player) && mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (stack.is(ModItems.LONG_SHENG_JIU_ZI.get())) {
            submitFervent(false, arm == HumanoidArm.LEFT, pose, collector, player);
        }
        HumanoidActions.TrailFrame frame = HumanoidActions.muzzleFrame(state);
        if (frame == null) {
            return;
        }
        for (WeaponPresentation.Part part : frame.presentation().parts()) {
            submit(part, frame.playing(), frame.tick(), false, arm == HumanoidArm.LEFT, pose, collector, frame.player());
        }
    }

    /**
     * Only the primary part with id "guandao" emits. Charge puffs start once tick reaches the
     * pause tick of an enhanced stage; any other state removes the emitter at once instead of
     * waiting for the tick cleanup.
     */
    public static void submit(WeaponPresentation.Part part, ActionPlayback.Playing playing, double tick,
            boolean first, boolean left, PoseStack pose, SubmitNodeCollector collector, UUID player) {
        if (part.secondary() || !part.id().equals("guandao")) {
            return;
        }
        if (first) {
            submitFervent(true, left, pose, collector, player);
        }
        checkLevel();
        if (level == null) {
            return;
        }
        if (playing == null) {
            EMITTERS.remove(player);
            return;
        }
        ActionTimeline timeline = playing.timeline();
        int stage = timeline.stageIndex(tick);
        if (!LongShengJiuZiChargeDefinition.enhanced(timeline.definition().id(), stage)
                || timeline.pauseTick() < 0.0
                || tick < timeline.pauseTick()) {
            EMITTERS.remove(player);
            return;
        }
        // Missing trail data returns without removing the emitter, so it stays until tick drops it
        // for not being seen.
        ActionTrailResources.Data data = ActionTrailResources.get(timeline.definition().id(), part.id(), false);
        if (data == null) {
            return;
        }
        ActionTrailResources.Anchors anchors = first
                ? left ? data.firstPersonLeft() : data.firstPersonRight()
                : left ? data.left() : data.right();
        if (anchors.orientation() == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // Anchors are carried by the current pose into camera-relative space; 2304 is 48 squared,
        // so an anchor farther than 48 blocks from the camera, or a NaN or infinite result,
        // aborts.
        Vector3f root = pose.last().pose().transformPosition(vector(anchors.root()));
        Vector3f tip = pose.last().pose().transformPosition(vector(anchors.tip()));
        if (!root.isFinite() || !tip.isFinite() || root.lengthSquared() > 2304.0F) {
            return;
        }
        Vector3f axis = new Vector3f(tip).sub(root);
        if (axis.lengthSquared() < 1e-08F) {
            return;
        }
        // The orientation anchor gives a side direction, and subtracting its axis component makes
        // it perpendicular: with unit axis (0,1,0) and raw side (1,1,0), the dot is 1 and side
        // becomes (1,0,0).
        Vector3f side = pose.last().pose().transformPosition(vector(anchors.orientation())).sub(root);
        Vector3f unitAxis = new Vector3f(axis).normalize();
        side.fma(-side.dot(unitAxis), unitAxis);
        if (side.lengthSquared() < 1e-08F) {
            return;
        }
        side.normalize();
        // The normal is flipped for the left hand so mirrored models push puffs the same way on
        // screen.
        Vector3f normal = new Vector3f(unitAxis).cross(side).normalize().mul(left ? -1 : 1);

        Emitter emitter = EMITTERS.get(player);
        if (emitter == null || emitter.instance != playing.instance() || emitter.stage != stage
                || emitter.first != first || emitter.left != left) {
            if (emitter == null && EMITTERS.size() >= MAX_EMITTERS) {
                return;
            }
            emitter = new Emitter(playing.instance(), stage, first, left);
            EMITTERS.put(player, emitter);
        }
        long now = level.getGameTime();
        emitter.seen = now;
        // Rendering may run several frames per game tick, so spawning happens only when the
        // emitter's clock claims the current game time.
        if (!mc.isPaused() && emitter.clock.claim(now)) {
            if (budgetTick != now) {
                budgetTick = now;
                emitted = 0;
            }
            // The seed mixes instance, stage, game time and player, giving each player and tick
            // its own spread that repeats for the same inputs.
            List<LongShengJiuZiChargeParticles.Puff> puffs = LongShengJiuZiChargeParticles.emission(
                    LongShengJiuZiChargeDefinition.progress(tick - timeline.pauseTick()),
                    playing.instance() * 31 + stage * 7_919L + now * 104_729 + player.hashCode());
            TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
            ParticleStatus setting = mc.options.particles().get();
            // Minimal keeps every fourth puff and decreased every second. Adding now shifts which
            // ones: with stride 2, indices 0, 2, 4 are kept at time 10 and 1, 3, 5 at time 11.
            int stride = setting == ParticleStatus.MINIMAL ? 4 : setting == ParticleStatus.DECREASED ? 2 : 1;
            for (int i = 0; i < puffs.size(); i++) {
                if (Math.floorMod(i + now, stride) != 0) {
                    continue;
                }
                // Stops at the shared per-tick budget or at the emitter's alive cap, whichever
                // comes first.
                if (emitted >= MAX_PER_TICK || emitter.particles.size() >= LongShengJiuZiChargeParticles.MAX_ALIVE) {
                    break;
                }
                LongShengJiuZiChargeParticles.Puff puff = puffs.get(i);
                // axis is not normalised, so along 1 lands on the tip; side and normal are unit
                // directions, so their puff values are plain offsets.
                Vector3f at = new Vector3f(root)
                        .fma((float) puff.along(), axis)
                        .fma((float) puff.side(), side)
                        .fma((float) puff.normal(), normal);
                // Adding the camera position turns the camera-relative point into world
                // coordinates for the particle.
                double x = camera.position().x + at.x;
                double y = camera.position().y + at.y;
                double z = camera.position().z + at.z;
                SingleQuadParticle particle = puff.lava()
                        ? new LavaParticle(level, x, y, z, atlas.getSprite(LAVA))
                        : new FlameParticle(level, x, y, z, 0, 0, 0, atlas.getSprite(FLAME));
                // The outward direction comes from the puff's side and normal offsets, rescaled to
                // outwardSpeed; a puff on the axis keeps zero outward speed, and lift is added
                // upward.
                Vector3f outward = new Vector3f(side).mul((float) puff.side()).fma((float) puff.normal(), normal);
                if (outward.lengthSquared() > 1e-08F) {
                    outward.normalize().mul((float) puff.outwardSpeed());
                }
                particle.setParticleSpeed(outward.x, outward.y + puff.lift(), outward.z);
                particle.scale(puff.scale());
                particle.setLifetime(puff.lifetime());
                emitter.particles.add(particle);
                emitted++;
            }
        }
        draw(emitter, collector);
    }

    /**
     * Every frame, each live particle is extracted with the partial tick into one group, submitted
     * at order 2 only when something was extracted.
     */
    private static void draw(Emitter emitter, SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        QuadParticleRenderState snapshot = new QuadParticleRenderState();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (SingleQuadParticle particle : emitter.particles) {
            particle.extract(snapshot, camera, partial);
        }
        if (!snapshot.isEmpty()) {
            collector.order(2).submitParticleGroup(snapshot);
        }
    }

    /**
     * Draws while the fervent flag is set or while an old emitter still has particles to show;
     * spawning happens only with the flag on, on game times divisible by 4.
     */
    private static void submitFervent(boolean first, boolean left, PoseStack pose,
            SubmitNodeCollector collector, UUID id) {
        checkLevel();
        if (level == null) {
            return;
        }
        Player player = level.getPlayerByUUID(id);
        if (player == null || !player.isAlive() || player.isSpectator() || player.isInvisible()
                || !player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())) {
            return;
        }
        boolean active = player.getData(ModAttachments.FERVENT_VISUAL);
        Emitter emitter = FERVENT.get(id);
        if (!active && emitter == null) {
            return;
        }
        List<LongShengJiuZiFerventParticles.Point> points = surfaces.get(context(first, left));
        if (points == null) {
            return;
        }
        // A replacement emitter is created only while active; if view or hand changed after the
        // flag turned off, the old emitter is not drawn and tick later discards it.
        if (emitter == null || emitter.first != first || emitter.left != left) {
            if (!active || emitter == null && FERVENT.size() >= MAX_EMITTERS) {
                return;
            }
            emitter = new Emitter(-1, -1, first, left);
            FERVENT.put(id, emitter);
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        long now = level.getGameTime();
        emitter.seen = now;
        if (active && !mc.isPaused() && now % 4 == 0 && emitter.clock.claim(now)) {
            if (budgetTick != now) {
                budgetTick = now;
                emitted = 0;
            }
            TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
            ParticleStatus setting = mc.options.particles().get();
            int stride = setting == ParticleStatus.MINIMAL ? 4 : setting == ParticleStatus.DECREASED ? 2 : 1;
            List<LongShengJiuZiFerventParticles.Puff> puffs = LongShengJiuZiFerventParticles.emission(
                    points, id.hashCode() + now * 104_729L);
            for (int i = 0; i < puffs.size(); i++) {
                // Using now / 4 moves the kept indices once per emission, as game times between
                // multiples of 4 never spawn.
                if (Math.floorMod(i + now / 4, stride) != 0) {
                    continue;
                }
                if (emitted >= MAX_PER_TICK || emitter.particles.size() >= LongShengJiuZiFerventParticles.MAX_ALIVE) {
                    break;
                }
                LongShengJiuZiFerventParticles.Puff puff = puffs.get(i);
                LongShengJiuZiFerventParticles.Point p = puff.point();
                // Surface points already carry the item display transform for this context, so the
                // current pose alone places them in camera space.
                Vector3f at = pose.last().pose().transformPosition(new Vector3f(
                        (float) p.x(), (float) p.y(), (float) p.z()));
                if (!at.isFinite() || at.lengthSquared() > 2304.0F) {
                    continue;
                }
                double x = camera.position().x + at.x;
                double y = camera.position().y + at.y;
                double z = camera.position().z + at.z;
                RandomSource random = level.getRandom();
                // Flame puffs get a small random Gaussian drift on each axis; lava puffs take none
                // from here.
                SingleQuadParticle particle = puff.lava()
                        ? new LavaParticle(level, x, y, z, atlas.getSprite(LAVA))
                        : new FlameParticle(level, x, y, z,
                        random.nextGaussian() * 0.015, random.nextGaussian() * 0.015,
                        random.nextGaussian() * 0.015, atlas.getSprite(FLAME));
                emitter.particles.add(particle);
                emitted++;
            }
        }
        draw(emitter, collector);
    }

    private static String context(boolean first, boolean left) {
        return (first ? "firstperson_" : "thirdperson_") + (left ? "lefthand" : "righthand");
    }

    /**
     * Reads the item model, follows its "model" field to the mesh, samples surface points, and
     * bakes the display transform for each of the four view and hand contexts. An IOException is
     * rethrown as IllegalStateException, failing the reload.
     */
    private static Map<String, List<LongShengJiuZiFerventParticles.Point>> loadSurfaces(ResourceManager manager) {
        Gson json = new GsonBuilder()
                .registerTypeAdapter(ItemTransform.class, new ItemTransform.Deserializer())
                .create();
        try (BufferedReader reader = manager.openAsReader(Identifier.parse("carmen:models/item/long_sheng_jiu_zi.json"))) {
            JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
            try (BufferedReader mesh = manager.openAsReader(Identifier.parse(model.get("model").getAsString()))) {
                List<LongShengJiuZiFerventParticles.Point> raw = LongShengJiuZiFerventParticles.surface(mesh);
                HashMap<String, List<LongShengJiuZiFerventParticles.Point>> result = new HashMap<>();
                for (boolean first : new boolean[]{false, true}) {
                    for (boolean left : new boolean[]{false, true}) {
                        String context = context(first, left);
                        ItemTransform transform = json.fromJson(model.getAsJsonObject("display").get(context), ItemTransform.class);
                        PoseStack.Pose display = new PoseStack.Pose();
                        // The transform is applied to an identity pose, so the baked points hold
                        // only the display rotation, translation and scale.
                        transform.apply(left, display);
                        result.put(context, raw.stream().map(p -> {
                            Vector3f v = new Vector3f((float) p.x(), (float) p.y(), (float) p.z()).mulPosition(display.pose());
                            return new LongShengJiuZiFerventParticles.Point(v.x, v.y, v.z);
                        }).toList());
                    }
                }
                return Map.copyOf(result);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load guandao burning surface", e);
        }
    }

    private static Vector3f vector(TrailProfile.Point p) {
        return new Vector3f((float) p.x(), (float) p.y(), (float) p.z());
    }

    private LongShengJiuZiChargeRenderer() {
    }
}
