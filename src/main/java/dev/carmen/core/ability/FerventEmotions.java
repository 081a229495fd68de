/*
 * Runs a timed attack-speed buff, a heat-driven healing buff and a stacking damage-over-time
 * effect, all tied to one skill and one main-hand weapon. Event listeners drive everything: each
 * player tick re-checks eligibility and heat sources, qualifying melee hits add burning stacks,
 * and effect removal or expiry starts cooldowns and wipes per-entity counters. Burning stacks live
 * in the effect amplifier (stacks minus one), while the owner is kept both as a UUID attachment
 * and in a weak in-memory map. Each burning pulse deals its damage inside a thread-local record so
 * the damage listener can report the health actually lost back to the gauge.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.LongShengJiuZiWeaponActions;
import dev.carmen.combat.MeleeResolver;
import dev.carmen.combat.WeaponSounds;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.vfx.BurningParticles;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Status state and transactional burning settlement for Fervent Emotions. */
public final class FerventEmotions {
    public static final String SKILL = "carmen:fervent_emotions";
    /**
     * All tick constants assume 20 ticks per second; the EGO variants replace the normal ones when
     * the cast was made during the transformation, giving a longer buff but a shorter cooldown.
     */
    public static final int ACTIVE_TICKS = 5 * 20;
    public static final int COOLDOWN_TICKS = 10 * 20;
    public static final int EGO_ACTIVE_TICKS = 8 * 20;
    public static final int EGO_COOLDOWN_TICKS = 5 * 20;
    public static final float EGO_GAUGE_COST = 20F;
    public static final int ELATION_TICKS = 10 * 20;
    /**
     * Stacks are stored as amplifier = stacks - 1, so 99 stacks is amplifier 98; applyBurning caps
     * totals here and both duration and pulse damage clamp to this range.
     */
    public static final int MAX_BURNING_STACKS = 99;
    /**
     * A burning pulse lands once every 36 ticks (1.8 seconds), counted by the per-entity
     * BURNING_PULSE attachment.
     */
    public static final int BURNING_INTERVAL_TICKS = 36;
    public static final ResourceKey<DamageType> BURNING_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Identifier.parse("carmen:burning"));

    /**
     * Fallback owner lookup for when the UUID attachment cannot be resolved to an online player;
     * weak keys and values let dead targets and logged-out attackers be collected, and the map is
     * cleared on server stop.
     */
    private static final Map<LivingEntity, WeakReference<ServerPlayer>> OWNERS =
            new WeakHashMap<>();
    /**
     * Set only while a burning pulse is dealing damage on this thread, so the damage listener can
     * match that exact hit and record how much health it removed.
     */
    private static final ThreadLocal<BurningHit> BURNING_HIT = new ThreadLocal<>();

    private FerventEmotions() {}

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                refresh(player);
            }
        });
        bus.addListener(FerventEmotions::damage);
        // The LOWEST-priority listeners skip cancelled events, so cleanup runs only when a death
        // or effect removal really goes through.
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (!event.isCanceled()) {
                LivingEntity entity = event.getEntity();
                if (entity instanceof ServerPlayer player) {
                    // Removing the buff here goes through the removal event, so removed still sets
                    // the cooldown.
                    player.removeEffect(ModEffects.FERVENT_EMOTIONS);
                }
            }
        });
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Remove event) -> {
            if (!event.isCanceled() && event.getEffectInstance() != null) {
                removed(event.getEntity(), event.getEffect());
            }
        });
        // Expiry is a separate event from removal, so both are handled for the cooldown and
        // counters to reset.
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Expired event) -> {
            if (!event.isCanceled() && event.getEffectInstance() != null) {
                removed(event.getEntity(), event.getEffectInstance().getEffect());
            }
        });
        bus.addListener((ServerStoppedEvent event) -> OWNERS.clear());
    }

    /**
     * Every entry point and effect tick re-checks this, so losing the skill strips the buffs on
     * the next tick.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator()
                && PlayerDataManager.get(player).hasSkill(SKILL);
    }

    /**
     * Runs every server player tick: keeps the visual attachment equal to active, writing only on
     * change, then either strips all skill effects from an ineligible player or renews Elation
     * while a heat source applies.
     */
    public static void refresh(ServerPlayer player) {
        boolean visual = active(player);
        if (player.getData(ModAttachments.FERVENT_VISUAL) != visual) {
            player.setData(ModAttachments.FERVENT_VISUAL, visual);
        }
        if (!eligible(player)) {
            player.removeEffect(ModEffects.FERVENT_EMOTIONS);
            player.removeEffect(ModEffects.ELATION);
            player.removeData(ModAttachments.ELATION_PULSE);
            return;
        }
        // The && binds tighter than ||, so the magma check needs the player on the ground, while
        // fire, lava and the boss condition count anywhere.
        if (BossChallengeManager.fieryElationActive(player) || player.isOnFire()
                || player.isInLava()
                || player.onGround()
                && player.level().getBlockState(player.getOnPos()).is(Blocks.MAGMA_BLOCK)) {
            // Resetting the heal counter only for a fresh Elation makes the first heal come a full
            // second after it starts, while per-tick renewals keep the running count.
            if (!player.hasEffect(ModEffects.ELATION)) {
                player.removeData(ModAttachments.ELATION_PULSE);
            }
            // Re-added every tick while the heat lasts, so the 200-tick timer only runs down after
            // the player leaves the heat.
            player.addEffect(new MobEffectInstance(
                    ModEffects.ELATION, ELATION_TICKS, 0, false, false, true));
        }
    }

    /**
     * Returns true only if the buff was actually applied; gauge, flags and sound are touched only
     * then, so a rejected addEffect costs nothing.
     */
    public static boolean activate(ServerPlayer player) {
        if (!eligible(player)
                || BossExitMovement.frozen(player)
                || !player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                || player.hasEffect(ModEffects.FERVENT_EMOTIONS)
                || cooldownRemaining(player) > 0) {
            return false;
        }
        // Brings the gauge up to the current game time before reading it, so the cost check sees
        // the latest amount.
        XiaoEgoGauge.tick(player, player.level().getGameTime());
        boolean ego = XiaoEgoTransformation.active(player)
                && XiaoEgoTransformation.eligible(player);
        // An EGO cast needs at least 20 gauge; below that the whole cast fails rather than falling
        // back to the normal version.
        if (ego && XiaoEgoGauge.amount(player) < EGO_GAUGE_COST) {
            return false;
        }
        boolean activated = player.addEffect(new MobEffectInstance(ModEffects.FERVENT_EMOTIONS,
                ego ? EGO_ACTIVE_TICKS : ACTIVE_TICKS, 0, false, false, true));
        if (activated) {
            player.setData(ModAttachments.FERVENT_VISUAL, true);
            // Remembered so removed can pick the EGO cooldown when the buff ends.
            player.setData(ModAttachments.FERVENT_EGO_CAST, ego);
            if (ego) {
                XiaoEgoGauge.consume(player, EGO_GAUGE_COST);
            }
            WeaponSounds.ferventEmotions(player);
        }
        return activated;
    }

    /**
     * Measured against the overworld clock so the cooldown reads the same from any dimension; a
     * ready time in the past gives 0.
     */
    public static long cooldownRemaining(ServerPlayer player) {
        return Math.max(0L, player.getData(ModAttachments.FERVENT_READY_AT)
                - player.level().getServer().overworld().getGameTime());
    }

    public static boolean active(ServerPlayer player) {
        return eligible(player) && player.hasEffect(ModEffects.FERVENT_EMOTIONS);
    }

    /**
     * Does two independent jobs: records health lost by an in-flight burning pulse, then adds
     * stacks for a qualifying weapon hit.
     */
    private static void damage(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        BurningHit pulse = BURNING_HIT.get();
        // Matching both target and DamageSource by identity means only the pulse's own hit is
        // recorded, not other damage the target takes meanwhile.
        if (pulse != null && pulse.target == event.getEntity() && pulse.source == source) {
            // Clamped to 0 through the health before the pulse, e.g. 5 health taking a resolved 12
            // counts as 5.
            pulse.lost = Math.max(0F, Math.min(pulse.before,
                    BossChallengeManager.resolvedHealthDamage(event)));
        }
        // Only direct melee hits by an eligible player holding the weapon qualify, and the hit
        // must remove health or absorption; fully blocked hits add nothing.
        if (!(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player
                || !source.is(DamageTypes.PLAYER_ATTACK)
                || !eligible(player)
                || !player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                || event.getHealthDamage() <= 0F
                   && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0F) {
            return;
        }
        ActionNetwork.State action = ActionController.snapshot(player);
        // Counter bonuses need the hit to come from the melee resolver for this target while the
        // player's current action is the defense counter or a reverse-scale counter; reverse scale
        // wins if both match.
        boolean counter = MeleeResolver.resolving(player, event.getEntity())
                && action != null
                && action.action().equals(LongShengJiuZiDefenseDefinition.COUNTER.id());
        boolean reverseScale = MeleeResolver.resolving(player, event.getEntity())
                && action != null
                && ReverseScaleDefinition.isCounter(action.action());
        // Base stacks depend on the hit type; each active bonus doubles them.
        int stacks = reverseScale ? 4 : counter ? 2 : 1;
        // Doublings compound, e.g. a reverse-scale counter with the buff, the EGO transformation
        // and a charged contact gives 4 × 2 × 2 × 2 = 32 stacks.
        if (active(player)) {
            stacks *= 2;
        }
        if (XiaoEgoTransformation.active(player)
                && XiaoEgoTransformation.eligible(player)) {
            stacks *= 2;
        }
        if (MeleeResolver.resolving(player, event.getEntity())
                && LongShengJiuZiWeaponActions.chargedContact(player)) {
            stacks *= 2;
        }
        applyBurning(player, event.getEntity(), stacks);
    }

    /**
     * Five seconds plus one per full ten stacks, with stacks clamped to 1..99: 25 stacks gives (5
     * + 2) × 20 = 140 ticks, 99 gives 280, and 0 is treated as 1 for 100.
     */
    public static int burningDuration(int stacks) {
        return (5 + Math.clamp(stacks, 1, MAX_BURNING_STACKS) / 10) * 20;
    }

    /**
     * Adds to any existing stacks and restarts the timer at the length for the new total; dead,
     * removed or other-level targets are ignored.
     */
    public static void applyBurning(ServerPlayer attacker, LivingEntity target, int added) {
        if (added <= 0 || !target.isAlive() || target.isRemoved()
                || target.level() != attacker.level()) {
            return;
        }
        MobEffectInstance previous = target.getEffect(ModEffects.BURNING);
        // E.g. 95 existing stacks (amplifier 94) plus 8 caps at 99, stored as amplifier 98.
        int stacks = Math.min(MAX_BURNING_STACKS, (previous == null ? 0 : previous.getAmplifier() + 1) + added);
        // A new burning effect starts its pulse counter from zero so the first damage comes a full
        // interval later.
        if (previous == null) {
            target.removeData(ModAttachments.BURNING_PULSE);
        }
        target.addEffect(new MobEffectInstance(ModEffects.BURNING, burningDuration(stacks),
                stacks - 1, false, false, true), attacker);
        // addEffect can be refused, so the owner is recorded only when the effect is really
        // present.
        if (target.hasEffect(ModEffects.BURNING)) {
            target.setData(ModAttachments.BURNING_OWNER, Optional.of(attacker.getUUID()));
            OWNERS.put(target, new WeakReference<>(attacker));
        }
    }

    public static int burningStacks(LivingEntity target) {
        MobEffectInstance effect = target.getEffect(ModEffects.BURNING);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    /** Consume only representable partial tiers with the same timer and owner. */
    public static boolean consumeBurning(LivingEntity target, int consumed) {
        // Refuses any consumption that would leave no stacks, since the amplifier cannot drop
        // below 0: with 10 stacks, consuming 3 leaves amplifier 6 (7 stacks) but consuming 10
        // returns false.
        MobEffectInstance previous = target.getEffect(ModEffects.BURNING);
        if (previous == null || consumed <= 0 || consumed >= previous.getAmplifier() + 1) {
            return false;
        }
        MobEffectInstance remaining = new MobEffectInstance(ModEffects.BURNING,
                previous.getDuration(), previous.getAmplifier() - consumed,
                previous.isAmbient(), previous.isVisible(), previous.showIcon());
        // Resolved like the burning pulse does: online player by UUID first, then the weak
        // reference.
        ServerPlayer owner = target.getData(ModAttachments.BURNING_OWNER)
                .map(id -> target.level().getServer().getPlayerList().getPlayer(id))
                .orElse(null);
        WeakReference<ServerPlayer> reference = OWNERS.get(target);
        if (owner == null && reference != null) {
            owner = reference.get();
        }
        // forceAddEffect replaces the current instance despite the lower amplifier; the identity
        // check then confirms the replacement took.
        target.forceAddEffect(remaining, owner);
        return target.getEffect(ModEffects.BURNING) == remaining;
    }

    /**
     * Shared by removal and expiry; each branch clears only state belonging to its own effect.
     */
    private static void removed(LivingEntity target, Holder<MobEffect> effect) {
        if (effect.is(ModEffects.FERVENT_EMOTIONS.getId())
                && target instanceof ServerPlayer player) {
            player.setData(ModAttachments.FERVENT_VISUAL, false);
            // Ego casts get 5 seconds of cooldown instead of 10.
            int cooldown = player.getData(ModAttachments.FERVENT_EGO_CAST)
                    ? EGO_COOLDOWN_TICKS : COOLDOWN_TICKS;
            player.removeData(ModAttachments.FERVENT_EGO_CAST);
            // Stores an absolute ready time, read back by cooldownRemaining.
            player.setData(ModAttachments.FERVENT_READY_AT,
                    player.level().getServer().overworld().getGameTime() + cooldown);
            // Mirrors the same length as an item cooldown on the weapon, which the client shows.
            player.getCooldowns().addCooldown(
                    new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()), cooldown);
        }
        if (effect.is(ModEffects.ELATION.getId())) {
            target.removeData(ModAttachments.ELATION_PULSE);
        }
        // Dropping pulse, owner and map entry means a later burning on this target starts fresh
        // with no stale owner.
        if (effect.is(ModEffects.BURNING.getId())) {
            target.removeData(ModAttachments.BURNING_PULSE);
            target.removeData(ModAttachments.BURNING_OWNER);
            OWNERS.remove(target);
        }
    }

    /**
     * Buff granted by activate: 20% more attack speed applied to the total.
     */
    public static final class Fervent extends MobEffect {
        public Fervent() {
            super(MobEffectCategory.BENEFICIAL, 0xF66A24);
            addAttributeModifier(Attributes.ATTACK_SPEED,
                    Identifier.parse("carmen:fervent_emotions.attack_speed"),
                    0.2D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        /**
         * Ticks every tick so eligibility is checked continuously.
         */
        public boolean shouldApplyEffectTickThisTick(int remaining, int amplifier) {
            return true;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity target, int amplifier) {
            // Returning false for a non-player or ineligible target makes the effect system end
            // the effect early.
            if (!(target instanceof ServerPlayer player) || !eligible(player)) {
                return false;
            }
            // Particles are spaced by the entity's own tick count and use the fixed FERVENT_STACKS
            // intensity rather than a stack count.
            if (target.tickCount % BurningParticles.INTERVAL == 0) {
                FerventEmotions.bodyParticles(level, target, BurningParticles.FERVENT_STACKS);
            }
            return true;
        }
    }

    /**
     * Heat-driven buff from refresh: 10% more attack speed and 1 health per second.
     */
    public static final class Elation extends MobEffect {
        public Elation() {
            super(MobEffectCategory.BENEFICIAL, 0xF5AD3D);
            addAttributeModifier(Attributes.ATTACK_SPEED,
                    Identifier.parse("carmen:elation.attack_speed"),
                    0.1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        public boolean shouldApplyEffectTickThisTick(int remaining, int amplifier) {
            return true;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity target, int amplifier) {
            // Only player targets must be eligible; other entities carrying Elation keep it.
            if (target instanceof ServerPlayer player && !eligible(player)) {
                return false;
            }
            // Counter cycles 0..19: a stored 19 becomes 20, is saved as 0 and heals once, so
            // healing is 1 point every 20 ticks.
            int elapsed = target.getData(ModAttachments.ELATION_PULSE) + 1;
            target.setData(ModAttachments.ELATION_PULSE, elapsed % 20);
            if (elapsed >= 20) {
                target.heal(1F);
            }
            return true;
        }
    }

    public static final class Burning extends MobEffect {
        public Burning() {
            super(MobEffectCategory.HARMFUL, 0xE85E22);
        }

        public boolean shouldApplyEffectTickThisTick(int remaining, int amplifier) {
            return true;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity target, int amplifier) {
            // Same cycling counter as Elation but over 36 ticks; elapsed runs 1..36, and both the
            // particle and damage checks see that range.
            int elapsed = target.getData(ModAttachments.BURNING_PULSE) + 1;
            target.setData(ModAttachments.BURNING_PULSE, elapsed % BURNING_INTERVAL_TICKS);
            if (elapsed % BurningParticles.INTERVAL == 0) {
                FerventEmotions.bodyParticles(level, target, amplifier + 1);
            }
            if (elapsed >= BURNING_INTERVAL_TICKS) {
                // Prefers the owner by UUID so a re-logged attacker is still credited; with no
                // owner at all the damage has no attacker.
                ServerPlayer attacker = target.getData(ModAttachments.BURNING_OWNER)
                        .map(id -> level.getServer().getPlayerList().getPlayer(id))
                        .orElse(null);
                WeakReference<ServerPlayer> reference = OWNERS.get(target);
                if (attacker == null && reference != null) {
                    attacker = reference.get();
                }
                // The source has no direct entity, so the damage listener's direct-melee test
                // never treats a pulse as a weapon hit and pulses cannot add stacks.
                DamageSource source = new DamageSource(level.registryAccess()
                        .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(BURNING_DAMAGE),
                        null, attacker);
                // One damage per stack, e.g. amplifier 11 deals 12.
                float damage = Math.clamp(amplifier + 1, 1, MAX_BURNING_STACKS);
                // The previous record is restored in finally, so a pulse nested inside another
                // pulse's damage does not clobber the outer one and a throwing hurt call leaves no
                // stale record.
                BurningHit previous = BURNING_HIT.get();
                BurningHit pulse = new BurningHit(target, source);
                BURNING_HIT.set(pulse);
                try {
                    // The Ender Dragon is hurt through its head part instead of the generic path.
                    if (target instanceof EnderDragon dragon) {
                        dragon.hurt(level, dragon.head, source, damage);
                    } else {
                        target.hurtServer(level, source, damage);
                    }
                } finally {
                    if (previous == null) {
                        BURNING_HIT.remove();
                    } else {
                        BURNING_HIT.set(previous);
                    }
                }
                // Reports the health actually lost, which stays 0 if no matching damage event
                // fired, e.g. when the hurt was cancelled.
                XiaoEgoGauge.burningDamage(target, pulse.lost);
            }
            return true;
        }
    }

    /**
     * Splits a stack-scaled particle count between flame and lava by a per-particle roll, then
     * sends each kind as one batch around the body.
     */
    private static void bodyParticles(ServerLevel level, LivingEntity target, int stacks) {
        RandomSource random = target.getRandom();
        int count = BurningParticles.count(stacks, random.nextDouble());
        int lava = 0;
        for (int i = 0; i < count; i++) {
            if (BurningParticles.lava(random.nextDouble())) {
                lava++;
            }
        }
        // Centred at 55% of the height, spread by 30% of width and height.
        double y = target.getY() + target.getBbHeight() * 0.55;
        double horizontal = target.getBbWidth() * 0.3;
        double vertical = target.getBbHeight() * 0.3;
        if (count > lava) {
            level.sendParticles(ParticleTypes.FLAME, target.getX(), y, target.getZ(),
                    count - lava, horizontal, vertical, horizontal, 0.015D);
        }
        if (lava > 0) {
            level.sendParticles(ParticleTypes.LAVA, target.getX(), y, target.getZ(),
                    lava, horizontal, vertical, horizontal, 0.015D);
        }
    }

    /**
     * Per-pulse scratch record: before is captured at construction, ahead of the hurt call, and
     * lost is filled in by the damage listener.
     */
    private static final class BurningHit {
        final LivingEntity target;
        final DamageSource source;
        final float before;
        float lost;

        BurningHit(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
            this.before = target.getHealth();
        }
    }
}
