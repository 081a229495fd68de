// Stand-in for Minecraft's VertexFormat: a named vertex layout with its draw modes and index types.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        TRIANGLES, QUADS
    }

    public enum IndexType {
        SHORT, INT
    }
}
