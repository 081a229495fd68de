/*
 * Runs an in-world check of Furioso special chains by driving a server-side player and a
 * stationary high-health cow through real action-controller calls, recording each outcome on the
 * shared report. verify loads the test chunks and verifyLoaded builds the fixture, then runs the
 * Crystal, airborne Mook, hammer, parry and Allas scenarios in that order. Each scenario resets
 * positions and health, starts a source strike, queues a special weapon inside the Furioso window
 * and advances the controller to the handoff tick. The instance field now is the shared clock:
 * every start pushes it forward so strikes never overlap earlier ones.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.DurandalWeaponActions;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.OldBoysSlam;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.AllasChargeDefinition;
import dev.carmen.core.combat.CrystalDashDefinition;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.FuriosoRules;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeFuriosoSpecialVerification {
    /**
     * One attack-button input reused for every source strike opened by start.
     */
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    private final FrameworkRuntimeVerification report;
    /**
     * Tick clock seeded from the level's game time in verifyLoaded and raised by 1000 per start,
     * so each new strike begins far past any earlier action's timeline.
     */
    private double now;

    RuntimeFuriosoSpecialVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Server-side player fixture in adventure mode with no gravity, full attack strength and
     * player data that includes the Furioso entry, so Furioso inputs are accepted; verifyAllas
     * swaps this data out and restores it.
     */
    private static final class SpecialPlayer extends FakePlayer {
        SpecialPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Furioso-R]"));
            // The listener is assigned before any other setup so later code that reaches the
            // player's connection finds one whose send calls drop packets.
            this.connection = new SpecialConnection(level, this);
            this.connection.markClientLoaded();
            this.setGameMode(GameType.ADVENTURE);
            this.setOnGround(true);
            this.setNoGravity(true);
            // Base attack speed of 4.0 raises vanilla attack speed for this player;
            // getAttackStrengthScale also pins strength at full.
            this.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
            this.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            // Only the third map differs between this data and the unlearned copy in verifyAllas,
            // which drops the Furioso key to show ordinary behaviour without it.
            PlayerDataManager.set(this, new CallOfCarmenPlayerData(
                    1,
                    Map.of(),
                    "carmen:fixer",
                    Map.of(),
                    Map.of(
                            "carmen:weapon_master", Map.of(),
                            "carmen:fire_suppression", Map.of(),
                            "carmen:furioso", Map.of()
                    ),
                    true,
                    true
            ));
        }

        /**
         * Fixed at full strength so simulated inputs, which arrive without real cooldown ticks,
         * always count as fully charged attacks.
         */
        @Override
        public float getAttackStrengthScale(float adjustTicks) {
            return 1.0F;
        }
    }

    /**
     * Packet listener with no live network channel: the Connection is created directly and both
     * send overloads discard everything, letting server code send to this player without failing.
     */
    private static final class SpecialConnection extends ServerGamePacketListenerImpl {
        SpecialConnection(ServerLevel level, SpecialPlayer player) {
            super(
                    level.getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)
            );
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, ChannelFutureListener listener) {
        }
    }

    /**
     * The ticket keeps chunks within radius 2 of the test chunk loaded for the whole run; the
     * finally block removes it even when a check throws.
     */
    void verify(ServerLevel level) {
        ChunkPos chunk = ChunkPos.containing(new BlockPos(208, 0, 100));
        TicketType ticket = TicketType.PLAYER_LOADING;
        try {
            CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 2);
            // managedBlock keeps the server running queued tasks while waiting, so the chunk load
            // can finish on this same thread; join then rethrows any load failure.
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            // Entity sections must also be ready, or the cow added later may not appear in entity
            // queries.
            level.waitForEntities(chunk, 2);
            verifyLoaded(level);
        } finally {
            level.getChunkSource().removeTicketWithRadius(ticket, chunk, 2);
        }
    }

    /**
     * Builds the player and cow once, runs all scenarios against them, and in finally cancels the
     * action, drops stored player data and discards both entities even if a scenario throws.
     */
    private void verifyLoaded(ServerLevel level) {
        SpecialPlayer player = new SpecialPlayer(level);
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        // Origin sits 20 blocks under the build limit, at a block centre, so scenarios run in open
        // air above the terrain.
        Vec3 origin = new Vec3(208.5, level.getMaxY() - 20, 100.5);
        // Seeds the shared clock at the current game time so tick arguments line up with the
        // level's time, which verifyAllas reads directly.
        now = level.getGameTime();
        try {
            // No AI, no gravity and 1000 health keep the cow still and alive, so every health drop
            // can be traced to one scenario's damage.
            target.setNoAi(true);
            target.setNoGravity(true);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            target.setHealth(1000.0F);
            target.setPos(origin.add(0.0, 0.0, 16.0));
            // Loads the cow's chunk, the origin chunk and the chunk 21 blocks ahead, which covers
            // the 20-block Crystal teleport.
            level.getChunkAt(target.blockPosition());
            level.getChunkAt(BlockPos.containing(origin));
            level.getChunkAt(BlockPos.containing(origin.add(0.0, 0.0, 21.0)));
            report.check(level.addFreshEntity(target), "Furioso special target enters the server level");
            // Actions must not start until the cow can be found, or damage checks would fail for
            // reasons unrelated to the actions.
            requireQueryable(level, target);
            verifyCrystal(player, target, origin);
            verifyAirborneMook(player, target, origin);
            verifyHammer(player, target, origin);
            verifyParry(player, origin);
            verifyAllas(player, target, origin);
        } finally {
            ActionController.cancel(player);
            PlayerDataManager.forget(player);
            target.discard();
            player.discard();
        }
    }

