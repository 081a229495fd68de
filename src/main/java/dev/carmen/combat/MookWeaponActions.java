/*
 * Registers the Mook workshop weapon's bindings and runs its attack as a two-stage combo driven by
 * timeline markers. The attack button runs an Execution, the use button maps to MookWave.CHARGE,
 * and MookWave.RELEASE and QUICK are extra bindings. At "cut" the aimed sweep hits targets and
 * records them. At "followup", if the button is still held, closing holds the player and those
 * targets in the air until "close" strikes them again with a separate damage type. If the button
 * is let go first, the recovery is revised with QUICK instead.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.MookAttackDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.MookSlashNetwork;
import dev.carmen.registry.ModItems;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MookWeaponActions {
    /**
     * Looked up from the level's damage type registry at each "close"; getOrThrow fails unless
     * this key is registered there.
     */
    public static final ResourceKey<DamageType> CLOSING_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.parse("carmen:mook_close"));

    public static final MeleeRange CUT = new MeleeRange(MookAttackDefinition.INSTANCE.range(), 0.5,
            2.5, 0, MookAttackDefinition.INSTANCE.arcDegrees());

    /**
     * Gate shared by the main attack and QUICK: riding, gliding, swimming, using an item or
     * sleeping blocks them.
     */
    private static boolean allowed(Player player) {
        return !player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
                && !player.isUsingItem() && !player.isSleeping();
    }

    /**
     * Kept in a field so reviseRecovery can be handed this binding; it owns its own Execution.
     */
    private static final WeaponActionSet.Binding QUICK = new WeaponActionSet.Binding(
            MookAttackDefinition.QUICK, MookWeaponActions::allowed, new Execution());

    public static void register() {
        WeaponActionRegistry.register(new WeaponActionSet(
                "mook_workshop", ModItems.MOOK_WORKSHOP,
                Map.of(ActionInput.Button.ATTACK,
                        new WeaponActionSet.Binding(MookAttackDefinition.ACTION, MookWeaponActions::allowed,
                                new Execution()),
                        ActionInput.Button.USE, MookWave.CHARGE),
                Map.of(), List.of(MookWave.RELEASE, QUICK)));
    }

    /**
     * State for one swing; newExecution returns a fresh instance, so a new run starts with empty
     * struck and default flags. released starts true and onPress clears it.
     */
    private static final class Execution implements ActionBehavior {
        /**
         * Targets hit by the cut, in hit order and without duplicates; later stages look them up
         * in the level again, so entities no longer present are skipped.
         */
        private final Set<UUID> struck = new LinkedHashSet<>();
        /**
         * Attack charge captured at the cut and reused by the close, so both hits use the same
         * scale.
         */
        private float strength;
        private boolean released = true;
        private boolean closing;

        @Override
        public void onPress(ServerPlayer player) {
            released = false;
        }

        @Override
        public void onEnd(ServerPlayer player) {
            // Air support is only started on the closing path, so it is only stopped here in that
            // case.
            if (closing) {
                PlayerAirSupport.stop(player);
            }
            closing = false;
            struck.clear();
        }

        @Override
        public boolean onStart(ServerPlayer player) {
            // Clears any air support left from an earlier action before this one begins.
            PlayerAirSupport.stop(player);
            return true;
        }

        @Override
        public void onRelease(ServerPlayer player, double elapsed, BooleanSupplier active) {
            ActionController.advance(player, elapsed);
            released = true;
            // The recovery is only revised while the action is still active and the followup has
            // not committed to closing.
            if (!closing && active.getAsBoolean()) {
                ActionController.reviseRecovery(player, MookAttackDefinition.ACTION.id(), QUICK, elapsed);
            }
        }

        @Override
        public ActionBehavior newExecution() {
            return new Execution();
        }

        @Override
        public void onMarker(ServerPlayer player, ActionTimeline.Event event, BooleanSupplier active) {
            ServerLevel level = player.level();
            switch (event.marker()) {
                case "cut" -> {
                    WeaponSounds.mookDraw(player);
                    struck.clear();
                    // Read with partial tick 0.5F and kept for the close stage.
                    strength = player.getAttackStrengthScale(0.5F);
                    SweepVolume volume = CUT.aimed(player);
                    List<Entity> targets = MeleeResolver.targets(player, volume.bounds(),
                            target -> volume.contains(target.getBoundingBox()) && player.hasLineOfSight(target));
                    MeleeResolver.resolveTargets(
                            player, targets, active, strength, null, target -> struck.add(target.getUUID()),
                            RolandWeaponDamage.base("mook_workshop", 0));
                }
                case "followup" -> {
                    // The branch is chosen once, here: button held means close, released means end
                    // early.
                    closing = !released;
                    if (!closing) {
                        struck.clear();
                        ActionController.reviseRecovery(player, MookAttackDefinition.ACTION.id(), QUICK,
                                event.tick());
                        break;
                    }
                    ActionNetwork.State state = ActionController.snapshot(player);
                    // Remaining attack time in ticks at 20 per second, divided by action speed and
                    // rounded up; for example a 0.5 s gap at speed 1.25 gives 0.5 * 20 / 1.25 = 8
                    // ticks.
                    int ticks = (int) Math.ceil((MookAttackDefinition.INSTANCE.attackSeconds()
                            - MookAttackDefinition.INSTANCE.followupSeconds()) * 20 / state.speed());
                    PlayerAirSupport.start(player, ticks);
                    for (UUID id : struck) {
                        if (level.getEntity(id) instanceof LivingEntity target
                                && MeleeResolver.eligible(player, target)) {
                            // The supplier reads closing and active each time it is called, so the
                            // condition follows later changes to both.
                            EnemyAirSuspension.hold(target, this, ticks, () -> closing && active.getAsBoolean());
                        }
                    }
                }
                case "close" -> {
                    if (!closing) {
                        break;
                    }
                    List<LivingEntity> targets = struck.stream()
                            .map(level::getEntity).filter(LivingEntity.class::isInstance)
                            .map(LivingEntity.class::cast).toList();
                    // Cleared before resolving, so a second close in the same run has nothing left
                    // to hit.
                    struck.clear();
                    var type = level.registryAccess()
                            .lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(CLOSING_DAMAGE);
                    DamageSource source = new DamageSource(type, player);
                    MeleeResolver.resolveTargets(
                            player, targets, active, strength, source,
                            target -> MookSlashNetwork.emit(player, target),
                            RolandWeaponDamage.base("mook_workshop", 1));
                }
                // Markers other than cut, followup and close are treated as a data error.
                default -> throw new IllegalArgumentException("Unknown Mook marker: " + event.marker());
            }
        }
    }

    private MookWeaponActions() {
    }
}
