/*
 * Runs a scripted series of in-world checks against the Red Mist boss encounter and records each
 * outcome through a shared report object. verify loads chunks around a fixed point high in the
 * overworld, lays a temporary nether-brick floor, then calls every scenario in a fixed order; in a
 * finally block it restores the saved blocks and releases the chunk ticket. Each scenario builds a
 * fresh Fixture (a simulated survival player bound as owner and target of a newly spawned boss)
 * and closes it to clear per-player state and discard its entities. Time is driven by calling
 * advanceBattle with explicit game ticks instead of waiting for server ticks, so every target tick
 * is computed as seconds × 20 / actionSpeed, rounded up.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.FlyingMimicryEntity;
import dev.carmen.boss.PlantedMimicryEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RedMistOpeningWeapons;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.GunResolver;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MimicryWeaponActions;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.ShotGeometry;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.ThrustRange;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.AttackLunge;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Every scenario is an instance method because each one reports through the shared report; none of
 * them keeps state between calls apart from the blocks and chunk ticket that verify manages.
 */
final class RuntimeRedMistBossVerification {
    /**
     * Receives every check as a boolean plus a message; the messages carry the numbers
     * (separation, health, parries) that identify which sample of a loop a result belongs to.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRedMistBossVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * A server-only player that stands in for the challenging owner. It gets a random UUID, so
     * each fixture's owner is distinct and per-player state cannot leak between fixtures. The
     * Mimicry item in the main hand is what ActionController.input acts on when a scenario presses
     * USE to defend.
     */
    private static final class Challenger extends FakePlayer {
        Challenger(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[Carmen-Boss]"));
            // The anonymous listener's send methods have empty bodies, so packets the server sends
            // to this player are dropped instead of needing a client on the other end of the
            // connection.
            connection = new ServerGamePacketListenerImpl(level.getServer(),
                    new Connection(PacketFlow.SERVERBOUND), this, CommonListenerCookie.createInitial(
                            getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) {}
                public void send(Packet<?> packet, ChannelFutureListener listener) {}
            };
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            // Together with the isInvulnerableTo override below, this lets every scenario measure
            // real damage on the player through the normal hurt path.
            setInvulnerable(false);
            // The base max health is raised before setHealth because LivingEntity.setHealth clamps
            // to the current maximum; reversed, the player would start at the default maximum. A
            // 1000-point pool lets a fixture absorb several 40-point hits and still be measured by
            // subtraction.
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            setHealth(1000.0F);
            setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
            setOnGround(true);
            // With gravity off, the player stays exactly where setPos puts it, so the separations
            // that scenarios set stay exact between calls.
            setNoGravity(true);
            // Registers fixed player data so action and ability code that reads this player's data
            // finds an entry; Fixture.close forgets it again.
            PlayerDataManager.set(this, new CallOfCarmenPlayerData(1, Map.of(),
                    "carmen:fixer", Map.of("carmen:fixer", "kali"), Map.of(
                            "carmen:kali", Map.of(), "carmen:into_the_fray", Map.of()),
                    true, true));
        }
        /**
         * Fills the attack-strength counter so the next melee action reads as fully charged;
         * openingFray calls it before every Fray step and rangedCounters before the ground slam.
         */
        void charge() { attackStrengthTicker = 1000; }
        /**
         * Returns false for every source, so no invulnerability rule can make a damage check pass
         * without the hurt path running.
         */
        @Override public boolean isInvulnerableTo(ServerLevel level,
                net.minecraft.world.damagesource.DamageSource source) { return false; }
    }

    /**
     * Owns one boss and its owner for a single scenario and is always used in try-with-resources.
     * The constructor either finishes with both entities in the level or cleans up and rethrows;
     * close discards the boss, the owner and everything in extra.
     */
    private final class Fixture implements AutoCloseable {
        /**
         * The level the fixture lives in; helpers such as flight and planted query and spawn into
         * it.
         */
        final ServerLevel level;
        final Challenger player;
        final RedMistBossEntity boss;
        final Vec3 origin;
        /**
         * Entities that scenarios spawn beside the fixture (flights, a cow, a snowball); close
         * discards each of them.
         */
        final List<Entity> extra = new ArrayList<>();

        Fixture(ServerLevel level) {
            this.level = level;
            // The player stands 2 blocks along +Z from the boss. A yaw of 180 faces −Z, so the
            // player starts looking straight at the boss.
            origin = fixtureOrigin(level);
            player = new Challenger(level);
            player.setPos(origin.add(0.0, 0.0, 2.0));
            player.setYRot(180.0F);
            player.setXRot(0.0F);
            // create can return null. At this point the player has not joined the level and the
            // try below has not started, so its data is forgotten and it is discarded by hand
            // before throwing.
            boss = ModBossEntities.RED_MIST.get().create(level, EntitySpawnReason.COMMAND);
            if (boss == null) {
                PlayerDataManager.forget(player);
                player.discard();
                throw new IllegalStateException("Boss fixture could not be created");
            }
            // A constructor that throws is never handed to try-with-resources, so close() would
            // not run on its own; this catch runs it and rethrows the original failure.
            try {
                boss.bindOwner(player.getUUID());
                boss.setTarget(player);
                boss.setPos(origin);
                boss.setNoGravity(true);
                // Loads the chunk that holds the boss position before either entity is added.
                level.getChunkAt(boss.blockPosition());
                // Because of short-circuit evaluation, the boss is only added if the player was
                // added first; the check records both results under one message.
                report.check(level.addFreshEntity(player) && level.addFreshEntity(boss),
                        "Boss and simulated owner join only the level's real collision query");
                // managedBlock keeps processing server tasks while it waits, up to ten seconds,
                // until the boss shows up in an entity query over its own bounding box. The check
                // below then records whether it showed up or the deadline ran out.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
                level.getServer().managedBlock(() -> System.nanoTime() >= deadline
                        || level.getEntitiesOfClass(RedMistBossEntity.class,
                                boss.getBoundingBox()).contains(boss));
                report.check(level.getEntitiesOfClass(RedMistBossEntity.class,
                        boss.getBoundingBox()).contains(boss),
                        "Boss fixture is visible to the actual entity query at " + boss.position());
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * A player-attack damage source attributed to the owner whose is() also reports the
         * BYPASSES_COOLDOWN tag. That stops the vanilla hurt cooldown from dropping a second hit
         * in the same tick, which the threshold tests rely on when they strike twice in a row.
         */
        DamageSource contact() {
            return new DamageSource(player.damageSources().playerAttack(player).typeHolder(), player) {
                @Override public boolean is(TagKey<DamageType> tag) {
                    return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
                }
            };
        }

        /**
         * Drives a fresh boss into its third-phase preparation. The first 500-point hit locks the
         * boss at 800 and starts the phase-two transformation, advancing to actionEndsAt finishes
         * that transformation, and a second 500-point hit crosses the next locked threshold. Many
         * scenarios start from this state.
         */
        void phaseThree() {
            boss.hurtServer(level, contact(), 500.0F);
            boss.advanceBattle(boss.actionEndsAt());
            boss.hurtServer(level, contact(), 500.0F);
            report.check(boss.phase() == RedMistBossRules.Phase.THREE
                            && boss.motion() == RedMistBossEntity.Motion.PREPARING,
                    "Second locked threshold starts the third-phase preparation");
        }

        /**
         * Collects living planted weapons whose bossId matches this boss. It scans every entity in
         * the level, so weapons of bosses from other fixtures are skipped.
         */
        List<PlantedMimicryEntity> planted() {
            ArrayList<PlantedMimicryEntity> found = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PlantedMimicryEntity weapon && boss.getUUID().equals(weapon.bossId())
                        && weapon.isAlive()) found.add(weapon);
            }
            // Sorting by kind gives a stable index order across calls; openingFray relies on it
            // when it places the weapons at three fixed positions.
            found.sort(Comparator.comparing(PlantedMimicryEntity::kind));
            return found;
        }

        /**
         * Spawns a greatsword flight launched from the boss between two points and adds it to
         * extra so close discards it. The chunk at its position is loaded before it is added.
         */
        FlyingMimicryEntity flight(Vec3 from, Vec3 to) {
            FlyingMimicryEntity flight = ModBossEntities.FLYING_MIMICRY.get()
                    .create(level, EntitySpawnReason.COMMAND);
            if (flight == null) throw new IllegalStateException("Flight fixture could not be created");
            flight.launch(boss, RedMistBossRules.PlantedWeapon.GREATSWORD, from, to);
            level.getChunkAt(flight.blockPosition());
            extra.add(flight);
            report.check(level.addFreshEntity(flight),
                    "Finite weapon flight joins the real server collision query");
            return flight;
        }

        /**
         * Cancels the owner's Fray and action-controller state and clears its data and gauge
         * before the entities are discarded, so nothing registered for this player outlives it.
         */
        @Override public void close() {
            IntoTheFray.cancel(player);
            ActionController.cancel(player);
            PlayerDataManager.forget(player);
            RedMistGauge.clear(player);
            boss.discard();
            extra.forEach(Entity::discard);
            player.discard();
        }
    }

    /**
     * Entry point. Whatever level is passed in, only its server's overworld is used, because
     * fixtureOrigin and the platform are computed for that level.
     */
    void verify(ServerLevel source) {
        ServerLevel level = source.getServer().overworld();
        BlockPos origin = BlockPos.containing(fixtureOrigin(level));
        ChunkPos chunk = ChunkPos.containing(origin);
        TicketType ticket = TicketType.PLAYER_LOADING;
        LinkedHashMap<BlockPos, BlockState> ground = new LinkedHashMap<>();
        try {
            // A loading ticket of radius 2 around the origin chunk keeps the area loaded for every
            // scenario. managedBlock runs server work until the future is done, join rethrows any
            // load failure, and waitForEntities waits until entities in that range are loaded.
            CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(
                    ticket, chunk, 2);
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            level.waitForEntities(chunk, 2);
            // Builds a 43 × 43 floor (offsets −21..21) one block below the origin. The farthest
            // player placement that a scenario relies on for damage, 21 blocks in
            // transformationWave, stays over it.
            for (int x = -21; x <= 21; x++) {
                for (int z = -21; z <= 21; z++) {
                    BlockPos pos = origin.offset(x, -1, z);
                    BlockState previous = level.getBlockState(pos);
                    // Only the BlockState is saved for restoring, so a block entity here could not
                    // be put back; the run aborts before changing anything at that position.
                    if (previous.hasBlockEntity()) {
                        throw new IllegalStateException("Boss verification platform intersects a block entity at " + pos);
                    }
                    // The LinkedHashMap keeps insertion order, so restoring replays the positions
                    // in the order they were replaced.
                    ground.put(pos, previous);
                    // Flag 18 is used both for placing and for restoring, so both directions apply
                    // the same update behavior.
                    level.setBlock(pos, Blocks.NETHER_BRICKS.defaultBlockState(), 18);
                }
            }

            // Scenarios run in this fixed order, each with its own fixtures. They share only the
            // floor and the chunk ticket, and every fixture is closed before the next scenario
            // starts.
            healthAndTransitions(level);
            transformationWave(level);
            armorAndPenetration(level);
            lifesteal(level);
            regularDashChoice(level);
            verticalLungeGeometry();
            ordinaryVerticalLunge(level);
            chargedVerticalLunge(level);
            thrustLungeGeometry();
            ordinaryThrustLunge(level);
            chargedThrustLunge(level);
            movementAndFacing(level);
            rangedCounters(level);
            parryAndRecovery(level);
            openingFray(level);
            flightAndCleanup(level);
            pausedEncounter(level);
        } finally {
            // The nested finally removes the chunk ticket even if restoring a block throws.
            try {
                ground.forEach((savedPos, savedState) -> level.setBlock(savedPos, savedState, 18));
            } finally {
                level.getChunkSource().removeTicketWithRadius(ticket, chunk, 2);
            }
        }
    }

    /**
     * Used by both verify and Fixture so the floor and every fixture share one point. The .5
     * coordinates put the boss at the center of block (256, 256); the height is 24 below the
     * level's maximum Y.
     */
    private static Vec3 fixtureOrigin(ServerLevel level) {
        return new Vec3(256.5, level.getMaxY() - 24, 256.5);
    }

