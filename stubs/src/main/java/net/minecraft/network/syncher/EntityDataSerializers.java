// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced entity values this mod defines.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Serializers here only copy values, while the game's also encode them for the network.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = value -> value;
    public static final EntityDataSerializer<Integer> INT = value -> value;
    public static final EntityDataSerializer<Long> LONG = value -> value;
    public static final EntityDataSerializer<Float> FLOAT = value -> value;
    public static final EntityDataSerializer<String> STRING = value -> value;
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = BlockPos::immutable;
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = Vector3f::new;

    private EntityDataSerializers() {
    }
}
