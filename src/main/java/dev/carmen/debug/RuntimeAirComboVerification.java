/*
 * Runs two in-world scenarios on a server level that drive the real combat controller with a fake
 * player against a zombie score target, recording every outcome through the shared report. verify
 * runs the full five-weapon air combo first and then the boundary cases, each inside its own
 * Fixture. A Fixture lays a temporary obsidian floor, spawns the target, and on close cancels
 * combat state, discards both entities and puts the saved blocks back. Fixture.tick advances a
 * simulated clock one tick at a time in a fixed order: action controller, target physics and
 * suspension, player travel with landing damage, air support, then wave damage.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.ComboTestTarget;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.OldBoysSlam;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.RangaAttackDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RuntimeAirComboVerification {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeAirComboVerification.class);
    /**
     * Pressed and released forms of the two buttons the scenarios drive.
     */
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    private static final ActionInput ATTACK_RELEASE = new ActionInput(ActionInput.Button.ATTACK, false);
    private static final ActionInput USE = new ActionInput(ActionInput.Button.USE, true);
    private static final ActionInput USE_RELEASE = new ActionInput(ActionInput.Button.USE, false);
    /**
     * Receives every check(condition, message) result from both scenarios and from Fixture setup
     * and finish.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeAirComboVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Each scenario opens and closes its own Fixture, so the floor and entities are restored
     * before the boundary cases begin.
     */
    void verify(ServerLevel level) {
        verifyCompleteCombo(level);
        verifyDamageAndLandingBoundaries(level);
    }

    /**
     * Chains five stages on one target: hammer launch, three revolver shots, Ranga backstab, Mook
     * wave, then a charged hammer slam onto the floor. The positions captured between stages feed
     * the closing log line.
     */
    private void verifyCompleteCombo(ServerLevel level) {
        try (Fixture f = new Fixture(level)) {
            f.equip("old_boys_workshop");
            f.press(ATTACK);
            // Release before the second click so it arrives as a new press.
            ActionController.input(f.player, ATTACK_RELEASE, f.now + 0.01);
            // The 0.01 and 0.02 offsets put the release and the second press after the first press
            // while staying inside the same whole tick.
            ActionController.input(f.player, ATTACK, f.now + 0.02);
            f.finish(60);
            // The target starts at 500 health, so 452 or less means the two strikes dealt at least
            // 48 damage; peak is the highest target Y that Fixture.tick recorded.
            report.check(f.target.getHealth() <= 452.0F && !f.target.onGround()
                            && f.peak > f.origin.y + 8.0 && f.target.getY() > f.origin.y + 8.0,
                    "Two real hammer clicks reach the rising strike and launch the moving score target: "
                            + f.diagnostics());

            Vec3 afterLaunch = f.target.position();
            f.switchWeapon("logic_atelier");
            // finish(10) after each shot waits for the revolver action to clear, so the next press
            // starts a fresh action instead of landing mid-shot.
            for (int shot = 1; shot <= 3; shot++) {
                float before = f.target.getHealth();
                f.press(ATTACK);
                report.check(f.target.getHealth() < before && EnemyAirSuspension.active(f.target)
                                && ActionController.snapshot(f.player).action()
                                        .equals(LogicAttackDefinition.REVOLVER.id()),
                        "Every revolver shot deals real damage and renews airborne support, shot=" + shot
                                + ": " + f.diagnostics());
                f.finish(10);
            }
            report.check(f.target.getY() > f.origin.y + 7.0 && !f.target.onGround(),
                    "Three timed shots leave the falling target high enough to pursue: " + f.diagnostics());

            Vec3 afterGuns = f.target.position();
            f.switchWeapon("ranga_workshop");
            float beforeBackstab = f.target.getHealth();
            // This check runs straight after the press, before any tick, so the teleport and
            // player support must already be in place.
            f.press(USE);
            report.check(ActionController.snapshot(f.player) != null
                            && ActionController.snapshot(f.player).action().equals(RangaAttackDefinition.BACKSTAB.id())
                            && !f.player.onGround() && PlayerAirSupport.active(f.player),
                    "Ranga's actual right click teleports to the moving target and supports its delayed stab: "
                            + f.diagnostics());
            f.finish(20);
            // Player and target must end within one block of each other vertically.
            report.check(f.target.getHealth() < beforeBackstab && EnemyAirSuspension.active(f.target)
                            && Math.abs(f.player.getY() - f.target.getY()) < 1.0,
                    "Backstab hits after real travel and retains nearby player/enemy heights: " + f.diagnostics());

            Vec3 afterBackstab = f.target.position();
            f.switchWeapon("mook_workshop");
            double chargeHeight = f.player.getY();
            f.press(USE);
            double mookCharge = MookWaveDefinition.INSTANCE.maximumChargeSeconds();
            // Ticks one short of full charge: a one-second maximum gives round(20.0) - 1 = 19
            // ticks, so the charge is still held while the check below runs.
            f.ticks((int) Math.round(mookCharge * 20.0) - 1);
            report.check(!f.player.onGround() && PlayerAirSupport.active(f.player)
                            && chargeHeight - f.player.getY() < 2.0 && !EnemyAirSuspension.active(f.target),
                    "Mook still supports its airborne caster while the one-second enemy window expires naturally: "
                            + f.diagnostics());
            f.finish(30);
            // waveDamage is summed across ticks in Fixture.tick and must equal the definition's
            // damage for a full charge, within 0.001.
            report.check(Math.abs(f.waveDamage - MookWaveDefinition.INSTANCE.damage(mookCharge)) < 0.001,
                    "The fully charged crescent aimed at the target's current position hits after its short suspension ends: "
                            + f.diagnostics());

            Vec3 afterWave = f.target.position();
            f.switchWeapon("old_boys_workshop");
            double hammerHeight = f.player.getY();
            f.press(USE);
            // Stops one tick short of full hammer charge, so the next single tick is the one that
            // must begin the slam fall.
            f.ticks((int) Math.round(OldBoysSlamDefinition.INSTANCE.maximumChargeSeconds() * 20.0) - 1);
            report.check(!f.player.onGround() && PlayerAirSupport.active(f.player)
                            && !OldBoysSlamFall.active(f.player) && hammerHeight - f.player.getY() < 2.0,
                    "The hammer stays airborne during full preparation before entering its downward slam: "
                            + f.diagnostics());
            f.tick();
            report.check(OldBoysSlamFall.active(f.player) && !PlayerAirSupport.active(f.player),
                    "Maximum hammer charge ends support and starts the actual accelerated descent: "
                            + f.diagnostics());

            // now began 400 ticks behind the real game time and gains one per simulated tick; this
            // check confirms it has not run ahead of the level clock.
            report.check(f.now <= level.getGameTime(),
                    "The synchronous combo must fit before the real collision clock; on a new world, wait twenty seconds before verifying");
            // Gives the descent at most 80 ticks to reach the floor.
            for (int ticks = 0; ticks < 80 && !f.player.onGround(); ticks++) f.tick();
            // landingDamage and targetGroundedAtImpact are set only on the tick where the diving
            // player touched ground during travel.
            report.check(f.player.onGround() && f.targetGroundedAtImpact
                            && ActionController.snapshot(f.player) != null
                            && ActionController.snapshot(f.player).action().equals(OldBoysSlamDefinition.LAND.id())
                            && Math.abs(f.landingDamage
                            - OldBoysSlamDefinition.INSTANCE.damage(
                                    OldBoysSlamDefinition.INSTANCE.maximumChargeSeconds(), true)) < 0.001,
                    "The real collision delivers the final charged impact to the same target: damage="
                            + f.landingDamage + ", targetGrounded=" + f.targetGroundedAtImpact
                            + ", " + f.diagnostics());
            // The == comparison requires the exact offhand ItemStack instance the Fixture
            // equipped, not an equal copy.
            report.check(f.target.isAlive() && !OldBoysSlamFall.active(f.player)
                            && !PlayerAirSupport.active(f.player)
                            && !EnemyAirSuspension.active(f.target)
                            && f.player.getOffhandItem() == f.gloves,
                    "The complete nonlethal combo ends all motion support and preserves the real offhand gloves");
            // origin.add(0, 0, 1) is where the target was spawned.
            LOGGER.info(
                    "Air-combo physical path: origin={}, after launch={}, after guns={}, after backstab={}, after wave={}, landing target={}, landing player={}, landing damage={}",
                    f.origin.add(0.0, 0.0, 1.0), afterLaunch, afterGuns, afterBackstab, afterWave,
                    f.target.position(), f.player.position(), f.landingDamage);
        }
    }

    /**
     * Checks edge cases one at a time: a missed shot, a blocked shot against an expiring window, a
     * near-ground hit followed by floor collision, and an airborne charge followed by the player's
     * landing.
     */
    private void verifyDamageAndLandingBoundaries(ServerLevel level) {
        try (Fixture f = new Fixture(level)) {
            f.equip("logic_atelier");
            f.target.setPos(f.origin.add(0.0, 6.0, 3.0));
            f.target.setOnGround(false);
            f.target.setDeltaMovement(0.0, -0.7, 0.0);
            // The yaw and pitch are set by hand, and the input at 171 bypasses press, so the
            // player does not face the target 3 blocks away on +z and the shot hits nothing.
            f.player.setYRot(180.0F);
            f.player.setXRot(0.0F);
            ActionController.input(f.player, ATTACK, f.now);
            report.check(f.target.getHealth() == 500.0F && !EnemyAirSuspension.active(f.target),
                    "An empty shot cannot suspend an unrelated falling target");
            f.finish(10);

            // Opens a suspension window of 2; after the blocked shot and two ticks it must have
            // run out rather than been renewed.
            EnemyAirSuspension.apply(f.target, 2);
            f.target.setInvulnerable(true);
            f.press(ATTACK);
            f.ticks(2);
            report.check(f.target.getHealth() == 500.0F && !EnemyAirSuspension.active(f.target),
                    "Rejected gun damage cannot refresh an already expiring suspension window");
            f.target.setInvulnerable(false);
            f.finish(10);

            // 0.02 above the floor and falling at 0.5 per tick, the target is hit while airborne
            // and collides on the very next tick.
            f.target.setPos(f.origin.add(0.0, 0.02, 3.0));
            f.target.setOnGround(false);
            f.target.setDeltaMovement(0.0, -0.5, 0.0);
            f.press(ATTACK);
            report.check(f.target.getHealth() < 500.0F && EnemyAirSuspension.active(f.target),
                    "A successful near-ground airborne shot starts suspension before collision");
            f.tick();
            report.check(f.target.onGround() && !EnemyAirSuspension.active(f.target),
                    "Actual floor collision clears enemy support without leaving a grounded timer");

            f.equip("mook_workshop");
            // The same near-floor setup for the player, so the charge starts airborne and the next
            // tick lands it.
            f.player.setPos(f.origin.add(0.0, 0.02, 0.0));
            f.player.setOnGround(false);
            f.player.setDeltaMovement(0.0, -0.5, 0.0);
            f.press(USE);
            report.check(PlayerAirSupport.active(f.player), "An airborne charge starts player support");
            f.tick();
            report.check(f.player.onGround() && !PlayerAirSupport.active(f.player),
                    "Actual player landing clears charge support without granting later floating movement");
            // Releases the USE press that began the charge above.
            f.press(USE_RELEASE);
        }
    }

    /**
     * Yaw is atan2(-dx, dz) in degrees, so a target straight along +z gives 0; pitch is the
     * negated elevation angle, so a target raised by its horizontal distance gives -45 and the
     * player looks up.
     */
    private static void aim(ComboPlayer player, Zombie target) {
        Vec3 direction = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        player.setXRot((float) -Math.toDegrees(
                Math.atan2(direction.y, direction.horizontalDistance())));
    }

    /**
     * Fake player set up to take damage like a survival player: 100 health, attack speed 4, and an
     * attack-strength ticker starting at 1000 so the first swing counts as fully charged.
     * tickAttackCharge is called by Fixture.tick to advance that cooldown once per simulated tick.
     */
    private static final class ComboPlayer extends FakePlayer {
        ComboPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-AirCombo]"));
            // Installs a listener that drops outgoing packets and marks the client loaded before
            // any combat input arrives.
            this.connection = new ComboConnection(level, this);
            this.connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            getAbilities().invulnerable = false;
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
            setHealth(100.0F);
            getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0D);
            this.attackStrengthTicker = 1_000;
        }

        void tickAttackCharge() {
            this.attackStrengthTicker++;
        }
    }

    /**
     * Server-side game listener built over a serverbound Connection; both send overloads below
     * have empty bodies, so packets meant for the fake player are dropped.
     */
    private static final class ComboConnection extends ServerGamePacketListenerImpl {
        ComboConnection(ServerLevel level, ComboPlayer player) {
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
     * Owns one scenario's world changes and simulated clock. peak, landingDamage, waveDamage and
     * targetGroundedAtImpact are written only by tick and read by the scenario checks.
     */
    private final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final ComboPlayer player;
        Zombie target;
        final Vec3 origin;
        /**
         * Insertion order is kept, so close restores blocks in the same order they were replaced.
         */
        final LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        final ItemStack gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
        double now;
        double peak;
        float landingDamage;
        float waveDamage;
        boolean targetGroundedAtImpact;

        Fixture(ServerLevel level) {
            this.level = level;
            // Starts 400 ticks behind the game time, clamped at 0: a game time of 1000 gives 600.
            // On a world younger than 400 ticks it starts at 0, which is why the clock message
            // asks for twenty seconds, since 400 ticks at 20 per second is 20 seconds.
            this.now = Math.max(0L, level.getGameTime() - 400L);
            // x 40.5 and z 4.5 are block centers; the height sits 32 below the level's maximum Y.
            this.origin = new Vec3(40.5D, level.getMaxY() - 32, 4.5D);
            this.player = new ComboPlayer(level);
            try {
                player.setPos(origin);
                player.setOnGround(true);
                player.setItemInHand(InteractionHand.OFF_HAND, gloves);
                // Replaces a 25 by 53 area one block under origin (x -12..12, z -12..40) with
                // obsidian. Each previous state is recorded first, and block entities are refused
                // because close restores only block states.
                for (int x = -12; x <= 12; x++) for (int z = -12; z <= 40; z++) {
                    BlockPos pos = BlockPos.containing(origin).offset(x, -1, z);
                    level.getChunkAt(pos);
                    BlockState previous = level.getBlockState(pos);
                    if (previous.hasBlockEntity()) {
                        throw new IllegalStateException("Air-combo verification intersects a block entity at " + pos);
                    }
                    saved.putIfAbsent(pos, previous);
                    level.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
                }
                // Score target with no AI, persistence, 500 max health and no armor; a head item
                // keeps a zombie from burning in daylight.
                target = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
                target.setPos(origin.add(0.0D, 0.0D, 1.0D));
                target.setOnGround(true);
                target.setNoAi(true);
                target.addTag("carmen:combo_test_target");
                target.setPersistenceRequired();
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0D);
                target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
                target.setHealth(500.0F);
                target.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
                level.getChunkAt(target.blockPosition());
                // The entity query confirms the spawned target can actually be found near its own
                // bounding box.
                report.check(level.addFreshEntity(target) && level
                                .getEntitiesOfClass(Zombie.class, target.getBoundingBox().inflate(1.0D))
                                .contains(target),
                        "Air-combo score target enters the real loaded entity query");
                peak = target.getY();
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * Advances the controller at the current time without moving the clock, so the new weapon
         * is seen before any input.
         */
        void equip(String weapon) {
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.ROLAND_WEAPONS.get(weapon).get()));
            ActionController.advance(player, now);
        }

        /**
         * Adds four ticks after the swap, so the next press falls on a later tick.
         */
        void switchWeapon(String weapon) {
            equip(weapon);
            ticks(4);
        }

        /**
         * Re-aims at the target's current bounding-box center before every input, so hits depend
         * on real geometry.
         */
        void press(ActionInput input) {
            RuntimeAirComboVerification.aim(player, target);
            ActionController.input(player, input, now);
        }

        void ticks(int count) {
            for (int i = 0; i < count; i++) tick();
        }

        /**
         * Ticks until the controller reports no action or the limit is reached, then records a
         * failure if an action is still running.
         */
        void finish(int maximumTicks) {
            for (int i = 0; i < maximumTicks && ActionController.snapshot(player) != null; i++) {
                tick();
            }
            report.check(ActionController.snapshot(player) == null,
                    "Air-combo action finishes within its authored duration: " + diagnostics());
        }

        void tick() {
            now += 1.0D;
            player.tickAttackCharge();
            RuntimeAirComboVerification.aim(player, target);
            ActionController.advance(player, now);
            target.tick();
            ComboTestTarget.afterTick(new EntityTickEvent.Post(target));
            EnemyAirSuspension.tick(target);
            peak = Math.max(peak, target.getY());
            // Captured before travel because travel is where the landing happens; the health
            // difference across travel is taken as the slam's landing damage.
            boolean diving = OldBoysSlam.airborne(player);
            float beforeTravel = target.getHealth();
            player.travel(Vec3.ZERO);
            if (diving && player.onGround()) {
                landingDamage = beforeTravel - target.getHealth();
                targetGroundedAtImpact = target.onGround();
            }
            PlayerAirSupport.elapse(player);
            // Wave damage is summed across ticks, since the crescent may hit on any tick after it
            // is released.
            float beforeWave = target.getHealth();
            MookWave.advance(player, now);
            waveDamage += beforeWave - target.getHealth();
        }

        /**
         * One-line state dump appended to check messages; "idle" means the controller has no
         * snapshot.
         */
        String diagnostics() {
            ActionNetwork.State state = ActionController.snapshot(player);
            return "tick=" + now + ", action=" + (state == null ? "idle" : state.action())
                    + ", player=" + player.position() + ", target=" + target.position()
                    + ", targetHealth=" + target.getHealth()
                    + ", targetVelocity=" + target.getDeltaMovement();
        }

        /**
         * Stops controller, support and wave state before discarding the entities, runs one more
         * suspension tick on the discarded target, and restores the saved blocks last.
         */
        @Override
        public void close() {
            ActionController.cancel(player);
            PlayerAirSupport.stop(player);
            MookWave.clear(player);
            if (target != null) {
                target.discard();
                EnemyAirSuspension.tick(target);
            }
            player.discard();
            saved.forEach(level::setBlockAndUpdate);
        }
    }
}
