/*
 * Drives a fake player holding the Long Sheng Jiu Zi item through ActionController inputs and
 * advances on a live ServerLevel, and records every expectation through the shared report instead
 * of throwing. verify is the entry point. It runs level-free shape checks, spawns five cow
 * fixtures, plays the four-stage combo, wall obstruction, stack-swap cancellation and the Fervent
 * speed boost, then passes the same player and targets to the helper verifiers in a fixed order.
 * All times are game ticks held as doubles; a marker or windup given in seconds becomes ticks as
 * seconds times 20 divided by the action speed. Helpers depend on prepareCharged and prepareStroke
 * to reset and stage the player, and every block edit is snapshotted first and restored in a
 * finally block.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.DurandalParry;
import dev.carmen.combat.LongShengJiuZiTerrain;
import dev.carmen.combat.LongShengJiuZiWeaponActions;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingRange;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.ability.ReverseScale;
import dev.carmen.core.ability.XiaoEgoGauge;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.LongShengJiuZiAttackDefinition;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.LongShengJiuZiNetwork;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Exercises Long Sheng Jiu Zi through the real action controller, timeline and server-mutation boundary. */
final class RuntimeLongShengJiuZiVerification {
    /**
     * Attack-button press and release. A press followed by a release at a later tick starts or
     * queues one ordinary stroke, while holding past a windup charges that stroke.
     */
    private static final ActionInput PRESS = new ActionInput(ActionInput.Button.ATTACK, true);
    private static final ActionInput RELEASE = new ActionInput(ActionInput.Button.ATTACK, false);
    /**
     * Offset of one ten-thousandth of a tick, used to probe just before and just after a marker,
     * windup or end boundary without reaching the next event.
     */
    private static final double EPS = 1.0E-4;

    /**
     * Receives every check result. This class throws only when a block fixture would overwrite a
     * block entity.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeLongShengJiuZiVerification(FrameworkRuntimeVerification report) { this.report = report; }

    /**
     * Checks the registered sweep and cleave shapes by pure geometry, with no level or entities.
     * Each sample is a tiny AABB around one point, tested against the shape at several yaws so
     * that rounding of the forward vector cannot hide an edge error.
     */
    private void geometry() {
        MeleeRange sweep = LongShengJiuZiWeaponActions.SWEEP;
        SwingRange cleave = LongShengJiuZiWeaponActions.CLEAVE;
        for (float yaw : new float[]{0.0F, 45.0F, 90.0F, 173.0F}) {
            // right is forward rotated a quarter turn in the horizontal plane: at yaw 0, forward
            // (x, z) = (0, 1) gives right = (1, 0, -0). Together they span the sweep's plane.
            Vec3 forward = MeleeRange.forward(yaw);
            Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
            // Large coordinates check that containment works in relative terms and does not depend
            // on a world position near zero.
            Vec3 origin = new Vec3(12345.5, 70.0, -12345.5);
            // Each row is {angle from forward in degrees, distance, 1 if inside}. 59 degrees at
            // 4.99 blocks lies inside the sixty-degree half-angle, 61 lies outside, 5.02 straight
            // ahead is past the five-block radius, and 180 degrees is behind the attacker.
            for (double[] s : new double[][]{{59.0, 4.99, 1.0}, {-59.0, 4.99, 1.0}, {61.0, 4.99, 0.0},
                    {-61.0, 4.99, 0.0}, {0.0, 5.02, 0.0}, {180.0, 2.0, 0.0}}) {
                double angle = Math.toRadians(s[0]);
                // The point sits at distance times cos(angle) along forward and times sin(angle)
                // along right, raised one block so it falls inside the sweep's vertical band.
                Vec3 point = origin.add(forward.scale(Math.cos(angle) * s[1]))
                        .add(right.scale(Math.sin(angle) * s[1])).add(0, 1.0, 0);
                report.check(sweep.contains(new AABB(point, point).inflate(0.001), origin, forward) == (s[2] == 1.0),
                        "Guandao sweep preserves five-block radius and both sixty-degree edges at every yaw");
            }
            // The cleave sector stands vertically. Its rows are {sideways offset, distance,
            // elevation angle, 1 if inside}. An offset of ±1.49 lies inside a half-thickness of
            // 1.5 and 1.52 lies outside, elevations of ±59 degrees are inside and 61 is outside,
            // and 5.02 is past the radius.
            SweepVolume volume = cleave.at(origin, yaw, 0.0F);
            for (double[] s : new double[][]{
                    {1.49, 4.99, 0.0, 1.0}, {-1.49, 4.99, 0.0, 1.0}, {1.52, 2.0, 0.0, 0.0},
                    {0.0, 4.9, 59.0, 1.0}, {0.0, 4.9, -59.0, 1.0}, {0.0, 4.9, 61.0, 0.0},
                    {0.0, 5.02, 0.0, 0.0}}) {
                double angle = Math.toRadians(s[2]);
                // Unlike the sweep, the angle turns upward here: distance times cos goes along
                // forward, distance times sin goes up, and the sideways offset is added unscaled.
                Vec3 point = origin.add(forward.scale(s[1] * Math.cos(angle)))
                        .add(right.scale(s[0])).add(0, s[1] * Math.sin(angle), 0);
                report.check(volume.contains(new AABB(point, point).inflate(0.001)) == (s[3] == 1.0),
                        "Guandao vertical sector preserves radius, angular edges and three-block thickness");
            }
            // A point 5.02 ahead with a 0.05 inflation has a box reaching back to 4.97, so it
            // overlaps the five-block radius. Both shapes must accept boxes that only partly
            // overlap.
            Vec3 point = origin.add(forward.scale(5.02));
            report.check(sweep.contains(new AABB(point, point).inflate(0.05), origin, forward)
                            && volume.contains(new AABB(point, point).inflate(0.05)),
                    "Both guandao shapes include partial target hitbox overlap");
        }
        // With the origin at zero facing +z, points two blocks ahead at heights -1 and 5 lie
        // outside the band that the shape accepts at height one.
        for (double y : new double[]{-1.0, 5.0}) {
            Vec3 point = new Vec3(0, y, 2.0);
            report.check(!sweep.contains(new AABB(point, point).inflate(0.01), Vec3.ZERO, new Vec3(0, 0, 1)),
                    "Guandao horizontal sweep excludes targets outside its vertical band");
        }
    }

