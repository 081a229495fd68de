// Stand-in for Minecraft's ToolMaterial: the blocks a tool tier cannot get drops from.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops) {
    public static final ToolMaterial STONE = new ToolMaterial(
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("incorrect_for_stone_tool")));
}
