/*
 * Runs a scripted in-game check of the Crimson Scar form on a live server player and sends every
 * pass or fail to a shared report through check(condition, message). verify drives the whole run:
 * it sets a known baseline of health, armor, book and progress, casts the form, and then drives
 * inputs and simulated ticks through CrimsonScarTransformation. After each step it compares
 * health, cooldown, attack state, look and position with expected numbers. The clock field copies
 * the game time at each cast and grows by one on every simulated tick, so input and step only make
 * sense after cast has set it. Spawned targets are kept in one list for cleanup, and the finally
 * block ends both players' forms and resets position, effects and armor even when a step throws.
 */
package dev.carmen.debug;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.carmen.core.ability.AbnormalityBookAbilities;
import dev.carmen.core.ability.CrimsonScarMarks;
import dev.carmen.core.ability.CrimsonScarTransformation;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.model.CrimsonScarPlayback;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.player.CrimsonScarRecovery;
import dev.carmen.core.player.CrimsonScarState;
import dev.carmen.network.CrimsonScarNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

final class RuntimeCrimsonScarVerification {
    /**
     * Receives every check; nothing here stops the run when a check fails, so later checks still
     * execute.
     */
    private final FrameworkRuntimeVerification report;
    /**
     * Entities spawned for a section, discarded together by clearTargets so they cannot take hits
     * meant for the next section's targets.
     */
    private final List<LivingEntity> targets = new ArrayList<>();
    /**
     * Simulated tick counter. cast and verify set it from the level's game time, step raises it
     * before each advance, and input stamps inputs with its current value.
     */
    private long clock;

    RuntimeCrimsonScarVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * restored is a second player, used as the attacker for damage sources and as the player that
     * reloads p's saved data. packets must collect packets sent to p, because the backhop check
     * reads the ones added during the backhop.
     */
    void verify(ServerPlayer p, ServerPlayer restored, List<Packet<?>> packets) {
        // Every cast and the finally block put p back at this spot, so target offsets such as
        // origin.add(0, 0, 2) mean the same place in each section.
        Vec3 origin = p.position();
        try {
            p.removeAllEffects();
            p.getInventory().clearContent();
            p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20.0D);
            // Health 13 out of 20 is the pre-form value that later checks expect back after
            // depletion, reconnect recovery and natural expiry.
            p.setHealth(13.0F);
            equip(p);
            // Progress with 7 recorded under "scars" and nothing under "other"; the following
            // check requires select with index 4 to refuse it.
            p.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(
                    0, Map.of("scars", 7)));
            report.check(!AbnormalityBookAbilities.select(p, 4),
                    "Incomplete page-use cycle cannot cast Crimson Scar");
            // ready stores 15 under "scars" and 4 under "other" with cooldown 0, which the cast
            // below accepts.
            ready(p);
            // Absorption 4, armor 30, resistance, three page effects and a totem are all added
            // before the cast so the check can show the form ignores them: health and max health
            // 200, absorption 0, armor 15.
            p.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(4.0D);
            p.setAbsorptionAmount(4.0F);
            p.getAttribute(Attributes.ARMOR).setBaseValue(30.0D);
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4));
            p.addEffect(new MobEffectInstance(ModEffects.SCAR_PAGE, 1200));
            p.addEffect(new MobEffectInstance(ModEffects.PREDATORY_INSTINCT_PAGE, 1200));
            p.addEffect(new MobEffectInstance(ModEffects.FEROCIOUS_CLAWS_PAGE, 1200));
            p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            report.check(AbnormalityBookAbilities.select(p, 4)
                            && CrimsonScarTransformation.active(p)
                            && near(p.getHealth(), 200.0D) && near(p.getMaxHealth(), 200.0D)
                            && near(p.getAbsorptionAmount(), 0.0D)
                            && near(p.getAttributeValue(Attributes.ARMOR), 15.0D),
                    "EGO creates an independent full fixed-health form with ordinary Red armor and no external armor or absorption bonuses");
            // Resynchronises the clock after the select-based cast, because step and input are
            // relative to it.
            clock = p.level().getGameTime();
            // After the cast, cooldown is 1200, the "scars" count falls to 0 while "other" stays
            // at 4, and both a different index and a second index-4 select must fail.
            report.check(progress(p).cooldown() == 1200 && progress(p).used("scars") == 0
                            && progress(p).used("other") == 4
                            && !AbnormalityBookAbilities.select(p, 1)
                            && !AbnormalityBookAbilities.select(p, 4),
                    "EGO consumes only its own cycle, shares cooldown, and disables F/re-entry");
            // Places an apple in slot 1 and sends the real hotbar packet; the selected slot must
            // stay where it was.
            p.getInventory().setItem(1, new ItemStack(Items.APPLE));
            int selected = p.getInventory().getSelectedSlot();
            p.connection.handleSetCarriedItem(new ServerboundSetCarriedItemPacket(1));
            report.check(p.getInventory().getSelectedSlot() == selected,
                    "Server rejects hotbar changes during the form");

            // Expected numbers: form health drops from 200 to 156 for this 50-point hit, and the
            // cooldown drops from 1200 to 1150.
            hurt(p, restored.damageSources().playerAttack(restored), 50.0F);
            report.check(near(p.getHealth(), 156.0D) && progress(p).cooldown() == 1150,
                    "Form ignores original armor/resistance and receives ordinary hit cooldown reduction");
            // A 20-point heal must leave the pool at exactly 156.
            p.heal(20.0F);
            report.check(near(p.getHealth(), 156.0D),
                    "External healing cannot refill the fixed form pool");
            // Snapshot of p taken while the form is still active, before depletion, so that
            // restored can later load an in-form save.
            TagValueOutput saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, p.level().registryAccess());
            p.saveWithoutId(saved);
            // 500 damage is more than the remaining 156, so the form must end with health 13,
            // absorption 4, armor 30 and the offhand totem still present.
            hurt(p, restored.damageSources().playerAttack(restored), 500.0F);
            report.check(!CrimsonScarTransformation.active(p) && p.isAlive()
                            && near(p.getHealth(), 13.0D)
                            && near(p.getAbsorptionAmount(), 4.0D)
                            && p.getOffhandItem().is(Items.TOTEM_OF_UNDYING)
                            && near(p.getAttributeValue(Attributes.ARMOR), 30.0D),
                    "Temporary-health depletion restores original pools/attributes without death or spending the original totem: active="
                            + CrimsonScarTransformation.active(p) + ", alive=" + p.isAlive()
                            + ", health=" + p.getHealth() + ", absorption="
                            + p.getAbsorptionAmount() + ", armor="
                            + p.getAttributeValue(Attributes.ARMOR));
            // 1150 to 1050 is a 100-tick reduction for this hit, twice the 50 taken by the earlier
            // hit.
            report.check(progress(p).cooldown() == 1050,
                    "Depleted temporary health uses the low-health double reduction before restoration");

            // Loading the in-form snapshot into restored must give a pending recovery attachment
            // and no active form.
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    p.level().registryAccess(), saved.buildResult()));
            report.check(!CrimsonScarTransformation.active(restored)
                            && restored.getData(ModAttachments.CRIMSON_SCAR_RECOVERY).pending(),
                    "Saved active form contains recovery only, never a resumable transformation");
            // end applies the recovery: health returns to 13, the attachment is removed, and the
            // cooldown stays at the 1150 held in the snapshot.
            CrimsonScarTransformation.end(restored);
            report.check(near(restored.getHealth(), 13.0D)
                            && !restored.hasData(ModAttachments.CRIMSON_SCAR_RECOVERY)
                            && progress(restored).cooldown() == 1150,
                    "Reconnect recovery restores original health and keeps the spent cycle/cooldown");
            // Removes the setup buffs so every later cast starts from zero armor and zero
            // absorption.
            p.removeAllEffects();
            p.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
            p.setAbsorptionAmount(0.0F);

            // Puts p in the level's player list before the sections that spawn entities around it
            // and handle its movement packets.
            p.level().addNewPlayer(p);
            verifyPlaybackClock(p, origin);
            verifyMovingAttacks(p, origin, packets);
            cast(p, origin);
            // The two cows stand 2 blocks ahead and 0.8 blocks apart, both inside the forward
            // sector of one slash.
            LivingEntity first = cow(p, origin.add(0, 0, 2));
            LivingEntity second = cow(p, origin.add(0.8D, 0, 2));
            // Slash timeline from the input tick T: no hit from T+1 to T+8, both cows take 20 at
            // T+9, the state stays SCYTHE through T+21 and becomes IDLE at T+22.
            input(p, 0, false, -1, 0, 0);
            step(p, 8);
            report.check(near(first.getHealth(), 1000.0D),
                    "Accelerated player slash waits until its ninth tick to hit");
            step(p, 1);
            // Cooldown 1200 to 1150 shows that two cows hit by one slash count as a single
            // reduction, and the unchanged z shows there was no lunge.
            report.check(near(first.getHealth(), 980.0D) && near(second.getHealth(), 980.0D)
                            && near(p.getZ(), origin.z) && progress(p).cooldown() == 1150,
                    "Unmarked melee hits one forward sector without auto-lunge; an area hit reduces cooldown once");
            step(p, 12);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.SCYTHE.ordinal(),
                    "Player slash preserves recovery through tick 21");
            step(p, 1);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.IDLE.ordinal(),
                    "Player slash completes on tick 22 at the new base speed");

            // Combo timeline: first click at T, second click at T+10 while the slash is running,
            // first hit at T+9, second hit at T+16, DOUBLE_SCYTHE through T+29 and IDLE at T+30.
            first.setHealth(1000.0F);
            second.setHealth(1000.0F);
            input(p, 0, false, -1, 0, 0);
            step(p, 10);
            input(p, 0, false, -1, 0, 0);
            step(p, 5);
            report.check(near(first.getHealth(), 980.0D)
                            && state(p).attack() == RedWolfCombatRules.Attack.DOUBLE_SCYTHE.ordinal(),
                    "Buffered combo keeps the first hit and waits for the second hit's scaled tick");
            step(p, 1);
            // Both cows drop to 960 (two 20-point hits), and the cooldown drops to 1050, one
            // 50-tick credit for each segment.
            report.check(near(first.getHealth(), 960.0D) && near(second.getHealth(), 960.0D)
                            && progress(p).cooldown() == 1050,
                    "A buffered second click produces exactly two separately counted scythe segments");
            step(p, 13);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.DOUBLE_SCYTHE.ordinal(),
                    "Player combo preserves recovery through tick 29");
            step(p, 1);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.IDLE.ordinal(),
                    "Player combo completes on tick 30 without restarting its clock");

            clearTargets();
            cast(p, origin);
            // A slime 8 blocks ahead is the lock target and a cow 5 blocks to its side is the
            // rival; aim sends op 3 with the target's id.
            first = RuntimeAbnormalityBookVerification.slime(p, origin.add(0, 0, 8));
            targets.add(first);
            second = cow(p, origin.add(5, 0, 8));
            aim(p, first);
            report.check(first.hasEffect(ModEffects.HUNTING_TARGET)
                            && first.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                    "R creates the existing Hunting Target status and observer visual on a slime");
            RuntimeAbnormalityBookVerification.verifyHuntingSnapshot(report, first, p);
            aim(p, second);
            report.check(!second.hasEffect(ModEffects.HUNTING_TARGET),
                    "R cannot replace a living locked target");
            // Melee input while locked; after 15 ticks p must have moved, by at most 8.001 blocks
            // from origin, and the slime must have taken damage.
            input(p, 0, false, -1, 90, 0);
            step(p, 15);
            report.check(p.position().distanceTo(origin) > 0.0D
                            && p.position().distanceTo(origin) <= 8.001D
                            && first.getHealth() < 1000.0F,
                    "R-locked melee faces and lunges with the ordinary Boss distance bound");
            // Killing the locked slime is the only change before the second aim, so it alone
            // explains why the cow can now be marked.
            first.kill(p.level());
            aim(p, second);
            report.check(second.hasEffect(ModEffects.HUNTING_TARGET)
                            && second.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                    "Only target death permits selecting another R target");
            CrimsonScarTransformation.end(p);
            report.check(!second.hasEffect(ModEffects.HUNTING_TARGET)
                            && !second.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                    "Ending a form revokes its owned mark and observer visual");

            clearTargets();
            cast(p, origin);
            first = cow(p, origin.add(0, 0, 8));
            aim(p, first);
            // Saves the marked cow's data while the form still owns the mark, then ends the form
            // before the copy is loaded.
            TagValueOutput marked = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, p.level().registryAccess());
            first.saveWithoutId(marked);
            CrimsonScarTransformation.end(p);
            Cow unloaded = EntityType.COW.create(p.level(), EntitySpawnReason.COMMAND);
            unloaded.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    p.level().registryAccess(), marked.buildResult()));
            // The loaded copy is never added to the level; validate alone must remove the stale
            // mark.
            CrimsonScarMarks.validate(unloaded);
            report.check(!unloaded.hasEffect(ModEffects.HUNTING_TARGET),
                    "An unloaded saved target cannot restore a mark from an ended form");
            unloaded.discard();
            cast(p, origin);
            // A 300-tick mark put on before aiming stands for a page's own mark. This code runs no
            // world tick before the check, so a duration still at 300 shows cleanup left it
            // untouched.
            first.addEffect(new MobEffectInstance(ModEffects.HUNTING_TARGET, 300));
            aim(p, first);
            CrimsonScarTransformation.end(p);
            report.check(first.getEffect(ModEffects.HUNTING_TARGET).getDuration() == 300
                            && first.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                    "Form cleanup preserves an ordinary page's existing mark and observer visual");

            clearTargets();
            cast(p, origin);
            first = cow(p, origin.add(0, 0, 4));
            // Straight-ahead look so the single shot travels toward the cow 4 blocks ahead along
            // +z.
            p.setYRot(0); p.setXRot(0);
            // Ops 1 and 2 act as right press and right release here. Timeline: press at T, nothing
            // fires by T+7, release at T+7, the shot hits for 12 at T+15, the state is SINGLE
            // through T+30 and IDLE at T+31.
            input(p, 1, false, -1, 0, 0);
            step(p, 7);
            report.check(near(first.getHealth(), 1000.0D)
                            && state(p).attack() == 0,
                    "Short right hold does not fire a speculative single shot");
            input(p, 2, false, -1, 0, 0);
            step(p, 7);
            report.check(near(first.getHealth(), 1000.0D),
                    "Accelerated player shot does not fire before tick eight after release");
            step(p, 1);
            report.check(near(first.getHealth(), 988.0D),
                    "Short right release fires exactly one accelerated shot on tick eight");
            step(p, 15);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.SINGLE.ordinal(),
                    "Player single shot preserves recovery through tick 23");
            step(p, 1);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.IDLE.ordinal(),
                    "Player single shot completes on tick 24 at the new base speed");

            clearTargets();
            cast(p, origin);
            first = cow(p, origin.add(0, 0, 4));
            second = cow(p, origin.add(0, 0, -4));
            // Press with back held, cows ahead and behind. At T+7 p must not have moved and must
            // still be idle; at T+8 the held press becomes WIDE.
            input(p, 1, true, -1, 0, 0);
            step(p, 7);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.IDLE.ordinal()
                            && p.position().equals(origin),
                    "Back plus right press waits for short/long intent and cannot speculatively backhop");
            step(p, 1);
            report.check(state(p).attack() == RedWolfCombatRules.Attack.WIDE.ordinal(),
                    "Long right hold selects indiscriminate fire even with back held");
            step(p, 34);
            // 1000 minus 952 is 48, four hits of 12 on each cow, and the cooldown drops from 1200
            // to 1000, four credits of 50.
            report.check(near(first.getHealth(), 952.0D) && near(second.getHealth(), 952.0D)
                            && progress(p).cooldown() == 1000,
                    "Indiscriminate fire uses four surrounding hits, with one cooldown credit per segment");
            step(p, 30);
            report.check(near(first.getHealth(), 952.0D),
                    "Holding after completion cannot automatically repeat the skill");
            // Releases the button still held from the WIDE section so the next section starts
            // without a held press.
            input(p, 2, false, -1, 0, 0);

            clearTargets();
            cast(p, origin);
            first = cow(p, origin.add(0, 0, 8));
            p.setYRot(0); p.setXRot(0);
            // Pitches the look toward the centre of the cow 8 blocks ahead so the three backhop
            // shots can land on it.
            Vec3 aim = first.getBoundingBox().getCenter().subtract(p.getEyePosition())
                    .normalize();
            p.setXRot((float) -Math.toDegrees(Math.asin(aim.y)));
            // Press and release with back held, 3 ticks apart. After 26 more ticks p must stand 4
            // blocks back along z and the cow must be at 964, three hits of 12.
            input(p, 1, true, -1, 0, 0);
            step(p, 3);
            input(p, 2, true, -1, 0, 0);
            step(p, 26);
            report.check(near(p.getZ(), origin.z - 4.0D)
                            && near(first.getHealth(), 964.0D),
                    "Back plus right performs the ordinary four-block backhop and three shots without a release shot: displacement="
                            + p.position().subtract(origin) + ", target health=" + first.getHealth());

            clearTargets();
            verifyRightGestures(p, origin);

            cast(p, origin);
            // 42 is set inside the form pool; after 1200 ticks the form must have expired and put
            // back the pre-form 13, not the 42.
            p.setHealth(42.0F);
            step(p, 1200);
            report.check(!CrimsonScarTransformation.active(p) && near(p.getHealth(), 13.0D),
                    "Natural expiry restores pre-form health instead of temporary health");

            cast(p, origin);
            // Progress taken straight after the cast; ending the form must leave it exactly equal.
            AbnormalityBookProgress original = progress(p);
            CrimsonScarTransformation.end(p);
            report.check(!CrimsonScarTransformation.active(p) && progress(p).equals(original),
                    "Logout cleanup does not refund the EGO cycle or shared cooldown");
        } finally {
            // Ends both forms, removes spawned targets and resets p so a failing or throwing step
            // does not leave the form or cows behind.
            CrimsonScarTransformation.end(p);
            CrimsonScarTransformation.end(restored);
            clearTargets();
            p.setPos(origin);
            p.removeAllEffects();
            p.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        }
    }

    /**
     * Checks that state snapshots carry the server tick they were simulated on and how that pairs
     * with the animation seconds.
     */
    private void verifyPlaybackClock(ServerPlayer p, Vec3 origin) {
        cast(p, origin);
        input(p, 0, false, -1, 0, 0);
        // Nine ticks reach the slash's hit tick; the snapshot must carry sampleTick equal to that
        // tick and 0.585 seconds.
        step(p, 9);
        CrimsonScarState first = state(p);
        report.check(first.sampleTick() == clock && near(first.seconds(), 0.585D),
                "Attack snapshots pair animation seconds with the server tick that actually simulated them");
        // Second click stamped one tick past the last simulated tick with no advance in between;
        // the state turns DOUBLE_SCYTHE but keeps the earlier sample tick and seconds.
        CrimsonScarTransformation.input(p, new CrimsonScarNetwork.Input(
                0, false, -1, 0, 0), clock + 1L);
        CrimsonScarState combo = state(p);
        report.check(combo.attack() == RedWolfCombatRules.Attack.DOUBLE_SCYTHE.ordinal()
                        && combo.sampleTick() == first.sampleTick()
                        && combo.seconds() == first.seconds(),
                "Between-tick combo input retains the original sample timestamp and cannot rewind the animation");
        step(p, 1);
        CrimsonScarState next = state(p);
        // A render time 0.65 ticks after the snapshot from the last sample. Playback from the held
        // snapshot and from the newly simulated one must agree within 1e-6 seconds.
        double renderTick = clock + 0.65D;
        double oldTime = CrimsonScarPlayback.seconds(RedWolfCombatRules.Attack
                .DOUBLE_SCYTHE, combo.seconds(), combo.sampleTick(), renderTick);
        double newTime = CrimsonScarPlayback.seconds(RedWolfCombatRules.Attack
                .DOUBLE_SCYTHE, next.seconds(), next.sampleTick(), renderTick);
        // A JSON round trip through the state codec must give back an equal state, so sampleTick
        // survives sync.
        JsonElement encoded = CrimsonScarState.CODEC.encodeStart(JsonOps.INSTANCE, next)
                .getOrThrow();
        report.check(Math.abs(oldTime - newTime) < 1.0E-6D
                        && next.sampleTick() == clock
                        && CrimsonScarState.CODEC.parse(JsonOps.INSTANCE, encoded)
                        .getOrThrow().equals(next),
                "Successive real server snapshots render the same pose time on receipt and retain their timestamp through the sync codec");
        // 35 more ticks must reach IDLE however playback interpolates between snapshots.
        step(p, 35);
        report.check(state(p).attack() == RedWolfCombatRules.Attack.IDLE.ordinal(),
                "Animation interpolation does not extend authoritative combo duration");
    }

    private void verifyMovingAttacks(
            ServerPlayer p, Vec3 origin, List<Packet<?>> packets
    ) {
        // Starts each attack in turn, sends a real movement packet mid-attack, and checks the
        // attack survives while the position and look from the packet are accepted.
        for (RedWolfCombatRules.Attack attack : List.of(
                RedWolfCombatRules.Attack.SCYTHE, RedWolfCombatRules.Attack.DOUBLE_SCYTHE,
                RedWolfCombatRules.Attack.SINGLE, RedWolfCombatRules.Attack.WIDE,
                RedWolfCombatRules.Attack.TRIPLE
        )) {
            cast(p, origin);
            // Input recipe per attack: SCYTHE is one click; DOUBLE_SCYTHE is a click, 9 ticks,
            // then a click; SINGLE is press and release; TRIPLE is press and release with back;
            // WIDE is press held for 8 ticks.
            if (attack == RedWolfCombatRules.Attack.SCYTHE
                    || attack == RedWolfCombatRules.Attack.DOUBLE_SCYTHE) {
                input(p, 0, false, -1, 0, 0);
                if (attack == RedWolfCombatRules.Attack.DOUBLE_SCYTHE) {
                    step(p, 9);
                    input(p, 0, false, -1, 0, 0);
                }
            } else {
                input(p, 1, attack == RedWolfCombatRules.Attack.TRIPLE, -1, 0, 0);
                if (attack == RedWolfCombatRules.Attack.SINGLE
                        || attack == RedWolfCombatRules.Attack.TRIPLE) {
                    input(p, 2, attack == RedWolfCombatRules.Attack.TRIPLE, -1, 0, 0);
                }
                if (attack == RedWolfCombatRules.Attack.WIDE) {
                    step(p, 8);
                }
            }
            // A small step with 0.1 blocks of vertical travel and a new look of 30 yaw and 10
            // pitch.
            Vec3 walking = origin.add(0.25D, 0.1D, 0.15D);
            movePacket(p, walking, 30.0F, 10.0F);
            report.check(state(p).attack() == attack.ordinal()
                            && p.position().distanceTo(walking) < 1.0E-6D
                            && p.getYRot() == 30.0F && p.getXRot() == 10.0F,
                    "Real movement packets retain walking, vertical travel and look during Crimson Scar "
                            + attack);
            if (attack == RedWolfCombatRules.Attack.TRIPLE) {
                // Records velocity and the packet count first, so only position packets sent
                // during the 6 backhop ticks are examined.
                Vec3 velocity = p.getKnownMovement();
                int firstPacket = packets.size();
                step(p, 6);
                List<ClientboundPlayerPositionPacket> travel = packets
                        .subList(firstPacket, packets.size()).stream()
                        .filter(ClientboundPlayerPositionPacket.class::isInstance)
                        .map(ClientboundPlayerPositionPacket.class::cast).toList();
                // Each backhop position packet must mark look and velocity as relative with zero
                // rotation change, and p's look and velocity must be unchanged afterwards.
                report.check(!travel.isEmpty()
                                && travel.stream().allMatch(
                                        packet -> packet.relatives().containsAll(Set.of(
                                                Relative.Y_ROT, Relative.X_ROT,
                                                Relative.DELTA_X, Relative.DELTA_Y,
                                                Relative.DELTA_Z))
                                                && packet.change().yRot() == 0
                                                && packet.change().xRot() == 0)
                                && p.getYRot() == 30.0F && p.getXRot() == 10.0F
                                && p.getDeltaMovement().distanceTo(velocity) < 1.0E-6D,
                        "Authored backhop packets preserve current mouse look and movement velocity: packets="
                                + travel + ", look=" + p.getYRot() + "," + p.getXRot()
                                + ", velocity=" + p.getDeltaMovement() + ", position="
                                + p.position());
                // Acknowledges the last backhop teleport id; without it the server connection
                // waits for an acknowledgement and would not accept the following move.
                if (!travel.isEmpty()) {
                    p.connection.handleAcceptTeleportPacket(
                            new ServerboundAcceptTeleportationPacket(travel.getLast().id()));
                }
                Vec3 after = p.position().add(0.2D, 0.0D, 0.0D);
                movePacket(p, after, 45.0F, 15.0F);
                report.check(p.position().distanceTo(after) < 1.0E-6D
                                && p.getYRot() == 45.0F && p.getXRot() == 15.0F,
                        "Acknowledging a backhop correction allows continued walking and turning during the attack");
            }
        }

        // Scythe windup of 8 ticks, then a 6-block move along x before the hit tick: only the cow
        // at the new spot may take the 20 damage.
        cast(p, origin);
        Cow oldPosition = cow(p, origin.add(0, 0, 2));
        Cow newPosition = cow(p, origin.add(6, 0, 2));
        input(p, 0, false, -1, 0, 0);
        step(p, 8);
        movePacket(p, origin.add(6, 0, 0), 0, 0);
        step(p, 4);
        report.check(near(oldPosition.getHealth(), 1000.0D) && near(newPosition.getHealth(), 980.0D),
                "Walking after scythe release moves the hit sector and leaves no damage at the old windup position");

        clearTargets();
        cast(p, origin);
        Cow ahead = cow(p, origin.add(0, 0, 3));
        Cow turned = cow(p, origin.add(-3, 0, 0));
        input(p, 0, false, -1, 0, 0);
        step(p, 7);
        // Turning to yaw 90 faces -x in Minecraft, so the hit landing at T+9 must strike the cow
        // at -3 x and not the one ahead.
        movePacket(p, origin, 90, 0);
        step(p, 2);
        report.check(near(ahead.getHealth(), 1000.0D) && near(turned.getHealth(), 980.0D)
                        && near(state(p).yaw(), 90.0D),
                "Turning after unlocked melee release turns both the rendered heading and actual hit sector");

        clearTargets();
        cast(p, origin);
        // A cow to the -x side of a player looking along +z; press and release come in the same
        // tick.
        Cow side = cow(p, origin.add(-4, 0, 0));
        input(p, 1, false, -1, 0, 0);
        input(p, 2, false, -1, 0, 0);
        float initial = state(p).yaw();
        step(p, 7);
        // The body yaw set at the start must already be below -40 and stay unchanged through 7
        // ticks of windup.
        report.check(initial < -40 && near(state(p).yaw(), initial),
                "Single-shot body alignment is set at the start, before the gun is raised");
        // A 90-degree camera turn during the windup: the body yaw must shift by exactly 90 and the
        // cow must take one 12-point shot.
        movePacket(p, origin, 90, 0);
        step(p, 4);
        report.check(near(side.getHealth(), 988.0D)
                        && near(state(p).yaw(), initial + 90),
                "A single shot follows a mid-windup camera turn without an impact-time body correction");
        clearTargets();
    }

    /**
     * Checks how back and the right button combine, including release timing and cancel.
     */
    private void verifyRightGestures(ServerPlayer p, Vec3 origin) {
        cast(p, origin);
        input(p, 1, false, -1, 0, 0);
        step(p, 8);
        report.check(state(p).attack() == RedWolfCombatRules.Attack.WIDE.ordinal(),
                "Long right hold without back still selects indiscriminate fire");

        // Back held only at press time and released with the button after 2 ticks still gives
        // TRIPLE.
        cast(p, origin);
        input(p, 1, true, -1, 0, 0);
        step(p, 2);
        input(p, 2, false, -1, 0, 0);
        report.check(state(p).attack() == RedWolfCombatRules.Attack.TRIPLE.ordinal(),
                "A short back gesture remains backhop if back is released before the mouse");

        cast(p, origin);
        input(p, 1, false, -1, 0, 0);
        step(p, 2);
        input(p, 2, true, -1, 0, 0);
        report.check(state(p).attack() == RedWolfCombatRules.Attack.TRIPLE.ordinal(),
                "Adding back before short right release also selects backhop");

        // Release stamped at cast clock plus 8, the hold threshold, with no simulation step, must
        // give WIDE at once.
        cast(p, origin);
        input(p, 1, true, -1, 0, 0);
        CrimsonScarTransformation.input(p, new CrimsonScarNetwork.Input(
                2, true, -1, 0, 0), clock + 8L);
        report.check(state(p).attack() == RedWolfCombatRules.Attack.WIDE.ordinal(),
                "Release exactly at the hold threshold selects wide fire even before the next simulation tick");

        // Op 4 is used as the cancel; after 10 ticks a release with back must still leave the
        // state IDLE.
        cast(p, origin);
        input(p, 1, true, -1, 0, 0);
        input(p, 4, false, -1, 0, 0);
        step(p, 10);
        input(p, 2, true, -1, 0, 0);
        report.check(state(p).attack() == RedWolfCombatRules.Attack.IDLE.ordinal(),
                "Canceled right gestures cannot fire on timeout or delayed release");
    }

    private static void movePacket(
            ServerPlayer p, Vec3 position, float yaw, float pitch
    ) {
        // resetPosition makes the connection's last accepted position p's current one, so the
        // packet is judged as a move from where the test placed p.
        p.connection.resetPosition();
        // Sent as not on ground and with no horizontal collision.
        p.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                position, yaw, pitch, false, false));
    }

    private void cast(ServerPlayer p, Vec3 origin) {
        // Ending first lets cast run while a form is active; the reset position, health, velocity,
        // look and progress give every cast the same start.
        CrimsonScarTransformation.end(p);
        p.setPos(origin);
        p.setHealth(13.0F);
        p.setDeltaMovement(Vec3.ZERO);
        p.setYRot(0); p.setXRot(0);
        ready(p);
        report.check(CrimsonScarTransformation.cast(p), "Ready complete set casts Crimson Scar");
        // Clock is taken after the cast so that the first step hands advance the next game tick.
        clock = p.level().getGameTime();
    }

    private static void equip(ServerPlayer p) {
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        // Fills the book with one stack per page item of the first page set and puts it in slot 0
        // of the "abnormality_book" curio handler; a missing handler throws and stops the run.
        book.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                AbnormalityPages.SETS.getFirst().pages().stream()
                        .map(page -> new ItemStack(page.item())).toList()));
        CuriosApi.getCuriosInventory(p).orElseThrow()
                .getStacksHandler("abnormality_book").orElseThrow()
                .getStacks().setStackInSlot(0, book);
    }

    private static void ready(ServerPlayer p) {
        p.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(
                0, Map.of("scars", 15, "other", 4)));
    }

    private void step(ServerPlayer p, int ticks) {
        // The pre-increment means a step of n from clock C hands advance C+1 through C+n, and
        // clock then equals the last simulated tick.
        for (int i = 0; i < ticks; i++) CrimsonScarTransformation.advance(p, ++clock);
    }

    /**
     * op selects the action, target is an entity id or -1 for none, and the stamp is the last
     * simulated tick with no advance.
     */
    private void input(ServerPlayer p, int op, boolean back, int target, float yaw, float pitch) {
        CrimsonScarTransformation.input(p, new CrimsonScarNetwork.Input(
                op, back, target, yaw, pitch), clock);
    }

    private void aim(ServerPlayer p, LivingEntity target) {
        // Minecraft yaw 0 looks along +z and grows toward -x, so atan2(-x, z) gives the yaw;
        // positive pitch looks down, hence the negated asin. A target straight ahead along +z
        // gives yaw 0.
        Vec3 d = target.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize();
        input(p, 3, false, target.getId(),
                (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.asin(d.y)));
    }

    private Cow cow(ServerPlayer p, Vec3 position) {
        Cow cow = EntityType.COW.create(p.level(), EntitySpawnReason.COMMAND);
        // No AI and no gravity keep the cow where it was placed, and 1000 health makes each hit
        // readable as an exact drop: 20 per slash and 12 per shot in the checks above.
        cow.setPos(position); cow.setNoAi(true); cow.setNoGravity(true);
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        cow.setHealth(1000.0F);
        p.level().addFreshEntity(cow);
        targets.add(cow);
        return cow;
    }

    private void clearTargets() {
        // Dead targets are discarded as well; the list is emptied so later sections start with no
        // targets.
        targets.forEach(Entity::discard);
        targets.clear();
    }

    private static AbnormalityBookProgress progress(ServerPlayer p) {
        return p.getData(ModAttachments.ABNORMALITY_BOOK);
    }

    private static CrimsonScarState state(ServerPlayer p) {
        return p.getData(ModAttachments.CRIMSON_SCAR);
    }

    private static void hurt(LivingEntity target, DamageSource source, float amount) {
        // Clearing the invulnerability timer lets back-to-back hits each land in full.
        target.invulnerableTime = 0;
        target.hurtServer((ServerLevel) target.level(), source, amount);
    }

    private static boolean near(double a, double b) {
        // Absolute tolerance of 0.001, enough to absorb float rounding in health and attribute
        // reads.
        return Math.abs(a - b) < 1.0E-3D;
    }
}
