/*
 * Wires server lifecycle and player events so stored progression, abilities and the client view
 * stay in step. A reload registers CatalogLoader. Datapack sync and login migrate progress,
 * refresh abilities and send a sync with the first flag set. Respawn and logout drop the
 * rate-limit entry, dimension changes update milestones, and each tick refreshes equipment, with
 * abilities refreshed every 20 ticks. Server stop clears the static state held by AbilityManager
 * and PlayerDataManager.
 */
package dev.carmen.core.player;

import dev.carmen.combat.FuriosoBuff;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.BlackSilenceJump;
import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PlayerProgressEvents
{
  private static final String BLACK_SILENCE = "carmen:black_silence";
  private static final String FURIOSO = "carmen:furioso";
  private static final String STANDING_ALONE = "carmen:standing_alone";
  private static final String RESOLVE_TO_PROTECT = "carmen:resolve_to_protect";

  private PlayerProgressEvents() {}

  /**
   * Must receive the bus these events are posted on; it also hooks AbilityManager.externalEffect.
   */
  public static void register( IEventBus bus )
  {
    bus.addListener( PlayerProgressEvents::reload );
    bus.addListener( PlayerProgressEvents::sync );
    bus.addListener( PlayerProgressEvents::login );
    bus.addListener( PlayerProgressEvents::respawn );
    bus.addListener( PlayerProgressEvents::dimension );
    bus.addListener( PlayerProgressEvents::logout );
    bus.addListener( PlayerProgressEvents::tick );
    bus.addListener( PlayerProgressEvents::stop );
    bus.addListener( AbilityManager::externalEffect );
  }

  private static void reload( AddServerReloadListenersEvent event )
  {
    event.addListener( Identifier.parse( "carmen:framework" ), new CatalogLoader() );
  }

  private static void sync( OnDatapackSyncEvent event )
  {
    // For each affected player after a datapack sync: migrate, refresh abilities, then sync with
    // the first flag set.
    event.getRelevantPlayers().forEach( player -> { migrateBossProgress( player ); AbilityManager.refresh( player ); NetworkHandler.sync( player, true, false, "" ); } );
  }

  private static void login( PlayerEvent.PlayerLoggedInEvent event )
  {
    if ( !(event.getEntity() instanceof ServerPlayer player) ) return;
    // Milestones are restored before migration, refresh and sync, so all three see them.
    FieryInvitationEgo.clear( player );
    restoreMilestones( player );
    migrateBossProgress( player );
    AbilityManager.refresh( player );
    NetworkHandler.sync( player, true, false, "" );
  }

  /**
   * Runs three migrations in a chain, each taking and returning player data, then undoes the side
   * effects of any skill they revoked.
   */
  public static void migrateBossProgress( ServerPlayer player )
  {
    try
    {
      var before = PlayerDataManager.get( player );
      var migrated = SkillManager.migrateXiaoAwakeningRequirement(
          SkillManager.migratePianistRequirement(
          SkillManager.migrateRedMistRequirement( before ) ) );
      // Relies on the migrations returning the same object when they change nothing, so unchanged
      // players exit here untouched.
      if ( migrated == before ) return;
      // Revocations are found by comparing the before and after snapshots.
      boolean silenceRevoked = before.hasSkill( BLACK_SILENCE ) && !migrated.hasSkill( BLACK_SILENCE );
      boolean furiosoRevoked = before.hasSkill( FURIOSO ) && !migrated.hasSkill( FURIOSO );
      if ( silenceRevoked )
      {
        // Black Silence equipment and the finale flag are removed before the new data is stored.
        BlackSilenceEquipment.removeForReset( player );
        player.setData( ModAttachments.FINALE_INVITATION_GRANTED, false );
      }
      // Stored before effects are removed and abilities refreshed, so the refresh sees the
      // migrated skills.
      PlayerDataManager.set( player, migrated );
      if ( before.hasSkill( STANDING_ALONE ) && !migrated.hasSkill( STANDING_ALONE ) )
      {
        player.removeEffect( ModEffects.STANDING_ALONE );
        XiaoEgoTransformation.clear( player );
        BlackSilenceJump.update( player );
        player.sendSystemMessage( Component.translatable( "message.carmen.xiao_progress_migrated" ) );
      }
      if ( silenceRevoked )
        player.removeEffect( ModEffects.BLACK_SILENCE );
      if ( furiosoRevoked )
        FuriosoBuff.clear( player );
      AbilityManager.refresh( player );
      if ( silenceRevoked || furiosoRevoked )
        player.sendSystemMessage( Component.translatable( "message.carmen.pianist_progress_migrated" ) );
      // Resolve to Protect gets its own message, separate from the Xiao and Pianist ones.
      if ( before.hasSkill( RESOLVE_TO_PROTECT ) && !migrated.hasSkill( RESOLVE_TO_PROTECT ) )
        player.sendSystemMessage( Component.translatable( "message.carmen.boss_progress_migrated" ) );
    }
    catch ( ArithmeticException overflow )
    {
      // An overflow from the migrations happens before set, so the stored data stays as it was and
      // the next sync or login tries again.
      player.sendSystemMessage( Component.translatable( "message.carmen.boss_refund_balance_full" ) );
    }
  }

  private static void respawn( PlayerEvent.PlayerRespawnEvent event )
  {
    if ( !(event.getEntity() instanceof ServerPlayer player) ) return;
    // A respawned player is a new entity whose tick counter restarts, so the old rate-limit tick
    // is dropped.
    PlayerDataManager.forget( player );
    AbilityManager.refresh( player );
    NetworkHandler.sync( player, true, false, "" );
  }

  private static void dimension( PlayerEvent.PlayerChangedDimensionEvent event )
  {
    if ( !(event.getEntity() instanceof ServerPlayer player) ) return;
    var data = PlayerDataManager.get( player );
    // The Nether flag is true only when the destination is the Nether, and the wither flag is
    // passed as false.
    PlayerDataManager.set( player,
        data.withMilestones( event.getTo().equals( Level.NETHER ), false ) );
    AbilityManager.refresh( player );
    NetworkHandler.sync( player, false, false, "" );
  }

  public static void restoreMilestones( ServerPlayer player )
  {
    AdvancementHolder holder = player.level().getServer().getAdvancements().get(
        Identifier.parse( "minecraft:story/enter_the_nether" ) );
    // && binds tighter than ||, so being in the Nether is enough on its own. A null holder falls
    // back to the dimension check.
    boolean nether = player.level().dimension().equals( Level.NETHER ) || holder != null
        && player.getAdvancements().getOrStartProgress( holder ).isDone();
    // The Wither milestone comes from the vanilla kill statistic being above zero.
    boolean wither = player.getStats().getValue( Stats.ENTITY_KILLED, EntityType.WITHER ) > 0;
    PlayerDataManager.set( player, PlayerDataManager.get( player ).withMilestones( nether, wither ) );
  }

  private static void logout( PlayerEvent.PlayerLoggedOutEvent event )
  {
    if ( !(event.getEntity() instanceof ServerPlayer player) ) return;
    AbilityManager.logout( player );
    PlayerDataManager.forget( player );
  }

  private static void tick( PlayerTickEvent.Post event )
  {
    if ( !(event.getEntity() instanceof ServerPlayer player) ) return;
    if ( !player.isAlive() ) return;
    // Equipment is checked every tick; abilities are refreshed when tickCount is a multiple of 20,
    // for example at 40 or 60.
    GlovesEquipment.refresh( player );
    BlackSilenceEquipment.refresh( player );
    if ( player.tickCount % 20 == 0 )
      AbilityManager.refresh( player );
  }

  private static void stop( ServerStoppedEvent event )
  {
    // Empties static per-player state so entries from one server run don't carry into the next in
    // the same process.
    AbilityManager.clear();
    PlayerDataManager.clear();
  }
}
