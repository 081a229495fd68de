// Stand-in for Minecraft's AbstractScrollArea: a widget whose content scrolls vertically, with a held scroll amount.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Holds a scroll amount clamped to the content's overflow; unlike the game's class, any drag
 * scrolls while the bar shows, without first pressing on the scrollbar, and the bar is drawn as
 * two flat fills rather than sprites.
 */
public abstract class AbstractScrollArea extends AbstractWidget {
    private final ScrollbarSettings settings;
    private double scrollAmount;

    public AbstractScrollArea(int x, int y, int width, int height, Component message, ScrollbarSettings settings) {
        super(x, y, width, height, message);
        this.settings = settings;
    }

    public static ScrollbarSettings defaultSettings(int scrollRate) {
        return new ScrollbarSettings(6, scrollRate);
    }

    protected abstract int contentHeight();

    protected double scrollRate() {
        return settings.scrollRate();
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public int maxScrollAmount() {
        return Math.max(0, contentHeight() - height);
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, maxScrollAmount());
    }

    public boolean scrollbarVisible() {
        return maxScrollAmount() > 0;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!scrollbarVisible()) return false;
        setScrollAmount(scrollAmount + dragY * Math.max(1.0, (double) contentHeight() / height));
        return true;
    }

    /** Draws the scrollbar track and thumb at the right edge while the content overflows. */
    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!scrollbarVisible()) return;
        int left = getRight() - settings.width();
        int thumb = Math.max(8, height * height / contentHeight());
        int top = getY() + (int) ((height - thumb) * scrollAmount / maxScrollAmount());
        graphics.fill(left, getY(), getRight(), getBottom(), 0xFF000000);
        graphics.fill(left, top, getRight(), top + thumb, 0xFF808080);
    }

    public record ScrollbarSettings(int width, int scrollRate) {
    }
}
