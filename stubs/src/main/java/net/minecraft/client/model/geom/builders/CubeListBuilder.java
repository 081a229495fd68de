// Stand-in for Minecraft's CubeListBuilder: collects box definitions for a model part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
            CubeDeformation deformation) {
        cubes.add(new CubeDefinition(texU, texV, x, y, z, width, height, depth, deformation, mirror));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }

    /** One box: texture offset, origin, size, growth and mirroring. */
    public record CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height,
            float depth, CubeDeformation deformation, boolean mirror) {
    }
}
