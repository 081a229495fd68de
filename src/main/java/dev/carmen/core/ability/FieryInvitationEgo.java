/*
 * Tracks a temporary awakening whose saved attachment flag only counts on the server while the
 * player is also in an in-memory authorization set. Granting records the awakening in player data,
 * adds a one-time maximum-absorption bonus and saves the player; clearing undoes the flag, the
 * bonus and dependent effects. The set is never persisted, and login, clone, death and respawn all
 * clear the state, so the awakening lasts at most one life within one server session.
 */
package dev.carmen.core.ability;

import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Grants and clears Xiao's Fiery Invitation EGO awakening. */
public final class FieryInvitationEgo {
    private static final Identifier ABSORPTION =
            Identifier.parse("carmen:fiery_awakening_absorption");
    private static final float AWAKENING_ABSORPTION = 20F;
    /**
     * Weak keys let logged-out players drop out; the set is emptied on server stop.
     */
    private static final Set<ServerPlayer> AUTHORIZED =
            Collections.newSetFromMap(new WeakHashMap<>());

    private FieryInvitationEgo() {}

    /**
     * Client-side players need only the synced flag; on the server a flag alone, such as one left
     * in a save, is not enough without membership here.
     */
    public static boolean active(Player player) {
        return player.getData(ModAttachments.FIERY_INVITATION_EGO)
                && (!(player instanceof ServerPlayer server) || AUTHORIZED.contains(server));
    }

    public static void grant(ServerPlayer player) {
        PlayerDataManager.set(player, PlayerDataManager.get(player).withXiaoAwakening());
        // add reports whether the player was new to the set, so the transformation starts only on
        // the first grant and repeats just refresh.
        boolean firstGrant = AUTHORIZED.add(player);
        player.setData(ModAttachments.FIERY_INVITATION_EGO, true);
        if (firstGrant) {
            XiaoEgoTransformation.awakenForChallenge(player);
        }
        AbilityManager.refreshPassives(player);
        AttributeInstance absorption = player.getAttribute(Attributes.MAX_ABSORPTION);
        // The modifier check keeps repeat grants from stacking the bonus or the 20-point top-up.
        if (!absorption.hasModifier(ABSORPTION)) {
            absorption.addPermanentModifier(new AttributeModifier(
                    ABSORPTION, AWAKENING_ABSORPTION, AttributeModifier.Operation.ADD_VALUE));
            player.setAbsorptionAmount(player.getAbsorptionAmount() + AWAKENING_ABSORPTION);
        }
        NetworkHandler.sync(player, false, false, "");
        if (!(player instanceof FakePlayer)) {
            // Writes player data to disk at once; fake players are skipped.
            player.level().getServer().getPlayerList().getPlayerIo().save(player);
        }
    }

    public static void clear(ServerPlayer player) {
        boolean authorized = AUTHORIZED.remove(player);
        boolean saved = player.getData(ModAttachments.FIERY_INVITATION_EGO);
        // A player neither in the set nor flagged is left untouched, so the frequent login and
        // respawn calls do nothing for most players.
        if (!authorized && !saved) {
            return;
        }
        player.removeData(ModAttachments.FIERY_INVITATION_EGO);
        player.getAttribute(Attributes.MAX_ABSORPTION).removeModifier(ABSORPTION);
        // Caps absorption to the reduced maximum, e.g. 20 absorption drops to 0 if the bonus was
        // the only source of maximum.
        player.setAbsorptionAmount(Math.min(player.getAbsorptionAmount(),
                (float) player.getAttributeValue(Attributes.MAX_ABSORPTION)));
        XiaoEgoTransformation.clear(player);
        // Standing Alone survives only when the player owns that skill in their own right.
        if (!PlayerDataManager.get(player).hasSkill("carmen:standing_alone")) {
            player.removeEffect(ModEffects.STANDING_ALONE);
        }
        AbilityManager.refreshPassives(player);
        BlackSilenceJump.update(player);
    }

    static void register(IEventBus bus) {
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clear(player);
            }
        });
        bus.addListener((PlayerEvent.Clone event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clear(player);
            }
        });
        // Runs at LOWEST priority and only if not cancelled, so a prevented death keeps the
        // awakening.
        bus.addListener(EventPriority.LOWEST,
                (LivingDeathEvent event) -> {
                    if (!event.isCanceled()
                            && event.getEntity() instanceof ServerPlayer player) {
                        clear(player);
                    }
                });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clear(player);
            }
        });
        bus.addListener((ServerStoppedEvent event) -> AUTHORIZED.clear());
    }
}
