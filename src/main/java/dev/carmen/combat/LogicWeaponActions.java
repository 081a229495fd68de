/*
 * Builds three firearm bindings from the Logic attack definitions and registers them as one weapon
 * action set for the Logic Atelier item. Each binding blocks use while riding, gliding, swimming,
 * using an item or sleeping. Each binding fires on its fire markers and adds recoil only when the
 * shot is still valid.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;

/** Registers the firearm action bindings of the Logic Atelier. */
public final class LogicWeaponActions {

    public static void register() {
        WeaponActionSet.Binding revolver = binding(LogicAttackDefinition.REVOLVER);
        WeaponActionSet.Binding shotgun = binding(LogicAttackDefinition.SHOTGUN);
        WeaponActionSet.Binding burst = binding(LogicAttackDefinition.BURST);
        // Attack fires the revolver and Use fires the burst. The second map gives Attack an
        // ordered sequence of three revolver bindings followed by the shotgun.
        WeaponActionRegistry.register(new WeaponActionSet("logic_atelier", ModItems.LOGIC_ATELIER,
                Map.of(ActionInput.Button.ATTACK, revolver, ActionInput.Button.USE, burst),
                Map.of(ActionInput.Button.ATTACK, List.of(revolver, revolver, revolver, shotgun))));
    }

    private static WeaponActionSet.Binding binding(ActionDefinition definition) {
        return new WeaponActionSet.Binding(definition,
                player -> !player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
                        && !player.isUsingItem() && !player.isSleeping(),
                (player, event, valid) -> {
                    switch (event.marker()) {
                        case "fire", "fire_1", "fire_2", "fire_3" -> {
                            // Every definition except the revolver, including the burst, resolves
                            // as a shotgun shot.
                            boolean shotgun = definition != LogicAttackDefinition.REVOLVER;
                            WeaponSounds.gunshot(player, shotgun);
                            GunResolver.resolve(player, shotgun, valid);
                            // Air support stops and recoil applies only while the validity check
                            // still passes after the shot.
                            if (valid.getAsBoolean()) {
                                PlayerAirSupport.stop(player);
                                LightAirStep.recoil(player);
                            }
                        }
                        // Any marker other than the four fire markers throws.
                        default -> throw new IllegalArgumentException("Unknown gun marker");
                    }
                }, true, definition == LogicAttackDefinition.BURST ? LogicAttackDefinition.INSTANCE.burstCooldownSeconds() : 0);
    }

    private LogicWeaponActions() {
    }
}
