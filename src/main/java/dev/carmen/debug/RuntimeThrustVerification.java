/*
 * Checks the Allas thrust in two stages and sends each pass/fail to the shared report through
 * check(condition, message). It first tests ThrustRange volumes in isolation: a circular
 * cross-section across five aim directions, flat front and rear caps, a shortened cap, box-overlap
 * edge cases and large world coordinates. It then stages a live attack near the top of the level
 * with a fake player and eight pinned cows. ActionController is driven by explicit tick times to
 * check damage timing, multi-target reach, buffering, wall clipping, pitch and weapon switching. A
 * finally block undoes the world changes.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasWeaponActions;
import dev.carmen.combat.ThrustRange;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.AllasAttackDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeThrustVerification {
    private final FrameworkRuntimeVerification report;

    RuntimeThrustVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        ThrustRange range = AllasWeaponActions.THRUST;
        for (Vec3 forward : List.of(
            new Vec3(0, 0, 1), new Vec3(1, 0, 1).normalize(),
            new Vec3(0.3, 0.8, 0.5).normalize(), new Vec3(0, 1, 0),
            new Vec3(0, -1, 0))) {
            ThrustRange.Volume volume = range.at(Vec3.ZERO, forward,
                range.length());
            // Eight angles 45 degrees apart cover the right/up axes and the diagonals between
            // them. For i=1, radial is (right+up)/√2, so a square-section test would show a radius
            // that changes with angle.
            for (int i = 0; i < 8; ++i) {
                double angle = i * Math.PI / 4;
                Vec3 radial = volume.right().scale(Math.cos(angle))
                    .add(volume.up().scale(Math.sin(angle)));
                // Both points sit two blocks along the axis, 0.01 inside and 0.01 outside the rim,
                // so the check fails if the radius drifts in any direction.
                Vec3 inside = forward.scale(2).add(radial.scale(
                    range.radius() - 0.01));
                Vec3 outside = forward.scale(2).add(radial.scale(
                    range.radius() + 0.01));
                report.check(
                    volume.contains(new AABB(inside, inside).inflate(0.001))
                        && volume.bounds().contains(inside)
                        && !volume.contains(new AABB(outside, outside)
                            .inflate(0.001)),
                    "Thrust has the same circular radius at axial and "
                        + "diagonal cross-section directions through yaw/pitch");
            }
            // right+up scaled by 0.9·radius lies about 1.27·radius from the axis. That is inside a
            // square of half-side radius but outside the circle.
            Vec3 squareCorner = forward.scale(2).add(volume.right()
                .add(volume.up()).scale(range.radius() * 0.9));
            report.check(!volume.contains(new AABB(
                squareCorner, squareCorner).inflate(0.001)),
                "A square cross-section corner is outside the circular thrust");
            // A box at length+0.02 inflated by 0.05 starts at length−0.03, so it overlaps the
            // front cap although its centre is past it. The box at length+0.10 only reaches back
            // to length+0.09, and the rear box ends at −0.09, behind the origin.
            Vec3 crossing = forward.scale(range.length() + 0.02);
            report.check(volume.contains(new AABB(crossing, crossing)
                    .inflate(0.05))
                && !volume.contains(new AABB(
                    forward.scale(range.length() + 0.10),
                    forward.scale(range.length() + 0.10)).inflate(0.01))
                && !volume.contains(new AABB(forward.scale(-0.10),
                    forward.scale(-0.10)).inflate(0.01)),
                "Thrust uses bounding-box overlap and flat front/rear limits");
            // The third argument sets the reach. The 2.5 box touches the shortened cap, while the
            // 2.6 box starts at 2.59 and lies wholly beyond it.
            ThrustRange.Volume clipped = range.at(
                Vec3.ZERO, forward, 2.5);
            report.check(clipped.contains(new AABB(forward.scale(2.5),
                    forward.scale(2.5)).inflate(0.01))
                && !clipped.contains(new AABB(forward.scale(2.6),
                    forward.scale(2.6)).inflate(0.01)),
                "A shortened cylinder retains a flat wall cap");
        }
        ThrustRange.Volume straight = range.at(
            Vec3.ZERO, new Vec3(0, 0, 1), range.length());
        // Along +z these boxes bracket a side radius of 0.80. The big box holds the whole
        // cross-section with its corners far outside it. The thin boxes start just inside (0.79)
        // or just outside (0.81) that radius.
        report.check(straight.contains(new AABB(
                -2, -2, 2, 2, 2, 3))
            && straight.contains(new AABB(0.79, -0.10, 2, 1.20, 0.10, 3))
            && !straight.contains(new AABB(0.81, -0.10, 2, 1.20, 0.10, 3)),
            "Cylinder intersects box faces and partial side edges even "
                + "when the box center/corners are outside");
        // Zero-size boxes exactly on the side surface and on the rear cap at the origin must count
        // as hits.
        report.check(straight.contains(new AABB(0.80, 0, 2, 0.80, 0, 2))
                && straight.contains(new AABB(0, 0, 0, 0, 0, 0)),
            "Side and cap tangencies include degenerate boxes");
        Vec3 diagonal = new Vec3(1, 0, 1).normalize();
        Vec3 end = diagonal.scale(range.length());
        // Relative to the tip, the corner (0.6, −1.0) is 0.28 behind the cap plane but 1.13 off
        // the axis. Points within the 0.80 radius, such as (0.6, −0.4) at 0.71 off the axis, are
        // 0.14 beyond the cap. Slab and radial tests each pass, yet no point passes both.
        AABB cornerBeyondCap = new AABB(
            end.add(0.60, -0.01, -1.00), end.add(1.60, 0.01, -0.40));
        report.check(!range.at(Vec3.ZERO, diagonal, range.length())
                .contains(cornerBeyondCap),
            "AABB overlap with the slab and radial projection separately "
                + "cannot create a false hit beyond the rim");
        // The same near-tip box and false-hit box are moved far from the origin, so rounding at
        // large coordinates must not flip either result.
        Vec3 distant = new Vec3(3.0E7, 70, -3.0E7);
        report.check(range.at(distant, diagonal, range.length())
                .contains(new AABB(diagonal.scale(3), diagonal.scale(3))
                    .inflate(0.10).move(distant))
                && !range.at(distant, diagonal, range.length())
                    .contains(cornerBeyondCap.move(distant)),
            "Cylinder intersection remains stable at large world coordinates");

        // The local subclass exists to set the inherited attackStrengthTicker, which makes attack
        // strength full before each swing.
        final class ThrustPlayer extends FakePlayer {
            ThrustPlayer() {
                super(level, new GameProfile(
                    UUID.randomUUID(), "[PM-Allas]"));
            }

            void charge() {
                this.attackStrengthTicker = 1000;
            }
        }
        ThrustPlayer player = new ThrustPlayer();
        ArrayList<Cow> targets = new ArrayList<>();
        // The player stands at (24.5, y, 0.5) facing +z at yaw 0. The wall block sits at z=3,
        // between the front cow at z=2.0 and the cows at 3.9 and 5.9.
        double y = level.getMaxY() - 20;
        BlockPos wall = BlockPos.containing(24, y + 1, 3);
        // Loading the chunk first makes the saved block state and the later block writes act on a
        // real chunk.
        level.getChunkAt(wall);
        BlockState oldWall = level.getBlockState(wall);
        ActionInput press = new ActionInput(
            ActionInput.Button.ATTACK, true);
        // Times passed to ActionController are in ticks, so second values from the definition are
        // multiplied by 20.
        double start = level.getGameTime();
        AllasAttackDefinition definition = AllasAttackDefinition.INSTANCE;
        try {
            player.setPos(24.5, y, 0.5);
            player.setYRot(0);
            player.setXRot(0);
            player.setOnGround(true);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.ALLAS_WORKSHOP.get()));
            // Targets by index: 0 front, 1 and 5 further along the axis, 2 to the side at 1.5 off
            // the axis, 3 behind, 4 raised, 6 at 1.1 off the axis where only its box edge
            // overlaps, and 7 past the reach.
            for (double[] position : new double[][] {
                {24.5, y + 0.65, 2.0},
                {24.5, y + 0.65, 3.9},
                {26.0, y + 0.65, 2.0},
                {24.5, y + 0.65, -1.0},
                {24.5, y + 3.0, 2.0},
                {24.5, y + 0.65, 5.9},
                {25.6, y + 0.65, 2.0},
                {24.5, y + 0.65, 7.2}
            }) {
                level.getChunkAt(BlockPos.containing(
                    position[0], position[1], position[2]));
                // Each cow gets no AI, no gravity and 1000 health, so it stays put and survives
                // several 18-point hits.
                Cow target = EntityType.COW.create(
                    level, EntitySpawnReason.COMMAND);
                target.setPos(position[0], position[1], position[2]);
                target.setNoAi(true);
                target.setNoGravity(true);
                target.getAttribute(Attributes.MAX_HEALTH)
                    .setBaseValue(1000);
                target.setHealth(1000);
                report.check(level.addFreshEntity(target),
                    "Thrust fixture enters server query");
                targets.add(target);
            }
            Cow front = targets.getFirst();
            float health = front.getHealth();
            player.charge();
            // A direct vanilla attack with the weapon must deal no damage; the damage comes only
            // from the timed thrust.
            player.attack(front);
            report.check(front.getHealth() == health,
                "Allas suppresses immediate vanilla attack");
            ActionController.input(player, press, start);
            // Advancing to 0.001 ticks before and then after the hit time pins impact to exactly
            // hitSeconds·20.
            ActionController.advance(player, start
                + definition.hitSeconds() * 20 - 0.001);
            report.check(front.getHealth() == health,
                "Allas windup has no damage");
            ActionController.advance(player, start
                + definition.hitSeconds() * 20 + 0.001);
            report.check(front.getHealth() == health - 18F
                && targets.get(1).getHealth() == health - 18F
                && targets.get(5).getHealth() == health - 18F
                && targets.get(6).getHealth() == health - 18F
                && java.util.stream.Stream.of(2, 3, 4, 7).allMatch(
                    index -> targets.get(index).getHealth() == health),
                "Six-block thrust hits multiple targets and radius-edge "
                    + "overlap, excluding sides, rear, height and "
                    + "beyond-range targets");
            // A full extra tick after impact must not apply the hit again.
            ActionController.advance(player, start
                + definition.hitSeconds() * 20 + 1.0);
            report.check(front.getHealth() == health - 18F,
                "Repeated ticks do not repeat thrust damage");
            ActionNetwork.State first = ActionController.snapshot(player);
            // A press 0.001 ticks before repeatOpenSeconds·20 must leave the snapshot unchanged;
            // the press exactly at the boundary is buffered.
            ActionController.input(player, press, start
                + definition.repeatOpenSeconds() * 20 - 0.001);
            report.check(first.equals(ActionController.snapshot(player)),
                "Early press does not queue another thrust");
            ActionController.input(player, press, start
                + definition.repeatOpenSeconds() * 20);
            // Attack speed is raised after buffering but before recovery ends, so next.speed()==2
            // shows speed is read when the buffered thrust starts.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(8);
            ActionController.advance(player, start
                + definition.attackSeconds() * 20);
            ActionNetwork.State next = ActionController.snapshot(player);
            report.check(next != null && next.instance() != first.instance()
                && next.speed() == 2,
                "Buffered thrust starts after full recovery and captures "
                    + "new attack speed");
            // Health and invulnerableTime are reset so that the next scenario's hits are not
            // blocked by vanilla hurt cooldown.
            ActionController.cancel(player);
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
            for (Cow target : targets) {
                target.setHealth(health);
                target.invulnerableTime = 0;
            }

            // A stone block in the path clips the cylinder; the target in
            // front of it is still hit, the ones behind it are not.
            level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            player.charge();
            // Reusing the same start time works because cancel cleared the previous action.
            ActionController.input(player, press, start);
            ActionController.advance(player, start
                + definition.hitSeconds() * 20 + 0.01);
            report.check(front.getHealth() == health - 18F
                && targets.get(1).getHealth() == health
                && targets.get(5).getHealth() == health,
                "A wall truncates the thrust while leaving the nearer "
                    + "target hittable");
            level.setBlockAndUpdate(wall, oldWall);

            // Pitch is part of the cylinder direction: looking up reaches
            // the raised target and misses the front one.
            ActionController.cancel(player);
            for (Cow target : targets) {
                target.setHealth(health);
                target.invulnerableTime = 0;
            }
            // A pitch of −75 aims the cylinder steeply upward, toward target 4 at y+3.
            player.setXRot(-75F);
            player.charge();
            ActionController.input(player, press, start);
            ActionController.advance(player, start
                + definition.hitSeconds() * 20 + 0.01);
            report.check(targets.get(4).getHealth() == health - 18F
                && front.getHealth() == health,
                "Looking up changes the real thrust volume at impact");
            ActionController.cancel(player);
            player.setXRot(0);
            for (Cow target : targets) {
                target.setHealth(health);
                target.invulnerableTime = 0;
            }
            player.charge();
            ActionController.input(player, press, start);
            // The stick replaces the weapon after the press but before impact; the action must end
            // with no snapshot and no damage.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(Items.STICK));
            ActionController.advance(player, start
                + definition.hitSeconds() * 20 + 0.01);
            report.check(ActionController.snapshot(player) == null
                && front.getHealth() == health,
                "Switching weapons before impact cancels thrust damage");
        } finally {
            // Runs even if a check throws, so the cows and the stone wall never stay in the world.
            ActionController.cancel(player);
            targets.forEach(Entity::discard);
            level.setBlockAndUpdate(wall, oldWall);
        }
    }
}
