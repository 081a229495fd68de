// Stand-in for Minecraft's EntitySelector: picks one player by name, UUID, @s (the source) or @p (the nearest).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public record EntitySelector(String token) {
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = switch (token) {
            case "@s" -> source.getEntity() instanceof ServerPlayer self ? self : null;
            // Without a source entity @p finds nobody here; Minecraft measures from the source's
            // position.
            case "@p" -> source.getEntity() == null ? null : source.getServer().getPlayerList().getPlayers().stream()
                    .filter(player -> player.level() == source.getEntity().level())
                    .min(Comparator.comparingDouble(player -> player.distanceToSqr(source.getEntity()))).orElse(null);
            // Names match case-sensitively here; Minecraft ignores case.
            default -> source.getServer().getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().name().equals(token) || player.getStringUUID().equals(token))
                    .findFirst().orElse(null);
        };
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
