// Stand-in for Minecraft's AbstractContainerScreen: a centred screen over a container menu, with its slots, labels and tooltips.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        this(menu, inventory, title, 176, 166);
    }

    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Background and widgets, then slot contents and labels at the panel's corner, then the tooltip. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        for (Slot slot : menu.slots) {
            // In this stub only the item of each non-empty slot is drawn; Minecraft also draws the
            // hovered-slot highlight and the carried stack at the cursor.
            renderSlotContents(graphics, slot.getItem(), slot, null);
            if (isHovering(slot, mouseX, mouseY)) hoveredSlot = slot;
        }
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        extractTooltip(graphics, mouseX, mouseY);
    }

    protected void renderSlotContents(GuiGraphicsExtractor graphics, ItemStack stack, Slot slot, String countOverride) {
        // countOverride is ignored here and no count or durability bar is drawn, unlike Minecraft,
        // which draws them over the item.
        if (!stack.isEmpty()) graphics.item(stack, slot.x, slot.y);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected void extractTooltip(GuiGraphicsExtractor graphics, int x, int y) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            ItemStack stack = hoveredSlot.getItem();
            graphics.setTooltipForNextFrame(font, getTooltipFromContainerItem(stack), stack.getTooltipImage(), stack, x, y);
        }
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return List.of(stack.getHoverName());
    }

    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    /** Clicks on a slot go to the menu; other clicks go to the widgets. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        for (Slot slot : menu.slots) {
            if (isHovering(slot, event.x(), event.y())) {
                // Every slot click is sent as PICKUP in this stub; Minecraft also sends QUICK_MOVE
                // on shift-click, PICKUP_ALL on double click and CLONE on the middle button, and
                // spreads items when dragging.
                slotClicked(slot, slot.index, event.button(), ContainerInput.PICKUP);
                return true;
            }
        }
        // A click outside the panel just returns false here; Minecraft sends it as a click on slot
        // -999, which drops the carried stack.
        return !hasClickedOutside(event.x(), event.y(), leftPos, topPos);
    }

    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The local player closes its container, which tells the server, then the screen closes. */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }
}
