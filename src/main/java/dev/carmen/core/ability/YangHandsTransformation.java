/*
 * Runs Yang's giant-hands form from a held input and the player's IndexPrescripts stack count.
 * Holding for HOLD_TICKS, with the same main-hand stack, in the same level, while canBegin holds,
 * sets YANG_TRANSFORMED, records a burst tick and emits the Furioso burst. A short release instead
 * requests a prescript. refresh, called from input and every tick, ends the form once stacks fall
 * to REVERT_STACKS or below, or when eligibility is lost. State is the HELD weak map plus the
 * TRANSFORMED, CHARGE and BURST attachments.
 */
package dev.carmen.core.ability;

import dev.carmen.combat.FuriosoBurst;
import dev.carmen.combat.YangGiantHands;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Hold-to-transform state for Yang's giant hands; a short press requests a prescript instead. */
public final class YangHandsTransformation {
    public static final int HOLD_TICKS = 20;
    /**
     * Starting needs at least 6 stacks, and the form ends at 3 or fewer, so it survives stack
     * counts of 4 and above.
     */
    public static final int START_STACKS = 6;
    public static final int REVERT_STACKS = 3;
    private static final Map<ServerPlayer, Hold> HELD = new WeakHashMap<>();

    /**
     * The main-hand stack is kept by reference and later compared by identity, so swapping items
     * interrupts the hold. consumed stops further transform attempts; interrupted blocks the
     * short-press prescript.
     */
    private static final class Hold {
        final long started;
        final Level level;
        final ItemStack stack;
        boolean consumed;
        boolean interrupted;

        Hold(ServerPlayer player, long tick) {
            started = tick;
            level = player.level();
            stack = player.getMainHandItem();
        }
    }

