// Stand-in for Minecraft's BundleContents component: the stacks in a bundle, limited by total weight.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    private static final int CAPACITY = 64;

    private final List<ItemStackTemplate> items;

    public BundleContents(List<ItemStackTemplate> items) { this.items = List.copyOf(items); }

    public Stream<ItemStack> itemCopyStream() { return items.stream().map(ItemStackTemplate::create); }
    public boolean isEmpty() { return items.isEmpty(); }
    public int size() { return items.size(); }

    /**
     * Each stack weighs 64 divided by its max stack size, so 16 ender pearls weigh 4 each and fill
     * the bundle; unlike Minecraft, a bundle inside a bundle adds no weight for its own contents,
     * and a beehive holding bees gets no fixed weight.
     */
    private static int weight(ItemStack stack) { return CAPACITY / stack.getMaxStackSize(); }

    @Override public boolean equals(Object o) { return o instanceof BundleContents other && items.equals(other.items); }
    @Override public int hashCode() { return items.hashCode(); }

    public static class Mutable {
        private final List<ItemStack> items = new ArrayList<>();

        public Mutable(BundleContents contents) { contents.itemCopyStream().forEach(items::add); }

        private int weight() {
            int total = 0;
            for (ItemStack stack : items) total += BundleContents.weight(stack) * stack.getCount();
            return total;
        }

        /** Moves as much of the stack in as fits and returns how many items were taken. */
        public int tryInsert(ItemStack stack) {
            if (stack.isEmpty() || !stack.getItem().canFitInsideContainerItems(stack)) return 0;
            int fits = Math.min(stack.getCount(), (CAPACITY - weight()) / BundleContents.weight(stack));
            if (fits <= 0) return 0;
            ItemStack taken = stack.split(fits);
            for (ItemStack held : items) {
                if (ItemStack.isSameItemSameComponents(held, taken)) {
                    held.grow(taken.getCount());
                    return fits;
                }
            }
            items.addFirst(taken);
            return fits;
        }

        public BundleContents toImmutable() {
            return new BundleContents(items.stream().filter(s -> !s.isEmpty()).map(ItemStackTemplate::fromNonEmptyStack).toList());
        }
    }
}
