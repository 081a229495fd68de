// Stand-in for Minecraft's FogEnvironment: one kind of fog the renderer can be in.
package net.minecraft.client.renderer.fog.environment;

public abstract class FogEnvironment {
}
