/*
 * Implements a charged lunge as two chained action behaviors: a charge that times how long the
 * button is held and keeps the player airborne, then a dash whose length comes from that timed
 * charge. The charge's markers or button release call ActionController.transition, which swaps in
 * a fresh CrystalDash carrying the charged seconds. At the dash's "release" marker the player is
 * teleported along the dash direction, stopped just short of the first terrain hit, and targets
 * inside an oriented corridor box with clear line of sight are saved by UUID. The later "impact"
 * marker looks them up again, strikes them and suspends them in the air; collisionFraction and
 * contains are stateless geometry helpers.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.CrystalDashDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.network.MookSlashNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Crystal Dash: a charged lunge. The charge time sets the distance; on release the player
 * is moved along the dash direction until terrain stops them, and at impact every target
 * inside the swept corridor is struck and held in the air via {@link EnemyAirSuspension}.
 */
public final class CrystalDash implements ActionBehavior {
    private static final CrystalDashDefinition D = CrystalDashDefinition.INSTANCE;
    /**
     * Shared tolerance: treats near-zero movement as none, lets touching faces pass, and backs a
     * blocked dash off slightly so the player does not end inside the obstacle.
     */
    private static final double EPSILON = 1.0e-7;
    /** Ticks a struck target stays suspended in the air. */
    public static final int AIR_HIT_TICKS = 24;
    /** Starts the charge. */
    public static final WeaponActionSet.Binding CHARGE = new WeaponActionSet.Binding(
            CrystalDashDefinition.CHARGE, CrystalDash::allowed,
            new Charge(), false);
    /** The lunge that follows the charge. */
    public static final WeaponActionSet.Binding RELEASE = new WeaponActionSet.Binding(
            CrystalDashDefinition.ACTION, CrystalDash::allowed,
            new CrystalDash(D.minimumChargeSeconds()), false);

    /** The shared charge gate, and the player must neither be using an item nor moving. */
    public static boolean allowed(Player player) {
        return AllasCharge.allowed(player)
                && !player.isUsingItem()
                && !AllasCharge.isMoving(player);
    }

    /** The held charge; Furioso doubles its rate. */
    private static final class Charge implements ActionBehavior {
        /**
         * Set once in onStart and never changed mid-charge; it divides the tick thresholds and
         * multiplies the measured time, so 10 held ticks at rate 2.0 count as (10 × 2.0) / 20 =
         * 1.0 charged second.
         */
        private double chargeRate = 1.0;
        /**
         * Tick of the "prepare" marker; all charged time is measured from here.
         */
        private double start;
        /**
         * Records a button release that came before the minimum charge, so the later "minimum"
         * marker can carry out the deferred release.
         */
        private boolean released;

        @Override
        public boolean onStart(ServerPlayer player) {
            chargeRate = FuriosoBuff.active(player) ? 2.0 : 1.0;
            return true;
        }

        @Override
        public ActionBehavior newExecution() {
            // A fresh Charge per execution keeps start, released and chargeRate from leaking
            // between charges.
            return new Charge();
        }

        @Override
        public void onMarker(ServerPlayer player, ActionTimeline.Event event, BooleanSupplier stillValid) {
            // prepare starts timing and keeps the player airborne for the whole charge;
            // minimum releases if the button was already let go; maximum always releases.
            switch (event.marker()) {
                case "prepare" -> {
                    start = event.tick();
                    // Air hold lasts the whole maximum charge in ticks at the current rate, plus
                    // two ticks of margin; a 2.0-second maximum at rate 1.0 gives ceil(40) + 2 =
                    // 42 ticks.
                    PlayerAirSupport.start(player,
                            (int) Math.ceil(D.maximumChargeSeconds() * 20.0 / chargeRate) + 2);
                }
                case "minimum" -> {
                    if (released) {
                        release(player, event.tick(), stillValid);
                    }
                }
                case "maximum" -> release(player, event.tick(), stillValid);
                // Any other marker name throws, so the charge timeline may only use these three.
                default -> throw new IllegalArgumentException("Unknown Crystal charge marker");
            }
        }

