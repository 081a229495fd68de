// Stand-in for Minecraft's UniformType: the kinds of uniform that a pipeline declares.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
