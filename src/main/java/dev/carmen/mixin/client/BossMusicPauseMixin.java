/*
 * When the sound engine pauses all but some sources and the game itself is paused, also pauses the
 * channels of boss music and sweeper ambience whose client classes flag them as pausing with the
 * game. The ignored sources are not consulted here. A pauseAllExcept call while the game is not
 * paused leaves those sounds playing.
 */
package dev.carmen.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import dev.carmen.client.BossMusicClient;
import dev.carmen.client.SweeperAmbienceClient;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
abstract class BossMusicPauseMixin {
    @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Inject(method = "pauseAllExcept", at = @At("HEAD"))
    private void carmen$pausePianist(SoundSource[] ignoredSources, CallbackInfo ci) {
        if (!Minecraft.getInstance().isPaused()) return;

        instanceToChannel.forEach((sound, handle) -> {
            // Each channel is paused through its handle rather than directly, and only sounds
            // present in instanceToChannel at this moment are affected.
            if (BossMusicClient.pausesWithGame(sound) || SweeperAmbienceClient.pausesWithGame(sound)) handle.execute(Channel::pause);
        });
    }
}