        @Override
        public void onRelease(ServerPlayer player, double tick, BooleanSupplier stillValid) {
            released = true;
            // Hands over only once the minimum charge in ticks (minimumChargeSeconds × 20 /
            // chargeRate) has passed; an earlier release just sets the flag and waits for
            // "minimum".
            if (tick >= start + D.minimumChargeSeconds() * 20.0 / chargeRate) {
                release(player, tick, stillValid);
            }
        }

        /** Hands over to the dash, carrying the charged time. */
        private void release(ServerPlayer player, double tick, BooleanSupplier stillValid) {
            // A charge that is no longer valid never starts the dash.
            if (stillValid.getAsBoolean()) {
                // Replaces the CHARGE action with the RELEASE binding, running a CrystalDash whose
                // charge is ticks held × rate / 20 seconds.
                ActionController.transition(
                        player, CrystalDashDefinition.CHARGE.id(), CrystalDash.RELEASE, tick,
                        new CrystalDash((tick - start) * chargeRate / 20.0));
            }
        }
    }

    private final double chargeSeconds;
    /**
     * Fixed per execution from the charge time, so newExecution and the transition both get the
     * same length for the same charge.
     */
    private final double distance;
    // Targets are picked at release and struck at impact.
    private List<UUID> pendingTargets = List.of();
    /**
     * Attack strength captured at the release marker and spent at the impact marker.
     */
    private float strength;

    /**
     * Private: instances come only from RELEASE, newExecution, maximumChargeExecution and the
     * charge's transition.
     */
    private CrystalDash(double chargeSeconds) {
        this.chargeSeconds = chargeSeconds;
        distance = D.distance(chargeSeconds);
    }

    @Override
    public ActionBehavior newExecution() {
        return new CrystalDash(chargeSeconds);
    }

    /** A dash at full charge. */
    public static ActionBehavior maximumChargeExecution() {
        return new CrystalDash(D.maximumChargeSeconds());
    }

    @Override
    public void onMarker(ServerPlayer player, ActionTimeline.Event event, BooleanSupplier stillValid) {
        // An invalidated dash neither moves nor strikes, whichever marker arrives.
        if (!stillValid.getAsBoolean()) {
            return;
        }
        if (event.marker().equals("impact")) {
            // UUIDs are turned back into entities now; any that left the level since release are
            // dropped by the null filter.
            List<net.minecraft.world.entity.Entity> targets = pendingTargets.stream()
                    .map(player.level()::getEntity)
                    .filter(Objects::nonNull)
                    .toList();
            // Cleared before striking so a repeated impact marker hits nobody twice.
            pendingTargets = List.of();
            MeleeResolver.resolveTargets(
                player, targets, stillValid, strength,
                null,
                target -> {
                    // Per struck target: send the flurry effect and hold it in the air for
                    // AIR_HIT_TICKS.
                    MookSlashNetwork.emitFlurry(player, target);
                    EnemyAirSuspension.apply(target, AIR_HIT_TICKS);
                },
                RolandWeaponDamage.base("crystal_atelier", 2));
            return;
        }
        // Only "impact" and "release" are accepted; any other marker throws.
        if (!event.marker().equals("release")) {
            throw new IllegalArgumentException("Unknown Crystal dash marker");
        }
        // Ends the air hold started during the charge before the player is moved.
        PlayerAirSupport.stop(player);
        // On the ground and looking down, dash horizontally instead of into the ground.
        Vec3 direction = player.onGround() && player.getXRot() > 0.0f
                ? Vec3.directionFromRotation(0.0f, player.getYRot()).normalize()
                : player.getLookAngle().normalize();
        Vec3 origin = player.position();
        strength = player.getAttackStrengthScale(0.5f);
        // Only terrain stops the dash.
        Vec3 committed = direction.scale(distance);
        AABB body = player.getBoundingBox();
        // The body box swept over the full dash, used both for the loaded-chunk check and the
        // collision query.
        AABB route = body.expandTowards(committed);
        // If any chunk along the route is unloaded the dash does nothing, and pendingTargets stays
        // empty so the impact strikes no one.
        if (!player.level().hasChunksAt(BlockPos.containing(route.minX, route.minY, route.minZ),
                BlockPos.containing(route.maxX, route.maxY, route.maxZ))) {
            return;
        }
        double traversedFraction = 1.0;
        // The route is inflated by EPSILON so shapes touching its edge are included;
        // traversedFraction ends as the smallest fraction over every obstacle box.
        for (VoxelShape shape : player.level().getCollisions(player, route.inflate(EPSILON))) {
            for (AABB obstacle : shape.toAabbs()) {
                traversedFraction = Math.min(traversedFraction, collisionFraction(body, committed, obstacle));
            }
        }
        // Checks the full unblocked end position, so a dash whose whole length would leave the
        // border is cancelled even if terrain would stop it sooner.
        if (!player.level().getWorldBorder().isWithinBounds(body.move(committed))) {
            return;
        }
        boolean blocked = traversedFraction < 1.0 - EPSILON;
        // A blocked dash stops EPSILON of the committed vector short; a hit at fraction 0.5 on a
        // 6-block dash lands about 3 blocks out, and Math.max keeps a fraction of 0 from going
        // negative.
        Vec3 target = origin.add(committed.scale(Math.max(0.0, traversedFraction - (blocked ? EPSILON : 0.0))));
        // A dash blocked at the very start moves nothing, makes no sound and picks no targets.
        if (target.distanceToSqr(origin) <= EPSILON * EPSILON) {
            return;
        }
        // Zero velocity with relative zero rotation keeps the player's view while replacing their
        // position and momentum.
        player.connection.teleport(new PositionMoveRotation(target, Vec3.ZERO, 0.0f, 0.0f),
                Set.of(Relative.Y_ROT, Relative.X_ROT));
        player.connection.resetPosition();
        WeaponSounds.slash(player);
        // Targets are chosen now, from the corridor between start and end: a coarse world-aligned
        // box for the query, then the exact oriented box test and a line-of-sight check.
        pendingTargets = MeleeResolver.targets(player, bounds(origin, target, direction),
                        mook -> contains(mook.getBoundingBox(), origin, target, direction)
                                && visible(player, mook, origin, target, direction))
                .stream().map(net.minecraft.world.entity.Entity::getUUID).toList();
    }

