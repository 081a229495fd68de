// Stand-in for Minecraft's SimpleSoundInstance: a one-shot sound with fixed fields.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    /**
     * Minecraft's constructor also takes position, looping and delay; this one does not.
     */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, boolean relative,
            Attenuation attenuation) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.attenuation = attenuation;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, 0.25F, pitch, true, Attenuation.NONE);
    }
}
