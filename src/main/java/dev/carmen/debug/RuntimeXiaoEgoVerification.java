/*
 * Runs in-world checks of the Xiao branch's passive and EGO form against a live ServerLevel,
 * sending each outcome to the shared FrameworkRuntimeVerification report. Each scenario builds its
 * own fake players with a fixed skill purchase set, drives the real entry points (ability refresh,
 * damage events, R-key input and tick advances, the gauge, event-bus lifecycle events, save and
 * load), then asserts the resulting effects, attributes, attachments and block states. Scenarios
 * share the level and the global player-data and ability registries, so each one undoes its
 * players, attachments and terrain in a finally block before the next starts. verify is the single
 * entry point and runs them in a fixed order.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.CombatEventBridge;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.BlackSilenceJump;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.ability.XiaoEgoEruption;
import dev.carmen.core.ability.XiaoEgoGauge;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.PlayerProgressEvents;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.network.XiaoEgoNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds no state of its own beyond the report sink; every scenario method builds and disposes of
 * its own entities, so a failed check in one scenario does not leak players or terrain into the
 * next.
 */
final class RuntimeXiaoEgoVerification {
    private final FrameworkRuntimeVerification report;

    /**
     * Takes the report that every check result is written to; nothing here runs until verify is
     * called.
     */
    RuntimeXiaoEgoVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Builds a detached fake survival player with a random UUID, so each call yields a distinct
     * identity in the player-data and ability registries. It is placed 64 blocks above the level's
     * build ceiling at block column 0,0, clear of any terrain. The client is marked loaded before
     * any ability logic runs. Callers that need the player in the world's entity lists add it
     * themselves, as verifyGauge does.
     */
    private static FakePlayer player(ServerLevel level) {
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[Xiao-EGO]"));
        player.connection.markClientLoaded();
        player.setGameMode(GameType.SURVIVAL);
        player.setInvulnerable(false);
        player.setPos(.5D, level.getMaxY() + 64D, .5D);
        return player;
    }

