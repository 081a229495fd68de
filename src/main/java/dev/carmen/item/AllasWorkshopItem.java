/*
 * Turns main-hand use of this weapon into an AllasCharge. Starting use begins the charge and
 * stopping use releases it through releaseUsing. The use duration is long enough that the charge
 * lasts until the player lets go.
 */
package dev.carmen.item;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.level.Level;

/** Starts an Allas charge while used in the main hand and releases it when use stops. */
public final class AllasWorkshopItem extends RolandModelWeaponItem {
    public AllasWorkshopItem(Item.Properties properties) {
        super(properties.component(DataComponents.USE_EFFECTS, new UseEffects(true, false, 1.0F)));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // && binds tighter than ||, so the ActionController check applies only on the server,
        // where the player is a ServerPlayer.
        if (hand != InteractionHand.MAIN_HAND || !AllasCharge.allowed(player) || player.isUsingItem()
                || AllasCharge.isMoving(player) || player instanceof ServerPlayer sp
                && ActionController.isActing(sp))
            return InteractionResult.FAIL;
        player.startUsingItem(hand);
        AllasCharge.start(player);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // 72,000 ticks is an hour at 20 ticks per second, so use ends when the player releases and
        // not by timeout.
        return 72_000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // Releases on any early stop, whatever the remaining ticks.
        if (entity instanceof Player player) AllasCharge.release(player);
        return false;
    }
}