//    Allas验证
    private void verifyAllas(SpecialPlayer player, Cow target, Vec3 origin) {
        // Runs the Allas handoff from a Durandal strike, then ordinary right-click charges, queued
        // weapon replacement, timing limits, the brake phase, cancellation and the unlearned case.
        reset(player, target, origin, 16.0);
        start(player, "durandal");
        double release = queueSpecial(player, "allas_workshop");
        // One thousandth of a tick before the handoff, the charge must not have begun yet.
        ActionController.advance(player, release - 1.0 / 1_000.0);
        report.check(
                !AllasCharge.isCharging(player),
                "Allas maximum charge waits for the outgoing attack handoff"
        );
        ActionController.advance(player, release);
        double tick = player.level().getGameTime();
        // Expected speed ratio of a Furioso charge; both the ratio and the first movement are
        // compared against it with a 1e-6 tolerance.
        double maximum = 3.9;
        report.check(
                state(player).action().equals(AllasChargeDefinition.ACTION.id()) && AllasCharge.isCharging(player)
                        && Math.abs(AllasCharge.speedRatio(player, tick) - maximum) < 1.0e-6,
                "R plus use enters maximum-speed held charge with an authoritative reservation clock"
        );
        // Movement from rest must jump straight to walk speed times 3.9 instead of ramping up.
        AllasCharge.prepareMovement(player, tick);
        report.check(
                Math.abs(player.getDeltaMovement().horizontalDistance() - AllasCharge.walkSpeed(player) * maximum) < 1.0e-6,
                "The first Allas movement starts at maximum speed from rest"
        );
        // At 140 ticks after the handoff the ratio must still be the maximum, showing a held
        // Furioso charge does not time out.
        AllasCharge.prepareMovement(player, tick + 140.0);
        report.check(
                AllasCharge.isCharging(player)
                        && Math.abs(AllasCharge.speedRatio(player, tick + 140.0) - maximum) < 1.0e-6,
                "Holding use keeps the Furioso lance at maximum beyond its normal acceleration duration"
        );
        player.releaseUsingItem();
        report.check(
                !AllasCharge.isCharging(player),
                "Vanilla physical use release ends the Furioso charge"
        );
        // Cancelling and zeroing velocity and sprint makes the next right-click start as an
        // ordinary charge from rest, so its ratio at the same tick is 0.
        ActionController.cancel(player);
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        report.check(
                AllasCharge.isCharging(player) && AllasCharge.speedRatio(player, tick) == 0.0,
                "A later ordinary Allas right click still accelerates from rest"
        );
        double started = timeline(player).firstTick();
        ActionNetwork.State source = state(player);
        // The second queue call must also succeed, replacing the single reserved weapon: Durandal
        // is swapped for Wheels Industry.
        report.check(
                queue(player, "durandal", started + 1.0) && queue(player, "wheels_industry", started + 2.0),
                "Ordinary charge after learning Furioso accepts and replaces its one queued weapon"
        );
        // At 9.999 ticks after the charge starts the instance must be unchanged; at 10.0 the
        // handoff fires, matching a half-second minimum at 20 ticks per second.
        ActionController.advance(player, started + 9.999);
        report.check(
                state(player).instance() == source.instance() && AllasCharge.isCharging(player),
                "Queued lance handoff cannot execute before the half-second minimum"
        );
        // A mixed velocity shows the switch clears only horizontal motion: x and z become 0 while
        // y stays -0.1.
        player.setDeltaMovement(0.6, -0.1, 0.7);
        ActionController.advance(player, started + 10.0);
        report.check(
                state(player).weapon().equals("wheels_industry")
                        && state(player).entryStage() == 0
                        && !AllasCharge.isMoving(player)
                        && !player.isUsingItem()
                        && player.getDeltaMovement().horizontalDistanceSqr() == 0.0
                        && player.getDeltaMovement().y == -0.1,
                "The queued front sweep starts at the boundary and instantly clears lance horizontal momentum, retaining gravity"
        );
        // Reusing the old Allas instance number must be refused once the new weapon's action is
        // active.
        report.check(
                !ActionController.furioso(player, "durandal", source.instance(), 0, true, started + 11.0),
                "An old lance reservation packet cannot replace the new weapon's action"
        );
        ActionController.cancel(player);
        // Each sub-case reselects the lance and right-clicks it again to start a fresh ordinary
        // charge, reading its first tick anew.
        RolandWeaponManager.select(player, "allas_workshop");
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        started = timeline(player).firstTick();
        report.check(
                queue(player, "durandal", started + 80.0),
                "A long-running charge still accepts a fresh weapon"
        );
        ActionController.advance(player, started + 80.0);
        report.check(
                state(player).weapon().equals("durandal") && !AllasCharge.isMoving(player),
                "A late reservation switches immediately without waiting for physical release or braking"
        );
        ActionController.cancel(player);
        RolandWeaponManager.select(player, "allas_workshop");
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        started = timeline(player).firstTick();
        // One simulated movement step: prepare velocity, travel with no input, record the actual
        // displacement, then tick and release, so the release finds the lance moving and enters
        // its brake phase.
        Vec3 before = player.position();
        AllasCharge.prepareMovement(player, started + 100.0);
        player.travel(Vec3.ZERO);
        player.setKnownMovement(player.position().subtract(before));
        AllasCharge.tick(player, started + 100.0);
        AllasCharge.release(player, started + 100.0);
        report.check(
                AllasCharge.isMoving(player) && !player.isUsingItem()
                        && queue(player, "wheels_industry", started + 101.0),
                "Physical release preserves a moving brake phase that can still accept a weapon reservation"
        );
        ActionController.advance(player, started + 101.0);
        report.check(
                state(player).weapon().equals("wheels_industry")
                        && !AllasCharge.isMoving(player)
                        && player.getDeltaMovement().horizontalDistanceSqr() == 0.0,
                "Switching from the brake phase also stops immediately rather than completing its remaining second"
        );
        ActionController.cancel(player);
        RolandWeaponManager.select(player, "allas_workshop");
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        started = timeline(player).firstTick();
        report.check(
                queue(player, "durandal", started + 1.0),
                "Charge accepts a pending reservation before cancellation"
        );
        // The reservation made at +1 tick must vanish with the cancel: at +20 there is no action
        // and the lance is still in hand.
        ActionController.cancel(player);
        ActionController.advance(player, started + 20.0);
        report.check(
                ActionController.snapshot(player) == null && player.getMainHandItem().is(ModItems.ALLAS_WORKSHOP.get()),
                "Canceling charge discards its pending weapon and cannot execute it later"
        );
        // Saves the learned data so it can be restored at the end; the replacement lacks the
        // Furioso entry.
        CallOfCarmenPlayerData learned = PlayerDataManager.get(player);
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                1,
                Map.of(),
                "carmen:fixer",
                Map.of(),
                Map.of(
                        "carmen:weapon_master", Map.of(),
                        "carmen:fire_suppression", Map.of()
                ),
                true,
                true
        ));
        // Without Furioso the right-click still charges but creates no controller action, so
        // snapshot returns null.
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        report.check(
                AllasCharge.isCharging(player) && ActionController.snapshot(player) == null,
                "Unlearned Furioso retains ordinary charge without a reservation source"
        );
        ActionController.cancel(player);
        PlayerDataManager.set(player, learned);
    }

