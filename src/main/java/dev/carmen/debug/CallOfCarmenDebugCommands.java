/*
 * Registers the /carmen command tree for gamemaster-level sources: runtime verification, whole or
 * by group; Fiery Invitation arena scenes; adding to or setting the kill currency; and a status
 * dump of the caller's data. Currency changes build new player data, commit it and report the new
 * balance, and an overflow while adding is reported instead of committed.
 */
package dev.carmen.debug;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.carmen.boss.FieryInvitationSceneManager;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;

import java.util.HashMap;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class CallOfCarmenDebugCommands {
    private CallOfCarmenDebugCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root, so every subcommand below needs gamemaster level.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("carmen")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        LiteralArgumentBuilder<CommandSourceStack> verify = Commands.literal("verify")
                .executes(c -> FrameworkRuntimeVerification.run(c.getSource()));
        // Adds one literal per verification group alongside the bare verify, which runs every
        // group.
        for (String group : FrameworkRuntimeVerification.GROUPS) {
            verify.then(Commands.literal(group)
                    .executes(c -> FrameworkRuntimeVerification.run(c.getSource(), group)));
        }
        root.then(verify);
        LiteralArgumentBuilder<CommandSourceStack> fiery = Commands.literal("fiery");
        for (FieryInvitationSceneManager.Scene scene : FieryInvitationSceneManager.Scene.values()) {
            // Locale.ROOT keeps the lowercase scene names the same whatever the server's default
            // locale.
            fiery.then(Commands.literal(scene.name().toLowerCase(Locale.ROOT))
                    .executes(c -> FieryInvitationSceneManager.request(c.getSource().getPlayerOrException(), scene)
                            ? 1 : 0));
        }
        root.then(Commands.literal("arena").then(fiery));
        // Both passes add a currency literal; Brigadier merges children with the same name, so one
        // currency node holds add and set.
        for (String mode : new String[]{"add", "set"}) {
            root.then(Commands.literal("currency").then(Commands.literal(mode)
                    .then(Commands.argument("amount", LongArgumentType.longArg(0))
                            .executes(c -> change(c.getSource().getPlayerOrException(), mode,
                                    LongArgumentType.getLong(c, "amount")))
                            .then(Commands.argument("player", EntityArgument.player())
                                    .executes(c -> change(EntityArgument.getPlayer(c, "player"), mode,
                                            LongArgumentType.getLong(c, "amount")))))));
        }
        root.then(Commands.literal("status").executes(c -> {
            // Reports the selected tree, the purchased skill ids and the raw currency map.
            CallOfCarmenPlayerData data = PlayerDataManager.get(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.literal("Tree=" + data.selectedTree()
                    + "; skills=" + data.purchases().keySet()
                    + "; currencies=" + data.currencies()), false);
            return 1;
        }));
        event.getDispatcher().register(root);
    }

    /**
     * Returns 1 after a commit and 0 on overflow, with nothing committed because the commit comes
     * after the change.
     */
    private static int change(ServerPlayer p, String mode, long amount) {
        CallOfCarmenPlayerData data = PlayerDataManager.get(p);
        String id = CatalogLoader.current().balance().killCurrency();
        try {
            if (mode.equals("add")) data = CurrencyManager.add(data, id, amount);
            else {
                // The put goes into a fresh copy, so the existing data's map is untouched and set
                // replaces only the kill currency's balance.
                HashMap<String, Long> currencies = new HashMap<>(data.currencies());
                currencies.put(id, amount);
                data = data.withCurrencies(currencies);
            }
            PlayerDataManager.commit(p, data);
            p.sendSystemMessage(Component.translatable("message.carmen.currency_set",
                    data.balance(id)));
            return 1;
        } catch (ArithmeticException e) {
            // Only CurrencyManager.add can end up here, when the new balance would not fit.
            p.sendSystemMessage(Component.translatable("message.carmen.balance_overflow"));
            return 0;
        }
    }
}
