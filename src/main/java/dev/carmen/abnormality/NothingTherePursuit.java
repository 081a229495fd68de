/*
 * Steers one mob towards a target every tick, either walking cell by cell or following a jump arc
 * that has been checked in advance. tick plans with a small A* search over cells around the mob.
 * Only the first step of the best route becomes the waypoint, and the route is rebuilt often.
 * Walking steps go through clearForward, which may break blocking blocks. A jump edge is only
 * accepted if jumpClear proves every frame of the arc and the landing. While the flight list is
 * non-empty, fly drives the mob's velocity frame by frame until the arc ends or the mob drifts off
 * it.
 */
package dev.carmen.abnormality;

import dev.carmen.boss.BossArenaProtection;
import dev.carmen.core.abnormality.NothingThereJump;
import dev.carmen.entity.NothingThereEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Chases a target with a bounded grid search from the mob towards it. Every walked step goes
 * through {@link #clearForward(Vec3)}, and jumps follow a pre-checked arc.
 */
public final class NothingTherePursuit {
    /** The eight horizontal neighbour offsets as (x, z). */
    private static final int[][] DIRECTIONS = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

    /**
     * The mob being moved; every query and every move goes through it.
     */
    private final NothingThereEntity mob;
    /**
     * Absolute position of the current first route step; null forces a replan on the next grounded
     * tick.
     */
    private Vec3 waypoint;
    /**
     * Fixed when a jump starts; frames are measured from flightStart along the horizontal unit
     * vector flightDirection.
     */
    private Vec3 flightStart, flightDirection;
    /**
     * Samples of the active jump arc; an empty list means no jump is in progress.
     */
    private List<NothingThereJump.Sample> flight = List.of();
    /**
     * Index of the sample the mob should be at when fly next runs.
     */
    private int flightFrame;
    private long plannedAt = Long.MIN_VALUE;

    /**
     * Cell offset in whole blocks from the mob's position at planning time, not an absolute block
     * position.
     */
    private record Cell(int x, int y, int z) {}
    /**
     * Search node: cost is the path cost so far, score is cost plus estimate, and parent links
     * back to the start node.
     */
    private record Route(Cell cell, double cost, double score, Route parent, boolean jump) {}

    public NothingTherePursuit(NothingThereEntity mob) { this.mob = mob; }

    /**
     * Clears both vanilla movement and this walker's own state, including any jump in progress.
     */
    public void stop() {
        mob.getNavigation().stop();
        mob.getMoveControl().setWait();
        mob.setSpeed(0);
        mob.setXxa(0);
        waypoint = null;
        flight = List.of();
    }

    /**
     * Plans a path when it needs one and steps through it, replanning when the waypoint is
     * reached or eight ticks have passed since the last plan.
     */
    public void tick(LivingEntity target) {
        // Vanilla pathfinding and this walker must not both move the mob.
        mob.getNavigation().stop();
        // A jump in progress takes priority over water and ground handling until fly empties the
        // list.
        if (!flight.isEmpty()) {
            fly();
            return;
        }
        // In water, swim straight towards the target.
        if (mob.isInWater()) {
            mob.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
            // A small upward push every tick keeps the mob rising in water instead of sinking
            // while it swims.
            mob.setDeltaMovement(mob.getDeltaMovement().add(0, 0.04, 0));
            return;
        }
        if (!mob.onGround()) return; // airborne physics is the mob's business until it lands
        long tick = mob.level().getGameTime();
        // 0.3 squared distance is about 0.55 blocks. The 8-tick limit keeps the route fresh as the
        // target moves.
        if (waypoint == null || mob.position().distanceToSqr(waypoint) < 0.3 || tick - plannedAt >= 8) {
            plannedAt = tick;
            Route route = route(target.position());
            // Route cells are offsets from the mob's current position, so point adds them back to
            // get world coordinates.
            waypoint = route == null ? null : point(route.cell, mob.position());
            // Jump edges are only offered after jumpClear has checked the arc and the landing.
            if (route != null && route.jump && beginJump(waypoint)) {
                fly();
                return;
            }
        }
        if (waypoint == null) { // no route found: stand still
            mob.getMoveControl().setWait();
            mob.setSpeed(0);
            return;
        }
        Vec3 step = waypoint.subtract(mob.position());
        double length = step.horizontalDistance();
        // Closer than 0.08 blocks horizontally counts as arrived; the next tick replans.
        if (length < 0.08) { waypoint = null; return; }
        // The look-ahead is capped at 0.65 blocks. With a waypoint 3 blocks east, ahead is 0.65
        // east; with one 0.4 away, ahead is the waypoint itself.
        Vec3 ahead = mob.position().add(step.x / length * Math.min(length, 0.65), 0,
                step.z / length * Math.min(length, 0.65));
        // Raising ahead to the waypoint height makes the hull check cover the block being stepped
        // up onto.
        ahead = new Vec3(ahead.x, Math.max(mob.getY(), waypoint.y), ahead.z);
        // clearForward may break blocks as a side effect before it reports the hull clear.
        if (!clearForward(ahead)) { // the way ahead is blocked and could not be cleared
            waypoint = null;
            mob.setSpeed(0);
            mob.getMoveControl().setWait();
            return;
        }
        mob.getMoveControl().setWantedPosition(waypoint.x, waypoint.y, waypoint.z, 1.0);
    }

    /**
     * The cast assumes the pursuit only runs on the server.
     */
    private ServerLevel level() { return (ServerLevel) mob.level(); }

    /**
     * Griefing needs all three: a level that is not a protected arena, the mobGriefing game rule,
     * and the NeoForge grief event.
     */
    private boolean canGrief() {
        return !BossArenaProtection.protectedLevel(level())
                && level().getGameRules().get(GameRules.MOB_GRIEFING)
                && EventHooks.canEntityGrief(level(), mob);
    }

    /**
     * Bedrock, barriers and any block with a negative destroy speed are never broken.
     */
    private boolean removable(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        return !state.is(Blocks.BEDROCK) && !state.is(Blocks.BARRIER) && state.getDestroySpeed(level(), pos) >= 0;
    }

    /**
     * A box outside the world border or build height, or touching an unloaded chunk, counts as
     * unknown.
     */
    private boolean loaded(AABB box) {
        if (!level().getWorldBorder().isWithinBounds(box) || box.minY < level().getMinY() || box.maxY >= level().getMaxY())
            return false;
        // Shifting by 4 turns block coordinates into chunk coordinates, so block x from -1 to 17
        // checks chunks -1 to 1.
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                if (!level().hasChunk(x, z)) return false;
        return true;
    }

    /** Null means “do not know what is there”; an empty list is a proven-clear space. */
    private List<BlockPos> obstacles(AABB box) {
        if (!loaded(box)) return null;
        var result = new ArrayList<BlockPos>();
        // The 1e-5 nudges stop a box edge lying exactly on a block boundary from pulling in the
        // next block; maxX 3.0 gives block 2, not 3.
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX + 1e-5), Mth.floor(box.minY + 1e-5),
                Mth.floor(box.minZ + 1e-5), Mth.floor(box.maxX - 1e-5), Mth.floor(box.maxY - 1e-5),
                Mth.floor(box.maxZ - 1e-5))) {
            VoxelShape shape = level().getBlockState(pos).getCollisionShape(level(), pos);
            // Each block's actual collision boxes are tested, so slabs or open blocks that miss
            // the hull are not counted.
            if (shape.toAabbs().stream().anyMatch(b -> b.move(pos).intersects(box.deflate(1e-5))))
                result.add(pos.immutable());
        }
        return result;
    }

    private boolean supported(Vec3 feet) {
        // The probe is 0.44 blocks wide and 0.08 deep under the feet; anything solid in it counts
        // as support.
        AABB probe = new AABB(feet.x - 0.22, feet.y - 0.08, feet.z - 0.22, feet.x + 0.22, feet.y, feet.z + 0.22);
        List<BlockPos> blocks = obstacles(probe);
        return blocks != null && !blocks.isEmpty();
    }

    /**
     * True if the hull at ahead is clear. When griefing is allowed and every blocking block may be
     * removed, those blocks are broken first.
     */
    public boolean clearForward(Vec3 ahead) {
        // The hull depends on the mob's yaw, so the same point can be clear at one facing and
        // blocked at another.
        AABB box = NothingThereEntity.hull(ahead, mob.getYRot());
        List<BlockPos> blocks = obstacles(box);
        if (blocks == null) return false;
        if (blocks.isEmpty()) return true;
        if (!canGrief()) return false;
        // Every block is checked before any is broken, so a single refusal leaves the world
        // untouched. Blocks below floor(ahead.y) form the floor and are never broken; with ahead.y
        // 64.0, a block at y 63 makes this return false.
        for (BlockPos pos : blocks) {
            if (!removable(pos) || pos.getY() < Math.floor(ahead.y + 1e-5)
                    || !EventHooks.onEntityDestroyBlock(mob, pos, level().getBlockState(pos))) return false;
        }
        for (BlockPos pos : blocks) level().destroyBlock(pos, true, mob);
        // A second scan decides the result, so the method is true only if the breaking actually
        // emptied the hull.
        return obstacles(box).isEmpty();
    }

    /**
     * Returns -1 when the cell is unknown, unsupported, or blocked without permission or by an
     * unbreakable block; otherwise it returns how many blocks must be broken, so 0 means already
     * clear.
     */
    private int clearance(Vec3 feet, boolean grief) {
        List<BlockPos> blocks = obstacles(NothingThereEntity.hull(feet, mob.getYRot()));
        if (blocks == null || !supported(feet) || (!blocks.isEmpty()
                && (!grief || blocks.stream().anyMatch(p -> !removable(p))))) return -1;
        return blocks.size();
    }

    private static Vec3 point(Cell c, Vec3 origin) { return origin.add(c.x, c.y, c.z); }

    private double estimate(Vec3 p, Vec3 target) {
        // Height counts 1.7 times as much as horizontal distance. A point 3 blocks east and 2 up
        // estimates 3 + 3.4 = 6.4.
        return p.subtract(target).horizontalDistance() + Math.abs(p.y - target.y) * 1.7;
    }

    /**
     * Bounded weighted A* over cells around the mob. Returns the first step of the best route
     * found, or null when there is none.
     */
    private Route route(Vec3 target) {
        Vec3 origin = mob.position();
        // Within 0.2 blocks of the target there is nothing to plan.
        if (origin.distanceToSqr(target) < 0.04) return null;
        boolean grief = canGrief();
        var open = new PriorityQueue<Route>(Comparator.comparingDouble(Route::score));
        var visited = new HashMap<Cell, Double>();
        var clearance = new HashMap<Cell, Integer>();
        Route first = new Route(new Cell(0, 0, 0), 0, estimate(origin, target), null, false);
        Route best = first;
        double bestScore = first.score;
        open.add(first);
        visited.put(first.cell, 0.0);
        // The counter also counts stale pops, so at most 120 entries leave the queue per plan.
        for (int examined = 0; !open.isEmpty() && examined < 120; examined++) {
            Route current = open.remove();
            // offer can queue a cell again at a lower cost; an entry dearer than the recorded cost
            // is outdated.
            if (current.cost > visited.getOrDefault(current.cell, Double.MAX_VALUE)) continue;
            double remaining = estimate(point(current.cell, origin), target);
            // The fallback goal weighs remaining distance plus 0.12 of the cost. A node 4 away at
            // cost 5 scores 4.6, so a budget-limited search still heads somewhere sensible.
            if (remaining + current.cost * 0.12 < bestScore) {
                best = current;
                bestScore = remaining + current.cost * 0.12;
            }
            // Being within 1.0 by the estimate counts as reaching the target.
            if (remaining < 1.0) {
                best = current;
                break;
            }
            for (int[] direction : DIRECTIONS) {
                // From each cell, neighbours are tried one block up, level, and up to three blocks
                // down.
                for (int dy : new int[]{1, 0, -1, -2, -3}) {
                    Cell next = new Cell(current.cell.x + direction[0], current.cell.y + dy,
                            current.cell.z + direction[1]);
                    // The search stays within 10 blocks horizontally and 6 vertically of the
                    // start.
                    if (Math.abs(next.x) > 10 || Math.abs(next.z) > 10 || Math.abs(next.y) > 6) continue;
                    // Clearance is cached per cell, so a cell reached from several neighbours is
                    // scanned once per plan.
                    int obstruction = clearance.computeIfAbsent(next, c -> clearance(point(c, origin), grief));
                    if (obstruction < 0) continue;
                    Vec3 a = point(current.cell, origin), b = point(next, origin);
                    // The swept box joins the hulls at both ends, both raised to the higher end,
                    // so corner-cutting diagonals and step-ups are tested along the whole move.
                    List<BlockPos> swept = obstacles(NothingThereEntity.hull(new Vec3(a.x, Math.max(a.y, b.y), a.z),
                            mob.getYRot()).minmax(NothingThereEntity.hull(new Vec3(b.x, Math.max(a.y, b.y), b.z),
                            mob.getYRot())));
                    // The edge is skipped when the sweep is unknown, blocked with griefing off, or
                    // blocked by any unbreakable block.
                    if (swept == null || (!swept.isEmpty() && !grief || swept != null && !swept.isEmpty()
                            && swept.stream().anyMatch(p -> !removable(p)))) continue;
                    // Weight is 1 straight or about 1.41 diagonal, plus 0.15 per block of height
                    // and 0.16 per block to break. A diagonal step two down through one block
                    // costs about 1.87.
                    offer(open, visited, current, next, Math.hypot(direction[0], direction[1])
                            + 0.15 * Math.abs(dy) + obstruction * 0.16, target, origin, false);
                }
            }
            // From the start cell only, jumps of up to five blocks are offered as edges.
            if (current == first) for (int[] direction : DIRECTIONS) for (int length = 2; length <= 5; length++) {
                // Straight jumps run from 2 to 5 blocks. Diagonals stop at 3, since 4 diagonal
                // steps is about 5.66.
                double distance = Math.hypot(direction[0] * length, direction[1] * length);
                if (distance > 5) continue;
                for (int dy : new int[]{0, 1, 2, 3, -1, -2, -3}) {
                    Cell next = new Cell(direction[0] * length, dy, direction[1] * length);
                    // Jumps only land on cells needing no breaking, and cost one more than their
                    // length, so walking the same distance is preferred.
                    if (clearance.computeIfAbsent(next, c -> clearance(point(c, origin), grief)) == 0
                            && jumpClear(point(next, origin)))
                        offer(open, visited, current, next, distance + 1, target, origin, true);
                }
            }
        }
        // If no node beat the start, there is no route. Otherwise the parent chain is walked back
        // to the start's child, whose jump flag tells tick whether to jump.
        if (best == first) return null;
        while (best.parent != first) best = best.parent;
        return best;
    }

    /**
     * Relaxes an edge only when it is strictly cheaper than any cost already recorded for the
     * cell; visited is updated when the node is queued.
     */
    private void offer(PriorityQueue<Route> open, Map<Cell, Double> visited, Route from, Cell to,
                       double weight, Vec3 target, Vec3 origin, boolean jump) {
        double cost = from.cost + weight;
        if (cost >= visited.getOrDefault(to, Double.MAX_VALUE)) return;
        visited.put(to, cost);
        open.add(new Route(to, cost, cost + estimate(point(to, origin), target), from, jump));
    }

    /**
     * Every frame of the jump arc must fit, and the landing must be supported.
     */
    public boolean jumpClear(Vec3 landing) {
        Vec3 delta = landing.subtract(mob.position());
        // An empty plan means NothingThereJump cannot make that distance and height.
        var samples = NothingThereJump.plan(delta.horizontalDistance(), delta.y);
        if (samples.isEmpty() || !supported(landing)) return false;
        Vec3 forward = new Vec3(delta.x, 0, delta.z).normalize();
        Vec3 previous = mob.position();
        for (var sample : samples) {
            // Each sample is offset from the current position along the flat direction.
            // Consecutive frames are swept as one box, starting from where the mob stands.
            Vec3 next = mob.position().add(forward.scale(sample.ahead())).add(0, sample.height(), 0);
            List<BlockPos> swept = obstacles(NothingThereEntity.hull(previous, mob.getYRot())
                    .minmax(NothingThereEntity.hull(next, mob.getYRot())));
            if (swept == null || !swept.isEmpty()) return false;
            previous = next;
        }
        return true;
    }

    /** Starts a checked jump arc towards landing; false if the jump is not possible. */
    public boolean beginJump(Vec3 landing) {
        // The arc is re-checked here because beginJump is public and the world may have changed
        // since planning.
        if (!mob.onGround() || !jumpClear(landing)) return false;
        flightStart = mob.position();
        Vec3 delta = landing.subtract(flightStart);
        flightDirection = new Vec3(delta.x, 0, delta.z).normalize();
        flight = NothingThereJump.plan(delta.horizontalDistance(), delta.y);
        flightFrame = 0;
        // Clearing the waypoint makes tick plan afresh once the mob lands.
        waypoint = null;
        return true;
    }

    private void fly() {
        mob.getMoveControl().setWait();
        mob.setSpeed(0);
        mob.setXxa(0);
            // The arc ends when the frame index reaches the last sample.
            if (flightFrame >= flight.size() - 1) {
                // Arc finished: hand the mob over to gravity.
                mob.setDeltaMovement(0, Math.min(-0.08, mob.getDeltaMovement().y), 0);
                flight = List.of();
                return;
            }
        var here = flight.get(flightFrame);
        // The frame index advances here, so the velocity set below carries the mob from this
        // sample to the next in one tick.
        var there = flight.get(++flightFrame);
        Vec3 expected = flightStart.add(flightDirection.scale(here.ahead())).add(0, here.height(), 0);
        // Being more than 0.4 blocks from the expected frame position counts as being knocked off
        // the arc.
        if (mob.position().distanceToSqr(expected) > 0.16) {
            flight = List.of(); // pushed off the arc: abandon it and replan
            return;
        }
        Vec3 velocity = flightDirection.scale(there.ahead() - here.ahead())
                .add(0, there.height() - here.height(), 0);
        mob.setDeltaMovement(velocity);
        // Marks the mob so the new velocity is sent to clients.
        mob.needsSync = true;
    }

}