//    Mook验证
    private void verifyAirborneMook(SpecialPlayer player, Cow target, Vec3 origin) {
        // Enables gravity and clears ground contact so the Ranga strike and Mook release run
        // airborne; finally restores no-gravity because later scenarios rely on it.
        reset(player, target, origin, 16.0);
        player.setNoGravity(false);
        player.setOnGround(false);
        try {
            start(player, "ranga_workshop");
            double release = queueSpecial(player, "mook_workshop");
            ActionController.advance(player, release);
            report.check(
                    state(player).action().equals(MookWaveDefinition.ACTION.id())
                            && PlayerAirSupport.active(player) && !player.onGround(),
                    "Airborne Ranga left-click can explicitly chain directly into Mook maximum-charge release"
            );
        } finally {
            ActionController.cancel(player);
            player.setNoGravity(true);
        }
    }

//    Crystal验证
    private void verifyCrystal(SpecialPlayer player, Cow target, Vec3 origin) {
        // The cow stands 16 blocks ahead, inside the 20-block Crystal teleport, so the dash passes
        // it and must capture it as a delayed contact.
        reset(player, target, origin, 16.0);
        start(player, "durandal");
        double release = queueSpecial(player, "crystal_atelier");
        ActionController.advance(player, release);
        ActionNetwork.State dash = state(player);
        report.check(
                dash.action().equals(CrystalDashDefinition.ACTION.id())
                        && dash.speed() == 1.0
                        && player.position().distanceTo(origin.add(0.0, 0.0, 20.0)) < 1.0e-5
                        && target.getHealth() == 1000.0F,
                "Furioso Crystal skips charge, teleports the real maximum twenty blocks, and leaves contact pending"
        );
        // Converts the dash's contact delay from seconds to ticks at 20 per second; for example a
        // 0.25 second delay puts the impact 5 ticks after the handoff.
        double impact = release + CrystalDashDefinition.INSTANCE.impactDelaySeconds() * 20.0;
        ActionController.advance(player, impact - 1.0 / 1_000.0);
        report.check(
                target.getHealth() == 1000.0F,
                "The maximum dash still cannot deal its delayed contact early"
        );
        ActionController.advance(player, impact);
        // Exactly 20 damage, from 1000 to 980, shows one hit at the contact marker.
        report.check(
                target.getHealth() == 980.0F,
                "The maximum dash captures the far corridor target and deals twenty once at its original contact marker "
                        + "(health=" + target.getHealth() + ")"
        );
        // Clearing vanilla hurt immunity means a replayed contact would land, so unchanged health
        // proves the dash does not repeat it.
        target.invulnerableTime = 0;
        ActionController.advance(player, impact + 1.0);
        report.check(
                target.getHealth() == 980.0F,
                "Finishing a Furioso dash cannot replay its captured contact"
        );
    }

