/*
 * Registers one simple particle type, ground dust, in the "carmen" namespace.
 */
package dev.carmen.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "carmen");
    /**
     * Passing false as overrideLimiter means these particles obey the client's particle limit
     * setting.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GROUND_DUST =
            TYPES.register("ground_dust", () -> new SimpleParticleType(false));

    private ModParticles() {}
}
