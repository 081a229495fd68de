/*
 * Runs in-game checks of the Red Mist skill against a live ServerLevel and sends each expectation
 * to FrameworkRuntimeVerification.check with a message. verify runs the gauge scenario and the
 * burst scenario first, each on its own fake player. It then drives a third fake player and a
 * clone through payload codec round trips, the charge and toggle cycle, cloning and NBT save,
 * ownership resets, lifecycle events and the Gebura and Resolve purchases. Time never passes on
 * its own here: each step passes an explicit game time to RedMistTransformation.input/advance or
 * RedMistGauge.combat/tick, so every threshold follows from those numbers. Each scenario's finally
 * block clears the per-player state in the managers and discards the entities it created.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.IntoTheFray;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.BlackSilenceJump;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.FuriosoBuffNetwork;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Stateless apart from the report sink, so verify can be called more than once; each call builds
 * fresh fake players with random UUIDs.
 */
final class RuntimeRedMistVerification {
    /**
     * Receives every pass/fail check; this class never throws on a failed expectation, it only
     * reports it.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRedMistVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * The two helper scenarios run before the main one and clean up after themselves, so the main
     * player starts with no gauge, form or skill data. The clone is both the melee target in
     * verifyPassive and the receiver of copied attachments and saved NBT later on.
     */
    void verify(ServerLevel level) {
        verifyGauge(level);
        verifyTransformationBurst(level);
        var player = new FakePlayer(level, new GameProfile(java.util.UUID.randomUUID(), "[Carmen-RedMist]"));
        var clone = new FakePlayer(level, new GameProfile(java.util.UUID.randomUUID(), "[Carmen-RedMist2]"));
        // All later times are offsets from this one value, e.g. now + 20 is the first tick at
        // which a charge begun at now can complete.
        long now = level.getGameTime();
        try {
            // Round-trip the C2S hold payload for each press, release and cancel edge.
            var wire = new net.minecraft.network.RegistryFriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer(), level.registryAccess());
            // The buffer is reused for every message and released in finally, so it is not leaked
            // even if a check throws.
            try {
                for (var message : java.util.List.of(
                        new RedMistNetwork.Hold(true, false),
                        new RedMistNetwork.Hold(false, false),
                        new RedMistNetwork.Hold(false, true))) {
                    RedMistNetwork.Hold.CODEC.encode(wire, message);
                    report.check(RedMistNetwork.Hold.CODEC.decode(wire).equals(message),
                            "Red Mist C2S edge codec round trip");
                    // Resets the reader and writer indices so the next message is encoded from the
                    // start and decode reads only that message.
                    wire.clear();
                }
                // The life-cost payload carries the dimension, owner and fractional health.
                var correction = new RedMistNetwork.LifeCost(
                        level.dimension().identifier().toString(), player.getId(), 7.5F);
                RedMistNetwork.LifeCost.CODEC.encode(wire, correction);
                report.check(RedMistNetwork.LifeCost.CODEC.decode(wire).equals(correction),
                        "Silent life-cost synchronization preserves dimension, player identity and fractional health");
            } finally {
                // Unpooled buffers are reference counted by Netty; release frees this one once the
                // round trips are done.
                wire.release();
            }

            // Raw presses without the learned skill are forged client intent.
            hold(player, now);
            // No skill has been learned yet, but hold still grants gauge credit, so the only thing
            // that can block the form here is the missing skill.
            report.check(!RedMistTransformation.active(player),
                    "Forged holds without the learned skill cannot transform");

            // Learning before verifyPassive gives the player the Red Mist passive layers; the
            // snapshots below therefore already include the passive's 1.3 speed factors.
            learn(player);
            verifyPassive(player, clone);

            // A full gauge is needed before the charge, or the twentieth tick is rejected as in
            // verifyGauge.
            RedMistGauge.combat(player, 100, now);
            var originalBounds = player.getBoundingBox();
            double originalDamage = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            double originalSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            double originalAttackSpeed = player.getAttributeValue(Attributes.ATTACK_SPEED);
            // The authoritative clock starts on the first accepted begin; a repeated request
            // must not restart the twenty-tick charge.
            RedMistTransformation.input(player, true, false, now);
            // Nineteen ticks after the only begin: the charge clock still holds now and no burst
            // has been recorded.
            RedMistTransformation.advance(player, now + 19);
            report.check(player.getData(ModAttachments.RED_MIST_CHARGE) == now
                            && player.getData(ModAttachments.RED_MIST_BURST) == -1L,
                    "Charge clock is server owned and does not burst before transformation");
            report.check(!RedMistTransformation.active(player),
                    "Nineteen server ticks cannot transform");
            // A second begin at now + 19 must not move the charge start; the advance to now + 20
            // transforms only because the count runs from the first begin at now.
            RedMistTransformation.input(player, true, false, now + 19);
            RedMistTransformation.advance(player, now + 20);
            report.check(RedMistTransformation.active(player),
                    "Exactly twenty server ticks transform despite repeated begin packets");
            // Refreshing after the transform checks that the passive is not applied a second time
            // on top of the form.
            AbilityManager.refresh(player);
            var formHit = new LivingIncomingDamageEvent(clone,
                    new DamageContainer(player.damageSources().playerAttack(player), 10.0F));
            ModEffects.incomingDamage(formHit);
            // 16.9 is 10 × 1.3 × 1.3: one factor from the learned passive and one from the form. A
            // third 1.3 from the refresh would give 21.97 and fail.
            report.check(Math.abs(formHit.getAmount() - 16.9D) < 0.00001D
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - originalAttackSpeed * 1.3D) < 0.000001D,
                    "Transformed direct melee and attack speed multiply the learned passive by another 1.3 without refresh stacking");
            // -1 is the sentinel for no clock in both attachments; after transforming, the charge
            // is cleared and the burst clock holds the transform tick, now + 20.
            report.check(player.getData(ModAttachments.RED_MIST_CHARGE) == -1L
                            && player.getData(ModAttachments.RED_MIST_BURST) == now + 20L,
                    "Successful transform replaces charge with one authoritative burst clock");
            // The key was never released, yet eight ticks after the transform the burst clock is
            // already gone.
            RedMistTransformation.advance(player, now + 28);
            report.check(player.getData(ModAttachments.RED_MIST_BURST) == -1L,
                    "Burst expires while the key is still held");

