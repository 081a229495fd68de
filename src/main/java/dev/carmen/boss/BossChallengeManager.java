/*
 * Runs every private boss challenge on the server, from admission through arena preparation, the
 * fight and the return home. start reserves an arena slot, stores a return anchor on the player
 * and registers an Entry in ACTIVE. advanceFrame then drives each Entry's BossChallengeSession
 * once per server tick, alongside whichever encounter object the kind created. Session calls
 * return effect lists, and apply turns them into side effects such as spawning, music, refunds,
 * teleporting home and closing. Closing removes the Entry, so code that follows an apply call
 * re-checks ACTIVE before touching the Entry again. Event listeners added in register filter
 * damage, deaths, projectiles, totems, dimension travel and logins against the same ACTIVE map and
 * the shared frame counter.
 */
package dev.carmen.boss;

import com.mojang.logging.LogUtils;

import dev.carmen.combat.ActionController;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.FieryInvitationArenaLayout;
import dev.carmen.core.boss.FieryInvitationBurningLayout;
import dev.carmen.core.boss.PianistBattleTimeline;
import dev.carmen.core.boss.PianistMusicClock;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.entity.RatEntity;
import dev.carmen.entity.SweeperEntity;
import dev.carmen.network.BossMusicNetwork;
import dev.carmen.network.BossReturnFadeNetwork;
import dev.carmen.network.NetworkHandler;
import dev.carmen.network.PianistBattleNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** All live authority for private challenge arenas. */
public final class BossChallengeManager {
    /**
     * One Entry per participant UUID, including offline or recovered players whose session has not
     * closed yet. Removal uses the two-argument remove, so a stale Entry can never evict a newer
     * one stored under the same UUID.
     */
    private static final Map<UUID, Entry> ACTIVE = new HashMap<>();
    /**
     * Slot indices currently reserved by an Entry. releaseSlot drops an index only after its
     * battles have closed and its area has been cleaned. If cleaning throws, the index stays here
     * and is never handed out again.
     */
    private static final Set<Integer> SLOTS = new HashSet<>();
    /**
     * The health each damage event really removed from a participant, as computed in afterDamage.
     * Weak keys let an entry disappear once the event object is no longer referenced.
     */
    private static final Map<LivingDamageEvent.Post, Float> RESOLVED_DAMAGE =
            new WeakHashMap<>();
    /**
     * Shared tick counter passed to every session and battle call as the current time.
     * advanceFrame increments it once all entries have been processed, and ServerStoppedEvent
     * resets it to zero.
     */
    private static long frame;
    /**
     * Set only while withPianistClockForVerification runs. While it is null, start takes the
     * per-server PianistMusicClock instead.
     */
    private static LongSupplier pianistClock;
    /**
     * Keyed by server identity rather than equals. Clocks are created lazily by start or
     * pianistPauseChanged and removed when that server stops.
     */
    private static final Map<MinecraftServer, PianistMusicClock> MUSIC_CLOCKS =
            new IdentityHashMap<>();

    private BossChallengeManager() {}

    /**
     * Checks admission for the Red Mist challenge.
     */
    public static String checkEntry(ServerPlayer player) {
        return checkEntry(player, BossChallengeKind.RED_MIST);
    }

