// Stand-in for Minecraft's PreparableReloadListener: something that (re)loads itself from the resources.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Loads from the manager, here all at once on the calling thread. */
    void reload(ResourceManager manager);
}
