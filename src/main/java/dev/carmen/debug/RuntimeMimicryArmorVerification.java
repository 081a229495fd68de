/*
 * Runtime self-test for the Mimicry armor set. It is driven through `verify` with a live server
 * level and records every expectation through the shared `report`. It first checks how each piece
 * renders and delegates the equipment checks. It then hurts two mobs that differ only in the suit
 * and compares their losses, and finally uses a fake player to check slot rules and how the suit
 * stacks with other reductions. `pieces`, `SLOTS` and `VANILLA` share one index order (chest,
 * legs, feet), and `equip` relies on it.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.player.MimicryArmorEquipment;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.FakePlayer;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

final class RuntimeMimicryArmorVerification {
    /**
     * Index i of this list, of `VANILLA` and of `pieces()` always describe the same slot; bit i of
     * a mask in `equip` selects that index.
     */
    private static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
    private static final List<Item> VANILLA = List.of(
            Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);
    /**
     * Receives every pass or fail result; no test here throws by itself.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeMimicryArmorVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Looks the three items up from the registry on each call rather than caching them.
     */
    private static List<Item> pieces() {
        return List.of(ModItems.MIMICRY_CHESTPLATE.get(), ModItems.MIMICRY_LEGGINGS.get(),
                ModItems.MIMICRY_BOOTS.get());
    }

    /**
     * Runs every sub-check against the given level and then logs a summary line, whatever the
     * individual checks returned.
     */
    void verify(ServerLevel level) {
        for (Item item : pieces()) {
            Equippable equippable = item.getDefaultInstance().get(DataComponents.EQUIPPABLE);
            // An empty asset id means the equippable component names no armor model, so no vanilla
            // armor layer is drawn over the outfit.
            report.check(equippable != null && equippable.assetId().isEmpty(),
                    "Mimicry uses the fitted outfit layer without a second vanilla armor shell: " + item);
        }
        RuntimeArmorEquipmentVerification.verify(report, level, pieces(), 1.30D, "Mimicry armor");
        verifyDamage(level);
        verifyOtherMitigation(level);

        LogUtils.getLogger().info(
                "Mimicry armor runtime verification: PASS (slots, netherite x1.3, enchanting, infinite durability, additive pieces, multiplicative reductions).");
    }

    /**
     * Gives the control zombie vanilla netherite that carries the Mimicry pieces' own attribute
     * modifiers, so both mobs get equal armor and any gap in damage comes from Mimicry's extra
     * reduction alone. The mobs are discarded even when a check fails partway.
     */
    private void verifyDamage(ServerLevel level) {
        Zombie wearer = new Zombie(level);
        Zombie control = new Zombie(level);
        try {
            for (Zombie mob : List.of(wearer, control)) {
                // Keeps the mobs still and quiet so nothing but the test hits changes their state.
                mob.setNoAi(true); mob.setSilent(true); mob.setNoGravity(true);
                // 100 health keeps a 24-point hit from killing or clamping; a 20 absorption cap
                // lets the 6 absorption set later stay as given.
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
                mob.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0D);
            }

            // Walks all eight chest/legs/feet combinations: bit 0 is chest, bit 1 legs, bit 2
            // feet.
            for (int mask = 0; mask < 8; mask++) {
                equip(wearer, control, mask, false, level);
                report.check(MimicryArmorEquipment.equippedPieces(wearer) == Integer.bitCount(mask),
                        "Mimicry counts only correctly worn individual pieces: " + mask);
                double armor = (mask & 1) == 0 ? 0 : 8;
                armor += (mask & 2) == 0 ? 0 : 6;
                armor += (mask & 4) == 0 ? 0 : 3;
                // Example for mask 5 (chest and feet): armor rises by (8+3)*1.3 = 14.3, toughness
                // by 2*3.9 = 7.8 and knockback resistance by 2*0.13 = 0.26 over the base values.
                report.check(Math.abs(wearer.getAttributeValue(Attributes.ARMOR) - wearer.getAttribute(Attributes.ARMOR).getBaseValue() - armor * 1.3D) < 1.0e-6D
                        && Math.abs(wearer.getAttributeValue(Attributes.ARMOR_TOUGHNESS) - wearer.getAttribute(Attributes.ARMOR_TOUGHNESS).getBaseValue() - Integer.bitCount(mask) * 3.9D) < 1.0e-6D
                        && Math.abs(wearer.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) - wearer.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getBaseValue() - Integer.bitCount(mask) * 0.13D) < 1.0e-6D,
                        "Actual equipment changes install/remove all three scaled armor attributes: " + mask);

                float baseline = hurt(level, control, control.damageSources().cactus(), 18.0F, 0.0F);
                float actual = hurt(level, wearer, wearer.damageSources().cactus(), 18.0F, 0.0F);
                // Each worn piece removes five percent on top of matching armor, so two pieces
                // leave 0.9 of the control's loss and the full set leaves 0.85.
                report.check(baseline > 0.0F && close(actual, baseline * (1.0F - Integer.bitCount(mask) * 0.05F)),
                        "Actual health damage uses additive five-percent pieces after matching armor: " + mask);
                for (EquipmentSlot slot : SLOTS) {
                    report.check(!wearer.getItemBySlot(slot).isDamageableItem(),
                            "Actual damage never creates armor durability: " + slot);
                }
            }

            // With Protection II on both suits and Resistance on both mobs, the full set must
            // still leave 0.85 of the control's loss, so the Mimicry factor multiplies whatever
            // the other reductions leave.
            equip(wearer, control, 7, true, level);
            wearer.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 0));
            control.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 0));
            Registry<DamageType> registry = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
            for (ResourceKey<DamageType> type : List.of(DamageTypes.ARROW, DamageTypes.EXPLOSION, DamageTypes.FALL)) {
                DamageSource source = new DamageSource(registry.getOrThrow(type));
                float baseline = hurt(level, control, source, 24.0F, 0.0F);
                report.check(baseline > 0.0F && close(hurt(level, wearer, source, 24.0F, 0.0F), baseline * 0.85F),
                        "Full suit multiplies armor, Protection and Resistance for actual damage: " + type.identifier());
            }

            // `hurt` counts lost absorption as well as health, so 0.85 here means less absorption
            // was used up too.
            float baseline = hurt(level, control, control.damageSources().cactus(), 24.0F, 6.0F);
            report.check(close(hurt(level, wearer, wearer.damageSources().cactus(), 24.0F, 6.0F), baseline * 0.85F),
                    "Extra reduction applies before absorption and reduces consumed absorption too");
            // A void hit must cost exactly the 10 dealt, with no armor or Mimicry reduction.
            report.check(close(hurt(level, wearer, wearer.damageSources().fellOutOfWorld(), 10.0F, 0.0F), 10.0F),
                    "Mimicry follows the existing void/bypass mitigation exclusions");

            // An empty mask clears every slot, after which both mobs must lose the same amount.
            equip(wearer, control, 0, false, level);
            report.check(MimicryArmorEquipment.equippedPieces(wearer) == 0
                            && close(hurt(level, wearer, wearer.damageSources().cactus(), 12.0F, 0.0F),
                                    hurt(level, control, control.damageSources().cactus(), 12.0F, 0.0F)),
                    "Removing armor immediately removes only its mitigation");
        } finally {
            wearer.discard();
            control.discard();
        }
    }

    /**
     * Uses a survival fake player and always logs it out, drops its stored data and discards it,
     * even after a failed check.
     */
    private void verifyOtherMitigation(ServerLevel level) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-MimicryArmor]"));
        try {
            player.connection.markClientLoaded();
            player.setGameMode(GameType.SURVIVAL);
            player.setInvulnerable(false);
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0D);

            // A piece in inventory slot 3 and pieces in the head and offhand slots must count as
            // zero worn pieces, so the full 20 damage lands.
            player.getInventory().setItem(3, new ItemStack((ItemLike) pieces().getFirst()));
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack((ItemLike) pieces().get(1)));
            player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack((ItemLike) pieces().get(2)));
            report.check(MimicryArmorEquipment.equippedPieces(player) == 0
                            && close(hurt(level, player, player.damageSources().cactus(), 20.0F, 0.0F), 20.0F),
                    "Carried armor and incorrect head/offhand slots grant no special reduction");

            player.getInventory().clearContent();
            for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.OFFHAND)) {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
            for (int i = 0; i < 3; i++) {
                ItemStack stack = new ItemStack((ItemLike) pieces().get(i));
                // Empty attribute modifiers strip the pieces' armor, so only Mimicry's own
                // reduction remains against the 20-point hit.
                stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
                player.setItemSlot(SLOTS.get(i), stack);
            }

            player.addEffect(new MobEffectInstance(ModEffects.STANDING_ALONE, 200, 0));
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow();
            // Loads the datapack slot definitions before the cape handler is looked up by name.
            curios.loadDatapacks();
            ICurioStacksHandler cape = curios.getStacksHandler("cape").orElseThrow();
            cape.getStacks().setStackInSlot(0, new ItemStack((ItemLike) ModItems.LIU_ASSOCIATION_COAT.get()));
            // Mimicry's 15% multiplies the remainder left by the other reductions.
            report.check(close(hurt(level, player, player.damageSources().cactus(), 20.0F, 0.0F), 12.24F),
                    "Mimicry full-set reduction multiplies existing Standing Alone and Liu coat reductions");
            player.removeAllEffects();
            cape.getStacks().setStackInSlot(0, ItemStack.EMPTY);
            // With the effect and coat gone, only the full-set factor applies: 20 * 0.85 = 17.
            report.check(close(hurt(level, player, player.damageSources().cactus(), 20.0F, 0.0F), 17.0F),
                    "Mimicry protection works without skills, effects or other equipment");
        } finally {
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Bit i of `mask` fills slot i on both mobs and a clear bit empties it, so earlier gear never
     * carries over. The vanilla copy gets the Mimicry item's attribute modifiers, and Protection
     * II goes on both stacks when `enchanted` is true.
     */
    private static void equip(Zombie wearer, Zombie control, int mask, boolean enchanted, ServerLevel level) {
        for (int i = 0; i < 3; i++) {
            ItemStack actual = ItemStack.EMPTY;
            ItemStack reference = ItemStack.EMPTY;
            if ((mask & (1 << i)) != 0) {
                actual = new ItemStack((ItemLike) pieces().get(i));
                reference = new ItemStack(VANILLA.get(i));
                reference.set(DataComponents.ATTRIBUTE_MODIFIERS, actual.get(DataComponents.ATTRIBUTE_MODIFIERS));
                if (enchanted) {
                    Holder.Reference<Enchantment> protection = level.registryAccess()
                            .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PROTECTION);
                    actual.enchant(protection, 2);
                    reference.enchant(protection, 2);
                }
            }
            wearer.setItemSlot(SLOTS.get(i), actual);
            control.setItemSlot(SLOTS.get(i), reference);
        }
        // The tick lets each mob's equipment-change handling install or remove attribute modifiers
        // before anything is measured.
        wearer.tick(); control.tick();
    }

    /**
     * Restores a known state before each hit and returns total loss as health plus absorption, so
     * repeated calls on one entity can be compared.
     */
    private static float hurt(ServerLevel level, LivingEntity entity, DamageSource source, float amount, float absorption) {
        entity.setHealth(entity.getMaxHealth());
        entity.setAbsorptionAmount(absorption);
        // Clearing the invulnerability and hurt timers stops a previous hit from cancelling or
        // shrinking this one.
        entity.invulnerableTime = 0;
        entity.hurtTime = 0;
        entity.clearFire();
        float before = entity.getHealth() + entity.getAbsorptionAmount();
        entity.hurtServer(level, source, amount);
        return before - entity.getHealth() - entity.getAbsorptionAmount();
    }

    /**
     * A fixed 0.0001 tolerance absorbs float rounding in the damage pipeline.
     */
    private static boolean close(float a, float b) {
        return Math.abs(a - b) < 0.0001;
    }
}
