/*
 * Runs runtime checks of the Crystal dash weapon action against a live server level and sends each
 * outcome, with a message, to `report.check`. `verify` holds a chunk area loaded around a fixed
 * block. `verifyLoaded` then runs the pure geometry checks, the airborne scenarios in
 * `verifyAirDash`, and the ground scenarios, which use a fake player and stationary cow targets.
 * Every scenario begins with `reset`, which cancels the player's action and restores its pose,
 * attack strength and the targets' health. `block` places stone and records the earlier state so
 * that `finally` blocks can put it back. Time is never read from the server clock during a
 * scenario: explicit tick values built from `now` go to `ActionController.input` and `advance`.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.CrystalDash;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.MookWaveFrame;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.CrystalAttackDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeCrystalDashVerification {
    /**
     * Both constants are pressed inputs; `release` builds the matching unpressed USE input.
     */
    private static final ActionInput USE = new ActionInput(ActionInput.Button.USE, true);
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    /**
     * Receives every check's result and message; this class holds no other state.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeCrystalDashVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Fake player with a fresh random UUID per instance, so the air-dash player and the ground
     * player are separate entities. Its connection is replaced with a `DashConnection`, so packets
     * sent to it go nowhere. `charge` sets the attack-strength ticker far past any attack delay,
     * so the vanilla strength scale reads as full. `spendCharge` drops it to zero, which the last
     * ground scenario uses to show that damage keeps the strength captured earlier.
     */
    private static final class DashPlayer extends FakePlayer {
        DashPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Crystal]"));
            connection = new DashConnection(level, this);
        }

        void charge() {
            attackStrengthTicker = 1000;
        }

        void spendCharge() {
            attackStrengthTicker = 0;
        }
    }

    /**
     * Both `send` overloads are empty, so anything the server sends to the fake player is dropped;
     * the connection object exists only to satisfy the listener constructor.
     */
    private static final class DashConnection extends ServerGamePacketListenerImpl {
        DashConnection(ServerLevel level, DashPlayer player) {
            super(level.getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, ChannelFutureListener listener) {
        }
    }

    /**
     * Calls `CrystalDash` math directly, with no level. The path runs eight blocks from `start`
     * along a diagonal, and `targetBox` builds a 0.4-wide, 1-tall box standing on the given point.
     */
    private void verifyGeometry() {
        Vec3 start = new Vec3(30.0D, 70.0D, -30.0D);
        Vec3 forward = new Vec3(1.0D, 0.0D, 1.0D).normalize();
        Vec3 side = new Vec3(forward.z, 0.0D, -forward.x);
        Vec3 end = start.add(forward.scale(8.0D));
        Function<Vec3, AABB> targetBox = position -> new AABB(
                position.add(-0.2D, 0.0D, -0.2D), position.add(0.2D, 1.0D, 0.2D));

        // On the diagonal, a 0.4-wide box projects about 0.2·√2 ≈ 0.283 onto `forward`. At 8.2 its
        // near edge sits near 7.92, which is inside the flat end at 8. At 8.4 the near edge is
        // near 8.12, past the end. At −0.4 the far edge is near −0.12, behind the start.
        report.check(CrystalDash.contains(targetBox.apply(
                        start.add(forward.scale(8.2D))), start, end, forward)
                && !CrystalDash.contains(targetBox.apply(
                        start.add(forward.scale(8.4D))), start, end, forward)
                && !CrystalDash.contains(targetBox.apply(
                        start.add(forward.scale(-0.4D))), start, end, forward),
                "Diagonal dash accepts an entity overlapping its flat end, excluding fully beyond or behind the path");

        // `side` is the horizontal unit vector perpendicular to `forward`. A box centred 1.7 to
        // the side reaches in to about 1.42, while one at 1.9 reaches only about 1.62. The pair is
        // consistent with a half-width of 1.5, and an axis-aligned envelope around the diagonal
        // prism would wrongly include both.
        Vec3 middle = start.add(forward.scale(4.0D));
        report.check(CrystalDash.contains(targetBox.apply(middle.add(side.scale(1.7D))), start, end, forward)
                        && !CrystalDash.contains(targetBox.apply(middle.add(side.scale(1.9D))), start, end, forward),
                "Diagonal three-block width uses actual box overlap instead of an oversized world-axis envelope");

        // Worked case: the body's front face is at z 0.3 and the wall starts at z 4.0, so the
        // front must travel 3.7 of the 20-block movement: 3.7 / 20 = 0.185. The second condition
        // confirms that the moved front lands exactly on the wall's near face.
        AABB body = new AABB(-0.3D, 0.0D, -0.3D, 0.3D, 1.8D, 0.3D);
        Vec3 movement = new Vec3(0.0D, 0.0D, 20.0D);
        AABB thinWall = new AABB(-2.0D, -1.0D, 4.0D, 2.0D, 3.0D, 4.01D);
        double fraction = CrystalDash.collisionFraction(body, movement, thinWall);
        report.check(Math.abs(fraction - 0.185D) < 1.0e-10D
                        && Math.abs(body.move(movement.scale(fraction)).maxZ - thinWall.minZ) < 1.0e-10D,
                "A high-speed sweep stops the body's front at a thin wall instead of tunneling to its final position");
        // The side slab starts at x 0.3, exactly the body's maxX, and the ground slab's top is y
        // 0, exactly the body's minY. Touching without overlap must leave the fraction at 1,
        // meaning full movement.
        report.check(CrystalDash.collisionFraction(body, movement,
                        new AABB(0.3D, 0.0D, -2.0D, 0.4D, 3.0D, 25.0D)) == 1.0D
                        && CrystalDash.collisionFraction(body, movement,
                        new AABB(-5.0D, -1.0D, -5.0D, 5.0D, 0.0D, 25.0D)) == 1.0D,
                "Touching a parallel side wall or standing on the ground does not stop forward movement");

        // Checks straight up, straight down and a pitched diagonal, each eight blocks long.
        // `MookWaveFrame.of(direction).left()` supplies a sideways axis that stays valid when the
        // direction is vertical. The points are lifted one block, and the 0.1 inflation makes them
        // small boxes. The point at 8.3 has a near face at about 8.2, past the flat end plane.
        for (Vec3 direction : List.of(
                new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D),
                new Vec3(1.0D, 1.0D, 1.0D).normalize())) {
            Vec3 finish = start.add(direction.scale(8.0D));
            MookWaveFrame frame = MookWaveFrame.of(direction);
            Vec3 midpoint = start.add(direction.scale(4.0D)).add(0.0D, 1.0D, 0.0D);
            AABB inside = new AABB(midpoint, midpoint).inflate(0.1D);
            AABB outside = new AABB(midpoint.add(frame.left().scale(2.0D)),
                    midpoint.add(frame.left().scale(2.0D))).inflate(0.1D);
            Vec3 past = start.add(direction.scale(8.3D)).add(0.0D, 1.0D, 0.0D);
            report.check(CrystalDash.contains(inside, start, finish, direction)
                            && !CrystalDash.contains(outside, start, finish, direction)
                            && !CrystalDash.contains(new AABB(past, past).inflate(0.1D), start, finish, direction),
                    "Pitched and vertical dash prisms retain their width and flat endpoint planes");
        }
    }

    /**
     * The chunk around block (144, 48) is chunk (9, 3), and radius 3 covers the ground origin's
     * chunk (7, 2) and the air origin's chunk (10, 4). `managedBlock` keeps running server tasks
     * while waiting, so the load can finish on the same thread. `join` rethrows a load failure.
     * `waitForEntities` waits until entity storage in that radius is ready, so spawned cows can be
     * indexed. The ticket is removed in `finally` even when a check throws.
     */
    void verify(ServerLevel level) {
        ChunkPos chunk = ChunkPos.containing(new BlockPos(144, 0, 48));
        TicketType ticket = TicketType.PLAYER_LOADING;
        try {
            CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 3);
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            level.waitForEntities(chunk, 3);
            verifyLoaded(level);
        } finally {
            level.getChunkSource().removeTicketWithRadius(ticket, chunk, 3);
        }
    }

    /**
     * A target counts as ready only when both the UUID lookup and a bounding-box query find that
     * exact instance. Damage logic can look entities up either way.
     */
    private void requireQueryable(ServerLevel level, List<Cow> targets) {
        BooleanSupplier ready = () -> targets.stream().allMatch(target ->
                level.getEntity(target.getUUID()) == target
                        && level.getEntitiesOfClass(Cow.class, target.getBoundingBox()).contains(target));
        // The ten-second deadline ends the wait with a failing check instead of hanging when a
        // target never becomes queryable; the final `ready` call re-evaluates rather than trusting
        // the loop's exit reason.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        level.getServer().managedBlock(() -> ready.getAsBoolean() || System.nanoTime() >= deadline);
        report.check(ready.getAsBoolean(),
                "Crystal fixture targets are addressable and visible in actual entity queries");
    }

    /**
     * Runs geometry, then the air dash with its own player, then the ground scenarios. Times are
     * doubles in ticks relative to `now`, so half-tick inputs such as `now + 1.5` are possible.
     * `saved` holds original block states for restoration.
     */
    private void verifyLoaded(ServerLevel level) {
        verifyGeometry();
        verifyAirDash(level);
        DashPlayer player = new DashPlayer(level);
        ArrayList<Cow> targets = new ArrayList<>();
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        Vec3 origin = new Vec3(120.5D, level.getMaxY() - 20, 32.5D);
        double now = level.getGameTime();
        try {
            // The glove stack reference is kept so a later check can confirm the offhand still
            // holds this same instance after dash recovery.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack((ItemLike) ModItems.CRYSTAL_ATELIER.get()));
            ItemStack gloves = new ItemStack((ItemLike) ModItems.BLACK_SILENCE_GLOVES.get());
            player.setItemInHand(InteractionHand.OFF_HAND, gloves);

            // Target indices matter to the later checks. Index 0 at z 2, 1 at z 5 and 2 at z 7.8
            // lie on the minimum eight-block path. Index 3 is 1.8 to the side, inside the width,
            // and index 4 is 2.1 to the side, outside it. Index 5 is 2.6 above and index 6 is 2
            // below. Index 7 at z 21 is past the twenty-block maximum, index 8 is behind at z −1,
            // and index 9 at z 16 is reached only by long dashes.
            for (Vec3 offset : List.of(
                    new Vec3(0.0D, 0.0D, 2.0D), new Vec3(0.0D, 0.0D, 5.0D),
                    new Vec3(0.0D, 0.0D, 7.8D), new Vec3(1.8D, 0.0D, 5.0D),
                    new Vec3(2.1D, 0.0D, 5.0D), new Vec3(0.0D, 2.6D, 5.0D),
                    new Vec3(0.0D, -2.0D, 5.0D), new Vec3(0.0D, 0.0D, 21.0D),
                    new Vec3(0.0D, 0.0D, -1.0D), new Vec3(0.0D, 0.0D, 16.0D))) {
                // No AI and no gravity keep each cow at its offset. Max and current health of 1000
                // make a single 20-damage hit visible as exactly 980. The chunk is loaded first so
                // that `addFreshEntity` can place the cow.
                Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                cow.setPos(origin.add(offset));
                cow.setNoAi(true);
                cow.setNoGravity(true);
                cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
                cow.setHealth(1000.0F);
                level.getChunkAt(cow.blockPosition());
                report.check(level.addFreshEntity(cow),
                        "Crystal target enters the actual swept server query");
                targets.add(cow);
            }
            requireQueryable(level, targets);

            // Only Crystal's USE binding at index 0 must be the charge action; the other two
            // weapons may have no USE binding at all, or a different one.
            WeaponActionSet.Binding binding = WeaponActionRegistry.weapon("crystal_atelier")
                    .select(ActionInput.Button.USE, 0);
            report.check(binding != null && binding.definition().id().equals("carmen:crystal_dash_charge"),
                    "Only Crystal gains the dedicated right-click dash binding");
            for (String other : List.of("zelkova_workshop", "ranga_workshop")) {
                WeaponActionSet.Binding otherUse = WeaponActionRegistry.weapon(other)
                        .select(ActionInput.Button.USE, 0);
                report.check(otherUse == null || !otherUse.definition().id().equals("carmen:crystal_dash_charge"),
                        "Sharing paired left-click actions does not grant Crystal's dash to " + other);
            }

            // Release times are in seconds, and attack speed is switched between 2 and 16 to show
            // that distance does not depend on it. After the USE press, the ATTACK press and the
            // second USE press must leave the charge snapshot unchanged.
            for (double releaseSeconds : new double[]{0.1D, 0.5D, 1.0D, 1.5D}) {
                reset(player, origin, targets);
                player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(releaseSeconds < 1.0D ? 2.0D : 16.0D);
                ActionController.input(player, USE, now);
                ActionNetwork.State state = ActionController.snapshot(player);
                ActionController.input(player, ATTACK, now + 1.0D);
                ActionController.input(player, USE, now + 1.5D);
                // Launch is the release time clamped to at least half a second, in ticks. For
                // example, 0.1 s launches at `now + 10` for 8 blocks, 1.0 s at `now + 20` for 14
                // blocks, and 1.5 s at `now + 30` for 20 blocks.
                double launch = now + Math.max(0.5D, releaseSeconds) * 20.0D;
                // Charge time from half a second to a second and a half maps linearly to eight through twenty blocks
                double distance = 8.0D + (Math.max(0.5D, releaseSeconds) - 0.5D) / 1.0D * 12.0D;
                // Only the 0.1-second case releases early, at `now + 2`; the dash must still hold
                // until the half-second launch tick.
                if (releaseSeconds < 0.5D) {
                    release(player, now + releaseSeconds * 20.0D);
                }
                // One thousandth of a tick before launch, the player must be unmoved, the snapshot
                // identical and every target untouched.
                ActionController.advance(player, launch - 0.001D);
                report.check(state.speed() == 1.0D && state.equals(ActionController.snapshot(player))
                                && player.position().distanceTo(origin) < 1.0e-6D
                                && targets.stream().allMatch(c -> c.getHealth() == 1000.0F),
                        "Holding waits for release/max charge; early release waits for half a second; busy inputs cannot replace charge");

                // The 0.5 and 1.0 cases release exactly at launch. The 1.5 case is never released,
                // so reaching launch must trigger the max-charge dash. The 0.1 case was already
                // released and is triggered by the advance alone.
                if (releaseSeconds >= 0.5D && releaseSeconds < 1.5D) {
                    release(player, launch);
                } else {
                    ActionController.advance(player, launch);
                }
                // With yaw 0, the dash moves along +z by the computed distance. Damage is still
                // pending at this point, so every target remains at 1000.
                report.check(ActionController.snapshot(player).action().equals("carmen:crystal_dash")
                                && ActionController.snapshot(player).speed() == 1.0D
                                && player.position().distanceTo(origin.add(0.0D, 0.0D, distance)) < 1.0e-5D
                                && targets.stream().allMatch(c -> c.getHealth() == 1000.0F),
                        "Release/minimum/max boundary immediately teleports the full distance while leaving damage pending, independent of attack speed");
                // Aim is changed during recovery, and the position check below shows that the new
                // aim adds no movement.
                player.setYRot(90.0F);
                player.setXRot(-80.0F);
                ActionController.advance(player, launch + 5.0D);
                report.check(player.position().distanceTo(origin.add(0.0D, 0.0D, distance)) < 1.0e-5D,
                        "Recovery never adds movement; charge maps linearly to eight through twenty blocks: " + releaseSeconds);
                // A USE press and release inside recovery, followed by advancing to one thousandth
                // short of six ticks, must leave the action active, the offhand stack unchanged
                // and no damage dealt.
                ActionController.input(player, USE, launch + 5.1D);
                release(player, launch + 5.2D);
                ActionController.advance(player, launch + 5.999D);
                report.check(ActionController.snapshot(player) != null
                                && player.getOffhandItem() == gloves
                                && targets.stream().allMatch(c -> c.getHealth() == 1000.0F),
                        "Recovery remains locked and deals no damage before all six ticks elapse, preserving the real offhand gloves");
                // Indices 0 to 3 are hit, including index 2 at 7.8, just inside the eight-block
                // minimum. Indices 4 to 8 lie outside or past the path. Index 9 at z 16 is hit
                // only when the distance exceeds 16, which among these cases happens only for the
                // twenty-block dash.
                ActionController.advance(player, launch + 6.0D);
                report.check(ActionController.snapshot(player) == null
                                && targets.subList(0, 4).stream().allMatch(c -> c.getHealth() == 980.0F)
                                && targets.subList(4, 9).stream().allMatch(c -> c.getHealth() == 1000.0F)
                                && targets.get(9).getHealth() == (distance > 16.0D ? 980 : 1000),
                        "At exactly six ticks the captured three-by-three path deals twenty once, then naturally finishes: "
                                + targets.stream().map(LivingEntity::getHealth).toList());
                // Clearing the hurt timer means any second delivery of the hit would land, so
                // equal health after another tick proves the hit was not repeated.
                List<Float> healthAfterImpact = targets.stream().map(LivingEntity::getHealth).toList();
                targets.forEach(c -> c.invulnerableTime = 0);
                ActionController.advance(player, launch + 7.0D);
                report.check(healthAfterImpact.equals(targets.stream().map(LivingEntity::getHealth).toList()),
                        "Repeated advancement and decorative flurries cannot repeat the completed delayed contact");
            }

            // An ATTACK at `now` starts Crystal's left-click action; the USE press one tick later
            // must not replace it.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0D);
            reset(player, origin, targets);
            ActionController.input(player, ATTACK, now);
            ActionController.input(player, USE, now + 1.0D);
            report.check(ActionController.snapshot(player).action().equals(CrystalAttackDefinition.ACTION.id()),
                    "Right-click cannot interrupt Crystal's existing left-click action");

            // A release at tick 10 launches the minimum 8-block dash, and recovery ends at tick
            // 16. The USE press at exactly tick 16 must first deliver the pending hit on target 0,
            // then start a new charge whose first start is `now + 16`.
            reset(player, origin, targets);
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            ActionController.input(player, USE, now + 16.0D);
            report.check(targets.getFirst().getHealth() == 980.0F
                            && ActionController.snapshot(player).action().equals("carmen:crystal_dash_charge")
                            && ActionController.snapshot(player).starts().getFirst() == now + 16.0D
                            && player.position().distanceTo(origin.add(0.0D, 0.0D, 8.0D)) < 1.0e-5D,
                    "A fresh input at the exact recovery boundary resolves the old delayed hit before starting the next charge");

            // The yaw is turned to 90 between press and release, which faces −x, so the dash lands
            // eight blocks west of the origin (x 120.5 → 112.5).
            reset(player, origin, targets);
            ActionController.input(player, USE, now);
            player.setYRot(90.0F);
            release(player, now + 10.0D);
            ActionController.advance(player, now + 14.0D);
            report.check(player.position().distanceTo(origin.add(-8.0D, 0.0D, 0.0D)) < 1.0e-5D,
                    "Aim changes while charging choose the eventual release direction");

            // A new stack of the same item replaces the held one, so the cancel depends on the
            // stack instance, not on the item type.
            reset(player, origin, targets);
            ActionController.input(player, USE, now);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.CRYSTAL_ATELIER.get()));
            ActionController.advance(player, now + 14.0D);
            report.check(ActionController.snapshot(player) == null
                            && player.position().distanceTo(origin) < 1.0e-6D
                            && targets.stream().allMatch(c -> c.getHealth() == 1000.0F),
                    "Replacing even the same weapon stack during charge cancels pending movement and damage");

            // The stack is swapped after the teleport at tick 10, so the movement stays but the
            // hit captured for tick 16 must not land.
            reset(player, origin, targets);
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.CRYSTAL_ATELIER.get()));
            ActionController.advance(player, now + 16.0D);
            report.check(ActionController.snapshot(player) == null
                            && player.position().distanceTo(origin.add(0.0D, 0.0D, 8.0D)) < 1.0e-5D
                            && targets.stream().allMatch(c -> c.getHealth() == 1000.0F),
                    "Replacing the weapon after teleport discards the captured delayed hit without undoing movement");

            // The wall is 5 wide and 4 tall at block z 36, 3.5 blocks ahead of the player centred
            // at z 32.5. The body's front face must stop short of it. Target 0 at z 2 is before
            // the wall and is hit, while target 1 at z 5, behind the wall, is not.
            reset(player, origin, targets);
            for (int x = -2; x <= 2; x++) {
                for (int y = 0; y < 4; y++) {
                    block(level, BlockPos.containing(origin).offset(x, y, 4), saved);
                }
            }
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            ActionController.advance(player, now + 16.0D);
            report.check(player.getZ() > origin.z && player.getZ() < origin.z + 4.0D
                            && level.noCollision(player, player.getBoundingBox()),
                    "Full body collision truncates the dash before the wall without tunneling");
            report.check(targets.getFirst().getHealth() == 980.0F
                            && targets.subList(1, targets.size()).stream().allMatch(c -> c.getHealth() == 1000.0F),
                    "Wall-truncated damage reaches the nearer target and never targets beyond the stopped path");
            saved.forEach(level::setBlockAndUpdate);
            saved.clear();

            // A stone column at block x 121, from one below the origin's block up to three above,
            // runs the full path length. The body's side at x 120.8 does not reach it, so movement
            // is full. Target 3 at x 122.3 stands behind the column and must stay unhit.
            reset(player, origin, targets);
            for (int z = 0; z <= 11; z++) {
                for (int y = -1; y < 4; y++) {
                    block(level, BlockPos.containing(origin).offset(1, y, z), saved);
                }
            }
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            ActionController.advance(player, now + 16.0D);
            report.check(player.position().distanceTo(origin.add(0.0D, 0.0D, 8.0D)) < 1.0e-5D
                            && targets.get(3).getHealth() == 1000.0F
                            && targets.get(1).getHealth() == 980.0F,
                    "A parallel side wall does not block movement but protects its occluded side target");
            saved.forEach(level::setBlockAndUpdate);
            saved.clear();

            // The advance to tick 11 is one tick into recovery. Moving the player ten blocks away
            // there checks that the rest of recovery never moves the player back.
            reset(player, origin, targets);
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            ActionController.advance(player, now + 11.0D);
            Vec3 externalPosition = player.position().add(10.0D, 0.0D, 0.0D);
            player.setPos(externalPosition);
            ActionController.advance(player, now + 16.0D);
            report.check(player.position().distanceTo(externalPosition) < 1.0e-6D,
                    "Recovery has no remaining movement that could pull an externally teleported player back");

            // The enhancement effect raises the hit on target 0 to 24 (976), while target 1's
            // invulnerable flag keeps it at 1000.
            reset(player, origin, targets);
            player.addEffect(new MobEffectInstance(ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 200, 0));
            targets.get(1).setInvulnerable(true);
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            ActionController.advance(player, now + 16.0D);
            report.check(Math.abs(targets.getFirst().getHealth() - 976.0F) < 1.0e-4D
                            && targets.get(1).getHealth() == 1000.0F,
                    "Dash keeps physical enhancement and ordinary target invulnerability through the existing melee pipeline");
            player.removeEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT);

            // Attack strength is zeroed after release, yet damage still lands at 20, so strength
            // is captured at release. Target 0 moves six blocks sideways but is still hit. Target
            // 4 moves into target 0's old spot after capture and is not hit. Target 1, killed,
            // stays at 0; target 2, discarded, keeps 1000; target 3 is still hit.
            reset(player, origin, targets);
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            player.spendCharge();
            Vec3 originalPosition = targets.getFirst().position();
            Vec3 movedPosition = origin.add(6.0D, 0.0D, 4.0D);
            targets.getFirst().setPos(movedPosition);
            report.check(level.getEntity(targets.getFirst().getUUID()) == targets.getFirst(),
                    "Moved target leaves the path but remains loaded and addressable for the delayed hit");
            targets.get(4).setPos(originalPosition);
            targets.get(1).setHealth(0.0F);
            targets.get(2).discard();
            ActionController.advance(player, now + 16.0D);
            report.check(targets.getFirst().getHealth() == 980.0F
                            && targets.get(4).getHealth() == 1000.0F
                            && targets.get(1).getHealth() == 0.0F
                            && targets.get(2).getHealth() == 1000.0F
                            && targets.get(3).getHealth() == 980.0F,
                    "Delayed damage keeps captured identities and attack strength after they move, excludes arrivals, and skips dead or removed captures: health="
                            + targets.stream().map(LivingEntity::getHealth).toList()
                            + ", movedLoaded=" + (level.getEntity(targets.getFirst().getUUID()) == targets.getFirst()));
        } finally {
            // Runs even after a failed check or exception: the pending action is cancelled, every
            // cow is removed, and recorded blocks are restored.
            ActionController.cancel(player);
            targets.forEach(Entity::discard);
            saved.forEach(level::setBlockAndUpdate);
        }
    }

    private static void release(DashPlayer player, double tick) {
        ActionController.input(player, new ActionInput(ActionInput.Button.USE, false), tick);
    }

    /**
     * Uses a separate player and a cow that keeps normal gravity; its health is set to 1000 by
     * `reset` before each use. The 5×5 chunks loaded around the origin, two chunks out on each
     * side, cover the twenty-block dash at the end.
     */
    private void verifyAirDash(ServerLevel level) {
        DashPlayer player = new DashPlayer(level);
        Vec3 origin = new Vec3(160.5D, level.getMaxY() - 30, 64.5D);
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.CRYSTAL_ATELIER.get()));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.getChunkAt(BlockPos.containing(origin).offset(x * 16, 0, z * 16));
            }
        }
        target.setPos(origin.add(0.0D, 0.0D, 4.0D));
        report.check(level.addFreshEntity(target),
                "Air dash target enters the server query with normal gravity");
        double now = level.getGameTime();
        try {
            requireQueryable(level, List.of(target));
            // Every pitch from straight up (−90) to straight down (90) is tried both airborne and
            // grounded. The −1 downward velocity before the press lets the check see whether
            // charge support caps descent at −0.035 for an airborne caster.
            for (boolean grounded : new boolean[]{false, true}) {
                for (float pitch : new float[]{-90.0F, -45.0F, 0.0F, 1.0F, 45.0F, 90.0F}) {
                    reset(player, origin, List.of(target));
                    player.setOnGround(grounded);
                    player.setDeltaMovement(0.0D, -1.0D, 0.0D);
                    ActionController.input(player, USE, now);
                    report.check(PlayerAirSupport.active(player) == !grounded,
                            "Crystal charge supports an airborne player without moving a grounded caster");
                    if (!grounded) {
                        PlayerAirSupport.prepareMovement(player);
                        report.check(player.getDeltaMovement().y == -0.035D,
                                "Crystal charge uses the existing charge descent limit");
                    }
                    player.setXRot(pitch);
                    // A grounded player aiming downward (positive pitch) expects a flattened +z
                    // dash. An airborne player, or a grounded player aiming level or up, expects
                    // the actual look vector.
                    Vec3 direction = grounded && pitch > 0.0F ? new Vec3(0.0D, 0.0D, 1.0D) : player.getLookAngle().normalize();
                    // The target is placed four blocks along the expected path, lifted 0.2, and
                    // left falling, so a hit must find a real airborne entity.
                    target.setPos(origin.add(direction.scale(4.0D)).add(0.0D, 0.2D, 0.0D));
                    target.setOnGround(false);
                    target.setDeltaMovement(0.0D, -1.0D, 0.0D);
                    release(player, now + 10.0D);
                    report.check(player.position().distanceTo(origin.add(direction.scale(8.0D))) < 1.0e-5D
                                    && !PlayerAirSupport.active(player),
                            "Release-time aim flattens downward ground dashes and preserves air aim: grounded="
                                    + grounded + ", pitch=" + pitch);
                    // The pitch is mirrored before recovery, showing that the hit uses the path
                    // captured at release.
                    player.setXRot(-pitch);
                    ActionController.advance(player, now + 16.0D);
                    report.check(target.getHealth() == 980.0F
                                    && EnemyAirSuspension.active(target),
                            "Pitched path captures one real airborne hit and starts its flurry support: pitch="
                                    + pitch);
                    // The player's action is cancelled first, so the 23 ticks show suspension
                    // outliving the attacker; the 24th tick must end it.
                    ActionController.cancel(player);
                    for (int i = 0; i < 23; i++) {
                        EnemyAirSuspension.tick(target);
                    }
                    report.check(EnemyAirSuspension.active(target),
                            "The enemy remains supported for the flurry plus its final 0.2-second tail after the attacker finishes");
                    EnemyAirSuspension.tick(target);
                    report.check(!EnemyAirSuspension.active(target),
                            "Flurry support expires at its exact bounded deadline");
                }
            }

            // An airborne charge is cancelled before any release.
            reset(player, origin, List.of(target));
            player.setOnGround(false);
            ActionController.input(player, USE, now);
            ActionController.cancel(player);
            report.check(!PlayerAirSupport.active(player),
                    "Canceling Crystal charge clears its player support");

            // Stone sits three blocks above the origin's block. Because the origin's y is a whole
            // number, the body's top may reach `origin.y + 3` but no higher, while the player must
            // still have moved up.
            block(level, BlockPos.containing(origin).above(3), saved);
            reset(player, origin, List.of(target));
            player.setXRot(-90.0F);
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            report.check(player.getBoundingBox().maxY <= origin.y + 3.0D && player.getY() > origin.y,
                    "An upward dash clips the complete upright body against a ceiling");
            saved.forEach(level::setBlockAndUpdate);
            saved.clear();

            // A downward airborne dash from directly on top of a floor block must produce zero
            // movement.
            block(level, BlockPos.containing(origin).below(), saved);
            reset(player, origin, List.of(target));
            player.setXRot(90.0F);
            player.setOnGround(false);
            ActionController.input(player, USE, now);
            release(player, now + 10.0D);
            report.check(player.position().distanceTo(origin) < 1.0e-6D,
                    "A downward airborne dash does not tunnel through its floor");

            // The target has not been repositioned since the loop, so a dash that moved nowhere
            // must not start its suspension.
            ActionController.advance(player, now + 16.0D);
            report.check(!EnemyAirSuspension.active(target),
                    "A blocked dash does not grant enemy suspension");

            // A 23×3 floor under the westward path. It includes the block below the origin, placed
            // earlier; `putIfAbsent` keeps that block's original state.
            for (int x = -21; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    block(level, BlockPos.containing(origin).offset(x, -1, z), saved);
                }
            }
            // `reset` leaves the player grounded, and the pitch is set after the press, so
            // release-time aim decides the direction. Releasing at tick 30 gives the twenty-block
            // maximum, and with yaw 90 the flattened dash must end twenty blocks along −x.
            for (float pitch : new float[]{1.0F, 45.0F, 90.0F}) {
                reset(player, origin, List.of(target));
                ActionController.input(player, USE, now);
                player.setXRot(pitch);
                player.setYRot(90.0F);
                release(player, now + 30.0D);
                report.check(player.position().distanceTo(origin.add(-20.0D, 0.0D, 0.0D)) < 1.0e-5D,
                        "Downward ground aim travels the full charged horizontal distance over a real floor: pitch="
                                + pitch);
            }
        } finally {
            ActionController.cancel(player);
            target.discard();
            saved.forEach(level::setBlockAndUpdate);
        }
    }

    /**
     * The action is cancelled first, so nothing pending acts on the restored state. Target
     * positions are not reset, so a scenario that moves a target affects later ones that reuse the
     * list.
     */
    private static void reset(DashPlayer player, Vec3 origin, List<Cow> targets) {
        ActionController.cancel(player);
        player.setPos(origin);
        player.setDeltaMovement(Vec3.ZERO);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.setOnGround(true);
        player.setSprinting(false);
        player.charge();
        for (Cow target : targets) {
            target.setHealth(1000.0F);
            target.setInvulnerable(false);
            target.invulnerableTime = 0;
            target.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * The chunk is loaded first so the read and write hit real terrain. Only a position's first
     * recorded state is kept, so blocking the same spot twice still restores the original.
     */
    private static void block(ServerLevel level, BlockPos pos, LinkedHashMap<BlockPos, BlockState> saved) {
        level.getChunkAt(pos);
        saved.putIfAbsent(pos, level.getBlockState(pos));
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
    }
}
