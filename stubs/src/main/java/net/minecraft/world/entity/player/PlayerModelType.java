// Stand-in for Minecraft's PlayerModelType: the slim or wide player model.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
