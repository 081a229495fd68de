package dev.carmen.core.ability;

import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import start.CarmenStart;

/** The shared fixture of the ability and combat job tests: skills learned, mobs placed, packets read back. */
public final class AbilityFixture {
    private AbilityFixture() {
    }

    /** Stores the skills as bought in the Fixer tree and rebuilds the player's abilities, as a purchase does. */
    public static void learn(ServerPlayer player, String... skills) {
        Map<String, Map<String, Long>> owned = new HashMap<>();
        for (String skill : skills) owned.put(skill, Map.of());
        PlayerDataManager.commit(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(), owned));
    }

    public static <T extends LivingEntity> T spawn(ServerLevel level, EntityType<T> type,
            BiFunction<EntityType<T>, Level, T> factory, double x, double y, double z) {
        T mob = factory.apply(type, level);
        mob.setPos(x, y, z);
        level.addFreshEntity(mob);
        return mob;
    }

    public static long sent(ServerPlayer player, Class<?> payload) {
        return player.connection.getSentPackets().stream().filter(packet ->
                packet instanceof ClientboundCustomPayloadPacket custom && payload.isInstance(custom.payload())).count();
    }

    public static void ticks(CarmenStart start, int count) {
        for (int i = 0; i < count; i++) start.tick();
    }
}
