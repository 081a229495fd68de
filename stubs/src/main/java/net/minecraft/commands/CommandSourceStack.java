// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission, and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel, boolean silent) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    /** The server console: every permission, feedback printed. */
    public static CommandSourceStack forServer(MinecraftServer server, ServerLevel level) {
        return new CommandSourceStack(server, level, null, 4, false);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, entity, permissionLevel, true);
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * broadcastToAdmins is ignored here; Minecraft also relays the message to online operators
     * when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) tell(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) tell(message);
    }

    /** A player is sent the message; the console prints it. */
    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else if (entity == null) System.out.println(message.getString());
    }
}
