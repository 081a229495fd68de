/*
 * Defines a film-only action with one attack stage named "charge". The stage lasts the crystal
 * dash's maximum charge time and has a release marker at `SECONDS`. Its binding jumps the player
 * straight into the crystal dash release at full charge. On the client the binding is available
 * when the film property is set; on the server only the promotion actor from `FilmStage` gets it.
 */
package dev.carmen.debug;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.CrystalDash;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.CrystalDashDefinition;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Film view of the crystal-dash hold and release.
 */
public final class FilmCrystalCross {
    /** Time of the release marker, in seconds. */
    public static final double SECONDS = 0.4;
    public static final ActionDefinition ACTION = new ActionDefinition(
            "carmen:film_crystal_cross",
            List.of(ActionDefinition.Stage.attack(
                    "charge", CrystalDashDefinition.INSTANCE.maximumChargeSeconds(), 0.05,
                    List.of(new ActionDefinition.Marker("release", SECONDS)))));
    public static final WeaponActionSet.Binding BINDING = new WeaponActionSet.Binding(
            ACTION, player -> CrystalDash.allowed(player) && (player.level().isClientSide()
            ? Boolean.getBoolean("carmen.film") : player instanceof ServerPlayer server && FilmStage.promoActor(server)),
            (player, event, valid) -> { if (valid.getAsBoolean())
                ActionController.transition(player, ACTION.id(), CrystalDash.RELEASE, event.tick(),
                        CrystalDash.maximumChargeExecution()); },
            false);
    private FilmCrystalCross() {
    }
}
