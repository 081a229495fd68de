/*
 * Currency bookkeeping over player data. Each operation checks its input, copies the balance map,
 * changes the copy and returns the result of withCurrencies on that copy.
 */
package dev.carmen.core.currency;

import dev.carmen.core.player.CallOfCarmenPlayerData;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CurrencyManager {
    private CurrencyManager() {}
    /**
     * True only when every cost amount is non-negative and covered by balance(id). An empty cost
     * map is always affordable.
     */
    public static boolean canAfford(CallOfCarmenPlayerData data, Map<String, Long> cost) {
        return cost.entrySet().stream().allMatch(e -> e.getValue() >= 0 && data.balance(e.getKey()) >= e.getValue());
    }
    public static CallOfCarmenPlayerData spend(CallOfCarmenPlayerData data, Map<String, Long> cost) {
        if (!canAfford(data, cost)) throw new IllegalArgumentException("Insufficient currency");
        LinkedHashMap<String, Long> balances = new LinkedHashMap<>(data.currencies());
        cost.forEach((id, amount) -> balances.put(id, data.balance(id) - amount));
        return data.withCurrencies(balances);
    }
    public static CallOfCarmenPlayerData add(CallOfCarmenPlayerData data, String id, long amount) {
        if (amount < 0) throw new IllegalArgumentException("Negative currency grant");
        LinkedHashMap<String, Long> balances = new LinkedHashMap<>(data.currencies());
        // addExact throws ArithmeticException instead of wrapping when the grant would overflow a
        // long.
        balances.put(id, Math.addExact(data.balance(id), amount));
        return data.withCurrencies(balances);
    }
}
