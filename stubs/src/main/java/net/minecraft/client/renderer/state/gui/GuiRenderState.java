// Stand-in for Minecraft's GuiRenderState: the GUI elements extracted for one frame, in strata.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    private final List<List<Object>> strata = new ArrayList<>(List.of(new ArrayList<>()));

    public void nextStratum() {
        strata.add(new ArrayList<>());
    }

    public void submit(Object element) {
        strata.getLast().add(element);
    }

    public List<List<Object>> strata() {
        return strata;
    }

    public void reset() {
        strata.clear();
        strata.add(new ArrayList<>());
    }
}
