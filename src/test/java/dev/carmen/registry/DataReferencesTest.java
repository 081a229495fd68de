/*
 * Boots the server and checks that every damage type key the code refers to is present in the
 * damage type registry. It also checks that the damage type and entity type tags contain and leave
 * out the expected members. Last, it checks that several entity types' default loot tables and
 * some named loot tables load with content. A missing entry makes getOrThrow or orElseThrow throw,
 * which fails the test.
 */
package dev.carmen.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.AssistantLibrarianBossEntity;
import dev.carmen.boss.FlyingMimicryEntity;
import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.combat.FuriosoBurst;
import dev.carmen.combat.GunResolver;
import dev.carmen.combat.HostileKnockback;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.MookWeaponActions;
import dev.carmen.combat.ReverseScaleCounter;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.player.FluorescentBracelet;
import dev.carmen.entity.RabbitSquadEntity;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The damage types, tags and loot tables that the code names are found in the mod's data. */
class DataReferencesTest {
    @Test
    void theDamageTypesTagsAndLootTablesTheCodeNamesAreLoaded() {
        MinecraftServer server = CarmenStart.boot(false).server;
        Registry<DamageType> types = server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        // Each key is only looked up; getOrThrow throws when a key is not registered, and that
        // alone fails the test.
        for (ResourceKey<DamageType> key : List.of(GunResolver.DAMAGE, MookWave.DAMAGE, MookWeaponActions.CLOSING_DAMAGE,
                FuriosoBurst.DAMAGE, FuriosoBurst.RED_MIST_DAMAGE, FuriosoBurst.YANG_DAMAGE, ZelkovaStatusEffects.BLEEDING_DAMAGE,
                FerventEmotions.BURNING_DAMAGE, ReverseScaleCounter.DETONATION_DAMAGE, PianistWaveDamage.TYPE,
                ArgaliaBossEntity.MELEE_DAMAGE, ArgaliaBossEntity.WAVE_DAMAGE, ArgaliaBossEntity.ERUPTION_DAMAGE,
                RedMistBossEntity.BURST_DAMAGE, RedMistBossEntity.MELEE_DAMAGE, FlyingMimicryEntity.DAMAGE,
                AssistantLibrarianBossEntity.SHOT_DAMAGE, RabbitSquadEntity.SHOT_DAMAGE, FluorescentBracelet.DAMAGE))
            types.getOrThrow(key);

        // UNDODGEABLE must include the pianist wave and vanilla wither damage but not gun damage;
        // HAZARDS must include the pianist wave.
        assertTrue(types.getOrThrow(PianistWaveDamage.TYPE).is(ModEffects.UNDODGEABLE));
        assertFalse(types.getOrThrow(GunResolver.DAMAGE).is(ModEffects.UNDODGEABLE));
        assertTrue(types.getOrThrow(PianistWaveDamage.TYPE).is(HostileKnockback.HAZARDS));
        assertTrue(types.getOrThrow(DamageTypes.WITHER).is(ModEffects.UNDODGEABLE));
        // HostileKnockback.SOURCES is an entity type tag: the sweeper must be in it and the zombie
        // must not.
        assertTrue(ModSweeperEntities.SWEEPER.get().is(HostileKnockback.SOURCES));
        assertFalse(EntityType.ZOMBIE.is(HostileKnockback.SOURCES));

        // getLootTable returns the shared LootTable.EMPTY for a key it can't find, so
        // assertNotSame catches tables missing from the data.
        var loot = server.reloadableRegistries();
        // Each of these entity types must declare a default loot table, since orElseThrow fails
        // otherwise.
        for (EntityType<?> type : List.of(ModSweeperEntities.SWEEPER.get(), ModCarnivalEntities.CARNIVAL.get(),
                ModBossEntities.RICARDO.get(), ModAbnormalities.NOTHING_THERE.get()))
            assertNotSame(LootTable.EMPTY, loot.getLootTable(type.getDefaultLootTable().orElseThrow()));
        // Named tables are built from the carmen namespace plus their path, such as
        // carmen:rewards/red_wolf_hunt.
        for (String table : List.of("rewards/red_wolf_hunt", "entities/black_wolf", "entities/enraged_little_red_mercenary"))
            assertNotSame(LootTable.EMPTY, loot.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse("carmen:" + table))));
    }
}
