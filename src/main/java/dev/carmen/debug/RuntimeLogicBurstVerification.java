/*
 * Drives a fake player through the Logic burst and left-click cycles on a real server level, and
 * records each expected outcome through the shared report. It spawns three frozen, high-health
 * cows in front of, east of and above the player. It feeds `ActionController` inputs and advances
 * at explicit fractional game ticks, then compares controller snapshots and cow health against
 * exact damage and timing values. The action clock and the item cooldown clock are separate, so
 * the test advances `ActionController` and ticks `ItemCooldowns` by hand in matching steps. A
 * `finally` block cancels the action and removes every spawned entity, even when a check fails or
 * an exception escapes.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Stateless apart from the report, so one instance can run `verify` on any level; each run builds
 * and discards its own player and targets.
 */
final class RuntimeLogicBurstVerification {
    /**
     * Press and release of the use button, plus an attack press, reused as the only inputs the
     * scenario sends.
     */
    private static final ActionInput USE = new ActionInput(ActionInput.Button.USE, true);
    private static final ActionInput RELEASE = new ActionInput(ActionInput.Button.USE, false);
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    /**
     * Offset in ticks used to probe the instant just before a deadline, so each boundary is tested
     * from both sides.
     */
    private static final double EPSILON = 1.0E-3;

    private final FrameworkRuntimeVerification report;

    RuntimeLogicBurstVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Runs the whole scenario in a fixed order: each step relies on the clock, cooldowns and
     * health left by the steps before it, so steps cannot be reordered or skipped independently.
     */
    void verify(ServerLevel level) {
        LogicAttackDefinition settings = LogicAttackDefinition.INSTANCE;
        FakePlayer player = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "[PM-LogicBurst]"));
        ArrayList<Cow> targets = new ArrayList<>();
        // Held as a double because the controller schedules markers at fractional tick times, such
        // as a third of a shotgun duration.
        double tick = level.getGameTime();
        // Converts seconds to ticks at 20 per second; the following check requires exactly 100
        // ticks, which means five seconds.
        double cooldown = settings.burstCooldownSeconds() * 20.0;
        try {
            report.check(cooldown == 100.0,
                    "Logic burst has an independent fixed five-second cooldown");
            // Places the player 16 blocks below the build limit, so the cow placed 8 blocks up at
            // eye level still fits under the limit.
            player.setPos(0.5, level.getMaxY() - 16, 0.5);
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            player.setOnGround(true);
            ItemStack gun = new ItemStack((ItemLike) ModItems.LOGIC_ATELIER.get());
            ItemStack gloves = new ItemStack((ItemLike) ModItems.BLACK_SILENCE_GLOVES.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, gun);
            player.setItemInHand(InteractionHand.OFF_HAND, gloves);
            // Offsets are in blocks: +8 on z lies straight ahead at yaw 0, +8 on x lies to the
            // east, and +8 on y lies overhead.
            for (double[] offset : new double[][] {
                    {0.0, 0.0, 8.0}, {8.0, 0.0, 0.0}, {0.0, 8.0, 0.0}}) {
                Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                // A cow is 1.4 blocks tall, so its feet sit 0.7 below the eye and its body is
                // centred on the player's eye line, where the shot rays travel.
                target.setPos(player.getX() + offset[0], player.getEyeY() - 0.7
                        + offset[1], player.getZ() + offset[2]);
                target.setNoAi(true);
                target.setNoGravity(true);
                // With 1000 health the cows survive every shot in the run, so each hit shows up as
                // an exact drop, for example 1000 to 994 for one revolver shot.
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
                target.setHealth(1000.0F);
                // Loads the chunk before spawning, so `addFreshEntity` can place the cow where the
                // server's entity queries will find it.
                level.getChunkAt(target.blockPosition());
                report.check(level.addFreshEntity(target),
                        "Logic burst target enters the actual server entity query");
                targets.add(target);
            }
            Cow front = targets.get(0);
            Cow east = targets.get(1);
            Cow above = targets.get(2);
            for (Cow target : targets) {
                report.check(level.getEntity(target.getUUID()) == target
                                && target.getHealth() == 1000.0F,
                        "Burst fixture is query-accessible with full health at "
                                + target.position() + "; health=" + target.getHealth());
            }

            ActionController.input(player, ATTACK, tick);
            ActionNetwork.State firstLeft = ActionController.snapshot(player);
            report.check(firstLeft != null
                            && firstLeft.action().equals(LogicAttackDefinition.REVOLVER.id())
                            && front.getHealth() == 994.0F,
                    "The initial left revolver starts and deals six fixture damage; state="
                            + firstLeft + "; health=" + front.getHealth());
            // The revolver's duration in ticks is its seconds times 20, divided by the playback
            // speed captured in the first snapshot.
            double leftEnd =
                    tick + settings.revolverSeconds() * 20.0 / firstLeft.speed();
            // Right-click arrives 0.001 ticks before the left shot finishes, while it is still in
            // recovery.
            ActionController.input(player, USE, leftEnd - EPSILON);
            report.check(firstLeft.equals(ActionController.snapshot(player))
                            && front.getHealth() == 994.0F,
                    "Right-click cannot interrupt a left shot's complete recovery or fire"
                            + " a shotgun early; before=" + firstLeft + "; after="
                            + ActionController.snapshot(player) + "; health="
                            + front.getHealth());
            // Advancing to the exact end must clear the action; a non-null snapshot or extra
            // damage would mean the rejected use was queued.
            ActionController.advance(player, leftEnd);
            report.check(ActionController.snapshot(player) == null
                            && front.getHealth() == 994.0F,
                    "A right-click rejected during left recovery is never buffered");

            // Starts one tick after the left shot, so the burst is requested from an idle
            // controller.
            tick = leftEnd + 1.0;
            ActionController.input(player, USE, tick);
            ActionNetwork.State burst = ActionController.snapshot(player);
            // The first burst shot lands at once: front goes from 994 to 976 (18 damage), and the
            // other two cows are untouched.
            report.check(burst != null
                            && burst.action().equals(LogicAttackDefinition.BURST.id())
                            && burst.speed() == 3.0
                            && front.getHealth() == 976.0F
                            && east.getHealth() == 1000.0F
                            && above.getHealth() == 1000.0F,
                    "One ready right-click immediately fires the first base-eighteen"
                            + " shotgun at triple playback speed");
            // Release, attack and use arrive within 0.2 ticks; the snapshot must still equal the
            // one taken at burst start.
            ActionController.input(player, RELEASE, tick + 0.01);
            ActionController.input(player, ATTACK, tick + 0.1);
            ActionController.input(player, USE, tick + 0.2);
            report.check(burst.equals(ActionController.snapshot(player)),
                    "Release keeps the burst running; further left/right clicks cannot"
                            + " replace or prefill it");

            // Attack speed changes only after the burst has captured speed 3.0, so the interval
            // and `burstEnd` below still use 3.0.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(8.0);
            // Each of the three burst shots is spaced by one shotgun duration at the captured
            // speed; `burstEnd` equals three such intervals.
            double interval =
                    settings.shotgunSeconds() * 20.0 / burst.speed();
            double burstEnd = tick + burstDuration(burst.speed());
            ActionController.advance(player, tick + interval - EPSILON);
            report.check(front.getHealth() == 976.0F
                            && east.getHealth() == 1000.0F
                            && above.getHealth() == 1000.0F
                            && ActionController.snapshot(player).speed() == 3.0,
                    "Mid-burst attack-speed changes cannot advance the second shot or"
                            + " retime the captured round");
            // Yaw -90 faces +x, so the second shot must hit only the east cow (1000 to 982); this
            // shows aim is read when the shot fires, not when the burst starts.
            player.setYRot(-90.0F);
            ActionController.advance(player, tick + interval);
            report.check(front.getHealth() == 976.0F
                            && east.getHealth() == 982.0F
                            && above.getHealth() == 1000.0F,
                    "The second shotgun fires exactly at its marker using the player's"
                            + " current yaw");
            ActionController.advance(player, tick + interval * 2 - EPSILON);
            report.check(above.getHealth() == 1000.0F && east.getHealth() == 982.0F,
                    "The third shotgun does not fire before its own marker");
            // Yaw 0 with pitch -90 looks straight up, so only the overhead cow should take the
            // third shot.
            player.setYRot(0.0F);
            player.setXRot(-90.0F);
            ActionController.advance(player, tick + interval * 2);
            report.check(front.getHealth() == 976.0F
                            && east.getHealth() == 982.0F
                            && above.getHealth() == 982.0F,
                    "The third shotgun uses current pitch and still fires after the"
                            + " initial right button was released");
            // An attack just before `burstEnd` must leave the same burst instance in place,
            // because the third shot's recovery still holds the action.
            ActionController.input(player, ATTACK, burstEnd - EPSILON);
            report.check(ActionController.snapshot(player).instance() == burst.instance(),
                    "The final shotgun recovery remains mutually exclusive with left-click attacks");
            ActionController.advance(player, burstEnd);
            // The gloves must be the same stack object as before, so the burst never swaps the
            // offhand.
            report.check(ActionController.snapshot(player) == null
                            && player.getOffhandItem() == gloves,
                    "The complete burst ends without replaying buffered clicks or replacing offhand gloves");
            // The check expects a freshly built Logic stack to report the cooldown as well, and
            // the gloves to be free of it.
            ItemCooldowns iconCooldown = player.getCooldowns();
            // Percent 1.0 means none of the 100 icon ticks has elapsed yet.
            report.check(iconCooldown.getCooldownPercent(gun, 0.0F) == 1.0F
                            && iconCooldown.isOnCooldown(
                                    new ItemStack((ItemLike) ModItems.LOGIC_ATELIER.get()))
                            && !iconCooldown.isOnCooldown(gloves),
                    "Burst completion starts the native inventory/hotbar cooldown for"
                            + " Logic icons without affecting gloves");

            // Pitch back to level so the left-click cycle hits the front cow again.
            player.setXRot(0.0F);
            tick = burstEnd + 1.0;
            float beforeLeft = front.getHealth();
            float leftDamage = 0.0F;
            // Three left clicks run revolver, revolver, shotgun; expected damage builds up 6, 12,
            // 30 while the burst cooldown is active.
            for (int shot = 0; shot < 3; shot++) {
                boolean shotgun = shot == 2;
                ActionDefinition definition =
                        shotgun ? LogicAttackDefinition.SHOTGUN : LogicAttackDefinition.REVOLVER;
                ActionController.input(player, ATTACK, tick);
                ActionNetwork.State state = ActionController.snapshot(player);
                leftDamage += shotgun ? 18.0F : 6.0F;
                // With attack speed 8, the checks expect playback speed 6 for revolver shots and 2
                // for the shotgun.
                report.check(state != null
                                && state.action().equals(definition.id())
                                && state.speed() == (shotgun ? 2 : 6)
                                && front.getHealth() == beforeLeft - leftDamage
                                && iconCooldown.isOnCooldown(gun),
                        "The native icon cooldown still permits the unchanged left-click"
                                + " cycle and newly captured attack speed");
                // Moves the clock to the end of the current shot, so the next click starts from
                // idle and the right-click probe falls just inside recovery.
                tick += (shotgun ? settings.shotgunSeconds() : settings.revolverSeconds())
                        * 20.0 / state.speed();
                ActionController.input(player, USE, tick - EPSILON);
                report.check(state.equals(ActionController.snapshot(player)),
                        "A right-click during cooldown does not alter the active left shot");
                ActionController.advance(player, tick);
            }
            // Advances the action clock to 50 ticks after the burst and ticks the icon cooldown 50
            // times to match, giving 50 of 100, or 0.5.
            ActionController.advance(player, burstEnd + 50.0);
            for (int elapsed = 0; elapsed < 50; elapsed++) {
                iconCooldown.tick();
            }
            report.check(iconCooldown.getCooldownPercent(gun, 0.0F) == 0.5F,
                    "The native icon cooldown falls to half after fifty of its hundred ticks");
            // 49 more ticks make 99 elapsed; 1 of 100 remains, so the percent is 0.01, checked
            // with a float tolerance.
            ActionController.advance(player, burstEnd + 99.0);
            for (int elapsed = 0; elapsed < 49; elapsed++) {
                iconCooldown.tick();
            }
            report.check(Math.abs(iconCooldown.getCooldownPercent(gun, 0.0F) - 0.01F)
                            < 1e-06,
                    "The native icon retains its final tick before the fixed cooldown expires");
            // The cooldown counts from the end of the burst's recovery: ready = burstEnd + 100
            // ticks.
            double ready = burstEnd + cooldown;
            ActionController.input(player, USE, ready - EPSILON);
            report.check(ActionController.snapshot(player) == null
                            && front.getHealth() == beforeLeft - leftDamage,
                    "Burst cooldown lasts the full fixed hundred ticks after recovery,"
                            + " despite faster attacks and left clicks");
            iconCooldown.tick();
            report.check(!iconCooldown.isOnCooldown(gun)
                            && iconCooldown.getCooldownPercent(gun, 0.0F) == 0.0F,
                    "The native icon cooldown disappears at exactly one hundred elapsed ticks");
            // Attack speed 80 is expected to capture burst speed 60, which is 20 times the earlier
            // 3.0.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(80.0);
            float beforeFast = front.getHealth();
            ActionController.input(player, USE, ready);
            ActionNetwork.State fast = ActionController.snapshot(player);
            report.check(fast != null
                            && fast.action().equals(LogicAttackDefinition.BURST.id())
                            && fast.speed() == 60.0
                            && front.getHealth() == beforeFast - 18.0F,
                    "A new burst is accepted at the exact cooldown deadline and captures"
                            + " the current high attack speed");
            double fastEnd = ready + burstDuration(fast.speed());
            // A single advance one tick after the start must fire both remaining markers: front
            // loses 18 + 18 + 18 = 54 in total.
            ActionController.advance(player, ready + 1.0);
            // The small generic hit is expected to be refused, which shows the target is still
            // inside its hurt window; the full 54 shows the burst damage was not blocked by that
            // window.
            report.check(ActionController.snapshot(player) == null
                            && front.getHealth() == beforeFast - 54.0F
                            && !front.hurtServer(
                                    level, level.damageSources().generic(), 1.0F),
                    "A single late server tick consumes both remaining shotgun markers"
                            + " without hurt cooldown swallowing damage");

            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
            // The fast burst's cooldown runs from its scheduled end `fastEnd`, not from the tick
            // on which its last shot was processed.
            tick = fastEnd + cooldown;
            for (int cancellation = 0; cancellation < 3; cancellation++) {
                float beforeCancel = front.getHealth();
                ActionController.input(player, USE, tick);
                report.check(ActionController.snapshot(player) != null
                                && front.getHealth() == beforeCancel - 18.0F,
                        "The next burst starts at the exact scheduled completion or"
                                + " cancellation cooldown deadline");
                // Each cancellation happens one tick after the burst starts, after only the first
                // 18-damage shot.
                double canceledAt = tick + 1.0;
                String cause;
                if (cancellation == 0) {
                    cause = "switching away and back";
                    // A stick in the main hand counts as switching away; the gun is put back after
                    // the cancel check.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
                } else if (cancellation == 1) {
                    cause = "replacing the gun with an identical stack";
                    player.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack((ItemLike) ModItems.LOGIC_ATELIER.get()));
                } else {
                    cause = "temporarily losing action eligibility";
                    player.setSwimming(true);
                }
                // The cancellation takes effect on this advance; the front cow must keep the
                // health it had after the first shot.
                ActionController.advance(player, canceledAt);
                report.check(ActionController.snapshot(player) == null
                                && front.getHealth() == beforeCancel - 18.0F,
                        "Burst cancellation stops all remaining shots after " + cause);
                // Restores the original gun and normal movement, so the rejection checks below
                // test the cooldown alone.
                player.setItemInHand(InteractionHand.MAIN_HAND, gun);
                player.setSwimming(false);
                // A use right after the cancel must be refused even though the gun is back in
                // hand.
                ActionController.input(player, USE, canceledAt);
                // Advancing past where the canceled burst would have ended confirms that no
                // orphaned markers fire later.
                ActionController.advance(player, tick + burstDuration(3.0) + 1.0);
                ActionController.input(player, USE, canceledAt + cooldown - EPSILON);
                report.check(ActionController.snapshot(player) == null
                                && front.getHealth() == beforeCancel - 18.0F,
                        "The same player's fixed action cooldown cannot be bypassed by "
                                + cause);
                // The next attempt is timed from the cancellation tick plus 100, which shows
                // cancellation starts its own full cooldown.
                tick = canceledAt + cooldown;
            }
            float beforeFinal = front.getHealth();
            ActionController.input(player, USE, tick);
            report.check(ActionController.snapshot(player) != null
                            && front.getHealth() == beforeFinal - 18.0F,
                    "Eligibility cancellation also permits a fresh burst at its precise cooldown deadline");
        } finally {
            // Runs even when a check throws, so no action state, fake player or cow fixture
            // outlives the run.
            ActionController.cancel(player);
            targets.forEach(Entity::discard);
            player.discard();
        }
    }

    /**
     * Length of a full burst in ticks: three shotgun durations, each seconds times 20, divided by
     * speed; at speed 3 this equals one unscaled shotgun duration.
     */
    private static double burstDuration(double speed) {
        return LogicAttackDefinition.INSTANCE.shotgunSeconds() * 3.0 * 20.0 / speed;
    }
}
