// Stand-in for Minecraft's DebugScreenEntryList: which debug overlay entries are switched on; none is here.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    public boolean isCurrentlyEnabled(Identifier entry) {
        return false;
    }
}
