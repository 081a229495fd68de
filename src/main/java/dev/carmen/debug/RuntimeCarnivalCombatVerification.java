/*
 * Runs live-server checks of Carnival opponent combat inside a real tailor invitation battle and
 * records each outcome through the shared report. Each scenario opens a Fixture, which spends a
 * tailor invitation from a synthetic visitor, steps the server until the battle exists, then poses
 * one actor and the player; closing it logs out, recovers and forgets the visitor so the next
 * scenario starts with no active encounter. The verify method raises the difficulty to NORMAL,
 * runs the scenarios in a fixed order and restores the previous difficulty in a finally block.
 * Scenarios drive combat by calling advanceCombat with explicit game ticks and by seeding the
 * actor's random source, so attack choice, hit timing and bleed rolls are deterministic.
 */
package dev.carmen.debug;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.boss.TailorInvitationBattle;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.CarnivalCombatRules;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Carnival actor combat and tailor-battle reward truth. */
final class RuntimeCarnivalCombatVerification {
    /**
     * Shared sink for every named assertion; each check in this class is reported through it
     * rather than thrown.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeCarnivalCombatVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * One live tailor battle with a posed visitor and a chosen actor. It is AutoCloseable so
     * try-with-resources tears the encounter down even if a scenario throws, which keeps encounter
     * slots free for the next scenario. The field source is the level passed in, and level is the
     * visitor's level after the battle has started.
     */
    private final class Fixture implements AutoCloseable {
        final ServerLevel source;
        final ServerLevel level;
        final RuntimeRicardoArenaVerification.Visitor player;
        final TailorInvitationBattle battle;
        final CarnivalEntity actor;
        final Vec3 origin;

        /**
         * Using the invitation from the main hand starts the challenge. The 141 stepped ticks must
         * leave a tailor battle registered for the visitor, otherwise requireNonNull fails at
         * once.
         */
        Fixture(ServerLevel source) {
            this.source = source;
            player = new RuntimeRicardoArenaVerification.Visitor(source);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TAILOR_INVITATION.get()));
            player.gameMode.useItem(player, source, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            RuntimeRicardoArenaVerification.step(source, 141L);
            // Read after stepping because the encounter can move the visitor; the protected-defeat
            // scenario later expects it back in the overworld.
            level = player.level();
            battle = Objects.requireNonNull(BossChallengeManager.tailorBattle(player.getUUID()));
            actor = battle.actors().getFirst();
            origin = actor.position();
            // A 1000-point pool keeps single strikes measurable without killing the visitor: one
            // fifteen-damage hit leaves exactly 985.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            player.setHealth(1000.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Without gravity and with onGround forced, the visitor stays exactly where setPos
            // puts it between advanceCombat calls.
            player.setNoGravity(true);
            player.setOnGround(true);
            // Every actor except the first is parked 15 + 3i blocks along X. With the first actor
            // at index 0, the others land at 18 and 21 blocks, well outside the three-block start
            // range, so only the chosen actor can react to the visitor.
            for (int i = 0; i < battle.actors().size(); ++i) {
                CarnivalEntity other = battle.actors().get(i);
                other.setNoGravity(true);
                other.setOnGround(true);
                if (other != actor) {
                    other.setPos(origin.add(15 + i * 3, 0.0D, 0.0D));
                }
            }
            // Starts the visitor exactly at the three-block start boundary.
            place(3.0D);
        }

        /**
         * Resets both entities at rest, with the actor at origin and the visitor distance blocks
         * along +Z. A yaw of 180 faces the visitor toward -Z, back at the actor. Clearing
         * invulnerableTime lets the next strike land instead of being absorbed by hurt frames left
         * from an earlier hit.
         */
        void place(double distance) {
            actor.setPos(origin);
            actor.setDeltaMovement(Vec3.ZERO);
            player.setPos(origin.add(0.0D, 0.0D, distance));
            player.setDeltaMovement(Vec3.ZERO);
            player.invulnerableTime = 0;
            player.setYRot(180.0F);
            player.yBodyRot = 180.0F;
            player.setYHeadRot(180.0F);
        }

        /**
         * Forces the requested attack and starts it exactly when pacing expires, returning that
         * start tick so callers can address hitTick and durationTicks as offsets. The seed search
         * keeps the smallest seed whose first nextInt(3) equals the attack's ordinal minus one.
         * For example, an attack with ordinal 2 needs a first roll of 1, so the fixed-seed
         * selection starts that attack and the check confirms it.
         */
        long start(CarnivalCombatRules.Attack attack) {
            long seed = 0L;
            while (RandomSource.create(seed).nextInt(3) != attack.ordinal() - 1) ++seed;
            // Seeding immediately before the advance makes the selection consume the searched
            // value; any earlier random use would shift it.
            actor.getRandom().setSeed(seed);
            long tick = actor.nextAttackAt();
            actor.advanceCombat(tick);
            // The actor's yaw was set to 0 by placement, so a locked attack yaw of 0 means the
            // strike faces +Z toward the visitor.
            report.check(actor.attack() == attack && actor.attackStartTick() == tick
                            && actor.attackYaw() == 0.0F,
                    "Uniform three-way Carnival selection starts the requested authored attack with one fixed synchronized yaw");
            return tick;
        }

