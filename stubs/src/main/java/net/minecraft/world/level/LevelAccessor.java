// Stand-in for Minecraft's LevelAccessor: a level as block and entity access (what level events carry).
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
