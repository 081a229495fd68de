/*
 * Drives the lance charge mechanic through a live server level with two fake players and records
 * each expectation as a pass/fail check on the shared report. verify equips both fixtures and runs
 * the use and identity checks. It then lays a stone floor under a point high in the level and runs
 * the start-speed, travel, steering, braking, damage and obstacle scenarios on the first player,
 * in that order. Each scenario resets the player first. Movement advances by calling step with
 * explicit tick times rather than waiting for the server clock, so the times passed in drive all
 * charge timing. Every changed block is recorded with its original state and written back in
 * finally blocks.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.AllasChargeDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Verifies movement-mediated charging, repeated-use eligibility, retained dash physics, and post-release continuation. */
final class RuntimeAllasChargeVerification {
    /**
     * Pressed attack-button input, reused wherever a test tries to start an ordinary thrust
     * through ActionController.
     */
    private static final ActionInput ATTACK =
            new ActionInput(ActionInput.Button.ATTACK, true);

    /**
     * Collector for every result; each check passes a condition and a message describing the
     * expected behaviour.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeAllasChargeVerification(final FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Fake player with a random profile id per instance, so the two fixtures never share an
     * identity; readyAttack lets the tests skip the vanilla attack cooldown.
     */
    private static final class ChargePlayer extends FakePlayer {
        ChargePlayer(final ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Charge]"));
        }

