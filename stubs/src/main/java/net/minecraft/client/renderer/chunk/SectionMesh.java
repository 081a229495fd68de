// Stand-in for Minecraft's SectionMesh: the built geometry of one terrain section.
package net.minecraft.client.renderer.chunk;

public interface SectionMesh {
}
