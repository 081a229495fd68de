// Stand-in for NeoForge's DamageContainer: one hit's source and damage as it is lowered by blocking and reductions.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction {
        ARMOR,
        ENCHANTMENTS,
        MOB_EFFECTS,
        ABSORPTION
    }

    private final DamageSource source;
    private float newDamage;
    private float blockedDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float damage) {
        this.source = source;
        this.newDamage = damage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        newDamage = damage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    /** Called by the host when a shield takes part of the hit; the rest goes on. */
    public void setBlockedDamage(float blocked) {
        blockedDamage = Math.max(0.0F, Math.min(blocked, newDamage));
        newDamage -= blockedDamage;
    }

    public void addModifier(Reduction type, IReductionFunction function) {
        modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(function);
    }

    /**
     * Called by the host with the reduction it computed for one step (armor, absorption...): the
     * modifiers added for that step adjust it in order, then it is taken off the damage.
     */
    public float setReduction(Reduction type, float reduction) {
        for (IReductionFunction function : modifiers.getOrDefault(type, List.of()))
            reduction = function.modify(this, reduction);
        reduction = Math.max(0.0F, Math.min(reduction, newDamage));
        reductions.put(type, reduction);
        newDamage -= reduction;
        return reduction;
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0.0F);
    }
}
