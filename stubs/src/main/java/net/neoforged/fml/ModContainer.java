// Stand-in for FML's ModContainer: a loaded mod's id and version.
package net.neoforged.fml;

public final class ModContainer {
    private final ModInfo info;

    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
    }

    public ModInfo getModInfo() {
        return info;
    }

    public record ModInfo(String getModId, String getVersion) {
    }
}
