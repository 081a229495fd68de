/*
 * Runs in-server checks of the Mimicry weapon against real entities and records each pass or fail
 * in the shared report. verify keeps the chunks around chunk 0,0 loaded while verifyLoaded runs:
 * transform checks, life-steal scenarios, pure geometry checks, and then a full three-stroke
 * attack chain driven by a fake player against a fixed cow. verifyDefense is package-visible and
 * chooses its definitions from the held item and a guandao flag, so one sequence of parry, guard,
 * counter, deflect and backstep checks covers Yang sword, guandao and Mimicry. Timestamps are game
 * ticks, and definition durations in seconds are multiplied by 20. Every fixture is torn down in
 * finally blocks, so a failing check does not leave actions, gauge energy, player data or entities
 * behind.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.DurandalParry;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MimicryWeaponActions;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.ThrustRange;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.LongShengJiuZiAttackDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Holds no state of its own besides the report. Each verification builds its own fake players and
 * targets and discards them afterwards.
 */
final class RuntimeMimicryVerification {
    /**
     * Attack-button press and release inputs, reused for every tap. A press followed shortly by a
     * release is how each stroke is started or queued below.
     */
    private static final ActionInput PRESS = new ActionInput(ActionInput.Button.ATTACK, true);
    private static final ActionInput RELEASE = new ActionInput(ActionInput.Button.ATTACK, false);
    /**
     * Tick offset used to sample just before and just after a boundary. For example, strike -
     * EPSILON must show no damage, and strike + EPSILON must show the hit.
     */
    private static final double EPSILON = 0.0001;

