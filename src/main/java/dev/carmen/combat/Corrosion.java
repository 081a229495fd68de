package dev.carmen.combat;

import dev.carmen.core.ability.IndexPrescripts;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

/**
 * The corrosion mark applied by the empowered Yang sword. Every hit adds one stack (up to
 * ten) and refreshes the duration; each stack increases incoming damage by five percent.
 * The current stack count is mirrored into an attachment so it can be rendered.
 */
public final class Corrosion {
    /** Maximum number of corrosion stacks. */
    public static final int MAX_STACKS = 10;
    /** Every gain refreshes this duration. */
    public static final int DURATION = 160;

    /**
     * Listeners run at LOWEST priority so they see whether an earlier listener cancelled the
     * event. Tick and level join resync the attachment from the effect; removal and expiry clear
     * it.
     */
    public static void register(IEventBus bus) {
        bus.addListener(EventPriority.LOWEST, EntityTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof LivingEntity living) {
                refreshVisual(living);
            }
        });
        bus.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, event -> {
            if (event.getEntity() instanceof LivingEntity living) {
                refreshVisual(living);
            }
        });
        bus.addListener(EventPriority.LOWEST, MobEffectEvent.Remove.class, event -> {
            // Remove is matched by the effect holder's id. Expired is matched by its instance,
            // which can be null here.
            if (!event.isCanceled() && event.getEffect().is(ModEffects.CORROSION.getId())) {
                visual(event.getEntity(), 0);
            }
        });
        bus.addListener(EventPriority.LOWEST, MobEffectEvent.Expired.class, event -> {
            if (!event.isCanceled()
                    && event.getEffectInstance() != null
                    && event.getEffectInstance().is(ModEffects.CORROSION)) {
                visual(event.getEntity(), 0);
            }
        });
    }

    private static void refreshVisual(LivingEntity entity) {
        // Only the server writes the attachment, so the client never computes stacks on its own.
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }
        MobEffectInstance effect = entity.getEffect(ModEffects.CORROSION);
        // Amplifier n means n + 1 stacks, clamped to 1..MAX_STACKS; amplifier 3 shows 4. An effect
        // at duration 0 counts as gone.
        int stacks = effect == null || effect.getDuration() == 0
                ? 0
                : Math.clamp(effect.getAmplifier() + 1, 1, MAX_STACKS);
        visual(entity, stacks);
    }

    private static void visual(LivingEntity entity, int visualStacks) {
        if (!(entity.level() instanceof ServerLevel)) {
            return;
        }
        // A dead or removed entity always shows zero, whatever effect it still carries.
        if (!entity.isAlive() || entity.isRemoved()) {
            visualStacks = 0;
        }
        int current = entity.hasData(ModAttachments.CORROSION_VISUAL_STACKS)
                ? entity.getData(ModAttachments.CORROSION_VISUAL_STACKS)
                : 0;
        // Unchanged values are skipped, so the per-tick refresh writes only when the count moves.
        if (current == visualStacks) {
            return;
        }
        // Zero removes the attachment rather than storing 0, so "absent" and "zero" read the same.
        if (visualStacks == 0) {
            entity.removeData(ModAttachments.CORROSION_VISUAL_STACKS);
        } else {
            entity.setData(ModAttachments.CORROSION_VISUAL_STACKS, visualStacks);
        }
    }

    /** Own Yang sword in hand, empowered Index, Index stacks above three. */
    public static boolean empowered(ServerPlayer player) {
        return IndexPrescripts.eligible(player)
                && PlayerDataManager.get(player).hasSkill("carmen:yang_bismok")
                && player.getMainHandItem().is(ModItems.YANG_SWORD.get())
                && IndexPrescripts.stacks(player) > 3;
    }

    /** The melee contact rider, or {@code null} when not empowered: a corroding melee hit. */
    public static Consumer<LivingEntity> contact(ServerPlayer player) {
        // Null means no rider on this hit.
        return empowered(player) ? Corrosion::apply : null;
    }

    /** Grant one stack (capped) and refresh the effect's duration. */
    public static void apply(LivingEntity target) {
        if (!target.isAlive()) {
            return;
        }
        MobEffectInstance current = target.getEffect(ModEffects.CORROSION);
        // The first hit gives amplifier 0 (one stack). The cap is MAX_STACKS - 1 = 9, which is ten
        // stacks.
        int amplifier = current == null ? 0 : Math.min(MAX_STACKS - 1, current.getAmplifier() + 1);
        target.addEffect(new MobEffectInstance(ModEffects.CORROSION, DURATION, amplifier, false, false, true));
        // The visual updates right away instead of waiting for the next tick.
        refreshVisual(target);
    }

    /** A corroded target takes five percent more damage per stack, at the normal damage event. */
    public static void incomingDamage(LivingIncomingDamageEvent event) {
        MobEffectInstance effect = event.getEntity().getEffect(ModEffects.CORROSION);
        if (!event.isCanceled() && effect != null) {
            // The multiplier is 1 + 0.05 per stack: 4 stacks give 1.2x and 10 stacks give 1.5x.
            // Cancelled events are left untouched.
            event.setAmount(event.getAmount()
                    * (1.0F + 0.05F * Math.clamp(effect.getAmplifier() + 1, 1, MAX_STACKS)));
        }
    }

    /** The harmful corrosion condition. */
    public static final class Effect extends MobEffect {
        public Effect() {
            super(MobEffectCategory.HARMFUL, 0x393544);
        }
    }

    private Corrosion() {
    }
}
