/*
 * Fires a timed beam along the player's look that hits at set intervals. start records the start
 * time in an attachment and plays a cast sound. tick works out the beam's age and strikes once per
 * interval. strike finds living targets near the beam and damages them. A STARTED_AT value of -1
 * means inactive; LAST_PULSE stops a pulse from striking twice.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.core.combat.FiniteAttackChannel;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BenevolenceRay{public static final int DURATION_TICKS=80;public static final int HIT_INTERVAL_TICKS=10;public static final float DAMAGE=10F;public static final double LENGTH=36,RADIUS=.6;
 /**
  * Any start time of zero or more counts as active; stop writes -1.
  */
 public static boolean active(Player p){return p.getData(ModAttachments.BENEVOLENCE_STARTED_AT)>=0;}
 public static boolean start(ServerPlayer p){if(active(p))return false;p.setData(ModAttachments.BENEVOLENCE_LAST_PULSE,0);p.setData(ModAttachments.BENEVOLENCE_STARTED_AT,p.level().getGameTime());p.level().playSound(null,p.getX(),p.getY()+1,p.getZ(),ModSounds.NIHIL_MAGICAL_CAST.value(),SoundSource.PLAYERS,1F,1F);return true;}
 /**
  * Stops early on death, spectating, disconnect, transformation or a challenge freeze. A negative
  * age means the game time went backwards and also ends the beam.
  */
 public static void tick(ServerPlayer p,long t){long s=p.getData(ModAttachments.BENEVOLENCE_STARTED_AT);if(s<0)return;long age;if(!p.isAlive()||p.isSpectator()||p.hasDisconnected()||BookEgoTransformation.active(p)||BossExitMovement.challengeFrozen(p)||(age=t-s)<0||age>DURATION_TICKS){stop(p);return;}
  // Pulses fall at ages 10, 20, … 80, so a full beam strikes 8 times. The pulse index guard blocks
  // a second strike if tick runs twice in the same game time.
  if(age>0&&age%HIT_INTERVAL_TICKS==0){int pulse=(int)(age/HIT_INTERVAL_TICKS);if(pulse>p.getData(ModAttachments.BENEVOLENCE_LAST_PULSE)){p.setData(ModAttachments.BENEVOLENCE_LAST_PULSE,pulse);strike(p);}}
  // The last pulse strikes at age 80, then the beam ends.
  if(age==DURATION_TICKS)stop(p);
 }
 public static void stop(ServerPlayer p){if(active(p))p.setData(ModAttachments.BENEVOLENCE_STARTED_AT,-1L);p.setData(ModAttachments.BENEVOLENCE_LAST_PULSE,0);}
 private static void strike(ServerPlayer p){Vec3 origin=p.getEyePosition(),end=origin.add(p.getLookAngle().scale(LENGTH));DamageSource src=p.damageSources().mobProjectile(p,p);
  // The box query is only a wide first pass; FiniteAttackChannel.hits then tests each target
  // against the beam segment of radius RADIUS.
  for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(origin,end).inflate(RADIUS),t->t!=p&&t.isAlive()&&t.isAttackable()&&!t.isSpectator()&&!(t instanceof ArmorStand)&&!p.isAlliedTo(t)&&(!(t instanceof Player d)||p.canHarmPlayer(d)))){if(!BossChallengeManager.allowsInteraction(p,e))continue;AABB box=e.getBoundingBox();if(!FiniteAttackChannel.hits(origin.x,origin.y,origin.z,end.x,end.y,end.z,RADIUS,box.minX,box.minY,box.minZ,box.maxX,box.maxY,box.maxZ))continue;
   // Invulnerability is cleared so that each pulse lands despite the hurt cooldown, then set back
   // to the larger of the old and new values. The dragon is damaged through its head part.
   int savedInvulnerability=e.invulnerableTime;e.invulnerableTime=0;try{if(e instanceof EnderDragon d)d.hurt(p.level(),d.head,src,DAMAGE);else e.hurtServer(p.level(),src,DAMAGE);}finally{e.invulnerableTime=Math.max(savedInvulnerability,e.invulnerableTime);}}}
 private BenevolenceRay(){}}
