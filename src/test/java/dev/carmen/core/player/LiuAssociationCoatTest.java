/*
 * Tests fire protection and armor values. Both fire and other damage are checked for the Liu
 * Association coat in its curio slot and for the Liu Association skill on its own. The armor test
 * puts three sets on the player in turn and reads the armor attributes after a tick. For Mimicry
 * it then catches, through a highest-priority LivingDamageEvent.Pre listener, the damage left
 * after armor, and compares it with the health lost.
 */
package dev.carmen.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.carmen.registry.ModItems;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.Test;

import start.CarmenStart;
import top.theillusivec4.curios.api.CuriosApi;

/** The Liu Association coat and skill against fire, and the mod's armor sets. */
class LiuAssociationCoatTest {
    /**
     * Resets invulnerableTime so back-to-back hits in one test both land.
     */
    private static void hurt(ServerPlayer player, net.minecraft.world.damagesource.DamageSource source, float amount) {
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), source, amount);
    }

    @Test
    void coatInTheCapeSlotStopsFireAndCutsOtherDamage() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(LiuAssociationCoat.SLOT).orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(ModItems.LIU_ASSOCIATION_COAT.get()));
        // Fire damage of 4 leaves health at its full 20.
        hurt(player, player.damageSources().inFire(), 4.0F);
        assertEquals(20.0F, player.getHealth());
        hurt(player, player.damageSources().generic(), 10.0F);
        // A generic 10 damage costs only 9 health while the coat is worn.
        assertEquals(11.0F, player.getHealth());
    }

    /** The Liu Association skill alone stops fire, but cuts nothing else. */
    @Test
    void liuAssociationSkillMakesThePlayerFireImmune() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // The only skill is carmen:liu_association, bought for 50 light fragments, and no coat is
        // worn.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                Map.of("carmen:liu_association", Map.of("carmen:light_fragment", 50L))));
        hurt(player, player.damageSources().lava(), 4.0F);
        assertEquals(20.0F, player.getHealth());
        hurt(player, player.damageSources().generic(), 10.0F);
        // The same 10 generic damage costs the full 10, so the skill cuts nothing but fire.
        assertEquals(10.0F, player.getHealth());
    }

    private static void dress(ServerPlayer player, Item chest, Item legs, Item feet) {
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(feet));
    }

    /** Mimicry is netherite x1.3 and takes 5% off per piece after armor; Roland's sets are netherite x1.2; library pieces are diamond. */
    @Test
    void armorSetsGiveTheirScaledStatsAndMimicryCutsDamage() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        dress(player, ModItems.BLACK_SUIT.get(), ModItems.BLACK_TROUSERS.get(), ModItems.BLACK_SHOES.get());
        start.tick();
        // 17 netherite chest, legs and feet armor times 1.2 gives 20.4.
        assertEquals(17 * 1.2D, player.getAttributeValue(Attributes.ARMOR), 1.0E-9);
        dress(player, ModItems.LIBRARY_OUTFITS.get("gebura_jacket").get(), ModItems.YANG_TROUSERS.get(), ModItems.YANG_SHOES.get());
        start.tick();
        assertEquals(17.0D, player.getAttributeValue(Attributes.ARMOR), 1.0E-9);
        assertEquals(6.0D, player.getAttributeValue(Attributes.ARMOR_TOUGHNESS), 1.0E-9);

        dress(player, ModItems.MIMICRY_CHESTPLATE.get(), ModItems.MIMICRY_LEGGINGS.get(), ModItems.MIMICRY_BOOTS.get());
        start.tick();
        // 17 times 1.3 gives 22.1.
        assertEquals(17 * 1.3D, player.getAttributeValue(Attributes.ARMOR), 1.0E-9);
        float[] afterArmor = new float[1];
        // getNewDamage at HIGHEST priority is read before other Pre listeners change it, here the
        // damage left after armor.
        Consumer<LivingDamageEvent.Pre> probe = event -> afterArmor[0] = event.getNewDamage();
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, probe);
        try {
            hurt(player, player.damageSources().generic(), 20.0F);
        } finally {
            // Unregistered in finally so the probe can't outlive this test even if the hit throws.
            NeoForge.EVENT_BUS.unregister(probe);
        }
        // Three Mimicry pieces at 5% each remove 15%, so health drops by 0.85 of the damage left
        // after armor.
        assertEquals(20.0F - afterArmor[0] * 0.85F, player.getHealth(), 1.0E-4F);
    }
}