            // Still holding since now, a fresh begin at now + 101 and a full 99-tick advance must
            // not count as a second long hold that toggles back.
            RedMistTransformation.advance(player, now + 100);
            RedMistTransformation.input(player, true, false, now + 101);
            RedMistTransformation.advance(player, now + 200);
            report.check(RedMistTransformation.active(player),
                    "A held key toggles only once and repeated begin does not rearm it");
            // Bounds and base attack damage are compared exactly; speed only to a tolerance
            // because it comes from a floating-point multiplier over the passive snapshot.
            report.check(player.getBoundingBox().equals(originalBounds)
                            && player.getAttributeValue(Attributes.ATTACK_DAMAGE) == originalDamage
                            && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - originalSpeed * 1.3D) < 0.000001D,
                    "Transformation adds thirty percent speed without changing collision or base attack damage");

            // Only the complete release-after-hold edge restores the authored form.
            RedMistTransformation.input(player, false, false, now + 201);
            // A second release right after the first is a duplicate edge; the following hold must
            // still toggle back only once.
            RedMistTransformation.input(player, false, false, now + 202);
            // hold skips gauge credit while the form is active, so this call only provides the
            // press and the 20-tick advance that restore the form.
            hold(player, now + 203);
            report.check(!RedMistTransformation.active(player),
                    "Releasing and holding again restores the original appearance");
            // Speed returns to the snapshot taken with the passive on, so the passive layer must
            // survive while only the form's extra 1.3 is removed.
            report.check(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - originalSpeed) < 0.000001D,
                    "Restoring the original form removes only the extra speed layer");
            report.check(noEffects(player),
                    "Restoring the original form does not trigger the transformation aura");

            // A cancelled charge must neither transform nor start a Fray tap.
            RedMistTransformation.input(player, false, true, now + 224);
            // The remaining Into the Fray checks run with a Mimicry stack in the main hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
            // A press at now + 230 cancelled at now + 235 and then advanced to now + 260 would be
            // past twenty ticks if the charge survived the cancel.
            RedMistTransformation.input(player, true, false, now + 230);
            RedMistTransformation.input(player, false, true, now + 235);
            RedMistTransformation.advance(player, now + 260);
            report.check(noEffects(player),
                    "Canceled charge leaves neither an aura nor a burst");
            report.check(!RedMistTransformation.active(player) && !IntoTheFray.active(player),
                    "Focus or screen cancellation neither transforms nor sends an unintended Fray tap");

            // A short tap clears the charge visual and defers to Into the Fray; a release exactly
            // at the threshold transforms instead.
            RedMistTransformation.input(player, true, false, now + 270);
            // A 5-tick press is well below the 20-tick threshold, so the release should hand the
            // key to Into the Fray instead of the form.
            RedMistTransformation.input(player, false, false, now + 275);
            report.check(noEffects(player),
                    "Short tap removes the charge visual before Fray selection");
            report.check(IntoTheFray.selecting(player) && !RedMistTransformation.active(player),
                    "A genuine short release keeps Into the Fray on the shared skill key");
            // Leaves Fray selection so the threshold check below starts with Fray inactive.
            IntoTheFray.cancel(player);
            // Refills the gauge so the threshold release has the energy to transform.
            RedMistGauge.combat(player, 100, now + 280);
            RedMistTransformation.input(player, true, false, now + 280);
            // Released exactly 20 ticks after the begin with no advance in between; the release
            // itself must count as reaching the threshold.
            RedMistTransformation.input(player, false, false, now + 300);
            report.check(RedMistTransformation.active(player) && !IntoTheFray.active(player),
                    "Release exactly at the threshold transforms without also starting Fray");

            // Appearance and pending input are runtime-only.  The separate cloned player owns
            // its own transient clocks even though the persistent skill data is inherited.
            clone.copyAttachmentsFrom(player, true);
            report.check(noEffects(clone),
                    "Death cloning never copies charge or burst clocks");
            report.check(!RedMistTransformation.active(clone)
                            && PlayerDataManager.get(clone).hasSkill("carmen:red_mist"),
                    "Death cloning keeps skill ownership but does not copy the temporary form");
            // Saves the transformed player through the normal entity save path and loads it into
            // the clone; DISCARDING ignores any problems reported while reading or writing.
            TagValueOutput saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            clone.load(TagValueInput.create(
                    ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            report.check(noEffects(clone),
                    "Aura clocks are not persisted in player NBT");
            report.check(!RedMistTransformation.active(clone)
                            && PlayerDataManager.get(clone).hasSkill("carmen:red_mist"),
                    "Player NBT keeps the unlock but never persists the form");

            // Every ownership reset has an immediate gameplay edge, not a later autonomous pass.
            PlayerDataManager.set(player, CallOfCarmenPlayerData.empty());
            AbilityManager.refresh(player);
            report.check(!player.hasEffect(ModEffects.RED_MIST)
                            && !BlackSilenceJump.jump(player),
                    "Reset immediately removes the Red Mist passive and air jump authorization");
            report.check(noEffects(player), "Skill reset clears all aura clocks");
            report.check(!RedMistTransformation.active(player),
                    "Skill reset immediately revokes the form");
            // Each lifecycle case below needs a transformed player, so the skill is learned again
            // first.
            learn(player);

            // Death, dimension change and logout each clear the form, pending hold and aura clocks.
            hold(player, now + 400);
            // Posted on the real event bus, so whatever handlers the mod registers for these
            // events do the clearing.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(player,
                    player.damageSources().generic()));
            report.check(noEffects(player), "Death clears the transformation burst");
            report.check(!RedMistTransformation.active(player),
                    "Actual server death event clears the form and pending hold");
            hold(player, now + 500);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
                    player, Level.OVERWORLD, Level.NETHER));
            report.check(noEffects(player), "Dimension changes clear all aura clocks");
            report.check(!RedMistTransformation.active(player),
                    "Dimension change clears the form and pending hold");
            hold(player, now + 600);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            report.check(noEffects(player), "Logout clears all aura clocks");
            report.check(!RedMistTransformation.active(player),
                    "Logout clears the form and pending hold");
            // The logout cleared the hold begun at now + 600; advancing well past its twentieth
            // tick must not complete it late.
            RedMistTransformation.advance(player, now + 650);
            report.check(!RedMistTransformation.active(player),
                    "A cleared hold cannot reactivate later");

            // Gebura has the same immediate terminal edge for an already-transformed player.
            learn(player);
            hold(player, now + 700);
            var beforeGebura = PlayerDataManager.get(player);
            // A mutable copy so the Resolve commit below keeps Gebura in the purchases as well.
            var bought = new HashMap<>(beforeGebura.purchases());
            bought.put("carmen:gebura", Map.of());
            // Every field except purchases is copied from the current data, so the only change
            // committed is the added Gebura entry.
            PlayerDataManager.commit(player, new CallOfCarmenPlayerData(
                    1, beforeGebura.currencies(),
                    beforeGebura.selectedTree(), beforeGebura.branches(), bought,
                    true, true));
            report.check(!RedMistTransformation.active(player) && RedMistGauge.amount(player) == 0,
                    "Learning Gebura immediately clears the existing form and meter");

            // Gebura blocks combat credit and charging; Resolve restores the meter and the form.
            RedMistGauge.combat(player, 100, now + 730);
            RedMistTransformation.input(player, true, false, now + 730);
            RedMistTransformation.advance(player, now + 750);
            report.check(RedMistGauge.amount(player) == 0
                            && !RedMistTransformation.active(player),
                    "Gebura blocks combat credit and long-hold transformation");
            // Releases the key pressed at now + 730 so the hold at now + 760 starts from a
            // released key.
            RedMistTransformation.input(player, false, false, now + 751);
            bought.put("carmen:resolve_to_protect", Map.of());
            PlayerDataManager.commit(player, new CallOfCarmenPlayerData(
                    1, beforeGebura.currencies(),
                    beforeGebura.selectedTree(), beforeGebura.branches(), bought,
                    true, true));
            // The meter is usable again but still at zero: the energy cleared by Gebura is not
            // given back.
            report.check(RedMistTransformation.meterAvailable(player)
                            && RedMistGauge.amount(player) == 0,
                    "Resolve restores the meter without inventing previously cleared energy");
            // Not active, so hold grants 100 credit first; the transform proves combat credit
            // counts again after Resolve.
            hold(player, now + 760);
            report.check(RedMistTransformation.active(player),
                    "Resolve restores combat credit and transformation after Gebura");
        } finally {
            // Cleanup runs whether or not a check threw, so state kept in these managers for the
            // fake players does not outlive the run.
            RedMistGauge.clear(player);
            RedMistGauge.clear(clone);
            AbilityManager.logout(player);
            AbilityManager.logout(clone);
            PlayerDataManager.forget(player);
            PlayerDataManager.forget(clone);
            RedMistTransformation.clear(player);
            RedMistTransformation.clear(clone);
            IntoTheFray.cancel(player);
            player.discard();
            clone.discard();
        }
    }

    /** Checks that the transformation burst fires once from the twenty-tick charge. */
    private void verifyTransformationBurst(ServerLevel level) {
        // A separate fake player so its gauge and clocks do not mix with the main scenario's.
        var player = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "[Carmen-RedBurst]"));
        var target = new Cow(EntityType.COW, level);
        var bystander = new Cow(EntityType.COW, level);
        long now = level.getGameTime();
        try {
            // FakePlayer skips the login transition, so mark the client as loaded.
            player.connection.markClientLoaded();
            // Puts the player 16 blocks below the level's top height; the fixtures are placed
            // relative to this position.
            player.setPos(0.5D, level.getMaxY() - 16, 0.5D);
            learn(player);
            // The target sits 5 blocks away and the bystander 22; the check expects the burst to
            // reach the first and not the second.
            target.setPos(player.position().add(5.0D, 0.0D, 0.0D));
            bystander.setPos(player.position().add(22.0D, 0.0D, 0.0D));
            for (var mob : java.util.List.of(target, bystander)) {
                // No AI and no gravity keep both cows where they were placed, so the burst's reach
                // is measured at the set distances.
                mob.setNoAi(true);
                mob.setNoGravity(true);
                // Health 100 makes a 40-point burst show as exactly 60 remaining.
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
                mob.setHealth(100.0F);
                // Load the chunk before adding the fixture to the world.
                level.getChunkAt(mob.blockPosition());
                // addFreshEntity returning false would leave the cows out of the world's entity
                // queries the burst relies on.
                report.check(level.addFreshEntity(mob),
                        "Red Mist burst fixture enters world query");
            }

            // Without gauge, a completed hold cannot start the form or the burst.
            RedMistTransformation.input(player, true, false, now);
            RedMistTransformation.advance(player, now + 20L);
            report.check(target.getHealth() == 100.0F
                            && !RedMistTransformation.active(player),
                    "Insufficient gauge causes neither transformation nor burst damage");
            // Cancels the unpowered charge so the next begin is a new edge.
            RedMistTransformation.input(player, false, true, now + 21L);

            // With a full gauge the twentieth tick deals the burst once and transforms.
            RedMistGauge.combat(player, 100, now + 22L);
            RedMistTransformation.input(player, true, false, now + 22L);
            // Nineteen ticks after the begin at now + 22, the burst must not have fired yet.
            RedMistTransformation.advance(player, now + 41L);
            report.check(target.getHealth() == 100.0F,
                    "Charge cannot deal early burst damage");
            // Gives the target a hit cooldown just before the burst; the burst is expected to
            // damage it anyway.
            target.invulnerableTime = 20;
            float selfHealth = player.getHealth();
            // The twentieth tick: the burst should take the target from 100 to 60 and leave the
            // bystander and the player's own health untouched.
            RedMistTransformation.advance(player, now + 42L);
            report.check(RedMistTransformation.active(player)
                            && target.getHealth() == 60.0F
                            && bystander.getHealth() == 100.0F
                            && player.getHealth() == selfHealth,
                    "Successful Red Mist transformation deals forty once, bypasses hit cooldown, excludes owner and outside targets");
            // A further advance, a repeated begin while held and another advance: the target must
            // stay at 60.
            RedMistTransformation.advance(player, now + 43L);
            RedMistTransformation.input(player, true, false, now + 44L);
            RedMistTransformation.advance(player, now + 45L);
            report.check(target.getHealth() == 60.0F,
                    "Held and repeated begin packets cannot repeat Red Mist damage");
            RedMistTransformation.input(player, false, false, now + 46L);
            // hold adds no credit while active, so this only gives the long press that restores
            // the form; the target must still be at 60.
            hold(player, now + 47L);
            report.check(!RedMistTransformation.active(player)
                            && target.getHealth() == 60.0F,
                    "Restoring the original form never emits another damaging burst");

            var wire = new net.minecraft.network.RegistryFriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer(), level.registryAccess());
            try {
                // The Burst message carries the dimension, a UUID, the player position, the game
                // time and a flag; the round trip must keep all of them.
                var message = new FuriosoBuffNetwork.Burst(level.dimension().identifier(),
                        UUID.randomUUID(), player.position(),
                        now, true);
                FuriosoBuffNetwork.Burst.CODEC.encode(wire, message);
                report.check(FuriosoBuffNetwork.Burst.CODEC.decode(wire).equals(message),
                        "Red Mist visual variant preserves fixed origin, identity, dimension and server clock");
            } finally {
                wire.release();
            }
        } finally {
            target.discard();
            bystander.discard();
            RedMistTransformation.clear(player);
            RedMistGauge.clear(player);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Writes a full record in one step: one tree with its branch and purchases that include Red
     * Mist, Into the Fray and the three basic enhancements. Any existing data is replaced, so
     * calling learn after a reset or Gebura returns to this exact set.
     */
    private static void learn(FakePlayer player) {
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(),
                "carmen:fixer", Map.of("carmen:fixer", "kali"), Map.of(
                "carmen:kali", Map.of(), "carmen:into_the_fray", Map.of(),
                "carmen:red_mist", Map.of(), "carmen:basic_physical_enhancement", Map.of(),
                "carmen:basic_agility_enhancement", Map.of(), "carmen:perception_enhancement", Map.of()),
                true, true));
    }

    /**
     * A complete long hold that ends 20 ticks after time. Gauge credit is given only when the form
     * is off, so on an untransformed player this transforms, and on a transformed one it restores
     * the form without changing energy through credit.
     */
    private static void hold(FakePlayer player, long time) {
        if (!RedMistTransformation.active(player)) {
            RedMistGauge.combat(player, 100, time);
        }
        RedMistTransformation.input(player, true, false, time);
        RedMistTransformation.advance(player, time + 20L);
    }

    /**
     * Uses a zombie that is never added to the world; hurtServer is called on it directly, so only
     * the damage path decides the energy credit.
     */
    private void verifyGauge(ServerLevel level) {
        var player = new FakePlayer(level, new GameProfile(
                java.util.UUID.randomUUID(), "[Carmen-Gauge]"));
        var target = new Zombie(EntityType.ZOMBIE, level);
        long now = level.getGameTime();
        try {
            // Combat credit requires the learned Red Mist skill.
            RedMistGauge.combat(player, 100, now);
            report.check(RedMistGauge.amount(player) == 0,
                    "Unlearned players cannot accumulate transformation energy");
            learn(player);

            // An empty gauge rejects a completed long hold.
            RedMistTransformation.input(player, true, false, now);
            RedMistTransformation.advance(player, now + 20L);
            report.check(!RedMistTransformation.active(player)
                            && noEffects(player),
                    "Empty gauge rejects a completed long hold without a charge aura");
            // Clears the rejected charge so later presses start fresh.
            RedMistTransformation.input(player, false, true, now + 21L);

            // 5 is the energy for one accepted hit.
            target.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
            report.check(RedMistGauge.amount(player) == 5,
                    "Actual successful damage grants five energy");
            // Same tick, same target: the zombie's hit cooldown rejects this hit, so the gauge
            // stays at 5.
            target.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
            report.check(RedMistGauge.amount(player) == 5,
                    "Invulnerability-rejected repeated damage grants no energy");
            // With the cooldown cleared and 1 health left, a 2-point hit is lethal: 5 + 5 for the
            // hit + 10 for the kill gives 20.
            target.invulnerableTime = 0;
            target.setHealth(1.0F);
            target.hurtServer(level, level.damageSources().playerAttack(player), 2.0F);
            report.check(RedMistGauge.amount(player) == 20,
                    "Lethal damage grants both five hit and ten kill energy");

            // Idle decay has a ten-second grace window and then five energy each server second.
            RedMistGauge.clear(player);
            RedMistGauge.combat(player, 100, now);
            // 199 ticks after the last combat contact the grace window is still open, so the gauge
            // stays at 100.
            RedMistGauge.tick(player, now + 199);
            report.check(RedMistGauge.amount(player) == 100,
                    "No idle decay before ten seconds");
            // At 200 ticks (ten seconds at 20 ticks per second) the first 5-point decay gives 95.
            RedMistGauge.tick(player, now + 200);
            report.check(RedMistGauge.amount(player) == 95,
                    "Ten-second idle boundary starts five-per-second decay");

            // Combat contact without energy gain still refreshes the idle grace window.
            RedMistGauge.combat(player, 0, now + 201);
            RedMistGauge.tick(player, now + 400);
            report.check(RedMistGauge.amount(player) == 95,
                    "Combat contact without energy gain refreshes the idle clock");

            // A full gauge allows transformation without an upfront payment.
            RedMistGauge.clear(player);
            RedMistGauge.combat(player, 100, now);
            // hold at now transforms at now + 20; the gauge still reads 100 afterward.
            hold(player, now);
            report.check(RedMistGauge.amount(player) == 100
                            && RedMistTransformation.active(player),
                    "Full gauge allows transformation without an upfront energy payment");
            // now + 39 is 19 ticks into the form, so no drain second has finished yet.
            RedMistTransformation.advance(player, now + 39L);
            report.check(RedMistGauge.amount(player) == 100,
                    "Transformation drain waits one complete second");
            // Snapshots hurt time, invulnerability and velocity so the check below can show the
            // life cost leaves them unchanged.
            float transformedHealth = player.getHealth();
            int oldHurtTime = player.hurtTime;
            int oldInvulnerable = player.invulnerableTime;
            var oldVelocity = player.getDeltaMovement();
            // Raising the absorption cap first lets 4 absorption points actually be set; they must
            // stay at 4 while health drops by 1.
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(4.0D);
            player.setAbsorptionAmount(4.0F);
            // Twenty ticks into the form: one drain second takes 5 energy (100 to 95) and 1
            // health.
            RedMistTransformation.advance(player, now + 40L);
            report.check(RedMistGauge.amount(player) == 95,
                    "Transformation consumes five per second");
            report.check(player.getHealth() == transformedHealth - 1.0F
                            && player.getAbsorptionAmount() == 4.0F
                            && player.hurtTime == oldHurtTime
                            && player.invulnerableTime == oldInvulnerable
                            && player.getDeltaMovement().equals(oldVelocity),
                    "Transformation life cost bypasses absorption without hurt animation, invulnerability or knockback");

            // Combat refill has no transformation-only exception and never disables the form.
            RedMistGauge.combat(player, 5, now + 41L);
            report.check(RedMistGauge.amount(player) == 100
                            && RedMistTransformation.active(player),
                    "Combat refills energy while transformed without disabling the form");

            // Idle and transformation drains stack independently and clamp at zero.
            RedMistTransformation.advance(player, now + 240L);
            int beforeOverlap = RedMistGauge.amount(player);
            RedMistTransformation.advance(player, now + 241L);
            report.check(RedMistGauge.amount(player) == beforeOverlap - 5,
                    "Idle drain stacks independently with transformation drain");
            // Cancels any pending press, then a fresh 20-tick hold from now + 243 toggles the
            // transformed player back with some energy still left.
            RedMistTransformation.input(player, false, true, now + 242L);
            RedMistTransformation.input(player, true, false, now + 243L);
            RedMistTransformation.advance(player, now + 263L);
            int manualRemaining = RedMistGauge.amount(player);
            report.check(!RedMistTransformation.active(player)
                            && manualRemaining > 0,
                    "Manual restoration preserves the remaining energy and works below full");
            // Clears the key left pressed by the manual restore.
            RedMistTransformation.input(player, false, true, now + 264L);

            RedMistTransformation.clear(player);
            RedMistGauge.clear(player);
            RedMistGauge.combat(player, 100, now);
            hold(player, now);
            // Nearly a thousand ticks of stacked form and idle drain would go far below zero; the
            // gauge must stop at 0, and the form and both clocks must end.
            RedMistTransformation.advance(player, now + 1_000L);
            report.check(RedMistGauge.amount(player) == 0
                            && !RedMistTransformation.active(player)
                            && noEffects(player),
                    "Combined decay clamps to zero and removes the form and all aura clocks");

            // The life cost never takes the last health point.
            RedMistTransformation.clear(player);
            RedMistGauge.clear(player);
            // With health at 2, one drain second leaves exactly 1 point.
            player.setHealth(2.0F);
            // hold on the untransformed player grants 100, so after the first drain second at now
            // + 1040 the gauge should read 95 and the form should have ended.
            hold(player, now + 1_000L);
            RedMistTransformation.advance(player, now + 1_040L);
            report.check(player.getHealth() == 1.0F
                            && !RedMistTransformation.active(player)
                            && RedMistGauge.amount(player) == 95,
                    "Life cost preserves the last health point and restores the original form with remaining energy");
            // Refills the gauge so the reset below has energy to remove.
            RedMistGauge.combat(player, 100, now + 1_001L);

            // Removing the skill is also an immediate server edge for resources and temporary state.
            PlayerDataManager.set(player, CallOfCarmenPlayerData.empty());
            AbilityManager.refresh(player);
            report.check(RedMistGauge.amount(player) == 0,
                    "Reset removes accumulated energy immediately");
        } finally {
            target.discard();
            RedMistTransformation.clear(player);
            RedMistGauge.clear(player);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Runs on a player who has just learned Red Mist; attacker is only the attacked entity in the
     * melee event and the source of the dodge hit. It leaves the player airborne with its jump
     * available and velocity zero.
     */
    private void verifyPassive(FakePlayer player, FakePlayer attacker) {
        double originalSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double originalAttackSpeed = player.getAttributeValue(Attributes.ATTACK_SPEED);
        // The three T1 effects are added first so the refresh has something to replace.
        player.addEffect(new MobEffectInstance(ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 200));
        player.addEffect(new MobEffectInstance(ModEffects.BASIC_AGILITY_ENHANCEMENT, 200));
        player.addEffect(new MobEffectInstance(ModEffects.PERCEPTION_ENHANCEMENT, 200));
        AbilityManager.refresh(player);
        // Two refreshes in a row check that a repeat adds no second passive layer; speed and
        // attack speed must each be exactly 1.3 times the values read before.
        AbilityManager.refresh(player);
        report.check(!RedMistTransformation.active(player)
                        && player.hasEffect(ModEffects.RED_MIST)
                        && !player.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT)
                        && !player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT)
                        && !player.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT)
                        && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED)
                        - originalSpeed * 1.3D) < 0.000001D
                        && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED)
                        - originalAttackSpeed * 1.3D) < 0.000001D,
                "Learning Red Mist replaces all T1 instances with one untransformed thirty percent passive");
        var melee = new LivingIncomingDamageEvent(attacker,
                new DamageContainer(player.damageSources().playerAttack(player), 10.0F));
        ModEffects.incomingDamage(melee);
        // 10 × 1.3 = 13 for direct melee with only the passive active.
        report.check(Math.abs(melee.getAmount() - 13.0F) < 0.00001D,
                "Red Mist applies the same 1.3 direct melee multiplier as Roland");

        // Clearing first makes sure no dodge window is left over when the first, no-input hit is
        // checked.
        ActiveDodge.clear(player);
        report.check(ActiveDodge.eligible(player),
                "Red Mist retains active dodge without transforming");
        // The first pass sends no dodge input and expects the hit through; the second sends the
        // two input calls before the hit and expects it cancelled.
        for (boolean expectedCancellation : new boolean[]{false, true}) {
            if (expectedCancellation) {
                ActiveDodge.input(player, 0, 0, 0, 0.0F);
                ActiveDodge.input(player, 1, 0, 0, 0.0F);
            }
            var dashHit = new LivingIncomingDamageEvent(player,
                    new DamageContainer(attacker.damageSources().playerAttack(attacker), 5.0F));
            ModEffects.incomingDamage(dashHit);
            report.check(dashHit.isCanceled() == expectedCancellation,
                    "Red Mist evades only inside an accepted active dodge window");
        }
        ActiveDodge.clear(player);

        // An update while grounded marks the player as landed; a jump request then must still fail
        // because it is not in the air.
        player.setOnGround(true);
        BlackSilenceJump.update(player);
        report.check(!BlackSilenceJump.jump(player),
                "Red Mist extra jump rejects grounded requests");
        player.setOnGround(false);
        // Falling at 0.2 per tick before jumpFromGround sets the ordinary jump impulse read as the
        // baseline.
        player.setDeltaMovement(0.0D, -0.2D, 0.0D);
        player.jumpFromGround();
        double firstImpulse = player.getDeltaMovement().y;
        double normalApex = simulateApex(firstImpulse, player.getGravity());
        // The same downward velocity is restored before the air jump, so the check measures the
        // velocity the jump sets, not one added to a leftover.
        player.setDeltaMovement(0.0D, -0.2D, 0.0D);
        // The air jump's apex must be twice the normal apex within 1e-6, and a further request in
        // the same airtime must fail.
        report.check(BlackSilenceJump.jump(player)
                        && Math.abs(simulateApex(player.getDeltaMovement().y, player.getGravity())
                        - normalApex * 2.0D) < 0.000001D
                        && !BlackSilenceJump.jump(player),
                "Red Mist air jump reaches twice the ordinary unobstructed apex and rejects a third jump");

        // Effect replacement is not itself a landing edge; only a grounded update restores the jump.
        player.removeAllEffects();
        // Clearing and re-adding the passive while airborne must not count as landing, so the
        // spent jump stays spent.
        AbilityManager.refresh(player);
        report.check(player.hasEffect(ModEffects.RED_MIST)
                        && !BlackSilenceJump.jump(player),
                "Refreshing the passive in midair does not replenish a spent jump");
        // Grounded update then airborne again: the jump becomes available without actually leaving
        // the ground.
        player.setOnGround(true);
        BlackSilenceJump.update(player);
        player.setOnGround(false);
        report.check(BlackSilenceJump.jump(player),
                "Landing restores Red Mist's extra jump");
        // Leaves the player at rest so later steps in verify start without leftover motion.
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Estimates the height reached by a jump with the given upward speed, using the same per-tick
     * order as the comment below; it stops once upward velocity falls under 0.003 or after 4096
     * ticks. Only ratios of its results are compared, so the cutoff affects both jumps alike.
     */
    private static double simulateApex(double initialUpVelocity, double gravity) {
        double velocity = initialUpVelocity;
        double apex = 0.0D;
        for (int tick = 0; tick < 4_096 && velocity >= 0.003D; tick++) {
            // Move by the current velocity first, then apply gravity and drag.
            apex += velocity;
            // The 0.98 drag is a float literal, so it is widened to double before the multiply.
            velocity = (velocity - gravity) * 0.98F;
        }
        return apex;
    }

    /**
     * True only when both the charge and burst attachments hold -1, the value used for no clock.
     */
    private static boolean noEffects(FakePlayer player) {
        return player.getData(ModAttachments.RED_MIST_CHARGE) == -1L
                && player.getData(ModAttachments.RED_MIST_BURST) == -1L;
    }
}
