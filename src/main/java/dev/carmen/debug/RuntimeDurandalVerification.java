/*
 * Drives a Durandal combo through ActionController on a fake player facing seven stationary,
 * high-health cows, and passes each expectation to the shared FrameworkRuntimeVerification. Inputs
 * and advances use tick-valued times offset from the level's game time, so the controller is
 * stepped directly instead of by server ticks. Stage markers, durations and transitions are read
 * from DurandalAttackDefinition.ACTION and scaled by the captured speed. Each scenario first
 * cancels the action and resets target health and hurt cooldown, because controller state persists
 * per player between calls. The finally block cancels the action and discards every spawned entity
 * even if verification throws.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.DurandalAttackDefinition;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeDurandalVerification {
    private final FrameworkRuntimeVerification report;

    RuntimeDurandalVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        // Local to the method so it captures this level; charge and denyVision let the test force
        // full attack strength and block sight without touching the targets.
        final class SwordPlayer extends FakePlayer {
            boolean denyVision;

            SwordPlayer() {
                super(level, new GameProfile(UUID.randomUUID(), "[PM-Durandal]"));
            }

            void charge() {
                // A large ticker value keeps vanilla attack strength at full charge, so any damage
                // difference comes from the sword's own handling rather than a weak swing.
                attackStrengthTicker = 1000;
            }

            @Override
            public boolean hasLineOfSight(Entity entity) {
                // With denyVision set every sight check fails; otherwise the normal check applies.
                return !denyVision && super.hasLineOfSight(entity);
            }
        }
        var player = new SwordPlayer();
        var targets = new ArrayList<Cow>();
        var action = DurandalAttackDefinition.ACTION;
        var press = new ActionInput(ActionInput.Button.ATTACK, true);
        var release = new ActionInput(ActionInput.Button.ATTACK, false);
        // Base time for all inputs; small offsets such as start + 0.0001 keep press and release
        // strictly ordered.
        var start = (double) level.getGameTime();
        final double y = level.getMaxY() - 20;
        try {
            player.setPos(40.5, y, 4.5);
            player.setYRot(0F);
            player.setOnGround(true);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.DURANDAL.get()));
            var gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
            player.setItemInHand(InteractionHand.OFF_HAND, gloves);
            // The player stands at (40.5, 4.5) facing yaw 0, which is +Z. Targets 0 and 1 sit
            // about two blocks ahead, 4 is 3.7 ahead, 6 is diagonal at about 3.8, 5 is 4.6 ahead,
            // 2 is three blocks to the side and 3 is behind. Later checks expect 0 and 1 hit on
            // every stroke, with 4 and 6 added on the third.
            for (var position : new double[][] {
                {40.5, 6.5}, {41.5, 6.3}, {43.5, 4.7}, {40.5, 2.0},
                {40.5, 8.2}, {40.5, 9.1}, {43.2, 7.2}
            }) {
                // Loads the containing chunk before the cow is added at that position.
                level.getChunkAt(BlockPos.containing(position[0], y, position[1]));
                var cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                cow.setPos(position[0], y, position[1]);
                cow.setNoAi(true);
                cow.setNoGravity(true);
                // Max health is raised before setHealth, which clamps to the current maximum; 1000
                // leaves room for every stroke without deaths.
                cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                cow.setHealth(1000F);
                targets.add(cow);
                report.check(level.addFreshEntity(cow),
                        "Durandal fixture enters the real server query");
            }
            // Reference health restored before each scenario; every damage check compares against
            // it.
            float health = targets.getFirst().getHealth();
            report.check(ActionController.supports(player, ActionInput.Button.ATTACK) &&
                    ActionController.supports(player, ActionInput.Button.USE),
                    "Durandal registers left-click sword attacks and a distinct right-click parry");
            player.charge();
            // A fully charged vanilla attack must leave health unchanged, showing damage goes
            // through the action instead.
            player.attack(targets.getFirst());
            report.check(targets.getFirst().getHealth() == health,
                    "Durandal suppresses immediate vanilla damage");
            // Speed 1.0 runs one-, two- and three-click combos, and the other speeds run only the
            // full combo, giving six scenarios.
            for (double speed : new double[] {1.0, 1.2, 1.3, 4.0})
            for (int clicks = 1; clicks <= 3; clicks++) {
                if (speed != 1.0 && clicks != 3) continue;
                ActionController.cancel(player);
                for (var target : targets) {
                    target.setHealth(health);
                    target.invulnerableTime = 0;
                }
                // Base 4.0 × speed makes the captured speed equal speed, for example 4.8 for speed
                // 1.2.
                player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0 * speed);
                ActionController.input(player, press, start);
                ActionController.input(player, release, start + 0.0001);
                var initial = ActionController.snapshot(player);
                report.check(initial.action().equals(action.id()) &&
                        initial.weapon().equals("durandal") && initial.speed() == speed,
                        "Server snapshots identify the sword and capture its speed once");
                // Changing attack speed after capture lets the later checks prove the action keeps
                // its captured value.
                player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(8.0);
                double stageStart = start;
                double previousHit = start;
                int damage = 0;
                for (int i = 0; i < clicks; i++) {
                    var stage = action.stages().get(i);
                    // For every stroke but the last, press, release and press again just after the
                    // stage starts; exactly one more start may be queued, not the rest of the
                    // combo.
                    if (i + 1 < clicks) {
                        ActionController.input(player, press, stageStart + 0.001);
                        ActionController.input(player, release, stageStart + 0.002);
                        ActionController.input(player, press, stageStart + 0.003);
                        report.check(ActionController.snapshot(player).starts().size() == i + 2,
                                "Repeated pre-input cannot skip a stroke or prefill the whole combo");
                    }
                    // Hit time in ticks is the stage start plus marker seconds × 20 ÷ speed; a
                    // marker at 0.5 s and speed 1.3 lands about 7.69 ticks after the start.
                    double hit = stageStart +
                            stage.markers().getFirst().seconds() * 20.0 / speed;
                    // Whole ticks crossed since the previous hit, both floored relative to start;
                    // the epsilon keeps rounding error from dropping a tick. Hits at start+7.69
                    // and start+15.38 give 15 − 7 = 8.
                    int elapsed = (int) Math.floor(hit - start + 1.0E-8) -
                            (int) Math.floor(previousHit - start + 1.0E-8);
                    // The world is not ticked between these calls, so the hurt cooldown is run
                    // down by hand by the ticks that would have passed.
                    for (var target : targets) {
                        target.invulnerableTime =
                                Math.max(0, target.invulnerableTime - elapsed);
                    }
                    player.charge();
                    // Just before the marker, no damage beyond the earlier strokes may have
                    // landed.
                    ActionController.advance(player, hit - 0.001);
                    report.check(targets.getFirst().getHealth() == health - damage,
                            "Sword contact cannot land during preparation");
                    // Two advances past the marker; the second confirms the contact is not applied
                    // again.
                    ActionController.advance(player, hit + 0.001);
                    ActionController.advance(player, hit + 0.002);
                    // Running total of 12 per normal stroke and 18 for the third, so three clicks
                    // expect 42.
                    damage += i == 2 ? 18 : 12;
                    int extendedDamage = i == 2 ? 18 : 0;
                    report.check(targets.get(0).getHealth() == health - damage &&
                            targets.get(1).getHealth() == health - damage &&
                            targets.get(4).getHealth() == health - extendedDamage &&
                            targets.get(6).getHealth() == health - extendedDamage &&
                            java.util.List.of(2, 3, 5).stream().allMatch(index ->
                            targets.get(index).getHealth() == health),
                            "Sword contacts deal full 12/12/18 through hurt cooldown; " +
                            "the third uses a four-block sector: speed=" + speed +
                            ", stage=" + stage.id());
                    var snapshot = ActionController.snapshot(player);
                    // Rebuilding a timeline from only the snapshot's starts and speed must place
                    // the hit time in the same stage an observer would see.
                    var observer = ActionTimeline.restore(action, snapshot.starts(),
                            snapshot.speed());
                    report.check(snapshot.speed() == speed &&
                            observer.stageId(hit).equals(stage.id()),
                            "Continuation and observers retain the captured speed and " +
                            "authoritative stroke");
                    previousHit = hit;
                    // The next stroke's timing comes from the controller's recorded start, not a
                    // computed one.
                    if (i + 1 < clicks) stageStart = snapshot.starts().get(i + 1);
                }
                var last = action.stages().get(clicks - 1);
                // End of recovery for the last stroke performed, scaled the same way as the
                // markers.
                double end = stageStart + last.duration() * 20.0 / speed;
                if (clicks < 3) {
                    // Input-close time of the transition after the last stroke; a press there must
                    // not extend the combo.
                    double closed = stageStart +
                            action.transitions().get(clicks - 1)
                                    .inputCloseSeconds() * 20.0 / speed;
                    ActionController.input(player, press, closed);
                    report.check(ActionController.snapshot(player).starts().size() == clicks,
                            "A click at the closed branch cannot replace natural recovery");
                }
                // A late press and an advance past the end must finish the action without extra
                // damage, leaving the very same gloves stack in the offhand.
                ActionController.input(player, press, end - 0.001);
                ActionController.advance(player, end + 0.001);
                report.check(ActionController.snapshot(player) == null &&
                        targets.getFirst().getHealth() == health - damage &&
                        player.getOffhandItem() == gloves,
                        "Each requested prefix fully recovers; sheath display and late " +
                        "clicks add no hits or repeat");
            }
            for (var target : targets) {
                target.setHealth(health);
                target.invulnerableTime = 0;
            }
            // Base 4.0 means speed 1.0, so the unscaled marker time below is the hit time.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
            player.charge();
            player.denyVision = true;
            ActionController.input(player, press, start);
            ActionController.advance(player, start +
                    action.stages().getFirst().markers().getFirst().seconds() * 20.0 + 0.001);
            report.check(targets.getFirst().getHealth() == health,
                    "Durandal retains the common line-of-sight check");
            ActionController.cancel(player);
            player.denyVision = false;
            // Two presses queue a continuation; switching to a stick must drop both, so advancing
            // 100 ticks leaves no snapshot and no damage.
            ActionController.input(player, press, start);
            ActionController.input(player, press, start + 0.001);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            ActionController.advance(player, start + 100.0);
            report.check(ActionController.snapshot(player) == null &&
                    targets.getFirst().getHealth() == health,
                    "Switching away cancels both the current sword and its pending continuation");
        } finally {
            ActionController.cancel(player);
            targets.forEach(Entity::discard);
            player.discard();
        }
    }
}
