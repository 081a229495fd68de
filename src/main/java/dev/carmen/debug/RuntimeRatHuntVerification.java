/*
 * Runs a scripted end-to-end check of the Rat hunt challenge on a live server, using fake players
 * whose entry and return teleports can be made to fail on demand. verify takes players through
 * admission, arena isolation, Rat attributes, cross-session damage, kills and rewards,
 * replenishment, defeat, timeout, and logout with recovery. It advances the challenge manager
 * frame by frame and records each expectation in the shared report. verifyCombat replays one Rat's
 * melee timing by passing explicit tick numbers to advanceCombat. Each Challenger created goes
 * into a list so the finally block can log it out, let frames settle, discard it and restore
 * difficulty.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.FieryInvitationSceneManager;
import dev.carmen.boss.RatHuntBattle;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.RatHuntRules;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.entity.RatEntity;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModRatEntities;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Runtime verification for the one-minute Rat hunt. */
final class RuntimeRatHuntVerification {
    /**
     * Every expectation goes through report.check(condition, message); a false condition is only
     * recorded, so later steps still run after a failure.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRatHuntVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * The empty-manager precondition is checked but not enforced, so a leftover session from
     * elsewhere is reported and the script continues anyway.
     */
    void verify(ServerLevel source) {
        report.check(BossChallengeManager.activeCount() == 0,
                "Rat checks require no active challenge");
        // The overworld is used whatever level was passed in, because Challenger treats any
        // overworld destination as a return and everything else as arena entry.
        ServerLevel world = source.getServer().overworld();
        Difficulty difficulty = world.getDifficulty();
        ArrayList<Challenger> players = new ArrayList<>();
        try {
            // The checks run under a fixed NORMAL difficulty; the previous value saved just above
            // is put back in the finally block even if a step throws.
            world.getServer().setDifficulty(Difficulty.NORMAL, true);
            // failEntry makes teleportTo refuse every non-overworld destination, so admission
            // cannot complete; use() loads a stack of two, so still holding two means the spent
            // invitation came back.
            Challenger failure = player(world, players);
            failure.failEntry = true;
            use(failure, InteractionHand.MAIN_HAND);
            step(world, 1);
            report.check(failure.level() == world && count(failure) == 2
                            && failure.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Failed admission refunds exactly one basic invitation and clears its return debt");

            // Two parallel entrants: p uses the main hand in survival, other uses the off hand in
            // creative; each starts with two and must end with exactly one.
            Challenger p = player(world, players);
            use(p, InteractionHand.MAIN_HAND);
            Challenger other = player(world, players);
            other.setGameMode(GameType.CREATIVE);
            use(other, InteractionHand.OFF_HAND);
            RatHuntBattle battle = BossChallengeManager.ratHunt(p.getUUID());
            RatHuntBattle parallel = BossChallengeManager.ratHunt(other.getUUID());
            // Read after admission, when p's level is already the arena level set by the
            // overridden teleportTo.
            ServerLevel arena = p.level();
            report.check(battle != null && parallel != null
                            && !battle.center().equals(parallel.center())
                            && p.level() == other.level()
                            && count(p) == 1 && count(other) == 1,
                    "Both hands and creative consume once; players receive isolated P1 slots");
            // 1200 ticks is one minute at 20 ticks per second, so the timer must be untouched on
            // the first inspection.
            report.check(BossChallengeManager.session(p.getUUID()).phase()
                            == BossChallengeSession.Phase.FIGHTING
                            && BossChallengeManager.ratHuntRemainingTicks(p.getUUID())
                            == 1200
                            && FieryInvitationSceneManager.sceneAt(arena, battle.center())
                            == FieryInvitationSceneManager.Scene.P1
                            && BossChallengeManager.fieryBattle(p.getUUID()) == null
                            && !p.hasEffect(ModEffects.ELATION),
                    "Basic invitation starts a full minute immediately, without Fiery story or elation");
            report.check(living(battle) == 6L && living(parallel) == 6L,
                    "Each arena begins with six living Rats");
            // Each variant is created outside any battle, checked, then discarded so it never adds
            // to a battle's living count.
            for (RatHuntRules.Variant variant : RatHuntRules.Variant.values()) {
                RatEntity rat = ModRatEntities.type(variant).create(arena, EntitySpawnReason.EVENT);
                report.check(rat != null && rat.getMaxHealth() == 15.0F && rat.getArmorValue() == 8
                                && rat.getAttributeValue(Attributes.ATTACK_DAMAGE) == 8.0D
                                && Math.abs(rat.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.1D)
                                < 1e-08
                                && rat.getExperienceReward(arena, p)
                                == 5 && !rat.fireImmune()
                                && !rat.is(TagKey.create(
                                        Registries.ENTITY_TYPE,
                                        Identifier.parse(
                                                "carmen:fragment_reward_bosses"))),
                        "Every Rat has ordinary-mob attributes, five experience and no Boss reward/immunity");
                // addEffect returns true only when the effect was applied, so a false here means
                // Rats reject slowness.
                report.check(rat.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40)),
                        "Rats accept ordinary negative effects");
                rat.discard();
            }

            // useItem is called directly rather than through use(), so the hand keeps its leftover
            // stack instead of being refilled to two.
            int invitations = count(p);
            p.gameMode.useItem(p, arena, p.getMainHandItem(), InteractionHand.MAIN_HAND);
            report.check(count(p) == invitations
                            && BossChallengeManager.ratHunt(p.getUUID()) == battle,
                    "Repeated invitation use in a challenge cannot spend or restart it");
            // other's 100 damage would kill a 15-health Rat, and the foreign Rat's 8 would lower
            // p's health, so any change shows damage leaking between sessions.
            RatEntity rat = battle.rats().getFirst();
            rat.hurtServer(arena, other.damageSources().playerAttack(other), 100.0F);
            float outsiderHealth = p.getHealth();
            RatEntity foreignRat = parallel.rats().getFirst();
            p.hurtServer(arena, foreignRat.damageSources().mobAttack(foreignRat), 8.0F);
            report.check(rat.isAlive() && rat.getHealth() == 15.0F
                            && p.getHealth() == outsiderHealth,
                    "Damage cannot cross invitation sessions in either direction");

            // verifyCombat leaves the Rat beside p and p's health changed; the kill right after
            // uses 1000 damage, so that health does not matter.
            verifyCombat(p, rat);
            kill(p, rat);
            // CARMEN_CALLED is only set further down, so this kill must not pay a light fragment.
            report.check(PlayerDataManager.get(p).balance("carmen:light_fragment") == 0L,
                    "Rats preserve the fragment qualification gate");
            int experience = p.totalExperience;
            // Drops are searched within two blocks around the dead Rat's box.
            AABB drops = rat.getBoundingBox().inflate(2.0D);
            for (ExperienceOrb orb : arena.getEntitiesOfClass(ExperienceOrb.class, drops)) {
                // Each orb is touched up to five times with takeXpDelay reset before each touch,
                // because the pickup delay would otherwise block repeated touches in the same
                // tick.
                for (int pickup = 0; pickup < 5 && !orb.isRemoved();
                        pickup++) {
                    p.takeXpDelay = 0;
                    orb.playerTouch(p);
                }
            }
            report.check(p.totalExperience - experience == 5
                            && arena.getEntitiesOfClass(ItemEntity.class, drops).isEmpty(),
                    "A real Rat kill drops five collectible experience and no items");
            // After one frame the battle is back to six living Rats, which only holds if the
            // corpse is excluded and a replacement spawned.
            step(arena, 1);
            report.check(living(battle) == 6L,
                    "A dead body does not count toward the six living enemies");
            // With the flag set, the living Rats are snapshotted by toList before killing, so
            // replacements spawned later are not included; six kills must give a balance of
            // exactly 6.
            p.setData(ModAttachments.CARMEN_CALLED, true);
            List<RatEntity> batch = battle.rats().stream().filter(Entity::isAlive).toList();
            batch.forEach(target -> kill(p, target));
            report.check(PlayerDataManager.get(p).balance("carmen:light_fragment") == 6L,
                    "Six Rat kills grant exactly six fragments, without Boss rewards");
            // The parallel arena must still hold six, not gain Rats from p's refill.
            step(arena, 1);
            report.check(living(battle) == 6L && living(parallel) == 6L,
                    "A full simultaneous clear replenishes only its own arena");

            RatEntity lost = battle.rats().stream().filter(Entity::isAlive)
                    .findFirst().orElseThrow();
            // A live Rat placed at Y 59 must be treated as fallen out; the balance staying at 6
            // shows the removal paid no fragment.
            lost.setPos(lost.getX(), 59.0D, lost.getZ());
            step(arena, 1);
            report.check(lost.isRemoved() && living(battle) == 6L
                            && PlayerDataManager.get(p).balance("carmen:light_fragment") == 6L,
                    "Fallen-out Rats are removed and replaced without a kill reward");

            // other goes back to survival with full health and no invulnerability frames, so the
            // 1000-damage hit is lethal unless the challenge intercepts it.
            other.setGameMode(GameType.SURVIVAL);
            other.setHealth(20.0F);
            other.invulnerableTime = 0;
            other.hurtServer(arena, foreignRat.damageSources().mobAttack(foreignRat), 1000.0F);
            step(arena, 1);
            // Expected outcome: 1 health left, still alive, session in DEFEAT_COUNTDOWN and all of
            // that arena's Rats paused.
            report.check(other.getHealth() == 1.0F && other.isAlive()
                            && BossChallengeManager.session(other.getUUID()).phase()
                            == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                            && parallel.rats().stream().allMatch(RatEntity::paused),
                    "Defeat prevents real death and pauses every Rat during protected return");
            // Forty frames cover the protected return; other must arrive at 1 health with its
            // single invitation, and the parallel battle must have no Rats.
            step(arena, 40);
            report.check(other.level() == world && other.getHealth() == 1.0F
                            && count(other) == 1 && parallel.rats().isEmpty(),
                    "Defeat returns without healing, death drops, invitation refund or surviving enemies");

            // Stepping exactly the remaining ticks reaches zero while the phase is still FIGHTING,
            // so the deadline frame itself is still playable.
            int remaining = BossChallengeManager.ratHuntRemainingTicks(p.getUUID());
            step(arena, remaining);
            report.check(BossChallengeManager.session(p.getUUID()).phase()
                            == BossChallengeSession.Phase.FIGHTING
                            && BossChallengeManager.ratHuntRemainingTicks(p.getUUID()) == 0,
                    "The complete minute is retained up to the deadline frame");
            // failReturn makes the overworld teleport fail, and survivors is captured before the
            // timeout frame so the same Rats can be checked after cleanup.
            p.failReturn = true;
            List<RatEntity> survivors = battle.rats().stream().filter(Entity::isAlive).toList();
            step(arena, 1);
            report.check(BossChallengeManager.session(p.getUUID()).phase()
                            == BossChallengeSession.Phase.RETURNING
                            && p.getData(ModAttachments.BOSS_RETURN).isPresent()
                            && survivors.stream().allMatch(RatEntity::paused),
                    "Timeout stops combat and retains protected return debt if transport fails");
            // With transport allowed again, p must land on the constructor's snapTo values (40,
            // 90, 40, yaw 13, pitch 4), showing the entrance was stored exactly.
            p.failReturn = false;
            step(arena, 1);
            report.check(p.level() == world && p.position().equals(new Vec3(40.0D, 90.0D, 40.0D))
                            && p.getYRot() == 13.0F && p.getXRot() == 4.0F
                            && BossChallengeManager.session(p.getUUID()) == null
                            && battle.rats().isEmpty() && survivors.stream().allMatch(Entity::isRemoved)
                            && PlayerDataManager.get(p).completedBosses().isEmpty()
                            && p.getData(ModAttachments.FIERY_DISC_REWARDS).isEmpty()
                            && count(p) == 1,
                    "Timeout restores the exact entrance, cleans actors, and grants no completion or Boss reward");

            // The battle reference is captured before logout because the manager lookup is no
            // longer usable afterwards for checking cleanup.
            Challenger disconnected = player(world, players);
            use(disconnected, InteractionHand.MAIN_HAND);
            RatHuntBattle old = BossChallengeManager.ratHunt(disconnected.getUUID());
            BossChallengeManager.logout(disconnected);
            step(arena, 1);
            report.check(disconnected.getData(ModAttachments.BOSS_RETURN).isPresent()
                            && old.rats().isEmpty(),
                    "Logout cleans the session while retaining a durable return address");
            // recover must use the stored return address; count 1 shows the paid invitation is
            // neither refunded nor spent again.
            BossChallengeManager.recover(disconnected);
            step(arena, 1);
            report.check(disconnected.level() == world && count(disconnected) == 1
                            && disconnected.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Reconnection returns safely without restarting or refunding a paid hunt");
        } finally {
            // failReturn is cleared first so any return triggered by logout can succeed; two
            // frames then let cleanup finish before the fake players are discarded.
            for (Challenger p : players) {
                p.failReturn = false;
                BossChallengeManager.logout(p);
            }
            step(world, 2);
            for (Challenger p : players) p.discard();
            world.getServer().setDifficulty(difficulty, true);
        }
        // Checked after difficulty is restored, so leaked sessions are reported even when a step
        // threw.
        report.check(BossChallengeManager.activeCount() == 0,
                "Rat verification leaves no active sessions");
    }

