/*
 * Checks that every fixed definition class loads from its classpath JSON when first initialized,
 * and that the Roland weapon damage table matches its file value for value. The first test forces
 * the static initializers, then reads the weapon JSON itself and compares each contact against
 * RolandWeaponDamage.base. The second test builds altered copies of the loaded weapon map and
 * expects the constructor and the lookup to throw.
 */
package dev.carmen.core.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The fixed combat, motion and arena definitions load from the mod's classpath JSON when their class starts. */
class StaticDefinitionsTest {
    /**
     * Class names relative to the dev.carmen package; each must have a static initializer that
     * reads its own JSON without throwing.
     */
    private static final List<String> DEFINITIONS = List.of("core.combat.AllasAttackDefinition",
            "core.combat.CrystalAttackDefinition", "core.combat.CrystalDashDefinition", "core.combat.DurandalAttackDefinition",
            "core.combat.DurandalParryDefinition", "core.combat.LogicAttackDefinition", "core.combat.LongShengJiuZiAttackDefinition",
            "core.combat.MimicryAttackDefinition", "core.combat.MimicryTransformDefinition", "core.combat.MookAttackDefinition",
            "core.combat.MookWaveDefinition", "core.combat.OldBoysAttackDefinition", "core.combat.OldBoysSlamDefinition",
            "core.combat.RangaAttackDefinition", "core.combat.WheelsAttackDefinition", "core.combat.ZelkovaAttackDefinition",
            "core.combat.RolandStrokeTiming", "core.combat.RolandWeaponDamage", "core.combat.SlamSoundTiming",
            "core.combat.HumanoidJointLimits", "core.combat.YangHandMotion", "boss.NihilMotion", "boss.RedWolfMotion",
            "core.boss.RicardoAnimationMotion", "core.boss.FieryInvitationActorAssets", "core.boss.RicardoArenaLayout",
            "core.boss.TailorArenaLayout", "core.abnormality.NothingThereRules", "core.model.NihilStarGeometry");

    @Test
    void everyDefinitionStartsFromItsFile() throws Exception {
        // Class.forName with initialize set to true runs the static initializer, so a bad or
        // unreadable definition file fails the test right here.
        for (String name : DEFINITIONS) Class.forName("dev.carmen." + name, true, getClass().getClassLoader());
        JsonObject file;
        // Read straight from the classpath, so the expected numbers come from the file and not
        // from the class under test.
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/assets/carmen/roland/weapon_damage.json"),
                StandardCharsets.UTF_8)) {
            file = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("weapons");
        }
        // Each weapon key maps to an array whose index is the contact number; for example, the
        // value at index 2 must equal base(key, 2).
        file.entrySet().forEach(weapon -> {
            var contacts = weapon.getValue().getAsJsonArray();
            for (int contact = 0; contact < contacts.size(); contact++)
                assertEquals(contacts.get(contact).getAsFloat(), RolandWeaponDamage.base(weapon.getKey(), contact));
        });
    }

    @Test
    void weaponDamageCoversTheNineWeaponsExactly() {
        // A mutable copy, so the loaded INSTANCE stays untouched while the map is altered.
        var weapons = new HashMap<>(RolandWeaponDamage.INSTANCE.weapons());
        // Durandal must already be one of the nine, since removing it below is expected to fail;
        // this put swaps its list for one the constructor refuses.
        weapons.put("durandal", List.of(12.0F, 12.0F, 18.0F));
        assertThrows(IllegalArgumentException.class, () -> new RolandWeaponDamage(weapons));
        // Removing durandal leaves eight weapons, which is also refused.
        weapons.remove("durandal");
        assertThrows(IllegalArgumentException.class, () -> new RolandWeaponDamage(weapons));
        // A lookup the table can't answer throws instead of returning a default.
        assertThrows(IllegalArgumentException.class, () -> RolandWeaponDamage.base("allas_workshop", 1));
    }
}
