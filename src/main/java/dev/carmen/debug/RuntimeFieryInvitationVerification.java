/*
 * Runs a scripted, end-to-end check of the Fiery Invitation encounter on a live server and records
 * every expectation through the shared report's check method. Challengers are NeoForge fake
 * players that enter by actually using the invitation item. Time moves only through step, which
 * bumps a private counter installed as the scene manager's clock and advances the scene and
 * challenge managers together. The helpers build on one another: admit enters the arena, prepare
 * waits for asynchronous scene setup, toMist clears the librarian stage, lethal and reachAwakening
 * drive the story, and reload round-trips a player through saved NBT. Every created player goes
 * into one list, so the finally block can log each one out and discard it.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.boss.FieryInvitationBattle;
import dev.carmen.boss.FieryInvitationSceneManager;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.YesodBossEntity;
import dev.carmen.combat.LongShengJiuZiTerrain;
import dev.carmen.combat.LongShengJiuZiWeaponActions;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.ability.XiaoEgoEruption;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Holds one run: the report that collects pass and fail results, and a one-tick counter that the
 * scene manager reads as its clock while verify runs.
 */
final class RuntimeFieryInvitationVerification {
    private final FrameworkRuntimeVerification report;
    /**
     * A single-slot array lets the clock lambda read the value while step changes it. Only step
     * increments it, so scene timing depends on how many ticks the script steps, not on real
     * server ticks.
     */
    private final int[] clock = {0};

    RuntimeFieryInvitationVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * A damageable survival player seeded with mod player data. Its packet listener drops every
     * outgoing packet, and its teleport can be made to fail for Overworld destinations.
     */
    private static final class Challenger extends FakePlayer {
        /**
         * While true, teleports into the Overworld return false and leave the player where it was.
         * This simulates a failed return trip, while transfers into other dimensions still
         * succeed.
         */
        boolean failReturn;

        /**
         * Each challenger built here gets a random UUID, so every admission is a distinct
         * participant even though all of them share the profile name.
         */
        Challenger(ServerLevel level) {
            this(level, new GameProfile(UUID.randomUUID(), "[Fiery-Challenge]"));
        }

