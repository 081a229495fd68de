// Stand-in for Minecraft's TerrainParticle: a falling block chip textured from the blocks atlas.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends SingleQuadParticle {
    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state) {
        this(level, x, y, z, xd, yd, zd, state, BlockPos.containing(x, y, z));
    }

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state,
            BlockPos pos) {
        // The state and pos are ignored here; the game takes the chip's sprite and tint from the
        // block.
        super(level, x, y, z, xd, yd, zd, blockSprite());
        this.gravity = 1.0F;
        this.rCol = this.gCol = this.bCol = 0.6F;
        this.quadSize /= 2.0F;
    }

    private static TextureAtlasSprite blockSprite() {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS).missingSprite();
    }

    /** The blocks atlas holds no block models here, so the sprite stays the atlas's fallback. */
    public TerrainParticle updateSprite(BlockState state, BlockPos pos) {
        setSprite(blockSprite());
        return this;
    }

    /**
     * This is always the sprite's top-left quarter, where the game picks a random quarter-sized
     * patch.
     */
    @Override
    protected float getU1() {
        return sprite.getU(0.25F);
    }

    @Override
    protected float getV1() {
        return sprite.getV(0.25F);
    }
}
