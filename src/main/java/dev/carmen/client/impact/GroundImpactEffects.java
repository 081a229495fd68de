/*
 * Plays back ground-impact bursts received from the network as terrain-debris and dust particles
 * on the client. Each accepted burst is planned once into a list of delayed puffs and kept as an
 * Active entry. On receipt and then on every client tick, spawnDue releases the puffs whose delay
 * has passed. All state is static and tied to one client level: checkLevel wipes it whenever the
 * level object changes, and clear also runs on logout and on resource reload. All bursts share one
 * per-game-tick particle budget, and flashes hands the bursts still inside their burst window to
 * the renderer.
 */
package dev.carmen.client.impact;

import dev.carmen.core.vfx.GroundImpactPattern;
import dev.carmen.core.vfx.GroundImpactProfile;
import dev.carmen.network.GroundImpactNetwork;
import dev.carmen.registry.ModParticles;
import dev.carmen.vfx.GroundSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class GroundImpactEffects {
    /**
     * Upper bound on bursts kept at once; receive evicts the oldest when it is reached.
     */
    private static final int MAX_ACTIVE = 24;
    /**
     * Particles allowed per game tick across all bursts together, counted in permit.
     */
    private static final int MAX_PARTICLES_PER_TICK = 384;
    private static final List<Active> ACTIVE = new ArrayList<>();

    private static ClientLevel playbackLevel;
    /**
     * Game tick the budget counter belongs to; MIN_VALUE never matches a real tick, so the first
     * spawnDue resets the count.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int particlesThisTick;

    /**
     * Hooks into the mod bus for the dust particle provider, the burst payload handler, profile
     * reloading and the renderer, and into the game bus for per-tick playback and a state wipe on
     * logout.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterParticleProvidersEvent event) -> event.registerSpriteSet(
            ModParticles.GROUND_DUST.get(), GroundDustParticle.Provider::new));
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(
            GroundImpactNetwork.Burst.TYPE,
            (payload, context) -> receive(payload)));
        bus.addListener(GroundImpactResources::register);
        GroundImpactRenderer.register(bus);
        NeoForge.EVENT_BUS.addListener(GroundImpactEffects::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ignored) -> clear());
    }

    public static void clear() {
        ACTIVE.clear();
        playbackLevel = null;
        budgetTick = Long.MIN_VALUE;
        particlesThisTick = 0;
    }

    /**
     * Compares by identity, so a new level object, including a switch to null, drops every burst
     * from the old level before the new one is adopted.
     */
    private static void checkLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != playbackLevel) {
            clear();
            playbackLevel = current;
        }
    }

    private static void receive(GroundImpactNetwork.Burst event) {
        checkLevel();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = playbackLevel;
        GroundImpactProfile profile = GroundImpactResources.get(event.profile());
        // Ignore bursts in other dimensions or more than 48 blocks from the camera
        if (level == null || profile == null || !level.dimension().identifier().equals(event.dimension())
            || mc.gameRenderer.getMainCamera().position().distanceToSqr(event.origin()) > 2_304.0) return;
        // Age in game ticks of the burst relative to this client. A burst stamped tick 100 is
        // accepted from client time 98 up to 112 and dropped otherwise, so late or far-future
        // packets play nothing.
        long age = level.getGameTime() - event.gameTick();
        if (age > 12 || age < -2) return;

        Vec3 origin = event.origin();
        // Without a surface near the origin there is nothing to throw up, so the whole burst is
        // dropped.
        GroundSurface.Surface surface = GroundSurface.find(
            level, origin.x, origin.z, origin.y, 0.1D, 0.1D);
        if (surface == null) return;

        // The height callback returns NaN where no ground is found within maxStep, so the planner
        // can see the gaps.
        List<GroundImpactPattern.Puff> puffs = GroundImpactPattern.plan(
            profile, origin.x, origin.y, origin.z, event.radius(),
            Math.toRadians(event.yaw()), event.seed(), (x, z, centerY) -> {
                GroundSurface.Surface sample = GroundSurface.find(
                    level, x, z, centerY, profile.maxStep(), profile.maxStep());
                return sample == null ? Double.NaN : sample.position().y;
            });
        // Evicts the oldest burst so the list stays at MAX_ACTIVE entries.
        if (ACTIVE.size() == MAX_ACTIVE) ACTIVE.removeFirst();
        Active active = new Active(event, profile, puffs);
        ACTIVE.add(active);
        // Spawns puffs that are already due right away instead of waiting for the next tick; while
        // the game is paused they wait for tick.
        if (!mc.isPaused()) spawnDue(active, level.getGameTime());
    }

    private static void tick(ClientTickEvent.Post event) {
        checkLevel();
        ClientLevel level = playbackLevel;
        if (level == null || Minecraft.getInstance().isPaused()) return;
        long now = level.getGameTime();
        for (Active active : ACTIVE) spawnDue(active, now);
        // A burst is dropped once its age passes the longer of its propagation and burst windows
        // plus two ticks; with propagation 8 and burst 5 it goes at age 11.
        ACTIVE.removeIf(active -> now - active.event.gameTick()
            > Math.max(active.profile.propagationTicks(), active.profile.burstTicks()) + 2L);
    }

    /**
     * Puffs are consumed in list order and the loop stops at the first one not yet due, so a puff
     * never spawns ahead of the ones before it in the list.
     */
    private static void spawnDue(Active active, long now) {
        if (budgetTick != now) {
            budgetTick = now;
            particlesThisTick = 0;
        }
        long age = now - active.event.gameTick();
        while (active.next < active.puffs.size()
            && active.puffs.get(active.next).delayTicks() <= age) {
            GroundImpactPattern.Puff puff = active.puffs.get(active.next++);
            // A puff more than three ticks overdue is skipped but still consumed; for example, a
            // puff with delay 2 seen at age 6 is dropped.
            if (age - puff.delayTicks() <= 3L) spawn(active, puff);
        }
    }

    /**
     * Checks the shared tick budget first, then thins particles by the client setting: MINIMAL
     * keeps about one in four and DECREASED about one in two. The counter rises only when a
     * particle is allowed.
     */
    private static boolean permit(Random random) {
        if (particlesThisTick >= MAX_PARTICLES_PER_TICK) return false;
        ParticleStatus setting = Minecraft.getInstance().options.particles().get();
        if (setting == ParticleStatus.MINIMAL && random.nextInt(4) != 0) return false;
        if (setting == ParticleStatus.DECREASED && random.nextBoolean()) return false;
        particlesThisTick++;
        return true;
    }

    private static void spawn(Active active, GroundImpactPattern.Puff puff) {
        GroundImpactProfile profile = active.profile;
        Random random = active.random;
        Minecraft mc = Minecraft.getInstance();
        int debris = puff.center() ? profile.centerDebris() : profile.ringDebris();
        int dust = puff.center() ? profile.centerDust() : profile.ringDust();
        // Indices below debris make terrain particles and the rest make dust. A denied slot still
        // uses up its index, so thinning removes debris and dust alike.
        for (int i = 0; i < debris + dust; i++) {
            if (!permit(random)) continue;
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // The square root of a uniform value spreads points evenly over the disc instead of
            // bunching them at its center; center puffs scatter over 0.38 blocks and ring puffs
            // over 0.13.
            double distance = Math.sqrt(random.nextDouble())
                * (puff.center() ? 0.38D : 0.13D);
            double x = puff.x() + Math.sin(angle) * distance;
            double z = puff.z() + Math.cos(angle) * distance;
            GroundSurface.Surface ground = GroundSurface.find(
                playbackLevel, x, z, puff.y(), 0.12D, 0.12D);
            if (ground == null) continue;

            Vec3 at = ground.position().add(0.0D, 0.07D, 0.0D);
            double outX = x - active.event.origin().x;
            double outZ = z - active.event.origin().z;
            double out = Math.sqrt(outX * outX + outZ * outZ);
            // At the burst origin the outward direction is undefined, so the random scatter angle
            // is used as a unit vector instead.
            if (out < 0.001D) {
                outX = Math.sin(angle);
                outZ = Math.cos(angle);
                out = 1.0D;
            }
            // With debrisSpeed 0.2 and a random draw of 0.5 the factor is 0.95, giving 0.19 for a
            // center puff and about 0.124 for a ring puff.
            double speed = profile.debrisSpeed()
                * (0.55D + random.nextDouble() * 0.80D)
                * (puff.center() ? 1.0D : 0.65D);
            if (i < debris) {
                TerrainParticle block = new TerrainParticle(
                    playbackLevel, at.x, at.y, at.z, 0.0D, 0.0D, 0.0D,
                    ground.state(), ground.block());
                block.updateSprite(ground.state(), ground.block());
                block.setParticleSpeed(outX / out * speed,
                    profile.debrisLift() * (0.60D + random.nextDouble() * 0.60D),
                    outZ / out * speed);
                block.setLifetime(10 + random.nextInt(7));
                block.scale(0.80F + random.nextFloat() * 0.65F);
                mc.particleEngine.add(block);
            } else {
                Particle cloud = mc.particleEngine.createParticle(
                    ModParticles.GROUND_DUST.get(), at.x, at.y + 0.03D, at.z,
                    outX / out * speed * 0.35D, 0.018D + random.nextDouble() * 0.015D,
                    outZ / out * speed * 0.35D);
                // Appearance is set only when the engine returns this mod's dust particle;
                // otherwise the cloud keeps its defaults.
                if (cloud instanceof GroundDustParticle dustParticle) {
                    dustParticle.appearance(profile.dustSize() * (0.80D + random.nextDouble() * 0.40D),
                        profile.dustRgb(), 10 + random.nextInt(5));
                }
            }
        }
    }

    /**
     * Called from the renderer's extract step. Age includes the partial tick so the flash animates
     * smoothly between game ticks. Only bursts with age in [0, burstTicks) are returned, as an
     * unmodifiable list.
     */
    static List<Flash> flashes(double partial) {
        checkLevel();
        if (playbackLevel == null) return List.of();
        double now = playbackLevel.getGameTime() + partial;
        ArrayList<Flash> flashes = new ArrayList<>();
        for (Active active : ACTIVE) {
            double age = now - active.event.gameTick();
            if (age >= 0.0D && age < active.profile.burstTicks())
                flashes.add(new Flash(active.event.origin(), active.event.yaw(),
                    active.profile, age));
        }
        return List.copyOf(flashes);
    }

    /**
     * Playback state of one burst: its planned puffs, the index of the next unspawned puff, and a
     * random source seeded from the burst seed so the scatter draws start from the same sequence
     * for the same seed.
     */
    private static final class Active {
        final GroundImpactNetwork.Burst event;
        final GroundImpactProfile profile;
        final List<GroundImpactPattern.Puff> puffs;
        final Random random;
        int next;

        Active(GroundImpactNetwork.Burst event, GroundImpactProfile profile,
               List<GroundImpactPattern.Puff> puffs) {
            this.event = event;
            this.profile = profile;
            this.puffs = puffs;
            this.random = new Random(event.seed());
        }
    }

    public record Flash(Vec3 origin, float yaw, GroundImpactProfile profile, double age) {}

    private GroundImpactEffects() {}
}
