/*
 * Shows the current set's four page cards as a non-pausing quick-select row near the bottom of the
 * screen, with a fifth E.G.O card when it is ready at build time. Clicking a card passes its slot
 * index to AbnormalityBookClient.select. Each tick, refresh recomputes which cards are enabled
 * from the player's unlocks, cooldown and seal state. The screen closes itself when the book can
 * no longer be used, when the equipped book's selected set no longer matches the one shown, or
 * when the book key is pressed again.
 */
package dev.carmen.client.screen;

import dev.carmen.client.AbnormalityBookClient;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.text.KeybindText;
import dev.carmen.registry.ModAttachments;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class AbnormalityCardsScreen extends Screen {
    private Button[] cards;
    private final int setIndex;

    public AbnormalityCardsScreen(int set) {
        super(Component.translatable("item.carmen.abnormality_book"));
        setIndex = set;
    }

    @Override
    protected void init() {
        var set = AbnormalityPages.SETS.get(setIndex);
        // The card count is fixed here. If the E.G.O becomes ready later, no fifth card appears
        // until init runs again, and an existing fifth card is only disabled when it stops being
        // ready.
        int count = AbnormalityPages.egoReady(minecraft.player,
                AbnormalityBook.equippedStack(minecraft.player),
                minecraft.player.getData(ModAttachments.ABNORMALITY_BOOK)) ? 5 : 4;

        cards = new Button[count];
        // Cards are at most 72 px wide and shrink to fit the width minus 30 px. On a 400-px screen
        // with four cards, (400 - 30 - 18) / 4 is 88, so 72 is used and startX is (400 - 306) / 2
        // = 47.
        int gap = 6, card = Math.min(72, (width - 30 - gap * (count - 1)) / count), startX = (width - (card * count + gap * (count - 1))) / 2, y = height
                - 107;

        for (int slot = 0; slot < count; slot++) {
            int requested = slot;
            var desktop = slot < 4 ? set.pages().get(slot) : null;
            // The two outer cards sit 5 px lower than the inner ones.
            int left = startX + slot * (card + gap), top = y + (slot == 0 || slot == count - 1 ? 5 : 0);
            var ego = set.ego();
            var title = desktop == null ? Component.translatable(ego.title()) : desktop.item().getDefaultInstance().getHoverName();

            cards[slot] = addRenderableWidget(new Button(Button.builder(title,
                    button -> AbnormalityBookClient.select(requested)).bounds(left, top, card, 92)) {
                @Override
                protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    // Bit n of this set's used mask draws a gold bar along the bottom of card n.
                    int used = minecraft.player.getData(ModAttachments.ABNORMALITY_BOOK).used(set.id());
                    // The frame is grey when the card is disabled, pale gold when hovered or
                    // focused, and gold otherwise.
                    int frame = !active ? 0xFF55524A : isHoveredOrFocused() ? 0xFFFFE4A1 : 0xFFC9AD63;

                    graphics.fill(getX(), getY(), getRight(), getBottom(), frame);
                    graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xEE171A1E);

                    int art = card - 8;
                    if (desktop != null) {
                        graphics.blit(RenderPipelines.GUI_TEXTURED,
                                Identifier.parse("carmen:textures/item/" + desktop.id() + "_page.png"),
                                getX() + 4,
                                getY() + 2,
                                0,
                                0,
                                art,
                                art,
                                128,
                                128,
                                128,
                                128);
                    } else {
                        // E.G.O art keeps its aspect ratio within the square art box and is
                        // centred vertically in it.
                        int height = art * ego.height() / ego.width();

                        graphics.blit(RenderPipelines.GUI_TEXTURED,
                                Identifier.parse(ego.texture()),
                                getX() + 4,
                                getY() + 2 + (art - height) / 2,
                                0,
                                0,
                                art,
                                height,
                                ego.width(),
                                ego.height(),
                                ego.width(),
                                ego.height());
                    }
                    if (!active)
                        graphics.fill(getX() + 2, getY() + 2, getRight() - 2, getY() + art + 2, 0x88000000);

                    var label = font.split(getMessage(), card - 6);
                    // Up to two name lines are placed so the last ends 11 px above the card
                    // bottom, leaving room for the used bar.
                    int labelY = getBottom() - 11 - Math.min(2, label.size()) * font.lineHeight;

                    for (int line = 0; line < Math.min(2, label.size()); line++)
                        graphics.text(font,
                                label.get(line),
                                getX() + (card - font.width(label.get(line))) / 2,
                                labelY + line * font.lineHeight,
                                active ? 0xFFF1DEAD : 0xFF8A8984,
                                false);

                    if ((used & 1 << requested) != 0)
                        graphics.fill(getX() + 5,
                                getBottom() - 9,
                                getRight() - 5,
                                getBottom() - 7,
                                0xFFD4B968);
                }
            });

            // Tooltips are attached once here, and only to cards with an effect.
            if (desktop == null ? ego.hasEffect() : desktop.hasEffect())
                cards[slot].setTooltip(Tooltip.create(KeybindText.translatable(desktop == null ? ego.description()
                        : desktop.description())));
        }

        refresh();
    }

    private void refresh() {
        if (minecraft.player == null)
            return;

        var source = AbnormalityBook.equippedStack(minecraft.player);
        int available = AbnormalityPages.available(minecraft.player, setIndex);
        boolean ready = minecraft.player.getData(ModAttachments.ABNORMALITY_BOOK).cooldown() == 0;

        for (int slot = 0; slot < 4; slot++) {
            var page = AbnormalityPages.SETS.get(setIndex).pages().get(slot);
            // A page is enabled only when there is no cooldown, its bit is set in the available
            // mask and it has an effect. For SWORD_OF_TEARS, its seal must also be inactive.
            cards[slot].active = ready && (available & 1 << slot) != 0 && page.hasEffect() && (page != AbnormalityPages.Page.SWORD_OF_TEARS
                    || !minecraft.player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).active());
        }
        // Applies only when the fifth card was built. It needs the same cooldown check plus
        // egoReady for the equipped book.
        if (cards.length == 5)
            cards[4].active = ready && AbnormalityPages.egoReady(minecraft.player,
                    source,
                    minecraft.player.getData(ModAttachments.ABNORMALITY_BOOK));
    }

    @Override
    public void tick() {
        // The cards were built for setIndex, so the screen closes when the book can't be used or
        // the equipped book has switched to another set.
        if (!AbnormalityBookClient.canUse()
                || AbnormalityPages.selected(AbnormalityBook.equippedStack(minecraft.player)) != setIndex) {
            onClose();
            return;
        }

        refresh();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only deferred subtitles are drawn behind the cards; no other background is drawn.
        minecraft.gui.extractDeferredSubtitles();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key that opens the book also closes this screen.
        if (AbnormalityBookClient.KEY.matches(event)) {
            onClose();
            return true;
        }

        return super.keyPressed(event);
    }
}