//    Hammer验证
    private void verifyHammer(SpecialPlayer player, Cow target, Vec3 origin) {
        // Covers the grounded hammer with the cow at 12 blocks, then the airborne hammer at 16
        // blocks, whose damage waits for the landing.
        OldBoysSlamDefinition definition = OldBoysSlamDefinition.INSTANCE;
        reset(player, target, origin, 12.0);
        start(player, "durandal");
        double release = queueSpecial(player, "old_boys_workshop");
        ActionController.advance(player, release);
        report.check(
                state(player).action().equals(OldBoysSlamDefinition.RELEASE.id())
                        && target.getHealth() == 1000.0F,
                "Ground Furioso hammer skips charge but begins the existing downward release without early impact"
        );
        verifyHammerTarget(player, target, false);
        // The impact time is mapped through the release stage's time map, since its stage may run
        // faster than real time, then converted from seconds to ticks; damage is checked 0.001
        // ticks either side.
        double impact = release + OldBoysSlamDefinition.RELEASE.stages().getFirst().timeMap()
                .elapsedSeconds(definition.impactSeconds()) * 20.0;
        ActionController.advance(player, impact - 1.0 / 1_000.0);
        report.check(
                target.getHealth() == 1000.0F,
                "Full-power grounded hammer keeps its delayed impact"
        );
        ActionController.advance(player, impact + 1.0 / 1_000.0);
        // Expected health is 1000 minus the grounded damage at maximum charge, within 1e-3.
        report.check(
                Math.abs(target.getHealth() - (1000.0F - definition.damage(definition.maximumChargeSeconds(), false))) < 1.0e-3,
                "Ground Furioso hammer uses maximum range and forty-eight base damage beyond minimum reach; "
                        + "health=" + target.getHealth() + ", action=" + state(player).action()
                        + ", player=" + player.position() + ", target=" + target.position()
        );

        reset(player, target, origin, 16.0);
        start(player, "durandal");
        release = queueSpecial(player, "old_boys_workshop");
        // Leaving the ground with upward velocity after the special is queued makes the handoff
        // resolve the aerial variant instead of the ground release.
        player.setOnGround(false);
        player.setDeltaMovement(0.0, 0.42, 0.0);
        ActionController.advance(player, release);
        report.check(
                state(player).action().equals(OldBoysSlamDefinition.AIR_HOLD.id())
                        && OldBoysSlam.airborne(player)
                        && OldBoysSlamFall.active(player)
                        && player.getDeltaMovement().y < 0.0
                        && target.getHealth() == 1000.0F,
                "Airborne Furioso hammer enters maximum locked hold and the actual downward fall lifecycle without impact"
        );
        ActionNetwork.State held = state(player);
        // A Durandal reservation against the held instance must succeed; it is later carried out
        // after the landing recovery.
        report.check(
                ActionController.furioso(
                        player, "durandal", held.instance(),
                        0, true, release + 1.0
                ),
                "The airborne special accepts an R reservation while preserving its required landing attack"
        );
        // A hundred ticks of waiting in the air must change neither the action nor the cow's
        // health.
        ActionController.advance(player, release + 100.0);
        report.check(
                state(player).action().equals(OldBoysSlamDefinition.AIR_HOLD.id())
                        && target.getHealth() == 1000.0F,
                "Waiting in the air neither emits damage nor expires the locked maximum charge"
        );
        player.setOnGround(true);
        double land = release + 100.0;
        // Range is checked with aerial radii before landing, so a missed hit cannot be blamed on
        // positioning.
        verifyHammerTarget(player, target, true);
        // land returns false here because the cow survives, and the same call performs the slam
        // that the next check inspects.
        report.check(
                !OldBoysSlam.land(player, land),
                "A surviving hammer target grants no fall-immunity success"
        );
        report.check(
                state(player).action().equals(OldBoysSlamDefinition.LAND.id())
                        && !OldBoysSlam.airborne(player) && !OldBoysSlamFall.active(player)
                        && Math.abs(target.getHealth() -
                        (1000.0F - definition.damage(definition.maximumChargeSeconds(), true))) < 1.0e-3,
                "Actual landing resolves the locked maximum aerial range and seventy-two damage once, then ends doubled falling; "
                        + "health=" + target.getHealth() + ", action=" + state(player).action()
        );
        float health = target.getHealth();
        report.check(
                !OldBoysSlam.land(player, land + 1.0 / 1_000.0) && target.getHealth() == health,
                "Repeated landing reports cannot duplicate the Furioso slam"
        );
        // Recovery ends at the window's execute tick, expected to be exactly 10 ticks after
        // landing.
        double end = window(player).execute();
        report.check(end - land == 10.0,
                "Every aerial hammer landing has exactly half a second of recovery");
        ActionController.advance(player, end - 1.0 / 1_000.0);
        report.check(state(player).action().equals(OldBoysSlamDefinition.LAND.id()),
                "The hammer's inherited reservation preserves its full accelerated landing recovery");
        ActionController.advance(player, end);
        report.check(state(player).weapon().equals("durandal")
                && state(player).entryStage() == 0, "The aerial landing retains its airborne R reservation and "
                + "special back-half tag, then enters Durandal's front attack");
    }