    /**
     * Returns a translation key that names the first reason the player cannot enter. start treats
     * an empty result as admission. The checks run in a fixed order, so a dead player standing in
     * the Nether gets the unavailable key, not the overworld-only key.
     */
    public static String checkEntry(ServerPlayer player,
                                    BossChallengeKind kind) {
        if (!player.isAlive() || player.isSpectator()) {
            return "message.carmen.invitation_unavailable";
        }
        // A return anchor still attached to the player also blocks entry, so a player whose
        // return, refund or reward has not yet settled cannot start a new challenge.
        if (ACTIVE.containsKey(player.getUUID())
                || player.getData(ModAttachments.BOSS_RETURN).isPresent()) {
            return "message.carmen.invitation_busy";
        }
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            return "message.carmen.invitation_overworld_only";
        }
        // Each gated kind requires its own skill, while Red Mist's key names the skill. Pianist
        // reuses the generic unavailable key.
        if (kind == BossChallengeKind.RED_MIST
                && !PlayerDataManager.get(player).hasSkill("carmen:gebura")) {
            return "message.carmen.invitation_requires_gebura";
        }
        if (kind == BossChallengeKind.PIANIST
                && !PlayerDataManager.get(player)
                .hasSkill("carmen:fire_suppression")) {
            return "message.carmen.invitation_unavailable";
        }
        if (kind == BossChallengeKind.ARGALIA
                && !PlayerDataManager.get(player)
                .hasSkill("carmen:black_silence")) {
            return "message.carmen.finale_invitation_requires_black_silence";
        }
        if (kind == BossChallengeKind.FIERY_INVITATION
                && !PlayerDataManager.get(player)
                .hasSkill("carmen:fervent_emotions")) {
            return "message.carmen.fiery_invitation_requires_fervent_emotions";
        }
        // Riding or being ridden blocks entry, because the teleport in start moves only the
        // player.
        if (player.isPassenger() || player.isVehicle()) {
            return "message.carmen.invitation_no_passengers";
        }
        return "";
    }

    /**
     * Starts a Red Mist challenge.
     */
    public static boolean start(ServerPlayer player) {
        return start(player, BossChallengeKind.RED_MIST);
    }

    /**
     * Admits the player, prepares the arena and teleports them in, returning false when the checks
     * fail or setup throws. The anchor, the Entry and the slot are registered before the try
     * block. Any RuntimeException after that point therefore goes through entryFailed and apply,
     * which can refund and close, rather than leaving a half-built Entry behind.
     */
    public static boolean start(ServerPlayer player,
                                BossChallengeKind kind) {
        if (!checkEntry(player, kind).isEmpty()) return false;
        // Picks the lowest free index. With SLOTS holding 0, 1 and 3, the slot becomes 2.
        int slot = 0;
        while (SLOTS.contains(slot)) slot++;
        // Library kinds also skip slots whose scene is not reset, is busy, or has any player
        // nearby. With slot 0 taken and slot 1's scene busy, the search moves on to slot 2. If the
        // level is missing, the plain first free slot is kept and the null check inside the try
        // block throws.
        if (kind.usesLibrary()) {
            ServerLevel maintenanceArena = player.level().getServer()
                    .getLevel(kind.dimension());
            if (maintenanceArena != null) {
                while (SLOTS.contains(slot)
                        || !availableFierySlot(maintenanceArena, slot)) {
                    slot++;
                }
            }
        }
        // The anchor goes onto the player before any world changes. A logout or restart after this
        // point still leaves recover enough data to interrupt the session and return the player.
        BossReturnAnchor anchor = BossReturnAnchor.capture(player, slot, kind);
        player.setData(ModAttachments.BOSS_RETURN, Optional.of(anchor));
        // ownsSlot is true because this Entry reserved the slot and must release it. Entries
        // rebuilt by recover pass false.
        Entry entry = new Entry(player, anchor, true);
        ACTIVE.put(player.getUUID(), entry);
        SLOTS.add(slot);
        try {
            // Persists the anchor at once, so it survives a crash during setup.
            save(player);
            ServerLevel arena = player.level().getServer()
                    .getLevel(kind.dimension());
            if (arena == null) {
                throw new IllegalStateException("Boss dimension is unavailable");
            }
            // Loads the slot's chunks and discards non-player entities left in the slot's area.
            // Entities owned by live sessions in other slots are kept.
            cleanSlot(arena, slot, true);
            if (kind == BossChallengeKind.ARGALIA) {
                BossArenaProtection.updateArgaliaShelves(arena, slot);
            }
            if (kind == BossChallengeKind.PIANIST) {
                BossArenaProtection.updatePianistRuins(arena, slot);
                BossArenaProtection.clearPianistPlazaGap(arena, slot);
                // Uses the verification clock when one is installed. Otherwise it uses this
                // server's shared music clock, which pianistPauseChanged can pause.
                java.util.function.LongSupplier clock = pianistClock != null
                        ? pianistClock
                        : MUSIC_CLOCKS.computeIfAbsent(arena.getServer(),
                        server -> new PianistMusicClock(System::nanoTime))::nowNanos;
                // The Pianist battle is prepared in the arena before the player arrives.
                entry.pianist = new PianistBattle(slot, clock);
                entry.pianist.prepare(arena);
            }
            BossArenaLayout.Center center =
                    BossArenaLayout.centerForSlot(slot);
            // Every library kind shares the bridge update. RATS gets a RatHuntBattle and every
            // other library kind gets a FieryInvitationBattle.
            if (kind.usesLibrary()) {
                BossArenaProtection.updateFieryInvitationBridge(
                        arena, center);
                if (kind == BossChallengeKind.RATS) {
                    entry.rats = new RatHuntBattle(
                            player, anchor.token(), arena, center);
                } else {
                    entry.fiery = new FieryInvitationBattle(
                            player, anchor.token(), arena, center);
                }
            }
            // Sweepers use their own deck layout and a timed hunt battle.
            boolean sweeperMap = kind == BossChallengeKind.SWEEPERS;
            if (sweeperMap) {
                BossArenaProtection.updateSweeperDeck(arena, center);
                entry.sweepers = new SweeperHuntBattle(
                        player, anchor.token(), arena, center);
            }
            // The library entrance supplies x, z and yaw only for library kinds.
            var arrival = FieryInvitationArenaLayout.PLAYER_ENTRANCE;
            boolean ricardoEncounter =
                    kind == BossChallengeKind.RICARDO;
            boolean tailorEncounter = kind == BossChallengeKind.TAILOR;
            boolean redWolfEncounter = kind == BossChallengeKind.RED_WOLF;
            boolean nihilEncounter = kind == BossChallengeKind.NIHIL;
            // At most one encounter object is created per Entry, and the later checks in
            // advanceFrame and apply rely on only one of these fields being non-null.
            if (nihilEncounter) {
                entry.nihil = new NihilBattle(
                        player, anchor.token(), arena, center);
            }
            if (redWolfEncounter) {
                entry.redWolf = new RedWolfBattle(
                        player, anchor.token(), arena, center);
            }
            if (tailorEncounter) {
                entry.tailor = new TailorInvitationBattle(
                        player, anchor.token(), arena, center);
            }
            if (ricardoEncounter) {
                entry.ricardo = new RicardoBattle(
                        player, anchor.token(), arena, center);
            }
            // Arrival position and yaw are chosen per kind, always at y 65. A Tailor player lands
            // at center x minus 8 and center z, facing yaw -90. Kinds without a special case land
            // at center plus centerOffset on x and centerOffset minus 20 on z, facing yaw 0. A
            // refused teleport throws so the catch can refund.
            if (!player.teleportTo(arena, center.x()
                            + (tailorEncounter ? -8.0
                            : sweeperMap ? 0.0 : ricardoEncounter ? -5.0
                            : kind.usesLibrary() ? arrival.x()
                            : kind == BossChallengeKind.ARGALIA ? -27.0
                            : kind.centerOffset()),
                    65.0,
                    center.z() + (nihilEncounter ? 20.0
                            : redWolfEncounter
                            || tailorEncounter ? 0.0
                            : sweeperMap ? 1.0 : ricardoEncounter ? 0.0
                            : kind.usesLibrary() ? arrival.z()
                            : kind == BossChallengeKind.ARGALIA ? 0.0
                            : kind.centerOffset() - 20.0),
                    Set.of(), nihilEncounter ? 180.0F
                    : redWolfEncounter ? 175.03026F
                    : sweeperMap ? 180.0F
                            : ricardoEncounter || tailorEncounter ? -90.0F
                    : kind.usesLibrary() ? arrival.yaw()
                    : kind == BossChallengeKind.ARGALIA ? -90.0F : 0.0F,
                    0.0F, true)) {
                throw new IllegalStateException("Boss entry transport was refused");
            }
            // Marks the start of preparation. advanceFrame waits 100 frames from here for Nihil
            // and Red Wolf, and 140 frames plus readiness for Fiery.
            entry.preparationStarted = frame;
            // The flag is true only for Nihil, Red Wolf, Pianist and library kinds. How it affects
            // the entered phase is up to the session.
            apply(entry, entry.session.enteredArena(frame,
                    entry.nihil != null || entry.redWolf != null
                            || entry.pianist != null
                            || kind.usesLibrary()));
            if (entry.nihil != null) {
                entry.nihil.entered();
            }
            // Timed hunts skip preparation and enter the battle in the same call.
            if (kind.timedHunt()) {
                apply(entry, entry.session.beginBattle(frame));
            }
            // Refreshes Fervent Emotions once the player is inside a library arena.
            if (entry.fiery != null) {
                FerventEmotions.refresh(player);
            }
            if (entry.pianist != null) {
                // The Pianist battle is told about the arrival with the admission token, which
                // ties its client messages to this session.
                entry.pianist.entered(player, entry.admission.token());
            }
            // The message key follows the same kind precedence as the teleport, with Red Mist as
            // the fallback.
            player.sendSystemMessage(Component.translatable(
                    nihilEncounter ? "message.carmen.nihil_preparing"
                            : redWolfEncounter
                            ? "message.carmen.red_wolf_preparing"
                            : tailorEncounter
                            ? "message.carmen.tailor_preparing"
                            : ricardoEncounter
                            ? "message.carmen.ricardo_preparing"
                            : entry.sweepers != null
                            ? "message.carmen.sweepers_started"
                            : entry.rats != null ? "message.carmen.rats_started"
                            : entry.fiery != null ? "message.carmen.fiery_preparing"
                            : kind == BossChallengeKind.ARGALIA ? "message.carmen.argalia_preparing"
                            : kind == BossChallengeKind.PIANIST ? "message.carmen.pianist_preparing"
                            : "message.carmen.red_mist_preparing"));
            return true;
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn(
                    "Boss admission failed for {}", player.getUUID(), failure);
            apply(entry, entry.session.entryFailed(frame));
            return false;
        }
    }

    /**
     * Returns null when the player has no live Entry, as do the other per-player accessors below.
     */
    public static BossChallengeSession session(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.session;
    }

    public static NihilBattle nihilBattle(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.nihil;
    }

    /** A Nihil participant receives only motion returned by that owner's battle. */
    public static Vec3 boundedNihilMovement(Entity entity, Vec3 movement) {
        // Movement passes through unchanged for non-players, for players without a Nihil battle,
        // during exit transport, and outside the Nihil dimension, so teleports home are never
        // clamped.
        if (entity instanceof ServerPlayer player) {
            Entry entry = ACTIVE.get(player.getUUID());
            return entry == null || entry.nihil == null || entry.exitTransport
                    || !player.level().dimension()
                    .equals(BossChallengeKind.NIHIL.dimension())
                    ? movement
                    : entry.nihil.boundedMovement(player, movement);
        }
        return movement;
    }

    /**
     * Works like boundedNihilMovement but for absolute positions.
     */
    public static Vec3 boundedNihilPosition(ServerPlayer player, Vec3 position) {
        Entry entry = ACTIVE.get(player.getUUID());
        return entry == null || entry.nihil == null || entry.exitTransport
                || !player.level().dimension()
                .equals(BossChallengeKind.NIHIL.dimension())
                ? position
                : entry.nihil.boundedPosition(player, position);
    }

    /**
     * Returns only a Red Mist boss. Other actors yield null.
     */
    public static RedMistBossEntity boss(UUID player) {
        return actor(player) instanceof RedMistBossEntity red ? red : null;
    }

    /**
     * For library battles the current actor comes from the battle itself, because the acting
     * entity can change between stages.
     */
    public static Mob actor(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null
                : entry.fiery != null ? entry.fiery.actor() : entry.boss;
    }

    /**
     * The token stored in the admission anchor identifies this particular challenge run.
     */
    public static UUID challengeToken(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.admission.token();
    }

    public static RatHuntBattle ratHunt(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.rats;
    }

    /** Shared Rats effects start with combat and stop with its timer. */
    public static boolean ratsCombatActive(UUID player, UUID token) {
        // The token check rejects entities tagged with an older run of the same player. Combat
        // also requires the player online, in FIGHTING, not under full damage immunity, the hunt
        // still running, and the player inside their own arena.
        Entry entry = ACTIVE.get(player);
        return entry != null && entry.online && entry.rats != null
                && entry.admission.token().equals(token)
                && entry.session.phase() == BossChallengeSession.Phase.FIGHTING
                && !entry.session.blocksAllDamage()
                && entry.rats.active(frame) && insideOwnArena(entry);
    }

    /**
     * Returns 0 both when there is no Rats hunt and when its timer has run out.
     */
    public static int ratHuntRemainingTicks(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null || entry.rats == null
                ? 0 : entry.rats.remainingTicks(frame);
    }

    public static SweeperHuntBattle sweeperHunt(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.sweepers;
    }

    public static RedWolfBattle redWolfBattle(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.redWolf;
    }

    /**
     * Applies the same gates as ratsCombatActive. Red Wolf's active check takes no frame argument.
     */
    public static boolean redWolfCombatActive(UUID player, UUID token) {
        Entry entry = ACTIVE.get(player);
        return entry != null && entry.online && entry.redWolf != null
                && entry.admission.token().equals(token)
                && entry.session.phase()
                == BossChallengeSession.Phase.FIGHTING
                && !entry.session.blocksAllDamage()
                && entry.redWolf.active() && insideOwnArena(entry);
    }

    public static TailorInvitationBattle tailorBattle(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.tailor;
    }

    /**
     * Applies the same gates for the Tailor encounter, whose entities carry a challenge id
     * compared against the token.
     */
    public static boolean tailorCombatActive(UUID player, UUID token) {
        Entry entry = ACTIVE.get(player);
        return entry != null && entry.online && entry.tailor != null
                && entry.admission.token().equals(token)
                && entry.session.phase()
                == BossChallengeSession.Phase.FIGHTING
                && !entry.session.blocksAllDamage()
                && entry.tailor.active() && insideOwnArena(entry);
    }

    public static RicardoBattle ricardoBattle(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.ricardo;
    }

    /**
     * Applies the same gates for Ricardo's fighters.
     */
    public static boolean ricardoCombatActive(UUID player, UUID token) {
        Entry entry = ACTIVE.get(player);
        return entry != null && entry.online && entry.ricardo != null
                && entry.admission.token().equals(token)
                && entry.session.phase()
                == BossChallengeSession.Phase.FIGHTING
                && !entry.session.blocksAllDamage()
                && entry.ricardo.active() && insideOwnArena(entry);
    }

    /**
     * Applies the same gates for the Sweepers hunt, timed against the frame.
     */
    public static boolean sweepersCombatActive(UUID player, UUID token) {
        Entry entry = ACTIVE.get(player);
        return entry != null && entry.online && entry.sweepers != null
                && entry.admission.token().equals(token)
                && entry.session.phase() == BossChallengeSession.Phase.FIGHTING
                && !entry.session.blocksAllDamage()
                && entry.sweepers.active(frame) && insideOwnArena(entry);
    }

    /**
     * Returns 0 when there is no Sweepers hunt.
     */
    public static int sweeperHuntRemainingTicks(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null || entry.sweepers == null
                ? 0 : entry.sweepers.remainingTicks(frame);
    }

    /**
     * Checks only presence, online state and the FIGHTING phase. It has no token or position gate,
     * unlike the combat checks above.
     */
    public static boolean fieryCombatActive(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry != null && entry.fiery != null && entry.online
                && entry.session.phase()
                == BossChallengeSession.Phase.FIGHTING;
    }

    /**
     * Requires the Entry's own ServerPlayer instance and position inside the arena. The switch is
     * exhaustive, so a new session phase must be assigned to one side before this compiles.
     */
    public static boolean fieryElationActive(ServerPlayer player) {
        Entry entry = ACTIVE.get(player.getUUID());
        if (entry == null || entry.player != player
                || entry.fiery == null || !entry.online
                || !insideOwnArena(entry)) {
            return false;
        }
        return switch (entry.session.phase()) {
            case PREPARING, FIGHTING,
                 STORY, VICTORY_COUNTDOWN,
                 DEFEAT_COUNTDOWN -> true;
            case ENTERING, RETURNING, CLOSED -> false;
        };
    }

    public static FieryInvitationBattle fieryBattle(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null ? null : entry.fiery;
    }

    /**
     * A library slot is usable only when its scene is at P1, is not busy, and no player in the
     * arena level has that slot as nearest center.
     */
    private static boolean availableFierySlot(ServerLevel arena, int slot) {
        var center = BossArenaLayout.centerForSlot(slot);
        return FieryInvitationSceneManager.sceneAt(arena, center)
                == FieryInvitationSceneManager.Scene.P1
                && !FieryInvitationSceneManager.busyAt(arena, center)
                && arena.players().stream().noneMatch(p -> BossArenaLayout
                .nearestCenter(p.blockPosition().getX(), p.blockPosition().getZ())
                .equals(center));
    }

    /**
     * Counts offline and recovered entries too, until their sessions close.
     */
    public static int activeCount() {
        return ACTIVE.size();
    }

    /**
     * Only the same player object in a Ricardo challenge may leave this way, and leaving ends the
     * session as an interruption.
     */
    public static boolean leaveRicardoArena(ServerPlayer player) {
        Entry entry = ACTIVE.get(player.getUUID());
        if (entry == null || entry.player != player
                || entry.admission.kind() != BossChallengeKind.RICARDO) {
            return false;
        }
        apply(entry, entry.session.interrupted(frame));
        return true;
    }

    /**
     * Red Wolf leaves through withdrawn rather than interrupted, so the session can treat a chosen
     * exit differently.
     */
    public static boolean leaveRedWolfArena(ServerPlayer player) {
        Entry entry = ACTIVE.get(player.getUUID());
        if (entry == null || entry.player != player
                || entry.redWolf == null) return false;
        apply(entry, entry.session.withdrawn(frame));
        return true;
    }

    /** Pauses the Pianist music clock; ignored on dedicated servers. */
    public static void pianistPauseChanged(MinecraftServer server,
                                           boolean paused) {
        // Dedicated servers ignore pause changes, so their music clock keeps running.
        if (server.isDedicatedServer()) return;
        // On other servers the call must come from the server thread, because MUSIC_CLOCKS is an
        // unsynchronized map.
        if (!server.isSameThread()) {
            throw new IllegalStateException(
                    "Music pause belongs to the server thread");
        }
        MUSIC_CLOCKS.computeIfAbsent(server,
                key -> new PianistMusicClock(System::nanoTime))
                .setPaused(paused);
    }

    /** Runs checks with a substitute Pianist music clock. */
    public static void withPianistClockForVerification(LongSupplier clock,
            Runnable checks) {
        // Refuses while any challenge is live. Pianist battles capture their clock at start, so
        // the substitute affects only battles started inside checks.
        if (!ACTIVE.isEmpty()) {
            throw new IllegalStateException(
                    "Clock fixture requires no live challenges");
        }
        LongSupplier previous = pianistClock;
        pianistClock = java.util.Objects.requireNonNull(clock);
        try {
            checks.run();
        } finally {
            // Restores the previous clock even when checks throw, so nested fixtures unwind
            // correctly.
            pianistClock = previous;
        }
    }

    /**
     * Returns null without a Pianist battle.
     */
    public static dev.carmen.core.boss.PianistBattleTimeline pianistTimeline(
            UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null || entry.pianist == null ? null
                : entry.pianist.timeline();
    }

    /** NaN when the player has no Pianist battle. */
    public static double pianistSeconds(UUID player) {
        Entry entry = ACTIVE.get(player);
        return entry == null || entry.pianist == null
                ? Double.NaN : entry.pianist.seconds();
    }

    /**
     * Players without an Entry may be forced to any position outside arena dimensions.
     * Participants may be forced only to positions inside their own arena.
     */
    public static boolean allowsForcedPosition(ServerPlayer player, Vec3 position) {
        Entry entry = ACTIVE.get(player.getUUID());
        return entry == null
                ? !BossChallengeKind.isArena(player.level().dimension())
                : insideOwnArena(entry, position);
    }

    private static boolean insideOwnArena(Entry entry) {
        return insideOwnArena(entry, entry.player.position());
    }

    /**
     * The position must be in the kind's dimension, within the kind's footprint, and at or above y
     * 64 plus foundationBottom. Offsets are taken from the center plus centerOffset. With center x
     * 1000, centerOffset 5 and player x 1012, contains receives 7.
     */
    private static boolean insideOwnArena(Entry entry,
                                          Vec3 position) {
        ServerPlayer player = entry.player;
        var center = currentCenter(entry);
        BossChallengeKind kind = entry.admission.kind();
        return player.level().dimension().equals(kind.dimension())
                && kind.contains(position.x - center.x()
                        - kind.centerOffset(),
                position.z - center.z()
                        - kind.centerOffset())
                && position.y >= 64 + kind.foundationBottom();
    }

    /**
     * A Fiery battle can move to a paired center during its story, so its own center replaces the
     * slot's.
     */
    private static BossArenaLayout.Center currentCenter(
            Entry entry) {
        return entry.fiery == null
                ? BossArenaLayout.centerForSlot(entry.admission.slot())
                : entry.fiery.center();
    }

    /**
     * Allowed only during STORY. exitTransport stays set during the transfer so the Nihil bounds
     * and the frozen position do not interfere, and the finally block clears it even when the
     * transfer throws.
     */
    public static void transferFieryParticipant(ServerPlayer player,
            BossArenaLayout.Center destination) {
        Entry entry = ACTIVE.get(player.getUUID());
        if (entry == null || entry.fiery == null
                || entry.session.phase()
                != BossChallengeSession.Phase.STORY) {
            throw new IllegalStateException(
                    "No active Fiery awakening transfer");
        }
        entry.exitTransport = true;
        try {
            FieryInvitationSceneManager.transferParticipantToArrival(
                    player, destination,
                    FieryInvitationBurningLayout.PLAYER_AWAKENING, 20.0F);
        } finally {
            entry.exitTransport = false;
        }
    }

    /** Called by the Scene after its owner has really reached this center. */
    static void fieryTransferred(ServerPlayer player,
            BossArenaLayout.Center destination) {
        Entry entry = requireFieryStory(player);
        if (!entry.fiery.center().equals(destination)) {
            throw new IllegalStateException(
                    "Fiery actor anchor was not transferred");
        }
        entry.frozenPosition = player.position();
    }

    /**
     * Grants the EGO and heals to full. lastHealth is updated so afterDamage does not compare
     * later hits against the pre-heal value. The result is saved at once.
     */
    static void fieryAwakened(ServerPlayer player) {
        Entry entry = requireFieryStory(player);
        FieryInvitationEgo.grant(player);
        player.setHealth(player.getMaxHealth());
        entry.lastHealth = player.getHealth();
        save(player);
    }

    /**
     * Marks the Iron Lotus disc pending on the anchor and saves before the session moves on, so a
     * crash still leaves the reward recorded. It then ends the story and lifts the freeze.
     * orElseThrow fails if the anchor has already been removed.
     */
    static void fieryStoryCompleted(ServerPlayer player) {
        Entry entry = requireFieryStory(player);
        BossReturnAnchor anchor = player.getData(
                ModAttachments.BOSS_RETURN).orElseThrow();
        player.setData(ModAttachments.BOSS_RETURN,
                Optional.of(anchor.withFieryDisc(true)));
        save(player);
        entry.session.finishStory(frame);
        entry.frozenPosition = null;
        player.setData(ModAttachments.BOSS_EXIT_FROZEN, false);
    }

    /**
     * Rejects callbacks for a player with no Entry, no Fiery battle, a phase other than STORY, or
     * an offline state.
     */
    private static Entry requireFieryStory(ServerPlayer player) {
        Entry entry = ACTIVE.get(player.getUUID());
        if (entry == null || entry.fiery == null
                || entry.session.phase()
                != BossChallengeSession.Phase.STORY
                || !entry.online) {
            throw new IllegalStateException(
                    "Stale Fiery awakening callback");
        }
        return entry;
    }


    /**
     * Returns null during exit transport so teleports are not undone. A session movement lock uses
     * the stored position, and otherwise a Nihil battle may supply its own freeze. The tick and
     * travel listeners test this for non-null.
     */
    public static Vec3 frozenPosition(ServerPlayer player) {
        Entry entry = ACTIVE.get(player.getUUID());
        return entry == null || entry.exitTransport ? null
                : entry.session.locksMovement()
                ? entry.frozenPosition
                : entry.nihil != null ? entry.nihil.frozenPosition() : null;
    }

    /**
     * Inside arena dimensions the player must be an online participant in FIGHTING, not blocked by
     * Nihil, in the target's level and own arena, and the target must resolve to this player as
     * owner. The Pianist boss additionally requires standing on its platform.
     */
    public static boolean allowsInteraction(ServerPlayer player, Entity target) {
        if (!BossChallengeKind.isArena(target.level().dimension())) {
            return true;
        }
        Entry entry = ACTIVE.get(player.getUUID());
        return entry != null && entry.online
                && entry.session.phase()
                == BossChallengeSession.Phase.FIGHTING
                && (entry.nihil == null
                || !entry.nihil.blocksPlayerActions())
                && target.level() == player.level()
                && insideOwnArena(entry)
                && player.getUUID().equals(owner(target))
                && (!(target instanceof PianistBossEntity)
                || insidePianistPlatform(entry));
    }

    /**
     * Runs at login. Without a live Entry it clears leftover status effects, EGO, Nihil items and
     * the freeze flag. A returned anchor only needs its reward and refund settled. An unreturned
     * anchor means the player left mid-challenge, so a new Entry is interrupted, which lets the
     * session bring the player home.
     */
    public static void recover(ServerPlayer player) {
        if (!ACTIVE.containsKey(player.getUUID())) {
            PianistStatusEffects.clear(player);
            ArgaliaStatusEffects.clear(player);
            HuntingTarget.clear(player);
            FieryInvitationEgo.clear(player);
            NihilBattle.cleanupInventory(player);
        }
        if (!ACTIVE.containsKey(player.getUUID())) {
            player.setData(ModAttachments.BOSS_EXIT_FROZEN, false);
        }
        BossReturnAnchor anchor = player.getData(
                ModAttachments.BOSS_RETURN).orElse(null);
        if (anchor != null && !ACTIVE.containsKey(player.getUUID())) {
            if (anchor.returned()) {
                settleFieryReward(player);
                refundWhenPossible(player);
                clearSettledAnchor(player);
                return;
            }
            // ownsSlot is false here because no slot is reserved for this Entry. Either SLOTS was
            // cleared on server stop, or the earlier Entry released it in detachOffline.
            Entry entry = new Entry(player, anchor, false);
            ACTIVE.put(player.getUUID(), entry);
            apply(entry, entry.session.interrupted(frame));
        }
    }

    public static void advanceFrame(MinecraftServer server) {
        // Iterates over a copy because apply can remove entries from ACTIVE mid-loop. Only entries
        // whose player belongs to this server are processed. The steps run in a fixed order, and
        // after each step that can close the session, the loop re-checks ACTIVE.
        for (Entry entry : List.copyOf(ACTIVE.values())) {
            if (entry.player.level().getServer() != server) continue;
            // Nihil starts 100 frames after preparation. With preparationStarted at 500,
            // beginBattle fires at frame 600. During the fight, completion wins over failure, and
            // failure wins over a missing actor.
            if (entry.nihil != null && entry.online) try {
                if (entry.session.phase()
                        == BossChallengeSession.Phase.PREPARING
                        && frame - entry.preparationStarted >= 100L) {
                    apply(entry, entry.session.beginBattle(frame));
                }
                if (entry.session.phase()
                        == BossChallengeSession.Phase.FIGHTING) {
                    entry.nihil.tick(frame);
                    if (entry.nihil.complete()) {
                        apply(entry, entry.session.bossDefeated(frame));
                    } else if (entry.nihil.failed()) {
                        apply(entry, entry.session.timeExpired(frame));
                    } else if (entry.nihil.missingActor()) {
                        apply(entry, entry.session.interrupted(frame));
                    }
                }
                // Nihil keeps ticking during its victory countdown.
                if (entry.session.phase()
                        == BossChallengeSession.Phase.VICTORY_COUNTDOWN) {
                    entry.nihil.tick(frame);
                }
            } catch (RuntimeException failure) {
                setupFailure(entry, failure);
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // Red Wolf deaths are resolved here, and completion sets bossDied.
            if (entry.redWolf != null && entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING) {
                entry.redWolf.resolveDeaths(frame);
                if (entry.redWolf.complete()) entry.bossDied = true;
            }
            // bossDied is set by the death listener or the Red Wolf check and is consumed exactly
            // once.
            if (entry.bossDied) {
                entry.bossDied = false;
                apply(entry, entry.session.bossDefeated(frame));
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // A Fiery battle begins once it is ready and at least 140 frames have passed.
            // entry.boss is refreshed every frame because the acting entity changes between
            // stages.
            if (entry.fiery != null) try {
                if (entry.session.phase()
                        == BossChallengeSession.Phase.PREPARING
                        && entry.fiery.ready()
                        && frame - entry.preparationStarted >= 140L) {
                    apply(entry, entry.session.beginBattle(frame));
                }
                if (entry.session.phase()
                        == BossChallengeSession.Phase.FIGHTING) {
                    entry.fiery.tick(frame);
                }
                entry.boss = entry.fiery.actor();
                if (entry.fiery.finalDefeated()) {
                    apply(entry, entry.session.bossDefeated(frame));
                } else if (entry.fiery.missingActor()) {
                    apply(entry, entry.session.interrupted(frame));
                }
            } catch (RuntimeException failure) {
                setupFailure(entry, failure);
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // Applies to encounters whose boss is a single stored Mob. A boss removed without a
            // recorded death interrupts the session.
            if (entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING
                    && entry.fiery == null
                    && entry.ricardo == null
                    && entry.tailor == null
                    && entry.boss != null && entry.boss.isRemoved()) {
                apply(entry, entry.session.interrupted(frame));
            }
            if (entry.tailor != null
                    && entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING
                    && entry.tailor.missingActor()) {
                apply(entry, entry.session.interrupted(frame));
            }
            if (entry.ricardo != null
                    && entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING
                    && entry.ricardo.missingActor()) {
                apply(entry, entry.session.interrupted(frame));
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // A participant leaving their own arena outside RETURNING is reported as a fall-out.
            if (entry.online
                    && entry.session.phase()
                    != BossChallengeSession.Phase.RETURNING
                    && !insideOwnArena(entry)) {
                apply(entry, entry.session.fallOut(frame));
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // Red Wolf begins 100 frames after preparation.
            if (entry.redWolf != null && entry.session.phase()
                    == BossChallengeSession.Phase.PREPARING
                    && frame - entry.preparationStarted >= 100L) {
                apply(entry, entry.session.beginBattle(frame));
            }
            // A missing Red Wolf actor interrupts in any phase.
            if (entry.redWolf != null && entry.redWolf.missingActor()) {
                apply(entry, entry.session.interrupted(frame));
            }
            // The session's own timers advance every frame.
            apply(entry, entry.session.tick(frame));
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // Ricardo ticks only while fighting without damage immunity, and entry.boss follows
            // whichever fighter the battle currently reports.
            if (entry.ricardo != null && entry.online
                    && entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING
                    && !entry.session.blocksAllDamage()) try {
                entry.ricardo.tick(frame);
                entry.boss = entry.ricardo.boss();
            } catch (RuntimeException failure) {
                setupFailure(entry, failure);
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // Timed hunt kinds are expected to have a rats or sweepers battle. Sweepers tick
            // before their finish check. Rats finish when their remaining ticks reach 0, and they
            // tick only while unfinished.
            if (entry.admission.kind().timedHunt()
                    && entry.online
                    && entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING
                    && !entry.session.blocksAllDamage()) try {
                if (entry.sweepers != null) entry.sweepers.tick(frame);
                boolean finished = entry.rats != null
                        ? entry.rats.remainingTicks(frame) == 0
                        : entry.sweepers.finished(frame);
                if (finished) {
                    entry.player.sendSystemMessage(Component.translatable(
                            entry.rats != null
                                    ? "message.carmen.rats_completed"
                                    : "message.carmen.sweepers_completed"));
                    apply(entry, entry.session.timedChallengeCompleted(frame));
                } else if (entry.rats != null) {
                    entry.rats.tick(frame);
                }
            } catch (RuntimeException failure) {
                setupFailure(entry, failure);
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // The Pianist battle advances on its music clock during PREPARING and FIGHTING. The
            // boss spawns during preparation once the clock reaches the first wave's spawn time.
            // beginBattle is requested once seconds is non-negative, and time expires at 144.085
            // seconds.
            if (entry.pianist != null && entry.online
                    && (entry.session.phase()
                    == BossChallengeSession.Phase.PREPARING
                    || entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING)
                    && (entry.session.phase()
                    == BossChallengeSession.Phase.PREPARING
                    || entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING)) {
                entry.pianist.advance(entry.player, entry.admission.token());
                if (entry.session.phase()
                        == BossChallengeSession.Phase.PREPARING
                        && entry.boss == null
                        && entry.pianist.seconds() >= entry.pianist
                            .timeline().waves().getFirst().spawnSeconds()) {
                    spawnBoss(entry);
                }
                if (entry.pianist.seconds() >= 0) {
                    apply(entry, entry.session.beginBattle(frame));
                }
                if (entry.pianist.seconds() >= 144.085) {
                    apply(entry, entry.session.timeExpired(frame));
                }
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // Red Wolf deaths are resolved again, after the session tick and the other encounter
            // steps, and bossDied is consumed the same way.
            if (entry.redWolf != null && entry.session.phase()
                    == BossChallengeSession.Phase.FIGHTING) {
                entry.redWolf.resolveDeaths(frame);
                if (entry.redWolf.complete()) entry.bossDied = true;
            }
            if (entry.bossDied) {
                entry.bossDied = false;
                apply(entry, entry.session.bossDefeated(frame));
            }
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // awakeningLethal is set by the damage or death listener when a lethal hit may trigger
            // the Fiery awakening. If the session accepts the switch to story, the player is
            // frozen in place, actions and owned projectiles are cleared, and the story begins.
            if (entry.awakeningLethal && entry.online && entry.fiery != null
                    && insideOwnArena(entry)
                    && entry.session.beginStoryFromDefeat(frame)) {
                entry.frozenPosition = entry.player.position();
                entry.player.setDeltaMovement(Vec3.ZERO);
                entry.player.fallDistance = 0.0;
                entry.player.setData(
                        ModAttachments.BOSS_EXIT_FROZEN, true);
                ActionController.cancel(entry.player);
                clearOwnedProjectiles(entry);
                try {
                    entry.fiery.beginStory();
                } catch (RuntimeException failure) {
                    setupFailure(entry, failure);
                }
            }
            // The lethal flag is cleared every frame, so it only counts for the frame in which it
            // was set.
            entry.awakeningLethal = false;
            apply(entry, entry.session.endTick(frame));
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            // An offline Entry is interrupted again every frame until the session reaches
            // RETURNING.
            if (!entry.online) apply(entry, entry.session.interrupted(frame));
            if (!ACTIVE.containsKey(entry.player.getUUID())) continue;
            if (entry.redWolf != null && entry.session.phase()
                    == BossChallengeSession.Phase.VICTORY_COUNTDOWN) {
                entry.redWolf.tickVictory(frame);
            }
            // Online players attempt the teleport home. Offline entries are detached and keep
            // their anchor, so recover finishes the return at their next login.
            if (entry.session.phase() == BossChallengeSession.Phase.RETURNING) {
                if (entry.online) attemptReturn(entry); else detachOffline(entry);
            }
        }
        // Incremented after the loop, so every entry sees the same frame value within one server
        // tick.
        frame++;
    }

    /**
     * EGO, awakening and freeze are cleared for every logout, with or without an Entry. Music
     * stops before online is set to false, because music sends nothing for offline entries. Red
     * Wolf counts as withdrawn and every other kind as interrupted.
     */
    public static void logout(ServerPlayer player) {
        FieryInvitationEgo.clear(player);
        FieryInvitationSceneManager.cancelAwakening(player);
        player.setData(ModAttachments.BOSS_EXIT_FROZEN, false);
        Entry entry = ACTIVE.get(player.getUUID());
        if (entry == null) return;
        music(entry, BossMusicNetwork.Command.STOP);
        entry.online = false;
        apply(entry, entry.redWolf != null
                ? entry.session.withdrawn(frame)
                : entry.session.interrupted(frame));
    }

    /**
     * Carries out session effects in order. setupFailure can re-enter apply with interruption
     * effects, and CLOSE_SESSION removes the Entry, so code after an apply call must not assume
     * the Entry is still registered.
     */
    private static void apply(Entry entry, List<BossChallengeSession.Effect> effects) {
        for (BossChallengeSession.Effect effect : effects) {
            switch (effect) {
                // Starts the first encounter object present. Kinds without one fall through to
                // spawnBoss, which also handles library battles. Each start failure refunds and
                // interrupts. Music starts only for non-library encounters that are fighting and
                // have a boss or an encounter object, so Nihil and Sweepers receive no START here.
                case START_BATTLE -> {
                    if (entry.nihil != null) try {
                        entry.nihil.start();
                    } catch (RuntimeException failure) {
                        setupFailure(entry, failure);
                    } else if (entry.rats != null) try {
                        entry.rats.start(frame);
                    } catch (RuntimeException failure) {
                        setupFailure(entry, failure);
                    } else if (entry.sweepers != null) try {
                        entry.sweepers.start(frame);
                    } catch (RuntimeException failure) {
                        setupFailure(entry, failure);
                    } else if (entry.redWolf != null) try {
                        entry.redWolf.start();
                    } catch (RuntimeException failure) {
                        setupFailure(entry, failure);
                    } else if (entry.tailor != null) try {
                        entry.tailor.start();
                    } catch (RuntimeException failure) {
                        setupFailure(entry, failure);
                    } else if (entry.ricardo != null) try {
                        entry.ricardo.start();
                        entry.boss = entry.ricardo.boss();
                    } catch (RuntimeException failure) {
                        setupFailure(entry, failure);
                    } else {
                        spawnBoss(entry);
                    }
                    if (entry.fiery == null
                            && entry.session.phase() == BossChallengeSession.Phase.FIGHTING
                            && (entry.boss != null || entry.ricardo != null
                            || entry.rats != null || entry.tailor != null
                            || entry.redWolf != null)) {
                        music(entry, BossMusicNetwork.Command.START);
                    }
                }
                case GRANT_VICTORY -> victory(entry);
                case BEGIN_DEFEAT -> beginDefeat(entry);
                // Marks the invitation refund on the anchor. An online player gets it now if the
                // inventory has room. Otherwise the tick listener or recover retries.
                case REFUND_INVITATION -> {
                    entry.player.getData(ModAttachments.BOSS_RETURN).ifPresent(anchor ->
                            entry.player.setData(ModAttachments.BOSS_RETURN,
                                    Optional.of(anchor.withRefund(true))));
                    if (entry.online) refundWhenPossible(entry.player);
                }
                // Stops music, pauses every encounter and cancels any awakening before the
                // teleport home. Offline players are returned later by advanceFrame or recover.
                case RETURN_PLAYER -> {
                    music(entry, BossMusicNetwork.Command.STOP);
                    if (entry.fiery != null) entry.fiery.pauseForExit();
                    if (entry.rats != null) entry.rats.pauseForExit();
                    if (entry.sweepers != null) entry.sweepers.pauseForExit();
                    if (entry.ricardo != null) entry.ricardo.pauseForExit();
                    if (entry.tailor != null) entry.tailor.pauseForExit();
                    if (entry.redWolf != null) entry.redWolf.pauseForExit();
                    if (entry.nihil != null) entry.nihil.pauseForExit();
                    FieryInvitationSceneManager.cancelAwakening(entry.player);
                    if (entry.online) attemptReturn(entry);
                }
                // Clears EGO and the freeze, releases the slot when owned, removes only this
                // Entry, and drops pending hit records.
                case CLOSE_SESSION -> {
                        FieryInvitationEgo.clear(entry.player);
                    entry.player.setData(
                                ModAttachments.BOSS_EXIT_FROZEN, false);
                    if (entry.ownsSlot) releaseSlotSafely(entry);
                    ACTIVE.remove(entry.player.getUUID(), entry);
                    entry.preHitHealth.clear();
                }
            }
        }
    }

    /**
     * Freezes the run at defeat. Fiery battles send VICTORY instead of STOP. Bosses and encounters
     * are paused and projectiles cleared, and offline players stop there. Online players are
     * frozen, the return fade begins, and their client position is resynced with exitTransport set
     * so the bounds hooks let it through. FakePlayer skips the teleport packet.
     */
    private static void beginDefeat(Entry entry) {
        music(entry, entry.fiery == null
                ? BossMusicNetwork.Command.STOP
                : BossMusicNetwork.Command.VICTORY);
        if (entry.boss instanceof RedMistBossEntity red && !red.isRemoved()) {
            red.pauseForChallengeExit();
        }
        if (entry.boss instanceof PianistBossEntity pianist
                && !pianist.isRemoved()) {
            pianist.pauseForChallengeExit();
        }
        if (entry.boss instanceof ArgaliaBossEntity argalia
                && !argalia.isRemoved()) {
            argalia.pauseForChallengeExit();
        }
        if (entry.fiery != null) entry.fiery.pauseForExit();
        if (entry.rats != null) entry.rats.pauseForExit();
        if (entry.sweepers != null) entry.sweepers.pauseForExit();
        if (entry.ricardo != null) entry.ricardo.pauseForExit();
        if (entry.tailor != null) entry.tailor.pauseForExit();
        if (entry.redWolf != null) entry.redWolf.pauseForExit();
        if (entry.nihil != null) entry.nihil.pauseForExit();
        clearOwnedProjectiles(entry);
        if (!entry.online) return;
        ServerPlayer player = entry.player;
        entry.frozenPosition = player.position();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        player.setData(ModAttachments.BOSS_EXIT_FROZEN, true);
        BossReturnFadeNetwork.begin(player, entry.admission.token());
        entry.exitTransport = true;
        try {
            if (!(player instanceof FakePlayer)) {
                player.connection.teleport(player.getX(), player.getY(),
                        player.getZ(), player.getYRot(), player.getXRot());
            }
            player.connection.resetPosition();
        } finally {
            entry.exitTransport = false;
        }
        player.sendSystemMessage(Component.translatable(
                entry.admission.kind().defeatMessageKey()));
    }

    /**
     * Does nothing when a boss already exists. Library battles spawn their first actor. Otherwise
     * the kind's entity is created, bound to its owner and placed at the slot center plus
     * centerOffset at y 65, facing 90 for Argalia and 180 for the rest. Failures go to
     * setupFailure.
     */
    private static void spawnBoss(Entry entry) {
        if (entry.boss != null) return;
        try {
            if (entry.fiery != null) {
                entry.fiery.spawnFirst();
                entry.boss = entry.fiery.actor();
                return;
            }
            BossChallengeKind kind = entry.admission.kind();
            ServerLevel arena = entry.player.level().getServer().getLevel(kind.dimension());
            if (arena == null) throw new IllegalStateException("Boss dimension disappeared");
            Mob boss = kind == BossChallengeKind.ARGALIA
                    ? ModBossEntities.ARGALIA.get().create(arena, EntitySpawnReason.EVENT)
                    : kind == BossChallengeKind.PIANIST
                    ? ModBossEntities.PIANIST.get().create(arena, EntitySpawnReason.EVENT)
                    : ModBossEntities.RED_MIST.get().create(arena, EntitySpawnReason.EVENT);
            if (boss == null) throw new IllegalStateException("Boss entity could not be created");
            BossArenaLayout.Center center = BossArenaLayout.centerForSlot(entry.admission.slot());
            if (boss instanceof RedMistBossEntity red) red.bindOwner(entry.player.getUUID());
            if (boss instanceof ArgaliaBossEntity argalia) argalia.bindOwner(entry.player.getUUID());
            if (boss instanceof PianistBossEntity pianist) pianist.bindOwner(entry.player.getUUID());
            boss.snapTo(center.x() + kind.centerOffset(), 65.0,
                    center.z() + kind.centerOffset(),
                    kind == BossChallengeKind.ARGALIA ? 90.0F : 180.0F, 0.0F);
            entry.boss = boss;
            if (!arena.addFreshEntity(boss)) throw new IllegalStateException("Boss spawn was refused");
        } catch (RuntimeException failure) {
            setupFailure(entry, failure);
        }
    }

    /**
     * Logs the failure, marks and attempts the refund, then interrupts. The refund is granted even
     * when the battle had already begun.
     */
    private static void setupFailure(Entry entry, RuntimeException failure) {
        LogUtils.getLogger().warn("Boss setup failed for {}", entry.player.getUUID(), failure);
        entry.player.getData(ModAttachments.BOSS_RETURN).ifPresent(anchor ->
                entry.player.setData(ModAttachments.BOSS_RETURN,
                        Optional.of(anchor.withRefund(true))));
        refundWhenPossible(entry.player);
        apply(entry, entry.session.interrupted(frame));
    }

    /**
     * Encounter kinds announce victory, clear projectiles and play victory music, then return
     * without recording a defeated boss. Only the single-boss kinds record the boss id, save, sync
     * the client and drop the kind's disc at the boss's position.
     */
    private static void victory(Entry entry) {
        if (entry.nihil != null) {
            entry.nihil.awardVictory();
            clearOwnedProjectiles(entry);
            music(entry, BossMusicNetwork.Command.VICTORY);
            if (entry.online) entry.player.sendSystemMessage(
                    Component.translatable("message.carmen.nihil_victory"));
            return;
        }
        if (entry.redWolf != null) {
            entry.redWolf.pauseForExit();
            clearOwnedProjectiles(entry);
            if (entry.online) entry.player.sendSystemMessage(
                    Component.translatable("message.carmen.red_wolf_victory"));
            music(entry, BossMusicNetwork.Command.VICTORY);
            return;
        }
        if (entry.tailor != null) {
            entry.tailor.pauseForExit();
            if (entry.online) entry.player.sendSystemMessage(
                    Component.translatable("message.carmen.tailor_victory"));
            clearOwnedProjectiles(entry);
            music(entry, BossMusicNetwork.Command.VICTORY);
            return;
        }
        if (entry.ricardo != null) {
            entry.ricardo.pauseForExit();
            if (entry.online) entry.player.sendSystemMessage(
                    Component.translatable("message.carmen.ricardo_victory"));
            clearOwnedProjectiles(entry);
            music(entry, BossMusicNetwork.Command.VICTORY);
            return;
        }
        ServerPlayer player = entry.player;
        if (entry.fiery != null) {
            if (entry.online) player.sendSystemMessage(Component.translatable(
                    "message.carmen.fiery_victory"));
            clearOwnedProjectiles(entry);
            music(entry, BossMusicNetwork.Command.VICTORY);
            return;
        }
        PlayerDataManager.set(player, PlayerDataManager.get(player).withDefeatedBoss(
                entry.admission.kind().bossId()));
        save(player);
        if (entry.online) player.sendSystemMessage(Component.translatable(
                entry.admission.kind() == BossChallengeKind.ARGALIA
                ? "message.carmen.argalia_victory"
                : entry.admission.kind() == BossChallengeKind.PIANIST
                ? "message.carmen.pianist_victory"
                : "message.carmen.red_mist_victory"));
        if (entry.online && !(player instanceof FakePlayer)) {
            NetworkHandler.sync(player, false, false, "");
        }
        clearOwnedProjectiles(entry);
        if (entry.boss != null && entry.boss.level() instanceof ServerLevel arena) {
            entry.boss.spawnAtLocation(arena, new ItemStack(
                    entry.admission.kind() == BossChallengeKind.ARGALIA
                    ? ModItems.ARGALIA_DISC.get()
                    : entry.admission.kind() == BossChallengeKind.PIANIST
                    ? ModItems.PIANIST_DISC.get() : ModItems.RED_MIST_DISC.get()));
        }
        music(entry, BossMusicNetwork.Command.VICTORY);
    }

    private static void attemptReturn(Entry entry) {
        // At most one attempt per frame, since RETURN_PLAYER and advanceFrame can both call this
        // in the same tick.
        if (entry.returnAttempt == frame || !entry.online) return;
        entry.returnAttempt = frame;
        ServerPlayer player = entry.player;
        // Falls back to the admission anchor when the player's data no longer holds one.
        BossReturnAnchor anchor = player.getData(
                ModAttachments.BOSS_RETURN).orElse(entry.admission);
        try {
            ServerLevel overworld = player.level().getServer().overworld();
            // exitTransport is raised only around the teleport, so freeze and bounds hooks pass it
            // through.
            entry.exitTransport = true;
            boolean returned;
            try {
                returned = player.teleportTo(overworld, anchor.x(), anchor.y(),
                        anchor.z(), Set.of(), anchor
                        .yaw(), anchor.pitch(), true);
            } finally {
                entry.exitTransport = false;
            }
            // A refused teleport reports returnFailed so the session can retry.
            if (!returned) {
                apply(entry, entry.session.returnFailed(frame));
                return;
            }
            // Only defeats ended with a fade, so only they send the fade's completion.
            if (entry.session.outcome()
                    == BossChallengeSession.Outcome.DEFEAT) {
                BossReturnFadeNetwork.returned(player, entry.admission.token());
            }
            // Marks the anchor returned before settling, so a crash after this point is handled by
            // recover's returned branch rather than a second return.
            player.fallDistance = 0.0;
            player.setData(ModAttachments.BOSS_RETURN,
                    Optional.of(anchor.withReturned()));
            settleFieryReward(player);
            refundWhenPossible(player);
            clearSettledAnchor(player);
            apply(entry, entry.session.returned(frame));
            save(player);
        } catch (RuntimeException failure) {
            // Logged at debug level only when this attempt is current and the session is still
            // RETURNING.
            if (entry.returnAttempt == frame
                    && entry.session.phase()
                    == BossChallengeSession.Phase.RETURNING) {
                LogUtils.getLogger().debug(
                        "Boss return will retry for {}", player.getUUID(), failure);
            }
            apply(entry, entry.session.returnFailed(frame));
        }
    }

    /**
     * Puts one invitation into the first of the 36 main inventory slots that is empty or holds the
     * same item with room. If slot 0 holds another item and slot 1 holds three invitations, slot 1
     * becomes four. With no room, the refund stays pending for a later retry.
     */
    private static void refundWhenPossible(ServerPlayer player) {
        BossReturnAnchor anchor = player.getData(ModAttachments.BOSS_RETURN).orElse(null);
        if (anchor == null || !anchor.pendingRefund()) return;
        ItemStack refund = new ItemStack(anchor.kind().invitation());
        for (int slot = 0; slot < 36; slot++) {
            ItemStack held = player.getInventory().getItem(slot);
            if (held.isEmpty()) {
                player.getInventory().setItem(slot, refund);
            } else if (ItemStack.isSameItemSameComponents(held, refund)
                    && held.getCount() < held.getMaxStackSize()) {
                held.grow(1);
            } else {
                continue;
            }
            player.setData(ModAttachments.BOSS_RETURN,
                    Optional.of(anchor.withRefund(false)));
            player.inventoryMenu.broadcastChanges();
            clearSettledAnchor(player);
            return;
        }
    }

    /**
     * Moves a pending disc from the anchor into the player's reward list, keyed by token so the
     * same run is never listed twice, saves, then tries delivery.
     */
    private static void settleFieryReward(ServerPlayer player) {
        BossReturnAnchor anchor = player.getData(ModAttachments.BOSS_RETURN).orElse(null);
        if (anchor != null && anchor.returned() && anchor.pendingFieryDisc()) {
            java.util.ArrayList<UUID> pending = new java.util.ArrayList<>(
                    player.getData(ModAttachments.FIERY_DISC_REWARDS));
            if (!pending.contains(anchor.token())) pending.add(anchor.token());
            player.setData(ModAttachments.FIERY_DISC_REWARDS, List.copyOf(pending));
            player.setData(ModAttachments.BOSS_RETURN,
                    Optional.of(anchor.withFieryDisc(false)));
            save(player);
        }
        deliverFieryReward(player);
    }

    /**
     * Delivers one disc per call, only in the Overworld and only into an empty main slot, then
     * drops the first token. Pending tokens a and b give one disc and leave b for the next tick.
     */
    private static void deliverFieryReward(ServerPlayer player) {
        List<UUID> pending = player.getData(ModAttachments.FIERY_DISC_REWARDS);
        if (pending.isEmpty() || !player.level().dimension().equals(Level.OVERWORLD)) {
            return;
        }
        ItemStack disc = new ItemStack(ModItems.IRON_LOTUS_DISC.get());
        for (int slot = 0; slot < 36; slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                player.getInventory().setItem(slot, disc);
                player.setData(ModAttachments.FIERY_DISC_REWARDS,
                        List.copyOf(pending.subList(1, pending.size())));
                player.inventoryMenu.broadcastChanges();
                save(player);
                return;
            }
        }
    }

    /**
     * The anchor is dropped only when the player has returned and nothing is pending, which keeps
     * checkEntry blocked until everything is settled.
     */
    private static void clearSettledAnchor(ServerPlayer player) {
        player.getData(ModAttachments.BOSS_RETURN)
                .filter(anchor -> anchor.returned()
                        && !anchor.pendingRefund()
                        && !anchor.pendingFieryDisc())
                .ifPresent(anchor -> player.setData(
                        ModAttachments.BOSS_RETURN, Optional.empty()));
    }

    /**
     * Releases the slot and removes the Entry but keeps the return anchor, which recover uses at
     * the next login.
     */
    private static void detachOffline(Entry entry) {
        FieryInvitationEgo.clear(entry.player);
        entry.player.setData(ModAttachments.BOSS_EXIT_FROZEN, false);
        if (entry.ownsSlot) {
            releaseSlotSafely(entry);
        }
        ACTIVE.remove(entry.player.getUUID(), entry);
        entry.preHitHealth.clear();
        save(entry.player);
    }

    /**
     * FakePlayer instances are never written to player storage.
     */
    private static void save(ServerPlayer player) {
        if (!(player instanceof FakePlayer)) {
            player.level().getServer().getPlayerList().getPlayerIo().save(player);
        }
    }

    /**
     * A failed cleanup is logged, and the slot stays reserved in SLOTS.
     */
    private static void releaseSlotSafely(Entry entry) {
        try {
            releaseSlot(entry);
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error(
                    "Boss slot {} could not be cleaned and will not be reused",
                    entry.admission.slot(), failure);
        }
    }

    /**
     * Closes every encounter object present. For Fiery, the paired destination is looked up before
     * close, and that partner center is also cleaned. SLOTS is updated last, so a throw leaves the
     * slot reserved.
     */
    private static void releaseSlot(Entry entry) {
        ServerLevel arena = entry.player.level().getServer().getLevel(entry.admission.kind().dimension());
        if (entry.rats != null) entry.rats.close();
        if (entry.sweepers != null) entry.sweepers.close();
        if (entry.ricardo != null) entry.ricardo.close();
        if (entry.tailor != null) entry.tailor.close();
        if (entry.redWolf != null) entry.redWolf.close();
        if (entry.nihil != null) entry.nihil.close();
        if (entry.fiery != null) {
            BossArenaLayout.Center partner = arena == null ? null
                    : FieryInvitationSceneManager.pairedDestination(arena,
                            BossArenaLayout.centerForSlot(entry.admission.slot()));
            entry.fiery.close();
            if (partner != null) cleanCenter(arena, partner, true, entry.admission.slot());
        }
        if (arena != null) {
            clearOwnedProjectiles(entry);
            cleanSlot(arena, entry.admission.slot(), true);
        }
        SLOTS.remove(entry.admission.slot());
        entry.ownsSlot = false;
    }

    /**
     * Collects entities into a list first, because entities are discarded while looping. Mimicry
     * entities owned by the player and projectiles owned by the boss or the player are removed.
     */
    private static void clearOwnedProjectiles(Entry entry) {
        ServerLevel arena = entry.player.level().getServer().getLevel(
                entry.admission.kind().dimension());
        if (arena == null) return;
        List<Entity> entities = new java.util.ArrayList<>();
        arena.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof PlantedMimicryEntity planted
                    && entry.player.getUUID().equals(planted.ownerId())
                    || entity instanceof FlyingMimicryEntity flying
                    && entry.player.getUUID().equals(flying.ownerId())) {
                entity.discard();
            } else if (entity instanceof Projectile projectile
                    && projectile.getOwner() != null
                    && (projectile.getOwner() == entry.boss
                    || projectile.getOwner() == entry.player)) {
                entity.discard();
            }
        }
    }

    /**
     * Cleans the slot's own center as owner of that slot.
     */
    private static void cleanSlot(ServerLevel arena, int slot, boolean load) {
        cleanCenter(arena, BossArenaLayout.centerForSlot(slot), load, slot);
    }

    /**
     * The box spans 256 blocks around the center at full height. With center x 0, chunk columns
     * run from -128 >> 4 = -8 to 128 >> 4 = 8, which is 17 per axis, or 289 chunks loaded.
     * Entities owned by a live session in another slot are kept, and unowned or same-slot ones are
     * discarded.
     */
    private static void cleanCenter(ServerLevel arena,
            BossArenaLayout.Center center, boolean load, int owningSlot) {
        AABB bounds = new AABB(center.x() - 127.5, arena.getMinY(),
                center.z() - 127.5, center.x() + 128.5,
                arena.getMaxY() + 1, center.z() + 128.5);
        if (load) {
            for (int x = (int) Math.floor(bounds.minX) >> 4;
                    x <= (int) Math.floor(bounds.maxX) >> 4; x++) {
                for (int z = (int) Math.floor(bounds.minZ) >> 4;
                        z <= (int) Math.floor(bounds.maxZ) >> 4; z++) {
                    arena.getChunk(x, z);
                }
            }
        }
        for (Entity entity : arena.getEntities((Entity) null, bounds,
                entity -> !(entity instanceof Player))) {
            Entry owningSession = ACTIVE.get(owner(entity));
            if (owningSession != null
                    && owningSession.admission.slot() != owningSlot) continue;
            entity.discard();
        }
    }

    /**
     * Resolves the participant UUID behind an entity. Projectiles recurse to their owner, and a
     * projectile that owns itself is not followed. A null owner falls through every type test and
     * yields null.
     */
    private static UUID owner(Entity entity) {
        if (entity instanceof NihilActorEntity actor) return actor.ownerId();
        if (entity instanceof NihilStatueEntity statue) return statue.ownerId();
        if (entity instanceof NihilAuxiliaryEntity aux) return aux.ownerId();
        if (entity instanceof RedWolfEntity redWolfActor) {
            return redWolfActor.ownerId();
        }
        if (entity instanceof RatEntity rat) return rat.ownerId();
        if (entity instanceof SweeperEntity sweeper) return sweeper.ownerId();
        if (entity instanceof RicardoFighterEntity fighter) return fighter.ownerId();
        if (entity instanceof CarnivalEntity carnival) return carnival.ownerId();
        if (entity instanceof FieryInvitationCombatant librarian) return librarian.ownerId();
        if (entity instanceof RedMistBossEntity boss) return boss.ownerId();
        if (entity instanceof ArgaliaBossEntity boss) return boss.ownerId();
        if (entity instanceof PianistBossEntity boss) return boss.ownerId();
        if (entity instanceof PlantedMimicryEntity planted) {
            return planted.ownerId();
        }
        if (entity instanceof FlyingMimicryEntity flying) {
            return flying.ownerId();
        }
        if (entity instanceof ServerPlayer player) return player.getUUID();
        if (entity instanceof Projectile projectile
                && projectile.getOwner() != entity) {
            return owner(projectile.getOwner());
        }
        return null;
    }

    /**
     * Participants lose all damage while the session or their encounter protects them. In arena
     * dimensions, encounter entities take damage only while their owner's combat is active, and
     * only from sources owned by that owner or from no source. Bosses need an owned source, so
     * sourceless hits on them are cancelled. Players without an Entry are never damaged there. Any
     * other target hit by a player source is cancelled.
     */
    private static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Entry entry = ACTIVE.get(target.getUUID());
        if (entry != null
                && (entry.session.blocksAllDamage()
                || entry.nihil != null && entry.nihil.playerProtected()
                || entry.sweepers != null && entry.sweepers.collecting(frame))) {
            event.setCanceled(true);
            return;
        }
        if (!BossChallengeKind.isArena(target.level().dimension())) return;

        Entity source = event.getSource().getEntity();
        if (target instanceof NihilActorEntity actor) {
            Entry encounter = ACTIVE.get(actor.ownerId());
            if (encounter == null || encounter.nihil == null
                    || !encounter.nihil.mayDamageActor(actor, event.getSource())) {
                event.setCanceled(true);
            }
        } else if (target instanceof RedWolfEntity redWolfActor) {
            Entry encounter = ACTIVE.get(redWolfActor.ownerId());
            if (encounter == null || encounter.redWolf == null
                    || !encounter.redWolf.owns(redWolfActor)
                    || !redWolfCombatActive(
                    redWolfActor.ownerId(), redWolfActor.sessionId())
                    || source != null
                    && !redWolfActor.ownerId()
                    .equals(owner(source))) {
                event.setCanceled(true);
            }
        } else if (target instanceof RatEntity rat) {
            Entry encounter = ACTIVE.get(rat.ownerId());
            if (encounter == null || encounter.rats == null
                    || !encounter.rats.owns(rat)
                    || !ratsCombatActive(rat.ownerId(), rat.sessionId())
                    || source != null && !rat.ownerId().equals(owner(source))) {
                event.setCanceled(true);
            }
        } else if (target instanceof SweeperEntity sweeper) {
            Entry encounter = ACTIVE.get(sweeper.ownerId());
            if (encounter == null || encounter.sweepers == null
                    || !encounter.sweepers.owns(sweeper)
                    || !sweepersCombatActive(
                            sweeper.ownerId(), sweeper.sessionId())
                    || source != null
                    && !sweeper.ownerId().equals(owner(source))) {
                event.setCanceled(true);
            }
        } else if (target instanceof CarnivalEntity carnival) {
            Entry encounter = ACTIVE.get(carnival.ownerId());
            if (encounter == null || encounter.tailor == null
                    || !encounter.tailor.owns(carnival)
                    || !tailorCombatActive(
                            carnival.ownerId(), carnival.challengeId())
                    || source != null
                    && !carnival.ownerId().equals(owner(source))) {
                event.setCanceled(true);
            }
        } else if (target instanceof RicardoFighterEntity fighter) {
            Entry encounter = ACTIVE.get(fighter.ownerId());
            if (encounter == null || encounter.ricardo == null
                    || !encounter.ricardo.owns(fighter)
                    || !ricardoCombatActive(
                            fighter.ownerId(), fighter.sessionId())
                    || source != null
                    && !fighter.ownerId().equals(owner(source))) {
                event.setCanceled(true);
            }
        } else if (target instanceof ArgaliaBossEntity
                || target instanceof RedMistBossEntity
                || target instanceof PianistBossEntity
                || target instanceof FieryInvitationCombatant) {
            UUID bossOwner = owner(target);
            Entry encounter = ACTIVE.get(bossOwner);
            if (encounter == null
                    || (encounter.fiery != null
                    ? !encounter.fiery.owns(target)
                    : encounter.boss != target)
                    || !bossOwner.equals(owner(source))
                    || encounter.session.locksMovement()
                    || !insideOwnArena(encounter)
                    || target instanceof PianistBossEntity
                    && !insidePianistPlatform(encounter)) {
                event.setCanceled(true);
            }
        } else if (target instanceof PlantedMimicryEntity planted) {
            Entry encounter = ACTIVE.get(planted.ownerId());
            if (encounter == null || encounter.boss == null
                    || !encounter.boss.getUUID().equals(planted.bossId())
                    || !planted.ownerId().equals(owner(source))
                    || encounter.session.locksMovement()
                    || !insideOwnArena(encounter)) {
                event.setCanceled(true);
            }
        } else if (target instanceof ServerPlayer player) {
            if (entry == null
                    || source != null
                    && !player.getUUID().equals(owner(source))) {
                event.setCanceled(true);
            }
        } else if (source instanceof ServerPlayer) {
            event.setCanceled(true);
        }
    }

    /**
     * The platform test uses the player's position relative to the slot center.
     */
    private static boolean insidePianistPlatform(Entry entry) {
        var center = BossArenaLayout.centerForSlot(entry.admission.slot());
        return PianistBattleTimeline.withinPlatform(
                entry.player.getX() - center.x(), entry.player.getZ() - center.z());
    }

    /** Arena projectiles only hit inside their owner's arena and only that owner's entities. */
    private static void projectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!BossChallengeKind.isArena(projectile.level().dimension())) return;
        UUID participant = owner(projectile);
        Entry entry = ACTIVE.get(participant);
        HitResult impact = event.getRayTraceResult();
        // An impact counts only for a live participant in the same level, not locked, standing in
        // their own arena, with the impact point inside that arena. Entity hits must also land on
        // an entity of the same owner.
        boolean allowed = entry != null
                && projectile.level() == entry.player.level()
                && !entry.session.locksMovement() && insideOwnArena(entry);
        boolean outside = false;
        if (allowed) {
            var center = currentCenter(entry);
            BossChallengeKind kind = entry.admission.kind();
            outside = !kind.contains(
                    impact.getLocation().x - center.x()
                            - kind.centerOffset(),
                    impact.getLocation().z - center.z()
                            - kind.centerOffset());
            allowed = !outside;
        }
        if (allowed && impact instanceof EntityHitResult contact) {
            allowed = participant.equals(owner(contact.getEntity()));
        }
        if (!allowed) {
            event.setCanceled(true);
            projectile.discard();
            // A rejected ender pearl thrown by the player that lands outside the arena counts as a
            // fall-out, except in Nihil.
            if (outside && entry.nihil == null
                    && projectile.getType() == EntityType.ENDER_PEARL
                    && projectile.getOwner() == entry.player) {
                apply(entry, entry.session.fallOut(frame));
            }
        }
    }

    /**
     * Runs last among Pre listeners and records the participant's health before the hit. push and
     * poll both use the head, so nested hits pair with the most recent record.
     */
    private static void beforeDamage(LivingDamageEvent.Pre event) {
        Entry entry = ACTIVE.get(event.getEntity().getUUID());
        if (entry != null) {
            entry.preHitHealth.push(new Hit(entry.player.getHealth()));
        }
    }

    /**
     * If the death listener already resolved this hit, only the real loss is recorded. Book EGO
     * depletion caps the loss at the prior health. Otherwise the session decides the allowed
     * damage and health is restored to match. With health 10 before, damage 15 and 9 allowed,
     * health becomes 1 and 9 is recorded.
     */
    private static void afterDamage(LivingDamageEvent.Post event) {
        BookEgoTransformation.finishDamage(event);
        Entry entry = ACTIVE.get(event.getEntity().getUUID());
        if (entry == null) return;
        Hit hit = entry.preHitHealth.poll();
        if (hit != null && hit.deathHandled) {
            RESOLVED_DAMAGE.put(event, Math.max(
                    0.0F, hit.health - entry.player.getHealth()));
            entry.lastHealth = entry.player.getHealth();
            return;
        }
        float before = hit == null ? entry.lastHealth : hit.health;
        if (BookEgoTransformation.depleted(entry.player,
                event.getSource())) {
            entry.lastHealth = entry.player.getHealth();
            RESOLVED_DAMAGE.put(event, Math.min(
                    event.getHealthDamage(), Math.max(0.0F, before)));
            return;
        }
        if (before <= 0.0F) return;
        if (!entry.session.blocksAllDamage()
                && event.getHealthDamage() >= before
                && entry.fiery != null
                && entry.fiery.canAwaken(event.getSource())) {
            entry.awakeningLethal = true;
        }
        BossChallengeSession.DamageDecision decision = entry.session
                .beforeDamage(frame, before, event.getHealthDamage());
        if (decision.allowedDamage() < event.getHealthDamage()) {
            entry.player.setHealth(before - decision.allowedDamage());
        }
        entry.lastHealth = entry.player.getHealth();
        // Overshoot is not part of this instance's finite contribution.
        RESOLVED_DAMAGE.put(event, Math.min(event.getHealthDamage(),
                Math.max(0.0F, before - entry.lastHealth)));
        apply(entry, decision.effects());
    }

    /** Boss finite damage uses the amount the player can really lose. */
    public static float resolvedHealthDamage(
            LivingDamageEvent.Post event) {
        // Events not seen by afterDamage report their own health damage.
        return RESOLVED_DAMAGE.getOrDefault(event,
                event.getHealthDamage());
    }

    /**
     * Runs last and ignores deaths already cancelled. Encounter entity deaths are forwarded to
     * their battles. A participant's death is cancelled outside ENTERING, health is kept at no
     * more than 1, and the session sees unbounded damage. A zero recorded health is raised to
     * Float.MIN_NORMAL so the player stays alive.
     */
    private static void death(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof NihilActorEntity actor) {
            Entry entry = ACTIVE.get(actor.ownerId());
            if (entry != null && entry.nihil != null) {
                entry.nihil.actorDied(actor);
            }
            return;
        }
        if (event.getEntity() instanceof RedWolfEntity redWolfActor) {
            Entry entry = ACTIVE.get(redWolfActor.ownerId());
            if (entry != null && entry.redWolf != null) {
                entry.redWolf.died(
                        redWolfActor, event.getSource());
            }
            return;
        }
        if (event.getEntity() instanceof CarnivalEntity carnival) {
            Entry entry = ACTIVE.get(carnival.ownerId());
            if (entry != null && entry.tailor != null
                    && entry.tailor.owns(carnival)) {
                entry.tailor.died(carnival);
                if (entry.tailor.complete()) entry.bossDied = true;
            }
            return;
        }
        if (event.getEntity() instanceof RicardoFighterEntity fighter) {
            Entry entry = ACTIVE.get(fighter.ownerId());
            if (entry != null && entry.ricardo != null
                    && entry.ricardo.owns(fighter)) {
                entry.ricardo.died(fighter, frame);
                if (entry.ricardo.complete()) entry.bossDied = true;
            }
            return;
        }
        if (event.getEntity() instanceof ArgaliaBossEntity
                || event.getEntity() instanceof RedMistBossEntity
                || event.getEntity() instanceof PianistBossEntity
                || event.getEntity() instanceof FieryInvitationCombatant) {
            Entry entry = ACTIVE.get(owner(event.getEntity()));
            if (entry != null && entry.fiery != null
                    && entry.fiery.owns(event.getEntity())) {
                entry.fiery.died(event.getEntity(), frame);
                if (entry.fiery.finalDefeated()) entry.bossDied = true;
            } else if (entry != null && entry.boss == event.getEntity()) {
                entry.bossDied = true;
            }
            return;
        }
        Entry entry = ACTIVE.get(event.getEntity().getUUID());
        if (entry == null
                || entry.session.phase()
                == BossChallengeSession.Phase.ENTERING) {
            return;
        }
        Hit hit = entry.preHitHealth.peek();
        float before = Math.max(Float.MIN_NORMAL,
                hit == null ? entry.lastHealth : hit.health);
        if (!entry.session.blocksAllDamage()
                && entry.fiery != null
                && entry.fiery.canAwaken(event.getSource())) {
            entry.awakeningLethal = true;
        }
        BossChallengeSession.DamageDecision decision =
                entry.session.beforeDamage(frame, before, Float.MAX_VALUE);
        // A participant never dies in the arena; the session decides the outcome.
        entry.player.setHealth(Math.min(before, 1.0F));
        // Flags the pending hit so afterDamage records it without asking the session again.
        if (hit != null) hit.deathHandled = true;
        entry.lastHealth = entry.player.getHealth();
        event.setCanceled(true);
        apply(entry, decision.effects());
    }

    /**
     * Sweepers have no music, and Nihil handles its own while online. Argalia and Pianist clear
     * their status effects on every command except START, even for offline players. The track
     * follows the kind, with Fiery switching to Iron Lotus once awakened.
     */
    private static void music(Entry entry,
                              BossMusicNetwork.Command command) {
        if (entry.admission.kind() == BossChallengeKind.SWEEPERS) return;
        if (entry.nihil != null) {
            if (entry.online) entry.nihil.music(command);
            return;
        }
        if (entry.admission.kind() == BossChallengeKind.ARGALIA
                && command != BossMusicNetwork.Command.START) {
            ArgaliaStatusEffects.clear(entry.player);
        }
        if (entry.pianist != null
                && command != BossMusicNetwork.Command.START) {
            PianistStatusEffects.clear(entry.player);
        }
        if (!entry.online) return;
        BossMusicNetwork.send(entry.player, entry.admission.token(),
                command, entry.fiery != null
                        ? entry.fiery.stage()
                        == FieryInvitationBattle.Stage.AWAKENED
                        ? BossMusicNetwork.Track.IRON_LOTUS
                        : BossMusicNetwork.Track.FIERY_RED_MIST
                        : entry.admission.kind() == BossChallengeKind.RICARDO
                        ? BossMusicNetwork.Track.RICARDO
                        : entry.admission.kind() ==
                        BossChallengeKind.RATS
                        ? BossMusicNetwork.Track.KETER
                        : entry.admission.kind() ==
                        BossChallengeKind.TAILOR
                        ? BossMusicNetwork.Track.HOD
                        : entry.admission.kind() ==
                        BossChallengeKind.RED_WOLF
                        ? BossMusicNetwork.Track.RED_WOLF
                        : entry.admission.kind() ==
                        BossChallengeKind.ARGALIA
                        ? BossMusicNetwork.Track.ARGALIA
                        : entry.admission.kind() ==
                        BossChallengeKind.PIANIST
                        ? BossMusicNetwork.Track.PIANIST
                        : BossMusicNetwork.Track.RED_MIST);
        if (entry.pianist != null
                && command != BossMusicNetwork.Command.START) {
            PianistBattleNetwork.stop(entry.player, entry.admission.token());
        }
    }

    /**
     * Adds the return command and every listener. The command withdraws from Nihil first, then
     * tries Ricardo, then Red Wolf.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterCommandsEvent event) ->
                event.getDispatcher().register(net.minecraft.commands.Commands
                        .literal("carmen_return")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            Entry nihil = ACTIVE.get(player.getUUID());
                            if (nihil != null && nihil.nihil != null) {
                                apply(nihil, nihil.session.withdrawn(frame));
                                return 1;
                            }
                            if (leaveRicardoArena(player)
                                    || leaveRedWolfArena(player)) return 1;
                            player.sendSystemMessage(Component.translatable(
                                    "message.carmen.ricardo_arena_return_unavailable"));
                            return 0;
                        })));
        // Incoming damage and projectile filters run first, so other listeners never see cancelled
        // hits.
        bus.addListener(EventPriority.HIGHEST,
                BossChallengeManager::incoming);
        bus.addListener(EventPriority.HIGHEST,
                BossChallengeManager::projectileImpact);
        // Explosions push a participant only when the source is their own, or has no source entity
        // while damage is allowed.
        bus.addListener(EventPriority.HIGHEST, (ExplosionKnockbackEvent event) -> {
            Entity entity = event.getAffectedEntity();
            if (!(entity instanceof ServerPlayer player)
                    || !BossChallengeKind.isArena(player.level().dimension())) {
                return;
            }
            Entry entry = ACTIVE.get(player.getUUID());
            Entity source = event.getExplosion()
                    .getDamageSource().getEntity();
            if (entry == null || entry.session.blocksAllDamage()
                    || source != null
                    && !player.getUUID().equals(owner(source))) {
                event.setKnockbackVelocity(Vec3.ZERO);
            }
        });
        // beforeDamage runs last among Pre listeners and afterDamage first among Post listeners,
        // so the recorded health brackets the final damage.
        bus.addListener(EventPriority.LOWEST,
                BossChallengeManager::beforeDamage);
        bus.addListener(EventPriority.HIGHEST,
                BossChallengeManager::afterDamage);
        bus.addListener(EventPriority.LOWEST,
                BossChallengeManager::death);
        // Totems never fire for participants, so the death listener decides the outcome.
        bus.addListener((LivingUseTotemEvent event) -> {
            if (ACTIVE.containsKey(event.getEntity().getUUID())) {
                event.setCanceled(true);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                recover(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                logout(player);
            }
        });
        // Frozen players lose motion and fall distance each tick. Others without an Entry retry
        // pending refunds, and reward delivery is tried every tick.
        bus.addListener((PlayerTickEvent.Pre event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                if (frozenPosition(player) != null) {
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0;
                } else if (!ACTIVE.containsKey(player.getUUID())) {
                    refundWhenPossible(player);
                }
                deliverFieryReward(player);
            }
        });
        // Frozen players cannot change dimension. Arena dimensions other than the Fiery one accept
        // only players whose Entry's kind uses that dimension.
        bus.addListener((EntityTravelToDimensionEvent event) -> {
            Entity entity = event.getEntity();
            if (entity instanceof ServerPlayer player
                    && frozenPosition(player) != null) {
                event.setCanceled(true);
            } else if (BossChallengeKind.isArena(event.getDimension())
                    && !event.getDimension()
                    .equals(ModWorldgen.FIERY_INVITATION_ARENA)) {
                Entry entry = ACTIVE.get(event.getEntity().getUUID());
                if (!(event.getEntity() instanceof ServerPlayer)
                        || entry == null
                        || !entry.admission.kind().dimension()
                        .equals(event.getDimension())) {
                    event.setCanceled(true);
                }
            }
        });
        // The frame advances at the start of each server tick, after other Pre listeners.
        bus.addListener(EventPriority.LOWEST,
                (ServerTickEvent.Pre event) -> advanceFrame(event.getServer()));
        // Stops music, lifts freezes, releases owned slots and saves. Anchors stay on players, so
        // recover resumes their return at the next login.
        bus.addListener((ServerStoppingEvent event) -> {
            for (Entry entry : List.copyOf(ACTIVE.values())) {
                music(entry, BossMusicNetwork.Command.STOP);
                entry.player.setData(
                        ModAttachments.BOSS_EXIT_FROZEN, false);
                FieryInvitationEgo.clear(entry.player);
                if (entry.ownsSlot) {
                    releaseSlotSafely(entry);
                }
                save(entry.player);
            }
        });
        // Drops all live state once the server has stopped and resets frame to zero.
        bus.addListener((ServerStoppedEvent event) -> {
            ACTIVE.clear();
            SLOTS.clear();
            MUSIC_CLOCKS.remove(event.getServer());
            frame = 0;
        });
    }

    /**
     * Health before one damage event. deathHandled marks that the death listener already resolved
     * it.
     */
    private static final class Hit {
        final float health;
        boolean deathHandled;
        Hit(float health) { this.health = health; }
    }

    /**
     * Live state of one participant's challenge. Only the encounter field matching the kind is
     * set.
     */
    private static final class Entry {
        final ServerPlayer player;
        final BossReturnAnchor admission;
        final BossChallengeSession session = new BossChallengeSession();
        /**
         * Stack of pre-hit records filled and emptied by the damage listeners.
         */
        final ArrayDeque<Hit> preHitHealth = new ArrayDeque<>();
        /**
         * Set to false by logout, and used to skip effects that need the player present.
         */
        boolean online = true;
        boolean ownsSlot;
        boolean bossDied;
        /**
         * True while the manager itself teleports or resyncs the player, which suspends freeze and
         * bounds checks.
         */
        boolean exitTransport;
        /**
         * Starts at Long.MIN_VALUE so the first attempt, even at frame 0, is new.
         */
        long returnAttempt = Long.MIN_VALUE;
        /**
         * Health fallback used when no pre-hit record exists.
         */
        float lastHealth;
        Vec3 frozenPosition;
        Mob boss;
        PianistBattle pianist;
        FieryInvitationBattle fiery;
        RatHuntBattle rats;
        SweeperHuntBattle sweepers;
        RicardoBattle ricardo;
        TailorInvitationBattle tailor;
        RedWolfBattle redWolf;
        NihilBattle nihil;
        /**
         * Frame at which preparation began, used for start delays.
         */
        long preparationStarted;
        /**
         * Set by damage or death listeners, then consumed at most once in advanceFrame.
         */
        boolean awakeningLethal;

        Entry(ServerPlayer player, BossReturnAnchor admission, boolean ownsSlot) {
            this.player = player;
            this.admission = admission;
            this.ownsSlot = ownsSlot;
            this.lastHealth = player.getHealth();
        }
    }
}
