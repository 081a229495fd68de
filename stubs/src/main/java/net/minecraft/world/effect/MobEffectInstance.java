// Stand-in for Minecraft's MobEffectInstance: an effect with its remaining duration and amplifier.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    /** The effect's id, remaining duration, amplifier and display flags, as an entity saves them. */
    public static final Codec<MobEffectInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("id").forGetter(e -> BuiltInRegistries.MOB_EFFECT.getKey(e.effect.value())),
            Codec.INT.fieldOf("duration").forGetter(MobEffectInstance::getDuration),
            Codec.INT.fieldOf("amplifier").forGetter(MobEffectInstance::getAmplifier),
            Codec.BOOL.fieldOf("ambient").forGetter(MobEffectInstance::isAmbient),
            Codec.BOOL.fieldOf("visible").forGetter(MobEffectInstance::isVisible),
            Codec.BOOL.fieldOf("show_icon").forGetter(MobEffectInstance::showIcon))
            .apply(instance, (id, duration, amplifier, ambient, visible, icon) -> new MobEffectInstance(
                    BuiltInRegistries.MOB_EFFECT.get(id).orElseThrow(), duration, amplifier, ambient, visible, icon)));

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.clamp(amplifier, 0, 255);
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean is(Holder<MobEffect> other) { return effect.equals(other) || effect.value() == other.value(); }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Takes over a stronger or longer instance of the same effect; true when anything changed. */
    public boolean update(MobEffectInstance other) {
        // Unlike Minecraft, a weaker but longer instance is dropped instead of kept hidden for
        // when the stronger one ends, and ambient is copied whenever it differs.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && longer(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean longer(MobEffectInstance other) {
        return !isInfiniteDuration() && (other.isInfiniteDuration() || other.duration > duration);
    }

    /** One server tick: runs the effect's hook when due and counts down; false when the effect has ended. */
    public boolean tickServer(ServerLevel level, LivingEntity entity, Runnable onEffectUpdated) {
        if (duration == 0) return false;
        // An infinite effect passes -1 as the remaining duration here, where Minecraft passes the
        // entity's tick count; onEffectUpdated is never run.
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(level, entity, amplifier)) {
            return false;
        }
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    /** On the client: a remaining finite duration counts down by one; the server removes the effect when it ends. */
    public void tickClient() {
        if (duration > 0) duration--;
    }

    public void onEffectStarted(LivingEntity entity) { effect.value().onEffectStarted(entity, amplifier); }

    @Override public int compareTo(MobEffectInstance other) {
        // Stronger amplifiers sort first; Minecraft compares ambience, duration and effect colour
        // instead of the amplifier.
        return Integer.compare(other.amplifier, amplifier);
    }

    @Override public boolean equals(Object o) {
        return o instanceof MobEffectInstance other && effect.equals(other.effect) && duration == other.duration
                && amplifier == other.amplifier && ambient == other.ambient && visible == other.visible
                && showIcon == other.showIcon;
    }

    @Override public int hashCode() { return (effect.hashCode() * 31 + duration) * 31 + amplifier; }

    @Override public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
