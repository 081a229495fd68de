// Stand-in for Sodium's BuilderTaskOutput: what one section build produced.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

public class BuilderTaskOutput {
}
