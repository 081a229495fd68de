/*
 * Drives the Furioso combat mechanic end to end on a live server level through a fake player,
 * recording each expectation as a named boolean result on the shared report. `verify` places the
 * player, grants the skill, then runs the scenario methods in a fixed order before handing off to
 * the special-attack verification. Most scenarios begin with `start`, which clears the buff,
 * cancels the current action, moves the shared `now` clock forward by 1000 ticks and presses
 * attack with a fresh weapon. Later steps use the `state`, `timeline`, `window`, `inputTime` and
 * `queue` helpers to compute the times at which handoffs are queued and advanced. Because `now`
 * only grows, fixtures do not overlap in time, but each scenario still relies on the attack speed
 * and learned flag that the previous one restored.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.FuriosoBuffNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Holds no per-level state beyond the report and the time cursor, so one instance should run
 * `verify` once per level.
 */
final class RuntimeFuriosoVerification {
    /**
     * A shared attack press reused by every scenario that needs an ordinary left click.
     */
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    private final FrameworkRuntimeVerification report;
    /**
     * Simulated server time in ticks, seeded from the level's game time; `start` and `verifyBuff`
     * move it forward so each fixture begins well after the previous one's timers.
     */
    private double now;

    RuntimeFuriosoVerification(FrameworkRuntimeVerification report) { this.report = report; }

    /**
     * Runs every scenario against one fake player and always tears the player down, even when a
     * scenario throws, for example through `state` finding no action.
     */
    void verify(ServerLevel level) {
        var player = new ChainPlayer(level);
        // Every fixture position in the scenarios is an offset from this point, which sits sixteen
        // blocks below the level's maximum Y at the centre of the block at x=0, z=0.
        Vec3 origin = new Vec3(.5, level.getMaxY() - 16, .5);
        now = level.getGameTime();
        try {
            player.setPos(origin);
            player.setYRot(0F);
            player.setXRot(0F);
            // The skill is learned before the first scenario; `verifyEligibility` and
            // `verifyOrdinaryInputs` toggle it and leave it learned again on exit.
            progress(player, true);
            verifyBuff(player);
            verifyBurst(player, level, origin);
            verifyEligibility(player);
            verifyMinimumWindow(player);
            verifyOverrides(player);
            verifyOrdinaryInputs(player);
            verifyCycleAndSingles(player);
            verifySpecialInputs(player);
            verifyDamage(level, player, origin);
            // The special-attack checks build their own player from the same report, so they run
            // while this player still exists and before the cleanup below.
            new RuntimeFuriosoSpecialVerification(report).verify(level);
        } finally {
            // Buff, action and player data are removed before the entity is discarded, and the
            // Mook wave state is cleared last so no travelling wave outlives its owner.
            dev.carmen.combat.FuriosoBuff.clear(player);
            ActionController.cancel(player);
            dev.carmen.core.player.PlayerDataManager.forget(player);
            player.discard();
            dev.carmen.combat.MookWave.clear(player);
        }
    }

