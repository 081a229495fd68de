// Stand-in for Sodium's terrain Material: how a quad is drawn in the terrain pass.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

public class Material {
}