        /**
         * reload uses this constructor with the saved player's profile, so the restored player
         * keeps the same UUID that the challenge manager and scene manager key their state by.
         */
        Challenger(ServerLevel level, GameProfile profile) {
            super(level, profile);
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // The data is set during construction, so every challenger, including those rebuilt by
            // reload, has this record before any game logic reads it.
            PlayerDataManager.set(this, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(), Map.of(
                    "carmen:liu_association", Map.of(),
                    "carmen:fervent_emotions", Map.of()),
                    true, true));
            // A real game listener over a Connection created without a network channel. Both send
            // overloads are overridden to do nothing, so server code that messages this player
            // sends nothing over the network.
            connection = new ServerGamePacketListenerImpl(
                    level.getServer(),
                    new Connection(PacketFlow.SERVERBOUND),
                    this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)
            ) {
                @Override
                public void send(Packet<?> packet) {
                }

                public void send(Packet<?> packet, ChannelFutureListener listener) {
                }
            };
            // Marks the client as loaded so server logic that waits for a loaded client treats
            // this player as present.
            connection.markClientLoaded();
        }

        /**
         * Reports no invulnerability for any source, so boss hits and the lethal helper's damage
         * reach the player's health.
         */
        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
            return false;
        }

        /**
         * Exposes the protected tickEffects, so the script can age effect durations one tick at a
         * time without running a full player tick.
         */
        void effectsTick() {
            tickEffects();
        }

        /**
         * Moves by swapping the server level and snapping the position, without the vanilla
         * dimension-change path. With failReturn set, an Overworld destination returns false
         * before anything changes.
         */
        @Override
        public boolean teleportTo(ServerLevel destination, double x, double y, double z, Set<Relative> relatives,
                                  float yaw, float pitch, boolean resetCamera) {
            if (failReturn && destination.dimension().equals(Level.OVERWORLD)) {
                return false;
            }
            setServerLevel(destination);
            snapTo(x, y, z, yaw, pitch);
            return true;
        }
    }

    /**
     * Drives the whole scenario from the server's Overworld. The steps are: concurrent-challenge
     * isolation, a first-encounter defeat, the awakening story gated by client acknowledgements, a
     * reward debt across reload, interrupted and completed logouts, and a same-frame mutual
     * defeat. Order matters, because later checks count live challenges and discs.
     */
    @SuppressWarnings("deprecation")
    void verify(ServerLevel source) {
        // Later checks expect activeCount to reach zero after the return and the disconnect. That
        // only holds if no other challenge was live when the run started.
        report.check(BossChallengeManager.activeCount() == 0,
                "Fiery lifecycle requires no live challenge");
        ServerLevel world = source.getServer().overworld();
        ArrayList<Challenger> players = new ArrayList<>();
        // The clock override wraps the finally block as well, so teardown logouts and steps also
        // use the counter.
        FieryInvitationSceneManager.withClockForVerification(() -> clock[0], () -> {
        try {
            Challenger player = admit(world, players, InteractionHand.MAIN_HAND, GameType.SURVIVAL);
            ServerLevel arena = player.level();
            // Captured once; later checks read this battle's actors and stage after events change
            // them.
            FieryInvitationBattle first = BossChallengeManager.fieryBattle(player.getUUID());
            report.check(player.hasEffect(ModEffects.ELATION), "Paid P1 admission immediately grants elation");
            // A second challenger is placed in the arena without being admitted. This shows that
            // elation comes from being a participant, not from standing in the arena.
            Challenger preview = new Challenger(arena);
            players.add(preview);
            preview.setPos(player.position());
            FerventEmotions.refresh(preview);
            report.check(!preview.hasEffect(ModEffects.ELATION),
                    "An eligible preview visitor in the same arena gains no encounter elation");
            // The second admission covers the off hand and creative mode. It is switched back to
            // survival before combat.
            Challenger other = admit(world, players, InteractionHand.OFF_HAND, GameType.CREATIVE);
            report.check(!first.center().equals(BossChallengeManager.fieryBattle(other.getUUID()).center()),
                    "Concurrent challenges reserve distinct P1 locations and paired P2 scenes");
            other.setGameMode(GameType.SURVIVAL);
            // Actors exist only after a scene finishes preparing, so both encounters are prepared
            // before any actor is read or attacked.
            prepare(player);
            prepare(other);
            verifySustainedElation(player);
            // Fervent emotions is active only while the terrain check runs, so the weapon's
            // fervent contact path is exercised. It is removed right after.
            player.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS, 100));
            verifyArenaFire(player);
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
            // Expects Yesod at index 0 with 600 health and the assistant at index 1 with 400
            // health, standing exactly 4 blocks apart on Z.
            report.check(first.actors().size() == 2
                    && first.actors().get(0).getMaxHealth() == 600.0F && first.actors().get(1).getMaxHealth() == 400.0F
                    && Math.abs(first.actors().get(0).getZ() - first.actors().get(1).getZ()) == 4.0F,
                    "Preparation spawns both librarians with configured health and side-by-side spacing");
            YesodBossEntity yesod = (YesodBossEntity) first.actors().getFirst();
            float initial = yesod.getHealth();
            // The other participant hits this encounter's Yesod for 100. The health must stay
            // exactly at its captured value.
            yesod.hurtServer(arena, other.damageSources().playerAttack(other), 100.0F);
            report.check(yesod.getHealth() == initial,
                    "A concurrent participant cannot damage the other encounter");
            YesodBossEntity otherYesod = (YesodBossEntity) BossChallengeManager.fieryBattle(other.getUUID())
                    .actors().getFirst();
            report.check(!yesod.empowered() && !otherYesod.empowered(),
                    "Live assistants leave both Yesods at normal strength");
            // Killing only the assistant leaves Yesod as the survivor. One step lets frame
            // processing apply the empowerment.
            kill(player, first.actors().get(1));
            step(arena, 1);
            report.check(yesod.empowered() && !otherYesod.empowered()
                            && first.stage() == FieryInvitationBattle.Stage.LIBRARIANS,
                    "Actual assistant death empowers only the surviving Yesod in its own encounter");
            // Health is reset to 20 and the hurt cooldown is cleared, so the 1,000 damage lands as
            // one lethal hit attributed directly to Yesod.
            player.setHealth(20.0F);
            player.invulnerableTime = 0;
            player.hurtServer(arena, directSource(player, yesod), 1_000.0F);
            step(arena, 1);
            // The session must enter DEFEAT_COUNTDOWN rather than the player dying, and the player
            // must not awaken. The message embeds the phase and health to help diagnose a failure.
            report.check(BossChallengeManager.session(player.getUUID()).phase()
                            == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                            && !PlayerDataManager.get(player).xiaoAwakened(),
                    "First-encounter direct lethal damage protects and returns without awakening (phase="
                            + BossChallengeManager.session(player.getUUID()).phase() + ", health="
                            + player.getHealth() + ")");
            // Forty more ticks let the defeat countdown finish and return the player to the
            // Overworld.
            step(arena, 40);
            report.check(player.level() == world && count(player) == 0,
                    "First-encounter failure grants no disc");
            // Two hundred manual effect ticks with a refresh after each. Refresh no longer extends
            // elation outside the encounter, so the effect ages to expiry.
            for (int tick = 0; tick < 200; tick++) {
                player.effectsTick();
                FerventEmotions.refresh(player);
            }
            report.check(!player.hasEffect(ModEffects.ELATION),
                    "Return stops encounter refresh and ordinary elation expires");
            // After the logout and one frame, a single effect tick takes elation from 200 to 199.
            // A refresh that still applied would have restored it to 200.
            BossChallengeManager.logout(other);
            step(arena, 1);
            other.effectsTick();
            FerventEmotions.refresh(other);
            report.check(other.getEffect(ModEffects.ELATION).getDuration() == 199,
                    "Disconnected challengers remaining in the arena cannot refresh elation");
            // Zero live challenges means both sessions ended: the player's by returning and the
            // other's by disconnecting.
            report.check(BossChallengeManager.activeCount() == 0,
                    "Disconnect disposes the other challenge actors");
            report.check(!otherYesod.empowered(),
                    "Assistant disposal on exit is not a death-triggered empowerment");

            // A fresh challenger runs the awakening path from admission onward.
            Challenger awakened = admit(world, players, InteractionHand.MAIN_HAND, GameType.SURVIVAL);
            prepare(awakened);
            toMist(awakened);
            verifyElationRefresh(awakened, "P1 Mist combat");
            FieryInvitationBattle battle = BossChallengeManager.fieryBattle(awakened.getUUID());
            RedMistBossEntity mist = BossChallengeManager.boss(awakened.getUUID());
            // Off-center placement and non-default rotations, with the mist 3 blocks along +X.
            // Because of these, the later P2 checks can detect that positions and rotations were
            // actually reset.
            awakened.snapTo(battle.center().x() + 31.0, 68.0, battle.center().z() - 9.0, 37.0F, 24.0F);
            mist.setPos(awakened.position().add(3.0, 0.0, 0.0));
            mist.setYRot(-24.0F);
            mist.setXRot(-17.0F);
            mist.setYHeadRot(-24.0F);
            mist.setYBodyRot(-24.0F);
            Vec3 beforeP1Eruption = mist.position();
            XiaoEgoEruption.emit(awakened);
            report.check(mist.position().equals(beforeP1Eruption),
                    "P1 eruption retains the mist's knockback immunity");
            // Burning is cleared so that any burning seen later comes from the awakening eruption
            // itself.
            mist.removeEffect(ModEffects.BURNING);
            UUID bossId = mist.getUUID();
            // Distinctive markers: boss health 933, food 7, saturation 0.5, fervent duration 137,
            // ready-at 0 and pulse 9. Later exact comparisons prove that the story carried these
            // values through unchanged.
            mist.setHealth(933.0F);
            awakened.getFoodData().setFoodLevel(7);
            awakened.getFoodData().setSaturation(0.5F);
            awakened.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600));
            awakened.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS, 137));
            awakened.setData(ModAttachments.FERVENT_READY_AT, 0L);
            awakened.setData(ModAttachments.ELATION_PULSE, 9);
            // The position is recorded to prove that nothing transfers the player before the
            // correct acknowledgement.
            Vec3 position = awakened.position();
            // The lethal mist hit is resolved at the end of the frame, so the story state is
            // checked only after one step.
            lethal(awakened, mist);
            step(awakened.level(), 1);
            // Read after the step, so the P2 check compares the boss's health to the same
            // already-injured value.
            float remainingBossHealth = mist.getHealth();
            report.check(BossChallengeManager.session(awakened.getUUID()).phase()
                            == dev.carmen.core.boss.BossChallengeSession.Phase.STORY
                            && !PlayerDataManager.get(awakened).xiaoAwakened()
                            && dev.carmen.boss.BossExitMovement.frozen(awakened)
                            && awakened.getEffect(ModEffects.FERVENT_EMOTIONS) != null
                            && awakened.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 137
                            && awakened.getData(ModAttachments.FERVENT_READY_AT) == 0L,
                    "Mist lethal damage starts the protected story only after end-of-tick arbitration");
            verifyElationRefresh(awakened, "P1 awakening blackout");
            // The transition's token must accompany every acknowledgement. Stage numbers are the
            // scene manager's own.
            FieryInvitationSceneManager.Transition transition = FieryInvitationSceneManager.transitionAt(
                    awakened.level(), battle.center());
            // A token off by one and two stages sent ahead of stage 1. None of these may move the
            // player during the next 40 ticks.
            FieryInvitationSceneManager.acknowledge(awakened, transition.token() + 1L, 1);
            FieryInvitationSceneManager.acknowledge(awakened, transition.token(), 3);
            FieryInvitationSceneManager.acknowledge(awakened, transition.token(), 5);
            step(awakened.level(), 40);
            report.check(awakened.position().equals(position),
                    "Wrong tokens and premature rendering acknowledgements cannot transfer a participant");
            // The correct stage 1 acknowledgement, followed by five ticks, performs the P2
            // transfer.
            FieryInvitationSceneManager.acknowledge(awakened, transition.token(), 1);
            step(awakened.level(), 5);
            // Arrivals lie at center x minus 5 and plus 5 at y 65, 10 blocks apart. The player
            // faces yaw -90 and the boss faces yaw 90, so they look at each other.
            Vec3 playerArrival = new Vec3(battle.center().x() - 5, 65.0, battle.center().z());
            Vec3 bossArrival = new Vec3(battle.center().x() + 5, 65.0, battle.center().z());
            report.check(mist.getUUID().equals(bossId) && mist.getHealth() == remainingBossHealth
                            && awakened.position().equals(playerArrival) && mist.position().equals(bossArrival)
                            && awakened.getYRot() == -90.0F && awakened.getXRot() == 20.0F
                            && mist.getYRot() == 90.0F && mist.getXRot() == 0.0F
                            && mist.getYHeadRot() == 90.0F && mist.yBodyRot == 90.0F
                            && BossChallengeManager.frozenPosition(awakened).equals(playerArrival)
                            && FieryInvitationSceneManager.frozenPosition(awakened).equals(playerArrival)
                            && FieryInvitationSceneManager.sceneAt(awakened.level(), battle.center())
                            == FieryInvitationSceneManager.Scene.P2,
                    "P2 resets both participants to bridge-center arrivals ten blocks apart, facing each other,"
                            + " with player pitch 20 degrees, updated freeze anchors and the same injured Boss");
            verifyElationRefresh(awakened, "P2 story transfer");
            // Eight hundred thirty ticks pass without a stage 3 acknowledgement. The stage 3
            // acknowledgement sent earlier, before the transfer, must not count later.
            step(awakened.level(), 830);
            report.check(!PlayerDataManager.get(awakened).xiaoAwakened(),
                    "Elapsed story time cannot replace readiness, and a rendering acknowledgement sent"
                            + " during blackout is not retained");
            // Only a fresh stage 3 acknowledgement plus one step awakens the player. Negative
            // charge and burst values mean neither has started.
            FieryInvitationSceneManager.acknowledge(awakened, transition.token(), 3);
            step(awakened.level(), 1);
            report.check(PlayerDataManager.get(awakened).xiaoAwakened()
                            && FieryInvitationEgo.active(awakened)
                            && !XiaoEgoTransformation.active(awakened)
                            && awakened.getData(ModAttachments.XIAO_EGO_CHARGE) < 0L
                            && awakened.getData(ModAttachments.XIAO_EGO_BURST) < 0L
                            && awakened.getHealth() == awakened.getMaxHealth()
                            && awakened.getAbsorptionAmount() == 20.0F
                            && awakened.getFoodData().getFoodLevel() == 7
                            && awakened.getFoodData().getSaturationLevel() == 0.5F
                            && awakened.hasEffect(MobEffects.FIRE_RESISTANCE)
                            && awakened.getEffect(ModEffects.FERVENT_EMOTIONS) != null
                            && awakened.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration() == 137
                            && awakened.getData(ModAttachments.ELATION_PULSE) == 9
                            && !awakened.getData(ModAttachments.BOSS_RETURN).orElseThrow().pendingFieryDisc(),
                    "The awakening node heals, grants temporary EGO and permanent eligibility while"
                            + " retaining hunger/effects and withholding the disc");
            verifyElationRefresh(awakened, "P2 awakening reveal");
            // After stage 4 and 312 ticks, the charge must still be unstarted. Elapsed time alone
            // never starts the flames.
            FieryInvitationSceneManager.acknowledge(awakened, transition.token(), 4);
            step(awakened.level(), 312);
            report.check(awakened.getData(ModAttachments.XIAO_EGO_CHARGE) < 0L,
                    "Reveal remains untransformed until the last second of dialogue");
            // A wrong token is sent with stage 5. One tick later, the charge is still negative.
            FieryInvitationSceneManager.acknowledge(awakened, transition.token() + 1L, 5);
            step(awakened.level(), 1);
            report.check(awakened.getData(ModAttachments.XIAO_EGO_CHARGE) < 0L,
                    "Neither elapsed time, a wrong token nor an acknowledgement from blackout"
                            + " starts unheard final-second flames");
            // The correct stage 5 acknowledgement starts the charge (a non-negative value) while
            // the mist stays story-paused and unburnt.
            FieryInvitationSceneManager.acknowledge(awakened, transition.token(), 5);
            step(awakened.level(), 1);
            report.check(awakened.getData(ModAttachments.XIAO_EGO_CHARGE) >= 0L
                            && !XiaoEgoTransformation.active(awakened)
                            && mist.storyPaused() && !mist.hasEffect(ModEffects.BURNING),
                    "The final second starts normal charge flames without prematurely"
                            + " burning the adjacent boss");
            // Nineteen ticks after the charge starts, the player is still frozen. Together with
            // the one step that started the charge and the next single step, completion comes on
            // the 21st tick.
            step(awakened.level(), 19);
            report.check(dev.carmen.boss.BossExitMovement.frozen(awakened),
                    "An early completion acknowledgement cannot skip the last four lines");
            Vec3 beforeEruption = mist.position();
            report.check(awakened.position().equals(playerArrival) && beforeEruption.equals(bossArrival),
                    "Both participants retain the fixed P2 arrivals throughout the frozen awakening dialogue");
            step(awakened.level(), 1);
            // The player stands 10 blocks in -X of the boss, so pushing the mist away means it
            // lands 3 blocks further along +X.
            report.check(mist.position().distanceTo(beforeEruption.add(3.0, 0.0, 0.0)) < 1.0e-6,
                    "P2 opening eruption pushes the nearby mist three blocks away from the player");
            // On completion, the burst is stamped with the level's game time. Burning amplifier 9
            // is the tenth level, because amplifiers count from zero.
            report.check(!dev.carmen.boss.BossExitMovement.frozen(awakened) && !mist.storyPaused()
                            && !mist.preparingInvulnerable()
                            && XiaoEgoTransformation.active(awakened)
                            && awakened.getData(ModAttachments.XIAO_EGO_CHARGE) < 0L
                            && awakened.getData(ModAttachments.XIAO_EGO_BURST)
                            == awakened.level().getGameTime() && mist.hasEffect(ModEffects.BURNING)
                            && mist.getEffect(ModEffects.BURNING).getAmplifier() == 9
                            && awakened.getData(ModAttachments.BOSS_RETURN).orElseThrow()
                            .pendingFieryDisc(),
                    "The final line releases boss immunity and completes EGO with ten burning stacks"
                            + " on the adjacent boss in the same tick");
            // Calling completion again must leave burning at amplifier 9 and the mist at the same
            // spot.
            XiaoEgoTransformation.completeChallengeCharge(awakened);
            report.check(mist.getEffect(ModEffects.BURNING).getAmplifier() == 9
                            && mist.position().distanceTo(beforeEruption.add(3.0, 0.0, 0.0)) < 1.0e-6,
                    "Repeated story completion cannot erupt or add burning twice");
            // A sixty-tick kneel equals three seconds at 20 ticks per second.
            report.check(mist.motion() == RedMistBossEntity.Motion.KNEELING
                            && mist.actionEndsAt() - mist.actionStartedAt() == 60L,
                    "Awakening eruption immediately puts this encounter's mist into a three-second stagger");
            verifyElationRefresh(awakened, "P2 awakened combat");
            Vec3 insidePosition = mist.position();
            XiaoEgoEruption.emit(awakened);
            report.check(mist.position().distanceTo(insidePosition.add(3.0, 0.0, 0.0)) < 1.0e-6,
                    "Subsequent P2 eruptions also push the in-range mist three blocks");
            // At 24 blocks the mist is outside the eruption's reach. It is moved back afterwards,
            // so the fire check runs near the boss as before.
            mist.setPos(awakened.position().add(24.0, 0.0, 0.0));
            Vec3 outsidePosition = mist.position();
            XiaoEgoEruption.emit(awakened);
            report.check(mist.position().equals(outsidePosition),
                    "P2 eruption does not push an out-of-range mist");
            mist.setPos(insidePosition);
            verifyArenaFire(awakened);
            // Filling all 36 main inventory slots with full stone stacks leaves no room, so disc
            // delivery has to become a stored debt.
            for (int i = 0; i < 36; i++) {
                awakened.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            }
            // The admission token is kept, so the stored debt can later be matched against it.
            java.util.UUID earnedToken = awakened.getData(ModAttachments.BOSS_RETURN)
                    .orElseThrow().token();
            // The player is dropped to y 59, below the y 65 arrivals, while Overworld teleports
            // fail. Across 44 ticks, repeated return attempts must neither pay out nor record the
            // debt twice.
            awakened.failReturn = true;
            awakened.setPos(awakened.getX(), 59.0, awakened.getZ());
            step(awakened.level(), 44);
            report.check(count(awakened) == 0
                            && awakened.getData(ModAttachments.FIERY_DISC_REWARDS).isEmpty()
                            && awakened.getData(ModAttachments.BOSS_RETURN).orElseThrow().pendingFieryDisc(),
                    "Repeated failed returns retain the admission's reward without delivering or"
                            + " duplicating its debt");
            // Once teleports succeed, one tick completes the return. The pending reward becomes
            // exactly one entry in FIERY_DISC_REWARDS, and the return anchor is cleared.
            awakened.failReturn = false;
            step(awakened.level(), 1);
            report.check(awakened.level() == world && !FieryInvitationEgo.active(awakened)
                            && PlayerDataManager.get(awakened).xiaoAwakened()
                            && awakened.getData(ModAttachments.FIERY_DISC_REWARDS).size() == 1
                            && awakened.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Successful return retains eligibility and a full-inventory reward debt"
                            + " while clearing temporary capability and admission");
            // An NBT round trip, a recovery and one posted player tick still deliver nothing,
            // because the inventory is full. The debt must equal the single saved token.
            Challenger debtReload = reload(awakened, players);
            BossChallengeManager.recover(debtReload);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(debtReload));
            report.check(count(debtReload) == 0
                            && debtReload.getData(ModAttachments.FIERY_DISC_REWARDS).equals(List.of(earnedToken))
                            && debtReload.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "A full-inventory reward debt survives real player NBT reload and retains its"
                            + " admission token");
            // Freeing slot 0 makes room for one disc. Two ticks and a second reload then show that
            // delivery happens once and the debt is not recreated.
            debtReload.getInventory().setItem(0, ItemStack.EMPTY);
            BossChallengeManager.recover(debtReload);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(debtReload));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(debtReload));
            Challenger paidReload = reload(debtReload, players);
            BossChallengeManager.recover(paidReload);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(paidReload));
            report.check(count(paidReload) == 1
                            && paidReload.getData(ModAttachments.FIERY_DISC_REWARDS).isEmpty(),
                    "Freeing one slot delivers one disc; delivery retries and another player NBT"
                            + " reload cannot recreate the debt");
            verifyInterruptedEnding(world, players);
            verifyCompletedLogout(world, players);

            // The boss and the player take lethal damage in the same frame. The expected result is
            // a victory with no awakening and no pending disc.
            Challenger draw = admit(world, players, InteractionHand.MAIN_HAND, GameType.SURVIVAL);
            prepare(draw);
            toMist(draw);
            RedMistBossEntity drawBoss = BossChallengeManager.boss(draw.getUUID());
            lethal(draw, drawBoss);
            kill(draw, drawBoss);
            step(draw.level(), 1);
            report.check(BossChallengeManager.session(draw.getUUID()).outcome()
                            == dev.carmen.core.boss.BossChallengeSession.Outcome.VICTORY
                            && !PlayerDataManager.get(draw).xiaoAwakened()
                            && !draw.getData(ModAttachments.BOSS_RETURN).orElseThrow().pendingFieryDisc(),
                    "Same-frame mutual defeat gives victory without awakening or a disc");
        } finally {
            // Each player is logged out, then the arena dimension is stepped one frame so disposal
            // runs, and only then is the player discarded.
            for (Challenger player : players) {
                BossChallengeManager.logout(player);
                step(world.getServer().getLevel(ModWorldgen.FIERY_INVITATION_ARENA), 1);
                player.discard();
            }
        }
        });
    }

    /**
     * Reaches the awakening reveal but never sends the stage 4 acknowledgement that the main path
     * sends. This shows the ending does not complete. It then disconnects mid-ending and checks
     * that reload and recovery keep eligibility but grant no disc.
     */
    private void verifyInterruptedEnding(ServerLevel world, List<Challenger> players) {
        Challenger player = admit(world, players, InteractionHand.MAIN_HAND, GameType.SURVIVAL);
        prepare(player);
        toMist(player);
        FieryInvitationSceneManager.Transition transition = reachAwakening(player);
        ServerLevel arena = player.level();
        BossArenaLayout.Center center = BossChallengeManager.fieryBattle(player.getUUID()).center();
        // reachAwakening already moved the scene to stage 4, so this stage 3 acknowledgement is
        // stale. Three hundred thirty-three ticks, longer than the 312 used on the main path, must
        // still leave the charge unstarted.
        FieryInvitationSceneManager.acknowledge(player, transition.token(), 3);
        step(arena, 333);
        report.check(player.getData(ModAttachments.XIAO_EGO_CHARGE) < 0L,
                "Delayed voice playback holds the untransformed player beyond the estimated reveal duration");
        // Stage 5 starts the charge, but without stage 4, 21 ticks later the burst has still not
        // happened and the player stays frozen in STORY.
        FieryInvitationSceneManager.acknowledge(player, transition.token(), 5);
        step(arena, 21);
        report.check(BossChallengeManager.session(player.getUUID()).phase()
                        == BossChallengeSession.Phase.STORY
                        && dev.carmen.boss.BossExitMovement.frozen(player)
                        && PlayerDataManager.get(player).xiaoAwakened()
                        && !XiaoEgoTransformation.active(player)
                        && player.getData(ModAttachments.XIAO_EGO_CHARGE) >= 0L
                        && player.getData(ModAttachments.XIAO_EGO_BURST) < 0L
                        && !player.getData(ModAttachments.BOSS_RETURN).orElseThrow().pendingFieryDisc(),
                "The full reveal duration and an acknowledgement for the wrong stage cannot complete an unseen ending");
        // Disconnecting must clear the transition, the session, the movement freeze and the
        // temporary EGO within one frame.
        BossChallengeManager.logout(player);
        step(arena, 1);
        report.check(BossChallengeManager.session(player.getUUID()) == null
                        && FieryInvitationSceneManager.transitionAt(arena, center) == null
                        && !FieryInvitationEgo.active(player)
                        && !dev.carmen.boss.BossExitMovement.frozen(player),
                "Disconnect during the ending removes its transition, challenge, movement lock and temporary EGO");
        // Recovery runs twice to show it repeats harmlessly. The player ends at the admission
        // point (40, 90, 40) in the Overworld, still eligible and without a disc.
        Challenger restored = reload(player, players);
        BossChallengeManager.recover(restored);
        BossChallengeManager.recover(restored);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(restored));
        report.check(restored.level() == world
                        && restored.position().equals(new Vec3(40.0, 90.0, 40.0))
                        && PlayerDataManager.get(restored).xiaoAwakened()
                        && !FieryInvitationEgo.active(restored)
                        && restored.getData(ModAttachments.BOSS_RETURN).isEmpty()
                        && restored.getData(ModAttachments.FIERY_DISC_REWARDS).isEmpty()
                        && count(restored) == 0,
                "Reloading an interrupted ending preserves earned eligibility and safely returns without a disc");
    }

    /**
     * Completes the ending with stage 5 then stage 4, in reverse order, and disconnects with the
     * reward still pending. Across a reload, failed login returns and a final reload, the reward
     * must stay pending until the Overworld transfer succeeds, and then exactly one disc is paid.
     */
    private void verifyCompletedLogout(ServerLevel world, List<Challenger> players) {
        Challenger player = admit(world, players, InteractionHand.MAIN_HAND, GameType.SURVIVAL);
        prepare(player);
        toMist(player);
        FieryInvitationSceneManager.Transition transition = reachAwakening(player);
        FieryInvitationSceneManager.acknowledge(player, transition.token(), 5);
        FieryInvitationSceneManager.acknowledge(player, transition.token(), 4);
        step(player.level(), 333);
        // The anchor is captured before logout, so the reloaded anchor can be compared to it for
        // equality.
        BossReturnAnchor earned = player.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        ServerLevel arena = player.level();
        BossChallengeManager.logout(player);
        step(arena, 1);
        Challenger restored = reload(player, players);
        report.check(earned.pendingFieryDisc() && restored.getData(ModAttachments.BOSS_RETURN)
                        .orElseThrow().equals(earned)
                        && count(restored) == 0
                        && restored.getData(ModAttachments.FIERY_DISC_REWARDS).isEmpty(),
                "A performance with skipped black paragraphs and a full ending survives disconnect as"
                        + " an undelivered admission reward");
        // With Overworld teleports failing, recovery and three ticks leave the restored player in
        // the arena with the reward still pending.
        restored.failReturn = true;
        BossChallengeManager.recover(restored);
        step(arena, 3);
        report.check(restored.level() == arena && count(restored) == 0
                        && restored.getData(ModAttachments.BOSS_RETURN).orElseThrow().pendingFieryDisc(),
                "Login return retries keep the saved performance reward pending until"
                        + " the Overworld transfer succeeds");
        restored.failReturn = false;
        step(arena, 1);
        BossChallengeManager.recover(restored);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(restored));
        // A final reload after delivery checks that the saved data does not bring the reward back.
        // The rotation 13 and 4 matches the facing admit set before entry.
        Challenger settled = reload(restored, players);
        BossChallengeManager.recover(settled);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(settled));
        report.check(settled.level() == world
                        && settled.position().equals(new Vec3(40.0, 90.0, 40.0))
                        && settled.getYRot() == 13.0F && settled.getXRot() == 4.0F
                        && PlayerDataManager.get(settled).xiaoAwakened()
                        && !FieryInvitationEgo.active(settled)
                        && settled.getData(ModAttachments.BOSS_RETURN).isEmpty()
                        && settled.getData(ModAttachments.FIERY_DISC_REWARDS).isEmpty()
                        && count(settled) == 1,
                "A completed performance delivers exactly one disc after login return, with no duplicate"
                        + " after recovery and NBT reload");
    }

    /**
     * Drives a prepared encounter from the mist's lethal hit into the reveal and returns the
     * transition for the caller's later acknowledgements. Stage 1 moves the scene. Even 45 ticks
     * later, awakening still waits for stage 3, which then moves the transition to stage 4 within
     * one step.
     */
    private FieryInvitationSceneManager.Transition reachAwakening(Challenger player) {
        lethal(player, BossChallengeManager.boss(player.getUUID()));
        step(player.level(), 1);
        FieryInvitationSceneManager.Transition transition = FieryInvitationSceneManager.transitionAt(
                player.level(), BossChallengeManager.fieryBattle(player.getUUID()).center());
        FieryInvitationSceneManager.acknowledge(player, transition.token(), 1);
        step(player.level(), 45);
        report.check(!PlayerDataManager.get(player).xiaoAwakened(),
                "Prepared scenes still wait for the client's completed or legitimately skipped black paragraphs");
        FieryInvitationSceneManager.acknowledge(player, transition.token(), 3);
        step(player.level(), 1);
        report.check(FieryInvitationSceneManager.transitionAt(player.level(),
                        BossChallengeManager.fieryBattle(player.getUUID()).center()).stage() == 4,
                "Skipping the four black paragraphs starts the ready reveal without the former fixed black duration");
        return transition;
    }

    /**
     * Builds a new challenger in the source's current level with the same profile and loads it
     * from the source's saved NBT. The source is discarded afterwards, so callers must switch to
     * the returned player. It is added to the list before loading, so cleanup covers it even if
     * loading throws.
     */
    private static Challenger reload(Challenger source, List<Challenger> players) {
        ServerLevel level = source.level();
        Challenger restored = new Challenger(level, source.getGameProfile());
        players.add(restored);
        // The output carries registry access so that registry-backed data can be written. The
        // discarding reporter ignores serialization problems instead of reporting them.
        net.minecraft.world.level.storage.TagValueOutput saved =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING,
                        level.registryAccess());
        source.saveWithoutId(saved);
        restored.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING,
                level.registryAccess(),
                saved.buildResult()));
        source.discard();
        return restored;
    }

    /**
     * Creates a challenger at (40, 90, 40) with yaw 13 and pitch 4 in the given world and uses a
     * real invitation through the game-mode item path. A stack of 2 is given, so a single
     * consumption shows up as a count of 1 rather than an empty hand.
     */
    private Challenger admit(ServerLevel world, List<Challenger> players, InteractionHand hand, GameType mode) {
        Challenger p = new Challenger(world);
        players.add(p);
        p.setGameMode(mode);
        p.snapTo(40.0, 90.0, 40.0, 13.0F, 4.0F);
        p.setItemInHand(hand, new ItemStack(ModItems.FIERY_INVITATION.get(), 2));
        InteractionResult used = p.gameMode.useItem(
                p, world, p.getItemInHand(hand), hand);
        report.check(used.consumesAction() && p.getItemInHand(hand).getCount() == 1
                        && p.level().dimension().equals(ModWorldgen.FIERY_INVITATION_ARENA),
                "Actual Fiery invitation use consumes once and admits the eligible participant ("
                        + mode + ", " + hand + ": " + used + ", count=" + p.getItemInHand(hand).getCount()
                        + ", dimension=" + p.level().dimension() + ")");
        return p;
    }

    /**
     * Blocks the server thread until this challenger's scene reports prepared or 120 seconds
     * (120,000,000,000 ns) pass. It checks the result and then steps 141 ticks before returning.
     * The deadline turns a stuck preparation into a failed check instead of a hang.
     */
    private void prepare(Challenger p) {
        FieryInvitationBattle battle = BossChallengeManager.fieryBattle(p.getUUID());
        long deadline = System.nanoTime() + 120_000_000_000L;
        // managedBlock re-polls the predicate and runs queued server tasks while it is false, so
        // asynchronous preparation can finish on the server thread.
        p.level().getServer().managedBlock(() -> {
            FieryInvitationSceneManager.advance(p.level());
            return FieryInvitationSceneManager.prepared(p.level(), battle.center())
                    || System.nanoTime() >= deadline;
        });
        report.check(FieryInvitationSceneManager.prepared(p.level(), battle.center()),
                "Both encounter scenes finish asynchronous preparation");
        step(p.level(), 141);
    }

    /**
     * Kills Yesod first, then the assistant. This checks that one death does not advance the
     * stage, that the dead Yesod is not empowered, and that the intermission lasts sixty ticks.
     * One more step brings in the mist with 3,000 health and transformation invulnerability.
     */
    private void toMist(Challenger p) {
        FieryInvitationBattle battle = BossChallengeManager.fieryBattle(p.getUUID());
        kill(p, battle.actors().getFirst());
        step(p.level(), 1);
        report.check(battle.stage() == FieryInvitationBattle.Stage.LIBRARIANS,
                "One defeated librarian cannot advance the encounter");
        kill(p, battle.actors().get(1));
        step(p.level(), 60);
        report.check(!((YesodBossEntity) battle.actors().getFirst()).empowered(),
                "Defeating Yesod first does not empower his dead actor when the assistant later dies");
        report.check(battle.stage() == FieryInvitationBattle.Stage.INTERMISSION,
                "The complete sixty-tick intermission precedes Mist entry");
        verifyElationRefresh(p, "P1 intermission");
        step(p.level(), 1);
        RedMistBossEntity mist = BossChallengeManager.boss(p.getUUID());
        report.check(mist != null && mist.getHealth() == 3000.0F
                        && mist.preparingInvulnerable()
                        && FieryInvitationSceneManager.sceneAt(p.level(), battle.center())
                        == FieryInvitationSceneManager.Scene.P1,
                "Second encounter enters in P1 with 3000 health and transformation invulnerability");
        // Hands the mist's battle a time 200 ticks past the level's current game time before the
        // caller continues.
        mist.advanceBattle(p.level().getGameTime() + 200L);
    }

    /**
     * Clearing the hurt cooldown first keeps back-to-back kills from being absorbed. The 100,000
     * damage is far above the 600 and 400 librarian health values.
     */
    private static void kill(Challenger p, Mob actor) {
        actor.invulnerableTime = 0;
        actor.hurtServer(p.level(), p.damageSources().playerAttack(p), 100_000.0F);
    }

    /**
     * Sets health to 20 and clears the cooldown, so the 1,000 damage is one lethal hit credited to
     * the given boss.
     */
    private static void lethal(Challenger p, Mob boss) {
        p.setHealth(20.0F);
        p.invulnerableTime = 0;
        p.hurtServer(p.level(), directSource(p, boss), 1_000.0F);
    }

    /**
     * Uses the mist's melee damage type from the damage type registry, with the boss as the
     * entity. The single-entity constructor makes the boss both the direct source and the causing
     * entity, and the same source also serves for Yesod.
     */
    @SuppressWarnings("deprecation")
    private static DamageSource directSource(Challenger p, Mob boss) {
        return new DamageSource(p.level().registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RedMistBossEntity.MELEE_DAMAGE), boss);
    }

    /**
     * One scripted tick means increment the clock, advance scenes in the given level, then advance
     * challenge frames server-wide, in that order. The world itself is not ticked; only these two
     * managers see the tick.
     */
    private void step(ServerLevel arena, int ticks) {
        for (int i = 0; i < ticks; i++) {
            clock[0]++;
            FieryInvitationSceneManager.advance(arena);
            BossChallengeManager.advanceFrame(arena.getServer());
        }
    }

    /**
     * Requires elation to be present and the manager to report the encounter's elation as active.
     * One refresh must keep the very same effect instance at duration 200 and leave the healing
     * pulse unchanged, proving it extended the effect rather than replacing it.
     */
    private void verifyElationRefresh(Challenger player, String phase) {
        MobEffectInstance effect = player.getEffect(ModEffects.ELATION);
        int pulse = player.getData(ModAttachments.ELATION_PULSE);
        report.check(effect != null && BossChallengeManager.fieryElationActive(player),
                phase + " sustains elation");
        FerventEmotions.refresh(player);
        report.check(player.getEffect(ModEffects.ELATION) == effect
                        && effect.getDuration() == 200
                        && player.getData(ModAttachments.ELATION_PULSE) == pulse,
                phase + " refreshes the existing effect without resetting its healing clock");
    }

    /**
     * Starts without elation at 5 health and runs 220 post-tick events with effect ageing. Over
     * those 11 seconds, 11 one-point heals give exactly 16 health, and attack speed must be
     * exactly 1.1 times its starting value, meaning the bonus is applied only once.
     */
    private void verifySustainedElation(Challenger player) {
        player.removeEffect(ModEffects.ELATION);
        double speed = player.getAttributeValue(Attributes.ATTACK_SPEED);
        player.setHealth(5.0F);
        for (int tick = 0; tick < 220; tick++) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            player.effectsTick();
        }
        report.check(!player.isOnFire() && !player.isInLava() && player.hasEffect(ModEffects.ELATION)
                        && player.getHealth() == 16.0F
                        && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED)
                        - speed * 1.1) < 1.0e-9,
                "Dry P1 combat sustains elation beyond ten seconds, heals once per second"
                        + " and applies attack speed once");
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Snapshots a 29 by 10 by 29 box around the player (8,410 positions) and fires the weapon's
     * ignite and enhanced terrain actions at stages 0, 2 and 3 while looking straight down. Every
     * snapshot block must stay unchanged. It then checks that arena writes reject fire and that
     * fire forced into the section dies on its first tick. Everything is restored afterwards.
     */
    private void verifyArenaFire(Challenger player) {
        ServerLevel level = player.level();
        // Insertion order keeps the later search for an empty position deterministic.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        BlockPos base = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(
                base.offset(-14, -4, -14), base.offset(14, 5, 14))) {
            // betweenClosed reuses one mutable position, so each key is copied with immutable.
            blocks.put(pos.immutable(), level.getBlockState(pos));
        }
        ItemStack held = player.getMainHandItem().copy();
        float pitch = player.getXRot();
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            player.setXRot(90.0F);
            for (boolean enhanced : new boolean[] {false, true}) {
                for (int stage : new int[] {0, 2, 3}) {
                    if (enhanced) {
                        LongShengJiuZiTerrain.apply(player, LongShengJiuZiWeaponActions.geometry(
                                player, stage, 2.0, true), true);
                    } else {
                        LongShengJiuZiWeaponActions.igniteBlocks(player, stage);
                    }
                    report.check(blocks.entrySet().stream().allMatch(entry ->
                                    level.getBlockState(entry.getKey()).equals(entry.getValue())),
                            "Fervent contact neither ignites nor changes arena terrain (stage=" + stage
                                    + ", enhanced=" + enhanced + ")");
                }
            }
            // Picks the first snapshot position that is empty and able to hold fire. orElseThrow
            // fails the run if the box has no such spot.
            BlockState fire = Blocks.FIRE.defaultBlockState();
            BlockPos empty = blocks.keySet().stream()
                    .filter(pos -> level.isEmptyBlock(pos) && fire.canSurvive(level, pos))
                    .findFirst().orElseThrow();
            // A false result from setBlockAndUpdate and a null result from the chunk write both
            // mean the fire placement was refused.
            report.check(!level.setBlockAndUpdate(empty, fire)
                            && level.getChunkAt(empty).setBlockState(empty, fire, 3) == null,
                    "World and direct chunk writes reject arena ignition, including vanilla spread");
            // Writing into the section directly skips the level and chunk hooks, so a fire block
            // really exists for the tick test.
            LevelChunkSection section = level.getChunkAt(empty).getSection(
                    level.getSectionIndex(empty.getY()));
            // Masking with 15 gives coordinates local to the 16-block section; for example, x = -3
            // becomes 13.
            BlockState previous = section.setBlockState(empty.getX() & 15, empty.getY() & 15,
                    empty.getZ() & 15, fire);
            try {
                fire.tick(level, empty, level.getRandom());
                report.check(level.isEmptyBlock(empty) && blocks.entrySet().stream().allMatch(entry ->
                                level.getBlockState(entry.getKey()).equals(entry.getValue())),
                        "Legacy arena fire extinguishes on its first real tick without"
                                + " changing or burning terrain");
            } finally {
                // Puts back the exact previous state through the same section path, whatever the
                // fire tick did.
                section.setBlockState(empty.getX() & 15, empty.getY() & 15, empty.getZ() & 15, previous);
            }
        } finally {
            // Only snapshot air that now holds fire is reverted. Other blocks are left as they
            // are.
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
                if (entry.getValue().isAir() && level.getBlockState(entry.getKey()).is(Blocks.FIRE)) {
                    level.setBlockAndUpdate(entry.getKey(), entry.getValue());
                }
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            player.setXRot(pitch);
        }
    }

    /**
     * Counts the 36 main inventory slots that hold an Iron Lotus disc, not the number of items, so
     * a stack of two discs counts as one.
     */
    private static int count(Challenger p) {
        int count = 0;
        for (int i = 0; i < 36; i++) {
            if (p.getInventory().getItem(i).is(ModItems.IRON_LOTUS_DISC.get())) {
                count++;
            }
        }
        return count;
    }
}
