/*
 * Defines two abnormality sets, each grouping four page items in a fixed order with one EGO, and
 * stores which set a book has selected in its custom data. A page's position within its set is its
 * bit index in both the unlock and used masks. A set's offset is where its pages sit in a book's
 * stored container. A set's EGO is ready once all four of its pages are both unlocked and used.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class AbnormalityPages {
    public enum Page {
        HUNTING_TARGET("hunting_target", () -> ModItems.HUNTING_TARGET_PAGE.get()),
        SCAR("scar", () -> ModItems.SCAR_PAGE.get()),
        PREDATORY_INSTINCT("predatory_instinct", () -> ModItems.PREDATORY_INSTINCT_PAGE.get()),
        FEROCIOUS_CLAWS("ferocious_claws", () -> ModItems.FEROCIOUS_CLAWS_PAGE.get()),
        BENEVOLENCE("benevolence", () -> ModItems.BENEVOLENCE_PAGE.get()),
        /**
         * Passing true explicitly gives the same result as the two-argument constructor, so every
         * page has an effect.
         */
        SWORD_OF_TEARS("sword_of_tears", () -> ModItems.SWORD_OF_TEARS_PAGE.get(), true),
        HAPPINESS("happiness", () -> ModItems.HAPPINESS_PAGE.get()),
        VENOM("venom", () -> ModItems.VENOM_PAGE.get());

        private final String id;
        /**
         * The item is looked up from the supplier on each item() call rather than when the enum
         * constant is created.
         */
        private final Supplier<Item> item;
        private final boolean hasEffect;

        Page(String id, Supplier<Item> item) { this(id, item, true); }
        Page(String id, Supplier<Item> item, boolean hasEffect) {
            this.id = id;
            this.item = item;
            this.hasEffect = hasEffect;
        }

        public String id() { return id; }
        public Item item() { return item.get(); }
        public boolean hasEffect() { return hasEffect; }
        /**
         * Builds a translation key such as item.carmen.scar_page.description.
         */
        public String description() { return "item.carmen." + id + "_page.description"; }
    }

    public enum Ego {
        /**
         * Each EGO carries a texture path with a width and height, for example 410 by 310 for the
         * crimson scar.
         */
        CRIMSON_SCAR("crimson_scar", "carmen:textures/gui/crimson_scar.png", 410, 310, true),
        MAGICAL_GIRLS("magical_girls", "carmen:textures/item/magical_girls_page.png", 128, 128, true);

        private final String id;
        private final String texture;
        private final int width;
        private final int height;
        private final boolean hasEffect;

        Ego(String id, String texture, int width, int height, boolean hasEffect) {
            this.id = id;
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.hasEffect = hasEffect;
        }

        /**
         * Keys follow the pattern ego.carmen.<id>, giving ego.carmen.crimson_scar and
         * ego.carmen.crimson_scar.description.
         */
        public String title() { return "ego.carmen." + id; }
        public String description() { return title() + ".description"; }
        public String texture() { return texture; }
        public int width() { return width; }
        public int height() { return height; }
        public boolean hasEffect() { return hasEffect; }
    }

    public record SetDefinition(String id, int offset, List<Page> pages, Ego ego) {
        public SetDefinition { pages = List.copyOf(pages); }

        public String title() { return "abnormality_set.carmen." + id; }

        /**
         * Returns the page's position 0–3, which is its bit index, or -1 when the stack is none of
         * this set's pages. Stack count is not checked here.
         */
        public int pageIndex(ItemStack stack) {
            for (int i = 0; i < pages.size(); i++) {
                if (stack.is(pages.get(i).item())) return i;
            }
            return -1;
        }
    }

    /**
     * Offsets 0 and 4 place the two sets in consecutive four-slot runs of a book's stored
     * container.
     */
    public static final List<SetDefinition> SETS = List.of(
            new SetDefinition("scars", 0, List.of(Page.HUNTING_TARGET, Page.SCAR, Page.PREDATORY_INSTINCT,
                    Page.FEROCIOUS_CLAWS), Ego.CRIMSON_SCAR),
            new SetDefinition("nihil", 4, List.of(Page.BENEVOLENCE, Page.SWORD_OF_TEARS, Page.HAPPINESS,
                    Page.VENOM), Ego.MAGICAL_GIRLS));

    private static final String ACTIVE = "carmen_abnormality_set";

    public static int selected(ItemStack book) {
        // A book without custom data or without the key falls back to "scars", and an unknown id
        // also resolves to index 0.
        String id = book.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getStringOr(ACTIVE, "scars");
        for (int i = 0; i < SETS.size(); i++) {
            if (SETS.get(i).id().equals(id)) return i;
        }
        return 0;
    }

    /**
     * index must be a valid SETS position; otherwise List.get throws.
     */
    public static void select(ItemStack book, int index) {
        SetDefinition set = SETS.get(index);
        CustomData.update(DataComponents.CUSTOM_DATA, book, tag -> tag.putString(ACTIVE, set.id()));
    }

    public static int available(Player player, int setIndex) {
        return player.getData(ModAttachments.ABNORMALITY_PAGES).available(SETS.get(setIndex).id());
    }

    public static boolean egoReady(Player player, ItemStack book, AbnormalityBookProgress progress) {
        int selected = selected(book);
        SetDefinition set = SETS.get(selected);
        // 15 means all four bits are set, so three unlocked pages (mask 7) never make the EGO
        // ready.
        return set.ego().hasEffect() && available(player, selected) == 15 && progress.used(set.id()) == 15;
    }

    private AbnormalityPages() {}
}
