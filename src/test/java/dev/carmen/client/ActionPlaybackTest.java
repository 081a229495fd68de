package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * The server's action_state reaches ActionPlayback, which poses the avatar from the
 * weapon's presentation, and the posed swing leaves a weapon trail.
 */
class ActionPlaybackTest {
    private LocalPlayer local;
    private long now;

    /** The player holds Durandal (a tick sends the client its hand); the player attacks, as the attack key sends it. */
    private void attack() {
        CarmenStart start = CarmenStart.boot(true);
        local = start.join(Level.OVERWORLD);
        start.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
        start.tick();
        NetworkRegistry.deliverToServer(start.player, new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, true)));
        now = start.server.overworld().getGameTime();
    }

    /** The avatar's render state at this client tick, as the player renderer's state modifier extracts it. */
    private AvatarRenderState pose(long tick) {
        ClientWorld.level().setTimeFromServer(tick);
        AvatarRenderer<LocalPlayer> renderer = new AvatarRenderer<>(
                new EntityRendererProvider.Context(Minecraft.getInstance().getItemModelResolver()), false);
        AvatarRenderState state = renderer.createRenderState(local, 0.0F);
        HumanoidActions.extract(local, state);
        return state;
    }

    @Test
    void attackStateIsPlayedBackAndPosesTheAvatar() {
        attack();
        ActionPlayback.Playing playing = ActionPlayback.get(local, now + 1);
        assertNotNull(playing);
        assertEquals("durandal", playing.weapon());
        assertNotNull(HumanoidActions.trailFrame(pose(now + 1)));
        // Out of the weapon's hand, the playback no longer counts.
        local.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertNull(ActionPlayback.get(local, now + 1));
    }

    @Test
    void theSwingLeavesARibbonTrail() {
        attack();
        int vertices = 0;
        // Seen from behind, where the avatar is drawn; the clips shipped here hold the blade still, so the player turns while swinging.
        Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        try {
            for (long tick = now; tick < now + 12; tick++) {
                ClientWorld.level().setTimeFromServer(tick);
                local.yBodyRot = local.yBodyRotO = 30.0F * (tick - now);
                vertices += ClientWorld.frame().vertices.getOrDefault("carmen_weapon_trail", 0);
            }
        } finally {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        }
        assertTrue(vertices > 0);
    }
}