//    hammer攻击目标验证
    private void verifyHammerTarget(SpecialPlayer player, Cow target, boolean aerial) {
        // Builds two ranges from the special's radius at maximum and minimum charge, with the
        // normal attack's heights and the special's forward offset, and requires the cow inside
        // the larger but outside the smaller, so the result depends on maximum range.
        OldBoysSlamDefinition special = OldBoysSlamDefinition.INSTANCE;
        OldBoysAttackDefinition normal = OldBoysAttackDefinition.INSTANCE;
        MeleeRange maximum = new MeleeRange(
                special.radius(special.maximumChargeSeconds(), aerial), normal.heightBelow(), normal.heightAbove(),
                special.forwardOffset(), true
        );
        MeleeRange minimum = new MeleeRange(
                special.radius(special.minimumChargeSeconds(), aerial), normal.heightBelow(), normal.heightAbove(),
                special.forwardOffset(), true
        );
        Vec3 forward = MeleeRange.forward(player.getYRot());
        // Both ranges use the centre of the maximum range along the player's yaw, so they are
        // compared about the same point.
        Vec3 center = maximum.center(player.position(), forward);
        boolean queried = player.level().getEntitiesOfClass(LivingEntity.class, maximum.bounds(center)).contains(target);
        boolean visible = player.hasLineOfSight(target);
        report.check(
                queried && visible && maximum.contains(target.getBoundingBox(), center, forward)
                        && !minimum.contains(target.getBoundingBox(), center, forward)
                        && target.isAlive() && target.isAttackable() && !target.isSpectator(),
                "Furioso hammer target is queryable and visible inside maximum but outside minimum range; "
                        + "aerial=" + aerial + ", queried=" + queried + ", visible=" + visible
                        + ", center=" + center + ", target=" + target.position() + ", health=" + target.getHealth()
        );
    }

