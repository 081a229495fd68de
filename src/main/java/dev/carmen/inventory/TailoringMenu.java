/*
 * Runs a tailoring station menu with two input slots (material and special fabric), one output
 * slot and the player's 36 inventory slots. The chosen outfit style and garment part are integers
 * kept in data slots, and the client changes them by sending button ids that clickMenuButton
 * decodes. Skill-locked outfits add one data slot per distinct skill. On the server each of these
 * reads the player's data live, and on the client it holds the synced value. Crafting runs only on
 * the server: it takes the scaled material and fabric counts and puts the piece in the output
 * slot. Closing the menu returns both containers to the player.
 */
package dev.carmen.inventory;

import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.item.LibraryOutfitItem;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModMenus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Nuovo tailoring station menu. Slot 0 takes wool, or leather for shoes,
 * while slot 1 accepts the special fabric. The selected style and part are
 * synchronized data slots. Style buttons start at {@link #STYLE_BUTTON}, part
 * buttons at {@link #PART_BUTTON}, and {@link #CRAFT_BUTTON} crafts the
 * selected piece. Inputs and result are returned to the player when closed.
 */
public final class TailoringMenu extends AbstractContainerMenu {
    public static final int MATERIAL_SLOT = 0;
    public static final int FABRIC_SLOT = 1;
    public static final int RESULT_SLOT = 2;
    /**
     * Slot indices run 0 to 2 for the menu, 3 to 29 for the main inventory and 30 to 38 for the
     * hotbar, and INVENTORY_END (39) is exclusive.
     */
    public static final int INVENTORY_START = RESULT_SLOT + 1;
    public static final int HOTBAR_START = INVENTORY_START + 27;
    public static final int INVENTORY_END = HOTBAR_START + 9;
    public static final int STYLE_BUTTON = 0;
    /**
     * Style ids take 0 to 31, so at most 32 outfits fit before style ids would run into part ids.
     * Part ids run 32 to 36. Styles are tested first in clickMenuButton.
     */
    public static final int PART_BUTTON = STYLE_BUTTON + 32;
    public static final int CRAFT_BUTTON = 64;

    public static final int WIDTH = 300;
    public static final int HEIGHT = 232;
    /** Position of the first player-inventory slot. */
    public static final int INVENTORY_X = 69;
    public static final int INVENTORY_Y = 145;

    /**
     * Each part needs twice its fabric count in material. A jacket needs 3 fabric and 6 wool, and
     * shoes need 1 fabric and 2 leather. HEAD and CAPE have no library piece, so library styles
     * never offer them.
     */
    public enum Part {
        HEAD(null, 0),
        JACKET(LibraryOutfitItem.Piece.JACKET, 3),
        TROUSERS(LibraryOutfitItem.Piece.TROUSERS, 2),
        SHOES(LibraryOutfitItem.Piece.SHOES, 1),
        CAPE(null, 3);
        private final LibraryOutfitItem.Piece piece; private final int fabric;
        Part(LibraryOutfitItem.Piece piece, int fabric) { this.piece = piece; this.fabric = fabric; }
        public String id() { return name().toLowerCase(Locale.ROOT); }
        public int fabricCount() { return fabric; }
        public int materialCount() { return fabric * 2; }
        /**
         * The material slot takes wool or leather for any part, so a wrong material is caught here
         * at craft time and not on placement.
         */
        public boolean acceptsMaterial(ItemStack stack) { return this == SHOES ? stack.is(Items.LEATHER) : stack.is(ItemTags.WOOL); }
        public ItemStack materialIcon() { return new ItemStack(this == SHOES ? Items.LEATHER : Items.WHITE_WOOL); }
    }

    public record Outfit(String id, int costMultiplier, String requiredSkill,
            Map<Part, Supplier<? extends Item>> pieces) {
        /**
         * Copies the map into an immutable one, so later changes to the map passed in do not reach
         * the outfit.
         */
        public Outfit { pieces = Map.copyOf(pieces); }
    }

    /** Library outfit styles followed by the skill-locked outfits. */
    public static final List<Outfit> OUTFITS = outfits();

    /**
     * An outfit's index in this list is its style button id. The library styles come first in
     * Style.values() order, with cost multiplier 1 and no skill, each mapping jacket, trousers and
     * shoes to an item looked up by "<style>_<piece>". The four skill-locked outfits follow. With
     * N library styles, "roland" is style N.
     */
    private static List<Outfit> outfits() {
        ArrayList<Outfit> outfits = new ArrayList<>();
        for (LibraryOutfitItem.Style style : LibraryOutfitItem.Style.values()) {
            EnumMap<Part, Supplier<? extends Item>> pieces = new EnumMap<>(Part.class);
            for (Part part : Part.values()) if (part.piece != null)
                pieces.put(part, ModItems.LIBRARY_OUTFITS.get(style.id() + "_" + part.piece.id()));
            outfits.add(new Outfit(style.id(), 1, "", pieces));
        }
        // A multiplier of 2 doubles both inputs, so a roland jacket costs 12 wool and 6 fabric.
        outfits.add(new Outfit("roland", 2, "carmen:black_silence", Map.of(
                Part.JACKET, ModItems.BLACK_SUIT, Part.TROUSERS, ModItems.BLACK_TROUSERS,
                Part.SHOES, ModItems.BLACK_SHOES)));
        outfits.add(new Outfit("kali", 2, "carmen:red_mist", Map.of(
                Part.JACKET, ModItems.KALI_JACKET, Part.TROUSERS, ModItems.KALI_TROUSERS,
                Part.SHOES, ModItems.KALI_SHOES)));
        outfits.add(new Outfit("xiao", 2, "carmen:fervent_emotions", Map.of(
                Part.JACKET, ModItems.XIAO_JACKET, Part.TROUSERS, ModItems.XIAO_TROUSERS,
                Part.SHOES, ModItems.XIAO_SHOES, Part.CAPE, ModItems.LIU_ASSOCIATION_COAT)));
        outfits.add(new Outfit("yang", 1, "carmen:yang_bismok", Map.of(
                Part.JACKET, ModItems.YANG_JACKET, Part.TROUSERS, ModItems.YANG_TROUSERS,
                Part.SHOES, ModItems.YANG_SHOES)));
        return List.copyOf(outfits);
    }

    /**
     * Index 0 holds material and index 1 holds fabric, matching MATERIAL_SLOT and FABRIC_SLOT.
     */
    private final SimpleContainer inputs = new SimpleContainer(2);
    private final SimpleContainer result = new SimpleContainer(1);
    private final DataSlot selectedStyle = DataSlot.standalone();
    private final DataSlot selectedPart = DataSlot.standalone();
    /**
     * Maps a skill id to its sync slot, with one entry per distinct non-empty required skill.
     */
    private final Map<String, DataSlot> learnedSkills = new HashMap<>();
    private final Player owner;
    private final ContainerLevelAccess access;
    /**
     * Set once in removed(). After that, stillValid and canCraft return false.
     */
    private boolean closed;

    public TailoringMenu(int id, Inventory inventory) {
        // ContainerLevelAccess.NULL has no block position, so the block distance check passes by
        // default and the craft sound is not played.
        this(id, inventory, ContainerLevelAccess.NULL);
    }

    public TailoringMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(ModMenus.TAILORING.get(), id);
        this.owner = inventory.player;
        this.access = access;
        // No style is selected at first; the jacket is the default part.
        this.selectedStyle.set(-1);
        this.selectedPart.set(Part.JACKET.ordinal());
        addSlot(new Slot(inputs, MATERIAL_SLOT, 22, 60) {
            @Override public boolean mayPlace(ItemStack stack) {
                return stack.is(ItemTags.WOOL) || stack.is(Items.LEATHER);
            }
        });
        addSlot(new Slot(inputs, FABRIC_SLOT, 62, 60) {
            @Override public boolean mayPlace(ItemStack stack) {
                return stack.is(ModItems.SPECIAL_FABRIC.get());
            }
        });
        addSlot(new Slot(result, 0, 144, 60) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        // Adds 27 main-inventory slots and then 9 hotbar slots, starting at index 3.
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        // Data slots sync by index, so both sides must register them in the same order. Both sides
        // run this constructor over the same OUTFITS list, which keeps the order.
        addDataSlot(selectedStyle);
        addDataSlot(selectedPart);
        for (Outfit outfit : OUTFITS) {
            String skill = outfit.requiredSkill();
            // Skips outfits with no skill and skills already registered, so two outfits sharing a
            // skill share one slot.
            if (!skill.isEmpty() && !learnedSkills.containsKey(skill)) {
                // Server reads the skill live; the client keeps the synced value.
                DataSlot learned = new DataSlot() {
                    private int synced;
                    @Override public int get() {
                        // Only the server-side player is a ServerPlayer, so the server sends the
                        // current skill state on each sync and the client answers with whatever
                        // set() last received.
                        return owner instanceof ServerPlayer player
                                ? (PlayerDataManager.get(player).hasSkill(skill) ? 1 : 0) : synced;
                    }
                    @Override public void set(int value) { synced = value; }
                };
                learnedSkills.put(skill, learned);
                addDataSlot(learned);
            }
        }
    }

    public int styleIndex() { return selectedStyle.get(); }
    public Part part() { return Part.values()[selectedPart.get()]; }
    private Outfit outfit() {
        int style = styleIndex();
        // Guards the -1 default and out-of-range synced values, returning null for no outfit.
        return style >= 0 && style < OUTFITS.size() ? OUTFITS.get(style) : null;
    }
    public String requiredSkill() { return outfit() == null ? "" : outfit().requiredSkill(); }
    public boolean meetsRequirements() {
        // The lookup is not null because the constructor registered every non-empty required skill
        // in OUTFITS.
        return requiredSkill().isEmpty() || learnedSkills.get(requiredSkill()).get() == 1;
    }
    public boolean hasPart(Part part) { return outfit() != null && outfit().pieces().containsKey(part); }
    public ItemStack preview() {
        if (!hasPart(part())) return ItemStack.EMPTY;
        return new ItemStack(outfit().pieces().get(part()).get());
    }
    /**
     * Returns the part's base count for the slot times the outfit multiplier. Kali trousers need
     * 2*2*2 = 8 wool in slot 0 and 2*2 = 4 fabric in slot 1. Any other slot, or no valid part,
     * gives 0.
     */
    public int requiredCount(int slot) {
        if (!hasPart(part())) return 0;
        int base = slot == MATERIAL_SLOT ? part().materialCount()
                : slot == FABRIC_SLOT ? part().fabricCount() : 0;
        return base * outfit().costMultiplier();
    }
    public boolean hasIngredient(int slot) {
        int required = requiredCount(slot);
        // A zero requirement counts as missing, so no part or no outfit blocks crafting.
        if (required == 0) return false;
        ItemStack stack = inputs.getItem(slot);
        return stack.getCount() >= required && (slot == MATERIAL_SLOT
                ? part().acceptsMaterial(stack) : stack.is(ModItems.SPECIAL_FABRIC.get()));
    }
    public boolean canCraft() {
        // The output slot must be empty, so a finished piece has to be taken out before the next
        // craft.
        return !closed && result.isEmpty() && hasPart(part()) && meetsRequirements()
                && hasIngredient(MATERIAL_SLOT) && hasIngredient(FABRIC_SLOT);
    }

    @Override public boolean stillValid(Player player) {
        // Only the opening player, while alive, within reach of the tailoring station, and before
        // close.
        return !closed && player == owner && player.isAlive() && stillValid(access, player, ModBlocks.NUOVO_TAILORING_STATION.get());
    }

    @Override public boolean clickMenuButton(Player player, int button) {
        if (player != owner || player.isSpectator() || !stillValid(player)) return false;
        // Switching style keeps the current part if the new outfit has it. Otherwise it picks the
        // first part in enum order that it has. Going from xiao's CAPE to a library style selects
        // JACKET.
        if (button >= STYLE_BUTTON && button < STYLE_BUTTON + OUTFITS.size()) {
            selectedStyle.set(button - STYLE_BUTTON);
            if (!hasPart(part())) for (Part candidate : Part.values()) if (hasPart(candidate)) {
                selectedPart.set(candidate.ordinal());
                break;
            }
            return true;
        }
        if (button >= PART_BUTTON && button < PART_BUTTON + Part.values().length) {
            Part candidate = Part.values()[button - PART_BUTTON];
            // Rejects parts the selected outfit lacks, leaving the selection unchanged.
            if (!hasPart(candidate)) return false;
            selectedPart.set(candidate.ordinal());
            return true;
        }
        if (button == CRAFT_BUTTON && !player.level().isClientSide() && canCraft()) {
            // The preview is built before the inputs are removed, and the same stack is placed in
            // the output slot and passed to onCraftedBy.
            ItemStack output = preview();
            inputs.removeItem(MATERIAL_SLOT, requiredCount(MATERIAL_SLOT));
            inputs.removeItem(FABRIC_SLOT, requiredCount(FABRIC_SLOT));
            result.setItem(0, output);
            output.onCraftedBy(player, 1);
            // Plays only when the access has a level and position.
            access.execute((level, pos) -> level.playSound(null, pos, SoundEvents.UI_LOOM_TAKE_RESULT,
                    SoundSource.BLOCKS, 1.0F, 1.0F));
            // Sends the consumed inputs and the new output to the client at once.
            broadcastChanges();
            return true;
        }
        return false;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        // Menu slots 0 to 2 go to the player inventory. Output items are moved in reverse, filling
        // from the hotbar end first.
        if (index < RESULT_SLOT + 1) {
            if (!moveItemStackTo(stack, INVENTORY_START, INVENTORY_END, index == RESULT_SLOT)) return ItemStack.EMPTY;
        } else if (slots.get(FABRIC_SLOT).mayPlace(stack)) {
            if (!moveItemStackTo(stack, FABRIC_SLOT, RESULT_SLOT, false)) return ItemStack.EMPTY;
        } else if (slots.get(MATERIAL_SLOT).mayPlace(stack)) {
            if (!moveItemStackTo(stack, MATERIAL_SLOT, FABRIC_SLOT, false)) return ItemStack.EMPTY;
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, INVENTORY_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false)) return ItemStack.EMPTY;
        // Nothing moved, so EMPTY is returned to report that no transfer happened.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }

    @Override public void removed(Player player) {
        // The flag stops a repeated close from returning the containers twice.
        if (closed) return;
        closed = true;
        super.removed(player);
        // Only the server returns items: clearContainer puts them in the player's inventory or
        // drops them.
        if (!player.level().isClientSide()) {
            clearContainer(player, inputs);
            clearContainer(player, result);
        }
    }
}