    /**
     * Covers the health pool, immunity to effects and knockback, the first-phase threshold lock,
     * the moment phase two begins, the single transformation burst, and a threshold hit taken
     * while the boss is staggered.
     */
    private void healthAndTransitions(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            RedMistBossEntity boss = fixture.boss;
            long now = level.getGameTime();
            // The boss reports 1200 maximum health while its MAX_HEALTH attribute stays at or
            // below 1024, the vanilla cap for that attribute, so the larger pool has to come from
            // the boss itself. Armor 15 with toughness 0 is the value the armor scenarios use in
            // their expected numbers.
            report.check(boss.getHealth() == 1200.0F && boss.getMaxHealth() == 1200.0F
                            && boss.getAttribute(Attributes.MAX_HEALTH).getValue() <= 1024.0
                            && boss.getArmorValue() == 15
                            && boss.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == 0.0,
                    "Boss owns a real 1200 health pool and iron-set armor without changing vanilla attribute limits");
            // The velocity is zeroed first so that any leftover motion after knockback would be
            // detected by the exact equality with Vec3.ZERO.
            boss.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            boss.setDeltaMovement(Vec3.ZERO);
            boss.knockback(2.0, 1.0, 0.0);
            report.check(!boss.hasEffect(MobEffects.POISON)
                            && boss.getDeltaMovement().equals(Vec3.ZERO),
                    "Boss rejects harmful effects and ordinary knockback");
            // The owner stands 2 blocks away, so the first advance from idle goes straight into an
            // ordinary stroke instead of pursuit.
            boss.advanceBattle(now);
            report.check(boss.motion() == RedMistBossEntity.Motion.ATTACKING,
                    "Pursuit begins a real ordinary Mimicry stroke");

            // Two 500-point hits during a stroke: the first stops at 800 (not 700), and the second
            // is ignored entirely while the transition is pending.
            boss.hurtServer(level, fixture.contact(), 500.0F);
            boss.hurtServer(level, fixture.contact(), 500.0F);
            report.check(boss.getHealth() == 800.0F
                            && boss.phase() == RedMistBossRules.Phase.ONE,
                    "An in-flight first-phase stroke locks at 800 and discards all overflow and later threshold hits");
            // The tick where the vertical stroke would normally branch into its combo follow-up.
            // For example, a 0.6 s transfer at action speed 1.5 gives ceil(8.0) = 8 ticks after
            // now. The boss must still be on its vertical stroke here.
            long branch = now
                    + (long) Math.ceil(MimicryAttackDefinition.INSTANCE.verticalTransferSeconds()
                    * 20.0 / boss.actionSpeed());
            boss.advanceBattle(branch);
            report.check(boss.phase() == RedMistBossRules.Phase.ONE
                            && boss.stroke() == RedMistBossRules.Stroke.VERTICAL,
                    "A pending transition cannot branch into the next combo stroke");
            // The end of the full vertical stroke; the transformation must start exactly on this
            // tick, so actionStartedAt equals end.
            long end = now + (long) Math.ceil(
                    MimicryAttackDefinition.INSTANCE.verticalSeconds() * 20.0 / boss.actionSpeed());
            boss.advanceBattle(end);
            report.check(boss.phase() == RedMistBossRules.Phase.TWO
                            && boss.motion() == RedMistBossEntity.Motion.TRANSFORMING
                            && boss.actionStartedAt() == end && boss.getHealth() == 800.0F,
                    "Phase two begins exactly after the current full stroke rather than the remaining combo");
            // hurtServer returns false when damage is rejected during the preparation.
            report.check(!boss.hurtServer(level, fixture.contact(), 50.0F),
                    "Transformation preparation rejects incoming damage");
            // The burst fires when the transformation action ends.
            long burst = boss.actionEndsAt();
            boss.advanceBattle(burst);
            float health = fixture.player.getHealth();
            // Player health is captured between two advances to the same tick, so the check shows
            // that the repeated call emits no second contact while the burst tick stays recorded.
            boss.advanceBattle(burst);
            report.check(boss.transformationBurstAt() == burst && boss.auraActive()
                            && fixture.player.getHealth() == health,
                    "Transformation emits one burst and releases its invulnerability without repeating the contact");
        }

