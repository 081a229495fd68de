// Stand-in for Minecraft's QuadInstance: the per-vertex colour of one quad being buffered; the light set on it is not kept.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class QuadInstance {
    private final int[] colors = new int[4];

    public QuadInstance() {
        Arrays.fill(colors, -1);
    }

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setColor(int vertex, int color) {
        colors[vertex] = color;
    }

    public void setLightCoords(int vertex, int light) {
    }
}
