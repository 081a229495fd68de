// Stand-in for Minecraft's LocalPlayer: the client's own player, reading its keyboard input and sending its look when it turns; it stands where the server moves it, and closing its menu tells the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input;
    public final ClientPacketListener connection;
    private float yRotLast;
    private float xRotLast;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** Its tick, then, as the game's sendPosition, its look to the server when it changed (its place is the server's). */
    @Override
    public void tick() {
        super.tick();
        if (getYRot() == yRotLast && getXRot() == xRotLast) return;
        connection.send(new ServerboundMovePlayerPacket.Rot(getYRot(), getXRot(), onGround(), horizontalCollision));
        yRotLast = getYRot();
        xRotLast = getXRot();
    }

    /** Reads the input and turns it into this tick's strafe, forward and jump. */
    public void aiStep() {
        input.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        applyInput();
        super.aiStep();
    }

    protected void applyInput() {
        xxa = input.getMoveVector().x;
        zza = input.getMoveVector().y;
        setJumping(input.keyPresses.jump());
    }

    /** Tells the server to close the open menu, then closes it and its screen here. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** Closes the menu and its screen on the client only, as when the server closed it. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }
}
