/*
 * Turns a held input into toggling the red mist form and keeps the form's flag, timers and
 * attribute bonuses in line with eligibility. A press records a Hold, and advance, run on each
 * player tick, triggers it once HOLD_TICKS have passed: it enters the form only on a full gauge
 * and leaves it on a later hold. A release before then toggles IntoTheFray instead. The form flag,
 * charge start tick and burst tick live in player attachments, with -1 marking the two ticks as
 * unset. Logout, dimension change, death and loss of eligibility call clear here together with
 * RedMistGauge.clear.
 */
package dev.carmen.core.ability;

import dev.carmen.combat.FuriosoBurst;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.WeaponSounds;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.registry.ModAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RedMistTransformation {
    public static final String SKILL = "carmen:red_mist";
    public static final String GEBURA = "carmen:gebura";
    public static final String RESOLVE = "carmen:resolve_to_protect";
    public static final int HOLD_TICKS = 20;

    public static boolean gaugeBlocked(CallOfCarmenPlayerData progress) {
        // Learning Gebura without Resolve to Protect shuts the meter off; with both skills, or
        // neither, gaugeBlocked is false.
        return progress.hasSkill(GEBURA) && !progress.hasSkill(RESOLVE);
    }

    public static boolean meterAvailable(ServerPlayer player) {
        return eligible(player) && !gaugeBlocked(PlayerDataManager.get(player));
    }

    private static final Identifier SPEED = Identifier.parse("carmen:red_mist_form.speed");
    private static final Identifier ATTACK_SPEED = Identifier.parse("carmen:red_mist_form.attack_speed");
    /**
     * Pending holds by player; an entry lasts from a press until release, cancel or clear.
     */
    private static final Map<ServerPlayer, Hold> HELD = new WeakHashMap<>();

    /**
     * started and level pin down the press, and triggered stops the hold action from firing twice
     * and tells the release not to toggle IntoTheFray.
     */
    private static final class Hold {
        final long started;
        final Level level;
        boolean triggered;

        Hold(ServerPlayer player, long tick) {
            this.started = tick;
            this.level = player.level();
        }
    }

    /**
     * The skill must exist in the loaded catalog, be enabled and be learned, and the player must
     * be alive, present and not a spectator.
     */
    public static boolean eligible(ServerPlayer player) {
        Definitions.Skill skill = CatalogLoader.current().skills().get(SKILL);
        return player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && skill != null
                && !skill.disabled()
                && PlayerDataManager.get(player).hasSkill(SKILL);
    }

    public static boolean hasResolve(ServerPlayer player) {
        // The same id as RESOLVE.
        String id = "carmen:resolve_to_protect";
        Definitions.Skill skill = CatalogLoader.current().skills().get(id);
        return skill != null && !skill.disabled()
                && PlayerDataManager.get(player).hasSkill(id);
    }

    public static boolean active(Entity entity) {
        // Non-players are never active; for players the flag is the RED_MIST_TRANSFORMED
        // attachment.
        return entity instanceof Player
                && entity.getData(ModAttachments.RED_MIST_TRANSFORMED);
    }

    public static boolean isActive(Entity entity) {
        return active(entity);
    }

    public static void request(ServerPlayer player, RedMistNetwork.Hold request) {
        input(player, request.held(), request.cancel(), player.level().getGameTime());
    }

    public static void input(ServerPlayer player, boolean held, boolean cancel,
            long tick) {
        // Cancel drops the hold and both effect ticks but leaves the form and the gauge as they
        // are.
        if (cancel) {
            HELD.remove(player);
            clearEffects(player);
            return;
        }
        // Losing eligibility ends the form and wipes the gauge.
        if (!eligible(player)) {
            clear(player);
            RedMistGauge.clear(player);
            return;
        }
        if (held) {
            // Repeated held packets keep the first press time, so only a new press starts a hold.
            if (!HELD.containsKey(player)) {
                HELD.put(player, new Hold(player, tick));
                clearEffects(player);
                // The charge tick is set only when this hold could transform: meter open, not in
                // the form, and gauge at MAX.
                if (meterAvailable(player) && !active(player) && RedMistGauge.full(player)) {
                    player.setData(ModAttachments.RED_MIST_CHARGE, tick);
                }
            }
            return;
        }
        Hold hold = HELD.get(player);
        if (hold == null) {
            return;
        }
        // Advancing first lets a hold that reached HOLD_TICKS trigger on the release tick instead
        // of counting as a tap.
        advance(player, tick);
        // A release before triggering toggles IntoTheFray; the identity check skips the toggle if
        // advance cleared or replaced the hold.
        if (HELD.remove(player) == hold && !hold.triggered) {
            clearEffects(player);
            IntoTheFray.toggle(player, tick);
        }
    }

    public static void advance(ServerPlayer player, long tick) {
        if (!eligible(player)) {
            clear(player);
            RedMistGauge.clear(player);
            return;
        }
        // The gauge catches up first and may already end the form through its own clear calls.
        RedMistGauge.tick(player, tick);
        // While the Book EGO form is active, holds are dropped and the red mist form cannot be
        // toggled.
        if (BookEgoTransformation.active(player)) {
            HELD.remove(player);
            clearEffects(player);
            return;
        }
        if (!meterAvailable(player) && active(player)) {
            clear(player);
            return;
        }
        long burst = player.getData(ModAttachments.RED_MIST_BURST);
        // The burst tick is kept for 8 ticks, so a burst at 500 is reset at 508; a burst stamped
        // later than the current tick is reset at once.
        if (burst >= 0L && (tick < burst || tick - burst >= 8L)) {
            player.setData(ModAttachments.RED_MIST_BURST, -1L);
        }
        Hold hold = HELD.get(player);
        if (hold == null) {
            return;
        }
        // A hold seen in another level, or one whose start is later than now, ends the form and
        // drops the hold.
        if (hold.level != player.level() || tick < hold.started) {
            clear(player);
            return;
        }
        // Triggers once, on the first advance at least 20 ticks after the press: a press at 100
        // fires at 120.
        if (hold.triggered || tick - hold.started < HOLD_TICKS) {
            return;
        }
        hold.triggered = true;
        player.setData(ModAttachments.RED_MIST_CHARGE, -1L);
        // Leaving the form needs only an open meter, while entering also needs a full gauge; a
        // failed attempt still counts as triggered, so the release will not toggle IntoTheFray.
        if (!meterAvailable(player)
                || !(active(player) || RedMistGauge.full(player))) {
            return;
        }
        // Flips the form, then brings the attributes and the gauge clocks in line with the new
        // state.
        player.setData(ModAttachments.RED_MIST_TRANSFORMED, !active(player));
        attributes(player);
        RedMistGauge.transformed(player, active(player), tick);
        if (active(player)) {
            // Entering stamps the burst tick, which advance clears 8 ticks later.
            player.setData(ModAttachments.RED_MIST_BURST, tick);
            FuriosoBurst.emitRedMist(player);
            WeaponSounds.kaliChange(player);
        }
    }

    public static void refresh(ServerPlayer player) {
        if (!meterAvailable(player)) {
            clear(player);
            RedMistGauge.clear(player);
        }
        // Attributes are rechecked even when nothing was cleared.
        attributes(player);
    }

    public static void clear(ServerPlayer player) {
        HELD.remove(player);
        clearEffects(player);
        if (active(player)) {
            player.setData(ModAttachments.RED_MIST_TRANSFORMED, false);
        }
        RedMistGauge.formEnded(player);
        attributes(player);
    }

    private static void attributes(ServerPlayer player) {
        // Each modifier is ADD_MULTIPLIED_TOTAL 0.3, so a final value of 0.1 becomes 0.13 while
        // active and eligible, and it is removed otherwise; the hasModifier check keeps repeat
        // calls from adding it twice.
        Map<Holder<Attribute>, Identifier> attributes = Map.of(
                Attributes.MOVEMENT_SPEED, SPEED,
                Attributes.ATTACK_SPEED, ATTACK_SPEED);
        attributes.forEach((attribute, id) -> {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) {
                return;
            }
            if (active(player) && eligible(player)) {
                if (!instance.hasModifier(id)) {
                    instance.addTransientModifier(new AttributeModifier(id, 0.3,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else {
                instance.removeModifier(id);
            }
        });
    }

    private static void clearEffects(ServerPlayer player) {
        // Writes only the attachments that are not already -1.
        if (player.getData(ModAttachments.RED_MIST_CHARGE) != -1L) {
            player.setData(ModAttachments.RED_MIST_CHARGE, -1L);
        }
        if (player.getData(ModAttachments.RED_MIST_BURST) != -1L) {
            player.setData(ModAttachments.RED_MIST_BURST, -1L);
        }
    }

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Calling advance on every server player tick drives hold timing, burst expiry and
                // gauge costs.
                advance(player, player.level().getGameTime());
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clear(player);
                RedMistGauge.clear(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clear(player);
                RedMistGauge.clear(player);
            }
        });
        // With LOWEST priority and the isCanceled check, a death cancelled by another listener
        // keeps the form and the gauge.
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (!event.isCanceled()
                    && event.getEntity() instanceof ServerPlayer player) {
                clear(player);
                RedMistGauge.clear(player);
            }
        });
        // Drops all pending holds when the server stops.
        bus.addListener((ServerStoppedEvent event) -> HELD.clear());
    }

    private RedMistTransformation() {
    }
}