    /**
     * Runs the full scenario in order. The state left by each block feeds the next (expected
     * health, burning stacks and the tick counter now), and the finally block undoes data,
     * effects, blocks and entities even when a check or fixture throws.
     */
    void verify(ServerLevel level) {
        geometry();
        // A local FakePlayer subclass, so charge() can write the protected vanilla attack-strength
        // counter directly.
        final class Fighter extends FakePlayer {
            Fighter() { super(level, new GameProfile(UUID.randomUUID(), "[PM-Guandao]")); }
            /**
             * Setting the ticker far past the cooldown (five ticks at attack speed 4) makes the
             * vanilla attack-strength scale full, which the exact damage expectations assume.
             */
            void charge() { attackStrengthTicker = 1_000; }
        }
        Fighter player = new Fighter();
        ArrayList<LivingEntity> targets = new ArrayList<>();
        // Original states of the wall blocks, kept in insertion order. Both the mid-test restore
        // and the finally block write them back.
        LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
        // The fixture sits twenty blocks below the build limit, centred in a block at x and z of
        // 8.5, so that block offsets from BlockPos.containing(origin) line up with whole-block
        // walls.
        Vec3 origin = new Vec3(8.5, level.getMaxY() - 20.0, 8.5);
        ItemStack offhand = new ItemStack(Items.TORCH);
        ActionDefinition action = LongShengJiuZiAttackDefinition.ACTION;
        // The controller clock is driven from this value rather than from level ticks. It is a
        // double so that sub-tick offsets such as EPS can be expressed.
        double now = level.getGameTime();
        try {
            player.setPos(origin);
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            player.setOnGround(false);
            // An attack speed of 4 sets the common action speed that the snapshot later compares
            // with the action's base speed.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // Later checks compare this exact offhand instance by reference, to show that strokes
            // never swap the offhand stack.
            player.setItemInHand(InteractionHand.OFF_HAND, offhand);
            // Front, near-edge, flank, beyond-five-blocks and rear fixtures.
            for (Vec3 offset : List.of(
                    new Vec3(0, 0, 2.0), new Vec3(0.5, 0, 4.9), new Vec3(2.5, 0, 2.8),
                    new Vec3(0, 0, 5.6), new Vec3(0, 0, -2.0))) {
                Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                targets.add(cow);
                cow.setPos(origin.add(offset));
                cow.setNoAi(true);
                cow.setNoGravity(true);
                // With 1000 health, a run of 20 and 25 damage hits never kills a fixture. Full
                // knockback resistance keeps each cow where it was placed, so the later geometry
                // expectations still hold.
                cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0);
                cow.setHealth(1_000.0F);
                cow.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
                // Loads the chunk before adding the cow, so addFreshEntity can place it where the
                // weapon's entity query will find it.
                level.getChunkAt(cow.blockPosition());
                report.check(level.addFreshEntity(cow), "Guandao fixture enters the real entity query");
            }
            report.check(ActionController.supports(player, ActionInput.Button.ATTACK)
                            && ActionController.supports(player, ActionInput.Button.USE),
                    "Guandao exposes the independent left click and shared held parry defense");

            // A plain vanilla attack with the registered guandao must deal no damage by itself.
            player.charge();
            // A direct vanilla attack with full strength must leave the first cow at exactly 1000.
            // Any damage has to come from the action's markers instead.
            player.attack(targets.getFirst());
            report.check(targets.getFirst().getHealth() == 1_000.0F,
                    "Registered guandao suppresses immediate vanilla attack damage");

            // Player data with the fixer path mapped to "xiao" and the liu_association and
            // fervent_emotions entries. The same shape is reused later with extra entries.
            CallOfCarmenPlayerData skills = new CallOfCarmenPlayerData(
                    1, Map.of(), "carmen:fixer", Map.of("carmen:fixer", "xiao"),
                    Map.of("carmen:liu_association", Map.of(), "carmen:fervent_emotions", Map.of()));
            PlayerDataManager.set(player, skills);
            // The release follows the press by EPS, so stage one starts at now with a single
            // recorded start.
            ActionController.input(player, PRESS, now);
            ActionController.input(player, RELEASE, now + EPS);
            ActionNetwork.State initial = ActionController.snapshot(player);
            report.check(initial != null && initial.action().equals(action.id())
                            && initial.starts().size() == 1 && initial.speed() == action.baseSpeed(),
                    "Guandao starts one stage with the common attack-speed clock");

            // The first stage starts at the press tick. Later stage starts are read back from the
            // snapshot rather than computed.
            double stageStart = now;
            // Running expectations for all five targets: health and burning stacks both accumulate
            // across the four stages and are never reset inside this loop.
            float[] expected = {1_000, 1_000, 1_000, 1_000, 1_000};
            int[] expectedBurning = new int[targets.size()];
            for (int i = 0; i < 4; i++) {
                // Repeated pre-input may queue only the next stage.
                if (i < 3) {
                    // Two full press and release pairs during one stage must add exactly one
                    // queued start (i + 2 in total). A second queued stage would let the combo be
                    // skipped ahead.
                    ActionController.input(player, PRESS, stageStart + 0.001);
                    ActionController.input(player, RELEASE, stageStart + 0.002);
                    ActionController.input(player, PRESS, stageStart + 0.003);
                    ActionController.input(player, RELEASE, stageStart + 0.004);
                    report.check(ActionController.snapshot(player).starts().size() == i + 2,
                            "Repeated pre-input cannot skip a guandao stage or prefill the whole combo");
                }
                // Marker seconds become ticks through the snapshot speed. For example, a marker at
                // 0.25 seconds with speed 2 lands 2.5 ticks after the stage start.
                double hit = stageStart + action.stages().get(i).markers().getFirst().seconds()
                        * 20.0 / initial.speed();
                // Just before the marker, every target must still hold its previous expected
                // health.
                ActionController.advance(player, hit - EPS);
                for (int j = 0; j < targets.size(); j++) {
                    report.check(targets.get(j).getHealth() == expected[j], "Guandao has no early contact");
                }
                // Refill attack strength before the marker.
                player.charge();
                // The second advance past the same marker must change nothing, which shows each
                // target is damaged once per marker.
                ActionController.advance(player, hit + EPS);
                ActionController.advance(player, hit + 2 * EPS);
                for (int j = 0; j < targets.size(); j++) {
                    // Targets 0 and 1 are struck every stage, target 2 by the first two and target 3 by the third.
                    boolean struck = j < 2 || i < 2 && j == 2 || i == 2 && j == 3;
                    if (struck) {
                        // Stages one and two deal 20 and stages three and four deal 25. Each
                        // strike adds one burning stack.
                        expected[j] -= i >= 2 ? 25.0F : 20.0F;
                        expectedBurning[j]++;
                    }
                    MobEffectInstance burn = targets.get(j).getEffect(ModEffects.BURNING);
                    // The effect amplifier is zero-based, so the stack count is amplifier + 1, and
                    // zero when the effect is absent.
                    int stacks = burn == null ? 0 : burn.getAmplifier() + 1;
                    report.check(targets.get(j).getHealth() == expected[j] && stacks == expectedBurning[j],
                            "Guandao marker deals exact damage once to each in-volume target and adds one burning stack");
                }
                ActionNetwork.State snapshot = ActionController.snapshot(player);
                // Rebuilds a timeline from only the networked starts and speed and asks which
                // stage covers the hit tick. A client observer must land on the same stage the
                // server struck with.
                report.check(ActionTimeline.restore(action, snapshot.starts(), snapshot.speed()).stageId(hit)
                                .equals(action.stages().get(i).id())
                                && player.position().equals(origin) && player.getOffhandItem() == offhand,
                        "Observer clock matches the strike without replacing offhand or moving the player");
                if (i < 3) {
                    // The queued stage's start is taken from the controller, because it depends on
                    // when the previous stage actually finished.
                    stageStart = snapshot.starts().get(i + 1);
                }
            }

            // End of the fourth stage, converted with the same speed used for every stage.
            double end = stageStart + action.stages().getLast().duration() * 20.0 / initial.speed();
            // A press EPS before the end must not start a new cycle, so the snapshot must be null
            // just after the end.
            ActionController.input(player, PRESS, end - EPS);
            ActionController.advance(player, end + EPS);
            report.check(ActionController.snapshot(player) == null,
                    "Guandao ends after its fourth return without buffering the next cycle");

            // A stone wall directly in front blocks line of sight.
            now = end + 1.0;
            // A 3x3 stone wall one block ahead, covering heights 0 to 2. Each original state is
            // saved before it is overwritten.
            for (int y = 0; y < 3; y++) {
                for (int x = -1; x <= 1; x++) {
                    BlockPos pos = BlockPos.containing(origin).offset(x, y, 1);
                    BlockState state = level.getBlockState(pos);
                    // Only the block state is saved and restored, so a block entity here would
                    // lose its data. The fixture therefore refuses to continue.
                    if (state.hasBlockEntity()) {
                        throw new IllegalStateException("Guandao fixture intersects a block entity");
                    }
                    restored.put(pos, state);
                    level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                }
            }
            ActionController.input(player, PRESS, now);
            ActionController.input(player, RELEASE, now + EPS);
            player.charge();
            // Advances well past the first stage's contact. The front cow must keep its health
            // because the wall blocks line of sight.
            ActionController.advance(player, now + action.stages().getFirst().duration() * 20.0 + EPS);
            report.check(targets.getFirst().getHealth() == expected[0],
                    "Guandao uses real block line-of-sight and cannot strike through a wall");

            // Replacing the held stack cancels both the current and the queued stroke.
            now += 100.0;
            ActionController.input(player, PRESS, now);
            ActionController.input(player, RELEASE, now + EPS);
            // The press after the first release queues a second stroke, which the size-two check
            // confirms before cancellation.
            ActionController.input(player, PRESS, now + 0.001);
            report.check(ActionController.snapshot(player).starts().size() == 2,
                    "Guandao cancellation includes a queued stroke");
            // A new stack of the same item still counts as a replacement. The action has to detect
            // the changed stack, not the changed item type.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            ActionController.advance(player, now + 100.0);
            report.check(ActionController.snapshot(player) == null && targets.getFirst().getHealth() == expected[0],
                    "Replacing the actual held stack cancels both current and queued guandao contacts");
            // The wall is removed before the boosted run so the 5.6-block target is reachable. The
            // finally block writes the same states again without harm.
            restored.forEach(level::setBlockAndUpdate);

            now += 200.0;
            report.check(FerventEmotions.activate(player), "Guandao active request succeeds");
            ActionController.input(player, PRESS, now);
            ActionController.input(player, RELEASE, now + EPS);
            ActionNetwork.State boosted = ActionController.snapshot(player);
            // The Fervent activation must show up as exactly 1.2 times the base action speed in
            // the snapshot.
            report.check(Math.abs(boosted.speed() - action.baseSpeed() * 1.2) < 1.0e-6,
                    "Active attack speed scales the real guandao action clock");
            LivingEntity distant = targets.get(3); // 5.6 blocks away.
            // Clears the distant target's effects so its burning count starts at zero and can be
            // checked as two per boosted strike.
            distant.removeAllEffects();
            float healthBefore = distant.getHealth();
            double start = now;
            // Each boosted stage must damage the 5.6-block target: 20 for stages one and two, 25
            // for three and four. Burning must reach 2, 4, 6 and then 8 stacks.
            for (int stage = 0; stage < 4; stage++) {
                // Queue the next stage.
                if (stage < 3) {
                    ActionController.input(player, PRESS, start + 0.001);
                    ActionController.input(player, RELEASE, start + 0.002);
                }
                player.charge();
                // Marker ticks are converted with the boosted speed, so they come earlier than in
                // the unboosted loop.
                ActionController.advance(player, start
                        + action.stages().get(stage).markers().getFirst().seconds() * 20.0 / boosted.speed()
                        + EPS);
                healthBefore -= stage >= 2 ? 25.0F : 20.0F;
                report.check(distant.getHealth() == healthBefore
                                && distant.getEffect(ModEffects.BURNING).getAmplifier() + 1 == (stage + 1) * 2,
                        "Every boosted strike reaches beyond five blocks and adds two Burning stacks");
                if (stage < 3) {
                    start = ActionController.snapshot(player).starts().get(stage + 1);
                }
            }
            // Resets action, effects and facing so the shared defense verification starts from a
            // neutral player.
            ActionController.cancel(player);
            player.removeAllEffects();
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            new RuntimeMimicryVerification(report).verifyDefense(
                    player, targets.getFirst(), level.getGameTime(), true);
            // The helper order matters: each helper assumes the player data it sets or the state
            // left by the one before it.
            verifyBurningMultipliers(player, targets.getFirst());
            verifyThrustAndGround(player, player::charge, targets, origin);
            verifyCharged(player, player::charge, targets.getFirst(), origin);
            verifyChargedTerrain(player, origin);
            verifyReverseScale(player, player::charge, targets.getFirst(), origin);
            verifyPackets(player);
        } finally {
            // Cleanup runs in this order so that no EGO state, effect, action or player data
            // survives on a reused player id. Blocks are restored before the entities are
            // discarded.
            FieryInvitationEgo.clear(player);
            XiaoEgoTransformation.clear(player);
            player.removeAllEffects();
            ActionController.cancel(player);
            PlayerDataManager.forget(player);
            restored.forEach(level::setBlockAndUpdate);
            targets.forEach(Entity::discard);
            player.discard();
        }
        LogUtils.getLogger().info("Long Sheng Jiu Zi runtime verification: PASS "
                + "(ranges, contacts, burning, input, obstruction, cancellation).");
    }

    /** Checks the Fervent and EGO Burning multipliers on ordinary hits and parry counters. */
    private void verifyBurningMultipliers(FakePlayer player, LivingEntity target) {
        // Adds the standing_alone entry to the same data shape used in verify.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                1, Map.of(), "carmen:fixer", Map.of("carmen:fixer", "xiao"),
                Map.of("carmen:liu_association", Map.of(), "carmen:fervent_emotions", Map.of(),
                        "carmen:standing_alone", Map.of())));
        ActionInput use = new ActionInput(ActionInput.Button.USE, true);
        ActionInput releaseUse = new ActionInput(ActionInput.Button.USE, false);
        // Each sample is {Fervent on, EGO on, expected stacks from an ordinary hit, extra stacks
        // from a counter}. The base is one stack per hit and two per counter, and each of Fervent
        // and EGO doubles it independently: for both, 1 × 2 × 2 = 4 and 2 × 2 × 2 = 8.
        for (int[] sample : new int[][]{
                {0, 0, 1, 2}, {1, 0, 2, 4}, {0, 1, 2, 4}, {1, 1, 4, 8}}) {
            ActionController.cancel(player);
            player.removeAllEffects();
            target.removeAllEffects();
            target.setHealth(target.getMaxHealth());
            // The attachment alone is not enough: refresh must run afterwards so the
            // transformation follows the flag.
            player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, sample[1] == 1);
            XiaoEgoTransformation.refresh(player);
            if (sample[0] == 1) {
                player.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS, 100));
            }
            double now = player.level().getGameTime();
            float before = target.getHealth();
            ActionController.input(player, PRESS, now);
            ActionController.input(player, RELEASE, now + EPS);
            ActionNetwork.State attack = ActionController.snapshot(player);
            // Contact tick of the first stage's first marker, at the speed the snapshot reports
            // for this sample.
            double contact = now + LongShengJiuZiAttackDefinition.ACTION.stages().getFirst().markers().getFirst()
                    .seconds() * 20.0 / attack.speed();
            ActionController.advance(player, contact + EPS);
            // The burning count after one ordinary hit must equal sample[2] exactly, because the
            // target was cleared at the start of the iteration.
            report.check(target.getHealth() < before && target.getEffect(ModEffects.BURNING).getAmplifier() + 1
                            == sample[2],
                    "Guandao ordinary hit applies base one with independent Fervent/EGO multipliers: "
                            + Arrays.toString(sample));

            // A sentinel pulse value. After the counter it must still read 7, showing the counter
            // does not reset pulse progress.
            target.setData(ModAttachments.BURNING_PULSE, 7);
            ActionController.cancel(player);
            // A parried melee hit starts the counter.
            ActionController.input(player, use, now);
            LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(player,
                    new DamageContainer(player.damageSources().mobAttack(target), 10.0F));
            NeoForge.EVENT_BUS.post(incoming);
            ActionNetwork.State counter = ActionController.snapshot(player);
            report.check(incoming.isCanceled() && counter.action().equals(LongShengJiuZiDefenseDefinition.COUNTER.id())
                            && target.getEffect(ModEffects.BURNING).getAmplifier() + 1 == sample[2],
                    "Successful guandao parry adds no Burning until its counter actually lands");
            ActionController.input(player, releaseUse, now + EPS);
            // The counter's contact is measured from its own recorded start and speed, not from
            // the attack's.
            contact = counter.starts().getFirst() + LongShengJiuZiDefenseDefinition.COUNTER.stages().getFirst()
                    .markers().getFirst().seconds() * 20.0 / counter.speed();
            before = target.getHealth();
            ActionController.advance(player, contact + EPS);
            MobEffectInstance burn = target.getEffect(ModEffects.BURNING);
            // The new total is the hit stacks plus the counter stacks, and the duration must equal
            // burningDuration of that total. Prior stacks add once and are not multiplied, and the
            // pulse stays at 7.
            report.check(target.getHealth() < before && burn.getAmplifier() + 1 == sample[2] + sample[3]
                            && burn.getDuration() == FerventEmotions.burningDuration(sample[2] + sample[3])
                            && target.getData(ModAttachments.BURNING_PULSE) == 7,
                    "Guandao counter adds base two with independent multipliers, refreshing duration without multiplying prior stacks or resetting pulse: "
                            + Arrays.toString(sample));
            // A whole tick later the stack count must not change again, so the counter's marker
            // resolves only once.
            ActionController.advance(player, contact + 1.0);
            report.check(target.getEffect(ModEffects.BURNING).getAmplifier() + 1 == sample[2] + sample[3],
                    "A resolved counter cannot add Burning again on subsequent action ticks");
        }

        // The last sample leaves 4 stacks from the hit plus 8 from the counter, 12 in total, and
        // keeps Fervent and EGO active.
        ActionController.cancel(player);
        double now = player.level().getGameTime();
        ActionController.input(player, use, now);
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(player,
                new DamageContainer(player.damageSources().mobAttack(target), 10.0F));
        NeoForge.EVENT_BUS.post(incoming);
        ActionNetwork.State counter = ActionController.snapshot(player);
        // Both bonuses are removed after the parry but before impact. Reading them at impact gives
        // the bare two stacks, so 12 + 2 = 14.
        player.removeEffect(ModEffects.FERVENT_EMOTIONS);
        XiaoEgoTransformation.clear(player);
        ActionController.advance(player, now + 30.0);
        report.check(incoming.isCanceled() && counter.action().equals(LongShengJiuZiDefenseDefinition.COUNTER.id())
                        && target.getEffect(ModEffects.BURNING).getAmplifier() + 1 == 14,
                "Counter reads bonuses at impact: reverted and expired effects leave only two new stacks on twelve existing stacks");
    }

    /**
     * Common reset for the charged and Reverse Scale tests. It cancels the action, clears EGO and
     * effects, puts the player on the ground at origin facing +z with a new weapon stack, sets the
     * gauge and the transformed flag, and restores the target to 1000 health two blocks ahead.
     */
    private void prepareCharged(FakePlayer player, LivingEntity target, Vec3 origin, float meter, boolean heat) {
        ActionController.cancel(player);
        XiaoEgoTransformation.clear(player);
        player.removeAllEffects();
        player.setPos(origin);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.setOnGround(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
        // The gauge value is set before refresh so the transformation sees this meter when it
        // re-evaluates.
        player.setData(ModAttachments.XIAO_EGO_GAUGE, meter);
        player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
        XiaoEgoTransformation.refresh(player);
        // Fervent lasts 160 ticks, long enough to cover the holds and counters these fixtures run.
        if (heat) {
            player.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS, 160));
        }
        target.removeAllEffects();
        // The target's maximum health is the 1000 set when the cows were spawned, so this restores
        // it to full.
        target.setHealth(1_000.0F);
        target.setPos(origin.add(0, 0, 2.0));
    }

    /**
     * Adds reverse_scale and the Xiao awakening to the skills and keeps attack speed 4 as the
     * baseline. The manual counter, automatic detonation, drain, interruption, stack loss and
     * story-EGO cases then run in sequence on the same player and target.
     */
    private void verifyReverseScale(FakePlayer player, Runnable strength, LivingEntity target, Vec3 origin) {
        CallOfCarmenPlayerData skills = new CallOfCarmenPlayerData(
                1, Map.of(), "carmen:fixer", Map.of("carmen:fixer", "xiao"),
                Map.of("carmen:liu_association", Map.of(), "carmen:fervent_emotions", Map.of(),
                        "carmen:standing_alone", Map.of(), "carmen:reverse_scale", Map.of()))
                .withXiaoAwakening();
        PlayerDataManager.set(player, skills);
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
        double now = player.level().getGameTime();
        ActionInput use = new ActionInput(ActionInput.Button.USE, true);
        ActionInput release = new ActionInput(ActionInput.Button.USE, false);

        // Every stroke at attack speeds 2, 4 and 9; Fervent is varied only at 4.
        for (double attackSpeed : new double[]{2.0, 4.0, 9.0}) for (boolean heat : new boolean[]{false, true}) {
            if (attackSpeed != 4.0 && heat) continue;
            for (int stroke = 0; stroke < 3; stroke++) {
                prepareCharged(player, target, origin, 5.0F, heat);
                player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(attackSpeed);
                // Find a seed whose first draw selects this stroke.
                long seed = 0;
                while (RandomSource.create(seed).nextInt(3) != stroke) {
                    seed++;
                }
                ActionController.input(player, use, now);
                // The seed is set after the USE press and before the incoming hit, so the draw
                // made while resolving the parry is the first one from this seed.
                player.getRandom().setSeed(seed);
                LivingIncomingDamageEvent incoming = reverseScaleIncoming(player,
                        player.damageSources().mobAttack(target));
                ActionNetwork.State counter = ActionController.snapshot(player);
                // A meter of 5 must stay at 5: below fifty the manual Reverse Scale counter costs
                // nothing.
                report.check(incoming.isCanceled() && counter != null
                                && ReverseScaleDefinition.stroke(counter.action()) == stroke
                                && XiaoEgoGauge.amount(player) == 5.0F,
                        "Manual Reverse Scale chooses the authoritative random stroke and remains free below fifty");
                report.check(!target.hasEffect(ModEffects.BURNING), "Parry success itself adds no Burning");

                ActionDefinition definition = ReverseScaleDefinition.ACTIONS.get(stroke);
                // Hit and end ticks of the chosen counter, both measured from now at the counter's
                // own speed.
                double hit = now + definition.stages().getFirst().markers().getFirst().seconds() * 20.0
                        / counter.speed();
                double end = now + definition.stages().getFirst().duration() * 20.0 / counter.speed();
                // ordinaryEnd is where the plain counter would end at the weapon's playback speed.
                // referenceSpeed is the speed that fits the stroke's reference seconds into that
                // span. For example, a 10-tick plain counter and a 1.0-second reference give 20 /
                // 10 = 2.
                double ordinaryEnd = now + LongShengJiuZiDefenseDefinition.COUNTER.stages().getFirst().duration()
                        * 20.0 / LongShengJiuZiWeaponActions.COUNTER.playbackSpeed(player);
                double referenceSpeed = LongShengJiuZiAttackDefinition.INSTANCE.strokes().get(stroke)
                        .counterReferenceSeconds() * 20.0 / (ordinaryEnd - now);
                // The counter must run at referenceSpeed, end earlier than the plain counter by
                // exactly 2.5 / referenceSpeed ticks, and have no pause tick.
                report.check(Math.abs(counter.speed() - referenceSpeed) < 1.0e-4
                                && end < ordinaryEnd
                                && Math.abs(ordinaryEnd - end - 2.5 / referenceSpeed) < 1.0e-4
                                && counter.pauseTick() < 0.0,
                        "Every random counter preserves its prior speed and shortens only its force phase without a held-charge pause");
                // After USE is released, a second hit must still be canceled without replacing the
                // action instance or charging the gauge again.
                ActionController.input(player, release, now + EPS);
                LivingIncomingDamageEvent protectedHit = reverseScaleIncoming(player,
                        player.damageSources().mobAttack(target));
                report.check(protectedHit.isCanceled()
                                && ActionController.snapshot(player).instance() == counter.instance()
                                && XiaoEgoGauge.amount(player) == 5.0F,
                        "Incoming contacts during counter protection neither restart the action nor charge another fee");
                // Place the target at full-charge reach.
                target.setPos(origin.add(0, 0, heat ? 11.0 : 9.0));
                target.level().getChunkAt(target.blockPosition());
                // Three prior stacks and pulse 7 show that the counter adds stacks without
                // touching existing stacks or pulse progress.
                FerventEmotions.applyBurning(player, target, 3);
                target.setData(ModAttachments.BURNING_PULSE, 7);
                strength.run();
                ActionController.advance(player, hit - EPS);
                report.check(target.getHealth() == 1_000.0F, "Accelerated full-charge counter has no early hit");
                ActionController.advance(player, hit + EPS);
                // Base damage is 20, or 25 for stroke index 2, times the 1.5 full-charge factor
                // and the 1.2 EGO factor. That gives 36, or 45 for stroke 2.
                float expectedDamage = (stroke == 2 ? 25.0F * 1.5F : 20.0F * 1.5F) * 1.2F;
                report.check(Math.abs(target.getHealth() - (1_000.0F - expectedDamage)) < 0.001
                                && target.getEffect(ModEffects.BURNING).getAmplifier() + 1
                                == 3 + (heat ? 32 : 16)
                                && target.getData(ModAttachments.BURNING_PULSE) == 7,
                        "Counter uses full-charge damage/reach and adds sixteen or thirty-two stacks without changing prior stacks or pulse");
                ActionController.advance(player, hit + 2 * EPS);
                report.check(Math.abs(target.getHealth() - (1_000.0F - expectedDamage)) < 0.001,
                        "A reverse-scale marker damages each target only once");
                // Past the counter's end the controller must be idle, because USE was already
                // released.
                ActionController.advance(player, end + EPS);
                report.check(ActionController.snapshot(player) == null,
                        "Released manual input ends the full response");
            }
        }
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);

        // Below fifty EGO, a melee contact on a held guard detonates the attacker's Burning for free.
        prepareCharged(player, target, origin, 49.99F, false);
        FerventEmotions.applyBurning(player, target, 20);
        target.invulnerableTime = 0;
        ActionController.input(player, use, now - 8.0);
        ActionController.advance(player, now);
        LivingIncomingDamageEvent below = reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        // Half of 20 stacks is consumed and tripled: 10 × 3 = 30, so health is 970 and 10 stacks
        // remain. The gauge is unchanged.
        report.check(below.isCanceled() && target.getHealth() == 970.0F
                        && ActionController.snapshot(player).action().equals(LongShengJiuZiDefenseDefinition.GUARD.id())
                        && XiaoEgoGauge.amount(player) == 49.99F
                        && target.getEffect(ModEffects.BURNING).getAmplifier() + 1 == 10,
                "Automatic detonation works below fifty without spending EGO and deals three times the consumed Burning");

        // At exactly fifty EGO, a contact at the parry-window end is handled by the held guard.
        prepareCharged(player, target, origin, 50.0F, false);
        FerventEmotions.applyBurning(player, target, 20);
        target.invulnerableTime = 0;
        // Pressing six ticks back without advancing puts the contact at the point the check calls
        // the parry-window end. The guard must handle it and the gauge must stay at exactly 50.
        ActionController.input(player, use, now - 6.0);
        LivingIncomingDamageEvent boundary = reverseScaleIncoming(player,
                player.damageSources().mobAttack(target));
        report.check(boundary.isCanceled()
                        && ActionController.snapshot(player).action().equals(LongShengJiuZiDefenseDefinition.GUARD.id())
                        && XiaoEgoGauge.amount(player) == 50.0F,
                "A melee contact at the fixed parry-window end advances held guard before the free automatic detonation");

        prepareCharged(player, target, origin, 5.0F, false);
        // The drain loop below shows that one tick at now - 20 lowers the gauge by five, so this
        // meter reaches zero before the manual parry.
        XiaoEgoGauge.tick(player, (long) now - 20L);
        ActionController.input(player, use, now);
        LivingIncomingDamageEvent depleted = reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        report.check(depleted.isCanceled() && !XiaoEgoTransformation.active(player)
                        && ActionController.snapshot(player).action()
                        .equals(LongShengJiuZiDefenseDefinition.COUNTER.id()),
                "Meter depleted at a manual parry still permits the ordinary non-EGO counter");

        // Rear melee and non-melee hazards are not detonated.
        prepareCharged(player, target, origin, 60.0F, false);
        FerventEmotions.applyBurning(player, target, 20);
        ActionController.input(player, use, now - 8.0);
        ActionController.advance(player, now);
        // The target moves behind the player. Neither that melee hit nor fall damage may be
        // canceled or cost EGO.
        target.setPos(origin.add(0, 0, -2.0));
        LivingIncomingDamageEvent rear = reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        LivingIncomingDamageEvent fall = reverseScaleIncoming(player, player.damageSources().fall());
        report.check(!rear.isCanceled() && !fall.isCanceled() && XiaoEgoGauge.amount(player) == 60.0F
                        && ActionController.snapshot(player).action().equals(LongShengJiuZiDefenseDefinition.GUARD.id()),
                "Automatic parry rejects rear melee and non-melee hazards without spending");
        target.setPos(origin.add(0, 0, 2.0));
        // The arrow is only used as the direct entity of the damage source and is never added to
        // the level. The finally block discards it regardless.
        Arrow arrow = EntityType.ARROW.create(player.level(), EntitySpawnReason.COMMAND);
        try {
            arrow.setPos(target.position());
            LivingIncomingDamageEvent projectile = reverseScaleIncoming(player,
                    player.damageSources().arrow(arrow, target));
            // A guarded arrow is reduced from 10 to 1.6 but not canceled, and the guard action
            // stays in place.
            report.check(!projectile.isCanceled() && Math.abs(projectile.getAmount() - 1.6F) < 0.001
                            && XiaoEgoGauge.amount(player) == 60.0F
                            && ActionController.snapshot(player).action()
                            .equals(LongShengJiuZiDefenseDefinition.GUARD.id()),
                    "A guarded projectile never becomes an automatic melee counter");
        } finally {
            arrow.discard();
        }

        // Detonation of Burning applied by another owner, with a Burning bystander nearby.
        FakePlayer burnOwner = new FakePlayer(player.level(), new GameProfile(UUID.randomUUID(), "[PM-BurnOwner]"));
        Cow bystander = EntityType.COW.create(player.level(), EntitySpawnReason.COMMAND);
        // Knockback resistance is set to zero so that any knockback from the detonation would show
        // in the momentum check. The original value is restored in the finally block.
        AttributeInstance resistance = target.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        double originalResistance = resistance.getBaseValue();
        try {
            resistance.setBaseValue(0.0);
            bystander.setPos(origin.add(0.5, 0, 2.0));
            bystander.setNoAi(true);
            bystander.setNoGravity(true);
            player.level().getChunkAt(bystander.blockPosition());
            report.check(player.level().addFreshEntity(bystander), "Detonation bystander enters real area queries");
            // A bystander with 30 stacks half a block to the side shows whether the detonation
            // spreads damage or stack consumption to its neighbours.
            FerventEmotions.applyBurning(player, bystander, 30);
            float bystanderHealth = bystander.getHealth();
            // Stack counts on both sides of the twenty threshold, including odd values: consumed
            // is (n + 1) / 2, so 21 gives 11 consumed and 10 left, and 99 gives 50 consumed and 49
            // left.
            for (int stacks : new int[]{0, 19, 20, 21, 99}) {
                prepareCharged(player, target, origin, 1.0F, true);
                // The stacks are applied by a different player, to check that detonation accepts
                // Burning owned by someone else and keeps that owner.
                FerventEmotions.applyBurning(burnOwner, target, stacks);
                target.invulnerableTime = 0;
                if (stacks > 0) {
                    target.setData(ModAttachments.BURNING_PULSE, 7);
                }
                // Duration and owner are recorded before the hit so the residual effect can be
                // compared with them.
                MobEffectInstance original = target.getEffect(ModEffects.BURNING);
                int duration = original == null ? 0 : original.getDuration();
                Optional<UUID> owner = target.getData(ModAttachments.BURNING_OWNER);
                ActionController.input(player, use, now - 8.0);
                ActionController.advance(player, now);
                ActionNetwork.State guard = ActionController.snapshot(player);
                // Momentum is set just before the event. It must be unchanged afterwards, which
                // rules out vanilla knockback.
                Vec3 momentum = new Vec3(0.125, 0.2, 0.3);
                target.setDeltaMovement(momentum);
                LivingIncomingDamageEvent hit = reverseScaleIncoming(player, player.damageSources().mobAttack(target));
                int consumed = stacks >= 20 ? (stacks + 1) / 2 : 0;
                MobEffectInstance residual = target.getEffect(ModEffects.BURNING);
                // Zero and 19 stacks must fall back to the guard (not canceled) with health still
                // 1000. From 20 up, health drops by consumed × 3, for example 1000 - 33 = 967 at
                // 21 stacks.
                report.check(hit.isCanceled() == stacks >= 20
                                && Math.abs(target.getHealth() - (1_000.0F - consumed * 3.0F)) < 0.001
                                && XiaoEgoGauge.amount(player) == 1.0F
                                && (residual == null ? 0 : residual.getAmplifier() + 1) == stacks - consumed,
                        "Automatic detonation gates at twenty, rounds odd halves up and triples consumed stacks without spending or refilling EGO");
                report.check(target.getDeltaMovement().equals(momentum),
                        "Detonation adds no random vanilla knockback and preserves the attacker's existing momentum");
                report.check((residual == null || residual.getDuration() == duration
                                && target.getData(ModAttachments.BURNING_PULSE) == 7)
                                && target.getData(ModAttachments.BURNING_OWNER).equals(owner),
                        "Detonation preserves residual Burning duration, pulse progress and original attribution");
                // After detonating, the same guard instance remains and no counter protection
                // applies: a fall event is not canceled.
                report.check(ActionController.snapshot(player).instance() == guard.instance()
                                && !DurandalParry.counterProtected(player)
                                && !reverseScaleIncoming(player, player.damageSources().fall()).isCanceled(),
                        "Automatic detonation leaves guard intact without full-counter hazard protection");
                // Ten ticks later the target has taken no further damage, and the bystander's
                // health and stack count are as before.
                ActionController.advance(player, now + 10.0);
                report.check(Math.abs(target.getHealth() - (1_000.0F - consumed * 3.0F)) < 0.001
                                && bystander.getHealth() == bystanderHealth
                                && bystander.getEffect(ModEffects.BURNING).getAmplifier() + 1 == 30,
                        "Detonation has no delayed charged strike, area damage or Burning consumption on a bystander");
                ActionController.input(player, release, now + 11.0);
                report.check(!ActionController.isActing(player),
                        "Release exits the retained guard immediately");
            }
        } finally {
            bystander.discard();
            resistance.setBaseValue(originalResistance);
        }

        // Natural drain settles before the detonation.
        for (int meter : new int[]{5, 6}) {
            prepareCharged(player, target, origin, meter, false);
            FerventEmotions.applyBurning(player, target, 20);
            target.invulnerableTime = 0;
            XiaoEgoGauge.tick(player, (long) now - 20L);
            ActionController.input(player, use, now - 8.0);
            ActionController.advance(player, now);
            LivingIncomingDamageEvent drained = reverseScaleIncoming(player,
                    player.damageSources().mobAttack(target));
            report.check(drained.isCanceled() == meter > 5 && XiaoEgoGauge.amount(player) == meter - 5
                            && XiaoEgoTransformation.active(player) == meter > 5
                            && target.getHealth() == (meter > 5 ? 970 : 1_000)
                            && target.getEffect(ModEffects.BURNING).getAmplifier() + 1 == (meter > 5 ? 10 : 20),
                    "Automatic detonation settles natural drain: one remaining EGO works for free, depleted form preserves Burning");
        }

        // Repeated contacts within one held guard.
        prepareCharged(player, target, origin, 1.0F, false);
        // Forty stacks: the first contact consumes 20 for 60 damage, and the second consumes 10
        // for 30 more, giving 910 in total with 10 stacks left.
        FerventEmotions.applyBurning(player, target, 40);
        ActionController.input(player, use, now - 8.0);
        ActionController.advance(player, now);
        target.invulnerableTime = 0;
        LivingIncomingDamageEvent first = reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        target.invulnerableTime = 0;
        // invulnerableTime is cleared before the second contact only. The third contact has 10
        // stacks, below the threshold, so it falls back to the guard and is not canceled.
        LivingIncomingDamageEvent second = reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        LivingIncomingDamageEvent third = reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        report.check(first.isCanceled() && second.isCanceled() && !third.isCanceled()
                        && XiaoEgoGauge.amount(player) == 1.0F && Math.abs(target.getHealth() - 910.0F) < 0.001
                        && target.getEffect(ModEffects.BURNING).getAmplifier() + 1 == 10,
                "Separate automatic contacts halve current stacks without EGO cost; insufficient Burning falls back to guard");

        // A fresh parry interrupts an enhanced counter.
        for (int remaining : new int[]{1, 100}) {
            prepareCharged(player, target, origin, remaining, false);
            ActionController.input(player, use, now);
            reverseScaleIncoming(player, player.damageSources().mobAttack(target));
            report.check(ReverseScaleDefinition.isCounter(ActionController.snapshot(player).action()),
                    "Defense interruption fixture starts a real Reverse Scale counter");
            if (remaining == 1) {
                XiaoEgoGauge.tick(player, (long) now + 20L);
            }
            // The gauge after the counter started. A fresh parry must not refund it or charge it
            // again.
            float paid = XiaoEgoGauge.amount(player);

            ActionController.input(player, release, now);
            ActionController.input(player, use, now);
            report.check(ActionController.snapshot(player).action()
                            .equals(LongShengJiuZiDefenseDefinition.PARRY.id())
                            && !DurandalParry.counterProtected(player)
                            && XiaoEgoGauge.amount(player) == paid
                            && XiaoEgoTransformation.active(player) == remaining > 1,
                    "Fresh parry cancels enhanced counter protection and its depleted-form allowance immediately");

            ActionController.input(player, release, now);
            // A hundred ticks later the interrupted counter must have produced no damage or
            // Burning.
            ActionController.advance(player, now + 100.0);
            report.check(target.getHealth() == 1_000.0F && !target.hasEffect(ModEffects.BURNING),
                    "Interrupted enhanced counter cannot leave delayed full-charge damage or Burning");
        }

        // A free manual full-charge counter still lands if drain empties the last EGO meanwhile.
        prepareCharged(player, target, origin, 1.0F, false);
        ActionController.input(player, use, now);
        reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        // The drain empties the last EGO during an accepted free counter. The transformation stays
        // active until the stroke completes.
        XiaoEgoGauge.tick(player, (long) now + 20L);
        report.check(XiaoEgoTransformation.active(player) && XiaoEgoGauge.amount(player) == 0.0F,
                "Natural depletion during a free manual full-charge counter preserves that accepted stroke");
        ActionController.input(player, release, now + EPS);
        strength.run();
        ActionController.advance(player, now + 20.0);
        // Sixteen stacks is the same full-charge, no-Fervent amount as in the random-counter loop.
        // The transformation ends once the stroke completes.
        report.check(!XiaoEgoTransformation.active(player) && target.hasEffect(ModEffects.BURNING)
                        && target.getEffect(ModEffects.BURNING).getAmplifier() + 1 == 16,
                "Depleted manual counter still lands its full enhanced hit, then reverts on completion");

        // Losing the original weapon stack is also a defense interruption.
        prepareCharged(player, target, origin, 100.0F, false);
        ActionController.input(player, use, now);
        reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        // Emptying the main hand while a counter is active must end both the action and its
        // protection on the next advance.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ActionController.advance(player, now + 1.0);
        report.check(!ActionController.isActing(player) && !DurandalParry.counterProtected(player),
                "Switching the main-hand stack cancels the counter and its protection");

        // Story EGO without the purchased Reverse Scale skill.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                1, Map.of(), "carmen:fixer", Map.of("carmen:fixer", "xiao"),
                Map.of("carmen:liu_association", Map.of(), "carmen:fervent_emotions", Map.of())));
        prepareCharged(player, target, origin, 0.0F, false);
        FieryInvitationEgo.grant(player);
        player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
        player.setData(ModAttachments.XIAO_EGO_GAUGE, 1.0F);
        XiaoEgoTransformation.refresh(player);
        ActionController.input(player, use, now - 8.0);
        ActionController.advance(player, now);
        // With no Burning on the attacker, the story grant must not cancel the hit and the guard
        // stays.
        LivingIncomingDamageEvent storyWithoutBurning = reverseScaleIncoming(player,
                player.damageSources().mobAttack(target));
        report.check(!storyWithoutBurning.isCanceled() && XiaoEgoGauge.amount(player) == 1.0F
                        && ActionController.snapshot(player).action()
                        .equals(LongShengJiuZiDefenseDefinition.GUARD.id()),
                "Story automatic detonation still requires Burning on the attacker");
        FerventEmotions.applyBurning(player, target, 20);
        target.invulnerableTime = 0;
        LivingIncomingDamageEvent story = reverseScaleIncoming(player,
                player.damageSources().mobAttack(target));
        // The same 20-stack detonation as before (970 health, 10 stacks left) at one EGO, with no
        // skill added to the player data.
        report.check(story.isCanceled()
                        && ActionController.snapshot(player).action()
                        .equals(LongShengJiuZiDefenseDefinition.GUARD.id())
                        && !PlayerDataManager.get(player).hasSkill("carmen:reverse_scale")
                        && XiaoEgoGauge.amount(player) == 1.0F
                        && target.getHealth() == 970.0F
                        && FerventEmotions.burningStacks(target) == 10,
                "Story EGO grants free tripled detonation at one EGO without a permanent skill purchase");

        FieryInvitationEgo.clear(player);
        ActionController.advance(player, now + 1.0);
        report.check(!ReverseScale.active(player)
                        && ActionController.snapshot(player) != null
                        && ActionController.snapshot(player).action()
                        .equals(LongShengJiuZiDefenseDefinition.GUARD.id())
                        && !PlayerDataManager.get(player).hasSkill("carmen:reverse_scale"),
                "Story cleanup revokes detonation while leaving the ordinary held guard intact");
        FerventEmotions.applyBurning(player, target, 20);
        // The stack count is read back instead of assumed, because 20 are added on top of whatever
        // the story detonation left.
        int remainingStacks = FerventEmotions.burningStacks(target);
        LivingIncomingDamageEvent afterStory = reverseScaleIncoming(player,
                player.damageSources().mobAttack(target));
        // After the story grant is revoked, the guard reduces the 10-damage hit to 4 but does not
        // cancel it or consume any stacks.
        report.check(!afterStory.isCanceled()
                        && Math.abs(afterStory.getAmount() - 4.0F) < 0.001
                        && FerventEmotions.burningStacks(target) == remainingStacks,
                "Revoked story authorization cannot consume Burning or cancel a new hit");

        ActionController.input(player, release, now + 2.0);
        // Granting again and pressing USE must produce an enhanced counter. Clearing the grant
        // must then stop it on the next advance.
        FieryInvitationEgo.grant(player);
        player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
        XiaoEgoTransformation.refresh(player);
        ActionController.input(player, use, now);
        reverseScaleIncoming(player, player.damageSources().mobAttack(target));
        report.check(ReverseScaleDefinition.isCounter(ActionController.snapshot(player).action()),
                "Story authorization still grants the manual enhanced counter");
        FieryInvitationEgo.clear(player);
        ActionController.advance(player, now + 1.0);
        report.check(!ReverseScale.active(player) && !ActionController.isActing(player),
                "Story cleanup still cancels an active manual enhanced counter");
    }

    /**
     * Posts a 10-damage incoming event on the player through the NeoForge bus and returns it, so
     * callers can read isCanceled and the amount that the registered handlers left. Values such as
     * 1.6 and 4.0 in the checks are fractions of this 10.
     */
    private static LivingIncomingDamageEvent reverseScaleIncoming(FakePlayer player, DamageSource source) {
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(player,
                new DamageContainer(source, 10.0F));
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Checks the hold-to-charge rules per stage, charged reach and sweep shapes, forced reversion,
     * interruptions by parry and stack swap, and the exact windup boundary. Each case starts from
     * prepareCharged at full EGO unless it needs a lower meter.
     */
    private void verifyCharged(FakePlayer player, Runnable strength, LivingEntity target, Vec3 origin) {
        ActionDefinition base = LongShengJiuZiAttackDefinition.ACTION;
        double now = player.level().getGameTime();
        // Each of the 16 masks marks which of the four stages are held past their windup. For
        // example, mask 5 (binary 0101) charges stages one and three. Both speeds are run so that
        // speed capture can be checked.
        for (double attackSpeed : new double[]{4.0, 9.0}) for (int mask = 0; mask < 16; mask++) {
            prepareCharged(player, target, origin, 100.0F, false);
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(attackSpeed);
            ActionController.input(player, PRESS, now);
            ActionNetwork.State first = ActionController.snapshot(player);
            double start = now;
            double speed = first.speed();
            int confirmed = 0;
            for (int stage = 0; stage < 4; stage++) {
                boolean enhanced = (mask & 1 << stage) != 0;
                if (!enhanced) {
                    // An uncharged stage is released EPS after its start, before its windup can
                    // finish.
                    ActionController.input(player, RELEASE, start + EPS);
                }
                // At exactly the windup tick the action id must still encode only the stages
                // confirmed so far. Crossing it by EPS confirms the current stage.
                double due = start + LongShengJiuZiChargeDefinition.windup(stage) * 20.0 / speed;
                ActionController.advance(player, due);
                report.check(LongShengJiuZiChargeDefinition.mask(ActionController.snapshot(player).action())
                        == confirmed, "Guandao exact windup boundary remains ordinary");
                ActionController.advance(player, due + EPS);
                if (enhanced) {
                    confirmed |= 1 << stage;
                }
                // Extra hold ticks after the windup for charged stages 1 to 4: 0, 10, 25 and 20.
                // They feed progress(extra) and so the damage multiplier.
                double extra = enhanced ? (new double[]{0.0, 10.0, 25.0, 20.0})[stage] : 0.0;
                double release = due + extra + 2 * EPS;
                float before = target.getHealth();
                ActionController.advance(player, release);
                // However long the hold lasts, no damage may land until the release.
                report.check(target.getHealth() == before, "Guandao never auto-releases at or beyond full charge");
                ActionController.input(player, RELEASE, release);
                ActionNetwork.State state = ActionController.snapshot(player);
                // After release, the mask must match the confirmed bits, and the instance and
                // speed captured at the first press must not change.
                report.check(LongShengJiuZiChargeDefinition.mask(state.action()) == confirmed
                        && state.instance() == first.instance() && state.speed() == speed,
                        "Mixed guandao strokes retain instance, stage ownership and captured speed");
                if (stage < 3) {
                    // Presses after release cannot skip or prefill the next stage.
                    ActionController.input(player, PRESS, release + EPS);
                    ActionController.input(player, PRESS, release + 2 * EPS);
                    report.check(ActionController.snapshot(player).starts().size() == stage + 2,
                            "A held guandao press cannot skip or prefill multiple stages");
                }
                state = ActionController.snapshot(player);
                // Charged stages shift later starts, so each stage's start comes from the
                // controller rather than being computed.
                start = state.starts().get(stage);
                double hit = start + base.stages().get(stage).markers().getFirst().seconds() * 20.0 / speed;
                target.removeAllEffects();
                target.setHealth(1_000.0F);
                strength.run();
                // For charged stages one and two the target stands 4 blocks from the sector origin
                // at ±75 degrees, inside the 180-degree charged sweep and outside the sixty-degree
                // ordinary one. Half its height is subtracted so its box is centred on the sector
                // plane.
                if (enhanced && stage < 2) {
                    SweepVolume sector = LongShengJiuZiWeaponActions.volume(player, stage, 1.0, true);
                    double angle = Math.toRadians(stage == 1 ? -75.0 : 75.0);
                    target.setPos(sector.origin().add(sector.forward().scale(4.0 * Math.cos(angle)))
                            .add(sector.right().scale(4.0 * Math.sin(angle)))
                            .subtract(0, target.getBbHeight() * 0.5, 0));
                    report.check(!LongShengJiuZiWeaponActions.volume(player, stage, 1.0, false)
                                    .contains(target.getBoundingBox()),
                            "The charged flank target lies wholly outside the unchanged ordinary sector");
                } else if (enhanced && stage == 2) {
                    // Outside the ordinary thrust's length and radius.
                    target.setPos(origin.add(1.6, 0, 9.0));
                    report.check(!LongShengJiuZiWeaponActions.geometry(player, stage, 1.0, false)
                                    .contains(target.getBoundingBox()),
                            "The charged thrust target lies outside both the ordinary length and radius");
                } else {
                    target.setPos(origin.add(0, 0, 2.0));
                }
                ActionController.advance(player, hit - EPS);
                report.check(target.getHealth() == 1_000.0F,
                        "Charged guandao has no early ordinary contact");
                ActionController.advance(player, hit + EPS);
                // Base damage is 20 or 25 times the 1.2 EGO factor, times the charge multiplier
                // for charged stages. For example, an uncharged stage three deals 25 × 1.2 = 30.
                float damage = (float) ((stage >= 2 ? 25 : 20) * 1.2
                        * (enhanced ? LongShengJiuZiChargeDefinition.damageMultiplier(
                                LongShengJiuZiChargeDefinition.progress(extra)) : 1.0));
                report.check(Math.abs(target.getHealth() - (1_000.0F - damage)) < 0.001
                                && target.getEffect(ModEffects.BURNING).getAmplifier() + 1
                                == (enhanced ? 4 : 2),
                        "Guandao charge is 1.2..1.5 of its own strike plus independent EGO damage and extra Burning: "
                                + mask + "/" + stage);
                float after = target.getHealth();
                ActionController.advance(player, hit + 2 * EPS);
                report.check(target.getHealth() == after,
                        "Guandao charged contacts are consumed once");
                if (stage < 3) {
                    start = state.starts().get(stage + 1);
                }
            }
            // Past the last stage's end the controller must be idle, with no next cycle started.
            ActionController.advance(player, start + base.stages().getLast().duration() * 20.0 / speed + EPS);
            report.check(ActionController.snapshot(player) == null,
                    "Charged combo finishes without an automatic next cycle");
        }
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
        // Hold time scales the charged reach; Fervent adds to the base before scaling.
        for (boolean heat : new boolean[]{false, true}) for (double extra : new double[]{0, 10, 20, 45}) {
            prepareCharged(player, target, origin, 100.0F, heat);
            double scale = 1.0 + Math.min(extra / 20.0, 1.0);
            double radius = (heat ? 6 : 5) * scale;
            target.setPos(origin.add(0, 0, radius - 0.2));
            ActionController.input(player, PRESS, now);
            double speed = ActionController.snapshot(player).speed();
            double due = now + LongShengJiuZiChargeDefinition.windup(0) * 20.0 / speed;
            ActionController.advance(player, due + EPS);
            ActionNetwork.State paused = ActionController.snapshot(player);
            // The pause tick must equal the windup tick exactly, with no added delay.
            report.check(paused.pauseTick() == due,
                    "Guandao pauses immediately without a weapon morph delay");
            // An observer timeline paused at the same tick holds the windup pose.
            ActionTimeline observer = ActionTimeline.restore(LongShengJiuZiChargeDefinition.ACTIONS.get(1),
                    paused.starts(), speed);
            observer.pauseAt(paused.pauseTick());
            report.check(Math.abs(observer.seconds(due + 90.0)
                            - LongShengJiuZiChargeDefinition.windup(0)) < 0.0001,
                    "Both observers and owner stay on the authored preparation pose");
            ActionController.input(player, RELEASE, due + extra + EPS);
            ActionNetwork.State state = ActionController.snapshot(player);
            strength.run();
            ActionController.advance(player, state.starts().getFirst()
                    + base.stages().getFirst().markers().getFirst().seconds() * 20.0 / speed + EPS);
            report.check(target.getHealth() < 1_000.0F
                            && target.getEffect(ModEffects.BURNING).getAmplifier() + 1
                            == (heat ? 8 : 4),
                    "Charged radius reaches the real far target and all Burning multipliers compose");
            // Both sweep stages use the same charged checks: radius as derived above, 180 degrees
            // and a half-thickness of 0.5.
            for (int stage = 0; stage < 2; stage++) {
                SweepVolume volume = LongShengJiuZiWeaponActions.volume(player, stage, scale, true);
                report.check(volume.radius() == radius && volume.degrees() == 180.0
                                && volume.halfThickness() == 0.5,
                        "Charged sweeps use 180 degrees with unchanged thickness; Fervent addition precedes radius scaling");
                // At 0.8 of the radius, ±89 degrees must be inside and ±91 outside, so the sector
                // ends exactly at the attacker's sides.
                for (double angle : new double[]{-91.0, -89.0, 89.0, 91.0}) {
                    Vec3 point = volume.origin().add(volume.forward()
                            .scale(radius * 0.8 * Math.cos(Math.toRadians(angle))))
                            .add(volume.right().scale(radius * 0.8 * Math.sin(Math.toRadians(angle))));
                    report.check(volume.contains(new AABB(point, point).inflate(0.001)) == Math.abs(angle) < 90.0,
                            "Both charged sweeps include the ninety-degree edges without hitting behind the attacker");
                }
                // A point at a tenth of the radius must still be contained, whatever inner gap the
                // visuals draw.
                Vec3 near = volume.origin().add(volume.forward().scale(radius * 0.1));
                report.check(volume.contains(new AABB(near, near).inflate(0.001)),
                        "The visual inner gap never removes close-range damage");
            }
            LongShengJiuZiWeaponActions.AttackGeometry thrust =
                    LongShengJiuZiWeaponActions.geometry(player, 2, scale, true);
            LongShengJiuZiWeaponActions.AttackGeometry cleave =
                    LongShengJiuZiWeaponActions.geometry(player, 3, scale, true);
            // The thrust length is 6, or 7 with Fervent, times scale, and the radius is 1.5 ×
            // scale. Fervent changes only the length.
            report.check(thrust.length() == (heat ? 7 : 6) * scale
                            && thrust.radius() == 1.5 * scale,
                    "Charged thrust scales length and radius, while Fervent adds only to length before scaling");
            // Points 0.01 inside and 0.01 outside the scaled radius, two blocks along the thrust.
            Vec3 side = thrust.origin().add(1.5 * scale - 0.01, 0, 2.0);
            Vec3 outside = thrust.origin().add(1.5 * scale + 0.01, 0, 2.0);
            report.check(thrust.contains(new AABB(side, side).inflate(0.001))
                            && !thrust.contains(new AABB(outside, outside).inflate(0.001))
                            && LongShengJiuZiWeaponActions.geometry(player, 2, 1.0, false).radius() == 1.0,
                    "Charged thrust includes its wider radial edge, rejects beyond it and preserves ordinary radius");
            // The charged cleave keeps the ordinary blade (radius 5 or 6, 120 degrees,
            // half-thickness 1.5). Only the impact radius, 4 or 5 times scale, grows, with the
            // same 0.5 below and 2.5 above.
            report.check(cleave.swing().radius() == (heat ? 6 : 5)
                            && cleave.swing().degrees() == 120.0
                            && cleave.swing().halfThickness() == 1.5
                            && cleave.radius() == (heat ? 5 : 4) * scale
                            && cleave.impact().below() == 0.5 && cleave.impact().above() == 2.5,
                    "Charged cleave retains its ordinary blade sector and height while only the impact radius grows");
        }

        // EGO gain never cancels the final-stroke forced reversion.
        for (float meter : new float[]{7.0F, 20.0F, 25.0F}) {
            prepareCharged(player, target, origin, meter, false);
            ActionController.input(player, PRESS, now);
            double speed = ActionController.snapshot(player).speed();
            double due = now + LongShengJiuZiChargeDefinition.windup(0) * 20.0 / speed;
            ActionController.advance(player, due + EPS);
            XiaoEgoGauge.tick(player, (long) now + 40L);
            report.check(XiaoEgoTransformation.active(player) && XiaoEgoGauge.amount(player) == 0.0F,
                    "Final guandao stroke survives periodic drain and zero gauge while held");
            // Refilling 60 EGO before the release must still not prevent the reversion after this
            // stroke ends.
            XiaoEgoGauge.gain(player, 60.0F, (long) now + 40L);
            ActionController.input(player, RELEASE, due + 40.0);
            ActionNetwork.State state = ActionController.snapshot(player);
            strength.run();
            ActionController.advance(player, state.starts().getFirst()
                    + base.stages().getFirst().markers().getFirst().seconds() * 20.0 / speed + EPS);
            report.check(target.getHealth() < 1_000.0F && XiaoEgoTransformation.active(player),
                    "Last stroke still hits in EGO after gauge refill");
            ActionController.advance(player, state.starts().getFirst()
                    + base.stages().getFirst().duration() * 20.0 / speed + EPS);
            report.check(!XiaoEgoTransformation.active(player),
                    "Refill cannot cancel final-stroke forced reversion");
        }

        // A parry interrupts a held charge.
        for (int remaining : new int[]{7, 100}) {
            prepareCharged(player, target, origin, remaining, false);
            ActionController.input(player, PRESS, now);
            ActionController.advance(player, now + 100.0);
            report.check(ActionController.snapshot(player).pauseTick() >= 0.0,
                    "Guandao defense interruption starts from held EGO charge");
            double paid = XiaoEgoGauge.amount(player);
            ActionController.input(player, new ActionInput(ActionInput.Button.USE, true), now + 100.0);
            report.check(ActionController.snapshot(player).action().equals(LongShengJiuZiDefenseDefinition.PARRY.id())
                            && ActionController.snapshot(player).pauseTick() < 0.0
                            && XiaoEgoGauge.amount(player) == paid
                            && XiaoEgoTransformation.active(player) == remaining > 20,
                    "Guandao parry interrupts held charge, retains paid cost and finishes a depleted form");
            // Releasing both buttons after the parry must not bring back the charged attack.
            ActionController.input(player, RELEASE, now + 101.0);
            ActionController.input(player, new ActionInput(ActionInput.Button.USE, false), now + 101.0);
            ActionController.advance(player, now + 200.0);
            report.check(target.getHealth() == 1_000.0F && ActionController.snapshot(player) == null,
                    "Releasing the interrupted guandao charge cannot restore its attack");
        }
        prepareCharged(player, target, origin, 7.0F, false);
        ActionController.input(player, PRESS, now);
        ActionController.advance(player, now + 10.0);
        // Swapping in a new stack during a held stroke cancels it and ends the transformation that
        // the stroke was keeping alive.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
        ActionController.advance(player, now + 11.0);
        report.check(ActionController.snapshot(player) == null
                        && !XiaoEgoTransformation.active(player) && target.getHealth() == 1_000.0F,
                "Switching stacks cancels a held final stroke and releases its allowance");
        // A release exactly at the windup boundary stays an ordinary stroke.
        prepareCharged(player, target, origin, 100.0F, false);
        ActionController.input(player, PRESS, now);
        double boundary = now + LongShengJiuZiChargeDefinition.windup(0) * 20.0
                / ActionController.snapshot(player).speed();
        // A release exactly at the windup tick leaves mask 0 and the full gauge, which matches the
        // exact-boundary check in the mask loop.
        ActionController.input(player, RELEASE, boundary);
        report.check(LongShengJiuZiChargeDefinition.mask(ActionController.snapshot(player).action()) == 0
                        && XiaoEgoGauge.amount(player) == 100.0F,
                "Exact-boundary release remains light and pays no charge cost");
        ActionController.cancel(player);
        XiaoEgoTransformation.clear(player);
    }

    /**
     * Plays the combo from the current game time up to the stage given by requested, charging only
     * that stage when enhanced. Earlier stages are released at once and advanced past their
     * markers. Returns the requested stage's marker tick with the controller stopped EPS before
     * it, so the caller can place targets and then advance past it.
     */
    private double prepareStroke(FakePlayer player, int requested, boolean enhanced) {
        ActionDefinition action = LongShengJiuZiAttackDefinition.ACTION;
        double start = player.level().getGameTime();
        ActionController.input(player, PRESS, start);
        for (int stage = 0; stage <= requested; stage++) {
            ActionNetwork.State state = ActionController.snapshot(player);
            double speed = state.speed();
            if (enhanced && stage == requested) {
                double due = start + LongShengJiuZiChargeDefinition.windup(stage) * 20.0 / speed;
                ActionController.advance(player, due + EPS);
                // The release comes 20 ticks after the windup. By the hold-scale rule in
                // verifyCharged, min(20 / 20, 1) gives scale 2, which matches the geometry(...,
                // 2.0, true) calls the callers compare against.
                ActionController.input(player, RELEASE, due + 20.0 + EPS);
            } else {
                ActionController.input(player, RELEASE, start + EPS);
            }
            if (stage < requested) {
                // Queues the next stage during the current one so the loop can read its start from
                // the snapshot.
                ActionController.input(player, PRESS, start + 2 * EPS);
            }
            state = ActionController.snapshot(player);
            double hit = state.starts().get(stage)
                    + action.stages().get(stage).markers().getFirst().seconds() * 20.0 / speed;
            ActionController.advance(player, stage == requested ? hit - EPS : hit + EPS);
            if (stage == requested) {
                return hit;
            }
            start = state.starts().get(stage + 1);
        }
        // Reached only when requested is negative, because any other value returns inside the
        // loop.
        throw new IllegalArgumentException("Missing requested guandao stroke");
    }

    /**
     * Checks the third-stroke thrust cylinder and the fourth-stroke ground impact inside a cleared
     * block box. Every block in the box is saved first and written back in the finally block.
     */
    private void verifyThrustAndGround(FakePlayer player, Runnable strength, List<LivingEntity> targets, Vec3 origin) {
        ServerLevel level = player.level();
        BlockPos base = BlockPos.containing(origin);
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        for (BlockPos cursor : BlockPos.betweenClosed(base.offset(-11, -2, -3), base.offset(11, 5, 15))) {
            // betweenClosed yields one reused mutable position, so each one is copied before it is
            // used as a map key.
            BlockPos pos = cursor.immutable();
            level.getChunkAt(pos);
            if (level.getBlockState(pos).hasBlockEntity()) {
                throw new IllegalStateException("Guandao ground fixture intersects a block entity");
            }
            saved.put(pos, level.getBlockState(pos));
        }
        try {
            saved.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
            prepareCharged(player, targets.getFirst(), origin, 100.0F, false);
            // Ordinary thrust: length 6 and radius 1. A point 6.02 ahead overlaps only with the
            // 0.05 inflation, which shows a flat end cap that accepts partial boxes. The point at
            // (0.9, 0.9) is about 1.27 from the axis and is excluded, which shows the
            // cross-section is circular rather than square.
            LongShengJiuZiWeaponActions.AttackGeometry thrust =
                    LongShengJiuZiWeaponActions.geometry(player, 2, 1.0, false);
            Vec3 eye = player.getEyePosition();
            report.check(thrust.thrust() != null && thrust.length() == 6.0 && thrust.radius() == 1.0
                            && thrust.contains(new AABB(eye.add(0, 0, 6.02), eye.add(0, 0, 6.02)).inflate(0.05))
                            && !thrust.contains(new AABB(eye.add(0, 0, 6.02), eye.add(0, 0, 6.02)).inflate(0.001))
                            && !thrust.contains(new AABB(eye.add(0.9, 0.9, 3.0),
                            eye.add(0.9, 0.9, 3.0)).inflate(0.001)),
                    "Guandao's registered thrust uses a six-by-one circular cylinder, partial hitboxes and a flat end cap");
            // The earlier strokes resolve before the targets are moved and healed, so only the
            // third stroke's contact is measured.
            double hit = prepareStroke(player, 2, false);
            // By index: 5.9 ahead (inside), 6.6 (past the cap), 0.9 to the side (partial), 1.6 to
            // the side (outside), and behind. Only indices 0 and 2 take 25 × 1.2 = 30.
            List<Vec3> positions = List.of(
                    origin.add(0, 0, 5.9), origin.add(0, 0, 6.6), origin.add(0.9, 0, 3.0),
                    origin.add(1.6, 0, 3.0), origin.add(0, 0, -1.0));
            for (int i = 0; i < targets.size(); i++) {
                targets.get(i).setPos(positions.get(i));
                targets.get(i).setHealth(1_000.0F);
                targets.get(i).removeAllEffects();
            }
            strength.run();
            ActionController.advance(player, hit + EPS);
            for (int i = 0; i < targets.size(); i++) {
                report.check(Math.abs(targets.get(i).getHealth() - (i == 0 || i == 2 ? 970 : 1_000)) < 0.001,
                        "Third stroke reaches cylinder/partial side targets and excludes the far flat cap, side and rear");
            }

            prepareCharged(player, targets.getFirst(), origin, 100.0F, false);
            // A 3-wide, 4-high stone wall three blocks ahead. With the eye at block centre z 8.5,
            // the wall face is 2.5 blocks along the thrust.
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y < 4; y++) {
                    level.setBlockAndUpdate(base.offset(x, y, 3), Blocks.STONE.defaultBlockState());
                }
            }
            thrust = LongShengJiuZiWeaponActions.geometry(player, 2, 2.0, true);
            // The charged thrust is clipped to just under 2.5, and a point at 2.6 is excluded. The
            // end stays flat rather than rounding past the wall.
            report.check(Math.abs(thrust.length() - 2.499999) < 1.0e-6
                            && !thrust.contains(new AABB(eye.add(0, 0, 2.6), eye.add(0, 0, 2.6)).inflate(0.001)),
                    "The charged cylinder stops at the real wall and cannot round its flat truncated end");
            hit = prepareStroke(player, 2, true);
            // The target is five blocks ahead, behind the wall. It must take no damage or Burning.
            targets.getFirst().setPos(origin.add(0, 0, 5.0));
            targets.getFirst().setHealth(1_000.0F);
            targets.getFirst().removeAllEffects();
            strength.run();
            ActionController.advance(player, hit + EPS);
            report.check(targets.getFirst().getHealth() == 1_000.0F
                            && !targets.getFirst().hasEffect(ModEffects.BURNING),
                    "A wall rejects real charged-thrust damage and Burning before terrain is rewritten");

            // Fourth stroke on a stone floor, ordinary and charged.
            for (boolean enhanced : new boolean[]{false, true}) {
                saved.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
                // A stone floor one block down, so the walkable top surface is at origin.y.
                for (BlockPos pos : BlockPos.betweenClosed(base.offset(-11, -1, -3), base.offset(11, -1, 15))) {
                    level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                }
                prepareCharged(player, targets.getFirst(), origin, 100.0F, false);
                hit = prepareStroke(player, 3, enhanced);
                LongShengJiuZiWeaponActions.AttackGeometry geometry = LongShengJiuZiWeaponActions.geometry(
                        player, 3, enhanced ? 2.0 : 1.0, enhanced);
                Vec3 ground = geometry.groundContact();
                // The impact point must lie on that top surface and within five blocks of the eye.
                report.check(ground != null && Math.abs(ground.y - origin.y) < 1.0e-7
                                && ground.distanceTo(player.getEyePosition()) <= 5.0001,
                        "Fourth stroke's impact originates at the actual reachable solid top surface");
                for (int i = 0; i < targets.size(); i++) {
                    // Parks every target out of reach first, so only the two placed below can be
                    // hit.
                    targets.get(i).setPos(origin.add(20 + i, 0, 0));
                    targets.get(i).setHealth(1_000.0F);
                    targets.get(i).removeAllEffects();
                }
                targets.getFirst().setPos(origin.add(0, 0, 2.0)); // Blade/player horizontal plane, above the ground.
                // The second target is 3 or 6 blocks to the side of the ground point: outside the
                // blade's 1.5 half-thickness but inside the impact circle of radius 4, or 8 when
                // charged.
                targets.get(1).setPos(ground.add(enhanced ? 6.0 : 3.0, 0, 0)); // Outside the blade, inside the ground circle.
                report.check(geometry.swing().contains(targets.getFirst().getBoundingBox())
                                && geometry.impact().contains(targets.getFirst().getBoundingBox(), ground,
                                geometry.forward())
                                && !geometry.swing().contains(targets.get(1).getBoundingBox())
                                && geometry.contains(targets.get(1).getBoundingBox()),
                        "The fixture covers a blade/impact overlap and a target hit solely by the real ground circle");
                strength.run();
                ActionController.advance(player, hit + EPS);
                ActionController.advance(player, hit + 2 * EPS);
                for (int i = 0; i < 2; i++) {
                    // Each target takes one settlement: 30 (25 × 1.2), or 45 charged (25 × 1.2 ×
                    // 1.5), and gains 2 or 4 stacks. A target in both the blade and the impact
                    // counts once.
                    report.check(Math.abs(targets.get(i).getHealth() - (1_000 - (enhanced ? 45 : 30))) < 0.001
                                    && targets.get(i).getEffect(ModEffects.BURNING).getAmplifier() + 1
                                    == (enhanced ? 4 : 2),
                            "Fourth blade/impact union deals one damage settlement and one Burning application per target");
                }
            }

            // Airborne cleave has a real blade contact but no terrain surface below it; a target outside the blade
            // must not receive any shock damage.
            saved.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
            prepareCharged(player, targets.getFirst(), origin, 100.0F, false);
            // With all air and no floor, the charged cleave must report no ground contact.
            report.check(LongShengJiuZiWeaponActions.geometry(player, 3, 2.0, true).groundContact() == null,
                    "Airborne cleave without reachable terrain never invents a ground impact");
            hit = prepareStroke(player, 3, false);
            // At (3, 0, 3) the target is outside the blade, so only a ground impact could reach
            // it, and there is none.
            targets.getFirst().setPos(origin.add(3, 0, 3));
            targets.getFirst().setHealth(1_000.0F);
            strength.run();
            ActionController.advance(player, hit + EPS);
            report.check(targets.getFirst().getHealth() == 1_000.0F,
                    "Without a real ground contact, a target outside the blade receives no phantom shock damage");
        } finally {
            ActionController.cancel(player);
            saved.forEach(level::setBlockAndUpdate);
        }
    }

    /**
     * Round-trips both strike packets and a decision through their stream codecs, compares the
     * decoded values with the originals, and checks that the Decision constructor throws for a
     * stage index of 4.
     */
    private void verifyPackets(FakePlayer player) {
        ServerLevel level = player.level();
        Vec3 origin = player.getEyePosition();
        Vec3 forward = new Vec3(0, 0, 1.0);
        // The ordinary strike carries an extra ground point one block down and three ahead. The
        // thrust strike is built without one.
        var ordinary = new LongShengJiuZiNetwork.Strike(
                new MimicryStrikeNetwork.Strike(level.dimension().identifier(),
                        origin, forward, 0, 0, false, false, 5.0, 4.0, 0.0, 120.0, 1, level.getGameTime(),
                        origin.add(0, -1.0, 3.0)),
                player.getUUID(), 1L);
        var thrust = new LongShengJiuZiNetwork.Strike(
                new MimicryStrikeNetwork.Strike(level.dimension().identifier(),
                        origin, forward, 0, 2, true, false, 12.0, 3.0, 0.0, 360.0, 2, level.getGameTime()),
                player.getUUID(), 2L);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
            for (var packet : List.of(ordinary, thrust)) {
                // Clearing before each encode makes every decode read only the packet just
                // written.
                buffer.clear();
                LongShengJiuZiNetwork.Strike.CODEC.encode(buffer, packet);
                report.check(LongShengJiuZiNetwork.Strike.CODEC.decode(buffer).equals(packet),
                        "Guandao packets preserve owner, action instance, ground impact and enhanced clipped-cylinder geometry");
            }
            buffer.clear();
            var decision = new LongShengJiuZiNetwork.Decision(1L, 3);
            LongShengJiuZiNetwork.Decision.CODEC.encode(buffer, decision);
            report.check(LongShengJiuZiNetwork.Decision.CODEC.decode(buffer).equals(decision),
                    "The fourth stroke's ordinary decision survives the network codec");
            boolean rejected = false;
            try {
                // Stage indices run from 0 to 3. Constructing a decision for index 4 must throw
                // IllegalArgumentException.
                new LongShengJiuZiNetwork.Decision(1L, 4);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            report.check(rejected, "A fifth-stage decision is rejected explicitly");
        } finally {
            // The buffer is pooled Netty memory, so it is released whether or not a check or the
            // constructor threw.
            buffer.release();
        }
    }

    /**
     * Applies charged terrain effects to a built floor and walls and checks which blocks change.
     * The saved region is restored and Fervent removed in the finally block.
     */
    private void verifyChargedTerrain(FakePlayer player, Vec3 origin) {
        ServerLevel level = player.level();
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        // The floor is the block below the player's feet. Blocks changed at the surface must be at
        // exactly this height.
        BlockPos floor = BlockPos.containing(origin).below();
        for (BlockPos cursor : BlockPos.betweenClosed(floor.offset(-13, -2, -2), floor.offset(13, 7, 14))) {
            BlockPos pos = cursor.immutable();
            if (level.getBlockState(pos).hasBlockEntity()) {
                throw new IllegalStateException("Terrain fixture intersects a block entity");
            }
            saved.put(pos, level.getBlockState(pos));
        }
        try {
            player.setPos(origin);
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            for (boolean heat : new boolean[]{false, true}) {
                saved.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
                // Two stone layers: the top one at floor height and a lower one beneath it that
                // must never be changed.
                for (int x = -12; x <= 12; x++) for (int z = -1; z <= 13; z++) {
                    level.setBlockAndUpdate(floor.offset(x, -1, z), Blocks.STONE.defaultBlockState());
                    level.setBlockAndUpdate(floor.offset(x, 0, z), Blocks.STONE.defaultBlockState());
                }
                // Bedrock inside the impact area must survive.
                BlockPos protectedPos = floor.offset(0, 0, 3);
                // Bedrock inside the impact area must survive the terrain application.
                level.setBlockAndUpdate(protectedPos, Blocks.BEDROCK.defaultBlockState());
                // Fervent is removed and then re-added only in the heat case, so fire is expected
                // only then.
                player.removeEffect(ModEffects.FERVENT_EMOTIONS);
                if (heat) {
                    player.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS, 100));
                }
                LongShengJiuZiWeaponActions.AttackGeometry volume = LongShengJiuZiWeaponActions.geometry(
                        player, 3, 2.0, true);
                // The charged cleave at scale 2 is used, the same geometry the fourth-stroke test
                // hits with.
                LongShengJiuZiTerrain.apply(player, volume, heat);
                int magma = 0;
                int powder = 0;
                int fire = 0;
                int shockOnly = 0;
                for (BlockPos pos : saved.keySet()) {
                    BlockState state = level.getBlockState(pos);
                    if (state.is(Blocks.MAGMA_BLOCK)) {
                        magma++;
                    }
                    if (state.is(Blocks.GRAY_CONCRETE_POWDER)) {
                        powder++;
                    }
                    if (state.is(Blocks.FIRE)) {
                        fire++;
                    }
                    // Every magma or concrete-powder block must intersect the volume and lie at
                    // floor height. Those outside the blade swing are counted as reached only by
                    // the impact.
                    if (state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.GRAY_CONCRETE_POWDER)) {
                        report.check(volume.contains(new AABB(pos)) && pos.getY() == floor.getY(),
                                "Charged terrain only replaces intersecting exposed surface blocks");
                        if (!volume.swing().contains(new AABB(pos))) {
                            shockOnly++;
                        }
                    }
                }
                // The impact must reach beyond the blade, produce fire only with Fervent, and
                // leave both the bedrock and the lower layer unchanged.
                report.check(magma > 0 && powder > 0 && shockOnly > 0
                                && (heat ? fire > 0 : fire == 0)
                                && level.getBlockState(protectedPos).is(Blocks.BEDROCK)
                                && level.getBlockState(floor.offset(0, -1, 4)).is(Blocks.STONE),
                        "Charged impact reaches ground outside the blade; Fervent enables fire, bedrock and lower layer survive");

                // A two-layer wall in front; its back layer must stay untouched.
                for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) for (int z = 3; z <= 4; z++) {
                    level.setBlockAndUpdate(BlockPos.containing(origin).offset(x, y, z),
                            Blocks.STONE.defaultBlockState());
                }
                LongShengJiuZiTerrain.apply(player, LongShengJiuZiWeaponActions.volume(player, 0, 2.0, true), false);
                report.check(level.getBlockState(BlockPos.containing(origin).offset(0, 1, 4)).is(Blocks.STONE),
                        "Surface collection before mutation never penetrates a wall's back layer");
                // The wall is rebuilt because the sweep may have changed its front layer.
                for (int x = -2; x <= 2; x++) for (int y = 0; y < 4; y++) for (int z = 3; z <= 4; z++) {
                    level.setBlockAndUpdate(BlockPos.containing(origin).offset(x, y, z),
                            Blocks.STONE.defaultBlockState());
                }
                // The thrust is clipped by the front layer and cannot reach the collinear back block.
                LongShengJiuZiWeaponActions.AttackGeometry cylinder =
                        LongShengJiuZiWeaponActions.geometry(player, 2, 2.0, true);
                BlockPos front = BlockPos.containing(origin).offset(0, 1, 3);
                BlockPos back = BlockPos.containing(origin).offset(0, 1, 4);
                LongShengJiuZiTerrain.apply(player, cylinder, heat);
                // The thrust stops at the front face (length under 3), turns the front block at
                // height 1 into magma or powder, and leaves the block behind it as stone.
                report.check(cylinder.length() < 3.0
                                && (level.getBlockState(front).is(Blocks.MAGMA_BLOCK)
                                || level.getBlockState(front).is(Blocks.GRAY_CONCRETE_POWDER))
                                && level.getBlockState(back).is(Blocks.STONE),
                        "The clipped cylinder rewrites its contacted wall face once without opening a path to its back layer");
            }
        } finally {
            saved.forEach(level::setBlockAndUpdate);
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
        }
    }
}