//    parry验证
    private void verifyParry(SpecialPlayer player, Vec3 origin) {
        // Parry needs no cow: the player is reset alone and a Crystal strike is the source for the
        // Durandal special.
        ActionController.cancel(player);
        player.setPos(origin);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.setOnGround(true);
        start(player, "crystal_atelier");
        double parry = queueSpecial(player, "durandal");
        ActionController.advance(player, parry);
        report.check(
                state(player).action().equals(DurandalParryDefinition.PARRY.id()),
                "Furioso Durandal starts its actual parry and cannot invent a successful counter"
        );
        // The old parry end is recorded before the transition so the counter can be shown to
        // extend it.
        double oldEnd = window(player).execute();
        report.check(
                queue(player, "wheels_industry", parry + 0.25),
                "A Furioso parry can hold an R follow-up before its response"
        );
        // The counter is forced one tick after the parry starts through the controller's
        // transition; the queued Wheels Industry reservation made at +0.25 must survive it.
        double success = parry + 1.0;
        report.check(
                ActionController.transition(player, DurandalParryDefinition.PARRY.id(), DurandalWeaponActions.COUNTER, success),
                "The existing successful-parry response replaces a Furioso parry through the authoritative transition"
        );
        double newEnd = window(player).execute();
        // At the old parry deadline the counter must still be running, and only at the counter's
        // own end does the queued weapon start at stage 0.
        ActionController.advance(player, oldEnd);
        report.check(
                state(player).action().equals(DurandalParryDefinition.COUNTER.id()) && newEnd > oldEnd,
                "A queued R follows the full successful counter, rather than switching at the obsolete parry deadline"
        );
        ActionController.advance(player, newEnd);
        report.check(
                state(player).weapon().equals("wheels_industry")
                        && state(player).entryStage() == 0,
                "The preserved parry response queue enters the selected weapon's front half only after the counter ends"
        );
    }