    public static boolean eligible(ServerPlayer player) {
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()) {
            return false;
        }
        var data = PlayerDataManager.get(player);
        var catalog = CatalogLoader.current();
        // All three skills must be learned, present in the catalog and enabled; any one missing
        // fails.
        for (String id : List.of(
                "carmen:index", "carmen:yang_bismok", "carmen:rnfmabj")) {
            var skill = catalog.skills().get(id);
            if (!data.hasSkill(id) || skill == null || skill.disabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-server players rely on the attachment alone. On the server the flag also needs
     * eligibility and more than REVERT_STACKS stacks, so this can read false until refresh clears
     * the flag.
     */
    public static boolean active(Player player) {
        return player.getData(ModAttachments.YANG_TRANSFORMED)
                && (!(player instanceof ServerPlayer server)
                || (eligible(server)
                && IndexPrescripts.stacks(server) > REVERT_STACKS));
    }

    private static boolean canBegin(ServerPlayer player) {
        return eligible(player)
                && !active(player)
                && IndexPrescripts.stacks(player) >= START_STACKS
                && YangGiantHands.canOperate(player);
    }

    public static void input(ServerPlayer player, boolean held, boolean cancel, long tick) {
        // Refreshing first drops a form that has become stale before the input is handled.
        refresh(player);
        if (cancel) {
            cancelInput(player);
            return;
        }
        if (!eligible(player)) {
            return;
        }
        if (held) {
            if (!HELD.containsKey(player)) {
                Hold hold = new Hold(player, tick);
                // A press that cannot begin still records a hold, marked consumed with no charge
                // shown, so its release can still request a prescript.
                hold.consumed = !canBegin(player);
                HELD.put(player, hold);
                if (!hold.consumed) {
                    player.setData(ModAttachments.YANG_TRANSFORM_CHARGE, tick);
                }
            }
            return;
        }

        Hold hold = HELD.get(player);
        if (hold == null) {
            return;
        }
        // Advancing first lets a hold that has just reached HOLD_TICKS transform instead of
        // counting as a short press.
        advance(player, tick);
        if (HELD.remove(player) == hold) {
            player.setData(ModAttachments.YANG_TRANSFORM_CHARGE, -1L);
            // Example: press at 100 and release at 115 gives 15 ticks, under 20, so a prescript is
            // requested; at 120 the transform has already fired and nothing is requested.
            if (!hold.interrupted && tick >= hold.started && tick - hold.started < HOLD_TICKS
                    && hold.level == player.level() && hold.stack == player.getMainHandItem()
                    && YangGiantHands.canOperate(player)) {
                IndexPrescripts.request(player);
            }
        }
    }

    public static void advance(ServerPlayer player, long tick) {
        // While the Book form is active, any hold and charge are dropped every tick.
        if (BookEgoTransformation.active(player)) {
            HELD.remove(player);
            player.setData(ModAttachments.YANG_TRANSFORM_CHARGE, -1L);
            return;
        }
        refresh(player);
        long burst = player.getData(ModAttachments.YANG_TRANSFORM_BURST);
        // The burst mark lasts 8 ticks, and resets at once if time runs backwards.
        if (burst >= 0 && (tick < burst || tick - burst >= 8)) {
            player.setData(ModAttachments.YANG_TRANSFORM_BURST, -1L);
        }

        Hold hold = HELD.get(player);
        // Consumed holds only wait for release.
        if (hold == null || hold.consumed) {
            return;
        }
        // A level change, a different stack, time running backwards or losing canBegin interrupts
        // the hold, which also cancels the prescript on release.
        if (hold.level != player.level() || hold.stack != player.getMainHandItem()
                || tick < hold.started || !canBegin(player)) {
            hold.consumed = true;
            hold.interrupted = true;
            player.setData(ModAttachments.YANG_TRANSFORM_CHARGE, -1L);
            return;
        }
        if (tick - hold.started < HOLD_TICKS) {
            return;
        }

        // Completion: the hold is consumed, so releasing later neither transforms again nor
        // requests a prescript.
        hold.consumed = true;
        player.setData(ModAttachments.YANG_TRANSFORM_CHARGE, -1L);
        player.setData(ModAttachments.YANG_TRANSFORMED, true);
        player.setData(ModAttachments.YANG_TRANSFORM_BURST, tick);
        YangGiantHands.refresh(player);
        FuriosoBurst.emitYang(player);
    }

    public static void refresh(ServerPlayer player) {
        if (!eligible(player)) {
            clear(player);
        } else if (player.getData(ModAttachments.YANG_TRANSFORMED)
                && IndexPrescripts.stacks(player) <= REVERT_STACKS) {
            player.setData(ModAttachments.YANG_TRANSFORMED, false);
            player.setData(ModAttachments.YANG_TRANSFORM_BURST, -1L);
            YangGiantHands.clear(player);
        }
    }

    private static void cancelInput(ServerPlayer player) {
        HELD.remove(player);
        // The charge is written only when it is not already -1.
        if (player.getData(ModAttachments.YANG_TRANSFORM_CHARGE) != -1) {
            player.setData(ModAttachments.YANG_TRANSFORM_CHARGE, -1L);
        }
    }

    /**
     * Removes the hold and the charge, turns the form off and clears the hands, writing each
     * attachment only when it differs.
     */
    public static void clear(ServerPlayer player) {
        cancelInput(player);
        if (player.getData(ModAttachments.YANG_TRANSFORMED)) {
            player.setData(ModAttachments.YANG_TRANSFORMED, false);
        }
        if (player.getData(ModAttachments.YANG_TRANSFORM_BURST) != -1) {
            player.setData(ModAttachments.YANG_TRANSFORM_BURST, -1L);
        }
        YangGiantHands.clear(player);
    }

    /**
     * Unlike clear, this leaves YANG_TRANSFORMED as it is; refresh later turns it off if the
     * stacks or eligibility no longer support it.
     */
    private static void leave(ServerPlayer player) {
        cancelInput(player);
        player.setData(ModAttachments.YANG_TRANSFORM_BURST, -1L);
        YangGiantHands.clear(player);
    }

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                advance(player, player.level().getGameTime());
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) leave(player);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) leave(player);
        });
        // Runs at LOWEST priority so a cancelled death keeps the form; a real death clears it
        // fully.
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
                clear(player);
            }
        });
        bus.addListener((ServerStoppedEvent event) -> HELD.clear());
    }

    private YangHandsTransformation() {}
}
