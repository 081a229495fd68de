// Stand-in for Minecraft's PlayerSkin: a player's skin texture and arm model.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

public record PlayerSkin(Texture body, PlayerModelType model) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(
            new Texture(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")), PlayerModelType.WIDE);

    /** A skin texture by its path. */
    public record Texture(Identifier texturePath) {
    }
}
