/*
 * Stores each player's progression data in a server player attachment and applies client purchase
 * requests for skills and shop entries. A request to handle must pass several gates in order: the
 * player is alive, not a spectator and carries the badge; then a per-UUID tick rate limit; then a
 * catalog revision match. Only then is it sent to SkillManager or ShopManager, and every path ends
 * in a NetworkHandler.sync carrying a status message. Rewards are tested with fits, which works on
 * copies of the slots, before data or items change, so a full inventory leaves the purchase
 * unapplied. LAST_ACTION is the only static state; forget clears one player's entry and clear
 * empties it.
 */
package dev.carmen.core.player;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.shop.ShopManager;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PlayerDataManager
{
  /**
   * Tick count of the last accepted action per player UUID. handle writes it, forget removes an
   * entry on respawn and logout, and clear empties it on server stop.
   */
  private static final Map<UUID, Integer> LAST_ACTION = new HashMap<>();

  private static final String BLACK_SILENCE = "carmen:black_silence";
  private static final String WEAPON_MASTER = "carmen:weapon_master";
  private static final String KALI = "carmen:kali";
  private static final String LIU = "carmen:liu_association";
  private static final String YANG = "carmen:yang_bismok";
  private static final String GEBURA = "carmen:gebura";
  private static final String FERVENT_EMOTIONS = "carmen:fervent_emotions";

  private PlayerDataManager() {}

  public static CallOfCarmenPlayerData get( ServerPlayer player )
  {
    return player.getData( ModAttachments.PLAYER );
  }

  public static void set( ServerPlayer player, CallOfCarmenPlayerData data )
  {
    player.setData( ModAttachments.PLAYER, data );
  }

  /**
   * Order matters: the data is stored first, then abilities are refreshed from it, then the client
   * is synced with an empty message.
   */
  public static void commit( ServerPlayer player, CallOfCarmenPlayerData data )
  {
    set( player, data );
    AbilityManager.refresh( player );
    NetworkHandler.sync( player, false, false, "" );
  }

  /**
   * Scans every container slot and returns on the first badge it finds.
   */
  public static boolean hasBadge( ServerPlayer player )
  {
    for ( int slot = 0; slot < player.getInventory().getContainerSize(); ++slot )
      if ( player.getInventory().getItem( slot ).is( ModItems.CARMEN_BADGE.get() ) )
        return true;
    return false;
  }

  public static void handle( ServerPlayer player, NetworkHandler.Action action )
  {
    // A rejected request still syncs, with a reason key, so the client always gets a reply.
    if ( !player.isAlive() || player.isSpectator() || !hasBadge( player ) )
    {
      NetworkHandler.sync( player, false, false, "badge_required" );
      return;
    }
    // Rate limit: reject actions arriving within 4 ticks of the previous one
    Integer previous = LAST_ACTION.get( player.getUUID() );
    // Example: previous 100, now 103 gives a difference of 3, which is rejected; now 104 is
    // accepted. A negative difference means the stored tick is ahead of the current counter, and
    // it is not treated as too fast.
    if ( previous != null && player.tickCount - previous >= 0 && player.tickCount - previous < 4 )
    {
      NetworkHandler.sync( player, false, false, "too_fast" );
      return;
    }
    // The tick is stored before the revision check, so a stale request also uses up the rate-limit
    // window.
    LAST_ACTION.put( player.getUUID(), player.tickCount );
    // The client's catalog revision must equal the loaded one; on a mismatch, sync runs with its
    // first flag set and nothing is bought.
    if ( action.revision() != CatalogLoader.revision() )
    {
      NetworkHandler.sync( player, true, false, "stale" );
      return;
    }
    Definitions.Catalog catalog = CatalogLoader.current();
    // Remains the reply when the action is neither "skill" nor "shop".
    String message = "unknown";
    if ( action.action().equals( "skill" ) )
    {
      // purchase only computes the new data in result.data(); nothing is stored until the rewards
      // are known to fit, further down.
      SkillManager.Result result = SkillManager.purchase( catalog, get( player ), action.id() );
      message = result.message();
      if ( result.success() )
      {
        if ( action.id().equals( BLACK_SILENCE ) )
          BlackSilenceEquipment.removeRevoked( player );
        // At most one item comes from this chain. Equipment rewards are skipped when the player
        // already holds the item, while Gebura, fire suppression and Fervent Emotions always give
        // theirs.
        ItemStack reward = ItemStack.EMPTY;
        if ( action.id().equals( WEAPON_MASTER ) && !GlovesEquipment.hasItem( player ) )
          reward = new ItemStack( ModItems.BLACK_SILENCE_GLOVES.get() );
        else if ( action.id().equals( BLACK_SILENCE ) && !BlackSilenceEquipment.hasItem( player ) )
          reward = new ItemStack( ModItems.BLACK_SILENCE_MASK.get() );
        else if ( action.id().equals( KALI ) && !KaliEquipment.hasItem( player ) )
          reward = new ItemStack( ModItems.MIMICRY.get() );
        else if ( action.id().equals( LIU ) && !XiaoEquipment.hasItem( player ) )
          reward = new ItemStack( ModItems.LONG_SHENG_JIU_ZI.get() );
        else if ( action.id().equals( YANG ) && !SoulboundItems.hasItem( player, ModItems.YANG_SWORD.get() ) )
          reward = new ItemStack( ModItems.YANG_SWORD.get() );
        else if ( action.id().equals( GEBURA ) )
          reward = new ItemStack( ModItems.PAST_INVITATION.get() );
        else if ( action.id().equals( "carmen:fire_suppression" ) )
          reward = new ItemStack( ModItems.BLOODSTAINED_SCORE.get() );
        else if ( action.id().equals( FERVENT_EMOTIONS ) )
          reward = new ItemStack( ModItems.FIERY_INVITATION.get() );
        // Black Silence can add a second item, so fits tests both together: a mask plus a finale
        // invitation need room for two stacks.
        ArrayList<ItemStack> rewards = new ArrayList<>();
        if ( !reward.isEmpty() )
          rewards.add( reward );
        if ( action.id().equals( BLACK_SILENCE ) )
          rewards.add( new ItemStack( ModItems.FINALE_INVITATION.get() ) );

        // When they don't fit, result.data() is dropped and the skill is not recorded, even though
        // purchase succeeded.
        if ( !fits( player, rewards ) )
          message = "inventory_full";
        else
        {
          if ( action.id().equals( BLACK_SILENCE ) )
          {
            // reward may be EMPTY here when the player already had a mask.
            BlackSilenceMaskGrants.bindIfUnclaimed( player, reward );
            BlackSilenceEquipment.claimExisting( player );
          }
          for ( ItemStack stack : rewards )
            player.getInventory().add( stack );
          if ( action.id().equals( GEBURA ) )
            player.setData( ModAttachments.INVITATION_GRANTED, true );
          if ( action.id().equals( BLACK_SILENCE ) )
            player.setData( ModAttachments.FINALE_INVITATION_GRANTED, true );
          if ( action.id().equals( FERVENT_EMOTIONS ) )
            player.setData( ModAttachments.FIERY_INVITATION_GRANTED, true );
          set( player, result.data() );
          AbilityManager.refresh( player );
          // Pushes the changed inventory slots to the client.
          player.inventoryMenu.broadcastChanges();
        }
      }
    }
    else if ( action.action().equals( "shop" ) )
    {
      // Returns "success" or an error key, which becomes the reply.
      message = ShopManager.check( catalog, get( player ), action.id() );
      if ( message.equals( "success" ) )
      {
        var entry = catalog.shops().get( action.id() );
        // Item id and count come from the catalog's shop entry.
        var reward = new ItemStack( BuiltInRegistries.ITEM.getValue( Identifier.parse( entry.item() ) ), entry.count() );
        // A count above one stack is refused, not split: 65 of a 64-stack item gives
        // invalid_quantity.
        if ( reward.getCount() > reward.getMaxStackSize() )
          message = "invalid_quantity";
        else if ( !fits( player, reward ) )
          message = "inventory_full";
        else
        {
          var current = get( player );
          // Currency is spent only after the fit check passes, then the item is added and the new
          // balance stored.
          current = CurrencyManager.spend( current, entry.cost() );
          player.getInventory().add( reward );
          set( player, current );
          player.inventoryMenu.broadcastChanges();
        }
      }
    }
    // One final sync reports whichever message the branches left.
    NetworkHandler.sync( player, false, false, message );
  }

  private static boolean fits( ServerPlayer player, ItemStack reward )
  {
    return fits( player, List.of( reward ) );
  }

  // Simulates inserting the rewards into copies of the main inventory and offhand
  private static boolean fits( ServerPlayer player, List<ItemStack> rewards )
  {
    // Works on copies of main inventory slots 0–35, so the real stacks never change. The offhand
    // is appended as index 36.
    ArrayList<ItemStack> slots = new ArrayList<>();
    for ( int i = 0; i < 36; ++i )
      slots.add( player.getInventory().getItem( i ).copy() );
    slots.add( player.getOffhandItem().copy() );
    for ( ItemStack reward : rewards )
    {
      int remaining = reward.getCount();
      for ( ItemStack slot : slots )
      {
        // First pass tops up matching stacks. Example: 10 arrows against a slot holding 60 of 64
        // moves 4 and leaves 6.
        if ( !ItemStack.isSameItemSameComponents( slot, reward ) )
          continue;
        // Math.max(0, …) keeps an overfull slot from giving a negative move.
        int moved = Math.min( remaining, Math.max( 0, slot.getMaxStackSize() - slot.getCount() ) );
        slot.grow( moved );
        remaining -= moved;
      }
      // Second pass fills empty main slots only, up to one full stack each, so the offhand can
      // take merges but not new stacks. Because the copies are updated, later rewards see the
      // space used by earlier ones.
      for ( int i = 0; i < 36 && remaining > 0; ++i )
      {
        if ( slots.get( i ).isEmpty() )
        {
          int moved = Math.min( remaining, reward.getMaxStackSize() );
          slots.set( i, reward.copyWithCount( moved ) );
          remaining -= moved;
        }
      }
      // Any leftover fails the whole list; only copies changed, so nothing needs undoing.
      if ( remaining > 0 )
        return false;
    }
    return true;
  }

  /**
   * Returns true only when the reset was applied, and sends the player a chat message on every
   * outcome.
   */
  public static boolean reset( ServerPlayer player )
  {
    // Nothing to reset when there are no purchases and no selected tree.
    if ( get( player ).purchases().isEmpty() && get( player ).selectedTree().isEmpty() )
    {
      player.sendSystemMessage( Component.translatable( "message.carmen.nothing_to_reset" ) );
      return false;
    }
    try
    {
      // An empty string means no soulbound item is missing.
      Component missing = SoulboundItems.missingForReset( player );
      if ( !missing.getString().isEmpty() )
      {
        player.sendSystemMessage( Component.translatable( "message.carmen.reset_missing_items", missing ) );
        return false;
      }
      // The refunded data is computed before anything is removed, so an ArithmeticException thrown
      // here leaves items, flags and data untouched.
      var data = SkillManager.reset( get( player ), CatalogLoader.current().balance().resetRefundPercent() );
      BlackSilenceEquipment.removeForReset( player );
      SoulboundItems.removeForReset( player );
      // Grant flags are cleared along with the items removed above.
      player.setData( ModAttachments.INVITATION_GRANTED, false );
      player.setData( ModAttachments.FINALE_INVITATION_GRANTED, false );
      player.setData( ModAttachments.FIERY_INVITATION_GRANTED, false );
      commit( player, data );
      player.sendSystemMessage( Component.translatable( "message.carmen.reset_done" ) );
      return true;
    }
    catch ( ArithmeticException e )
    {
      player.sendSystemMessage( Component.translatable( "message.carmen.balance_overflow" ) );
      return false;
    }
  }

  public static void forget( ServerPlayer player )
  {
    LAST_ACTION.remove( player.getUUID() );
  }

  public static void clear()
  {
    LAST_ACTION.clear();
  }
}
