/*
 * Drives the fast forced descent of an aerial slam on both server and client. The server's start()
 * records a Fall with an increasing instance number and sends it to the player and their trackers;
 * receive() applies it on the client and drops stale instances. movement() pushes the local client
 * player or a fake player downward and doubles the descent. checkLanding() on ground contact runs
 * the server landing and can mark the following fall-damage check immune. Event listeners end
 * falls on logout, dimension change, respawn, server stop or when a tick finds them no longer
 * applicable, and they resend the state to new trackers.
 */
package dev.carmen.combat;

import dev.carmen.network.OldBoysSlamFallNetwork;
import dev.carmen.registry.ModItems;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class OldBoysSlamFall {
    /**
     * Captures the held stack and level at start. instance orders network updates, descending
     * records that the first downward push has been applied, and landed is set on the client at
     * ground contact.
     */
    private static final class Fall {
        final ItemStack stack;
        final Level level;
        final long instance;
        boolean descending;
        boolean landed;

        Fall(ItemStack stack, Level level, long instance) {
            this.stack = stack;
            this.level = level;
            this.instance = instance;
        }

        boolean retained(Player player) {
            // On the client the stack identity check is skipped; only level, life and removal are
            // checked.
            return level == player.level() && player.isAlive() && !player.isRemoved()
                    && (player.level().isClientSide() || stack == player.getMainHandItem());
        }

        boolean enabled(Player player) {
            return retained(player) && !landed && AllasCharge.allowed(player) && !player.isUsingItem()
                    && player.getMainHandItem().is(ModItems.OLD_BOYS_WORKSHOP.get());
        }
    }

    /**
     * Client and server players can share this map. It is keyed by identity, and iteration is done
     * inside synchronized(FALLS), as synchronizedMap requires.
     */
    private static final Map<Player, Fall> FALLS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Holds the player whose next fall-damage check should be ignored, for this thread only.
     */
    private static final ThreadLocal<Player> IMMUNE_FALL = new ThreadLocal<>();
    private static long nextInstance;

    private OldBoysSlamFall() {}

    public static void register(IEventBus bus) {
        bus.addListener(OldBoysSlamFall::tick);
        bus.addListener(OldBoysSlamFall::tracking);
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> stop(event.getEntity()));
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> stop(event.getEntity()));
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> stop(event.getEntity()));
        // Only server-side entries are dropped; client entries are left for clearClient() or the
        // client tick.
        bus.addListener(ServerStoppedEvent.class, event -> {
            synchronized (FALLS) {
                FALLS.keySet().removeIf(player -> !player.level().isClientSide());
            }
        });
    }

    public static void start(ServerPlayer player) {
        // The fall takes over from air support, which is stopped here.
        PlayerAirSupport.stop(player);
        // A running fall keeps its instance, so repeated starts send nothing new.
        if (FALLS.containsKey(player)) {
            return;
        }
        Fall fall = new Fall(player.getMainHandItem(), player.level(), ++nextInstance);
        FALLS.put(player, fall);
        // A fake player has no client to apply the first push, so it is applied here.
        if (player instanceof FakePlayer) {
            forceDownward(player);
            fall.descending = true;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player, fall, true),
                new CustomPacketPayload[0]);
    }

    public static void stop(Player player) {
        Fall fall = FALLS.remove(player);
        if (fall != null && player instanceof ServerPlayer server) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(server, snapshot(player, fall, false),
                    new CustomPacketPayload[0]);
        }
    }

    public static void clearClient() {
        synchronized (FALLS) {
            FALLS.keySet().removeIf(player -> player.level().isClientSide());
        }
    }

    public static boolean active(Player player) {
        Fall fall = FALLS.get(player);
        // On the server the player must also still be in an airborne slam charge.
        return fall != null && fall.enabled(player) && (!(player instanceof ServerPlayer) || OldBoysSlam.airborne(player));
    }

    public static void receive(Player player, OldBoysSlamFallNetwork.State state) {
        // Accepted only on the client, and only for the same player UUID and dimension.
        if (!player.level().isClientSide() || !player.getUUID().equals(state.player())
                || !player.level().dimension().identifier().equals(state.dimension())) {
            return;
        }
        Fall previous = FALLS.get(player);
        // Ignore updates from an older fall.
        if (previous != null && state.instance() < previous.instance) {
            return;
        }
        if (!state.active()) {
            FALLS.remove(player);
            return;
        }
        // A repeat of the active instance is ignored, so the downward push is not applied again.
        if (previous != null && previous.instance == state.instance()) {
            return;
        }
        // The stack is captured from the item currently held on the client.
        Fall fall = new Fall(player.getMainHandItem(), player.level(), state.instance());
        if (!fall.retained(player)) {
            return;
        }
        FALLS.put(player, fall);
        // Only the local player sets its own motion; other client players only record the state.
        if (player.isLocalPlayer() && fall.enabled(player)) {
            forceDownward(player);
            fall.descending = true;
        }
    }

    private static void forceDownward(Player player) {
        Vec3 velocity = player.getDeltaMovement();
        // Example: gravity 0.08 and upward velocity 0.3 give y = -0.08. With slow falling, gravity
        // is capped at 0.01, and the downward push is never smaller than 0.01.
        double gravity = player.hasEffect(MobEffects.SLOW_FALLING) ? Math.min(player.getGravity(), 0.01) : player.getGravity();
        double y = Math.min(velocity.y, -Math.max(gravity, 0.01));
        player.setDeltaMovement(velocity.x, y, velocity.z);
    }

    public static Vec3 movement(Player player, MoverType type, Vec3 delta) {
        // Only self-driven movement is changed, and only for the local client player or a fake
        // player.
        if (type != MoverType.SELF || !active(player)
                || (!player.level().isClientSide() || !player.isLocalPlayer()) && !(player instanceof FakePlayer)) {
            return delta;
        }
        Fall fall = FALLS.get(player);
        if (!fall.descending) {
            forceDownward(player);
            fall.descending = true;
            // The new vertical velocity replaces delta.y, so the first frame already moves
            // downward.
            delta = new Vec3(delta.x, player.getDeltaMovement().y, delta.z);
        }
        if (delta.y >= 0) {
            return delta;
        }
        // Doubles the downward speed while the slam fall is active.
        return new Vec3(delta.x, delta.y * 2.0, delta.z);
    }

    public static boolean needsFakeLanding(Player player, MoverType type) {
        // True for a server-driven fake player in an airborne slam, whose movement has to trigger
        // landing on the server.
        return type == MoverType.SELF && player instanceof FakePlayer && !player.isLocalInstanceAuthoritative()
                && OldBoysSlam.airborne(player);
    }

    public static void checkLanding(LivingEntity entity, boolean onGround, Runnable originalFallCheck) {
        boolean immune = false;
        if (onGround && entity instanceof Player player) {
            if (player instanceof ServerPlayer server && OldBoysSlam.airborne(player)) {
                boolean previousGround = player.onGround();
                // Code run by land() sees the player as grounded; the previous flag is restored
                // afterwards.
                player.setOnGround(true);
                try {
                    immune = OldBoysSlam.land(server);
                } finally {
                    player.setOnGround(previousGround);
                    // The fall ends on landing whether or not the slam transition succeeds.
                    stop(server);
                }
            } else if (player.level().isClientSide()) {
                Fall fall = FALLS.get(player);
                if (fall != null) {
                    fall.landed = true;
                }
            }
        }

        // Marks the player as immune to fall damage while the original fall check runs.
        Player previous = IMMUNE_FALL.get();
        if (immune) {
            IMMUNE_FALL.set((Player) entity);
        }
        try {
            originalFallCheck.run();
        } finally {
            if (previous == null) {
                IMMUNE_FALL.remove();
            } else {
                IMMUNE_FALL.set(previous);
            }
        }
    }

    public static boolean immune(Player player) {
        return IMMUNE_FALL.get() == player;
    }

    private static void tick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        Fall fall = FALLS.get(player);
        // The client only checks that the fall is retained, while the server needs the full
        // active() check.
        if (fall != null && (player.level().isClientSide() ? !fall.retained(player) : !active(player))) {
            stop(player);
        }
        if (player.level().isClientSide() && player.isLocalPlayer()) {
            synchronized (FALLS) {
                // On each local player tick, stale client entries in another level or for removed
                // players are purged.
                FALLS.keySet().removeIf(old -> old.level().isClientSide()
                        && (old.level() != player.level() || old.isRemoved()));
            }
        }
    }

    private static OldBoysSlamFallNetwork.State snapshot(Player player, Fall fall, boolean active) {
        return new OldBoysSlamFallNetwork.State(fall.level.dimension().identifier(), player.getUUID(), fall.instance, active);
    }

    private static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking someone mid-fall gets the current state.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
            Fall fall = FALLS.get(target);
            if (fall != null && active(target)) {
                PacketDistributor.sendToPlayer(viewer, snapshot(target, fall, true), new CustomPacketPayload[0]);
            }
        }
    }
}
