// Stand-in for Minecraft's ContextKeySet: which keys a context must carry.
package net.minecraft.util.context;

import java.util.Set;

public record ContextKeySet(Set<ContextKey<?>> required) {
}
