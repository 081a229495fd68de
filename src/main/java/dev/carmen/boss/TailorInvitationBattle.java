/*
 * Runs a three-guest encounter in an arena. start spawns three Carnival entities in a row near the
 * arena center, and died records each owned guest's defeat by UUID. The encounter is complete once
 * three distinct guests are recorded. missingActor reports a guest that left the world without a
 * recorded death. pauseForExit and close stop the encounter, and close also discards the guests.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.TailorArenaLayout;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModCarnivalEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

public final class TailorInvitationBattle {
    private final ServerPlayer player;
    private final UUID token;
    private final ServerLevel arena;
    private final BossArenaLayout.Center center;
    private final List<CarnivalEntity> actors = new ArrayList<>();
    /**
     * A set, so repeated died calls for the same guest count once toward the three needed.
     */
    private final Set<UUID> defeated = new HashSet<>();
    private boolean started;
    private boolean paused;

    TailorInvitationBattle(ServerPlayer player, UUID token, ServerLevel arena,
                           BossArenaLayout.Center center) {
        this.player = player;
        this.token = token;
        this.arena = arena;
        this.center = center;
    }

    public List<CarnivalEntity> actors() { return List.copyOf(actors); }

    /**
     * Ownership here is only membership in this battle's list; no token is checked.
     */
    public boolean owns(Entity entity) { return actors.contains(entity); }

    public boolean active() { return started && !paused && !complete(); }

    /**
     * The count of 3 matches the number of guests start spawns, and this stays false before start.
     */
    public boolean complete() { return started && defeated.size() == 3; }

    /**
     * True when a guest is removed by any means other than a death passed to died.
     */
    public boolean missingActor() {
        return started && actors.stream().anyMatch(actor -> actor.isRemoved() && !defeated.contains(actor.getUUID()));
    }

    void start() {
        // Calling start twice does not spawn a second set of guests.
        if (started) return;
        for (int variant = 0; variant < 3; variant++) {
            CarnivalEntity actor = ModCarnivalEntities.CARNIVAL.get().create(arena, EntitySpawnReason.EVENT);
            if (actor == null) throw new IllegalStateException("Could not create Carnival guest");
            actor.bindChallenge(token, player, variant);
            // Variants 0, 1 and 2 get z offsets of -1, 0 and +1 times the spacing, all at the same
            // x offset, at y 65 and facing yaw 90.
            actor.snapTo(center.x() + TailorArenaLayout.ENEMIES_X, 65.0, center.z() + (variant - 1) * TailorArenaLayout.ENEMY_SPACING, 90.0F, 0.0F);
            actors.add(actor);
            if (!arena.noCollision(actor) || !arena.addFreshEntity(actor)) {
                throw new IllegalStateException("Carnival guest spawn was obstructed");
            }
        }
        started = true;
    }

    void died(Entity actor) {
        if (owns(actor)) defeated.add(actor.getUUID());
    }

    /**
     * Nothing here clears paused, so active stays false from then on.
     */
    void pauseForExit() {
        paused = true;
        actors.forEach(CarnivalEntity::pauseForExit);
    }

    void close() {
        pauseForExit();
        actors.forEach(Entity::discard);
        actors.clear();
    }
}
