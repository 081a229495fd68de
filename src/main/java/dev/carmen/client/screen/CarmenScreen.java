/*
 * Shows the skill trees and shop from the client-side catalog, and lets the player pan and zoom a
 * tree and buy or unlock entries. init lays out the panel, the tree tabs (three per tab page) plus
 * a shop tab, and then either the tree nodes or a paged shop grid, all through addNode. addNode
 * turns each entry into a button whose status, tooltip and enabled state come from SkillManager or
 * ShopManager check. Pressing a button sends an Action packet and disables every node until
 * updated supplies a result or tick reports a timeout. Every state change calls rebuildWidgets,
 * which in Minecraft's Screen clears the widgets and reruns init, so all layout is recomputed from
 * the fields each time. Tree zoom and scroll are kept per tree in a static map, so they survive
 * rebuilds and reopening the screen.
 */
package dev.carmen.client.screen;

import com.google.gson.JsonObject;

import dev.carmen.client.CallOfCarmenClient;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.shop.ShopManager;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.core.text.KeybindText;
import dev.carmen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class CarmenScreen extends Screen {
    /**
     * Colours are ARGB with full alpha; TEXT is for normal labels, MUTED for inactive or secondary
     * text, and GREEN for selected tabs and unlocked skills.
     */
    private static final int TEXT = 0xFFE0D8C8;
    private static final int MUTED = 0xFF929799;
    private static final int GREEN = 0xFF83C896;
    /**
     * Cost keys and the kill currency are compared against this id, so the fragment texture can be
     * drawn in place of a currency name.
     */
    private static final String FRAGMENT = "carmen:light_fragment";
    private static final Identifier FRAGMENT_ICON = Identifier.parse("carmen:textures/gui/light_fragment.png");
    private static final Identifier BADGE_ICON = Identifier.parse("carmen:textures/item/carmen_badge.png");
    /**
     * Key of the selected tree; init replaces it with the first tree when it is empty or no longer
     * in the catalog.
     */
    private String tree = "";
    private boolean shop;
    /**
     * Shop page index; buildShop clamps it to pages - 1.
     */
    private int page;
    /**
     * Index of the group of three tree tabs that is shown.
     */
    private int treePage;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * top and bottom bound the scrollable content area and are shared by layout, hit tests and
     * scissor clipping.
     */
    private int top;
    private int bottom;
    /**
     * Edge length of a node button; init sets it for the shop grid, and buildTree overwrites it
     * with the zoomed node size.
     */
    private int size;
    private int columns;
    private int pages;
    /**
     * Ticks left before a sent request counts as timed out; while nonzero, addNode leaves every
     * node inactive.
     */
    private int pendingTicks;
    private String message = "";

    public CarmenScreen() { super(Component.translatable("screen.carmen.carmen")); }

    /**
     * A non-empty result replaces the message and ends the countdown; an empty one only rebuilds,
     * leaving any pending countdown and message in place.
     */
    public void updated(String result) {
        if (!result.isEmpty()) { message = result; pendingTicks = 0; }
        rebuildWidgets();
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void tick() {
        // The decrement runs only while the counter is positive, so it stops at zero and sets
        // "timeout" just once. At 20 ticks a second, the 100 set by send gives five seconds.
        if (minecraft.player == null || !minecraft.player.isAlive()) onClose();
        else if (pendingTicks > 0 && --pendingTicks == 0) { message = "timeout"; rebuildWidgets(); }
    }

    @Override protected void init() {
        // Panel is at most 720×440 with a 6 px margin. Example for an 854×480 window: w=720,
        // h=440, x=67, y=20, top=86, bottom=404, so size=min(42, 318/3-12=94)=42.
        w = Math.min(720, this.width - 12);
        h = Math.min(440, this.height - 12);
        x = (this.width - w) / 2;
        y = (this.height - h) / 2;
        top = y + 66;
        bottom = y + h - 56;
        size = Math.max(20, Math.min(42, (bottom - top) / 3 - 12));
        columns = Math.max(1, (w - 90) / (size + 26));
        // Both lists are rebuilt from scratch by addNode; stale entries would draw connections
        // for, or hit-test, buttons that no longer exist.
        visible.clear();
        skillButtons.clear();
        Definitions.Catalog c = CallOfCarmenClient.catalog;
        // With no catalog, the frame is drawn but no widgets are added, not even the close button.
        if (c == null) return;
        // Tabs are ordered by each tree's order value, with the key breaking ties, so the order
        // stays stable between rebuilds.
        var trees = c.trees().entrySet().stream().sorted(Comparator
                .<Map.Entry<String, Definitions.Tree>>comparingInt(e -> e.getValue().order()).thenComparing(Map.Entry::getKey)).toList();
        if (!c.trees().containsKey(tree)) tree = trees.isEmpty() ? "" : trees.getFirst().getKey();
        // Clamps to the last group of three, e.g. 7 trees give groups 0..2, so a treePage of 5
        // becomes 2.
        treePage = Math.min(treePage, Math.max(0, (trees.size() - 1) / 3));
        // Visible tabs and the shop tab share the width equally. Example w=720 with three trees:
        // tabWidth=704/4=176. On the last group of seven trees, visibleTrees=1 and tabWidth=352.
        int visibleTrees = Math.min(3, trees.size() - treePage * 3), tabWidth = (w - 16) / (visibleTrees + 1);
        for (int i = treePage * 3; i < Math.min(trees.size(), treePage * 3 + 3); i++) {
            var entry = trees.get(i);
            // i % 3 gives the tab's slot within the current group; the icon is the tree key as a
            // sprite under skill_tree/, and it is drawn only if that texture exists.
            addPanelButton(Component.translatable(entry.getValue().name()), x + 8 + i % 3 * tabWidth, y + 35,
                    tabWidth - 3, 25, !shop && tree.equals(entry.getKey()), true,
                    Identifier.parse(entry.getKey()).withPrefix("skill_tree/"),
                    () -> { tree = entry.getKey(); shop = false; page = 0; message = ""; rebuildWidgets(); });
        }
        // The shop tab always follows the tree tabs of the current group.
        addPanelButton(Component.translatable("screen.carmen.shop"), x + 8 + visibleTrees * tabWidth, y + 35,
                tabWidth - 3, 25, shop, true, FRAGMENT_ICON, () -> { shop = true; page = 0; message = ""; rebuildWidgets(); });
        // (size + 2) / 3 is the ceiling number of groups, so 7 trees cycle 0→1→2→0.
        if (trees.size() > 3)
            addPanelButton(Component.literal(">"), x + w - 28, y + 9, 18, 18, false, false,
                    () -> { treePage = (treePage + 1) % ((trees.size() + 2) / 3); rebuildWidgets(); });
        if (shop) buildShop(c); else buildTree(c);
        int footerButtonY = y + h - 39 + 5;
        // Reset sets zoom 1, centres horizontally and scrolls to the bottom of the canvas.
        // loadedTree still matches, so buildTree keeps these values, clamps them and stores them.
        if (!shop) addPanelButton(Component.translatable("screen.carmen.reset_view"), x + w - 155,
                        footerButtonY, 76, 22, false, false,
                        () -> {
                            zoom = 1.0;
                            scrollX = (canvas.width() - treeWidth()) / 2.0;
                            scrollY = Math.max(0, canvas.height() - (bottom - top));
                            rebuildWidgets();
                        })
                .setTooltip(Tooltip.create(Component.translatable("screen.carmen.tree_controls")));
        // Only the shop can reach more than one page, because buildTree sets pages to 1.
        if (pages > 1) {
            var previous = addPanelButton(Component.literal("<"), x + w / 2 - 43, y + h - 30, 20, 20,
                    false, false, () -> { page--; rebuildWidgets(); });
            // Arrows are disabled at the ends rather than wrapping.
            previous.active = page > 0;
            var next = addPanelButton(Component.literal(">"), x + w / 2 + 24, y + h - 30, 20, 20,
                    false, false, () -> { page++; rebuildWidgets(); });
            next.active = page + 1 < pages;
        }
        addPanelButton(Component.translatable("screen.carmen.close"), x + w - 74, footerButtonY, 62, 22,
                false, false, this::onClose);
    }

    /**
     * Lays out the selected tree at the current zoom and scroll, and registers one node button for
     * each canvas node.
     */
    private void buildTree(Definitions.Catalog c) {
        pages = 1;
        // The canvas is computed in unzoomed coordinates; zoom is applied below when positioning
        // nodes.
        canvas = SkillTreeLayout.canvas(c, tree, treeWidth(), bottom - top);
        // The saved or default view is loaded only when switching trees. Otherwise the live zoom
        // and scroll are kept, so rebuilds during panning don't reset them.
        if (!loadedTree.equals(tree)) {
            var view = TREE_VIEWS.getOrDefault(tree, new TreeView(1.0, (canvas.width() - treeWidth()) / 2.0,
                    Math.max(0, canvas.height() - (bottom - top))));
            zoom = view.zoom();
            scrollX = view.x();
            scrollY = view.y();
            loadedTree = tree;
        }
        // The offset is clamped against the zoomed content size, then saved so the view can be
        // restored after switching trees or reopening the screen.
        scrollX = clampView(scrollX, canvas.width() * zoom, treeWidth());
        scrollY = clampView(scrollY, canvas.height() * zoom, bottom - top);
        TREE_VIEWS.put(tree, new TreeView(zoom, scrollX, scrollY));
        // Example: at zoom 1.5 nodes are round(1.5 × NODE_SIZE) px. addNode bounds and
        // drawConnections both read this value.
        size = (int) Math.round(SkillTreeLayout.NODE_SIZE * zoom);
        // Screen x = treeLeft + canvas x × zoom − scrollX; y uses the same mapping through treeY.
        for (var node : canvas.nodes())
            addNode(c, node.id(), treeLeft() + (int) Math.round(node.x() * zoom - scrollX), treeY(node.y()));
    }

    /**
     * Maps a canvas y to the screen: e.g. value 200, zoom 1.5, scrollY 100 gives top + 200.
     */
    private int treeY(int value) { return top + (int) Math.round(value * zoom - scrollY); }

    // Content smaller than the viewport is centred; otherwise the offset is kept inside the content.
    private static double clampView(double offset, double content, int viewport) {
        // Example: content 300 in viewport 400 gives −50, shifting the content 50 px right to
        // centre it; content 1000, viewport 400, offset 700 clamps to 600.
        return content <= viewport ? (content - viewport) / 2.0 : Math.max(0.0, Math.min(offset, content - viewport));
    }
    /**
     * Leaves 48 px on the left for the stage labels drawn at x + 17.
     */
    private int treeLeft() { return x + 48; }
    /**
     * Keeps 18 px on the right so the vertical scrollbar at x + w − 15 sits outside the nodes;
     * never below 1, which keeps the clamp and scrollbar maths defined.
     */
    private int treeWidth() { return Math.max(1, w - 66); }
    /**
     * Always false in shop mode, so scroll, click and drag there fall through to the default
     * handlers.
     */
    private boolean inTree(double mx, double my) {
        return !shop && mx >= treeLeft() && mx < treeLeft() + treeWidth() && my >= top && my < bottom;
    }
    private void scrollTree(double dx, double dy) {
        if (canvas == null) return;
        double nextX = clampView(scrollX + dx, canvas.width() * zoom, treeWidth());
        double nextY = clampView(scrollY + dy, canvas.height() * zoom, bottom - top);
        // Rebuilds only when the clamped offset changes, so dragging against an edge does not
        // rebuild every frame.
        if (nextX != scrollX || nextY != scrollY) { scrollX = nextX; scrollY = nextY; rebuildWidgets(); }
    }
    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (inTree(mx, my)) {
            // Each notch multiplies zoom by 1.15 (or divides by it), held within 0.35–2.0.
            double next = Math.max(0.35, Math.min(2.0, zoom * Math.pow(1.15, vertical)));
            double ratio = next / zoom;
            // Keeps the canvas point under the cursor fixed: e.g. zoom 1→1.15, scrollX 0, cursor
            // 100 px into the tree gives scrollX = 100×1.15 − 100 = 15. buildTree then clamps it.
            scrollX = (scrollX + mx - treeLeft()) * ratio - (mx - treeLeft());
            scrollY = (scrollY + my - top) * ratio - (my - top);
            zoom = next;
            // The rebuild replaces every skill button, so a remembered press would point at a
            // discarded one.
            pressedSkill = null;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left press in the tree only starts a possible pan and records the active node under
        // the cursor. Returning true stops the skill widgets from firing on press; mouseReleased
        // decides whether it was a click.
        if (inTree(event.x(), event.y()) && event.button() == 0) {
            panning = true;
            dragged = false;
            pressX = event.x();
            pressY = event.y();
            pressedSkill = skillButtons.stream().filter(
                    button -> button.active && button.isMouseOver(event.x(), event.y())).findFirst().orElse(null);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (panning) {
            // Below 4 px of travel, the press may still be a click. The first real drag scrolls
            // the whole distance from the press point so the content catches up, and later events
            // use the per-event delta. Both are negated so the canvas follows the cursor.
            if (!dragged && Math.hypot(event.x() - pressX, event.y() - pressY) >= 4) {
                dragged = true;
                pressedSkill = null;
                scrollTree(pressX - event.x(), pressY - event.y());
            } else if (dragged) scrollTree(-dx, -dy);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        if (panning && event.button() == 0) {
            var clicked = pressedSkill;
            panning = false; pressedSkill = null;
            // Fires only for a press that never became a drag and ended within 4 px.
            // skillButtons.contains rejects a button dropped by a rebuild since the press, and it
            // must still be active and under the cursor.
            if (!dragged && Math.hypot(event.x() - pressX, event.y() - pressY) < 4 && clicked != null
                    && skillButtons.contains(clicked) && clicked.active && clicked.isMouseOver(event.x(), event.y()))
                clicked.onPress(event);
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Lays out shop entries as a centred grid, one page at a time.
     */
    private void buildShop(Definitions.Catalog c) {
        var ids = c.shops().keySet().stream().sorted(Comparator
                .comparingInt((String id) -> c.shops().get(id).order()).thenComparing(id -> id)).toList();
        // With size 42: cellWidth=max(80,74)=80, contentHeight=71, cellHeight=75.
        int cellWidth = Math.max(80, size + 32), contentHeight = size + 29, rowGap = 4,
                cellHeight = contentHeight + rowGap;
        int availableHeight = bottom - top - 8 - 4;
        // Adding rowGap back lets the last row skip its gap. Example: availableHeight 306 gives
        // rows=(306+4)/75=4, cols=(720−32)/80=8, capacity 32.
        int cols = Math.max(1, (w - 32) / cellWidth), rows = Math.max(1, (availableHeight + rowGap) / cellHeight),
                capacity = cols * rows;
        // Ceiling division with a minimum of one page; clamping page keeps a shrunken catalog from
        // leaving the view on an empty page.
        pages = Math.max(1, (ids.size() + capacity - 1) / capacity);
        page = Math.min(page, pages - 1);
        for (int i = page * capacity; i < Math.min(ids.size(), (page + 1) * capacity); i++) {
            int slot = i % capacity;
            // The grid is centred in the panel and each icon is centred in its cell: e.g. 688 −
            // 8×80 leaves 48, so a 24 px margin, plus (80−42)/2=19 inside the cell.
            addNode(c, ids.get(i), x + 16 + (w - 32 - cols * cellWidth) / 2 + slot % cols * cellWidth
                    + (cellWidth - size) / 2, top + 8 + slot / cols * cellHeight);
        }
    }

    /**
     * Draws a bevelled box: fill, dark outer outline, inner outline in the edge colour, a light
     * line near the top and a dark strip near the bottom.
     */
    private static void panel(GuiGraphicsExtractor g, int px, int py, int pw, int ph, int fill, int edge) {
        g.fill(px, py, px + pw, py + ph, fill);
        g.outline(px, py, pw, ph, 0xFF101317); g.outline(px + 1, py + 1, pw - 2, ph - 2, edge);
        g.fill(px + 3, py + 3, px + pw - 3, py + 4, 0xFF4B5053);
        g.fill(px + 3, py + ph - 4, px + pw - 3, py + ph - 2, 0xFF111519);
    }
    private Button addPanelButton(Component label, int bx, int by, int bw, int bh, boolean selected,
                                  boolean iconSpace, Runnable action) {
        return addPanelButton(label, bx, by, bw, bh, selected, iconSpace, null, action);
    }
    private Button addPanelButton(Component label, int bx, int by, int bw, int bh, boolean selected,
                                  boolean iconSpace, Identifier icon, Runnable action) {
        // FRAGMENT_ICON is already a full texture path and is checked as is. Other icons are
        // sprite ids, checked under textures/gui/sprites/ with .png, so a missing sprite is
        // skipped instead of drawn.
        boolean hasIcon = icon != null && minecraft.getResourceManager().getResource(
                FRAGMENT_ICON.equals(icon) ? icon : icon.withPrefix("textures/gui/sprites/")
                        .withSuffix(".png")).isPresent();
        return addRenderableWidget(new Button(Button.builder(label, button -> action.run()).bounds(bx, by, bw, bh)) {
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                panel(g, getX(), getY(), getWidth(), getHeight(), selected ? 0xFF294037
                        : isHoveredOrFocused() ? 0xFF3A4044 : 0xFF292D31, selected ? GREEN : 0xFF7C7D79);
                if (hasIcon && FRAGMENT_ICON.equals(icon))
                    drawFragment(g, getX() + 5, getY() + (getHeight() - 16) / 2);
                else if (hasIcon) g.blitSprite(RenderPipelines.GUI_TEXTURED, icon,
                        getX() + 5, getY() + (getHeight() - 16) / 2, 16, 16);
                // The left inset is 24 px with an icon, 18 px reserved when iconSpace is set but
                // no icon exists, and 5 px otherwise. The label is cut to the remaining width and
                // centred in it.
                int inset = hasIcon ? 24 : iconSpace ? 18 : 5;
                var text = CarmenScreen.this.font.plainSubstrByWidth(getMessage().getString(), getWidth() - inset - 5);
                g.text(CarmenScreen.this.font, text, getX() + inset + (getWidth() - inset - 5
                        - CarmenScreen.this.font.width(text)) / 2, getY() + (getHeight() - 8) / 2,
                        active ? TEXT : MUTED);
            }
        });
    }
    private String costText(Map<String, Long> cost) {
        // An empty cost map shows the translated "free" text; otherwise entries sorted by currency
        // key become "amount name" joined by " / ", e.g. "5 A / 3 B".
        if (cost.isEmpty()) return Component.translatable("screen.carmen.free").getString();
        return cost.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getValue() + " " + Component.translatable(CallOfCarmenClient
                        .catalog.currencies().get(entry.getKey()).name()).getString()).collect(Collectors.joining(" / "));
    }
    private static void drawFragment(GuiGraphicsExtractor g, int x, int y) {
        // Draws the whole 16×16 texture at 1:1.
        g.blit(RenderPipelines.GUI_TEXTURED, FRAGMENT_ICON, x, y, 0, 0, 16, 16, 16, 16);
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Translucent dark overlay behind the panel; the game is not paused.
        g.fill(0, 0, this.width, this.height, 0x85090D13);
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        panel(g, x, y, w, h, 0xFF252A2F, 0xFF878985);
        g.blit(RenderPipelines.GUI_TEXTURED, BADGE_ICON, x + 8, y + 2, 0, 0, 32, 32, 32, 32);
        g.text(this.font, this.title, x + 45, y + 10, TEXT);
        g.text(this.font, shop ? "EXCHANGE" : "SKILL TREE", x + 45, y + 23, MUTED);
        panel(g, x + 7, top - 3, w - 14, bottom - top + 6, 0xFF1A2026, 0xFF60676B);
        if (!shop && canvas != null) {
            // Stage bands are dashed lines, 3 px drawn and 2 px skipped, clipped to the content
            // frame.
            g.enableScissor(x + 12, top, x + w - 12, bottom);
            for (var band : canvas.bands()) {
                int rowTop = treeY(band.y());
                for (int dx = x + 12; dx < x + w - 12; dx += 5)
                    g.fill(dx, rowTop, Math.min(dx + 3, x + w - 12), rowTop + 1, 0xFF3A4248);
                g.text(this.font, Component.translatable("screen.carmen.stage_" + band.stage()), x + 17, rowTop + 13, TEXT);
            }
            g.disableScissor();
            // Skill buttons are only registered for input in addNode, so they are drawn here
            // inside the tree scissor and are clipped with the lines.
            g.enableScissor(treeLeft(), top, treeLeft() + treeWidth(), bottom);
            drawConnections(g);
            for (var button : skillButtons) button.extractRenderState(g, mx, my, delta);
            g.disableScissor();
            if (canvas.height() * zoom > bottom - top) {
                // The thumb is proportional, with a 12 px minimum: track 318 over content 636
                // gives 159. The offset maps scrollY 0..(content − track) onto 0..(track − thumb),
                // so scrollY 318 puts it at 159, the bottom.
                int track = bottom - top, thumb = Math.max(12, (int) (track * track / (canvas.height() * zoom)));
                int offset = (int) (scrollY * (track - thumb) / (canvas.height() * zoom - track));
                g.fill(x + w - 15, top, x + w - 12, bottom, 0xFF30383D);
                g.fill(x + w - 15, top + offset, x + w - 12, top + offset + thumb, MUTED);
            }
            if (canvas.width() * zoom > treeWidth()) {
                int thumb = Math.max(12, (int) (treeWidth() * treeWidth() / (canvas.width() * zoom)));
                int offset = (int) (scrollX * (treeWidth() - thumb) / (canvas.width() * zoom - treeWidth()));
                g.fill(treeLeft(), bottom - 2, treeLeft() + treeWidth(), bottom, 0xFF30383D);
                g.fill(treeLeft() + offset, bottom - 2, treeLeft() + offset + thumb, bottom, MUTED);
            }
        }
        var currentCatalog = CallOfCarmenClient.catalog;
        // Shop entries get their name and cost under the icon, each cut to the wider of 74 px and
        // size + 26.
        if (shop && currentCatalog != null) for (var node : visible) {
            var entry = currentCatalog.shops().get(node.id());
            var title = this.font.plainSubstrByWidth(Component.translatable(entry.name()).getString(), Math.max(74, size + 26));
            g.text(this.font, title, node.x() + (size - this.font.width(title)) / 2, node.y() + size + 4, TEXT);
            // A cost paid only in fragments is drawn as the icon plus a number, centred together;
            // any other cost falls back to costText.
            if (entry.cost().size() == 1 && entry.cost().containsKey(FRAGMENT)) {
                var amount = Long.toString(entry.cost().get(FRAGMENT));
                int left = node.x() + (size - 18 - this.font.width(amount)) / 2;
                drawFragment(g, left, node.y() + size + 13); g.text(this.font, amount, left + 18, node.y() + size + 17, TEXT);
            } else {
                var cost = this.font.plainSubstrByWidth(costText(entry.cost()), Math.max(74, size + 26));
                g.text(this.font, cost, node.x() + (size - this.font.width(cost)) / 2, node.y() + size + 17, MUTED);
            }
        }
        panel(g, x + 7, y + h - 39, w - 14, 32, 0xFF20262B, 0xFF60676B);
        if (currentCatalog != null) {
            // The footer shows the player's balance in the catalog's kill currency, as an icon
            // when it is the fragment.
            String currency = currentCatalog.balance().killCurrency(),
                    amount = Long.toString(CallOfCarmenClient.progress.balance(currency));
            if (currency.equals(FRAGMENT)) {
                drawFragment(g, x + 14, y + h - 31);
                g.text(this.font, amount, x + 34, y + h - 27, TEXT);
            } else g.text(this.font, this.font.plainSubstrByWidth(Component.translatable(
                                    currentCatalog.currencies().get(currency).name()).getString() + " " + amount,
                            Math.max(30, w / 2 - 60)), x + 14, y + h - 27, TEXT);
        }
        // The page number shown starts at 1.
        if (pages > 1) g.text(this.font, page + 1 + "/" + pages, x + w / 2 - 17, y + h - 24, MUTED);
        // The message is a translation suffix, e.g. "pending" from send or "timeout" from tick.
        if (!message.isEmpty()) g.text(this.font, this.font.plainSubstrByWidth(
                Component.translatable("result.carmen." + message).getString(), w - 28), x + 14, bottom + 5, 0xFFE9CE91);
        // Registered widgets (tabs, footer and shop buttons) are drawn after the custom content,
        // so they sit on top of it.
        super.extractRenderState(g, mx, my, delta);
        // Stage labels from stage 2 up get a requirement tooltip while hovered; the return stops
        // after the first match so only one tooltip is set.
        if (!shop && canvas != null && my >= top && my < bottom) for (var band : canvas.bands()) {
            int labelY = treeY(band.y()) + 13;
            var label = Component.translatable("screen.carmen.stage_" + band.stage());
            if (band.stage() >= 2 && mx >= x + 15 && mx < x + 19 + this.font.width(label)
                    && my >= labelY - 2 && my < labelY + this.font.lineHeight + 2) {
                g.setTooltipForNextFrame(this.font,
                        Component.translatable("screen.carmen.stage_" + band.stage() + ".requirement"), mx, my);
                return;
            }
        }
    }

    /**
     * Record of each node built this layout; shop labels and tree connections are drawn from it.
     */
    private record Node(String id, int x, int y, String status) {}
    private record TreeView(double zoom, double x, double y) {}
    /**
     * Static, so saved views are shared by every instance of the screen and kept after it closes;
     * keyed by tree id.
     */
    private static final Map<String, TreeView> TREE_VIEWS = new HashMap<>();
    private double zoom = 1, scrollX, scrollY;
    private String loadedTree = "";
    /**
     * panning lasts from a left press in the tree until its release; dragged marks that the 4 px
     * threshold was passed.
     */
    private boolean panning, dragged;
    private double pressX, pressY;
    private Button pressedSkill;
    private SkillTreeLayout.Canvas canvas;
    private final List<Button> skillButtons = new ArrayList<>();
    private final List<Node> visible = new ArrayList<>();
    /**
     * Builds one node button: its tooltip (name, shop item lore or skill description, cost, status
     * and one line per known requirement type), its status and its enabled state. Shop entries are
     * addable widgets; tree nodes are manually drawn inputs.
     */
    private void addNode(Definitions.Catalog c, String id, int nx, int ny) {
        String name = shop ? c.shops().get(id).name() : c.skills().get(id).name();
        Map<String, Long> cost = shop ? c.shops().get(id).cost() : c.skills().get(id).cost();
        String status = shop ? ShopManager.check(c, CallOfCarmenClient.progress, id)
                : SkillManager.check(c, CallOfCarmenClient.progress, id);
        visible.add(new Node(id, nx, ny, status));
        // The shop icon is the entry's item looked up by id in the item registry.
        ItemStack shopIcon = shop ? new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(
                c.shops().get(id).item()))) : ItemStack.EMPTY;
        var tip = Component.translatable(name);
        if (shop) for (var line : shopIcon.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines())
            tip.append("\n").append(line);
        else tip.append("\n").append(KeybindText.translatable(c.skills().get(id).description()));
        tip.append("\n").append(Component.translatable("screen.carmen.cost", costText(cost)))
                .append("\n").append(Component.translatable("result.carmen." + (status.equals("success") ? "available" : status)));
        List<JsonObject> requirements = shop ? c.shops().get(id).requirements()
                : c.skills().get(id).requirements();
        // Requirement types other than the four handled here add no tooltip line.
        for (var r : requirements) {
            if (r.get("type").getAsString().equals("carmen:skill"))
                tip = tip.copy().append("\n").append(Component.translatable("screen.carmen.requires",
                    Component.translatable(c.skills().get(r.get("skill").getAsString()).name())));
            else if (r.get("type").getAsString().equals("carmen:tree"))
                tip = tip.copy().append("\n").append(Component.translatable("screen.carmen.requires_tree",
                    Component.translatable(c.trees().get(r.get("tree").getAsString()).name())));
            else if (r.get("type").getAsString().equals("carmen:xiao_awakened"))
                tip = tip.copy().append("\n").append(Component.translatable("screen.carmen.requires_xiao_awakening"));
            else if (r.get("type").getAsString().equals("carmen:boss_defeated")) {
                            // The boss name comes from the key entity.<namespace>.<path>_boss.
                            var boss = Identifier.parse(r.get("boss").getAsString());
                            tip = tip.copy().append("\n").append(
                                    Component.translatable("screen.carmen.requires_boss",
                                            Component.translatable("entity." + boss.getNamespace()
                                                    + "." + boss.getPath() + "_boss")));
            }
        }
        // The reset item's tooltip also shows the catalog's refund percentage.
        if (shop && c.shops().get(id).item().equals("carmen:skill_tree_reset"))
            tip = tip.copy().append("\n").append(Component.translatable("screen.carmen.refund", c.balance().resetRefundPercent()));
        var button = new Button(Button.builder(tip, b -> send(id)).bounds(nx, ny, size, size)) {
                    // Tree nodes only count as hovered inside the tree viewport, so nodes scrolled
                    // under the frame cannot be hovered or clicked.
                    @Override public boolean isMouseOver(double mx, double my) {
                        return (shop || inTree(mx, my)) && super.isMouseOver(mx, my);
                    }
                    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Edge colour: green when unlocked, gold when available, grey otherwise.
        int edge = status.equals("already_unlocked") ? GREEN
                : status.equals("success") ? 0xFFC5B17D : 0xFF666D78;
        Identifier skillId = Identifier.parse(id);
        Identifier icon = Identifier.fromNamespaceAndPath(skillId.getNamespace(),
                "textures/gui/sprites/mob_effect/" + skillId.getPath() + ".png");
        // A skill with a matching mob_effect sprite is drawn as that sprite at full size;
        // otherwise a panel is drawn, with the shop item on top.
        if (!shop && CarmenScreen.this.minecraft.getResourceManager().getResource(icon).isPresent()) g.blitSprite(
                RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath(skillId.getNamespace(),
                        "mob_effect/" + skillId.getPath()), getX(), getY(), getWidth(), getHeight());
        else {
            panel(g, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused()
                    ? 0xFF30383D : 0xFF191E24, edge);
            if (!shopIcon.isEmpty()) {
                // Scales the 16 px item to the button minus 4 px per side, e.g. size 42 gives
                // 34/16 = 2.125, centred around the button's middle.
                float scale = (Math.min(getWidth(), getHeight()) - 8) / 16.0F;
                g.pose().pushMatrix();
                try {
                    g.pose().translate(getX() + getWidth() / 2.0F, getY() + getHeight() / 2.0F);
                    g.pose().scale(scale, scale);
                    g.item(shopIcon, -8, -8);
                } finally {
                    g.pose().popMatrix();
                }
            }
            if (isHoveredOrFocused()) g.outline(getX() - 1, getY() - 1, getWidth() + 2, getHeight() + 2, TEXT);
        }
                    }};
        // Shop buttons render normally. Tree buttons only take input; they are drawn under the
        // scissor and hidden when wholly outside the viewport.
        if (shop) addRenderableWidget(button);
        else {
            addWidget(button); skillButtons.add(button);
            button.visible = nx + size > treeLeft()
                    && nx < treeLeft() + treeWidth() && ny + size > top && ny < bottom;
        }
        // Active only when the check succeeds and no request is waiting.
        button.active = status.equals("success") && pendingTicks == 0;
        button.setTooltip(Tooltip.create(tip));
    }

    private void send(String id) {
        // Disables the nodes through the rebuild until updated or the timeout. The catalog
        // revision is sent with the action.
        pendingTicks = 100; message = "pending";
        ClientPacketDistributor.sendToServer(new NetworkHandler.Action(shop ? "shop" : "skill", id, CallOfCarmenClient.revision));
        rebuildWidgets();
    }

    /**
     * Draws one elbow line per skill requirement whose parent node is also in the built layout, as
     * three 1 px fills. Only tree mode calls it, since it reads skills for every node.
     */
    private void drawConnections(GuiGraphicsExtractor g) {
        Definitions.Catalog c = CallOfCarmenClient.catalog;
        if (c == null) return;
        for (var node : visible) for (JsonObject r : c.skills().get(node.id()).requirements()) {
            if (!r.get("type").getAsString().equals("carmen:skill")) continue;
            visible.stream().filter(n -> n.id().equals(r.get("skill").getAsString())).findFirst().ifPresent(parent -> {
                int color = parent.status().equals("already_unlocked") ? GREEN : 0xFF687680;
                int ax = parent.x() + size / 2, ay = parent.y(), bx = node.x() + size / 2, by = node.y() + size;
                // Example with parent y=200, child y=100, size 40: ay=200, by=140, middle=170, so
                // the line rises from the parent top to 170, crosses, then rises to the child
                // bottom. When the parent is not below, middle sits 5 px above the higher node and
                // the line ends at the child's top.
                int middle = ay > by ? (ay + by) / 2 : Math.min(parent.y(), node.y()) - 5;
                if (ay <= by) by = node.y();
                g.fill(ax, Math.min(ay, middle), ax + 1, Math.max(ay, middle) + 1, color);
                g.fill(Math.min(ax, bx), middle, Math.max(ax, bx) + 1, middle + 1, color);
                g.fill(bx, Math.min(by, middle), bx + 1, Math.max(by, middle) + 1, color);
            });
        }
    }
}
