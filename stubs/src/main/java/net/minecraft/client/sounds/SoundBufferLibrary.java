// Stand-in for Minecraft's SoundBufferLibrary: opens sound streams; nothing can be decoded here, so each stream fails.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier path, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException(path.toString()));
    }
}
