// Stand-in for NeoForge's damage reduction modifier: maps a reduction amount to a new one.
package net.neoforged.neoforge.common.damagesource;

@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reduction);
}
