/*
 * Holds base damage per contact for each Roland weapon, loaded from a JSON resource into a record.
 * The constructor requires exactly the nine weapon keys in CONTACTS, each with its expected number
 * of positive, finite values. base reads from the loaded INSTANCE by weapon key and zero-based
 * contact index.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Per-contact base damage for the Roland weapons. */
public record RolandWeaponDamage(Map<String, List<Float>> weapons) {
    /**
     * Expected contact count per weapon key. It is the only source for both the allowed key set
     * and each list's length.
     */
    private static final Map<String, Integer> CONTACTS = Map.of(
            "durandal", 4, "wheels_industry", 2, "crystal_atelier", 3,
            "logic_atelier", 2, "ranga_workshop", 3, "mook_workshop", 2,
            "allas_workshop", 1, "old_boys_workshop", 2, "zelkova_workshop", 2);
    /**
     * Must stay declared after CONTACTS, because the constructor that load runs reads CONTACTS
     * during static initialization.
     */
    public static final RolandWeaponDamage INSTANCE = load();
    public RolandWeaponDamage {
        if (weapons == null || !weapons.keySet().equals(CONTACTS.keySet()))
            throw new IllegalArgumentException("Damage configuration must cover the nine Roland weapons");
        LinkedHashMap<String, List<Float>> copy = new LinkedHashMap<>();
        // For example, "durandal" must list four values, and a single null, NaN, infinite, zero or
        // negative entry rejects the whole configuration.
        weapons.forEach((weapon, values) -> {
            if (values == null || values.size() != CONTACTS.get(weapon)
                    || values.stream().anyMatch(value -> value == null
                            || !Float.isFinite(value) || value <= 0))
                throw new IllegalArgumentException("Invalid damage contacts: " + weapon);
            copy.put(weapon, List.copyOf(values));
        });
        // Reassigns the compact-constructor parameter, so the record keeps the immutable copy and
        // not the map Gson supplied.
        weapons = Map.copyOf(copy);
    }
    public static float base(String weapon, int contact) {
        List<Float> values = INSTANCE.weapons.get(weapon);
        // Contact indexes are zero-based, so for "allas_workshop" only 0 is accepted.
        if (values == null || contact < 0 || contact >= values.size())
            throw new IllegalArgumentException("Unknown weapon damage contact: "
                    + weapon + "/" + contact);
        return values.get(contact);
    }
    private static RolandWeaponDamage load() {
        try (InputStream stream = RolandWeaponDamage.class.getResourceAsStream(
                "/assets/carmen/roland/weapon_damage.json")) {
            return Objects.requireNonNull(new Gson()
                    .fromJson(new InputStreamReader(
                            Objects.requireNonNull(stream),
                            StandardCharsets.UTF_8),
                            RolandWeaponDamage.class));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Roland weapon damage", exception);
        }
    }
}
