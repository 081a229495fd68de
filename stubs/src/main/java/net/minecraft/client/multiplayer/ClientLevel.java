// Stand-in for Minecraft's ClientLevel: the level as the client sees it, with its players and the entities to draw.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;

    /** A client overworld with its own registries. */
    public ClientLevel() {
    }

    public ClientLevel(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, RegistryAccess registryAccess) {
        super(dimension, dimensionType, registryAccess, true);
    }

    /** The blocks as the server's chunks bring them: those of the integrated server's level of this dimension, where there is one. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        Level level = server == null ? null : server.getLevel(dimension());
        return level == null ? super.getBlockState(pos) : level.getBlockState(pos);
    }

    /** The clock as the server's time packet sets it. */
    public void setTimeFromServer(long gameTime) {
        this.gameTime = gameTime;
    }

    public CardinalLighting cardinalLighting() {
        return cardinalLighting;
    }

    private final List<Runnable> lightUpdates = new ArrayList<>();

    /** Queues work to run once pending light updates are done; see {@link #runLightUpdates()}. */
    public void queueLightUpdate(Runnable task) {
        lightUpdates.add(task);
    }

    public void runLightUpdates() {
        List<Runnable> due = List.copyOf(lightUpdates);
        lightUpdates.clear();
        due.forEach(Runnable::run);
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(getAllEntities());
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (var player : super.players()) if (player instanceof AbstractClientPlayer client) players.add(client);
        return players;
    }
}
