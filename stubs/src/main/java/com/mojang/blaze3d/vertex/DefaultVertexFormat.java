// Stand-in for Minecraft's DefaultVertexFormat: the vertex layouts that the mod's pipelines name.
package com.mojang.blaze3d.vertex;

/**
 * Each format here holds only a name, with no elements or sizes.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = new VertexFormat("position_tex_color_normal");
    public static final VertexFormat ENTITY = new VertexFormat("entity");

    private DefaultVertexFormat() {
    }
}