        // The kneel simulates a mechanic stagger. A 1000-point hit from 1200 would cross several
        // thresholds, but health stops at 800 and only phase two starts, right away, because no
        // stroke is in flight.
        try (Fixture fixture = new Fixture(level)) {
            fixture.boss.kneel(60);
            fixture.boss.hurtServer(level, fixture.contact(), 1000.0F);
            report.check(fixture.boss.getHealth() == 800.0F
                            && fixture.boss.phase() == RedMistBossRules.Phase.TWO
                            && fixture.boss.motion() == RedMistBossEntity.Motion.TRANSFORMING,
                    "Threshold damage immediately interrupts mechanic stagger without crossing a second phase");
        }
    }

    /**
     * Measures the expanding transformation wave. At 15 blocks the wave must miss on tick 7 and
     * land on tick 8 after the burst, first taking damage and then with a defense, and it must
     * land at most once. Extra fixtures cover cancellation on challenge exit and a player who
     * enters an area the wave has already passed.
     */
    private void transformationWave(ServerLevel level) {
        for (boolean defend : new boolean[] {false, true}) {
            try (Fixture fixture = new Fixture(level)) {
                RedMistBossEntity boss = fixture.boss;
                Challenger player = fixture.player;
                // The owner is moved far enough that neither the burst itself nor the boss's melee
                // can touch it, leaving the travelling wave as the only source of contact.
                player.setPos(fixture.origin.add(0.0, 0.0, 15.0));
                aim(player, boss);
                // 500 damage from full health starts the phase-two transformation; its end tick is
                // the burst tick.
                boss.hurtServer(level, fixture.contact(), 500.0F);
                long burst = boss.actionEndsAt();
                float health = player.getHealth();
                boss.advanceBattle(burst);
                // Tick 7 after the burst: no damage yet, the aura is active, and the preparation
                // invulnerability has already ended.
                boss.advanceBattle(burst + 7L);
                report.check(player.getHealth() == health && boss.auraActive()
                                && !boss.preparingInvulnerable(),
                        "At 15 blocks the visible wave has not contacted by tick seven, while transformation invulnerability already ended");

                // Moving the boss 8 blocks along +X puts the player about 17 blocks (√(8² + 15²))
                // from the boss's new position but still 15 from the burst center. A hit on tick 8
                // therefore shows the wave keeps its original center.
                boss.setPos(fixture.origin.add(8.0, 0.0, 0.0));
                // Pressing USE just before contact is the Mimicry defense; against this wave it
                // must turn into a backstep and give no melee parry credit.
                if (defend) ActionController.input(player, new ActionInput(ActionInput.Button.USE,
                        true), level.getGameTime());
                boss.advanceBattle(burst + 8L);
                ActionNetwork.State action = ActionController.snapshot(player);
                report.check(defend
                                ? player.getHealth() == health && action != null
                                    && action.action().equals("carmen:mimicry_backstep")
                                    && boss.meleeParryCount() == 0
                                : Math.abs(player.getHealth() - (health - 40.0F)) < 0.001,
                        "Wave reaches 15 blocks at tick eight from its original center: "
                                + (defend ? "real Mimicry explosion defense backsteps without melee parry credit"
                                : "one real 40-damage contact"));
                // The backstep is canceled and health re-read, so the two following advances start
                // from a player that is neither defending nor already hurt.
                ActionController.cancel(player);
                health = player.getHealth();
                boss.advanceBattle(burst + 8L);
                boss.advanceBattle(burst + 9L);
                report.check(player.getHealth() == health,
                        "A consumed wave contact cannot hit again after damage or a successful defense ends");
            }
        }

        // Challenge exit between emission (burst) and arrival (burst + 8) must drop the pending
        // contact.
        try (Fixture fixture = new Fixture(level)) {
            fixture.player.setPos(fixture.origin.add(0.0, 0.0, 15.0));
            fixture.boss.hurtServer(level, fixture.contact(), 500.0F);
            long burst = fixture.boss.actionEndsAt();
            float health = fixture.player.getHealth();
            fixture.boss.advanceBattle(burst);
            fixture.boss.pauseForChallengeExit();
            fixture.boss.advanceBattle(burst + 8L);
            report.check(fixture.player.getHealth() == health,
                    "Challenge exit cancels an emitted wave before its pending contact");
        }

        try (Fixture fixture = new Fixture(level)) {
            // At 21 blocks the player is still outside the wave on tick 16. Moving to 15 blocks on
            // tick 17 places it in an area the front has already passed, which must not count as a
            // contact.
            fixture.player.setPos(fixture.origin.add(0.0, 0.0, 21.0));
            fixture.boss.hurtServer(level, fixture.contact(), 500.0F);
            long burst = fixture.boss.actionEndsAt();
            float health = fixture.player.getHealth();
            fixture.boss.advanceBattle(burst);
            fixture.boss.advanceBattle(burst + 16L);
            fixture.player.setPos(fixture.origin.add(0.0, 0.0, 15.0));
            fixture.boss.advanceBattle(burst + 17L);
            report.check(fixture.player.getHealth() == health,
                    "Moving inside an expired wave does not create a late contact");
        }
    }

    /**
     * Checks the 20% armor-mitigation reduction that applies only to hits the boss causes. A cow
     * with set armor takes 20-point hits from five sources and is compared against
     * CombatRules.getDamageAfterAbsorb. For example, with armor 15 and toughness 0 an ordinary hit
     * does 16, while a boss hit does 20 − (20 − 16) × 0.8 = 16.8.
     */
    private void armorAndPenetration(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
            if (target == null) throw new IllegalStateException("Armor test target could not be created");
            fixture.extra.add(target);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            Registry<DamageType> types = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
            FlyingMimicryEntity flight = fixture.flight(
                    fixture.origin.add(10.0, 1.0, 0.0), fixture.origin.add(20.0, 1.0, 0.0));
            // Sources in order: boss melee, boss burst with no direct entity, flight caused by the
            // boss, flight caused by the player (a reflected weapon), and the cow's own mob
            // attack. Only the first three have the boss as causing entity.
            List<DamageSource> sources = List.of(
                    new DamageSource(types.getOrThrow(RedMistBossEntity.MELEE_DAMAGE), fixture.boss),
                    new DamageSource(types.getOrThrow(RedMistBossEntity.BURST_DAMAGE), null,
                            fixture.boss),
                    new DamageSource(types.getOrThrow(FlyingMimicryEntity.DAMAGE), flight,
                            fixture.boss),
                    new DamageSource(types.getOrThrow(FlyingMimicryEntity.DAMAGE), flight,
                            fixture.player),
                    level.damageSources().mobAttack(target));

            for (int armor : new int[] {0, 15, 20}) {
                // Toughness is only set for the armor-20 sample. With toughness 8, vanilla
                // mitigation gives an ordinary hit of 8, and the boss version expects 20 − 12 ×
                // 0.8 = 10.4.
                float toughness = armor == 20 ? 8.0F : 0.0F;
                target.getAttribute(Attributes.ARMOR).setBaseValue(armor);
                target.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(toughness);
                for (boolean resistance : new boolean[] {false, true}) {
                    // Resistance at amplifier 0 removes a further 20% after armor, so the
                    // expectation is multiplied by 0.8 rather than the effect being removed.
                    if (resistance) target.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100));
                    else target.removeEffect(MobEffects.RESISTANCE);
                    for (DamageSource source : sources) {
                        // Each sample resets health and the hurt cooldown, so consecutive hits in
                        // the same tick all land and each loss is measured from 1000.
                        target.setHealth(1000.0F);
                        target.invulnerableTime = 0;
                        float ordinary = CombatRules.getDamageAfterAbsorb(target, 20.0F,
                                source, armor, toughness);
                        // Causing entity, not direct entity, decides penetration, which is why the
                        // reflected flight caused by the player gets the ordinary value.
                        float expected = source.getEntity() == fixture.boss
                                ? 20.0F - (20.0F - ordinary) * 0.8F : ordinary;
                        if (resistance) expected *= 0.8F;
                        target.hurtServer(level, source, 20.0F);
                        report.check(Math.abs((1000.0F - target.getHealth()) - expected) < 0.001,
                                "Boss melee, burst and flight reduce armor mitigation by 20%, preserving resistance and excluding reflected/non-Boss hits");
                        // Penetration must come from the damage calculation; the armor and
                        // toughness attributes must read back unchanged after every hit.
                        report.check(target.getArmorValue() == armor
                                        && target.getAttributeValue(Attributes.ARMOR_TOUGHNESS)
                                        == toughness,
                                "Penetration never mutates the victim's armor attributes");
                    }
                }
            }

            // With the boss staggered, a real contact hits armor 15, toughness 0: vanilla
            // mitigation turns 20 into 16, leaving 1184.
            fixture.boss.kneel(60);
            fixture.boss.hurtServer(level, fixture.contact(), 20.0F);
            report.check(Math.abs(fixture.boss.getHealth() - 1184.0F) < 0.001,
                    "Boss iron armor mitigates a real 20-damage incoming hit to 16 health damage");
        }
    }

    /**
     * Checks that healing by damage dealt exists only in phase three, equals the health the victim
     * actually lost after armor, resistance and absorption, excludes reflected flights, caps at
     * maximum health and stops during a challenge-exit pause.
     */
    private void lifesteal(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            RedMistBossEntity boss = fixture.boss;
            Challenger target = fixture.player;
            Registry<DamageType> types = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
            DamageSource melee = new DamageSource(
                    types.getOrThrow(RedMistBossEntity.MELEE_DAMAGE), boss);
            // Phase one: the boss is lowered below its maximum first, so any heal from the hit
            // would show.
            boss.setHealth(1000.0F);
            target.hurtServer(level, melee, 20.0F);
            report.check(boss.getHealth() == 1000.0F,
                    "Phase one has no lifesteal");

            // Health is restored to 1200 before the threshold hit so the transformation starts as
            // in phaseThree; after it finishes, phase two must heal nothing.
            boss.setHealth(1200.0F);
            boss.hurtServer(level, fixture.contact(), 500.0F);
            boss.advanceBattle(boss.actionEndsAt());
            target.invulnerableTime = 0;
            target.hurtServer(level, melee, 20.0F);
            report.check(boss.getHealth() == 800.0F,
                    "Phase two has no lifesteal");

            boss.hurtServer(level, fixture.contact(), 500.0F);
            report.check(boss.phase() == RedMistBossRules.Phase.THREE,
                    "Lifesteal fixture enters phase three");
            // The stagger keeps the boss from acting while the fixed hits run. Armor, extra
            // absorption capacity and resistance make the health the victim loses differ clearly
            // from the raw 40, so the check proves healing follows the mitigated loss.
            boss.kneel(60);
            target.getAttribute(Attributes.ARMOR).setBaseValue(20.0);
            target.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(100.0);
            target.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100));
            FlyingMimicryEntity flight = fixture.flight(
                    fixture.origin.add(10.0, 1.0, 0.0), fixture.origin.add(20.0, 1.0, 0.0));
            for (DamageSource source : List.of(
                    melee,
                    new DamageSource(types.getOrThrow(FlyingMimicryEntity.DAMAGE), flight,
                            boss),
                    new DamageSource(types.getOrThrow(FlyingMimicryEntity.DAMAGE), flight,
                            target))) {
                // Each sample resets boss health to 390, victim health to 1000, 3 points of
                // absorption and the hurt cooldown; lost then excludes what absorption soaked up.
                boss.setHealth(390.0F);
                target.setHealth(1000.0F);
                target.setAbsorptionAmount(3.0F);
                target.invulnerableTime = 0;
                target.hurtServer(level, source, 40.0F);
                float lost = 1000.0F - target.getHealth();
                // For boss-caused sources, the first clause insists that some health was actually
                // lost, so the equality cannot pass on zero damage. Reflected flight must leave
                // the boss at exactly 390.
                report.check((source.getEntity() != boss || lost > 0.0F)
                                && Math.abs(boss.getHealth() - 390.0F
                                - (source.getEntity() == boss ? lost : 0.0F)) < 0.001,
                        "Final-phase lifesteal restores exactly mitigated health damage; reflected flight grants none: "
                                + "source=" + source + ", lost=" + lost + ", bossHealth="
                                + boss.getHealth());
            }

            // 100 points of absorption soak all 20 damage, so no health is lost and no healing may
            // happen.
            boss.setHealth(390.0F);
            target.setAbsorptionAmount(100.0F);
            target.invulnerableTime = 0;
            target.hurtServer(level, melee, 20.0F);
            report.check(boss.getHealth() == 390.0F,
                    "Fully absorbed damage grants no lifesteal");

            target.setAbsorptionAmount(0.0F);
            target.invulnerableTime = 0;
            // 1199 plus any positive heal is more than 1200, so the boss must end at its maximum
            // while staying in phase three.
            boss.setHealth(1199.0F);
            target.hurtServer(level, melee, 40.0F);
            report.check(boss.getHealth() == boss.getMaxHealth()
                            && boss.phase() == RedMistBossRules.Phase.THREE,
                    "Lifesteal caps at maximum health without reverting the final phase");

            // After pauseForChallengeExit, a boss melee hit must not heal.
            boss.setHealth(390.0F);
            boss.pauseForChallengeExit();
            target.invulnerableTime = 0;
            target.hurtServer(level, melee, 40.0F);
            report.check(boss.getHealth() == 390.0F,
                    "Paused encounters cannot lifesteal");
        }
    }

    /**
     * Searches seeds 0..9999 for the first whose first nextDouble is below 0.2 exactly when dash
     * is requested. Scenarios put the result into the boss's random just before the tick that
     * makes the dash-or-combo choice. Throws if no such seed exists in that range.
     */
    private static long regularChoiceSeed(boolean dash) {
        for (long seed = 0L; seed < 10_000L; seed++) {
            if ((RandomSource.create(seed).nextDouble() < 0.2) == dash) {
                return seed;
            }
        }
        throw new IllegalStateException("No deterministic Boss choice seed found");
    }

    /**
     * Runs the phase-three round choice once per branch: a chosen dash must replace the whole
     * combo and end in shortened pacing, while a chosen combo must stay a combo even if the random
     * would now choose a dash.
     */
    private void regularDashChoice(ServerLevel level) {
        for (boolean dash : new boolean[] {false, true}) {
            try (Fixture fixture = new Fixture(level)) {
                RedMistBossEntity boss = fixture.boss;
                fixture.phaseThree();
                // 160 ticks is eight seconds at 20 ticks per second.
                report.check(boss.actionEndsAt() - boss.actionStartedAt() == 160L,
                        "Third-phase opening grants the full eight-second preparation");
                // The kneel replaces the preparation with a 60-tick stagger; tick starts at the
                // stagger's end, and each tick++ advances the clock by one after its call.
                boss.kneel(60);
                long tick = boss.actionEndsAt();
                boss.advanceBattle(tick++);
                fixture.player.setPos(fixture.origin.add(0.0, 0.0, 12.0));
                // The seed is set after the first advance and the player is moved to 12 blocks, so
                // the seeded draw happens on the choosing tick with the player out of melee range.
                boss.getRandom().setSeed(regularChoiceSeed(dash));
                boss.advanceBattle(tick++);

                if (dash) {
                    report.check(boss.dashAttack()
                                    && boss.motion() == RedMistBossEntity.Motion.ATTACKING
                                    && !boss.openingAttack(),
                            "Selected phase-three round starts one Fray dash instead of a regular combo");
                    // 100 ticks after the choice is enough for the dash to finish; pause is then
                    // the length of the pacing action, which must be between 10 and 30 ticks.
                    boss.advanceBattle(tick + 100L);
                    long pause = boss.actionEndsAt() - boss.actionStartedAt();
                    report.check(boss.motion() == RedMistBossEntity.Motion.PACING
                                    && pause >= 10L && pause <= 30L,
                            "Replacement dash ends the round with half-length pacing and no remaining combo strokes");
                    pacingFacing(fixture);
                } else {
                    // Reseeding with a dash seed while the boss is already pursuing a planned
                    // combo checks that pursuit does not draw again.
                    boss.getRandom().setSeed(regularChoiceSeed(true));
                    boss.advanceBattle(tick++);
                    report.check(boss.motion() == RedMistBossEntity.Motion.PURSUING
                                    && !boss.dashAttack(),
                            "An already planned regular combo cannot reroll into a dash while approaching");
                    // With the player 1 block away, the planned combo starts without a dash.
                    fixture.player.setPos(fixture.origin.add(0.0, 0.0, 1.0));
                    boss.advanceBattle(tick);
                    report.check(boss.motion() == RedMistBossEntity.Motion.ATTACKING
                                    && !boss.dashAttack(),
                            "The remaining eighty-percent choice begins its planned regular combo");
                }
            }
        }
    }

    /**
     * Checks the geometry of the vertical swing swept forward by 3 blocks at four yaw/pitch pairs,
     * using tiny boxes placed in the volume's own normal/right/forward frame.
     */
    private void verticalLungeGeometry() {
        SwingRange vertical = MimicryWeaponActions.VERTICAL;
        for (float[] angle : new float[][] {{0.0F, 0.0F}, {47.0F, 0.0F}, {90.0F, -20.0F}, {173.0F, 25.0F}}) {
            SweepVolume volume = vertical.at(Vec3.ZERO, angle[0], angle[1]);
            Vec3 travel = volume.forward().scale(3.0);
            // Each row is (normal, right, forward, expected), where expected 1.0 means the swept
            // volume must contain a 0.002-wide box at that point. The rows bracket the far edge
            // (6.99 in, 7.02 out), the two-block thickness (1.02 along the normal is out), and
            // side reach at two heights.
            for (double[] sample : new double[][] {
                    {0.0, 0.0, 0.2, 1.0}, {0.0, 0.0, 6.99, 1.0}, {0.0, 0.0, 7.02, 0.0},
                    {1.02, 0.0, 4.0, 0.0}, {0.0, 3.40, 3.5, 1.0}, {0.0, -3.40, 3.5, 1.0},
                    {0.0, 3.9, 4.5, 0.0}, {0.0, 3.40, 1.0, 0.0}, {0.0, 2.0, 6.7, 0.0}}) {
                Vec3 point = volume.normal().scale(sample[0]).add(volume.right().scale(sample[1]))
                        .add(volume.forward().scale(sample[2]));
                AABB box = new AABB(point, point).inflate(0.001);
                report.check(volume.containsSwept(box, travel) == (sample[3] == 1.0),
                        "Swept vertical retains sector edges and two-block thickness under yaw/pitch: "
                                + Arrays.toString(angle) + " / " + Arrays.toString(sample));
                // With zero travel, the swept test must agree exactly with the plain contains test
                // for every sample.
                report.check(volume.containsSwept(box, Vec3.ZERO) == volume.contains(box),
                        "Zero lunge retains the original swing geometry");
            }
            // This point lies between the start fan and the end fan, at right 3.4 and forward 3.5,
            // so only a true sweep covers it; both endpoint fans must miss it.
            Vec3 bridge = volume.right().scale(3.4).add(volume.forward().scale(3.5));
            AABB box = new AABB(bridge, bridge).inflate(0.001);
            report.check(!volume.contains(box) && !vertical.at(travel, angle[0], angle[1]).contains(box)
                            && volume.containsSwept(box, travel),
                    "Swept contact includes the middle of the path even when both endpoint fans miss");
            // A point box at forward 7.02 is outside, but inflating it by 0.05 makes it overlap
            // the curved edge, and partial overlap must count as contact.
            Vec3 edge = volume.forward().scale(7.02);
            report.check(volume.containsSwept(new AABB(edge, edge).inflate(0.05), travel),
                    "Lunge accepts partial target-box overlap at its curved outer edge");
        }
    }

    /**
     * Checks the ordinary vertical step: the choice between pursuit and attack at 5 blocks, the
     * cleanup of earlier motion, no damage before the strike marker, the final position given by
     * lunge.distance, a single damage or parry result, then the direction and distance locked at
     * release, collision with a wall, and cancellation by stagger.
     */
    private void ordinaryVerticalLunge(ServerLevel level) {
        AttackLunge lunge = RedMistBossRules.VERTICAL_LUNGE;
        for (double separation : new double[] {1.5, 2.0, 3.5, 5.0, 5.001}) {
            try (Fixture f = new Fixture(level)) {
                RedMistBossEntity boss = f.boss;
                long tick = level.getGameTime();
                f.player.setPos(f.origin.add(0.0, 0.0, separation));
                boss.advanceBattle(tick++);
                // 5.001 is just outside the 5-block attack range, so the first tick must keep
                // pursuing; moving the player to exactly 5 starts the stroke on the next tick.
                if (separation > 5.0) {
                    report.check(boss.motion() == RedMistBossEntity.Motion.PURSUING,
                            "Just beyond five blocks continues pursuit");
                    f.player.setPos(f.origin.add(0.0, 0.0, 5.0));
                    boss.advanceBattle(tick);
                }
                report.check(boss.motion() == RedMistBossEntity.Motion.ATTACKING
                                && !boss.dashAttack() && !boss.chargedAttack()
                                && boss.stroke() == RedMistBossRules.Stroke.VERTICAL,
                        "Within five blocks selects ordinary vertical without borrowing Fray: "
                                + separation);
                // Both ticks are measured from actionStartedAt using the lunge's own timing,
                // converted the same way as the stroke timings.
                long start = boss.actionStartedAt();
                long release = start + (long) Math.ceil(lunge.startsAt() * 20.0 / boss.actionSpeed());
                long contact = start + (long) Math.ceil(lunge.endsAt() * 20.0 / boss.actionSpeed());
                // Momentum and a queued MOVE_TO are injected on purpose; after one advance and one
                // real entity tick the boss must not have moved and navigation must be done.
                boss.setDeltaMovement(0.2, 0.0, 0.2);
                boss.getMoveControl().setWantedPosition(boss.getX() + 8.0, boss.getY(), boss.getZ(),
                        1.3);
                boss.advanceBattle(start + 1L);
                boss.tick();
                report.check(boss.position().distanceTo(f.origin) < 1.0e-6
                                && boss.getNavigation().isDone(),
                        "Ordinary vertical preparation cancels queued navigation and horizontal momentum");
                float before = f.player.getHealth();
                boss.advanceBattle(release);
                report.check(f.player.getHealth() == before
                                && boss.position().distanceTo(f.origin) < lunge.maximumDistance(),
                        "Front step starts during release but never damages before the original strike marker");
                // The 5-block sample is the one that tests defense, so a parry is checked on the
                // same contact that would otherwise deal damage.
                boolean defend = separation == 5.0;
                if (defend) ActionController.input(f.player, new ActionInput(ActionInput.Button.USE,
                        true), level.getGameTime());
                boss.advanceBattle(contact);
                // The expected step is read from lunge.distance at the separation clamped to 5,
                // because the 5.001 sample attacked only after the player moved to 5.
                double distance = lunge.distance(Math.min(5.0, separation));
                report.check(boss.position().distanceTo(f.origin.add(0.0, 0.0, distance)) < 1.0e-6,
                        "Ordinary vertical completes the elastic step at impact: separation="
                                + separation);
                // Without defense exactly 39 health is lost; with defense nothing is lost and one
                // parry is counted.
                report.check(defend
                                ? f.player.getHealth() == before && boss.meleeParryCount() == 1
                                : Math.abs((before - f.player.getHealth()) - 39.0F) < 0.001,
                        "The same lunge contact resolves once through existing damage/parry behavior: separation="
                                + separation + ", health=" + before + " -> "
                                + f.player.getHealth() + ", parries=" + boss.meleeParryCount());
                // Repeating the contact tick, running a real entity tick and moving one tick
                // further must change neither the player's health, nor the boss position, nor the
                // parry count.
                float after = f.player.getHealth();
                Vec3 stopped = boss.position();
                boss.advanceBattle(contact);
                boss.tick();
                boss.advanceBattle(contact + 1L);
                report.check(f.player.getHealth() == after
                                && boss.position().distanceTo(stopped) < 1.0e-6
                                && (!defend || boss.meleeParryCount() == 1),
                        "Resolved damage or defense is not retried; no residual step enters the next stroke");
            }
        }

        // The player moves to +X before release, so the boss turns to yaw −90 (facing +X). After
        // release the player moves either to 0.25 (crossed by the 3-block step) or to 8 (out of
        // reach); neither may change the locked yaw or the distance.
        for (boolean crossBehind : new boolean[] {false, true}) {
            try (Fixture f = new Fixture(level)) {
                RedMistBossEntity boss = f.boss;
                f.player.setPos(f.origin.add(0.0, 0.0, 5.0));
                boss.advanceBattle(level.getGameTime());
                long start = boss.actionStartedAt();
                long release = start + (long) Math.ceil(lunge.startsAt() * 20.0 / boss.actionSpeed());
                long contact = start + (long) Math.ceil(lunge.endsAt() * 20.0 / boss.actionSpeed());
                f.player.setPos(f.origin.add(5.0, 0.0, 0.0));
                boss.advanceBattle(release - 1L);
                report.check(Math.abs(boss.getYRot() + 90.0F) < 0.001,
                        "Preparation can still aim at the moving player");
                boss.advanceBattle(release);
                float lockedYaw = boss.getYRot();
                f.player.setPos(f.origin.add(crossBehind ? 0.25 : 8.0, 0.0, 0.0));
                float before = f.player.getHealth();
                boss.advanceBattle(contact);
                // The step length is the one planned at release for the 5-block separation, 3
                // blocks, even though the player moved afterwards.
                report.check(boss.position().distanceTo(f.origin.add(3.0, 0.0, 0.0)) < 1.0e-6
                                && Math.abs(boss.getYRot() - lockedYaw) < 0.001,
                        "Released lunge neither extends after retreat nor turns/brakes when the player crosses behind");
                // A crossed player is hit even though the fan aimed from the final position does
                // not contain it, which shows that contact uses the swept path. The player at 8
                // blocks is not hit.
                report.check(crossBehind
                                ? Math.abs((before - f.player.getHealth()) - 39.0F) < 0.001
                                && !MimicryWeaponActions.VERTICAL.aimed(boss).contains(
                                        f.player.getBoundingBox())
                                : before == f.player.getHealth(),
                        "One impact check uses the player's current box against the traveled fan, without tracking retreat");
            }
        }

        // A 3-wide, 3-high stone wall 2 blocks ahead of the boss. Advancing straight from start to
        // the contact tick skips every tick in between, and normal collision must still stop the
        // boss at z + 1.2 and block the damage.
        try (Fixture f = new Fixture(level)) {
            RedMistBossEntity boss = f.boss;
            f.player.setPos(f.origin.add(0.0, 0.0, 5.0));
            boss.advanceBattle(level.getGameTime());
            long start = boss.actionStartedAt();
            LinkedHashMap<BlockPos, BlockState> wall = new LinkedHashMap<>();
            try {
                for (int x = -1; x <= 1; x++) {
                    for (int y = 0; y < 3; y++) {
                        BlockPos p = BlockPos.containing(f.origin).offset(x, y, 2);
                        BlockState old = level.getBlockState(p);
                        if (old.hasBlockEntity()) throw new IllegalStateException(
                                "Lunge wall intersects a block entity");
                        wall.put(p, old);
                        level.setBlock(p, Blocks.STONE.defaultBlockState(), 18);
                    }
                }
                float before = f.player.getHealth();
                boss.advanceBattle(start + (long) Math.ceil(lunge.endsAt() * 20.0 / boss.actionSpeed()));
                report.check(Math.abs(boss.getZ() - f.origin.z - 1.2) < 1.0e-5
                                && f.player.getHealth() == before,
                        "Native collision truncates a skipped-tick lunge at the wall and preserves damage occlusion");
            } finally {
                // The wall blocks are restored in this inner finally so that later fixtures of the
                // same scenario start on clear ground even if a check throws.
                wall.forEach((savedPos, savedState) -> level.setBlock(savedPos, savedState, 18));
            }
        }

        // A stagger applied after release stops the step where it is, and the later contact tick
        // deals nothing.
        try (Fixture f = new Fixture(level)) {
            RedMistBossEntity boss = f.boss;
            f.player.setPos(f.origin.add(0.0, 0.0, 5.0));
            boss.advanceBattle(level.getGameTime());
            long start = boss.actionStartedAt();
            boss.advanceBattle(start + (long) Math.ceil(lunge.startsAt() * 20.0 / boss.actionSpeed()));
            Vec3 stopped = boss.position();
            float health = f.player.getHealth();
            boss.kneel(60);
            boss.advanceBattle(start + (long) Math.ceil(lunge.endsAt() * 20.0 / boss.actionSpeed()));
            boss.tick();
            report.check(boss.position().distanceTo(stopped) < 1.0e-6
                            && f.player.getHealth() == health,
                    "Stagger cancels an in-progress step and its pending contact");
        }
    }

    /**
     * Checks the charged vertical lunge: the phase-three scripted opening at four separations, the
     * 8-block limit that decides whether a phase-two charged stroke starts, the direction locked
     * at release, collision with a wall, and cancellation by stagger.
     */
    private void chargedVerticalLunge(ServerLevel level) {
        AttackLunge lunge = RedMistBossRules.CHARGED_VERTICAL_LUNGE;
        for (double separation : new double[] {2.0, 3.0, 5.5, 8.0}) {
            try (Fixture f = new Fixture(level)) {
                RedMistBossEntity boss = f.boss;
                f.phaseThree();
                f.player.setPos(f.origin.add(0.0, 0.0, separation));
                boss.advanceBattle(boss.actionEndsAt());
                report.check(boss.openingAttack() && boss.chargedAttack()
                                && boss.stroke() == RedMistBossRules.Stroke.VERTICAL,
                        "Third-phase scripted full charge uses the shared vertical lunge");
                // Release is measured in raw ticks from chargeStartedAt. The hit adds the charge,
                // 20 ticks per second, to the speed-scaled lunge end, because charging time is not
                // divided by action speed.
                long release = (long) Math.ceil(boss.chargeStartedAt()
                        + boss.plannedChargeSeconds() * 20.0);
                long hit = boss.actionStartedAt() + (long) Math.ceil(lunge.endsAt()
                        * 20.0 / boss.actionSpeed() + boss.plannedChargeSeconds() * 20.0);
                boss.setDeltaMovement(0.3, 0.0, 0.3);
                boss.getMoveControl().setWantedPosition(boss.getX() + 8.0, boss.getY(), boss.getZ(),
                        1.69);
                boss.advanceBattle(release - 1L);
                boss.tick();
                float health = f.player.getHealth();
                report.check(boss.position().distanceTo(f.origin) < 1.0e-6
                                && boss.getNavigation().isDone(),
                        "Charged preparation and hold cancel navigation and momentum without changing the original release clock");
                // Only the 8-block sample defends, so both the damage branch and the parry branch
                // are taken on the same lunge.
                boolean defend = separation == 8.0;
                if (defend) ActionController.input(f.player, new ActionInput(ActionInput.Button.USE,
                        true), level.getGameTime());
                boss.advanceBattle(hit);
                // The opening charge is 1.0 s (openingFray checks plannedChargeSeconds == 1.0), so
                // the expected damage is the phase-three vertical charge at 1.0.
                double damage = RedMistBossRules.chargedDamage(RedMistBossRules.Phase.THREE,
                        RedMistBossRules.Stroke.VERTICAL, 1.0);
                report.check(boss.position().distanceTo(f.origin.add(0.0, 0.0, lunge.distance(separation)))
                                < 1.0e-6 && (defend
                                ? f.player.getHealth() == health && boss.meleeParryCount() == 1
                                : Math.abs((health - f.player.getHealth()) - damage) < 0.001),
                        "Charged blade and final ground contact resolve once with elastic 0..5 travel: "
                                + separation);
                float after = f.player.getHealth();
                Vec3 stopped = boss.position();
                boss.advanceBattle(hit);
                boss.tick();
                report.check(f.player.getHealth() == after
                                && boss.position().distanceTo(stopped) < 1.0e-6,
                        "Combined blade/shock cannot double-hit or keep moving after the original impact");
            }
        }

        // A phase-two setup: the first threshold hit and the end of the transformation, then the
        // story pause is switched on and off before reseeding.
        try (Fixture f = new Fixture(level)) {
            RedMistBossEntity boss = f.boss;
            boss.hurtServer(level, f.contact(), 500.0F);
            long tick = boss.actionEndsAt();
            boss.advanceBattle(tick++);
            boss.setStoryPaused(true);
            boss.setStoryPaused(false);
            // Finds the first seed whose first draw makes a phase-two stroke charged. The boss
            // random is seeded with it so the next choice is a charged vertical.
            long seed = 0L;
            while (seed < 10_000L && !RedMistBossRules.chargesStroke(RedMistBossRules.Phase.TWO,
                    RandomSource.create(seed).nextDouble())) seed++;
            if (seed == 10_000L) throw new IllegalStateException("No charged P2 seed");
            boss.getRandom().setSeed(seed);
            // At 8.001 blocks the boss must keep pursuing; at exactly 8 blocks the charged
            // vertical starts.
            f.player.setPos(f.origin.add(0.0, 0.0, 8.001));
            boss.advanceBattle(tick++);
            report.check(boss.motion() == RedMistBossEntity.Motion.PURSUING,
                    "Charged vertical does not start beyond eight blocks based on ground shock reach");
            f.player.setPos(f.origin.add(0.0, 0.0, 8.0));
            boss.advanceBattle(tick);
            report.check(boss.chargedAttack() && boss.motion() == RedMistBossEntity.Motion.ATTACKING,
                    "P2 charged vertical starts at eight blocks with its independently sampled charge duration");
        }

        // The full 1.0 s opening charge gives 20 extra ticks, so the hit tick is computed with a
        // fixed 20.0. The player stands at +X 8 at release and then moves to 0.25 (crossed) or 18
        // (retreated).
        for (boolean behind : new boolean[] {false, true}) {
            try (Fixture f = new Fixture(level)) {
                RedMistBossEntity boss = f.boss;
                f.phaseThree();
                f.player.setPos(f.origin.add(0.0, 0.0, 8.0));
                boss.advanceBattle(boss.actionEndsAt());
                long release = (long) Math.ceil(boss.chargeStartedAt()
                        + boss.plannedChargeSeconds() * 20.0);
                long hit = boss.actionStartedAt() + (long) Math.ceil(lunge.endsAt()
                        * 20.0 / boss.actionSpeed() + 20.0);
                f.player.setPos(f.origin.add(8.0, 0.0, 0.0));
                boss.advanceBattle(release);
                float yaw = boss.getYRot();
                f.player.setPos(f.origin.add(behind ? 0.25 : 18.0, 0.0, 0.0));
                float health = f.player.getHealth();
                boss.advanceBattle(hit);
                // A boss at origin + 5 along X shows the travel was fixed at release for the
                // 8-block separation, and the yaw must not change afterwards.
                report.check(boss.position().distanceTo(f.origin.add(5.0, 0.0, 0.0)) < 1.0e-6
                                && boss.getYRot() == yaw && (behind
                                ? f.player.getHealth() < health
                                : f.player.getHealth() == health),
                        "Charged release locks direction/distance and tests the swept blade once without chasing a retreating player");
            }
        }

        // The same 2-block wall setup as the ordinary vertical, now for the charged lunge: the
        // boss must stop at z + 1.2 and neither blade nor shock may damage through the wall.
        try (Fixture f = new Fixture(level)) {
            RedMistBossEntity boss = f.boss;
            f.phaseThree();
            f.player.setPos(f.origin.add(0.0, 0.0, 8.0));
            boss.advanceBattle(boss.actionEndsAt());
            long hit = boss.actionStartedAt() + (long) Math.ceil(lunge.endsAt()
                    * 20.0 / boss.actionSpeed() + 20.0);
            LinkedHashMap<BlockPos, BlockState> wall = new LinkedHashMap<>();
            try {
                for (int x = -1; x <= 1; x++) {
                    for (int y = 0; y < 3; y++) {
                        BlockPos p = BlockPos.containing(f.origin).offset(x, y, 2);
                        BlockState old = level.getBlockState(p);
                        if (old.hasBlockEntity()) throw new IllegalStateException(
                                "Charged lunge wall intersects block entity");
                        wall.put(p, old);
                        level.setBlock(p, Blocks.STONE.defaultBlockState(), 18);
                    }
                }
                float health = f.player.getHealth();
                boss.advanceBattle(hit);
                report.check(Math.abs(boss.getZ() - f.origin.z - 1.2) < 1.0e-5
                                && f.player.getHealth() == health,
                        "Charged five-block lunge respects native collision and cannot apply blade/shock damage through the wall");
            } finally {
                wall.forEach((savedPos, savedState) -> level.setBlock(savedPos, savedState, 18));
            }
        }

        // Release after the full 20-tick charge, then a stagger: the boss stops attacking, stays
        // where it stood at release and the combined contact never lands.
        try (Fixture f = new Fixture(level)) {
            RedMistBossEntity boss = f.boss;
            f.phaseThree();
            f.player.setPos(f.origin.add(0.0, 0.0, 8.0));
            boss.advanceBattle(boss.actionEndsAt());
            long release = (long) Math.ceil(boss.chargeStartedAt() + 20.0);
            long hit = boss.actionStartedAt() + (long) Math.ceil(lunge.endsAt()
                    * 20.0 / boss.actionSpeed() + 20.0);
            boss.advanceBattle(release);
            boss.kneel(60);
            Vec3 stopped = boss.position();
            float health = f.player.getHealth();
            boss.tick();
            boss.advanceBattle(hit);
            report.check(boss.motion() != RedMistBossEntity.Motion.ATTACKING
                            && boss.position().distanceTo(stopped) < 1.0e-6
                            && f.player.getHealth() == health,
                    "Stagger cancels the charged lunge and pending combined contact");
        }
    }

    /**
     * Checks the thrust cylinder swept by 3 blocks along its axis for a level axis along Z, one
     * along X and one tilted; samples are placed in the volume's right/up/axis frame.
     */
    private void thrustLungeGeometry() {
        ThrustRange thrust = MimicryWeaponActions.THRUST;
        for (Vec3 axis : new Vec3[] {
                new Vec3(0.0, 0.0, 1.0), new Vec3(1.0, 0.0, 0.0),
                new Vec3(0.6, -0.3, 0.8).normalize()}) {
            final ThrustRange.Volume volume = thrust.at(Vec3.ZERO, axis, thrust.length());
            final Vec3 travel = axis.scale(3.0);
            // Rows are (right, up, axis, expected). They bracket the far cap (7.99 in, 8.01 out),
            // the flat rear cap (−0.01 out) and the radius (0.69 in, 0.71 out). The last row is
            // 0.55 right and 0.55 up, a distance √(0.55² + 0.55²) ≈ 0.78 from the axis, so it must
            // be outside even though each component alone would be inside.
            for (double[] sample : new double[][] {
                    {0.0, 0.0, 0.1, 1.0}, {0.0, 0.0, 7.99, 1.0}, {0.0, 0.0, 8.01, 0.0},
                    {0.0, 0.0, -0.01, 0.0}, {0.69, 0.0, 4.0, 1.0}, {0.71, 0.0, 4.0, 0.0},
                    {0.55, 0.55, 4.0, 0.0}}) {
                final Vec3 p = volume.right().scale(sample[0]).add(volume.up().scale(sample[1]))
                        .add(axis.scale(sample[2]));
                final AABB box = new AABB(p, p).inflate(0.001);
                report.check(volume.containsSwept(box, travel) == (sample[3] == 1.0)
                                && volume.containsSwept(box, Vec3.ZERO) == volume.contains(box),
                        "Swept thrust retains circular width and flat caps under yaw/pitch: "
                                + Arrays.toString(sample));
            }
            // A sideways travel of 3 blocks to the right: the midpoint sits 1.5 blocks from both
            // end cylinders, so only the swept segment between them may contain it.
            final Vec3 across = volume.right().scale(3.0);
            final Vec3 midpoint = axis.scale(2.0).add(across.scale(0.5));
            final AABB box = new AABB(midpoint, midpoint).inflate(0.01);
            report.check(!volume.contains(box) && !thrust.at(across, axis, thrust.length())
                            .contains(box) && volume.containsSwept(box, across),
                    "Swept thrust includes the actual segment between endpoint cylinders");
        }
    }

    /**
     * Brings a fresh fixture into an ordinary thrust: the vertical stroke branches into the
     * horizontal stroke, the horizontal stroke reaches its strike, the player moves 5 blocks to
     * +X, and the horizontal stroke branches into the thrust. Each advance uses the
     * actionStartedAt of the current stroke.
     */
    private void beginOrdinaryThrust(Fixture f) {
        RedMistBossEntity boss = f.boss;
        f.player.setPos(f.origin.add(0.0, 0.0, 2.0));
        boss.advanceBattle(f.level.getGameTime());
        boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                MimicryAttackDefinition.INSTANCE.verticalTransferSeconds() * 20.0
                        / boss.actionSpeed()));
        report.check(boss.stroke() == RedMistBossRules.Stroke.HORIZONTAL,
                "Thrust fixture enters the real horizontal combo stage");
        boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                MimicryAttackDefinition.INSTANCE.horizontalStrikeSeconds() * 20.0
                        / boss.actionSpeed()));
        // The player moves after the horizontal strike and before the branch, so a thrust facing
        // of yaw −90 shows that the horizontal stroke's facing lock did not carry over.
        f.player.setPos(boss.position().add(5.0, 0.0, 0.0));
        boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                MimicryAttackDefinition.INSTANCE.horizontalTransferSeconds() * 20.0
                        / boss.actionSpeed()));
        report.check(boss.stroke() == RedMistBossRules.Stroke.THRUST && !boss.chargedAttack()
                        && Math.abs(boss.getYRot() + 90.0F) < 0.001,
                "Horizontal-to-thrust branch releases the previous stroke's facing lock");
        // The earlier strokes may have hit the player; clearing the hurt cooldown lets the thrust
        // contact land at full value.
        f.player.invulnerableTime = 0;
    }

    /**
     * Checks the ordinary thrust step at five separations: a still windup, no damage before the
     * marker, a step given by lunge.distance (at least two blocks, at most three, per the
     * message), one contact of 32.5 or one parry, and no repeat. Further fixtures cover
     * retargeting during the windup, collision and stagger.
     */
    private void ordinaryThrustLunge(ServerLevel level) {
        AttackLunge lunge = RedMistBossRules.THRUST_LUNGE;
        for (double separation : new double[] {1.5, 2.0, 3.5, 5.0, 8.0}) {
            try (Fixture f = new Fixture(level)) {
                beginOrdinaryThrust(f);
                RedMistBossEntity boss = f.boss;
                Vec3 origin = boss.position();
                f.player.setPos(origin.add(separation, 0.0, 0.0));
                long start = boss.actionStartedAt();
                long release = start + (long) Math.ceil(lunge.startsAt() * 20.0 / boss.actionSpeed());
                long contact = start + (long) Math.ceil(lunge.endsAt() * 20.0 / boss.actionSpeed());
                boss.setDeltaMovement(0.2, 0.0, 0.2);
                boss.getMoveControl().setWantedPosition(origin.x + 8.0, origin.y, origin.z, 1.3);
                boss.advanceBattle(release - 1L);
                boss.tick();
                report.check(boss.position().distanceTo(origin) < 1.0e-6
                                && boss.getNavigation().isDone(),
                        "Ordinary thrust windup cancels horizontal navigation and momentum");
                float before = f.player.getHealth();
                boss.advanceBattle(release);
                report.check(f.player.getHealth() == before,
                        "Thrust release cannot deal damage before its original marker");
                // The 3.5-block sample defends; the player is aimed at the boss first so the
                // defense faces the incoming thrust.
                boolean defend = separation == 3.5;
                if (defend) {
                    aim(f.player, boss);
                    ActionController.input(f.player, new ActionInput(ActionInput.Button.USE,
                            true), level.getGameTime());
                }
                boss.advanceBattle(contact);
                report.check(boss.position().distanceTo(origin.add(lunge.distance(separation), 0.0, 0.0))
                                < 1.0e-6,
                        "Ordinary thrust elastic step preserves two blocks and caps at three: "
                                + separation);
                report.check(defend
                                ? f.player.getHealth() == before && boss.meleeParryCount() == 1
                                : Math.abs((before - f.player.getHealth()) - 32.5) < 0.001,
                        "Thrust original marker resolves one ordinary contact/parry: " + separation);
                float after = f.player.getHealth();
                Vec3 stopped = boss.position();
                boss.advanceBattle(contact);
                boss.tick();
                boss.advanceBattle(contact + 1L);
                report.check(f.player.getHealth() == after
                                && boss.position().distanceTo(stopped) < 1.0e-6,
                        "Thrust recovery neither repeats damage nor leaks forward momentum");
            }
        }

        // The player moves to −Z 5 during the windup, so the thrust turns to face −Z and locks a
        // 3-block step. It then moves either to z − 0.25, which the boss passes over, or to +X 5,
        // off the thrust axis.
        for (boolean behind : new boolean[] {false, true}) {
            try (Fixture f = new Fixture(level)) {
                beginOrdinaryThrust(f);
                RedMistBossEntity boss = f.boss;
                Vec3 origin = boss.position();
                long start = boss.actionStartedAt();
                long release = start + (long) Math.ceil(lunge.startsAt() * 20.0 / boss.actionSpeed());
                f.player.setPos(origin.add(0.0, 0.0, -5.0));
                boss.advanceBattle(release);
                float yaw = boss.getYRot();
                f.player.setPos(origin.add(behind ? new Vec3(0.0, 0.0, -0.25)
                        : new Vec3(5.0, 0.0, 0.0)));
                float health = f.player.getHealth();
                boss.advanceBattle(start + (long) Math.ceil(lunge.endsAt() * 20.0 / boss.actionSpeed()));
                report.check(boss.position().distanceTo(origin.add(0.0, 0.0, -3.0)) < 1.0e-6
                                && Math.abs(boss.getYRot() - yaw) < 0.001,
                        "Thrust retargets in its own windup and then fixes both direction and distance");
                report.check(behind ? Math.abs((health - f.player.getHealth()) - 32.5) < 0.001
                                : health == f.player.getHealth(),
                        "Thrust checks the current target box against the traveled cylinder, with no post-release homing");
            }
        }

        // A 3-wide, 3-high wall 2 blocks along +X. The thrust must stop at x + 1.2 and deal no
        // damage through the wall.
        try (Fixture f = new Fixture(level)) {
            beginOrdinaryThrust(f);
            RedMistBossEntity boss = f.boss;
            Vec3 origin = boss.position();
            LinkedHashMap<BlockPos, BlockState> wall = new LinkedHashMap<>();
            try {
                for (int z = -1; z <= 1; z++) {
                    for (int y = 0; y < 3; y++) {
                        BlockPos p = BlockPos.containing(origin).offset(2, y, z);
                        BlockState old = level.getBlockState(p);
                        if (old.hasBlockEntity()) throw new IllegalStateException(
                                "Thrust wall intersects a block entity");
                        wall.put(p, old);
                        level.setBlock(p, Blocks.STONE.defaultBlockState(), 18);
                    }
                }
                float health = f.player.getHealth();
                boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                        lunge.endsAt() * 20.0 / boss.actionSpeed()));
                report.check(Math.abs(boss.getX() - origin.x - 1.2) < 1.0e-5
                                && f.player.getHealth() == health,
                        "Collision clips thrust movement and the original wall check still rejects blocked damage");
            } finally {
                wall.forEach((savedPos, savedState) -> level.setBlock(savedPos, savedState, 18));
            }
        }

        // A stagger right after release keeps the boss where it was at release and clears the
        // pending contact.
        try (Fixture f = new Fixture(level)) {
            beginOrdinaryThrust(f);
            RedMistBossEntity boss = f.boss;
            long start = boss.actionStartedAt();
            boss.advanceBattle(start + (long) Math.ceil(lunge.startsAt() * 20.0 / boss.actionSpeed()));
            Vec3 stopped = boss.position();
            float health = f.player.getHealth();
            boss.kneel(60);
            boss.advanceBattle(start + (long) Math.ceil(lunge.endsAt() * 20.0 / boss.actionSpeed()));
            boss.tick();
            report.check(boss.position().distanceTo(stopped) < 1.0e-6
                            && f.player.getHealth() == health,
                    "Stagger clears the pending thrust lunge and its contact");
        }
    }
    /**
     * Finds the first seed that, starting from its first draw, does not replace the phase-three
     * combo with a dash and whose regular combo has a charge above zero on its third stroke. The
     * third stroke is the thrust, as beginOrdinaryThrust shows the order vertical, horizontal,
     * thrust.
     */
    static long chargedThrustSeed() {
        for (long seed = 0L; seed < 10_000L; seed++) {
            RandomSource random = RandomSource.create(seed);
            if (!RedMistBossRules.replacesComboWithDash(RedMistBossRules.Phase.THREE,
                    random.nextDouble()) && RedMistBossRules.regularCombo(
                    RedMistBossRules.Phase.THREE, random::nextDouble).get(2).chargeSeconds() > 0.0) {
                return seed;
            }
        }
        throw new IllegalStateException("No regular charged thrust seed");
    }

    /**
     * Brings a phase-three fixture into a charged thrust. With fullCharge the scripted opening is
     * kept, whose planned charge is 1.0 s. Otherwise the story pause is switched on and off and
     * the boss random is seeded from chargedThrustSeed before the preparation ends.
     */
    private void beginChargedThrust(Fixture f, double separation, boolean fullCharge) {
        f.phaseThree();
        RedMistBossEntity boss = f.boss;
        long start = boss.actionEndsAt();
        if (!fullCharge) {
            boss.setStoryPaused(true);
            boss.setStoryPaused(false);
            boss.getRandom().setSeed(chargedThrustSeed());
        }
        boss.advanceBattle(start);
        // Stage 0 advances to the vertical→horizontal branch. Stage 1 first advances to the
        // horizontal strike, places the player at the separation, then advances to the
        // horizontal→thrust branch. Charged strokes add TRANSFORM_SECONDS to each stroke time, and
        // the planned charge is added in unscaled ticks.
        for (int stage = 0; stage < 2; stage++) {
            double branch = stage == 0
                    ? MimicryAttackDefinition.INSTANCE.verticalTransferSeconds()
                    : MimicryAttackDefinition.INSTANCE.horizontalTransferSeconds();
            if (stage == 1) {
                double strike = MimicryAttackDefinition.INSTANCE.horizontalStrikeSeconds()
                        + (boss.chargedAttack() ? MimicryTransformDefinition.TRANSFORM_SECONDS : 0.0);
                boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(strike * 20.0
                        / boss.actionSpeed() + boss.plannedChargeSeconds() * 20.0));
                // The player is placed after the horizontal strike so that stroke cannot hit it at
                // the sampled separation, and so the thrust aims at the new position.
                f.player.setPos(boss.position().add(separation, 0.0, 0.0));
            }
            boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil((branch
                    + (boss.chargedAttack() ? MimicryTransformDefinition.TRANSFORM_SECONDS : 0.0))
                    * 20.0 / boss.actionSpeed() + boss.plannedChargeSeconds() * 20.0));
        }
        // A facing of yaw −90 toward the player at +X is required even at 21 and 23 blocks, beyond
        // the seven-block distance the message mentions.
        report.check(boss.stroke() == RedMistBossRules.Stroke.THRUST && boss.chargedAttack()
                        && !boss.dashAttack()
                        && Math.abs(boss.getYRot() + 90.0F) < 0.001,
                "Horizontal enters charged thrust directly and unlocks facing even beyond seven blocks");
        f.player.invulnerableTime = 0;
    }

    /**
     * Runs the charged thrust at five separations for both the scripted full charge and a regular
     * partial charge. Travel and reach are checked separately: the boss moves a fixed distance and
     * the blade reaches a further distance that grows with the charge.
     */
    private void chargedThrustLunge(ServerLevel level) {
        AttackLunge lunge = RedMistBossRules.CHARGED_THRUST_LUNGE;
        for (boolean full : new boolean[] {false, true}) {
            for (double separation : new double[] {0.5, 7.0, 7.01, 21.0, 23.0}) {
                try (Fixture f = new Fixture(level)) {
                    beginChargedThrust(f, separation, full);
                    RedMistBossEntity boss = f.boss;
                    Vec3 origin = boss.position();
                    // Release is in raw ticks after chargeStartedAt; the hit adds the charge to
                    // the speed-scaled lunge end, as for the charged vertical.
                    long release = (long) Math.ceil(boss.chargeStartedAt()
                            + boss.plannedChargeSeconds() * 20.0);
                    long hit = boss.actionStartedAt() + (long) Math.ceil(lunge.endsAt()
                            * 20.0 / boss.actionSpeed() + boss.plannedChargeSeconds() * 20.0);
                    boss.setDeltaMovement(0.2, 0.0, 0.2);
                    boss.getMoveControl().setWantedPosition(origin.x + 8.0, origin.y, origin.z,
                            1.69);
                    boss.advanceBattle(release - 1L);
                    boss.tick();
                    report.check(boss.position().distanceTo(origin) < 1.0e-6
                                    && boss.getNavigation().isDone(),
                            "Charged thrust preparation and hold stay stationary at every sampled charge");
                    float health = f.player.getHealth();
                    boss.advanceBattle(hit);
                    // Travel is the separation plus one block, capped at 8. For example, 0.5 gives
                    // 1.5 and leaves the boss 1 block past the player; 7.0 and anything farther
                    // give 8.
                    double travel = Math.min(separation + 1.0, 8.0);
                    // Reach is 7 blocks scaled by the charge multiplier. For example, at 21
                    // blocks, travel 8 needs a reach of at least 13, a multiplier of at least 13/7
                    // ≈ 1.86, for expectedHit to be true.
                    double reach = 7.0 * RedMistBossRules.chargedRangeMultiplier(
                            boss.plannedChargeSeconds());
                    boolean expectedHit = separation <= travel + reach;
                    double damage = RedMistBossRules.chargedDamage(boss.phase(),
                            boss.stroke(), boss.plannedChargeSeconds());
                    // For separations up to 7 the boss must end exactly 1 block beyond the player
                    // along X.
                    report.check(boss.position().distanceTo(origin.add(travel, 0.0, 0.0)) < 1.0e-6
                                    && (separation > 7.0 || Math.abs(boss.getX()
                                    - f.player.getX() - 1.0) < 1.0e-6),
                            "Charged thrust actor crosses by one block below seven and travels at most eight: "
                                    + separation);
                    report.check(Math.abs((health - f.player.getHealth())
                                    - (expectedHit ? damage : 0.0)) < 0.001,
                            "Charged thrust swept contact hits crossed targets and separates fixed travel from charged reach: "
                                    + separation + "/" + full);
                    // Repeating the hit tick, advancing one more and running a real entity tick
                    // must change neither health nor position.
                    float after = f.player.getHealth();
                    Vec3 stopped = boss.position();
                    boss.advanceBattle(hit);
                    boss.advanceBattle(hit + 1L);
                    boss.tick();
                    report.check(f.player.getHealth() == after
                                    && boss.position().distanceTo(stopped) < 1.0e-6,
                            "Charged thrust resolves exactly one contact and leaves no recovery drift");
                }
            }
        }

        // Uses the full-charge thrust at 7 blocks with the player moved to −Z 7 during the charge,
        // so the thrust locks toward −Z with 8 blocks of travel. With defense the player faces +Z
        // back at the boss and presses USE; without it the player moves sideways to +X 7.
        for (boolean defend : new boolean[] {false, true}) {
            try (Fixture f = new Fixture(level)) {
                beginChargedThrust(f, 7.0, true);
                RedMistBossEntity boss = f.boss;
                Vec3 origin = boss.position();
                long release = (long) Math.ceil(boss.chargeStartedAt() + 20.0);
                long hit = boss.actionStartedAt() + (long) Math.ceil(lunge.endsAt()
                        * 20.0 / boss.actionSpeed() + 20.0);
                f.player.setPos(origin.add(0.0, 0.0, -7.0));
                boss.advanceBattle(release);
                float yaw = boss.getYRot();
                if (defend) {
                    f.player.setYRot(0.0F);
                    f.player.setXRot(0.0F);
                    ActionController.input(f.player, new ActionInput(ActionInput.Button.USE,
                            true), level.getGameTime());
                } else {
                    f.player.setPos(origin.add(7.0, 0.0, 0.0));
                }
                float health = f.player.getHealth();
                boss.advanceBattle(hit);
                // The boss must end 8 blocks along −Z with its release yaw, for both defense and
                // sidestep.
                report.check(boss.position().distanceTo(origin.add(0.0, 0.0, -8.0)) < 1.0e-6
                                && boss.getYRot() == yaw,
                        "Charged thrust follows through charge, then fixes its own direction and eight-block plan");
                // Neither branch may lose health. Only the defending branch counts one parry,
                // while the sidestep escapes because the direction was fixed at release.
                report.check(f.player.getHealth() == health
                                && boss.meleeParryCount() == (defend ? 1 : 0),
                        "Crossing retains a single frontal parry; lateral movement after release can evade");
            }
        }

        // A wider and taller wall (5 wide, 4 high) 2 blocks ahead along +X, with the player 21
        // blocks away. The boss must stop at x + 1.2 and the extended charged reach must not pass
        // through the wall.
        try (Fixture f = new Fixture(level)) {
            beginChargedThrust(f, 21.0, true);
            RedMistBossEntity boss = f.boss;
            Vec3 origin = boss.position();
            LinkedHashMap<BlockPos, BlockState> wall = new LinkedHashMap<>();
            try {
                for (int z = -2; z <= 2; z++) {
                    for (int y = 0; y < 4; y++) {
                        BlockPos p = BlockPos.containing(origin).offset(2, y, z);
                        BlockState old = level.getBlockState(p);
                        if (old.hasBlockEntity()) throw new IllegalStateException(
                                "Charged thrust wall intersects a block entity");
                        wall.put(p, old);
                        level.setBlock(p, Blocks.STONE.defaultBlockState(), 18);
                    }
                }
                float health = f.player.getHealth();
                boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                        16.0 / boss.actionSpeed() + 20.0));
                report.check(Math.abs(boss.getX() - origin.x - 1.2) < 1.0e-5
                                && f.player.getHealth() == health,
                        "Charged thrust collision shortens actual movement and cannot extend its damage through a wall");
            } finally {
                wall.forEach((savedPos, savedState) -> level.setBlock(savedPos, savedState, 18));
            }
        }

        // Stagger right after the full charge's release, then a jump to the hit tick and an entity
        // tick: no movement and no contact remain.
        try (Fixture f = new Fixture(level)) {
            beginChargedThrust(f, 7.0, true);
            RedMistBossEntity boss = f.boss;
            long hit = boss.actionStartedAt() + (long) Math.ceil(16.0 / boss.actionSpeed() + 20.0);
            boss.advanceBattle((long) Math.ceil(boss.chargeStartedAt() + 20.0));
            boss.kneel(60);
            Vec3 stopped = boss.position();
            float health = f.player.getHealth();
            boss.advanceBattle(hit);
            boss.tick();
            report.check(boss.position().distanceTo(stopped) < 1.0e-6
                            && f.player.getHealth() == health,
                    "Interrupting a charged thrust clears remaining movement and its pending contact");
        }
    }

    private void movementAndFacing(ServerLevel level) {
        // Assigned by the first fixture of each loop pass and read by the second, so each attack
        // measurement is compared with a pursuit measured in the same phase.
        double pursuingDistance;
        for (boolean charged : new boolean[] {false, true}) {
            try (Fixture fixture = new Fixture(level)) {
                RedMistBossEntity boss = fixture.boss;
                long tick = level.getGameTime();
                // For the charged pass, the boss enters phase three and the preparation is
                // replaced by a stagger, so the measured tick uses the regular phase-three choice
                // and not the opening.
                if (charged) {
                    fixture.phaseThree();
                    boss.kneel(60);
                    tick = boss.actionEndsAt();
                    boss.advanceBattle(tick++);
                }
                fixture.player.setPos(fixture.origin.add(0.0, 0.0, 12.0));
                // Movement is measured from rest on the floor: gravity is switched back on and any
                // velocity cleared before the single real tick.
                groundForMovement(boss);
                boss.getRandom().setSeed(regularChoiceSeed(false));
                boss.advanceBattle(tick);
                Vec3 before = boss.position();
                boss.tick();
                // horizontalDistance ignores vertical movement, so settling on the floor does not
                // count as travel.
                pursuingDistance = boss.position().subtract(before).horizontalDistance();
                report.check(pursuingDistance > 0.0
                                && boss.motion() == RedMistBossEntity.Motion.PURSUING,
                        "Pursuit baseline uses real navigation, move control and ground travel");
            }

            try (Fixture fixture = new Fixture(level)) {
                RedMistBossEntity boss = fixture.boss;
                // The charged branch advances from the opening charged vertical to its branch into
                // the next stroke; the ordinary branch does the same from an ordinary vertical.
                // testedStroke is whatever stroke results.
                if (charged) {
                    fixture.phaseThree();
                    boss.advanceBattle(boss.actionEndsAt());
                    boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                            (MimicryAttackDefinition.INSTANCE.verticalTransferSeconds()
                                    + MimicryTransformDefinition.TRANSFORM_SECONDS) * 20.0
                                    / boss.actionSpeed()
                                    + boss.plannedChargeSeconds() * 20.0));
                } else {
                    boss.advanceBattle(level.getGameTime());
                    boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                            MimicryAttackDefinition.INSTANCE.verticalTransferSeconds() * 20.0
                                    / boss.actionSpeed()));
                }
                RedMistBossRules.Stroke testedStroke = boss.stroke();
                long tick = boss.actionStartedAt();
                fixture.player.setPos(fixture.origin.add(0.0, 0.0, 12.0));
                groundForMovement(boss);
                boss.advanceBattle(tick + 1L);
                Vec3 before = boss.position();
                boss.tick();
                double attackingDistance = boss.position().subtract(before).horizontalDistance();
                // One tick of attack movement from rest must be half of one tick of pursuit,
                // within 0.001 of the ratio.
                report.check(Math.abs(attackingDistance / pursuingDistance - 0.5) < 0.001,
                        "Attack ground displacement is half the same phase's pursuit from rest: charged="
                                + charged + ", pursuit=" + pursuingDistance + ", attack="
                                + attackingDistance);
                // Release for a charged stroke is the end of its charge in raw ticks; for an
                // ordinary stroke it is the windup of this stroke (selected by ordinal), scaled by
                // action speed.
                long release = (long) Math.ceil(charged
                        ? boss.chargeStartedAt() + boss.plannedChargeSeconds() * 20.0
                        : tick + MimicryTransformDefinition.windup(testedStroke.ordinal()) * 20.0
                        / boss.actionSpeed());
                // The player moves to +X 12 and 2 blocks up one tick before release; the boss
                // facing must follow (yaw below −80, pitch negative, i.e. looking up) and a real
                // entity tick must not replace it.
                fixture.player.setPos(fixture.origin.add(12.0, 2.0, 0.0));
                groundForMovement(boss);
                boss.advanceBattle(release - 1L);
                float preparingYaw = boss.getYRot();
                float preparingPitch = boss.getXRot();
                boss.tick();
                report.check(preparingYaw < -80.0F && preparingPitch < 0.0F
                                && Math.abs(Mth.wrapDegrees(boss.getYRot() - preparingYaw)) < 0.001
                                && Math.abs(boss.getXRot() - preparingPitch) < 0.001,
                        "Preparation follows the moved target without navigation or LookControl replacing its facing");

                boss.advanceBattle(release);
                float lockedYaw = boss.getYRot();
                float lockedPitch = boss.getXRot();
                // After release the player moves behind the boss to −X. The boss's travel vector
                // must point toward the player (positive dot product) while head, body and pitch
                // stay at their release values.
                fixture.player.setPos(fixture.origin.add(-12.0, 0.5, 0.0));
                groundForMovement(boss);
                boss.advanceBattle(release + 1L);
                Vec3 beforeRelease = boss.position();
                boss.tick();
                Vec3 travel = boss.position().subtract(beforeRelease);
                report.check(travel.dot(fixture.player.position().subtract(beforeRelease)) > 0.0
                                && Math.abs(Mth.wrapDegrees(boss.getYRot() - lockedYaw)) < 0.001
                                && Math.abs(Mth.wrapDegrees(boss.yBodyRot - lockedYaw)) < 0.001
                                && Math.abs(boss.getXRot() - lockedPitch) < 0.001,
                        "Released attacks travel toward a target behind them while retaining blade/body facing");

                MimicryAttackDefinition config = MimicryAttackDefinition.INSTANCE;
                // The sample tick is one before the next branch. The check below confirms it falls
                // after the strike marker and after release, so it lands in recovery.
                double branch = (testedStroke == RedMistBossRules.Stroke.VERTICAL
                        ? config.verticalTransferSeconds() : config.horizontalTransferSeconds())
                        + (charged ? MimicryTransformDefinition.TRANSFORM_SECONDS : 0.0);
                long recoveryTick = tick + (long) Math.ceil(branch * 20.0 / boss.actionSpeed()
                        + boss.plannedChargeSeconds() * 20.0) - 1L;
                double strikeTick = tick + ((testedStroke == RedMistBossRules.Stroke.VERTICAL
                        ? config.verticalStrikeSeconds() : config.horizontalStrikeSeconds())
                        + (charged ? MimicryTransformDefinition.TRANSFORM_SECONDS : 0.0))
                        * 20.0 / boss.actionSpeed() + boss.plannedChargeSeconds() * 20.0;
                report.check(recoveryTick >= strikeTick && recoveryTick >= release,
                        "Facing recovery fixture samples after impact and before the next stroke");
                fixture.player.setPos(fixture.origin.add(0.0, 0.0, -12.0));
                boss.advanceBattle(recoveryTick);
                boss.tick();
                report.check(boss.motion() == RedMistBossEntity.Motion.ATTACKING
                                && boss.stroke() == testedStroke
                                && Math.abs(Mth.wrapDegrees(boss.getYRot() - lockedYaw)) < 0.001,
                        "The same stroke keeps its locked facing through recovery");

                // A queued MOVE_TO is set before the stagger; one real tick after kneel must move
                // the boss less than 0.00001 blocks.
                boss.getMoveControl().setWantedPosition(boss.getX() + 5.0, boss.getY(), boss.getZ(),
                        1.69);
                boss.kneel(60);
                before = boss.position();
                boss.tick();
                report.check(boss.position().subtract(before).horizontalDistance() < 1.0e-5,
                        "Stagger clears a MOVE_TO already queued before the AI state changed");
            }
        }
    }

    /**
     * Runs two consecutive pacing ticks with the player 3 blocks ahead and then 3 blocks to the
     * side. Each tick compares movement input with navigation speed and checks that head, body and
     * yaw follow the player.
     */
    private void pacingFacing(Fixture fixture) {
        RedMistBossEntity boss = fixture.boss;
        long tick = boss.actionStartedAt();
        for (int step = 1; step <= 2; step++) {
            fixture.player.setPos(boss.position().add(step == 1 ? new Vec3(0.0, 0.0, 3.0)
                    : new Vec3(3.0, 0.0, 0.0)));
            groundForMovement(boss);
            // Navigation is stopped before each advance so that the route used comes from this
            // pacing step.
            boss.getNavigation().stop();
            boss.advanceBattle(tick + step);
            float facing = boss.getYRot();
            boss.getNavigation().tick();
            boss.getMoveControl().tick();
            // The magnitude of strafe and forward input must equal getSpeed, so pacing moves at
            // full navigation speed, not at the half speed measured for attacks.
            report.check(boss.motion() == RedMistBossEntity.Motion.PACING
                            && boss.getSpeed() > 0.0F
                            && Math.abs(Math.hypot(boss.xxa, boss.zza) - boss.getSpeed()) < 1.0e-5,
                    "Red Mist pacing preserves navigation speed without applying the attack half-speed multiplier");
            Vec3 before = boss.position();
            boss.tick();
            // The yaw recorded right after advanceBattle must survive a full entity tick on body,
            // head and rotation while the boss moves more than 0.001 blocks.
            report.check(boss.position().subtract(before).horizontalDistance() > 0.001
                            && Math.abs(Mth.wrapDegrees(boss.getYRot() - facing)) < 0.001
                            && Math.abs(Mth.wrapDegrees(boss.yBodyRot - facing)) < 0.001
                            && Math.abs(Mth.wrapDegrees(boss.getYHeadRot() - facing)) < 0.001,
                    "Red Mist keeps body and head facing the moving player through a complete pacing tick: step="
                            + step);
        }
    }

    /**
     * Fixtures spawn the boss without gravity; this puts it on the floor at rest so a single tick
     * measures movement from a standstill.
     */
    private static void groundForMovement(RedMistBossEntity boss) {
        boss.setNoGravity(false);
        boss.setOnGround(true);
        boss.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Exit pause during a phase-three opening: pacing must continue past the old deadline, planted
     * and flying weapons must disappear, ranged counters and damage must be refused, and no dash
     * may start even at a distance.
     */
    private void pausedEncounter(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            fixture.phaseThree();
            List<PlantedMimicryEntity> planted = fixture.planted();
            fixture.boss.advanceBattle(fixture.boss.actionEndsAt());
            // One opening weapon is launched before the pause so there is something already in
            // flight to remove.
            RedMistOpeningWeapons.launch(fixture.boss, RedMistBossRules.Stroke.VERTICAL,
                    fixture.player);
            ArrayList<FlyingMimicryEntity> flying = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof FlyingMimicryEntity weapon
                        && fixture.boss.getUUID().equals(weapon.bossId())) flying.add(weapon);
            }
            fixture.boss.pauseForChallengeExit();
            Vec3 before = fixture.boss.position();
            float health = fixture.boss.getHealth();
            groundForMovement(fixture.boss);
            // 500 ticks past the start of the pacing action is well beyond its ordinary length.
            fixture.boss.advanceBattle(fixture.boss.actionStartedAt() + 500L);
            fixture.boss.tick();
            report.check(!fixture.boss.isRemoved() && !fixture.boss.isNoAi()
                            && fixture.boss.position().subtract(before).horizontalDistance() > 0.0
                            && fixture.boss.motion() == RedMistBossEntity.Motion.PACING
                            && planted.stream().allMatch(Entity::isRemoved)
                            && flying.stream().allMatch(Entity::isRemoved)
                            && !fixture.boss.receiveRangedCounter(false)
                            && !fixture.boss.hurtServer(level, fixture.contact(), 500.0F)
                            && fixture.boss.getHealth() == health,
                    "Exit pause keeps real pacing beyond its old deadline while blocking attacks, reactions and opening weapons");
            // The player moves 26 blocks away and the clock passes the timeout, which would
            // otherwise allow a dash triggered by distance.
            fixture.player.setPos(fixture.origin.add(0.0, 0.0, 26.0));
            fixture.boss.advanceBattle(fixture.boss.actionStartedAt() + 501L);
            report.check(fixture.boss.motion() == RedMistBossEntity.Motion.PACING
                            && !fixture.boss.dashAttack(),
                    "Exit pacing cannot become a distance-triggered dash even after its ordinary timeout");
        }

        // A pause during the transformation preparation: reaching its deadline and then taking a
        // small hit must not emit the burst; the check reads a negative transformationBurstAt as
        // no burst.
        try (Fixture fixture = new Fixture(level)) {
            fixture.boss.hurtServer(level, fixture.contact(), 500.0F);
            long deadline = fixture.boss.actionEndsAt();
            fixture.boss.pauseForChallengeExit();
            fixture.boss.advanceBattle(deadline);
            fixture.boss.hurtServer(level, fixture.contact(), 1.0F);
            report.check(fixture.boss.transformationBurstAt() < 0L,
                    "Exit pause cannot emit a pending transformation burst through either clock or damage callbacks");
        }
    }

    /**
     * Checks reactions to ranged attacks: a gun ray interrupts into a deflection, a wave triggers
     * a backstep, and both defer a pending phase change until the counter dash's stroke is
     * complete. Further fixtures cover melee slams, explosions and reflection of a real
     * projectile.
     */
    private void rangedCounters(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            RedMistBossEntity boss = fixture.boss;
            long now = level.getGameTime();
            boss.advanceBattle(now);
            aim(fixture.player, boss);
            // The supplier that always returns true is passed to GunResolver as its third
            // argument; the shot is aimed at the boss, and the diagnostic string in the message
            // lists what the ray did hit.
            GunResolver.resolve(fixture.player, false, () -> true);
            long start = boss.actionStartedAt();
            long end = boss.actionEndsAt();
            report.check(boss.motion() == RedMistBossEntity.Motion.DEFLECTING
                            && boss.getHealth() == 1200.0F,
                    "A real gun ray interrupts the current blade into deflection and cancels its damage: "
                            + gunDiagnostic(fixture));
            // A second shot during the deflection must leave both the start and end ticks
            // unchanged.
            GunResolver.resolve(fixture.player, false, () -> true);
            report.check(boss.actionStartedAt() == start && boss.actionEndsAt() == end,
                    "Additional ranged contacts cannot restart or extend the active reaction");
        }

        for (boolean wave : new boolean[] {false, true}) {
            try (Fixture fixture = new Fixture(level)) {
                RedMistBossEntity boss = fixture.boss;
                long now = level.getGameTime();
                boss.advanceBattle(now);
                boss.hurtServer(level, fixture.contact(), 500.0F);
                aim(fixture.player, boss);
                // The wave path calls the maximum-charge execution's "wave" marker directly, then
                // advances the wave by its travel time at maximum charge so it reaches the boss in
                // one step.
                if (wave) {
                    MookWave.maximumChargeExecution().onMarker(fixture.player,
                            new ActionTimeline.Event(0, "wave", now), () -> true);
                    MookWaveDefinition definition = MookWaveDefinition.INSTANCE;
                    MookWave.advance(fixture.player, now + definition.travelTicks(
                            definition.maximumChargeSeconds()));
                } else {
                    GunResolver.resolve(fixture.player, false, () -> true);
                }
                report.check(boss.phase() == RedMistBossRules.Phase.ONE
                                && boss.getHealth() == 800.0F
                                && boss.motion() == (wave
                                ? RedMistBossEntity.Motion.BACKSTEPPING
                                : RedMistBossEntity.Motion.DEFLECTING),
                        "Threshold-locked " + (wave ? "traveling wave" : "gun ray")
                                + " still interrupts into its proper ranged reaction");
                // Once the reaction ends the boss starts its counter dash in phase one; the
                // pending phase change waits for it.
                long responseEnd = boss.actionEndsAt();
                boss.advanceBattle(responseEnd);
                report.check(boss.phase() == RedMistBossRules.Phase.ONE
                                && boss.motion() == RedMistBossEntity.Motion.ATTACKING
                                && boss.dashAttack(),
                        "The pending phase waits until the ranged response has started its one counter dash");
                // The counter-dash blade lasts a full vertical stroke after the reaction ends. One
                // tick before that the boss is still in phase one; exactly at that tick phase two
                // starts transforming.
                long fullEnd = responseEnd + (long) Math.ceil(
                        MimicryAttackDefinition.INSTANCE.verticalSeconds() * 20.0 / boss.actionSpeed());
                boss.advanceBattle(fullEnd - 1L);
                report.check(boss.phase() == RedMistBossRules.Phase.ONE,
                        "The threshold-locked counter blade keeps its complete final recovery");
                boss.advanceBattle(fullEnd);
                report.check(boss.phase() == RedMistBossRules.Phase.TWO
                                && boss.motion() == RedMistBossEntity.Motion.TRANSFORMING,
                        "The phase transition follows the full deflect/backstep and counter-blade sequence");
            }
        }

        // Switches the owner to the Old Boys workshop weapon and calls its ATTACK "slam" marker
        // directly. This contact must deal ordinary damage and leave the boss attacking rather
        // than reacting to a ranged hit.
        try (Fixture fixture = new Fixture(level)) {
            RedMistBossEntity boss = fixture.boss;
            boss.advanceBattle(level.getGameTime());
            fixture.player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.OLD_BOYS_WORKSHOP.get()));
            // Fills the attack strength first so the slam is resolved at full strength.
            fixture.player.charge();
            aim(fixture.player, boss);
            WeaponActionRegistry.weapon("old_boys_workshop").actions()
                    .get(ActionInput.Button.ATTACK).behavior().onMarker(fixture.player,
                            new ActionTimeline.Event(0, "slam", level.getGameTime()),
                            () -> true);
            report.check(boss.getHealth() < 1200.0F
                            && boss.motion()
                            == RedMistBossEntity.Motion.ATTACKING,
                    "The actual Old Boys ground-slam contact deals ordinary damage without ranged counter classification");
            float before = boss.getHealth();
            // An explosion whose source is the owner: no health change and a backstep.
            boss.hurtServer(level, level.damageSources().explosion(fixture.player, fixture.player),
                    20.0F);
            report.check(boss.getHealth() == before
                            && boss.motion() == RedMistBossEntity.Motion.BACKSTEPPING,
                    "An owner-attributed explosion cancels its damage and selects backstep");
        }

        // A real snowball owned by the player runs through normal collision. It first ticks once
        // moving slowly away from the boss, then is placed 2 blocks in front of it moving 3 blocks
        // per tick into its box.
        try (Fixture fixture = new Fixture(level)) {
            Snowball projectile = EntityType.SNOWBALL.create(level, EntitySpawnReason.COMMAND);
            if (projectile == null) throw new IllegalStateException("Projectile fixture could not be created");
            fixture.extra.add(projectile);
            projectile.setOwner(fixture.player);
            projectile.setNoGravity(true);
            projectile.setPos(fixture.origin.add(0.0, 1.0, -4.0));
            projectile.setDeltaMovement(0.0, 0.0, -0.1);
            report.check(level.addFreshEntity(projectile),
                    "Projectile joins the actual collision pipeline");
            projectile.tick();
            projectile.setPos(fixture.origin.add(0.0, 1.0, -2.0));
            projectile.setDeltaMovement(0.0, 0.0, 3.0);
            projectile.tick();
            // After the collision the projectile must still exist, belong to the boss, travel into
            // the boss's forward half, and have put the boss into a deflection without damage.
            report.check(!projectile.isRemoved() && projectile.getOwner() == fixture.boss
                            && projectile.getDeltaMovement().dot(
                                    MeleeRange.forward(fixture.boss.getYRot())) > 0.0
                            && fixture.boss.motion()
                            == RedMistBossEntity.Motion.DEFLECTING
                            && fixture.boss.getHealth() == 1200.0F,
                    "Actual entity-projectile collision changes ownership and redirects into the boss's forward hemisphere");
        }
    }

    /**
     * Three real melee defenses in a row against the three strokes of a combo. The third must
     * cancel the rest of the attack, reset the count and start a 60-tick stagger with an exact end
     * tick.
     */
    private void parryAndRecovery(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            RedMistBossEntity boss = fixture.boss;
            long now = level.getGameTime();
            boss.advanceBattle(now);
            // Each pass cancels the previous defense, presses USE again and advances to the first
            // marker of the current stroke's stage. The first two passes then advance to the
            // branch into the next stroke.
            for (int index = 0; index < 3; index++) {
                ActionController.cancel(fixture.player);
                ActionController.input(fixture.player, new ActionInput(ActionInput.Button.USE,
                        true), now);
                ActionDefinition.Stage stage = MimicryAttackDefinition.ACTION.stages().get(index);
                long contact = boss.actionStartedAt() + (long) Math.ceil(
                        stage.markers().getFirst().seconds() * 20.0 / boss.actionSpeed());
                boss.advanceBattle(contact);
                if (index < 2) {
                    report.check(boss.meleeParryCount() == index + 1,
                            "Successful real melee defense increments only its boss's current-phase count");
                    double transfer = index == 0
                            ? MimicryAttackDefinition.INSTANCE.verticalTransferSeconds()
                            : MimicryAttackDefinition.INSTANCE.horizontalTransferSeconds();
                    boss.advanceBattle(boss.actionStartedAt() + (long) Math.ceil(
                            transfer * 20.0 / boss.actionSpeed()));
                }
            }
            // 60 ticks is three seconds; the parry count reads 0 because it was reset when the
            // stagger started.
            report.check(boss.motion() == RedMistBossEntity.Motion.KNEELING
                            && boss.meleeParryCount() == 0
                            && boss.actionEndsAt() - boss.actionStartedAt() == 60L,
                    "The third actual melee parry cancels remaining offense and starts the three-second support-sword stagger");
            // The stagger covers ticks from start up to, but not including, actionEndsAt: one tick
            // before the end the boss still kneels, and at the end it pursues.
            long ends = boss.actionEndsAt();
            boss.advanceBattle(ends - 1L);
            report.check(boss.motion() == RedMistBossEntity.Motion.KNEELING,
                    "Mechanic stagger keeps its last protected scheduler tick");
            boss.advanceBattle(ends);
            report.check(boss.motion() == RedMistBossEntity.Motion.PURSUING,
                    "Mechanic stagger ends at its exact half-open boundary");
        }
    }

    /**
     * Breaking the phase-three opening: three planted weapons that ignore ordinary damage, a boss
     * hit that fails without matching weapon kills, and one Fray run over the three weapons and
     * then the boss, which ends the preparation in a seven-second stagger. A second fixture checks
     * the deadline.
     */
    private void openingFray(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            fixture.phaseThree();
            List<PlantedMimicryEntity> weapons = fixture.planted();
            report.check(weapons.size() == 3 && weapons.stream().noneMatch(
                            weapon -> weapon.hurtServer(level, fixture.contact(), 100.0F)),
                    "Third-phase preparation creates three selectable weapons immune to ordinary damage");
            UUID otherActivation = UUID.randomUUID();
            // A random activation ID with strike index 4 has no weapon kills recorded for that
            // activation, so the hit must not break the preparation.
            report.check(!RedMistOpeningWeapons.beginFrayBossHit(fixture.player, fixture.boss,
                            otherActivation, 4),
                    "A fourth strike without the same activation's three weapon kills cannot break preparation");

            // The player stands 12 blocks along −Z and the weapons are spread on both sides,
            // giving Fray four distinct targets in order: weapon, weapon, weapon, boss.
            fixture.player.setPos(fixture.origin.add(0.0, 0.0, -12.0));
            fixture.player.setOnGround(true);
            Vec3[] positions = new Vec3[] {
                    fixture.origin.add(-8.0, 0.0, -5.0),
                    fixture.origin.add(8.0, 0.0, -5.0),
                    fixture.origin.add(-8.0, 0.0, 5.0)};
            for (int i = 0; i < 3; i++) weapons.get(i).setPos(positions[i]);

            long now = level.getGameTime();
            // Each target is selected by aiming at it and calling select; after the fourth
            // selection Fray leaves its selecting state and becomes active.
            IntoTheFray.toggle(fixture.player, now);
            for (PlantedMimicryEntity weapon : weapons) {
                aim(fixture.player, weapon);
                IntoTheFray.select(fixture.player, now);
            }
            aim(fixture.player, fixture.boss);
            IntoTheFray.select(fixture.player, now);
            report.check(!IntoTheFray.selecting(fixture.player) && IntoTheFray.active(fixture.player),
                    "Three planted weapons and their boss fill the ordinary four-target Fray queue");
            // Fray is advanced in quarter-tick steps for up to 90 ticks (at most 360 steps), with
            // attack strength refilled every step, until the activation ends.
            for (double tick = now; tick < now + 90L && IntoTheFray.active(fixture.player); tick += 0.25) {
                fixture.player.charge();
                IntoTheFray.advance(fixture.player, tick);
            }
            // 140 ticks is seven seconds. The boss must be below 400 health even though it was
            // immune to ordinary damage during the preparation.
            report.check(!IntoTheFray.active(fixture.player) && weapons.stream().noneMatch(Entity::isAlive)
                            && fixture.boss.getHealth() < 400.0F
                            && fixture.boss.motion()
                            == RedMistBossEntity.Motion.KNEELING
                            && fixture.boss.actionEndsAt() - fixture.boss.actionStartedAt() == 140L,
                    "One real Fray activation kills all three weapons, damages the invulnerable boss on strike four and opens seven seconds");
            report.check(fixture.planted().isEmpty()
                            && fixture.boss.openingPreparation().countered(),
                    "Successful opening break removes every pending weapon and cannot launch the canceled opening attacks");
        }

        // At exactly the deadline, weapon breaking must already be closed, the opening attack
        // running and the planned charge at its longest, 1.0 s.
        try (Fixture fixture = new Fixture(level)) {
            fixture.phaseThree();
            PlantedMimicryEntity weapon = fixture.planted().getFirst();
            long deadline = fixture.boss.actionEndsAt();
            fixture.boss.advanceBattle(deadline);
            report.check(!RedMistOpeningWeapons.frayHitsWeapon(fixture.player, weapon,
                            UUID.randomUUID(), 1)
                            && fixture.boss.motion()
                            == RedMistBossEntity.Motion.ATTACKING
                            && fixture.boss.plannedChargeSeconds() == 1.0,
                    "The exact preparation deadline closes weapon breaking and starts the longest-charge opening sequence");
        }
    }

    /**
     * Flight timing and cleanup: a flight that does not move on its creation tick, a halfway first
     * step that is not repeated, an arrival that does not chase, a deflection that keeps speed and
     * uses a destination sampled once, a reflected hit with ordinary damage, and removal of
     * opening weapons when the boss is interrupted.
     */
    private void flightAndCleanup(ServerLevel level) {
        try (Fixture fixture = new Fixture(level)) {
            long now = level.getGameTime();
            Vec3 from = fixture.origin.add(10.0, 1.0, 0.0);
            Vec3 to = fixture.origin.add(30.0, 1.0, 0.0);
            FlyingMimicryEntity flight = fixture.flight(from, to);
            // The flight covers 20 blocks (from +10 to +30 along X); advancing on its creation
            // tick must leave it at the start.
            flight.advanceFlight(now);
            report.check(flight.position().equals(from),
                    "A launched weapon does not consume flight time during its creation tick");
            // One tick later it must be exactly 10 blocks in, and a second call for the same tick
            // must not move it.
            flight.advanceFlight(now + 1L);
            Vec3 midpoint = flight.position();
            flight.advanceFlight(now + 1L);
            report.check(midpoint.distanceTo(from) == 10.0 && flight.position().equals(midpoint),
                    "Initial flight advances halfway in one tick and repeated clock advancement cannot move twice");
            // The player moves away before the second tick; the flight must still end at its
            // original end point and be removed.
            fixture.player.setPos(to.add(0.0, 0.0, 10.0));
            flight.advanceFlight(now + 2L);
            report.check(flight.isRemoved() && flight.position().distanceTo(to) < 1.0e-4,
                    "Outbound weapon reaches its sampled point in two ticks and cannot chase a player who moved away");

            // expected keeps the raw contact damage of this flight, used later as the input to the
            // armor calculation for the hit.
            FlyingMimicryEntity reflected = fixture.flight(from, to);
            double speed = reflected.flightSpeed();
            float expected = reflected.contactDamage();
            report.check(reflected.deflectToBoss(fixture.player) && reflected.reflected()
                            && reflected.flightSpeed() == speed && reflected.getOwner() == fixture.player,
                    "Deflection preserves speed and changes damage ownership to the challenger");
            // The destination is captured before the boss moves 3 blocks along +Z. The reflected
            // weapon must arrive at the old point, be removed and leave the boss unhurt.
            Vec3 sampled = reflected.destination();
            fixture.boss.setPos(fixture.origin.add(0.0, 0.0, 3.0));
            reflected.advanceFlight(now + 1L);
            reflected.advanceFlight(now + 2L);
            report.check(reflected.isRemoved() && reflected.destination().equals(sampled)
                            && fixture.boss.getHealth() == 1200.0F,
                    "Reflected flight uses the boss position sampled at deflection instead of tracking a moving boss");

            fixture.boss.setPos(fixture.origin);
            FlyingMimicryEntity hit = fixture.flight(from, to);
            hit.deflectToBoss(fixture.player);
            // The expectation is vanilla armor mitigation for the boss's armor 15 and toughness 0
            // with a player-caused source, so no boss penetration applies.
            expected = CombatRules.getDamageAfterAbsorb(fixture.boss, expected,
                    new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(FlyingMimicryEntity.DAMAGE), hit, fixture.player),
                    15.0F, 0.0F);
            hit.advanceFlight(now + 1L);
            hit.advanceFlight(now + 2L);
            report.check(hit.isRemoved() && Math.abs(fixture.boss.getHealth() - (1200.0F - expected))
                            < 0.001 && fixture.boss.meleeParryCount() == 0
                            && !fixture.boss.reactingToRanged(),
                    "Reflected weapon deals its ordinary damage once, adds no melee parry count and bypasses the boss's ranged counter");
        }

        // A real opening launch from the planted weapons, followed by a stagger.
        try (Fixture fixture = new Fixture(level)) {
            fixture.phaseThree();
            List<PlantedMimicryEntity> planted = fixture.planted();
            fixture.boss.advanceBattle(fixture.boss.actionEndsAt());
            RedMistOpeningWeapons.launch(fixture.boss, RedMistBossRules.Stroke.VERTICAL,
                    fixture.player);
            ArrayList<FlyingMimicryEntity> flying = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof FlyingMimicryEntity weapon
                        && fixture.boss.getUUID().equals(weapon.bossId())) flying.add(weapon);
            }
            // Exactly one flying weapon belonging to this boss must exist after one launch.
            report.check(flying.size() == 1,
                    "Opening launch consumes its corresponding planted weapon only");
            // The stagger must remove every planted and flying weapon in the same call, without a
            // tick in between.
            fixture.boss.kneel(60);
            report.check(planted.stream().allMatch(Entity::isRemoved)
                            && flying.stream().allMatch(Entity::isRemoved),
                    "Interrupted opening offense cleans pending and already-flying weapons immediately");
        }
    }

    /**
     * Points the player's eyes at the center of a target's bounding box using the Minecraft angle
     * convention. Yaw is atan2(−dx, dz), so a target straight along +X gives −90 and one along +Z
     * gives 0; pitch is negated, so a target above gives a negative pitch.
     */
    private static void aim(Challenger player, Entity target) {
        Vec3 delta = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
    }

    /**
     * Builds the text attached to the first gun check: boss motion, health and pickability, the
     * ray distance to the boss, the IDs of boss, owner and shooter, line of sight, and every other
     * living, pickable entity the player's look ray crosses. It is evaluated whether or not the
     * check passes.
     */
    private static String gunDiagnostic(Fixture fixture) {
        Challenger player = fixture.player;
        RedMistBossEntity boss = fixture.boss;
        ArrayList<String> candidates = new ArrayList<>();
        for (Entity entity : fixture.level.getAllEntities()) {
            // The player itself, dead entities and unpickable entities are skipped; only entities
            // with a finite ray distance are listed.
            if (entity == player || !entity.isAlive() || !entity.isPickable()) continue;
            double distance = ShotGeometry.rayDistance(entity.getBoundingBox(),
                    player.getEyePosition(), player.getLookAngle().normalize());
            if (Double.isFinite(distance)) {
                candidates.add(entity.getType() + "@" + distance + "/" + entity.getUUID());
            }
        }
        return "motion=" + boss.motion()
                + ", health=" + boss.getHealth()
                + ", pickable=" + boss.isPickable()
                + ", targetRay=" + ShotGeometry.rayDistance(boss.getBoundingBox(),
                        player.getEyePosition(), player.getLookAngle().normalize())
                + ", boss=" + boss.getUUID()
                + ", owner=" + boss.ownerId()
                + ", source=" + player.getUUID()
                + ", lineOfSight=" + player.hasLineOfSight(boss)
                + ", candidates=" + candidates;
    }
}
