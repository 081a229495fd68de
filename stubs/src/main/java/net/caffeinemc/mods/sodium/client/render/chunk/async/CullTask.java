// Stand-in for Sodium's CullTask: a pending visibility pass.
package net.caffeinemc.mods.sodium.client.render.chunk.async;

public class CullTask {
}
