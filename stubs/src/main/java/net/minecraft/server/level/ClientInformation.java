// Stand-in for Minecraft's ClientInformation: a client's settings (language, view distance, particles...).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, ParticleStatus particleStatus) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, ParticleStatus.ALL);
    }
}
