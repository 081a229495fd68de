/*
 * Tests the Black Silence gloves and mask once they are bought through the skill tree. A helper
 * starts a server with a player who holds 5,000 light fragments, past milestones and the badge,
 * and buys the given skills through AbilityFixture; another helper takes the granted item back out
 * of the inventory. The player's equipped flags and armor attributes are read after a tick, since
 * that is when the wearing state is refreshed. The tests cover which hand makes the gloves count,
 * the mask in its curio slot and through death and respawn, and that curio attribute modifiers on
 * the mask are ignored while the same modifier in another curio slot counts.
 */
package dev.carmen.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import start.CarmenStart;
import top.theillusivec4.curios.api.CurioAttributeModifiers;
import top.theillusivec4.curios.api.CuriosApi;

/** The Black Silence gloves and mask, bought through the tree, worn as the host lets a player wear them. */
class BlackSilenceEquipmentTest {
    /** A player past the Nether, the Wither and the Pianist buys the Roland branch up to the given skill. */
    private static CarmenStart buy(String... skills) {
        // Boots with false, unlike the reload test that boots with true.
        CarmenStart start = CarmenStart.boot(false);
        // The two true flags and the carmen:pianist entry supply the milestones the method's doc
        // comment names; 5,000 fragments pays for the whole chain.
        PlayerDataManager.set(start.player, new CallOfCarmenPlayerData(1, Map.of("carmen:light_fragment", 5_000L), "",
                Map.of(), Map.of(), true, true, Set.of("carmen:pianist")));
        // The badge goes into the inventory before any purchase is made.
        start.player.getInventory().add(new ItemStack(ModItems.CARMEN_BADGE.get()));
        AbilityFixture.buy(start, skills);
        return start;
    }

    /**
     * Scans every slot and removes the first matching stack; a purchase that did not grant the
     * item ends in an AssertionError.
     */
    private static ItemStack take(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) return player.getInventory().removeItemNoUpdate(slot);
        }
        throw new AssertionError("not granted: " + item);
    }

    @Test
    void purchasedGlovesArmThePlayerOnlyInTheOffhand() {
        // Weapon_master is the last skill in this chain, and buying the chain puts the gloves in
        // the inventory.
        CarmenStart start = buy("carmen:basic_physical_enhancement", "carmen:basic_agility_enhancement", "carmen:perception_enhancement",
                "carmen:weapon_master");
        var player = start.player;
        ItemStack gloves = take(player, ModItems.BLACK_SILENCE_GLOVES.get());
        player.setItemInHand(InteractionHand.OFF_HAND, gloves);
        // The equipped flag and attributes are only refreshed on a tick.
        start.tick();
        assertTrue(player.getData(ModAttachments.GLOVES_EQUIPPED));
        // Worn in the offhand, the gloves give 3 armor and 3 toughness.
        assertEquals(3.0D, player.getAttributeValue(Attributes.ARMOR));
        assertEquals(3.0D, player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));

        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // The same stack in the main hand is not counted: the flag clears and armor goes back to
        // 0.
        player.setItemInHand(InteractionHand.MAIN_HAND, gloves);
        start.tick();
        assertFalse(player.getData(ModAttachments.GLOVES_EQUIPPED));
        assertEquals(0.0D, player.getAttributeValue(Attributes.ARMOR));
    }

    /** The purchased mask works in the mask curio (and arms the player only on the head), and stays there through death. */
    @Test
    void purchasedMaskIsWornInTheMaskCurioAndKeptThroughDeath() {
        CarmenStart start = buy("carmen:basic_physical_enhancement", "carmen:basic_agility_enhancement",
                "carmen:perception_enhancement", "carmen:weapon_master", "carmen:fire_suppression", "carmen:black_silence");
        var player = start.player;
        ItemStack mask = take(player, ModItems.BLACK_SILENCE_MASK.get());
        // The mask's curio slot, looked up by MaskCurios.SLOT; index 0 is its only slot used here.
        var curios = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(MaskCurios.SLOT).orElseThrow().getStacks();
        assertTrue(curios.isItemValid(0, mask));
        curios.setStackInSlot(0, mask);
        start.tick();
        assertTrue(player.getData(ModAttachments.MASK_EQUIPPED));
        // The flag is set, but the mask gives no armor from the curio slot.
        assertEquals(0.0D, player.getAttributeValue(Attributes.ARMOR));

        // A genericKill with 1000 damage kills the player, so the respawn below goes through death
        // handling.
        player.hurtServer(player.level(), player.damageSources().genericKill(), 1000.0F);
        var respawned = start.server.getPlayerList().respawn(player);
        start.tick();
        // The respawned player is a new object, so its curio inventory is looked up again.
        assertTrue(CuriosApi.getCuriosInventory(respawned).orElseThrow().getStacksHandler(MaskCurios.SLOT).orElseThrow()
                .getStacks().getStackInSlot(0).is(ModItems.BLACK_SILENCE_MASK.get()));
        assertTrue(respawned.getData(ModAttachments.MASK_EQUIPPED));

        var worn = CuriosApi.getCuriosInventory(respawned).orElseThrow().getStacksHandler(MaskCurios.SLOT).orElseThrow().getStacks();
        // Moving the stack to the head slot and emptying the curio slot is what brings in the
        // armor values.
        respawned.setItemSlot(EquipmentSlot.HEAD, worn.getStackInSlot(0));
        worn.setStackInSlot(0, ItemStack.EMPTY);
        start.tick();
        // On the head the mask gives 3 armor and 3 toughness, the same as the gloves in the
        // offhand.
        assertEquals(3.0D, respawned.getAttributeValue(Attributes.ARMOR));
        assertEquals(3.0D, respawned.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    /** Curio attribute modifiers count in a curio slot, but the mask gives none of its own there. */
    @Test
    void theMaskGivesNoCurioAttributeModifiers() {
        var player = CarmenStart.boot(false).player;
        ItemStack mask = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
        ItemStack heart = new ItemStack(ModItems.CRAVING_HEART.get());
        // The same +2 armor modifier goes on both items, each aimed at its own curio slot, so only
        // the item decides whether it counts.
        var armor = new AttributeModifier(Identifier.parse("carmen:curio_armor"), 2.0D, AttributeModifier.Operation.ADD_VALUE);
        mask.set(CurioAttributeModifiers.COMPONENT,
                new CurioAttributeModifiers(List.of(new CurioAttributeModifiers.Entry(Attributes.ARMOR, armor, MaskCurios.SLOT))));
        heart.set(CurioAttributeModifiers.COMPONENT,
                new CurioAttributeModifiers(List.of(new CurioAttributeModifiers.Entry(Attributes.ARMOR, armor, CravingHeart.SLOT))));
        var curios = CuriosApi.getCuriosInventory(player).orElseThrow();
        curios.getStacksHandler(MaskCurios.SLOT).orElseThrow().getStacks().setStackInSlot(0, mask);
        // Read with no tick in between; the mask's modifier leaves armor at 0.
        assertEquals(0.0D, player.getAttributeValue(Attributes.ARMOR));
        curios.getStacksHandler(CravingHeart.SLOT).orElseThrow().getStacks().setStackInSlot(0, heart);
        // The heart's identical modifier does count, bringing armor to 2.
        assertEquals(2.0D, player.getAttributeValue(Attributes.ARMOR));
    }
}
