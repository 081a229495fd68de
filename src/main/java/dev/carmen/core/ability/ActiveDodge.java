/*
 * Runs a short directional dodge that the server starts and the client moves. The server tracks a
 * held key per player, and on release checks eligibility and cooldown, stores a numbered State and
 * sends it to the client. The client accepts only newer numbers and sets the start time on its
 * first travel tick. beginTravel, movement and endTravel then steer that player's own movement
 * each tick. Each tick ends a dodge that has finished or become invalid, and clears stale presses
 * and cooldowns.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.WeaponSounds;
import dev.carmen.combat.YangGiantHands;
import dev.carmen.core.combat.DodgeRules;
import dev.carmen.network.ActiveDodgeNetwork;
import dev.carmen.registry.ModEffects;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ActiveDodge {
/**
 * One map holds both server and client players; IdentityHashMap keys them by object identity, so a
 * respawned or cloned player object needs its own entry.
 */
private static final Map<Player, State> STATES=Collections.synchronizedMap(new IdentityHashMap<>());
private static final Map<ServerPlayer,DodgeRules.Press> PRESSES=Collections.synchronizedMap(new IdentityHashMap<>());
private static final Map<ServerPlayer,Long> NEXT_USE=Collections.synchronizedMap(new IdentityHashMap<>());
/**
 * Increments before use, so the first dodge gets 1 and no dodge gets 0, the value reject sends.
 */
private static long sequence;
/**
 * On the client, start stays Long.MIN_VALUE until the first travel tick. movedTick makes sure the
 * dodge step is applied only once per game tick.
 */
private static final class State{final Level level;long start;final long sequence;final Vec3 direction;long movedTick=Long.MIN_VALUE;boolean traveling;
State(Player p,long s,long q,Vec3 d){level=p.level();start=s;sequence=q;direction=d;}}
public static void register(IEventBus bus){
 bus.addListener(ActiveDodge::tick);
 bus.addListener((PlayerEvent.PlayerRespawnEvent e)->clear(e.getEntity()));
 bus.addListener((PlayerEvent.PlayerLoggedOutEvent e)->clear(e.getEntity()));
 bus.addListener((PlayerEvent.PlayerChangedDimensionEvent e)->clear(e.getEntity()));
 // Clone fires with the old player object, so that is the entry to drop.
 bus.addListener((PlayerEvent.Clone e)->clear(e.getOriginal()));
 // A canceled death leaves the player alive, so the dodge state is kept.
 bus.addListener((LivingDeathEvent e)->{if(e.isCanceled())return;LivingEntity victim=e.getEntity();
  if(victim instanceof Player player)clear(player);
 });
 bus.addListener((ServerStoppedEvent ignored)->{STATES.clear();PRESSES.clear();NEXT_USE.clear();});
}
/**
 * Needs one of four combat effects and none of the movement, capture or transformation states
 * listed.
 */
public static boolean eligible(Player p){return p!=null&&p.isAlive()&&!p.isRemoved()&&!p.isSpectator()
 &&!p.getAbilities().flying&&!p.isFallFlying()&&!p.isPassenger()&&!p.isSleeping()&&!p.isInWater()
 &&!p.isInLava()&&!p.onClimbable()&&!BossExitMovement.frozen(p)&&!YangGiantHands.captured(p)
 &&!p.hasEffect(ModEffects.STUNNED)&&!BookEgoTransformation.active(p)&&(p.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT)
 ||p.hasEffect(ModEffects.BLACK_SILENCE)||p.hasEffect(ModEffects.RED_MIST)||p.hasEffect(ModEffects.STANDING_ALONE))
 &&!IntoTheFray.active(p)&&!AllasCharge.isCharging(p)&&!OldBoysSlamFall.active(p);}
/**
 * Action 0 presses, 1 releases and 2 abandons a held press. forward and strafe together with yaw
 * give the direction.
 */
public static void input(ServerPlayer player,int action,int forward,int strafe,float yaw){long now=player.level().getGameTime();
 if(action==2){PRESSES.remove(player);return;}
 // An ineligible player loses any held press; only a release is answered with a cancel packet.
 if(!eligible(player)){PRESSES.remove(player);
  if(action==1)reject(player);return;}
 if(action==0){PRESSES.computeIfAbsent(player,p->new DodgeRules.Press()).press(now);return;}
 DodgeRules.Press pressed=PRESSES.remove(player);
 // A release starts a dodge only if DodgeRules accepts the press timing and the cooldown has
 // passed; with no cooldown entry the cutoff is Long.MIN_VALUE, so the cooldown check passes.
 if(pressed==null||!pressed.release(now)||now<NEXT_USE.getOrDefault(player,Long.MIN_VALUE)){reject(player);return;}
 double[] d=DodgeRules.direction(forward,strafe,yaw);
 State state=new State(player,now,++sequence,new Vec3(d[0],0,d[1]));
 STATES.put(player,state);NEXT_USE.put(player,now+DodgeRules.REUSE_TICKS);
 // The dimension name is sent so that the client can ignore a state meant for a level it has left.
 PacketDistributor.sendToPlayer(player,new ActiveDodgeNetwork.State(player.level().dimension().identifier().toString(),
  state.sequence,d[0],d[1]));WeaponSounds.dodge(player);
}
public static boolean evading(ServerPlayer player){State s=STATES.get(player);
 // Also checks the level and eligibility live, because the tick that clears a stale state may not
 // have run yet.
 return s!=null&&s.level==player.level()&&eligible(player)&&DodgeRules.active(player.level().getGameTime()-s.start);}
