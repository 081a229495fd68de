/*
 * Tracks progress toward the furioso buff. On the server, switching to distinct Roland weapons
 * within 200 ticks fills a bitmask, and each partial step applies a staged FURIOSO_PROGRESS
 * effect. The ninth distinct weapon instead grants a 400-tick FURIOSO effect, clears weapon
 * cooldowns and broadcasts the state. On the receiving side, receive stores the mask and a visual
 * expiry, which wheelMask and visualTicks read. The player tick listener expires progress and
 * clears players who are no longer eligible; respawn, logout, dimension change, uncanceled death
 * and server stop clear all state.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.CrystalDashDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.network.FuriosoBuffNetwork;
import dev.carmen.registry.ModEffects;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FuriosoBuff {
    /**
     * Game time at which a received buff stops being shown, used when the player has no real
     * effect instance.
     */
    private static final Map<Player, Long> VISUALS = new WeakHashMap<>();
    /**
     * Players whose active buff was sent to trackers, so the end of the buff can be broadcast to
     * the same audience.
     */
    private static final Set<ServerPlayer> BROADCAST = new HashSet<>();

    private record WheelProgress(int mask, long expires, Level level) {
    }

    private static final Map<Player, WheelProgress> WHEEL_PROGRESS = new WeakHashMap<>();

    public static int wheelMask(Player player) {
        WheelProgress progress = WHEEL_PROGRESS.get(player);
        // A mask from another level or past its expiry reads as 0.
        return progress != null && progress.level == player.level() && player.level().getGameTime() < progress.expires
                ? progress.mask : 0;
    }

    public static void receive(Player player, int ticks, int mask, int progressTicks) {
        if (mask == 0) WHEEL_PROGRESS.remove(player);
        else WHEEL_PROGRESS.put(player, new WheelProgress(mask, player.level().getGameTime() + progressTicks, player.level()));
        if (ticks == 0) VISUALS.remove(player);
        else VISUALS.put(player, player.level().getGameTime() + ticks);
    }

    public static int visualTicks(Player player) {
        MobEffectInstance effect = player.getEffect(ModEffects.FURIOSO);
        // The real effect's duration wins; otherwise the stored expiry minus game time is used,
        // never going below 0.
        return effect != null ? effect.getDuration() : (int) Math.max(0, VISUALS.getOrDefault(player, 0L) - player.level().getGameTime());
    }

    public static FuriosoBuffNetwork.State snapshot(ServerPlayer player) {
        MobEffectInstance effect = player.getEffect(ModEffects.FURIOSO);
        Progress progress = PROGRESS.get(player);
        int remaining = progress == null ? 0
                : (int) Math.clamp(java.lang.Math.ceil(progress.expires - player.level().getGameTime()), 0, 200);
        return new FuriosoBuffNetwork.State(player.level().dimension().identifier(), player.getUUID(),
                effect == null ? 0 : Math.min(400, effect.getDuration()), remaining == 0 ? 0 : progress.mask, remaining);
    }

    private static void syncProgress(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, snapshot(player));
    }

    private static void sync(ServerPlayer player) {
        // Unlike syncProgress, this reaches every tracking player as well as the player, and
        // records whether the end must be broadcast later.
        if (active(player)) BROADCAST.add(player);
        else BROADCAST.remove(player);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player));
    }

    private record Progress(int mask, double expires) {
    }

    private static final java.util.Map<ServerPlayer, Progress> PROGRESS = new java.util.HashMap<>();

    public static boolean active(Player player) {
        return player.hasEffect(ModEffects.FURIOSO);
    }

    public static boolean chargeAction(String id) {
        return id.equals(CrystalDashDefinition.CHARGE.id())
                || id.equals(MookWaveDefinition.CHARGE.id())
                || id.equals(OldBoysSlamDefinition.CHARGE.id())
                || id.equals(OldBoysSlamDefinition.AIR_CHARGE.id());
    }

    public static void switched(ServerPlayer player, String weapon, double tick) {
        int index = RolandWeapons.IDS.indexOf(weapon);
        // Unknown weapons, non-finite ticks, ineligible players and players already buffed are
        // ignored.
        if (index < 0 || !Double.isFinite(tick) || !eligible(player) || active(player)) return;
        Progress old = PROGRESS.get(player);
        // Expired progress restarts from an empty mask, and a weapon already in the mask returns
        // early without extending the window.
        int mask = old == null || tick >= old.expires ? 0 : old.mask;
        int next = mask | (1 << index);
        if (mask == next) return;
        clearProgress(player);
        // Nine set bits means nine distinct weapon indices have been recorded in the current
        // window.
        if (Integer.bitCount(next) == 9) {
            player.addEffect(new MobEffectInstance(ModEffects.FURIOSO, 400, 0, false, false, true));
            ActionController.clearWeaponCooldowns(player);
            sync(player);
            FuriosoBurst.emit(player);
            return;
        }
        // The expiry is kept in the caller's tick units and is later compared against level game
        // time by the tick listener.
        PROGRESS.put(player, new Progress(next, tick + 200.0));
        // The stage effect follows the count, e.g. the third distinct weapon selects
        // FURIOSO_PROGRESS index 2.
        player.addEffect(new MobEffectInstance(ModEffects.FURIOSO_PROGRESS.get(Integer.bitCount(next) - 1),
                200, 0, false, false, true));
        syncProgress(player);
    }

    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && RolandWeaponManager.canOpen(player)
                && PlayerDataManager.get(player).hasSkill("carmen:furioso")
                && CatalogLoader.current().skills().containsKey("carmen:furioso");
    }

    private static void clearProgress(ServerPlayer player) {
        PROGRESS.remove(player);
        ModEffects.FURIOSO_PROGRESS.forEach(player::removeEffect);
    }

    public static void clear(ServerPlayer player) {
        boolean hadProgress = PROGRESS.containsKey(player);
        clearProgress(player);
        player.removeEffect(ModEffects.FURIOSO);
        WHEEL_PROGRESS.remove(player);
        // A broadcast buff is resent to trackers; otherwise only the player is told, and only if
        // progress existed.
        if (BROADCAST.contains(player)) sync(player);
        else if (hadProgress) syncProgress(player);
    }

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // When the effect has expired, trackers are sent the ended state once, and sync
            // removes the player from BROADCAST.
            if (BROADCAST.contains(player) && !active(player)) sync(player);
            if (!eligible(player)) {
                clear(player);
                return;
            }
            Progress progress = PROGRESS.get(player);
            if (progress != null && (player.level().getGameTime() >= progress.expires || !player.hasEffect(
                    ModEffects.FURIOSO_PROGRESS.get(Integer.bitCount(progress.mask) - 1)))) {
                clearProgress(player);
                syncProgress(player);
            }
            // Without a progress record, any stray stage effects are stripped every tick.
            if (progress == null) ModEffects.FURIOSO_PROGRESS.forEach(player::removeEffect);
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) clear(player);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) clear(player);
        });
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) clear(player);
        });
        bus.addListener((LivingDeathEvent event) -> {
            // Canceled deaths leave the buff and progress in place.
            if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) clear(player);
        });
        bus.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer viewer
                    && event.getTarget() instanceof ServerPlayer target)
                PacketDistributor.sendToPlayer(viewer, snapshot(target));
        });
        bus.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent event) -> {
            PROGRESS.clear();
            BROADCAST.clear();
            VISUALS.clear();
            WHEEL_PROGRESS.clear();
        });
    }

    private FuriosoBuff() {
    }
}