    /**
     * Replaces the player's saved progress with a fixed skill set and reapplies abilities. The set
     * is the three T1 enhancements plus the requested skill; for the "xiao" route it also adds
     * liu_association and fervent_emotions. A skill already in the set, such as fervent_emotions,
     * simply overwrites the same key. Because the data is set wholesale, any earlier purchases,
     * currencies or awakening flag on this player are discarded.
     */
    private static void learn(FakePlayer player, String route, String skill) {
        var purchases = new HashMap<String, Map<String, Long>>();
        for (var id : List.of(
                "carmen:basic_physical_enhancement",
                "carmen:basic_agility_enhancement",
                "carmen:perception_enhancement",
                skill)) {
            purchases.put(id, Map.of());
        }
        if (route.equals("xiao")) {
            purchases.put("carmen:liu_association", Map.of());
            purchases.put("carmen:fervent_emotions", Map.of());
        }
        // Progress version 1, no currencies, the fixer tree with the route recorded under the
        // "carmen:fixer/" branch key, and the purchases built above.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(),
                "carmen:fixer", Map.of(
                "carmen:fixer/", route), purchases, true, true));
        // Refresh is needed because setting data alone does not apply the passive effects and
        // attributes that the checks read.
        AbilityManager.refresh(player);
    }

    /**
     * Runs the self-contained scenarios first, then a combined flow on one player: passive
     * stacking, damage in the untransformed state, the R-key toggle, damage in the transformed
     * state, buff multiplication, and finally a real skill reset. verifyToggle leaves the player
     * transformed, which the check after it relies on.
     */
    void verify(ServerLevel level) {
        verifyChallengeEgo(level);
        verifyAwakeningMigration(level);
        verifyGauge(level);
        verifyJumps(level);
        verifyEruption(level);
        var player = player(level);
        var attacker = player(level);
        try {
            // Baselines are read before any skill is learned, so every later ratio is relative to
            // the bare fake player.
            double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            double attackSpeed = player.getAttributeValue(Attributes.ATTACK_SPEED);

            // The route gives Standing Alone; the three T1 effects are then added by hand so the
            // refresh must actively remove them, not merely fail to add them.
            learn(player, "xiao", "carmen:standing_alone");
            for (var basic : List.of(ModEffects.BASIC_PHYSICAL_ENHANCEMENT, ModEffects.BASIC_AGILITY_ENHANCEMENT,
                    ModEffects.PERCEPTION_ENHANCEMENT)) {
                player.addEffect(new MobEffectInstance(basic, 200));
            }
            // Refreshing twice checks idempotence. A second pass must not add a second copy of any
            // speed modifier, so the expected ratio stays 1.3 rather than 1.69.
            AbilityManager.refresh(player);
            AbilityManager.refresh(player);
            report.check(player.hasEffect(ModEffects.STANDING_ALONE)
                            && !player.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT)
                            && !player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT)
                            && !player.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT)
                            && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed * 1.3D) < 1.0E-6
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed * 1.3D) < 1.0E-6,
                    "Standing Alone replaces all T1 buffs without stacking their speed bonuses");
            // Untransformed damage pass: melee 10 becomes 13 (×1.3) and incoming hits are reduced
            // to 80 percent.
            verifyDamage(level, player, attacker, false);
            // Exits with the EGO form active; the toggle scenario's last hold transforms the
            // player and leaves it that way.
            verifyToggle(level, player);
            // Again refreshes twice. The expected 1.56 is the passive 1.3 times the form's 1.2; a
            // duplicated form modifier would push it to about 1.87.
            AbilityManager.refresh(player);
            AbilityManager.refresh(player);
            report.check(XiaoEgoTransformation.active(player)
                            && player.hasEffect(ModEffects.STANDING_ALONE)
                            && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed * 1.56D) < 1.0E-6
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed * 1.56D) < 1.0E-6,
                    "Repeated ability refresh keeps exactly one multiplicative EGO bonus alongside Standing Alone");
            // Transformed damage pass: melee 10 becomes 15.6 (×1.56) and incoming hits are reduced
            // to 64 percent (0.8 × 0.8).
            verifyDamage(level, player, attacker, true);
            // Adding both effects must multiply rather than add: attack speed becomes base × 1.56
            // × 1.20 × 1.10, about 2.06 times base.
            player.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS, 100));
            player.addEffect(new MobEffectInstance(ModEffects.ELATION, 100));
            report.check(Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED)
                            - attackSpeed * 1.56D * 1.20D * 1.10D) < 1.0E-6,
                    "EGO attack speed multiplies with Fervent Emotions and Elation");

            // The weapon goes in the main hand and the reset item in the off hand before
            // PlayerDataManager.reset is called.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SKILL_TREE_RESET.get()));
            // A single reset call must at once end the form, zero the gauge, remove the passive,
            // refuse the extra jump and active dodge, and bring both speed attributes back to the
            // captured baselines.
            report.check(PlayerDataManager.reset(player) && !XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 0F
                            && !player.hasEffect(ModEffects.STANDING_ALONE)
                            && !BlackSilenceJump.jump(player)
                            && !ActiveDodge.eligible(player)
                            && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed) < 1.0E-6
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed) < 1.0E-6,
                    "Real reset revokes Xiao form, passive attributes, active dodge and the extra jump together");
            // Sends one incoming hit and one outgoing melee hit of 10 through the bridge. Both
            // must stay at 10, proving that neither the 0.80 reduction nor the ×1.3 melee bonus
            // outlives the reset.
            var postResetHit = new LivingIncomingDamageEvent(player,
                    new DamageContainer(player.damageSources().cactus(), 10F));
            var postResetMelee = new LivingIncomingDamageEvent(attacker,
                    new DamageContainer(player.damageSources().playerAttack(player), 10F));
            CombatEventBridge.onIncomingDamage(postResetHit);
            CombatEventBridge.onIncomingDamage(postResetMelee);
            report.check(postResetHit.getAmount() == 10F && postResetMelee.getAmount() == 10F,
                    "Reset immediately removes both damage reduction and melee bonuses");
        } finally {
            // Cleanup runs even after a thrown check: dodge, form, ability registration and stored
            // data are released before the entities are discarded, so the registries hold nothing
            // for these random UUIDs.
            ActiveDodge.clear(player);
            XiaoEgoTransformation.clear(player);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
            attacker.discard();
        }
    }

    /**
     * Exercises the story-granted EGO. FieryInvitationEgo grants a temporary passive and form
     * authority without a skill purchase. The scenario covers the challenge charge, its freeze
     * gate, fees and cooldowns, natural depletion, save/reload and login recovery, cleanup, the
     * exit events, and survival of the permanent awakening flag. restored acts as the reloaded
     * copy, and attacker supplies melee sources for the damage pass.
     */
    private void verifyChallengeEgo(ServerLevel level) {
        var player = player(level);
        var restored = player(level);
        var attacker = player(level);
        long now = level.getGameTime();
        try {
            double baseSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // Learning fervent_emotions as the route skill means Standing Alone is not purchased;
            // anything Standing Alone-like seen later must come from the story grant.
            learn(player, "xiao", "carmen:fervent_emotions");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // Kept so later checks can prove that the grant neither buys skills nor spends
            // currencies.
            var before = PlayerDataManager.get(player);
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 321, 1));
            player.addEffect(new MobEffectInstance(ModEffects.ELATION, 123));
            player.setData(ModAttachments.ELATION_PULSE, 7);
            // The effect instances are captured by reference; later checks compare identity as
            // well as duration, so a grant that re-added the effects would fail them.
            var regeneration = player.getEffect(MobEffects.REGENERATION);
            var elation = player.getEffect(ModEffects.ELATION);
            player.setRemainingFireTicks(60);
            // Start with 6 absorption capacity, all filled.
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(6D);
            player.setAbsorptionAmount(6F);

            // Granting twice adds capacity and fill once: 6 + 20 = 26 for both the amount and the
            // maximum. A second add would give 46.
            FieryInvitationEgo.grant(player);
            FieryInvitationEgo.grant(player);
            report.check(player.getAbsorptionAmount() == 26F
                            && player.getAttributeValue(Attributes.MAX_ABSORPTION) == 26D,
                    "Story awakening adds ten yellow hearts once on top of existing absorption");
            // Simulates 4 absorption spent. A repeat grant must leave the 22 as it is instead of
            // refilling to 26.
            player.setAbsorptionAmount(22F);
            FieryInvitationEgo.grant(player);
            report.check(player.getAbsorptionAmount() == 22F,
                    "Repeated story authorization does not refill consumed yellow hearts");
            report.check(!XiaoEgoTransformation.active(player)
                            && player.getData(ModAttachments.XIAO_EGO_CHARGE) < 0L,
                    "Story authorization alone does not finish the transformation or start its charge");

            // With the exit-frozen flag set, the challenge charge can start, but completing it
            // must be refused.
            player.setData(ModAttachments.BOSS_EXIT_FROZEN, true);
            XiaoEgoTransformation.beginChallengeCharge(player);
            long charge = player.getData(ModAttachments.XIAO_EGO_CHARGE);
            // The third argument true is the cancel input, as in the toggle scenario's cancelled
            // gesture. The charge tick must survive it and an advance 20 ticks later, with no
            // burst and no form.
            XiaoEgoTransformation.input(player, false, true, now);
            XiaoEgoTransformation.advance(player, now + 20);
            XiaoEgoTransformation.completeChallengeCharge(player);
            report.check(charge == now
                            && player.getData(ModAttachments.XIAO_EGO_CHARGE) == charge
                            && !XiaoEgoTransformation.active(player)
                            && player.getData(ModAttachments.XIAO_EGO_BURST) < 0L,
                    "Frozen scene charge survives input cancellation but cannot release before combat resumes");
            // Clearing the freeze lets the same charge complete; the fire ticks set earlier are
            // cleared right after.
            player.setData(ModAttachments.BOSS_EXIT_FROZEN, false);
            XiaoEgoTransformation.completeChallengeCharge(player);
            player.clearFire();
            // The completed story form must behave like a purchased one: full gauge of 100,
            // awakening recorded, purchases and currencies unchanged, Standing Alone present
            // without the agility T1, and movement speed at 1.56 times the pre-learning baseline.
            report.check(FieryInvitationEgo.active(player) && XiaoEgoTransformation.active(player)
                            && XiaoEgoTransformation.eligible(player)
                            && XiaoEgoGauge.amount(player) == 100F
                            && PlayerDataManager.get(player).xiaoAwakened()
                            && PlayerDataManager.get(player).purchases().equals(before.purchases())
                            && PlayerDataManager.get(player).currencies().equals(before.currencies())
                            && player.hasEffect(ModEffects.STANDING_ALONE)
                            && !player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT)
                            && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed * 1.56D) < 1.0E-6,
                    "Story EGO grants one complete passive and form without buying the skill or stacking T1");
            report.check(player.getEffect(MobEffects.REGENERATION) == regeneration
                            && regeneration.getDuration() == 321
                            && player.getEffect(ModEffects.ELATION) == elation
                            && elation.getDuration() == 123
                            && player.getData(ModAttachments.ELATION_PULSE) == 7,
                    "Story authorization preserves existing buffs and pulse phase");

            // Re-freezing after the form is active: every ActionInput button is pressed once and
            // none may start an action snapshot.
            player.setData(ModAttachments.BOSS_EXIT_FROZEN, true);
            ActionController.cancel(player);
            for (var button : ActionInput.Button.values()) {
                ActionController.input(player, new ActionInput(button, true), now);
                report.check(ActionController.snapshot(player) == null,
                        "Story freeze blocks new authorized Long Sheng Jiu Zi attack/defense actions: " + button);
            }
            // A 3-tick press and release would normally fire Fervent Emotions. Under the freeze
            // neither it, a direct activate call nor the extra jump is allowed, yet the form
            // itself must remain.
            XiaoEgoTransformation.input(player, true, false, now);
            XiaoEgoTransformation.input(player, false, false, now + 3L);
            report.check(!FerventEmotions.activate(player)
                            && !player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                            && !BlackSilenceJump.eligible(player)
                            && XiaoEgoTransformation.active(player),
                    "Story freeze rejects R actions and jump without clearing its authorized EGO form");
            player.setData(ModAttachments.BOSS_EXIT_FROZEN, false);
            verifyDamage(level, player, attacker, true);

            // Touching ground once refills the extra jump; after leaving the ground exactly one
            // jump is granted and a second call is refused.
            player.setOnGround(true);
            BlackSilenceJump.update(player);
            player.setOnGround(false);
            report.check(BlackSilenceJump.jump(player) && !BlackSilenceJump.jump(player),
                    "Story EGO grants exactly the normal extra jump without a skill purchase");
            // The form began at now, so advancing to now + 20 pays one drain: 100 − 5 = 95.
            XiaoEgoTransformation.advance(player, now + 20);
            report.check(XiaoEgoGauge.amount(player) == 95F,
                    "Story EGO starts full and pays the same periodic drain as ordinary EGO");
            // Any object serves as the stroke key; the same object is passed to finishAttack so
            // the payment is settled against the right stroke. 95 − 20 leaves 75.
            var stroke = new Object();
            report.check(XiaoEgoGauge.consumeForAttack(player, stroke, 20, now + 20),
                    "Story EGO authorizes a charged stroke through the real payment entry");
            XiaoEgoGauge.finishAttack(player, stroke);
            report.check(XiaoEgoGauge.amount(player) == 75F
                            && XiaoEgoTransformation.active(player),
                    "Story EGO pays the ordinary charged-stroke fee");
            // 19 is below the Fervent Emotions fee of 20. The refusal must leave the gauge at 19
            // and start no cooldown.
            player.setData(ModAttachments.XIAO_EGO_GAUGE, 19F);
            report.check(!FerventEmotions.activate(player)
                            && XiaoEgoGauge.amount(player) == 19F
                            && FerventEmotions.cooldownRemaining(player) == 0L,
                    "Story EGO refuses unaffordable Fervent Emotions without a cooldown or payment");
            // At 50 the fee is paid, leaving 30. The effect runs 160 ticks (4 × 40), the EGO
            // duration, rather than the 100 ticks used elsewhere.
            player.setData(ModAttachments.XIAO_EGO_GAUGE, 50F);
            report.check(FerventEmotions.activate(player) && XiaoEgoGauge.amount(player) == 30F
                            && player.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 4 * 40,
                    "Story Fervent Emotions retains EGO duration and pays the ordinary fee");
            // Removing the effect early does not reset the cooldown: 100 ticks are still reported
            // and a second activation is refused.
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
            report.check(FerventEmotions.cooldownRemaining(player) == 100L
                            && !FerventEmotions.activate(player),
                    "Story EGO retains Fervent Emotions' real cooldown");

            // A 20-tick hold from now + 21 reverts the form. The drain due on the way takes 30
            // down to 25, which is kept; the story authority itself stays, while Fervent Emotions
            // ends with the form.
            XiaoEgoTransformation.input(player, true, false, now + 21L);
            XiaoEgoTransformation.input(player, false, false, now + 21L + 20L);
            report.check(!XiaoEgoTransformation.active(player) && XiaoEgoGauge.amount(player) == 25F
                            && FieryInvitationEgo.active(player)
                            && !player.hasEffect(ModEffects.FERVENT_EMOTIONS),
                    "Long R can revert story EGO, preserving its remaining meter and temporary skills");
            // With 25 in the gauge, the same long hold must not re-enter the form.
            XiaoEgoTransformation.input(player, true, false, now + 42L);
            XiaoEgoTransformation.input(player, false, false, now + 42L + 20L);
            report.check(!XiaoEgoTransformation.active(player),
                    "Story re-entry requires a full gauge");
            // Gaining 75 refills to exactly 100, and the next 20-tick hold re-enters the form on
            // the temporary authority.
            XiaoEgoGauge.gain(player, 75F, now + 63L);
            XiaoEgoTransformation.input(player, true, false, now + 64L);
            XiaoEgoTransformation.input(player, false, false, now + 64L + 20L);
            report.check(XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 100F,
                    "Temporary story authority supports normal full-gauge EGO re-entry");
            // Advancing far ahead drains the gauge to 0 and ends the form. The story passive stays
            // until an exit event or clear.
            XiaoEgoTransformation.advance(player, now + 20_000L);
            report.check(!XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 0F
                            && FieryInvitationEgo.active(player)
                            && player.hasEffect(ModEffects.STANDING_ALONE),
                    "Story EGO naturally depletes and reverts while its temporary passive remains until exit");

            // Round-trips the player through save data into restored, which gets a fresh UUID
            // instead of the loaded one, so the two do not share an identity in the registries.
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            restored.setUUID(UUID.randomUUID());
            // After load, only the permanent awakening and the FIERY_INVITATION_EGO marker
            // attachment are present; the marker alone must not make the story authority active or
            // the form eligible.
            report.check(PlayerDataManager.get(restored).xiaoAwakened()
                            && restored.getData(ModAttachments.FIERY_INVITATION_EGO)
                            && !FieryInvitationEgo.active(restored)
                            && !XiaoEgoTransformation.eligible(restored),
                    "Reload restores permanent awakening and a cleanup marker without reviving story authority");
            // Posting the real login event triggers recovery: the saved 20-point absorption bonus
            // is removed, so capacity returns to 6 and the fill is at most 6.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(restored));
            report.check(restored.getAttributeValue(Attributes.MAX_ABSORPTION) == 6D
                            && restored.getAbsorptionAmount() <= 6F,
                    "Login recovery removes the saved awakening absorption bonus");
            // Login also drops the marker and the story Standing Alone and re-applies the
            // purchased agility T1, while the awakening stays.
            report.check(!restored.getData(ModAttachments.FIERY_INVITATION_EGO)
                            && !restored.hasEffect(ModEffects.STANDING_ALONE)
                            && restored.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT)
                            && PlayerDataManager.get(restored).xiaoAwakened(),
                    "Login removes saved story passives and restores purchased T1 without revoking awakening");

            // Clearing twice must remove the added 20 capacity only once, leaving the original 6;
            // a double removal would take capacity below 6.
            FieryInvitationEgo.clear(player);
            FieryInvitationEgo.clear(player);
            report.check(player.getAbsorptionAmount() <= 6F
                            && player.getAttributeValue(Attributes.MAX_ABSORPTION) == 6D,
                    "Story exit removes only its extra absorption capacity");
            // After clearing, the story's form, eligibility, passive and extra jump are gone; all
            // three purchased T1 effects return, and the externally added Regeneration instance
            // remains the same object.
            report.check(!XiaoEgoTransformation.active(player)
                            && !XiaoEgoTransformation.eligible(player)
                            && !player.hasEffect(ModEffects.STANDING_ALONE)
                            && !BlackSilenceJump.jump(player)
                            && player.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT)
                            && player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT)
                            && player.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT)
                            && PlayerDataManager.get(player).xiaoAwakened()
                            && player.getEffect(MobEffects.REGENERATION) == regeneration,
                    "Leaving revokes only story capability and restores T1 while preserving permanent progress and external buffs");

            // Now a normally purchased Standing Alone with the form forced on and 19 in the gauge.
            // With no story marker present, clear must touch neither.
            learn(player, "xiao", "carmen:standing_alone");
            player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
            player.setData(ModAttachments.XIAO_EGO_GAUGE, 19F);
            FieryInvitationEgo.clear(player);
            report.check(XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 19F,
                    "Routine recovery with no story marker does not clear an ordinary learned EGO");
            // Grant then clear on a buyer: purchased Standing Alone and form eligibility remain,
            // but the active form ends and the gauge is zeroed.
            FieryInvitationEgo.grant(player);
            FieryInvitationEgo.clear(player);
            report.check(player.hasEffect(ModEffects.STANDING_ALONE)
                            && XiaoEgoTransformation.eligible(player)
                            && !XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 0F
                            && PlayerDataManager.get(player).hasSkill("carmen:standing_alone"),
                    "Story cleanup preserves purchased Standing Alone and its ordinary lifecycle");

            // Each pass re-grants and then posts one exit event: boundary 0 is logout, 1 is an
            // overworld-to-nether dimension change, 2 is death. Every one must revoke the story
            // state and marker while the awakening remains.
            for (int boundary = 0; boundary < 3; boundary++) {
                FieryInvitationEgo.grant(player);
                if (boundary == 0) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                } else if (boundary == 1) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player,
                            Level.OVERWORLD, Level.NETHER));
                } else {
                    NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().generic()));
                }
                report.check(!FieryInvitationEgo.active(player)
                                && !XiaoEgoTransformation.active(player)
                                && !player.getData(ModAttachments.FIERY_INVITATION_EGO)
                                && PlayerDataManager.get(player).xiaoAwakened(),
                        "Story authority clears across exit lifecycle while awakening persists: " + boundary);
            }
            // The true flag marks the copy as a death copy; the awakening must survive it, and a
            // skill reset of the player's data, given 50 as its second argument, must also keep
            // it.
            restored.copyAttachmentsFrom(player, true);
            report.check(PlayerDataManager.get(restored).xiaoAwakened()
                            && SkillManager.reset(PlayerDataManager.get(player), 50)
                            .xiaoAwakened(),
                    "Death copy and skill reset retain the permanent awakening prerequisite");
        } finally {
            // Both player copies hold story and form state and registry entries, so both go
            // through the full release before discard; attacker never learned anything and is only
            // discarded.
            for (var subject : List.of(player, restored)) {
                FieryInvitationEgo.clear(subject);
                XiaoEgoTransformation.clear(subject);
                AbilityManager.logout(subject);
                PlayerDataManager.forget(subject);
                subject.discard();
            }
            attacker.discard();
        }
    }

    /**
     * Checks the legacy progress migration on a player who bought Standing Alone directly. The
     * purchase receipt records a price of 37 light fragments; migration must refund exactly that,
     * strip the skill together with its live passive and form, keep the lower skills and the
     * weapon, and change nothing on a second run.
     */
    private void verifyAwakeningMigration(ServerLevel level) {
        var player = player(level);
        try {
            learn(player, "xiao", "carmen:standing_alone");
            var before = PlayerDataManager.get(player);
            // Copies the purchases so the receipt map can carry the price without altering the
            // data just read.
            var receipts = new HashMap<>(before.purchases());
            receipts.put("carmen:standing_alone", Map.of(
                    "carmen:light_fragment", 37L));
            // Rewrites the progress with the priced receipts, keeping the selected tree and
            // branches from learn.
            PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(),
                    before.selectedTree(), before.branches(), receipts, true, true));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // Logging out the ability state first, then re-adding the passive effect and the form
            // state by hand, simulates a player loaded with these values saved.
            AbilityManager.logout(player);
            player.addEffect(new MobEffectInstance(ModEffects.STANDING_ALONE, 30 * 20));
            player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
            player.setData(ModAttachments.XIAO_EGO_GAUGE, 90F);

            // Expected result: the skill is gone, the awakening is not set, the balance is 37 from
            // the refund, fervent_emotions and liu_association remain, the passive, form and gauge
            // are cleared to 0, agility T1 is back, and the weapon stays in hand.
            PlayerProgressEvents.migrateBossProgress(player);
            var migrated = PlayerDataManager.get(player);
            report.check(!migrated.hasSkill("carmen:standing_alone")
                            && !migrated.xiaoAwakened()
                            && migrated.balance("carmen:light_fragment") == 37L
                            && migrated.hasSkill("carmen:fervent_emotions")
                            && migrated.hasSkill("carmen:liu_association")
                            && !player.hasEffect(ModEffects.STANDING_ALONE)
                            && !XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 0F
                            && player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT)
                            && player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get()),
                    "Real legacy migration refunds the saved price, removes saved passive/form and retains lower skills and weapon");
            // A second migration must leave the data equal to the first result, so the 37 is not
            // credited again.
            PlayerProgressEvents.migrateBossProgress(player);
            report.check(PlayerDataManager.get(player).equals(migrated),
                    "Real repeated migration never refunds twice");
        } finally {
            XiaoEgoTransformation.clear(player);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Checks the EGO eruption on built terrain. A 45-block cube around origin is saved and cleared
     * to air, and a two-layer stone floor spanning 43 by 43 blocks is laid under it. Cows are then
     * placed at known offsets, and the release is observed: a 20-block sphere that converts only
     * exposed first layers, gives seeded magma/powder and fire, and adds burning. Every saved
     * block is restored afterwards.
     */
    private void verifyEruption(ServerLevel level) {
        var player = player(level);
        // Placed 40 blocks below the build ceiling so the cube reaches at most 18 blocks under
        // that ceiling.
        var origin = new Vec3(72.5D, level.getMaxY() - 40D, 72.5D);
        var center = BlockPos.containing(origin);
        var saved = new LinkedHashMap<BlockPos, BlockState>();
        var targets = new ArrayList<LivingEntity>();
        var stone = Blocks.STONE.defaultBlockState();
        var air = Blocks.AIR.defaultBlockState();
        long now = level.getGameTime();
        try {
            // betweenClosed reuses one mutable position, so each position is made immutable before
            // it is stored as a map key. The chunk is loaded first so getBlockState reads real
            // terrain.
            for (var pos : BlockPos.betweenClosed(center.offset(-22, -22, -22),
                    center.offset(22, 22, 22))) {
                level.getChunkAt(pos);
                var immutable = pos.immutable();
                saved.put(immutable, level.getBlockState(immutable));
            }
            // Only non-air blocks are written; UPDATE_CLIENTS sends the change to clients without
            // neighbour updates, so clearing does not set off block physics.
            saved.forEach((pos, state) -> {
                if (!state.isAir()) {
                    level.setBlock(pos, air, Block.UPDATE_CLIENTS);
                }
            });
            // Two stone layers at y − 1 and y − 2 span x and z from −21 to 21, one block wider
            // than the 20-block radius, so the outer ring can show that nothing outside the sphere
            // changes.
            for (int x = -21; x <= 21; x++) {
                for (int z = -21; z <= 21; z++) {
                    level.setBlock(center.offset(x, -1, z), stone, Block.UPDATE_CLIENTS);
                    level.setBlock(center.offset(x, -2, z), stone, Block.UPDATE_CLIENTS);
                }
            }
            // No gravity keeps the caster at origin, so the eruption centre is exactly the saved
            // origin.
            player.setPos(origin);
            player.setNoGravity(true);
            learn(player, "xiao", "carmen:standing_alone");
            player.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS, 100));
            // Cow offsets: 6 east (inside), 14 up (inside), 8 down (inside, under the floor), (16,
            // 0, 16) at about 22.6 horizontally (outside), and 22 east (outside).
            var offsets = List.of(
                    new Vec3(6D, 0D, 0D), new Vec3(0D, 14D, 0D), new Vec3(0D, -8D, 0D),
                    new Vec3(16D, 0D, 16D), new Vec3(22D, 0D, 0D));
            for (var offset : offsets) {
                var cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                targets.add(cow);
                cow.setPos(origin.add(offset));
                cow.setNoAi(true);
                cow.setNoGravity(true);
                level.getChunkAt(cow.blockPosition());
                report.check(level.addFreshEntity(cow),
                        "EGO eruption fixture enters the real living-entity query");
            }
            // The first cow starts at 3 stacks (amplifier 2) and a pulse phase of 7; the second
            // starts at 95 stacks so the cap can be reached.
            FerventEmotions.applyBurning(player, targets.getFirst(), 3);
            targets.getFirst().setData(ModAttachments.BURNING_PULSE, 7);
            FerventEmotions.applyBurning(player, targets.get(1), 95);
            // Seeding the caster's random source makes the material and fire rolls repeatable, so
            // the ratio bounds below hold for this seed.
            player.getRandom().setSeed(934817L);
            // A full gauge plus a press at now starts the charge, whose tick must be stored as
            // exactly now.
            XiaoEgoGauge.gain(player, 100F, now);
            XiaoEgoTransformation.input(player, true, false, now);
            report.check(player.getData(ModAttachments.XIAO_EGO_CHARGE) == now,
                    "EGO charge is synchronized from the authoritative hold clock");
            // At 19 ticks held, one short of the threshold, the floor must still be stone and the
            // first cow's amplifier still 2.
            XiaoEgoTransformation.advance(player, now + 19L);
            report.check(level.getBlockState(center.below()).is(Blocks.STONE)
                            && targets.getFirst().getEffect(ModEffects.BURNING).getAmplifier() == 2,
                    "EGO preparation is visual only before the long-hold threshold");
            // The 20th tick crosses the threshold and releases the eruption.
            XiaoEgoTransformation.advance(player, now + 20L);

            int magma = 0;
            int powder = 0;
            int fire = 0;
            boolean flatCovered = true;
            boolean lowerPreserved = true;
            boolean outsidePreserved = true;
            // Scans the top floor layer. Blocks whose box lies in the sphere must have changed;
            // magma, powder and fire above are counted; the second layer must stay stone; and any
            // changed block on the outermost ring counts against the outside check.
            for (int x = -21; x <= 21; x++) {
                for (int z = -21; z <= 21; z++) {
                    var pos = center.offset(x, -1, z);
                    var state = level.getBlockState(pos);
                    boolean changed = state.is(Blocks.MAGMA_BLOCK)
                            || state.is(Blocks.GRAY_CONCRETE_POWDER);
                    if (XiaoEgoEruption.contains(player.getBoundingBox().getCenter(),
                            new AABB(pos))) {
                        flatCovered &= changed;
                    }
                    if (state.is(Blocks.MAGMA_BLOCK)) {
                        magma++;
                    }
                    if (state.is(Blocks.GRAY_CONCRETE_POWDER)) {
                        powder++;
                    }
                    if (level.getBlockState(pos.above()).is(Blocks.FIRE)) {
                        fire++;
                    }
                    lowerPreserved &= level.getBlockState(pos.below()).is(Blocks.STONE);
                    if (Math.abs(x) == 21 || Math.abs(z) == 21) {
                        outsidePreserved &= !changed;
                    }
                }
            }
            // 20 × 20 × 3 = 1200 is a floor just under the disc area π × 20² ≈ 1257, so most of
            // the disc must have converted.
            report.check(flatCovered && magma + powder > 20 * 20 * 3
                            && lowerPreserved && outsidePreserved,
                    "EGO reaches the entire flat twenty-block disc, preserves the second layer and excludes outside terrain");
            // Magma must be 43 to 57 percent of the converted blocks, a band around an even split,
            // and fire must sit over 23 to 37 percent of them, around 30 percent.
            report.check(magma > (magma + powder) * 0.43D
                            && magma < (magma + powder) * 0.57D
                            && fire > (magma + powder) * 0.23D
                            && fire < (magma + powder) * 0.37D,
                    "Seeded terrain release uses both equal-chance materials and an independent thirty-percent fire roll");
            // Burning results: the first cow 3 + 10 = 13 stacks (amplifier 12) with its pulse
            // phase still 7; the second 95 capped at 99 stacks (amplifier 98); the cow below the
            // floor starts from none and gets 10 (amplifier 9); both outside cows and the caster
            // get none. The Fervent Emotions effect on the caster must not raise the 10.
            report.check(targets.getFirst().getEffect(ModEffects.BURNING).getAmplifier() == 12
                            && targets.getFirst().getData(ModAttachments.BURNING_PULSE) == 7
                            && targets.get(1).getEffect(ModEffects.BURNING).getAmplifier() == 98
                            && targets.get(2).getEffect(ModEffects.BURNING).getAmplifier() == 9
                            && !targets.get(3).hasEffect(ModEffects.BURNING)
                            && !targets.get(4).hasEffect(ModEffects.BURNING)
                            && !player.hasEffect(ModEffects.BURNING),
                    "Spherical EGO eruption ignores both EGO and Fervent Emotions multipliers, adds exactly ten through the floor, caps at 99 and excludes caster/outside targets");
            // Every cow must still be at full health with zero motion, so the release adds burning
            // only.
            report.check(targets.stream().allMatch(target -> target.getHealth() == target.getMaxHealth()
                            && target.getDeltaMovement().lengthSqr() == 0D),
                    "EGO release adds burning without an extra direct hit or shockwave knockback");
            // A tap and then a 20-tick hold revert the form; the first cow must stay at amplifier
            // 12, proving that no second eruption fired.
            XiaoEgoTransformation.advance(player, now + 21L);
            XiaoEgoTransformation.input(player, true, false, now + 22L);
            XiaoEgoTransformation.input(player, false, false, now + 23L);
            XiaoEgoTransformation.input(player, true, false, now + 24L);
            XiaoEgoTransformation.input(player, false, false, now + 44L);
            report.check(!XiaoEgoTransformation.active(player)
                            && targets.getFirst().getEffect(ModEffects.BURNING).getAmplifier() == 12,
                    "Held-key repetition and reverting cannot release a second eruption");

            // Builds a two-block-thick wall at x 4 to 5, a two-block ceiling at y 7 to 8, and
            // bedrock at x −5 with stone behind it at x −6, to test which layers the next eruption
            // may convert.
            for (int z = -3; z <= 3; z++) {
                for (int y = 0; y <= 4; y++) {
                    for (int x = 4; x <= 5; x++) {
                        level.setBlock(center.offset(x, y, z), stone, Block.UPDATE_CLIENTS);
                    }
                }
            }
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    for (int y = 7; y <= 8; y++) {
                        level.setBlock(center.offset(x, y, z), stone, Block.UPDATE_CLIENTS);
                    }
                }
            }
            level.setBlock(center.offset(-5, 0, 0), Blocks.BEDROCK.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
            level.setBlock(center.offset(-6, 0, 0), stone, Block.UPDATE_CLIENTS);
            // A fresh full gauge and a 20-tick hold from now + 50 start a second transformation
            // with its own eruption.
            XiaoEgoGauge.gain(player, 100F, now + 50L);
            XiaoEgoTransformation.input(player, true, false, now + 50L);
            XiaoEgoTransformation.input(player, false, false, now + 70L);
            // Only the first exposed layer of each surface may convert: x 4 changes while x 5
            // stays stone, y 7 changes while y 8 stays stone, bedrock stays, and the stone
            // shielded behind it stays too. The message lists all six block states so a failure
            // shows them.
            report.check(!level.getBlockState(center.offset(4, 1, 0)).is(Blocks.STONE)
                            && level.getBlockState(center.offset(5, 1, 0)).is(Blocks.STONE)
                            && !level.getBlockState(center.offset(0, 7, 0)).is(Blocks.STONE)
                            && level.getBlockState(center.offset(0, 8, 0)).is(Blocks.STONE)
                            && level.getBlockState(center.offset(-5, 0, 0)).is(Blocks.BEDROCK)
                            && level.getBlockState(center.offset(-6, 0, 0)).is(Blocks.STONE),
                    "Wall/ceiling first layers convert; hidden layers remain: "
                            + List.of(
                            level.getBlockState(center.offset(4, 1, 0)),
                            level.getBlockState(center.offset(5, 1, 0)),
                            level.getBlockState(center.offset(0, 7, 0)),
                            level.getBlockState(center.offset(0, 8, 0)),
                            level.getBlockState(center.offset(-5, 0, 0)),
                            level.getBlockState(center.offset(-6, 0, 0))));
            // The first cow, six blocks away behind the wall, goes 12 → 22. After release the
            // charge is −1 and the burst tick and origin are the values of this release.
            report.check(targets.getFirst().getEffect(ModEffects.BURNING).getAmplifier() == 22
                            && player.getData(ModAttachments.XIAO_EGO_CHARGE) == -1L
                            && player.getData(ModAttachments.XIAO_EGO_BURST) == now + 70L
                            && player.getData(ModAttachments.XIAO_EGO_ORIGIN).equals(origin),
                    "A fresh transformation burns the passive entity through a wall and freezes its synchronized eruption origin");

            // The sphere boundary sits at 20 blocks from the body centre: a box starting at 19.9
            // overlaps it, while one starting at 20.01 lies wholly outside.
            var body = player.getBoundingBox().getCenter();
            report.check(XiaoEgoEruption.contains(body, new AABB(body.add(19.9D, 0D, 0D),
                            body.add(20.5D, 1D, 1D)))
                            && !XiaoEgoEruption.contains(body, new AABB(body.add(20.01D, 0D, 0D),
                            body.add(21D, 1D, 1D))),
                    "The spherical boundary includes partial hitbox contact and excludes wholly outside hitboxes");
        } finally {
            // Cows and the caster are removed before terrain is restored; only blocks that differ
            // from the saved state are written back, in the original insertion order of the map.
            targets.forEach(Entity::discard);
            XiaoEgoTransformation.clear(player);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
            saved.forEach((pos, state) -> {
                if (!level.getBlockState(pos).equals(state)) {
                    level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                }
            });
        }
    }

    /**
     * Checks damage handling for one form state. It covers the outgoing melee bonus, projectiles
     * passing unchanged, incoming reduction for attacks and environment without any random roll,
     * bypass damage types, stacking with vanilla Resistance, and active dodge cancelling attacks
     * while unavoidable damage is still reduced. The reduction factor is 0.80 untransformed and
     * 0.64 transformed.
     */
    private void verifyDamage(ServerLevel level, FakePlayer player, FakePlayer attacker, boolean transformed) {
        float reduction = transformed ? .64F : .80F;
        var registry = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        // The event's entity is attacker and the source is a player attack by player, so this
        // measures player's outgoing bonus: 10 × 1.3 = 13 untransformed, or 10 × 1.56 = 15.6
        // transformed.
        var melee = new LivingIncomingDamageEvent(attacker, new DamageContainer(
                player.damageSources().playerAttack(player), 10F));
        CombatEventBridge.onIncomingDamage(melee);
        report.check(Math.abs(melee.getAmount() - (transformed ? 15.6F : 13F)) < 1.0E-5,
                "Xiao melee bonus composes the passive and current form: " + transformed);
        // An arrow fired by player is not melee, so the bonus must not apply and the amount stays
        // 10.
        var projectile = new LivingIncomingDamageEvent(attacker, new DamageContainer(
                new DamageSource(registry.getOrThrow(net.minecraft.world.damagesource.DamageTypes.ARROW),
                        player, player), 10F));
        CombatEventBridge.onIncomingDamage(projectile);
        report.check(projectile.getAmount() == 10F,
                "Xiao melee bonuses do not amplify projectile damage: " + transformed);
        for (var source : List.of(
                attacker.damageSources().playerAttack(attacker),
                player.damageSources().fall(),
                player.damageSources().cactus(),
                new DamageSource(registry.getOrThrow(net.minecraft.world.damagesource.DamageTypes.ARROW)),
                new DamageSource(registry.getOrThrow(net.minecraft.world.damagesource.DamageTypes.EXPLOSION)),
                new DamageSource(registry.getOrThrow(PianistWaveDamage.TYPE)))) {
            // Before each hit, player's random source is reseeded, and a fresh source with the
            // same seed gives the float that should come next. If handling the hit drew from
            // player's random, the next draw would differ, so this proves the reduction uses no
            // roll.
            player.getRandom().setSeed(81_273L);
            float nextRoll = RandomSource.create(81_273L).nextFloat();
            var hit = new LivingIncomingDamageEvent(player, new DamageContainer(source, 10F));
            CombatEventBridge.onIncomingDamage(hit);
            report.check(!hit.isCanceled()
                            && Math.abs(hit.getAmount() - 10F * reduction) < 1.0E-5
                            && player.getRandom().nextFloat() == nextRoll,
                    "Xiao mitigates attacks, environment and undodgeable waves without dodge input or a random roll: "
                            + transformed + "/" + source);
        }
        // Falling out of the world, Burning damage and Bleeding damage must arrive at the full 10,
        // untouched by the reduction.
        for (var source : List.of(
                player.damageSources().fellOutOfWorld(),
                new DamageSource(registry.getOrThrow(FerventEmotions.BURNING_DAMAGE)),
                new DamageSource(registry.getOrThrow(ZelkovaStatusEffects.BLEEDING_DAMAGE)))) {
            var hit = new LivingIncomingDamageEvent(player, new DamageContainer(source, 10F));
            CombatEventBridge.onIncomingDamage(hit);
            report.check(!hit.isCanceled() && hit.getAmount() == 10F,
                    "Mitigation retains forced-damage and fixed periodic-damage bypass rules: "
                            + transformed + "/" + source);
        }
        // Resistance amplifier 0 removes 20 percent in vanilla. Expected health plus absorption
        // lost: 10 × 0.80 × 0.80 = 6.4 untransformed, or 10 × 0.64 × 0.80 = 5.12 transformed.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 2 * 50, 0));
        // Clearing the invulnerability window and healing to full keeps earlier hurts from
        // blocking or skewing this hit.
        player.invulnerableTime = 0;
        player.setHealth(player.getMaxHealth());
        float before = player.getHealth() + player.getAbsorptionAmount();
        report.check(player.hurtServer(level, player.damageSources().cactus(), 10F)
                        && Math.abs(before - player.getHealth() - player.getAbsorptionAmount()
                        - (10F * reduction) * (1F - .20F)) < 1.0E-4,
                "Real damage multiplies Xiao reductions with vanilla resistance: " + transformed);
        player.removeEffect(MobEffects.RESISTANCE);

        try {
            // Two successive dodge inputs must leave the player evading. The message includes
            // eligibility, active effects and flight state to help diagnose a failure.
            ActiveDodge.input(player, 0, 0, 0, 0F);
            ActiveDodge.input(player, 1, 1, 0, 0F);
            report.check(ActiveDodge.evading(player)
                            && player.hasEffect(ModEffects.STANDING_ALONE)
                            && !player.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT),
                    "Standing Alone accepts active dodge after replacing T1 buffs in either Xiao form: transformed="
                            + transformed + ", eligible=" + ActiveDodge.eligible(player)
                            + ", effects=" + player.getActiveEffects()
                            + ", flying=" + player.getAbilities().flying);
            // Melee, arrow and explosion sources are attacks, so an evading player has the event
            // cancelled outright.
            for (var source : List.of(
                    attacker.damageSources().playerAttack(attacker),
                    new DamageSource(registry.getOrThrow(
                            net.minecraft.world.damagesource.DamageTypes.ARROW)),
                    new DamageSource(registry.getOrThrow(
                            net.minecraft.world.damagesource.DamageTypes.EXPLOSION)))) {
                var hit = new LivingIncomingDamageEvent(player, new DamageContainer(source, 10F));
                CombatEventBridge.onIncomingDamage(hit);
                report.check(hit.isCanceled(),
                        "Xiao active dodge cancels attack damage alongside mitigation: "
                                + transformed + "/" + source);
            }
            // Fall, cactus and the wave type cannot be dodged; they still pass through and are
            // reduced to 10 × reduction.
            for (var source : List.of(
                    player.damageSources().fall(),
                    player.damageSources().cactus(),
                    new DamageSource(registry.getOrThrow(PianistWaveDamage.TYPE)))) {
                var hit = new LivingIncomingDamageEvent(player, new DamageContainer(source, 10F));
                CombatEventBridge.onIncomingDamage(hit);
                report.check(!hit.isCanceled()
                                && Math.abs(hit.getAmount() - 10F * reduction) < 1.0E-5,
                        "Xiao still mitigates unavoidable damage during active dodge: "
                                + transformed + "/" + source);
            }
        } finally {
            // Clearing the dodge in finally keeps a failed check from leaving the player evading
            // for the next scenario.
            ActiveDodge.clear(player);
        }
    }

    /**
     * Checks the R-key input state machine on an already learned player. It round-trips the input
     * packet codec, then checks that a short tap fires Fervent Emotions, that a cancelled gesture
     * does nothing, and that a 20-tick hold is needed to transform, with the drain and
     * speed-modifier math checked. Four invalid-session events must each clear the form, and
     * save/copy must not carry the form over. It returns with the form active for verify's next
     * check.
     */
    private void verifyToggle(ServerLevel level, FakePlayer player) {
        long now = level.getGameTime();
        // The buffer is cleared before each encode and released in finally, since it is allocated
        // directly and not garbage-collected.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
            for (var request : List.of(
                    new XiaoEgoNetwork.Hold(true, false),
                    new XiaoEgoNetwork.Hold(false, false),
                    new XiaoEgoNetwork.Hold(false, true))) {
                buffer.clear();
                XiaoEgoNetwork.Hold.CODEC.encode(buffer, request);
                report.check(request.equals(XiaoEgoNetwork.Hold.CODEC.decode(buffer)),
                        "Xiao input packet round trip");
            }
        } finally {
            buffer.release();
        }

        // A 3-tick press then release is a short tap: Fervent Emotions starts and the form stays
        // off.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
        XiaoEgoTransformation.input(player, true, false, now);
        XiaoEgoTransformation.input(player, false, false, now + 3L);
        report.check(player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                        && !XiaoEgoTransformation.active(player),
                "Short R release still activates Fervent Emotions without transforming");
        // Removing the effect and its ready-at attachment leaves no cooldown to block the later
        // holds.
        player.removeEffect(ModEffects.FERVENT_EMOTIONS);
        player.removeData(ModAttachments.FERVENT_READY_AT);

        // Press, cancel, release: the gesture must neither transform nor count as a short tap, and
        // the charge and burst clocks stay at −1.
        XiaoEgoTransformation.input(player, true, false, now + 4L);
        XiaoEgoTransformation.input(player, false, true, now + 5L);
        XiaoEgoTransformation.input(player, false, false, now + 6L);
        report.check(!player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                        && !XiaoEgoTransformation.active(player)
                        && player.getData(ModAttachments.XIAO_EGO_CHARGE) == -1L
                        && player.getData(ModAttachments.XIAO_EGO_BURST) == -1L,
                "Cancelled R gesture neither transforms nor falls through to the short skill");

        // Form multipliers are checked against these values, which already include the passive's
        // 1.3.
        double speed = player.getAttributeValue(Attributes.ATTACK_SPEED);
        double movement = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        float health = player.getHealth();
        XiaoEgoGauge.gain(player, 100F, now + 10L);
        // The second press at now + 25 repeats the held key, and the hold is still timed from now
        // + 10, so at now + 29, 19 ticks in, nothing has changed.
        XiaoEgoTransformation.input(player, true, false, now + 10L);
        XiaoEgoTransformation.input(player, true, false, now + 25L);
        XiaoEgoTransformation.advance(player, now + 29L);
        report.check(!XiaoEgoTransformation.active(player),
                "Xiao cannot transform before the server hold threshold");
        // At now + 30 the form starts. Drains then fall at +50, +70 and +90, giving 100 − 15 = 85
        // by +100, with attack and movement speed each at 1.20 times the captured values, health
        // unchanged and the RED_MIST_GAUGE still 0.
        XiaoEgoTransformation.advance(player, now + 30L);
        XiaoEgoTransformation.advance(player, now + 100L);
        XiaoEgoTransformation.input(player, false, false, now + 100L);
        report.check(XiaoEgoTransformation.active(player)
                        && !player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                        && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - speed * 1.20D) < 1.0E-6
                        && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - movement * 1.20D) < 1.0E-6
                        && player.getHealth() == health
                        && player.getData(ModAttachments.RED_MIST_GAUGE) == 0
                        && XiaoEgoGauge.amount(player) == 85F,
                "Long hold toggles once, drains only Xiao's meter and applies independent form bonuses without life cost");

        // A new 20-tick hold from now + 101 reverts without firing Fervent Emotions; the drain due
        // at +110 takes 85 to 80 before the form ends.
        XiaoEgoTransformation.input(player, true, false, now + 101L);
        XiaoEgoTransformation.input(player, false, false, now + 121L);
        report.check(!XiaoEgoTransformation.active(player)
                        && !player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                        && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - speed) < 1.0E-6
                        && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - movement) < 1.0E-6,
                "A fresh hold at the threshold reverts and removes only form bonuses without activating Fervent Emotions");
        // With only the passive left, a 10 cactus hit arrives as 8 (× 0.80).
        var reverted = new LivingIncomingDamageEvent(player,
                new DamageContainer(player.damageSources().cactus(), 10F));
        CombatEventBridge.onIncomingDamage(reverted);
        report.check(Math.abs(reverted.getAmount() - 8F) < 1.0E-5,
                "Reverting retains only the passive damage reduction");
        report.check(XiaoEgoGauge.amount(player) == 80F,
                "Manual reversion keeps meter after the due form-only drain");

        // Each pass uses its own clock 40 ticks later and an empty main hand, which must not block
        // the toggle. It then posts one invalid state: 0 death, 1 dimension change, 2 logout, 3 a
        // brief switch to spectator followed by refresh. Each must zero the gauge, reset both
        // clocks to −1 and drop both form speed modifiers.
        for (int boundary = 0; boundary < 4; boundary++) {
            long tick = now + 200L + boundary * 40L;
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            XiaoEgoGauge.gain(player, 100F, tick);
            XiaoEgoTransformation.input(player, true, false, tick);
            XiaoEgoTransformation.input(player, false, false, tick + 20L);
            report.check(XiaoEgoTransformation.active(player),
                    "Xiao EGO state toggle does not require a held weapon");
            if (boundary == 0) {
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().generic()));
            } else if (boundary == 1) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player,
                        Level.OVERWORLD, Level.NETHER));
            } else if (boundary == 2) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            } else {
                player.setGameMode(GameType.SPECTATOR);
                XiaoEgoTransformation.refresh(player);
                player.setGameMode(GameType.SURVIVAL);
                // Switching back from spectator can leave flight on; turning it off keeps later
                // passes from running while flying.
                player.getAbilities().flying = false;
            }
            report.check(!XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 0F
                            && player.getData(ModAttachments.XIAO_EGO_CHARGE) == -1L
                            && player.getData(ModAttachments.XIAO_EGO_BURST) == -1L
                            && !player.getAttribute(Attributes.ATTACK_SPEED)
                            .hasModifier(Identifier.parse(
                                    "carmen:xiao_ego_form.attack_speed"))
                            && !player.getAttribute(Attributes.MOVEMENT_SPEED)
                            .hasModifier(Identifier.parse(
                                    "carmen:xiao_ego_form.speed")),
                    "Invalid session/state clears temporary Xiao EGO and its attributes: " + boundary);
        }

        // Transforms again, then saves, loads and death-copies into a fresh clone. None of the
        // form state, gauge, charge or burst clocks, or eruption origin may carry over; the origin
        // reads Vec3.ZERO.
        XiaoEgoGauge.gain(player, 100F, now + 400L);
        XiaoEgoTransformation.input(player, true, false, now + 400L);
        XiaoEgoTransformation.input(player, false, false, now + 420L);
        var clone = player(level);
        try {
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            clone.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            clone.copyAttachmentsFrom(player, true);
            report.check(!XiaoEgoTransformation.active(clone)
                            && XiaoEgoGauge.amount(clone) == 0F
                            && clone.getData(ModAttachments.XIAO_EGO_CHARGE) == -1L
                            && clone.getData(ModAttachments.XIAO_EGO_BURST) == -1L
                            && clone.getData(ModAttachments.XIAO_EGO_ORIGIN).equals(Vec3.ZERO),
                    "Xiao EGO and visual clocks/origin are not saved or copied on death");
            // With empty progress, a 20-tick hold from now + 430 must not transform the clone.
            PlayerDataManager.set(clone, CallOfCarmenPlayerData.empty());
            XiaoEgoTransformation.input(clone, true, false, now + 430L);
            XiaoEgoTransformation.advance(clone, now + 450L);
            report.check(!XiaoEgoTransformation.active(clone),
                    "Unlearned players cannot request an EGO toggle");
        } finally {
            PlayerDataManager.forget(clone);
            clone.discard();
        }
    }

    /**
     * Checks how the gauge is earned and spent. Burning damage near a Xiao player earns only the
     * real health lost; kills add a bonus for the killer. Credit is limited to a 20-block sphere
     * and to learned players, and cancelled deaths earn nothing. The scenario also covers the 100
     * threshold and cap, the five-per-second drain once transformed, exhaustion, and rejection of
     * non-finite gains. owner applies the effects from 50 blocks away, so it earns nothing itself.
     */
    private void verifyGauge(ServerLevel level) {
        var player = player(level);
        var observer = player(level);
        var unlearned = player(level);
        var owner = player(level);
        var cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        var zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        long now = level.getGameTime();
        try {
            learn(player, "xiao", "carmen:standing_alone");
            learn(observer, "xiao", "carmen:standing_alone");
            observer.setPos(player.position().add(1D, 0D, 0D));
            unlearned.setPos(player.position());
            owner.setPos(player.position().add(50D, 0D, 0D));
            // player, observer and unlearned are added to the level so they can be found as nearby
            // players; owner and the cow are not added.
            level.addNewPlayer(player);
            level.addNewPlayer(observer);
            level.addNewPlayer(unlearned);
            cow.setPos(player.position().add(3D, 0D, 0D));
            cow.setNoAi(true);
            cow.setNoGravity(true);
            // A 200-health cow is not killed by repeated ticks, so every credited point is real
            // loss.
            cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200D);
            cow.setHealth(200F);
            FerventEmotions.applyBurning(owner, cow, 5);
            ZelkovaStatusEffects.addBleeding(cow, owner, 8);
            // 35 ticks pass with no damage, so existing stacks alone earn nothing; the next tick
            // is the one that hurts.
            for (int i = 0; i < 35; i++) {
                ModEffects.BURNING.get().applyEffectTick(level, cow, 4);
            }
            report.check(XiaoEgoGauge.amount(player) == 0F,
                    "Burning grants nothing before actual damage, despite existing stacks");
            // That tick deals 5 burning plus 8 bleed, 200 → 187. Only the 5 burning counts,
            // credited to both Xiao players within range; the unlearned player gets none.
            ModEffects.BURNING.get().applyEffectTick(level, cow, 4);
            report.check(cow.getHealth() == 187F
                            && XiaoEgoGauge.amount(player) == 5F
                            && XiaoEgoGauge.amount(observer) == 5F
                            && XiaoEgoGauge.amount(unlearned) == 0F,
                    "Five Burning damage plus eight nested bleed give nearby Xiao only the five Burning meter");
            cow.removeEffect(ModEffects.BLEEDING);
            // An invulnerable cow loses no health over a full 36-tick cycle, so no gauge is
            // credited.
            cow.setInvulnerable(true);
            for (int i = 0; i < 36; i++) {
                ModEffects.BURNING.get().applyEffectTick(level, cow, 4);
            }
            report.check(XiaoEgoGauge.amount(player) == 5F,
                    "Invulnerable Burning targets do not generate meter");
            cow.setInvulnerable(false);
            // (16, 0, 16) is about 22.6 blocks away, inside the cube but outside the 20-block
            // sphere; (0, 22, 0) is 22 blocks straight up. Neither position credits anything.
            for (var outside : List.of(new Vec3(16D, 0D, 16D), new Vec3(0D, 22D, 0D))) {
                cow.setPos(player.position().add(outside));
                for (int i = 0; i < 36; i++) {
                    ModEffects.BURNING.get().applyEffectTick(level, cow, 4);
                }
            }
            report.check(XiaoEgoGauge.amount(player) == 5F,
                    "Burning sphere excludes cube corners and vertical targets outside twenty blocks");
            cow.setPos(player.position().add(3D, 0D, 0D));
            // At 2.5 health the 5 burning kills the cow, crediting only the 2.5 actually lost (5 →
            // 7.5). A cow is not hostile, so no kill bonus is added.
            cow.setHealth(2.5F);
            for (int i = 0; i < 36; i++) {
                ModEffects.BURNING.get().applyEffectTick(level, cow, 4);
            }
            report.check(XiaoEgoGauge.amount(player) == 7.5F,
                    "Burning credits actual fractional health loss, not overkill or non-hostile deaths");
            zombie.setPos(player.position().add(4D, 0D, 0D));
            zombie.setNoAi(true);
            zombie.setNoGravity(true);
            zombie.setHealth(1F);
            // player applies the burning here, so player is the killer. The 1 health lost is
            // credited to both: observer 7.5 + 1 = 8.5, and player 7.5 + 1 + 10 kill bonus = 18.5.
            FerventEmotions.applyBurning(player, zombie, 5);
            for (int i = 0; i < 36; i++) {
                ModEffects.BURNING.get().applyEffectTick(level, zombie, 4);
            }
            report.check(!zombie.isAlive()
                            && XiaoEgoGauge.amount(player) == 18.5F
                            && XiaoEgoGauge.amount(observer) == 8.5F,
                    "A real hostile Burning kill adds one actual damage to both observers and ten kill meter only to its killer");
            // A death event posted already cancelled must leave the gauge at 18.5.
            var cancelled = new LivingDeathEvent(zombie,
                    player.damageSources().playerAttack(player));
            cancelled.setCanceled(true);
            NeoForge.EVENT_BUS.post(cancelled);
            report.check(XiaoEgoGauge.amount(player) == 18.5F,
                    "Cancelled deaths cannot grant kill meter");
            XiaoEgoGauge.clear(player);

            // 99.5 is short of exactly 100: pressing starts no charge, and a full 20-tick hold
            // does not transform.
            XiaoEgoGauge.gain(player, 99.5F, now);
            XiaoEgoTransformation.input(player, true, false, now);
            report.check(player.getData(ModAttachments.XIAO_EGO_CHARGE) == -1L,
                    "Incomplete meter cannot start the charge visual");
            XiaoEgoTransformation.input(player, false, false, now + 20L);
            report.check(!XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 99.5F,
                    "A completed long hold still refuses transformation below exactly one hundred");

            // 99.5 + 20 caps at 100, and 1200 untransformed ticks take nothing away.
            XiaoEgoGauge.gain(player, 20F, now + 21L);
            XiaoEgoTransformation.advance(player, now + 1_200L);
            report.check(XiaoEgoGauge.amount(player) == 100F,
                    "Meter caps at one hundred and never decays while untransformed");
            // The form starts at now + 1220 on the 20-tick hold; the first drain is due at +1240,
            // so +1239 still reads 100.
            XiaoEgoTransformation.input(player, true, false, now + 1_200L);
            XiaoEgoTransformation.input(player, false, false, now + 1_220L);
            XiaoEgoTransformation.advance(player, now + 1_239L);
            report.check(XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 100F,
                    "Transformation starts with a full meter and waits one complete second before its first cost");
            // The second advance at the same tick must not charge the 5 again.
            XiaoEgoTransformation.advance(player, now + 1_240L);
            XiaoEgoTransformation.advance(player, now + 1_240L);
            report.check(XiaoEgoGauge.amount(player) == 95F,
                    "One second drains exactly five, once even on duplicate advances");
            // Gaining at +1240 refills to 100, but the next drain stays due at +1260, giving 95.
            XiaoEgoGauge.gain(player, 5F, now + 1_240L);
            XiaoEgoTransformation.advance(player, now + 1_260L);
            report.check(XiaoEgoGauge.amount(player) == 95F,
                    "Gaining meter during EGO does not postpone its drain deadline");
            // From +1260 to +1600 is 340 ticks, 17 drains of 5: 95 − 85 = 10.
            XiaoEgoTransformation.advance(player, now + 1_600L);
            report.check(XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 10F,
                    "Long out-of-combat transformation has no additional idle decay");
            // Two more drains would go to −0; the gauge clamps at 0, the form ends, and the
            // attack-speed modifier is removed in the same advance.
            XiaoEgoTransformation.advance(player, now + 1_640L);
            report.check(!XiaoEgoTransformation.active(player)
                            && XiaoEgoGauge.amount(player) == 0F
                            && !player.getAttribute(Attributes.ATTACK_SPEED)
                            .hasModifier(Identifier.parse(
                                    "carmen:xiao_ego_form.attack_speed")),
                    "Exhaustion clamps to zero and immediately removes the transformation and its bonuses");
            // NaN must throw IllegalArgumentException; reaching the next line records a failure
            // instead.
            try {
                XiaoEgoGauge.gain(player, Float.NaN, now);
                report.check(false, "Non-finite gauge gain must throw IllegalArgumentException");
            } catch (IllegalArgumentException expected) {
                report.check(true, "Non-finite gain is rejected");
            }
        } finally {
            cow.discard();
            zombie.discard();
            owner.discard();
            for (var subject : List.of(player, observer, unlearned)) {
                XiaoEgoTransformation.clear(subject);
                AbilityManager.logout(subject);
                PlayerDataManager.forget(subject);
                subject.discard();
            }
        }
    }

    /**
     * Checks the shared extra jump for the three routes. It must be refused on the ground, allowed
     * once in the air, reach twice the height of an ordinary jump, keep horizontal velocity, be
     * refused a third time, not refill on a passive refresh, and be restored by landing.
     */
    private void verifyJumps(ServerLevel level) {
        // −1 marks that no route has measured its apex yet. Map.of iteration order is unspecified,
        // so whichever route runs first sets the reference the others must match.
        double sharedApex = -1D;
        for (var route : Map.of("roland", "carmen:black_silence",
                "kali", "carmen:red_mist",
                "xiao", "carmen:standing_alone").entrySet()) {
            var player = player(level);
            try {
                learn(player, route.getKey(), route.getValue());
                // An ordinary jump gives the baseline apex from its vertical velocity and the
                // player's gravity.
                player.jumpFromGround();
                double ordinary = apex(player.getDeltaMovement().y, player.getGravity());
                player.setOnGround(true);
                BlackSilenceJump.update(player);
                report.check(!BlackSilenceJump.jump(player),
                        "Shared extra jump rejects grounded requests: " + route.getKey());
                player.setOnGround(false);
                // A falling velocity with sideways components: the extra jump must replace only y,
                // leaving x at 0.2 and z at 0.3.
                player.setDeltaMovement(.2D, -.2D, .3D);
                report.check(BlackSilenceJump.jump(player),
                        "Each learned branch authorizes the shared extra jump: " + route.getKey());
                double rise = apex(player.getDeltaMovement().y, player.getGravity());
                report.check(Math.abs(rise - ordinary * 2D) < 1.0E-6
                                && (sharedApex < 0D || Math.abs(rise - sharedApex) < 1.0E-6)
                                && Math.abs(player.getDeltaMovement().x - .2D) < 1.0E-6
                                && Math.abs(player.getDeltaMovement().z - .3D) < 1.0E-6
                                && !BlackSilenceJump.jump(player),
                        "All branches share the original Kali apex, retain momentum and reject a third jump: "
                                + route.getKey());
                sharedApex = rise;
                // Removing effects and refreshing while airborne must not hand back the jump
                // already spent.
                player.removeAllEffects();
                AbilityManager.refresh(player);
                report.check(!BlackSilenceJump.jump(player),
                        "Refreshing a passive cannot refill the airborne jump");
                player.setOnGround(true);
                BlackSilenceJump.update(player);
                player.setOnGround(false);
                report.check(BlackSilenceJump.jump(player),
                        "Landing restores the shared extra jump");
            } finally {
                AbilityManager.logout(player);
                PlayerDataManager.forget(player);
                player.discard();
            }
        }
    }

    // Sums the per-tick rise under gravity and drag until upward velocity becomes negligible.
    private static double apex(double velocity, double gravity) {
        // Example with velocity 0.42 and gravity 0.08: the first tick adds 0.42, and the next
        // velocity is (0.42 − 0.08) × 0.98 ≈ 0.333, and so on until it drops below 0.003. The
        // 4096-tick cap bounds the loop for inputs that never decay, such as a zero or negative
        // gravity.
        double height = 0D;
        for (int tick = 0; tick < 4_096 && velocity >= 0.003D; tick++) {
            height += velocity;
            velocity = (velocity - gravity) * .98F;
        }
        return height;
    }
}
