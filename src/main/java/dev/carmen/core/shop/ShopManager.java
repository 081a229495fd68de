/*
 * Checks whether a player may buy a catalog shop entry, without changing any data, and returns
 * "unknown", "requirements", "insufficient" or "success", with the earliest failing check deciding
 * the result.
 */
package dev.carmen.core.shop;

import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.requirement.RequirementRegistry;

public final class ShopManager {
    private ShopManager() {}

    public static String check(Definitions.Catalog catalog, CallOfCarmenPlayerData data, String id) {
        Definitions.ShopEntry entry = catalog.shops().get(id);
        if (entry == null) return "unknown";
        if (!RequirementRegistry.test(entry.requirements(), data)) return "requirements";
        return CurrencyManager.canAfford(data, entry.cost()) ? "success" : "insufficient";
    }
}
