/*
 * Registers Durandal's bindings: attack runs cuts, use starts the parry, and counter, deflect and
 * backstep are reactive responses, which DurandalParry also passes to respond. Cut handlers choose
 * a hit shape and damage by stage, and passive handlers reject any damage marker.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.DurandalAttackDefinition;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public final class DurandalWeaponActions {
    public static final ActionDefinition ACTION = DurandalAttackDefinition.ACTION;
    /**
     * Durandal's thrust reach combined with the cut's vertical bounds and arc.
     */
    public static final MeleeRange THRUST = new MeleeRange(DurandalAttackDefinition.INSTANCE.thrustRange(),
            CrystalWeaponActions.CUT.below(), CrystalWeaponActions.CUT.above(), 0,
            CrystalWeaponActions.CUT.arcDegrees());
    public static final WeaponActionSet.Binding COUNTER = cut(DurandalParryDefinition.COUNTER);
    public static final WeaponActionSet.Binding DEFLECT = passive(DurandalParryDefinition.DEFLECT);
    public static final WeaponActionSet.Binding BACKSTEP = passive(DurandalParryDefinition.BACKSTEP);

    public static void register() {
        WeaponActionRegistry.register(new WeaponActionSet("durandal", ModItems.DURANDAL,
                Map.of(ActionInput.Button.ATTACK, cut(ACTION), ActionInput.Button.USE,
                        passive(DurandalParryDefinition.PARRY)),
                Map.of(), List.of(COUNTER, DEFLECT, BACKSTEP)));
    }

    /**
     * Actions are refused while riding, gliding, swimming, using an item or sleeping.
     */
    static boolean allowed(Player player) {
        return !player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
                && !player.isUsingItem() && !player.isSleeping();
    }

    /**
     * Only a "cut" marker is valid. Stage 2 uses THRUST and other stages use CUT. Damage comes
     * from the Durandal table by stage, except for Mimicry and Long Sheng Jiu Zi counters, which
     * deal a flat 40.
     */
    static WeaponActionSet.Binding cut(ActionDefinition definition) {
        return new WeaponActionSet.Binding(definition, DurandalWeaponActions::allowed,
                (player, event, valid) -> {
                    if (!event.marker().equals("cut"))throw new IllegalArgumentException("Unknown Durandal cut marker");
                    WeaponSounds.slash(player);
                    // Counters always hit with the stage 3 damage profile
                    var hitStage = definition == DurandalParryDefinition.COUNTER
                            || definition == MimicryDefenseDefinition.COUNTER
                            || definition==LongShengJiuZiDefenseDefinition.COUNTER ? 3 : event.stage();
                    MeleeResolver.resolve(player, hitStage == 2 ? THRUST
                            : CrystalWeaponActions.CUT, valid, definition != MimicryDefenseDefinition.COUNTER
                            &&definition!=LongShengJiuZiDefenseDefinition.COUNTER
                            ? RolandWeaponDamage.base("durandal", hitStage) :40);
                });
    }

    /**
     * Defensive actions deal no damage, so any marker that reaches this handler is an error.
     */
    static WeaponActionSet.Binding passive(ActionDefinition definition) {
        return new WeaponActionSet.Binding(definition, DurandalWeaponActions::allowed,
                (player, event, valid) -> {
                    throw new IllegalArgumentException("Defensive action has no damage markers");
                }, false);
    }

    private DurandalWeaponActions() {}
}
