/*
 * Runs a timed, server-side combat transformation for a player and restores them afterwards. cast
 * saves the player's health and absorption, swaps in a fixed health pool and stores a Session in
 * SESSIONS; advance steps that Session once per game tick, and input turns client button packets
 * into attacks or the Will charge. Every change is copied into the MAGICAL_GIRLS attachment by
 * sync, which is what active and the client-side checks read. The listeners in register stop
 * healing and death while transformed: lethal damage or death calls end instead, which puts back
 * the saved health, and the damage source is kept in DEPLETED until the server tick ends.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.NihilActorEntity;
import dev.carmen.boss.NihilAuxiliaryEntity;
import dev.carmen.boss.NihilMotion;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.player.CrimsonScarRecovery;
import dev.carmen.core.player.MagicalGirlsState;
import dev.carmen.network.MagicalGirlsNetwork;
import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MagicalGirlsTransformation {
    public static final int DURATION = 1200;
    /**
     * Ticks a left or Will press must be held before it counts as a charge; advance checks this
     * while the button is still down, and the left-release branch of input checks it again.
     */
    public static final int HOLD_TICKS = 8;
    public static final int SWORD_COOLDOWN = 100;
    public static final float HEALTH = 200.0F;
    /**
     * Taken from remaining when the Will burst fires; with a full 1200-tick timer that is a
     * quarter of it.
     */
    public static final int WILL_TIME_COST = 300;
    public static final float WILL_DAMAGE = 60.0F;
    /**
     * Quick taps pick from this pool, skipping lastMelee. Only an attack in this list can have
     * another attack queued behind it, and a new left press is accepted during it.
     */
    public static final List<NihilCombatRules.Attack> MELEE =
            List.of(NihilCombatRules.Attack.PUNCH_FIRST, NihilCombatRules.Attack.PUNCH_SECOND, NihilCombatRules.Attack.PUNCH_THIRD, NihilCombatRules.Attack.HAMMER_VERTICAL, NihilCombatRules.Attack.HAMMER_HORIZONTAL);
    /**
     * Weak keys do not keep a player object alive; logout, clone and death still remove entries
     * through end.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Holds the source of the hit that emptied the health pool, for depleted. It is cleared after
     * every server tick, so a match holds only within that tick.
     */
    private static final Map<ServerPlayer, DamageSource> DEPLETED = new WeakHashMap<>();

    private MagicalGirlsTransformation() {
    }

    /**
     * Reads the synced attachment rather than SESSIONS, so it also works for players without a
     * server Session.
     */
    public static boolean active(Entity entity) {
        return entity instanceof Player && entity.hasData(ModAttachments.MAGICAL_GIRLS) && entity.getData(ModAttachments.MAGICAL_GIRLS).active();
    }

    /**
     * On the server, movement is locked only while Will is charging and not in its moving phase.
     * For other players it falls back to the synced willOfNihil flag.
     */
    public static boolean movementLocked(Entity entity) {
        if (entity instanceof ServerPlayer p) {
            Session session = SESSIONS.get(p);
            return session != null && session.will && !session.moving;
        }
        return entity instanceof Player && entity.getData(ModAttachments.MAGICAL_GIRLS).willOfNihil();
    }

    /**
     * Returns null whenever movement is not locked, so a non-null result means the player should
     * be pinned at willPosition.
     */
    public static Vec3 frozenPosition(ServerPlayer player) {
        Session session = SESSIONS.get(player);
        return session != null && session.will && !session.moving ? session.willPosition : null;
    }

    /**
     * Fails without changing anything if the book is unusable, on cooldown, not on the page set
     * with id "nihil", or its ego is not ready. Health and absorption are saved before they are
     * overwritten, so end can put them back.
     */
    public static boolean cast(ServerPlayer player) {
        if (!AbnormalityBookAbilities.usable(player) || player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() > 0) {
            return false;
        }
        ItemStack book = AbnormalityBook.equippedStack(player);
        AbnormalityBookProgress progress = player.getData(ModAttachments.ABNORMALITY_BOOK);
        if (!AbnormalityPages.SETS.get(AbnormalityPages.selected(book)).id().equals("nihil") || !AbnormalityPages.egoReady(player, book, progress)) {
            return false;
        }
        // Cancels menus, riding, gliding and every other ability so none of them keeps running
        // during the transformation.
        player.closeContainer();
        player.stopUsingItem();
        player.stopRiding();
        player.stopFallFlying();
        ActionController.cancel(player);
        IntoTheFray.cancel(player);
        AbnormalityBookAbilities.cancelTargeting(player);
        BenevolenceRay.stop(player);
        HappinessPath.stop(player);
        player.setData(ModAttachments.MAGICAL_GIRLS_RECOVERY, new CrimsonScarRecovery(player.getHealth(), player.getAbsorptionAmount()));
        Session session = new Session(player);
        session.yaw = player.getYRot();
        session.pitch = player.getXRot();
        SESSIONS.put(player, session);
        sync(player, session);
        player.setHealth(HEALTH);
        player.setAbsorptionAmount(0.0F);
        player.setData(ModAttachments.ABNORMALITY_BOOK, progress.castEgo("nihil"));
        return true;
    }

    /**
     * Can be called more than once: it returns at once when there is no active state, no saved
     * recovery and no Session. The state is reset to EMPTY before health is restored. Restored
     * health is capped at the max health at that moment, so a saved 18 with max 20 gives back 18.
     */
    public static void end(ServerPlayer player) {
        if (!active(player) && !player.hasData(ModAttachments.MAGICAL_GIRLS_RECOVERY) && !SESSIONS.containsKey(player)) {
            return;
        }
        Session session = SESSIONS.remove(player);
        if (session != null) {
            clearCombat(session);
        }
        player.setData(ModAttachments.MAGICAL_GIRLS, MagicalGirlsState.EMPTY);
        CrimsonScarRecovery original = player.getData(ModAttachments.MAGICAL_GIRLS_RECOVERY);
        // Only restores when the stored recovery is marked pending.
        if (original.pending()) {
            player.setHealth(Math.min(original.health(), player.getMaxHealth()));
            player.setAbsorptionAmount(Math.max(0.0F, original.absorption()));
        }
        player.removeData(ModAttachments.MAGICAL_GIRLS_RECOVERY);
    }

    /**
     * Discards the summoned swords and any beam, so these entities do not outlive the attack or
     * the Session.
     */
    private static void clearCombat(Session session) {
        cancelAttack(session);
        session.swords.forEach(Entity::discard);
        session.swords.clear();
        session.flights.clear();
    }

    /**
     * Puts every input and attack field back to idle; -1 in leftAt and willAt means no press is
     * being held.
     */
    private static void cancelAttack(Session session) {
        session.attack = null;
        session.queued = null;
        session.leftAt = -1L;
        session.leftConsumed = false;
        session.locked = false;
        session.will = false;
        session.burst = false;
        session.willAt = -1L;
        session.willConsumed = false;
        if (session.beam != null) {
            session.beam.discard();
            session.beam = null;
        }
    }

    /**
     * Runs once per game tick. The lastTick guard makes repeat calls in the same tick do nothing,
     * so the timer cannot drop twice.
     */
    public static void advance(ServerPlayer player, long gameTick) {
        Session session = SESSIONS.get(player);
        if (session == null) {
            if (active(player)) {
                end(player);
            }
            return;
        }
        if (gameTick <= session.lastTick) {
            return;
        }
        session.lastTick = gameTick;
        session.remaining = Math.max(0, session.remaining - 1);
        if (!player.isAlive() || player.isSpectator()) {
            end(player);
            return;
        }
        // When time runs out, pending presses and queued attacks are dropped. A running attack or
        // Will may still finish, and the check near the end of this method ends the Session once
        // both are idle.
        if (session.remaining == 0) {
            session.queued = null;
            session.leftAt = -1L;
            session.willAt = -1L;
            if (!session.will && session.attack == null) {
                end(player);
                return;
            }
        }
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        if (player.isUsingItem()) {
            player.stopUsingItem();
        }
        // While frozen or stunned, all combat is wiped and swords are held back another
        // SWORD_COOLDOWN ticks.
        if (BossExitMovement.challengeFrozen(player) || ZelkovaStatusEffects.isStunned(player)) {
            clearCombat(session);
            session.nextSwords = gameTick + SWORD_COOLDOWN;
            if (session.remaining == 0) {
                end(player);
            } else {
                sync(player, session);
            }
            return;
        }
        // Fires the charged punch while the button is still held: a press at tick 100 fires at
        // tick 108. leftConsumed stops the later release from firing it again.
        if (session.leftAt >= 0L && !session.leftConsumed && gameTick - session.leftAt >= HOLD_TICKS) {
            session.leftConsumed = true;
            request(player, session, NihilCombatRules.Attack.CHARGED_PUNCH, gameTick);
        }
        // The Will hold is used up even if an attack is running, so it is lost rather than
        // delayed.
        if (session.willAt >= 0L && !session.willConsumed && gameTick - session.willAt >= HOLD_TICKS) {
            session.willConsumed = true;
            if (session.attack == null && !session.will && session.leftAt < 0L) beginWill(player, session, gameTick);
        }
        // Will timeline, counted from startedAt: the burst fires at 61 ticks and the charge ends
        // at 129. The burst costs WILL_TIME_COST, so 500 remaining becomes 200 and 200 becomes 0,
        // which ends the Session once the Will finishes.
        if (session.will) {
            MagicalGirlsCombat.floatWill(player, session, gameTick);
            if (!session.burst && gameTick - session.startedAt >= 61L) {
                session.burst = true;
                MagicalGirlsCombat.burst(player, session, gameTick);
                // The burst can end the transformation, for example by a lethal hit, so the
                // now-removed Session must not be touched further.
                if (!active(player)) return;
                session.remaining = Math.max(0, session.remaining - WILL_TIME_COST);
            }
            if (gameTick - session.startedAt >= 129L) {
                session.will = false;
                session.locked = false;
            }
        } else if (session.attack != null) {
            MagicalGirlsCombat.advance(player, session, gameTick);
            if (!active(player)) return;
            // The small epsilon lets floating-point rounding of the elapsed seconds still reach
            // the clip length. A queued attack then starts in the same tick, as long as time
            // remains.
            if (session.seconds + 1.0E-8D >= NihilMotion.duration(clip(session.attack))) {
                session.attack = null;
                session.locked = false;
                if (session.beam != null) {
                    session.beam.discard();
                    session.beam = null;
                }
                if (session.queued != null && session.remaining > 0) {
                    var next = session.queued;
                    session.queued = null;
                    begin(player, session, next, gameTick);
                }
            }
        }
        if (session.remaining == 0 && !session.will && session.attack == null) {
            end(player);
            return;
        }
        // No swords are summoned once the timer reaches zero.
        if (session.remaining > 0) {
            MagicalGirlsCombat.swords(player, session, gameTick);
        }
        sync(player, session);
    }

    public static void input(ServerPlayer player, MagicalGirlsNetwork.Input input) {
        input(player, input, player.level().getGameTime());
    }

    /**
     * Rejects packets with non-finite angles or a pitch beyond ±90. Operations: 0 left press, 1
     * left release, 2 magic mark, 3 clear all holds, 4 Will press, 5 Will release. Operations 3
     * and 5 are handled before the timer and stun checks, so held state can always be cleared.
     */
    public static void input(ServerPlayer player, MagicalGirlsNetwork.Input input, long gameTick) {
        Session session = SESSIONS.get(player);
        if (session == null || !active(player) || !Float.isFinite(input.yaw()) || !Float.isFinite(input.pitch()) || Math.abs(input.pitch()) > 90.0F) {
            return;
        }
        if (input.operation() == 3) {
            session.leftAt = -1L;
            session.leftConsumed = false;
            session.queued = null;
            session.willAt = -1L;
            session.willConsumed = false;
            return;
        }
        if (input.operation() == 5) {
            session.willAt = -1L;
            session.willConsumed = false;
            return;
        }
        if (session.remaining == 0 || !player.isAlive() || player.isSpectator() || BossExitMovement.challengeFrozen(player) || ZelkovaStatusEffects.isStunned(player)) return;
        switch (input.operation()) {
            case 0 -> {
                // A left press is refused during Will, during any hold, and during an attack
                // outside MELEE.
                if (session.will || session.willAt >= 0L || session.leftAt >= 0L || session.attack != null && !MELEE.contains(session.attack)) return;
                session.leftAt = gameTick;
                session.leftConsumed = false;
            }
            case 1 -> {
                if (session.leftAt < 0L) return;
                // If the charge already fired, releasing does nothing more. Otherwise a hold of 8
                // ticks or more gives a charged punch. A shorter tap picks at random from MELEE
                // without lastMelee: four choices, or all five before any melee has been used.
                if (!session.leftConsumed) {
                    if (gameTick - session.leftAt >= HOLD_TICKS) {
                        request(player, session, NihilCombatRules.Attack.CHARGED_PUNCH, gameTick);
                    } else if (session.queued == null) {
                        var pool = MELEE.stream().filter(attack -> attack != session.lastMelee).toList();
                        request(player, session, pool.get(player.getRandom().nextInt(pool.size())), gameTick);
                    }
                }
                session.leftAt = -1L;
                session.leftConsumed = false;
            }
            case 2 -> {
                if (!session.will && session.willAt < 0L && session.attack == null && session.leftAt < 0L) {
                    begin(player, session, input.back() ? NihilCombatRules.Attack.MAGIC_MARK_2 : NihilCombatRules.Attack.MAGIC_MARK_1, gameTick);
                }
            }
            case 4 -> {
                if (session.willAt >= 0L || session.will || session.attack != null || session.leftAt >= 0L) return;
                session.willAt = gameTick;
                session.willConsumed = false;
            }
            default -> {
            }
        }
        sync(player, session);
    }

    /**
     * Starts the attack at once when idle. Otherwise it is queued only behind a melee attack, with
     * room for one queued attack; later requests are dropped.
     */
    private static void request(ServerPlayer player, Session session, NihilCombatRules.Attack attack, long gameTick) {
        if (session.attack == null) {
            begin(player, session, attack, gameTick);
        } else if (MELEE.contains(session.attack) && session.queued == null) {
            session.queued = attack;
        }
    }

    /**
     * Clears the per-attack progress and the struck set, so targets hit by the previous attack can
     * be hit again. A new attackGroup object gives each attack its own identity.
     */
    private static void begin(ServerPlayer player, Session session, NihilCombatRules.Attack attack, long gameTick) {
        session.attack = attack;
        session.startedAt = gameTick;
        session.seconds = 0.0D;
        session.progress = 0.0D;
        session.hitMask = 0;
        session.locked = false;
        session.yaw = player.getYRot();
        session.pitch = player.getXRot();
        session.struck.clear();
        session.attackGroup = new Object();
        session.path.clear();
        if (MELEE.contains(attack)) {
            session.lastMelee = attack;
        }
    }

    /**
     * Pins the player where they stand, with no velocity and no fall distance, and keeps that spot
     * as both willOrigin and willPosition.
     */
    private static void beginWill(ServerPlayer player, Session session, long gameTick) {
        session.will = true;
        session.burst = false;
        session.startedAt = gameTick;
        session.locked = true;
        session.willOrigin = player.position();
        session.willPosition = player.position();
        session.lift = 0.0D;
        session.ascentBlocked = false;
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0D;
        session.yaw = player.getYRot();
        session.pitch = player.getXRot();
        session.attackGroup = new Object();
        MagicalGirlsCombat.chargeSound(player);
    }

    public static String clip(NihilCombatRules.Attack attack) {
        return NihilMotion.clip(NihilActorEntity.Kind.JESTER, attack);
    }

    /**
     * The attack slot is encoded as 10 during Will, -1 when idle, and otherwise as the attack's
     * ordinal.
     */
    private static void sync(ServerPlayer player, Session session) {
        player.setData(ModAttachments.MAGICAL_GIRLS, new MagicalGirlsState(session.remaining, session.will ? 10 : session.attack == null ? -1 : session.attack.ordinal(), session.startedAt, session.yaw, session.pitch, session.locked));
    }

    /**
     * An entity is owned only if it is in the same level, its owner and session token match a live
     * Session, and it is that Session's sword or beam. Each cast makes a new token, so entities
     * left from an earlier cast fail the check.
     */
    public static boolean ownsAuxiliary(NihilAuxiliaryEntity entity) {
        return SESSIONS.entrySet().stream().anyMatch(entry -> entry.getKey().level() == entity.level() && entry.getKey().getUUID().equals(entity.ownerId()) && entry.getValue().token.equals(entity.sessionId()) && (entry.getValue().swords.contains(entity) || entry.getValue().beam == entity));
    }

    /**
     * Fixed values while transformed: 200 max health, 0.14 speed, full knockback resistance, and
     * no armor, toughness or absorption cap. Any other attribute falls back to its registered
     * default, not the player's own base value.
     */
    public static double attribute(Holder<Attribute> attribute) {
        if (attribute.equals(Attributes.MAX_HEALTH)) return HEALTH;
        if (attribute.equals(Attributes.MOVEMENT_SPEED)) return 0.13999999999999999D;
        if (attribute.equals(Attributes.KNOCKBACK_RESISTANCE) || attribute.equals(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) return 1.0D;
        if (attribute.equals(Attributes.ARMOR)
                || attribute.equals(Attributes.ARMOR_TOUGHNESS)
                || attribute.equals(Attributes.MAX_ABSORPTION)) return 0.0D;
        return attribute.value().getDefaultValue();
    }

    /**
     * Compares by reference, so only the exact event source recorded this tick matches.
     */
    public static boolean depleted(ServerPlayer player, DamageSource source) {
        return DEPLETED.get(player) == source;
    }

    /**
     * Health at zero or below after damage ends the transformation, and end then restores the
     * health saved at cast.
     */
    public static void finishDamage(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer p && active(p) && p.getHealth() <= 0.0F) {
            DEPLETED.put(p, event.getSource());
            end(p);
        }
    }

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) advance(player, player.level().getGameTime());
        });
        bus.addListener(EventPriority.HIGHEST, MagicalGirlsTransformation::finishDamage);
        // Cancelled at HIGHEST priority, so a transformed player's death is replaced by ending the
        // transformation.
        bus.addListener(EventPriority.HIGHEST, (LivingDeathEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && active(player)) {
                event.setCanceled(true);
                DEPLETED.put(player, event.getSource());
                end(player);
            }
        });
        bus.addListener(EventPriority.HIGHEST, (LivingHealEvent event) -> {
            if (active(event.getEntity())) event.setCanceled(true);
        });
        // Both the old and the new player entity are ended, so neither keeps a Session or a
        // leftover recovery.
        bus.addListener(EventPriority.HIGHEST, (PlayerEvent.Clone event) -> {
            if (event.getOriginal() instanceof ServerPlayer original) end(original);
            if (event.getEntity() instanceof ServerPlayer player) end(player);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) end(player);
        });
        // The Session survives respawn, but combat is cleared and lastTick is set to now, so
        // advance skips the current tick and swords wait a full cooldown.
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                Session session = SESSIONS.get(player);
                if (session != null) {
                    clearCombat(session);
                    session.lastTick = player.level().getGameTime();
                    session.nextSwords = session.lastTick + SWORD_COOLDOWN;
                    sync(player, session);
                }
            }
        });
        bus.addListener((ServerTickEvent.Post event) -> DEPLETED.clear());
        bus.addListener((ServerStoppedEvent event) -> {
            SESSIONS.values().forEach(MagicalGirlsTransformation::clearCombat);
            SESSIONS.clear();
            DEPLETED.clear();
        });
    }

    /**
     * Mutable per-cast state that only this class and its package read and write; token is unique
     * to each Session.
     */
    static final class Session {
        final UUID token = UUID.randomUUID();
        /**
         * Ticks left on the timer; advance lowers it by one each tick and the burst by
         * WILL_TIME_COST.
         */
        int remaining = 1200;
        int hitMask;
        long lastTick;
        long startedAt;
        long leftAt = -1L;
        long willAt = -1L;
        long nextSwords;
        long nextLaunch;
        NihilCombatRules.Attack attack;
        NihilCombatRules.Attack lastMelee;
        NihilCombatRules.Attack queued;
        boolean leftConsumed;
        boolean locked;
        boolean willConsumed;
        boolean will;
        boolean burst;
        boolean moving;
        boolean ascentBlocked;
        float yaw;
        float pitch;
        double seconds;
        double progress;
        Vec3 direction = Vec3.ZERO;
        Vec3 willOrigin;
        Vec3 willPosition;
        double lift;
        final Set<UUID> struck = new HashSet<>();
        Object attackGroup = new Object();
        final List<Vec3> path = new ArrayList<>();
        final List<NihilAuxiliaryEntity> swords = new ArrayList<>();
        /**
         * Launch data for each sword, keyed by entity; it is emptied with the swords in
         * clearCombat.
         */
        final Map<NihilAuxiliaryEntity, Flight> flights = new HashMap<>();
        NihilAuxiliaryEntity beam;

        /**
         * The first swords become available SWORD_COOLDOWN ticks after the cast.
         */
        Session(ServerPlayer player) {
            this.lastTick = player.level().getGameTime();
            this.nextSwords = this.lastTick + SWORD_COOLDOWN;
        }
    }

    /**
     * Where a sword was launched from, its direction, and the game tick of its launch.
     */
    record Flight(Vec3 origin, Vec3 direction, long launchedAt) {
    }
}