public static boolean receive(Player player,ActiveDodgeNetwork.State packet){
 if(player==null||!player.level().isClientSide()||!eligible(player)
  ||!player.level().dimension().identifier().toString().equals(packet.dimension()))return false;
 // An equal or older sequence is a duplicate or reordered packet and is ignored.
 State old=STATES.get(player);if(old!=null&&packet.sequence()<=old.sequence)return false;
 STATES.put(player,new State(player,Long.MIN_VALUE,packet.sequence(),new Vec3(packet.x(),0,packet.z())));return true;
}
public static long localReuseDeadline(Player player){State s=STATES.get(player);
 if(s==null||player==null||!player.level().isClientSide())return Long.MIN_VALUE;
 // Before the first travel tick, the start is taken as now.
 long start=s.start==Long.MIN_VALUE?player.level().getGameTime():s.start;
 return start+DodgeRules.REUSE_TICKS;}
/** Zeroes horizontal input while the dodge moves; movement() then supplies x/z once per tick. */
public static Vec3 beginTravel(Player player,Vec3 input){State s=STATES.get(player);
 if(s==null)return input;s.traveling=false;
 // Only the local player fixes the start time; that is the tick when movement actually begins.
 if(s.start==Long.MIN_VALUE&&player.level().isClientSide()&&player.isLocalPlayer())s.start=player.level().getGameTime();
 if(player.level().isClientSide()&&player.isLocalPlayer()&&s.level==player.level()&&eligible(player)
  &&DodgeRules.moving(player.level().getGameTime()-s.start)){s.traveling=true;return new Vec3(0,input.y,0);}
 return input;
}
public static Vec3 movement(Player player,MoverType type,Vec3 delta){State s=STATES.get(player);long now=player.level().getGameTime();
 // Only the player's own SELF movement is replaced, and only once per tick; other move types pass
 // through unchanged.
 if(s==null||!s.traveling||type!=MoverType.SELF||s.movedTick==now)return delta;s.movedTick=now;
 // Each tick moves DISTANCE/MOVE_TICKS times the direction and keeps vertical motion, so
 // MOVE_TICKS ticks add up to DISTANCE times the direction.
 return new Vec3(s.direction.x*DodgeRules.DISTANCE/DodgeRules.MOVE_TICKS,delta.y,
  s.direction.z*DodgeRules.DISTANCE/DodgeRules.MOVE_TICKS);
}
public static void endTravel(Player p){State s=STATES.get(p);if(s!=null)s.traveling=false;}
/**
 * The sequence must match, so a cancel for an older dodge cannot end a newer one.
 */
public static void cancelReceived(Player player,long sequence){State s=STATES.get(player);if(s!=null&&s.sequence==sequence)STATES.remove(player);}
public static void cancel(ServerPlayer player,long sequence){State s=STATES.get(player);if(s!=null&&s.sequence==sequence)stop(player,s);}
private static void reject(ServerPlayer p){PacketDistributor.sendToPlayer(p,new ActiveDodgeNetwork.Canceled(0L));}
private static void stop(ServerPlayer p,State s){STATES.remove(p);PacketDistributor.sendToPlayer(p,new ActiveDodgeNetwork.Canceled(s.sequence));}
public static void clear(Player player){STATES.remove(player);
 if(player instanceof ServerPlayer p){PRESSES.remove(p);NEXT_USE.remove(p);}
}
/**
 * A synchronizedMap must be locked by hand while iterating its key set.
 */
public static void clearClient(){synchronized(STATES){STATES.keySet().removeIf(p->p.level().isClientSide());}}
private static void tick(PlayerTickEvent.Pre event){Player p=event.getEntity();State s=STATES.get(p);
 // The server sends a cancel so the client stops too; the client only drops its copy. A state with
 // an unknown start is never timed out here.
 if(s!=null&&(s.level!=p.level()||!eligible(p))){if(p instanceof ServerPlayer sp)stop(sp,s);else STATES.remove(p);}else if(s!=null
   &&s.start!=Long.MIN_VALUE&&DodgeRules.ready(p.level().getGameTime()-s.start))STATES.remove(p);
 // The Long.MAX_VALUE default means a player with no cooldown entry never matches.
 if(p instanceof ServerPlayer sp){if(p.level().getGameTime()>=NEXT_USE.getOrDefault(sp,Long.MAX_VALUE))NEXT_USE.remove(sp);
  DodgeRules.Press press=PRESSES.get(sp);if(press!=null&&(!eligible(p)||press.expired(p.level().getGameTime())))PRESSES.remove(sp);}
}
private ActiveDodge(){}
}
