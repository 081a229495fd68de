// Stand-in for Minecraft's ChunkResult: a chunk, or the error that kept it from loading.
package net.minecraft.server.level;

public final class ChunkResult<T> {
    private final T value;
    private final String error;

    private ChunkResult(T value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value, null);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public String getError() {
        return error;
    }
}
