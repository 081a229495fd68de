/*
 * Drives the Sweeper night-city boss challenge end to end on a live server and records each
 * expected outcome through the shared report. Fake challengers are admitted by using Midnight
 * Cleanup invitations. The run then steps the challenge manager frame by frame through the
 * lead-in, spawning, combat, loot, defeat, timeout, collection, return and logout. Challengers
 * record the ambience payloads sent to them and can be made to fail teleports. Later checks depend
 * on state left by earlier ones, such as fragment balances, invitation counts and ambience
 * history, so the order of steps in verify matters. A finally block restores the arena blocks, the
 * sessions and the difficulty.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.BossArenaChunkGenerator;
import dev.carmen.boss.BossArenaProtection;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.SweeperHuntBattle;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.entity.SweeperEntity;
import dev.carmen.network.SweeperAmbienceNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSounds;
import dev.carmen.registry.ModSweeperEntities;
import dev.carmen.registry.ModWorldgen;

import io.netty.channel.ChannelFutureListener;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

final class RuntimeSweeperHuntVerification {
    /**
     * Receives the outcome of every check. It is held by this object, and no check changes it.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeSweeperHuntVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * A fake survival player whose connection keeps Sweeper ambience payloads and drops every
     * other packet. Its teleports can be made to fail: failEntry covers any destination other than
     * the overworld, and failReturn covers the overworld.
     */
    private static final class Challenger extends FakePlayer {
        boolean failEntry;
        boolean failReturn;
        /**
         * Ambience states in the order they were sent. ambienceStopped and the size checks read
         * this as a history: START first, then an optional fade, then STOP.
         */
        final List<SweeperAmbienceNetwork.State> ambience = new ArrayList<>();

        Challenger(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[Sweeper-Test]"));
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // A custom game listener built on an unconnected server-bound Connection, so send
            // calls never reach a socket. They are filtered into the ambience list instead.
            connection = new ServerGamePacketListenerImpl(
                    level.getServer(), new Connection(PacketFlow.SERVERBOUND), this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)
            ) {
                @Override
                public void send(Packet<?> packet) {
                    if (packet instanceof ClientboundCustomPayloadPacket custom
                            && custom.payload() instanceof SweeperAmbienceNetwork.State state) {
                        ambience.add(state);
                    }
                }

                // Routes the listener overload into the filtering send above, so ambience payloads
                // are recorded whichever overload the server calls.
                public void send(Packet<?> packet, ChannelFutureListener listener) {
                    send(packet);
                }
            };
            // Without this the player is not treated as a loaded client.
            connection.markClientLoaded();
            // Starts from empty player data, so fragment balances and completed bosses begin at
            // zero for the later exact-value checks.
            PlayerDataManager.set(this, CallOfCarmenPlayerData.empty());
            // Home position and view. The final timeout check compares the return against exactly
            // (40, 90, 40) with yaw 13 and pitch 4.
            snapTo(40.0D, 90.0D, 40.0D, 13.0F, 4.0F);
        }

        /**
         * Always takes damage, so health values after hits and lethal blows can be asserted
         * directly.
         */
        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
            return false;
        }

        @Override
        public boolean teleportTo(
                ServerLevel destination,
                double x,
                double y,
                double z,
                Set<Relative> relatives,
                float yaw,
                float pitch,
                boolean resetCamera
        ) {
            // The overworld counts as the return leg and any other dimension as entry. Each leg
            // has its own flag, so entry can fail while return still works, and the other way
            // round. On success the level is swapped and the player is placed at the target with
            // the given view, without further checks.
            if (destination.dimension().equals(Level.OVERWORLD) ? this.failReturn : this.failEntry) {
                return false;
            }
            this.setServerLevel(destination);
            this.snapTo(x, y, z, yaw, pitch);
            return true;
        }
    }

    void verify(ServerLevel source) {
        // Every later count and the final cleanup check assume no challenge is running.
        this.report.check(
                BossChallengeManager.activeCount() == 0,
                "Sweeper checks require no active challenge"
        );
        ServerLevel world = source.getServer().overworld();
        Difficulty difficulty = world.getDifficulty();
        ArrayList<Challenger> players = new ArrayList<>();
        ServerLevel savedArena = source.getServer().getLevel(ModWorldgen.SWEEPER_ARENA);
        LinkedHashMap<BlockPos, BlockState> savedBlocks = new LinkedHashMap<>();
        try {
            // Normal difficulty keeps vanilla mob-to-player damage unscaled, so the 12-point
            // Sweeper hit takes 20 health to exactly 8 in verifyCombat. The original difficulty is
            // restored in the finally block.
            world.getServer().setDifficulty(Difficulty.NORMAL, true);
            // Arena slot 0 is used because a first admission is expected to land there. The eight
            // positions cleared below (2 x-values, 2 z-values, 2 layers) sit on the deck's
            // corners.
            BossArenaLayout.Center center = BossArenaLayout.centerForSlot(0);
            // x runs from -34 to 33 and z from -25 to 26, which are the outer corners of the 68 by
            // 52 deck. Clearing them to air, after saving their state, shows whether admission
            // refills a deck whose chunks already exist.
            for (int x : new int[]{-34, 33}) {
                for (int z : new int[]{-25, 26}) {
                    for (int y = -1; y <= 0; y++) {
                        BlockPos pos = new BlockPos(center.x() + x, 64 + y, center.z() + z);
                        savedBlocks.put(pos, savedArena.getBlockState(pos));
                        setTestBlock(savedArena, pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }

            // Entry teleport is forced to fail. The challenger should keep 2 invitations (1
            // consumed, then refunded), stay in the overworld and keep no return address.
            Challenger failure = player(world, players);
            failure.failEntry = true;
            use(failure, InteractionHand.MAIN_HAND);
            step(world, 1);
            this.report.check(
                    failure.level() == world
                            && count(failure) == 2
                            && failure.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Failed Sweeper entry refunds exactly one Midnight Cleanup invitation"
            );
            this.report.check(
                    failure.ambience.isEmpty(),
                    "Failed entry cannot start the Sweeper crowd ambience"
            );

            // p uses the main hand in survival and other uses the off hand in creative. Both take
            // 2 invitations and should end with 1 each, in separate slots of the same arena
            // dimension.
            Challenger p = player(world, players);
            use(p, InteractionHand.MAIN_HAND);
            Challenger other = player(world, players);
            other.setGameMode(GameType.CREATIVE);
            use(other, InteractionHand.OFF_HAND);
            SweeperHuntBattle battle = BossChallengeManager.sweeperHunt(p.getUUID());
            SweeperHuntBattle parallel = BossChallengeManager.sweeperHunt(other.getUUID());
            ServerLevel arena = p.level();
            this.report.check(
                    battle != null
                            && parallel != null
                            && !battle.center().equals(parallel.center())
                            && p.level() == other.level()
                            && count(p) == 1
                            && count(other) == 1,
                    "Sweeper invitations consume once in either hand and creative; simultaneous night-city slots are isolated"
            );
            this.report.check(
                    arena.dimension().equals(ModWorldgen.SWEEPER_ARENA)
                            && ((BossArenaChunkGenerator) arena.getChunkSource().getGenerator()).isSweeper()
                            && arena.getBlockState(p.blockPosition().below()).is(Blocks.BARRIER)
                            && arena.getBlockState(p.blockPosition()).isAir()
                            && BossArenaProtection.protectedLevel(arena),
                    "Night-city entry uses the new protected dimension and a real collision deck"
            );
            // Counts non-barrier blocks over the full deck of 68 x 52 x 2 = 7072 positions around
            // the battle centre. Any refill gap shows up as a non-zero count.
            int missingDeck = 0;
            for (int x = -34; x <= 33; x++) {
                for (int z = -25; z <= 26; z++) {
                    for (int y = -1; y <= 0; y++) {
                        if (!arena.getBlockState(new BlockPos(battle.center().x() + x, 64 + y, battle.center().z() + z)).is(Blocks.BARRIER)) {
                            missingDeck++;
                        }
                    }
                }
            }
            this.report.check(
                    missingDeck == 0 && savedBlocks.keySet().stream().allMatch(pos -> arena.getBlockState(pos).is(Blocks.BARRIER)),
                    "Admission fills the complete 68 by 52 deck, including missing corners in previously saved chunks"
            );
            // x + 34 is one block past the deck's last column (+33), so this position should be
            // air. Its west neighbour at y 64 is a deck block and must refuse a normal setBlock,
            // while the block above that neighbour must stay free standing space.
            BlockPos outside = new BlockPos(battle.center().x() + 34, 64, battle.center().z() + 1);
            this.report.check(
                    arena.getBlockState(outside).isAir()
                            && arena.getBlockState(outside.west().above()).isAir()
                            && !arena.setBlock(outside.west(), Blocks.AIR.defaultBlockState(), 3),
                    "Expanded deck retains empty standing space, exact outer edge and gameplay protection"
            );
            BlockState deck = arena.getBlockState(p.blockPosition().below());
            this.report.check(
                    !arena.setBlock(p.blockPosition().below(), Blocks.AIR.defaultBlockState(), 3)
                            && arena.getBlockState(p.blockPosition().below()).equals(deck),
                    "The new platform cannot be broken by gameplay writes"
            );
            // 2400 ticks is 120 seconds at 20 ticks per second. It is still full here because the
            // lead-in is not charged against combat time.
            this.report.check(
                    BossChallengeManager.sweeperHuntRemainingTicks(p.getUUID()) == 2400
                            && BossChallengeManager.fieryBattle(p.getUUID()) == null
                            && BossChallengeManager.ratHunt(p.getUUID()) == null
                            && !p.hasEffect(ModEffects.ELATION)
                            && living(battle) == 0
                            && living(parallel) == 0,
                    "Entry starts audio and a five-second enemy-free lead-in without consuming combat time"
            );
            // Exactly one START payload each, with zero fade and a different session per
            // challenger. Later checks rely on getFirst() being this START.
            this.report.check(
                    p.ambience.size() == 1
                            && other.ambience.size() == 1
                            && p.ambience.getFirst().playing()
                            && other.ambience.getFirst().playing()
                            && !p.ambience.getFirst().session().equals(other.ambience.getFirst().session())
                            && p.ambience.getFirst().fadeTicks() == 0
                            && other.ambience.getFirst().fadeTicks() == 0,
                    "Each challenger immediately receives one combined BGM/crowd START for its own session"
            );
            // 100 frames cover the five-second lead-in at 20 frames per second. The spawn is
            // expected on frame 101.
            step(arena, 100);
            this.report.check(
                    living(battle) == 0 && living(parallel) == 0,
                    "No enemy spawns before the fifth-second boundary"
            );
            step(arena, 1);
            this.report.check(
                    living(battle) == 16
                            && living(parallel) == 16
                            && p.ambience.getFirst().session().equals(battle.sweepers().getFirst().sessionId()),
                    "Sixteen real enemies begin at the fifth second with the same audio session"
            );
            // Saved here and compared again after a refill, to show that the origin stays fixed
            // while the player moves.
            Vec3 origin = battle.spawnOrigin();
            this.report.check(
                    origin.equals(p.position()),
                    "Spawn origin captures the actual initial arrival"
            );
            SweeperEntity enemy = battle.sweepers().getFirst();
            // addEffect returning true shows that Slowness can be applied like on an ordinary mob.
            // The effect is cleared right after so it cannot change the combat speed checks.
            this.report.check(
                    enemy.getMaxHealth() == 80.0F
                            && enemy.getArmorValue() == 0
                            && enemy.getAttributeValue(Attributes.ATTACK_DAMAGE) == 12.0D
                            && Math.abs(enemy.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.13D) < 1.0E-8D
                            && enemy.getExperienceReward(arena, p) == 5
                            && !enemy.fireImmune()
                            && enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40)),
                    "Sweepers have confirmed health, armor, damage, sprint speed and ordinary-mob vulnerabilities"
            );
            enemy.removeAllEffects();
            verifyDefense(arena);
            verifyLootTable(p, enemy);
            int invitations = count(p);
            // Using the remaining invitation during an active hunt must leave the count, the
            // battle and the one-entry ambience list unchanged.
            p.gameMode.useItem(p, arena, p.getMainHandItem(), InteractionHand.MAIN_HAND);
            this.report.check(
                    count(p) == invitations
                            && BossChallengeManager.sweeperHunt(p.getUUID()) == battle
                            && p.ambience.size() == 1,
                    "Repeated use cannot restart the crowd or charge an active Sweeper invitation"
            );

            // other belongs to the parallel session, so its 1000-damage hit must leave this enemy
            // at 80. A hit from the parallel session's Sweeper on p must likewise leave p's health
            // where it was.
            enemy.hurtServer(arena, other.damageSources().playerAttack(other), 1000.0F);
            float health = p.getHealth();
            SweeperEntity foreign = parallel.sweepers().getFirst();
            p.hurtServer(arena, foreign.damageSources().mobAttack(foreign), 12.0F);
            this.report.check(
                    enemy.getHealth() == 80.0F && p.getHealth() == health,
                    "Sweeper damage cannot cross challenge ownership in either direction"
            );
            verifyCombat(p, enemy);

            // Removes every CARMEN_CALL and CARMEN_BADGE item and clears both Carmen flags, so the
            // next kill is made by an unqualified player.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                if (p.getInventory().getItem(i).is(ModItems.CARMEN_CALL)
                        || p.getInventory().getItem(i).is(ModItems.CARMEN_BADGE)) {
                    p.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
            p.setData(ModAttachments.CARMEN_CALLED, false);
            p.setData(ModAttachments.CARMEN_PENDING, false);
            // Fragment balance is still 0 at this point. kill returns only the items that appeared
            // around the body.
            List<ItemStack> unqualifiedDrops = kill(p, enemy);
            this.report.check(
                    PlayerDataManager.get(p).balance("carmen:light_fragment") == 0,
                    "Unqualified Sweeper kills do not bypass the fragment gate"
            );
            this.report.check(
                    validDrops(unqualifiedDrops),
                    "An unqualified player's real kill still drops one fluid and at most one extra tank"
            );
            // One frame lets the manager drop the corpse from the living count and spawn a
            // replacement, bringing the count back to 16.
            step(arena, 1);
            this.report.check(
                    living(battle) == 16,
                    "Dead Sweeper bodies do not count toward the living cap"
            );
            // Setting only CARMEN_CALLED is enough here for the next kill to count as qualified
            // and grant fragments.
            p.setData(ModAttachments.CARMEN_CALLED, true);
            SweeperEntity one = battle.sweepers().stream()
                    .filter(Entity::isAlive)
                    .findFirst()
                    .orElseThrow();
            this.report.check(
                    validDrops(kill(p, one)),
                    "A qualified player's real kill has the same physical drop rule"
            );
            this.report.check(
                    PlayerDataManager.get(p).balance("carmen:light_fragment") == 2,
                    "A qualified Sweeper kill grants exactly two fragments"
            );

            step(arena, 1);
            // Moves the player 15 blocks along x and 12 along z from the fixed origin. The yaw
            // atan2(-15, 12) in degrees faces along that same offset, using Minecraft's convention
            // that facing x is -sin(yaw) and facing z is cos(yaw).
            p.snapTo(
                    origin.x + 15.0D,
                    origin.y,
                    origin.z + 12.0D,
                    (float) Math.toDegrees(Math.atan2(-15.0D, 12.0D)),
                    0.0F
            );
            // toList copies the living enemies first, so the kills do not change the stream being
            // walked.
            battle.sweepers().stream()
                    .filter(Entity::isAlive)
                    .toList()
                    .forEach(e -> kill(p, e));
            step(arena, 1);
            // Each refilled enemy must lie 8 to 16 blocks from the origin, with a tiny tolerance
            // for floating error. The dot product of (enemy - player) with the move direction (15,
            // 12) must be negative, meaning behind the player. The balance of 34 is the earlier 2
            // fragments plus 2 for each of the 16 kills.
            this.report.check(
                    living(battle) == 16
                            && living(parallel) == 16
                            && battle.spawnOrigin().equals(origin)
                            && battle.sweepers().stream()
                            .filter(Entity::isAlive)
                            .allMatch(e -> {
                                double distance = Math.hypot(e.getX() - origin.x, e.getZ() - origin.z);
                                return distance >= 7.999999D
                                        && distance <= 16.000001D
                                        && ((e.getX() - p.getX()) * 15.0D + (e.getZ() - p.getZ()) * 12.0D) < 0.0D;
                            })
                            && PlayerDataManager.get(p).balance("carmen:light_fragment") == 34,
                    "A full clear refills exactly sixteen near the fixed origin, all behind a player who moved ahead"
            );
            SweeperEntity lost = battle.sweepers().stream()
                    .filter(Entity::isAlive)
                    .findFirst()
                    .orElseThrow();
            // The box reaches 128 blocks vertically so it still covers the body after the drop to
            // y 59. Any item dropped there would be counted.
            AABB lostArea = lost.getBoundingBox().inflate(3.0D, 128.0D, 3.0D);
            int beforeLost = arena.getEntitiesOfClass(ItemEntity.class, lostArea).size();
            // y 59 is below the deck layers at y 63 to 64, which counts as out of the arena. The
            // enemy should be removed and replaced without any fragments or items.
            lost.setPos(lost.getX(), 59.0D, lost.getZ());
            step(arena, 1);
            this.report.check(
                    lost.isRemoved()
                            && living(battle) == 16
                            && PlayerDataManager.get(p).balance("carmen:light_fragment") == 34
                            && arena.getEntitiesOfClass(ItemEntity.class, lostArea).size() == beforeLost,
                    "Out-of-arena Sweepers are replaced without fragment or item rewards"
            );

            // other must be in survival for defeat logic to apply. Health is reset and hurt
            // cooldown cleared so the lethal 1000-damage hit is not ignored. Defeat should leave
            // exactly 1 health and pause every enemy in that session.
            other.setGameMode(GameType.SURVIVAL);
            other.setHealth(20.0F);
            other.invulnerableTime = 0;
            other.hurtServer(arena, foreign.damageSources().mobAttack(foreign), 1000.0F);
            step(arena, 1);
            this.report.check(
                    other.isAlive()
                            && other.getHealth() == 1.0F
                            && parallel.sweepers().stream().allMatch(SweeperEntity::paused),
                    "Sweeper defeat preserves one health and stops every enemy"
            );
            this.report.check(
                    ambienceStopped(other) && p.ambience.size() == 1,
                    "Defeat stops only the defeated player's crowd before the return countdown"
            );
            // After 40 frames the defeated challenger is back in the overworld with its single
            // remaining invitation, so no refund was made.
            step(arena, 40);
            this.report.check(
                    other.level() == world
                            && count(other) == 1
                            && parallel.sweepers().isEmpty(),
                    "Defeat cleans enemies and returns without refund"
            );

            // Steps exactly the remaining combat frames to reach expiry. The survivors are
            // captured before the next frame removes them.
            step(arena, BossChallengeManager.sweeperHuntRemainingTicks(p.getUUID()));
            List<SweeperEntity> survivors = battle.sweepers().stream()
                    .filter(Entity::isAlive)
                    .toList();
            // A fresh fluid item stands in for an earned drop. It must outlive combat expiry and
            // stay collectible while the collection phase runs.
            ItemEntity loot = new ItemEntity(
                    arena,
                    p.getX(),
                    p.getY(),
                    p.getZ(),
                    new ItemStack(ModItems.SWEEPER_FLUID.get())
            );
            arena.addFreshEntity(loot);
            step(arena, 1);
            // Expiry should add exactly one ambience entry, a fade of 200 ticks (ten seconds),
            // making two entries in total.
            this.report.check(
                    p.level() == arena
                            && survivors.stream().allMatch(Entity::isRemoved)
                            && living(battle) == 0
                            && !loot.isRemoved()
                            && p.ambience.size() == 2
                            && p.ambience.getLast().fadeTicks() == 200,
                    "Combat expiry removes survivors without rewards, preserves loot and starts exactly one ten-second audio fade"
            );
            // A lethal hit during collection must leave health at 20 and no frozen position, so
            // the player can still move.
            p.setHealth(20.0F);
            p.invulnerableTime = 0;
            p.hurtServer(arena, p.damageSources().generic(), 1000.0F);
            this.report.check(
                    p.getHealth() == 20.0F
                            && BossChallengeManager.frozenPosition(p) == null,
                    "Collection protects health while leaving movement available"
            );
            int fluids = p.getInventory().countItem(ModItems.SWEEPER_FLUID.get());
            // Clears the pickup delay so playerTouch can take the item at once. The fluid count
            // then rises by exactly one.
            loot.setNoPickUpDelay();
            loot.playerTouch(p);
            this.report.check(
                    loot.isRemoved()
                            && p.getInventory().countItem(ModItems.SWEEPER_FLUID.get()) == fluids + 1,
                    "A real earned item remains collectible during the additional ten seconds"
            );
            // 199 frames here plus 1 below make 200, the end of the ten-second collection. One
            // frame early, the player is still in the arena with no new ambience entries.
            step(arena, 199);
            this.report.check(
                    p.level() == arena && p.ambience.size() == 2,
                    "Collection does not return early or restart faded sounds"
            );
            // Forces the return teleport to fail on the deadline frame. The session should sit in
            // RETURNING with the return address kept, and the ambience should already be stopped.
            p.failReturn = true;
            step(arena, 1);
            this.report.check(
                    BossChallengeManager.session(p.getUUID()).phase() == BossChallengeSession.Phase.RETURNING
                            && p.getData(ModAttachments.BOSS_RETURN).isPresent()
                            && survivors.stream().allMatch(Entity::isRemoved),
                    "Deadline stops every enemy and retains protected return debt on transport failure"
            );
            // p's history is START, fade, STOP. other's is START, STOP, with no duplicate STOP
            // added by later cleanup.
            this.report.check(
                    ambienceStopped(p) && ambienceStopped(other),
                    "Timeout stops the crowd even when transport fails; repeated cleanup emits no duplicate STOP"
            );
            p.failReturn = false;
            // With the failure cleared, the next frame completes the return to the home position
            // and view recorded by the constructor.
            step(arena, 1);
            this.report.check(
                    p.level() == world
                            && p.position().equals(new Vec3(40.0D, 90.0D, 40.0D))
                            && p.getYRot() == 13.0F
                            && p.getXRot() == 4.0F
                            && BossChallengeManager.session(p.getUUID()) == null
                            && battle.sweepers().isEmpty()
                            && survivors.stream().allMatch(Entity::isRemoved)
                            && PlayerDataManager.get(p).completedBosses().isEmpty()
                            && count(p) == 1
                            && PlayerDataManager.get(p).balance("carmen:light_fragment") == 34,
                    "Timeout restores the original position/view, cleans enemies and grants no completion bonus"
            );

            // A new challenger is admitted, then logged out before any further frame. Its Sweepers
            // are cleaned but its return address is kept until recover runs.
            Challenger disconnected = player(world, players);
            use(disconnected, InteractionHand.MAIN_HAND);
            SweeperHuntBattle old = BossChallengeManager.sweeperHunt(disconnected.getUUID());
            BossChallengeManager.logout(disconnected);
            step(arena, 1);
            this.report.check(
                    disconnected.getData(ModAttachments.BOSS_RETURN).isPresent()
                            && old.sweepers().isEmpty(),
                    "Logout cleans Sweepers but preserves the return address"
            );
            BossChallengeManager.recover(disconnected);
            step(arena, 1);
            this.report.check(
                    disconnected.level() == world
                            && count(disconnected) == 1
                            && disconnected.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Reconnect returns once without reopening or refunding Midnight Cleanup"
            );
            this.report.check(
                    ambienceStopped(disconnected) && ambienceStopped(p),
                    "Disconnect closes its crowd once and reconnect never restarts it"
            );
        } finally {
            // Restores the corner blocks saved at the start, using direct chunk writes because the
            // arena refuses normal setBlock calls.
            savedBlocks.forEach((pos, state) -> setTestBlock(savedArena, pos, state));
            // Clears failReturn first so the return triggered by logout can succeed. Two world
            // frames then let the manager finish before the fake players are discarded.
            for (Challenger p : players) {
                p.failReturn = false;
                BossChallengeManager.logout(p);
            }
            step(world, 2);
            players.forEach(Entity::discard);
            world.getServer().setDifficulty(difficulty, true);
        }
        this.report.check(
                BossChallengeManager.activeCount() == 0,
                "Sweeper checks leave no active sessions"
        );
    }

    /**
     * Reads the history in order. It accepts START then STOP, or START then a 200-tick fade then
     * STOP. The first entry must be playing, the last must not, and both must share a session, so
     * any extra STOP or restart fails the check.
     */
    private static boolean ambienceStopped(Challenger player) {
        return (player.ambience.size() == 2
                || player.ambience.size() == 3 && player.ambience.get(1).fadeTicks() == 200)
                && player.ambience.getFirst().playing()
                && !player.ambience.getLast().playing()
                && player.ambience.getFirst().session().equals(player.ambience.getLast().session());
    }

    /**
     * Collects only Sweeper attack sounds played in the challenger's current level. The listener
     * is unregistered in finally so it cannot keep collecting after this check or if a check
     * throws.
     */
    private void verifyCombat(Challenger p, SweeperEntity enemy) {
        ArrayList<PlayLevelSoundEvent.AtPosition> sounds = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = event -> {
            if (event.getLevel() == p.level()
                    && event.getSound() != null
                    && event.getSound().value() == ModSounds.SWEEPER_ATTACK.get()) {
                sounds.add(event);
            }
        };
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.AtPosition.class, listener);
        try {
            verifyCombat(p, enemy, sounds);
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    private void verifyCombat(
            Challenger p,
            SweeperEntity enemy,
            List<PlayLevelSoundEvent.AtPosition> sounds
    ) {
        // Swings are driven by calling advanceCombat with chosen game times, not by ticking the
        // world. Each swing starts at one time and lands 10 ticks later: tick to tick+10, then +30
        // to +40, +60 to +70, +90 to +100, +120 to +130 and +150 to +160.
        long tick = p.level().getGameTime() + 1L;
        Vec3 origin = p.position();
        // 3.9 blocks straight in front along z, just inside the roughly four-block reach of the
        // front box.
        enemy.snapTo(origin.x, origin.y, origin.z - 3.9D, 0.0F, 0.0F);
        enemy.setOnGround(true);
        p.setHealth(20.0F);
        p.invulnerableTime = 0;
        enemy.advanceCombat(tick);
        // Nine ticks into the windup nothing may land yet. swingStartedAt records the first call's
        // time.
        enemy.advanceCombat(tick + 9L);
        this.report.check(
                p.getHealth() == 20.0F
                        && enemy.swingStartedAt() == tick
                        && sounds.isEmpty(),
                "Sweeper windup causes no early damage or attack sound"
        );
        // The downstroke at tick+10 takes 12 damage from full health, leaving 20 - 12 = 8, and
        // plays the first sound.
        enemy.advanceCombat(tick + 10L);
        this.report.check(
                p.getHealth() == 8.0F,
                "Sweeper front box reaches almost four blocks and deals twelve unarmored damage"
        );
        this.report.check(sounds.size() == 1, "Sweeper emits one attack sound at the downstroke marker");
        PlayLevelSoundEvent.AtPosition sound = sounds.getFirst();
        this.report.check(
                sound.getSource() == SoundSource.HOSTILE
                        && sound.getNewVolume() == 1.0F
                        && sound.getNewPitch() == 1.0F
                        && sound.getPosition().distanceTo(enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D)) < 1.0E-6D,
                "Sweeper attack is a hostile positional sound with fixed pitch and volume at its body"
        );
        // Hurt cooldown is cleared and the same downstroke time is repeated, then the swing is
        // followed to tick+24. No second hit or sound should appear, and the enemy must not be
        // walking.
        p.invulnerableTime = 0;
        enemy.advanceCombat(tick + 10L);
        enemy.advanceCombat(tick + 24L);
        this.report.check(
                p.getHealth() == 8.0F
                        && enemy.getNavigation().isDone()
                        && sounds.size() == 1,
                "One hit and one sound per complete downstroke, no walking during the attack"
        );

        p.setHealth(20.0F);
        p.invulnerableTime = 0;
        p.setPos(origin);
        enemy.advanceCombat(tick + 30L);
        // After the windup at tick+30 locks the box, moving to one block behind the enemy (z + 1
        // past its position) avoids the hit. The swing still sounds, making two sounds.
        p.setPos(origin.x, origin.y, enemy.getZ() - 1.0D);
        enemy.advanceCombat(tick + 40L);
        this.report.check(
                p.getHealth() == 20.0F && sounds.size() == 2,
                "Moving behind the locked front box avoids contact but the empty swing still sounds once"
        );

        p.setPos(origin);
        enemy.advanceCombat(tick + 60L);
        // Each of the next three cases starts a swing with the player in place, then moves the
        // player out of the box along one axis before the downstroke: 2 blocks sideways, 3.1 up,
        // or 1 block back. Each of these swings adds one sound, reaching 5 after tick+130.
        p.setPos(origin.x + 2.0D, origin.y, origin.z - 2.0D);
        enemy.advanceCombat(tick + 70L);
        this.report.check(p.getHealth() == 20.0F, "Leaving the three-block width avoids contact");

        p.setPos(origin);
        enemy.advanceCombat(tick + 90L);
        p.setPos(origin.x, origin.y + 3.1D, origin.z);
        enemy.advanceCombat(tick + 100L);
        this.report.check(p.getHealth() == 20.0F, "Targets entirely above the three-block height avoid contact");

        p.setPos(origin);
        enemy.advanceCombat(tick + 120L);
        p.setPos(origin.x, origin.y, origin.z + 1.0D);
        enemy.advanceCombat(tick + 130L);
        this.report.check(p.getHealth() == 20.0F, "Leaving the four-block depth avoids contact");

        p.setPos(origin);
        enemy.advanceCombat(tick + 150L);
        // Builds a three-wide, three-tall stone wall two blocks in front of the player, between
        // the player and the enemy. The previous states are kept so finally can restore them.
        BlockPos wall = BlockPos.containing(origin.x, origin.y, origin.z - 2.0D);
        LinkedHashMap<BlockPos, BlockState> previous = new LinkedHashMap<>();
        try {
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y < 3; y++) {
                    BlockPos pos = wall.offset(x, y, 0);
                    previous.put(pos, p.level().getBlockState(pos));
                    setTestBlock(p.level(), pos, Blocks.STONE.defaultBlockState());
                }
            }
            // inAttackBox still reports contact, so only the wall can be what stops the damage.
            // The sixth sound comes from this obstructed swing.
            this.report.check(
                    p.level().getBlockState(wall).is(Blocks.STONE)
                            && enemy.inAttackBox(p, 0.0F),
                    "Wall fixture obstructs an otherwise reachable contact"
            );
            enemy.advanceCombat(tick + 160L);
            this.report.check(
                    p.getHealth() == 20.0F && sounds.size() == 6,
                    "Sweeper swings still sound when obstructed, but cannot damage through a wall (health=" + p.getHealth() + ")"
            );
        } finally {
            previous.forEach((pos, state) -> setTestBlock(p.level(), pos, state));
        }

        // Twelve blocks away the enemy should chase, not attack. One move-control tick with speed
        // modifier 1.0 must match a sprinting player's movement speed with full forward input, and
        // play no sound.
        p.setPos(origin.x + 12.0D, origin.y, origin.z);
        enemy.advanceCombat(tick + 180L);
        enemy.getMoveControl().setWantedPosition(p.getX(), p.getY(), p.getZ(), 1.0D);
        enemy.getMoveControl().tick();
        p.setSprinting(true);
        this.report.check(
                Math.abs(enemy.getSpeed() - p.getAttributeValue(Attributes.MOVEMENT_SPEED)) < 1.0E-6D
                        && enemy.zza == 1.0F
                        && sounds.size() == 6,
                "Sweeper navigation matches a vanilla sprinting player with full input, without an attack sound"
        );
        // Resets sprinting, navigation and position so later checks start from the same state.
        p.setSprinting(false);
        enemy.getNavigation().stop();
        p.setPos(origin);
    }

    private void verifyDefense(ServerLevel arena) {
        // A standalone Sweeper, never added to the level, with AI and gravity off. It is ticked
        // manually so regeneration can be counted tick by tick without movement or targets.
        SweeperEntity enemy = ModSweeperEntities.SWEEPER.get().create(arena, EntitySpawnReason.EVENT);
        try {
            enemy.setNoAi(true);
            enemy.setNoGravity(true);
            enemy.setPos(0.0D, 200.0D, 0.0D);
            enemy.setDeltaMovement(Vec3.ZERO);
            // A strength-2 knockback must leave the motion at zero, which matches full knockback
            // resistance.
            enemy.knockback(2.0D, 1.0D, 0.0D);
            this.report.check(
                    enemy.getDeltaMovement().equals(Vec3.ZERO)
                            && enemy.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) == 1.0D
                            && enemy.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE) == 1.0D,
                    "Sweeper resists actual attack knockback and has full explosion knockback resistance"
            );

            enemy.setHealth(30.0F);
            // Nineteen ticks leave 30 health unchanged, and the twentieth adds 4, giving 34.
            // Starting from 79, twenty ticks would give 83, which must be capped at 80. At 0
            // health, twenty ticks must not raise it.
            for (int i = 0; i < 19; i++) {
                arena.tickNonPassenger(enemy);
            }
            this.report.check(
                    enemy.getHealth() == 30.0F,
                    "Sweeper regeneration waits for a complete second"
            );
            arena.tickNonPassenger(enemy);
            this.report.check(
                    enemy.getHealth() == 34.0F,
                    "Sweeper regenerates exactly four health each second"
            );
            enemy.setHealth(79.0F);
            for (int i = 0; i < 20; i++) {
                arena.tickNonPassenger(enemy);
            }
            this.report.check(
                    enemy.getHealth() == 80.0F,
                    "Sweeper regeneration caps at maximum health"
            );
            enemy.setHealth(0.0F);
            for (int i = 0; i < 20; i++) {
                arena.tickNonPassenger(enemy);
            }
            this.report.check(
                    enemy.getHealth() == 0.0F,
                    "Permanent regeneration does not revive a dead Sweeper"
            );
        } finally {
            enemy.discard();
        }
    }

    // Writes straight into the chunk section, bypassing the level's setBlock protection.
    private static void setTestBlock(ServerLevel level, BlockPos pos, BlockState state) {
        // pos & 15 gives the coordinate within the 16-block section and chunk. It also works for
        // negative positions, for example -1 & 15 is 15.
        LevelChunk chunk = level.getChunkAt(pos);
        chunk.getSection(chunk.getSectionIndex(pos.getY()))
                .setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }

    /**
     * Every challenger is registered in players so the finally block in verify can log it out and
     * discard it.
     */
    private static Challenger player(ServerLevel world, List<Challenger> players) {
        Challenger p = new Challenger(world);
        players.add(p);
        return p;
    }

    private static void use(Challenger p, InteractionHand hand) {
        // Puts a stack of 2 in the chosen hand before use. A successful admission leaves 1, and a
        // failed-then-refunded one leaves 2.
        p.setItemInHand(hand, new ItemStack(ModItems.MIDNIGHT_CLEANUP.get(), 2));
        p.gameMode.useItem(p, p.level(), p.getItemInHand(hand), hand);
    }

    private void verifyLootTable(Challenger p, SweeperEntity enemy) {
        // The loot key must be the Sweeper's own table. Sampling uses only entity parameters and a
        // generic damage source, with no killer, to show that drops do not need a player kill.
        ResourceKey<LootTable> key = enemy.getLootTable().orElseThrow();
        this.report.check(
                key.identifier().toString().equals("carmen:entities/sweeper"),
                "Registered Sweeper enables its own loot table"
        );
        LootParams params = new LootParams.Builder(p.level())
                .withParameter(LootContextParams.THIS_ENTITY, enemy)
                .withParameter(LootContextParams.ORIGIN, enemy.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, p.damageSources().generic())
                .create(LootContextParamSets.ENTITY);
        LootTable table = p.level().getServer().reloadableRegistries().getLootTable(key);
        boolean valid = true;
        boolean rareSeen = false;
        boolean ordinarySeen = false;
        // A fixed seed keeps the 1024 samples the same on every run. Each sample must be a valid
        // drop set, and the samples must include at least one with a tank and one without.
        Random seeds = new Random(23_458_378_094_232_914L);
        for (int sample = 0; sample < 1024; sample++) {
            ObjectArrayList<ItemStack> drops = table.getRandomItems(params, seeds.nextLong());
            valid &= validDrops(drops);
            boolean rare = drops.stream().anyMatch(s -> s.is(ModItems.SWEEPER_TANK));
            rareSeen |= rare;
            ordinarySeen |= !rare;
        }
        this.report.check(
                valid && rareSeen && ordinarySeen,
                "Actual seeded loot always yields one fluid; ordinary and extra-tank outcomes work without a player-kill condition (valid=" + valid + ", tank=" + rareSeen + ", ordinary=" + ordinarySeen + ")"
        );
    }

    /**
     * Valid means exactly one fluid in total, at most one tank, and nothing else. An empty list
     * fails because the fluid sum is 0.
     */
    private static boolean validDrops(List<ItemStack> drops) {
        return drops.stream()
                .filter(s -> s.is(ModItems.SWEEPER_FLUID))
                .mapToInt(ItemStack::getCount)
                .sum() == 1
                && drops.stream()
                .filter(s -> s.is(ModItems.SWEEPER_TANK))
                .mapToInt(ItemStack::getCount)
                .sum() <= 1
                && drops.stream().allMatch(s -> s.is(ModItems.SWEEPER_FLUID) || s.is(ModItems.SWEEPER_TANK));
    }

    /**
     * Records the item entities already within 3 blocks of the enemy before the kill, so only new
     * drops are returned. Hurt cooldown is cleared so the 1000-damage player attack is not
     * ignored. The drops are copied and their entities discarded so they cannot be picked up or
     * counted by later checks.
     */
    private static List<ItemStack> kill(Challenger p, SweeperEntity enemy) {
        AABB box = enemy.getBoundingBox().inflate(3.0D);
        Set<UUID> before = p.level().getEntitiesOfClass(ItemEntity.class, box).stream()
                .map(ItemEntity::getUUID)
                .collect(Collectors.toSet());
        enemy.invulnerableTime = 0;
        enemy.hurtServer(p.level(), p.damageSources().playerAttack(p), 1000.0F);
        List<ItemEntity> entities = p.level().getEntitiesOfClass(
                ItemEntity.class,
                box,
                e -> !before.contains(e.getUUID())
        );
        List<ItemStack> drops = entities.stream().map(e -> e.getItem().copy()).toList();
        entities.forEach(Entity::discard);
        return drops;
    }

    /**
     * Counts only living members of the battle's sweeper list. Dead bodies still in the list are
     * not counted.
     */
    private static long living(SweeperHuntBattle battle) {
        return battle.sweepers().stream()
                .filter(Entity::isAlive)
                .count();
    }

    /**
     * Advances only the challenge manager, once per tick, for the level's server. It does not run
     * a full world tick.
     */
    private static void step(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            BossChallengeManager.advanceFrame(level.getServer());
        }
    }

    /**
     * Sums Midnight Cleanup across every inventory slot, so a refund that lands in another slot is
     * still counted.
     */
    private static int count(Challenger p) {
        int result = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(ModItems.MIDNIGHT_CLEANUP)) {
                result += p.getInventory().getItem(i).getCount();
            }
        }
        return result;
    }
}
