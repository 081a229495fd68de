/*
 * Implements a stacking damage effect tied to a Revenge Book worn in the Curios "belt" slot. Each
 * hit that removes health or absorption from a wearing player raises the REVENGE amplifier by one,
 * up to five stacks, and resets it to 100 ticks. incomingDamage scales damage by 5% per stack, for
 * both the attacking and the defending player, unless that player's Book EGO transformation is
 * active. The effect is removed when the book no longer counts as equipped, checked every tick and
 * on curio change, or on a death that is not canceled.
 */
package dev.carmen.core.player;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

public final class RevengeBook
{
  public static final String SLOT = "belt";
  public static final int MAX_STACKS = 5;
  public static final int DURATION_TICKS = 100;
  /**
   * Example: 3 stacks scale damage by 1.15.
   */
  public static final double PER_STACK = 0.05D;

  private RevengeBook() {}

  public static void register( IEventBus bus )
  {
    bus.addListener( (PlayerTickEvent.Post event) ->
    {
      if ( event.getEntity() instanceof ServerPlayer player && !active( player ) )
        clear( player );
    } );
    bus.addListener( RevengeBook::hurt );
    bus.addListener( (CurioChangeEvent event) ->
    {
      // Reacts only when a non-cosmetic belt slot loses a book and no other book is still
      // equipped.
      if ( event.getEntity() instanceof ServerPlayer player
          && SLOT.equals( event.getSlotContext().identifier() ) && !event.getSlotContext().cosmetic()
          && event.getFrom().is( ModItems.REVENGE_BOOK.get() ) && !equipped( player ) )
        clear( player );
    } );
    // LOWEST priority lets earlier listeners cancel the death before the effect is cleared.
    bus.addListener( EventPriority.LOWEST, (LivingDeathEvent event) ->
    {
      if ( !event.isCanceled() && event.getEntity() instanceof ServerPlayer player )
        clear( player );
    } );
  }

  public static boolean equipped( LivingEntity wearer )
  {
    return equipped( wearer, false );
  }

  public static boolean visible( LivingEntity wearer )
  {
    return equipped( wearer, true );
  }

  /**
   * True if any active belt slot holds exactly one book; with rendered set, that slot's render
   * toggle must also be on. No Curios inventory or no belt handler gives false.
   */
  private static boolean equipped( LivingEntity wearer, boolean rendered )
  {
    return CuriosApi.getCuriosInventory( wearer ).map( inventory ->
    {
      var stacks = inventory.getStacksHandler( SLOT ).orElse( null );
      if ( stacks == null )
        return false;
      for ( int index = 0; index < stacks.getStacks().getSlots(); ++index )
      {
        var stack = stacks.getStacks().getStackInSlot( index );
        if ( inventory.isSlotActive( SLOT, index ) && stack.is( ModItems.REVENGE_BOOK.get() )
             && stack.getCount() == 1 && (!rendered || stacks.getRenders().get( index )) )
          return true;
      }
      return false;
    } ).orElse( false );
  }

  private static boolean active( ServerPlayer player )
  {
    return player.isAlive() && !player.isSpectator() && equipped( player );
  }

  public static int stacks( ServerPlayer player )
  {
    var effect = active( player ) ? player.getEffect( ModEffects.REVENGE ) : null;
    // Stacks are amplifier + 1, clamped to 0–5, and 0 when inactive or without the effect.
    // Amplifier 2 gives 3.
    return effect == null ? 0 : Math.clamp( effect.getAmplifier() + 1, 0, MAX_STACKS );
  }

  public static void incomingDamage( LivingIncomingDamageEvent event )
  {
    // Canceled or non-positive damage is left alone.
    if ( event.isCanceled() || event.getAmount() <= 0.0F ) return;
    double multiplier = 1.0D;
    // Both factors multiply: attacker at 2 stacks and defender at 3 give 1.10 × 1.15 = 1.265, so
    // 10 damage becomes 12.65.
    if ( event.getSource().getEntity() instanceof ServerPlayer attacker
         && !BookEgoTransformation.active( attacker ) )
      multiplier *= 1.0D + PER_STACK * stacks( attacker );
    if ( event.getEntity() instanceof ServerPlayer defender
         && !BookEgoTransformation.active( defender ) )
      multiplier *= 1.0D + PER_STACK * stacks( defender );
    event.setAmount( (float) (event.getAmount() * multiplier) );
  }

  private static void hurt( LivingDamageEvent.Post event )
  {
    // A hit counts only if it removed health or absorption; a fully blocked hit adds no stack.
    if ( !(event.getEntity() instanceof ServerPlayer player) || !active( player )
      || BookEgoTransformation.active( player )
      || event.getHealthDamage() <= 0.0F
         && event.getReduction( DamageContainer.Reduction.ABSORPTION ) <= 0.0F ) return;
    // At 5 stacks next stays 5, but the duration is still reset.
    int next = Math.min( MAX_STACKS, stacks( player ) + 1 );
    // Removing first makes the new 100-tick instance replace the old one outright. The flags make
    // it non-ambient, with no particles and with an icon.
    player.removeEffect( ModEffects.REVENGE );
    player.addEffect( new MobEffectInstance( ModEffects.REVENGE, DURATION_TICKS, next - 1,
        false, false, true ) );
  }

  private static void clear( ServerPlayer player )
  {
    player.removeEffect( ModEffects.REVENGE );
  }
}
