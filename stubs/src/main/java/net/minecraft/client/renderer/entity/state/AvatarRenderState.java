// Stand-in for Minecraft's AvatarRenderState: a player-shaped entity's skin and which outer layers show.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.resources.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin;
    public int id;
    public boolean isSpectator;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public float capeLean;
    public float capeFlap;
}
