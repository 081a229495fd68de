/*
 * Tests the badge events: a heavy hit grants Carmen's Call, and once the player has it, kills add
 * light fragments. The kill helper spawns a victim, records the fragment balance, lands an
 * overkill player hit and returns the change in balance. The hurt helper resets invulnerability
 * and health so that each hit is judged alone. The second test shows that a Call that doesn't fit
 * waits until a slot frees, then stays through death while ordinary items drop.
 */
package dev.carmen.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.registry.ModAbnormalities;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModCarnivalEntities;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSweeperEntities;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** One heavy hit delivers Carmen's Call; from then on kills pay light fragments. */
class CarmenBadgeEventsTest {
    private static final String FRAGMENT = "carmen:light_fragment";

    /**
     * Returns the balance change around one 100,000-damage player attack, so any reward paid on
     * death is counted.
     */
    private static long kill(ServerPlayer player, EntityType<?> type) {
        ServerLevel level = player.level();
        LivingEntity victim = (LivingEntity) type.create(level, EntitySpawnReason.COMMAND);
        level.addFreshEntity(victim);
        long before = PlayerDataManager.get(player).balance(FRAGMENT);
        victim.hurtServer(level, player.damageSources().playerAttack(player), 100_000.0F);
        return PlayerDataManager.get(player).balance(FRAGMENT) - before;
    }

    private static void hurt(ServerPlayer player, float amount) {
        // Clearing invulnerableTime lets a second hit right after the first land; health goes back
        // to 20 before each hit.
        player.invulnerableTime = 0;
        player.setHealth(20.0F);
        player.hurtServer(player.level(), player.damageSources().generic(), amount);
    }

    @Test
    void aHeavyHitDeliversTheCallAndKillsThenPay() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        // Before the Call, a zombie kill pays nothing.
        assertEquals(0L, kill(player, EntityType.ZOMBIE));
        // 9 damage does not grant the Call and 10 does, so the threshold lies above 9 and at most
        // 10.
        hurt(player, 9.0F);
        assertEquals(0, player.getInventory().countItem(ModItems.CARMEN_CALL.get()));
        hurt(player, 10.0F);
        assertEquals(1, player.getInventory().countItem(ModItems.CARMEN_CALL.get()));

        // Hostile mobs pay the catalog's reward, tagged bosses the boss reward, the named guests their fixed sums.
        assertEquals(List.of(1L, 50L, 50L, 8L, 10L, 2L), List.of(kill(player, EntityType.ZOMBIE),
                kill(player, EntityType.WITHER), kill(player, ModAbnormalities.NOTHING_THERE.get()),
                kill(player, ModBossEntities.MIDDLE_BROTHER.get()), kill(player, ModCarnivalEntities.CARNIVAL.get()),
                kill(player, ModSweeperEntities.SWEEPER.get())));
        // A Wither kill also sets the player's defeatedWither milestone.
        assertTrue(PlayerDataManager.get(player).defeatedWither());
        // After a tick the Call in slot 0 shows its ready model.
        start.tick();
        // The call was put in the first free slot.
        assertEquals(Identifier.parse("carmen:carmen_call_ready"), player.getInventory().getItem(0).get(DataComponents.ITEM_MODEL));
    }

    @Test
    void aCallThatDoesNotFitWaitsForRoomAndIsKeptThroughDeath() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        // Every slot is filled with stone so the Call has nowhere to go.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            player.getInventory().setItem(slot, new ItemStack(Items.STONE));
        // Read once to clear earlier messages, so only this hit's message is checked.
        start.messages();
        hurt(player, 12.0F);
        assertEquals(List.of("message.carmen.carmen_call_inventory_full"), AbilityFixture.keys(start.messages()));
        // A tick with no free slot still grants nothing.
        start.tick();
        assertEquals(0, player.getInventory().countItem(ModItems.CARMEN_CALL.get()));
        // Once slot 5 is freed, the next tick places the Call there.
        player.getInventory().setItem(5, ItemStack.EMPTY);
        start.tick();
        assertEquals(ModItems.CARMEN_CALL.get(), player.getInventory().getItem(5).getItem());

        player.hurtServer(player.level(), player.damageSources().generic(), 1000.0F);
        ServerPlayer respawned = start.server.getPlayerList().respawn(player);
        // The Call comes back after respawn while all the stone is gone.
        assertEquals(1, respawned.getInventory().countItem(ModItems.CARMEN_CALL.get()));
        assertEquals(0, respawned.getInventory().countItem(Items.STONE));
    }
}