    /**
     * Timeline from tick t: swing starts at t, hit lands at t+6 (20 to 12), a repeated t+6 and
     * t+29 fall inside the cooldown, the next swing starts at t+30 (1.5 s) and hits at t+36 (12 to
     * 4).
     */
    private void verifyCombat(Challenger p, RatEntity rat) {
        ServerLevel arena = p.level();
        long tick = arena.getGameTime() + 1L;
        rat.setPos(p.getX() + 1.0D, p.getY(), p.getZ());
        rat.setOnGround(true);
        p.setHealth(20.0F);
        p.invulnerableTime = 0;
        rat.advanceCombat(tick);
        rat.advanceCombat(tick + 5L);
        report.check(p.getHealth() == 20.0F && rat.swingStartedAt() == tick,
                "Right-hand telegraph starts before its hit");
        rat.advanceCombat(tick + 6L);
        report.check(p.getHealth() == 12.0F,
                "A plain Rat melee hit deals eight unarmored damage (health="
                        + p.getHealth() + ")");
        // invulnerableTime is reset so a missing second hit at t+6 or t+29 comes from the Rat's
        // timing, not from the player's damage immunity.
        p.invulnerableTime = 0;
        rat.advanceCombat(tick + 6L);
        rat.advanceCombat(tick + 29L);
        report.check(p.getHealth() == 12.0F && rat.swingStartedAt() == tick,
                "Duplicate ticks and cooldown cannot produce extra hits");
        rat.advanceCombat(tick + 30L);
        rat.advanceCombat(tick + 35L);
        report.check(p.getHealth() == 12.0F
                        && rat.swingStartedAt() == tick + 30L,
                "The next swing starts exactly 1.5 seconds later");
        rat.advanceCombat(tick + 36L);
        report.check(p.getHealth() == 4.0F,
                "Each new swing has one independently timed hit");

        // The third swing starts at t+60; moving the Rat ten blocks away before its t+66 hit must
        // leave health at 20 and give the navigation an unfinished path.
        p.setHealth(20.0F);
        p.invulnerableTime = 0;
        rat.advanceCombat(tick + 60L);
        rat.setPos(p.getX() + 10.0D, p.getY(), p.getZ());
        rat.advanceCombat(tick + 66L);
        report.check(p.getHealth() == 20.0F && !rat.getNavigation().isDone(),
                "Moving out of reach avoids the hit and resumes pursuit (health="
                        + p.getHealth() + ", path=" + rat.getNavigation().getPath() + ")");
        // A single move-control tick toward p sets the Rat's speed and forward input, which are
        // compared with the player's walking speed.
        rat.getMoveControl().setWantedPosition(p.getX(), p.getY(), p.getZ(), 1.0D);
        rat.getMoveControl().tick();
        report.check(Math.abs(rat.getSpeed() - p.getSpeed()) < 1e-06
                        && rat.zza == 1.0F,
                "Rat navigation uses vanilla player walking speed and full forward input");
        // Navigation is stopped so the Rat does not keep pursuing before it is killed.
        rat.getNavigation().stop();
    }

