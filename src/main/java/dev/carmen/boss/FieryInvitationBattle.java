/*
 * Runs one player's fiery invitation challenge through its stages: two librarian bosses, a timed
 * pause, a Red Mist fight, a scripted story that moves the fight to another arena, and the
 * awakened Red Mist. The constructor retains and starts preparing the scene at the source center.
 * Callers poll ready() before spawnFirst(), report deaths through died() and pass frames to
 * tick(), which spawns the Red Mist once the intermission frame is reached. beginStory() hands
 * three callbacks to the scene manager that move the Red Mist, switch the center and finally set
 * AWAKENED. close() cancels the awakening, discards remaining actors and releases the scene.
 */
package dev.carmen.boss;

import dev.carmen.combat.MeleeRange;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryInvitationArenaLayout;
import dev.carmen.core.boss.FieryInvitationBurningLayout;
import dev.carmen.network.BossMusicNetwork;
import dev.carmen.registry.ModBossEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class FieryInvitationBattle {
    /**
     * Stages only move forward in this class: LIBRARIANS in spawnFirst, INTERMISSION in died,
     * RED_MIST in tick, STORY in beginStory and AWAKENED in the story's last callback.
     */
    public enum Stage { PREPARING, LIBRARIANS, INTERMISSION, RED_MIST, STORY, AWAKENED }
    private final ServerPlayer player;
    private final UUID token;
    private final ServerLevel arena;
    /**
     * source stays the original center and is used to retain, query and release the scene; center
     * starts equal to it and becomes the story destination, so later anchors use the new arena.
     */
    private final BossArenaLayout.Center source;
    private BossArenaLayout.Center center;
    private Stage stage = Stage.PREPARING;
    private YesodBossEntity yesod;
    private AssistantLibrarianBossEntity librarian;
    private RedMistBossEntity mist;
    private boolean yesodDied;
    private boolean librarianDied;
    private boolean mistDied;
    /**
     * Frame at which tick spawns the Red Mist, set to the frame of the second librarian death plus
     * 60.
     */
    private long mistAt;
    FieryInvitationBattle(ServerPlayer player, UUID token, ServerLevel arena, BossArenaLayout.Center source) {
        this.player = player; this.token = token; this.arena = arena; this.source = source;
        this.center = source; FieryInvitationSceneManager.retain(arena, source); FieryInvitationSceneManager.prepare(arena, source);
    }
    public Stage stage() { return stage; }
    public void pushEruptionTarget(Entity target, Vec3 origin) {
        // Pushes only during AWAKENED, only when the target is this battle's living, unpaused Red
        // Mist in the player's level, and only while fiery combat is active.
        if (stage != Stage.AWAKENED || target != mist || mistDied || !mist.isAlive() || mist.storyPaused() || mist.level() != player.level() || !BossChallengeManager.fieryCombatActive(player.getUUID())) return;
        // The horizontal offset from origin to the Red Mist, with y zeroed so the push never lifts
        // it; e.g. mist at (5, 70, 0) and origin (2, 64, 0) give (3, 0, 0), normalized and scaled
        // to a 3-block move along +x.
        Vec3 away = mist.position().subtract(origin).multiply(1.0D, 0.0D, 1.0D);
        // Fall back to the player's facing when the mist stands on the eruption origin
        if (away.lengthSqr() < 1.0E-8D) away = MeleeRange.forward(player.getYRot());
        mist.move(MoverType.SELF, away.normalize().scale(3.0D));
    }
    public BossArenaLayout.Center center() { return center; }
    /**
     * The Red Mist once spawned, otherwise Yesod until it dies, then the librarian.
     */
    public Mob actor() { return mist != null ? mist : yesodDied ? librarian : yesod; }
    /**
     * Includes actors that have died but are still referenced, and returns an unmodifiable copy.
     */
    public List<Mob> actors() { ArrayList<Mob> result = new ArrayList<>(); if (yesod != null) result.add(yesod); if (librarian != null) result.add(librarian); if (mist != null) result.add(mist); return List.copyOf(result); }
    boolean owns(Entity entity) { return entity != null && (entity == yesod || entity == librarian || entity == mist); }
    /**
     * A stored preparation failure is rethrown, so a failed scene surfaces as an exception rather
     * than as a lasting false.
     */
    boolean ready() { RuntimeException failure = FieryInvitationSceneManager.preparationFailure(arena, source); if (failure != null) throw failure; return FieryInvitationSceneManager.prepared(arena, source); }
    void spawnFirst() {
        // The stage guard makes repeated calls spawn nothing more once the librarians exist.
        if (stage != Stage.PREPARING) return;
        yesod = ModBossEntities.YESOD.get().create(arena, EntitySpawnReason.EVENT);
        librarian = ModBossEntities.ASSISTANT_LIBRARIAN.get().create(arena, EntitySpawnReason.EVENT);
        if (yesod == null || librarian == null) throw new IllegalStateException("Fiery librarians could not be created");
        FieryInvitationArenaLayout.Arrival spawn = FieryInvitationArenaLayout.BOSS_ARRIVAL;
        yesod.snapTo(center.x() + spawn.x(), floor() + spawn.y(), center.z() + spawn.z(), spawn.yaw(), 0F);
        // The librarian arrives 4 blocks further along z than Yesod, with the same height and yaw.
        librarian.snapTo(center.x() + spawn.x(), floor() + spawn.y(), center.z() + spawn.z() + 4.0D, spawn.yaw(), 0F);
        yesod.bindChallenge(token, player, arenaAnchor()); librarian.bindChallenge(token, player, arenaAnchor());
        if (!arena.addFreshEntity(yesod) || !arena.addFreshEntity(librarian)) throw new IllegalStateException("Fiery librarians spawn was refused");
        stage = Stage.LIBRARIANS; BossMusicNetwork.send(player, token, BossMusicNetwork.Command.START, BossMusicNetwork.Track.YESOD);
    }
    void died(Entity entity, long frame) {
        // A librarian death while Yesod still lives in LIBRARIANS notifies Yesod with the current
        // game time.
        if (entity == yesod) yesodDied = true; if (entity == librarian) { librarianDied = true; if (stage == Stage.LIBRARIANS && !yesodDied && yesod != null) yesod.onLibrarianDefeated(arena.getGameTime()); }
        if (entity == mist) mistDied = true;
        // The stage changes only once both deaths are recorded; e.g. a final death at frame 1000
        // gives mistAt 1060, and addExact throws rather than wrapping on overflow.
        if (stage == Stage.LIBRARIANS && yesodDied && librarianDied) { stage = Stage.INTERMISSION; BossMusicNetwork.send(player, token, BossMusicNetwork.Command.VICTORY, BossMusicNetwork.Track.YESOD); mistAt = Math.addExact(frame, 60L); }
    }
    boolean finalDefeated() { return mistDied; }
    /**
     * True when an actor not recorded as dead has left the world; in LIBRARIANS both librarians
     * are non-null because spawnFirst set them.
     */
    boolean missingActor() { return (stage == Stage.LIBRARIANS && ((!yesodDied && yesod.isRemoved()) || (!librarianDied && librarian.isRemoved()))) || (mist != null && !mistDied && mist.isRemoved()); }
    void tick(long frame) {
        // With mistAt 1060, frame 1059 returns and frame 1060 spawns the Red Mist.
        if (stage != Stage.INTERMISSION || frame < mistAt) return;
        mist = ModBossEntities.RED_MIST.get().create(arena, EntitySpawnReason.EVENT);
        if (mist == null) throw new IllegalStateException("Fiery Red Mist could not be created");
        FieryInvitationArenaLayout.Arrival spawn = FieryInvitationArenaLayout.BOSS_ARRIVAL;
        mist.snapTo(center.x() + spawn.x(), floor() + spawn.y(), center.z() + spawn.z(), spawn.yaw(), 0F);
        // The Red Mist is bound with bindOwner and configureFieryInvitation instead of
        // bindChallenge.
        mist.bindOwner(player.getUUID()); mist.setTarget(player); mist.configureFieryInvitation(token, arenaAnchor());
        if (!arena.addFreshEntity(mist)) throw new IllegalStateException("Fiery Red Mist spawn was refused");
        stage = Stage.RED_MIST; BossMusicNetwork.send(player, token, BossMusicNetwork.Command.START, BossMusicNetwork.Track.FIERY_RED_MIST);
    }
    /**
     * Only damage whose causing and direct entities are both the Red Mist starts the story, and
     * only during RED_MIST.
     */
    boolean canAwaken(DamageSource damage) { return stage == Stage.RED_MIST && !mistDied && damage.getEntity() == mist && damage.getDirectEntity() == mist; }
    void beginStory() {
        // Pausing the Red Mist stops its movement and makes hurtServer refuse damage for the whole
        // story; the Red Mist must already be spawned.
        stage = Stage.STORY; XiaoEgoTransformation.revert(player); mist.setStoryPaused(true);
        // The first callback must set center before updateArenaAnchor, because arenaAnchor() reads
        // center and the Red Mist's movement bounds follow that anchor.
        FieryInvitationSceneManager.beginAwakening(player, center, token, destination -> {
            FieryInvitationSceneManager.transferParticipantToArrival(mist, destination, FieryInvitationBurningLayout.BOSS_AWAKENING, 0F);
            center = destination;
            mist.updateArenaAnchor(arenaAnchor());
            BossChallengeManager.fieryTransferred(player, destination);
        }, () -> BossChallengeManager.fieryAwakened(player), () -> {
            // AWAKENED is what enables pushEruptionTarget; the Red Mist is unpaused here and then
            // told to kneel for 60.
            stage = Stage.AWAKENED; mist.setFieryAwakened(true); BossChallengeManager.fieryStoryCompleted(player); mist.setStoryPaused(false); XiaoEgoTransformation.completeChallengeCharge(player); mist.kneel(60);
        });
    }
    void pauseForExit() {
        // Each actor still in the world is marked as exiting, which stops its combat and blocks
        // damage.
        if (yesod != null && !yesod.isRemoved()) yesod.pauseForChallengeExit();
        if (librarian != null && !librarian.isRemoved()) librarian.pauseForChallengeExit();
        if (mist != null && !mist.isRemoved()) mist.pauseForChallengeExit();
    }
    /**
     * Every actor still in the world is discarded, dead ones included, before the scene is
     * released.
     */
    void close() { FieryInvitationSceneManager.cancelAwakening(player); for (Mob actor : actors()) if (!actor.isRemoved()) actor.discard(); FieryInvitationSceneManager.release(arena, source); }
    /**
     * One block above the arena floor at the current center.
     */
    private Vec3 arenaAnchor() { return new Vec3(center.x(), floor() + 1, center.z()); }
    private static int floor() { return BossArenaChunkGenerator.FLOOR_Y; }
}
