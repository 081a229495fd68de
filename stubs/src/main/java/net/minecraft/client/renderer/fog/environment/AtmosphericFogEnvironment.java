// Stand-in for Minecraft's AtmosphericFogEnvironment: the ordinary open-air fog.
package net.minecraft.client.renderer.fog.environment;

public class AtmosphericFogEnvironment extends FogEnvironment {
}
