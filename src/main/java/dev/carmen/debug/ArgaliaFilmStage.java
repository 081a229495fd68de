/*
 * Drives a scripted, logged run of the Argalia boss fight and grades it as PASS or FAIL. The run
 * has a fixed order. prepare sets up the stage and starts the challenge, and the spawn handler
 * keeps the boss's AI off. The first tick then places the player and sets prepared, start releases
 * the boss, and each tick and damage event records milestones. result checks them all. Every
 * method shares one static state keyed on the actor UUID, and each returns early while that is
 * null or FilmStage.allowed rejects the server.
 */
package dev.carmen.debug;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.registry.ModItems;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArgaliaFilmStage {
    private static final Logger LOG = LoggerFactory.getLogger(ArgaliaFilmStage.class);
    /**
     * UUID of the filmed player, null until prepare runs; the boss is found through it as the
     * challenge actor.
     */
    private static UUID actor;
    private static boolean prepared, started, kneeling, transformed, guardDuringBlow, slowWalk, hooked, filmingSlow;
    /**
     * Game-tick timestamps; -1 means the event has not been seen yet, so later checks compare
     * against negative values.
     */
    private static long kneelAt, transformAt, hookAt, apexAt;
    /**
     * Horizontal distances, -1 until first recorded; result's range checks then fail on unrecorded
     * values.
     */
    private static double initialDistance, blowEndDistance, fireDistance, walkStartDistance, walkProgress, maxHeight;
    private static int burstHits, eruptionHits, walkingTicks;
    private static boolean walkInterrupted, guardedAfterBlow; private static String lastMotion=""; private static volatile boolean forwardInput;
    /**
     * A snapshot rebuilt on every tick, even before start; volatile so it can be read from another
     * thread without locking.
     */
    private static volatile Observation observation;
    public record Observation(java.util.UUID target, net.minecraft.world.phys.AABB bounds,String motion,long start,long eruptionStart,long fired,long recover,long pull,boolean hooked){}
    public static Observation observation(){return observation;}
    /**
     * Set from outside the tick loop; it tells tick whether the player holds forward.
     */
    public static void forwardInput(boolean held){forwardInput=held;}
    public static void prepare(ServerPlayer player) {
        var server = player.level().getServer();
        if (!FilmStage.allowed(server)) throw new IllegalStateException("Isolated film save required");
        Mob previous = BossChallengeManager.actor(player.getUUID());
        // Discards any leftover boss and advances a frame before restaging, so boss(...) cannot
        // pick up the stale mob.
        if (previous != null) { previous.discard(); BossChallengeManager.advanceFrame(server); }
        FilmStage.prepare(player);
        if (!RolandWeaponManager.select(player,"wheels_industry").equals("success")) throw new IllegalStateException("Cannot equip Wheels Industry");
        // actor must be set and started false before BossChallengeManager.start, because the spawn
        // handler uses both to freeze the new boss.
        actor=player.getUUID(); prepared=started=kneeling=transformed=guardDuringBlow=slowWalk=hooked=filmingSlow=false; observation=null;
        forwardInput=false; lastMotion="";
        transformAt=kneelAt=apexAt=hookAt=-1L; initialDistance=blowEndDistance=fireDistance=walkStartDistance=-1.0; walkProgress=maxHeight=0.0;
        burstHits=eruptionHits=walkingTicks=0; guardedAfterBlow=walkInterrupted=false;
        // Throws rather than returning false, so a failed prepare leaves started false and tick
        // records nothing.
        if (!BossChallengeManager.start(player, BossChallengeKind.ARGALIA)) throw new IllegalStateException("Cannot enter Argalia challenge");
    }
    /**
     * Disables AI only for this actor's boss, and only until start, so the boss stands still while
     * the scene is set up.
     */
    public static void spawn(EntityJoinLevelEvent event){if(!event.getLevel().isClientSide()&&event.getEntity() instanceof ArgaliaBossEntity boss&&actor!=null&&actor.equals(boss.ownerId())&&FilmStage.allowed(boss.level().getServer())&&!started)boss.setNoAi(true);}
    /**
     * Needs prepared, which only tick sets, so at least one tick must pass after prepare. The
     * initial distance should be 10 after the teleport, and result requires it within 0.01.
     */
    public static void start(ServerPlayer player){ArgaliaBossEntity boss=boss(player.level().getServer());if(!prepared||boss==null)throw new IllegalStateException("Argalia not prepared");initialDistance=boss.position().subtract(player.position()).horizontalDistance();started=true;boss.setHealth(500F);boss.setNoAi(false);LOG.info("PM_FILM_ARGALIA_START distance={} weapon={}",initialDistance,player.getMainHandItem());}
    private static ArgaliaBossEntity boss(net.minecraft.server.MinecraftServer server){return actor==null||!FilmStage.allowed(server)?null:BossChallengeManager.actor(actor) instanceof ArgaliaBossEntity boss?boss:null;}
    public static void tick(net.minecraft.server.MinecraftServer server) {
        ArgaliaBossEntity boss=boss(server); if(boss==null)return; ServerPlayer player=server.getPlayerList().getPlayer(actor); if(player==null)return;
        // Done once. The player goes 10 blocks on -X from the boss with yaw -90, facing +X toward
        // it.
        if(!prepared){boss.setNoAi(true);player.connection.teleport(boss.getX()-10,boss.getY(),boss.getZ(),-90F,0F);prepared=true;}
        long now=player.level().getGameTime(); double radius=player.position().subtract(boss.eruptionOrigin()).horizontalDistance();
        if(started){
            // Slowness amplifier 4 is level V for 60 ticks. It is applied once, at the first
            // ERUPTING tick.
            if(!filmingSlow&&boss.motion()==ArgaliaBossEntity.Motion.ERUPTING){player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,60,4));filmingSlow=true;LOG.info("PM_FILM_ARGALIA_SLOW amplifier=4 duration=60 filmingOnly=true");}
            String motion=boss.motion().name(); if(!motion.equals(lastMotion)){LOG.info("PM_FILM_ARGALIA_MOTION tick={} motion={} player={} boss={}",now,motion,player.position(),boss.position());lastMotion=motion;}
            if(boss.motion()==ArgaliaBossEntity.Motion.TRANSITION_KNEEL&&!kneeling){kneeling=true;kneelAt=boss.actionStartedAt();}
            if(boss.motion()==ArgaliaBossEntity.Motion.TRANSFORMING&&transformAt<0L)transformAt=boss.actionStartedAt();
            transformed|=boss.phaseTwo();
            // Meaningless while eruptionStartedAt is -1, so each use below also checks motion or
            // eruptionStartedAt.
            long elapsedEruption=now-boss.eruptionStartedAt();
            // Example: eruption at tick 1000. Ticks 1000 to 1010 count guarding during the blow.
            // Tick 1010 records the blow radius. Walking is counted only from tick 1014.
            if(boss.motion()==ArgaliaBossEntity.Motion.ERUPTING&&elapsedEruption>=14){if(forwardInput)walkingTicks++;else walkInterrupted=true;guardedAfterBlow|=WheelsGuard.isGuarding(player);} 
            if(boss.eruptionStartedAt()>=0&&elapsedEruption<=10)guardDuringBlow|=WheelsGuard.isGuarding(player);
            if(boss.eruptionStartedAt()>=0&&elapsedEruption>=10&&blowEndDistance<0)blowEndDistance=radius;
            // walkProgress is the largest drop in radius since the first forward tick of the
            // eruption, so moving back does not lower it.
            if(forwardInput&&boss.motion()==ArgaliaBossEntity.Motion.ERUPTING){slowWalk|=player.hasEffect(MobEffects.SLOWNESS);if(walkStartDistance<0)walkStartDistance=radius;walkProgress=Math.max(walkProgress,walkStartDistance-radius);}            
            double height=player.getY()-boss.eruptionOrigin().y; if(height>maxHeight){maxHeight=height;apexAt=now;}
            if(boss.phaseTwo()&&boss.motion()==ArgaliaBossEntity.Motion.ATTACKING&&boss.phaseTwoAttack()==ArgaliaBossEntity.PhaseTwoAttack.HOOK&&hookAt<0)hookAt=boss.actionStartedAt();
            // Hooked only once 10 ticks have passed since the pull began and the player is within
            // 0.4 blocks of the hook destination.
            if(boss.hookPullStartedAt()>=0&&now>=boss.hookPullStartedAt()+10&&player.position().distanceTo(boss.hookDestination())<0.4)hooked=true;
            // Throttled to every fourth game tick to keep the log short.
            if(now%4L==0L)LOG.info("PM_FILM_ARGALIA_PATH tick={} radius={} height={} forward={} slow={} guard={} health={}",now,radius,player.getY()-boss.eruptionOrigin().y,forwardInput,player.hasEffect(MobEffects.SLOWNESS),WheelsGuard.isGuarding(player),player.getHealth());
        }
        observation=new Observation(boss.getUUID(),boss.getBoundingBox(),boss.motion().name(),boss.actionStartedAt(),boss.eruptionStartedAt(),boss.eruptionFiredAt(),boss.eruptionRecoverAt(),boss.hookPullStartedAt(),hooked);
    }
    /**
     * Counts only real health loss to the actor, after the filmed run has started.
     */
    public static void damage(LivingDamageEvent.Post event){if(!started||actor==null||!actor.equals(event.getEntity().getUUID())||!(event.getEntity() instanceof ServerPlayer player)||!FilmStage.allowed(player.level().getServer())||event.getHealthDamage()<=0)return;
        if(event.getSource().is(ArgaliaBossEntity.BURST_DAMAGE))burstHits++;
        // fireDistance is overwritten on each eruption hit, though result accepts exactly one hit.
        if(event.getSource().is(ArgaliaBossEntity.ERUPTION_DAMAGE)){eruptionHits++;var boss=boss(player.level().getServer());fireDistance=player.position().subtract(boss.eruptionOrigin()).horizontalDistance();}
        LOG.info("PM_FILM_ARGALIA_HIT source={} damage={} guard={}",event.getSource().typeHolder().unwrapKey(),event.getHealthDamage(),WheelsGuard.isGuarding(player));}
    /**
     * Every condition must hold. For example, the kneel must last exactly 40 ticks, both radii
     * must lie strictly between 16 and 28, and the apex must come no later than the hook. The boss
     * is frozen and started cleared, while the counters stay as they are until the next prepare.
     */
    public static String result(ServerPlayer player){ArgaliaBossEntity boss=boss(player.level().getServer());boolean ok=Math.abs(initialDistance-10)<0.01&&kneeling&&transformAt-kneelAt==40&&transformed&&guardDuringBlow&&!guardedAfterBlow&&slowWalk&&walkProgress>0.5&&walkingTicks>=40&&!walkInterrupted&&blowEndDistance>16&&blowEndDistance<28&&fireDistance>16&&fireDistance<28&&burstHits==0&&eruptionHits==1&&maxHeight>10&&apexAt<=hookAt&&hooked&&boss!=null&&hookAt>=boss.eruptionRecoverAt()&&player.isAlive()&&player.getMainHandItem().is(ModItems.WHEELS_INDUSTRY.get());if(boss!=null)boss.setNoAi(true);started=false;forwardInput=false;return(ok?"PASS":"FAIL")+" distance="+initialDistance+" kneelTicks="+(transformAt-kneelAt)+" guardDuringBlow="+guardDuringBlow+" slowWalk="+slowWalk+" walkProgress="+walkProgress+" walkingTicks="+walkingTicks+" walkInterrupted="+walkInterrupted+" guardedAfterBlow="+guardedAfterBlow+" blowRadius="+blowEndDistance+" fireRadius="+fireDistance+" burstHits="+burstHits+" eruptionHits="+eruptionHits+" maxHeight="+maxHeight+" apexAt="+apexAt+" hooked="+hooked+" hookAt="+hookAt+" recoverAt="+(boss==null?-1:boss.eruptionRecoverAt());}
    private ArgaliaFilmStage(){}
}
