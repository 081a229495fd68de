/*
 * Drives the Mimicry weapon through its action, Red Mist gauge and transformation controllers on a
 * real server level, and records each expectation through the shared report. The verify entry
 * point first checks range geometry and network codec round trips. It then spawns a capturing fake
 * player and a cow target and walks every light/held combination of the three-stage combo. Charge
 * range, eligibility and release, interruption and final payment, and life costs follow in that
 * order. Each scenario calls prepare first so controller, gauge and form state from earlier
 * scenarios never carry over, and the finally block tears everything down.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MimicryWeaponActions;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.ThrustRange;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.MimicryDefenseDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Executes the full timing, targeting, interruption and cost contract at server-entity level. */
final class RuntimeMimicryTransformVerification {
    /**
     * Attack button press and release inputs shared by every scenario; a hold is the span between
     * feeding PRESS and RELEASE to the controller at chosen ticks.
     */
    private static final ActionInput PRESS = new ActionInput(ActionInput.Button.ATTACK, true);
    private static final ActionInput RELEASE = new ActionInput(ActionInput.Button.ATTACK, false);
    /**
     * Tick offset used to probe just before and just after a threshold, for example due versus due
     * + EPSILON, without crossing into the next one.
     */
    private static final double EPSILON = 1e-4D;

    /**
     * Receives every pass/fail check; this class only produces checks and never decides the
     * outcome itself.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeMimicryTransformVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Fake player whose connection records Mimicry decision and strike payloads in order, so tests
     * can count acknowledgements and impact visuals without a network client.
     */
    private static final class SwordPlayer extends FakePlayer {
        final List<ActionNetwork.MimicryDecision> decisions = new ArrayList<>();
        final List<MimicryStrikeNetwork.Strike> strikes = new ArrayList<>();

        SwordPlayer(ServerLevel level) {
            // A random UUID per instance keeps each fixture distinct from any other player
            // identity on the level.
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Mimicry-Hold]"));
            // Captures outgoing packets instead of sending them over a real connection
            connection = new ServerGamePacketListenerImpl(
                level.getServer(),
                new Connection(PacketFlow.SERVERBOUND),
                this,
                CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    SwordPlayer.this.capture(packet);
                }

