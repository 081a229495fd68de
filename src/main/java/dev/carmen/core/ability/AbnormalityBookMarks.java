/*
 * Keeps one random life token per owner UUID in the overworld's saved data, shared by every
 * dimension. bind stamps a target with its owner and the owner's current token, creating a token
 * if the owner has none. died discards the token and rechecks every loaded living entity, so
 * validate clears marks whose token no longer matches, and entities loaded later are checked when
 * they join or tick.
 */
package dev.carmen.core.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server persistence for the life-bound Hunting Target marks. */
public final class AbnormalityBookMarks extends SavedData {
    /**
     * Owner UUID string and life token stored on a marked entity; encoded as two string fields.
     */
    public record Stamp(String owner, String life) {
        public static final Codec<Stamp> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("owner").forGetter(Stamp::owner),
                Codec.STRING.fieldOf("life").forGetter(Stamp::life)).apply(instance, Stamp::new));
    }

    /**
     * Saved form is the plain owner-to-token map; encoding copies it.
     */
    private static final Codec<AbnormalityBookMarks> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(AbnormalityBookMarks::new, data -> Map.copyOf(data.lives));
    /**
     * New data starts with no tokens.
     */
    private static final SavedDataType<AbnormalityBookMarks> TYPE = new SavedDataType<>(
            Identifier.parse("carmen:abnormality_book_marks"), () -> new AbnormalityBookMarks(Map.of()), CODEC);
    private final Map<String, String> lives;

    /**
     * Copied into a HashMap so bind and died can change it even when given Map.of().
     */
    private AbnormalityBookMarks(Map<String, String> lives) { this.lives = new HashMap<>(lives); }
    private static AbnormalityBookMarks get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static void bind(ServerPlayer owner, LivingEntity target) {
        AbnormalityBookMarks data = get(owner.level());
        String ownerId = owner.getUUID().toString();
        // A new token, and setDirty, only when the owner has none; an existing token is reused so
        // earlier marks stay valid.
        String life = data.lives.computeIfAbsent(ownerId, ignored -> {
            data.setDirty();
            return UUID.randomUUID().toString();
        });
        target.setData(ModAttachments.ABNORMALITY_BOOK_MARK,
                Optional.of(new Stamp(ownerId, life)));
    }

    /** Ends this owner's current life and drops the marks bound to it. */
    public static void died(ServerPlayer owner) {
        AbnormalityBookMarks data = get(owner.level());
        // An owner with no token has no valid marks, so nothing is saved or scanned.
        if (data.lives.remove(owner.getUUID().toString()) == null) return;
        data.setDirty();
        for (var level : owner.level().getServer().getAllLevels())
            for (var entity : level.getAllEntities())
                if (entity instanceof LivingEntity living) validate(living);
    }

    /** Removes a mark whose effect is gone, and a timed mark whose owner's life has ended. */
    public static void validate(LivingEntity target) {
        // Client-side entities and entities without a stamp are ignored.
        if (!(target.level() instanceof ServerLevel level)
                || !target.hasData(ModAttachments.ABNORMALITY_BOOK_MARK)) return;
        Stamp mark = target.getData(ModAttachments.ABNORMALITY_BOOK_MARK).orElse(null);
        MobEffectInstance effect = target.getEffect(ModEffects.HUNTING_TARGET);
        // A missing stamp, missing effect or infinite effect loses only the stamp; the effect
        // itself is left in place.
        if (mark == null || effect == null || effect.isInfiniteDuration()) {
            target.removeData(ModAttachments.ABNORMALITY_BOOK_MARK);
            return;
        }
        AbnormalityBookMarks data = get(level);
        // Fails when the owner has died since binding, or has since been given a new token.
        if (!mark.life().equals(data.lives.get(mark.owner()))) {
            target.removeEffect(ModEffects.HUNTING_TARGET);
            target.removeData(ModAttachments.ABNORMALITY_BOOK_MARK);
        }
    }
}
