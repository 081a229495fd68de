// Stand-in for Minecraft's SoundEngine: keeps the playing instances and their channels, posting the sound events; no audio is made.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();

    /**
     * Lets listeners replace or drop the sound, opens a channel for it and announces the channel: music
     * streams, everything else plays from a buffer. A silent sound starts only when it allows that.
     */
    public PlayResult play(SoundInstance requested) {
        SoundInstance sound = NeoForge.EVENT_BUS.post(new PlaySoundEvent(requested)).getSound();
        if (sound == null || instanceToChannel.containsKey(sound)) return PlayResult.NOT_STARTED;
        boolean silent = sound.getVolume() <= 0.0F;
        if (silent && !sound.canStartSilent()) return PlayResult.NOT_STARTED;
        Channel channel = new Channel();
        instanceToChannel.put(sound, new ChannelAccess.ChannelHandle(channel));
        NeoForge.EVENT_BUS.post(sound.getSource() == SoundSource.MUSIC
                ? new PlayStreamingSourceEvent(sound, channel) : new PlaySoundSourceEvent(sound, channel));
        return silent ? PlayResult.STARTED_SILENTLY : PlayResult.STARTED;
    }

    public void stop(SoundInstance sound) {
        instanceToChannel.remove(sound);
    }

    public void stopAll() {
        instanceToChannel.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return instanceToChannel.containsKey(sound);
    }

    /** Ticks the tickable sounds and drops those that stopped. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) instanceToChannel.remove(sound);
            }
        }
    }

    public void pauseAllExcept(SoundSource... ignoredSources) {
        instanceToChannel.forEach((sound, handle) -> {
            for (SoundSource source : ignoredSources) if (sound.getSource() == source) return;
            handle.execute(Channel::pause);
        });
    }

    public enum PlayResult {
        STARTED, STARTED_SILENTLY, NOT_STARTED
    }
}
