// Stand-in for Minecraft's FilterMode: texture sampling filters.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
