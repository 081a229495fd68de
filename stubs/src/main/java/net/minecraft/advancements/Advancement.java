// Stand-in for Minecraft's Advancement: its named criteria (each named by its trigger).
package net.minecraft.advancements;

import java.util.Map;

public record Advancement(Map<String, String> criteria) {
}
