// Stand-in for Minecraft's ValueInput: named saved values being read back, with defaults for missing ones.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    boolean getBooleanOr(String key, boolean fallback);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    Optional<String> getString(String key);
    String getStringOr(String key, String fallback);
    <T> Optional<T> read(String key, Codec<T> codec);
    Optional<ValueInput> child(String key);
}