    /**
     * Sink for every check; each check call passes the condition together with the message that
     * describes the expected behaviour.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeMimicryVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Loads a radius-3 ticket around chunk 0,0, which covers both fixture columns (x 4.5 and
     * 14.5), before any entity is spawned.
     */
    void verify(ServerLevel level) {
        var ticket = TicketType.PLAYER_LOADING;
        var chunk = new ChunkPos(0, 0);
        try {
            var loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 3);
            // managedBlock lets the server keep running its queued tasks while waiting, so the
            // load future can complete on this thread without deadlocking; join then returns the
            // result or rethrows a load failure.
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            // Chunk data alone is not enough for addFreshEntity and entity queries, so this also
            // waits for the entity sections in the same radius.
            level.waitForEntities(chunk, 3);
            verifyLoaded(level);
        } finally {
            // Removing the ticket in finally lets the chunks unload even when a check or fixture
            // throws.
            level.getChunkSource().removeTicketWithRadius(ticket, chunk, 3);
        }
    }

    /**
     * Order matters only for isolation: each sub-check cleans up its own player and entities, so
     * the attack-chain fixture below starts from a fresh player with no queued action.
     */
    private void verifyLoaded(ServerLevel level) {
        new RuntimeMimicryTransformVerification(report).verify(level);
        verifyLifeSteal(level);
        verifyGeometry();
        // Local FakePlayer subclass that exists so the protected attackStrengthTicker can be
        // pushed far past any cooldown. The attack strength scale then reads as fully charged and
        // damage is not scaled down.
        class SwordPlayer extends FakePlayer {
            SwordPlayer() {
                super(level, new GameProfile(UUID.randomUUID(), "[PM-Mimicry]"));
            }

            void charge() {
                this.attackStrengthTicker = 1000;
            }
        }
        var player = new SwordPlayer();
        var target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        ActionDefinition action = MimicryAttackDefinition.ACTION;
        // Origin sits 20 blocks below the build ceiling inside the loaded chunk. The cow is placed
        // two blocks along +z, which is the facing for yaw 0.
        Vec3 origin = new Vec3(4.5, level.getMaxY() - 20, 4.5);
        // Arbitrary non-zero motion. Later checks compare position and velocity by equality to
        // prove that no stroke moves or pushes the player.
        Vec3 velocity = new Vec3(0.07, -0.11, 0.03);
        // The torch is compared by reference later, so any code that swaps or copies the offhand
        // stack fails the check.
        ItemStack offhand = new ItemStack(Items.TORCH);
        double start = level.getGameTime();
        try {
            player.setPos(origin);
            player.setYRot(0);
            player.setXRot(0);
            player.setOnGround(false);
            player.setDeltaMovement(velocity);
            // Base attack speed of 4 is the value later checks expect the action clock to ignore:
            // the snapshot speed stays 1.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
            player.setItemInHand(InteractionHand.OFF_HAND, offhand);
            // 1000 health keeps the cow alive through all three strokes, so every damage step can
            // be measured exactly.
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            target.setHealth(1000);
            target.setPos(origin.add(0, 0, 2));
            // No AI and no gravity keep the cow fixed at its position, so range and damage results
            // do not depend on it wandering or falling.
            target.setNoAi(true);
            target.setNoGravity(true);
            // Forces the target's chunk to be present before addFreshEntity, which would otherwise
            // not add the entity.
            level.getChunkAt(target.blockPosition());
            report.check(level.addFreshEntity(target),
                    "Mimicry damage fixture enters the real server entity query");
            // Running expected health; it is reduced by each stage's exact damage and compared by
            // equality after every step.
            float health = target.getHealth();
            report.check(PlayerDataManager.get(player).purchases().isEmpty()
                            && ActionController.supports(player, ActionInput.Button.ATTACK)
                            && ActionController.supports(player, ActionInput.Button.USE),
                    "Ordinary Mimicry exposes attacks and defense without learned skills or offhand gloves");
            // A charged vanilla attack must leave health untouched, which proves that holding
            // Mimicry diverts attacks into the registered action.
            player.charge();
            player.attack(target);
            report.check(target.getHealth() == health,
                    "Holding Mimicry routes vanilla attacks through the registered action instead of immediate damage");
            // A press-release tap within EPSILON starts the first stroke at the start tick with a
            // single entry in starts.
            ActionController.input(player, PRESS, start);
            ActionController.input(player, RELEASE, start + EPSILON);
            ActionNetwork.State initial = ActionController.snapshot(player);
            report.check(initial != null && initial.action().equals(action.id())
                            && initial.weapon().equals("mimicry") && initial.starts().size() == 1
                            && initial.speed() == 1,
                    "An ordinary player starts the vertical stroke with one authoritative action clock");
            double stageStart = start;
            // Walks each stage in order: it queues the next stroke, checks that nothing lands
            // before the first marker, then checks exactly one hit just after it.
            for (int i = 0; i < action.stages().size(); i++) {
                ActionDefinition.Stage stage = action.stages().get(i);
                // Every stage except the last gets a press, release, press burst. The check
                // requires that this yields exactly one extra scheduled start (i + 2 entries), not
                // one per press.
                if (i + 1 < action.stages().size()) {
                    ActionController.input(player, PRESS, stageStart + 0.001);
                    ActionController.input(player, RELEASE, stageStart + 0.002);
                    ActionController.input(player, PRESS, stageStart + 0.003);
                    report.check(ActionController.snapshot(player).starts().size() == i + 2,
                            "Repeated Mimicry pre-input schedules exactly one following stroke");
                }
                // The strike tick is the stage start plus the first marker's seconds times 20. For
                // example, a marker at 0.25 s on a stage starting at tick 100 strikes at tick 105.
                double strike = stageStart + stage.markers().getFirst().seconds() * 20;
                ActionController.advance(player, strike - EPSILON);
                report.check(target.getHealth() == health,
                        "Mimicry does not deal damage before strike");
                // Recharges before every strike so the expected damage table is not reduced by
                // attack cooldown from earlier hits.
                player.charge();
                ActionController.advance(player, strike + EPSILON);
                // Expected contact damage per stroke, indexed by stage: 30, then 20, then 25. The
                // table covers stage indices 0 to 2.
                health -= new float[]{30, 20, 25}[i];
                // A second advance just after the hit confirms the same marker does not deal
                // damage a second time.
                ActionController.advance(player, strike + EPSILON * 2);
                ActionNetwork.State state = ActionController.snapshot(player);
                // Rebuilds a timeline from the snapshot's starts and speed to confirm the strike
                // tick really falls inside the stage being checked.
                var observer = ActionTimeline.restore(action, state.starts(), state.speed());
                report.check(observer.stageId(strike).equals(stage.id())
                                && target.getHealth() == health
                                && player.position().equals(origin)
                                && player.getDeltaMovement().equals(velocity)
                                && player.getOffhandItem() == offhand,
                        "Mimicry deals its exact contact damage once without player displacement or offhand replacement: "
                                + stage.id());
                if (i + 1 < action.stages().size()) {
                    // The next stage's start is read from the controller's schedule rather than
                    // computed, so the loop follows whatever boundary the queued stroke actually
                    // received.
                    stageStart = state.starts().get(i + 1);
                }
            }
            // The chain ends after the last stage's full duration. A press one EPSILON before the
            // end must not be buffered into a new chain.
            double end = stageStart + action.stages().getLast().duration() * 20;
            ActionController.input(player, PRESS, end - EPSILON);
            ActionController.advance(player, end + EPSILON);
            report.check(ActionController.snapshot(player) == null
                            && target.getHealth() == health
                            && player.position().equals(origin)
                            && player.getDeltaMovement().equals(velocity)
                            && player.getOffhandItem() == offhand
                            && PlayerDataManager.get(player).purchases().isEmpty(),
                    "Mimicry completes its thrust recovery without a buffered repeat or additional damage");
            // Restarts one tick after the chain ended, then queues a second stroke, giving a
            // current and a pending stroke to cancel.
            double restart = end + 1;
            ActionController.input(player, PRESS, restart);
            ActionController.input(player, RELEASE, restart + EPSILON);
            ActionController.input(player, PRESS, restart + 0.001);
            report.check(ActionController.snapshot(player).starts().size() == 2,
                    "Mimicry cancellation fixture contains both a current and queued stroke");
            // Replaces the main hand with a fresh but identical Mimicry stack; the check requires
            // that this alone cancels both the current and the queued stroke.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
            ActionController.advance(player, restart + 100);
            report.check(ActionController.snapshot(player) == null
                            && target.getHealth() == health
                            && player.getDeltaMovement().equals(velocity)
                            && player.getOffhandItem() == offhand,
                    "Replacing the exact Mimicry stack cancels its current and queued animation");
            // Reuses this fixture for the defense checks with guandao false, so the Mimicry branch
            // of verifyDefense runs here.
            verifyDefense(player, target, start, false);
        } finally {
            // Cleanup order: stop the action, clear gauge energy and player data, then remove both
            // entities.
            ActionController.cancel(player);
            RedMistGauge.clear(player);
            PlayerDataManager.forget(player);
            target.discard();
            player.discard();
        }
    }

    /**
     * Runs eight damage scenarios, each with the first stroke only, and sums health plus
     * absorption lost across all targets. Healing must equal min(max health, before + 0.05 × (lost
     * − bleeding share)). For example, starting at 5 health with 30 lost gives 6.5; in bleeding
     * scenarios 8 is first subtracted from the loss.
     */
    private void verifyLifeSteal(ServerLevel level) {
        class SwordPlayer extends FakePlayer {
            SwordPlayer() {
                super(level, new GameProfile(UUID.randomUUID(), "[PM-Mimicry-Heal]"));
            }

            void charge() {
                this.attackStrengthTicker = 1000;
            }
        }
        var player = new SwordPlayer();
        // Uses a separate column (x 14.5) from the attack-chain fixture so the two sets of
        // entities never fall inside the same strike volume.
        Vec3 origin = new Vec3(14.5, level.getMaxY() - 20, 14.5);
        player.setPos(origin);
        player.setYRot(0);
        player.setXRot(0);
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        try {
            for (String scenario : new String[]{"armor", "absorption", "overkill", "immune",
                    "full", "multiple", "bleeding", "bleeding_absorption"}) {
                var targets = new ArrayList<LivingEntity>();
                try {
                    // Only "multiple" spawns two cows, 0.4 blocks apart along x, so a single
                    // stroke hits both and their losses are summed.
                    for (int i = 0; i < (scenario.equals("multiple") ? 2 : 1); i++) {
                        var target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                        // "overkill" leaves just 2 health, so the measured loss is capped by what
                        // the cow actually had rather than the stroke's full damage.
                        target.setHealth(scenario.equals("overkill") ? 2 : 1000);
                        target.getAttribute(Attributes.ARMOR)
                                .setBaseValue(scenario.equals("armor") ? 20 : 0);
                        // endsWith matches both "absorption" and "bleeding_absorption", giving
                        // each 100 absorption that counts toward the measured loss.
                        target.setAbsorptionAmount(
                                scenario.endsWith("absorption") ? 100 : 0);
                        target.setInvulnerable(scenario.equals("immune"));
                        target.setPos(origin.add(i * .4, 0, 2));
                        target.setNoAi(true);
                        target.setNoGravity(true);
                        level.getChunkAt(target.blockPosition());
                        targets.add(target);
                        if (scenario.startsWith("bleeding")) {
                            // Adds bleeding for the player with an argument of 8; the same 8 is
                            // removed from the measured loss in the expected healing below.
                            ZelkovaStatusEffects.addBleeding(target, player, 8);
                        }
                        report.check(level.addFreshEntity(target),
                                "Mimicry healing target joins the server query");
                    }
                    // "full" starts at max health to check the cap; every other scenario starts at
                    // 5 so any gain is visible.
                    float before = scenario.equals("full") ? player.getMaxHealth() : 5;
                    player.setHealth(before);
                    player.charge();
                    // Absorption is included so that hits absorbed before health are still counted
                    // as actual loss.
                    double totalBefore = targets.stream()
                            .mapToDouble(t -> t.getHealth() + t.getAbsorptionAmount()).sum();
                    double start = level.getGameTime();
                    ActionController.input(player, PRESS, start);
                    ActionController.input(player, RELEASE, start + EPSILON);
                    // Advances one EPSILON past the first stage's first marker, so only the
                    // opening hit has landed when losses are measured.
                    ActionController.advance(player, start + MimicryAttackDefinition.ACTION
                            .stages().getFirst().markers().getFirst().seconds() * 20 + EPSILON);
                    double lost = totalBefore - targets.stream()
                            .mapToDouble(t -> t.getHealth() + t.getAbsorptionAmount()).sum();
                    // Guards the healing check: an invulnerable cow must lose nothing, and every
                    // other scenario must lose something, otherwise the healing formula would pass
                    // trivially.
                    report.check(scenario.equals("immune") ? lost == 0 : lost > 0,
                            "Mimicry healing fixture exercises actual damage: " + scenario);
                    report.check(Math.abs(player.getHealth() - Math.min(
                                    player.getMaxHealth(), before
                                            + (lost - (scenario.startsWith("bleeding") ? 8 : 0)) * .05)) < .001,
                            "Mimicry healing uses only direct actual losses, excludes nested bleeding and respects the health cap: "
                                    + scenario);
                } finally {
                    // Per-scenario cleanup, so the next scenario starts with no queued stroke and
                    // no leftover targets in range.
                    ActionController.cancel(player);
                    targets.forEach(Entity::discard);
                }
            }
        } finally {
            ActionController.cancel(player);
            RedMistGauge.clear(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Pure geometry checks with no level. Points are built from a yaw-based forward vector and a
     * perpendicular right vector, and each is tested as a tiny box (inflated by 0.001).
     */
    private void verifyGeometry() {
        SwingRange vertical = MimicryWeaponActions.VERTICAL;
        for (float yaw : new float[]{0, 45, 90, 173}) {
            Vec3 forward = MeleeRange.forward(yaw);
            Vec3 right = new Vec3(forward.z, 0, -forward.x);
            SweepVolume volume = vertical.at(Vec3.ZERO, yaw, 0);
            // Each sample is {right, up, forward, expected inside}. Slightly over 1 to the side,
            // 3.4 above, 4.02 ahead at height 2, and 0.02 behind are outside. A point 3.4 below
            // the origin and one at 0.99 right and 3.99 ahead are inside.
            for (double[] sample : new double[][]{{.99, 0, 3.99, 1}, {1.02, 0, 2, 0},
                    {0, 3.4, 1, 0}, {0, -3.4, 2, 1}, {0, 2, 4.02, 0}, {0, 2, -.02, 0}}) {
                Vec3 point = forward.scale(sample[2]).add(right.scale(sample[0]))
                        .add(0, sample[1], 0);
                report.check(volume.contains(new AABB(point, point).inflate(.001)) == (sample[3] == 1),
                        "Vertical sector excludes rectangular corners and reaches below its eye origin");
            }
            // A point 4.02 ahead is outside on its own, but inflating it by 0.05 makes the box
            // cross the boundary, so partial overlap must count as a hit.
            Vec3 edge = forward.scale(4.02);
            report.check(volume.contains(new AABB(edge, edge).inflate(.05)),
                    "Vertical cut accepts partial target hitbox overlap");
        }

        MeleeRange horizontal = MimicryWeaponActions.HORIZONTAL;
        // Each sample is {angle from +z in degrees, distance, expected}. 59° at 3.9 is inside and
        // 61° is outside, matching a 60° half-angle. 4.02 straight ahead and 2 directly behind are
        // outside.
        for (double[] sample : new double[][]{
                {59, 3.9, 1}, {61, 3.9, 0}, {0, 4.02, 0}, {180, 2, 0}}) {
            double angle = Math.toRadians(sample[0]);
            Vec3 point = new Vec3(Math.sin(angle) * sample[1], 1,
                    Math.cos(angle) * sample[1]);
            report.check(horizontal.contains(new AABB(point, point).inflate(.001),
                            Vec3.ZERO, new Vec3(0, 0, 1)) == (sample[2] == 1),
                    "Mimicry horizontal cut respects 120 degrees and four blocks");
        }

        // Thrust aimed along +z with length 5. The samples separate a round 0.7 radius from a
        // square one: (0.5, 0.5) is about 0.707 out and must fail, while 0.69 passes and 0.71
        // fails. A box past 5.0 must also fail.
        ThrustRange.Volume thrust = MimicryWeaponActions.THRUST.at(
                Vec3.ZERO, new Vec3(0, 0, 1), 5);
        report.check(thrust.contains(new AABB(.69, 0, 4.99, .695, .005, 4.995))
                        && !thrust.contains(new AABB(.71, 0, 2, .72, .01, 2.01))
                        && !thrust.contains(new AABB(.5, .5, 2, .51, .51, 2.01))
                        && !thrust.contains(new AABB(0, 0, 5.01, .01, .01, 5.02)),
                "Mimicry thrust has a circular .7 radius and flat five-block end");
    }

    /**
     * Chooses Yang when the main hand holds the Yang sword, otherwise guandao or Mimicry from the
     * flag, and writes player data naming that route. Yang gets no extra entry, guandao gets
     * liu_association and Mimicry gets red_mist; parry energy is later expected only on the
     * Mimicry branch.
     */
    void verifyDefense(FakePlayer player, LivingEntity target, double now, boolean guandao) {
        boolean yang = player.getMainHandItem().is(ModItems.YANG_SWORD.get());
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer",
                Map.of("carmen:fixer", yang ? "yang" : guandao ? "xiao" : "kali"),
                yang ? Map.of() : guandao
                ? Map.of("carmen:liu_association", Map.of())
                : Map.of("carmen:red_mist", Map.of()), true, true));
        String label = yang ? "Yang: " : guandao ? "Guandao: " : "Mimicry: ";
        ActionInput use = new ActionInput(ActionInput.Button.USE, true);
        ActionInput release = new ActionInput(ActionInput.Button.USE, false);
        ActionDefinition parry = yang ? YangSwordDefenseDefinition.PARRY
                : guandao ? LongShengJiuZiDefenseDefinition.PARRY : MimicryDefenseDefinition.PARRY;
        ActionDefinition guard = yang ? YangSwordDefenseDefinition.GUARD
                : guandao ? LongShengJiuZiDefenseDefinition.GUARD : MimicryDefenseDefinition.GUARD;
        ActionDefinition recovery = yang ? YangSwordDefenseDefinition.RECOVERY
                : guandao ? LongShengJiuZiDefenseDefinition.RECOVERY : MimicryDefenseDefinition.RECOVERY;
        ActionDefinition counter = yang ? YangSwordDefenseDefinition.COUNTER
                : guandao ? LongShengJiuZiDefenseDefinition.COUNTER : MimicryDefenseDefinition.COUNTER;
        ActionDefinition deflect = yang ? YangSwordDefenseDefinition.DEFLECT
                : guandao ? LongShengJiuZiDefenseDefinition.DEFLECT : MimicryDefenseDefinition.DEFLECT;
        ActionDefinition backstep = yang ? YangSwordDefenseDefinition.BACKSTEP
                : guandao ? LongShengJiuZiDefenseDefinition.BACKSTEP : MimicryDefenseDefinition.BACKSTEP;
        // Parry window in ticks, taken from the shared Durandal definition so every weapon uses
        // the same boundary. For example, 0.3 s gives 6 ticks.
        double window = DurandalParryDefinition.INSTANCE.activeSeconds() * 20;
        double end = parry.stages().getFirst().duration() * 20;
        var source = player.level().damageSources().mobAttack(target);
        // The target stands two blocks along +z, in front of the player, and is the source of the
        // mob-attack damage used below.
        target.setPos(player.position().add(0, 0, 2));
        var durandal = new RuntimeDurandalParryVerification(report);
        durandal.verifyAttackInterruptions(player, target, now, yang
                ? YangSwordAttackDefinition.ACTION
                : guandao ? LongShengJiuZiAttackDefinition.ACTION : MimicryAttackDefinition.ACTION,
                parry);
        // The interruption checks may leave gauge energy, which would break the later check that
        // ordinary guarding grants none.
        RedMistGauge.clear(player);
        // Runs the tap and hold sequence at attack speeds 2 and 8; every check expects identical
        // timing, so parry and guard must ignore attack speed.
        for (double speed : new double[]{2, 8}) {
            ActionController.cancel(player);
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(speed);
            // A tap released one tick after pressing must end in recovery at speed 1 by the
            // window's end, not in guard.
            ActionController.input(player, use, now);
            ActionController.input(player, release, now + 1);
            ActionController.advance(player, now + window);
            report.check(ActionController.snapshot(player).action().equals(recovery.id())
                            && ActionController.snapshot(player).speed() == 1
                            && !WheelsGuard.isGuarding(player),
                    label + "Short defense use keeps fixed parry recovery without guarding at either attack speed");
            ActionController.advance(player, now + end);
            report.check(ActionController.snapshot(player) == null,
                    label + "Short defense completes normally");

            // Holding without release: far in the future the restored timeline must neither finish
            // nor pass the first stage's end. It stays clamped at the parry pose while waiting for
            // guard confirmation.
            ActionController.input(player, use, now);
            var pending = ActionController.snapshot(player);
            var observer = ActionTimeline.restore(parry, pending.starts(), pending.speed());
            report.check(!observer.finished(now + 200)
                            && observer.seconds(now + 200)
                            == parry.stages().getFirst().duration(),
                    label + "Delayed guard confirmation retains the held parry pose instead of recovery or idle");
            ActionController.advance(player, now + window - EPSILON);
            report.check(!WheelsGuard.isGuarding(player),
                    label + "defense cannot block during the parry window");
            // Exactly at the window boundary the held input switches straight to guard, with its
            // start equal to now + window and no recovery in between.
            ActionController.advance(player, now + window);
            var held = ActionController.snapshot(player);
            report.check(held.action().equals(guard.id())
                            && held.starts().getFirst() == now + window,
                    label + "Held defense skips recovery exactly at the shared parry boundary");
            // After 2000 ticks, an attack press and a repeated use press must leave the snapshot
            // unchanged, so guard neither expires nor restarts anything.
            ActionController.advance(player, now + 2_000);
            ActionController.input(player, PRESS, now + 2_000);
            ActionController.input(player, use, now + 2_000);
            report.check(ActionController.snapshot(player).equals(held) && WheelsGuard.isGuarding(player),
                    label + "Sustained defense guard neither expires nor restarts parry or attacks while held");
            // Each incoming call offers 10 damage; a frontal melee hit under guard must come out
            // as 4.
            var blocked = incoming(player, source);
            report.check(!blocked.isCanceled() && Math.abs(blocked.getAmount() - 4) < 0.001,
                    label + "Ordinary melee guard reduces damage by sixty percent");
            var guardedArrow = EntityType.ARROW.create(player.level(), EntitySpawnReason.COMMAND);
            try {
                guardedArrow.setPos(player.position().add(0, 1, 2));
                // A projectile and an explosion, both from the front, must each come out as 2
                // without cancelling, which means they are guarded and not parried.
                var projectile = incoming(player, player.damageSources().arrow(guardedArrow, target));
                var blast = incoming(player, player.damageSources().badRespawnPointExplosion(target.position()));
                report.check(!projectile.isCanceled() && Math.abs(projectile.getAmount() - 2) < 0.001
                                && !blast.isCanceled() && Math.abs(blast.getAmount() - 2) < 0.001,
                        label + "Ordinary projectile and explosion guard both retain twenty percent damage without parrying");
                // Moving the arrow and the blast position behind the player must leave both at the
                // full 10.
                guardedArrow.setPos(player.position().add(0, 1, -2));
                var rearProjectile = incoming(player, player.damageSources().arrow(guardedArrow, target));
                var rearBlast = incoming(player, player.damageSources()
                        .badRespawnPointExplosion(guardedArrow.position()));
                report.check(!rearProjectile.isCanceled() && rearProjectile.getAmount() == 10
                                && !rearBlast.isCanceled() && rearBlast.getAmount() == 10,
                        label + "Ordinary projectile and explosion guard leave rear hits unmodified");
            } finally {
                guardedArrow.discard();
            }
            target.setPos(player.position().add(0, 0, -2));
            report.check(incoming(player, source).getAmount() == 10,
                    label + "defense guard does not protect the rear");
            target.setPos(player.position().add(0, 0, 2));
            // Releasing use must clear the action at once and restore the full 10 damage on the
            // next hit.
            ActionController.input(player, release, now + 2_001);
            report.check(ActionController.snapshot(player) == null
                            && incoming(player, source).getAmount() == 10,
                    label + "Release immediately removes guard and damage protection");
        }
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
        report.check(RedMistGauge.amount(player) == 0,
                label + "Ordinary guarding does not grant parry energy");

        // Taps one EPSILON inside or outside a window before now. The hit must be cancelled only
        // when the tap still lies within the fixed parry window.
        for (boolean beforeBoundary : new boolean[]{true, false}) {
            ActionController.cancel(player);
            double start = now - window + (beforeBoundary ? EPSILON : -EPSILON);
            ActionController.input(player, use, start);
            ActionController.input(player, release, start);
            report.check(incoming(player, source).isCanceled() == beforeBoundary,
                    label + "Released parry protection retains the shared fixed 0.3-second boundary");
        }
        ActionController.cancel(player);
        RedMistGauge.clear(player);
        // A fresh press followed by a frontal hit must cancel the damage and switch the action to
        // the counter response.
        ActionController.input(player, use, now);
        report.check(incoming(player, source).isCanceled()
                        && ActionController.snapshot(player).action().equals(counter.id()),
                label + "defense frontal melee parry enters the shared counter response");
        report.check(RedMistGauge.amount(player) == (guandao || yang ? 0 : 20),
                label + "Parry energy follows the learned route and is absent on Xiao");
        report.check(DurandalParry.counterProtected(player),
                label + "defense counter inherits full response protection");
        ActionController.advance(player, now + 30);
        report.check(ActionController.snapshot(player) == null,
                label + "Successful defense response completes without automatic repeated parries");

        // Starts a counter from a parried hit, then presses again one tick later. The new press
        // must replace the counter (starts becomes exactly [now + 1]) and drop its protection. The
        // held variant ends in guard at now + 7, and the released variant ends in recovery.
        for (boolean held : new boolean[]{false, true}) {
            ActionController.input(player, use, now);
            report.check(incoming(player, source).isCanceled(),
                    label + "defense starts an interruptible counter");
            ActionController.input(player, release, now);
            ActionController.input(player, use, now + 1);
            if (!held) {
                ActionController.input(player, release, now + 2);
            }
            report.check(ActionController.snapshot(player).starts().equals(List.of(now + 1))
                            && !DurandalParry.counterProtected(player),
                    label + "defense immediately interrupts counter damage and protection");
            float health = target.getHealth();
            ActionController.advance(player, now + 7);
            report.check(ActionController.snapshot(player).action()
                            .equals(held ? guard.id() : recovery.id()),
                    label + "Interrupting defense preserves held guard intent but released taps remain short parries");
            ActionController.input(player, release, now + 7);
            ActionController.advance(player, now + 40);
            // Health must be unchanged at now + 40, proving the replaced counter's strike never
            // lands.
            report.check(target.getHealth() == health,
                    label + "Canceled counter cannot land after the replacement defense");
            ActionController.cancel(player);
            ActionController.advance(player, now + 40);
            report.check(ActionController.snapshot(player) == null,
                    label + "Interrupting defense does not queue additional repetitions");
        }
        RedMistGauge.clear(player);
        ActionController.input(player, use, now);
        // An arrow one block in front moving toward the player (−z). Interception must reassign
        // its owner to the player, turn it forward (+z), and start deflect at its base speed.
        var arrow = new Arrow(
                EntityType.ARROW, player.level());
        try {
            arrow.setPos(player.position().add(0, 1, 1));
            arrow.setDeltaMovement(0, 0, -1);
            report.check(DurandalParry.interceptImpact(arrow,
                            new EntityHitResult(player))
                            && arrow.getOwner() == player
                            && arrow.getDeltaMovement().z > 0
                            && ActionController.snapshot(player).action().equals(deflect.id())
                            && ActionController.snapshot(player).speed() == deflect.baseSpeed(),
                    label + "defense parry deflects the original projectile into the front hemisphere");
            report.check(RedMistGauge.amount(player) == (guandao || yang ? 0 : 20),
                    label + "Deflection energy follows the learned route");
        } finally {
            arrow.discard();
        }
        ActionController.cancel(player);
        RedMistGauge.clear(player);
        ActionController.input(player, use, now);
        // A frontal explosion during parry must be cancelled and start backstep at its base speed.
        // It must also grant the same route-dependent energy as a melee parry.
        var explosion = player.level().damageSources().explosion(target, target);
        report.check(incoming(player, explosion).isCanceled()
                        && ActionController.snapshot(player).action().equals(backstep.id())
                        && ActionController.snapshot(player).speed() == backstep.baseSpeed(),
                label + "defense frontal explosion parry enters the shared backstep response");
        report.check(RedMistGauge.amount(player) == (guandao || yang ? 0 : 20),
                label + "Explosion evasion energy follows the learned route");
        ActionController.cancel(player);
        ActionController.input(player, use, now);
        ActionController.advance(player, now + window);
        // Reaches guard by holding through the window, then swaps in an identical stack of the
        // current weapon; guard must end at once and the controller must drop the action by the
        // next tick.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(yang ? ModItems.YANG_SWORD.get()
                        : guandao ? ModItems.LONG_SHENG_JIU_ZI.get() : ModItems.MIMICRY.get()));
        report.check(!WheelsGuard.isGuarding(player),
                label + "Replacing even an identical stack immediately invalidates defense guard");
        ActionController.advance(player, now + window + 1);
        report.check(ActionController.snapshot(player) == null,
                label + "Invalid defense guard is removed by the controller");
    }

    /**
     * Builds an incoming-damage event of 10 from the given source and posts it on the NeoForge
     * bus. Registered handlers can lower the amount or cancel it, and can also change controller
     * state, as the counter and backstep checks show. A fresh event is made for each call.
     */
    private static LivingIncomingDamageEvent incoming(
            FakePlayer player, DamageSource source) {
        var event = new LivingIncomingDamageEvent(player, new DamageContainer(source, 10));
        NeoForge.EVENT_BUS.post(event);
        return event;
    }
}
