/*
 * Runs the boss challenge lifecycle on a live server and records each expectation through
 * report.check. verify creates Challenger players in the overworld and admits them by invitation
 * use or BossChallengeManager.start. It then drives time with advance and inspects sessions,
 * return anchors, bosses, drops and player data; partway through it runs the defeat-countdown
 * scenario in verifyDefeatDelay. Challenger counts every transport attempt and can be made to
 * refuse entry or return by destination. Every created player goes into one shared list so the
 * finally block can log out, clean up and discard each of them even when a check throws. The steps
 * must run in this order, because each frame count assumes the session timers left by the step
 * before it.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.PlayerProgressEvents;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;

/**
 * Holds the boss-challenge lifecycle scenarios; every outcome is reported through the shared
 * report rather than thrown, so later scenarios still run after a failed check.
 */
final class RuntimeBossChallengeVerification {
    /**
     * Receives each boolean check and its description; only check is used here.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeBossChallengeVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Server-side player whose transport outcome the scenarios can control and observe, so entry
     * and return failures can be exercised without a real client.
     */
    private static final class Challenger extends FakePlayer {
        /**
         * When true, teleportTo refuses any move whose destination is the boss arena dimension.
         */
        boolean failEntry;
        /**
         * When true, teleportTo refuses any move to a dimension other than the boss arena.
         */
        boolean failReturn;
        /**
         * Set by trackMovementPackets; tells teleportTo to move the player between the levels'
         * player lists instead of only switching the level reference.
         */
        boolean tracked;
        /**
         * Counts every teleportTo call, failed ones included, so checks can tell whether the
         * manager attempted a transport.
         */
        int transports;

        Challenger(ServerLevel level) {
            // A random UUID gives each instance its own session key, so several challengers can
            // hold concurrent challenges.
            super(level, new GameProfile(UUID.randomUUID(), "[Carmen-Boss-Test]"));
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // Seeds a player-data record with a carmen:gebura entry and no defeated bosses; the
            // migration fixture later replaces it with its own records.
            PlayerDataManager.set(this, new CallOfCarmenPlayerData(
                    1, Map.of(), "carmen:fixer", Map.of(),
                    Map.of("carmen:gebura", Map.of()), true, true
            ));
        }

        /**
         * Never invulnerable, so any damage that is blocked in the checks must have been blocked
         * by the challenge's own protection.
         */
        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
            return false;
        }

        /**
         * Player-versus-player damage is always allowed here, so blocking cross-session hits is
         * left to the boss challenge handlers.
         */
        @Override
        public boolean canHarmPlayer(Player other) {
            return true;
        }

        /**
         * Selects the failure flag by destination: arena-bound moves use failEntry and all others
         * use failReturn. A refused move returns false after the attempt has been counted.
         */
        @Override
        public boolean teleportTo(
                ServerLevel destination, double x, double y, double z, Set<Relative> relatives,
                float yaw, float pitch, boolean resetCamera
        ) {
            transports++;
            if (destination.dimension().equals(ModWorldgen.BOSS_ARENA) ? failEntry : failReturn) {
                return false;
            }
            // A tracked player must leave the old level's player list before switching;
            // unsetRemoved clears the removal mark so addNewPlayer can accept the same entity in
            // the destination.
            if (tracked) {
                level().removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
                unsetRemoved();
            }
            setServerLevel(destination);
            snapTo(x, y, z, yaw, pitch);
            if (tracked) {
                destination.addNewPlayer(this);
            }
            return true;
        }

