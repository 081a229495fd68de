/*
 * Server-side rules for the abnormality book's page abilities. register connects login, dimension
 * and game-mode changes, player and entity ticks, damage and death events to the helper ability
 * classes. A page is used through select, or, for Hunting Target, through select and then mark.
 * Each successful use goes through cast, which records the set and page and leaves aim mode. The
 * cooldown lives in the ABNORMALITY_BOOK attachment: tick lowers it by one each tick, and hits
 * dealt, hits taken and kills lower it further. Each hit is handled in two steps: capture saves
 * health in BEFORE while the damage is still incoming, and damage reads and removes that record
 * after the damage has been applied.
 */
package dev.carmen.core.ability;

import com.google.common.collect.Iterables;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.Corrosion;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPageCollection;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.text.KeybindText;
import dev.carmen.network.AbnormalityBookNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModSounds;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AbnormalityBookAbilities {
    /**
     * Health and absorption of the defender and health of the attacker, saved before a hit lands;
     * attackerHealth is positive infinity when the source has no living entity, so reduce never
     * doubles for such hits.
     */
    private record Before(float health, float absorption, float attackerHealth) {
    }

    /**
     * Length of page self-effects and of Hunting Target marks: 1200 ticks, sixty seconds at the
     * standard 20 ticks per second.
     */
    public static final int EFFECT_TICKS = 1200;
    /**
     * Length of the poison Venom applies, 100 ticks, five seconds.
     */
    public static final int VENOM_POISON_TICKS = 100;
    /** Keyed by the exact damage source and defender. */
    private static final Map<DamageSource, Map<LivingEntity, Before>> BEFORE = new IdentityHashMap<>();
    /**
     * Hit groups that have already shortened their attacker's cooldown; put returning null marks
     * the first hit of a group, and the weak keys let finished groups drop out.
     */
    private static final Map<Object, Boolean> COUNTED_HITS = new WeakHashMap<>();
    /**
     * Entities whose death has already credited a killer, so a repeated death event for the same
     * entity gives no second credit.
     */
    private static final Map<LivingEntity, Boolean> COUNTED_KILLS = new WeakHashMap<>();
    /**
     * Explicit group for a damage source, set by groupAttack; damage falls back to the projectile
     * or the source itself when no entry exists.
     */
    private static final Map<DamageSource, Object> ATTACK_GROUPS = new WeakHashMap<>();

    /**
     * capture, damage and death listen at LOWEST priority, so they see the final amount and
     * cancellation after other listeners have run; server stop empties all four maps so nothing
     * carries over to the next server.
     */
    public static void register(IEventBus bus) {
        HappinessPath.register(bus);
        bus.addListener((final PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                AbnormalityPageCollection.migrateInventory(player);
                SwordOfTears.applySeal(player);
                SwordOfTears.refreshVisual(player);
            }
        });
        bus.addListener((final PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                BenevolenceRay.stop(player);
                SwordOfTears.cancel(player);
                HappinessPath.stop(player);
            }
        });
        bus.addListener((final PlayerEvent.PlayerChangeGameModeEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) SwordOfTears.cancel(player);
        });
        bus.addListener((final PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) tick(player);
        });
        bus.addListener(EventPriority.LOWEST, AbnormalityBookAbilities::capture);
        bus.addListener(EventPriority.LOWEST, AbnormalityBookAbilities::damage);
        bus.addListener(EventPriority.LOWEST, AbnormalityBookAbilities::death);
        // A record only has to last from incoming damage to post damage within one tick; clearing
        // each tick drops records whose hit never reached the post event.
        bus.addListener((final ServerTickEvent.Post event) -> BEFORE.clear());
        bus.addListener((final EntityJoinLevelEvent event) -> {
            if (event.getEntity() instanceof LivingEntity living)
                AbnormalityBookMarks.validate(living);
        });
        bus.addListener((final EntityTickEvent.Pre event) -> {
            if (event.getEntity() instanceof LivingEntity living) {
                AbnormalityBookMarks.validate(living);
                // Visual refresh runs only on the logical server; validate runs on both sides but
                // returns early off the server.
                if (!living.level().isClientSide()) SwordOfTears.refreshVisual(living);
            }
        });
        bus.addListener((final EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof LivingEntity living) SwordOfTears.tickMark(living);
        });
        bus.addListener((final ServerStoppedEvent event) -> { BEFORE.clear();
            COUNTED_HITS.clear();
            COUNTED_KILLS.clear();
            ATTACK_GROUPS.clear(); });
    }

    /**
     * Migrates the equipped book's pages first, then requires a living, non-spectator player with
     * a book equipped who is not in an EGO transformation, not frozen by boss exit movement and
     * not stunned.
     */
    public static boolean usable(ServerPlayer player) {
        AbnormalityPageCollection.migrateBook(player, AbnormalityBook.equippedStack(player));
        return player.isAlive() && !player.isSpectator() && !BookEgoTransformation.active(player)
                && !AbnormalityBook.equippedStack(player).isEmpty() && !BossExitMovement.frozen(player)
                && !ZelkovaStatusEffects.isStunned(player);
    }

    /**
     * Helper abilities tick before the cooldown falls by one; aim mode is then dropped and synced
     * once the book becomes unusable, a cooldown is running or the Hunting Target page is no
     * longer available.
     */
    public static void tick(ServerPlayer player) {
        HappinessPath.tick(player, player.level().getGameTime());
        SwordOfTears.tick(player);
        BenevolenceRay.tick(player, player.level().getGameTime());
        AbnormalityPageCollection.migrateBook(player, AbnormalityBook.equippedStack(player));
        if (player.isAlive() && player.hasData(ModAttachments.ABNORMALITY_BOOK)) {
            AbnormalityBookProgress old = player.getData(ModAttachments.ABNORMALITY_BOOK);
            if (old.cooldown() > 0)
                player.setData(ModAttachments.ABNORMALITY_BOOK, old.reduce(1));
        }
        if (player.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING)
                && (!usable(player)
                || player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() > 0
                || !hasPage(player, AbnormalityPages.Page.HUNTING_TARGET)))
            cancelTargeting(player);
    }

    /**
     * Finds the page's slot in the selected set and tests that bit of the available mask; slot 2,
     * for example, needs bit value 4. A page not in the set gives slot -1 and false.
     */
    private static boolean hasPage(ServerPlayer player, AbnormalityPages.Page page) {
        ItemStack book = AbnormalityBook.equippedStack(player);
        if (book.isEmpty()) return false;
        int set = AbnormalityPages.selected(book);
        AbnormalityPages.SetDefinition definition = AbnormalityPages.SETS.get(set);
        int slot = definition.pages().indexOf(page);
        return slot >= 0 && (AbnormalityPages.available(player, set) & (1 << slot)) != 0;
    }

    /**
     * Indices 0 to 3 pick a page and 4 casts the set's EGO transformation; everything is refused
     * while the book is unusable, the cooldown is positive or Sword of Tears still has time
     * remaining. Returns true only when something started.
     */
    public static boolean select(ServerPlayer player, int index) {
        if (!usable(player) || index < 0 || index > 4
                || player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() > 0
                || SwordOfTears.remaining(player) > 0) return false;
        ItemStack book = AbnormalityBook.equippedStack(player);
        int set = AbnormalityPages.selected(book);
        AbnormalityPages.SetDefinition definition = AbnormalityPages.SETS.get(set);
        // The transformation slot is not covered by the page mask, so it skips the availability
        // check.
        if (index == 4) return switch (definition.ego()) {
            case CRIMSON_SCAR -> CrimsonScarTransformation.cast(player);
            case MAGICAL_GIRLS -> MagicalGirlsTransformation.cast(player);
        };
        // Index 1, for example, needs bit value 2 in the mask.
        if ((AbnormalityPages.available(player, set) & (1 << index)) == 0) return false;
        AbnormalityPages.Page page = definition.pages().get(index);
        if (!page.hasEffect()) return false;
        // Sword of Tears is handled entirely by its own class; cast is not called here.
        if (page == AbnormalityPages.Page.SWORD_OF_TEARS) return SwordOfTears.arm(player);
        // Hunting Target only enters aim mode here; the cooldown starts in mark once a target has
        // been accepted.
        if (page == AbnormalityPages.Page.HUNTING_TARGET) {
            player.setData(ModAttachments.ABNORMALITY_BOOK_TARGETING, true);
            player.sendSystemMessage(KeybindText.translatable("message.carmen.book_aim"), true);
            return true;
        }
        if (page == AbnormalityPages.Page.BENEVOLENCE) {
            if (!BenevolenceRay.start(player)) return false;
            cast(player, definition.id(), index);
            return true;
        }
        if (page == AbnormalityPages.Page.HAPPINESS) {
            if (!HappinessPath.start(player)) return false;
            cast(player, definition.id(), index);
            return true;
        }
        // Remaining pages give a timed self-effect; any other page with an effect that reaches
        // this point is an error.
        var effect = switch (page) {
            case SCAR -> ModEffects.SCAR_PAGE;
            case PREDATORY_INSTINCT -> ModEffects.PREDATORY_INSTINCT_PAGE;
            case FEROCIOUS_CLAWS -> ModEffects.FEROCIOUS_CLAWS_PAGE;
            case VENOM -> ModEffects.VENOM_PAGE;
            default -> throw new IllegalArgumentException("Targeted page needs an aim request");
        };
        // Effect has no ambient flag and no particles but shows its icon; if the player refuses
        // it, no cooldown starts.
        if (!player.addEffect(new MobEffectInstance(effect, EFFECT_TICKS, 0, false, false, true))) return false;
        cast(player, definition.id(), index);
        if (page == AbnormalityPages.Page.VENOM)
            player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), ModSounds.NIHIL_ANGRY_DECAY.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Requires aim mode and a finite pitch within -90 to 90, then repeats the ray pick on the
     * server and accepts only when it hits the entity id the client sent. The mark is added with
     * the player as its source, bound to the player's current life, and then cast starts the
     * cooldown.
     */
    public static boolean mark(ServerPlayer player, int targetId, float yaw, float pitch) {
        if (!usable(player) || !player.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING)
                || player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() > 0
                || !hasPage(player, AbnormalityPages.Page.HUNTING_TARGET)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch) || pitch < -90.0F || pitch > 90.0F) return false;
        // Dragon parts are added so the parts of multipart entities are candidates too.
        LivingEntity target = AbnormalityBookTargeting.find(player,
                Iterables.concat(player.level().getAllEntities(), player.level().dragonParts()),
                Vec3.directionFromRotation(pitch, yaw));
        if (target == null || target.getId() != targetId || !BossChallengeManager.allowsInteraction(player, target)) return false;
        if (!target.addEffect(new MobEffectInstance(ModEffects.HUNTING_TARGET, EFFECT_TICKS, 0, false, false, true), player)) return false;
        AbnormalityBookMarks.bind(player, target);
        ItemStack book = AbnormalityBook.equippedStack(player);
        AbnormalityPages.SetDefinition definition = AbnormalityPages.SETS.get(AbnormalityPages.selected(book));
        cast(player, definition.id(), definition.pages().indexOf(AbnormalityPages.Page.HUNTING_TARGET));
        return true;
    }

    static void cast(ServerPlayer player, String set, int page) {
        player.setData(ModAttachments.ABNORMALITY_BOOK, player.getData(ModAttachments.ABNORMALITY_BOOK).cast(set, page));
        player.setData(ModAttachments.ABNORMALITY_BOOK_TARGETING, false);
    }

    /**
     * Syncs to the client only when the flag actually changes from true to false.
     */
    public static void cancelTargeting(ServerPlayer player) {
        if (player.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING)) {
            player.setData(ModAttachments.ABNORMALITY_BOOK_TARGETING, false);
            AbnormalityBookNetwork.syncTargeting(player);
        }
    }

    /**
     * Rises from 1 at full health to 1.3 at zero health; 5 of 20 health gives ratio 0.25 and 1 +
     * 0.3 × 0.75 = 1.225. A non-positive max health gives 1.
     */
    public static float scarMultiplier(float health, float maxHealth) {
        return maxHealth > 0F ? 1F + .30F * (1F - Math.clamp(health / maxHealth, 0F, 1F)) : 1F;
    }

    /**
     * Boosts only positive, uncancelled attack damage from a player who has the Scar page effect
     * and is outside a transformation.
     */
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        if (!event.isCanceled() && event.getAmount() > 0
                && event.getSource().getEntity() instanceof ServerPlayer player
                && !BookEgoTransformation.active(player) && player.hasEffect(ModEffects.SCAR_PAGE) && isAttack(event.getSource()))
            event.setAmount(event.getAmount() * scarMultiplier(player.getHealth(), player.getMaxHealth()));
    }

    /**
     * Bleeding, burning, thorns and damage that bypasses invulnerability never count; any other
     * damage counts when it has a living cause, a projectile as its direct entity, or is an
     * explosion.
     */
    private static boolean isAttack(DamageSource source) {
        return !source.is(ZelkovaStatusEffects.BLEEDING_DAMAGE)
                && !source.is(FerventEmotions.BURNING_DAMAGE)
                && !source.is(DamageTypes.THORNS)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (source.getEntity() instanceof LivingEntity
                || source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile
                || source.is(DamageTypeTags.IS_EXPLOSION));
    }

    /**
     * Saves one record for each source and defender pair; cancelled or non-positive damage is
     * skipped, so damage finds nothing for it and returns.
     */
    private static void capture(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0) return;
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        BEFORE.computeIfAbsent(source, ignored -> new IdentityHashMap<>()).put(
                target, new Before(target.getHealth(), target.getAbsorptionAmount(),
                        source.getEntity() instanceof LivingEntity attacker ? attacker.getHealth() : Float.POSITIVE_INFINITY));
    }

    /** Groups damage sources so that they advance the cooldown only once as a single hit. */
    public static void groupAttack(DamageSource source, Object group) { ATTACK_GROUPS.put(source, group); }

    /**
     * Only shortens a cooldown that is running, and doubles the amount at 10 health or less; 50
     * ticks at 8 health becomes 100.
     */
    private static void reduce(ServerPlayer player, int ticks, float health) {
        AbnormalityBookProgress old = player.getData(ModAttachments.ABNORMALITY_BOOK);
        if (old.cooldown() > 0)
            player.setData(ModAttachments.ABNORMALITY_BOOK, old.reduce(ticks * (health <= 10.0F ? 2 : 1)));
    }

    /**
     * Removing the record means each source and defender pair is handled once. Damage actually
     * taken is health lost, capped at prior health, plus absorption used, capped at prior
     * absorption: 6 health and 4 absorption before, with 10 resolved and 4 absorbed, gives 6 + 4 =
     * 10.
     */
    private static void damage(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        Map<LivingEntity, Before> byTarget = BEFORE.get(source);
        Before before = byTarget == null ? null : byTarget.remove(target);
        if (before == null) return;
        float actual = Math.max(0, Math.min(before.health(),
                BossChallengeManager.resolvedHealthDamage(event)))
                + Math.max(0, Math.min(before.absorption(),
                        event.getReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ABSORPTION)));
        if (actual <= 0 || !isAttack(source)) return;
        // A player who is hit also gets 50 ticks off, doubled by the health left after the hit.
        if (target instanceof ServerPlayer defender)
            reduce(defender, 50, BookEgoTransformation.healthAfterDamage(defender, source));
        // Self-damage and attackers who are dead or spectating get no credit.
        if (!(source.getEntity() instanceof ServerPlayer player) || player == target
                || !player.isAlive() || player.isSpectator()) return;
        // Every projectile of one shot, or every source sharing an explicit group, counts as one
        // hit.
        Object group = ATTACK_GROUPS.getOrDefault(source,
                source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile projectile
                        ? (Object) projectile : source);
        // Only the first hit of a group shortens the cooldown, doubled by the attacker's health
        // before that hit.
        if (COUNTED_HITS.put(group, true) == null) reduce(player, 50, before.attackerHealth());
        // A transformed attacker still earns cooldown but gets no page effects.
        if (BookEgoTransformation.active(player)) return;
        // Heals 5% of the damage actually taken; 10 damage heals 0.5.
        if (player.hasEffect(ModEffects.PREDATORY_INSTINCT_PAGE)) player.heal(actual * .05F);
        // Half of all hits on a living target add one bleeding stack.
        if (player.hasEffect(ModEffects.FEROCIOUS_CLAWS_PAGE) && target.isAlive()
                && player.getRandom().nextFloat() < .5F)
            ZelkovaStatusEffects.addBleeding(target, player, 1);
        if (player.hasEffect(ModEffects.VENOM_PAGE) && target.isAlive()) applyVenom(player, target);
    }

    /** Applies corrosion, then raises the target's poison by one level. */
    private static void applyVenom(ServerPlayer player, LivingEntity target) {
        // Corrosion is applied even when the poison is later refused.
        Corrosion.apply(target);
        MobEffectInstance old = target.getEffect(MobEffects.POISON);
        // Steps the amplifier up by one, capped at 255; an existing amplifier of 2 becomes 3, and
        // no poison starts at 0.
        int amplifier = old == null ? 0 : Math.min(255, old.getAmplifier() + 1);
        MobEffectInstance instance = new MobEffectInstance(MobEffects.POISON, VENOM_POISON_TICKS, amplifier);
        // The new effect is checked before the old one is removed, so a target that refuses it
        // keeps its current poison.
        if (!target.canBeAffected(instance)) return;
        target.removeEffect(MobEffects.POISON);
        // Adds the new poison only if removal cleared the old one; otherwise the old effect stays.
        if (!target.hasEffect(MobEffects.POISON))
            target.addEffect(instance, player);
    }

    /**
     * Cancelled deaths are ignored. A dying player loses running abilities, aim mode, page effects
     * and the life their marks are bound to; a killing player gets one 100-tick credit per victim.
     */
    private static void death(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            HappinessPath.stop(player);
            SwordOfTears.clear(player);
            BenevolenceRay.stop(player);
            AbnormalityBookMarks.died(player);
            player.setData(ModAttachments.ABNORMALITY_BOOK_TARGETING, false);
            player.removeEffect(ModEffects.SCAR_PAGE);
            player.removeEffect(ModEffects.PREDATORY_INSTINCT_PAGE);
            player.removeEffect(ModEffects.FEROCIOUS_CLAWS_PAGE);
            player.removeEffect(ModEffects.VENOM_PAGE);
        }
        if (event.getSource().getEntity() instanceof ServerPlayer player && player != event.getEntity()
                && !player.isSpectator() && COUNTED_KILLS.put(event.getEntity(), true) == null) {
            // Reads the record without removing it and uses the killer's current health when none
            // remains.
            Map<LivingEntity, Before> byTarget = BEFORE.get(event.getSource());
            Before before = byTarget == null ? null : byTarget.get(event.getEntity());
            reduce(player, 100, before == null ? player.getHealth() : before.attackerHealth());
        }
    }

    private AbnormalityBookAbilities() {
    }
}
