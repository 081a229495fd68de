// Stand-in for Minecraft's LootTable: weighted item entries rolled a number of times.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<Pool> pools;

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    /** Rolls every pool with a generator seeded from the seed. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        RandomSource random = RandomSource.create(seed);
        ObjectArrayList<ItemStack> result = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int roll = 0; roll < pool.rolls() && total > 0; roll++) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        if (!entry.stack().isEmpty()) result.add(entry.stack().copy());
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** One roll picks one entry by weight; an empty stack is an entry that drops nothing. */
    public record Pool(int rolls, List<Entry> entries) {
    }

    public record Entry(ItemStack stack, int weight) {
    }
}