    /**
     * Every fake player goes through this helper so the finally block in verify can clean it up.
     */
    private static Challenger player(ServerLevel world, List<Challenger> players) {
        Challenger p = new Challenger(world);
        players.add(p);
        return p;
    }

    /**
     * Replaces whatever is in the hand with two basic invitations, then uses them through gameMode
     * the way a real right-click does.
     */
    private static void use(Challenger p, InteractionHand hand) {
        p.setItemInHand(hand, new ItemStack(ModItems.BASIC_INVITATION.get(), 2));
        p.gameMode.useItem(p, p.level(), p.getItemInHand(hand), hand);
    }

    /**
     * invulnerableTime is zeroed so the hit is not absorbed by post-hit immunity; 1000 damage is
     * far above a Rat's 15 health.
     */
    private static void kill(Challenger p, RatEntity rat) {
        rat.invulnerableTime = 0;
        rat.hurtServer(p.level(), p.damageSources().playerAttack(p), 1_000.0F);
    }

    /**
     * Dead or removed Rats still listed in the battle are excluded, so this counts only active
     * enemies.
     */
    private static long living(RatHuntBattle battle) {
        return battle.rats().stream().filter(Entity::isAlive).count();
    }

    /**
     * Each iteration advances every challenge on the server by one frame; the level is only used
     * to reach the server, and zero ticks does nothing.
     */
    private static void step(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) BossChallengeManager.advanceFrame(level.getServer());
    }

    /**
     * Sums basic invitations across every inventory slot, so stacks split between hands or slots
     * are counted together.
     */
    private static int count(Challenger p) {
        int count = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(ModItems.BASIC_INVITATION)) {
                count += p.getInventory().getItem(i).getCount();
            }
        }
        return count;
    }

    /**
     * failEntry and failReturn let the script make arena entry or overworld return fail without a
     * real transport error.
     */
    private static final class Challenger extends FakePlayer {
        boolean failEntry;
        boolean failReturn;

        Challenger(ServerLevel level) {
            // A random UUID per instance keeps each Challenger a separate challenge session.
            super(level, new GameProfile(UUID.randomUUID(), "[Rats-Test]"));
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // The listener's send methods are overridden to drop packets, since no client is
            // attached to this connection.
            connection = new ServerGamePacketListenerImpl(level.getServer(),
                    new Connection(PacketFlow.SERVERBOUND), this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                }

                public void send(Packet<?> packet,
                                 ChannelFutureListener listener) {
                }
            };
            connection.markClientLoaded();
            // Starting from empty player data puts fragment balances and completed bosses at zero
            // for every Challenger.
            PlayerDataManager.set(this, CallOfCarmenPlayerData.empty());
            // This position and rotation is the entrance that the timeout check expects to be
            // restored exactly.
            snapTo(40.0D, 90.0D, 40.0D, 13.0F, 4.0F);
        }

        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
            // Returning false on every source means hits are blocked only by challenge logic, even
            // while the player is in creative.
            return false;
        }

        @Override
        public boolean teleportTo(ServerLevel destination, double x, double y, double z,
                                  Set<Relative> relatives, float yaw, float pitch,
                                  boolean resetCamera) {
            // Overworld destinations obey failReturn and all others obey failEntry; a refused
            // teleport leaves level and position unchanged.
            if (destination.dimension().equals(Level.OVERWORLD) ? failReturn : failEntry) {
                return false;
            }
            // On success the player only switches level and snaps into place, so arrival can be
            // checked on the next line.
            setServerLevel(destination);
            snapTo(x, y, z, yaw, pitch);
            return true;
        }
    }
}
