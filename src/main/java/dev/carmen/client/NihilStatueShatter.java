/*
 * Spawns stone chip particles on the client when a statue shatter message arrives. A reload
 * listener loads one pattern from nihil/statue_shatter.json. receive checks the message against
 * the current battle session, the arena dimension, a per-girl bitmask, the message age and the
 * distance. It then places each chip of that girl's list, rotated by the effect yaw around the
 * effect position, and thins chips and dust according to the particle setting. Tracked particles
 * are removed by clear and by each reload, and clear also resets the mask so every girl can
 * shatter again.
 */
package dev.carmen.client;

import dev.carmen.core.model.NihilShatterPattern;
import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModParticles;
import dev.carmen.registry.ModWorldgen;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/** Client-only stone chip particles spawned from a loaded shatter pattern. */
final class NihilStatueShatter {
    private static NihilShatterPattern pattern;
    /**
     * One bit per girl index (1 << girl), so a second message for the same girl is ignored until
     * clear.
     */
    private static int receivedMask;
    private static final List<Particle> particles = new ArrayList<>();

    private NihilStatueShatter() {
    }

    static void register(IEventBus bus) {
        bus.addListener((AddClientReloadListenersEvent event) ->
                event.addListener(NihilRenderResources.id("nihil_statue_shatter"), new Loader()));
    }

    static void receive(NihilBattleNetwork.StatueShatter effect) {
        Minecraft mc = Minecraft.getInstance();
        NihilBattleNetwork.State state = NihilBattleClient.state();
        // Drops the message when no pattern is loaded or the session differs. It also drops
        // messages more than 30 ticks old and players farther than 72 blocks from the effect.
        if (pattern == null || state == null || !state.session().equals(effect.session())
                || mc.level == null || mc.player == null
                || !mc.level.dimension().equals(ModWorldgen.NIHIL_ARENA)
                || (receivedMask & (1 << effect.girl())) != 0
                || mc.level.getGameTime() - effect.gameTick() > 30
                || mc.player.distanceToSqr(effect.position()) > 72.0 * 72.0) return;
        receivedMask |= 1 << effect.girl();
        // Prunes dead particles so the list does not grow across shatters.
        particles.removeIf(particle -> !particle.isAlive());
        ParticleStatus setting = mc.options.particles().get();
        // DECREASED keeps every 2nd chip and MINIMAL every 4th. Dust goes on every 7 × stride
        // chip, and none on MINIMAL. For example, 28 chips at DECREASED give 14 chips (0, 2, …,
        // 26) and 2 dust puffs (0, 14).
        int decreasedStride = setting == ParticleStatus.DECREASED ? 2 : setting == ParticleStatus.MINIMAL ? 4 : 1;
        var chips = pattern.characters().get(effect.girl());
        // The pattern is authored unrotated. Its offsets and velocities are turned by the negated
        // effect yaw, in radians, to match the statue's facing.
        float yaw = (float) Math.toRadians(-effect.yaw());
        for (int i = 0; i < chips.size(); i++) {
            NihilShatterPattern.Chip chip = chips.get(i);
            Vec3 start = new Vec3(chip.x(), chip.y(), chip.z()).yRot(yaw);
            Vec3 world = effect.position().add(start);
            Vec3 velocity = new Vec3(chip.vx(), chip.vy(), chip.vz()).yRot(yaw);
            if (i % decreasedStride == 0) {
                Particle particle = new StoneChip(mc.level, world, velocity, chip, pattern);
                mc.particleEngine.add(particle);
                particles.add(particle);
            }
            if (setting != ParticleStatus.MINIMAL && i % (7 * decreasedStride) == 0) {
                // Dust keeps 22% of the chip's horizontal velocity, gets a small fixed upward
                // drift, and is tinted grey with a 10-tick life.
                Particle dust = mc.particleEngine.createParticle((ParticleOptions) ModParticles.GROUND_DUST.get(),
                        world.x, world.y, world.z, velocity.x * 0.22D, 0.015D, velocity.z * 0.22D);
                if (dust != null) {
                    if (dust instanceof SingleQuadParticle quad)
                        quad.setColor(0.63F, 0.65F, 0.67F);
                    dust.setLifetime(10);
                    dust.scale(0.65F);
                    particles.add(dust);
                }
            }
        }
    }

    static void clear() {
        particles.forEach(Particle::remove);
        particles.clear();
        receivedMask = 0;
    }

    /**
     * A stone-textured terrain particle. super receives zero velocity, so the chip velocity is
     * applied afterwards. Lifetime, shade and size come from the chip, and gravity and friction
     * from the pattern.
     */
    private static final class StoneChip extends TerrainParticle {
        private final NihilShatterPattern.Chip chip;
        private final NihilShatterPattern pattern;

        StoneChip(ClientLevel level, Vec3 at, Vec3 velocity, NihilShatterPattern.Chip chip,
                  NihilShatterPattern pattern) {
            super(level, at.x, at.y, at.z, 0D, 0D, 0D, Blocks.STONE.defaultBlockState());
            this.chip = chip;
            this.pattern = pattern;
            setParticleSpeed(velocity.x, velocity.y, velocity.z);
            setLifetime(chip.lifetime());
            setColor(chip.shade(), chip.shade(), chip.shade());
            setSize(0.05F, 0.05F);
            gravity = pattern.gravity();
            friction = pattern.friction();
            quadSize = chip.size();
        }

        @Override
        public float getQuadSize(float partialTick) {
            // Size over life is taken from the pattern at the fractional age, so it changes
            // smoothly between ticks.
            return pattern.scale(chip, age + partialTick);
        }

        @Override
        protected float getU0() {
            // Each chip shows a 4/16 square of the stone sprite at (u, v) in sixteenths. U0 uses u
            // + 4 and U1 uses u, which mirrors the image horizontally. For example, u = 8 spans
            // 12/16 to 8/16.
            return sprite.getU((chip.u() + 4) / 16F);
        }

        @Override
        protected float getU1() {
            return sprite.getU(chip.u() / 16F);
        }

        @Override
        protected float getV0() {
            return sprite.getV(chip.v() / 16F);
        }

        @Override
        protected float getV1() {
            return sprite.getV((chip.v() + 4) / 16F);
        }
    }

    private static final class Loader extends SimplePreparableReloadListener<NihilShatterPattern> {
        @Override
        protected NihilShatterPattern prepare(ResourceManager manager, ProfilerFiller profiler) {
            // A missing or unreadable file fails the reload instead of leaving the pattern
            // silently unset.
            try (BufferedReader reader = manager.openAsReader(NihilRenderResources.id("nihil/statue_shatter.json"))) {
                return NihilShatterPattern.read(reader);
            } catch (IOException error) {
                throw new IllegalStateException("Cannot load stone shatter effect", error);
            }
        }

        @Override
        protected void apply(NihilShatterPattern loaded, ResourceManager manager, ProfilerFiller profiler) {
            // Particles made from the old pattern are removed before the new one takes effect.
            particles.forEach(Particle::remove);
            particles.clear();
            pattern = loaded;
        }
    }
}
