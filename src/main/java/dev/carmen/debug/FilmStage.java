/*
 * Builds a film sandbox around the origin of the overworld and prepares the player for it. A run
 * is only allowed with the `carmen.film` property, on a non-dedicated server, in a world folder
 * named `carmen-film`. `prepare` clears nearby entities, lays a floor, freezes time and weather,
 * resets the player's health, skills and gear, and spawns a still zombie target. It then hands
 * both ids to `FilmAudit.reset`. The promotion actor it stores is what `promoActor` checks for
 * `FilmCrystalCross`.
 */
package dev.carmen.debug;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.FuriosoBuff;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Film sandbox, enabled by the `carmen.film` property in the carmen-film world of a non-dedicated server. */
public final class FilmStage {
    public static final String WORLD = "carmen-film";
    public static final String TAG = "carmen:film_target";
    private static UUID promoActor;
    /**
     * Also requires the player to be in the overworld, so the promotion binding does not apply in
     * other dimensions.
     */
    public static boolean promoActor(ServerPlayer player){return player.getUUID().equals(promoActor)&&allowed(player.level().getServer())&&player.level()==player.level().getServer().overworld();}

    /**
     * The world path is made absolute and normalised before its last segment is compared, so
     * relative or dotted paths still match by folder name.
     */
    public static boolean allowed(MinecraftServer server) {
        return Boolean.getBoolean("carmen.film") && !server.isDedicatedServer()
                && server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString().equals(WORLD);
    }

    /** Builds the isolated film stage around the player and returns the id of the spawned target. */
    public static UUID prepare(ServerPlayer player){return prepare(player,false);}
    /**
     * Throws unless the film world is allowed and the player is in the overworld. Any running
     * action is cancelled before the player is changed.
     */
    public static UUID prepare(ServerPlayer player, boolean promotion) {
        var level = player.level();
        if (!allowed(level.getServer()) || level != level.getServer().overworld())
            throw new IllegalStateException("Film setup requires the isolated carmen-film overworld");
        ActionController.cancel(player);
        // A non-promotion run clears the stored actor, which turns off the crystal cross binding.
        promoActor = promotion ? player.getUUID() : null;
        // Entities are copied to a list first so discarding them does not modify the collection
        // being iterated. Players are never removed.
        var old = new ArrayList<Entity>();
        level.getAllEntities().forEach(old::add);
        for (var entity : old) if (!(entity instanceof ServerPlayer) && entity.getX() >= -32 && entity.getX() <= 32
                && entity.getZ() >= -32 && entity.getZ() <= 64) entity.discard();
        // Fills a 49 by 73 column area: bedrock at y 64, stone at 65 to 70, a surface at 71
        // (quartz for promotion, grass otherwise), and air from 72 to 94.
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 48; z++) for (int y = 64; y <= 94; y++)
            level.setBlock(new BlockPos(x, y, z), (y == 64 ? Blocks.BEDROCK : y < 71 ? Blocks.STONE : y == 71 ? promotion ? Blocks.SMOOTH_QUARTZ : Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState(), 3);
        // Promotion runs also pave y 71 across a 769 by 769 area. Blocks that are already quartz
        // are skipped, and flag 2 sends changes to clients without neighbour updates.
        if (promotion) for (int x = -384; x <= 384; x++) for (int z = -384; z <= 384; z++) {
            var target = new BlockPos(x, 71, z);
            var white = Blocks.SMOOTH_QUARTZ.defaultBlockState();
            if (level.getBlockState(target) != white) level.setBlock(target, white, 2);
        }
        var commands = level.getServer().getCommands();
        var source = level.getServer().createCommandSourceStack().withSuppressedOutput();
        // Fixed noon, clear weather and no mob spawning keep runs repeatable.
        for (var command : new String[]{"time set noon", "weather clear", "gamerule advance_time false",
                "gamerule advance_weather false", "gamerule spawn_mobs false"})
            commands.performPrefixedCommand(source, command);
        player.setGameMode(promotion ? GameType.ADVENTURE : GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setData(ModAttachments.ROLAND_SUMMONED, false);
        player.setData(ModAttachments.RETURNED_GLOVES, List.of());
        player.removeAllEffects();
        FuriosoBuff.clear(player);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        player.setHealth(100);
        player.getFoodData().setFoodLevel(20);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        // The player stands on the surface at y 72. Yaw 0 faces +z toward the target at z 1.5;
        // promotion runs use yaw 180 and start facing away from it.
        player.connection.teleport(.5, 72, .5, promotion ? 180 : 0, 0);
        // Grants seven skills with empty per-skill data; the linked map keeps them in the order
        // listed.
        var state = new LinkedHashMap<String, Map<String, Long>>();
        for (var skill : new String[]{"basic_physical_enhancement","basic_agility_enhancement","perception_enhancement","weapon_master","fire_suppression","black_silence","furioso"})
            state.put("carmen:" + skill, Map.of());
        PlayerDataManager.commit(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(), state, true, true));
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        // Any result other than "success" aborts setup with the held items and purchased skills in
        // the message.
        var synchronizedWeapon = RolandWeaponManager.select(player, promotion ? "durandal" : "old_boys_workshop");
        if (!synchronizedWeapon.equals("success")) throw new IllegalStateException(
                "Film weapon setup failed: " + synchronizedWeapon +
                        " hand=" + player.getMainHandItem() + " offhand=" + player.getOffhandItem() +
                        " skills=" + PlayerDataManager.get(player).purchases().keySet());

        // The target sits one block in front of the player, turned to face them. It has no AI, is
        // kept from despawning, and is tagged so film and combo tests can find it.
        var target = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        if (target == null) throw new IllegalStateException("Cannot create film target");
        target.setPos(.5, 72, 1.5);
        target.setYRot(180);
        target.setYBodyRot(180);
        target.setNoAi(true);
        target.setPersistenceRequired();
        target.addTag(TAG);
        target.addTag("carmen:combo_test_target");
        // 500 health and zero armour make the damage reported per hit predictable and leave room
        // for a long combo.
        float health = 500;
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        target.getAttribute(Attributes.ARMOR).setBaseValue(0);
        target.setHealth(health);
        target.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
        if (!level.addFreshEntity(target)) throw new IllegalStateException("Cannot spawn film target");
        // The audit is reset only after the target is successfully added, so it always tracks the
        // freshly spawned id.
        FilmAudit.reset(player.getUUID(), target.getUUID(), promotion);
        return target.getUUID();
    }

    private FilmStage() {
    }
}