    /**
     * First fraction of {@code movement} the body box can travel before touching the
     * obstacle box; 1.0 when it never does. Touching faces do not count as a collision.
     */
    public static double collisionFraction(AABB body, Vec3 movement, AABB obstacle) {
        // Slab method: each moving axis narrows the interval [entry, exit] in which the boxes
        // overlap; entry starts at 0, so an obstacle already overlapping the body returns 0 and
        // stops the dash in place.
        double entry = 0.0;
        double exit = 1.0;
        double[] min = {body.minX, body.minY, body.minZ};
        double[] max = {body.maxX, body.maxY, body.maxZ};
        double[] obstacleMin = {obstacle.minX, obstacle.minY, obstacle.minZ};
        double[] obstacleMax = {obstacle.maxX, obstacle.maxY, obstacle.maxZ};
        double[] delta = {movement.x, movement.y, movement.z};
        for (int axis = 0; axis < 3; axis++) {
            // With no movement on an axis, boxes that do not overlap on it (touching counts as
            // apart) can never collide.
            if (Math.abs(delta[axis]) < EPSILON) {
                if (max[axis] <= obstacleMin[axis] + EPSILON || min[axis] >= obstacleMax[axis] - EPSILON) {
                    return 1.0;
                }
                continue;
            }
            // Fractions at which the leading face meets the near side and the trailing face leaves
            // the far side; min and max cover negative movement. Body x 0..1, obstacle x 3..4,
            // delta 4 gives first 0.5, last 1.0, so entry 0.5.
            double first = (obstacleMin[axis] - max[axis]) / delta[axis];
            double last = (obstacleMax[axis] - min[axis]) / delta[axis];
            entry = Math.max(entry, Math.min(first, last));
            exit = Math.min(exit, Math.max(first, last));
            // An empty or touching-only overlap interval means no collision.
            if (entry >= exit - EPSILON) {
                return 1.0;
            }
        }
        return Math.clamp(entry, 0.0, 1.0);
    }

