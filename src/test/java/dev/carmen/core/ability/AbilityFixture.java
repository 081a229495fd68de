package dev.carmen.core.ability;

import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.NetworkHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import start.CarmenStart;

/** The shared fixture of the tests: skills learned or bought, mobs placed, packets and messages read back. */
public final class AbilityFixture {
    private AbilityFixture() {
    }

    /** Stores the skills as bought in the Fixer tree and rebuilds the player's abilities, as a purchase does. */
    public static void learn(ServerPlayer player, String... skills) {
        Map<String, Map<String, Long>> owned = new HashMap<>();
        for (String skill : skills) owned.put(skill, Map.of());
        PlayerDataManager.commit(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(), owned));
    }

    /** Buys the skills through the host's C2S action, past the rate limit. */
    public static void buy(CarmenStart start, String... skills) {
        for (String skill : skills) {
            ticks(start, 4);
            NetworkRegistry.deliverToServer(start.player, new NetworkHandler.Action("skill", skill, CatalogLoader.revision()));
        }
    }

    /** Stands the player on the level's ground below it; returns the ground's height. */
    public static double ground(ServerPlayer player) {
        double y = player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, player.blockPosition().getX(), player.blockPosition().getZ());
        player.snapTo(player.getX(), y, player.getZ());
        return y;
    }

    public static <T extends LivingEntity> T spawn(ServerLevel level, EntityType<T> type,
            BiFunction<EntityType<T>, Level, T> factory, double x, double y, double z) {
        T mob = factory.apply(type, level);
        mob.setPos(x, y, z);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The payloads of this type sent to the player, oldest first. */
    public static <T> List<T> payloads(ServerPlayer player, Class<T> payload) {
        return player.connection.getSentPackets().stream()
                .map(packet -> packet instanceof ClientboundCustomPayloadPacket custom ? custom.payload() : null)
                .filter(payload::isInstance).map(payload::cast).toList();
    }

    public static long sent(ServerPlayer player, Class<?> payload) {
        return payloads(player, payload).size();
    }

    /** The translation keys of the messages (the text of any other message). */
    public static List<String> keys(List<Component> messages) {
        return messages.stream().map(m -> m.getContents() instanceof TranslatableContents t ? t.getKey() : m.getString()).toList();
    }

    /** Right-clicks the top of the block at pos with what the main hand holds, as the game does on a right click. */
    public static InteractionResult click(ServerPlayer player, BlockPos pos) {
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
    }

    public static void ticks(CarmenStart start, int count) {
        for (int i = 0; i < count; i++) start.tick();
    }
}