        /**
         * Sets the vanilla attack-strength ticker far above any cooldown length, so the attack
         * reads as fully recharged before an attack input; reset calls it so every scenario starts
         * ready.
         */
        void readyAttack() {
            this.attackStrengthTicker = 1000;
        }
    }

    /**
     * The use and shared-id checks run before the floor is laid because they don't move the
     * players. The movement scenarios need ground beneath origin, which sits twenty blocks below
     * the level's top in the centre of its block.
     */
    void verify(final ServerLevel level) {
        final ChargePlayer player = new ChargePlayer(level);
        final ChargePlayer partner = new ChargePlayer(level);
        final Vec3 origin = new Vec3(120.5, level.getMaxY() - 20, 80.5);
        // Original states of every floor block, kept in insertion order so the finally block
        // writes them back in the order they were changed.
        final LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();

        try {
            equip(player, origin);
            equip(partner, origin.add(3.0, 0.0, 0.0));
            verifyUse(level, player, partner);
            verifySharedEntityId(level, player, partner, origin);

            // Covers x from -3 to 3 and z from -3 to 65 around origin, one block below the feet: 7
            // by 69, so 483 stone blocks, giving a lane long enough for the runs along +z.
            for (int x = -3; x <= 3; ++x) {
                for (int z = -3; z <= 65; ++z) {
                    setBlock(level, BlockPos.containing(origin).offset(x, -1, z),
                            Blocks.STONE.defaultBlockState(), saved);
                }
            }

            verifyStartSpeed(level, player, origin);
            verifyTravel(level, player, origin);
            verifySteering(level, player, origin);
            verifyBraking(level, player, origin);
            verifyDamage(level, player, origin);
            verifyObstacles(level, player, origin);
        } finally {
            // Ends any held use, charge and action on both players before restoring blocks, so a
            // failure midway still leaves no charge state behind.
            player.releaseUsingItem();
            partner.releaseUsingItem();
            AllasCharge.stop(player);
            AllasCharge.stop(partner);
            ActionController.cancel(player);
            ActionController.cancel(partner);
            saved.forEach(level::setBlockAndUpdate);
        }
    }

    /**
     * Checks the use rules without moving the player: charge start, isolation from the partner,
     * interplay with ordinary thrust, invalidation when the held lance changes, and refusal for
     * spectators.
     */
    private void verifyUse(final ServerLevel level, final ChargePlayer player,
            final ChargePlayer partner) {
        final ItemStack weapon = player.getMainHandItem();
        final ItemStack gloves = player.getOffhandItem();
        // The lance's use-effects component must equal exactly this value; a difference in any
        // field fails the check.
        report.check(weapon.get(DataComponents.USE_EFFECTS).equals(
                        new UseEffects(true, false, 1.0F)),
                "Charge use does not add the ordinary item-use movement or sprint penalty");
        report.check(use(player) == InteractionResult.CONSUME && AllasCharge.isCharging(player)
                        && player.isUsingItem() && player.getOffhandItem() == gloves,
                "Main-hand right use starts a synchronized charge immediately while keeping the real gloves");
        report.check(!AllasCharge.isCharging(partner),
                "Charging state is isolated between players");

        // An attack input during charge must neither start nor queue an action, so the snapshot
        // has to stay null.
        ActionController.input(player, ATTACK);
        report.check(ActionController.snapshot(player) == null
                        && AllasCharge.isCharging(player),
                "Left input cannot start or buffer an ordinary thrust during charge");
        // The player never moved, so release must end everything at once without entering a
        // braking phase.
        player.releaseUsingItem();
        report.check(!AllasCharge.isCharging(player) && !AllasCharge.isMoving(player)
                        && !player.isUsingItem(),
                "Releasing at rest exits immediately without an empty braking phase");

        // Thrust first, then use: the charge must fail and the captured action snapshot must be
        // unchanged afterwards.
        player.readyAttack();
        ActionController.input(player, ATTACK);
        final ActionNetwork.State attack = ActionController.snapshot(player);
        report.check(attack != null && use(player) == InteractionResult.FAIL
                        && !AllasCharge.isCharging(player)
                        && attack.equals(ActionController.snapshot(player)),
                "Charge is rejected during ordinary thrust without replacing its action");
        // Advances the controller 200 ticks past the current time so the thrust has certainly
        // ended before the next use.
        ActionController.advance(player, level.getGameTime() + 200L);

        report.check(use(player) == InteractionResult.CONSUME,
                "Charge becomes available after the ordinary thrust fully ends");
        // A copy is an equal but distinct stack; the next tick must still end the charge, so the
        // check depends on stack identity, not content.
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon.copy());
        AllasCharge.tick(player);
        report.check(!AllasCharge.isCharging(player),
                "Replacing the held lance, even with an identical stack, ends charge");

        player.releaseUsingItem();
        report.check(use(player) == InteractionResult.CONSUME,
                "A fresh lance can start its own charge");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        AllasCharge.tick(player);
        report.check(!AllasCharge.isCharging(player),
                "Switching away from the lance invalidates charge");

        player.releaseUsingItem();
        // Puts the original lance back before the spectator check, so only the game mode can cause
        // the failure.
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        player.setGameMode(GameType.SPECTATOR);
        report.check(use(player) == InteractionResult.FAIL,
                "Spectators cannot start charge");
        player.setGameMode(GameType.SURVIVAL);
    }

    /**
     * Gives the partner the player's entity id, which makes the two objects equal under vanilla
     * entity equality, and checks that charge state still stays per object.
     */
    private void verifySharedEntityId(final ServerLevel level, final ChargePlayer player,
            final ChargePlayer partner, final Vec3 origin) {
        final int originalId = partner.getId();
        reset(player, origin);
        reset(partner, origin.add(3.0, 0.0, 0.0));
        partner.setId(player.getId());
        try {
            report.check(player != partner && player.equals(partner),
                    "Distinct player fixtures reproduce vanilla equality for one integrated-server entity id");
            report.check(use(player) == InteractionResult.CONSUME
                            && use(partner) == InteractionResult.CONSUME,
                    "Both objects sharing an entity id can accept held use");
            // Clock origin shared by both players; both prepare movement twenty ticks after it.
            final double start = level.getGameTime();
            report.check(AllasCharge.prepareMovement(player, start + 20.0)
                            && AllasCharge.prepareMovement(partner, start + 20.0)
                            && AllasCharge.isCharging(player)
                            && AllasCharge.isCharging(partner),
                    "Client/server counterparts do not cancel each other's charge because their entity ids match");
            // After the partner stops, the player's speed at forty ticks must still be walk speed
            // times 1.3, which holds only if the player's own start time survived.
            partner.releaseUsingItem();
            report.check(AllasCharge.prepareMovement(player, start + 40.0)
                            && Math.abs(player.getDeltaMovement().horizontalDistance()
                                    - AllasCharge.walkSpeed(player) * 1.3) < 1.0e-6,
                    "Stopping one equal-id player leaves the other player's acceleration clock intact");
        } finally {
            // Both charges stop before the original id is restored, then both players are reset so
            // later scenarios start from their normal positions.
            AllasCharge.stop(player);
            AllasCharge.stop(partner);
            partner.setId(originalId);
            reset(player, origin);
            reset(partner, origin.add(3.0, 0.0, 0.0));
        }
    }

    /**
     * Runs the four combinations of agility effect and sprinting. Each sets up motion as if the
     * player were already walking along +z before use, then checks that the charge picks up that
     * speed instead of starting from rest.
     */
    private void verifyStartSpeed(final ServerLevel level, final ChargePlayer player,
            final Vec3 origin) {
        for (boolean agility : new boolean[] { false, true }) {
            for (boolean sprinting : new boolean[] { false, true }) {
                reset(player, origin);
                if (agility) {
                    player.addEffect(new MobEffectInstance(
                            ModEffects.BASIC_AGILITY_ENHANCEMENT, 1000));
                }
                player.setSprinting(sprinting);
                // Sprinting starts the charge at ratio 1.3 and walking at 1.0; speedRatio at the
                // start time must equal this value within 1e-6.
                final double initialRatio = sprinting ? 1.3 : 1.0;
                final double speed = AllasCharge.walkSpeed(player) * initialRatio;
                // Known movement holds a full tick's displacement, while delta movement is that
                // speed times 0.546; use must leave the velocity nonzero.
                player.setKnownMovement(new Vec3(0.0, 0.0, speed));
                player.setDeltaMovement(0.0, 0.0, speed * 0.546);
                final double start = level.getGameTime();

                report.check(use(player) == InteractionResult.CONSUME
                                && player.getDeltaMovement().horizontalDistance() > 0.0
                                && Math.abs(AllasCharge.speedRatio(player, start)
                                        - initialRatio) < 1.0e-6,
                        "Moving charge starts at the existing walking/sprinting phase without clearing velocity: sprint="
                                + sprinting + ", agility=" + agility);
                // One step at the start time must move the player exactly speed blocks
                // horizontally, for example walk speed times 1.3 when sprinting.
                step(player, start);
                report.check(Math.abs(player.position().subtract(origin).horizontalDistance()
                                - speed) < 1.0e-6,
                        "First charge travel preserves actual pre-use speed including agility and native ground drag");

                // Jumps to twenty ticks after start in a single step, then calls start again; the
                // velocity and the ratio at that time must both be unchanged.
                step(player, start + 20.0);
                final double progressed = AllasCharge.speedRatio(player, start + 20.0);
                final Vec3 velocity = player.getDeltaMovement();
                AllasCharge.start(player);
                report.check(player.getDeltaMovement().equals(velocity)
                                && Math.abs(AllasCharge.speedRatio(player, start + 20.0)
                                        - progressed) < 1.0e-9,
                        "Repeated start neither clears velocity nor resets an existing acceleration clock");
                // Clears the agility effect so the next combination starts unbuffed.
                player.removeAllEffects();
            }
        }
        reset(player, origin);
    }

    /**
     * Checks the walk-speed reference under sprint and agility, then holds charge over 111 steps
     * and compares per-tick distance with the definition's speed curve at chosen ticks.
     */
    private void verifyTravel(final ServerLevel level, final ChargePlayer player,
            final Vec3 origin) {
        reset(player, origin);
        final double walk = AllasCharge.walkSpeed(player);
        // With the base movement speed of 0.1 set by reset, the walk reference must match this
        // fixed value.
        report.check(Math.abs(walk - 0.21585903083700445) < 1.0e-6,
                "Unmodified player charge uses ordinary walking distance per tick");
        player.setSprinting(true);
        report.check(Math.abs(AllasCharge.walkSpeed(player) - walk) < 1.0e-6,
                "Sprint does not multiply the entire charge acceleration a second time");
        player.addEffect(new MobEffectInstance(ModEffects.BASIC_AGILITY_ENHANCEMENT, 1000));
        report.check(Math.abs(AllasCharge.walkSpeed(player) - walk * 1.2) < 1.0e-6,
                "Charge walking reference retains actual agility modifiers while excluding sprint");
        player.removeAllEffects();
        player.setSprinting(false);
        // Captured before use so that a failed start can be diagnosed from the message.
        final boolean allowed = AllasCharge.allowed(player);
        final boolean busy = player.isUsingItem();
        final boolean acting = ActionController.isActing(player);
        final InteractionResult result = use(player);
        report.check(result == InteractionResult.CONSUME,
                "Ground movement fixture begins charging: result=" + result
                        + ", allowed=" + allowed
                        + ", using=" + busy
                        + ", acting=" + acting
                        + ", flying=" + player.getAbilities().flying
                        + ", spectator=" + player.isSpectator()
                        + ", item=" + player.getMainHandItem());
        final double start = level.getGameTime();

        // Steps ticks 0 through 110, one per loop. The curve takes seconds, so tick 40 is compared
        // with speedRatio(2.0) times walk and tick 110 with speedRatio(5.5).
        for (int tick = 0; tick <= 110; ++tick) {
            final Vec3 before = player.position();
            step(player, start + tick);
            if (tick == 0 || tick == 20 || tick == 40 || tick == 100 || tick == 110) {
                final double expected = walk * AllasChargeDefinition.speedRatio(tick / 20.0);
                final double distance = player.position().subtract(before).horizontalDistance();
                report.check(Math.abs(distance - expected) < 1.0e-5,
                        "Vanilla charge travel reaches the requested acceleration milestone at tick "
                                + tick + ": actual=" + distance + ", expected=" + expected);
            }
        }
        report.check(AllasCharge.isCharging(player), "Holding charge past five seconds maintains top speed");
        // Release at the last stepped tick; the player has speed, so the charge ends and braking
        // movement begins.
        AllasCharge.release(player, start + 110.0);
        report.check(!AllasCharge.isCharging(player) && AllasCharge.isMoving(player),
                "Item release leaves the held attack and enters the moving brake phase");
        reset(player, origin);
    }

    /**
     * Turns the view to yaw 90 right after use, then measures the heading of one step taken one
     * tick and one hundred ticks after the current time.
     */
    private void verifySteering(final ServerLevel level, final ChargePlayer player,
            final Vec3 origin) {
        final double[] turns = new double[2];
        int index = 0;
        for (int tick : new int[] { 1, 100 }) {
            reset(player, origin);
            use(player);
            player.setYRot(90.0F);
            step(player, level.getGameTime() + tick);
            final Vec3 movement = player.position().subtract(origin);
            // Heading in degrees from +z: straight +z gives 0, turning toward the new view yaw
            // gives positive values, and 90 would be the full turn.
            turns[index++] = Math.toDegrees(Math.atan2(-movement.x, movement.z));
        }
        // The early step must turn more than the fast one and both only partly, so turns[0] >
        // turns[1] > 0 and turns[0] < 90.
        report.check(turns[0] > turns[1] && turns[1] > 0.0 && turns[0] < 90.0,
                "Actual charge travel can turn toward view yaw while top speed turns less per tick: low="
                        + turns[0] + ", high=" + turns[1]);
        reset(player, origin);
    }

    /**
     * Builds speed with one step a hundred ticks after the current time, releases there, and
     * follows the brake over twenty ticks with a stationary cow four blocks ahead.
     */
    private void verifyBraking(final ServerLevel level, final ChargePlayer player,
            final Vec3 origin) {
        final Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        final ItemStack weapon = player.getMainHandItem();
        try {
            reset(player, origin);
            use(player);
            final double release = level.getGameTime() + 100L;
            step(player, release);
            // Speed at release is read from the known movement that the step just recorded.
            final double initialSpeed = player.getKnownSpeed().horizontalDistance();
            final Vec3 releasePosition = player.position();

            target.setNoAi(true);
            target.setNoGravity(true);
            target.setPos(releasePosition.add(0.0, 0.0, 4.0));
            report.check(level.addFreshEntity(target),
                    "Braking damage fixture enters the loaded server entity query");
            final float health = target.getHealth();

            AllasCharge.release(player, release);
            report.check(!AllasCharge.isCharging(player) && AllasCharge.isMoving(player)
                            && !player.isUsingItem()
                            && AllasCharge.brakingProgress(player, release) == 0.0
                            && Math.abs(AllasCharge.speedRatio(player, release)
                                    * AllasCharge.walkSpeed(player) - initialSpeed) < 1.0e-6,
                    "Voluntary release keeps accepted horizontal speed and begins a separate brake phase");

            ActionController.input(player, ATTACK);
            report.check(ActionController.snapshot(player) == null
                            && use(player) == InteractionResult.FAIL,
                    "Braking cannot start ordinary thrust or replace itself with a fresh held charge");

            // Combined with &= so a mismatch on any single tick fails the one curve check.
            boolean followsCurve = true;
            for (int tick = 1; tick <= 20; ++tick) {
                final Vec3 before = player.position();
                step(player, release + tick);
                final double actual = player.position().subtract(before).horizontalDistance();
                // Linear brake: tick 5 expects 0.75 times initialSpeed and tick 20 expects zero.
                // Summed over twenty ticks this gives initialSpeed times 9.5, which is why the
                // total distance must exceed initialSpeed.
                final double expected = initialSpeed * (1.0 - tick / 20.0);
                followsCurve &= Math.abs(actual - expected) < 1.0e-5;
                if (tick == 10) {
                    report.check(Math.abs(AllasCharge.brakingProgress(player, release + tick)
                            - 0.5) < 1.0e-9,
                            "Brake presentation time reaches its midpoint after half a second");
                }
            }
            report.check(followsCurve && player.position().subtract(releasePosition)
                            .horizontalDistance() > initialSpeed,
                    "Actual vanilla travel decelerates linearly for one second while continuing past the release position");
            report.check(target.getHealth() == health,
                    "The lance deals no charge damage to targets encountered during braking");

            final Vec3 stopped = player.position();
            // One tick past the twenty-tick brake: braking progress must be negative, meaning no
            // brake state, and the step must move nothing.
            step(player, release + 20.0 + 1.0);
            report.check(!AllasCharge.isMoving(player)
                            && AllasCharge.brakingProgress(player, release + 21.0) < 0.0
                            && player.getDeltaMovement().horizontalDistanceSqr() < 1.0e-12
                            && player.position().subtract(stopped).horizontalDistanceSqr() < 1.0e-12,
                    "At twenty ticks braking fully ends and the following ordinary travel has no residual slide");
            player.readyAttack();
            ActionController.input(player, ATTACK);
            report.check(ActionController.snapshot(player) != null,
                    "Ordinary thrust is available after braking finishes");

            // Second case: release with speed, then replace the lance with a stick; one charge
            // tick must drop the braking state and its velocity.
            reset(player, origin);
            use(player);
            step(player, release);
            AllasCharge.release(player, release);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            AllasCharge.tick(player, release + 1.0);
            report.check(!AllasCharge.isMoving(player)
                            && AllasCharge.brakingProgress(player, release + 1.0) < 0.0
                            && player.getDeltaMovement().horizontalDistanceSqr() < 1.0e-12,
                    "Switching away during braking immediately clears its movement and presentation state");
        } finally {
            target.discard();
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            reset(player, origin);
        }
    }

    /**
     * Uses two high-health cows with full knockback resistance and no AI or gravity, so hits don't
     * move them. The loop places the player by hand to set actual speed exactly; the final run
     * checks real travel.
     */
    private void verifyDamage(final ServerLevel level, final ChargePlayer player,
            final Vec3 origin) {
        final Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        final Cow side = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        try {
            for (final Cow cow : List.of(target, side)) {
                cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
                cow.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
                cow.setHealth(1000.0F);
                cow.setNoAi(true);
                cow.setNoGravity(true);
            }
            target.setPos(origin.add(0.0, 0.0, 3.0));
            side.setPos(origin.add(3.0, 0.0, 3.0));
            report.check(level.addFreshEntity(target) && level.addFreshEntity(side),
                    "Charge damage fixtures enter the loaded server entity query");

            for (double ratio : new double[] { 0.5 , 1.0 , 2.0 }) {
                reset(player, origin);
                target.setHealth(1000.0F);
                // Clears the hurt timer so each ratio's first hit can land.
                target.invulnerableTime = 0;
                player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(4.0);
                player.addEffect(new MobEffectInstance(
                        ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 1000));
                use(player);
                final double start = level.getGameTime();
                final double walk = AllasCharge.walkSpeed(player);
                // Ticks 1 to 99 without moving; actual horizontal speed stays zero, so no damage
                // is allowed.
                for (int tick = 1; tick < 100; ++tick) {
                    AllasCharge.tick(player, start + tick);
                }
                report.check(target.getHealth() == 1000.0F,
                        "Charge deals no damage while actual horizontal speed is zero");
                // Teleports the player by ratio times walk along +z after preparing movement, so
                // measured speed over walk speed equals ratio. Expected damage is 25.2 times ratio
                // over two: ratio 0.5 gives 6.3 and ratio 2.0 gives 25.2.
                AllasCharge.prepareMovement(player, start + 100.0);
                player.setPos(origin.add(0.0, 0.0, ratio * walk));
                AllasCharge.tick(player, start + 100.0);
                report.check(Math.abs(target.getHealth()
                                - (1000.0 - 25.2 * ratio / 2.0)) < 1.0e-4,
                        "Charge damage equals the buffed 18-base thrust with additional attributes, times actual speed/walk speed and divided by two: ratio="
                                + ratio);
                report.check(side.getHealth() == 1000.0F,
                        "Charge damages its traveled lance path rather than unrelated nearby targets");
                final float firstHealth = target.getHealth();
                // Same tick time again, so the health must not change.
                AllasCharge.tick(player, start + 100.0);
                report.check(target.getHealth() == firstHealth,
                        "Repeated processing of the same accepted movement tick cannot deal duplicate damage");
                // Only for ratio 0.5: an equal hit one tick later falls inside the cow's hurt
                // interval. Eleven cow ticks then run that interval down, and ticks 102 to 111
                // advance the charge without movement before another equal hit at 112 must land.
                if (ratio == 0.5) {
                    player.setPos(player.position().add(0.0, 0.0, ratio * walk));
                    AllasCharge.tick(player, start + 101.0);
                    report.check(target.getHealth() == firstHealth
                                    && target.invulnerableTime > 0,
                            "Equal charge hits obey the target's ordinary hurt interval");
                    for (int tick = 0; tick < 11; ++tick) {
                        target.tick();
                    }
                    for (int tick = 102; tick < 112; ++tick) {
                        AllasCharge.tick(player, start + tick);
                    }
                    player.setPos(player.position().add(0.0, 0.0, ratio * walk));
                    AllasCharge.tick(player, start + 112.0);
                    report.check(Math.abs(target.getHealth()
                                    - (firstHealth - 25.2 * ratio / 2.0)) < 1.0e-4,
                            "The same target can be hurt again later in one held charge after native recovery");
                }
                player.removeAllEffects();
            }

            // Real-travel case: cows at z+5 and z+8 on the path, and 45 steps with both cows
            // ticked each time so their hurt timers advance alongside.
            reset(player, origin);
            player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
            target.setHealth(1000.0F);
            target.invulnerableTime = 0;
            target.setPos(origin.add(0.0, 0.0, 5.0));
            side.setPos(origin.add(0.0, 0.0, 8.0));
            side.setHealth(1000.0F);
            side.invulnerableTime = 0;
            use(player);
            final double start = level.getGameTime();
            for (int tick = 0; tick < 45; ++tick) {
                step(player, start + tick);
                target.tick();
                side.tick();
            }
            report.check(target.getHealth() < 1000.0F && side.getHealth() < 1000.0F,
                    "A single real traveling charge continues damaging distinct targets encountered along the path");
        } finally {
            target.discard();
            side.discard();
            player.removeAllEffects();
            player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
            reset(player, origin);
        }
    }

    /**
     * First a one-block-high row of three blocks at z+3, which the player must climb while still
     * charging; then a three-high wall that must stop both charge and braking short of it.
     */
    private void verifyObstacles(final ServerLevel level, final ChargePlayer player,
            final Vec3 origin) {
        final LinkedHashMap<BlockPos, BlockState> obstacles = new LinkedHashMap<>();
        try {
            for (int x = -1; x <= 1; ++x) {
                setBlock(level, BlockPos.containing(origin).offset(x, 0, 3),
                        Blocks.STONE.defaultBlockState(), obstacles);
            }
            reset(player, origin);
            use(player);
            final double start = level.getGameTime();
            double peak = origin.y;
            // Tracks the highest feet position reached; a full-block climb must reach at least
            // origin.y + 0.99.
            for (int tick = 0; tick < 40; ++tick) {
                step(player, start + tick);
                peak = Math.max(peak, player.getY());
            }
            report.check(AllasCharge.isCharging(player)
                            && player.getZ() > origin.z + 4.0
                            && peak >= origin.y + 0.99,
                    "Actual player collision automatically climbs a full one-block obstacle during charge");
            player.releaseUsingItem();
        } finally {
            // Restores the first row and empties the map so the wall records its own originals.
            obstacles.forEach(level::setBlockAndUpdate);
            obstacles.clear();
        }

        try {
            for (int x = -1; x <= 1; ++x) {
                for (int y = 0; y < 3; ++y) {
                    setBlock(level, BlockPos.containing(origin).offset(x, y, 3),
                            Blocks.STONE.defaultBlockState(), obstacles);
                }
            }
            reset(player, origin);
            use(player);
            final double start = level.getGameTime();
            // Stops stepping once the charge ends, so no further steps run on a finished charge.
            for (int tick = 0; tick < 40 && AllasCharge.isCharging(player); ++tick) {
                step(player, start + tick);
            }
            // The wall face lies 2.5 blocks ahead of origin, and the vanilla player half-width of
            // 0.3 limits the player to origin.z + 2.2, so 2.21 allows for rounding while still
            // proving it didn't pass through.
            report.check(!AllasCharge.isCharging(player) && !player.isUsingItem()
                            && !AllasCharge.isMoving(player)
                    && player.getDeltaMovement().horizontalDistanceSqr()
                            < 1.0e-12
                            && player.getZ() < origin.z + 2.21
                            && player.getY() < origin.y + 0.1,
                    "An impassable wall ends use and blocks movement without climbing or teleporting through it");

            reset(player, origin);
            // Starts already moving at walk speed times 3.9, steps once and releases, so braking
            // begins at high speed just before the wall.
            final double speed = AllasCharge.walkSpeed(player) * 3.9;
            player.setKnownMovement(new Vec3(0.0, 0.0, speed));
            player.setDeltaMovement(0.0, 0.0, speed * 0.546);
            use(player);
            step(player, start);
            AllasCharge.release(player, start);
            int brakingTicks = 0;
            // Counts braking steps; the loop ends as soon as movement stops, and a count under
            // twenty shows the wall cut the brake short.
            while (brakingTicks < 20 && AllasCharge.isMoving(player)) {
                ++brakingTicks;
                step(player, start + brakingTicks);
            }
            report.check(brakingTicks < 20 && !AllasCharge.isMoving(player)
                            && player.getDeltaMovement().horizontalDistanceSqr() < 1.0e-12
                            && player.getZ() < origin.z + 2.21,
                    "A wall encountered during braking stops immediately instead of finishing the one-second slide");
        } finally {
            obstacles.forEach(level::setBlockAndUpdate);
        }
        reset(player, origin);
    }

    /**
     * One movement tick in a fixed order. The charge sets the velocity for this time, vanilla
     * travel with zero input applies it with collisions, and the real displacement is stored as
     * known movement, which the braking test reads as speed. The charge tick then processes the
     * finished step, including damage.
     */
    private static void step(final ChargePlayer player, final double tick) {
        final Vec3 before = player.position();
        AllasCharge.prepareMovement(player, tick);
        player.travel(Vec3.ZERO);
        player.setKnownMovement(player.position().subtract(before));
        AllasCharge.tick(player, tick);
    }

    /**
     * Sets survival mode and fills both hands before reset, which keeps the items and places the
     * player at position.
     */
    private static void equip(final ChargePlayer player, final Vec3 position) {
        player.setGameMode(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.ALLAS_WORKSHOP.get()));
        player.setItemInHand(InteractionHand.OFF_HAND,
                new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        reset(player, position);
    }

    /**
     * Returns a player to a standing, idle state at position. Use, charge and action end first;
     * then mode, flight, physics, position, motion, view and sprint go back to defaults. A base
     * movement speed of 0.1 fixes the walk reference that verifyTravel compares against.
     */
    private static void reset(final ChargePlayer player, final Vec3 position) {
        player.releaseUsingItem();
        AllasCharge.stop(player);
        ActionController.cancel(player);
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().flying = false;
        player.noPhysics = false;
        player.setPos(position);
        player.setDeltaMovement(Vec3.ZERO);
        player.setOnGround(true);
        player.setKnownMovement(Vec3.ZERO);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.setSprinting(false);
        player.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        player.readyAttack();
    }

    /**
     * Calls the main-hand item's use directly, bypassing the server interaction path, and returns
     * its result unchanged.
     */
    private static InteractionResult use(final ChargePlayer player) {
        return player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Loads the chunk holding position before its state is read and replaced. putIfAbsent keeps
     * the first original when a position is written twice. Block entities are refused because the
     * map keeps only block states.
     */
    private static void setBlock(final ServerLevel level, final BlockPos position,
            final BlockState state, final Map<BlockPos, BlockState> saved) {
        level.getChunkAt(position);
        final BlockState previous = level.getBlockState(position);
        if (previous.hasBlockEntity()) {
            throw new IllegalStateException("Charge verification intersects a block entity at " + position);
        }
        saved.putIfAbsent(position, previous);
        level.setBlockAndUpdate(position, state);
    }
}
