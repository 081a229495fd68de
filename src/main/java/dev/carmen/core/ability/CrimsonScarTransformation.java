/*
 * Turns a player into a timed red-wolf form and runs it on the server. cast saves the player's
 * health and absorption, opens a per-player Session and sets health to 200. Each distinct game
 * tick, advance counts the session down, runs the current attack and mirrors the session into the
 * CRIMSON_SCAR attachment. input applies client packets for aim, attacks, right-button holds and
 * target marking. end restores the saved health and revalidates marks. Event listeners block
 * healing and death while the form is active, turn lethal damage into an early end, and end the
 * form on logout or respawn.
 */
package dev.carmen.core.ability;

import com.google.common.collect.Iterables;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.RedWolfEntity;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.player.CrimsonScarRecovery;
import dev.carmen.core.player.CrimsonScarState;
import dev.carmen.network.CrimsonScarNetwork;
import dev.carmen.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CrimsonScarTransformation {
    /**
     * Counted down once per distinct game tick in advance, so 1200 ticks last 60 seconds at the
     * normal 20 ticks per second.
     */
    public static final int DURATION = 1200;
    /**
     * A right press held this long becomes WIDE: advance starts it as soon as the hold reaches 8
     * ticks, even before release. A shorter hold picks SINGLE or TRIPLE on release.
     */
    public static final int HOLD_TICKS = 8;
    public static final float HEALTH = 200f;
    /**
     * Combo window in attack seconds. A left click while SCYTHE's progress is between 0.4 and 0.88
     * inclusive switches it to DOUBLE_SCYTHE without resetting progress.
     */
    public static final double COMBO_OPEN = 0.4;
    public static final double COMBO_CLOSE = 0.88;
    /**
     * Nested holder class, so the red wolf's attributes are built on first use of BASE rather than
     * when this class loads.
     */
    private static final class RedAttributes { static final AttributeSupplier BASE = RedWolfEntity.createAttributes(true).build(); }
    /**
     * Keyed weakly by player, so an entry alone does not keep a player object reachable. end
     * removes entries explicitly.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Holds the damage source that emptied a transformed player's health. depleted compares it by
     * identity, and the map is cleared after every server tick, so a match only holds within the
     * same tick.
     */
    private static final Map<ServerPlayer, DamageSource> DEPLETED = new WeakHashMap<>();
    /**
     * Per-cast state. token is random per cast and is bound to marked targets. seconds is progress
     * through the current attack. rightAt of -1 means no right-button hold is pending.
     */
    static final class Session {
        final String token = UUID.randomUUID().toString();
        int remaining = DURATION, hit, lungeStage;
        RedWolfCombatRules.Attack attack = RedWolfCombatRules.Attack.IDLE;
        double seconds, moved, planned;
        float yaw, pitch;
        long lastTick, rightAt = -1;
        boolean rightConsumed, rightBack, locked;
        UUID target;
        ResourceKey<Level> targetLevel;
        Vec3 direction = Vec3.ZERO;
        final List<Vec3> path = new ArrayList<>();
        /**
         * Seeding lastTick with the current game time makes advance return early on the cast tick,
         * so the first countdown happens on the next tick.
         */
        Session(ServerPlayer p) { lastTick = p.level().getGameTime(); yaw = p.getYRot(); pitch = p.getXRot(); }
    }
    /**
     * Reads the synced attachment, not SESSIONS. advance uses a mismatch (attachment active but no
     * session) as a signal to call end.
     */
    public static boolean active(Entity entity) {
        return entity instanceof Player && entity.hasData(ModAttachments.CRIMSON_SCAR) && entity.getData(ModAttachments.CRIMSON_SCAR).active();
    }
    /**
     * True only while some live session has this token and currently targets this entity. Once end
     * removes the session or the target is cleared, it returns false.
     */
    public static boolean ownsMark(String token, LivingEntity target) {
        return SESSIONS.values().stream().anyMatch(s -> s.token.equals(token) && target.getUUID().equals(s.target));
    }
    public static boolean cast(ServerPlayer player) {
        // Each check returns false before any side effect, so a failed cast changes nothing.
        if (!AbnormalityBookAbilities.usable(player) || player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() > 0) return false;
        ItemStack book = AbnormalityBook.equippedStack(player);
        AbnormalityBookProgress progress = player.getData(ModAttachments.ABNORMALITY_BOOK);
        if (!AbnormalityPages.egoReady(player, book, progress) || !AbnormalityPages.SETS.get(AbnormalityPages.selected(book)).id().equals("scars")) return false;
        // Stops menus, item use, riding, gliding and other abilities so none of them carries into
        // the form.
        player.closeContainer(); player.stopUsingItem(); player.stopRiding(); player.stopFallFlying(); ActionController.cancel(player); IntoTheFray.cancel(player); AbnormalityBookAbilities.cancelTargeting(player);
        // Saved before health is overwritten, because end restores from this record.
        player.setData(ModAttachments.CRIMSON_SCAR_RECOVERY, new CrimsonScarRecovery(player.getHealth(), player.getAbsorptionAmount()));
        Session session = new Session(player); SESSIONS.put(player, session); sync(player, session);
        player.setHealth(HEALTH); player.setAbsorptionAmount(0); player.setData(ModAttachments.ABNORMALITY_BOOK, progress.castEgo("scars"));
        return true;
    }
    public static void end(ServerPlayer player) {
        // Runs if any one of the three traces remains, so it also cleans up a half-ended state.
        if (!active(player) && !player.hasData(ModAttachments.CRIMSON_SCAR_RECOVERY) && !SESSIONS.containsKey(player)) return;
        SESSIONS.remove(player); player.setData(ModAttachments.CRIMSON_SCAR, CrimsonScarState.EMPTY);
        CrimsonScarRecovery original = player.getData(ModAttachments.CRIMSON_SCAR_RECOVERY);
        // Health is clamped to the current maximum: a saved 30 with a maximum of 20 restores 20.
        // Negative absorption becomes 0.
        if (original.pending()) {
            player.setHealth(Math.min(original.health(), player.getMaxHealth()));
            player.setAbsorptionAmount(Math.max(0f, original.absorption()));
        }
        player.removeData(ModAttachments.CRIMSON_SCAR_RECOVERY);
        // Scans every living entity in every level after the session is removed, so mark
        // validation sees the session already gone.
        for (ServerLevel level : player.level().getServer().getAllLevels()) for (Entity entity : level.getAllEntities()) if (entity instanceof LivingEntity living) CrimsonScarMarks.validate(living);
    }
    public static void tick(ServerPlayer player) { advance(player, player.level().getGameTime()); }
    public static void advance(ServerPlayer player, long now) {
        Session s = SESSIONS.get(player);
        if (s == null) { if (active(player)) end(player); return; }
        // Several calls in one game tick count down only once.
        if (now == s.lastTick) return;
        s.lastTick = now;
        // The decrement comes first, so a remaining value of 1 ends on that tick.
        if (--s.remaining <= 0 || player.isSpectator() || !player.isAlive()) { end(player); return; }
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        if (player.isUsingItem()) player.stopUsingItem();
        // The target is cleared only when it is found loaded and dead. A missing level or an
        // unloaded entity keeps it.
        if (s.target != null) {
            ServerLevel level = player.level().getServer().getLevel(s.targetLevel);
            Entity target = level == null ? null : level.getEntity(s.target);
            if (target instanceof LivingEntity living && !living.isAlive()) s.target = null;
        }
        // Frozen or stunned: cancels the current attack and any pending hold, syncs, and skips
        // combat for this tick.
        if (BossExitMovement.frozen(player) || ZelkovaStatusEffects.isStunned(player)) { s.attack = RedWolfCombatRules.Attack.IDLE; s.rightAt = -1; sync(player, s); return; }
        // For example, a press at tick 100 starts WIDE at tick 108. rightConsumed stops the later
        // release from starting another attack.
        if (s.rightAt >= 0 && !s.rightConsumed && now - s.rightAt >= HOLD_TICKS) {
            s.rightConsumed = true;
            if (s.attack == RedWolfCombatRules.Attack.IDLE) begin(player, s, RedWolfCombatRules.Attack.WIDE);
        }
        // Advances combat to the previous progress plus one tick's playback divided by 20, capped
        // at the attack's duration.
        if (s.attack != RedWolfCombatRules.Attack.IDLE) CrimsonScarCombat.advance(player, s, Math.min(s.attack.duration, s.seconds + s.attack.playback(false) / 20.0));
        // The small epsilon lets floating-point progress that lands just under the duration still
        // finish the attack.
        if (s.attack != RedWolfCombatRules.Attack.IDLE && s.seconds >= s.attack.duration - 1.0E-8) { s.attack = RedWolfCombatRules.Attack.IDLE; s.seconds = 0; }
        // While idle, yaw follows the player and pitch is flattened to 0.
        if (s.attack == RedWolfCombatRules.Attack.IDLE) { s.yaw = player.getYRot(); s.pitch = 0f; }
        sync(player, s);
    }
    static LivingEntity target(ServerPlayer p, Session s) {
        // Returns null unless the target is in the player's dimension, loaded, living, alive and
        // visible from the player.
        if (s.target == null || !p.level().dimension().equals(s.targetLevel) || !(p.level().getEntity(s.target) instanceof LivingEntity t) || !t.isAlive() || !AbnormalityBookTargeting.visible(p, t.getBoundingBox().getCenter())) return null;
        return t;
    }
    public static void input(ServerPlayer p, CrimsonScarNetwork.Input input) { input(p, input, p.level().getGameTime()); }
    public static void input(ServerPlayer p, CrimsonScarNetwork.Input input, long now) {
        Session s = SESSIONS.get(p);
        // Drops packets with no session or with non-finite or out-of-range aim.
        if (s == null || !active(p) || !Float.isFinite(input.yaw()) || !Float.isFinite(input.pitch()) || Math.abs(input.pitch()) > 90) return;
        // 4: drop a pending right-button hold without starting an attack
        if (input.operation() == 4) { s.rightAt = -1; s.rightConsumed = false; return; }
        // Operation 4 is handled before these checks, so a pending hold can be dropped even while
        // the player is stunned or frozen.
        if (!p.isAlive() || p.isSpectator() || BossExitMovement.frozen(p) || ZelkovaStatusEffects.isStunned(p)) return;
        // Aim is only taken while idle, so a running attack keeps its facing.
        if (s.attack == RedWolfCombatRules.Attack.IDLE) { s.yaw = input.yaw(); s.pitch = input.pitch(); }
        switch (input.operation()) {
            // left click: scythe, or upgrade to the double scythe inside the combo window
            case 0 -> {
                // Starting a scythe clears any pending right hold.
                if (s.attack == RedWolfCombatRules.Attack.IDLE) { s.rightAt = -1; begin(p, s, RedWolfCombatRules.Attack.SCYTHE); }
                else if (s.attack == RedWolfCombatRules.Attack.SCYTHE && s.seconds >= COMBO_OPEN && s.seconds <= COMBO_CLOSE) s.attack = RedWolfCombatRules.Attack.DOUBLE_SCYTHE;
            }
            // right press: start timing the hold
            case 1 -> {
                // A repeated press, or a press during an attack, is ignored.
                if (s.rightAt >= 0 || s.attack != RedWolfCombatRules.Attack.IDLE) return;
                s.rightAt = now; s.rightConsumed = false; s.rightBack = input.back();
            }
            // right release: pick the attack from hold length and direction
            case 2 -> {
                if (s.rightAt < 0) return;
                // Press at 100 and release at 105: 5 is below 8, giving TRIPLE if back was held at
                // press or release, otherwise SINGLE. A release at 110 gives WIDE only if advance
                // has not already consumed the hold.
                if (!s.rightConsumed && s.attack == RedWolfCombatRules.Attack.IDLE) begin(p, s, now - s.rightAt >= HOLD_TICKS ? RedWolfCombatRules.Attack.WIDE : s.rightBack || input.back() ? RedWolfCombatRules.Attack.TRIPLE : RedWolfCombatRules.Attack.SINGLE);
                s.rightAt = -1; s.rightConsumed = false;
            }
            // mark the target the client is looking at
            case 3 -> {
                // Only one target per session. Marking again needs the current target to be
                // cleared first.
                if (s.target != null) return;
                LivingEntity target = AbnormalityBookTargeting.find(p, Iterables.concat(p.level().getAllEntities(), p.level().dragonParts()), Vec3.directionFromRotation(input.pitch(), input.yaw()));
                // The server repeats the search along the client's aim and accepts the result only
                // if it is the entity the client named.
                if (target == null || target.getId() != input.target() || !BossChallengeManager.allowsInteraction(p, target)) return;
                s.target = target.getUUID(); s.targetLevel = p.level().dimension(); CrimsonScarMarks.bind(target, s.token);
            }
            default -> {}
        }
        sync(p, s);
    }
    private static void begin(ServerPlayer p, Session s, RedWolfCombatRules.Attack attack) {
        // Resets all per-attack progress. The movement path starts from the current position.
        s.attack = attack; s.seconds = 0; s.hit = 0; s.lungeStage = 0; s.locked = false; s.moved = 0; s.planned = 0; s.path.clear(); s.path.add(p.position()); CrimsonScarCombat.face(p, s);
    }
    static void sync(ServerPlayer p, Session s) {
        LivingEntity target = target(p, s);
        // The last field is the entity id when the target resolves, -2 when a target is set but
        // does not resolve (other dimension, unloaded, dead or not visible), and -1 when none is
        // set.
        p.setData(ModAttachments.CRIMSON_SCAR, new CrimsonScarState(s.remaining, s.attack.ordinal(), s.seconds, s.lastTick, s.yaw, s.pitch, target == null ? (s.target == null ? -1 : -2) : target.getId()));
    }
    /**
     * Fixed values for the form. Armor comes from the red wolf's base attributes, and any other
     * attribute falls back to its default.
     */
    public static double attribute(Holder<Attribute> attribute) {
        if (attribute.equals(Attributes.MAX_HEALTH)) return HEALTH;
        if (attribute.equals(Attributes.MOVEMENT_SPEED)) return 0.12;
        if (attribute.equals(Attributes.KNOCKBACK_RESISTANCE) || attribute.equals(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) return 0.5;
        if (attribute.equals(Attributes.ATTACK_DAMAGE)) return 20.0;
        if (attribute.equals(Attributes.ARMOR)) return RedAttributes.BASE.getValue(attribute);
        if (attribute.equals(Attributes.ARMOR_TOUGHNESS) || attribute.equals(Attributes.MAX_ABSORPTION)) return 0.0;
        return attribute.value().getDefaultValue();
    }
    public static boolean depleted(ServerPlayer p, DamageSource source) { return DEPLETED.get(p) == source; }
    public static float healthAfterDamage(ServerPlayer p, DamageSource source) { return depleted(p, source) ? 0.0f : p.getHealth(); }
    /**
     * Health at zero while active records the source and calls end, which restores the saved
     * health instead of letting the player die.
     */
    public static void finishDamage(LivingDamageEvent.Post event) { if (event.getEntity() instanceof ServerPlayer p && active(p) && p.getHealth() <= 0) { DEPLETED.put(p, event.getSource()); end(p); } }

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> { if (event.getEntity() instanceof ServerPlayer p) tick(p); });
        bus.addListener(EventPriority.HIGHEST, CrimsonScarTransformation::finishDamage);
        // Death is cancelled while the form is active, and the form ends in its place.
        bus.addListener(EventPriority.HIGHEST, (LivingDeathEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer p) || !active(p)) return;
            event.setCanceled(true); DEPLETED.put(p, event.getSource()); end(p);
        });
        // LOWEST priority plus the cancelled check means only real deaths clear targets, not
        // deaths cancelled by the listener above.
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> { if (!event.isCanceled()) for (Session s : SESSIONS.values()) if (event.getEntity().getUUID().equals(s.target)) s.target = null; });
        // Blocking healing means health only falls during the form.
        bus.addListener(EventPriority.HIGHEST, (LivingHealEvent event) -> { if (active(event.getEntity())) event.setCanceled(true); });
        bus.addListener(EventPriority.HIGHEST, (PlayerEvent.PlayerLoggedOutEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) end(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) end(p); });
        // The session survives a dimension change. Resetting lastTick makes the next advance
        // compare against the new level's clock.
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> { if (event.getEntity() instanceof ServerPlayer p && SESSIONS.containsKey(p)) { SESSIONS.get(p).lastTick = p.level().getGameTime(); sync(p, SESSIONS.get(p)); } });
        // Marks are checked when an entity joins a level and again on each entity tick.
        bus.addListener((EntityJoinLevelEvent event) -> { if (event.getEntity() instanceof LivingEntity target) CrimsonScarMarks.validate(target); });
        bus.addListener((EntityTickEvent.Pre event) -> { if (event.getEntity() instanceof LivingEntity target) CrimsonScarMarks.validate(target); });
        // Keeps DEPLETED matches within a single server tick.
        bus.addListener((ServerTickEvent.Post event) -> DEPLETED.clear());
        // Nothing carries over past a server stop.
        bus.addListener((ServerStoppedEvent event) -> { SESSIONS.clear(); DEPLETED.clear(); });
    }
    /**
     * Static members only, so there are no instances.
     */
    private CrimsonScarTransformation() {}
}
