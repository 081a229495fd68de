// Stand-in for Minecraft's Tag: a node of saved data (compound, list, string or number).
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
