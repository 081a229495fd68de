package dev.carmen.boss;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

import start.CarmenStart;

/** The player of a fresh start, with skills, invitations and ticks as the boss tests need them. */
final class BossFixture {
    final CarmenStart start;
    final ServerPlayer player;

    BossFixture(String... skills) {
        this(false, skills);
    }

    /** With the client side loaded, when the client is to join. */
    BossFixture(boolean client, String... skills) {
        start = CarmenStart.boot(client);
        player = start.player;
        // Standing on the overworld's ground.
        player.snapTo(8.5, player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 8, 8), 8.5, 0.0F, 0.0F);
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "", Map.of(),
                Arrays.stream(skills).collect(Collectors.toMap(s -> "carmen:" + s, s -> Map.<String, Long>of()))));
    }

    /** Puts two invitations in the main hand and uses one, as the game does on a right click. */
    InteractionResult use(Item invitation) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(invitation, 2));
        return useHeld();
    }

    /** Uses what the main hand holds. */
    InteractionResult useHeld() {
        return player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    void tick(int ticks) {
        AbilityFixture.ticks(start, ticks);
    }

    /** The translation keys of the messages the player was sent since the last call. */
    List<String> keys() {
        return AbilityFixture.keys(start.messages());
    }

    static long dropped(ServerLevel level, Item item) {
        return level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(item))
                .mapToLong(e -> ((ItemEntity) e).getItem().getCount()).sum();
    }
}
