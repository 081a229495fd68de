// Stand-in for Minecraft's ChannelAccess: hands out handles that run work on a sound channel.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        private final Channel channel;

        public ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Channel> action) {
            if (channel != null) action.accept(channel);
        }
    }
}
