// Stand-in for Minecraft's Gui: the in-game HUD's chat, overlay message and heart row, recorded as GUI elements; a frame's HUD posts NeoForge's HUD events.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    /** The game's HUD layers that the mod names, in the order they are drawn. */
    private static final List<Identifier> LAYERS = List.of(VanillaGuiLayers.HOTBAR, VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND,
            VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL,
            VanillaGuiLayers.CONTEXTUAL_INFO_BAR, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME);
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private int overlayMessageTime;

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        overlayMessageTime = 60;
    }

    public Component overlayMessage() {
        return overlayMessageTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    /** The HUD of one frame: RenderGuiEvent.Pre (a cancel skips the HUD), each layer's Pre (the layers draw nothing here), then Post. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) return;
        for (Identifier layer : LAYERS) NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, layer));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }

    public void extractDeferredSubtitles() {
    }

    /** Reads the player's health and maximum health and lays out the heart row above the hotbar. */
    protected void extractHealthLevel(GuiGraphicsExtractor graphics, Player player) {
        float maxHealth = (float) player.getAttributeValue(Attributes.MAX_HEALTH);
        int health = (int) Math.ceil(player.getHealth());
        int absorption = (int) Math.ceil(player.getAbsorptionAmount());
        extractHearts(graphics, player, graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 39, 10, -1, maxHealth,
                health, health, absorption, false);
    }

    /** One container per two points of maximum health and absorption, each filled with a full, half or absorbing heart. */
    protected void extractHearts(GuiGraphicsExtractor graphics, Player player, int x, int y, int rowHeight, int regen,
            float maxHealth, int health, int displayHealth, int absorption, boolean blink) {
        int healthContainers = (int) Math.ceil(maxHealth / 2.0);
        int absorptionContainers = (int) Math.ceil(absorption / 2.0);
        for (int containerIndex = healthContainers + absorptionContainers - 1; containerIndex >= 0; containerIndex--) {
            int heartX = x + containerIndex % 10 * 8;
            int heartY = y - containerIndex / 10 * rowHeight;
            extractHeart(graphics, HeartType.CONTAINER, heartX, heartY, false, blink, false);
            int point = containerIndex * 2;
            if (containerIndex >= healthContainers) {
                int absorbed = point - healthContainers * 2;
                extractHeart(graphics, HeartType.ABSORBING, heartX, heartY, false, false, absorbed + 1 == absorption);
            } else if (point + 1 < health) {
                extractHeart(graphics, HeartType.NORMAL, heartX, heartY, false, false, false);
            } else if (point + 1 == health) {
                extractHeart(graphics, HeartType.NORMAL, heartX, heartY, false, false, true);
            }
        }
    }

    protected void extractHeart(GuiGraphicsExtractor graphics, HeartType type, int x, int y, boolean hardcore,
            boolean blink, boolean half) {
        graphics.blitSprite(null, Identifier.withDefaultNamespace("hud/heart/" + type.name().toLowerCase(Locale.ROOT)
                + (half ? "_half" : "")), x, y, half ? 5 : 9, 9);
    }

    public enum HeartType {
        CONTAINER, NORMAL, POISONED, WITHERED, ABSORBING, FROZEN
    }
}
