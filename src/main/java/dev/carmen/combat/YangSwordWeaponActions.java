/*
 * Registers the Yang sword moveset with the shared weapon action registry: the attack button plays
 * a four-stage combo, the use button a held parry, and guard, recovery, counter, deflect and
 * backstep are added as defense bindings. Each binding gates on DurandalWeaponActions.allowed and
 * resolves hits through MeleeResolver with Corrosion contact effects.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;

/** Registers the Yang sword content through the generic item action boundary. */
public final class YangSwordWeaponActions {
	/**
	 * The sweep keeps the crystal cut's vertical extents but widens the arc to 120 degrees.
	 */
	public static final MeleeRange SWEEP = new MeleeRange(4.0, CrystalWeaponActions.CUT.below(),
			CrystalWeaponActions.CUT.above(), 0.0, 120.0);
	public static final SwingRange CLEAVE = SwingRange.vertical(4.0, 2.0);
	public static final ThrustRange THRUST = new ThrustRange(5.0, 0.7);
	public static final WeaponActionSet.Binding GUARD = new WeaponActionSet.Binding(YangSwordDefenseDefinition.GUARD,
			DurandalWeaponActions::allowed, MimicryDefense.GUARD.behavior(), false);
	public static final WeaponActionSet.Binding RECOVERY = DurandalWeaponActions.passive(YangSwordDefenseDefinition.RECOVERY);
	public static final WeaponActionSet.Binding COUNTER = new WeaponActionSet.Binding(YangSwordDefenseDefinition.COUNTER,
			DurandalWeaponActions::allowed, (player, event, valid) -> {
				// The counter knows only the "cut" marker; any other marker is rejected with an
				// exception.
				if (!event.marker().equals("cut")) throw new IllegalArgumentException("Unknown Yang counter marker");
				WeaponSounds.slash(player);
				MeleeResolver.resolve(player, CrystalWeaponActions.CUT, valid, 40.0f, Corrosion.contact(player));
			});
    public static final WeaponActionSet.Binding DEFLECT = DurandalWeaponActions.passive(YangSwordDefenseDefinition.DEFLECT);
    public static final WeaponActionSet.Binding BACKSTEP = DurandalWeaponActions.passive(YangSwordDefenseDefinition.BACKSTEP);
    /**
     * Parry reaches GUARD and RECOVERY through suppliers, so they are read when the parry runs.
     */
    public static final WeaponActionSet.Binding PARRY = new WeaponActionSet.Binding(YangSwordDefenseDefinition.PARRY,
            DurandalWeaponActions::allowed, MimicryDefense.heldDefense(YangSwordDefenseDefinition.PARRY,
                    () -> YangSwordWeaponActions.GUARD, () -> YangSwordWeaponActions.RECOVERY), false);

	public static void register() {
		WeaponActionRegistry.register(new WeaponActionSet("yang_sword", ModItems.YANG_SWORD,
		    Map.of(ActionInput.Button.ATTACK, new WeaponActionSet.Binding(YangSwordAttackDefinition.ACTION,
		    			DurandalWeaponActions::allowed, (player, event, valid) -> {
							if (!event.marker().equals("strike")) throw new IllegalArgumentException(
									"Unknown Yang attack marker");
							// Each combo stage takes its damage from the definition's DAMAGE list.
							float damage = YangSwordAttackDefinition.DAMAGE.get(event.stage()).floatValue();
							WeaponSounds.slash(player);
							Consumer<LivingEntity> landed = Corrosion.contact(player);
							// Stages 0 and 1 sweep, stage 2 cleaves vertically and stage 3
							// thrusts; any other stage throws.
							switch (event.stage()) {
								case 0, 1 -> MeleeResolver.resolve(player, SWEEP, valid, damage, landed);
								case 2, 3 -> MeleeResolver.resolveTargets(player, event.stage() == 2
										? MeleeResolver.swingTargets(player, CLEAVE.aimed(player))
										: MeleeResolver.thrustTargets(player, THRUST), valid,
										player.getAttackStrengthScale(0.5f), null, landed, damage);
								default -> throw new IllegalArgumentException("Unknown Yang attack stage");
							}
               }, false),
               ActionInput.Button.USE, PARRY),
            Map.of(), List.of(GUARD, RECOVERY, COUNTER, DEFLECT, BACKSTEP)));
	}

	private YangSwordWeaponActions() {}
}
