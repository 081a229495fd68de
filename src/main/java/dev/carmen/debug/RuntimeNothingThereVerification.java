/*
 * Runs a scripted end-to-end check of the Nothing There abnormality on the overworld and reports
 * each assertion through the shared report. verify loads a fixed chunk area high in the world,
 * records the entities already there and lays a stone floor. It then runs six phases in order
 * (lifecycle, damage, attacks, terrain, movement, rewards), and each phase builds its fixtures
 * with the small helpers and discards them when done. Fixture players use a FakePlayer subclass
 * whose connection captures boss-bar packets into maps. A sound listener counts HELLO plays across
 * all phases, and the exact counts lifecycle asserts assume it runs first.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.abnormality.NothingThereDisguise;
import dev.carmen.abnormality.NothingTherePursuit;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.BlackSilenceCombat;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MeleeResolver;
import dev.carmen.combat.MookWeaponActions;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.abnormality.NothingThereRules;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.entity.NothingThereEntity;
import dev.carmen.registry.ModAbnormalities;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSounds;

import io.netty.channel.ChannelFutureListener;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Runtime checks of Nothing There against real entities on a live server level: real villagers pass through the entity
 * lifecycle and tick event, real packets update the boss bar, and restoration passes through actual
 * {@code EntityType.create} value I/O. Game difficulty, mob-griefing and chunk tickets are restored in {@code finally};
 * every created entity is tracked and cleaned up as well.
 */
final class RuntimeNothingThereVerification {
    /**
     * Evaluates to 800.0 (120 × 20 = 2400, then divided by 3). Reveal checks compare health to
     * this exactly, and the damage checks compare it to 796 or 790 after a 10-point hit.
     */
    private static final double BOSS_HEALTH = 120.0 * 20.0 / 3.0;

    /**
     * Receives every check result; this class only forwards to it.
     */
    private final FrameworkRuntimeVerification report;
    /**
     * Holds every fixture added through add, plus revealed creatures registered by hand. The
     * finally block discards each one still present and clears combat state for fixture players.
     */
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * Keeps the first-seen state of every position changed by block(), in insertion order, and
     * writes it back in finally. putIfAbsent keeps the original even when a cell is set to stone
     * and later to air.
     */
    private final Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
    /**
     * UUIDs of entities that were in the fixture area before any fixture existed, so generated()
     * and the final sweep never touch them.
     */
    private final Set<UUID> existingEntities = new java.util.HashSet<>();
    private ServerLevel level;
    private Vec3 origin;
    private AABB fixtureArea;
    /**
     * Stays false until the pre-existing snapshot is taken, and until then generated() returns an
     * empty list. A failure during chunk loading therefore makes the final sweep discard nothing.
     */
    private boolean trackingEntities;
    /**
     * Counts HELLO sounds played in this level since the listener was registered; lifecycle
     * expects exactly 1 and later 2.
     */
    private int hellos;

    RuntimeNothingThereVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel source) {
        // Always works in the overworld, whichever level invoked it.
        this.level = source.getServer().overworld();
        // The .5 coordinates put the origin at a block centre, and its height is 24 below the
        // level's top.
        this.origin = new Vec3(512.5, level.getMaxY() - 24, 512.5);
        // The box reaches 32 blocks toward +x and 40 toward +z but only 16 the other way, because
        // fixtures such as the floor (z up to 32) and the distant player positions (z 25, 30) lie
        // toward positive x and z.
        this.fixtureArea = new AABB(origin.add(-16, -16, -16), origin.add(32, 16, 40));
        ChunkPos chunk = ChunkPos.containing(BlockPos.containing(origin));
        TicketType ticket = TicketType.PLAYER_LOADING;
        Difficulty difficulty = level.getDifficulty();
        boolean grief = level.getGameRules().get(GameRules.MOB_GRIEFING);
        Consumer<PlayLevelSoundEvent.AtPosition> soundListener = event -> {
            if (event.getLevel() == level && event.getSound() != null
                    && event.getSound().value() == ModSounds.NOTHING_THERE_HELLO.get()) hellos++;
        };
        NeoForge.EVENT_BUS.addListener(soundListener);
        try {
            // Loads the origin's chunk with a radius-3 ticket. managedBlock keeps the server
            // processing tasks until the future completes, and join then rethrows any load
            // failure.
            CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 3);
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            // Also waits for the entity sections of these chunks, otherwise the snapshot below
            // could miss entities that load later and treat them as generated.
            level.waitForEntities(chunk, 3);
            List<Entity> present = level.getEntitiesOfClass(Entity.class, fixtureArea);
            present.forEach(entity -> existingEntities.add(entity.getUUID()));
            trackingEntities = true;
            check(present.stream().noneMatch(LivingEntity.class::isInstance),
                "Nothing There verification must not overlap existing living entities");
            // Normal difficulty and mobGriefing on are the conditions the phases assume; terrain,
            // for example, expects excavation to happen. Both original values were read above and
            // are restored in finally.
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            level.getGameRules().set(GameRules.MOB_GRIEFING, true, level.getServer());
            // Lays the floor one block below the origin across x −12..14 and z −12..32 (27 × 45 =
            // 1215 blocks), recording each original state in saved.
            for (int x = -12; x <= 14; x++) for (int z = -12; z <= 32; z++) block(x, -1, z, Blocks.STONE.defaultBlockState());

            // The phases share the floor, the HELLO count and the entity snapshot, and each
            // discards its own fixtures before the next begins.
            lifecycle();
            damage();
            attacks();
            terrain();
            movement();
            rewards();
        } finally {
            // Unregisters the same Consumer instance that was added.
            NeoForge.EVENT_BUS.unregister(soundListener);
            // Fixture players first have their action, player-data and combat state cleared in the
            // mod's static managers, then every entity still present is discarded.
            spawned.forEach(entity -> {
                if (entity instanceof ServerPlayer player) {
                    ActionController.cancel(player);
                    PlayerDataManager.forget(player);
                    BlackSilenceCombat.clearPlayer(player);
                }
                if (!entity.isRemoved()) entity.discard();
            });
            // Sweeps entities created indirectly (revealed creatures, restored villager shells,
            // item drops) that never entered spawned. Pre-existing ones are excluded by the UUID
            // filter.
            for (Entity entity : generated(Entity.class, fixtureArea)) {
                if (entity instanceof NothingThereEntity || entity instanceof Villager || entity instanceof ItemEntity) entity.discard();
            }
            // Flag 3 gives the same update-all behaviour used when the blocks were changed.
            saved.forEach((position, state) -> level.setBlock(position, state, 3));
            level.getGameRules().set(GameRules.MOB_GRIEFING, grief, level.getServer());
            level.getServer().setDifficulty(difficulty, true);
            level.getChunkSource().removeTicketWithRadius(ticket, chunk, 3);
        }
    }

    private void check(boolean condition, String name) { report.check(condition, name); }
    /**
     * Adds to spawned before addFreshEntity, so cleanup covers the entity even if joining the
     * level fails.
     */
    private <T extends Entity> T add(T entity, Vec3 position) {
        entity.setPos(position);
        spawned.add(entity);
        check(level.addFreshEntity(entity), "Fixture joins the actual server entity query");
        return entity;
    }

    /**
     * Uses the nested Player fixture, not a vanilla server player.
     */
    private Player player(Vec3 position) { return add(new Player(level), position); }
    /**
     * With hidden true the villager carries the NOTHING_THERE attachment, which makes it a
     * disguised creature. setNoAi keeps it in place for the distance checks.
     */
    private Villager villager(Vec3 position, boolean hidden) {
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        villager.setNoAi(true);
        if (hidden) villager.setData(ModAttachments.NOTHING_THERE, true);
        return add(villager, position);
    }

    private NothingThereEntity creature(Vec3 position) {
        return add(ModAbnormalities.NOTHING_THERE.get().create(level, EntitySpawnReason.COMMAND), position);
    }

    /**
     * Offsets are relative to the origin block. Block entities are refused because only the
     * BlockState is saved and restored, so their stored data could not be put back.
     */
    private void block(int dx, int dy, int dz, BlockState state) {
        BlockPos position = BlockPos.containing(origin).offset(dx, dy, dz);
        BlockState previous = level.getBlockState(position);
        if (previous.hasBlockEntity()) throw new IllegalStateException("Nothing There verification intersects a block entity at " + position);
        saved.putIfAbsent(position, previous);
        level.setBlock(position, state, Block.UPDATE_ALL);
    }

    /**
     * Returns only entities absent from the initial snapshot, that is, those the verification
     * itself caused.
     */
    private <T extends Entity> List<T> generated(Class<T> type, AABB area) {
        return trackingEntities ? level.getEntitiesOfClass(type, area,
            entity -> !existingEntities.contains(entity.getUUID())) : List.of();
    }

    /**
     * Called right after an action that should reveal a creature. orElseThrow raises
     * NoSuchElementException when no live creature appeared within 4 blocks, which ends the phases
     * and goes straight to cleanup.
     */
    private NothingThereEntity revealedNear(Vec3 position) {
        return generated(NothingThereEntity.class, new AABB(position, position).inflate(4)).stream()
            .filter(entity -> !entity.isRemoved()).findFirst().orElseThrow();
    }

    /**
     * Covers spawn-time identity assignment, the discovery rules, reveal, boss-bar packets, target
     * locking, save and reload, and the conditions that end a pursuit.
     */
    private void lifecycle() {
        // Each spawn reason runs through the NeoForge finalize hook, and none may mark the
        // villager as hidden. These villagers are never added to the level and are discarded at
        // once.
        for (EntitySpawnReason reason : List.of(EntitySpawnReason.COMMAND, EntitySpawnReason.BREEDING,
                EntitySpawnReason.CONVERSION, EntitySpawnReason.SPAWN_ITEM_USE, EntitySpawnReason.STRUCTURE)) {
            Villager ordinary = EntityType.VILLAGER.create(level, reason);
            ordinary.setPos(origin);
            EventHooks.finalizeMobSpawn(ordinary, level, level.getCurrentDifficultyAt(ordinary.blockPosition()), reason, null);
            check(!ordinary.hasData(ModAttachments.NOTHING_THERE), "Only natural village world generation can assign the private identity: " + reason);
            ordinary.discard();
        }

        // 6.01 blocks away is just past the six-block discovery range checked below.
        Player p = player(origin.add(0, 0, 6.01));
        Villager v = villager(origin, true);
        PlayerDataManager.set(p, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
            Map.of("carmen:black_silence", Map.of()), true, true));
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BLACK_SILENCE_MASK.get()));
        check(BlackSilenceEquipment.isEquipped(p), "World boss fixture has an active perception-blocking mask");
        // The name and villager level 3 are set so the reload check can confirm that both survive
        // the true form's save.
        v.setCustomName(Component.literal("Village identity"));
        v.setVillagerData(v.getVillagerData().withLevel(3));

        // Tracking before reveal must produce no boss-bar packet; the fixture connection records
        // any that arrive.
        v.startSeenByPlayer(p);
        check(p.bossBars.isEmpty() && !BlackSilenceCombat.isBoss(v), "Tracking a disguised villager exposes neither a boss bar nor a public boss entity tag");

        check(v.getType() == EntityType.VILLAGER && v.getMaxHealth() == 20 && NothingThereDisguise.discover(v) == null,
            "Hidden identity keeps vanilla villager type/health, excluding targets beyond six blocks");
        // Offset (0, 4, 5) is 5 blocks horizontally but √(16 + 25) ≈ 6.40 in three dimensions, so
        // it is out of range only when height counts.
        p.setPos(origin.add(0, 4, 5));
        check(NothingThereDisguise.discover(v) == null, "Discovery uses three-dimensional distance");
        // 5.9 blocks is inside range, so the following checks test game mode and line of sight on
        // their own.
        p.setPos(origin.add(0, 0, 5.9));
        p.setGameMode(GameType.CREATIVE);
        check(NothingThereDisguise.discover(v) == null, "Creative does not reveal");
        p.setGameMode(GameType.SPECTATOR);
        check(NothingThereDisguise.discover(v) == null, "Spectator does not reveal");
        p.setGameMode(GameType.SURVIVAL);
        // Builds a 5 × 4 stone wall at z = 3 between the villager (z 0) and the player (z 5.9). It
        // is set back to air afterwards, and saved still holds the original states.
        for (int x = -2; x <= 2; x++) for (int height = 0; height < 4; height++) block(x, height, 3, Blocks.STONE.defaultBlockState());
        check(NothingThereDisguise.discover(v) == null, "An opaque wall blocks discovery");
        for (int x = -2; x <= 2; x++) for (int height = 0; height < 4; height++) block(x, height, 3, Blocks.AIR.defaultBlockState());

        // Posts a real post-tick event for the villager; the mod's handler performs discovery and
        // replaces the villager with the true form.
        EntityTickEvent.Post hook = new EntityTickEvent.Post(v);
        NeoForge.EVENT_BUS.post(hook);
        NothingThereEntity mob = revealedNear(origin);
        // The revealed creature is registered for cleanup here because it was not created through
        // add.
        spawned.add(mob);
        check(v.isRemoved() && mob.quarryId().equals(p.getUUID()) && mob.getHealth() == BOSS_HEALTH,
            "Visible survival player reveals and locks the creature");
        check(mob.is(Tags.EntityTypes.BOSSES) && BlackSilenceCombat.isBoss(mob) && mob.canAttack(p) && mob.getTarget() == p && !BlackSilenceCombat.suppresses(mob, p),
            "Nothing There is a world boss and can discover and pursue a masked player");
        mob.startSeenByPlayer(p);
        check(p.bossBars.size() == 1 && p.bossBars.containsValue(1f) && p.bossNames.containsValue(Component.translatable("entity.carmen.nothing_there")),
            "Only the revealed true form sends a full-health, correctly named boss bar to its observer");
        float health = p.getHealth();
        // The fake player overrides isInvulnerableTo, so only the mask could have blocked this
        // 4-point hit.
        p.hurtServer(level, level.damageSources().mobAttack(mob), 4f);
        check(p.getHealth() < health, "An active mask does not suppress the world boss's direct damage");
        check(hellos == 1, "Discovering and revealing emits exactly one original HELLO");

        // A second fixture player at (2, 0, 1), close enough to track the creature and hit it.
        Player outsider = player(origin.add(2, 0, 1));
        mob.startSeenByPlayer(outsider);
        check(outsider.bossBars.size() == 1, "The world boss bar is shared with observers other than the locked target");
        // The outsider deals 10 points. After advanceCombat the quarry must still be p, and p's
        // recorded bar progress must equal health over max health as sent in an update packet.
        mob.hurtServer(level, outsider.damageSources().playerAttack(outsider), 10);
        mob.advanceCombat(level.getGameTime() + 1);
        check(mob.quarryId().equals(p.getUUID()), "Another attacker cannot steal the locked target");
        check(p.bossBars.containsValue(mob.getHealth() / mob.getMaxHealth()) && mob.getHealth() < BOSS_HEALTH,
            "Damage updates the visible boss bar's progress through the real packet stream");
        // Tracking stops and then restarts, so the outsider holds a bar again for the
        // disguise-return check.
        mob.stopSeenByPlayer(outsider);
        check(outsider.bossBars.isEmpty() && p.bossBars.size() == 1, "Leaving tracking removes only that observer's boss bar");
        mob.startSeenByPlayer(outsider);

        // Clearing invulnerableTime lets this 1-point hit land despite the cooldown from the
        // previous hit.
        mob.invulnerableTime = 0;
        mob.hurtServer(level, p.damageSources().playerAttack(p), 1);
        // Moves p 30 blocks away, then runs the mob's combat tick and one combat step to check
        // that aggro persists.
        p.setPos(origin.add(0, 0, 30));
        BlackSilenceCombat.tickMob(mob);
        mob.advanceCombat(level.getGameTime() + 2);
        check(!mob.isRemoved() && mob.quarryId().equals(p.getUUID()), "Distance and loss of visibility retain aggro");
        check(mob.getTarget() == p && mob.hasEffect(ModEffects.SILENCE),
            "Retreat can mark the world boss with silence without clearing its pursuit");
        check(hellos == 1, "Continuing pursuit and receiving damage do not repeat HELLO");

        // Saves the live true form through the real value-output path and rebuilds it with
        // EntityType.create, as a chunk load would. The result must be a villager shell with v's
        // UUID and 20 health.
        TagValueOutput disk = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        check(mob.save(disk), "A living revealed creature can be saved");
        Entity restored = EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING,
            level.registryAccess(), disk.buildResult()), level, EntitySpawnReason.LOAD).orElseThrow();
        check(restored instanceof Villager shell
                && NothingThereDisguise.hidden(shell) && shell.getHealth() == 20
                && shell.getUUID().equals(v.getUUID()) && shell.getVillagerData().level() == 3
                && shell.getCustomName().equals(v.getCustomName()),
            "Unload save reloads as a full-health real villager with identity and villager data, without aggro");
        // The reloaded copy never joined the level and is only discarded.
        restored.discard();
        outsider.discard();

        // Creative makes p an invalid target, so the next combat step removes the creature and
        // puts the original villager back under v's UUID.
        p.setGameMode(GameType.CREATIVE);
        mob.advanceCombat(level.getGameTime() + 3);
        // A missing entity gives null, which passes the cast and is reported by the check.
        Villager shell1 = (Villager) level.getEntity(v.getUUID());
        check(mob.isRemoved() && shell1 != null && NothingThereDisguise.hidden(shell1),
            "Invalid target restores the original vanilla identity");
        check(p.bossBars.isEmpty() && outsider.bossBars.isEmpty(),
            "Returning to disguise removes the true form's boss bar from every observer");
        shell1.startSeenByPlayer(p);
        check(p.bossBars.isEmpty(), "The restored vanilla shell never re-adds the old boss bar");
        p.setGameMode(GameType.SURVIVAL);
        // Reveals again directly, bypassing discovery, to check that a second round resets health
        // and target and raises hellos to 2.
        NothingThereEntity again = NothingThereDisguise.reveal(shell1, p);
        spawned.add(again);
        check(again.getHealth() == BOSS_HEALTH && again.quarryId().equals(p.getUUID()) && hellos == 2,
            "A new round starts at full health and plays HELLO once again");
        again.startSeenByPlayer(p);
        check(p.bossBars.size() == 1 && p.bossBars.containsValue(1f), "Revealing again sends a fresh full-health bar");
        // Removal with UNLOADED_TO_CHUNK must also send a remove packet for the bar.
        again.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        check(p.bossBars.isEmpty(), "Unloading the true form removes the boss bar");
        p.discard();

        // Case 0 sets health to 0, case 1 sets the flag read by hasDisconnected, and case 2 moves
        // the player's level to the Nether. Each must make advanceCombat remove the creature.
        for (int invalid = 0; invalid < 3; invalid++) {
            Player target = player(origin.add(0, 0, 2));
            NothingThereEntity monster = creature(origin);
            monster.lockOn(target, false);
            if (invalid == 0) target.setHealth(0);
            if (invalid == 1) target.disconnected = true;
            if (invalid == 2) target.setServerLevel(level.getServer().getLevel(Level.NETHER));
            monster.advanceCombat(level.getGameTime() + 1);
            check(monster.isRemoved(), "Death, disconnect and dimension changes end the pursuit: " + invalid);
            // Sets the level reference back to the overworld before the player is discarded.
            target.setServerLevel(level);
            target.discard();
        }
        // Each ended pursuit leaves a restored villager shell near the origin; these are discarded
        // so later phases start without them.
        generated(Villager.class, new AABB(origin, origin).inflate(4)).forEach(Entity::discard);
    }

    /**
     * Measures how damage reaches the true form: the first-hit transfer from the shell, reduction
     * by damage category, fall immunity, reveal without an attacker, and weapon life steal across
     * the replacement.
     */
    private void damage() {
        Player p = player(origin.add(0, 0, 9));
        Villager shell = villager(origin, true);
        // A 10-point hit on the shell must still return true even though the shell is replaced.
        // The creature then holds 796, the same reduced amount a direct hit on the true form
        // leaves.
        check(shell.hurtServer(level, p.damageSources().playerAttack(p), 10),
            "First hit retains vanilla successful-hit return value");
        NothingThereEntity mob = revealedNear(origin);
        spawned.add(mob);
        check(shell.isRemoved() && Math.abs(mob.getHealth() - (BOSS_HEALTH - 4)) < 0.001 && mob.quarryId().equals(p.getUUID()),
            "First melee damage transfers into 800 health and the true form's direct-hit reduction");
        Arrow arrow = new Arrow(EntityType.ARROW, level);
        // Indices 0 and 1 (melee and arrow) are direct and expect 796, while the other five expect
        // the full 10 off, leaving 790. The arrow is never added to the level and only serves as
        // the direct entity.
        List<DamageSource> sources = List.of(p.damageSources().playerAttack(p), level.damageSources().arrow(arrow, p),
            level.damageSources().magic(), level.damageSources().wither(), level.damageSources().onFire(),
            new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ZelkovaStatusEffects.BLEEDING_DAMAGE), null, p),
            new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(FerventEmotions.BURNING_DAMAGE), null, p));
        for (int i = 0; i < sources.size(); i++) {
            // Health and invulnerability are reset on each pass, so every source is measured from
            // 800 on its own.
            mob.setHealth((float) BOSS_HEALTH);
            mob.invulnerableTime = 0;
            mob.hurtServer(level, sources.get(i), 10);
            check(Math.abs(mob.getHealth() - (i < 2 ? BOSS_HEALTH - 4 : BOSS_HEALTH - 10)) < 0.001,
                "Only direct melee/projectile damage is reduced: " + sources.get(i));
        }

        Registry<DamageType> damageTypes = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        // All four sources have p as attacker. Fireball and closing damage count as direct contact
        // (796), while thorns and sonic boom do not (790).
        for (ResourceKey<DamageType> type : List.of(DamageTypes.THORNS, DamageTypes.SONIC_BOOM, DamageTypes.FIREBALL, MookWeaponActions.CLOSING_DAMAGE)) {
            DamageSource source = new DamageSource(damageTypes.getOrThrow(type), p);
            mob.setHealth((float) BOSS_HEALTH);
            mob.invulnerableTime = 0;
            mob.hurtServer(level, source, 10);
            boolean direct = type == DamageTypes.FIREBALL || type == MookWeaponActions.CLOSING_DAMAGE;
            check(Math.abs(mob.getHealth() - (direct ? BOSS_HEALTH - 4 : BOSS_HEALTH - 10)) < 0.001,
                "Contact category, not merely a living owner, controls reduction: " + type.identifier());
        }
        // hp is what the last iteration left: 796 after closing damage.
        float hp = mob.getHealth();
        mob.invulnerableTime = 0;
        // Even 100 points of fall damage must be rejected and leave health unchanged.
        check(!mob.hurtServer(level, level.damageSources().fall(), 100) && mob.getHealth() == hp, "True form is immune to fall damage");
        mob.discard();
        p.discard();

        // Damage without an attacker reveals the creature, which then waits without a quarry instead of turning back.
        Villager environmental = villager(origin, true);
        // Deals 3 points of magic damage with no attacker. The creature must then hold 797 with no
        // quarry and survive one combat step.
        environmental.hurtServer(level, level.damageSources().magic(), 3);
        NothingThereEntity waiting = revealedNear(origin);
        spawned.add(waiting);
        waiting.advanceCombat(level.getGameTime() + 1);
        check(waiting.getHealth() == BOSS_HEALTH - 3 && waiting.quarryId() == null && !waiting.isRemoved(),
            "Environmental damage reveals and waits without immediately restoring the shell");
        waiting.discard();

        // The wielder stands 2 blocks before the hidden villager on the z axis and faces +z (yaw
        // 0), so the villager is straight ahead. Health 5 makes the life-steal gain measurable.
        Player wielder = player(origin.add(0, 0, -2));
        wielder.setHealth(5);
        wielder.setYRot(0);
        wielder.setXRot(0);
        // charge raises the attack strength ticker far enough for the swing to count as fully
        // charged.
        wielder.charge();
        wielder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        Villager hidden = villager(origin, true);
        // A press and release of the attack button 0.001 ticks apart drives the real action
        // controller with Mimicry in hand, and then the melee sweep is resolved.
        ActionController.input(wielder, new ActionInput(ActionInput.Button.ATTACK, true), level.getGameTime());
        ActionController.input(wielder, new ActionInput(ActionInput.Button.ATTACK, false), level.getGameTime() + 0.001);
        MeleeResolver.resolve(wielder, new MeleeRange(4, 0.5, 2.5, 0, true), () -> true, 10);
        NothingThereEntity actual = revealedNear(origin);
        spawned.add(actual);
        // Expects the shell replaced, the creature at 796, and the wielder raised from 5 to 5.2 by
        // life steal even though its target was replaced mid-attack.
        check(hidden.isRemoved() && Math.abs(actual.getHealth() - (BOSS_HEALTH - 4)) < 0.001
                && Math.abs(wielder.getHealth() - 5.2) < 0.001,
            "Authored weapon contacts keep damage and actual-health-loss life steal across replacement: health="
                + actual.getHealth() + ", heal=" + wielder.getHealth());
        ActionController.cancel(wielder);
        actual.discard();
        wielder.discard();
    }

    /**
     * Checks collateral damage from the creature's strikes, and how its random attack cycle
     * starts, chains and stops relative to the five-block range.
     */
    private void attacks() {
        Player p = player(origin.add(0, 0, 2));
        NothingThereEntity mob = creature(origin);
        mob.setOnGround(true);
        mob.lockOn(p, false);
        // The collateral villager at (0.7, 0, 2) stands beside p in the strike path, and 1000
        // health lets both strikes be measured without it dying.
        Villager collateral = EntityType.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        collateral.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        collateral.setHealth(1000);
        collateral.setNoAi(true);
        add(collateral, origin.add(0.7, 0, 2));
        mob.setYRot(0);
        mob.setXRot(0);
        // Strike 0 must take exactly 30 (1000 to 970) and strike 1 exactly 45 (1000 to 955).
        // Health and invulnerability are reset first, so each strike is counted on its own.
        for (int attack = 0; attack < 2; attack++) {
            collateral.invulnerableTime = 0;
            collateral.setHealth(1000);
            p.invulnerableTime = 0;
            mob.strike(attack);
            check(collateral.getHealth() == (attack == 0 ? 970 : 955),
                "Existing Mimicry base hit and shock union hit collateral once: " + attack + " health=" + collateral.getHealth());
        }

        // Jumping 100 ticks ahead keeps the attack start clear of earlier timestamps; p is 2
        // blocks away, inside range.
        long tick = level.getGameTime() + 100;
        mob.advanceCombat(tick);
        int first = mob.attackIndex();
        long start = mob.attackStartedAt();
        check(first >= 0 && start == tick,
            "Entering five blocks starts one random original attack");
        // Converts the duration from seconds to ticks and rounds up: a 1.25-second attack becomes
        // ceil(25.0) = 25 ticks. Every tick before the end must keep speed 0.195 and forward input
        // 1.
        int duration = (int)Math.ceil(NothingThereRules.ATTACKS.get(first).duration() * 20.0);
        for (int i = 1; i < duration; i++) {
            mob.advanceCombat(tick + i);
            mob.getMoveControl().tick();
            check(Math.abs(mob.getSpeed() - 0.195) < 0.00001 && mob.zza == 1,
                "Windup, contact and recovery retain the full pursuit input");
        }
        // At exactly start + duration the old attack ends and, with p still in range, another
        // starts on that same tick.
        mob.advanceCombat(tick + duration);
        check(mob.attackStartedAt() == tick + duration, "A new random attack begins immediately when the old animation ends");
        long second = mob.attackStartedAt();
        // Moves p 20 blocks away one tick into the new attack.
        p.setPos(origin.add(0, 0, 20));
        mob.advanceCombat(second + 1);
        check(mob.attackStartedAt() == second && mob.attackIndex() >= 0,
            "Moving out of range does not truncate the current animation");
        // 50 ticks later the check expects no attack selected while the lock on p remains.
        mob.advanceCombat(second + 50);
        check(mob.attackIndex() == -1 && mob.quarryId().equals(p.getUUID()),
            "Outside five blocks, finish the swing then pursue without selecting another");
        mob.discard();
        p.discard();
        collateral.discard();
    }

    /**
     * Drives NothingTherePursuit.clearForward directly against placed blocks to check breaking,
     * drops, unbreakable blocks and the mobGriefing rule.
     */
    private void terrain() {
        NothingThereEntity mob = creature(origin);
        mob.setYRot(0);
        mob.setOnGround(true);
        NothingTherePursuit pursuit = new NothingTherePursuit(mob);
        // Places stone directly ahead at (0, 0, 1) and off to the side at (5, 0, 1). Clearing from
        // (0, 0, 0.8) must break only the first and leave the floor below.
        block(0, 0, 1, Blocks.STONE.defaultBlockState());
        block(5, 0, 1, Blocks.STONE.defaultBlockState());
        check(pursuit.clearForward(origin.add(0, 0, 0.8))
            && level.getBlockState(BlockPos.containing(origin).offset(0, 0, 1)).isAir()
            && level.getBlockState(BlockPos.containing(origin).offset(5, 0, 1)).is(Blocks.STONE)
            && level.getBlockState(BlockPos.containing(origin).below()).is(Blocks.STONE),
            "Instant excavation removes the forward blocker but preserves side blocks and support");
        check(!generated(ItemEntity.class, new AABB(origin, origin).inflate(3)).isEmpty(),
            "Broken blocks create actual item drops");

        // Bedrock and barrier are each placed in the same cell, and clearForward must return false
        // and leave them.
        for (Block protectedBlock : List.of(Blocks.BEDROCK, Blocks.BARRIER)) {
            block(0, 0, 1, protectedBlock.defaultBlockState());
            check(!pursuit.clearForward(origin.add(0, 0, 0.8))
                && level.getBlockState(BlockPos.containing(origin).offset(0, 0, 1)).is(protectedBlock),
                "Unbreakable forward barrier is retained");
        }
        block(0, 0, 1, Blocks.STONE.defaultBlockState());
        // With mobGriefing off the same stone must stay. The rule is switched back on right after
        // so later phases can excavate.
        level.getGameRules().set(GameRules.MOB_GRIEFING, false, level.getServer());
        check(!pursuit.clearForward(origin.add(0, 0, 0.8))
            && level.getBlockState(BlockPos.containing(origin).offset(0, 0, 1)).is(Blocks.STONE),
            "mobGriefing false prevents excavation");
        level.getGameRules().set(GameRules.MOB_GRIEFING, true, level.getServer());
        // The cells go back to air, and saved still holds the pre-verification states for the
        // final restore.
        block(0, 0, 1, Blocks.AIR.defaultBlockState());
        block(5, 0, 1, Blocks.AIR.defaultBlockState());
        mob.discard();
    }

    /**
     * Checks physical pursuit speed, wall climbing by excavation, and the height and distance
     * limits of the gap jump.
     */
    private void movement() {
        // p is 25 blocks ahead along z. Thirty ticks of combat, move control and travel must carry
        // the creature more than 10 blocks while it stays within 1 block of its starting x.
        Player p = player(origin.add(0, 0, 25));
        NothingThereEntity mob = creature(origin);
        mob.setOnGround(true);
        mob.lockOn(p, false);
        double start = mob.getZ();
        for (int i = 0; i < 30; i++) {
            mob.advanceCombat(level.getGameTime() + 1000 + i);
            mob.getMoveControl().tick();
            mob.travel(new Vec3(0, 0, mob.zza));
        }
        check(mob.getZ() - start > 10 && Math.abs(mob.getX() - origin.x) < 1,
            "Full input produces physical pursuit instead of squared mob speed");
        mob.discard();

        // Builds solid stone across x −5..5 and z 3..10, three blocks high (11 × 8 × 3 = 264
        // cells), with p standing on top at (0, 3, 11).
        for (int x = -5; x <= 5; x++) for (int z = 3; z <= 10; z++) for (int height = 0; height < 3; height++) block(x, height, z, Blocks.STONE.defaultBlockState());
        p.setPos(origin.add(0, 3, 11));
        NothingThereEntity climber = creature(origin);
        climber.setOnGround(true);
        climber.lockOn(p, false);
        // Runs up to 100 ticks and stops early if the climber is removed. Success means it rose at
        // least 2.9 and moved more than 4 blocks forward.
        for (int i = 0; i < 100 && !climber.isRemoved(); i++) {
            climber.advanceCombat(level.getGameTime() + 2000 + i);
            climber.getMoveControl().tick();
            climber.travel(new Vec3(0, 0, climber.zza));
        }
        check(climber.getY() >= origin.y + 2.9 && climber.getZ() > origin.z + 4,
            "Route excavation ascends a solid wall as a supported staircase: " + climber.position());
        climber.discard();
        for (int x = -5; x <= 5; x++) for (int z = 3; z <= 10; z++) for (int height = 0; height < 3; height++) block(x, height, z, Blocks.AIR.defaultBlockState());

        // Removes the floor across x −3..3 and z 1..4, leaving a four-block gap before solid floor
        // again at z = 5.
        for (int x = -3; x <= 3; x++) for (int z = 1; z < 5; z++) block(x, -1, z, Blocks.AIR.defaultBlockState());
        NothingThereEntity jumper = creature(origin);
        jumper.setOnGround(true);
        NothingTherePursuit pursuit = new NothingTherePursuit(jumper);
        // beginJump must accept a landing 5 blocks ahead. The loop then steps the pursuit and
        // physics and records the peak height.
        check(pursuit.beginJump(origin.add(0, 0, 5)), "Five-block jump chooses a supported landing beyond a gap");
        double high = origin.y;
        for (int i = 0; i < 35; i++) {
            pursuit.tick(p);
            jumper.travel(Vec3.ZERO);
            high = Math.max(high, jumper.getY());
            // Breaks on the first ground contact after tick 2, because the jumper starts on the
            // ground.
            if (i > 2 && jumper.onGround()) break;
        }
        // Small epsilons absorb rounding: peak at most 3 blocks up, horizontal displacement at
        // most 5, and a landing past z + 4.8.
        check(high - origin.y <= 3.00001 && jumper.position().subtract(origin).horizontalDistance() <= 5.00001
                && jumper.getZ() > origin.z + 4.8 && jumper.onGround(),
            "Jump moves through collision physics, lands and respects both limits: " + jumper.position());
        jumper.discard();
        p.discard();
    }

    /**
     * Kills a creature with a lethal player hit and checks the single armor drop, boss-bar
     * removal, the currency reward, the corpse's refusal to save, and which items the loot table
     * can reach.
     */
    private void rewards() {
        AABB area = new AABB(origin, origin).inflate(8);
        // Removes earlier drops from the 8-block area so the item count after the kill is exact.
        generated(ItemEntity.class, area).forEach(Entity::discard);
        Player p = player(origin.add(0, 0, 8));
        NothingThereEntity mob = creature(origin);
        // Sets CARMEN_CALLED before the kill, and reads the kill-currency balance first for
        // comparison afterwards.
        p.setData(ModAttachments.CARMEN_CALLED, true);
        Definitions.Balance balance = CatalogLoader.current().balance();
        long before = PlayerDataManager.get(p).balance(balance.killCurrency());
        mob.startSeenByPlayer(p);
        // 10000 points is lethal, far beyond the 800 maximum.
        mob.hurtServer(level, p.damageSources().playerAttack(p), 10000);
        List<ItemEntity> items = generated(ItemEntity.class, area);
        Set<Item> allowed = Set.of(ModItems.MIMICRY_CHESTPLATE.get(), ModItems.MIMICRY_LEGGINGS.get(), ModItems.MIMICRY_BOOTS.get());
        check(!mob.isAlive() && items.size() == 1 && items.getFirst().getItem().getCount() == 1
                && allowed.contains(items.getFirst().getItem().getItem()),
            "A real kill drops exactly one completed Mimicry armor piece");
        check(p.bossBars.isEmpty(), "Death immediately removes the world boss bar");
        mob.startSeenByPlayer(p);
        check(p.bossBars.isEmpty(), "Beginning to track a corpse does not re-add its boss bar");
        check(PlayerDataManager.get(p).balance(balance.killCurrency()) == before + balance.bossKillReward(),
            "A real Nothing There kill grants exactly the common boss fragment reward");

        // A corpse's save must return false, so no reload can bring back a shell.
        TagValueOutput disk = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        check(!mob.save(disk), "A corpse cannot save a healed villager and duplicate its kill reward on reload");

        // A second creature 8 blocks toward +x is never killed; it only supplies entity context
        // for drawing its loot table directly.
        NothingThereEntity living = creature(origin.add(8, 0, 0));
        HashSet<Item> seen = new HashSet<>();
        ResourceKey<LootTable> key = living.getLootTable().orElseThrow();
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.THIS_ENTITY, living)
            .withParameter(LootContextParams.ORIGIN, living.position())
            .withParameter(LootContextParams.DAMAGE_SOURCE, p.damageSources().playerAttack(p))
            .create(LootContextParamSets.ENTITY);
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        // 24 fixed seeds make the draws repeatable. Each draw must give one single item from the
        // allowed set, and together the draws must reach all three.
        for (long seed = 1; seed <= 24; seed++) {
            ObjectArrayList<ItemStack> result = table.getRandomItems(params, seed);
            check(result.size() == 1 && result.getFirst().getCount() == 1 && allowed.contains(result.getFirst().getItem()),
                "Every seeded reward draw produces one registered armor item");
            seen.add(result.getFirst().getItem());
        }
        check(seen.equals(allowed), "All three armor choices are reachable in the real loot table");
        items.forEach(Entity::discard);
        mob.discard();
        living.discard();
        p.discard();
    }

    /**
     * Fixture player with a random UUID per instance, so several can coexist, and a connection
     * that never reaches the network.
     */
    private static final class Player extends FakePlayer {
        boolean disconnected;
        final Map<UUID, Float> bossBars = new HashMap<>();
        final Map<UUID, Component> bossNames = new HashMap<>();

        Player(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[Nothing-Test]"));
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // Both send overloads only forward to receiveBossPacket, so every other packet is
            // dropped.
            connection = new ServerGamePacketListenerImpl(level.getServer(), new Connection(PacketFlow.SERVERBOUND),
                this, CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) { receiveBossPacket(packet); }
                public void send(Packet<?> packet, ChannelFutureListener listener) { receiveBossPacket(packet); }
            };
            connection.markClientLoaded();
            // 10000 max health keeps repeated test hits from killing the player unless a case sets
            // health to 0 on purpose.
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(10000);
            setHealth(10000);
        }

        /**
         * Lets the invalid-target case simulate a disconnect by setting the flag.
         */
        @Override public boolean hasDisconnected() { return disconnected; }
        /**
         * Makes every damage source apply, so the damage checks see the real result for any
         * source.
         */
        @Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return false; }
        /**
         * Leaves the attack strength ticker far above any cooldown, so the next attack counts as
         * fully charged.
         */
        void charge() { attackStrengthTicker = 1000; }

        /**
         * Decodes boss packets through the vanilla handler: add stores progress and name per bar
         * id, updateProgress changes only bars already added, and remove drops both entries.
         */
        private void receiveBossPacket(Packet<?> packet) {
            if (packet instanceof ClientboundBossEventPacket boss) {
                boss.dispatch(new ClientboundBossEventPacket.Handler() {
                    @Override public void add(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                                              BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean playMusic,
                                              boolean createWorldFog) {
                        bossBars.put(id, progress);
                        bossNames.put(id, name);
                    }
                    // computeIfPresent ignores updates for a bar that was never added or was
                    // already removed.
                    @Override public void updateProgress(UUID id, float progress) { bossBars.computeIfPresent(id, (ignored, old) -> progress); }
                    @Override public void remove(UUID id) {
                        bossBars.remove(id);
                        bossNames.remove(id);
                    }
                });
            }
        }
    }
}