//    要求目标可以被模拟击中
    private void requireQueryable(ServerLevel level, Cow target) {
        // Ready only when the UUID lookup returns this exact cow and a bounding-box query contains
        // it.
        BooleanSupplier ready = () -> level.getEntity(target.getUUID()) == target
                && level.getEntitiesOfClass(Cow.class, target.getBoundingBox()).contains(target);
        // Waits up to ten wall-clock seconds while the server keeps running tasks; on timeout the
        // final check records a failure instead of throwing.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        level.getServer().managedBlock(() -> ready.getAsBoolean() || System.nanoTime() >= deadline);
        report.check(ready.getAsBoolean(),
                "Furioso special target is addressable and visible in actual entity queries before any action");
    }

    private void reset(SpecialPlayer player, Cow target, Vec3 origin, double distance) {
        // Cancelling first stops any previous action from acting on the player after its position
        // and velocity are reset.
        ActionController.cancel(player);
        player.setPos(origin);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.setOnGround(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        // The cow is placed straight ahead along +z, where yaw 0 faces, at the requested distance,
        // with full health and hurt immunity cleared.
        target.setPos(origin.add(0.0, 0.0, distance));
        target.setHealth(1000.0F);
        target.invulnerableTime = 0;
        target.setDeltaMovement(Vec3.ZERO);
        // Ensures the chunk at the cow's new position is loaded before any query.
        player.level().getChunkAt(target.blockPosition());
    }

    private void start(SpecialPlayer player, String weapon) {
        ActionController.cancel(player);
        // Advancing the clock 1000 ticks before each strike keeps the new timeline clear of
        // earlier ones.
        now += 1_000.0;
        // The weapon id must exist in the registered Roland weapons, or the lookup fails before
        // any input is sent.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ROLAND_WEAPONS.get(weapon).get()));
        ActionController.input(player, ATTACK, now);
        report.check(state(player).weapon().equals(weapon), "Special fixture starts a registered source strike: " + weapon);
    }

    /**
     * Reserves the weapon a quarter of the way into the Furioso window, then upgrades the
     * reservation one thousandth of a tick later; with a window from 10 to 18 the input lands at
     * 12 and the upgrade at 12.001. Returns the window's execute tick, when the handoff happens.
     */
    private double queueSpecial(SpecialPlayer player, String weapon) {
        FuriosoRules.Window window = window(player);
        double input = window.open() + (window.close() - window.open()) / 4.0;
        report.check(
                queue(player, weapon, input) && ActionController.furiosoSpecial(player, state(player).instance(), input + 1.0 / 1_000.0),
                "An explicit wheel selection accepts the special upgrade before its handoff: " + weapon
        );
        return window.execute();
    }

    /**
     * Reserves a weapon for the current action instance, sending the stage index the rebuilt
     * timeline gives for that tick.
     */
    private static boolean queue(SpecialPlayer player, String weapon, double tick) {
        ActionNetwork.State state = state(player);
        return ActionController.furioso(player, weapon, state.instance(), timeline(player).stageIndex(tick), true, tick);
    }

    /**
     * Throws instead of returning null, so a scenario that loses its action fails at once rather
     * than with a null dereference.
     */
    private static ActionNetwork.State state(SpecialPlayer player) {
        ActionNetwork.State state = ActionController.snapshot(player);
        if (state == null) {
            throw new IllegalStateException("Furioso special fixture unexpectedly has no active action");
        }
        return state;
    }

    /**
     * Rebuilds the timeline from the latest snapshot on every call, so it reflects any transition
     * or handoff since the last call.
     */
    private static ActionTimeline timeline(SpecialPlayer player) {
        ActionNetwork.State state = state(player);
        return ActionTimeline.restore(
                WeaponActionRegistry.action(state.action()).definition(),
                state.starts(),
                state.speed(),
                state.entryStage()
        );
    }

    /**
     * The window is computed from the last recorded start, which after a transition such as the
     * parry counter gives the later end.
     */
    private static FuriosoRules.Window window(SpecialPlayer player) {
        ActionTimeline timeline = timeline(player);
        return FuriosoRules.window(timeline, timeline.starts().getLast());
    }
}
