/*
 * Tracks which Crimson Scar sessions have marked an entity, stored as an attachment, and keeps a
 * short HUNTING_TARGET effect on the entity while any session still owns the mark. owned records
 * that the current effect was applied here, so only that effect is ever removed, and an effect
 * from another source is left alone.
 */
package dev.carmen.core.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class CrimsonScarMarks {
    public record Mark(List<String> sessions, boolean owned) {
        public static final Mark EMPTY = new Mark(List.of(), false);
        public static final Codec<Mark> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().fieldOf("sessions").forGetter(Mark::sessions),
            Codec.BOOL.fieldOf("owned").forGetter(Mark::owned)
        ).apply(i, Mark::new));
    }

    /**
     * Adds the session only once, then validates at once so the effect appears as soon as the mark
     * is bound.
     */
    public static void bind(LivingEntity target, String session) {
        var old = target.getData(ModAttachments.CRIMSON_SCAR_MARK);
        var sessions = new ArrayList<>(old.sessions());
        if (!sessions.contains(session)) sessions.add(session);
        target.setData(ModAttachments.CRIMSON_SCAR_MARK, new Mark(List.copyOf(sessions), old.owned()));
        validate(target);
    }

    /**
     * Drops sessions that no longer own the mark. With none left, the attachment is removed, and
     * the effect too, but only if it is ours and about to expire. Otherwise a 2-tick effect is
     * applied when none is present or ours is expiring, and a longer or infinite effect from
     * elsewhere clears owned. The effect lapses unless validate runs again within 2 ticks.
     */
    public static void validate(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel) || !target.hasData(ModAttachments.CRIMSON_SCAR_MARK)) return;
        var mark = target.getData(ModAttachments.CRIMSON_SCAR_MARK);
        var sessions = mark.sessions().stream()
            .filter(id -> CrimsonScarTransformation.ownsMark(id, target)).toList();
        var effect = target.getEffect(ModEffects.HUNTING_TARGET);
        if (sessions.isEmpty()) {
            if (mark.owned() && effect != null && !effect.isInfiniteDuration() && effect.getDuration() <= 2)
                target.removeEffect(ModEffects.HUNTING_TARGET);
            target.removeData(ModAttachments.CRIMSON_SCAR_MARK);
            return;
        }
        boolean owned = mark.owned();
        if (effect == null || (mark.owned() && !effect.isInfiniteDuration() && effect.getDuration() <= 2)) {
            target.addEffect(new MobEffectInstance(ModEffects.HUNTING_TARGET, 2, 0, false, false, true));
            owned = true;
        } else if (effect.isInfiniteDuration() || effect.getDuration() > 2) {
            owned = false;
        }
        var next = new Mark(sessions, owned);
        // The attachment is written only when the mark actually changed.
        if (!next.equals(mark)) target.setData(ModAttachments.CRIMSON_SCAR_MARK, next);
    }

    private CrimsonScarMarks() {
    }
}
