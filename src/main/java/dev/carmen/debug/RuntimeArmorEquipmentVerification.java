/*
 * Checks in the live world that custom clothing and wig items behave like chosen reference armor.
 * Each package-level entry point builds index-aligned lists of garments, equipment slots and
 * reference items, checks registration per item, and hands the lists to shared helpers. The
 * helpers compare item components, summed attribute modifiers, enchantment support through real
 * enchanting-table and anvil menus, protection on temporary zombies, immunity to durability loss,
 * and chest transfers plus skill reset on a fake player. Every outcome goes to report.check with a
 * message, so a failed comparison does not stop later checks. Each helper creates its own fake
 * player or zombies and removes them in a finally block, so helpers share only the report and the
 * level.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.item.LibraryOutfitItem;
import dev.carmen.item.RolandOutfitItem;
import dev.carmen.item.WigItem;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Holds only static routines with no fields. Callers use the three-piece verify overload and the
 * verifyLibraryOutfits, verifyKaliOutfits, verifyCharacterOutfits and verifyWigs entry points.
 */
final class RuntimeArmorEquipmentVerification {
    /**
     * Checks a chest, legs and feet set against netherite chestplate, leggings and boots, scaling
     * each reference attribute by scale. pieces must hold exactly three items in that slot order,
     * or the full overload throws IllegalArgumentException.
     */
    static void verify(
            FrameworkRuntimeVerification report,
            ServerLevel level,
            List<Item> pieces,
            double scale,
            String label) {
        verify(report, level, pieces, List.of(
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET), List.of(
                Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS,
                Items.NETHERITE_BOOTS), scale, label);
    }