    /** Centre of the dash corridor between start and end. */
    private static Vec3 center(Vec3 origin, Vec3 target) {
        // Midpoint of the path, raised by half of (heightAbove − heightBelow) so the box spans
        // heightBelow under the path and heightAbove over it; 2.0 above and 0.0 below puts the
        // centre 1.0 up.
        return origin.add(target).scale(0.5).add(0.0, (D.heightAbove() - D.heightBelow()) / 2.0, 0.0);
    }

    /** World-aligned box enclosing the dash corridor. */
    private static AABB bounds(Vec3 origin, Vec3 target, Vec3 direction) {
        MookWaveFrame frame = MookWaveFrame.of(direction);
        Vec3 center = center(origin, target);
        // Half-extents of the rotated corridor on the world axes: each local half-length times the
        // absolute components of its axis, summed, which bounds the oriented box.
        Vec3 halfSize = absolute(frame.left()).scale(D.width() / 2.0)
                .add(absolute(frame.up()).scale((D.heightAbove() + D.heightBelow()) / 2.0))
                .add(absolute(frame.forward()).scale(origin.distanceTo(target) / 2.0));
        return new AABB(center.subtract(halfSize), center.add(halfSize)).inflate(EPSILON);
    }

    private static Vec3 absolute(Vec3 vector) {
        return new Vec3(Math.abs(vector.x), Math.abs(vector.y), Math.abs(vector.z));
    }

    /** Exact oriented-box test (separating axes) — an OBB hitbox, not a swept corner AABB. */
    public static boolean contains(AABB target, Vec3 origin, Vec3 destination, Vec3 direction) {
        // Separating-axis test between the world-aligned target box and the oriented corridor:
        // three world axes, three corridor axes and their nine cross products, fifteen candidates
        // in all.
        MookWaveFrame frame = MookWaveFrame.of(direction);
        Vec3[] local = {frame.left(), frame.up(), frame.forward()};
        Vec3[] world = {new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, 0.0, 1.0)};
        double[] radius = {
                D.width() / 2.0,
                (D.heightAbove() + D.heightBelow()) / 2.0,
                origin.distanceTo(destination) / 2.0
        };
        Vec3 centerDelta = target.getCenter().subtract(center(origin, destination));
        Vec3 targetRadius = new Vec3(target.getXsize() / 2.0, target.getYsize() / 2.0, target.getZsize() / 2.0);
        List<Vec3> axes = new ArrayList<>(15);
        axes.addAll(List.of(world));
        axes.addAll(List.of(local));
        for (Vec3 worldAxis : world) {
            for (Vec3 localAxis : local) {
                axes.add(worldAxis.cross(localAxis));
            }
        }
        for (Vec3 candidate : axes) {
            // Cross products of parallel axes are near zero and give no usable direction, so they
            // are skipped.
            if (candidate.lengthSqr() < 1.0e-12) {
                continue;
            }
            Vec3 axis = candidate.normalize();
            // Sum of both boxes' projected half-widths on this axis; if the centres are farther
            // apart than that, the axis separates them.
            double targetProjection = absolute(axis).dot(targetRadius);
            for (int i = 0; i < 3; i++) {
                targetProjection += Math.abs(axis.dot(local[i])) * radius[i];
            }
            if (Math.abs(centerDelta.dot(axis)) > targetProjection + EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Casts from the point on the dash path, at player eye height, nearest the target's eye to
     * that eye; only block colliders count and fluids are ignored, so a MISS means nothing solid
     * lies between.
     */
    private static boolean visible(ServerPlayer player, net.minecraft.world.entity.Entity target,
            Vec3 origin, Vec3 destination, Vec3 direction) {
        Vec3 targetEye = target.getEyePosition();
        Vec3 eye = origin.add(0.0, player.getEyeHeight(), 0.0);
        // Projection onto the path is clamped to its length: a target 3 blocks along a 5-block
        // path is checked from 3 blocks in, one behind the start from the start.
        double along = Math.clamp(targetEye.subtract(eye).dot(direction), 0.0, origin.distanceTo(destination));
        Vec3 punch = eye.add(direction.scale(along));
        return player.level().clip(new ClipContext(
                punch, targetEye, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }
}
