/*
 * Turns a held input into entering or leaving the Xiao form. input records a Hold when the key
 * goes down. advance, run from every player tick, settles the gauge, expires the burst mark and,
 * after HOLD_TICKS, toggles the form; entering needs a full gauge, leaving does not. Releasing
 * before the toggle activates FerventEmotions instead. A scripted story hold, started by
 * beginChallengeCharge and finished by completeChallengeCharge, ignores release and tick
 * completion and enters without a gauge check. Form state lives in the TRANSFORMED, CHARGE, BURST
 * and ORIGIN attachments plus speed modifiers. revert and clear reset that state, and login,
 * logout, death and server stop wipe it.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.WeaponSounds;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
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

public final class XiaoEgoTransformation {
    public static final String SKILL = "carmen:standing_alone";
    public static final int HOLD_TICKS = 20;
    private static final Identifier SPEED = Identifier.parse("carmen:xiao_ego_form.speed");
    private static final Identifier ATTACK_SPEED = Identifier.parse("carmen:xiao_ego_form.attack_speed");
    /**
     * At most one Hold per player; weak keys let unreferenced players drop out.
     */
    private static final Map<ServerPlayer, Hold> HELD = new WeakHashMap<>();

    /**
     * level pins the hold to the dimension where it began; triggered marks that the toggle point
     * passed, so release skips FerventEmotions; story marks a scripted challenge charge.
     */
    private static final class Hold {
        final long started;
        final Level level;
        boolean triggered;
        boolean story;

        Hold(ServerPlayer player, long tick) {
            started = tick;
            level = player.level();
        }
    }

    /**
     * A skill missing from the catalog or disabled makes every player ineligible; otherwise the
     * player needs the skill or an active FieryInvitationEgo.
     */
    public static boolean eligible(ServerPlayer player) {
        var skill = CatalogLoader.current().skills().get(SKILL);
        return player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && skill != null && !skill.disabled()
                && (PlayerDataManager.get(player).hasSkill(SKILL)
                || FieryInvitationEgo.active(player));
    }

    public static boolean active(Entity entity) {
        return entity instanceof Player
                && entity.getData(ModAttachments.XIAO_EGO_TRANSFORMED);
    }

    public static void input(ServerPlayer player, boolean held, boolean cancel, long tick) {
        // Cancel or a boss freeze drops a normal hold, but cancelInput keeps story holds.
        if (cancel || BossExitMovement.frozen(player)) {
            cancelInput(player);
            return;
        }
        if (!eligible(player)) {
            // Ineligibility wipes the form and also zeroes the gauge.
            clear(player);
            return;
        }
        if (held) {
            // Repeated held reports while the key stays down do not restart the hold's start tick.
            if (!HELD.containsKey(player)) {
                HELD.put(player, new Hold(player, tick));
                // CHARGE gets the press tick only when this hold could enter the form; -1 means no
                // charge is shown.
                if (!active(player) && XiaoEgoGauge.full(player)) {
                    player.setData(ModAttachments.XIAO_EGO_CHARGE, tick);
                }
            }
            return;
        }
        Hold hold = HELD.get(player);
        // Releasing does nothing to a story hold; only completeChallengeCharge or a cancel path
        // ends it.
        if (hold == null || hold.story) {
            return;
        }
        // Advancing first lets a hold that reaches HOLD_TICKS on this tick toggle instead of
        // counting as a short press.
        advance(player, tick);
        // The identity check fails if advance cleared the hold. Example: press at 100 and release
        // at 110 activates FerventEmotions, while a release at 125 finds the hold already
        // triggered.
        if (HELD.remove(player) == hold && !hold.triggered) {
            player.setData(ModAttachments.XIAO_EGO_CHARGE, -1L);
            FerventEmotions.activate(player);
        }
    }

    /** Per-player tick settlement and hold completion after HOLD_TICKS. */
    public static void advance(ServerPlayer player, long tick) {
        if (!eligible(player)) {
            clear(player);
            return;
        }
        // Gauge drain runs before the other checks and may already revert the form.
        XiaoEgoGauge.tick(player, tick);
        if (BookEgoTransformation.active(player)) {
            cancelInput(player);
            return;
        }
        if (BossExitMovement.frozen(player)) {
            cancelInput(player);
            return;
        }
        long burst = player.getData(ModAttachments.XIAO_EGO_BURST);
        // The burst mark lasts 20 ticks: set at 200, it resets at tick 220, or at once if the tick
        // is earlier than the mark.
        if (burst >= 0 && (tick < burst || tick - burst >= 20.0)) {
            player.setData(ModAttachments.XIAO_EGO_BURST, -1L);
        }

        Hold hold = HELD.get(player);
        if (hold == null) {
            return;
        }
        // Changing level mid-hold, or time running backwards, wipes the form and zeroes the gauge.
        if (hold.level != player.level() || tick < hold.started) {
            clear(player);
            return;
        }
        if (hold.story) {
            return;
        }
        // Triggered is set even when neither branch below applies, so a hold without a full gauge
        // still suppresses FerventEmotions on release.
        if (!hold.triggered && tick - hold.started >= HOLD_TICKS) {
            hold.triggered = true;
            player.setData(ModAttachments.XIAO_EGO_CHARGE, -1L);
            if (active(player) || XiaoEgoGauge.full(player)) {
                changeForm(player, !active(player), tick);
            }
        }
    }

    /**
     * Clears a normal hold and its charge display; story holds are left untouched.
     */
    private static void cancelInput(ServerPlayer player) {
        Hold hold = HELD.get(player);
        if (hold != null && hold.story) {
            return;
        }
        HELD.remove(player);
        player.setData(ModAttachments.XIAO_EGO_CHARGE, -1L);
    }

    private static void changeForm(ServerPlayer player, boolean transformed, long tick) {
        player.setData(ModAttachments.XIAO_EGO_CHARGE, -1L);
        // TRANSFORMED is written before attributes() runs, because that method reads it to add or
        // remove the modifiers.
        player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, transformed);
        XiaoEgoGauge.transformed(player, transformed, tick);
        attributes(player);
        // Only entering records the origin position and burst tick, plays the sound and emits the
        // eruption.
        if (transformed) {
            player.setData(ModAttachments.XIAO_EGO_ORIGIN, player.position());
            player.setData(ModAttachments.XIAO_EGO_BURST, tick);
            WeaponSounds.xiaoEgoChange(player);
            XiaoEgoEruption.emit(player);
        }
    }

    /** Starts a scripted challenge charge; does nothing if a hold is already in progress. */
    public static void beginChallengeCharge(ServerPlayer player) {
        // A story charge needs FieryInvitationEgo and no existing hold of either kind.
        if (!FieryInvitationEgo.active(player) || !eligible(player)
                || active(player) || HELD.containsKey(player)) {
            return;
        }
        long tick = player.level().getGameTime();
        Hold hold = new Hold(player, tick);
        hold.story = true;
        HELD.put(player, hold);
        player.setData(ModAttachments.XIAO_EGO_CHARGE, tick);
    }

    /** Completes the scripted challenge charge and enters the form without the gauge check. */
    public static void completeChallengeCharge(ServerPlayer player) {
        Hold hold = HELD.get(player);
        // Enters only for a story hold still in its starting level and not frozen; the gauge is
        // not checked here.
        if (hold == null || !hold.story || !FieryInvitationEgo.active(player)
                || !eligible(player) || BossExitMovement.frozen(player)
                || hold.level != player.level()) {
            return;
        }
        HELD.remove(player);
        changeForm(player, true, player.level().getGameTime());
    }

    public static void refresh(ServerPlayer player) {
        // Re-checks eligibility and reapplies or removes the speed modifiers to match the current
        // state.
        if (!eligible(player)) {
            clear(player);
        } else {
            attributes(player);
        }
    }

    /** Reverts any transient form state and fills the gauge for the challenge. */
    static void awakenForChallenge(ServerPlayer player) {
        // revert drops the clock first, then the gauge is written to MAX directly rather than
        // through XiaoEgoGauge.set.
        revert(player);
        player.setData(ModAttachments.XIAO_EGO_GAUGE, XiaoEgoGauge.MAX);
    }

    public static void clear(ServerPlayer player) {
        revert(player);
        // Unlike revert, this also zeroes the gauge and drops its clock.
        XiaoEgoGauge.clear(player);
    }

    public static void revert(ServerPlayer player) {
        // Removes any hold, story holds included, and resets every form attachment; dropping the
        // gauge clock forgets any attack owner, so a later finishAttack finds no clock and
        // returns.
        HELD.remove(player);
        player.setData(ModAttachments.XIAO_EGO_CHARGE, -1L);
        player.setData(ModAttachments.XIAO_EGO_BURST, -1L);
        player.removeData(ModAttachments.XIAO_EGO_ORIGIN);
        if (active(player)) {
            player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, false);
        }
        XiaoEgoGauge.transformed(player, false, player.level().getGameTime());
        attributes(player);
    }

    private static void attributes(ServerPlayer player) {
        // Each modifier adds 0.2 with ADD_MULTIPLIED_TOTAL, that is 20 percent on the final value,
        // and is transient, so it is never saved with the player.
        Map<Holder<Attribute>, Identifier> attributes = Map.of(
                Attributes.MOVEMENT_SPEED, SPEED,
                Attributes.ATTACK_SPEED, ATTACK_SPEED
        );
        attributes.forEach((attribute, id) -> {
            var instance = player.getAttribute(attribute);
            if (instance == null) {
                return;
            }
            if (active(player) && eligible(player)) {
                // The hasModifier check keeps repeated refreshes from adding the same id twice;
                // players without the attribute are skipped.
                if (!instance.hasModifier(id)) {
                    instance.addTransientModifier(new AttributeModifier(
                            id, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else {
                instance.removeModifier(id);
            }
        });
    }

    public static void register(IEventBus bus) {
        FieryInvitationEgo.register(bus);
        // advance runs after every player tick using the level's game time, which drives drain,
        // burst expiry and hold completion.
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                advance(player, player.level().getGameTime());
            }
        });
        // Login and logout both call clear, so the form and gauge never carry over between
        // sessions.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clear(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clear(player);
            }
        });
        // Runs at LOWEST priority so deaths cancelled by other listeners keep the form.
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
                clear(player);
            }
        });
        bus.addListener((ServerStoppedEvent event) -> HELD.clear());
    }

    private XiaoEgoTransformation() {}
}
