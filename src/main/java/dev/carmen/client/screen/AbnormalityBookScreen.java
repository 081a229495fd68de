/*
 * Draws the container screen for the abnormality book menu. The panel shrinks to fit the window
 * and holds four page cards and an E.G.O strip for the set the menu holds, a scrolling list of
 * every set in a right-hand column, and the player inventory below. Set buttons send their index
 * to the server as an inventory button click. Cards, titles and unlock colours are read from
 * menu.set(), menu.selected() and the menu.available() bitmask on every frame. Hovering or
 * clicking a card stores its index in described, and extractLabels prints that card's description
 * under the row.
 */
package dev.carmen.client.screen;

import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.text.KeybindText;
import dev.carmen.inventory.AbnormalityBookMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public final class AbnormalityBookScreen extends AbstractContainerScreen<AbnormalityBookMenu> {
    private static final Identifier BOOK = Identifier.parse("carmen:textures/item/abnormality_book.png");
    /**
     * Created in init; the screen's scroll and drag handlers forward to it, so they depend on init
     * having run.
     */
    private SetList sets;
    private Button egoCard;
    private final List<Button> pages = new ArrayList<>();
    /**
     * described is the card whose text is shown: 0 to 3 for pages, 4 for the E.G.O strip.
     * panelWidth and panelHeight replace the fixed 360 by 268 size on small windows, and
     * inventoryX, inventoryY and artSize are panel-relative layout values set in init.
     */
    private int described, panelWidth = 360, panelHeight = 268, inventoryX, inventoryY, artSize;

    public AbnormalityBookScreen(AbnormalityBookMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 360, 268);
    }

    @Override
    protected void init() {
        // Keeps at least 6 px of margin on each side, so a 300-px-wide window gives a 288-px
        // panel.
        panelWidth = Math.min(360, width - 12);
        panelHeight = Math.min(268, height - 12);
        super.init();
        // Recentred from the shrunk panel size after super.init(), so the fixed size given to the
        // constructor does not decide the position.
        leftPos = (width - panelWidth) / 2;
        topPos = (height - panelHeight) / 2;
        // init runs again on resize, so the old card buttons are dropped before four new ones are
        // added.
        pages.clear();

        // Centres the 160-px inventory block in the area left of the directory column. At full
        // width directoryX is 282, so inventoryX is 61, and the inventory sits 84 px above the
        // panel bottom.
        inventoryX = (directoryX() - 160) / 2;
        inventoryY = panelHeight - 84;
        menu.layoutInventory(inventoryX, inventoryY);
        sets = addRenderableWidget(new SetList());

        // The left area minus margins is split into four cards with three 6-px gaps, so 256 px
        // gives 59 each. rows is the most lines any page name in any set wraps to at card width
        // minus 6, or 1 if there are no pages, so each card reserves the same text height whatever
        // set is shown.
        int direction = directoryX() - 26, gap = 6, card = (direction - gap * 3) / 4, rows = AbnormalityPages.SETS.stream()
                .flatMap(set -> set.pages().stream())
                .mapToInt(page -> font.split(page.item().getDefaultInstance().getHoverName(), card - 6).size())
                .max()
                .orElse(1);

        // Art is square and is bounded by both the card width and the space above the inventory.
        // At full size with two 9-px rows, min(51, 184 - 120 - 18) gives 46, which makes
        // cardHeight 46 + 12 + 18 = 76.
        artSize = Math.min(card - 8, inventoryY - 120 - rows * font.lineHeight);

        int cardHeight = artSize + 12 + rows * font.lineHeight;

        for (int page = 0; page < 4; page++) {
            // Copied so the click lambda and the anonymous button capture a fixed index rather
            // than the loop counter.
            int requested = page;
            pages.add(addRenderableWidget(new Button(Button.builder(Component.empty(), button -> described = requested).bounds(leftPos + 12
                    + page * (card + gap), topPos + 56, card, cardHeight)) {
                @Override
                protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    // Looked up on each draw, so the card follows whichever set the menu holds
                    // without the buttons being rebuilt.
                    var entry = menu.set().pages().get(requested);
                    // Bit n of menu.available() marks page n as unlocked. The frame is bright when
                    // hovered or focused, gold when unlocked and grey otherwise.
                    boolean unlocked = (menu.available() & 1 << requested) != 0, focused = isHoveredOrFocused();
                    panel(graphics,
                            getX(),
                            getY(),
                            getWidth(),
                            getHeight(),
                            focused ? 0xFFF0D69A : unlocked ? 0xFFA88D56 : 0xFF625E53,
                            0xFF202125);

                    int art = artSize;
                    int artX = getX() + (getWidth() - art) / 2;

                    // The page art is a 128 by 128 texture scaled into the art-size square, 4 px
                    // below the card top.
                    graphics.blit(RenderPipelines.GUI_TEXTURED,
                            Identifier.parse("carmen:textures/item/" + entry.id() + "_page.png"),
                            artX,
                            getY() + 4,
                            0,
                            0,
                            art,
                            art,
                            128,
                            128,
                            128,
                            128);

                    // Locked pages keep their art visible under a translucent grey wash.
                    if (!unlocked)
                        graphics.fill(artX, getY() + 4, artX + art, getY() + 4 + art, 0x889C9B90);
                    List<FormattedCharSequence> name = font.split(entry.item().getDefaultInstance().getHoverName(), getWidth() - 6);

                    for (int line = 0; line < name.size(); line++) {
                        graphics.text(font,
                                name.get(line),
                                getX() + (getWidth() - font.width(name.get(line))) / 2,
                                getY() + art + 9 + line * font.lineHeight,
                                unlocked ? 0xFFF1DEAD : 0xFFABA69A,
                                false);
                    }

                    // The button is built with an empty message, so it is set on each frame to the
                    // current page's name.
                    setMessage(entry.item().getDefaultInstance().getHoverName());
                    // Only pages with an effect get a tooltip; for other pages this clears any
                    // tooltip left from a set shown earlier.
                    setTooltip(entry.hasEffect() ? Tooltip.create(KeybindText.translatable(entry.description())) : null);
                }
            }));
        }

        // The E.G.O strip spans the card area just above the inventory separator and selects
        // description index 4.
        egoCard = addRenderableWidget(new Button(Button.builder(Component.empty(), button -> described = 4).bounds(leftPos + 12,
                topPos + inventoryY - 28,
                directoryX() - 24,
                20)) {
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                var ego = menu.set().ego();
                // The icon is 18 px wide, with its height kept to the texture's aspect ratio and
                // centred in an 18-px slot. A 32 by 16 texture gives a height of 9 and a 4-px top
                // offset.
                int icon = 18, height = icon * ego.height() / ego.width();

                graphics.fill(getX(), getY(), getRight(), getBottom(), isHoveredOrFocused() ? 0xFF34302A : 0xFF202125);
                graphics.blit(RenderPipelines.GUI_TEXTURED,
                        Identifier.parse(ego.texture()),
                        getX() + 1,
                        getY() + 1 + (icon - height) / 2,
                        0,
                        0,
                        icon,
                        height,
                        ego.width(),
                        ego.height(),
                        ego.width(),
                        ego.height());

                // The message is refreshed on each draw because the set can change while the
                // screen is open, and the strip's text is drawn from it.
                setMessage(Component.translatable("screen.carmen.book_ego", Component.translatable(ego.title())));
                graphics.text(font, getMessage(), getX() + 24, getY() + 6, 0xFFE0CFA4, false);
                setTooltip(ego.hasEffect() ? Tooltip.create(KeybindText.translatable(ego.description())) : null);
            }
        });
    }

    private int directoryX() {
        return panelWidth - 78;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The list consumes a scroll only while the pointer is over it; any other scroll falls
        // through to the default handling.
        return sets.mouseScrolled(mouseX, mouseY, scrollX, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // A left-button drag while the list has focus moves its scrollbar. The event is consumed
        // here so the container screen's own drag handling does not also act on it.
        if (click.button() == 0 && isDragging() && getFocused() == sets) {
            sets.mouseDragged(click, deltaX, deltaY);
            return true;
        }

        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        // Uses the runtime panel size rather than the constructor's fixed size, so on a shrunk
        // panel a click just beyond its edges counts as outside.
        return mouseX < left || mouseY < top || mouseX >= left + panelWidth || mouseY >= top + panelHeight;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        panel(graphics, leftPos, topPos, panelWidth, panelHeight, 0xFF766345, 0xFF17191C);
        // 8 by 2 and 2 by 8 strips form a corner bracket at the top-left, mirrored at the
        // bottom-right by the next two fills.
        graphics.fill(leftPos, topPos, leftPos + 8, topPos + 2, 0xFFE5D3A5);
        graphics.fill(leftPos, topPos, leftPos + 2, topPos + 8, 0xFFE5D3A5);
        graphics.fill(leftPos + panelWidth - 8,
                topPos + panelHeight - 2,
                leftPos + panelWidth,
                topPos + panelHeight,
                0xFFE5D3A5);
        graphics.fill(leftPos + panelWidth - 2,
                topPos + panelHeight - 8,
                leftPos + panelWidth,
                topPos + panelHeight,
                0xFFE5D3A5);
        // A rule under the header, followed by a vertical rule that marks off the set directory
        // column.
        graphics.fill(leftPos + 12, topPos + 34, leftPos + panelWidth - 12, topPos + 35, 0xFF766345);
        graphics.fill(leftPos + directoryX(),
                topPos + 40,
                leftPos + directoryX() + 1,
                topPos + panelHeight - 12,
                0xFF766345);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BOOK, leftPos + 12, topPos + 6, 0, 0, 22, 22, 128, 128, 128, 128);
        graphics.fill(leftPos + 12,
                topPos + inventoryY - 7,
                leftPos + directoryX() - 12,
                topPos + inventoryY - 6,
                0xFF514934);

        // A dark backdrop 4 px wider on each side than the 160-px inventory and reaching 77 px
        // below its top, with a thin line drawn 55 px below the inventory top.
        graphics.fill(leftPos + inventoryX - 4,
                topPos + inventoryY - 3,
                leftPos + inventoryX + 164,
                topPos + inventoryY + 77,
                0xFF1D1F22);
        graphics.fill(leftPos + inventoryX,
                topPos + inventoryY + 55,
                leftPos + inventoryX + 160,
                topPos + inventoryY + 56,
                0xFF39372F);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left, while widget bounds are in
        // screen space.
        graphics.text(font, title, 42, 12, 0xFFF1DEAD, false);
        var subtitle = Component.literal("ABNORMALITY BOOK");

        graphics.text(font,
                subtitle,
                panelWidth - 12 - font.width(subtitle),
                12,
                0xFFB5AB98,
                false);
        graphics.text(font, Component.translatable(menu.set().title()), 12, 42, 0xFFF1DEAD, false);

        // Counts the set bits in the unlock mask, so three unlocked pages read as 3, and
        // right-aligns the text 10 px left of the directory rule.
        var collected = Component.translatable("screen.carmen.book_collected",
                Integer.bitCount(menu.available()));
        graphics.text(font, collected, directoryX() - 10 - font.width(collected), 42, 0xFFB5AB98, false);
        graphics.text(font, Component.translatable("screen.carmen.book_sets"), directoryX() + 8, 42, 0xFFB5AB98, false);

        // described follows hover or focus on each frame, and the first hovered page wins. When
        // nothing is hovered, the last hovered or clicked card stays described.
        for (int page = 0; page < pages.size(); page++) {
            if (pages.get(page).isHoveredOrFocused()) {
                described = page;
                break;
            }
        }

        // index 4 stands for the E.G.O card
        if (egoCard.isHoveredOrFocused())
            described = 4;

        // Index 4 reads the E.G.O description; any other value reads the page at that index in the
        // current set.
        var description = KeybindText.translatable(described == 4 ? menu.set().ego().description() : menu.set().pages().get(described).description());
        // Converts the first card's screen-space bottom to panel space, so the description starts
        // 6 px under the card row.
        int top = pages.getFirst().getBottom() - topPos + 6;

        List<FormattedCharSequence> lines = font.split(description, directoryX() - 24);

        // At most two wrapped lines are shown. A locked page's text is greyed, but the E.G.O text
        // is never greyed.
        for (int line = 0; line < Math.min(2, lines.size()); line++) {
            graphics.text(font,
                    lines.get(line),
                    12,
                    top + line * font.lineHeight,
                    described != 4 && (menu.available() & 1 << described) == 0 ? 0xFFABA69A : 0xFFE0CFA4,
                    false);
        }

        var hint = Component.translatable("screen.carmen.book_collect_hint");
        // The hint wraps to 58 px to fit the directory column and starts level with the
        // inventory's top edge.
        List<FormattedCharSequence> hintLines = font.split(hint, 58);

        for (int line = 0; line < hintLines.size(); line++) {
            graphics.text(font,
                    hintLines.get(line),
                    directoryX() + 8,
                    inventoryY + line * font.lineHeight,
                    0xFFB5AB98,
                    false);
        }
    }

    /**
     * Draws a 1-px border by filling the whole rectangle with the edge colour, then the inset
     * rectangle with the fill colour.
     */
    private static void panel(GuiGraphicsExtractor graphics, int left, int top, int width, int height, int edge, int fill) {
        graphics.fill(left, top, left + width, top + height, edge);
        graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, fill);
    }

    /**
     * A scrolling column with one button per set, laid out at a 24-px stride and clipped to the
     * list bounds.
     */
    private final class SetList extends AbstractContainerWidget {
        private final List<Button> entries = new ArrayList<>();

        SetList() {
            // Built in init after the panel position and inventoryY are set, since its bounds
            // depend on them. Its height is inventoryY - 72, which is 112 px at full size.
            super(leftPos + directoryX() + 8, topPos + 56, 62, inventoryY - 72, Component.translatable("screen.carmen.book_sets"), defaultSettings(24));

            for (int set = 0; set < AbnormalityPages.SETS.size(); set++) {
                int requested = set;

                entries.add(new Button(Button.builder(Component.translatable(AbnormalityPages.SETS.get(set).title()),
                        button -> {
                            if (minecraft.gameMode != null)
                                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, requested);
                        }).bounds(getX(), getY() + set * 24, 56, 22)) {
                    @Override
                    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                            float partialTick) {
                        // The active entry gets a darker red fill and a 2-px accent bar on its
                        // left edge.
                        boolean active = menu.selected() == requested;
                        graphics.fill(getX(), getY(), getRight(), getBottom(), active ? 0xFF442C29 : 0xFF202125);

                        if (active)
                            graphics.fill(getX(), getY(), getX() + 2, getBottom(), 0xFF9A3D3C);
                        graphics.text(font,
                                getMessage(),
                                getX() + 6,
                                getY() + 7,
                                active ? 0xFFF1DEAD : 0xFFB5AB98,
                                false);
                    }
                });
            }
        }

        @Override
        public List<Button> children() {
            return entries;
        }

        @Override
        protected int contentHeight() {
            // Total scrollable height is one 24-px row per set, and scrollRate returns the same
            // stride.
            return entries.size() * 24;
        }

        @Override
        protected double scrollRate() {
            return 24;
        }

        @Override
        public void setScrollAmount(double amount) {
            // Buttons hold absolute positions, so every scroll change moves each one up by the
            // scroll amount. At scroll 48, entry 2 sits at the list top.
            super.setScrollAmount(amount);
            for (int set = 0; set < entries.size(); set++)
                entries.get(set).setY(getY() + set * 24 - (int) scrollAmount());
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
            // The clip is 56 px wide, the button width, which leaves the rest of the 62-px list
            // for the scrollbar. Entries wholly outside the list are skipped.
            graphics.enableScissor(getX(), getY(), getX() + 56, getBottom());
            for (Button entry : entries)
                if (entry.getBottom() > getY() && entry.getY() < getBottom())
                    entry.extractRenderState(graphics, mouseX, mouseY, partialTick);
            graphics.disableScissor();
            extractScrollbar(graphics, mouseX, mouseY);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
            // Scrolled-off buttons still have positions beyond the list, so clicks are accepted
            // only inside the list bounds.
            return isMouseOver(click.x(), click.y()) && super.mouseClicked(click, doubled);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            return isMouseOver(mouseX, mouseY) && super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            // Narrates the focused set's button, or the default text when no button has focus.
            if (getFocused() instanceof Button button)
                button.updateNarration(narration);
            else
                defaultButtonNarrationText(narration);
        }
    }
}
