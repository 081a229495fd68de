/*
 * Exercises the rabbit squad unit and its pager item inside live server levels and records each
 * expectation through the shared report's check. verify first runs the arena rejection pass in
 * every boss dimension, then loads a chunk high in the given level, lays a stone floor and drives
 * a fake player through pager uses, carrot healing and a save/load round trip. It then hands off
 * to verifyCombat, which listens for shot sounds while a scripted sequence of advanceBehavior
 * calls covers targeting, cadence, blocking, range, following and owner loss. Replaced blocks and
 * spawned entities are collected in shared structures so each finally block can undo them.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.BossChallengeKind;
import dev.carmen.entity.RabbitSquadEntity;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSounds;
import dev.carmen.registry.ModSummonEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/**
 * Drives a real pager, a real unit and real server queries in a live level, sending every outcome
 * to the shared report, which stops at the first failure.
 */
final class RuntimeRabbitSquadVerification {
    /**
     * Shared sink for every pass/fail result; this class only forwards to it.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRabbitSquadVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Thin forwarder so the checks below read as one call each.
     */
    private void check(boolean condition, String message) {
        report.check(condition, message);
    }

    /**
     * Builds the fixture, runs the pager and unit checks, then delegates to verifyCombat; the
     * finally block discards every tracked or owned unit, restores blocks and releases the chunk
     * ticket even when a check stops the run.
     */
    void verify(ServerLevel level) {
        verifyArenaRejection(level);
        // Chunk (15, 8) spans block x 240–255 and z 128–143, so origin (248.5, 136.5) and the
        // 15×15 floor around it fall inside; radius 4 keeps the combat fixtures out to 48 blocks
        // loaded.
        var chunk = new ChunkPos(15, 8);
        var saved = new LinkedHashMap<BlockPos, BlockState>();
        var entities = new ArrayList<Entity>();
        // Sixteen blocks below the build limit, so the floor and test bodies sit well above normal
        // terrain.
        var origin = new Vec3(248.5, level.getMaxY() - 16, 136.5);
        // A random UUID keeps this owner distinct from any earlier run, so owner filters only
        // match units from this call.
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[R-Pager]"));
        player.setPos(origin);
        player.setOnGround(true);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        try {
            CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PLAYER_LOADING, chunk, 4);
            // Lets the server keep processing tasks until the load future completes; join then
            // surfaces any load failure before blocks are touched.
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            level.waitForEntities(chunk, 4);
            // Stone floor one block under the origin, x and z from -7 to 7; replace records each
            // original state in saved for the finally block.
            for (int x = -7; x <= 7; x++) {
                for (int z = -7; z <= 7; z++) {
                    replace(level, saved, BlockPos.containing(origin).offset(x, -1, z), Blocks.STONE.defaultBlockState());
                }
            }
            // Stack of two so both uses below can each consume one item.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.R_CORP_PAGER.get(), 2));
            for (int i = 0; i < 2; i++) {
                player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            }
            // Units are found by owner UUID within 12 blocks of the origin rather than by return
            // value, so the check sees what actually entered the level.
            var recruited = level.getEntitiesOfClass(RabbitSquadEntity.class, new AABB(origin, origin).inflate(12),
                    unit -> player.getUUID().equals(unit.getOwnerUUID()));
            entities.addAll(recruited);
            check(recruited.size() == 2 && player.getMainHandItem().isEmpty(), "Two real pager uses consume both items and recruit two independent units");
            RabbitSquadEntity rabbit = recruited.getFirst();
            check(rabbit.getMaxHealth() == 40.0F && rabbit.getHealth() == 40.0F && rabbit.getArmorValue() == 15,
                    "Recruited unit has forty health and fifteen armor");
            // Trace: 22 plus one carrot's 10 gives 32, and the stack drops from 3 to 2.
            rabbit.setHealth(22.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CARROT, 3));
            rabbit.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
            check(rabbit.getHealth() == 32.0F && player.getMainHandItem().getCount() == 2, "One carrot restores exactly ten health");
            // Second carrot heals 32 to the 40 cap and drops the stack to 1; the third interaction
            // at full health must leave it at 1.
            rabbit.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
            rabbit.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
            check(rabbit.getHealth() == 40.0F && player.getMainHandItem().getCount() == 1, "Healing caps at max health and full-health interaction does not consume a carrot");
            // A non-default health makes it possible to tell a loaded value from a fresh spawn's
            // 40.
            rabbit.setHealth(17.0F);
            TagValueOutput savedRabbit = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            rabbit.saveWithoutId(savedRabbit);
            // The copy is created with LOAD reason and only fed the saved tag, so owner, health
            // and persistence can only come from the round trip.
            RabbitSquadEntity restored = (RabbitSquadEntity) ((EntityType) ModSummonEntities.RABBIT_SQUAD.get()).create(level, EntitySpawnReason.LOAD);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), savedRabbit.buildResult()));
            check(player.getUUID().equals(restored.getOwnerUUID()) && restored.getHealth() == 17.0F && restored.isPersistenceRequired(),
                    "Unit save/load preserves owner, health and persistence");
            restored.discard();
            // Eight blocks above the floor; the pager is expected to refuse this position and
            // leave the off-hand item intact.
            player.setPos(origin.add(0, 8, 0));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack((ItemLike) ModItems.R_CORP_PAGER.get()));
            player.gameMode.useItem(player, level, player.getOffhandItem(), InteractionHand.OFF_HAND);
            check(player.getOffhandItem().getCount() == 1, "Unsafe summon does not consume the pager");
            player.setPos(origin);
            // Creative mode on the off-hand covers the remaining mode and hand combination against
            // the earlier survival main-hand uses.
            player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            player.gameMode.useItem(player, level, player.getOffhandItem(), InteractionHand.OFF_HAND);
            check(player.getOffhandItem().isEmpty(), "Creative offhand summon consumes the final pager");
            // The contains filter adds only the unit from the creative summon, not the two already
            // tracked.
            entities.addAll(level.getEntitiesOfClass(RabbitSquadEntity.class, new AABB(origin, origin).inflate(12),
                    unit -> player.getUUID().equals(unit.getOwnerUUID()) && !entities.contains(unit)));
            player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
            // Pager units are cleared before combat so they cannot shoot fixtures or absorb hits
            // meant for the scripted shooters.
            for (Entity recruitedUnit : entities) {
                recruitedUnit.discard();
            }
            verifyCombat(level, player, origin, saved, entities);
        } finally {
            for (Entity entity : entities) {
                entity.discard();
            }
            // Wider 16-block sweep catches owned units that moved or were never added to the list.
            level.getEntitiesOfClass(RabbitSquadEntity.class, new AABB(origin, origin).inflate(16),
                            unit -> player.getUUID().equals(unit.getOwnerUUID()))
                    .forEach(Entity::discard);
            // Restores in insertion order; because replace keeps only the first state per
            // position, overlapping edits still return to the original block.
            saved.forEach((pos, state) -> level.setBlock(pos, state, 3));
            player.discard();
            level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, chunk, 4);
        }
    }

    /**
     * For each boss kind, a pager in either hand must return FAIL, keep both items and recruit
     * nothing, while a probe proves there is room to summon.
     */
    private void verifyArenaRejection(ServerLevel level) {
        for (BossChallengeKind kind : BossChallengeKind.values()) {
            ServerLevel arena = level.getServer().getLevel(kind.dimension());
            check(arena != null, "Pager rejection is checked in the actual Boss dimension: " + kind);
            // This origin lies in chunk (0, 0); the ticket loads that chunk and its neighbours at
            // radius 1.
            Vec3 origin = new Vec3(8.5, 65, 0.5);
            ChunkPos chunk = ChunkPos.containing(BlockPos.containing(origin));
            FakePlayer player = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "[R-Arena]"));
            player.setPos(origin);
            player.setOnGround(true);
            RabbitSquadEntity probe = (RabbitSquadEntity) ((EntityType) ModSummonEntities.RABBIT_SQUAD.get()).create(arena, EntitySpawnReason.MOB_SUMMONED);
            try {
                CompletableFuture<?> loaded = arena.getChunkSource().addTicketAndLoadWithRadius(TicketType.PLAYER_LOADING, chunk, 1);
                // Blocks on the outer level's server; the arena is fetched from that same server,
                // so this waits on the same task loop.
                level.getServer().managedBlock(loaded::isDone);
                loaded.join();
                arena.waitForEntities(chunk, 1);
                // A successful teleport of an unspawned probe shows there is a free spot near the
                // player, so a FAIL below comes from rejection rather than lack of space.
                check(probe != null && probe.teleportNearOwner(player),
                        "Arena fixture has a safe summon destination, so lack of space cannot mask rejection: " + kind);
                for (InteractionHand hand : InteractionHand.values()) {
                    // Main hand runs in survival and off hand in creative, so each hand also meets
                    // a different game mode.
                    player.gameMode.changeGameModeForPlayer(hand == InteractionHand.MAIN_HAND ? GameType.SURVIVAL : GameType.CREATIVE);
                    player.setItemInHand(hand, new ItemStack((ItemLike) ModItems.R_CORP_PAGER.get(), 2));
                    var result = player.gameMode.useItem(player, arena, player.getItemInHand(hand), hand);
                    check(result == InteractionResult.FAIL
                                    && player.getItemInHand(hand).is(ModItems.R_CORP_PAGER.get())
                                    && player.getItemInHand(hand).getCount() == 2
                                    && arena.getEntitiesOfClass(RabbitSquadEntity.class, new AABB(origin, origin).inflate(12),
                                    unit -> player.getUUID().equals(unit.getOwnerUUID())).isEmpty(),
                            "Boss arena rejects pager use without consumption or recruits: " + kind + "/" + hand);
                }
            } finally {
                if (probe != null) {
                    probe.discard();
                }
                arena.getEntitiesOfClass(RabbitSquadEntity.class, new AABB(origin, origin).inflate(12),
                                unit -> player.getUUID().equals(unit.getOwnerUUID()))
                        .forEach(Entity::discard);
                player.discard();
                arena.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, chunk, 1);
            }
        }
    }

    /**
     * Snapshot of a shot sound as it is about to play: category, final volume and pitch, and where
     * it was emitted.
     */
    private record Played(SoundSource source, float volume, float pitch, Vec3 position) {
    }

    /**
     * Compares the newest recorded sound with the shooter's own recorded shot origin and muzzle; a
     * 1e-9 tolerance means they must be the same point, not just nearby.
     */
    private void checkShotSound(List<Played> sounds, int expectedCount, RabbitSquadEntity shooter, String label) {
        check(sounds.size() == expectedCount, "Each actual Rabbit shot emits exactly one sound: " + label);
        Played sound = sounds.getLast();
        check(sound.source() == SoundSource.NEUTRAL
                        && sound.volume() == 1
                        && sound.pitch() == 1
                        && sound.position().distanceTo(shooter.lastShotOrigin()) < 1.0e-9
                        && sound.position().distanceTo(shooter.muzzlePosition()) < 1.0e-9,
                "Rabbit shot audio originates at the actual muzzle with neutral category and unchanged pitch: " + label);
    }

    /**
     * Registers a sound listener for the whole combat script and unregisters it in finally so it
     * does not outlive this check.
     */
    private void verifyCombat(ServerLevel level, ServerPlayer player, Vec3 origin,
                              LinkedHashMap<BlockPos, BlockState> saved, List<Entity> entities) {
        var sounds = new ArrayList<Played>();
        // Ignores other levels and other sounds, so sounds.size() counts only rabbit shots in this
        // level.
        Consumer<PlayLevelSoundEvent> listener = event -> {
            if (event.getLevel() != level || event.getSound() == null
                    || event.getSound().value() != ModSounds.RABBIT_SHOOT.get()) {
                return;
            }
            Vec3 position = switch (event) {
                case PlayLevelSoundEvent.AtPosition at -> at.getPosition();
                case PlayLevelSoundEvent.AtEntity atEntity -> atEntity.getEntity().position();
                // Any other event kind is recorded at the zero vector, which cannot match a muzzle
                // and so fails checkShotSound.
                default -> Vec3.ZERO;
            };
            sounds.add(new Played(event.getSource(), event.getNewVolume(), event.getNewPitch(), position));
        };
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
        try {
            verifyCombatWithSounds(level, player, origin, saved, entities, sounds);
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    /**
     * Drives the shooters by passing explicit game times to advanceBehavior, so cadence is tested
     * without waiting for real ticks; each target starts at 1000 health and 0 armor, so every hit
     * shows as exactly 8 lost.
     */
    private void verifyCombatWithSounds(ServerLevel level, ServerPlayer player, Vec3 origin,
                                        LinkedHashMap<BlockPos, BlockState> saved, List<Entity> entities,
                                        List<Played> sounds) {
        // OwnedRabbit is never added with addFreshEntity, so it acts only when advanceBehavior is
        // called here.
        var shooter = new OwnedRabbit(level, player);
        shooter.setPos(origin);
        shooter.setNoGravity(true);
        entities.add(shooter);
        Zombie target = target(level, origin.add(0, 0, 16), entities);

        long now = level.getGameTime();
        shooter.advanceBehavior(now);
        check(target.getHealth() == 992.0F && shooter.isShooting(), "Visible hostile is shot for eight damage");
        checkShotSound(sounds, 1, shooter, "first shot");
        // Same tick and +9 must not fire; at +10 the second shot takes 992 to 984.
        shooter.advanceBehavior(now);
        shooter.advanceBehavior(now + 9);
        check(target.getHealth() == 992.0F && sounds.size() == 1,
                "Repeated tick and early tick cannot fire another shot or replay its sound");
        shooter.advanceBehavior(now + 10);
        check(target.getHealth() == 984.0F, "Continuous fire repeats at ten ticks");
        checkShotSound(sounds, 2, shooter, "ten-tick repeat");

        var secondShooter = new OwnedRabbit(level, player);
        secondShooter.setPos(origin.add(1, 0, 0));
        secondShooter.setNoGravity(true);
        entities.add(secondShooter);
        // A separate unit at the same time hits the same zombie, taking 984 to 976, despite the
        // first unit's cooldown.
        secondShooter.advanceBehavior(now + 10);
        check(target.getHealth() == 976.0F, "Another summoned unit can damage the same enemy during hit cooldown");
        checkShotSound(sounds, 3, secondShooter, "independent second unit");

        Zombie alternate = target(level, origin.add(14, 0, 0), entities);
        // The alternate at 14 blocks is nearer than the target at 16; the shot still goes to the
        // current target, 976 to 968.
        shooter.advanceBehavior(now + 20);
        check(target.getHealth() == 968.0F && alternate.getHealth() == 1000.0F,
                "A closer new enemy does not interrupt the current valid target");
        checkShotSound(sounds, 4, shooter, "retained target");
        target.discard();
        shooter.advanceBehavior(now + 30);
        check(alternate.getHealth() == 992.0F && shooter.isShooting(), "Target switch fires without dropping shooting pose");
        checkShotSound(sounds, 5, shooter, "target switch");
        alternate.discard();

        // The last shot was at now + 30, so +49 is 19 ticks later (still shooting) and +50 is 20
        // ticks later (idle).
        shooter.advanceBehavior(now + 49);
        check(shooter.isShooting(), "Shooting pose persists through nineteen ticks after the final shot");
        shooter.advanceBehavior(now + 50);
        check(!shooter.isShooting() && sounds.size() == 5,
                "Shooting pose returns to idle exactly twenty ticks after the final shot without extra audio");

        Zombie protectedTarget = target(level, origin.add(0, 0, 16), entities);
        RabbitSquadEntity blocker = (RabbitSquadEntity) ((EntityType) ModSummonEntities.RABBIT_SQUAD.get()).create(level, EntitySpawnReason.COMMAND);
        blocker.setOwner(player.getUUID());
        // Same owner, halfway along the line to the target 16 blocks out.
        blocker.setPos(origin.add(0, 0, 8));
        blocker.setNoGravity(true);
        entities.add(blocker);
        check(level.addFreshEntity(blocker), "Friendly unit enters the actual bullet path");
        shooter.advanceBehavior(now + 51);
        check(protectedTarget.getHealth() == 1000.0F && blocker.getHealth() == 40.0F && sounds.size() == 5,
                "A friendly unit blocks bullets without taking friendly-fire damage or emitting a shot sound");
        blocker.discard();

        Cow closeBlocker = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        // Placed just in front of the shooter at its near side, so only a check that starts at the
        // body and not at the muzzle tip catches it.
        closeBlocker.setPos(origin.add(-0.2D, 0, 0.6D));
        closeBlocker.setNoAi(true);
        closeBlocker.setNoGravity(true);
        entities.add(closeBlocker);
        check(level.addFreshEntity(closeBlocker), "Passive body occupies the space before the muzzle");
        shooter.advanceBehavior(now + 52);
        check(protectedTarget.getHealth() == 1000.0F && closeBlocker.getHealth() == closeBlocker.getMaxHealth()
                        && sounds.size() == 5,
                "The long barrel cannot bypass a close friendly or passive body or emit a rejected shot sound");
        closeBlocker.discard();

        // A random suffix keeps the team name from colliding with an existing team; the finally
        // block removes it even if the check stops the run.
        PlayerTeam team = level.getScoreboard().addPlayerTeam("Rtest" + UUID.randomUUID().toString().substring(0, 8));
        try {
            level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team);
            level.getScoreboard().addPlayerToTeam(protectedTarget.getScoreboardName(), team);
            shooter.advanceBehavior(now + 55);
            check(protectedTarget.getHealth() == 1000.0F, "Owner's scoreboard ally is excluded even if it is an Enemy");
        } finally {
            level.getScoreboard().removePlayerTeam(team);
        }
        protectedTarget.discard();

        // 48.1 blocks is just outside the 48-block radius and 47.9 just inside; only the second
        // placement should take 8 damage.
        Zombie far = target(level, origin.add(0, 0, 48.1D), entities);
        shooter.advanceBehavior(now + 60);
        check(far.getHealth() == 1000.0F, "Targets outside the forty-eight-block radius are excluded");
        far.setPos(origin.add(0, 0, 47.9D));
        shooter.advanceBehavior(now + 70);
        check(far.getHealth() == 992.0F, "Visible target just inside forty-eight blocks can be hit");
        checkShotSound(sounds, 6, shooter, "inside range");
        far.discard();

        Zombie blocked = target(level, origin.add(0, 0, 12), entities);
        // A 7-wide, 5-high stone wall at z + 6, between the shooter and the zombie at z + 12.
        for (int x = -3; x <= 3; x++) {
            for (int y = 0; y < 5; y++) {
                replace(level, saved, BlockPos.containing(origin).offset(x, y, 6), Blocks.STONE.defaultBlockState());
            }
        }
        shooter.advanceBehavior(now + 80);
        check(blocked.getHealth() == 1000.0F && sounds.size() == 6,
                "Solid wall blocks target acquisition, bullet damage and shot audio");
        blocked.discard();

        var animal = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        animal.setPos(origin.add(4, 0, 0));
        animal.setNoAi(true);
        animal.setNoGravity(true);
        entities.add(animal);
        check(level.addFreshEntity(animal), "Passive target enters real server query");
        shooter.advanceBehavior(now + 90);
        check(animal.getHealth() == animal.getMaxHealth(), "Passive animals are not automatic enemies");

        // Seven blocks from the owner is beyond the six-block follow radius, so navigation should
        // start.
        shooter.setPos(origin.add(7, 0, 0));
        shooter.setOnGround(true);
        shooter.advanceBehavior(now + 100);
        check(!shooter.getNavigation().isDone(), "Unit outside six blocks starts following its owner");
        shooter.setPos(origin.add(25, 0, 0));
        shooter.advanceBehavior(now + 120);
        // A squared distance of at most 36 means within 6 blocks.
        check(shooter.distanceToSqr(player) <= 36 && level.noCollision(shooter),
                "Distant unit teleports into the owner's six-block neighborhood without collision");
        shooter.setPos(origin.add(0, 0, 1));
        shooter.advanceBehavior(now + 130);
        check(shooter.getNavigation().isDone(), "Unit stops following inside six blocks");

        // Clears the owner returned by the lookup while the owner UUID stays set, so the
        // suspension comes from the lookup alone.
        shooter.availableOwner = null;
        Zombie orphanTarget = target(level, origin.add(4, 0, 0), entities);
        shooter.advanceBehavior(now + 150);
        check(orphanTarget.getHealth() == 1000.0F, "Unavailable owner suspends automatic combat");
    }

    /**
     * Adds a zombie with no AI or gravity and 1000 max health and 0 armor, tracks it for cleanup,
     * and checks that a box query finds it before any acquisition check relies on it.
     */
    private Zombie target(ServerLevel level, Vec3 position, List<Entity> entities) {
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(position);
        zombie.setNoAi(true);
        zombie.setNoGravity(true);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        zombie.setHealth(1000.0F);
        entities.add(zombie);
        check(level.addFreshEntity(zombie), "Hostile fixture enters real server query");
        check(level.getEntitiesOfClass(Zombie.class, zombie.getBoundingBox()).contains(zombie),
                "Hostile fixture is queryable before testing acquisition");
        return zombie;
    }

    /**
     * putIfAbsent keeps the first recorded state, so replacing a position twice still restores the
     * original block; flag 3 updates neighbours and notifies clients.
     */
    private static void replace(ServerLevel level, LinkedHashMap<BlockPos, BlockState> saved, BlockPos pos, BlockState state) {
        saved.putIfAbsent(pos, level.getBlockState(pos));
        level.setBlock(pos, state, 3);
    }

    /** Test unit whose owner lookup can be switched off to simulate an unavailable owner. */
    private static final class OwnedRabbit extends RabbitSquadEntity {
        /**
         * What ownerPlayer returns; set to null to simulate an unavailable owner while the owner
         * UUID stays set.
         */
        private ServerPlayer availableOwner;

        /**
         * Stores the player for the lookup and also records its UUID as the owner.
         */
        OwnedRabbit(ServerLevel level, ServerPlayer owner) {
            super((EntityType) ModSummonEntities.RABBIT_SQUAD.get(), level);
            this.availableOwner = owner;
            setOwner(owner.getUUID());
        }

        /**
         * Replaces the inherited lookup so the combat script controls whether an owner is found.
         */
        @Override
        public ServerPlayer ownerPlayer() {
            return availableOwner;
        }
    }
}
