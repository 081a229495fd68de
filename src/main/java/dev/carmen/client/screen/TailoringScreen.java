/*
 * Drives a tailoring container screen where the player picks a garment part from a column of icon
 * buttons, picks an outfit style from a scrolling list, and presses an arrow button to craft.
 * Every button routes through send, which lets the client menu check non-craft clicks, forwards
 * the button id to the server through the game mode, then calls refreshButtons to show only
 * available parts and enable craft only when the menu allows it. refreshButtons also runs on every
 * frame, so the buttons follow menu changes made elsewhere. Ingredient slots show faded expected
 * items with required counts, and the empty result slot shows a preview.
 */
package dev.carmen.client.screen;

import dev.carmen.client.CallOfCarmenClient;
import dev.carmen.core.data.Definitions;
import dev.carmen.inventory.TailoringMenu;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class TailoringScreen extends AbstractContainerScreen<TailoringMenu> {
	private static final int BACKGROUND = 0xFFC6C6C6;
	private static final int TEXT = 0xFF302C29;
	private static final int MUTED = 0xFF77736F;
	private static final int LIST_X = 176;
	private static final int LIST_Y = 22;
	private static final int LIST_WIDTH = 77;
	private static final int LIST_HEIGHT = 108;
	/**
	 * Rows use rounded running offsets, so entry heights alternate: rowTop gives 0, 14, 29, 43,
	 * 58, 72, making heights 14, 15, 14, 15, 14; the 108-pixel list shows seven and a half rows.
	 */
	private static final double ROW_HEIGHT = 14.399999999999999;
	private static final Identifier CAPE_ICON = Identifier.parse("curios:textures/slot/empty_back_slot.png");
	/**
	 * Indexed by part ordinal, which is also the offset added to PART_BUTTON when a part is
	 * clicked.
	 */
	private final Button[] parts = new Button[TailoringMenu.Part.values().length];
	private OutfitList outfits;
	private Button craft;

	public TailoringScreen(TailoringMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, TailoringMenu.WIDTH, TailoringMenu.HEIGHT);
		this.inventoryLabelX = TailoringMenu.INVENTORY_X;
		this.inventoryLabelY = 135;
	}

	@Override
	protected void init() {
		super.init();
		// init runs again when the screen is rebuilt, and a fresh list is created at the new
		// origin, so the old scroll offset is carried over.
		double scroll = outfits == null ? 0D : outfits.scrollAmount();
		outfits = addRenderableWidget(new OutfitList());
		outfits.setScrollAmount(scroll);

		for (TailoringMenu.Part part : TailoringMenu.Part.values()) {
			int index = part.ordinal();
			Identifier icon = switch (part) {
				case HEAD -> InventoryMenu.EMPTY_ARMOR_SLOT_HELMET;
				case JACKET -> InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE;
				case TROUSERS -> InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS;
				case SHOES -> InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS;
				case CAPE -> CAPE_ICON;
			};
			// This y is only the first placement; refreshButtons moves visible part buttons into
			// consecutive rows.
			parts[index] = addRenderableWidget(button(label("part." + part.id()), 262, 23 + index * 27, 30, 24,
				() -> menu.hasPart(part) && menu.part() == part, false, icon, () -> send(TailoringMenu.PART_BUTTON + index)));
			parts[index].setTooltip(Tooltip.create(label("part." + part.id())));
		}
		craft = addRenderableWidget(button(label("craft"), 96, 56, 29, 24, () -> false, true, null, () -> send(TailoringMenu.CRAFT_BUTTON)));
		craft.setTooltip(Tooltip.create(label("craft")));
		// Runs once here so unavailable parts are hidden before the first frame is drawn.
		refreshButtons();
	}

	private Button button(Component label, int x, int y, int width, int height, BooleanSupplier selected, boolean arrow, Identifier icon, Runnable action) {
		// Offsets passed in are relative to the screen's image origin and become absolute bounds
		// here.
		return new Button(Button.builder(label, ignored -> action.run()).bounds(leftPos + x, topPos + y, width, height)) {
			@Override
			protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
				// Fill priority is inactive, then selected, then hovered or focused, then the
				// plain face color.
				int fill = !active ? 0xFFAEACAA : selected.getAsBoolean() ? 0xFFD9C399 : isHoveredOrFocused() ? 0xFFE1DCD4 : 0xFFC6C2BD;
				panel(graphics, getX(), getY(), getWidth(), getHeight(), fill);
				int ink = active ? TEXT : MUTED;
				if (arrow) {
					int shaft = getX() + 5;
					int middle = getY() + getHeight() / 2;
					// A 12-pixel shaft five pixels tall, then six head columns that shrink by one
					// pixel at each end: the first spans 13 pixels, the last 3.
					graphics.fill(shaft, middle - 2, shaft + 12, middle + 3, ink);
					for (int step = 0; step < 6; step++) {
						graphics.fill(shaft + 12 + step, middle - 6 + step, shaft + 13 + step, middle + 7 - step, ink);
					}
				} else if (icon != null) {
					int left = getX() + (getWidth() - 16) / 2;
					int top = getY() + (getHeight() - 16) / 2;
					if (icon.equals(CAPE_ICON)) {
						// The cape icon is a plain texture, not an atlas sprite.
						graphics.blit(RenderPipelines.GUI_TEXTURED, icon, left, top, 0F, 0F, 16, 16, 16, 16);
					} else {
						// Inactive sprite icons are drawn at 0.35 alpha to look disabled.
						graphics.blitSprite(RenderPipelines.GUI_TEXTURED, icon, left, top, 16, 16, active ? 1F : 0.35F);
					}
				} else {
					graphics.text(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2,
						getY() + (getHeight() - font.lineHeight) / 2, ink, false);
				}
			}
		};
	}

	private final class OutfitList extends AbstractContainerWidget {
		private final List<Button> entries = new ArrayList<>();

		private OutfitList() {
			// The extra 8 pixels of width beyond the entry width leave room for the scrollbar.
			super(leftPos + LIST_X, topPos + LIST_Y, LIST_WIDTH + 8, LIST_HEIGHT, label("outfits"), defaultSettings((int) Math.round(ROW_HEIGHT)));
			for (int i = 0; i < TailoringMenu.OUTFITS.size(); i++) {
				int index = i;
				TailoringMenu.Outfit outfit = TailoringMenu.OUTFITS.get(index);
				// The outfit's list index doubles as the menu button id sent on click; the y given
				// here is replaced by setScrollAmount.
				Button entry = button(label("style." + outfit.id()), LIST_X, LIST_Y + rowTop(index), LIST_WIDTH,
					rowTop(index + 1) - rowTop(index), () -> menu.styleIndex() == index, false, null,
					() -> send(index));
				entry.setTooltip(Tooltip.create(label("style." + outfit.id() + ".description")));
				entries.add(entry);
			}
		}

		private static int rowTop(int index) {
			return (int) Math.round(index * ROW_HEIGHT);
		}

		@Override
		public List<Button> children() {
			return entries;
		}

		@Override
		protected int contentHeight() {
			// Total height uses the same rounded offsets as the rows, so the scroll range ends
			// exactly at the last row's bottom.
			return rowTop(entries.size());
		}

		@Override
		protected double scrollRate() {
			// One wheel notch scrolls one row.
			return ROW_HEIGHT;
		}

		@Override
		public void setScrollAmount(double scroll) {
			super.setScrollAmount(scroll);
			for (int i = 0; i < entries.size(); i++) {
				// Entries are separate buttons, so each scroll change moves them by reading
				// scrollAmount() after the base class has stored the new value.
				entries.get(i).setY(getY() + rowTop(i) - (int) Math.round(scrollAmount()));
			}
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
			// The clip stops at LIST_WIDTH so entries never draw over the scrollbar strip, and
			// only rows overlapping the visible area are drawn.
			graphics.enableScissor(getX(), getY(), getX() + LIST_WIDTH, getBottom());
			for (Button entry : entries) {
				if (entry.getBottom() > getY() && entry.getY() < getBottom()) {
					entry.extractRenderState(graphics, mouseX, mouseY, partial);
				}
			}
			graphics.disableScissor();
			extractScrollbar(graphics, mouseX, mouseY);
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			// The screen forwards clicks and wheel events from anywhere, so the list reacts only
			// when the pointer is over it.
			return isMouseOver(event.x(), event.y()) && super.mouseClicked(event, doubleClick);
		}

		@Override
		public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
			return isMouseOver(x, y) && super.mouseScrolled(x, y, horizontal, vertical);
		}

		@Override
		public void setFocused(GuiEventListener focused) {
			super.setFocused(focused);
			int index = entries.indexOf(focused);
			if (index < 0) {
				return;
			}
			// Keeps a keyboard-focused row in view: a row above the view aligns to the top, one
			// below aligns to the bottom; for index 8, rowTop(9) is 130, which exceeds 0 + 108, so
			// scroll becomes 22.
			if (rowTop(index) < scrollAmount()) {
				setScrollAmount(rowTop(index));
			} else if (rowTop(index + 1) > scrollAmount() + getHeight()) {
				setScrollAmount(rowTop(index + 1) - getHeight());
			}
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			// Narrates the focused entry when there is one, otherwise the list's default text.
			Button entry = getFocused() instanceof Button button ? button : null;
			if (entry != null) {
				entry.updateNarration(output);
			} else {
				defaultButtonNarrationText(output);
			}
		}
	}

	private void send(int button) {
		// Without a player or game mode there is nothing to forward the click to.
		if (minecraft.player == null || minecraft.gameMode == null) {
			return;
		}
		// Part and style clicks are applied to the client menu first and are not sent when it
		// rejects them; craft is sent without a local check.
		if (button != TailoringMenu.CRAFT_BUTTON && !menu.clickMenuButton(minecraft.player, button)) {
			return;
		}
		minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
		refreshButtons();
	}

	private void refreshButtons() {
		// Only available parts take a row, 27 pixels apart, so hidden parts leave no gaps; with
		// JACKET missing, TROUSERS moves up to row 1 at y 50.
		int row = 0;
		for (TailoringMenu.Part part : TailoringMenu.Part.values()) {
			Button button = parts[part.ordinal()];
			boolean available = menu.hasPart(part);
			button.active = available;
			button.visible = available;
			if (available) {
				button.setY(topPos + 23 + row++ * 27);
			} else if (getFocused() == button) {
				setFocused(null);
				setDragging(false);
			}
		}
		craft.active = menu.canCraft();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		// Refreshing every frame keeps visibility and the craft state in step with the menu before
		// anything is drawn.
		refreshButtons();
		super.extractRenderState(graphics, mouseX, mouseY, partial);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		// The outfit list gets first refusal on wheel events.
		return outfits.mouseScrolled(x, y, horizontal, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// While the list holds focus and a left-button drag is under way, drags go straight to it
		// so its scrollbar can be dragged.
		if (event.button() == 0 && isDragging() && getFocused() == outfits) {
			outfits.mouseDragged(event, dragX, dragY);
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() == 0 && isDragging() && getFocused() == outfits) {
			// Ending the drag here keeps later drags from still being routed to the list.
			setDragging(false);
			outfits.mouseReleased(event);
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		super.extractBackground(graphics, mouseX, mouseY, partial);
		panel(graphics, leftPos, topPos, imageWidth, imageHeight, BACKGROUND);
		graphics.fill(leftPos + 8, topPos + 132, leftPos + imageWidth - 8, topPos + 133, 0xFF77716A);
		graphics.fill(leftPos + 172, topPos + 20, leftPos + 173, topPos + 129, 0xFF918B82);
		// Panel behind the requirement text drawn from x 17, y 102 in extractLabels.
		panel(graphics, leftPos + 12, topPos + 96, 150, 32, 0xFFB5B2AD);
		// Each slot gets an 18-pixel frame: light bottom and right edge, dark top and left edge,
		// grey inside.
		for (Slot slot : menu.slots) {
			int left = leftPos + slot.x - 1;
			int top = topPos + slot.y - 1;
			graphics.fill(left, top, left + 18, top + 18, 0xFFFAF8F4);
			graphics.fill(left, top, left + 17, top + 17, 0xFF494744);
			graphics.fill(left + 1, top + 1, left + 17, top + 17, 0xFF8B8B8B);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractLabels(graphics, mouseX, mouseY);
		graphics.text(font, label("outfits"), LIST_X, 8, TEXT, false);
		// Shoes take leather, every other part takes wool.
		centered(graphics, label(menu.part() == TailoringMenu.Part.SHOES ? "leather" : "wool"), 30, 44);
		centered(graphics, label("fabric"), 70, 44);
		centered(graphics, label("result"), 152, 44);
		Component requirements = Component.empty();
		// Requirements show only once a style is picked; an empty skill id means no requirement,
		// and an unknown skill falls back to a key built from its id, so "a:b" becomes
		// "skill.a.b".
		if (menu.styleIndex() >= 0) {
			String skillId = menu.requiredSkill();
			Definitions.Skill skill = CallOfCarmenClient.catalog.skills().get(skillId);
			requirements = skillId.isEmpty()
				? label("no_requirements")
				: Component.translatable("screen.carmen.tailoring.requires_skill",
					Component.translatable(skill == null ? "skill." + skillId.replace(':', '.') : skill.name()));
		}
		int y = 102;
		for (FormattedCharSequence line : font.split(requirements, 140)) {
			// Red marks requirements the player does not yet meet.
			graphics.text(font, line, 17, y, menu.meetsRequirements() ? TEXT : 0xFFAA2222, false);
			y += font.lineHeight;
		}
	}

	private void centered(GuiGraphicsExtractor graphics, Component message, int centeredX, int y) {
		graphics.text(font, message, centeredX - font.width(message) / 2, y, TEXT, false);
	}

	@Override
	protected void renderSlotContents(GuiGraphicsExtractor graphics, ItemStack carried, Slot slot, String countOverride) {
		int required = menu.requiredCount(slot.index);
		// Ingredient slots that need something show the expected item faded when empty, with the
		// required count drawn on a higher layer so it stays above the item.
		if ((slot.index == 0 || slot.index == 1) && required != 0) {
			if (carried.isEmpty()) {
				ghost(graphics, ingredientIcon(slot.index), slot.x, slot.y);
			} else {
				graphics.item(carried, slot.x, slot.y);
			}
			graphics.nextStratum();
			String count = Integer.toString(required);
			// The count is right-aligned to the slot edge, white when the ingredient is met and
			// red when not.
			graphics.text(font, count, slot.x + 17 - font.width(count), slot.y + 9,
				menu.hasIngredient(slot.index) ? 0xFFFFFFFF : 0xFFFF5555, true);
			return;
		}
		// An empty result slot shows a faded preview of what crafting would give.
		if (slot.index == 2 && carried.isEmpty()) {
			ghost(graphics, menu.preview(), slot.x, slot.y);
			return;
		}
		super.renderSlotContents(graphics, carried, slot, countOverride);
	}

	private static void ghost(GuiGraphicsExtractor graphics, ItemStack icon, int left, int top) {
		if (icon.isEmpty()) {
			return;
		}
		graphics.fakeItem(icon, left, top);
		graphics.nextStratum();
		// A translucent overlay in the background color fades the item into a hint.
		graphics.fill(left, top, left + 16, top + 16, 0xA0C6C6C6);
	}

	private ItemStack ingredientIcon(int index) {
		// Slot 0 uses the current part's material, slot 1 always the special fabric.
		return index == 0 ? menu.part().materialIcon() : new ItemStack((ItemLike) ModItems.SPECIAL_FABRIC.get());
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int x, int y) {
		super.extractTooltip(graphics, x, y);
		// No custom tooltip while an item is on the cursor.
		if (hoveredSlot == null || !menu.getCarried().isEmpty()) {
			return;
		}
		int index = hoveredSlot.index;
		if (index == 2 && !hoveredSlot.hasItem() && !menu.preview().isEmpty()) {
			ItemStack preview = menu.preview();
			List<Component> lines = getTooltipFromContainerItem(preview);
			graphics.setTooltipForNextFrame(font, lines, preview.getTooltipImage(), preview, x, y);
			return;
		}
		if ((index == 0 || index == 1) && menu.requiredCount(index) > 0) {
			// Shows the real item when present, else the expected one; an empty slot reports 0
			// inserted.
			ItemStack icon = hoveredSlot.hasItem() ? hoveredSlot.getItem() : ingredientIcon(index);
			List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(icon));
			lines.add(Component.translatable("screen.carmen.tailoring.inserted", hoveredSlot.getItem().getCount())
				.withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("screen.carmen.tailoring.required", menu.requiredCount(index))
				.withStyle(menu.hasIngredient(index) ? ChatFormatting.GRAY : ChatFormatting.RED));
			// Non-shoe parts accept any wool, so the hint is added only there.
			if (index == 0 && menu.part() != TailoringMenu.Part.SHOES) {
				lines.add(label("any_wool").withStyle(ChatFormatting.GRAY));
			}
			graphics.setTooltipForNextFrame(font, lines, icon.getTooltipImage(), icon, x, y);
		}
	}

	private static MutableComponent label(String path) {
		return Component.translatable("screen.carmen.tailoring." + path);
	}

	private static void panel(GuiGraphicsExtractor graphics, int left, int top, int width, int height, int fill) {
		// Bevelled panel: dark outline, light top and left edge, grey bottom and right edge, then
		// the fill color inside.
		graphics.fill(left, top, left + width, top + height, 0xFF37332F);
		graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, 0xFFF3EEE6);
		graphics.fill(left + 2, top + 2, left + width - 1, top + height - 1, 0xFF77716A);
		graphics.fill(left + 2, top + 2, left + width - 2, top + height - 2, fill);
	}
}
