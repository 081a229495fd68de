/*
 * Tests casting pages from the Abnormality Book through the C2S request. An operation 0 request
 * carries a page number as its value, and an operation 1 request confirms a target by entity id
 * along with the player's aim. Two helpers set the player up and send requests. `equipBook` fills
 * the curio slot and unlocks a set, and `cast` sends one request. The tests cover the client key
 * that opens the cards, the scar page's damage bonus and the cooldown it starts, the hunting
 * page's two-step marking, and refusals for locked pages and for a named target that does not
 * match the aim.
 */
package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.screen.AbnormalityCardsScreen;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPageUnlocks;
import dev.carmen.network.AbnormalityBookNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

import top.theillusivec4.curios.api.CuriosApi;

/** Casting Abnormality Book pages (C2S carmen:abnormality_book): timed pages, the hunting mark, the cooldown. */
class AbnormalityBookAbilitiesTest {
    /** Puts the book in the player's abnormality_book curio slot and unlocks the pages of the given set. */
    static void equipBook(ServerPlayer player, ItemStack book, String set) {
        // The book goes in slot 0 of the "abnormality_book" curio handler; both `orElseThrow`
        // calls fail the test if the player has no curios inventory or no such slot.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("abnormality_book").orElseThrow()
                .getStacks().setStackInSlot(0, book);
        // The value 15 is the unlock state the tests treat as every page of the set unlocked; it
        // replaces any earlier unlocks for all sets.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of(set, 15)));
    }

    static void cast(ServerPlayer player, int operation, int value, float yaw, float pitch) {
        NetworkRegistry.deliverToServer(player, new AbnormalityBookNetwork.Request(operation, value, yaw, pitch));
    }

    /**
     * On the client: the book equipped on the server reaches the client's player, and
     * the F key's press, as the focused window hands it to the game's keyboard handler, opens the
     * cards.
     */
    @Test
    void aBookEquippedOnTheServerLetsTheClientsKeyOpenTheCards() {
        CarmenStart start = CarmenStart.boot(true);
        Minecraft mc = Minecraft.getInstance();
        // The window is marked active so the keyboard handler treats the key press as one from a
        // focused window.
        mc.setWindowActive(true);
        KeyEvent f = new KeyEvent(GLFW.GLFW_KEY_F, 0, 0);
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, f);
        // Before a book is equipped, F opens nothing.
        assertNull(mc.screen);
        equipBook(start.player, new ItemStack(ModItems.ABNORMALITY_BOOK.get()), "scars");
        // No tick runs between equipping and this press, so the client must already see the book.
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, f);
        assertInstanceOf(AbnormalityCardsScreen.class, mc.screen);
    }

    @Test
    void theScarPageStrengthensHitsThenTheBookCoolsDownAndTheHuntingPageMarksATarget() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        equipBook(player, new ItemStack(ModItems.ABNORMALITY_BOOK.get()), "scars");
        // Health 10 is half the default maximum of 20, the condition under which the scar page
        // adds its 15%.
        player.setHealth(10.0F);

        cast(player, 0, 1, 0, 0);
        assertTrue(player.hasEffect(ModEffects.SCAR_PAGE));
        // The cooldown starts at the page's effect length, so another page cannot be cast until
        // the effect has run out.
        assertEquals(AbnormalityBookAbilities.EFFECT_TICKS, player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown());
        // At half health the scar adds 15% to hits.
        Cow cow = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 0, 0, 5);
        cow.hurtServer(level, player.damageSources().playerAttack(player), 4.0F);
        // The 4-point hit is raised to 4 × 1.15 = 4.6.
        assertEquals(cow.getMaxHealth() - 4.0F * 1.15F, cow.getHealth(), 1e-4);
        // Nothing else casts during the cooldown.
        cast(player, 0, 2, 0, 0);
        assertFalse(player.hasEffect(ModEffects.PREDATORY_INSTINCT_PAGE));

        // Resetting progress to EMPTY clears the cooldown so the hunting page can be cast.
        player.setData(ModAttachments.ABNORMALITY_BOOK, AbnormalityBookProgress.EMPTY);
        // Page 0 does not mark anything yet; it only puts the player into targeting mode, waiting
        // for an operation 1 request.
        cast(player, 0, 0, 0, 0);
        assertTrue(player.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING));
        Vec3 aim = cow.getBoundingBox().getCenter().subtract(player.getEyePosition());
        // This turns the eye-to-cow vector into a pitch in degrees, where a target below the eye
        // gives a positive (downward) pitch. Yaw 0 already faces +z, where the cow stands.
        float pitch = (float) Math.toDegrees(Math.atan2(-aim.y, aim.horizontalDistance()));
        // The server checks the named entity against this yaw and pitch, so both must point at the
        // cow.
        cast(player, 1, cow.getId(), 0, pitch);
        assertTrue(cow.hasEffect(ModEffects.HUNTING_TARGET));
        assertFalse(player.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING));
        // The cooldown starts only once a mark is placed, not when targeting begins.
        assertTrue(player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() > 0);
    }

    @Test
    void lockedPagesAndMarksTheServerCannotSeeAreRefused() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        equipBook(player, new ItemStack(ModItems.ABNORMALITY_BOOK.get()), "scars");
        // Unlock value 1 for the scars set leaves the scar page (page 1) locked, so the cast below
        // is refused.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("scars", 1)));
        cast(player, 0, 1, 0, 0);
        assertFalse(player.hasEffect(ModEffects.SCAR_PAGE));

        // Aiming at one mob while naming another marks nothing and starts no cooldown.
        cast(player, 0, 0, 0, 0);
        Cow seen = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 0, 0, 5);
        // The named cow stands 5 blocks along x, off the yaw-0 line; the seen cow stands on that
        // line.
        Cow named = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 5, 0, 0);
        Vec3 aim = seen.getBoundingBox().getCenter().subtract(player.getEyePosition());
        // The aim points at the seen cow while the id names the other one, so the server's own
        // check of what the aim reaches fails.
        cast(player, 1, named.getId(), 0, (float) Math.toDegrees(Math.atan2(-aim.y, aim.horizontalDistance())));
        assertFalse(seen.hasEffect(ModEffects.HUNTING_TARGET) || named.hasEffect(ModEffects.HUNTING_TARGET));
        assertEquals(0, player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown());
    }
}