                // Both send overloads route to capture so packets are recorded whichever overload
                // the server uses.
                public void send(Packet<?> packet, ChannelFutureListener listener) {
                    SwordPlayer.this.capture(packet);
                }
            };
        }

        /**
         * Filters outgoing packets: only custom payload packets carrying a Mimicry decision or
         * strike are kept, each in its own list, and everything else is dropped.
         */
        private void capture(Packet<?> packet) {
            if (packet instanceof ClientboundCustomPayloadPacket custom
                    && custom.payload() instanceof ActionNetwork.MimicryDecision decision)
                decisions.add(decision);
            if (packet instanceof ClientboundCustomPayloadPacket custom
                    && custom.payload() instanceof MimicryStrikeNetwork.Strike strike)
                strikes.add(strike);
        }

        /**
         * Sets the vanilla attack-strength ticker high so the attack cooldown reads as fully
         * recharged, keeping contact damage from being scaled down by a partial swing.
         */
        void charge() {
            attackStrengthTicker = 1000;
        }
    }

    /**
     * Replaces the player's stored data with a profile that knows the Red Mist skill and, when
     * resolve is true, also the resolve-to-protect skill. Each call overwrites the previous data,
     * so it can also be used mid-form to add a skill.
     */
    static void learn(FakePlayer player, boolean resolve) {
        Map<String, Map<String, Long>> skills = new HashMap<>();
        skills.put("carmen:red_mist", Map.of());
        if (resolve) skills.put("carmen:resolve_to_protect", Map.of());
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(
            1, Map.of(), "carmen:fixer",
            Map.of("carmen:fixer", "kali"), skills, true, true));
    }

    /**
     * Resets the player to a known baseline and returns the tick at which the next stroke may
     * start. It cancels any action, clears captured packets, transformation and gauge, then
     * relearns skills, clears effects and sets health to 100. It equips a fresh Mimicry stack,
     * sets attack speed 4 and fills the gauge to 100 at now. When form is true, it drives the
     * transformation input across twenty ticks so the Red Mist form is active at now + 20, which
     * is the value returned.
     */
    private static long prepare(SwordPlayer player, long now, boolean resolve, boolean form) {
        ActionController.cancel(player);
        player.decisions.clear();
        player.strikes.clear();
        RedMistTransformation.clear(player);
        RedMistGauge.clear(player);
        learn(player, resolve);
        player.removeAllEffects();
        player.setHealth(100F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0D);
        RedMistGauge.combat(player, 100, now);
        if (form) {
            RedMistTransformation.input(player, true, false, now);
            RedMistTransformation.advance(player, now + 20L);
            RedMistTransformation.input(player, false, true, now + 20L);
        }
        return now + 20L;
    }

    /**
     * Runs all Mimicry transform checks in a fixed order; the finally block always cancels the
     * action, clears form, gauge and stored data and discards both entities, even when a check
     * throws.
     */
    void verify(ServerLevel level) {
        geometry();
        SwordPlayer player = new SwordPlayer(level);
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        Vec3 origin = new Vec3(14.5D, level.getMaxY() - 20, 14.5D);
        long now = level.getGameTime();
        try {
            // One buffer is reused for every codec round trip and cleared after each decode, so a
            // leftover byte from one case cannot corrupt the next; it is released in the finally
            // block.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                for (int stage = 0; stage < 3; stage++) {
                    ActionNetwork.MimicryDecision decision = new ActionNetwork.MimicryDecision(37L, stage);
                    ActionNetwork.MimicryDecision.CODEC.encode(buffer, decision);
                    report.check(ActionNetwork.MimicryDecision.CODEC.decode(buffer).equals(decision),
                        "Ordinary Mimicry branch acknowledgement preserves the exact instance and stage");
                    buffer.clear();
                }
                // Builds three strike payload variants. Stage 0 has a ground contact and a lunge
                // path, stage 1 has no source and no path, and stage 2 has zero reach with a
                // source and a path dropped one block. This way each optional field is
                // round-tripped both present and absent.
                for (int stage = 0; stage < 3; stage++) {
                    MimicryStrikeNetwork.Strike visual = new MimicryStrikeNetwork.Strike(
                        level.dimension().identifier(), new Vec3(-4.25D, 65.5D, 8.75D),
                        new Vec3(0D, 0D, 1D), 0F, stage,
                        true, true,
                        stage == 2 ? 0D : 8D, stage == 2 ? 3D : 8D,
                        stage == 0 ? 3D : 0D, stage == 1 ? 180D : 120D, 123456L,
                        level.getGameTime(),
                        stage == 0 ? new Vec3(-4.25D, 64D, 10.75D) : null);
                    if (stage != 1) {
                        visual = visual.withSource(player.getId(), player.getUUID(), 37L);
                    }
                    if (stage != 1) {
                        visual = visual.withLungePath(List.of(
                            new MimicryStrikeNetwork.LungePoint(0D, visual.origin().subtract(0D, stage == 2 ? 1D : 0D, stage == 2 ? 8D : 5D)),
                            new MimicryStrikeNetwork.LungePoint(0.5D, visual.origin().subtract(0D, 0D, 2.5D)),
                            new MimicryStrikeNetwork.LungePoint(1D, visual.origin())));
                    }
                    MimicryStrikeNetwork.Strike.CODEC.encode(buffer, visual);
                    report.check(MimicryStrikeNetwork.Strike.CODEC.decode(buffer).equals(visual),
                        "Mimicry strike payload preserves hand, fixed center, full charge and zero wall-clipped thrust length");
                    buffer.clear();
                }
                // Constructing a strike with a NaN reach must throw IllegalArgumentException;
                // rejected stays false if the constructor accepts it.
                boolean rejected = false;
                try {
                    new MimicryStrikeNetwork.Strike(level.dimension().identifier(), Vec3.ZERO,
                        new Vec3(0D, 0D, 1D), 0F, 0, true, false,
                        Double.NaN, 4D, 3D, 360D, 0L, 0L);
                } catch (IllegalArgumentException expected) {
                    rejected = true;
                }
                report.check(rejected, "Non-finite Mimicry visual geometry is rejected before network playback");
            } finally {
                buffer.release();
            }

            // Fixture: the player faces yaw 0 on the ground with 100 max health, and the cow
            // stands two blocks ahead along +Z with 1000 health and no AI or gravity, so damage
            // shows exactly as lost health.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
            player.setPos(origin);
            player.setYRot(0F);
            player.setXRot(0F);
            player.setOnGround(true);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000D);
            target.setHealth(1_000F);
            target.setPos(origin.add(0D, 0D, 2D));
            target.setNoAi(true);
            target.setNoGravity(true);
            // Loads the target's chunk so addFreshEntity can place it and later entity queries can
            // find it.
            level.getChunkAt(target.blockPosition());
            report.check(level.addFreshEntity(target), "Held Mimicry fixture joins the server target query");

            // Each mask picks which of the three stages are held (bit set) or light (bit clear).
            // For example, mask 5 = binary 101 holds stages 0 and 2 and makes stage 1 a light
            // attack, so only stage 1 should send an ordinary decision.
            for (int mask = 0; mask < 8; mask++) {
                double start = prepare(player, now, true, true);
                ActionController.input(player, PRESS, start);
                ActionNetwork.State initial = ActionController.snapshot(player);
                double speed = initial.speed(), stageStart = start;
                int confirmed = 0;
                for (int stage = 0; stage < 3; stage++) {
                    boolean enhanced = (mask & (1 << stage)) != 0;
                    // Windup converts definition seconds to ticks scaled by the speed captured at
                    // the first press. For example, a 0.5 second windup at speed 2 gives due =
                    // stageStart + 5.
                    double due = stageStart + MimicryTransformDefinition.windup(stage) * 20D / speed;
                    // Light stages release right after their start, well before the windup
                    // threshold, so the hold is never confirmed.
                    if (!enhanced) ActionController.input(player, RELEASE, stageStart + EPSILON);

                    // Advancing exactly to due must not confirm the hold; only the step past due
                    // may add this stage's bit to the action mask.
                    ActionController.advance(player, due);
                    report.check(MimicryTransformDefinition.mask(ActionController.snapshot(player).action()) == confirmed,
                        "Exactly reaching windup does not yet replace a light attack");
                    ActionController.advance(player, due + EPSILON);
                    if (enhanced) confirmed |= (1 << stage);

                    // Extra ticks held beyond full transformation for held stages (0, 10 and 40
                    // for stages 0 to 2) feed chargeProgress and therefore the charged damage
                    // bonus.
                    double extra = enhanced ? new double[]{0D, 10D, 40D}[stage] : 0D;
                    double release = enhanced ? due + MimicryTransformDefinition.TRANSFORM_SECONDS * 20D / speed + extra
                        : due + EPSILON * 2D;
                    float beforeHold = target.getHealth();
                    ActionController.advance(player, release);
                    report.check(target.getHealth() == beforeHold, "Holding the transformed pose never strikes automatically");
                    ActionController.input(player, RELEASE, release);
                    ActionNetwork.State state = ActionController.snapshot(player);
                    report.check(MimicryTransformDefinition.mask(state.action()) == confirmed
                        && state.instance() == initial.instance() && state.speed() == speed,
                        "Every light/held combination preserves the action instance and captured speed: " + mask + "/" + stage);

                    // The next stage's press is buffered right after this release so the
                    // controller schedules the following stroke within the same action instance.
                    if (stage < 2) {
                        ActionController.input(player, PRESS, release + EPSILON);
                    }
                    state = ActionController.snapshot(player);
                    // Re-reads the start the controller actually recorded for this stage, so
                    // contact timing follows the authoritative schedule rather than the loop's
                    // estimate.
                    stageStart = state.starts().get(stage);
                    // Contact time is the first marker of this stage in the action definition
                    // chosen by the confirmed mask, converted from seconds to ticks at the
                    // captured speed.
                    ActionDefinition definition = MimicryTransformDefinition.action(confirmed);
                    double strike = stageStart
                        + definition.stages().get(stage).markers().getFirst().seconds() * 20D / speed;
                    // Resets target health, fully charges the attack and halves player health so
                    // any heal from contact can be measured against 50.
                    target.setHealth(1_000F);
                    player.charge();
                    player.setHealth(50F);
                    int visualBefore = player.strikes.size();

                    ActionController.advance(player, strike - EPSILON);
                    report.check(target.getHealth() == 1_000F && player.strikes.size() == visualBefore,
                        "Held branch suppresses both damage and strike visuals before its actual contact");
                    report.check(player.getHealth() == 50F, "Mimicry windup and charging do not heal");
                    ActionController.advance(player, strike + EPSILON);
                    // Held stages use damage(stage) scaled by 1 + 0.5 × chargeProgress(extra);
                    // light stages use the fixed 30/20/25 table. Both are multiplied by 1.3. For
                    // example, a light stage 0 deals 30 × 1.3 = 39, leaving the cow at 961.
                    float expected = ((enhanced
                        ? MimicryTransformDefinition.damage(stage)
                            * (float) (1D + 0.5D * MimicryTransformDefinition.chargeProgress(extra))
                        : new float[]{30F, 20F, 25F}[stage]) * 1.3F);
                    report.check(Math.abs(target.getHealth() - (1_000F - expected)) < 0.001D,
                        "Mixed Mimicry uses its stage-specific contact damage through the Red Mist multiplier: " + mask + "/" + stage);
                    float after = target.getHealth();
                    float healed = player.getHealth();
                    // Heal is five percent of damage actually dealt. For example, 39 damage
                    // restores 1.95, taking the player from 50 to 51.95.
                    report.check(Math.abs(healed - (50F + (1_000F - after) * 0.05F)) < 0.001D,
                        "Ordinary and charged Mimicry restore five percent of actual contact damage");
                    // A further advance past the same contact must change neither health value, so
                    // each contact applies at most once.
                    ActionController.advance(player, strike + 2D * EPSILON);
                    report.check(target.getHealth() == after && player.getHealth() == healed,
                        "A revised contact cannot deal damage or heal twice");
                    int expectedVisuals = enhanced ? 1 : 0;
                    report.check(player.strikes.size() == visualBefore + expectedVisuals,
                        "Only empowered contacts broadcast one Mimicry event; all ordinary contacts remain free of impact events, including repeated advances");
                    if (expectedVisuals == 1) {
                        MimicryStrikeNetwork.Strike visual = player.strikes.getLast();
                        // Only the stage 2 thrust carries a source with the player's entity id,
                        // UUID and action instance; empowered stages 0 and 1 must have no source.
                        report.check(stage == 2 ? visual.source() != null
                                && visual.source().entityId() == player.getId()
                                && visual.source().owner().equals(player.getUUID())
                                && visual.source().instance() == state.instance()
                            : visual.source() == null,
                            "Only the charged thrust carries its actual actor and action identity for root attachment");
                        report.check(visual.stage() == stage && visual.enhanced() == enhanced
                            && visual.origin().equals(player.getEyePosition())
                            && visual.direction().distanceTo(player.getLookAngle()) < 1e-6D
                            && visual.gameTick() == level.getGameTime(),
                            "Mimicry visual event captures the actual branch, origin and server contact clock");
                    }

                    if (stage < 2) {
                        stageStart = state.starts().get(stage + 1);
                    }
                }
                // Advances to the end of the last stage's duration; with no press buffered after
                // stage 2, the action must be finished and the snapshot null.
                ActionController.advance(player, stageStart + MimicryTransformDefinition.action(mask)
                    .stages().getLast().duration() * 20D / speed);
                report.check(ActionController.snapshot(player) == null,
                    "A mixed sequence cannot automatically start a fourth stroke");
                // Expected acknowledgements list exactly one decision per light stage, in stage
                // order, all tagged with the first press's instance.
                ArrayList<ActionNetwork.MimicryDecision> expectedOrdinary = new ArrayList<>();
                for (int stage = 0; stage < 3; stage++) {
                    if ((mask & (1 << stage)) == 0) {
                        expectedOrdinary.add(new ActionNetwork.MimicryDecision(initial.instance(), stage));
                    }
                }
                report.check(player.decisions.equals(expectedOrdinary),
                    "Only ordinary stages acknowledge the owning player's branch, exactly once: " + mask);
            }

            chargeRange(player, target, origin, now);
            eligibilityAndRelease(player, now);
            finalStroke(player, target, now);
            lifeCosts(player, now);
        } finally {
            ActionController.cancel(player);
            RedMistTransformation.clear(player);
            RedMistGauge.clear(player);
            PlayerDataManager.forget(player);
            target.discard();
            player.discard();
        }
    }

    /**
     * Checks that holding a charged vertical stroke widens its shock radius with real hold time,
     * independent of attack speed. The target sits 6.5 blocks to the side and one block ahead, and
     * it is only hit once the hold is long enough. A 3-by-4 strip of blocks one level below the
     * player is turned to stone so the strike finds a ground contact, and the original blocks are
     * restored in the finally block.
     */
    private void chargeRange(SwordPlayer player, LivingEntity target, Vec3 origin, long now) {
        LinkedHashMap<BlockPos, BlockState> ground = new LinkedHashMap<>();
        BlockPos base = BlockPos.containing(origin);
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-1, -1, 0), base.offset(1, -1, 3))) {
            ground.put(pos.immutable(), player.level().getBlockState(pos));
        }
        try {
            ground.keySet().forEach(pos -> player.level().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState()));
            // The same extra hold ticks are tried at speeds 2 and 8; the expected damage ignores
            // speed, so charge must be measured in unscaled hold ticks.
            for (double speed : new double[]{2D, 8D}) {
                for (double extra : new double[]{0D, 10D, 20D, 100D}) {
                    double start = prepare(player, now, true, true);
                    player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(speed);
                    ActionController.input(player, PRESS, start);
                    double captured = ActionController.snapshot(player).speed();
                    double due = start + MimicryTransformDefinition.windup(0) * 20D / captured;
                    ActionController.advance(player, due + EPSILON);
                    // pauseTick marks when the held pose began; the extra hold ticks are counted
                    // from it.
                    double pause = ActionController.snapshot(player).pauseTick();
                    player.level().getChunkAt(BlockPos.containing(origin.add(-6.5D, 0D, 3D)));
                    target.setPos(origin.add(-6.5D, 0D, 3D));
                    target.setHealth(1_000F);
                    player.charge();
                    report.check(player.level().getEntitiesOfClass(LivingEntity.class,
                            target.getBoundingBox().inflate(0.1D)).contains(target)
                            && player.hasLineOfSight(target),
                        "Charged range fixture stays visible in the active server entity query");
                    ActionController.advance(player, pause + extra);
                    report.check(target.getHealth() == 1_000F,
                        "Range expansion while holding cannot cause premature contact");
                    ActionController.input(player, RELEASE, pause + extra);
                    ActionNetwork.State state = ActionController.snapshot(player);
                    double strike = state.starts().getFirst() + MimicryTransformDefinition.action(1).stages()
                        .getFirst().markers().getFirst().seconds() * 20D / captured;
                    ActionController.advance(player, strike + EPSILON);
                    MimicryStrikeNetwork.Strike visual = player.strikes.getLast();
                    // Expected shock radius is the base vertical radius times 1 +
                    // chargeProgress(extra), while reach stays fixed at 5 and the ground contact
                    // must sit at the player's feet height on the stone strip.
                    double actualRadius = MimicryWeaponActions.TRANSFORM_VERTICAL.radius()
                        * (1D + MimicryTransformDefinition.chargeProgress(extra));
                    report.check(visual.enhanced() && visual.stage() == 0
                        && Math.abs(visual.radius() - actualRadius) < 1e-8D
                        && visual.reach() == 5D && visual.forwardOffset() == 0D
                        && visual.degrees() == 120D && visual.groundContact() != null
                        && Math.abs(visual.groundContact().y - origin.y) < 1e-7D,
                        "Vertical payload separates fixed blade reach, charge-scaled shock radius and authoritative surface contact");
                    // Only holds of 20 or more extra ticks expand the radius enough to reach the
                    // offset target, which then takes 87.75; shorter holds must leave it
                    // untouched.
                    float expected = extra >= 20D ? 87.75F : 0F;
                    report.check(Math.abs(target.getHealth() - (1_000F - expected)) < 0.001D,
                        "Charged vertical range and damage cap use real seconds: speed=" + speed
                            + ", extra=" + extra + ", actual=" + (1_000F - target.getHealth())
                            + ", expected=" + expected);
                }
            }
        } finally {
            ground.forEach((pos, state) -> player.level().setBlockAndUpdate(pos, state));
        }
        // Returns the target to its standard spot two blocks ahead for the scenarios that follow.
        target.setPos(origin.add(0D, 0D, 2D));
    }

    /**
     * Covers when a hold may transform and how releases and repeated presses interact with that
     * threshold.
     */
    private void eligibilityAndRelease(SwordPlayer player, long now) {
        // Each pass lacks one requirement: either the resolve skill without the form, or the form
        // without the skill. Holding ten ticks must still leave the mask at 0.
        for (boolean resolve : new boolean[]{false, true}) {
            double start = prepare(player, now, resolve, !resolve);
            ActionController.input(player, PRESS, start);
            ActionController.advance(player, start + 10D);
            report.check(MimicryTransformDefinition.mask(ActionController.snapshot(player).action()) == 0,
                "Holding needs both the learned final skill and the active Red Mist form");
        }

        double start = prepare(player, now, true, true);
        ActionController.input(player, PRESS, start);
        double speed = ActionController.snapshot(player).speed();
        double due = start + MimicryTransformDefinition.windup(0) * 20D / speed;
        // A release exactly at due counts as light. The gauge stays at 100 and a single stage 0
        // decision is sent for the current instance.
        ActionController.input(player, RELEASE, due);
        ActionController.advance(player, due + EPSILON);
        report.check(MimicryTransformDefinition.mask(ActionController.snapshot(player).action()) == 0
            && RedMistGauge.amount(player) == 100
            && player.decisions.equals(List.of(new ActionNetwork.MimicryDecision(
                ActionController.snapshot(player).instance(), 0))),
            "Release exactly at windup remains light and does not pay transformation energy");

        // Presses again to buffer stage 1 and then releases just before that stroke starts, so the
        // time held earlier must not count toward stage 1's hold.
        ActionController.input(player, PRESS, due + EPSILON * 2.0D);
        ActionNetwork.State queued = ActionController.snapshot(player);
        ActionController.input(player, RELEASE, queued.starts().get(1) - EPSILON);
        ActionController.advance(player, queued.starts().get(1) + 10D);
        report.check(MimicryTransformDefinition.mask(ActionController.snapshot(player).action()) == 0,
            "A buffered press released before that stroke starts cannot inherit the previous hold time");

        start = prepare(player, now, true, true);
        ActionController.input(player, PRESS, start);
        // A second pressed input without a release in between must not queue another stroke, so
        // only one start is recorded.
        ActionController.input(player, PRESS, start + EPSILON);
        report.check(ActionController.snapshot(player).starts().size() == 1,
            "Repeated pressed packets without a release cannot request another stroke");
        ActionController.advance(player, start + 100D);
        report.check(ActionController.snapshot(player) != null
                && ActionController.snapshot(player).pauseTick() >= 0D,
            "A continuously held press keeps the transformed pose beyond full charge without another stroke");
        ActionNetwork.State held = ActionController.snapshot(player);
        // A held pose, with a non-negative pauseTick, must survive the state codec unchanged so
        // observers see the same timing.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
            Unpooled.buffer(), player.level().registryAccess());
        try {
            ActionNetwork.State.CODEC.encode(buffer, held);
            report.check(ActionNetwork.State.CODEC.decode(buffer).equals(held),
                "Held pose timing survives the complete observer state protocol");
        } finally {
            buffer.release();
        }
    }

    /**
     * Covers interruption by parry, paying the last of the gauge, losing the weapon stack, and
     * losing the form mid-stroke.
     */
    private void finalStroke(SwordPlayer player, LivingEntity target, long now) {
        // With gauges of 5 and 100, a held charge is interrupted by the use button. The parry must
        // replace the action with pauseTick below 0 and keep the gauge already paid. The form
        // stays active only when more than 20 gauge remains.
        for (int remaining : new int[]{5, 100}) {
            double start = prepare(player, now, true, true);
            player.setData(ModAttachments.RED_MIST_GAUGE, remaining);
            target.setHealth(1_000F);
            ActionController.input(player, PRESS, start);
            ActionController.advance(player, start + 100D);
            report.check(ActionController.snapshot(player).pauseTick() >= 0D,
                "Defense interruption starts from a held transformed charge");
            double paid = RedMistGauge.amount(player);
            ActionController.input(player, new ActionInput(ActionInput.Button.USE, true), start + 100D);
            report.check(ActionController.snapshot(player).action().equals(MimicryDefenseDefinition.PARRY.id())
                    && ActionController.snapshot(player).pauseTick() < 0D
                    && RedMistGauge.amount(player) == paid
                    && RedMistTransformation.active(player) == remaining > 20,
                "Parry interrupts held transformed charge, retains paid cost and finishes a depleted form");
            ActionController.input(player, RELEASE, start + 101D);
            ActionController.input(player, new ActionInput(ActionInput.Button.USE, false), start + 101D);
            ActionController.advance(player, start + 200D);
            report.check(target.getHealth() == 1_000F && player.strikes.isEmpty()
                    && ActionController.snapshot(player) == null,
                "Releasing the interrupted charge cannot restore damage or transformed strike effects");
        }

        // Gauges of 5 and 20 both drop to 0 when the hold is confirmed, yet the form and the
        // transformed stroke continue. The contact then leaves the gauge at 5, and the form ends
        // only when the stroke's duration completes.
        for (int remaining : new int[]{5, 20}) {
            double start = prepare(player, now, true, true);
            player.setData(ModAttachments.RED_MIST_GAUGE, remaining);
            ActionController.input(player, PRESS, start);
            ActionNetwork.State initial = ActionController.snapshot(player);
            double due = start + MimicryTransformDefinition.windup(0) * 20D / initial.speed();
            ActionController.advance(player, due + EPSILON);
            ActionNetwork.State state = ActionController.snapshot(player);
            report.check(MimicryTransformDefinition.mask(state.action()) == 1
                    && RedMistGauge.amount(player) == 0 && RedMistTransformation.active(player),
                "A partial or exact final payment keeps the confirmed transformed stroke and EGO alive");
            ActionController.input(player, RELEASE, due + EPSILON * 2D);
            ActionDefinition.Stage stage = MimicryTransformDefinition.action(1).stages().getFirst();
            target.setHealth(1_000F);
            player.charge();
            ActionController.advance(player, start + stage.markers().getFirst().seconds() * 20D
                / state.speed() + EPSILON);
            report.check(target.getHealth() < 1_000F && RedMistGauge.amount(player) == 5
                    && RedMistTransformation.active(player),
                "The paid final stroke still lands and can credit its hit before form exit");
            // End of the confirmed stroke in ticks; one epsilon before it the form must still be
            // active, and at it both the form and the action must be gone.
            double end = start + stage.duration() * 20D / state.speed();
            ActionController.advance(player, end - EPSILON);
            report.check(RedMistTransformation.active(player),
                "Energy depletion does not truncate confirmed recovery");
            ActionController.advance(player, end);
            report.check(!RedMistTransformation.active(player) && ActionController.snapshot(player) == null,
                "The final paid stroke exits at completion even when its hit refilled energy");
        }

        double start = prepare(player, now, true, true);
        player.setData(ModAttachments.RED_MIST_GAUGE, 5);
        ActionController.input(player, PRESS, start);
        ActionController.advance(player, start + 6D);
        // Equips a new stack identical in kind to the old one; the controller must treat the
        // different stack as a replacement, cancelling the stroke and ending the zero-gauge form.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        ActionController.advance(player, start + 7D);
        report.check(ActionController.snapshot(player) == null && !RedMistTransformation.active(player),
            "Replacing the paid stroke's exact stack cancels it and cannot retain a zero-energy transformation");

        start = prepare(player, now, true, true);
        ActionController.input(player, PRESS, start);
        ActionController.advance(player, start + 6D);
        // Clearing the form after six ticks, before contact, must cancel the confirmed transformed
        // stroke so no damage lands by tick 15.
        RedMistTransformation.clear(player);
        target.setHealth(1_000F);
        player.charge();
        ActionController.advance(player, start + 15D);
        report.check(target.getHealth() == 1_000F && ActionController.snapshot(player) == null,
            "Losing the actual form before contact cancels the confirmed transformed damage");
    }

    /**
     * Checks the health cost of resolve while transformed: one health every 100 ticks from the
     * form's start, alongside the normal gauge drain. The gauge reads 80 at 99 ticks and 75 at
     * 100.
     */
    private void lifeCosts(SwordPlayer player, long now) {
        long start = prepare(player, now, true, true);
        RedMistTransformation.advance(player, start + 99L);
        report.check(player.getHealth() == 100F && RedMistGauge.amount(player) == 80,
            "Resolve keeps life intact for 99 real ticks while retaining the ordinary five-per-second gauge drain");
        RedMistTransformation.advance(player, start + 100L);
        report.check(player.getHealth() == 99F && RedMistGauge.amount(player) == 75,
            "Resolve deducts one life at exactly five seconds");
        // Refilling the gauge and then advancing late to 201 still charges only one more health,
        // to 98, so the schedule follows elapsed time rather than the number of advance calls.
        RedMistGauge.combat(player, 100, start + 101L);
        RedMistTransformation.advance(player, start + 201L);
        report.check(player.getHealth() == 98F,
            "A delayed tick preserves the continuous five-second life schedule");

        // Starts without resolve and learns it at tick 19; by tick 100 the player has paid one
        // health, so time already spent in the form counts toward the first payment.
        start = prepare(player, now, false, true);
        RedMistTransformation.advance(player, start + 19L);
        learn(player, true);
        RedMistTransformation.advance(player, start + 20L);
        report.check(player.getHealth() == 100F && RedMistGauge.amount(player) == 95,
            "Learning Resolve during a form changes the next life deadline without restarting gauge drain");
        RedMistTransformation.advance(player, start + 100L);
        report.check(player.getHealth() == 99F,
            "Mid-form learning retains elapsed time toward the five-second payment");

        start = prepare(player, now, true, true);
        // At 2 health, the payment at tick 100 leaves 1 health and ends the form, while the gauge
        // keeps the 75 it had at that point.
        player.setHealth(2F);
        RedMistTransformation.advance(player, start + 100L);
        report.check(player.getHealth() == 1F && !RedMistTransformation.active(player)
                && RedMistGauge.amount(player) == 75,
            "The slower life drain still exits at the last health point without consuming the remaining gauge");
    }

    /**
     * Probes each contact volume just inside and just outside its edges at four yaws. Right is the
     * horizontal perpendicular (z, 0, -x) of forward, so the side checks rotate with the yaw.
     */
    private void geometry() {
        for (float yaw : new float[]{0F, 45F, 90F, 173F}) {
            Vec3 forward = MeleeRange.forward(yaw);
            Vec3 right = new Vec3(forward.z, 0D, -forward.x);
            MeleeRange circle = MimicryWeaponActions.TRANSFORM_VERTICAL;
            Vec3 center = circle.center(Vec3.ZERO, forward);
            // The vertical circle's center sits five blocks forward, and its radius of 4 admits a
            // point 3.99 to the side but not one at 4.02.
            report.check(center.distanceTo(forward.scale(5D)) < 1e-8D
                    && circle.contains(point(center.add(right.scale(3.99D))), center, forward)
                    && !circle.contains(point(center.add(right.scale(4.02D))), center, forward),
                "Legacy vertical offset follows five-block blade reach while the separate impact radius stays four");
            SweepVolume blade = MimicryWeaponActions.TRANSFORM_VERTICAL_SWING.at(Vec3.ZERO, yaw, 0F);
            report.check(blade.radius() == 5D && blade.contains(point(forward.scale(4.99D)))
                    && !blade.contains(point(forward.scale(5.02D)))
                    && !blade.contains(point(forward.scale(2D).add(right.scale(1.02D)))),
                "Charged vertical blade reaches five blocks with the original two-block thickness");
            MeleeRange sector = MimicryWeaponActions.TRANSFORM_HORIZONTAL;
            report.check(sector.contains(point(forward.scale(4.99D)), Vec3.ZERO, forward)
                    && sector.contains(point(right.scale(4D).add(forward.scale(0.01D))), Vec3.ZERO, forward)
                    && !sector.contains(point(forward.scale(-0.02D)), Vec3.ZERO, forward)
                    && !sector.contains(point(forward.scale(5.02D)), Vec3.ZERO, forward),
                "Transformed horizontal contact has a front-only 180-degree five-block sector");
        }
        // A thrust volume seven blocks long along +Z. The point (1.1, 1.1) lies about 1.556 from
        // the axis, beyond the 1.5 radius, while 1.49 sideways is inside, so the cross-section is
        // round rather than square.
        ThrustRange.Volume thrust = MimicryWeaponActions.TRANSFORM_THRUST.at(
            Vec3.ZERO, new Vec3(0D, 0D, 1D), 7D);
        report.check(thrust.contains(point(new Vec3(1.49D, 0D, 6.99D)))
                && !thrust.contains(point(new Vec3(1.51D, 0D, 3D)))
                && !thrust.contains(point(new Vec3(0D, 0D, 7.02D)))
                && !thrust.contains(point(new Vec3(1.1D, 1.1D, 3D))),
            "Transformed thrust preserves a circular radius of 1.5 with flat seven-block length");
    }

    /**
     * Turns a point into a tiny box inflated by 0.001. Boundary probes sit at least 0.01 from an
     * edge, so the inflation cannot push a probe across it.
     */
    private static AABB point(Vec3 point) {
        return new AABB(point, point).inflate(0.001D);
    }
}
