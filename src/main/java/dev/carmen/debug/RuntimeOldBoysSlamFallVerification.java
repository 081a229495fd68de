/*
 * Runs runtime checks on the hammer's airborne charge and slam fall, using fake survival players
 * in a live server level. verify runs three scenarios in order: air support while charging,
 * doubled fall displacement after release, and landing impact with fall-damage handling. Each
 * scenario drives ActionController input and real travel and fall-damage calls, and records every
 * expectation through the shared report. Each one cancels its action and discards its entities in
 * a finally block, so the next scenario starts from a clean state. The landing scenario also swaps
 * one floor block for obsidian, restores it afterwards, and removes only the item and experience
 * drops that were not there before.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.OldBoysSlam;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.registry.ModItems;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeOldBoysSlamFallVerification {
    /**
     * Collects the pass or fail result of every check made by the scenarios below.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeOldBoysSlamFallVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * A fake player that can take damage, has 100 health and holds the workshop item in the main
     * hand. The random UUID lets two of these exist at once, as the doubled-fall scenario needs.
     */
    private static final class HammerPlayer extends FakePlayer {
        HammerPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-HammerFall]"));
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            getAbilities().invulnerable = false;
            // The landing scenario first checks that this loaded survival setup takes ordinary
            // fall damage, and diagnostics reports the loaded flag if it does not.
            connection.markClientLoaded();
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            setHealth(100.0F);
            setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.OLD_BOYS_WORKSHOP.get()));
        }

        // Marks the attack as fully charged
        void ready() { attackStrengthTicker = 1000; }
    }

    /**
     * The three scenarios do not share fixtures, so each one can fail without affecting the
     * others.
     */
    void verify(ServerLevel level) {
        verifyChargeSupport(level);
        verifyNaturalDouble(level);
        verifyLanding(level);
    }

    private void verifyChargeSupport(ServerLevel level) {
        var player = new HammerPlayer(level);
        // The origin sits 16 blocks below the level's maximum Y, and its chunk is loaded before
        // the player is placed, so travel runs against real terrain.
        var origin = new Vec3(40.5D, level.getMaxY() - 16, 4.5D);
        try {
            level.getChunkAt(BlockPos.containing(origin));
            player.setPos(origin);
            player.setOnGround(false);
            // Gives the player an existing fall of 9 blocks at -1.2 vertical speed. Starting the
            // charge must clamp the vertical speed into [-0.035, 0) while leaving the x and z
            // speeds and the fall distance exactly as they were.
            player.setDeltaMovement(0.03D, -1.20D, 0.02D);
            player.fallDistance = 9.0D;
            start(player);

            report.check(PlayerAirSupport.active(player)
                            && !OldBoysSlamFall.active(player)
                            && player.getDeltaMovement().y >= -0.035D
                            && player.getDeltaMovement().y < 0.0D
                            && player.getDeltaMovement().x == 0.03D
                            && player.getDeltaMovement().z == 0.02D
                            && player.fallDistance == 9.0D,
                    "A hammer charge immediately brakes an existing descent while preserving horizontal speed and fall distance");

            // The charge length in ticks at 20 ticks per second, minus one so the loop stops short
            // of the maximum. For example, 2.0 seconds gives 40 - 1 = 39 ticks and a descent bound
            // of 39 * 0.035 = 1.365 blocks.
            int supportedTicks = (int)Math.round(
                    OldBoysSlamDefinition.INSTANCE.maximumChargeSeconds() * 20.0D) - 1;
            for (int tick = 0; tick < supportedTicks; tick++) {
                // Each iteration copies one server tick: the action advances with a strictly
                // increasing game time, the player moves, and then the air support counts down.
                ActionController.advance(player, level.getGameTime() + tick + 1L);
                player.travel(Vec3.ZERO);
                PlayerAirSupport.elapse(player);
            }
            double descent = origin.y - player.getY();
            report.check(descent > 0.0D
                            && descent <= supportedTicks * 0.035D + 1.0E-8D
                            && PlayerAirSupport.active(player)
                            && !OldBoysSlamFall.active(player)
                            && player.fallDistance >= 9.0D,
                    "Real held-hammer travel remains a gentle descent through a long charge without clearing accrued fall distance: "
                            + descent);

            // Once cancelled, four ticks of ordinary gravity must drop the player more than 0.14
            // blocks, which shows that no braking is left over.
            ActionController.cancel(player);
            double before = player.getY();
            for (int tick = 0; tick < 4; tick++) player.travel(Vec3.ZERO);
            report.check(!PlayerAirSupport.active(player)
                            && !OldBoysSlamFall.active(player)
                            && before - player.getY() > 0.14D,
                    "Cancelling preparation immediately restores natural gravity without residual support or diving");
        } finally {
            ActionController.cancel(player);
            player.discard();
        }
    }

    /**
     * Compares a charged player with a plain one, placed 4 blocks apart on z so they never
     * collide, and checks that the charged fall moves exactly twice as far each tick.
     */
    private void verifyNaturalDouble(ServerLevel level) {
        var fast = new HammerPlayer(level);
        var natural = new HammerPlayer(level);
        var origin = new Vec3(40.5D, level.getMaxY() - 16, 4.5D);
        try {
            level.getChunkAt(BlockPos.containing(origin));
            fast.setPos(origin);
            natural.setPos(origin.add(0.0D, 0.0D, 4.0D));
            fast.setOnGround(false);
            natural.setOnGround(false);
            // An upward speed of 0.42 makes the player rise, so releasing USE must flip the motion
            // to downward straight away.
            fast.setDeltaMovement(0.03D, 0.42D, 0.02D);
            start(fast);
            ActionController.input(fast,
                    new ActionInput(ActionInput.Button.USE, false), level.getGameTime());
            report.check(OldBoysSlamFall.active(fast) && fast.getDeltaMovement().y < 0.0D,
                    "Releasing an ascending hammer charge immediately turns into downward movement");
            // The plain player copies the post-release velocity, so both players begin the
            // comparison in the same state.
            natural.setDeltaMovement(fast.getDeltaMovement());

            var untouched = new Vec3(0.03D, -0.40D, 0.02D);
            // Movement with MoverType.PLAYER has to come back unchanged, while the doubling
            // applies only to the player's own travel.
            report.check(OldBoysSlamFall.movement(fast, MoverType.PLAYER, untouched).equals(untouched),
                    "Accepted server player packet displacement is never doubled a second time");

            double fastTravel = 0.0D;
            double naturalTravel = 0.0D;
            for (int tick = 0; tick < 8; tick++) {
                double fastY = fast.getY();
                double naturalY = natural.getY();
                fast.travel(Vec3.ZERO);
                natural.travel(Vec3.ZERO);

                // The check needs the next velocities to be equal, so only the displacement is
                // doubled and not the stored velocity. This is why the total stays at exactly
                // twice the natural fall rather than growing each tick.
                double doubledStep = fastY - fast.getY();
                double normalStep = naturalY - natural.getY();
                fastTravel += doubledStep;
                naturalTravel += normalStep;
                report.check(Math.abs(doubledStep - normalStep * 2.0D) < 1.0E-8D
                                && fast.getDeltaMovement().distanceTo(natural.getDeltaMovement()) < 1.0E-8D,
                        "Actual hammer travel is twice natural downward displacement with identical next velocity, tick=" + tick);
            }
            report.check(Math.abs(fastTravel - naturalTravel * 2.0D) < 1.0E-8D,
                    "Repeated falling preserves a linear factor of two instead of exponential acceleration");
            var naturalVelocity = fast.getDeltaMovement();
            // Putting a copy of the same item in the hand must end the slam fall, and SELF
            // movement must then pass through unchanged.
            fast.setItemInHand(InteractionHand.MAIN_HAND, fast.getMainHandItem().copy());
            report.check(!OldBoysSlamFall.active(fast)
                            && OldBoysSlamFall.movement(fast, MoverType.SELF, naturalVelocity).equals(naturalVelocity),
                    "A server-side replacement stack cannot inherit another stack's airborne action, even for the same item type");
            ActionController.cancel(fast);

            double y = fast.getY();
            // With no slam active, one tick of travel should move the player down by exactly the
            // current vertical speed.
            double expected = -fast.getDeltaMovement().y;
            fast.travel(Vec3.ZERO);
            report.check(!OldBoysSlamFall.active(fast)
                            && Math.abs((y - fast.getY()) - expected) < 1.0E-8D,
                    "Cancelling airborne charge immediately restores natural travel without a residual speed multiplier");
        } finally {
            ActionController.cancel(fast);
            fast.discard();
            natural.discard();
        }
    }

    /**
     * Tests the landing impact against cow targets, starting with a check that the fixture takes
     * ordinary fall damage.
     */
    private void verifyLanding(ServerLevel level) {
        var player = new HammerPlayer(level);
        var origin = new Vec3(40.5D, level.getMaxY() - 32, 4.5D);
        var floor = BlockPos.containing(origin).below();
        var cleanupBounds = new AABB(origin.add(-16.0D, -2.0D, -16.0D),
                origin.add(16.0D, 4.0D, 20.0D));
        // Records the UUIDs of drops already inside the cleanup box, so the finally block removes
        // only drops created by this scenario.
        Set<UUID> originalDrops = level.getEntitiesOfClass(Entity.class, cleanupBounds,
                        RuntimeOldBoysSlamFallVerification::isDrop).stream()
                .map(Entity::getUUID)
                .collect(Collectors.toSet());
        level.getChunkAt(floor);
        BlockState oldFloor = level.getBlockState(floor);
        // The original floor state is saved first so it can be put back in the finally block.
        level.setBlockAndUpdate(floor, Blocks.OBSIDIAN.defaultBlockState());
        Cow target = null;
        try {
            player.setYRot(0.0F);
            player.setPos(origin);
            player.setOnGround(false);
            player.fallDistance = 20.0D;
            // A fall distance of 20 with onGround true makes the vanilla fall check apply damage.
            // This proves immunity is conditional and not a property of the fixture.
            player.doCheckFallDamage(0.0D, -0.1D, 0.0D, true);
            report.check(player.getHealth() < 100.0F,
                    "Loaded survival fixture takes ordinary fall damage before testing conditional immunity: "
                            + diagnostics(player));
            player.setHealth(100.0F);
            // Resets the hurt cooldown, otherwise the next damage could be ignored.
            player.invulnerableTime = 0;

            // A cow with 1000 health, 2 blocks along +z, which is the direction yaw 0 faces. A
            // health of 964 afterwards means the hit dealt 36 damage, the minimum airborne
            // strength.
            target = target(level, origin.add(0.0D, 0.0D, 2.0D), 1000.0F);
            // Starts 0.02 above the floor and moves down 0.08, so a single travel call collides
            // with the obsidian.
            player.setPos(origin.add(0.0D, 0.02D, 0.0D));
            player.setOnGround(false);
            player.setDeltaMovement(0.0D, -0.08D, 0.0D);
            player.ready();
            start(player);
            player.travel(Vec3.ZERO);
            report.check(player.onGround() && Math.abs(player.getY() - origin.y) < 1.0E-8D
                            && !OldBoysSlam.airborne(player)
                            && target.getHealth() == 964.0F,
                    "A tiny real collision immediately ends charge and hits at minimum airborne strength without needing a fall event");
            report.check(ActionController.snapshot(player).action().equals(OldBoysSlamDefinition.LAND.id())
                            && player.getHealth() == 100.0F
                            && !OldBoysSlamFall.immune(player)
                            && !PlayerAirSupport.active(player),
                    "Short landing selects the landing animation and ends preparation support without retaining a damage immunity flag");

            target.discard();
            target = null;
            ActionController.cancel(player);
            // Starts the charge 10 blocks up, then moves the player to the floor and runs the fall
            // check, so the landing happens inside doCheckFallDamage.
            player.setPos(origin.add(0.0D, 10.0D, 0.0D));
            player.setOnGround(false);
            player.setDeltaMovement(0.0D, -0.5D, 0.0D);
            player.ready();
            start(player);
            // A 20-health target has to die, while the player takes no damage from this fall.
            target = target(level, origin.add(0.0D, 0.0D, 2.0D), 20.0F);
            player.setPos(origin);
            player.fallDistance = 20.0D;
            player.doCheckFallDamage(0.0D, -0.1D, 0.0D, true);
            report.check(!target.isAlive() && player.getHealth() == 100.0F
                            && !OldBoysSlam.airborne(player)
                            && !OldBoysSlamFall.immune(player),
                    "Landing kills before vanilla fall damage and immunity ends when this fall check returns");

            // A second fall with no new charge must deal normal damage, which shows the immunity
            // flag has already cleared.
            player.invulnerableTime = 0;
            player.fallDistance = 20.0D;
            player.doCheckFallDamage(0.0D, -0.1D, 0.0D, true);
            report.check(player.getHealth() < 100.0F && !OldBoysSlamFall.immune(player),
                    "A second fall after the impact deals ordinary damage, including a fall into the newly broken ground: "
                            + diagnostics(player));

            target.discard();
            target = null;
            ActionController.cancel(player);
            player.setHealth(100.0F);
            player.invulnerableTime = 0;
            // Repeats the charged landing against a 1000-health target. The target survives on
            // 964, and the player still takes fall damage.
            player.setPos(origin.add(0.0D, 10.0D, 0.0D));
            player.setOnGround(false);
            player.ready();
            start(player);
            target = target(level, origin.add(0.0D, 0.0D, 2.0D), 1000.0F);
            player.setPos(origin);
            player.fallDistance = 20.0D;
            player.doCheckFallDamage(0.0D, -0.1D, 0.0D, true);
            report.check(target.getHealth() == 964.0F
                            && player.getHealth() < 100.0F
                            && !OldBoysSlamFall.immune(player),
                    "A nonlethal landing keeps fall damage and the accepted landing flag prevents a vanilla air critical: "
                            + diagnostics(player));
        } finally {
            // Cancelling before discarding removes the action state. The floor is then restored,
            // and only drops that did not exist before are removed.
            ActionController.cancel(player);
            player.discard();
            if (target != null) target.discard();
            level.setBlockAndUpdate(floor, oldFloor);
            level.getEntitiesOfClass(Entity.class, cleanupBounds,
                            entity -> isDrop(entity) && !originalDrops.contains(entity.getUUID()))
                    .forEach(Entity::discard);
        }
    }

    /**
     * Counts item entities and experience orbs as drops, since breaking blocks or killing the
     * target can produce both.
     */
    private static boolean isDrop(Entity entity) {
        return entity instanceof ItemEntity || entity instanceof ExperienceOrb;
    }

    /**
     * Presses USE at the current game time, which begins the hammer charge.
     */
    private static void start(HammerPlayer player) {
        ActionController.input(player,
                new ActionInput(ActionInput.Button.USE, true), player.level().getGameTime());
    }

    /**
     * Builds a one-line state dump that is added to fall-damage check messages, so a failure shows
     * which setting blocked the damage.
     */
    private static String diagnostics(HammerPlayer player) {
        return "health=" + player.getHealth()
                + ", mode=" + player.gameMode.getGameModeForPlayer()
                + ", loaded=" + player.connection.hasClientLoaded()
                + ", invulnerable=" + player.isInvulnerableTo(player.level(), player.damageSources().fall())
                + ", abilityInvulnerable=" + player.getAbilities().invulnerable
                + ", mayFly=" + player.getAbilities().mayfly
                + ", hurtCooldown=" + player.invulnerableTime
                + ", fallRule=" + player.level().getGameRules().get(GameRules.FALL_DAMAGE)
                + ", fallMultiplier=" + player.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER)
                + ", safeDistance=" + player.getAttributeValue(Attributes.SAFE_FALL_DISTANCE)
                + ", slamImmune=" + OldBoysSlamFall.immune(player);
    }

    /**
     * Spawns a still cow target. Max health is set before health because setHealth clamps to the
     * maximum. The spawn result is checked so the landing can find the target.
     */
    private Cow target(ServerLevel level, Vec3 position, float health) {
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        target.setNoAi(true);
        target.setPos(position);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        target.setHealth(health);
        report.check(level.addFreshEntity(target), "Landing target is present in the real entity query");
        return target;
    }
}
