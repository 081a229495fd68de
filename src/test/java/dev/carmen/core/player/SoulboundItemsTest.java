/*
 * Tests soulbound items and the badge. Through death and respawn they must stay, while ordinary
 * stone drops as item entities near the body. Handing the gloves to a villager, dropping them,
 * throwing them from the inventory screen or placing them in a chest slot must all be refused, and
 * a thrown stack comes back on a later tick. The chest check calls SoulboundItems.blocksClick
 * directly, with a bound and an unbound cursor stack.
 */
package dev.carmen.core.player;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.registry.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Soulbound items and the badge are kept through death and cannot be handed off. */
class SoulboundItemsTest {
    @Test
    void boundItemsAndTheBadgeAreKeptThroughDeathAndRespawn() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        var level = player.level();
        // Gloves, badge and plain stone sit in separate slots so each can be checked alone.
        player.getInventory().setItem(3, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        player.getInventory().setItem(5, new ItemStack(ModItems.CARMEN_BADGE.get()));
        player.getInventory().setItem(7, new ItemStack(Items.STONE));
        player.hurtServer(level, player.damageSources().genericKill(), 1000.0F);
        assertTrue(player.isDeadOrDying());

        var respawned = start.server.getPlayerList().respawn(player);
        assertTrue(respawned.getInventory().contains(new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get())));
        assertTrue(respawned.getInventory().contains(new ItemStack(ModItems.CARMEN_BADGE.get())));
        assertFalse(respawned.getInventory().contains(new ItemStack(Items.STONE)));
        // The stone must lie as an item entity within 4 blocks of the body, which shows it was
        // dropped and not deleted.
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(4),
                item -> item.getItem().is(Items.STONE)).isEmpty());
    }

    /** Giving to an entity, dropping, tossing and moving into a container are all refused for a bound item. */
    @Test
    void boundItemsCannotBeHandedOff() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        var gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gloves);
        var villager = EntityType.VILLAGER.create(player.level(), EntitySpawnReason.COMMAND);
        // Posting the interact event directly shows that the soulbound handler cancels it.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, villager)).isCanceled());
        // drop(true) returns false and the gloves stay in the main hand.
        assertFalse(player.drop(true));
        assertTrue(player.getMainHandItem().is(ModItems.BLACK_SILENCE_GLOVES.get()));

        // A stack thrown out of the inventory screen never lands and comes back on a later tick.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(9, gloves.copy());
        // A THROW click on slot 9 with button 1 takes the stack out of the inventory.
        player.inventoryMenu.clicked(9, 1, ContainerInput.THROW, player);
        assertFalse(player.getInventory().contains(gloves));
        // No item entity appears near the player, so the thrown stack never enters the world.
        assertTrue(player.level().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(4)).isEmpty());
        start.tick();
        // The stack is back after one tick.
        assertTrue(player.getInventory().contains(gloves));

        // The container click check the mixin calls: a bound cursor stack may not go into a chest slot.
        var chest = ChestMenu.threeRows(1, player.getInventory(), new SimpleContainer(27));
        chest.setCarried(gloves.copy());
        // Placing the carried gloves into chest slot 0 with a PICKUP click is blocked.
        assertTrue(SoulboundItems.blocksClick(chest, 0, 0, ContainerInput.PICKUP, player));
        chest.setCarried(new ItemStack(Items.STONE));
        // The same click with ordinary stone is allowed, so only bound stacks are stopped.
        assertFalse(SoulboundItems.blocksClick(chest, 0, 0, ContainerInput.PICKUP, player));
    }
}
