// Stand-in for NeoForge's VanillaGuiLayers: the ids of the game's HUD layers that the mod refers to.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/**
 * Holds only some HUD layer ids; NeoForge's class also has others, like the crosshair.
 */
public final class VanillaGuiLayers {
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier PLAYER_HEALTH = id("player_health");
    public static final Identifier ARMOR_LEVEL = id("armor_level");
    public static final Identifier FOOD_LEVEL = id("food_level");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
    public static final Identifier CONTEXTUAL_INFO_BAR_BACKGROUND = id("contextual_info_bar_background");
    public static final Identifier CONTEXTUAL_INFO_BAR = id("contextual_info_bar");
    public static final Identifier SELECTED_ITEM_NAME = id("selected_item_name");

    private VanillaGuiLayers() {
    }

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
