/*
 * Runs live checks of the Fervent Emotions ability against a real ServerLevel, passing each
 * expected outcome and its message to the shared report. verify runs five scenarios in a fixed
 * order: heat and elation, Burning stacks on a cow, Burning on bosses, the active skill in
 * ordinary form, and the active skill in the EGO form. A scenario grants the ability by writing
 * player data through PlayerDataManager and moves time forward by calling tickEffects,
 * item-cooldown ticks or the Burning effect tick directly, without running server ticks. Cooldown
 * edges are set by writing FERVENT_READY_AT relative to the current game time. Each scenario's
 * finally block discards its entities, forgets player data and puts back any blocks it changed, so
 * the next scenario starts from a clean state.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.PianistBossEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.combat.LongShengJiuZiWeaponActions;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.ThrustRange;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.XiaoEgoGauge;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Built around one report object; every scenario below sends its checks to that same instance.
 */
final class RuntimeFerventEmotionsVerification {
    /**
     * Receives every report.check call together with its descriptive message.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeFerventEmotionsVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Each instance gets a fresh random UUID, so several fake players can exist at once without
     * colliding in per-player data. Survival mode and setInvulnerable(false) mean healing and
     * damage checks can have a visible effect. Max health 100 with current health 50 leaves room
     * for the heals counted in verifyHeat (50 to 53, then 63, then 64). No gravity keeps the
     * player where it was placed between manual ticks.
     */
    private static final class HeatPlayer extends FakePlayer {
        HeatPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Fervent]"));
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            setHealth(50.0F);
            setNoGravity(true);
        }

        /**
         * Runs the inherited tickEffects once. Effect durations and effect-driven heals advance
         * one tick, while movement and fire do not tick.
         */
        void effectsTick() {
            tickEffects();
        }
    }

    /**
     * Health is set to 1000 out of 1024 so that many hits and a 99-damage pulse cannot kill the
     * cow before the lethal check. Max absorption 20 is needed because the armour check sets
     * absorption to 12, and absorption above the maximum would not hold.
     */
    private static final class BurningCow extends Cow {
        /**
         * Counts calls that carry the burning damage type. The count is raised before super runs,
         * so a call the cow rejects is still counted.
         */
        int pulses;
        /**
         * Latest burning damage source. The checks read its entity to confirm that damage is
         * credited to the player.
         */
        DamageSource lastBurn;

        BurningCow(ServerLevel level) {
            super(EntityType.COW, level);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024.0);
            getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0);
            setHealth(1000.0F);
            setNoGravity(true);
        }

        /**
         * Calls tickEffects the given number of times. It is used to step precisely to and past
         * the 36-tick pulse boundary.
         */
        void effectsTick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                tickEffects();
            }
        }

        /**
         * Returns lastHurt, the amount stored by the last accepted hit. The armour check uses it
         * to prove that burning pulses leave it unchanged.
         */
        float previousHit() {
            return lastHurt;
        }

        @Override
        public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
            // Only damage of the BURNING_DAMAGE type is recorded. Ordinary melee from hit() passes
            // straight through to the normal hurt logic.
            if (source.is(FerventEmotions.BURNING_DAMAGE)) {
                pulses++;
                lastBurn = source;
            }
            // The real outcome of the hurt call is still returned, so rejection by invulnerability
            // behaves as it would for a plain cow.
            return super.hurtServer(level, source, amount);
        }
    }

    /**
     * Replaces the player's whole data record, not merging with what was there before. In the new
     * record carmen:fixer maps to xiao, and both carmen:liu_association and
     * carmen:fervent_emotions are present with empty maps.
     */
    private static void learn(HeatPlayer player) {
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                1, Map.of(), "carmen:fixer",
                Map.of("carmen:fixer", "xiao"),
                Map.of("carmen:liu_association", Map.of(), "carmen:fervent_emotions", Map.of())));
    }

    /**
     * Posts a post-tick player event on the NeoForge bus, so listeners run without a full entity
     * tick. The heat checks depend on this event to grant and refresh elation.
     */
    private static void refresh(HeatPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    /**
     * The amplifier counts from zero, so amplifier 0 is one stack and 98 is the 99-stack cap. A
     * cow without Burning reads as zero stacks.
     */
    private static int stacks(BurningCow target) {
        MobEffectInstance effect = target.getEffect(ModEffects.BURNING);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    /**
     * Clears the hurt cooldown first. Otherwise a second hit in the same window would be rejected
     * and add no stack, which would break every stack-count check.
     */
    private static void hit(ServerLevel level, HeatPlayer player, BurningCow target) {
        // A direct player attack worth 1.0 damage is the only kind of hit used to build Burning
        // stacks here.
        target.invulnerableTime = 0;
        target.hurtServer(level, player.damageSources().playerAttack(player), 1.0F);
    }

    /**
     * The scenarios run in sequence on the same level. Each one restores what it changed before
     * the next one starts.
     */
    void verify(ServerLevel level) {
        verifyHeat(level);
        verifyBurning(level);
        verifyBossBurning(level);
        verifyActive(level);
        verifyEgoActive(level);
        // Logged once all five scenario methods have returned.
        LogUtils.getLogger().info(
                "Fervent Emotions runtime verification: PASS (heat, elation, burning stacks/clocks, active speed/range/ignition/cooldown, EGO duration/cost/boundaries, quiet damage, persistence, reset).");
    }

    /**
     * Exercises the active skill in EGO form: meter cost, the 160-tick duration, gauge drain
     * timing, item and ability cooldowns, save and load, and exhaustion. It ends with the
     * ordinary-form contrast.
     */
    private void verifyEgoActive(ServerLevel level) {
        // The second player only ever receives state through save and load, to show that an EGO
        // cast persists.
        HeatPlayer player = new HeatPlayer(level), restored = new HeatPlayer(level);
        // Captured once. Gauge deadlines and ready-at values are written as offsets from this
        // value, which assumes the level's game time stays equal to it during the scenario.
        long now = level.getGameTime();
        try {
            // Same record as learn(), but with carmen:standing_alone added to the ability map.
            PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                    1, Map.of(), "carmen:fixer",
                    Map.of("carmen:fixer", "xiao"),
                    Map.of("carmen:liu_association", Map.of(), "carmen:fervent_emotions", Map.of(),
                            "carmen:standing_alone", Map.of())));
            // The second player gets the same data record, so after load it also has the ability
            // when the removal cooldown is checked.
            PlayerDataManager.set(restored, PlayerDataManager.get(player));
            // Filling the gauge and ticking it at now - 10 places the periodic drain deadline so
            // that the ticks at now + 9 and now + 10 fall on either side of it.
            XiaoEgoGauge.gain(player, 100F, now - 10L);
            // Sets the transformed flag directly, skipping the input path, so activation can be
            // checked without the weapon.
            player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
            XiaoEgoGauge.tick(player, now - 10L);
            // No item is in hand yet, so activation must fail before anything is spent: the gauge
            // stays at exactly 100.
            report.check(!FerventEmotions.activate(player)
                            && XiaoEgoGauge.amount(player) == 100F,
                    "EGO activation still requires the weapon and rejected requests spend no meter");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // 19.5 is just under the cost of 20. The check expects no spend, no reversion of the
            // form, no effect and no cooldown.
            player.setData(ModAttachments.XIAO_EGO_GAUGE, 19.5F);
            report.check(!FerventEmotions.activate(player)
                            && XiaoEgoGauge.amount(player) == 19.5F
                            && XiaoEgoTransformation.active(player)
                            && !player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                            && FerventEmotions.cooldownRemaining(player) == 0L,
                    "Less than twenty meter rejects EGO Fervent without spending, reverting or starting cooldown");
            player.setData(ModAttachments.XIAO_EGO_GAUGE, 100F);
            // A press at now followed by a release at now + 1 is the short input that triggers
            // Fervent in EGO form. Expected result: a 160-tick effect and the gauge going from 100
            // to 80.
            XiaoEgoTransformation.input(player, true, false, now);
            XiaoEgoTransformation.input(player, false, false, now + 1L);
            // The second activate inside the check runs while the effect is active. It must return
            // false and leave the gauge at 80, so the cost is paid once.
            report.check(player.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 160
                            && XiaoEgoGauge.amount(player) == 80F
                            && !FerventEmotions.activate(player)
                            && XiaoEgoGauge.amount(player) == 80F
                            && FerventEmotions.cooldownRemaining(player) == 0L,
                    "Short R in EGO grants eight seconds and spends twenty exactly once without early cooldown");
            // Tick at now + 9 falls before the drain deadline, so the 20 already spent is the only
            // change and the gauge stays at 80.
            XiaoEgoGauge.tick(player, now + 9L);
            report.check(XiaoEgoGauge.amount(player) == 80F,
                    "Skill cost does not trigger an early periodic drain");
            // At now + 10 one periodic drain takes 80 to 75. The repeated tick at the same time
            // must not drain again.
            XiaoEgoGauge.tick(player, now + 10L);
            XiaoEgoGauge.tick(player, now + 10L);
            report.check(XiaoEgoGauge.amount(player) == 75F,
                    "Skill cost preserves the existing periodic drain deadline and duplicate-tick protection");

            // The effect was granted with 160 ticks. After 159 effect ticks one tick is left; the
            // 160th tick makes it expire.
            for (int i = 0; i < 159; i++) {
                player.effectsTick();
            }
            report.check(player.hasEffect(ModEffects.FERVENT_EMOTIONS), "EGO Fervent survives through tick 159");
            player.effectsTick();
            // On expiry the expected cooldown is 100 ticks rather than 200, the EGO cast flag is
            // cleared, and a recast is refused without touching the 75 meter.
            report.check(!player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                            && FerventEmotions.cooldownRemaining(player) == 100L
                            && !FerventEmotions.activate(player)
                            && XiaoEgoGauge.amount(player) == 75F
                            && !player.hasData(ModAttachments.FERVENT_EGO_CAST),
                    "EGO Fervent expires at tick 160, starts five seconds of cooldown and rejects free recasts");
            // The item cooldown on the weapon is tracked apart from FERVENT_READY_AT and is
            // advanced here through the player's cooldown ticker.
            ItemStack weapon = player.getMainHandItem();
            for (int i = 0; i < 99; i++) {
                player.getCooldowns().tick();
            }
            report.check(player.getCooldowns().isOnCooldown(weapon),
                    "EGO item cooldown lasts through tick 99");
            player.getCooldowns().tick();
            report.check(!player.getCooldowns().isOnCooldown(weapon),
                    "EGO item cooldown ends at tick 100");
            // Ready-at one tick ahead of now imitates the final cooldown tick. Activation must
            // fail and the gauge must stay at 75.
            player.setData(ModAttachments.FERVENT_READY_AT, now + 1L);
            report.check(!FerventEmotions.activate(player) && XiaoEgoGauge.amount(player) == 75F,
                    "EGO cooldown's last tick rejects use without spending meter");
            // Ready-at equal to now is the first allowed tick. A paid cast then takes the gauge
            // from 75 to 55.
            player.setData(ModAttachments.FERVENT_READY_AT, now);
            report.check(FerventEmotions.activate(player) && XiaoEgoGauge.amount(player) == 55F,
                    "EGO cooldown boundary accepts a fresh paid activation");
            // The form reverts before saving, so the restored player is outside EGO while still
            // holding the cast state.
            XiaoEgoTransformation.revert(player);
            // Full entity state, effects and attachments included, is written to a tag and read
            // back into the second player.
            TagValueOutput saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            // No effect ticks have run since the last activation, so the restored duration must
            // still be the full 160.
            report.check(restored.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 160
                            && restored.getData(ModAttachments.FERVENT_EGO_CAST)
                            && !XiaoEgoTransformation.active(restored),
                    "Reversion and save/load retain the paid cast's duration and cooldown selection");
            // Removing the effect from the restored player, which is not transformed, must still
            // start the EGO cooldown of 100 and clear the cast flag. The cast kind is kept on the
            // entity, not taken from its current form.
            restored.removeEffect(ModEffects.FERVENT_EMOTIONS);
            report.check(FerventEmotions.cooldownRemaining(restored) == 100L
                            && !restored.hasData(ModAttachments.FERVENT_EGO_CAST),
                    "Removing a restored EGO cast still starts its five-second cooldown outside the form");
            // Removing the effect starts a cooldown. Ready-at is then forced back to now so the
            // next activation is allowed.
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
            player.setData(ModAttachments.FERVENT_READY_AT, now);
            player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
            // The gauge is exactly at the cost. The check expects a spend to 0, an immediate
            // reversion of the form, and the full 160-tick effect anyway.
            player.setData(ModAttachments.XIAO_EGO_GAUGE, 20F);
            report.check(FerventEmotions.activate(player) && XiaoEgoGauge.amount(player) == 0F
                            && !XiaoEgoTransformation.active(player)
                            && player.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 160,
                    "Exactly twenty meter buys the full EGO cast and immediately reverts the exhausted form");
            // Even though the form was lost, the cast is still treated as EGO, so removal gives
            // the 100-tick cooldown.
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
            report.check(FerventEmotions.cooldownRemaining(player) == 100L,
                    "Meter exhaustion does not change the paid cast's cooldown");

            // The form has reverted, so this activation is an ordinary cast. The gauge is refilled
            // to 100 to prove that ordinary casts leave it untouched.
            player.setData(ModAttachments.FERVENT_READY_AT, now);
            XiaoEgoGauge.gain(player, 100F, now);
            report.check(FerventEmotions.activate(player)
                            && XiaoEgoGauge.amount(player) == 100F
                            && player.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 100,
                    "Ordinary form keeps the original five-second effect and spends no stored EGO meter");
            // Turning EGO on after an ordinary cast and then removing the effect must give the
            // ordinary cooldown of 200, not the EGO 100.
            player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
            report.check(FerventEmotions.cooldownRemaining(player) == 200L,
                    "Entering EGO after an ordinary cast cannot shorten that cast's ten-second cooldown");
        } finally {
            // Both players go through the same teardown: effects, EGO state, ability state and
            // stored data are cleared before the entity is discarded.
            for (HeatPlayer subject : List.of(player, restored)) {
                subject.removeAllEffects();
                XiaoEgoTransformation.clear(subject);
                AbilityManager.logout(subject);
                PlayerDataManager.forget(subject);
                subject.discard();
            }
        }
    }

    /**
     * Checks Burning on five bosses: stacking, exact pulse damage, immunity to other effects,
     * ownership rules for bosses bound to a player, protected states, explicit invulnerability,
     * and the dragon's death phase.
     */
    private void verifyBossBurning(ServerLevel level) {
        // The second player exists only to own foreign Burning applications.
        HeatPlayer player = new HeatPlayer(level), stranger = new HeatPlayer(level);
        // The bosses are created from their types but never added to the level. Pulses are driven
        // by hand through burningPulse.
        WitherBoss wither = EntityType.WITHER.create(level, EntitySpawnReason.COMMAND);
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(level, EntitySpawnReason.COMMAND);
        RedMistBossEntity red = ModBossEntities.RED_MIST.get().create(level, EntitySpawnReason.COMMAND);
        ArgaliaBossEntity argalia = ModBossEntities.ARGALIA.get().create(level, EntitySpawnReason.COMMAND);
        PianistBossEntity pianist = ModBossEntities.PIANIST.get().create(level, EntitySpawnReason.COMMAND);
        List<Mob> bosses = List.of(wither, dragon, red, argalia, pianist);
        try {
            // Only the three mod bosses are bound to the first player. Wither and dragon have no
            // owner, which is why only the mod bosses appear in the foreign-burning loop.
            red.bindOwner(player.getUUID());
            argalia.bindOwner(player.getUUID());
            pianist.bindOwner(player.getUUID());
            // Holding pattern is a phase in which the dragon can take damage. Phase DYING is used
            // later as its protected state.
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            for (Mob boss : bosses) {
                // All bosses share one high position, so terrain stays out of the way.
                boss.setPos(100.0, level.getMaxY() - 18, 100.0);
                // Applying 1 stack and then 9 is expected to give amplifier 9, which is ten
                // stacks. The duration of 120 matches (5 + 10 / 10) * 20 from the ordinary stack
                // formula.
                FerventEmotions.applyBurning(player, boss, 1);
                FerventEmotions.applyBurning(player, boss, 9);
                MobEffectInstance effect = boss.getEffect(ModEffects.BURNING);
                report.check(effect != null && effect.getAmplifier() == 9
                                && effect.getDuration() == 120,
                        "Boss accepts and stacks burning through the production application: " + boss.getType());
                float before = boss.getHealth();
                // One pulse at ten stacks must remove exactly 10 health, one point per stack.
                burningPulse(level, boss);
                report.check(boss.getHealth() == before - 10.0F,
                        "Boss takes exact ten-stack periodic damage: " + boss.getType());
            }
            // Pianist is left out of the poison check. The other four must still refuse poison
            // even though they accepted Burning.
            for (Mob boss : List.of(wither, dragon, red, argalia)) {
                report.check(!boss.addEffect(new MobEffectInstance(MobEffects.POISON, 100)),
                        "Burning exception preserves unrelated negative effect immunity: " + boss.getType());
            }
            // Burning applied by the other player is followed by a pulse that must leave health
            // unchanged. The first player then applies again, so the protected-state loop below
            // tests protection and not ownership.
            for (PathfinderMob boss : List.of(red, argalia, pianist)) {
                FerventEmotions.applyBurning(stranger, boss, 1);
                float before = boss.getHealth();
                burningPulse(level, boss);
                report.check(boss.getHealth() == before,
                        "Foreign burning cannot damage another challenger boss: " + boss.getType());
                FerventEmotions.applyBurning(player, boss, 1);
            }
            // Each boss is put into its protected state: the mod bosses pause, the wither gets
            // invulnerability ticks, and the dragon enters its dying phase.
            red.pauseForChallengeExit();
            argalia.pauseForChallengeExit();
            pianist.pauseForChallengeExit();
            wither.setInvulnerableTicks(100);
            dragon.getPhaseManager().setPhase(EnderDragonPhase.DYING);
            for (Mob boss : bosses) {
                float before = boss.getHealth();
                burningPulse(level, boss);
                report.check(boss.getHealth() == before, "Burning respects boss protected state: " + boss.getType());
            }
            // Invulnerability ticks are cleared and the entity's own invulnerable flag is set
            // instead, so the explicit flag alone is what blocks the pulse.
            wither.setInvulnerableTicks(0);
            wither.setInvulnerable(true);
            float before = wither.getHealth();
            burningPulse(level, wither);
            report.check(wither.getHealth() == before, "Burning retains explicit entity invulnerability");

            // At 5 health the pulse is lethal. The dragon is expected to stop at 1.0 and switch to
            // DYING, keeping its own phase-driven death.
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            dragon.setHealth(5.0F);
            burningPulse(level, dragon);
            report.check(dragon.getHealth() == 1.0F
                            && dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.DYING,
                    "Lethal burning preserves the flying dragon death phase");
            LogUtils.getLogger().info(
                    "Boss burning runtime verification: PASS (five bosses, stacks, exact damage, immunity exceptions, ownership, protected states, dragon death).");
        } finally {
            // The bosses were never added to the level, but effects are still cleared and each one
            // is discarded.
            for (Mob boss : bosses) {
                boss.removeAllEffects();
                boss.discard();
            }
            player.discard();
            stranger.discard();
        }
    }

    /** Drives one full burning pulse cycle directly through the effect. */
    private static void burningPulse(ServerLevel level, LivingEntity target) {
        // The target must already have Burning, because the instance is read without a null check.
        // Its amplifier is read once and reused for all 36 calls.
        MobEffectInstance effect = target.getEffect(ModEffects.BURNING);
        // 36 calls match the pulse interval seen in verifyBurning, where damage first lands on the
        // 36th effect tick. Calling applyEffectTick directly does not count the duration down, so
        // the effect cannot expire partway.
        for (int tick = 0; tick < 36; tick++) {
            ModEffects.BURNING.get().applyEffectTick(level, target, effect.getAmplifier());
        }
    }

    /**
     * Checks the active skill in ordinary form. It uses a cleared block fixture for ignition and
     * the cow for doubled stacks, then covers speed, range, expiry, the cooldown edge, owner
     * safety and removal of the skill.
     */
    private void verifyActive(ServerLevel level) {
        HeatPlayer player = new HeatPlayer(level);
        BurningCow cow = new BurningCow(level);
        // The fixture is centred here, away from the other scenarios' positions at x 86 and 90.
        BlockPos base = new BlockPos(100, level.getMaxY() - 18, 70);
        // Holds every original block state in the fixture box so that the finally block can put
        // them all back.
        HashMap<BlockPos, BlockState> saved = new HashMap<>();
        // The box runs from x -7 to 7, y -1 to 6 and z -2 to 8 around the base. The position is
        // copied with immutable() because betweenClosed reuses one mutable position.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-7, -1, -2), base.offset(7, 6, 8))) {
            level.getChunkAt(pos);
            BlockState state = level.getBlockState(pos);
            // Only block states are saved, so the contents of a block entity could not be
            // restored. The scenario refuses the area before touching anything.
            if (state.hasBlockEntity()) throw new IllegalStateException("Fervent fixture intersects block entity");
            saved.put(pos.immutable(), state);
        }
        try {
            // The whole box is cleared to air, so only the blocks placed below affect ignition.
            saved.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
            player.setPos(Vec3.atBottomCenterOf(base));
            // Yaw 0 faces positive Z, so the edge box and the wall blocks lie straight ahead.
            player.setYRot(0.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // Refreshing and activating before the skill is learned must leave the cooldown at
            // zero.
            refresh(player);
            report.check(FerventEmotions.cooldownRemaining(player) == 0L
                            && !FerventEmotions.activate(player),
                    "Unlearned refresh and rejected activation never manufacture a cooldown");
            learn(player);
            // The skill is learned but the hand is empty, so activation must be refused.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            report.check(!FerventEmotions.activate(player), "Active requires main-hand guandao");

            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // Base speed with the weapon in hand but no effect applied. Later checks compare
            // against multiples of it.
            double speed = player.getAttributeValue(Attributes.ATTACK_SPEED);
            // The first activation succeeds and the second, made while active, fails. Attack speed
            // becomes base × 1.2. No cooldown starts until the effect ends.
            report.check(FerventEmotions.activate(player)
                            && !FerventEmotions.activate(player)
                            && player.getData(ModAttachments.FERVENT_VISUAL)
                            && player.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 100
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - speed * 1.2) < 1.0e-6
                            && FerventEmotions.cooldownRemaining(player) == 0L,
                    "Active gives five seconds and multiplicative speed without early cooldown or refresh");
            // Ranges are taken from the boosted player, while SWEEP and CLEAVE are the plain
            // constants used for comparison.
            MeleeRange sweep = LongShengJiuZiWeaponActions.sweep(player);
            SwingRange cleave = LongShengJiuZiWeaponActions.cleave(player);
            ThrustRange thrust = LongShengJiuZiWeaponActions.thrust(player);
            MeleeRange impact = LongShengJiuZiWeaponActions.impact(player, 1.0);
            // A thin box 5.6 to 5.9 blocks ahead: inside the reach boosted by one block, outside
            // the plain reach. Thrust is expected at length 7 with its radius kept at 1, and
            // impact radius at 5 with argument 1.0.
            AABB edge = new AABB(base.getX(), base.getY(), base.getZ() + 5.6,
                    base.getX() + 1, base.getY() + 1, base.getZ() + 5.9);
            report.check(sweep.contains(edge, player.position(), new Vec3(0.0, 0.0, 1.0))
                            && cleave.aimed(player).contains(edge)
                            && !LongShengJiuZiWeaponActions.SWEEP.contains(edge, player.position(), new Vec3(0.0, 0.0, 1.0))
                            && !LongShengJiuZiWeaponActions.CLEAVE.aimed(player).contains(edge)
                            && thrust.length() == 7.0 && thrust.radius() == 1.0
                            && impact.radius() == 5.0,
                    "Fervent adds one to each attack's reach and the impact radius, while thrust width stays unchanged");

            // While the effect is active a hit adds two stacks, so a fresh cow goes from 0 to 2.
            hit(level, player, cow);
            report.check(stacks(cow) == 2, "Active first hit applies two Burning stacks");
            // Forces amplifier 97, which is 98 stacks. A doubled hit would make 100, and the check
            // expects it capped at 99.
            cow.addEffect(new MobEffectInstance(ModEffects.BURNING, 280, 97, false, false, true));
            hit(level, player, cow);
            report.check(stacks(cow) == 99,
                    "Doubled application remains capped at ninety-nine");

            // A three-high stone column three blocks ahead acts as the wall, and a stone block two
            // blocks behind it must stay unlit. Stone under the base gives the floor something to
            // ignite on.
            BlockPos contact = base.offset(0, 0, 3), behind = base.offset(0, 0, 5);
            level.setBlockAndUpdate(contact, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(contact.above(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(contact.above(2), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(behind, Blocks.STONE.defaultBlockState());
            BlockPos floor = base.below();
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            // With a level look, fire is expected on top of the column only: not above the
            // shielded block and not at the player's feet.
            LongShengJiuZiWeaponActions.igniteBlocks(player, 0);
            report.check(level.getBlockState(contact.above(3)).is(Blocks.FIRE)
                            && level.isEmptyBlock(behind.above())
                            && level.isEmptyBlock(base),
                    "Level aimed swing ignites exposed contact but neither the floor underfoot nor behind a wall");
            // Pitch 90 looks straight down, so the same swing is expected to light the floor under
            // the player.
            player.setXRot(90.0F);
            LongShengJiuZiWeaponActions.igniteBlocks(player, 0);
            report.check(level.getBlockState(base).is(Blocks.FIRE),
                    "Looking down deliberately sweeps and ignites the floor");

            player.setXRot(0.0F);
            // Yaw 90 faces negative X, so the stone three blocks along negative X and one block
            // down is the floor in front.
            player.setYRot(90.0F);
            BlockPos cleaveFloor = base.offset(-3, -1, 0);
            level.setBlockAndUpdate(cleaveFloor, Blocks.STONE.defaultBlockState());
            // The argument 3 is used for the cleave check, in place of the 0 used for the swings
            // above.
            LongShengJiuZiWeaponActions.igniteBlocks(player, 3);
            report.check(level.getBlockState(cleaveFloor.above()).is(Blocks.FIRE),
                    "A level aimed vertical cleave ignites the flat floor in front of the player");
            // The fire is removed first, so the following upward cleave is judged on an empty
            // block.
            level.setBlockAndUpdate(cleaveFloor.above(), Blocks.AIR.defaultBlockState());
            // Pitch -90 looks straight up, and the cleave must not reach the floor below.
            player.setXRot(-90.0F);
            LongShengJiuZiWeaponActions.igniteBlocks(player, 3);
            report.check(level.isEmptyBlock(cleaveFloor.above()),
                    "An upward cleave cannot ignite the floor below");
            player.setXRot(0.0F);
            player.setYRot(0.0F);

            // Elation is added on top of the active effect. The speed checks expect base × 1.2 ×
            // 1.1, that is base × 1.32, showing that the two multiply.
            player.addEffect(new MobEffectInstance(ModEffects.ELATION, 200, 0, false, false, true));
            report.check(Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED)
                            - speed * 1.2 * 1.1) < 1.0e-6,
                    "Elation and active attack speed multiply independently");

            // The activation at 100 ticks has not been ticked yet. After 99 ticks one is left, and
            // the 100th ends it.
            for (int i = 0; i < 99; i++) player.effectsTick();
            report.check(player.hasEffect(ModEffects.FERVENT_EMOTIONS), "Active survives until its final tick");
            // Expiry is expected to start the full 200-tick cooldown, turn off the visual and
            // bring the sweep radius back to 5.
            player.effectsTick();
            report.check(!player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                            && FerventEmotions.cooldownRemaining(player) == 200L
                            && !FerventEmotions.activate(player)
                            && !player.getData(ModAttachments.FERVENT_VISUAL)
                            && LongShengJiuZiWeaponActions.sweep(player).radius() == 5.0,
                    "Expiry starts the full ten-second cooldown and restores ordinary range");

            // Game time is read from the server's overworld for the cooldown-edge writes below.
            long now = level.getServer().overworld().getGameTime();
            // One tick of cooldown is left. Removing an effect the player no longer has must not
            // restart the cooldown.
            player.setData(ModAttachments.FERVENT_READY_AT, now + 1L);
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
            report.check(FerventEmotions.cooldownRemaining(player) == 1L,
                    "Removing an absent effect cannot restart the cooldown");
            report.check(!FerventEmotions.activate(player),
                    "Last cooldown tick still rejects activation");
            // At the exact ready tick activation must succeed, which leaves the effect running for
            // the owner-safety check.
            player.setData(ModAttachments.FERVENT_READY_AT, now);
            report.check(FerventEmotions.activate(player), "Activation accepted at cooldown boundary");

            // One effect tick while active. The owner's health, fire ticks and Burning must stay
            // unchanged while the visual stays on.
            float health = player.getHealth();
            int fireTicks = player.getRemainingFireTicks();
            player.effectsTick();
            report.check(player.getHealth() == health
                            && player.getRemainingFireTicks() == fireTicks
                            && !player.hasEffect(ModEffects.BURNING)
                            && player.getData(ModAttachments.FERVENT_VISUAL),
                    "Fervent's burning appearance never damages or ignites the owner or applies burning stacks");

            // Clearing the data and refreshing abilities must drop Fervent, its visual and
            // elation's speed modifier at once, bringing speed back to base.
            PlayerDataManager.set(player, CallOfCarmenPlayerData.empty());
            AbilityManager.refresh(player);
            report.check(!player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                            && !player.getData(ModAttachments.FERVENT_VISUAL)
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - speed) < 1.0e-6,
                    "Skill removal immediately clears both attack speed effects");
        } finally {
            // Effects are removed before the blocks are restored and the ability state is logged
            // out.
            player.removeAllEffects();
            cow.removeAllEffects();
            // Every saved block state is written back, including the blocks set to fire or stone
            // during the checks.
            saved.forEach(level::setBlockAndUpdate);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
            cow.discard();
        }
    }

    /**
     * Checks heat-driven elation: ignition, the one-second healing clock, ten seconds lingering
     * after heat ends, magma contact, the air gap above magma, lava contact and reset by the
     * skill.
     */
    private void verifyHeat(ServerLevel level) {
        HeatPlayer player = new HeatPlayer(level);
        // A single column is used: the floor block and the block above it. These are the only
        // blocks changed, so only they are saved.
        BlockPos floor = new BlockPos(86, level.getMaxY() - 18, 70);
        // The chunk is loaded so the block reads and writes act on real terrain.
        level.getChunkAt(floor);
        BlockState oldFloor = level.getBlockState(floor), oldAbove = level.getBlockState(floor.above());
        // Only block states are saved, so a block entity in either position would not survive
        // being restored. The scenario stops before changing anything.
        if (oldFloor.hasBlockEntity() || oldAbove.hasBlockEntity()) {
            throw new IllegalStateException("Heat fixture intersects block entity");
        }
        try {
            player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5);
            // Twenty seconds of fire keep the player burning through the 60-tick healing run
            // below.
            player.igniteForSeconds(20.0F);
            refresh(player);
            report.check(!player.hasEffect(ModEffects.ELATION),
                    "Unlearned heat exposure grants no elation");
            // Heat grants elation only once the skill is learned, as the previous check expects.
            learn(player);
            // Speed is read after learning but before elation, so the checks compare against the
            // unmodified value.
            double speed = player.getAttributeValue(Attributes.ATTACK_SPEED);
            refresh(player);
            report.check(player.getEffect(ModEffects.ELATION).getDuration() == 200
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - speed * 1.1) < 1.0e-9,
                    "Ignition grants ten seconds of elation and multiplies attack speed by one tenth");
            // Each step ticks effects once and then refreshes, so while burning the duration is
            // topped back to 200. Heals are expected at ticks 20, 40 and 60, one health each: 50
            // becomes 53. At tick 19 no heal has happened yet.
            for (int tick = 1; tick <= 60; tick++) {
                player.effectsTick();
                refresh(player);
                if (tick == 19) report.check(player.getHealth() == 50.0F,
                        "Elation waits a full second before healing");
            }
            report.check(player.getHealth() == 53.0F && player.getEffect(ModEffects.ELATION).getDuration() == 200,
                    "Continuous refresh heals once each second without multiplying or postponing pulses");
            // With heat gone, the last refresh's 200 ticks count down. After 199 ticks elation
            // remains, and the 200th removes it.
            player.clearFire();
            for (int tick = 0; tick < 199; tick++) {
                player.effectsTick();
                refresh(player);
            }
            report.check(player.hasEffect(ModEffects.ELATION), "Elation remains for the full ten seconds after heat ends");
            // The 200 ticks after heat hold ten 20-tick heal points, so health goes from 53 to 63,
            // and speed returns to base.
            player.effectsTick();
            refresh(player);
            report.check(!player.hasEffect(ModEffects.ELATION)
                            && player.getHealth() == 63.0F
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - speed) < 1.0e-9,
                    "Expiry removes attack speed and delivers exactly ten lingering heals");

            // Flag 3 is the usual neighbour update plus client sync. Magma with air above is the
            // hot floor case.
            level.setBlock(floor, Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
            // On the ground, crouching and fire resistant, so the player is not burning. Elation
            // must come from standing on magma alone.
            player.setOnGround(true);
            player.setShiftKeyDown(true);
            // Fire resistance keeps the player from burning, so ignition cannot be the source of
            // elation.
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1000));
            refresh(player);
            report.check(!player.isOnFire()
                            && player.getEffect(ModEffects.ELATION).getDuration() == 200,
                    "Standing on magma triggers elation even crouched, fire resistant and not burning");
            // Twenty-five refreshed ticks keep the duration at 200. The heal clock keeps running
            // and delivers one heal, 63 to 64.
            for (int tick = 0; tick < 25; tick++) {
                player.effectsTick();
                refresh(player);
            }
            report.check(player.getEffect(ModEffects.ELATION).getDuration() == 200
                            && player.getHealth() == 64.0F,
                    "Magma contact continuously refreshes while the healing clock advances");
            // One block up and off the ground, so one tick without contact lets the duration drop
            // from 200 to 199.
            player.setOnGround(false);
            player.setPos(player.position().add(0.0, 1.0, 0.0));
            player.effectsTick();
            refresh(player);
            report.check(player.getEffect(ModEffects.ELATION).getDuration() == 199,
                    "Air above magma does not count as standing on the hot floor");

            // Elation is removed so the lava check starts without it. Lava placed above the floor
            // is where the player is then moved.
            player.removeEffect(ModEffects.ELATION);
            level.setBlock(floor.above(), Blocks.LAVA.defaultBlockState(), 3);
            // Y + 1.1 puts the player inside the lava block. baseTick updates fluid contact so
            // isInLava reads true.
            player.setPos(floor.getX() + 0.5, floor.getY() + 1.1, floor.getZ() + 0.5);
            // baseTick can set the player alight in lava. clearFire afterwards means elation has
            // to come from the fluid contact itself.
            player.baseTick();
            player.clearFire();
            refresh(player);
            report.check(player.isInLava() && !player.isOnFire()
                            && player.hasEffect(ModEffects.ELATION),
                    "Actual lava fluid contact grants elation without relying on ignition or fire damage");

            // The weapon is in hand and the player is still in lava. reset must return true and
            // strip elation and its speed modifier at once.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            report.check(PlayerDataManager.reset(player)
                            && !player.hasEffect(ModEffects.ELATION)
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - speed) < 1.0e-9,
                    "Real skill reset immediately removes elation and its speed modifier even in lava");
        } finally {
            // The block above is restored before the floor, undoing the changes in reverse order.
            level.setBlock(floor.above(), oldAbove, 3);
            level.setBlock(floor, oldFloor, 3);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Checks Burning on the cow: which hits apply stacks, the 36-tick pulse clock, duration
     * thresholds and the cap, bypass of reductions, save and load partway through a pulse, cleanup
     * on expiry and removal, invulnerability and lethal attribution.
     */
    private void verifyBurning(ServerLevel level) {
        HeatPlayer player = new HeatPlayer(level);
        // The second cow only receives the saved state of the first.
        BurningCow cow = new BurningCow(level), restored = new BurningCow(level);
        // Near the top of the level, away from the heat and active fixtures. The cow stands two
        // blocks along positive Z from the player.
        Vec3 origin = new Vec3(90.5, level.getMaxY() - 18, 70.5);
        try {
            // The chunk containing the origin is loaded before the entities are placed there.
            level.getChunkAt(BlockPos.containing(origin));
            player.setPos(origin);
            cow.setPos(origin.add(0.0, 0.0, 2.0));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // The skill is not learned yet, so a weapon hit must add no stack.
            hit(level, player, cow);
            report.check(stacks(cow) == 0, "Holding the weapon without Fervent Emotions cannot inflict burning");
            learn(player);
            // The skill is learned, but a different weapon must still add nothing.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            hit(level, player, cow);
            report.check(stacks(cow) == 0, "Other melee weapons cannot inflict burning");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // The cow is briefly invulnerable, so the hit is rejected and must add no stack.
            cow.setInvulnerable(true);
            hit(level, player, cow);
            cow.setInvulnerable(false);
            report.check(stacks(cow) == 0, "Rejected hits do not grant a stack");
            // The first accepted hit gives one stack lasting 100 ticks: (5 + 1 / 10) * 20 = 100.
            hit(level, player, cow);
            report.check(stacks(cow) == 1
                            && cow.getEffect(ModEffects.BURNING).getDuration() == 100,
                    "A direct player melee hit inflicts one burning stack for five seconds");

            // After 35 ticks the first pulse has not come yet, so health is unchanged.
            float health = cow.getHealth();
            // Stopping at 35 puts the next tick on the 36th, the first pulse.
            cow.effectsTick(35);
            report.check(cow.getHealth() == health,
                    "Burning waits thirty-six effect ticks before first health loss");
            // A rehit adds a second stack and resets the duration to 100. The next tick is still
            // the 36th of the original clock, so it deals 2 damage, leaves 99 ticks and counts one
            // pulse credited to the player.
            hit(level, player, cow);
            health = cow.getHealth();
            cow.effectsTick(1);
            report.check(stacks(cow) == 2 && cow.pulses == 1
                            && cow.getHealth() == health - 2.0F
                            && cow.getEffect(ModEffects.BURNING).getDuration() == 99
                            && cow.lastBurn.getEntity() == player,
                    "Rehit refreshes duration but preserves pulse phase, dealing current stacks with player attribution");

            // For count stacks the expected duration is (5 + min(99, count) / 10) * 20 with
            // integer division. 9 gives 100, 10 and 19 give 120, 20 gives 140, and 99 and 100 give
            // 280, because 100 hits stay capped at 99.
            for (int count = 3; count <= 100; count++) {
                hit(level, player, cow);
                // Only the values on either side of the thresholds are checked, to keep the report
                // short.
                if (count == 9 || count == 10 || count == 19 || count == 20 || count == 99 || count == 100) {
                    report.check(stacks(cow) == Math.min(99, count)
                                    && cow.getEffect(ModEffects.BURNING).getDuration()
                                    == (5 + Math.min(99, count) / 10) * 20,
                            "Burn duration increases at each ten-stack threshold and caps at ninety-nine: "
                                    + count);
                }
            }
            // Seven ticks run down the duration and advance the pulse clock to tick 7 of the next
            // cycle. The rehit must restore all 280 ticks at the cap.
            cow.effectsTick(7);
            hit(level, player, cow);
            report.check(stacks(cow) == 99
                            && cow.getEffect(ModEffects.BURNING).getDuration() == 280,
                    "A capped rehit still refreshes all fourteen seconds");

            // Armour 30, Resistance amplifier 4, fire resistance and 12 absorption are all set to
            // check that the pulse ignores them.
            cow.getAttribute(Attributes.ARMOR).setBaseValue(30.0);
            // Amplifier 4 is Resistance V, which in vanilla blocks ordinary damage entirely.
            cow.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1000, 4));
            cow.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1000));
            cow.setAbsorptionAmount(12.0F);
            // Hurt timers, invulnerable time, motion and the hurtMarked flag are given known
            // values. The check then proves the pulse leaves each one as it was.
            cow.hurtTime = 4;
            cow.hurtDuration = 7;
            cow.invulnerableTime = 17;
            Vec3 motion = new Vec3(0.12, -0.6, -0.09);
            cow.setDeltaMovement(motion);
            cow.hurtMarked = false;
            // Read before the pulse so it can be compared afterwards.
            float previousHit = cow.previousHit();
            health = cow.getHealth();
            // The clock stood at tick 7, so 29 more ticks reach tick 36. Exactly one pulse of 99
            // is expected to come out of health, not absorption.
            cow.effectsTick(29);
            report.check(cow.getHealth() == health - 99.0F
                            && cow.getAbsorptionAmount() == 12.0F
                            && cow.hurtTime == 4 && cow.hurtDuration == 7 && cow.invulnerableTime == 17
                            && cow.previousHit() == previousHit && cow.getDeltaMovement().equals(motion)
                            && !cow.hurtMarked,
                    "Burning bypasses reductions/iframes without changing existing hit timers, impact or falling velocity");

            // All effects, absorption and armour are cleared, so the next hit starts a fresh
            // one-stack, 100-tick Burning.
            cow.removeAllEffects();
            cow.setAbsorptionAmount(0.0F);
            cow.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
            // One new stack, then 7 ticks into its pulse clock before saving.
            hit(level, player, cow);
            cow.effectsTick(7);
            // The cow's full state, attachments included, is saved and loaded into the second cow.
            TagValueOutput saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            cow.saveWithoutId(saved);
            restored.load(TagValueInput.create(
                    ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            health = restored.getHealth();
            // 7 ticks before saving plus 28 after makes 35, so no pulse yet. Owner and stack count
            // must have survived the load.
            restored.effectsTick(28);
            report.check(stacks(restored) == 1
                            && restored.getHealth() == health
                            && restored.getData(ModAttachments.BURNING_OWNER).orElseThrow().equals(player.getUUID()),
                    "Save/load retains stack, remaining duration, owner and partial pulse phase");
            // The 36th tick in total must deal the single stack's 1 damage.
            restored.effectsTick(1);
            report.check(restored.getHealth() == health - 1.0F,
                    "Loaded burning completes its saved 1.8-second pulse");
            // The duration left is 100 - 36 = 64 ticks. These cover one more pulse at tick 72, and
            // then expiry, so there are two pulses in all, and both saved attachments must be
            // gone.
            restored.effectsTick(64);
            report.check(!restored.hasEffect(ModEffects.BURNING)
                            && restored.getHealth() == health - 2.0F
                            && !restored.hasData(ModAttachments.BURNING_OWNER)
                            && !restored.hasData(ModAttachments.BURNING_PULSE),
                    "Five-second burning expires after exactly two pulses and cleans its saved state");

            // The first cow still carries the Burning from before the save. Removing it must stop
            // pulses and clear the pulse attachment.
            cow.removeEffect(ModEffects.BURNING);
            health = cow.getHealth();
            cow.effectsTick(40);
            report.check(cow.getHealth() == health && !cow.hasData(ModAttachments.BURNING_PULSE),
                    "Effect removal stops all future burning damage");

            // A new stack on a cow set invulnerable: a full 36-tick cycle must do no damage.
            hit(level, player, cow);
            cow.setInvulnerable(true);
            health = cow.getHealth();
            cow.effectsTick(36);
            report.check(cow.getHealth() == health, "Burning retains true entity invulnerability");
            cow.setInvulnerable(false);
            // At 1 health the next pulse is lethal. The death must be an ordinary one, credited to
            // the player through the burning source.
            cow.setHealth(1.0F);
            cow.effectsTick(36);
            report.check(!cow.isAlive() && cow.lastBurn.getEntity() == player,
                    "Lethal burning uses normal death and attacker attribution");
        } finally {
            // Ability state and data are cleared for the player, and all three entities are
            // discarded.
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
            cow.discard();
            restored.discard();
        }
    }
}
