// Stand-in for Minecraft's ClientInput: the movement keys held and the move vector of the local player.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = new Vec2(0.0F, 0.0F);

    public void tick() {
    }

    public Vec2 getMoveVector() {
        return moveVector;
    }
}
