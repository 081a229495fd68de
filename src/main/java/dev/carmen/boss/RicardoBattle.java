/*
 * Runs one player's Ricardo challenge. On start, a row of brothers spawns; once all of them are
 * defeated, Ricardo drops in above the player after a delay. died records each defeat by UUID and
 * schedules the arrival, and tick spawns Ricardo when that time is reached. complete() becomes
 * true once five defeats are recorded and Ricardo has spawned. The actors list holds every spawned
 * fighter, so pauseForExit and close act on each of them.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.RicardoArenaLayout;
import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.registry.ModBossEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

public final class RicardoBattle {
    private final ServerPlayer player;
    private final UUID token;
    private final ServerLevel arena;
    private final BossArenaLayout.Center center;
    private final List<RicardoFighterEntity> actors = new ArrayList<>();
    /**
     * Holds the UUIDs of fighters whose deaths were recorded; as a set, a repeated death report
     * counts only once.
     */
    private final Set<UUID> defeated = new HashSet<>();
    private RicardoFighterEntity boss;
    /**
     * Stays at Long.MAX_VALUE until the last brother falls, which keeps tick from spawning Ricardo
     * early.
     */
    private long arrivalAt = Long.MAX_VALUE;
    private boolean started, paused;
    RicardoBattle(ServerPlayer player, UUID token, ServerLevel arena, BossArenaLayout.Center center) {
        this.player = player;
        this.token = token;
        this.arena = arena;
        this.center = center;
    }

    public List<RicardoFighterEntity> actors() {
        // Returns a copy, so callers cannot change the list that close discards and clears.
        return List.copyOf(actors);
    }

    public RicardoFighterEntity boss() {
        return boss;
    }

    public boolean owns(Entity entity) {
        return actors.contains(entity);
    }

    public boolean active() {
        return started && !paused && !complete();
    }

    public boolean complete() {
        return started && boss != null && defeated.size() == 5;
    }

    public boolean missingActor() {
        return started && actors.stream().anyMatch(a -> a.isRemoved() && !defeated.contains(a.getUUID()));
    }

    void start() {
        if (started) return;
        for (int i = 0; i < RicardoCombatRules.BROTHERS; i++) {
            var actor = ModBossEntities.MIDDLE_BROTHER.get().create(arena, EntitySpawnReason.EVENT);
            if (actor == null) throw new IllegalStateException("Could not create Ricardo encounter actor");
            actor.bindChallenge(token, player);
            // Brothers stand at a fixed x offset facing yaw 90 and are spread along z. For i = 0
            // to 3, the offsets are -1.5, -0.5, 0.5 and 1.5 spacings, centred on the arena.
            actor.snapTo(center.x() + RicardoArenaLayout.BROTHERS_X, 65, center.z() + (i - 1.5D) * RicardoArenaLayout.BROTHER_SPACING, 90, 0);
            actors.add(actor);
            if (!arena.noCollision(actor) || !arena.addFreshEntity(actor)) throw new IllegalStateException("Ricardo actor spawn was obstructed");
        }
        started = true;
    }

    void tick(long frame) {
        if (!active() || boss != null || frame < arrivalAt) return;
        var actor = ModBossEntities.RICARDO.get().create(arena, EntitySpawnReason.EVENT);
        if (actor == null) throw new IllegalStateException("Could not create Ricardo");
        actor.bindChallenge(token, player);
        // Ricardo appears ARRIVAL_HEIGHT above the player, turned 180 degrees from the player's
        // yaw so it faces the player, then starts its arrival slam.
        actor.snapTo(player.getX(), player.getY() + RicardoCombatRules.ARRIVAL_HEIGHT, player.getZ(), player.getYRot() + 180, 0);
        actor.beginArrivalSlam();
        actors.add(actor);
        if (!arena.addFreshEntity(actor)) throw new IllegalStateException("Could not spawn Ricardo above the challenger");
        boss = actor;
    }

    void died(Entity entity, long frame) {
        // defeated.add runs before the boss check, so Ricardo's own death is still counted toward
        // complete(). The arrival is scheduled only once, when the count first reaches BROTHERS.
        if (!owns(entity) || !defeated.add(entity.getUUID()) || boss != null || defeated.size() != RicardoCombatRules.BROTHERS) return;
        // Ricardo arrives forty frames after the fourth brother falls.
        arrivalAt = frame + RicardoCombatRules.ARRIVAL_DELAY_TICKS;
    }

    void pauseForExit() {
        paused = true;
        actors.forEach(RicardoFighterEntity::pauseForExit);
    }

    void close() {
        pauseForExit();
        actors.forEach(Entity::discard);
        actors.clear();
    }
}
