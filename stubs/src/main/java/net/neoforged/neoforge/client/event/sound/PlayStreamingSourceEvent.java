// Stand-in for NeoForge's event posted when a streamed sound (music) starts on its audio channel.
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlayStreamingSourceEvent extends Event {
    private final SoundInstance sound;
    private final Channel channel;

    public PlayStreamingSourceEvent(SoundInstance sound, Channel channel) {
        this.sound = sound;
        this.channel = channel;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public Channel getChannel() {
        return channel;
    }
}
