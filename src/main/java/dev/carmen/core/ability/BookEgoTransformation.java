/*
 * Combines the two transformations, CrimsonScar and MagicalGirls, behind one set of checks. It
 * counts as active if either is active, and attribute values come from MagicalGirls when it is
 * active, otherwise from CrimsonScar. Depletion and damage finishing are passed to both.
 */
package dev.carmen.core.ability;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class BookEgoTransformation {
public static boolean active(Entity entity){return CrimsonScarTransformation.active(entity)||MagicalGirlsTransformation.active(entity);}
public static double attribute(Entity entity,Holder<Attribute>attribute){return MagicalGirlsTransformation.active(entity)?MagicalGirlsTransformation.attribute(attribute):CrimsonScarTransformation.attribute(attribute);}
public static boolean depleted(ServerPlayer player,DamageSource source){return CrimsonScarTransformation.depleted(player,source)||MagicalGirlsTransformation.depleted(player,source);}
/**
 * Returns zero health when either transformation reports depletion, otherwise the current health.
 */
public static float healthAfterDamage(ServerPlayer player,DamageSource source){return depleted(player,source)?0F:player.getHealth();}
/**
 * Both handlers run, CrimsonScar first.
 */
public static void finishDamage(LivingDamageEvent.Post event){CrimsonScarTransformation.finishDamage(event);MagicalGirlsTransformation.finishDamage(event);}
private BookEgoTransformation(){}
}