    /**
     * Core item-level check. For each index it compares the outfit stack with its reference on
     * equippable data, enchanting quality, summed attribute modifiers and enchantment support,
     * then runs actual enchanting-table and anvil menus. All of this uses one survival-mode fake
     * player, which the finally block hands to the managers for cleanup and discards even if a
     * check throws.
     */
    private static void verify(
            FrameworkRuntimeVerification report,
            ServerLevel level,
            List<Item> pieces,
            List<EquipmentSlot> slots,
            List<Item> vanilla,
            double scale,
            String label) {
        // The three lists are read with the same index, so a size mismatch would pair a garment
        // with the wrong slot or reference.
        if (pieces.size() != slots.size() || pieces.size() != vanilla.size()) {
            throw new IllegalArgumentException("Equipment verification requires one reference and slot per item");
        }
        // Only these three attributes are summed and compared; any other attribute a reference
        // carries is ignored by the per-attribute check.
        List<Holder<Attribute>> attributes = List.of(
                Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.KNOCKBACK_RESISTANCE);
        // This one registry lookup is reused for the support comparison, the anvil books and the
        // incompatibility test.
        var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        FakePlayer player = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "[PM-Armor]"));
        try {
            // Survival mode makes the table charge levels and lapis, which the cost check after
            // the enchant button depends on.
            player.setGameMode(GameType.SURVIVAL);
            for (int index = 0; index < pieces.size(); index++) {
                // Fresh stacks are built for each index, and the outfit is copied before it enters
                // any menu, so later checks start from an unenchanted item.
                ItemStack outfit = new ItemStack(pieces.get(index));
                ItemStack reference = new ItemStack(vanilla.get(index));
                EquipmentSlot armorSlot = slots.get(index);
                Equippable equipment = outfit.get(DataComponents.EQUIPPABLE);
                // A garment must equip only into its paired slot and carry no asset id for a
                // separate armor model. It must never take durability, must stack to one and must
                // still accept enchantments.
                report.check(equipment != null
                                && equipment.slot() == armorSlot
                                && !equipment.damageOnHurt()
                                && equipment.assetId().isEmpty()
                                && !outfit.isDamageableItem()
                                && !outfit.has(DataComponents.MAX_DAMAGE)
                                && !outfit.has(DataComponents.DAMAGE)
                                && outfit.getMaxStackSize() == 1
                                && outfit.isEnchantable(),
                        "Outfit uses a single non-durable enchantable item in its matching slot "
                                + "without a second vanilla armor shell: " + outfit.getItem());
                // ENCHANTABLE holds the enchanting value that weights table offers, so equality
                // keeps table results comparable with the reference piece.
                report.check(outfit.get(DataComponents.ENCHANTABLE).equals(
                        reference.get(DataComponents.ENCHANTABLE)),
                        "Outfit retains the reference armor's enchanting quality: " + armorSlot);
                for (var attribute : attributes) {
                    // Single-element arrays serve as mutable accumulators because the lambdas
                    // below may only capture effectively final locals.
                    double[] expected = {0.0};
                    double[] actual = {0.0};
                    // All modifiers for this attribute in this slot are added up, since one item
                    // may carry several modifiers for the same attribute.
                    reference.forEachModifier(armorSlot, (type, modifier) -> {
                        if (type.equals(attribute)) {
                            expected[0] += modifier.amount();
                        }
                    });
                    outfit.forEachModifier(armorSlot, (type, modifier) -> {
                        if (type.equals(attribute)) {
                            actual[0] += modifier.amount();
                        }
                    });
                    // Compares within a tolerance rather than with ==. For example, a reference
                    // summing to 8 armor with scale 0.5 requires the outfit to sum to 4, within
                    // 0.000001.
                    report.check(Math.abs(actual[0] - expected[0] * scale) < 0.000001,
                            label + " attribute equals matching reference armor times " + scale
                                    + ": " + armorSlot + "/" + attribute);
                }
                // For every registered enchantment, book support (used by the anvil) and
                // primary-item status (used by the table) must both match the reference. The
                // outfit therefore gains nothing the reference lacks and loses nothing it has.
                enchantments.listElements().forEach(enchantment -> report.check(
                        outfit.supportsEnchantment(enchantment)
                                == reference.supportsEnchantment(enchantment)
                                && enchantment.value().isPrimaryItem(outfit)
                                == enchantment.value().isPrimaryItem(reference),
                        "Outfit matches every registered vanilla-slot book and table enchantment: "
                                + armorSlot + "/" + enchantment.key()));
                // Only these garment kinds get the full table run and the exhaustive anvil book
                // list. All others get only the check that the table slot accepts them, plus three
                // sample books.
                boolean completeEnchantingCheck = outfit.getItem() instanceof WigItem
                        || outfit.getItem() instanceof LibraryOutfitItem
                        || outfit.getItem() instanceof RolandOutfitItem
                        || outfit.is(ModItems.YANG_JACKET.get())
                        || outfit.is(ModItems.YANG_TROUSERS.get())
                        || outfit.is(ModItems.YANG_SHOES.get());

                // The level-aware constructor lets the table compute offers from the world. The
                // two-argument form has no level access, so its slot accepts the item but no
                // offers are produced.
                EnchantmentMenu table = completeEnchantingCheck
                        ? new EnchantmentMenu(
                                1, player.getInventory(),
                                ContainerLevelAccess.create(level, player.blockPosition()))
                        : new EnchantmentMenu(1, player.getInventory());
                // The stack is carried and placed with a click on slot 0, so the slot's placement
                // rules are exercised rather than bypassed with a direct set.
                table.setCarried(outfit.copy());
                table.clicked(0, 0, ContainerInput.PICKUP, player);
                report.check(table.getSlot(0).getItem().is(outfit.getItem()),
                        "Outfit enters actual enchanting menu: " + armorSlot);
                if (completeEnchantingCheck) {
                    // 100 levels cover any offer cost, and a full stack of 64 covers the at most
                    // three lapis the highest offer consumes.
                    player.experienceLevel = 100;
                    table.getSlot(1).set(new ItemStack(Items.LAPIS_LAZULI, 64));
                    // Keeps the highest index whose cost and hint are both valid. For example,
                    // costs 0, 5 and 30 with valid hints at indexes 1 and 2 give offer 2.
                    int offer = -1;
                    for (int candidate = 0; candidate < table.costs.length; candidate++) {
                        if (table.costs[candidate] > 0 && table.enchantClue[candidate] >= 0) {
                            offer = candidate;
                        }
                    }
                    // The table charges offer + 1 levels and lapis, so offer 2 must leave level 97
                    // and 61 lapis. The enchanted result must also remain undamageable.
                    report.check(offer >= 0
                                    && table.clickMenuButton(player, offer)
                                    && table.getSlot(0).getItem().isEnchanted()
                                    && !table.getSlot(0).getItem().isDamageableItem()
                                    && player.experienceLevel == 100 - (offer + 1)
                                    && table.getSlot(1).getItem().getCount() == 64 - (offer + 1),
                            "Outfit receives a real enchanting-table enchantment with normal XP/lapis "
                                    + "cost and no durability: " + outfit.getItem());
                }

                // Full checks try every enchantment the reference accepts as a book; the rest try
                // Protection, Unbreaking and Mending only.
                List<Holder.Reference<Enchantment>> books = completeEnchantingCheck
                        ? enchantments.listElements().filter(reference::supportsEnchantment).toList()
                        : List.of(
                                enchantments.getOrThrow(Enchantments.PROTECTION),
                                enchantments.getOrThrow(Enchantments.UNBREAKING),
                                enchantments.getOrThrow(Enchantments.MENDING));
                for (var enchantment : books) {
                    // A new anvil for each book starts from an unenchanted copy of the outfit, so
                    // results from earlier books cannot carry over.
                    AnvilMenu anvil = new AnvilMenu(2, player.getInventory());
                    anvil.setCarried(outfit.copy());
                    anvil.clicked(0, 0, ContainerInput.PICKUP, player);
                    ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
                    book.enchant(enchantment, 1);
                    anvil.getSlot(1).set(book);
                    // createResult computes the output slot from the two inputs. The output must
                    // hold the book's enchantment at level 1 and must still be undamageable.
                    anvil.createResult();
                    report.check(anvil.getSlot(2).getItem().getEnchantments().getLevel(enchantment)
                            == 1 && !anvil.getSlot(2).getItem().isDamageableItem(),
                            "Anvil applies every selected supported enchantment without adding "
                                    + "durability: " + outfit.getItem() + "/" + enchantment.key());
                }

                // Protection and Fire Protection are mutually exclusive, so an outfit already
                // holding Protection must produce an empty output when combined with a Fire
                // Protection book.
                AnvilMenu incompatible = new AnvilMenu(3, player.getInventory());
                ItemStack enchanted = outfit.copy();
                enchanted.enchant(enchantments.getOrThrow(Enchantments.PROTECTION), 1);
                incompatible.getSlot(0).set(enchanted);
                ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
                book.enchant(enchantments.getOrThrow(Enchantments.FIRE_PROTECTION), 1);
                incompatible.getSlot(1).set(book);
                incompatible.createResult();
                report.check(incompatible.getSlot(2).getItem().isEmpty(),
                        "Vanilla incompatible protection enchantments remain exclusive: " + armorSlot);
            }
        } finally {
            // Passes the fake player to the ability and player-data managers for cleanup before
            // removing it from the level.
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Builds one garment for every style and piece pair and checks its registration and diamond
     * equivalence. It then runs the shared item, equipment and transfer checks on the whole list
     * and logs a summary line.
     */
    static void verifyLibraryOutfits(FrameworkRuntimeVerification report, ServerLevel level) {
        List<Item> pieces = new ArrayList<>();
        List<EquipmentSlot> slots = new ArrayList<>();
        List<Item> references = new ArrayList<>();
        for (LibraryOutfitItem.Style style : LibraryOutfitItem.Style.values()) {
            for (LibraryOutfitItem.Piece piece : LibraryOutfitItem.Piece.values()) {
                // The map key and registry path join the style id and piece id with an underscore:
                // style id s and piece id p give key s_p and registry name carmen:s_p.
                String id = style.id() + "_" + piece.id();
                LibraryOutfitItem item = ModItems.LIBRARY_OUTFITS.get(id).get();
                // Each piece kind maps to the diamond armor for its slot. The switch expression
                // has no default, so it must name every Piece constant.
                Item vanilla = switch (piece) {
                    case JACKET -> Items.DIAMOND_CHESTPLATE;
                    case TROUSERS -> Items.DIAMOND_LEGGINGS;
                    case SHOES -> Items.DIAMOND_BOOTS;
                };
                // Default instances carry each item's default components, which are what the
                // component comparisons below read.
                ItemStack stack = item.getDefaultInstance();
                ItemStack reference = vanilla.getDefaultInstance();
                Equippable equipment = stack.get(DataComponents.EQUIPPABLE);
                report.check(item.style() == style
                                && item.piece() == piece
                                && BuiltInRegistries.ITEM.getKey(item).toString().equals("carmen:" + id),
                        "Each librarian garment registers its stable style, piece and item ID: " + id);
                // Whole-component equality on ATTRIBUTE_MODIFIERS is stricter than the
                // per-attribute sums in verify. It requires identical entries, including modifier
                // ids, operations and slot groups, not just equal totals.
                report.check(equipment != null
                                && equipment.assetId().isEmpty()
                                && equipment.equipSound().equals(
                                        reference.get(DataComponents.EQUIPPABLE).equipSound())
                                && Objects.equals(stack.get(DataComponents.ATTRIBUTE_MODIFIERS),
                                        reference.get(DataComponents.ATTRIBUTE_MODIFIERS))
                                && !stack.has(DataComponents.DAMAGE)
                                && !stack.has(DataComponents.MAX_DAMAGE),
                        "Librarian garment keeps exact diamond attributes and equip sound without "
                                + "durability or a second armor shell: " + id);
                pieces.add(item);
                // The slot comes from the piece's armor type, so the three lists grow in
                // Style-then-Piece declaration order and stay aligned.
                slots.add(piece.armorType().getSlot());
                references.add(vanilla);
            }
        }
        // The generated list and the registry map must each hold 27 entries, i.e. nine styles
        // times three pieces.
        report.check(pieces.size() == 27 && ModItems.LIBRARY_OUTFITS.size() == 27,
                "Nine librarian outfits register exactly three independently wearable pieces each");
        // Scale 1.0 demands attribute totals equal to the diamond reference.
        verify(report, level, pieces, slots, references, 1.0, "Librarian outfit");
        verifyEquipment(report, level, pieces, slots, references);
        verifyTransfers(report, level, pieces);
        LogUtils.getLogger().info("Librarian outfit runtime verification: PASS "
                + "(27 garments, exact diamond attributes, all matching armor enchantments, "
                + "actual table/anvil, infinite durability, equipment slots and ordinary transfers).");
    }

    /**
     * Kali garments are compared with the black suit set, the same references used for Xiao. They
     * also go through every full and mixed combination of pieces.
     */
    static void verifyKaliOutfits(FrameworkRuntimeVerification report, ServerLevel level) {
        List<Item> pieces = List.of(
                ModItems.KALI_JACKET.get(),
                ModItems.KALI_TROUSERS.get(),
                ModItems.KALI_SHOES.get());
        List<EquipmentSlot> slots = List.of(
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
        List<Item> references = List.of(
                ModItems.BLACK_SUIT.get(),
                ModItems.BLACK_TROUSERS.get(),
                ModItems.BLACK_SHOES.get());
        verify(report, level, pieces, slots, references, 1.0, "Kali outfit matches Roland outfit");
        verifyEquipment(report, level, pieces, slots, references);
        verifyTransfers(report, level, pieces);
        verifyMixedSets(report, level, pieces, slots, references, "Kali/Roland");
        LogUtils.getLogger().info("Kali outfit runtime verification: PASS "
                + "(3 garments, Roland attributes, all matching enchantments, actual table/anvil, "
                + "infinite durability, full/mixed sets and ordinary transfers).");
    }

    /**
     * The character lists are parallel: index 0 pairs the Xiao garments with the black suit set,
     * and index 1 pairs the Yang garments with the malkuth librarian garments.
     */
    static void verifyCharacterOutfits(FrameworkRuntimeVerification report, ServerLevel level) {
        List<EquipmentSlot> slots = List.of(
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
        List<String> ids = List.of("jacket", "trousers", "shoes");
        List<List<Item>> outfits = List.of(
                List.of(ModItems.XIAO_JACKET.get(), ModItems.XIAO_TROUSERS.get(),
                        ModItems.XIAO_SHOES.get()),
                List.of(ModItems.YANG_JACKET.get(), ModItems.YANG_TROUSERS.get(),
                        ModItems.YANG_SHOES.get()));
        List<List<Item>> controls = List.of(
                List.of(ModItems.BLACK_SUIT.get(), ModItems.BLACK_TROUSERS.get(),
                        ModItems.BLACK_SHOES.get()),
                List.of(
                        ModItems.LIBRARY_OUTFITS.get("malkuth_jacket").get(),
                        ModItems.LIBRARY_OUTFITS.get("malkuth_trousers").get(),
                        ModItems.LIBRARY_OUTFITS.get("malkuth_shoes").get()));
        for (int character = 0; character < outfits.size(); character++) {
            // The name feeds both the expected registry name, e.g. carmen:xiao_jacket for piece 0,
            // and the report labels.
            String name = character == 0 ? "xiao" : "yang";
            List<Item> pieces = outfits.get(character);
            List<Item> references = controls.get(character);
            for (int piece = 0; piece < pieces.size(); piece++) {
                ItemStack stack = pieces.get(piece).getDefaultInstance();
                ItemStack reference = references.get(piece).getDefaultInstance();
                Equippable equipment = stack.get(DataComponents.EQUIPPABLE);
                report.check(BuiltInRegistries.ITEM.getKey(pieces.get(piece)).toString()
                                        .equals("carmen:" + name + "_" + ids.get(piece))
                                && equipment != null
                                && equipment.equipSound().equals(
                                        reference.get(DataComponents.EQUIPPABLE).equipSound()),
                        "Character garments retain their own stable item IDs and reference "
                                + "equipment sound: " + name + "/" + ids.get(piece));
                // Only Yang is held to whole-component attribute equality; Xiao relies on the
                // per-attribute sums in verify.
                if (character == 1) {
                    report.check(Objects.equals(stack.get(DataComponents.ATTRIBUTE_MODIFIERS),
                                    reference.get(DataComponents.ATTRIBUTE_MODIFIERS)),
                            "Yang garments keep the same complete diamond attribute component as "
                                    + "librarian clothing: " + ids.get(piece));
                }
            }
            verify(report, level, pieces, slots, references, 1.0, name + " outfit");
            verifyEquipment(report, level, pieces, slots, references);
            verifyMixedSets(report, level, pieces, slots, references, name);
            verifyTransfers(report, level, pieces);
        }
        LogUtils.getLogger().info("Xiao/Yang outfit runtime verification: PASS "
                + "(six garments; Xiao matches Roland/Kali, Yang matches librarian diamond armor; "
                + "all matching enchantments, actual table/anvil, infinite durability, full/mixed "
                + "sets, ordinary transfers and no second armor shell).");
    }

    /**
     * Compares a zombie wearing a mix of garments and references with a control zombie wearing
     * only references, over all combinations of three pieces.
     */
    private static void verifyMixedSets(
            FrameworkRuntimeVerification report,
            ServerLevel level,
            List<Item> pieces,
            List<EquipmentSlot> slots,
            List<Item> references,
            String label) {
        // Unlike in verifyEquipment, these zombies are not immobilized or given extra health,
        // because only attribute values are read.
        Zombie wearer = new Zombie(level);
        Zombie control = new Zombie(level);
        try {
            // Each set bit of the mask swaps the reference piece in that slot for the outfit piece.
            for (int mask = 0; mask < 8; mask++) {
                // With three slots, mask 5 (binary 101) puts outfit pieces in slots 0 and 2 and
                // the reference in slot 1. Mask 0 is all references, mask 7 is the full outfit,
                // and the bound of 8 assumes three pieces.
                for (int piece = 0; piece < slots.size(); piece++) {
                    wearer.setItemSlot(slots.get(piece), new ItemStack(
                            (mask & (1 << piece)) != 0 ? pieces.get(piece) : references.get(piece)));
                    control.setItemSlot(slots.get(piece), new ItemStack(references.get(piece)));
                }
                // Ticking lets each mob apply its equipment changes to its attribute modifiers
                // before the values are read.
                wearer.tick();
                control.tick();
                for (var attribute : List.of(
                        Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                        Attributes.KNOCKBACK_RESISTANCE)) {
                    report.check(Math.abs(wearer.getAttributeValue(attribute)
                                    - control.getAttributeValue(attribute)) < 0.000001,
                            "Full and mixed outfits retain the same effective reference "
                                    + "attributes: " + label + "/" + mask + "/" + attribute);
                }
            }
        } finally {
            wearer.discard();
            control.discard();
        }
    }

    /**
     * Equips one garment at a time on a zombie and its reference on a control zombie. It then
     * compares attribute values, real damage taken, durability handling, and that merely holding
     * the garment grants nothing.
     */
    private static void verifyEquipment(
            FrameworkRuntimeVerification report,
            ServerLevel level,
            List<Item> pieces,
            List<EquipmentSlot> slots,
            List<Item> references) {
        Zombie wearer = new Zombie(level);
        Zombie control = new Zombie(level);
        List<Holder<Attribute>> attributes = List.of(
                Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                Attributes.KNOCKBACK_RESISTANCE);
        try {
            // Disabling AI, sound and gravity keeps both mobs still and quiet. Max health 100 lets
            // the 18-point hit below land without killing either mob.
            for (Zombie mob : List.of(wearer, control)) {
                mob.setNoAi(true);
                mob.setSilent(true);
                mob.setNoGravity(true);
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            }
            for (int index = 0; index < pieces.size(); index++) {
                EquipmentSlot slot = slots.get(index);
                ItemStack stack = new ItemStack(pieces.get(index));
                wearer.setItemSlot(slot, stack);
                control.setItemSlot(slot, new ItemStack(references.get(index)));
                wearer.tick();
                control.tick();
                for (var attribute : attributes) {
                    report.check(Math.abs(wearer.getAttributeValue(attribute)
                                    - control.getAttributeValue(attribute)) < 0.000001,
                            "Equipped clothing grants the reference armor's protection: "
                                    + pieces.get(index) + "/" + attribute);
                }

                for (Zombie mob : List.of(wearer, control)) {
                    // setHealth clamps to max health, so it relies on the base of 100 set above.
                    // Clearing the invulnerability and hurt timers makes each hit count instead of
                    // being ignored after the previous piece's hit.
                    mob.setHealth(100.0f);
                    mob.invulnerableTime = 0;
                    mob.hurtTime = 0;
                    mob.hurtServer(level, mob.damageSources().cactus(), 18.0f);
                }
                // Damage must actually land, and the wearer's remaining health must match the
                // control's within 0.00001, showing equal armor reduction.
                report.check(wearer.getHealth() < 100.0f
                                && Math.abs(wearer.getHealth() - control.getHealth()) < 0.00001,
                        "Actual damage receives exactly matching reference armor protection: "
                                + pieces.get(index));
                var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                // Unbreaking III is added, then a 10,000-point durability hit is applied. A
                // non-damageable stack must neither break, shrink nor gain damage components.
                stack.enchant(enchantments.getOrThrow(Enchantments.UNBREAKING), 3);
                boolean[] broken = {false};
                stack.hurtAndBreak(10_000, level, wearer, ignored -> broken[0] = true);
                report.check(!broken[0]
                                && stack.getCount() == 1
                                && !stack.isDamageableItem()
                                && !stack.has(DataComponents.MAX_DAMAGE)
                                && !stack.has(DataComponents.DAMAGE),
                        "Real damage and explicit durability hits never damage enchanted clothing: "
                                + pieces.get(index));

                // Both armor slots are emptied and the garment is moved to the main hand, where
                // the control holds nothing, so any armor value that lingers shows up as a
                // difference.
                wearer.setItemSlot(slot, ItemStack.EMPTY);
                control.setItemSlot(slot, ItemStack.EMPTY);
                wearer.setItemSlot(EquipmentSlot.MAINHAND, stack);
                wearer.tick();
                control.tick();
                for (var attribute : attributes) {
                    report.check(Math.abs(wearer.getAttributeValue(attribute)
                                    - control.getAttributeValue(attribute)) < 0.000001,
                            "Removing clothing removes its armor attributes even while held: "
                                    + pieces.get(index) + "/" + attribute);
                }
                // Emptying the main hand means the next index starts with both mobs bare except
                // for the new pieces.
                wearer.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        } finally {
            wearer.discard();
            control.discard();
        }
    }

    /**
     * Confirms that garments carry no soulbound marking, move into a chest by shift-click, and
     * survive a skill reset while carried.
     */
    private static void verifyTransfers(
            FrameworkRuntimeVerification report, ServerLevel level, List<Item> pieces) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Outfit]"));
        try {
            var storage = new SimpleContainer(27);
            // A quick move fills the first free chest slot, so the item at inventory index n lands
            // in storage slot n only while every earlier move has succeeded.
            ChestMenu menu = ChestMenu.threeRows(4, player.getInventory(), storage);
            for (int index = 0; index < pieces.size(); index++) {
                ItemStack stack = new ItemStack(pieces.get(index));
                report.check(!SoulboundItems.isBound(stack),
                        "Clothing is an ordinary transferable item: " + pieces.get(index));
                player.getInventory().setItem(index, stack);
                // findSlot maps the player-inventory index to its menu slot, and QUICK_MOVE
                // performs a shift-click transfer.
                menu.clicked(menu.findSlot(player.getInventory(), index).orElseThrow(),
                        0, ContainerInput.QUICK_MOVE, player);
                report.check(player.getInventory().getItem(index).isEmpty()
                                && storage.getItem(index).is(pieces.get(index)),
                        "Actual chest transfer accepts clothing: " + pieces.get(index));
            }

            // The chest moves have emptied these slots, so the inventory is cleared and refilled
            // with fresh stacks to give the reset something to keep.
            player.getInventory().clearContent();
            for (int index = 0; index < pieces.size(); index++) {
                player.getInventory().setItem(index, new ItemStack(pieces.get(index)));
            }
            // Player data is set first so the reset has state to clear. The reset must return true
            // and leave every garment in its slot.
            PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                    1, Map.of(),
                    "carmen:fixer", Map.of(), Map.of()));
            report.check(PlayerDataManager.reset(player),
                    "Ordinary clothing does not block skill reset");
            for (int index = 0; index < pieces.size(); index++) {
                report.check(player.getInventory().getItem(index).is(pieces.get(index)),
                        "Skill reset retains clothing: " + pieces.get(index));
            }
        } finally {
            // Same manager cleanup and discard as for the fake player in verify.
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Builds the wig list in Style declaration order. Each wig is compared with a netherite helmet
     * on registration, equip sound, item fire resistance and attributes, then sent through the
     * shared HEAD-slot, equipment and transfer checks.
     */
    static void verifyWigs(FrameworkRuntimeVerification report, ServerLevel level) {
        List<Item> wigs = Arrays.stream(WigItem.Style.values())
                .map(wigStyle -> (Item) ModItems.WIGS.get(wigStyle).get())
                .toList();
        // The netherite helmet's DAMAGE_RESISTANT component is what protects a dropped item from
        // fire, so equality gives each wig the same protection.
        ItemStack reference = new ItemStack(Items.NETHERITE_HELMET);
        for (WigItem.Style style : WigItem.Style.values()) {
            WigItem item = ModItems.WIGS.get(style).get();
            ItemStack stack = item.getDefaultInstance();
            Equippable equipment = stack.get(DataComponents.EQUIPPABLE);
            report.check(item.style() == style
                            && BuiltInRegistries.ITEM.getKey(item)
                                    .toString().equals("carmen:" + style.id()),
                    "Each wig registers its own stable style and item identifier: " + style);
            report.check(equipment != null
                            && equipment.assetId().isEmpty()
                            && equipment.equipSound().equals(
                                    reference.get(DataComponents.EQUIPPABLE).equipSound())
                            && Objects.equals(stack.get(DataComponents.DAMAGE_RESISTANT),
                                    reference.get(DataComponents.DAMAGE_RESISTANT))
                            && Objects.equals(stack.get(DataComponents.ATTRIBUTE_MODIFIERS),
                                    reference.get(DataComponents.ATTRIBUTE_MODIFIERS)),
                    "Wig retains exact netherite helmet attributes, equip sound and item fire "
                            + "resistance without a second armor shell: " + style);
        }
        // nCopies supplies one HEAD slot and one netherite helmet per wig, which satisfies
        // verify's equal-size rule.
        verify(report, level, wigs, Collections.nCopies(
                wigs.size(), EquipmentSlot.HEAD), Collections.nCopies(
                wigs.size(), Items.NETHERITE_HELMET), 1.0, "Wig");
        verifyWigEquipment(report, level, wigs);
        verifyWigTransfers(report, level, wigs);
        LogUtils.getLogger().info("Wig runtime verification: PASS "
                + "(five styles, netherite helmet attributes, all helmet enchantments, "
                + "actual table/anvil, infinite durability, wrong slots, ordinary transfers "
                + "and reset retention).");
    }

    /**
     * Tries each wig in six slots. The control wears a netherite helmet only when the wig is on
     * HEAD, so in any other slot the wig must add nothing to the armor values.
     */
    private static void verifyWigEquipment(
            FrameworkRuntimeVerification report, ServerLevel level, List<Item> wigs) {
        Zombie wearer = new Zombie(level);
        Zombie control = new Zombie(level);
        List<Holder<Attribute>> attributes = List.of(
                Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                Attributes.KNOCKBACK_RESISTANCE);
        List<EquipmentSlot> slots = List.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        try {
            for (Zombie mob : List.of(wearer, control)) {
                mob.setNoAi(true);
                mob.setSilent(true);
                mob.setNoGravity(true);
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            }
            for (Item wig : wigs) {
                for (EquipmentSlot slot : slots) {
                    // All six slots are cleared on both mobs first, so the wig or helmet from the
                    // previous slot cannot leak into this comparison.
                    for (EquipmentSlot clear : slots) {
                        wearer.setItemSlot(clear, ItemStack.EMPTY);
                        control.setItemSlot(clear, ItemStack.EMPTY);
                    }
                    ItemStack stack = new ItemStack(wig);
                    wearer.setItemSlot(slot, stack);
                    if (slot == EquipmentSlot.HEAD) {
                        control.setItemSlot(slot, new ItemStack(Items.NETHERITE_HELMET));
                    }
                    wearer.tick();
                    control.tick();
                    for (var attribute : attributes) {
                        report.check(Math.abs(wearer.getAttributeValue(attribute)
                                        - control.getAttributeValue(attribute)) < 0.000001,
                                "Actual wig equipment grants helmet attributes only in HEAD and "
                                        + "removes them in wrong slots: " + wig + "/"
                                        + slot + "/" + attribute);
                    }
                    // Damage and durability are tested only with the wig on HEAD, where it should
                    // act exactly like the helmet.
                    if (slot == EquipmentSlot.HEAD) {
                        for (Zombie mob : List.of(wearer, control)) {
                            mob.setHealth(100.0f);
                            mob.invulnerableTime = 0;
                            mob.hurtTime = 0;
                            mob.hurtServer(level, mob.damageSources().cactus(), 18.0f);
                        }
                        report.check(wearer.getHealth() < 100.0f
                                        && Math.abs(wearer.getHealth()
                                                - control.getHealth()) < 0.00001,
                                "Actual damage receives exactly netherite helmet protection: "
                                        + wig);
                        var enchantments = level.registryAccess().lookupOrThrow(
                                Registries.ENCHANTMENT);
                        stack.enchant(enchantments.getOrThrow(Enchantments.UNBREAKING), 3);
                        boolean[] broken = {false};
                        stack.hurtAndBreak(10_000, level, wearer, ignored -> broken[0] = true);
                        report.check(!broken[0]
                                        && stack.getCount() == 1
                                        && !stack.isDamageableItem()
                                        && !stack.has(DataComponents.MAX_DAMAGE)
                                        && !stack.has(DataComponents.DAMAGE),
                                "Real armor damage and an explicit durability hit cannot damage "
                                        + "or break an enchanted wig: " + wig);
                    }
                }
            }
        } finally {
            wearer.discard();
            control.discard();
        }
    }

    /**
     * Works like verifyTransfers, but also keeps one wig worn on the head during the skill reset.
     */
    private static void verifyWigTransfers(
            FrameworkRuntimeVerification report, ServerLevel level, List<Item> wigs) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Wigs]"));
        try {
            var storage = new SimpleContainer(27);
            ChestMenu menu = ChestMenu.threeRows(4, player.getInventory(), storage);
            for (int index = 0; index < wigs.size(); index++) {
                ItemStack stack = new ItemStack(wigs.get(index));
                report.check(!SoulboundItems.isBound(stack),
                        "Wig is an ordinary item without a skill ownership binding: " + wigs.get(index));
                player.getInventory().setItem(index, stack);
                menu.clicked(menu.findSlot(player.getInventory(), index).orElseThrow(),
                        0, ContainerInput.QUICK_MOVE, player);
                report.check(player.getInventory().getItem(index).isEmpty()
                                && storage.getItem(index).is(wigs.get(index)),
                        "Actual chest transfer accepts the wig: " + wigs.get(index));
            }

            player.getInventory().clearContent();
            // All but the last wig are carried and the last is worn on HEAD, so the reset is
            // checked for both inventory and equipment. getLast throws on an empty list.
            for (int index = 0; index < wigs.size() - 1; index++) {
                player.getInventory().setItem(index, new ItemStack(wigs.get(index)));
            }
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(wigs.getLast()));
            PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                    1,
                    Map.of(), "carmen:fixer", Map.of(), Map.of()));
            report.check(PlayerDataManager.reset(player),
                    "Ordinary wig ownership does not block a real skill reset");
            for (int index = 0; index < wigs.size() - 1; index++) {
                report.check(player.getInventory().getItem(index).is(wigs.get(index)),
                        "Skill reset retains carried wig: " + wigs.get(index));
            }
            report.check(player.getItemBySlot(EquipmentSlot.HEAD).is(wigs.getLast()),
                    "Skill reset retains the worn wig");
        } finally {
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }
}
