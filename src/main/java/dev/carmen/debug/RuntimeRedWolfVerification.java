/*
 * Drives Red Wolf hunts through four visitors: one refused entry, one hunt won by Red's own kill,
 * one won by the hunter after Red's rage, and one withdrawal. Each visitor uses a fresh pair of
 * bounties, so the bounty count left afterwards tells whether a bounty was spent or refunded. Time
 * moves only through RuntimeRicardoArenaVerification.step on the overworld, and the checks read
 * state from BossChallengeManager sessions and the RedWolfBattle. Every visitor is recorded as it
 * is created, so the finally block can log each one out, recover it and discard it whether or not
 * a check throws.
 */
package dev.carmen.debug;

import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.boss.RedWolfBattle;
import dev.carmen.boss.RedWolfEntity;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime checks for the Red Wolf hunt, entered with a hunting bounty: admission, the two actors,
 * the hunting mark, who may hurt them, Red's rage, and the ways a hunt is won or left.
 */
final class RuntimeRedWolfVerification {
    /**
     * Receives each check as a condition with its message.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRedWolfVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel source) {
        // Later checks look up sessions by player, so the run starts with no encounter open.
        report.check(BossChallengeManager.activeCount() == 0, "Red Wolf checks require no active encounters");
        // The hunts are always entered from and returned to the overworld, whatever level the
        // checks were started in.
        ServerLevel world = source.getServer().overworld();
        List<RuntimeRicardoArenaVerification.Visitor> visitors = new ArrayList<>();
        try {
            RuntimeRicardoArenaVerification.Visitor failed = visitor(world, visitors);
            // The check that follows expects this entry to be refused, with the visitor still in
            // the overworld holding both bounties and no return anchor.
            failed.failEntry = true;
            use(failed);
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(failed.level() == world && count(failed) == 2
                            && failed.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "A refused hunt refunds the spent bounty exactly once");

            RuntimeRicardoArenaVerification.Visitor p = visitor(world, visitors);
            use(p);
            // The anchor records the arena slot and token; a missing anchor throws here and ends
            // the run.
            BossReturnAnchor anchor = p.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            ServerLevel arena = p.level();
            BossArenaLayout.Center center = BossArenaLayout.centerForSlot(anchor.slot());
            // One bounty left means exactly one was spent; the position and the yaw are compared
            // exactly against the slot's centre.
            report.check(anchor.kind() == BossChallengeKind.RED_WOLF
                            && BossChallengeKind.RED_WOLF.invitation() == ModItems.HUNTING_BOUNTY.get()
                            && arena.dimension().equals(ModWorldgen.RED_WOLF_ARENA) && count(p) == 1
                            && p.getX() == center.x() && p.getY() == 65.0 && p.getZ() == center.z()
                            && p.getYRot() == 175.03026F
                            && p.messages.contains(Component.translatable("message.carmen.red_wolf_preparing")),
                    "One hunting bounty admits the hunter to the centre of the Red Wolf arena");
            RedWolfBattle battle = BossChallengeManager.redWolfBattle(p.getUUID());
            report.check(battle != null && battle.red() == null && !battle.active()
                            && BossChallengeManager.session(p.getUUID()).phase() == BossChallengeSession.Phase.PREPARING,
                    "Red and the Wolf wait for the preparation to end");
            // A second use inside the arena must keep the count at one and leave the anchor token
            // unchanged.
            p.gameMode.useItem(p, arena, p.getMainHandItem(), InteractionHand.MAIN_HAND);
            report.check(count(p) == 1 && p.getData(ModAttachments.BOSS_RETURN).orElseThrow().token().equals(anchor.token()),
                    "A repeated bounty cannot charge or enter twice");

            // The preparation lasts 100 manager frames from arrival.
            RuntimeRicardoArenaVerification.step(world, 101L);
            RedWolfEntity red = battle.red();
            RedWolfEntity wolf = battle.wolf();
            // The two actors must share the hunter as owner and stand 20 blocks apart, within a
            // tolerance of 1.0E-6.
            report.check(battle.active() && BossChallengeManager.session(p.getUUID()).phase() == BossChallengeSession.Phase.FIGHTING
                            && red != null && wolf != null && red.red() && !wolf.red()
                            && red.isAlive() && wolf.isAlive() && red.level() == arena && wolf.level() == arena
                            && red.getHealth() == 800.0F && wolf.getHealth() == 2000.0F
                            && p.getUUID().equals(red.ownerId()) && p.getUUID().equals(wolf.ownerId())
                            && Math.abs(red.position().distanceTo(wolf.position()) - 20.0) < 1.0E-6,
                    "Little Red and the Big Bad Wolf spawn twenty blocks apart once the hunt begins");
            report.check(battle.selectTarget(red) == wolf && wolf.hasEffect(ModEffects.HUNTING_TARGET)
                            && !p.hasEffect(ModEffects.HUNTING_TARGET),
                    "Red hunts the Wolf first and marks it as the hunting target");

            // A hunter outside this encounter may not touch its actors.
            RuntimeRicardoArenaVerification.Visitor stranger = visitor(world, visitors);
            // A false return together with full health shows the stranger's hit was refused.
            report.check(!wolf.hurtServer(arena, stranger.damageSources().playerAttack(stranger), 50.0F)
                            && wolf.getHealth() == 2000.0F,
                    "Another player cannot damage this hunt's actors");
            // The Wolf turns on whoever hurt it more since its last attack.
            wolf.hurtServer(arena, p.damageSources().playerAttack(p), 10.0F);
            report.check(wolf.getHealth() < 2000.0F && battle.selectTarget(wolf) == p,
                    "A hunter who hurts the Wolf more than Red draws its attention");
            // Clears the hurt cooldown from the hunter's hit so that Red's lethal hit is not
            // absorbed.
            wolf.invulnerableTime = 0;
            wolf.hurtServer(arena, red.damageSources().mobAttack(red), 100_000.0F);
            // One frame lets the manager notice the death and move the session to the victory
            // countdown.
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(!wolf.isAlive() && red.isAlive() && battle.complete()
                            && BossChallengeManager.session(p.getUUID()).outcome() == BossChallengeSession.Outcome.VICTORY
                            && BossChallengeManager.session(p.getUUID()).phase() == BossChallengeSession.Phase.VICTORY_COUNTDOWN
                            && p.messages.contains(Component.translatable("message.carmen.red_wolf_victory")),
                    "Red's own kill of the Wolf wins the hunt");
            // Saved before Red is removed, so the reward page can be looked for around the place
            // she left.
            Vec3 departure = red.position();
            // Red walks off forty frames after her kill and leaves her page behind.
            RuntimeRicardoArenaVerification.step(world, 40L);
            report.check(red.isRemoved() && arena.getEntitiesOfClass(ItemEntity.class, new AABB(departure, departure).inflate(2.0),
                            item -> item.getItem().is(ModItems.HUNTING_TARGET_PAGE)).size() == 1,
                    "Red departs after the victory and drops the hunting reward page");
            // The victory countdown lasts 200 frames from the kill.
            RuntimeRicardoArenaVerification.step(world, 161L);
            report.check(p.level() == world && p.getData(ModAttachments.BOSS_RETURN).isEmpty() && count(p) == 1,
                    "The won hunt returns the hunter without refunding the bounty");

            RuntimeRicardoArenaVerification.Visitor q = visitor(world, visitors);
            use(q);
            RuntimeRicardoArenaVerification.step(world, 101L);
            RedWolfBattle rage = BossChallengeManager.redWolfBattle(q.getUUID());
            ServerLevel rageArena = q.level();
            RedWolfEntity angry = rage.red();
            // This time the hunter, not Red, kills the Wolf, which the checks expect to enrage
            // Red.
            rage.wolf().hurtServer(rageArena, q.damageSources().playerAttack(q), 100_000.0F);
            RuntimeRicardoArenaVerification.step(world, 1L);
            // Red takes up her rage on her next combat step.
            angry.advanceCombat(rageArena.getGameTime() + 1L);
            // Rage must leave Red's health at 480 or more and turn her against the marked hunter.
            report.check(!rage.wolf().isAlive() && !rage.complete() && angry.enraged() && rage.rage()
                            && angry.getHealth() >= 480.0F && rage.selectTarget(angry) == q
                            && q.hasEffect(ModEffects.HUNTING_TARGET)
                            && q.messages.contains(Component.translatable("message.carmen.red_wolf_red_rage")),
                    "The hunter's kill of the Wolf enrages Red against the marked hunter");
            // Clears the hurt cooldown so the lethal hit lands.
            angry.invulnerableTime = 0;
            angry.hurtServer(rageArena, q.damageSources().playerAttack(q), 100_000.0F);
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(!angry.isAlive() && rage.complete() && !q.hasEffect(ModEffects.HUNTING_TARGET)
                            && BossChallengeManager.session(q.getUUID()).outcome() == BossChallengeSession.Outcome.VICTORY,
                    "Killing the enraged Red after the Wolf wins the hunt and lifts the mark");
            // Leaving returns true at once for a finished hunt; the return itself is checked after
            // two frames.
            report.check(BossChallengeManager.leaveRedWolfArena(q), "A finished hunt can be left at once");
            RuntimeRicardoArenaVerification.step(world, 2L);
            report.check(q.level() == world && q.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Leaving a won hunt returns the hunter");

            RuntimeRicardoArenaVerification.Visitor quitter = visitor(world, visitors);
            use(quitter);
            // 101 frames end the preparation, so the withdrawal happens in a running fight.
            RuntimeRicardoArenaVerification.step(world, 101L);
            report.check(BossChallengeManager.leaveRedWolfArena(quitter), "A running hunt can be withdrawn from");
            RuntimeRicardoArenaVerification.step(world, 1L);
            report.check(BossChallengeManager.session(quitter.getUUID()).outcome() == BossChallengeSession.Outcome.DEFEAT,
                    "Withdrawing from a running hunt is a defeat");
            // Together with the frame before, 42 frames pass after the withdrawal before the
            // return is checked.
            RuntimeRicardoArenaVerification.step(world, 41L);
            report.check(quitter.level() == world && quitter.getData(ModAttachments.BOSS_RETURN).isEmpty()
                            && count(quitter) == 1,
                    "A withdrawn hunter returns without a refund");
        } finally {
            for (RuntimeRicardoArenaVerification.Visitor visitor : visitors) {
                // Cleared before logout so that each visitor's return is not made to fail during
                // cleanup.
                visitor.failReturn = false;
                BossChallengeManager.logout(visitor);
            }
            // Two frames let the logouts take effect before recovery.
            RuntimeRicardoArenaVerification.step(world, 2L);
            for (RuntimeRicardoArenaVerification.Visitor visitor : visitors) {
                // Recovers each visitor, drops its stored player data, then discards the entity.
                BossChallengeManager.recover(visitor);
                PlayerDataManager.forget(visitor);
                visitor.discard();
            }
            RuntimeRicardoArenaVerification.step(world, 1L);
        }
        // Runs after the finally block, so it is skipped when a check throws.
        report.check(BossChallengeManager.activeCount() == 0, "Red Wolf verification releases all arena slots");
    }

    private static RuntimeRicardoArenaVerification.Visitor visitor(
            ServerLevel world, List<RuntimeRicardoArenaVerification.Visitor> all) {
        // Recorded in the shared list at creation, so every visitor reaches the cleanup.
        RuntimeRicardoArenaVerification.Visitor visitor = new RuntimeRicardoArenaVerification.Visitor(world);
        all.add(visitor);
        return visitor;
    }

    /**
     * Always a fresh stack of two bounties, so one left means one was spent and two means refunded.
     */
    private static void use(RuntimeRicardoArenaVerification.Visitor player) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HUNTING_BOUNTY.get(), 2));
        // Uses the stack from the main hand as a real right click would, inside the visitor's
        // current level.
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private static int count(RuntimeRicardoArenaVerification.Visitor player) {
        int count = 0;
        // Adds up bounties in every inventory slot, so a refund placed in another slot is still
        // counted.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.HUNTING_BOUNTY)) count += stack.getCount();
        }
        return count;
    }
}
