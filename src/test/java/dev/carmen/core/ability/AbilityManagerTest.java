/*
 * Checks that passive effects come only from skills bought in the selected tree. A helper builds
 * the player data, and another measures melee damage against an unarmoured zombie. The tests cover
 * when a passive is applied: after the tick refresh with `set`, and at once with `commit`. They
 * also check that a combined passive replaces the basic ones, that a raised maximum health reaches
 * a joined client, that a stronger potion of the same effect is left alone, and that raised health
 * survives a save and load.
 */
package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModEffects;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The purchased skills of the selected tree give their passives, which the mod alone manages. */
class AbilityManagerTest {
    /**
     * Prefixes each id with "carmen:" but passes the tree as given, so callers must write the tree
     * id in full; an empty tree selects none.
     */
    private static CallOfCarmenPlayerData skills(String tree, String... ids) {
        return new CallOfCarmenPlayerData(1, Map.of(), tree, Map.of(),
                Arrays.stream(ids).collect(Collectors.toMap(id -> "carmen:" + id, id -> Map.<String, Long>of())));
    }

    /**
     * Returns the health a fresh zombie loses from one 5-point player attack. Its armour is zeroed
     * so the loss is the attack's full damage after the player's bonuses.
     */
    private static float hit(ServerPlayer player) {
        ServerLevel level = player.level();
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        level.addFreshEntity(zombie);
        float before = zombie.getHealth();
        zombie.hurtServer(level, player.damageSources().playerAttack(player), 5.0F);
        return before - zombie.getHealth();
    }

    @Test
    void aBoughtSkillGivesItsEffectOnTheTickRefreshAndItRaisesMeleeDamage() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        // Without any passive, the 5-point hit removes exactly 5 health, which is the baseline for
        // the +1 checked below.
        assertEquals(5.0F, hit(player));
        // `set` is followed by 20 ticks because, unlike `commit` in the next test, the effect only
        // appears on the periodic refresh.
        PlayerDataManager.set(player, skills("carmen:fixer", "basic_physical_enhancement"));
        AbilityFixture.ticks(start, 20);

        MobEffectInstance effect = player.getEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT);
        assertEquals(0, effect.getAmplifier());
        // The short duration and the ambient flag mark the effect as one the refresh keeps
        // renewing rather than a timed potion.
        assertTrue(effect.getDuration() <= 60 && effect.isAmbient());
        // The passive adds 1 to the 5-point hit, giving 6.
        assertEquals(6.0F, hit(player), 1.0E-4F);
    }

    @Test
    void combinedPassiveReplacesTheBasicsAndForeignEffectsAreLeftAlone() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        // Skills outside the selected tree give nothing.
        PlayerDataManager.commit(player, skills("", "basic_agility_enhancement"));
        assertFalse(player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT));

        // Owning both skills gives only red mist, which also lifts maximum health from 20 to 30.
        PlayerDataManager.commit(player, skills("carmen:fixer", "basic_agility_enhancement", "red_mist"));
        assertTrue(player.hasEffect(ModEffects.RED_MIST));
        assertFalse(player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT));
        assertEquals(30.0F, player.getMaxHealth());
        // Health is set to 30, above the vanilla 20, to check that the client accepts it once it
        // knows the new maximum.
        player.setHealth(30.0F);
        // The joined client is sent the raised maximum, then the health above 20 that it allows.
        start.tick();
        assertEquals(30.0F, Minecraft.getInstance().player.getMaxHealth());
        assertEquals(30.0F, Minecraft.getInstance().player.getHealth());

        // A stronger potion of the same effect (as a potion holds it: the registry's holder) is not the mod's to remove.
        PlayerDataManager.commit(player, skills("carmen:fixer", "basic_agility_enhancement"));
        assertEquals(20.0F, player.getMaxHealth());
        // Dropping red mist lowers the maximum back to 20 and clamps current health to it.
        assertEquals(20.0F, player.getHealth());
        var potion = BuiltInRegistries.MOB_EFFECT.get(Identifier.parse("carmen:basic_agility_enhancement")).orElseThrow();
        // The potion is added through the registry's holder, as a brewed potion would hold it, at
        // amplifier 1, which is stronger than the passive's 0.
        player.addEffect(new MobEffectInstance(potion, 600, 1));
        PlayerDataManager.commit(player, skills("carmen:fixer"));
        // Committing data with no skills still leaves the amplifier-1 effect in place.
        assertEquals(1, player.getEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT).getAmplifier());
    }

    /** A T3 passive's maximum health, and the current health it allows, survive a save and load of the player. */
    @Test
    void passiveMaximumHealthSurvivesASaveRoundTrip() {
        // `boot(false)` starts without a joined client, so only server-side state is checked.
        ServerPlayer player = CarmenStart.boot(false).player;
        PlayerDataManager.commit(player, skills("carmen:fixer", "red_mist"));
        player.setHealth(30.0F);
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        player.saveWithoutId(saved);
        // A new player with a random identity receives the saved data, standing in for the same
        // player loaded again.
        FakePlayer restored = new FakePlayer(player.level(), new GameProfile(UUID.randomUUID(), "Restored"));
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), saved.buildResult()));
        // Passives are refreshed by hand because this restored player is never ticked.
        AbilityManager.refreshPassives(restored);
        assertEquals(30.0F, restored.getMaxHealth());
        assertEquals(30.0F, restored.getHealth());
    }
}
