/*
 * Runs one boss actor's attacks, tick by tick, during a battle. While idle, the actor faces the
 * player and paces around them. When an attack is picked (a random combo for the jester kind, one
 * choice from a per-kind pool for the others), the actor walks in until it is within that attack's
 * starting distance and then plays it. Time is the tick count times 0.05 seconds, measured from
 * startsAt, and NihilMotion supplies clip lengths, movement windows, hit times and ray timings.
 * Melee attacks lunge along a locked yaw and test the swept path against the player's box. Ray
 * attacks lock an aim, spawn a beam auxiliary and deal damage on scheduled ticks.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.boss.NihilPhaseRules;
import dev.carmen.registry.ModSounds;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NihilAttackController {
    private final NihilBattle battle;
    private final NihilActorEntity actor;
    /**
     * True only for the JESTER kind. It switches the wait times, combo building, pacing band,
     * damage tables and the tracking of lastBodyAttack.
     */
    private final boolean inherited;
    private NihilCombatRules.Attack selected;
    private NihilCombatRules.Attack attack;
    /**
     * Atoms of the current jester combo; comboIndex points at the atom now playing.
     */
    private java.util.List<NihilCombatRules.Attack> combo = java.util.List.of();
    private int comboIndex;
    /**
     * Handed to bodyCombo so that the next combo is built knowing the last atom played.
     */
    private NihilCombatRules.Attack lastBodyAttack;
    private String clip;
    private long startsAt;
    /**
     * Time in seconds (tick * 0.05) before which no new attack is selected.
     */
    private double nextAttack;
    /**
     * Elapsed seconds seen on the previous tick. A hit time counts once, on the tick where it
     * falls between this value and the current time.
     */
    private double previousSeconds;
    /**
     * Bit i marks sub-strike i (or ray damage node i) as already applied. PUNCH_COMBO uses bits 0
     * to 2.
     */
    private int hitMask;
    private int releaseMask;
    /**
     * Per sub-strike: direction locked at release, full lunge distance, and the fraction of it
     * already moved. Each tick moves only the change in fraction.
     */
    private final Vec3[] stepDirections = new Vec3[3];
    private final double[] stepDistances = new double[3];
    private final double[] stepProgress = new double[3];
    /**
     * Positions the actor passed during the current lunge. meleeHit tests each consecutive pair as
     * a swept segment.
     */
    private final java.util.List<Vec3> strikePath = new java.util.ArrayList<>();
    private float lockedYaw;
    private Vec3 rayDirection;
    private Vec3 rayOrigin;
    private Vec3 rayTarget;
    private boolean rayLocked;
    private NihilAuxiliaryEntity beam;

    NihilAttackController(NihilBattle battle, NihilActorEntity actor) {
        this.battle = battle;
        this.actor = actor;
        inherited = actor.kind() == NihilActorEntity.Kind.JESTER;
    }

    /**
     * Drops the selected, running and queued attacks and halts movement. nextAttack is left
     * unchanged, so the selection timing is unchanged too.
     */
    void cancel() {
        selected = null;
        attack = null;
        rayLocked = false;
        strikePath.clear();
        combo = java.util.List.of();
        comboIndex = 0;
        lastBodyAttack = null;
        actor.stopNavigation();
        actor.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Converts ticks to seconds before adding the random wait. For example, tick 200 becomes 10.0
     * s, plus the wait.
     */
    void resumed(long tick) {
        cancel();
        nextAttack = tick * 0.05 + waitSeconds();
    }

    private double waitSeconds() {
        // A uniform random double in [0, 1) is mapped by the rules to a wait, through the body
        // table for the jester or the kind's own table for the others.
        return inherited
                ? dev.carmen.core.boss.NihilCombatRules.bodyWaitSeconds(actor.getRandom().nextDouble())
                : dev.carmen.core.boss.NihilCombatRules.Girl.valueOf(actor.kind().name()).waitSeconds(actor.getRandom().nextDouble());
    }

    void advance(long tick) {
        if (attack == null) {
            actor.faceTarget();
            // Horizontal distance only, so height differences never block an attack from starting.
            double distance = actor.position().subtract(battle.player().position()).horizontalDistance();
            // A new attack is picked only after the wait and only if none is pending. A pending
            // choice survives across ticks while the actor closes in.
            if (tick * 0.05 >= nextAttack && selected == null) {
                if (inherited) {
                    NihilPhaseRules.Stage stage = battle.phaseState().stage();
                    // Combo length is the stage minimum plus 0 to 4.
                    int length = NihilCombatRules.comboMinimum(stage) + actor.getRandom().nextInt(5);
                    combo = NihilCombatRules.bodyCombo(stage, length, actor.getRandom()::nextInt, lastBodyAttack);
                    comboIndex = 0;
                    selected = combo.getFirst();
                } else {
                    java.util.List<NihilCombatRules.Attack> pool = dev.carmen.core.boss.NihilCombatRules.girlChoices(
                            dev.carmen.core.boss.NihilCombatRules.Girl.valueOf(actor.kind().name()), distance <= 6.0);
                    selected = pool.get(actor.getRandom().nextInt(pool.size()));
                }
            }
            if (selected != null) {
                double gate = selected.startingDistance();
                // The attack starts only inside its starting distance. Until then the actor
                // re-navigates toward the player every tick.
                if (distance <= gate) {
                    beginAtom(selected, tick);
                } else {
                    actor.navigate(battle.player().position());
                }
            } else {
                pace(distance, tick);
            }
            // Still null means nothing started this tick, so the clip timing below is skipped.
            if (attack == null) {
                return;
            }
        }
        double seconds = Math.max(0.0, (tick - startsAt) * 0.05);
        actor.stopNavigation();
        // Attacks without a case here, such as SWORD_VOLLEY, only run their clip timer.
        switch (attack) {
            case PUNCH_COMBO, PUNCH_FIRST, PUNCH_SECOND, PUNCH_THIRD, CHARGED_PUNCH,
                 HAMMER_VERTICAL, HAMMER_HORIZONTAL -> melee(seconds);
            case MAGIC_MARK_1, MAGIC_MARK_2 -> ray(seconds, tick);
            default -> {
            }
        }
        // A strike can end or replace the attack or disable the actor, so nothing further may
        // touch the state.
        if (attack == null || !battle.actorCanAct(actor)) {
            return;
        }
        // Set after the handlers so that, next tick, they compare against this tick's time.
        previousSeconds = seconds;
        if (seconds >= NihilMotion.duration(clip)) {
            // A combo chains straight into its next atom on the tick the clip ends, with no wait
            // in between.
            if (inherited && comboIndex + 1 < combo.size()) {
                beginAtom(combo.get(++comboIndex), tick);
                return;
            }
            combo = java.util.List.of();
            comboIndex = 0;
            attack = null;
            selected = null;
            actor.setMotion(NihilActorEntity.Motion.IDLE, null, tick);
            nextAttack = tick * 0.05 + waitSeconds();
        }
    }

    /**
     * Keeps the actor inside a [min, max] band around the player, with a 0.2 tolerance on each
     * side. The jester's band is fixed at 3.0. For example, with max 5 and distance 5.3 (above
     * 5.2), it navigates to the point 5 blocks from the player on its own side.
     */
    private void pace(double distance, long tick) {
        double min = inherited ? 3.0
                : dev.carmen.core.boss.NihilCombatRules.Girl.valueOf(actor.kind().name()).distanceMinimum();
        double max = inherited ? 3.0
                : dev.carmen.core.boss.NihilCombatRules.Girl.valueOf(actor.kind().name()).distanceMaximum();
        Vec3 target = battle.player().position();
        Vec3 away = new Vec3(actor.getX() - target.x, 0.0, actor.getZ() - target.z);
        // An actor almost exactly above the player would give a zero vector, which cannot be
        // normalized, so +Z is used instead.
        if (away.lengthSqr() < 1.0e-8) {
            away = new Vec3(0.0, 0.0, 1.0);
        }
        away = away.normalize();
        if (distance > max + 0.2) {
            actor.navigate(target.add(away.scale(max)));
        } else if (distance < min - 0.2) {
            actor.navigate(target.add(away.scale(min)));
        } else if (actor.kind() == NihilActorEntity.Kind.WRATH) {
            // tick / 40 flips the sign every 40 ticks (2 s). Adding the entity id makes separate
            // actors alternate out of step. The away vector is turned by ±0.4 radians and the
            // target is set 3.0 out, so WRATH circles the player.
            double turn = ((tick / 40L + actor.getId()) & 1L) == 0L ? 0.4 : -0.4;
            actor.navigate(target.add(away.yRot((float) turn).scale(3.0)));
        } else {
            actor.stopNavigation();
        }
    }

    /**
     * Outside entry point that starts a single attack, throwing away any queued combo.
     */
    void begin(NihilCombatRules.Attack chosen, long tick) {
        combo = java.util.List.of();
        comboIndex = 0;
        beginAtom(chosen, tick);
    }

    /**
     * Resets all per-atom state. previousSeconds starts just below zero, so a hit time of 0.0
     * still passes the previous < hit test on the first tick.
     */
    private void beginAtom(NihilCombatRules.Attack chosen, long tick) {
        attack = chosen;
        selected = null;
        startsAt = tick;
        previousSeconds = -1.0e-8;
        releaseMask = 0;
        hitMask = 0;
        if (inherited) {
            lastBodyAttack = chosen;
        }
        rayLocked = false;
        beam = null;
        strikePath.clear();
        java.util.Arrays.fill(stepProgress, 0.0);
        clip = NihilMotion.clip(actor.kind(), chosen);
        actor.setMotion(NihilActorEntity.Motion.ATTACK, chosen, tick);
        actor.faceTarget();
        // The volley is spawned once at the start; after that the switch in advance only runs its
        // clip timer.
        if (chosen == NihilCombatRules.Attack.SWORD_VOLLEY) {
            battle.spawnSwords(actor, inherited, tick);
        }
    }

    private void melee(double seconds) {
        // PUNCH_COMBO has three sub-strikes, each with its own window, hit time and mask bit;
        // every other melee attack has one.
        int count = attack == NihilCombatRules.Attack.PUNCH_COMBO ? 3 : 1;
        for (int i = 0; i < count; i++) {
            NihilMotion.Window window = NihilMotion.movement(clip, attack, i);
            dev.carmen.core.combat.AttackLunge lunge = attack.forwardLunge(window.start(), window.end());
            // On the first tick at or past the window start, the sub-strike is released. The yaw
            // and direction are locked then, and the lunge distance is sized from the current
            // horizontal distance to the player.
            if (seconds >= window.start() && (releaseMask & (1 << i)) == 0) {
                releaseMask |= 1 << i;
                actor.faceTarget();
                lockedYaw = actor.getYRot();
                NihilSounds.play(actor, NihilSounds.melee(attack, i));
                stepDirections[i] = Vec3.directionFromRotation(0.0F, lockedYaw);
                stepDistances[i] = lunge.distance(
                        actor.position().subtract(battle.player().position()).horizontalDistance());
                strikePath.clear();
                strikePath.add(actor.position());
            }
            if ((releaseMask & (1 << i)) != 0) {
                // CHARGED_PUNCH restarts the path every tick, so its hit test covers only this
                // tick's step.
                if (attack == NihilCombatRules.Attack.CHARGED_PUNCH) {
                    strikePath.clear();
                    strikePath.add(actor.position());
                }
                double progress = attack == NihilCombatRules.Attack.CHARGED_PUNCH
                        ? NihilMotion.rootProgress(clip, window, seconds)
                        : lunge.progress(seconds);
                // For example, progress going from 0.25 to 0.5 with a distance of 4 moves the
                // actor 1.0. A falling progress moves nothing but still updates stepProgress.
                double displacement = (progress - stepProgress[i]) * stepDistances[i];
                if (displacement > 0.0) {
                    actor.move(MoverType.SELF, stepDirections[i].scale(displacement));
                    actor.hurtMarked = true;
                    strikePath.add(actor.position());
                }
                stepProgress[i] = progress;
            }
            // CHARGED_PUNCH can connect on any tick from the window start until the previous tick
            // passes the window end. Other attacks connect only on the tick that crosses the hit
            // time.
            boolean contactWindow = attack == NihilCombatRules.Attack.CHARGED_PUNCH
                    ? seconds >= window.start() && previousSeconds <= window.end()
                    : previousSeconds < NihilMotion.hit(clip, i) && seconds >= NihilMotion.hit(clip, i);
            if (contactWindow && (hitMask & (1 << i)) == 0 && meleeHit()) {
                hitMask |= 1 << i;
                NihilCombatRules.Attack strike = attack;
                // Corrosion is applied only when the strike call returns true and the attack is a
                // hammer.
                if (battle.strike(actor, strike.damage(i, inherited), false)
                        && (strike == NihilCombatRules.Attack.HAMMER_VERTICAL
                        || strike == NihilCombatRules.Attack.HAMMER_HORIZONTAL)) {
                    dev.carmen.combat.Corrosion.apply(battle.player());
                }
                if (attack != strike || !battle.actorCanAct(actor)) {
                    return;
                }
            }
        }
    }

    /**
     * An empty path is seeded with the current position so that a stationary test still runs.
     */
    private boolean meleeHit() {
        if (strikePath.isEmpty()) {
            strikePath.add(actor.position());
        }
        AABB target = battle.player().getBoundingBox();
        for (int i = 0; i < strikePath.size(); i++) {
            Vec3 from = strikePath.get(i);
            // The last index is paired with itself, so a one-point path tests a single position.
            Vec3 to = strikePath.get(Math.min(i + 1, strikePath.size() - 1));
            if (attack.shape() instanceof NihilCombatRules.Box box) {
                if (NihilBattle.boxHit(lockedYaw, box, from, to, target)) return true;
            } else {
                NihilCombatRules.Sector sector = (NihilCombatRules.Sector) attack.shape();
                // For a sector, the four XZ corners of the player's box are taken relative to both
                // ends of the segment and wrapped in a hull. That hull is tested against an arc
                // facing (-sin yaw, cos yaw) out to the sector radius. For example, 90 degrees
                // gives ±π/4.
                java.util.ArrayList<dev.carmen.core.combat.MookWaveGeometry.Point> points = new java.util.ArrayList<>();
                for (Vec3 p : java.util.List.of(from, to))
                    for (double x : new double[]{target.minX, target.maxX})
                        for (double z : new double[]{target.minZ, target.maxZ})
                            points.add(new dev.carmen.core.combat.MookWaveGeometry.Point(x - p.x, z - p.z));
                double y0 = Math.toRadians(lockedYaw), half = Math.toRadians(sector.degrees() / 2.0);
                // The vertical test requires the player's box to overlap the span from the lower
                // segment end up to the higher end plus the sector height.
                if (target.maxY > Math.min(from.y, to.y)
                        && target.minY < Math.max(from.y, to.y) + sector.height()
                        && dev.carmen.core.combat.MookWaveGeometry.contact(
                        RedWolfMotion.hull(points), -Math.sin(y0), Math.cos(y0), 0.0, sector.radius(), -half, half)
                        .isPresent()) return true;
            }
        }
        return false;
    }

    private void ray(double seconds, long tick) {
        // MAGIC_MARK_2 locks its aim at the window start and then backs off along the locked yaw,
        // 6 blocks in total as root progress goes from 0 to 1. Other ray attacks keep tracking the
        // player until they lock.
        if (attack == NihilCombatRules.Attack.MAGIC_MARK_2) {
            NihilMotion.Window window = NihilMotion.movement(clip, attack, 0);
            if (!rayLocked && seconds >= window.start()) lockRay();
            if (rayLocked) {
                double progress = NihilMotion.rootProgress(clip, window, seconds);
                actor.move(MoverType.SELF, Vec3.directionFromRotation(0.0F, lockedYaw).scale(
                        -6.0 * (progress - stepProgress[0])));
                stepProgress[0] = progress;
            }
        } else if (!rayLocked) actor.faceTarget();
        double fire = NihilMotion.rayStart(clip);
        // Nothing fires or deals damage before the clip's ray start time.
        if (seconds < fire) return;
        if (!rayLocked) lockRay();
        // A beam is made once per lock. lockRay clears rayOrigin and beginAtom clears beam, so
        // either one triggers a new cast.
        if (rayOrigin == null || beam == null) {
            NihilSounds.play(actor, attack == NihilCombatRules.Attack.MAGIC_MARK_1
                    ? ModSounds.NIHIL_MAGICAL_CAST : ModSounds.NIHIL_MAGICAL_GUN);
            rayDirection = NihilMotion.rayDirection(clip, attack, seconds, actor.position(), lockedYaw, rayTarget);
            rayOrigin = NihilMotion.rayOrigin(clip, attack, seconds, actor.position(), lockedYaw, rayDirection);
            beam = battle.auxiliary(NihilAuxiliaryEntity.Kind.BEAM, actor.getId(), 0, inherited, tick);
            beam.beam(36.0, NihilMotion.rayVisible(clip), NihilMotion.rayLifetime(clip));
            beam.launch(rayOrigin, rayDirection, tick);
            beam.emitterEntityId = actor.getId();
            beam.emitterClip = clip;
            beam.emitterAttack = attack;
            beam.emitterStartTick = startsAt;
            beam.emitterYaw = lockedYaw;
        }
        // The origin follows the actor's current position each tick while the direction stays as
        // it was at launch.
        rayOrigin = NihilMotion.rayOrigin(clip, attack, seconds, actor.position(), lockedYaw, rayDirection);
        for (int i = 0; i < attack.hitCount(); i++) {
            NihilCombatRules.RayDamageNode node = NihilCombatRules.rayDamageNode(attack, i, inherited);
            // Damage tick = ceil((fire + delay) * 20) ticks after the start, or one tick earlier
            // for nodes before the boundary. For example, fire 0.5 and delay 0.12 give 12.4, which
            // becomes 13, or 12.
            long at = node.beforeBoundary()
                    ? (long) Math.ceil((fire + node.secondsAfterEmission()) * 20.0) - 1L
                    : (long) Math.ceil((fire + node.secondsAfterEmission()) * 20.0);
            // The bit is set even if the ray misses, so each node is checked exactly once, on the
            // first tick at or after its scheduled tick.
            if ((hitMask & (1 << i)) != 0 || tick - startsAt < at) continue;
            hitMask |= 1 << i;
            // The length 36.0 matches the beam length given above.
            if (NihilCollision.ray(rayOrigin, rayDirection, 36.0, 0.6, battle.player().getBoundingBox())) {
                NihilCombatRules.Attack strike = attack;
                battle.strike(actor, strike.damage(i, inherited), true);
                // battle.strike can end or replace the attack. The loop then must not keep
                // working on stale state.
                if (attack != strike) {
                    return;
                }
            }
        }
    }

    /**
     * Fixes the yaw and aims at the centre of the player's box. Clearing rayOrigin makes ray()
     * compute a new direction and spawn a new beam.
     */
    private void lockRay() {
        actor.faceTarget();
        lockedYaw = actor.getYRot();
        rayTarget = battle.player().getBoundingBox().getCenter();
        rayLocked = true;
        rayOrigin = null;
    }

    /**
     * Runs a MAGIC_MARK_1 ray from an afterimage auxiliary on the jester's behalf. Damage and the
     * beam's owner are credited to the jester, and the afterimage is cancelled if the jester is
     * absent or cannot use auxiliaries.
     */
    static void advanceAfterimage(NihilBattle battle, NihilAuxiliaryEntity aux, long tick) {
        String clip = aux.sourceClip;
        double seconds = aux.actionSeconds(tick);
        double fire = NihilMotion.rayStart(clip);
        NihilActorEntity source = battle.actor(NihilActorEntity.Kind.JESTER);
        if (source == null || !battle.actorCanUseAuxiliaries(source)) {
            aux.cancel(tick);
            return;
        }
        if (seconds < fire) {
            // Before firing, the afterimage re-aims at the player every tick.
            aux.lockDirection(battle.player().getBoundingBox().getCenter().subtract(aux.position()));
        } else {
            // A negative launch tick means the ray has not been emitted yet, so the cast and beam
            // happen only once.
            if (aux.launchedAtTick() < 0L) {
                NihilSounds.play(aux, ModSounds.NIHIL_MAGICAL_CAST);
                aux.lockDirection(battle.player().getBoundingBox().getCenter().subtract(aux.position()));
                Vec3 direction = NihilMotion.rayDirection(clip, NihilCombatRules.Attack.MAGIC_MARK_1, seconds,
                        aux.position(), aux.lockedYaw(), battle.player().getBoundingBox().getCenter());
                Vec3 origin = NihilMotion.rayOrigin(clip, NihilCombatRules.Attack.MAGIC_MARK_1, seconds,
                        aux.position(), aux.lockedYaw(), direction);
                aux.emitRay(origin, direction, tick);
                NihilAuxiliaryEntity beam = battle.auxiliary(NihilAuxiliaryEntity.Kind.BEAM,
                        source.getId(), 0, true, tick);
                beam.beam(36.0, NihilMotion.rayVisible(clip), NihilMotion.rayLifetime(clip));
                beam.launch(origin, direction, tick);
                beam.emitterEntityId = aux.getId();
                beam.emitterClip = clip;
                beam.emitterAttack = NihilCombatRules.Attack.MAGIC_MARK_1;
                beam.emitterStartTick = aux.actionStartTick();
                beam.emitterYaw = aux.lockedYaw();
            }
            for (int i = 0; i < 3; i++) {
                NihilCombatRules.RayDamageNode node =
                        NihilCombatRules.rayDamageNode(NihilCombatRules.Attack.MAGIC_MARK_1, i, true);
                long at = node.beforeBoundary()
                        ? (long) Math.ceil((fire + node.secondsAfterEmission()) * 20.0) - 1L
                        : (long) Math.ceil((fire + node.secondsAfterEmission()) * 20.0);
                // Elapsed ticks one tick earlier. A node deals its fixed 12.0 damage only on the
                // tick whose elapsed count first reaches the scheduled tick.
                long previous = tick - aux.actionStartTick() - 1L;
                if (previous < at && tick - aux.actionStartTick() >= at) {
                    Vec3 origin = NihilMotion.rayOrigin(clip, NihilCombatRules.Attack.MAGIC_MARK_1, seconds,
                            aux.position(), aux.lockedYaw(), aux.direction);
                    if (NihilCollision.ray(origin, aux.direction, 36.0, 0.6, battle.player().getBoundingBox())) {
                        battle.strike(source, 12.0F, true);
                    }
                }
            }
        }
        // The afterimage removes itself once its clip has finished.
        if (seconds >= NihilMotion.duration(clip)) aux.discard();
    }
}
