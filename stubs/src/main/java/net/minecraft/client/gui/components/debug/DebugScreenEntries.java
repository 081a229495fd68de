// Stand-in for Minecraft's DebugScreenEntries: ids of the debug overlay entries the mod checks.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    public static final Identifier ENTITY_HITBOXES = Identifier.withDefaultNamespace("entity_hitboxes");

    private DebugScreenEntries() {
    }
}
