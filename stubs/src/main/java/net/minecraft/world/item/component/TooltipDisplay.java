// Stand-in for Minecraft's TooltipDisplay component: which components a tooltip hides.
package net.minecraft.world.item.component;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        Set<DataComponentType<?>> copy = new LinkedHashSet<>(hiddenComponents);
        if (hidden) copy.add(type);
        else copy.remove(type);
        return new TooltipDisplay(hideTooltip, Set.copyOf(copy));
    }

    public boolean shows(DataComponentType<?> type) { return !hideTooltip && !hiddenComponents.contains(type); }
}
