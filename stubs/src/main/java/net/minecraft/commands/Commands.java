// Stand-in for Minecraft's Commands: the server's command dispatcher and the builders commands are made with.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The dispatcher with the game's own commands that the mod's players use: /reload, for operators. */
    public Commands() {
        dispatcher.register(literal("reload").requires(hasPermission(LEVEL_GAMEMASTERS)).executes(context -> {
            CommandSourceStack source = context.getSource();
            source.sendSuccess(() -> Component.translatable("commands.reload.success"), true);
            source.getServer().reloadResources().exceptionally(failure -> {
                LogUtils.getLogger().warn("Failed to execute reload", failure);
                source.sendFailure(Component.translatable("commands.reload.failure"));
                return null;
            });
            return 0;
        }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading slash is dropped); failures are told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Minecraft sends the error's raw message plus a separate line marking where in the
            // input parsing failed; here only one message is sent.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // Minecraft sends the translatable command.failed message instead of this English
            // text.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
