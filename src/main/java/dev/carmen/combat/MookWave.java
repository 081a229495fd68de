/*
 * Implements the Mook charged wave: a charge action measures how long the button is held, then
 * transitions into a release action that carries the charge in seconds, and that action's "wave"
 * marker adds a Wave to a per-level list. Level ticks advance every wave, growing its radius with
 * elapsed time and hitting each entity in the newly covered shell of its arc that has line of
 * sight from the wave origin, once per wave. A wave ends when it reaches its full distance, or
 * when its owner dies, is removed, becomes a spectator or changes level. register must be called
 * for ticking and for clearing waves on server stop.
 */
package dev.carmen.combat;

import dev.carmen.core.ability.AbnormalityBookAbilities;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.network.MookWaveNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Charged forward wave that expands from the player and hits each entity once. */
public final class MookWave implements ActionBehavior {
    private static final MookWaveDefinition D = MookWaveDefinition.INSTANCE;
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.parse("carmen:mook_wave"));
    /**
     * Neither this binding nor RELEASE passes true as the fourth argument.
     */
    public static final WeaponActionSet.Binding CHARGE = new WeaponActionSet.Binding(
            MookWaveDefinition.CHARGE, MookWave::allowed, new Charge(), false);
    /**
     * Its default execution carries the minimum charge; Charge.release supplies an execution with
     * the measured charge instead.
     */
    public static final WeaponActionSet.Binding RELEASE = new WeaponActionSet.Binding(
            MookWaveDefinition.ACTION, MookWave::allowed,
            new MookWave(D.minimumChargeSeconds()), false);
    /**
     * Shared server state keyed by level; an entry exists only while that level has waves.
     */
    private static final Map<ServerLevel, ArrayList<Wave>> WAVES = new HashMap<>();

    private final double chargeSeconds;
    private MookWave(double chargeSeconds) { this.chargeSeconds = chargeSeconds; }

    @Override public ActionBehavior newExecution() { return new MookWave(chargeSeconds); }

    /**
     * Both release paths keep air support for the release duration, rounded up to whole ticks.
     */
    @Override public boolean onStart(ServerPlayer player) {
        supportRelease(player);
        return true;
    }

    private static void supportRelease(ServerPlayer player) {
        PlayerAirSupport.startTransition(player,
                (int) Math.ceil(D.releaseSeconds() * 20.0));
    }

    /**
     * Execution carrying the maximum charge, for callers that skip the charge phase.
     */
    public static ActionBehavior maximumChargeExecution() {
        return new MookWave(D.maximumChargeSeconds());
    }

    public static boolean allowed(Player player) { return CrystalDash.allowed(player); }

    /**
     * Waves advance after each server level tick at that level's game time.
     */
    public static void register(IEventBus bus) {
        bus.addListener((LevelTickEvent.Post event) -> {
            if (event.getLevel() instanceof ServerLevel level)
                advance(level, level.getGameTime());
        });
        bus.addListener((ServerStoppedEvent event) -> clear());
    }

    private static void clear() { WAVES.clear(); }

    /**
     * Drops one player's waves in every level, and any level list this empties.
     */
    public static void clear(ServerPlayer owner) {
        WAVES.values().removeIf(waves -> {
            waves.removeIf(wave -> wave.owner == owner);
            return waves.isEmpty();
        });
    }

    /** Charges the wave and transitions to the release action. */
    private static final class Charge implements ActionBehavior {
        /** Charge speed multiplier; doubled under Furioso. */
        private double chargeRate = 1.0;
        /**
         * Tick of the "prepare" marker; charge time is measured from here.
         */
        private double start;
        /**
         * Set by onRelease so that a release made too early is carried out at the "minimum"
         * marker.
         */
        private boolean released;

        /**
         * The rate is fixed when the charge starts; Furioso gained later does not change it.
         */
        @Override public boolean onStart(ServerPlayer player) {
            chargeRate = FuriosoBuff.active(player) ? 2.0 : 1.0;
            return true;
        }

        @Override public ActionBehavior newExecution() { return new Charge(); }

        @Override public void onMarker(ServerPlayer player, ActionTimeline.Event event,
                                       BooleanSupplier valid) {
            switch (event.marker()) {
                // Air support covers the full maximum charge plus 2 ticks.
                case "prepare" -> {
                    start = event.tick();
                    PlayerAirSupport.start(player,
                            (int) Math.ceil(D.maximumChargeSeconds() * 20.0) + 2);
                }
                case "minimum" -> { if (released) release(player, event.tick(), valid); }
                // Reaching maximum releases even while the button is still held.
                case "maximum" -> release(player, event.tick(), valid);
                default -> throw new IllegalArgumentException("Unknown Mook charge marker");
            }
        }

        @Override public void onRelease(ServerPlayer player, double tick, BooleanSupplier valid) {
            released = true;
            // Releasing before the minimum charge defers to the "minimum" marker.
            if (tick >= start + D.minimumChargeSeconds() * 20.0 / chargeRate)
                release(player, tick, valid);
        }

        /**
         * Charge seconds are the elapsed ticks times the rate over 20, clamped: released 30 ticks
         * after prepare gives 1.5 seconds, or 3.0 under Furioso, before clamping. Air support is
         * renewed only if the transition succeeds.
         */
        private void release(ServerPlayer player, double tick, BooleanSupplier valid) {
            if (valid.getAsBoolean() && ActionController.transition(player,
                    MookWaveDefinition.CHARGE.id(), RELEASE, tick,
                    new MookWave(Math.clamp((tick - start) * chargeRate / 20.0,
                            D.minimumChargeSeconds(), D.maximumChargeSeconds()))))
                supportRelease(player);
        }
    }

    /**
     * Nothing is spawned if the action is no longer valid at the marker.
     */
    @Override public void onMarker(ServerPlayer player, ActionTimeline.Event event,
                                   BooleanSupplier valid) {
        if (!event.marker().equals("wave"))
            throw new IllegalArgumentException("Unknown Mook wave marker");
        if (!valid.getAsBoolean()) return;
        WeaponSounds.mookDraw(player);
        ServerLevel level = player.level();
        // The wave starts one block above the player's feet and travels along the look direction
        // at the marker tick.
        Vec3 origin = player.position().add(0, 1, 0);
        Vec3 direction = player.getLookAngle().normalize();
        WAVES.computeIfAbsent(level, ignored -> new ArrayList<>())
                .add(new Wave(player, origin, direction, chargeSeconds, event.tick()));
        // The client effect gets a new random id and the same origin, direction and charge as the
        // server wave.
        MookWaveNetwork.emit(level, UUID.randomUUID(), origin, direction, chargeSeconds);
    }

    /**
     * One travelling wave; struck persists across steps so each entity is hit at most once.
     */
    private static final class Wave {
        final ServerPlayer owner;
        final Vec3 origin;
        final Vec3 forward;
        final double charge;
        final double start;
        final HashSet<UUID> struck = new HashSet<>();
        /**
         * Radius reached at the last step; 0 until the wave first grows.
         */
        double previousRadius;

        Wave(ServerPlayer owner, Vec3 origin, Vec3 forward, double charge, double start) {
            this.owner = owner;
            this.origin = origin;
            this.forward = forward;
            this.charge = charge;
            this.start = start;
        }
    }

    public static void advance(ServerLevel level, double tick) {
        advance(level, tick, null);
    }

    /** Advances only the waves owned by one player. */
    public static void advance(ServerPlayer owner, double tick) {
        advance(owner.level(), tick, owner);
    }

    /**
     * With onlyOwner set, other players' waves are left untouched.
     */
    private static void advance(ServerLevel level, double tick, ServerPlayer onlyOwner) {
        // A NaN or infinite tick would make the radius computation meaningless, so it is rejected.
        if (!Double.isFinite(tick)) throw new IllegalArgumentException("Nonfinite wave tick");
        ArrayList<Wave> waves = WAVES.get(level);
        if (waves == null) return;
        for (Iterator<Wave> iterator = waves.iterator(); iterator.hasNext();) {
            Wave wave = iterator.next();
            ServerPlayer owner = wave.owner;
            if (onlyOwner != null && owner != onlyOwner) continue;
            // A wave whose owner is gone or has moved to another level is dropped without dealing
            // damage.
            if (!owner.isAlive() || owner.isRemoved() || owner.isSpectator()
                    || owner.level() != level) {
                iterator.remove();
                continue;
            }
            double radius = D.radius(wave.charge, tick - wave.start);
            // Only the newly covered shell is checked each time the wave grows.
            if (radius <= wave.previousRadius) continue;
            // The checked shell starts one thickness inside the last radius: last 3.0, thickness
            // 0.5 and new radius 3.8 give the shell 2.5 to 3.8, so entities on the boundary are
            // not missed.
            double inner = Math.max(0, wave.previousRadius - D.radialThickness());
            double halfAngle = Math.toRadians(D.arcDegrees(wave.charge) / 2.0);
            // A cube around the origin large enough for the full radius plus the wave's half
            // height.
            AABB bounds = new AABB(wave.origin, wave.origin)
                    .inflate(radius + D.halfHeight());
            // The source has no direct entity and names the owner as the cause; its position is
            // pinned to the wave origin rather than the owner's current position.
            DamageSource source = new DamageSource(level.registryAccess().lookupOrThrow(
                    Registries.DAMAGE_TYPE).getOrThrow(DAMAGE), null, owner) {
                @Override public Vec3 getSourcePosition() { return wave.origin; }
                @Override public Vec3 sourcePositionRaw() { return wave.origin; }
            };
            BlockGetter blocks = GunResolver.loadedBlocks(level);
            // Hits from this step are grouped as one attack.
            AbnormalityBookAbilities.groupAttack(source, wave);
            // Entities already struck by this wave are filtered out before any geometry test.
            for (Entity target : MeleeResolver.targets(owner, bounds,
                    entity -> !wave.struck.contains(entity.getUUID()))) {
                AABB box = target.getBoundingBox();
                if (visible(blocks, wave, box, inner, radius, halfAngle)) {
                    // The entity is recorded before damage, so it stays excluded even if the hit
                    // has no effect.
                    wave.struck.add(target.getUUID());
                    target.hurtServer(level, source, (float) D.damage(wave.charge));
                }
            }
            wave.previousRadius = radius;
            // Once the radius reaches the charge's full distance, the wave is removed after this
            // final step.
            if (radius >= D.distance(wave.charge)) iterator.remove();
        }
        if (waves.isEmpty()) WAVES.remove(level);
    }

    /**
     * True if any contact point of the box inside the shell and arc has an unobstructed line from
     * the wave origin.
     */
    private static boolean visible(BlockGetter blocks, Wave wave, AABB box, double inner,
                                   double outer, double halfAngle) {
        MookWaveFrame frame = MookWaveFrame.of(wave.forward);
        for (Vec3 contact : frame.contacts(box, wave.origin, D.halfHeight(), inner, outer,
                halfAngle)) {
            if (GunResolver.visible(blocks, wave.owner, wave.origin, contact)) return true;
        }
        return false;
    }
}
