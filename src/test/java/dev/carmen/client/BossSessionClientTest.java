/*
 * Checks how the client carries out two server-to-client boss messages. A music START plays its
 * track only while the client is in that track's arena. The track then keeps playing until a STOP
 * arrives that carries the same session id. The return fade covers the screen in black while the
 * client is still in the arena and turns white once the client has joined the overworld.
 */
package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.network.BossMusicNetwork;
import dev.carmen.network.BossReturnFadeNetwork;
import dev.carmen.registry.ModSounds;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Boss music follows the server's boss_music commands, and boss_return_fade covers the return. */
class BossSessionClientTest {
    /**
     * The listener below records every sound the client starts, so the test can count plays and
     * get the music instance back.
     */
    private static final List<SoundInstance> PLAYED = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener((PlaySoundEvent event) -> PLAYED.add(event.getSound()));
    }

    @Test
    void bossMusicPlaysInItsArenaUntilItsSessionStops() {
        CarmenStart start = CarmenStart.boot(true);
        start.join(ModWorldgen.BOSS_ARENA);
        UUID session = UUID.randomUUID();
        PLAYED.clear();
        BossMusicNetwork.send(start.player, session, BossMusicNetwork.Command.START, BossMusicNetwork.Track.RED_MIST);
        // Exactly one sound starts for the START, and that sound is the red mist track.
        assertEquals(1, PLAYED.size());
        SoundInstance music = PLAYED.getFirst();
        assertEquals(ModSounds.RED_MIST_BOSS.get().location(), music.getIdentifier());
        assertTrue(Minecraft.getInstance().getSoundManager().isActive(music));

        BossMusicNetwork.send(start.player, UUID.randomUUID(), BossMusicNetwork.Command.STOP);
        // A STOP carrying a different session id leaves the music playing.
        assertTrue(Minecraft.getInstance().getSoundManager().isActive(music));
        BossMusicNetwork.send(start.player, session, BossMusicNetwork.Command.STOP);
        assertFalse(Minecraft.getInstance().getSoundManager().isActive(music));
        // Outside the track's arena a start is dropped.
        start.join(Level.OVERWORLD);
        BossMusicNetwork.send(start.player, UUID.randomUUID(), BossMusicNetwork.Command.START, BossMusicNetwork.Track.RED_MIST);
        // The count stays at 1, so nothing new started for the START in the overworld.
        assertEquals(1, PLAYED.size());
    }

    @Test
    void returnFadeHoldsBlackUntilTheOverworldIsReadyThenTurnsWhite() {
        CarmenStart start = CarmenStart.boot(true);
        start.join(ModWorldgen.BOSS_ARENA);
        UUID session = UUID.randomUUID();
        BossReturnFadeNetwork.begin(start.player, session);
        BossReturnFadeNetwork.returned(start.player, session);
        // In ARGB, 0xFF000000 is opaque black and 0xFFFFFFFF opaque white. The fade stays black
        // after returned until the overworld join.
        assertEquals(0xFF000000, fill());
        start.join(Level.OVERWORLD);
        assertEquals(0xFFFFFFFF, fill());
    }

    /** The colour of the full-screen fill, as BossReturnFadeGuiMixin has the fade drawn last. */
    private static int fill() {
        GuiRenderState state = new GuiRenderState();
        BossReturnFadeClient.renderFinal(state);
        // The fill is taken as the first element of the last stratum, the one drawn last, so its
        // colour is the fade's.
        GuiGraphicsExtractor.Element fill = (GuiGraphicsExtractor.Element) state.strata().getLast().getFirst();
        return fill.color();
    }
}
