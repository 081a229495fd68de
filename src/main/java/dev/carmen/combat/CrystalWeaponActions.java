/*
 * Builds and registers the weapon action set for the Crystal Atelier, through a register helper
 * that also handles the Ranga and Zelkova workshop type strings. The ATTACK binding's "cut" marker
 * chooses its targets by weapon type: a thrust for Ranga's third stage, a tilted diagonal swing
 * for Crystal and Zelkova, otherwise the plain CUT range. USE is bound per weapon type, and
 * bindings that other actions start rather than a button are listed separately as lunges.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.CrystalAttackDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.debug.FilmCrystalCross;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** Paired weapon action registration for the Crystal Atelier. */
public final class CrystalWeaponActions {
    private static final CrystalAttackDefinition D = CrystalAttackDefinition.INSTANCE;
    /** Melee range of the basic cut. */
    public static final MeleeRange CUT = new MeleeRange(
            D.radius(), D.heightBelow(), D.heightAbove(),
            0.0, D.arcDegrees());

    /**
     * The cut's diagonal stroke: the cut's swing tilted by 45 degrees, to one side for the
     * first stage and mirrored for the others, flipped for a left main arm.
     */
    public static SweepVolume diagonal(LivingEntity player, int stage) {
        // Right arm gives +1, left −1; stage 0 tilts +45 for a right arm and −45 for a left,
        // stages 1 and 2 the opposite way.
        double mirror = player.getMainArm() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        double tilt = (stage == 0 ? 45.0 : -45.0) * mirror;
        // Keeps the cut's radius and arc, changing only the tilt, aimed from the player.
        return new SwingRange(CUT.radius(), CUT.arcDegrees(), 1.0, tilt).aimed(player);
    }

    public static void register() {
        register("crystal_atelier", ModItems.CRYSTAL_ATELIER, CrystalAttackDefinition.ACTION);
    }

    static void register(String weaponType, Supplier<? extends Item> item, ActionDefinition actionDefinition) {
        // One binding per button; a later put for the same button would replace the earlier one.
        EnumMap<ActionInput.Button, WeaponActionSet.Binding> bindings =
                new EnumMap<>(ActionInput.Button.class);
        // The cut can start only while not riding, gliding, swimming, using an item or sleeping.
        bindings.put(ActionInput.Button.ATTACK, new WeaponActionSet.Binding(
                actionDefinition, player ->
                        !player.isPassenger()
                                && !player.isFallFlying()
                                && !player.isSwimming()
                                && !player.isUsingItem()
                                && !player.isSleeping(),
                (player, event, stillValid) -> {
                    // The cut timeline may only emit "cut"; any other marker throws.
                    if (!event.marker().equals("cut")) {
                        throw new IllegalArgumentException("Unknown paired cut marker");
                    }
                    WeaponSounds.slash(player);
                    // Damage is looked up by weapon type and combo stage.
                    float strength = RolandWeaponDamage.base(weaponType, event.stage());
                    if (weaponType.equals("ranga_workshop") && event.stage() == 2) {
                        // Ranga's third stage is a thrust.
                        MeleeResolver.resolveTargets(player,
                                MeleeResolver.thrustTargets(player, RangaWeaponActions.THRUST), stillValid, strength);
                    } else if (weaponType.equals("crystal_atelier") || weaponType.equals("zelkova_workshop")) {
                        // These workshops cut along the diagonal stroke.
                        MeleeResolver.resolveTargets(player, MeleeResolver.swingTargets(player,
                                CrystalWeaponActions.diagonal(player, event.stage())), stillValid, strength);
                    } else {
                        MeleeResolver.resolve(player, CUT, stillValid, strength);
                    }
                }));
        // Each workshop's own use action.
        if (weaponType.equals("crystal_atelier")) {
            bindings.put(ActionInput.Button.USE, CrystalDash.CHARGE);
        }
        if (weaponType.equals("ranga_workshop")) {
            bindings.put(ActionInput.Button.USE, RangaBackstab.BINDING);
        }
        if (weaponType.equals("zelkova_workshop")) {
            bindings.put(ActionInput.Button.USE, ZelkovaDoubleChop.BINDING);
        }
        // Actions that are started by other actions rather than by a button.
        ArrayList<WeaponActionSet.Binding> lunges = new ArrayList<>();
        if (weaponType.equals("crystal_atelier")) {
            lunges.add(CrystalDash.RELEASE);
            // Boolean.getBoolean reads the JVM system property, so the film binding is added only
            // when carmen.film is "true" at registration time.
            if (Boolean.getBoolean("carmen.film")) {
                lunges.add(FilmCrystalCross.BINDING);
            }
        }
        WeaponActionRegistry.register(new WeaponActionSet(
                weaponType,
                item,
                bindings,
                Map.of(),
                lunges));
    }

    private CrystalWeaponActions() {
    }
}
