// Stand-in for Minecraft's CompiledSectionMesh: a section's built mesh, or the marker for one not built yet.
package net.minecraft.client.renderer.chunk;

public class CompiledSectionMesh implements SectionMesh {
    public static final CompiledSectionMesh UNCOMPILED = new CompiledSectionMesh();
}
