// Stand-in for Minecraft's DamageType: the message id and exhaustion of a kind of damage.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DamageType(String msgId, float exhaustion) {
    /** The data file form (data/<ns>/damage_type/<name>.json); other fields are not read. */
    public static final Codec<DamageType> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion)).apply(instance, DamageType::new));
}