        /**
         * Attaches a packet listener so connection.teleport and handleMovePlayer can run, then
         * registers the player in its current level. verifyDefeatDelay calls this only after
         * entry, so the registration lands in the arena level.
         */
        void trackMovementPackets() {
            connection = new ChallengeConnection(level(), this);
            connection.markClientLoaded();
            level().addNewPlayer(this);
            tracked = true;
        }
    }

    /**
     * Packet listener over a serverbound Connection with no network channel; both send overloads
     * discard packets, so server responses go nowhere.
     */
    private static final class ChallengeConnection extends ServerGamePacketListenerImpl {
        ChallengeConnection(ServerLevel level, Challenger player) {
            super(
                    level.getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)
            );
        }

        @Override
        public void send(Packet<?> packet) {
        }

        /**
         * Also drops packets sent together with a completion listener.
         */
        public void send(Packet<?> packet, ChannelFutureListener listener) {
        }
    }

    /**
     * Exercises invitation entry, isolation between arenas, victory, early return, logout,
     * recovery, a missing boss, defeat ordering, entry refunds and progress migration, in that
     * order.
     */
    void verify(ServerLevel source) {
        // Leftover sessions would collide with the slot and phase expectations below; the run
        // continues even if this check fails.
        report.check(BossChallengeManager.activeCount() == 0, "Boss lifecycle verification requires no live participant sessions");
        // All fixtures start in the overworld no matter which level the caller passed in.
        ServerLevel level = source.getServer().overworld();
        ArrayList<Challenger> players = new ArrayList<>();
        try {
            Challenger one = new Challenger(level);
            players.add(one);
            Challenger two = new Challenger(level);
            players.add(two);
            // Distinct start points, with a non-zero yaw and pitch on the first player, let the
            // anchor check prove that the exact rotation was saved.
            one.snapTo(105.25, 80.0, -31.5, 73.0F, -12.0F);
            two.snapTo(110.5, 80.0, -31.5, 0.0F, 0.0F);
            // Food 7 and saturation 1 are compared after return to show that return does not
            // restore consumed player state.
            one.getFoodData().setFoodLevel(7);
            one.getFoodData().setSaturation(1.0F);
            one.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAST_INVITATION.get(), 2));
            two.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.PAST_INVITATION.get(), 2));
            // Creative mode here checks that the invitation is still consumed: each stack must go
            // from 2 to 1.
            two.setGameMode(GameType.CREATIVE);
            report.check(
                    BossChallengeManager.checkEntry(one).isEmpty()
                            && ModItems.PAST_INVITATION.get().use(one.level(), one, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS
                            && ModItems.PAST_INVITATION.get().use(two.level(), two, InteractionHand.OFF_HAND) == InteractionResult.SUCCESS
                            && one.getMainHandItem().getCount() == 1
                            && two.getOffhandItem().getCount() == 1,
                    "Actual survival main-hand and creative offhand invitation use each consumes exactly one and starts an independent challenge"
            );
            // Back to survival so the later damage and death checks behave like ordinary play.
            two.setGameMode(GameType.SURVIVAL);
            report.check(
                    BossChallengeManager.checkEntry(one).equals("message.carmen.invitation_busy")
                            && ModItems.PAST_INVITATION.get().use(one.level(), one, InteractionHand.MAIN_HAND) == InteractionResult.FAIL
                            && one.getMainHandItem().getCount() == 1,
                    "Repeated invitation use during an active challenge fails without consuming another item"
            );
            // orElseThrow aborts verify if admission left no anchor; the finally block still
            // cleans up.
            BossReturnAnchor anchor = one.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            BossReturnAnchor secondAnchor = two.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            report.check(
                    anchor.slot() != secondAnchor.slot()
                            && !anchor.token().equals(secondAnchor.token())
                            && anchor.x() == 105.25
                            && anchor.yaw() == 73.0F
                            && anchor.pitch() == -12.0F,
                    "Admissions retain the exact original position and rotation and allocate exclusive slots"
            );
            // After entry the player is in the arena dimension, but boss() is still null because
            // the challenge is in preparation.
            report.check(
                    one.level().dimension().equals(ModWorldgen.BOSS_ARENA)
                            && !BossChallengeManager.checkEntry(one).isEmpty()
                            && BossChallengeManager.boss(one.getUUID()) == null,
                    "Paid entry begins in preparation and cannot consume another invitation through eligibility"
            );

            // The clone receives the first player's saved data, so its anchor must equal the
            // original after a full save and load through the registry-aware tag codec.
            Challenger clone = new Challenger(level);
            players.add(clone);
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            one.saveWithoutId(output);
            clone.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
            report.check(
                    clone.getData(ModAttachments.BOSS_RETURN).orElseThrow().equals(anchor),
                    "Return anchors survive actual Minecraft attachment serialization"
            );
            // The second argument marks this as the death-copy path, which must also carry the
            // anchor across.
            clone.copyAttachmentsFrom(one, true);
            report.check(
                    clone.getData(ModAttachments.BOSS_RETURN).orElseThrow().equals(anchor),
                    "The return address is also retained by the death attachment clone path"
            );
            // Clears the clone's anchor so it does not hold an outstanding return address during
            // cleanup.
            clone.setData(ModAttachments.BOSS_RETURN, Optional.empty());

            // 140 frames must pass with no boss; the single frame after that, 141 in all, must
            // spawn it.
            advance(level, 140);
            report.check(
                    BossChallengeManager.boss(one.getUUID()) == null,
                    "No actor appears before the full preparation deadline"
            );
            advance(level, 1);
            RedMistBossEntity boss = BossChallengeManager.boss(one.getUUID());
            RedMistBossEntity otherBoss = BossChallengeManager.boss(two.getUUID());
            report.check(
                    boss != null && otherBoss != null
                            && boss.ownerId().equals(one.getUUID())
                            && otherBoss.ownerId().equals(two.getUUID()),
                    "Preparation spawns real actors bound to their sole participants"
            );
            float bossHealth = boss.getHealth();
            // The damage is attributed to the second player, so the first player's boss must
            // ignore it.
            boss.hurtServer(one.level(), one.damageSources().playerAttack(two), 10.0F);
            report.check(
                    boss.getHealth() == bossHealth,
                    "A participant cannot damage a different arena's Boss"
            );
            // An arrow owned by the second player hits the first player's boss; the impact event
            // must be cancelled and the arrow removed so no impact effects reach the other arena.
            Arrow foreignProjectile = EntityType.ARROW.create(one.level(), EntitySpawnReason.COMMAND);
            try {
                foreignProjectile.setOwner(two);
                foreignProjectile.setPos(boss.position());
                ProjectileImpactEvent collision = new ProjectileImpactEvent(foreignProjectile, new EntityHitResult(boss));
                NeoForge.EVENT_BUS.post(collision);
                report.check(
                        collision.isCanceled() && foreignProjectile.isRemoved(),
                        "Foreign projectile collisions are removed before potion-like collision side effects can cross arenas"
                );
            } finally {
                // Discarded in every case so the arrow never lingers in the world.
                foreignProjectile.discard();
            }
            // Resetting invulnerableTime keeps vanilla hurt cooldown from masking the session's
            // own damage rule.
            one.invulnerableTime = 0;
            one.hurtServer(one.level(), one.damageSources().playerAttack(two), 10.0F);
            report.check(
                    one.getHealth() == one.getMaxHealth(),
                    "Participants cannot damage each other across sessions"
            );

            // With 10 health and 5 absorption, 100 damage is lethal. The player is expected to
            // stay at 1 health with absorption spent, keep the totem, and have no outcome yet,
            // because death is settled at the end of the frame.
            one.setHealth(10.0F);
            one.setAbsorptionAmount(5.0F);
            one.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            one.invulnerableTime = 0;
            one.hurtServer(one.level(), one.damageSources().generic(), 100.0F);
            report.check(
                    one.isAlive()
                            && one.getHealth() == 1.0F
                            && one.getAbsorptionAmount() == 0.0F
                            && one.getOffhandItem().is(Items.TOTEM_OF_UNDYING)
                            && BossChallengeManager.session(one.getUUID()).outcome() == BossChallengeSession.Outcome.NONE
                            && !BossExitMovement.frozen(one),
                    "Real lethal damage consumes absorption but preserves the totem and waits for same-frame arbitration"
            );

            // The boss dies in the same frame as the lethal hit; after one frame the player must
            // be in victory countdown with the defeat credited only to this player.
            boss.setHealth(0.0F);
            boss.die(one.damageSources().playerAttack(one));
            advance(level, 1);
            report.check(
                    PlayerDataManager.get(one).hasDefeatedBoss("carmen:red_mist")
                            && !PlayerDataManager.get(two).hasDefeatedBoss("carmen:red_mist")
                            && BossChallengeManager.session(one.getUUID()).phase()
                            == BossChallengeSession.Phase.VICTORY_COUNTDOWN
                            && !BossExitMovement.frozen(one),
                    "A Boss death later in the lethal frame wins and grants qualification only to its participant"
            );
            ServerLevel arena = level.getServer().getLevel(ModWorldgen.BOSS_ARENA);
            // Looks for disc item entities within 3 blocks around the boss's bounding box in the
            // arena.
            List<ItemEntity> discs = arena.getEntitiesOfClass(
                    ItemEntity.class, boss.getBoundingBox().inflate(3.0),
                    item -> item.getItem().is(ModItems.RED_MIST_DISC.get())
            );
            report.check(
                    discs.size() == 1 && discs.getFirst().getItem().getCount() == 1,
                    "Victory drops exactly one real music disc for manual collection"
            );
            // Keeps the disc's UUID so a later check can confirm that it disappears with the
            // arena.
            UUID disc = discs.getFirst().getUUID();

            // From 10 health a 4-point hit must leave exactly 6; a following 100-point hit must
            // stop at 1 without using the totem.
            one.setHealth(10.0F);
            one.invulnerableTime = 0;
            one.hurtServer(one.level(), one.damageSources().generic(), 4.0F);
            report.check(one.getHealth() == 6.0F, "Victory countdown permits ordinary nonlethal damage");
            one.invulnerableTime = 0;
            one.hurtServer(one.level(), one.damageSources().generic(), 100.0F);
            report.check(
                    one.getHealth() == 1.0F && one.getOffhandItem().is(Items.TOTEM_OF_UNDYING),
                    "Victory countdown prevents death without activating or consuming a totem"
            );
            // Return is made to fail, then the player is placed 90 blocks from the slot centre on
            // x, which the next frame must treat as leaving the arena.
            one.failReturn = true;
            BossArenaLayout.Center center = BossArenaLayout.centerForSlot(anchor.slot());
            one.setPos(center.x() + 88 + 2, 65.0, center.z() + 0.5);
            advance(level, 1);
            report.check(
                    BossChallengeManager.session(one.getUUID()).phase() == BossChallengeSession.Phase.RETURNING
                            && one.getData(ModAttachments.BOSS_RETURN).isPresent(),
                    "Boundary departure requests early return and preserves its address if transport fails"
            );
            // At 1 health a 0.5 hit must leave 1.0, so every hit is blocked while return keeps
            // failing.
            one.invulnerableTime = 0;
            one.hurtServer(one.level(), one.damageSources().generic(), 0.5F);
            report.check(one.getHealth() == 1.0F, "A failed return protects all subsequent damage until transport succeeds");
            // With transport allowed again, one frame must complete the return to the saved
            // position and rotation, with health 1 and food 7 unchanged, the anchor removed and
            // the session ended.
            one.failReturn = false;
            advance(level, 1);
            report.check(
                    one.level() == level
                            && one.getX() == anchor.x()
                            && one.getZ() == anchor.z()
                            && one.getYRot() == anchor.yaw()
                            && one.getXRot() == anchor.pitch()
                            && one.getHealth() == 1.0F
                            && one.getFoodData().getFoodLevel() == 7
                            && one.getData(ModAttachments.BOSS_RETURN).isEmpty()
                            && BossChallengeManager.session(one.getUUID()) == null,
                    "Successful return restores only location and rotation, keeps consumed player state and ends the session"
            );
            // The disc nobody picked up must be gone from the arena and absent from the player's
            // inventory.
            report.check(
                    arena.getEntity(disc) == null && count(one, ModItems.RED_MIST_DISC.get()) == 0,
                    "An uncollected disc is cleaned with its arena and never auto-granted"
            );
            report.check(
                    BossChallengeManager.boss(two.getUUID()) == otherBoss && !otherBoss.isRemoved(),
                    "Cleaning one arena leaves its concurrent neighbor intact"
            );

            // One frame after logout the session and boss must be gone, while the anchor stays on
            // the player for the next login.
            BossChallengeManager.logout(two);
            advance(level, 1);
            report.check(
                    BossChallengeManager.session(two.getUUID()) == null
                            && two.getData(ModAttachments.BOSS_RETURN).isPresent()
                            && otherBoss.isRemoved(),
                    "Logout cleans and frees the old challenge while retaining the offline return address"
            );
            // Recovery uses the retained anchor to return the player to the overworld and then
            // clears it, without creating a new boss.
            BossChallengeManager.recover(two);
            report.check(
                    two.level() == level
                            && two.getData(ModAttachments.BOSS_RETURN).isEmpty()
                            && BossChallengeManager.boss(two.getUUID()) == null,
                    "Login recovery returns to the saved overworld location without reviving a challenge"
            );

            // Enters directly through start; 201 frames is past the 141-frame spawn point, so a
            // boss exists to be discarded.
            Challenger missingBoss = new Challenger(level);
            players.add(missingBoss);
            report.check(
                    BossChallengeManager.start(missingBoss),
                    "Missing-actor recovery fixture enters a new arena"
            );
            advance(level, 201);
            // Removes the boss outside the manager; the next frame must end the encounter with no
            // victory and no disc.
            BossChallengeManager.boss(missingBoss.getUUID()).discard();
            advance(level, 1);
            report.check(
                    missingBoss.level() == level
                            && BossChallengeManager.session(missingBoss.getUUID()) == null
                            && !PlayerDataManager.get(missingBoss).hasDefeatedBoss("carmen:red_mist")
                            && count(missingBoss, ModItems.RED_MIST_DISC.get()) == 0,
                    "An unexpectedly removed Boss safely ends the encounter without victory or a disc"
            );

            // Defeat-countdown scenario; it adds its own player to players so the finally block
            // cleans it up.
            verifyDefeatDelay(level, players);

            // No frames are advanced after entry, so this covers a lethal hit during preparation.
            Challenger latePost = new Challenger(level);
            players.add(latePost);
            report.check(
                    BossChallengeManager.start(latePost),
                    "Late-Post event-order fixture enters preparation"
            );
            latePost.setHealth(10.0F);
            latePost.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            DamageSource sourceDamage = latePost.damageSources().generic();
            DamageContainer container = new DamageContainer(sourceDamage, 100.0F);
            // Posts the damage events in the order Pre, totem, death, Post, so the death is seen
            // before the Post event of the hit that caused it.
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(latePost, container));
            // Health is set to zero by hand, as the lethal hit would leave it before the totem and
            // death events.
            latePost.setHealth(0.0F);
            LivingUseTotemEvent totem = new LivingUseTotemEvent(
                    latePost, sourceDamage, latePost.getOffhandItem(), InteractionHand.OFF_HAND
            );
            NeoForge.EVENT_BUS.post(totem);
            LivingDeathEvent death = new LivingDeathEvent(latePost, sourceDamage);
            NeoForge.EVENT_BUS.post(death);
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(latePost, container));
            // Both totem and death must be cancelled, health held at exactly 1 without extra
            // compensation in Post, and the single totem left in the off hand.
            report.check(
                    totem.isCanceled()
                            && death.isCanceled()
                            && latePost.getHealth() == 1.0F
                            && latePost.getOffhandItem().getCount() == 1,
                    "Death-before-Post ordering preserves one health without double-compensating the lethal hit"
            );
            advance(level, 1);
            report.check(
                    BossChallengeManager.session(latePost.getUUID()).phase()
                            == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                            && BossExitMovement.frozen(latePost),
                    "Death-before-Post ordering begins the same protected forty-tick defeat presentation during preparation"
            );
            // 40 frames of defeat countdown must end in a completed return with the session
            // removed.
            advance(level, 40);
            report.check(
                    latePost.level() == level && BossChallengeManager.session(latePost.getUUID()) == null,
                    "The alternate callback order still resolves defeat and completes the delayed return"
            );

            Challenger failure = new Challenger(level);
            players.add(failure);
            // Fills the 36 main inventory slots with full stacks so a refunded invitation has no
            // slot to go into.
            for (int slot = 0; slot < 36; slot++) {
                failure.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            failure.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.PAST_INVITATION.get()));
            failure.failEntry = true;
            // Entry fails because failEntry is set; the invitation is still spent and must be
            // recorded as an owed refund on an anchor already marked returned.
            ModItems.PAST_INVITATION.get().use(failure.level(), failure, InteractionHand.OFF_HAND);
            report.check(
                    failure.getOffhandItem().isEmpty()
                            && failure.getData(ModAttachments.BOSS_RETURN).orElseThrow().returned()
                            && failure.getData(ModAttachments.BOSS_RETURN).orElseThrow().pendingRefund(),
                    "A failed paid entry with a full inventory retains one durable invitation refund debt"
            );
            // Records the transport count so the check can show that recovery moved nobody.
            int beforeRefund = failure.transports;
            // Frees one slot; two recover calls must grant exactly one invitation and clear the
            // anchor, with no new teleport.
            failure.getInventory().setItem(5, ItemStack.EMPTY);
            BossChallengeManager.recover(failure);
            BossChallengeManager.recover(failure);
            report.check(
                    count(failure, ModItems.PAST_INVITATION.get()) == 1
                            && failure.getData(ModAttachments.BOSS_RETURN).isEmpty()
                            && failure.transports == beforeRefund,
                    "A later free slot repays the invitation exactly once without teleporting an already returned player"
            );

            Challenger legacy = new Challenger(level);
            players.add(legacy);
            // Legacy record holds 43 light fragments and a carmen:resolve_to_protect skill whose
            // receipt records 17 paid.
            CallOfCarmenPlayerData oldProgress = new CallOfCarmenPlayerData(
                    1, Map.of("carmen:light_fragment", 43L), "carmen:fixer",
                    Map.of("carmen:fixer/", "kali"),
                    Map.of("carmen:gebura", Map.of(),
                            "carmen:resolve_to_protect", Map.of("carmen:light_fragment", 17L)),
                    true, true
            );
            PlayerDataManager.set(legacy, oldProgress);
            // Migration must remove that skill and refund its 17 for a balance of 60 (43 + 17),
            // keeping gebura and the branches unchanged.
            PlayerProgressEvents.migrateBossProgress(legacy);
            CallOfCarmenPlayerData migrated = PlayerDataManager.get(legacy);
            report.check(
                    !migrated.hasSkill("carmen:resolve_to_protect")
                            && migrated.hasSkill("carmen:gebura")
                            && migrated.balance("carmen:light_fragment") == 60L
                            && migrated.branches().equals(oldProgress.branches())
                            && !migrated.hasDefeatedBoss("carmen:red_mist"),
                    "The real migration adapter reclaims only the old final skill and refunds its actual paid receipt"
            );
            // A second migration must leave the record equal, so the receipt is not refunded
            // twice.
            PlayerProgressEvents.migrateBossProgress(legacy);
            report.check(
                    PlayerDataManager.get(legacy).equals(migrated),
                    "Repeated login/reload migration cannot refund a purchase twice"
            );
            // The same legacy record with red_mist already defeated must pass through migration
            // unchanged.
            CallOfCarmenPlayerData qualified = oldProgress.withDefeatedBoss("carmen:red_mist");
            PlayerDataManager.set(legacy, qualified);
            PlayerProgressEvents.migrateBossProgress(legacy);
            report.check(
                    PlayerDataManager.get(legacy).equals(qualified),
                    "The migration adapter preserves a qualified player's existing final skill"
            );
        } finally {
            // Logout runs for every fixture, including those that already returned, so no session
            // survives the run.
            for (Challenger player : players) {
                BossChallengeManager.logout(player);
            }
            // One frame lets the manager carry out the logout cleanup before the players are
            // removed.
            BossChallengeManager.advanceFrame(level.getServer());
            for (Challenger player : players) {
                // Anchors are cleared so no discarded fixture keeps a pending return address;
                // tracked players also leave their level's player list.
                player.setData(ModAttachments.BOSS_RETURN, Optional.empty());
                if (player.tracked) {
                    player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                }
                player.discard();
            }
        }
    }

    /**
     * Drives a real lethal defeat in the arena, then checks the frozen presentation, rejected
     * movement, the fortieth-frame return attempt, a failed retry and a successful retry.
     */
    private void verifyDefeatDelay(ServerLevel overworld, List<Challenger> players) {
        Challenger player = new Challenger(overworld);
        players.add(player);
        // A start point unused by other fixtures, with a yaw of 10, gives an anchor to compare
        // against after return.
        player.snapTo(120.5, 80.0, -31.5, 10.0F, 0.0F);
        report.check(BossChallengeManager.start(player), "Defeat countdown fixture enters an independent challenge");
        BossReturnAnchor anchor = player.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        // 201 frames passes the 141-frame preparation, so the boss exists when it is read below.
        advance(overworld, 201);
        // Tracking is enabled only after entry, so the player is registered in the arena level and
        // its connection can receive movement packets.
        player.trackMovementPackets();
        RedMistBossEntity boss = BossChallengeManager.boss(player.getUUID());
        ServerLevel arena = player.level();
        // An arrow owned by the boss stands in the arena; the defeat must remove it.
        Arrow projectile = EntityType.ARROW.create(arena, EntitySpawnReason.COMMAND);
        projectile.setOwner(boss);
        projectile.setPos(boss.position());
        arena.addFreshEntity(projectile);
        player.setHealth(10.0F);
        player.invulnerableTime = 0;
        // 100 damage from 10 health is lethal; the next frame must begin the defeat countdown with
        // the player at 1 health and frozen.
        player.hurtServer(arena, player.damageSources().generic(), 100.0F);
        advance(overworld, 1);
        // The frozen position is captured here, and every later movement attempt is compared
        // against it.
        Vec3 fixed = player.position();
        int beforeReturn = player.transports;
        report.check(
                BossChallengeManager.session(player.getUUID()).phase() == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                        && BossExitMovement.frozen(player)
                        && player.getHealth() == 1.0F
                        && !boss.isRemoved()
                        && !boss.isNoAi()
                        && boss.motion() == RedMistBossEntity.Motion.PACING
                        && projectile.isRemoved(),
                "Final defeat keeps the Boss pacing, clears owned attacks and freezes its protected participant"
        );
        // Velocity, move, setPos and a connection teleport are each tried; the position must stay
        // equal to fixed and the velocity must be reset to zero.
        player.setDeltaMovement(1.0, 2.0, 1.0);
        player.move(MoverType.PLAYER, new Vec3(1.0, 1.0, 1.0));
        player.setPos(fixed.add(3.0, 2.0, 1.0));
        player.connection.teleport(fixed.x + 3.0, fixed.y, fixed.z, 80.0F, 15.0F);
        report.check(
                player.position().equals(fixed) && player.getDeltaMovement().equals(Vec3.ZERO),
                "Move, direct position changes and ability-style connection teleports cannot displace a defeated player"
        );
        // A movement packet handled by the listener must leave the position pinned but apply its
        // yaw of 45 and pitch of 10.
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                fixed.add(2.0, 1.0, 1.0), 45.0F, 10.0F, true, false
        ));
        report.check(
                player.position().equals(fixed) && player.getYRot() == 45.0F && player.getXRot() == 10.0F,
                "Real accepted movement packets hold the defeat position while allowing camera rotation"
        );
        // Travel to the overworld by an outside cause must be cancelled, and a 0.5 hit must leave
        // health at 1.
        EntityTravelToDimensionEvent travel = new EntityTravelToDimensionEvent(player, Level.OVERWORLD);
        NeoForge.EVENT_BUS.post(travel);
        player.invulnerableTime = 0;
        player.hurtServer(arena, player.damageSources().generic(), 0.5F);
        report.check(
                travel.isCanceled() && player.getHealth() == 1.0F,
                "The defeat countdown rejects external dimension travel and ordinary nonlethal damage"
        );
        // Advances the boss 20 game ticks ahead on its own; it must keep pacing with AI active and
        // stay non-interactive for this player.
        long bossTick = arena.getGameTime() + 20L;
        boss.advanceBattle(bossTick);
        report.check(
                !boss.isNoAi()
                        && boss.motion() == RedMistBossEntity.Motion.PACING
                        && !BossChallengeManager.allowsInteraction(player, boss),
                "The Boss remains in noncombat pacing during the loss presentation"
        );
        // After the frame that began the countdown, 39 more frames must bring no transport
        // attempt, with the player still frozen in the arena.
        advance(overworld, 39);
        report.check(
                player.transports == beforeReturn && player.level() == arena && BossExitMovement.frozen(player),
                "The complete first thirty-nine defeat ticks stay in the arena without attempting return"
        );
        player.failReturn = true;
        // The next frame makes exactly one failed attempt, which must leave the session in
        // RETURNING with the anchor and freeze kept.
        advance(overworld, 1);
        report.check(
                player.transports == beforeReturn + 1
                        && BossChallengeManager.session(player.getUUID()).phase() == BossChallengeSession.Phase.RETURNING
                        && BossExitMovement.frozen(player)
                        && player.getData(ModAttachments.BOSS_RETURN).isPresent(),
                "The fortieth tick attempts return, and a failed transport preserves the address and movement lock"
        );
        // While retrying, a direct position change is still undone and a 0.5 hit still leaves 1
        // health.
        player.setPos(fixed.add(4.0, 0.0, 0.0));
        player.invulnerableTime = 0;
        player.hurtServer(arena, player.damageSources().generic(), 0.5F);
        report.check(
                player.position().equals(fixed) && player.getHealth() == 1.0F,
                "Return retries retain both position lock and complete damage protection"
        );
        player.failReturn = false;
        // With transport allowed, one frame must return the player to the anchor's x and z,
        // unfreeze them, end the session, clear the anchor and remove the boss.
        advance(overworld, 1);
        report.check(
                player.level() == overworld
                        && player.getX() == anchor.x()
                        && player.getZ() == anchor.z()
                        && !BossExitMovement.frozen(player)
                        && BossChallengeManager.session(player.getUUID()) == null
                        && player.getData(ModAttachments.BOSS_RETURN).isEmpty()
                        && boss.isRemoved(),
                "A successful retry bypasses the lock for the saved return only and immediately clears all temporary exit state"
        );
        // Once returned, setPos must stick and a 0.25 hit must take health from 1.0 to 0.75.
        player.setPos(anchor.x() + 1.0, anchor.y(), anchor.z());
        player.invulnerableTime = 0;
        player.hurtServer(overworld, player.damageSources().generic(), 0.25F);
        report.check(
                player.getX() == anchor.x() + 1.0 && player.getHealth() == 0.75F,
                "Position changes and ordinary damage resume as soon as the successful return completes"
        );
    }

    /**
     * Each tick is one BossChallengeManager.advanceFrame call on the level's server; every frame
     * count in the checks is a count of these calls.
     */
    private static void advance(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            BossChallengeManager.advanceFrame(level.getServer());
        }
    }

    /**
     * Sums the stack counts of every slot the inventory reports, so items split across several
     * stacks are counted together.
     */
    private static int count(Challenger player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                total += player.getInventory().getItem(slot).getCount();
            }
        }
        return total;
    }
}