        @Override
        public void close() {
            // Clears effects first so bleeding cannot keep damaging the visitor during teardown.
            // The manager then gets two steps to process the logout and one more after recovery,
            // and only then are the stored player data and the entity dropped.
            player.removeAllEffects();
            BossChallengeManager.logout(player);
            RuntimeRicardoArenaVerification.step(source, 2L);
            BossChallengeManager.recover(player);
            RuntimeRicardoArenaVerification.step(source, 1L);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Requires an empty manager before and after the scenarios, so leaked encounters from earlier
     * checks or from these fixtures are reported.
     */
    void verify(ServerLevel source) {
        ServerLevel world = source.getServer().overworld();
        Difficulty difficulty = world.getDifficulty();
        report.check(BossChallengeManager.activeCount() == 0,
                "Carnival combat checks own their encounter slots");
        try {
            // Vanilla scales mob damage to players by difficulty, and on NORMAL it is unscaled.
            // The expected health values, such as 985 after one fifteen-damage hit, assume this.
            world.getServer().setDifficulty(Difficulty.NORMAL, true);
            attributesAndPacing(world);
            actualTravel(world);
            attackStartDistance(world);
            for (CarnivalCombatRules.Attack attack : new CarnivalCombatRules.Attack[] {
                    CarnivalCombatRules.Attack.THRUST, CarnivalCombatRules.Attack.CLEAVE,
                    CarnivalCombatRules.Attack.SWEEP}) execution(world, attack);
            attackSounds(world);
            bleeding(world);
            rewards(world);
            protectedDefeat(world, false);
            protectedDefeat(world, true);
        } finally {
            world.getServer().setDifficulty(difficulty, true);
        }
        report.check(BossChallengeManager.activeCount() == 0,
                "Carnival combat checks release every encounter");
    }

    /**
     * One captured cue, tagged with the scenario clock offset current when it played.
     */
    private record Played(String id, long tick, SoundSource source, float volume, float pitch, Vec3 position) { }

    /**
     * Captures every Carnival sound played at a position while actors are driven through windup,
     * contact, interruption and overlap. The one-slot clock array lets the listener lambda read
     * the offset that the scenario changes before each advance.
     */
    private void attackSounds(ServerLevel world) {
        ArrayList<Played> heard = new ArrayList<>();
        long[] clock = { 0L };
        Consumer<PlayLevelSoundEvent> listener = event -> {
            // Only positional events are recorded, since the check compares where each cue was
            // played from; entity-bound events are ignored.
            if (event.getSound() == null || !(event instanceof PlayLevelSoundEvent.AtPosition at)) return;
            String id = BuiltInRegistries.SOUND_EVENT.getKey(event.getSound().value()).toString();
            // The namespace prefix filters out unrelated sounds such as footsteps, so the count
            // checks see only Carnival cues.
            if (id.startsWith("carmen:carnival.")) {
                heard.add(new Played(id, clock[0], event.getSource(), event.getNewVolume(), event.getNewPitch(),
                        at.getPosition()));
            }
        };
        // Registered once for all three sub-scenarios and unregistered in the finally block, so a
        // failure cannot leave the listener attached to the global bus.
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
        try {
            for (CarnivalCombatRules.Attack attack : List.of(CarnivalCombatRules.Attack.THRUST,
                    CarnivalCombatRules.Attack.CLEAVE, CarnivalCombatRules.Attack.SWEEP)) {
                try (Fixture f = new Fixture(world)) {
                    heard.clear();
                    long start = f.start(attack);
                    // Move the player out of reach so the swing is empty; its cue must
                    // still play from the actor at unchanged pitch and volume.
                    f.player.setPos(f.origin.add(50.0D, 0.0D, 0.0D));
                    // The clock is updated before each advance so any cue is tagged with the tick
                    // that produced it; a cue tagged hitTick - 1 would show it played early.
                    clock[0] = attack.hitTick() - 1L;
                    f.actor.advanceCombat(start + clock[0]);
                    report.check(heard.isEmpty(),
                            "Carnival windup does not emit its contact cue early: " + attack);
                    clock[0] = attack.hitTick();
                    f.actor.advanceCombat(start + clock[0]);
                    // The second advance at the same tick must not replay the cue, which is why
                    // exactly one entry is required.
                    f.actor.advanceCombat(start + clock[0]);
                    clock[0] = attack.durationTicks();
                    f.actor.advanceCombat(start + clock[0]);
                    // The expected id follows the enum name, for example SWEEP maps to
                    // carmen:carnival.sweep.
                    String id = "carmen:carnival." + attack.name().toLowerCase(Locale.ROOT);
                    // The cue must come from one block above the actor's feet with HOSTILE source
                    // at volume and pitch 1. Unchanged 1000 health confirms the swing really
                    // missed.
                    report.check(heard.size() == 1 && heard.getFirst().id().equals(id)
                                    && heard.getFirst().tick() == attack.hitTick()
                                    && heard.getFirst().position().distanceTo(f.actor.position().add(
                                    0.0D, 1.0D, 0.0D)) < 1.0E-6D
                                    && heard.getFirst().source() == SoundSource.HOSTILE
                                    && heard.getFirst().volume() == 1.0F
                                    && heard.getFirst().pitch() == 1.0F
                                    && f.player.getHealth() == 1_000.0F,
                            "Carnival empty swing emits its mapped original once from the actor at unchanged pitch: " + attack);
                }
            }
            // Each run interrupts a started CLEAVE before its contact, by zero health without a
            // damage event or by pausing for exit. It then jumps straight to the attack's end,
            // where no skipped cue may be emitted.
            for (boolean death : List.of(false, true)) {
                try (Fixture f = new Fixture(world)) {
                    heard.clear();
                    long start = f.start(CarnivalCombatRules.Attack.CLEAVE);
                    if (death) f.actor.setHealth(0.0F);
                    else f.actor.pauseForExit();
                    f.actor.advanceCombat(start + CarnivalCombatRules.Attack.CLEAVE.durationTicks());
                    report.check(heard.isEmpty(),
                            "Interrupted Carnival motion cannot backfill an unplayed cue: " + (death ? "death" : "exit"));
                }
            }
            // Overlap scenario with all three actors in reach at once. They are lined up at x
            // offsets -2, 0 and 2, and the visitor stands two blocks along Z, so each is at most
            // about 2.83 blocks away and inside start range.
            try (Fixture f = new Fixture(world)) {
                heard.clear();
                f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D));
                // Uses the latest readiness tick so every actor is past its own pacing delay when
                // advanced.
                long start = f.battle.actors().stream().mapToLong(CarnivalEntity::nextAttackAt).max().orElseThrow();
                for (int i = 0; i < 3; ++i) {
                    CarnivalEntity actor = f.battle.actors().get(i);
                    actor.setPos(f.origin.add((i - 1) * 2.0D, 0.0D, 0.0D));
                    actor.advanceCombat(start);
                    report.check(actor.attack() != CarnivalCombatRules.Attack.IDLE,
                            "All Carnival variants independently begin a sound-producing attack");
                }
                // Overlap proves every variant has an independent sound.
                f.player.setPos(f.origin.add(50.0D, 0.0D, 0.0D));
                // Each actor is advanced twice to start + 20. Exactly three cues from three
                // distinct positions means each actor played once, with no shared cooldown
                // suppressing one and no repeated advance adding one.
                for (CarnivalEntity actor : f.battle.actors()) {
                    actor.advanceCombat(start + 20L);
                    actor.advanceCombat(start + 20L);
                }
                report.check(heard.size() == 3 && heard.stream().map(Played::position).distinct().count() == 3L,
                        "Three Carnival actors can overlap three independent original sounds without a global cooldown");
            }
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    /**
     * Checks the spawn attributes and first pacing delay of every actor, then movement and
     * knockback on the chosen actor. The delay is measured from the current game time and must
     * fall within 40 to 80 ticks.
     */
    private void attributesAndPacing(ServerLevel world) {
        try (Fixture f = new Fixture(world)) {
            for (CarnivalEntity actor : f.battle.actors()) {
                report.check(actor.getHealth() == 500.0F && actor.getMaxHealth() == 500.0F
                                && actor.getAttributeValue(Attributes.ATTACK_DAMAGE) == 15.0D
                                && actor.getAttributeValue(Attributes.MOVEMENT_SPEED) == 0.1D
                                && actor.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) == 0.5D
                                && actor.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE) == 0.5D,
                        "Each Carnival variant receives the same confirmed combat attributes and both half-knockback resistances");
                long delay = actor.nextAttackAt() - f.level.getGameTime();
                report.check(delay >= 40L && delay <= 80L,
                        "Each newly spawned Carnival independently starts a two-to-four-second pacing interval");
            }

            CarnivalEntity actor = f.actor;
            // Beyond three blocks no attack can start, so setup cannot consume
            // the wind-up.
            f.place(8.0D);
            // At eight blocks the actor can only move, so this advance sets up navigation without
            // consuming an attack windup. The yaw it leaves is recorded to prove later movement
            // does not turn the body.
            actor.advanceCombat(f.level.getGameTime() + 1L);
            float facing = actor.getYRot();
            // The vanilla move controller must produce persisted motion in the
            // requested authored direction rather than merely store a target.
            actor.getMoveControl().setWantedPosition(actor.getX() + 4.0D, actor.getY(), actor.getZ(), 1.0D);
            // One move-control tick turns the wanted position into speed and strafe and forward
            // inputs, which the following check compares with the visitor's speed and the 0.98
            // damping.
            actor.getMoveControl().tick();
            // Player input damps its intent vector by 0.98.
            report.check(Math.abs(actor.getSpeed() - f.player.getAttributeValue(Attributes.MOVEMENT_SPEED)) < 1.0E-6D
                            && Math.abs(actor.xxa * actor.xxa + actor.zza * actor.zza - 0.98D * 0.98D) < 1.0E-6D
                            && actor.getYRot() == facing && actor.yBodyRot == facing,
                    "Carnival path travel uses player walking speed and vanilla player input damping while facing its challenger");
            // Vanilla knockback with zero prior motion and no ground contact keeps the vertical
            // component at 0. It sets horizontal motion to the normalized direction scaled by
            // strength × (1 − resistance), so resistance 0.5 gives (-1, 0, 0) and resistance 0
            // gives (-2, 0, 0). On the ground the vertical lift is capped, which would break the
            // exact half comparison.
            actor.setDeltaMovement(Vec3.ZERO);
            actor.setOnGround(false);
            actor.knockback(2.0D, 1.0D, 0.0D);
            Vec3 half = actor.getDeltaMovement();
            // Resistance is removed to get the unresisted reference vector, then restored before
            // the launch comparison below.
            actor.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.0D);
            actor.setDeltaMovement(Vec3.ZERO);
            actor.knockback(2.0D, 1.0D, 0.0D);
            Vec3 full = actor.getDeltaMovement();
            report.check(half.distanceTo(full.scale(0.5D)) < 1.0E-8D && half.horizontalDistance() > 0.0D,
                    "Actual vanilla incoming knockback is halved rather than ignored");
            // The first launch runs at zero resistance as the full reference; resistance is set
            // back to 0.5 before the second launch.
            actor.setDeltaMovement(Vec3.ZERO);
            OldBoysLaunch.apply(f.player, actor, 3.0D, 6.0D);
            full = actor.getDeltaMovement();
            actor.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.5D);
            actor.setDeltaMovement(Vec3.ZERO);
            OldBoysLaunch.apply(f.player, actor, 3.0D, 6.0D);
            half = actor.getDeltaMovement();
            report.check(half.distanceTo(full.scale(0.5D)) < 1.0E-8D,
                    "The shared weapon launch path also halves its external impulse through Carnival's knockback resistance");
        }
    }

    /**
     * Checks one attack in three phases on the same fixture: contact timing and reach with single
     * consumption and a fresh pacing delay afterwards, yaw locked at onset, and cancellation on
     * exit. The visitor's health carries over between phases, so the later phases still expect
     * 985.
     */
    private void execution(ServerLevel world, CarnivalCombatRules.Attack attack) {
        try (Fixture f = new Fixture(world)) {
            long start = f.start(attack);
            // Start inside three blocks, then resolve the hit five blocks away.
            f.player.setPos(f.origin.add(0.0D, 0.0D, 5.0D));
            // hitTick - 1 is the last preparation tick, where no damage may land yet.
            f.actor.advanceCombat(start + attack.hitTick() - 1L);
            report.check(f.player.getHealth() == 1_000.0F && f.actor.attack() == attack,
                    "Carnival's unchanged preparation frames cause no early damage");
            f.actor.advanceCombat(start + attack.hitTick());
            // 1000 − 15 attack damage = 985, even though the visitor is now five blocks away after
            // the attack started at three.
            report.check(f.player.getHealth() == 985.0F,
                    "Each Carnival attack still reaches five blocks after starting within three, dealing fifteen damage at its authored marker");
            // Clears any bleed the hit may have rolled, so the health the later phases compare
            // against stays 985.
            f.player.removeAllEffects();
            // Duplicate invocation and passage through full recovery cannot repeat
            // the consumed contact.
            f.actor.advanceCombat(start + attack.hitTick());
            f.actor.advanceCombat(start + attack.durationTicks() - 1L);
            report.check(f.player.getHealth() == 985.0F && f.actor.attack() == attack,
                    "Duplicate advancement and full recovery cannot repeat a consumed contact");
            f.actor.advanceCombat(start + attack.durationTicks());
            // The cooldown is measured from the end of recovery, so the 40 to 80 tick window shows
            // pacing restarts only after the full attack duration.
            long cooldown = f.actor.nextAttackAt() - start - attack.durationTicks();
            report.check(f.actor.attack() == CarnivalCombatRules.Attack.IDLE && cooldown >= 40L && cooldown <= 80L,
                    "Every authored recovery finishes before a fresh two-to-four-second pacing delay begins");

            // The strike keeps the yaw fixed at its onset instead of tracking its challenger.
            f.place(3.0D);
            start = f.start(attack);
            // Four blocks toward -Z puts the visitor behind an actor locked facing +Z, so its
            // health must stay at 985.
            f.player.setPos(f.origin.add(0.0D, 0.0D, -4.0D));
            // Once the strike has started, its direction is not revised and a
            // player who moved behind the swing evades contact.
            f.actor.advanceCombat(start + attack.hitTick());
            report.check(f.player.getHealth() == 985.0F
                            && f.actor.attackYaw() == 0.0F && f.actor.getYRot() == 0.0F,
                    "Moving behind an already started attack evades its locked front contact instead of causing instant target tracking");
            // Finishes the attack so the next start call begins from idle.
            f.actor.advanceCombat(start + attack.durationTicks());

            // Exit must remove the pending damage and clear the synchronized animation.
            f.place(3.0D);
            start = f.start(attack);
            // Pausing before the hit tick must leave health at 985 and return the actor to IDLE
            // even when its contact tick is later reached.
            f.actor.pauseForExit();
            f.actor.advanceCombat(start + attack.hitTick());
            report.check(f.player.getHealth() == 985.0F
                            && f.actor.attack() == CarnivalCombatRules.Attack.IDLE,
                    "Encounter exit cancels pending Carnival contact and clears its synchronized animation");
        }
    }

    /**
     * Checks the three-block start gate for each actor in turn, then once with real movement. Each
     * probe uses a new tick at or past readiness, so the actor may start whenever the gate allows.
     * Probes at 5, 4 and 3.001 blocks must stay idle, and exactly 3 blocks must start on that
     * tick.
     */
    private void attackStartDistance(ServerLevel world) {
        try (Fixture create = new Fixture(world)) {
            // The five-block hit volume must not authorize an attack while the
            // Carnival is outside three blocks. Include distances that still
            // overlap it and the exact boundary.
            for (CarnivalEntity actor : create.battle.actors()) {
                actor.setPos(create.origin);
                long tick = actor.nextAttackAt();
                for (double distance : new double[] { 5.0D, 4.0D, 3.001D }) {
                    create.player.setPos(create.origin.add(0.0D, 0.0D, distance));
                    actor.advanceCombat(tick++);
                    report.check(actor.attack() == CarnivalCombatRules.Attack.IDLE,
                            "Every Carnival variant waits outside three blocks even when its five-block hit volume overlaps: " + distance);
                }
                create.player.setPos(create.origin.add(0.0D, 0.0D, 3.0D));
                actor.advanceCombat(tick);
                report.check(actor.attack() != CarnivalCombatRules.Attack.IDLE
                                && actor.attackStartTick() == tick,
                        "Every Carnival variant can begin exactly at the three-block start boundary");
                // Cancels the attack just started so the actor is idle again, and the next actor's
                // probes see only their own actor near the visitor.
                actor.pauseForExit();
                // Later temporary positions must not block subsequent probes.
                actor.setPos(create.origin.add(20.0D, 0.0D, 0.0D));
            }
        }

        // With gravity back on, real ticks alternate with combat advances for up to 120 ticks
        // until an attack begins. The attack must start within three blocks, a squared distance of
        // at most 9.
        try (Fixture create = new Fixture(world)) {
            create.place(4.0D);
            create.actor.setNoGravity(false);
            long ready = create.actor.nextAttackAt();
            for (int tick = 0; tick < 120 && create.actor.attack() == CarnivalCombatRules.Attack.IDLE; ++tick) {
                create.actor.advanceCombat(ready + tick);
                create.actor.tick();
            }
            report.check(create.actor.attack() != CarnivalCombatRules.Attack.IDLE
                            && create.actor.distanceToSqr(create.player) <= 9.0D,
                    "After pacing expires, actual movement closes from the four-block orbit into three blocks and attacks");
        }
    }

    /**
     * Measures real movement over 36 ticks toward a visitor 40 blocks along +X. Only ticks 25 to
     * 36 are averaged, giving 12 samples, so acceleration from rest does not lower the result. The
     * yaw is read after each combat advance and before the entity tick, so any turn made during
     * movement shows up as a difference.
     */
    private void actualTravel(ServerLevel world) {
        try (Fixture f = new Fixture(world)) {
            CarnivalEntity actor = f.actor;
            actor.setNoGravity(false);
            f.player.setPos(f.origin.add(40.0D, 0.0D, 0.0D));
            double settledTravel = 0.0D;
            int samples = 0;
            boolean facesTarget = true;
            long start = f.level.getGameTime();
            for (int tick = 1; tick <= 36; ++tick) {
                Vec3 before = actor.position();
                actor.advanceCombat(start + tick);
                float facing = actor.getYRot();
                actor.tick();
                double distance = actor.position().subtract(before).horizontalDistance();
                if (tick > 24) {
                    settledTravel += distance;
                    ++samples;
                }
                facesTarget &= actor.attack() == CarnivalCombatRules.Attack.IDLE
                        && Math.abs(Mth.wrapDegrees(actor.getYRot() - facing)) < 0.001D
                        && Math.abs(Mth.wrapDegrees(actor.yBodyRot - facing)) < 0.001D;
            }
            // Average horizontal displacement per settled tick, compared with the walking speed
            // the weapon code computes for the visitor.
            double measured = settledTravel / samples;
            double playerWalk = AllasCharge.walkSpeed(f.player);
            report.check(facesTarget,
                    "Actual Carnival travel retains player-facing yaw throughout navigation and movement controls");
            // Moving more than five blocks along +X also shows the travel went toward the visitor
            // rather than elsewhere.
            report.check(Math.abs(measured - playerWalk) < 1.0E-4D && actor.getX() > f.origin.x + 5.0D,
                    "Actual steady Carnival displacement matches unbuffed vanilla player walking: measured=" + measured
                            + ", player=" + playerWalk);
        }

        // From the normal four-block anchor the movement policy must continue
        // the orbit rather than stopping at pacing or charging through and
        // turning away from its actual target.
        try (Fixture f = new Fixture(world)) {
            // Orbit probe starting four blocks from the visitor. The minimum and maximum start at
            // that radius, and the run must cover over 3.5 blocks, stay between 2.75 and 5 blocks
            // away, leave the origin by more than one block along X and end idle.
            CarnivalEntity actor = f.actor;
            actor.setNoGravity(false);
            f.place(4.0D);
            long start = f.level.getGameTime();
            double travelled = 0.0D;
            double minimum = 4.0D;
            double maximum = 4.0D;
            for (int tick = 1; tick <= 36; ++tick) {
                Vec3 before = actor.position();
                actor.advanceCombat(start + tick);
                actor.tick();
                travelled += actor.position().subtract(before).horizontalDistance();
                double radius = actor.position().subtract(f.player.position()).horizontalDistance();
                minimum = Math.min(minimum, radius);
                maximum = Math.max(maximum, radius);
            }
            report.check(actor.attack() == CarnivalCombatRules.Attack.IDLE && travelled > 3.5D
                            && minimum >= 2.75D
                            && maximum <= 5.0D
                            && Math.abs(actor.getX() - f.origin.x) > 1.0D,
                    "Real movement continues around the four-block orbit instead of stopping, facing away or charging through its target (travel="
                            + travelled + ", radii=" + minimum + ".." + maximum + ")");
        }
    }

    /**
     * Checks fragment rewards and cloth drops in three fixtures: an unqualified kill, three
     * qualified kills, and an environmental kill followed by encounter cleanup.
     */
    private void rewards(ServerLevel world) {
        try (Fixture denied = new Fixture(world)) {
            report.check(!denied.player.getData(ModAttachments.CARMEN_CALLED),
                    "Carnival reward negative control starts without fragment qualification");
            // A player kill with no CARMEN_CALLED flag set must still drop cloth but leave the
            // fragment balance at 0.
            killAndVerifyFabric(denied, denied.actor, false);
            report.check(!denied.actor.isAlive()
                            && PlayerDataManager.get(denied.player).balance("carmen:light_fragment") == 0L,
                    "An actual unqualified Carnival kill cannot bypass the fragment eligibility gate");
        }

        try (Fixture f = new Fixture(world)) {
            f.player.setData(ModAttachments.CARMEN_CALLED, true);
            int count = 0;
            for (CarnivalEntity actor : f.battle.actors()) {
                killAndVerifyFabric(f, actor, false);
                report.check(!actor.isAlive()
                                && PlayerDataManager.get(f.player).balance("carmen:light_fragment") == ++count * 10L,
                        "Every real Carnival death independently grants exactly ten fragments, without ordinary or Boss reward stacking");
            }
            // The victory is checked on a later manager frame, not the kill frame.
            RuntimeRicardoArenaVerification.step(world, 1L);
            // Completion and VICTORY are read one manager step after the last kill, and the
            // balance must still be exactly 30.
            report.check(f.battle.complete()
                            && PlayerDataManager.get(f.player).balance("carmen:light_fragment") == 30L
                            && BossChallengeManager.session(f.player.getUUID()).outcome()
                            == BossChallengeSession.Outcome.VICTORY,
                    "Defeating all three qualified guests gives thirty fragments and one victory");
        }

        // Declared outside the fixture so the final check can run after close, when the two
        // surviving actors have been cleaned up.
        ServerLevel cleanupLevel;
        AABB cleanupBox;
        Set<UUID> previous;
        try (Fixture f = new Fixture(world)) {
            // A valid kill must still drop its cloth; the encounter cleanup on
            // close must not add another drop.
            cleanupLevel = f.level;
            // A 64-block margin around the actor covers the area where cleanup drops from the
            // parked survivors could appear.
            cleanupBox = f.actor.getBoundingBox().inflate(64.0D);
            previous = cleanupLevel.getEntitiesOfClass(ItemEntity.class,
                            cleanupBox).stream()
                    .map(Entity::getUUID).collect(Collectors.toSet());
            killAndVerifyFabric(f, f.actor, true);
        }
        // Any item entity absent from the earlier snapshot counts as new. The fabric from the
        // environmental kill was already discarded by the helper, so any remaining new item came
        // from cleanup.
        report.check(cleanupLevel.getEntitiesOfClass(ItemEntity.class, cleanupBox,
                        entity -> !previous.contains(entity.getUUID())).isEmpty(),
                "Environmental death drops cloth, while encounter cleanup of the two survivors adds no drops");
    }

    /**
     * Kills one actor with an overwhelming blow and requires exactly one new Special Fabric stack
     * of size 1 within three blocks on the same call. The environmental flag switches from a
     * player attack to generic damage. Drops are snapshotted by UUID beforehand and discarded
     * afterwards, so earlier items and this kill's fabric do not affect later checks.
     */
    private void killAndVerifyFabric(Fixture f, CarnivalEntity actor, boolean environmental) {
        AABB box = actor.getBoundingBox().inflate(3.0D);
        Set<UUID> previous = f.level.getEntitiesOfClass(ItemEntity.class, box).stream()
                .map(Entity::getUUID).collect(Collectors.toSet());
        // Clears hurt frames so an earlier hit cannot absorb the killing blow.
        actor.invulnerableTime = 0;
        // The drop must appear immediately, without waiting for a later tick.
        actor.hurtServer(f.level, environmental ? actor.damageSources().generic()
                : f.player.damageSources().playerAttack(f.player), 100_000.0F);
        List<ItemEntity> drops = f.level.getEntitiesOfClass(ItemEntity.class, box,
                entity -> !previous.contains(entity.getUUID()));
        try {
            report.check(!actor.isAlive() && drops.size() == 1
                            && drops.getFirst().getItem().is(ModItems.SPECIAL_FABRIC)
                            && drops.getFirst().getItem().getCount() == 1,
                    "Every real Carnival death drops exactly one Special Fabric immediately: "
                            + (environmental ? "environment" : actor.getName().getString()));
        } finally {
            for (ItemEntity drop : drops) drop.discard();
        }
    }

    /**
     * Drives a lethal THRUST against the visitor and checks the protected defeat path through
     * countdown and return. At 10 health the 15-damage strike itself is lethal; at 20 it leaves 5,
     * and the added bleeding is meant to supply the lethal pulse. In both cases the visitor must
     * stay at 1 health with the defeat applied once.
     */
    private void protectedDefeat(ServerLevel world, boolean bleedingLethal) {
        try (Fixture f = new Fixture(world)) {
            // Low health makes the strike, or its nested bleeding pulse, lethal.
            f.player.setHealth(bleedingLethal ? 20.0F : 10.0F);
            // Three diamonds in a fixed slot show that protected return keeps the inventory.
            f.player.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 3));
            // The admission token is captured before the fight so the check after defeat can show
            // the same paid admission is kept.
            BossReturnAnchor admission = f.player.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            BossChallengeSession session = BossChallengeManager.session(f.player.getUUID());
            // The one-slot array lets the listener count bleeding damage events on the visitor; an
            // expected count of exactly 1 rules out nested or repeated pulses.
            int[] bleedPulses = { 0 };
            Consumer<LivingDamageEvent.Post> counter =
                    event -> {
                        if (event.getEntity() == f.player
                                && event.getSource().is(ZelkovaStatusEffects.BLEEDING_DAMAGE)) ++bleedPulses[0];
                    };
            // Registered only for this scenario and removed in the finally block.
            NeoForge.EVENT_BUS.addListener(counter);
            try {
                // Bleeding is added before the strike only in the bleeding case, so in the other
                // case any pulse count above 0 fails.
                if (bleedingLethal) ZelkovaStatusEffects.addBleeding(f.player, f.actor, 8);
                long start = f.start(CarnivalCombatRules.Attack.THRUST);
                // Drive the committed attack's contact directly; neither the strike
                // nor a nested bleeding pulse may consume the paid admission twice.
                f.actor.advanceCombat(start + CarnivalCombatRules.Attack.THRUST.hitTick());
                report.check(f.player.isAlive() && f.player.getHealth() == 1.0F
                                && bleedPulses[0] == (bleedingLethal ? 1 : 0),
                        "A lethal " + (bleedingLethal ? "nested bleeding pulse" : "Carnival strike")
                                + " preserves one health and cannot recurse or apply the protected loss twice (health="
                                + f.player.getHealth() + ", alive=" + f.player.isAlive()
                                + ", bleedPulses=" + bleedPulses[0] + ", phase=" + session.phase() + ")");
                // One manager step lets the defeat move into its countdown, after which every
                // actor must be paused.
                RuntimeRicardoArenaVerification.step(world, 1L);
                report.check(session == BossChallengeManager.session(f.player.getUUID())
                                && session.phase() == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                                && session.outcome() == BossChallengeSession.Outcome.DEFEAT
                                && f.battle.actors().stream().allMatch(CarnivalEntity::paused)
                                && f.player.getData(ModAttachments.BOSS_RETURN).orElseThrow()
                                .token().equals(admission.token()),
                        "The single lethal outcome stops all three opponents and retains exactly the same paid admission for return");
                // A 1000-damage mob attack during the countdown must leave health at 1 and add no
                // bleeding pulse.
                f.player.invulnerableTime = 0;
                f.player.hurtServer(f.level, f.actor.damageSources().mobAttack(f.actor), 1_000.0F);
                report.check(f.player.getHealth() == 1.0F
                                && bleedPulses[0] == (bleedingLethal ? 1 : 0),
                        "Further combat or bleeding cannot retrigger defeat during protected return countdown");
                // After 41 more steps the countdown must have finished: the visitor is back in the
                // overworld at the recorded entrance coordinates with inventory intact, the return
                // attachment is empty and no session remains.
                RuntimeRicardoArenaVerification.step(world, 41L);
                report.check(f.player.level() == world && f.player.isAlive()
                                && f.player.getHealth() == 1.0F
                                && f.player.getX() == 40.25D && f.player.getY() == 90.0D
                                && f.player.getZ() == 41.75D
                                && f.player.getInventory().getItem(5).is(Items.DIAMOND)
                                && f.player.getInventory().getItem(5).getCount() == 3
                                && f.player.getData(ModAttachments.BOSS_RETURN).isEmpty()
                                && BossChallengeManager.session(f.player.getUUID()) == null
                                && BossChallengeManager.activeCount() == 0,
                        "Protected defeat returns once to the recorded entrance, retains inventory, consumes the invitation and clears the encounter debt");
                // Another 41 steps show that the finished return is not repeated and no encounter
                // reappears.
                RuntimeRicardoArenaVerification.step(world, 41L);
                report.check(f.player.getHealth() == 1.0F
                                && f.player.getData(ModAttachments.BOSS_RETURN).isEmpty()
                                && BossChallengeManager.activeCount() == 0,
                        "Later manager frames cannot repeat a finished lethal or bleeding-triggered return");
            } finally {
                NeoForge.EVENT_BUS.unregister(counter);
            }
        }
    }

    /**
     * Runs three THRUST hits on one visitor with forced bleed rolls of fail, success and success.
     * Health carries across the hits: 1000 − 3 × 15 = 955, and the expected 954 leaves one extra
     * damage point for the third hit, which lands while a stack already exists.
     */
    private void bleeding(ServerLevel world) {
        try (Fixture f = new Fixture(world)) {
            for (boolean success : new boolean[] { false, true, true }) {
                // Re-placing clears the visitor's hurt frames so each hit lands.
                f.place(3.0D);
                long start = f.start(CarnivalCombatRules.Attack.THRUST);
                // The bleed roll is forced after start so the attack selection has already used
                // its own seed. The smallest seed whose first nextBoolean matches the wanted
                // outcome is chosen.
                long seed = 0L;
                while (RandomSource.create(seed).nextBoolean() != success) ++seed;
                f.actor.getRandom().setSeed(seed);
                f.actor.advanceCombat(start + CarnivalCombatRules.Attack.THRUST.hitTick());
                MobEffectInstance effect = f.player.getEffect(ModEffects.BLEEDING);
                // A successful roll counts stacks as amplifier + 1, so one stack is amplifier 0. A
                // failed roll must leave no effect, which holds here because only the first roll
                // fails.
                int expected = success ? (effect == null ? 0 : effect.getAmplifier() + 1) : 0;
                report.check(success ? expected > 0 && effect.getDuration() == 160
                                : effect == null,
                        "The successful half of Carnival's random bleed roll adds a stack and refreshes eight seconds; the other half adds none");
                // Completing the attack returns the actor to idle so the next start can select
                // THRUST again.
                f.actor.advanceCombat(start + CarnivalCombatRules.Attack.THRUST.durationTicks());
            }
            // After two successes the amplifier must be 1, meaning two stacks.
            report.check(f.player.getEffect(ModEffects.BLEEDING).getAmplifier() == 1
                            && f.player.getHealth() == 954.0F,
                    "Two successful Carnival rolls stack to two; only the pre-existing stack adds one damage to the third hit");
        }
    }
}
