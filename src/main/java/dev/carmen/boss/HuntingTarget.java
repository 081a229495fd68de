package dev.carmen.boss;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** A hostile-target status that any living entity can carry. */
public final class HuntingTarget {
    /** Incoming damage multiplier for entities carrying the effect. */
    public static final float DAMAGE_MULTIPLIER = 1.10F;

    public static void register(IEventBus bus) {
        bus.addListener((MobEffectEvent.Added event) -> {
            if (event.getEffectInstance().is(ModEffects.HUNTING_TARGET)) {
                // Runs for every added instance; visual() skips the write when nothing changes.
                visual(event.getEntity(), true);
            }
        });

        // Removal listeners run last and ignore cancelled events, so the visual only clears when
        // the effect is actually gone.
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Remove event) -> {
            // This event exposes the effect holder rather than an instance, so it is compared by
            // id.
            if (!event.isCanceled() && event.getEffect().is(ModEffects.HUNTING_TARGET.getId())) {
                visual(event.getEntity(), false);
            }
        });
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Expired event) -> {
            // The expired instance may be null, which is checked before use.
            if (!event.isCanceled() && event.getEffectInstance() != null
                    && event.getEffectInstance().is(ModEffects.HUNTING_TARGET)) {
                visual(event.getEntity(), false);
            }
        });
        // The effect can also change without these events, so the visual is resynced when an
        // entity joins a level and after each of its ticks.
        bus.addListener(EventPriority.LOWEST, (EntityJoinLevelEvent event) -> {
            if (event.getEntity() instanceof LivingEntity living) refreshVisual(living);
        });
        bus.addListener(EventPriority.LOWEST, (EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof LivingEntity living) refreshVisual(living);
        });
    }

    private static void refreshVisual(LivingEntity entity) {
        visual(entity, entity.hasEffect(ModEffects.HUNTING_TARGET));
    }

    private static void visual(LivingEntity entity, boolean active) {
        // The attachment is only written on the server.
        if (!(entity.level() instanceof ServerLevel)) return;
        // A dead or removed entity is never recorded as active.
        active &= entity.isAlive() && !entity.isRemoved();
        boolean recorded = entity.hasData(ModAttachments.HUNTING_TARGET_VISUAL)
                && entity.getData(ModAttachments.HUNTING_TARGET_VISUAL);
        // Writes only on a change, so the per-tick refresh does not touch the attachment every
        // tick.
        if (recorded == active) return;
        // The attachment is removed rather than set to false, so an absent attachment always means
        // inactive.
        if (active) entity.setData(ModAttachments.HUNTING_TARGET_VISUAL, true);
        else entity.removeData(ModAttachments.HUNTING_TARGET_VISUAL);
    }

    /** Keeps an infinite, non-ambient, particle-free instance of the effect on the target. */
    static void maintain(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        MobEffectInstance current = target.getEffect(ModEffects.HUNTING_TARGET);
        // An existing infinite instance is left in place rather than replaced every tick.
        if (current == null || !current.isInfiniteDuration()) {
            // Duration -1 is infinite; amplifier 0, not ambient, no particles, and the icon still
            // shows.
            target.addEffect(new MobEffectInstance(ModEffects.HUNTING_TARGET, -1, 0,
                    false, false, true));
        }
    }

    public static void clear(LivingEntity target) {
        // Null is accepted and ignored.
        if (target != null) target.removeEffect(ModEffects.HUNTING_TARGET);
    }

    /** Scales incoming damage for entities carrying the effect. */
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        // Cancelled events and zero or negative amounts are left alone. Example: 10 incoming
        // damage becomes 11.
        if (!event.isCanceled() && event.getAmount() > 0.0F
                && event.getEntity().hasEffect(ModEffects.HUNTING_TARGET)) {
            event.setAmount(event.getAmount() * DAMAGE_MULTIPLIER);
        }
    }

    private HuntingTarget() {
    }

    /** The harmful status effect that marks a hunting target. */
    public static final class Effect extends MobEffect {
        public Effect() {
            super(MobEffectCategory.HARMFUL, 0xC53027);
        }
    }
}
