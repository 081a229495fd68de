/*
 * Gives eligible players one extra jump in mid-air. Each Post tick, update marks a player ready
 * while they stand on the ground and meet an unlock rule. jump spends that readiness while
 * airborne, lifts the player and sends the new motion to the client. Changing dimension or logging
 * out clears the flag.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.registry.ModEffects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * WeakHashMap lets entries for discarded player objects be collected. A false value means the air
 * jump was spent before landing.
 */
public final class BlackSilenceJump{private static final Map<ServerPlayer,Boolean> READY=new WeakHashMap<>();
 public static void register(IEventBus bus){bus.addListener(BlackSilenceJump::tick);bus.addListener(BlackSilenceJump::dimension);bus.addListener(BlackSilenceJump::logout);}
 public static boolean eligible(Player p){return p.isAlive()&&!p.isSpectator()&&!p.getAbilities().flying&&!BossExitMovement.frozen(p)&&!p.isPassenger()&&!p.isInWater()&&!p.isInLava()&&!p.onClimbable()&&!p.isFallFlying()&&!p.hasEffect(ModEffects.STUNNED)&&ModEffects.hasCombinedPassive(p);}
 /**
  * Each of the three effects has its own unlock check.
  */
 private static boolean unlocked(ServerPlayer p){return (p.hasEffect(ModEffects.BLACK_SILENCE)&&BlackSilenceEquipment.unlocked(p))
  ||(p.hasEffect(ModEffects.RED_MIST)&&RedMistTransformation.eligible(p))
  ||(p.hasEffect(ModEffects.STANDING_ALONE)&&XiaoEgoTransformation.eligible(p));}
 /**
  * In the air, the existing value is kept, so a spent jump stays spent until the player lands.
  */
 public static void update(ServerPlayer p){if(!eligible(p)||!unlocked(p))READY.remove(p);else if(p.onGround())READY.put(p,true);}
 public static boolean jump(ServerPlayer p){if(!eligible(p)||!unlocked(p)||p.onGround()||!Boolean.TRUE.equals(READY.get(p)))return false;READY.put(p,false);p.jumpFromGround();
  // Rescales the vertical speed from jumpFromGround with factor 2.0, using the player's gravity.
  Vec3 m=p.getDeltaMovement();p.setDeltaMovement(m.x,OldBoysLaunch.scaleJumpHeight(m.y,p.getGravity(),2.0),m.z);
  // The server changed the velocity, so it sends it to the client explicitly.
  p.connection.send(new ClientboundSetEntityMotionPacket(p));return true;}
 private static void tick(PlayerTickEvent.Post event){if(event.getEntity() instanceof ServerPlayer p)update(p);}
 private static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){if(event.getEntity() instanceof ServerPlayer p)READY.remove(p);}
 private static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer p)READY.remove(p);}
 private BlackSilenceJump(){}}
