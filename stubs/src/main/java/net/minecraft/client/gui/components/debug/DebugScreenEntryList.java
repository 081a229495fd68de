// Stand-in for Minecraft's DebugScreenEntryList: which debug overlay entries are switched on.
package net.minecraft.client.gui.components.debug;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final Set<Identifier> enabled = new HashSet<>();

    public boolean isCurrentlyEnabled(Identifier entry) {
        return enabled.contains(entry);
    }

    public void setEnabled(Identifier entry, boolean on) {
        if (on) enabled.add(entry);
        else enabled.remove(entry);
    }
}
