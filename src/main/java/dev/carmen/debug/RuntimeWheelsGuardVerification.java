/*
 * Runs a server-side self-test of the Wheels Industry directional guard and records each outcome
 * through the shared report. A fake defender holds the sword and gloves while fake attackers, an
 * arrow, a cow and explosions are placed in front of or behind it at fixed offsets. Damage is
 * probed two ways: by posting incoming-damage events with a base of 10, and by running the real
 * hurt pipeline against survival health. Later checks interrupt attacks at several stage ages,
 * swap or move the item, and post tick and death events. All fixtures are released in a finally
 * block so a failed check never leaves entities or active use behind.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Runtime checks for the Wheels Industry directional guard. */
final class RuntimeWheelsGuardVerification {
    /**
     * Sink for every pass/fail result; this class only calls check on it and never reads results
     * back.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeWheelsGuardVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Runs every check in a fixed order; later steps rely on positions, item stacks and use state
     * left by earlier ones, so reordering them changes what is being tested.
     */
    void verify(ServerLevel level) {
        // Local fake player that opts into damage so guard reductions show up in both event
        // amounts and real health loss.
        class GuardPlayer extends FakePlayer {
            GuardPlayer() {
                super(level, new GameProfile(UUID.randomUUID(), "[PM-Guard]"));
            }

            /**
             * Returning false keeps every damage source applicable, including the generic kill
             * used below.
             */
            @Override
            public boolean isInvulnerableTo(ServerLevel damageLevel, DamageSource source) {
                return false;
            }

            /**
             * Lets player-attack sources from the second fake player reach this defender.
             */
            @Override
            public boolean canHarmPlayer(Player other) {
                return true;
            }
        }
        GuardPlayer defender = new GuardPlayer();
        // Plain fake player that serves only as the entity or owner behind player-attack, arrow,
        // thorns and magic sources.
        FakePlayer attacker = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-GuardHit]"));
        Arrow arrow = EntityType.ARROW.create(level, EntitySpawnReason.COMMAND);
        Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        ItemStack sword = new ItemStack((ItemLike) ModItems.WHEELS_INDUSTRY.get());
        ItemStack gloves = new ItemStack((ItemLike) ModItems.BLACK_SILENCE_GLOVES.get());
        // Front and rear sit two blocks along +z and -z from the defender; at yaw 0 the checks
        // expect +z to count as front.
        Vec3 origin = new Vec3(60, level.getMaxY() - 20, 0);
        Vec3 front = origin.add(0, 0, 2);
        Vec3 rear = origin.add(0, 0, -2);
        try {
            defender.setGameMode(GameType.SURVIVAL);
            defender.setInvulnerable(false);
            defender.setPos(origin);
            defender.setYRot(0);
            defender.setXRot(0);
            // Kept airborne so the first check shows guarding works without ground contact.
            defender.setOnGround(false);
            defender.setItemInHand(InteractionHand.MAIN_HAND, sword);
            defender.setItemInHand(InteractionHand.OFF_HAND, gloves);
            attacker.setPos(front);
            cow.setPos(front);
            arrow.setPos(front);
            // Reference comparison of the offhand stack confirms the gloves object itself is still
            // in place after the guard starts, and zero use ticks shows protection does not wait
            // for the use to progress.
            report.check(use(defender) == InteractionResult.CONSUME
                            && WheelsGuard.isGuarding(defender)
                            && defender.getTicksUsingItem() == 0
                            && defender.getOffhandItem() == gloves,
                    "Airborne guard is active on the accepted use immediately and leaves the real offhand untouched");
            report.check(sword.get(DataComponents.USE_EFFECTS).equals(new UseEffects(true, false, 1)),
                    "Guard item use does not add a movement or sprint penalty");
            // Reused as the attack press for every ActionController input in this method.
            ActionInput attack = new ActionInput(ActionInput.Button.ATTACK, true);
            ActionController.input(defender, attack);
            report.check(ActionController.snapshot(defender) == null && WheelsGuard.isGuarding(defender),
                    "An attack cannot start or buffer while guarding");
            // Each expect posts a base of 10; front sources are expected to come out at 2 and rear
            // ones unchanged at 10.
            expect(defender, level.damageSources().playerAttack(attacker), 2, false, "front player melee");
            expect(defender, level.damageSources().mobAttack(cow), 2, false, "front mob melee");
            expect(defender, level.damageSources().arrow(arrow, attacker), 2, false, "front projectile");
            // An arrow with no owner must still be judged by its own position.
            expect(defender, level.damageSources().arrow(arrow, null), 2, false, "unowned front projectile");
            expect(defender, level.damageSources().badRespawnPointExplosion(front), 2, false, "front positional explosion");
            attacker.setPos(rear);
            cow.setPos(rear);
            arrow.setPos(rear);
            expect(defender, level.damageSources().playerAttack(attacker), 10, false, "rear melee");
            expect(defender, level.damageSources().arrow(arrow, attacker), 10, false, "rear projectile");
            expect(defender, level.damageSources().badRespawnPointExplosion(rear), 10, false, "rear explosion");
            // Owner stays behind while the arrow moves in front, so the expected 2 proves the
            // arrow's position, not the owner's, decides direction.
            arrow.setPos(front);
            expect(defender, level.damageSources().arrow(arrow, attacker), 2, false,
                    "projectile uses impact location even when its owner is behind");
            attacker.setPos(front);
            arrow.setPos(rear);
            expect(defender, level.damageSources().arrow(arrow, attacker), 10, false,
                    "a front owner cannot make a rear projectile blockable");
            // Pitch is set to 89 each time to show looking almost straight down does not tilt the
            // front test.
            for (float yaw : new float[]{0, 45, 90, 180, -90}) {
                defender.setYRot(yaw);
                defender.setXRot(89);
                Vec3 facing = MeleeRange.forward(yaw);
                // Horizontal perpendicular to facing: the dot product facing.x*facing.z +
                // facing.z*(-facing.x) is zero, so this point lies exactly to the side.
                Vec3 side = new Vec3(facing.z, 0, -facing.x);
                // The front point is raised 30 blocks to show height is ignored, and a point
                // straight above origin has no horizontal offset, so it must not count as front.
                report.check(WheelsGuard.isInFront(defender, origin.add(facing.scale(2)).add(0, 30, 0))
                                && !WheelsGuard.isInFront(defender, origin.subtract(facing.scale(2)))
                                && !WheelsGuard.isInFront(defender, origin.add(side.scale(2)))
                                && !WheelsGuard.isInFront(defender, origin.add(0, 3, 0)),
                        "Horizontal front follows yaw, ignores pitch/height and excludes side/coincident origins: " + yaw);
            }
            defender.setYRot(0);
            defender.setXRot(0);
            // Thorns, sonic boom, magic, fall and kill sources all stay at 10 even though the
            // attacker is in front.
            expect(defender, level.damageSources().thorns(attacker), 10, false, "thorns are not melee");
            expect(defender, level.damageSources().sonicBoom(attacker), 10, false, "sonic boom is not melee");
            expect(defender, level.damageSources().indirectMagic(attacker, attacker), 10, false, "magic is not melee");
            expect(defender, level.damageSources().fall(), 10, false, "environmental fall");
            expect(defender, level.damageSources().genericKill(), 10, false, "forced damage");
            // Explosion with no source entity centred at the front point; posting Detonate first
            // lets event handlers see the explosion before its damage source is tested.
            ServerExplosion explosion = new ServerExplosion(level, null, null, null, front, 1,
                    false, Explosion.BlockInteraction.KEEP);
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, List.of(defender), List.of()));
            // A null source position shows the following expected 2 cannot come from the damage
            // source's own position.
            report.check(explosion.getDamageSource().getSourcePosition() == null,
                    "Unowned explosion fixture has no source position");
            expect(defender, explosion.getDamageSource(), 2, false, "actual unowned front explosion center");
            // The attacker is still in front here, but the centre is behind, so the expected 10
            // shows the centre wins over the source entity.
            ServerExplosion rearExplosion = new ServerExplosion(level, attacker, null, null, rear, 1,
                    false, Explosion.BlockInteraction.KEEP);
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, rearExplosion, List.of(defender), List.of()));
            expect(defender, rearExplosion.getDamageSource(), 10, false,
                    "explosion center overrides its front source entity");
            attacker.setPos(front);
            arrow.setPos(front);
            // Unlike expect, these calls go through hurtServer and measure the actual health lost.
            expectHealth(level, defender, level.damageSources().playerAttack(attacker), 2,
                    "front melee reaches real survival health as two damage");
            attacker.setPos(rear);
            expectHealth(level, defender, level.damageSources().playerAttack(attacker), 10,
                    "rear melee reaches real survival health unmodified");
            // The attacker is behind but the arrow is in front, so health loss must still be 2.
            expectHealth(level, defender, level.damageSources().arrow(arrow, attacker), 2,
                    "front projectile reaches real survival health as two damage");
            attacker.setPos(front);
            // The expected 2.4 is 1.2 times the plain guarded 2, so the enhancement's scaling must
            // be applied before the guard reduction rather than after.
            attacker.addEffect(new MobEffectInstance(ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 200));
            expect(defender, level.damageSources().playerAttack(attacker), 2.4F, false,
                    "physical enhancement multiplies before directional guard and armor");
            attacker.removeAllEffects();
            // Ends the guard so the next checks show front damage returns to the full 10.
            defender.releaseUsingItem();
            report.check(!WheelsGuard.isGuarding(defender), "Release immediately exits guard");
            expect(defender, level.damageSources().playerAttack(attacker), 10, false, "released guard gives no protection");
            expectHealth(level, defender, level.damageSources().playerAttack(attacker), 10,
                    "releasing guard restores full front melee health damage");
            // Frozen cow with 1000 health acts as a melee target whose health must stay unchanged
            // if an interrupted strike never lands.
            cow.setNoAi(true);
            cow.setNoGravity(true);
            cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            cow.setHealth(1000);
            // Loads the chunk at the cow's position before spawning it into the level.
            level.getChunkAt(cow.blockPosition());
            report.check(level.addFreshEntity(cow), "Guard interruption target enters the real melee query");
            ActionDefinition definition = WheelsAttackDefinition.ACTION;
            ActionDefinition.Stage stage = definition.stages().getFirst();
            // Game time in ticks; attack start times below are back-dated from this value.
            double now = level.getGameTime();
            // Sampled ages: stage start, just past the first marker, just before the stage ends,
            // and halfway through the return time.
            for (double age : new double[]{0, stage.markers().getFirst().seconds() + .001,
                    stage.duration() - .001, stage.duration() + stage.returnSeconds() / 2.0}) {
                // Clears use and any action left by the previous iteration so each age starts from
                // idle.
                defender.stopUsingItem();
                ActionController.cancel(defender);
                // Converts a stage age to ticks: timeMap gives elapsed seconds, times 20 ticks per
                // second, divided by the playback speed from attack speed; for example 0.5 s at
                // speed 2 puts the start 5 ticks before now.
                double start = now - stage.timeMap().elapsedSeconds(age) * 20
                        / definition.playbackSpeed(defender.getAttributeValue(Attributes.ATTACK_SPEED));
                ActionController.input(defender, attack, start);
                ActionController.advance(defender, now);
                float health = cow.getHealth();
                report.check(use(defender) == InteractionResult.CONSUME
                                && WheelsGuard.isGuarding(defender)
                                && ActionController.snapshot(defender) == null
                                && defender.getTicksUsingItem() == 0,
                        "Guard immediately replaces attack windup, strike, recovery and fade: age=" + age);
                expect(defender, level.damageSources().playerAttack(attacker), 2, false,
                        "interrupted attack immediately has directional guard protection");
                // Jumping 200 ticks ahead would pass every marker if the attack were still
                // pending; the unchanged cow health and null snapshot after release show it was
                // discarded.
                ActionController.advance(defender, now + 200);
                defender.releaseUsingItem();
                ActionController.advance(defender, now + 201);
                report.check(ActionController.snapshot(defender) == null && cow.getHealth() == health,
                        "Interrupted attack cannot deal damage or resume when guard is released");
            }
            // Builds an attack with a queued follow-up by pressing again halfway through the first
            // transition's input window, converted to ticks with the snapshot speed.
            ActionController.input(defender, attack, now);
            ActionDefinition.Transition link = definition.transitions().getFirst();
            ActionController.input(defender, attack, now + stage.timeMap().elapsedSeconds(
                    (link.inputOpenSeconds() + link.inputCloseSeconds()) / 2.0)
                    * 20 / ActionController.snapshot(defender).speed());
            report.check(ActionController.snapshot(defender).starts().size() == 2,
                    "Guard interruption fixture includes a queued second strike");
            float health = cow.getHealth();
            // Guard is started while two strikes are pending, then time jumps past both.
            use(defender);
            ActionController.advance(defender, now + 200);
            report.check(ActionController.snapshot(defender) == null && cow.getHealth() == health,
                    "Guard discards both pending strikes without advancing their damage markers");
            // A copy is an equal but distinct stack, so guarding must be tied to the exact stack
            // instance in hand.
            defender.setItemInHand(InteractionHand.MAIN_HAND, sword.copy());
            report.check(!WheelsGuard.isGuarding(defender),
                    "Replacing with an identical sword loses guard immediately");
            // Posting a post-tick event triggers the validation that drops the stale use after the
            // swap.
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(defender));
            report.check(!defender.isUsingItem(),
                    "Validation clears stale use after an identical stack replacement");
            report.check(use(defender) == InteractionResult.CONSUME,
                    "Replacement sword can guard on a fresh use");
            defender.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            report.check(!WheelsGuard.isGuarding(defender), "Switching away immediately removes guard");
            defender.stopUsingItem();
            // The main hand still holds the stick, so only the offhand sword is available to this
            // use call.
            defender.setItemInHand(InteractionHand.OFF_HAND, sword);
            report.check(sword.getItem().use(level, defender, InteractionHand.OFF_HAND)
                            == InteractionResult.FAIL,
                    "Offhand sword cannot guard");
            defender.setItemInHand(InteractionHand.MAIN_HAND, sword.copy());
            use(defender);
            // The death event is posted directly without killing the defender, testing only the
            // cleanup hook.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(defender, level.damageSources().generic()));
            report.check(!defender.isUsingItem(), "Death event clears active guard");
        } finally {
            // Runs even after an exception so no use, queued action or spawned cow outlives the
            // test.
            defender.stopUsingItem();
            ActionController.cancel(defender);
            defender.discard();
            attacker.discard();
            arrow.discard();
            cow.discard();
        }
    }

    /**
     * Calls the held item's use directly for the main hand, so results reflect that item's logic
     * alone.
     */
    private static InteractionResult use(FakePlayer player) {
        return player.getMainHandItem().getItem()
                .use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Every call passes canceled as false; the amount must match within 1e-5 after all event
     * handlers have run.
     */
    private void expect(FakePlayer defender, DamageSource source, float expected,
                        boolean canceled, String description) {
        // Base damage is always 10, which is why unmodified cases expect 10.
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(defender,
                new DamageContainer(source, 10));
        NeoForge.EVENT_BUS.post(event);
        report.check(event.isCanceled() == canceled
                        && Math.abs(event.getAmount() - expected) < 1e-05,
                "Guard damage: " + description);
    }

    /**
     * Measures real health loss from hurtServer and restores health afterwards so consecutive
     * calls do not accumulate damage.
     */
    private void expectHealth(ServerLevel level, FakePlayer defender, DamageSource source,
                              float expected, String description) {
        defender.setHealth(defender.getMaxHealth());
        defender.setAbsorptionAmount(0);
        // Zeroing invulnerability ticks keeps the vanilla hurt cooldown from skipping or reducing
        // back-to-back hits.
        defender.invulnerableTime = 0;
        float initial = defender.getHealth();
        boolean accepted = defender.hurtServer(level, source, 10);
        // Relational > binds tighter than ==, so this compares accepted with whether any damage is
        // expected, then checks that the health drop equals expected.
        report.check(accepted == expected > 0 && Math.abs(initial - defender.getHealth() - expected) < 1e-05,
                "Guard actual hurt pipeline: " + description);
        defender.setHealth(initial);
        defender.invulnerableTime = 0;
    }
}
