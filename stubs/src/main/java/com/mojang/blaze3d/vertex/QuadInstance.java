// Stand-in for Minecraft's QuadInstance: the per-vertex colour and light of one quad being buffered.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class QuadInstance {
    private final int[] colors = new int[4];
    private final int[] lightCoords = new int[4];

    public QuadInstance() {
        Arrays.fill(colors, -1);
    }

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setColor(int vertex, int color) {
        colors[vertex] = color;
    }

    public int getLightCoords(int vertex) {
        return lightCoords[vertex];
    }

    public void setLightCoords(int vertex, int light) {
        lightCoords[vertex] = light;
    }
}