    /**
     * Places nine cows around the player, changes their circumstances one at a time, completes
     * Furioso by switching and then reads each cow's health to see who the activation burst
     * reached.
     */
    private void verifyBurst(ChainPlayer player, ServerLevel level, Vec3 origin) {
        dev.carmen.combat.FuriosoBuff.clear(player);
        ActionController.cancel(player);
        player.setPos(origin);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ROLAND_WEAPONS.get("durandal").get()));
        java.util.List<Cow> targets = new java.util.ArrayList<>();
        // The team name gets a random eight-character suffix so repeated runs on the same
        // scoreboard do not collide with an existing team.
        var team = level.getScoreboard().addPlayerTeam("PMfb" + UUID.randomUUID().toString().substring(0, 8));
        // Remembers the original block state at every position turned into stone so the finally
        // block can put the terrain back.
        java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();
        // Read before any burst so the later check can prove the owner took no damage.
        float ownerHealth = player.getHealth();
        try {
            // Cow roles by index: 0 near and under hit cooldown, 1 on the radius edge, 2 just
            // outside it, 3 at a horizontal corner at about 22.6 blocks (the square root of 512),
            // 4 twenty-one blocks up, 5 an ally, 6 invulnerable, 7 armoured, 8 behind a stone
            // wall.
            double[][] offsets = {{5,0,0},{19.9,0,0},{20.8,0,0},{16,0,16},{0,21,0},{-5,0,0},{0,0,-6},{0,0,7},{0,0,12}};
            for (double[] offset : offsets) {
                Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                target.setPos(origin.add(offset[0], offset[1], offset[2]));
                target.setNoAi(true);
                target.setNoGravity(true);
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
                target.setHealth(100);
                // Loads the chunk at the target's block before spawning so `addFreshEntity` can
                // place it into a ticking world rather than failing.
                level.getChunkAt(target.blockPosition());
                report.check(level.addFreshEntity(target), "Furioso burst target enters actual world query");
                targets.add(target);
            }
            // Place the second target so its near body edge lies exactly on the twenty-block radius
            targets.get(1).setPos(origin.add(20.0 + targets.get(1).getBbWidth() / 2.0, 0, 0));
            // One point of generic damage sets the cow's hurt cooldown; health is then reset to
            // 100 and the cooldown forced to 20 ticks, so the burst has to land through an active
            // cooldown.
            targets.get(0).hurtServer(level, level.damageSources().generic(), 1);
            targets.get(0).setHealth(100);
            targets.get(0).invulnerableTime = 20;
            level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team);
            // Putting cow 5 on the player's team makes it an ally for the burst's target filter.
            level.getScoreboard().addPlayerToTeam(targets.get(5).getScoreboardName(), team);
            targets.get(6).setInvulnerable(true);
            targets.get(7).getAttribute(Attributes.ARMOR).setBaseValue(20);
            // Builds a three-wide, four-high stone wall at z+10 between the origin and cow 8 at
            // z+12, which is what the line-of-sight check depends on.
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y < 4; y++) {
                    BlockPos block = BlockPos.containing(origin.add(x, y, 10));
                    blocks.put(block, level.getBlockState(block));
                    level.setBlockAndUpdate(block, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                }
            }
            var ids = dev.carmen.core.weapon.RolandWeapons.IDS;
            // Eight distinct weapon ids at the same tick only build collection progress; the check
            // that follows expects all cows still at exactly 100 health.
            for (int n = 0; n < 8; n++) dev.carmen.combat.FuriosoBuff.switched(player, ids.get(n), now);
            report.check(targets.stream().allMatch(t -> t.getHealth() == 100), "Incomplete Furioso has no activation damage");
            // The ninth distinct id completes the collection and fires the burst once; cows 0 and
            // 1 drop from 100 to 60, a loss of forty.
            dev.carmen.combat.FuriosoBuff.switched(player, ids.get(8), now + 1);
            report.check(targets.get(0).getHealth() == 60 && targets.get(1).getHealth() == 60,
                    "Activation deals exactly forty, including a target under the outgoing hit cooldown and the inside boundary");
            report.check(targets.get(2).getHealth() == 100 && targets.get(3).getHealth() == 100 && targets.get(4).getHealth() == 100,
                    "True radius excludes the outside body, square query corner and vertically distant target");
            report.check(targets.get(5).getHealth() == 100 && targets.get(6).getHealth() == 100 && player.getHealth() == ownerHealth,
                    "Burst preserves allied, invulnerable and owner protection");
            // With base armour set to 20, cow 7 must lose something but less than forty, so its
            // health ends strictly between 60 and 100.
            report.check(targets.get(7).getHealth() > 60 && targets.get(7).getHealth() < 100 && targets.get(8).getHealth() == 100,
                    "Burst retains armor mitigation and the established line-of-sight protection");
            // A switch back to the first id while the full buff runs must not fire a second burst;
            // cow 0 stays at 60.
            dev.carmen.combat.FuriosoBuff.switched(player, ids.get(0), now + 2);
            report.check(targets.get(0).getHealth() == 60, "Further switching during full Furioso cannot repeat the activation hit");
            Vec3 center = origin.add(0, .1, 0);
            // Checks the geometric test directly: a box whose near face lies exactly 20 blocks
            // from the centre is inside, and the same box moved out by 0.001 is outside, so the
            // radius limit is inclusive.
            report.check(dev.carmen.combat.FuriosoBurst.contains(center, new AABB(center.add(20, 0, 0), center.add(20.1, .1, .1)))
                    && !dev.carmen.combat.FuriosoBurst.contains(center, new AABB(center.add(20.001, 0, 0), center.add(20.1, .1, .1))),
                    "The radial boundary includes exactly twenty blocks and excludes the first point outside");
            // One heap buffer is reused for both packet round trips; it is cleared between them
            // and released in the finally block whatever the checks return.
            var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                var burst = new FuriosoBuffNetwork.Burst(level.dimension().identifier(), UUID.randomUUID(), center, level.getGameTime());
                FuriosoBuffNetwork.Burst.CODEC.encode(buffer, burst);
                report.check(FuriosoBuffNetwork.Burst.CODEC.decode(buffer).equals(burst),
                        "Activation visual preserves its unique id, dimension, fixed center and server time");
                buffer.clear();
                // Arbitrary values for the mask and the two timing fields; the check only needs
                // the decoded record to equal the encoded one.
                var collection = new FuriosoBuffNetwork.State(level.dimension().identifier(), player.getUUID(), 0, 341, 123);
                FuriosoBuffNetwork.State.CODEC.encode(buffer, collection);
                report.check(FuriosoBuffNetwork.State.CODEC.decode(buffer).equals(collection),
                        "Wheel packet preserves nonsequential weapon bits and the remaining collection window");
            } finally { buffer.release(); }
        } finally {
            // Teardown reverses setup: restore each saved block, discard all cows, remove the
            // temporary team, then clear the buff that activation left on the player.
            blocks.forEach(level::setBlockAndUpdate);
            targets.forEach(net.minecraft.world.entity.Entity::discard);
            level.getScoreboard().removePlayerTeam(team);
            dev.carmen.combat.FuriosoBuff.clear(player);
        }
    }

    /**
     * Copies the server buff snapshot back through the client-side `receive` path, then checks
     * that the visual timer and a slash packet's enhanced flag both follow the expected full-buff
     * state.
     */
    private void verifyVisualState(ChainPlayer player, boolean enhanced) {
        var level = player.level();
        var state = dev.carmen.combat.FuriosoBuff.snapshot(player);
        // Feeding the snapshot through `receive` stands in for the client sync, so `visualTicks`
        // is read from synchronized data and not from the server effect.
        dev.carmen.combat.FuriosoBuff.receive(player, state.ticks(), state.mask(), state.progressTicks());
        report.check((dev.carmen.combat.FuriosoBuff.visualTicks(player) > 0) == enhanced,
                "Weapon emphasis requires the synchronized complete Furioso buff");
        var hit = new dev.carmen.network.MookSlashNetwork.Burst(level.dimension().identifier(), player.getId(),
                player.getUUID(), player.position(), 0.6F, 1.8F, 30F, level.getGameTime(), dev.carmen.combat.FuriosoBuff.active(player));
        var buffer = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level.registryAccess());
        try {
            var event = new dev.carmen.network.MookSlashNetwork.Flurry(UUID.randomUUID(), hit, 123L);
            dev.carmen.network.MookSlashNetwork.Flurry.CODEC.encode(buffer, event);
            var decoded = dev.carmen.network.MookSlashNetwork.Flurry.CODEC.decode(buffer);
            report.check(decoded.equals(event) && decoded.hit().enhanced() == enhanced,
                    "Target slash packets preserve the attacker full-buff intensity independently of the observer");
        } finally { buffer.release(); }
    }

    /**
     * Walks a full collection round, the ten-second deadline, cooldown clearing on activation and
     * the doubled preparation speed of three charge weapons, then moves `now` past every timer
     * this method used.
     */
    private void verifyBuff(ChainPlayer player) {
        var use = new ActionInput(ActionInput.Button.USE, true);
        var release = new ActionInput(ActionInput.Button.USE, false);
        start(player, "durandal");
        var effects = ModEffects.FURIOSO_PROGRESS;
        // Holding the first weapon must not grant a progress effect, so zero effects are present
        // before any handoff.
        report.check(effects.stream().noneMatch(player::hasEffect), "An initial held weapon contributes no Furioso progress");
        switchTo(player, "wheels_industry");
        // 200 ticks is ten seconds at twenty ticks per second; the first level of progress is the
        // first entry of `FURIOSO_PROGRESS`.
        report.check(player.hasEffect(effects.getFirst())
                && player.getEffect(effects.getFirst()).getDuration() == 200,
                "The first real handoff gives exactly one of nine and ten seconds");
        var wheelState = dev.carmen.combat.FuriosoBuff.snapshot(player);
        // The snapshot shows mask 2 and no full-buff ticks after the handoff, so only the
        // destination weapon is marked and the starting Durandal is not.
        report.check(wheelState.mask() == 2 && wheelState.progressTicks() == 200 && wheelState.ticks() == 0,
                "The owner receives the exact destination bit, without lighting the starting weapon");
        dev.carmen.combat.FuriosoBuff.receive(player, wheelState.ticks(), wheelState.mask(), wheelState.progressTicks());
        report.check(dev.carmen.combat.FuriosoBuff.wheelMask(player) == 2,
                "Wheel view reads only the synchronized server collection");
        // The repeat switch is placed one tick after the current window opens, so it lands inside
        // a live action.
        double tick = window(player).open();
        MobEffectInstance first = player.getEffect(effects.getFirst());
        dev.carmen.combat.FuriosoBuff.switched(player, "wheels_industry", tick + 1);
        // Reference equality is used: the same effect instance proves progress was neither
        // replaced nor given a new duration.
        report.check(player.getEffect(effects.getFirst()) == first,
                "A repeated weapon neither replaces nor refreshes progress");
        verifyVisualState(player, false);
        // Ids 2 to 8 bring the count to eight destinations, the eighth progress effect, without
        // completing, because the starting Durandal was never counted.
        for (int i = 2; i < 9; i++) switchTo(player, dev.carmen.core.weapon.RolandWeapons.IDS.get(i));
        report.check(player.hasEffect(effects.get(7)) && !dev.carmen.combat.FuriosoBuff.active(player),
                "Eight new destinations leave the initial weapon uncounted");
        switchTo(player, "durandal");
        // Completion needs the ninth weapon; it swaps every progress effect for the full buff
        // lasting 400 ticks, twenty seconds.
        report.check(dev.carmen.combat.FuriosoBuff.active(player)
                && player.getEffect(ModEffects.FURIOSO).getDuration() == 400
                && effects.stream().noneMatch(player::hasEffect),
                "Returning to the initial weapon completes nine and replaces progress with twenty seconds");
        verifyVisualState(player, true);
        var completeState = dev.carmen.combat.FuriosoBuff.snapshot(player);
        report.check(completeState.mask() == 0 && completeState.progressTicks() == 0 && completeState.ticks() == 400,
                "Completing Furioso clears wheel collection indicators in the same state packet");
        MobEffectInstance full = player.getEffect(ModEffects.FURIOSO);
        // A further switch during the full buff must keep the same effect instance and create no
        // new progress.
        dev.carmen.combat.FuriosoBuff.switched(player, "wheels_industry", window(player).open() + 1);
        report.check(player.getEffect(ModEffects.FURIOSO) == full && effects.stream().noneMatch(player::hasEffect),
                "Full Furioso neither refreshes nor accumulates another round");
        dev.carmen.combat.FuriosoBuff.clear(player);
        ActionController.cancel(player);
        report.check(dev.carmen.combat.FuriosoBuff.wheelMask(player) == 0,
                "Clearing transient collection removes wheel indicators");
        verifyVisualState(player, false);
        // Jumps 2000 ticks ahead so the earlier round cannot affect the deadline check.
        tick = now + 2000;
        dev.carmen.combat.FuriosoBuff.switched(player, "durandal", tick);
        // The second handoff comes exactly 200 ticks after the first; the expected result is a
        // fresh first level and not a second, so a handoff at the deadline itself no longer
        // extends the collection.
        dev.carmen.combat.FuriosoBuff.switched(player, "wheels_industry", tick + 200);
        report.check(player.hasEffect(effects.getFirst()) && !player.hasEffect(effects.get(1)),
                "A handoff exactly at the ten-second deadline starts a new collection");
        dev.carmen.combat.FuriosoBuff.clear(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ROLAND_WEAPONS.get("logic_atelier").get()));
        // A use press, then cancel, leaves the Logic weapon on its ordinary special cooldown
        // before activation.
        ActionController.input(player, use, tick);
        ActionController.cancel(player);
        report.check(player.getCooldowns().isOnCooldown(player.getMainHandItem()),
                "Ordinary special creates a cooldown before activation");
        for (String id : dev.carmen.core.weapon.RolandWeapons.IDS) {
            // All registered ids at one tick complete the buff, and the check then expects the
            // running cooldown to be gone.
            dev.carmen.combat.FuriosoBuff.switched(player, id, tick + 1);
        }
        report.check(!player.getCooldowns().isOnCooldown(player.getMainHandItem()),
                "Activation removes an already running weapon cooldown and its icon mask");
        ActionController.input(player, use, tick + 2);
        var burst = state(player);
        // A second use press 0.1 tick later must keep the same action instance, so having no
        // cooldown does not let a special restart itself.
        ActionController.input(player, use, tick + 2.1);
        report.check(state(player).instance() == burst.instance(),
                "No cooldown does not permit interrupting a special's animation");
        // Removing the effect and cancelling shows that a special begun under the buff stays free
        // of cooldown afterwards.
        player.removeEffect(ModEffects.FURIOSO);
        ActionController.cancel(player);
        report.check(!player.getCooldowns().isOnCooldown(player.getMainHandItem()),
                "A special started during Furioso remains cooldown-free after the buff ends");
        ActionController.input(player, use, tick + 3);
        ActionController.cancel(player);
        report.check(player.getCooldowns().isOnCooldown(player.getMainHandItem()),
                "The next ordinary special restores its normal cooldown");
        ActionController.clearWeaponCooldowns(player);
        // For each charge weapon: activate, press use (preparation must run at speed 2.0), drop
        // the buff, release at tick+11 and advance to tick+15.01, where a non-charge action at
        // speed 1.0 shows the early release ended preparation after the halved minimum.
        for (String weapon : java.util.List.of("crystal_atelier", "mook_workshop", "old_boys_workshop")) {
            dev.carmen.combat.FuriosoBuff.clear(player);
            player.setOnGround(true);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ROLAND_WEAPONS.get(weapon).get()));
            for (String id : dev.carmen.core.weapon.RolandWeapons.IDS) dev.carmen.combat.FuriosoBuff.switched(player, id, tick + 10);
            ActionController.input(player, use, tick + 10);
            report.check(state(player).speed() == 2.0, "Furioso doubles only the preparation clock: " + weapon);
            player.removeEffect(ModEffects.FURIOSO);
            ActionController.input(player, release, tick + 11);
            ActionController.advance(player, tick + 15.01);
            report.check(!dev.carmen.combat.FuriosoBuff.chargeAction(state(player).action())
                    && state(player).speed() == 1.0,
                    "Early release honors the halved minimum after buff expiration and restores ordinary release speed: " + weapon);
            ActionController.cancel(player);
            // Each iteration moves 100 ticks forward so one weapon's charge and release times
            // cannot reach the next.
            tick += 100;
        }
        dev.carmen.combat.FuriosoBuff.clear(player);
        // Moves the shared clock past everything used above, so the next `start` begins at
        // tick+2000.
        now = tick + 1000;
    }

    /**
     * Checks when a handoff may be queued and what drops a queued handoff: losing the skill,
     * replacing the held stack, cancelling, or a direct parry.
     */
    private void verifyEligibility(ChainPlayer player) {
        start(player, "durandal");
        var source = state(player);
        // The input time comes from the first action and is reused; the gates below must reject
        // for reasons other than timing.
        double input = inputTime(player);
        progress(player, false);
        report.check(!queue(player, "wheels_industry", true, input),
                "An unlearned Furioso cannot alter normal weapon input");
        progress(player, true);
        // Each call changes one field: a stale instance id, stage 1 instead of the real stage 0,
        // or the weapon already held; all three must fail.
        report.check(!ActionController.furioso(player, "wheels_industry", source.instance() + 1, 0, true, input)
                && !ActionController.furioso(player, "wheels_industry", source.instance(), 1, true, input)
                && !queue(player, "durandal", true, input),
                "Stale action identity, wrong source strike and reselecting the current weapon cannot queue a handoff");
        var window = window(player);
        // At `window.close()` itself the selection is rejected, so the input window is open-ended
        // at its close.
        report.check(!queue(player, "wheels_industry", true, window.close()),
                "The closed pre-input boundary rejects a late wheel selection");
        report.check(queue(player, "wheels_industry", true, input),
                "A learned skill with real offhand gloves accepts the selection");
        // Unlearning after a successful queue and then advancing to the execute time leaves
        // Durandal in hand, so the skill is checked again when the handoff runs.
        progress(player, false);
        ActionController.advance(player, window.execute());
        report.check(state(player).weapon().equals("durandal"), "Reset before the handoff removes its pending switch");
        progress(player, true);
        start(player, "durandal");
        report.check(queue(player, "wheels_industry", true, inputTime(player)),
                "A fresh action can queue after relearning");
        double execute = window(player).execute();
        // Swapping in a stick before execute makes the action controller drop both the action and
        // the queued handoff, and the stick must remain held.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.STICK));
        ActionController.advance(player, execute);
        report.check(ActionController.snapshot(player) == null && player.getMainHandItem().is(net.minecraft.world.item.Items.STICK),
                "Replacing the source stack cancels the queue without replacing the newly held item");
        start(player, "durandal");
        report.check(queue(player, "wheels_industry", true, inputTime(player)), "Cancellation fixture has a real pending handoff");
        execute = window(player).execute();
        ActionController.cancel(player);
        ActionController.advance(player, execute);
        report.check(ActionController.snapshot(player) == null
                && dev.carmen.core.weapon.RolandWeaponManager.weaponId(player.getMainHandItem()).equals("durandal"),
                "Cancel removes the pending attack and leaves no delayed switch");
        start(player, "durandal");
        // The fourth argument is false here, so this queues a tap-cycle handoff and not an
        // explicit wheel choice.
        report.check(queue(player, "wheels_industry", false, inputTime(player)), "Parry interruption fixture has an R handoff");
        execute = window(player).execute();
        // A use press at exactly the execute time must start Durandal's parry in place of the due
        // handoff.
        ActionController.input(player, new ActionInput(ActionInput.Button.USE, true), execute);
        report.check(state(player).action().equals(dev.carmen.core.combat.DurandalParryDefinition.PARRY.id())
                && player.getMainHandItem().is(ModItems.DURANDAL.get()),
                "Direct defense wins over a queued R handoff even on its execution boundary");
        // Advancing 200 ticks past the parry ends it, and the held item must still be Durandal,
        // not a late switch.
        ActionController.advance(player, execute + 200);
        report.check(ActionController.snapshot(player) == null && player.getMainHandItem().is(ModItems.DURANDAL.get()),
                "Defense cancellation leaves no deferred weapon switch");
    }

    /**
     * At attack speeds 4 and 16 the Logic shot's timeline finishes before nine ticks, yet the
     * handoff window has to stay open until ten ticks, 500 ms.
     */
    private void verifyMinimumWindow(ChainPlayer player) {
        for (double attackSpeed : new double[]{4, 16}) {
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(attackSpeed);
            start(player, "logic_atelier");
            var source = state(player);
            double start = source.starts().getFirst();
            // Nine ticks is 450 ms at twenty ticks per second; the action must still exist with
            // its original instance although the timeline reports finished.
            ActionController.advance(player, start + 9);
            report.check(state(player).instance() == source.instance() && timeline(player).finished(start + 9),
                    "Completed recoil keeps the original source instance for the extended R window");
            report.check(queue(player, "ranga_workshop", true, start + 9),
                    "R confirmed at 450ms is accepted after a fast shot has finished");
            // 9.999 ticks is still short of the 500 ms point, so the queued switch must not have
            // fired yet.
            ActionController.advance(player, start + 9.999);
            report.check(state(player).weapon().equals("logic_atelier"),
                    "The R handoff waits for the full 500ms");
            ActionController.advance(player, start + 10);
            report.check(state(player).weapon().equals("ranga_workshop"),
                    "The queued handoff executes at 500ms");
            start(player, "logic_atelier");
            double idleStart = state(player).starts().getFirst();
            // With nothing queued, the action must be gone at the ten-tick mark and no attack
            // starts by itself.
            ActionController.advance(player, idleStart + 10);
            report.check(ActionController.snapshot(player) == null,
                    "An unused extended window expires without an automatic attack");
        }
        // Restores the default speed that `ChainPlayer` sets, which later scenarios assume.
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
    }

    /**
     * Checks how explicit wheel selections and left clicks share the single pending slot, plus a
     * handoff already due and a target weapon whose attack speed has dropped to zero.
     */
    private void verifyOverrides(ChainPlayer player) {
        start(player, "durandal");
        double input = inputTime(player);
        double execute = window(player).execute();
        // The attack press at the input time queues Durandal's second slash, which adds a second
        // entry to `starts`.
        ActionController.input(player, ATTACK, input);
        report.check(state(player).starts().size() == 2
                && queue(player, "wheels_industry", true, input + .001),
                "R can replace a queued second Durandal slash");
        // After the R override, the second scheduled start is removed, leaving one start in the
        // state sent to observers.
        report.check(state(player).starts().size() == 1,
                "Replacing left click removes the unstarted slash from the observer schedule");
        ActionController.advance(player, execute - .001);
        report.check(state(player).weapon().equals("durandal"),
                "The first slash remains held until its actual branch");
        ActionController.advance(player, execute);
        // Entry stage 1 is the value the check reads as Wheels' back-half slam.
        report.check(state(player).weapon().equals("wheels_industry")
                && state(player).entryStage() == 1,
                "First-slash R skips the second slash and enters Wheels' back-half slam");

        start(player, "durandal");
        input = inputTime(player);
        execute = window(player).execute();
        report.check(queue(player, "wheels_industry", true, input),
                "R first occupies the shared pre-input slot");
        // The left click 0.001 tick after the R takes back the slot, so Durandal runs stage 1 at
        // the execute time.
        ActionController.input(player, ATTACK, input + .001);
        ActionController.advance(player, execute);
        report.check(state(player).weapon().equals("durandal")
                && timeline(player).stageIndex(execute) == 1,
                "A later left click takes the slot back and executes the current weapon's second slash");
        // The window and input time are recomputed from the second slash, because `window` uses
        // the last start in the timeline.
        input = inputTime(player);
        execute = window(player).execute();
        report.check(queue(player, "wheels_industry", true, input),
                "The second slash independently accepts a later R input");
        ActionController.advance(player, execute);
        report.check(state(player).weapon().equals("wheels_industry")
                && state(player).entryStage() == 1,
                "Second-slash R waits for that slash and still interprets it as front");

        start(player, "durandal");
        input = inputTime(player);
        execute = window(player).execute();
        // A tap-cycle request is queued first; the explicit Logic request 0.001 tick later must
        // still be accepted and win.
        report.check(queue(player, "ignored", false, input)
                && queue(player, "logic_atelier", true, input + .001),
                "A completed wheel choice overrides the fixed-order target");
        ActionController.advance(player, execute);
        report.check(state(player).action().equals(dev.carmen.core.combat.LogicAttackDefinition.SHOTGUN.id()),
                "Explicit Logic selection enters its shotgun back half and fires only that entry attack");

        start(player, "durandal");
        execute = window(player).execute();
        report.check(queue(player, "wheels_industry", true, inputTime(player)),
                "A due-handoff fixture holds a valid pending switch");
        // The attack press comes 0.001 tick after the execute time, so the controller first runs
        // the due handoff and then treats the press as input for the new weapon.
        ActionController.input(player, ATTACK, execute + .001);
        report.check(state(player).weapon().equals("wheels_industry")
                && state(player).entryStage() == 1,
                "Input arriving after the handoff first advances into the new weapon, without replacing an expired old queue");

        start(player, "durandal");
        execute = window(player).execute();
        report.check(queue(player, "wheels_industry", true, inputTime(player)),
                "A speed-change fixture queues with valid initial speed");
        // Attack speed set to zero after queueing; at handoff the target attack is refused and no
        // action remains.
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(0);
        ActionController.advance(player, execute);
        report.check(ActionController.snapshot(player) == null,
                "A fresh zero-speed target attack is rejected at handoff without constructing an invalid timeline");
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
    }

    /**
     * For attack speeds 4 and 8, each weapon is driven by twenty rapid taps across a 100-tick span
     * with the skill unlearned and then learned; both traces must match exactly.
     */
    private void verifyOrdinaryInputs(ChainPlayer player) {
        for (double attackSpeed : new double[]{4, 8}) {
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(attackSpeed);
        for (String weapon : dev.carmen.core.weapon.RolandWeapons.IDS) {
            var traces = new java.util.ArrayList<java.util.List<String>>();
            for (boolean learned : new boolean[]{false, true}) {
                progress(player, learned);
                start(player, weapon);
                // The clock value right after `start` equals the first action's start time, so
                // trace offsets are measured from that press.
                double start = now;
                var trace = new java.util.ArrayList<String>();
                for (int elapsed = 1; elapsed <= 100; elapsed++) {
                    double tick = start + elapsed;
                    if (elapsed <= 20) {
                        // Presses in the first twenty ticks, each released 0.01 tick later; the
                        // remaining eighty ticks show how the weapon comes to rest.
                        ActionController.input(player, ATTACK, tick);
                        ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, false), tick + .01);
                    }
                    ActionController.advance(player, tick + .02);
                    var state = ActionController.snapshot(player);
                    // Offsets are rounded to whole ten-thousandths of a tick relative to this
                    // run's start, so two runs 1000 ticks apart give equal strings; for example a
                    // start 12.5 ticks in becomes 125000.
                    trace.add(state == null || timeline(player).finished(tick + .02)
                            ? "idle"
                            : state.action() + ":" + state.entryStage() + ":" + state.starts().stream()
                            .map(t -> Math.round((t - start) * 10_000)).toList());
                }
                traces.add(trace);
            }
            report.check(traces.getFirst().equals(traces.getLast()),
                    "Learning Furioso without R leaves rapid left-click attacks and stopping identical: "
                            + weapon + " speed=" + attackSpeed);
        }
        }
        // Leaves speed 4 and the skill learned, which the scenarios after this one expect.
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
        progress(player, true);
    }

    /**
     * Covers an early Allas reservation, nineteen steps of the fixed tap cycle from Durandal, and
     * how a same-weapon left click inserted between handoffs changes the next entry half.
     */
    private void verifyCycleAndSingles(ChainPlayer player) {
        start(player, "allas_workshop");
        double allasEnd = window(player).execute();
        // An empty target with the explicit flag false queues a tap-cycle handoff just 0.01 tick
        // after the thrust starts.
        report.check(queue(player, "", false, state(player).starts().getFirst() + .01),
                "Allas accepts early R during thrust preparation rather than only its old late-repeat window");
        ActionController.advance(player, allasEnd - .001);
        report.check(state(player).weapon().equals("allas_workshop"),
                "Early R cannot truncate the lance thrust");
        ActionController.advance(player, allasEnd);
        report.check(state(player).weapon().equals("old_boys_workshop") && state(player).entryStage() == 0,
                "Direct Allas back attack hands off to Old Boys front after the complete thrust");
        start(player, "durandal");
        // The offhand stack is captured as a reference so each step can prove that cycling keeps
        // the same gloves object.
        var gloves = player.getOffhandItem();
        var expectedHalf = dev.carmen.core.combat.FuriosoRules.Half.FRONT;
        for (int step = 0; step < 19; step++) {
            String expected = dev.carmen.core.combat.FuriosoRules.next(state(player).weapon());
            double execute = window(player).execute();
            double input = inputTime(player);
            report.check(queue(player, "ignored", false, input),
                    "Every active strike accepts a fresh tap in repeated cycles");
            // The expected half is flipped before every handoff, so the first step expects the
            // opposite of FRONT and later steps alternate.
            expectedHalf = expectedHalf.opposite();
            advanceHandoff(player, expected, input, execute);
            var next = state(player);
            // Only Logic picks a distinct action per half: revolver on FRONT and shotgun on the
            // other half; for other weapons the action is not compared.
            String expectedAction = expected.equals("logic_atelier")
                    ? (expectedHalf == dev.carmen.core.combat.FuriosoRules.Half.FRONT
                    ? dev.carmen.core.combat.LogicAttackDefinition.REVOLVER
                    : dev.carmen.core.combat.LogicAttackDefinition.SHOTGUN).id()
                    : null;
            report.check(next.weapon().equals(expected)
                    && next.entryStage() == dev.carmen.core.combat.FuriosoRules.entryStage(expected, expectedHalf)
                    && (expectedAction == null || next.action().equals(expectedAction))
                    && next.starts().size() == 1
                    && player.getOffhandItem() == gloves,
                    "Repeated fixed-order switching keeps one automatic entry attack and the same offhand gloves: " + step);
        }
        // After the nineteenth step no further input is given, so 100 ticks past the last execute
        // time the action must be gone.
        ActionController.advance(player, window(player).execute() + 100);
        report.check(ActionController.snapshot(player) == null,
                "Without a fresh input the infinite-capable cycle stops naturally");

        start(player, "durandal");
        switchTo(player, "mook_workshop");
        switchTo(player, "allas_workshop");
        double execute = window(player).execute();
        report.check(queue(player, "durandal", true, inputTime(player)),
                "A single-stage left-click override requires an explicit pending R reservation");
        // A left click right after the explicit reservation takes the slot back, so Allas begins a
        // new attack starting exactly at the execute time.
        ActionController.input(player, ATTACK, inputTime(player) + .001);
        ActionController.advance(player, execute);
        report.check(state(player).weapon().equals("allas_workshop")
                && state(player).starts().getFirst() == execute,
                "A single-stage left click can replace the next handoff with a fresh same-weapon attack");
        switchTo(player, "durandal");
        // After that inserted attack the next Durandal enters at stage 0.
        report.check(state(player).entryStage() == 0,
                "The inserted single-stage left click resets its label to back, so the next Durandal starts front");

        start(player, "durandal");
        switchTo(player, "mook_workshop");
        switchTo(player, "allas_workshop");
        switchTo(player, "durandal");
        // Without the insertion, the same chain ends with Durandal at stage 2, the contrast to the
        // previous check.
        report.check(state(player).entryStage() == 2,
                "Without a left-click insertion Allas retains its incoming front label, so Durandal starts back");
    }

    /**
     * Checks when the special-upgrade request is accepted or ignored: Wheels as target, a
     * tap-cycle selection, a Logic burst chained from Durandal, and Logic again while its cooldown
     * runs.
     */
    private void verifySpecialInputs(ChainPlayer player) {
        // The list has one entry, so this loop runs only for Wheels.
        for (String target : java.util.List.of("wheels_industry")) {
            start(player, "durandal");
            double input = inputTime(player);
            double execute = window(player).execute();
            // The network request carries the special flag as its last argument, yet the later
            // `furiosoSpecial` call still returns false for Wheels.
            report.check(dev.carmen.network.FuriosoNetwork.queue(player,
                                    new dev.carmen.network.FuriosoNetwork.Request(
                                            target, state(player).instance(), 0, true, true), input)
                            && !ActionController.furiosoSpecial(player, state(player).instance(), input + .001),
                    "Wheels guard ignores the special-upgrade instruction: " + target);
            ActionController.advance(player, execute);
            report.check(state(player).weapon().equals(target)
                            && !state(player).action().contains("charge"),
                    "An excluded right click leaves the accepted ordinary weapon handoff intact: "
                            + target);
        }
        // A tap-cycle selection from Crystal has no explicit target, so the special upgrade must
        // be refused.
        start(player, "crystal_atelier");
        double input = inputTime(player);
        report.check(queue(player, "ignored", false, input)
                        && !ActionController.furiosoSpecial(player, state(player).instance(), input + .001),
                "An ordinary tap-cycle selection cannot upgrade to a special attack");

        start(player, "durandal");
        input = inputTime(player);
        double execute = window(player).execute();
        report.check(dev.carmen.network.FuriosoNetwork.queue(player,
                        new dev.carmen.network.FuriosoNetwork.Request(
                                "logic_atelier", state(player).instance(), 0, true, true), input),
                "A right click on a held wheel atomically submits its explicit selection and special upgrade");
        ActionController.advance(player, execute);
        report.check(state(player).action().equals(dev.carmen.core.combat.LogicAttackDefinition.BURST.id()),
                "The selected Logic weapon starts its actual existing right-click burst");
        // Read before queueing, so it refers to the burst's own window end.
        double afterBurst = window(player).execute();
        report.check(queue(player, "durandal", true, inputTime(player)),
                "A special attack accepts R for its next ordinary follow-up");
        ActionController.advance(player, afterBurst);
        report.check(state(player).weapon().equals("durandal") && state(player).entryStage() == 0,
                "A chained right-click special counts as back and enters the next weapon's front half");

        input = inputTime(player);
        execute = window(player).execute();
        // The same request again: the handoff is accepted, but the special is refused because the
        // burst's cooldown is still running.
        report.check(dev.carmen.network.FuriosoNetwork.queue(player,
                        new dev.carmen.network.FuriosoNetwork.Request(
                                "logic_atelier", state(player).instance(), 0, true, true), input)
                        && !ActionController.furiosoSpecial(player, state(player).instance(), input + .001),
                "Logic's original cooldown persists across the handoff and rejects an immediate special reuse");
        ActionController.advance(player, execute);
        report.check(state(player).action().equals(dev.carmen.core.combat.LogicAttackDefinition.SHOTGUN.id()),
                "The ignored cooldown input preserves the queued ordinary shotgun, without changing its half");
    }

    /**
     * Checks contact damage and packet round trips for a Durandal back-half entry, Mook's
     * cut-and-sheath timing and early leave, and the Mook wave's delayed damage.
     */
    private void verifyDamage(ServerLevel level, ChainPlayer player, Vec3 origin) {
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        target.setHealth(1000);
        // 3.7 blocks straight ahead, inside Durandal's thrust reach for this check; the cow has
        // 1000 health so each hit's damage can be read off exactly.
        target.setPos(origin.add(0, 0, 3.7));
        level.getChunkAt(target.blockPosition());
        try {
            report.check(level.addFreshEntity(target) && level.getEntitiesOfClass(Cow.class, target.getBoundingBox()).contains(target),
                    "Furioso damage fixture enters the real server entity query");
            start(player, "crystal_atelier");
            // The handoff from Crystal gives Durandal entry stage 2, the back half checked below.
            switchTo(player, "durandal");
            var sword = state(player);
            var buffer = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level.registryAccess());
            try {
                ActionNetwork.State.CODEC.encode(buffer, sword);
                var received = ActionNetwork.State.CODEC.decode(buffer);
                // Rebuilds an observer timeline from the decoded fields alone, as a client would,
                // and checks that every marker consumed up to 100 ticks past the start belongs to
                // stage 2.
                var observer = dev.carmen.core.combat.ActionTimeline.restore(
                        dev.carmen.core.combat.DurandalAttackDefinition.ACTION,
                        received.starts(), received.speed(), received.entryStage());
                report.check(received.equals(sword)
                                && observer.entryStage() == 2
                                && observer.consumeMarkers(received.starts().getFirst() + 100).stream()
                                .allMatch(event -> event.stage() == 2),
                        "The real back-half state survives its network codec and restores without skipped-stage contacts");
                buffer.clear();
                var selection = new dev.carmen.network.FuriosoNetwork.Request(
                        "mook_workshop", sword.instance(), 2, true, true);
                dev.carmen.network.FuriosoNetwork.Request.CODEC.encode(buffer, selection);
                report.check(dev.carmen.network.FuriosoNetwork.Request.CODEC.decode(buffer).equals(selection),
                        "The wheel intent codec preserves the source instance, authored stage and explicit target");
                buffer.clear();
                var special = new dev.carmen.network.FuriosoNetwork.Special(sword.instance());
                dev.carmen.network.FuriosoNetwork.Special.CODEC.encode(buffer, special);
                report.check(dev.carmen.network.FuriosoNetwork.Special.CODEC.decode(buffer).equals(special),
                        "The special-upgrade codec carries the original source instance without a client attack or charge value");
            } finally { buffer.release(); }
            // Converts the first stage-2 marker from seconds to ticks (times 20) and divides by
            // action speed; at speed 2, a marker at 0.5 s lands 5 ticks after the start.
            double hit = sword.starts().getFirst()
                    + dev.carmen.core.combat.DurandalAttackDefinition.ACTION.stages().get(2)
                    .markers().getFirst().seconds() * 20.0 / sword.speed();
            // 0.001 tick before contact the cow must be untouched, so no earlier-stage contacts
            // were replayed.
            ActionController.advance(player, hit - .001);
            report.check(target.getHealth() == 1000,
                    "Back-half sword entry does not replay skipped slash contacts");
            ActionController.advance(player, hit);
            // From 1000 to 982 is the eighteen damage of the thrust.
            report.check(target.getHealth() == 982,
                    "The directly entered back-half thrust deals its real eighteen damage at contact");
            target.setPos(origin.add(0, 0, 2));
            target.setHealth(1000);
            // Cleared so the previous hit's cooldown does not hide the next damage.
            target.invulnerableTime = 0;
            start(player, "mook_workshop");
            double execute = window(player).execute();
            report.check(queue(player, "allas_workshop", true, inputTime(player)),
                    "Mook accepts a handoff before its sheath contact finishes");
            ActionController.advance(player, execute);
            // Eighteen lost for the slash plus eighteen for the sheath brings 1000 down to 964
            // before the switch to Allas.
            report.check(target.getHealth() == 964 && state(player).weapon().equals("allas_workshop"),
                    "Mook resolves the real first slash and independent sheath damage before changing weapons");
            // Four cases: special off or on, each with the attack release before or after the
            // reservation.
            for (boolean special : new boolean[]{false, true}) {
                for (boolean reserveFirst : new boolean[]{false, true}) {
                target.setPos(origin.add(0, 0, 2));
                target.setHealth(1000);
                target.invulnerableTime = 0;
                // Cleared each round so a Logic burst from the previous round cannot block the
                // special request.
                ActionController.clearWeaponCooldowns(player);
                start(player, "mook_workshop");
                var initial = state(player);
                double beginning = initial.starts().getFirst();
                // Follow-up seconds are scaled the same way as marker times, 20 ticks per second
                // divided by speed, giving the moment Mook may leave early.
                double leave = beginning
                        + dev.carmen.core.combat.MookAttackDefinition.INSTANCE.followupSeconds() * 20.0 / initial.speed();
                double request = beginning + .1;
                // Release the attack button either before or after the Furioso reservation
                if (!reserveFirst) ActionController.input(player,
                        new ActionInput(ActionInput.Button.ATTACK, false), beginning + .05);
                report.check(dev.carmen.network.FuriosoNetwork.queue(player,
                                new dev.carmen.network.FuriosoNetwork.Request(
                                        "logic_atelier", initial.instance(), 0, true, special), request),
                        "R and R+use accept the same Mook instance before or after the short-recovery revision");
                if (reserveFirst) ActionController.input(player,
                        new ActionInput(ActionInput.Button.ATTACK, false), beginning + .15);
                report.check(state(player).instance() == initial.instance()
                                && state(player).action().equals(dev.carmen.core.combat.MookAttackDefinition.QUICK.id()),
                        "Short recovery preserves the source identity and pending special selection");
                // Just before the leave time exactly one cut has landed: 1000 down to 988, twelve
                // damage.
                ActionController.advance(player, leave - .001);
                report.check(state(player).weapon().equals("mook_workshop")
                                && target.getHealth() == 988,
                        "Mook completes exactly one cut before the early handoff, without replaying damage");
                ActionController.advance(player, leave);
                // The new attack must start at the leave time exactly, not at a later sheath end,
                // and use burst or revolver depending on the special flag.
                report.check(state(player).weapon().equals("logic_atelier")
                                && state(player).starts().getFirst() == leave
                                && state(player).action().equals(special
                                ? dev.carmen.core.combat.LogicAttackDefinition.BURST.id()
                                : dev.carmen.core.combat.LogicAttackDefinition.REVOLVER.id()),
                        "Short Mook leaves at cut completion for the requested ordinary or special attack without sheathing");
                }
            }
            start(player, "mook_workshop");
            var lateStart = state(player);
            ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, false),
                    lateStart.starts().getFirst() + .01);
            // Twelve ticks divided by speed, a point the check treats as during the sheathing
            // recovery of the short cut.
            double lateRequest = lateStart.starts().getFirst()
                    + 12 / lateStart.speed();
            ActionController.advance(player, lateRequest);
            report.check(queue(player, "allas_workshop", true, lateRequest),
                    "R remains available during the quick sheathing recovery");
            // Advancing to the same tick runs the handoff at once, and the new weapon's first
            // start must equal the request time.
            ActionController.advance(player, lateRequest);
            report.check(state(player).weapon().equals("allas_workshop")
                            && state(player).starts().getFirst() == lateRequest,
                    "A late short-cut handoff begins at confirmation instead of replaying a backdated follow-up");
            // Sixteen blocks ahead, beyond the wave's minimum range; the chunk is loaded again
            // since the cow moved.
            target.setPos(origin.add(0, 0, 16));
            target.setHealth(1000);
            target.invulnerableTime = 0;
            level.getChunkAt(target.blockPosition());
            start(player, "durandal");
            double input = inputTime(player);
            execute = window(player).execute();
            report.check(queue(player, "mook_workshop", true, input)
                            && ActionController.furiosoSpecial(player, state(player).instance(), input + .001),
                    "An explicit Mook selection accepts the maximum-charge special upgrade");
            ActionController.advance(player, execute);
            // Right after the handoff the wave action is running but the cow is unharmed, because
            // the damage travels with the wave.
            report.check(state(player).action().equals(dev.carmen.core.combat.MookWaveDefinition.ACTION.id())
                            && target.getHealth() == 1000,
                    "Mook skips charge preparation but retains its release and delayed travelling damage");
            // Unlike the Mook follow-up above, this marker time is not divided by speed.
            double wave = execute + dev.carmen.core.combat.MookWaveDefinition.ACTION.stages().getFirst()
                    .markers().getFirst().seconds() * 20.0;
            ActionController.advance(player, wave);
            // The wave is advanced 100 ticks past its launch so it can reach the cow and resolve.
            dev.carmen.combat.MookWave.advance(player, wave + 100);
            // From 1000 to 965 is the thirty-five damage of a full charge.
            report.check(target.getHealth() == 965,
                    "The chained wave reaches a target beyond minimum range and deals full-charge thirty-five damage");
        } finally { target.discard(); }
    }

    /**
     * Resets buff and action, moves the clock 1000 ticks ahead so old timers have expired, equips
     * the named weapon and presses attack at the new time.
     */
    private void start(ChainPlayer player, String weapon) {
        dev.carmen.combat.FuriosoBuff.clear(player);
        ActionController.cancel(player);
        now += 1000;
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.ROLAND_WEAPONS.get(weapon).get()));
        ActionController.input(player, ATTACK, now);
        report.check(state(player).weapon().equals(weapon),
                "The fixture starts the real registered ordinary weapon action: " + weapon);
    }

    /**
     * Queues an explicit handoff a quarter of the way into the current window and drives it to
     * completion, reporting each of the two steps.
     */
    private void switchTo(ChainPlayer player, String target) {
        // Read before queueing, since the execute time comes from the current action's window.
        double execute = window(player).execute();
        double input = inputTime(player);
        report.check(queue(player, target, true, input),
                "Explicit follow-up is accepted: " + target);
        advanceHandoff(player, target, input, execute);
        report.check(state(player).weapon().equals(target),
                "Explicit follow-up executes at its handoff: " + target);
    }

    /**
     * Advances until the held weapon is the target, falling back to the nominal execute time.
     */
    private static void advanceHandoff(ChainPlayer player, String target, double input, double execute) {
        // Mook can hand off before the nominal execute time, so step through its window first
        for (double tick = input; tick < execute && state(player).weapon().equals("mook_workshop"); tick += .25) {
            ActionController.advance(player, tick);
            if (state(player).weapon().equals(target)) break;
        }
        // Only advances to the execute time if the stepping did not already finish the handoff, so
        // a switched action is not advanced twice.
        if (!state(player).weapon().equals(target)) ActionController.advance(player, execute);
    }

    /**
     * Most scenarios call this in place of a raw snapshot; a missing action throws, ending
     * `verify` early while its finally block still cleans up.
     */
    private static ActionNetwork.State state(ChainPlayer player) {
        var state = ActionController.snapshot(player);
        if (state == null) throw new IllegalStateException("Furioso fixture unexpectedly has no active action");
        return state;
    }

    /**
     * Rebuilds the full timeline from the snapshot's action id, start list, speed and entry stage,
     * so window and stage queries see the same data as observers.
     */
    private static dev.carmen.core.combat.ActionTimeline timeline(ChainPlayer player) {
        var state = state(player);
        return dev.carmen.core.combat.ActionTimeline.restore(
                dev.carmen.combat.WeaponActionRegistry.action(state.action()).definition(),
                state.starts(), state.speed(), state.entryStage());
    }

    /**
     * The window is computed from the last scheduled start, so after a queued second slash it
     * refers to that slash.
     */
    private static dev.carmen.core.combat.FuriosoRules.Window window(ChainPlayer player) {
        var timeline = timeline(player);
        return dev.carmen.core.combat.FuriosoRules.window(timeline, timeline.starts().getLast());
    }

    /**
     * A quarter of the way between open and close; for a window from 10 to 18 this returns 12.
     */
    private static double inputTime(ChainPlayer player) {
        var window = window(player);
        return window.open() + (window.close() - window.open()) * .25;
    }

    /**
     * Sends the current instance and the stage the timeline reports at `tick`, so callers only
     * vary target, explicitness and time.
     */
    private static boolean queue(ChainPlayer player, String target, boolean explicit, double tick) {
        var state = state(player);
        return ActionController.furioso(player, target, state.instance(),
                timeline(player).stageIndex(tick), explicit, tick);
    }

    /**
     * Replaces the player's data with a fixed record whose purchases always include two base
     * entries and add the Furioso entry only when learned is true.
     */
    private static void progress(ChainPlayer player, boolean learned) {
        var purchases = new java.util.HashMap<String, java.util.Map<String, Long>>();
        purchases.put("carmen:weapon_master", java.util.Map.of());
        purchases.put("carmen:fire_suppression", java.util.Map.of());
        if (learned) purchases.put("carmen:furioso", java.util.Map.of());
        dev.carmen.core.player.PlayerDataManager.set(player, new dev.carmen.core.player.CallOfCarmenPlayerData(
                1, java.util.Map.of(), "carmen:fixer", java.util.Map.of(), purchases, true, true));
    }

    /**
     * A fake player with the black silence gloves in the offhand, ground and gravity flags set so
     * it stays at the origin, and base attack speed 4.
     */
    private static final class ChainPlayer extends FakePlayer {
        ChainPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Furioso]"));
            // Marks the fake connection's client as loaded before any action input is sent.
            connection.markClientLoaded();
            setOnGround(true);
            setNoGravity(true);
            getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
            setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        }

        /**
         * Full attack strength for every partial tick, so damage does not depend on time since the
         * last swing.
         */
        @Override public float getAttackStrengthScale(float partialTick) { return 1F; }
    }
}
