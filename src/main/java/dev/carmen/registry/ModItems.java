/*
 * Declares every item of the "carmen" namespace in one deferred item register, as static fields
 * that hold DeferredItem handles rather than the items themselves. Each registerItem call pairs a
 * factory that builds the item class from Item.Properties with an optional operator that first
 * adds stack size, food, durability, jukebox or lore components. Private helpers build the
 * repeating families: abnormality pages, paired weapons, wigs and library outfits. The maps
 * ROLAND_WEAPONS, WIGS and LIBRARY_OUTFITS give lookup by id or style over some of those handles.
 * Static fields initialise in textual order, so ITEMS must stay first and each map must come after
 * the fields it lists.
 */
package dev.carmen.registry;

import dev.carmen.core.text.KeybindText;
import dev.carmen.item.AbnormalityBookItem;
import dev.carmen.item.AllasWorkshopItem;
import dev.carmen.item.BargainHairCouponItem;
import dev.carmen.item.BasicInvitationItem;
import dev.carmen.item.BlackSilenceGlovesItem;
import dev.carmen.item.BlackSilenceMaskItem;
import dev.carmen.item.BloodstainedScoreItem;
import dev.carmen.item.CarmenBadgeItem;
import dev.carmen.item.CarmenCallItem;
import dev.carmen.item.FieryInvitationItem;
import dev.carmen.item.FinaleInvitationItem;
import dev.carmen.item.HuntingBountyItem;
import dev.carmen.item.KCorpAmpuleItem;
import dev.carmen.item.LibraryOutfitItem;
import dev.carmen.item.MidnightCleanupItem;
import dev.carmen.item.MimicryArmorItem;
import dev.carmen.item.NCorpCannedExperienceItem;
import dev.carmen.item.NihilMechanismItem;
import dev.carmen.item.NihilPerformanceItem;
import dev.carmen.item.PairedModelWeaponItem;
import dev.carmen.item.PastInvitationItem;
import dev.carmen.item.RCorpPagerItem;
import dev.carmen.item.RolandModelWeaponItem;
import dev.carmen.item.RolandOutfitItem;
import dev.carmen.item.SkillTreeResetItem;
import dev.carmen.item.SkillWeaponItem;
import dev.carmen.item.SweeperTankItem;
import dev.carmen.item.TailorInvitationItem;
import dev.carmen.item.TestLightFragmentItem;
import dev.carmen.item.UCorpPreservationBoxItem;
import dev.carmen.item.UnknownHairCouponItem;
import dev.carmen.item.WellCheersSodaItem;
import dev.carmen.item.WheelsIndustryItem;
import dev.carmen.item.WigItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.equipment.ArmorType;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Every registry name below becomes "carmen:<name>", so "r_corp_pager" becomes
     * carmen:r_corp_pager. The lore translation keys repeat that name by hand as literal strings,
     * so renaming an item means renaming its lore key too.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("carmen");

    /**
     * registerSimpleBlockItem creates a plain BlockItem under the registry name of the block it
     * places, so the id comes from the ModBlocks handle, not from a string here.
     */
    public static final DeferredItem<BlockItem> NUOVO_TAILORING_STATION =
            ITEMS.registerSimpleBlockItem(ModBlocks.NUOVO_TAILORING_STATION);
    public static final DeferredItem<BlockItem> BOOK_PILE =
            ITEMS.registerSimpleBlockItem(ModBlocks.BOOK_PILE);

    /**
     * 시티 브릭 블록 아이템.
     */
    public static final DeferredItem<BlockItem> SCORCHED_CITY_BRICKS =
            ITEMS.registerSimpleBlockItem(ModBlocks.SCORCHED_CITY_BRICKS);
    public static final DeferredItem<BlockItem> EMBER_CRACKED_CITY_BRICKS =
            ITEMS.registerSimpleBlockItem(ModBlocks.EMBER_CRACKED_CITY_BRICKS);

    // ---------------------------------------------------------------------
    // Consumables
    // ---------------------------------------------------------------------

    /** R-Corp. pager with a lore line. */
    public static final DeferredItem<Item> R_CORP_PAGER =
            ITEMS.registerItem("r_corp_pager", RCorpPagerItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.r_corp_pager.description")
                    )))
            );

    /** N-Corp. canned experience: consumed like food. */
    public static final DeferredItem<Item> N_CORP_CANNED_EXPERIENCE =
            ITEMS.registerItem("n_corp_canned_experience", NCorpCannedExperienceItem::new, props -> props
                    .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_FOOD)
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.n_corp_canned_experience.description")
                    )))
            );

    /** U-Corp. preservation box. */
    public static final DeferredItem<Item> U_CORP_PRESERVATION_BOX =
            ITEMS.registerItem("u_corp_preservation_box", UCorpPreservationBoxItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.u_corp_preservation_box.description")
                    )))
            );

    // 음식 아이템들
    public static final DeferredItem<Item> HOT_SCALLION_PANCAKE = ITEMS.registerItem("hot_scallion_pancake", Item::new, p -> p.food(new FoodProperties(10, 10f, false)));
    /**
     * Each FoodProperties is (nutrition, saturation, canAlwaysEat). This one restores 6 hunger
     * points and 6 saturation, and false means it cannot be eaten on a full hunger bar.
     * Properties.food also installs the default food consumable, so these plain foods need no
     * CONSUMABLE component of their own.
     */
    public static final DeferredItem<Item> DRY_CHICKEN_BREAST = ITEMS.registerItem("dry_chicken_breast", Item::new, p -> p.food(new FoodProperties(6, 6f, false)));
    public static final DeferredItem<Item> JUICY_CHICKEN_DRUMETTE = ITEMS.registerItem("juicy_chicken_drumette", Item::new, p -> p.food(new FoodProperties(6, 6f, false)));
    public static final DeferredItem<Item> EUNBONG_FRIED_CHICKEN_BUCKET = ITEMS.registerItem("eunbong_fried_chicken_bucket", Item::new, p -> p.food(new FoodProperties(10, 10f, false)));
    /**
     * Call order matters here. food(...) first installs the default food consumable, and the
     * CONSUMABLE component set after it replaces that with defaultFood() plus a nausea effect;
     * swapping the two calls would let food(...) overwrite the effect. The effect lasts 120 ticks,
     * which is six seconds at 20 ticks per second, at amplifier 0, which is level I.
     */
    public static final DeferredItem<Item> SARDINE_WHALE_ICE_CREAM = ITEMS.registerItem("sardine_whale_ice_cream", Item::new, p -> p
            .food(new FoodProperties(8, 6f, false))
            .component(DataComponents.CONSUMABLE, Consumables.defaultFood()
                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                            new MobEffectInstance(MobEffects.NAUSEA, 120, 0)
                    ))
                    .build()
            )
    );
    /**
     * As with the ice cream, the later DEFAULT_DRINK consumable replaces the food consumable that
     * food(...) set. The soda is drunk rather than eaten, but it still gives 4 nutrition and 2
     * saturation.
     */
    public static final DeferredItem<Item> WELL_CHEERS_SODA = ITEMS.registerItem("well_cheers_soda", WellCheersSodaItem::new, p -> p
            .food(new FoodProperties(4, 2f, false))
            .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK)
            .component(DataComponents.LORE, new ItemLore(List.of(
                    Component.translatable("item.carmen.well_cheers_soda.description")
            )))
    );

    // K-Corp. ampule
    public static final DeferredItem<Item> K_CORP_AMPULE =
            ITEMS.registerItem("k_corp_ampule", KCorpAmpuleItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.k_corp_ampule.description")
                    )))
            );

    // --- Jukebox discs ---
    public static final DeferredItem<Item> IRON_LOTUS_DISC =
            ITEMS.registerItem("iron_lotus_disc", Item::new, p -> p.stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, Identifier.parse("carmen:iron_lotus"))));
    /**
     * Each disc stacks to one and names its song by a resource key in the data-driven jukebox song
     * registry. A song definition must therefore exist under the same id, here carmen:argalia.
     */
    public static final DeferredItem<Item> ARGALIA_DISC =
            ITEMS.registerItem("argalia_disc", Item::new, p -> p.stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, Identifier.parse("carmen:argalia"))));

    public static final DeferredItem<Item> PIANIST_DISC =
            ITEMS.registerItem("pianist_disc", Item::new, p -> p.stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, Identifier.parse("carmen:pianist"))));
    public static final DeferredItem<Item> RED_MIST_DISC =
            ITEMS.registerItem("red_mist_disc", Item::new, p -> p.stacksTo(1)
                    .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, Identifier.parse("carmen:red_mist"))));

    // 초대장
    public static final DeferredItem<BasicInvitationItem> BASIC_INVITATION =
            ITEMS.registerItem("basic_invitation", BasicInvitationItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.basic_invitation.description")
                    )))
            );

    /**
     * ItemLore takes a list of components and shows one tooltip line per entry, in list order.
     * Translatable components resolve against the language files when displayed, so a missing key
     * shows as the raw key text.
     */
    public static final DeferredItem<Item> MIDNIGHT_CLEANUP =
            ITEMS.registerItem("midnight_cleanup", MidnightCleanupItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.midnight_cleanup.description")
                    )))
            );

    public static final DeferredItem<Item> TAILOR_INVITATION =
            ITEMS.registerItem("tailor_invitation", TailorInvitationItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.tailor_invitation.description")
                    )))
            );

    // 현상수배지
    public static final DeferredItem<Item> HUNTING_BOUNTY =
            ITEMS.registerItem("hunting_bounty", HuntingBountyItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.hunting_bounty.description")
                    )))
            );

    public static final DeferredItem<Item> NIHIL_PERFORMANCE =
            ITEMS.registerItem("nihil_performance", NihilPerformanceItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.nihil_performance.description")
                    )))
            );

    /**
     * The four Nihil mechanisms share NihilMechanismItem and differ only by the Kind passed to its
     * constructor. The factory receives properties already shaped by the operator, here limited to
     * one per stack.
     */
    public static final DeferredItem<Item> HAPPINESS_FIST =
            ITEMS.registerItem("happiness_fist", p -> new NihilMechanismItem(p, NihilMechanismItem.Kind.HAPPINESS_FIST), p -> p.stacksTo(1));
    public static final DeferredItem<Item> BENEVOLENCE_RAY =
            ITEMS.registerItem("benevolence_ray", p -> new NihilMechanismItem(p, NihilMechanismItem.Kind.BENEVOLENCE_RAY), p -> p.stacksTo(1));
    /**
     * durability(4) sets a maximum damage of 4 and also forces the stack size to 1, so unlike its
     * siblings this item needs no stacksTo call.
     */
    public static final DeferredItem<Item> JUSTICE_SWORD =
            ITEMS.registerItem("justice_sword", p -> new NihilMechanismItem(p, NihilMechanismItem.Kind.JUSTICE_SWORD), p -> p.durability(4));
    public static final DeferredItem<Item> COURAGE_HEART =
            ITEMS.registerItem("courage_heart", p -> new NihilMechanismItem(p, NihilMechanismItem.Kind.COURAGE_HEART), p -> p.stacksTo(1));

    /**
     * The single-argument registerItem uses default properties: a stack size of 64, no lore and no
     * other components.
     */
    public static final DeferredItem<Item> SPECIAL_FABRIC = ITEMS.registerItem("special_fabric", Item::new);

    // --- Sweeper Unit ---
    public static final DeferredItem<Item> SWEEPER_FLUID =
            ITEMS.registerItem("sweeper_fluid", Item::new, p -> p
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.sweeper_fluid.description")
                    )))
            );

    /**
     * The two lore entries become two tooltip lines: the description first, then the refill line.
     */
    public static final DeferredItem<Item> SWEEPER_TANK =
            ITEMS.registerItem("sweeper_tank", SweeperTankItem::new, p -> p
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.sweeper_tank.description"),
                            Component.translatable("item.carmen.sweeper_tank.refill")
                    )))
            );

    // --- Hair Coupons ---
    public static final DeferredItem<Item> UNKNOWN_HAIR_COUPON =
            ITEMS.registerItem("unknown_hair_coupon", UnknownHairCouponItem::new, p -> p
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.unknown_hair_coupon.description")
                    )))
            );

    public static final DeferredItem<Item> BARGAIN_HAIR_COUPON =
            ITEMS.registerItem("bargain_hair_coupon", BargainHairCouponItem::new, p -> p
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.bargain_hair_coupon.description")
                    )))
            );

    // 원한의 책
    public static final DeferredItem<Item> REVENGE_BOOK = ITEMS.registerItem("revenge_book", Item::new, p -> p.stacksTo(1)
            .component(DataComponents.LORE, new ItemLore(List.of(
                    Component.translatable("item.carmen.revenge_book.description")
            )))
    );

    // --- Invitations ---
    public static final DeferredItem<Item> PAST_INVITATION =
            ITEMS.registerItem("past_invitation", PastInvitationItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.past_invitation.description")
                    )))
            );

    public static final DeferredItem<Item> FINALE_INVITATION =
            ITEMS.registerItem("finale_invitation", FinaleInvitationItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.finale_invitation.description")
                    )))
            );
    public static final DeferredItem<Item> FIERY_INVITATION =
            ITEMS.registerItem("fiery_invitation", FieryInvitationItem::new, props -> props
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.fiery_invitation.description")
                    )))
            );


    // --- Craving / Ego gear ---
    public static final DeferredItem<Item> LIU_ASSOCIATION_COAT =
            ITEMS.registerItem("liu_association_coat", Item::new, props -> props
                    .stacksTo(1)
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.liu_association_coat.description")
                    )))
            );

    public static final DeferredItem<Item> CRAVING_HEART =
            ITEMS.registerItem("craving_heart", Item::new, props -> props
                    .stacksTo(1)
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.craving_heart.description")
                    )))
            );

    // --- Abnormality / Skill Weapons ---
    public static final DeferredItem<Item> MIMICRY =
            ITEMS.registerItem("mimicry", SkillWeaponItem::new);

    /** 이상체 책 */
    public static final DeferredItem<Item> ABNORMALITY_BOOK =
            ITEMS.registerItem("abnormality_book", AbnormalityBookItem::new, props -> props
                    .stacksTo(1)
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            KeybindText.translatable("item.carmen.abnormality_book.description")
                    )))
            );

    /**
     * 이상체 페이지.
     */
    public static final DeferredItem<Item> HUNTING_TARGET_PAGE = abnormalityPage("hunting_target_page");
    /**
     * The one-argument helper files the page under the "scars" category and adds its own
     * description line; see abnormalityPage below.
     */
    public static final DeferredItem<Item> SCAR_PAGE = abnormalityPage("scar_page");
    public static final DeferredItem<Item> PREDATORY_INSTINCT_PAGE = abnormalityPage("predatory_instinct_page");
    public static final DeferredItem<Item> FEROCIOUS_CLAWS_PAGE = abnormalityPage("ferocious_claws_page");

    /**
     * These pass the "nihil" category explicitly, so their first lore line uses the key
     * item.carmen.abnormality_page.nihil.
     */
    public static final DeferredItem<Item> BENEVOLENCE_PAGE = abnormalityPage("benevolence_page", "nihil", true);
    public static final DeferredItem<Item> SWORD_OF_TEARS_PAGE = abnormalityPage("sword_of_tears_page", "nihil", true);
    public static final DeferredItem<Item> HAPPINESS_PAGE = abnormalityPage("happiness_page", "nihil", true);
    public static final DeferredItem<Item> VENOM_PAGE = abnormalityPage("venom_page", "nihil", true);

    /**
     * The "nihil_ego" category gives the first lore line the key
     * item.carmen.abnormality_page.nihil_ego, shared with no other page here.
     */
    public static final DeferredItem<Item> MAGICAL_GIRLS_PAGE = abnormalityPage("magical_girls_page", "nihil_ego", true);

    /**
     * "형광빛 팔찌".
     */
    public static final DeferredItem<Item> FLUORESCENT_BRACELET =
            ITEMS.registerItem("fluorescent_bracelet", Item::new, props -> props
                    .stacksTo(1)
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.fluorescent_bracelet.description")
                    )))
            );

    /**
     * SkillWeaponItem is registered with no operator, so it gets default properties; nothing is
     * added to them here.
     */
    public static final DeferredItem<Item> YANG_SWORD =
            ITEMS.registerItem("yang_sword", SkillWeaponItem::new);

    public static final DeferredItem<Item> LONG_SHENG_JIU_ZI =
            ITEMS.registerItem("long_sheng_jiu_zi", SkillWeaponItem::new);

    /**
     * paired builds a PairedModelWeaponItem whose second argument is carmen:durandal_sheath,
     * assembled from the fixed namespace and the sheath path.
     */
    public static final DeferredItem<Item> DURANDAL =
            paired("durandal", "durandal_sheath");

    /**
     * This one is registered inline rather than through paired, but the result matches.
     * Identifier.parse splits "carmen:zelkova_workshop_hammer" at the colon into the same
     * namespace and path that paired("zelkova_workshop", "zelkova_workshop_hammer") would build.
     */
    public static final DeferredItem<Item> ZELKOVA_WORKSHOP =
            ITEMS.registerItem("zelkova_workshop", p -> new PairedModelWeaponItem(p, Identifier.parse("carmen:zelkova_workshop_hammer")));
    /**
     * Wheels Industry, Allas Workshop and Old Boys Workshop use their own item classes instead of
     * PairedModelWeaponItem, and get default properties.
     */
    public static final DeferredItem<Item> WHEELS_INDUSTRY =
            ITEMS.registerItem("wheels_industry", WheelsIndustryItem::new);

    public static final DeferredItem<Item> CRYSTAL_ATELIER =
            paired("crystal_atelier", "crystal_left");

    public static final DeferredItem<Item> LOGIC_ATELIER =
            paired("logic_atelier", "logic_revolver");

    public static final DeferredItem<Item> RANGA_WORKSHOP =
            paired("ranga_workshop", "ranga_gauntlet");

    public static final DeferredItem<Item> MOOK_WORKSHOP =
            paired("mook_workshop", "mook_sheath");

    public static final DeferredItem<Item> ALLAS_WORKSHOP =
            ITEMS.registerItem("allas_workshop", AllasWorkshopItem::new);

    public static final DeferredItem<Item> OLD_BOYS_WORKSHOP =
            ITEMS.registerItem("old_boys_workshop", RolandModelWeaponItem::new);

    /**
     * Each key repeats its item's registry name, so a lookup by id reaches the same handle as the
     * field. The map must stay below every field it lists: a field declared later would still be
     * null here, and Map.of throws on a null value. Map.of also rejects duplicate keys, has no
     * fixed iteration order and is immutable. Its overloads stop at ten pairs, so with nine
     * entries one more fits before Map.ofEntries is needed.
     */
    public static final Map<String, DeferredItem<Item>> ROLAND_WEAPONS = Map.of(
            "durandal", DURANDAL,
            "wheels_industry", WHEELS_INDUSTRY,
            "crystal_atelier", CRYSTAL_ATELIER,
            "logic_atelier", LOGIC_ATELIER,
            "ranga_workshop", RANGA_WORKSHOP,
            "mook_workshop", MOOK_WORKSHOP,
            "allas_workshop", ALLAS_WORKSHOP,
            "old_boys_workshop", OLD_BOYS_WORKSHOP,
            "zelkova_workshop", ZELKOVA_WORKSHOP
    );

    /**
     * This is the shorthand used by the four scar pages: the "scars" category plus the use
     * description line.
     */
    private static DeferredItem<Item> abnormalityPage(String id) {
        return abnormalityPage(id, "scars", true);
    }

    // Lore: category line, then the page's own description when requested.
    private static DeferredItem<Item> abnormalityPage(String id, String categoryId, boolean hasUseDescription) {
        // The lore list is built now, during class initialisation, and captured by the property
        // lambda. Entries go in display order. For example, abnormalityPage("venom_page", "nihil",
        // true) yields the keys item.carmen.abnormality_page.nihil and then
        // item.carmen.venom_page.description.
        ArrayList<Component> lore = new ArrayList<>();
        lore.add(Component.translatable("item.carmen.abnormality_page." + categoryId));
        // With false, only the category line remains. Every call in this class passes true.
        if (hasUseDescription) {
            // The description line is built with KeybindText rather than Component, as are the
            // abnormality book and black silence gloves descriptions.
            lore.add(KeybindText.translatable("item.carmen." + id + ".description"));
        }
        // The page id is used directly as the registry name, so it must be unique among all names
        // in ITEMS.
        return ITEMS.registerItem(id, Item::new, props -> props
                .component(DataComponents.LORE, new ItemLore(lore))
        );
    }

    /**
     * The first argument is the registry name, and the second is only a path that is placed in the
     * carmen namespace. For example, paired("mook_workshop", "mook_sheath") registers
     * carmen:mook_workshop, which holds carmen:mook_sheath. No operator is given, so the
     * properties stay at their defaults.
     */
    private static DeferredItem<Item> paired(String path, String sheathPath) {
        return ITEMS.registerItem(path, p -> new PairedModelWeaponItem(p, Identifier.fromNamespaceAndPath("carmen", sheathPath)));
    }

    /**
     * The gloves stack to one and build their lore line through KeybindText, unlike the mask
     * below, which uses a plain translatable component.
     */
    public static final DeferredItem<Item> BLACK_SILENCE_GLOVES =
        ITEMS.registerItem("black_silence_gloves", BlackSilenceGlovesItem::new, props -> props
            .stacksTo(1)
            .component(DataComponents.LORE, new ItemLore(List.of(
                KeybindText.translatable("item.carmen.black_silence_gloves.description")
            )))
        );

    // 블랙 사일런스 마스크
    public static final DeferredItem<Item> BLACK_SILENCE_MASK =
        ITEMS.registerItem("black_silence_mask", BlackSilenceMaskItem::new, props -> props
            .component(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("item.carmen.black_silence_mask.description")
            )))
        );

    // ---------------------------------------------------------------------
    // Roland outfits
    // ---------------------------------------------------------------------
    public static final DeferredItem<Item> BLACK_SUIT =
            ITEMS.registerItem("black_suit", p -> new RolandOutfitItem(p, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> BLACK_TROUSERS =
            ITEMS.registerItem("black_trousers", p -> new RolandOutfitItem(p, ArmorType.LEGGINGS));
    public static final DeferredItem<Item> BLACK_SHOES =
            ITEMS.registerItem("black_shoes", p -> new RolandOutfitItem(p, ArmorType.BOOTS));

    /**
     * The Kali and Xiao pieces use the three-argument constructor, passing a string shared by all
     * three pieces of a set. The black set above uses the two-argument form.
     */
    public static final DeferredItem<Item> KALI_JACKET =
            ITEMS.registerItem("kali_jacket", p -> new RolandOutfitItem(p, ArmorType.CHESTPLATE, "kali_outfit"));
    public static final DeferredItem<Item> KALI_TROUSERS =
            ITEMS.registerItem("kali_trousers", p -> new RolandOutfitItem(p, ArmorType.LEGGINGS, "kali_outfit"));
    public static final DeferredItem<Item> KALI_SHOES =
            ITEMS.registerItem("kali_shoes", p -> new RolandOutfitItem(p, ArmorType.BOOTS, "kali_outfit"));

    public static final DeferredItem<Item> XIAO_JACKET =
            ITEMS.registerItem("xiao_jacket", p -> new RolandOutfitItem(p, ArmorType.CHESTPLATE, "xiao_outfit"));
    public static final DeferredItem<Item> XIAO_TROUSERS =
            ITEMS.registerItem("xiao_trousers", p -> new RolandOutfitItem(p, ArmorType.LEGGINGS, "xiao_outfit"));
    public static final DeferredItem<Item> XIAO_SHOES =
            ITEMS.registerItem("xiao_shoes", p -> new RolandOutfitItem(p, ArmorType.BOOTS, "xiao_outfit"));

    // 다이아 급 의상
    public static final DeferredItem<Item> YANG_JACKET =
        ITEMS.registerItem("yang_jacket", p -> new Item(LibraryOutfitItem.diamondProperties(p, ArmorType.CHESTPLATE)));
    /**
     * Unlike the other outfit sets, the Yang pieces are plain Item instances whose properties pass
     * through LibraryOutfitItem.diamondProperties for the given armor slot. None of the three is a
     * LibraryOutfitItem, and none appears in LIBRARY_OUTFITS.
     */
    public static final DeferredItem<Item> YANG_TROUSERS =
        ITEMS.registerItem("yang_trousers", p -> new Item(LibraryOutfitItem.diamondProperties(p, ArmorType.LEGGINGS)));
    public static final DeferredItem<Item> YANG_SHOES =
        ITEMS.registerItem("yang_shoes", p -> new Item(LibraryOutfitItem.diamondProperties(p, ArmorType.BOOTS)));

    // ---------------------------------------------------------------------
    // Library of Ruina outfits
    // ---------------------------------------------------------------------

    /**
     * One item per outfit style and piece.
     * Ids follow: {style}_{piece}.
     */
    public static final Map<String, DeferredItem<LibraryOutfitItem>> LIBRARY_OUTFITS = libraryOutfits();

    /**
     * One item is registered for every pair of Style and Piece, so the entry count is the number
     * of styles times the number of pieces.
     */
    private static Map<String, DeferredItem<LibraryOutfitItem>> libraryOutfits() {
        LinkedHashMap<String, DeferredItem<LibraryOutfitItem>> byId = new LinkedHashMap<>();
        // Styles form the outer loop, so the LinkedHashMap keeps every piece of the first style
        // before any piece of the second.
        for (LibraryOutfitItem.Style style : LibraryOutfitItem.Style.values()) {
            for (LibraryOutfitItem.Piece piece : LibraryOutfitItem.Piece.values()) {
                // The id is the style id, an underscore, then the piece id: a style id "a" with
                // piece id "b" gives "a_b". Every combination must be unique and must not clash
                // with other names in the register.
                String id = style.id() + "_" + piece.id();
                // Enhanced-for variables are fresh on each iteration, so each factory lambda
                // captures its own style and piece, even though the factory only runs later when
                // the register fires. If two combinations ever produced the same id, put would
                // keep only the later handle.
                byId.put(id, ITEMS.registerItem(id, p -> new LibraryOutfitItem(p, style, piece)));
            }
        }
        // This is an unmodifiable view over the local LinkedHashMap. Callers iterate in
        // registration order but cannot add or remove entries, and no other reference to the
        // backing map escapes.
        return Collections.unmodifiableMap(byId);
    }

    // ---------------------------------------------------------------------
    // Wigs
    // ---------------------------------------------------------------------
    public static final DeferredItem<WigItem> BLACK_FIXER_WIG = wig(WigItem.Style.ROLAND);
    public static final DeferredItem<WigItem> XIAO_WIG = wig(WigItem.Style.XIAO);
    public static final DeferredItem<WigItem> YANG_WIG = wig(WigItem.Style.YANG);
    public static final DeferredItem<WigItem> KALI_WIG = wig(WigItem.Style.KALI);
    public static final DeferredItem<WigItem> ARGALIA_WIG = wig(WigItem.Style.ARGALIA);

    /**
     * The same initialisation rule as ROLAND_WEAPONS applies: the five wig fields above must
     * already be set, or Map.of throws on the null. get returns null for any Style not listed
     * here.
     */
    public static final Map<WigItem.Style, DeferredItem<WigItem>> WIGS = Map.of(
            WigItem.Style.ROLAND, BLACK_FIXER_WIG,
            WigItem.Style.XIAO, XIAO_WIG,
            WigItem.Style.YANG, YANG_WIG,
            WigItem.Style.KALI, KALI_WIG,
            WigItem.Style.ARGALIA, ARGALIA_WIG
    );

    /**
     * The registry name is the style's own id, so wig names come from WigItem.Style rather than
     * from the field names. For example, BLACK_FIXER_WIG is registered under ROLAND's id.
     */
    private static DeferredItem<WigItem> wig(WigItem.Style style) {
        return ITEMS.registerItem(style.id(), p -> new WigItem(p, style));
    }

    // --- 가짜 방어구 ---
    public static final DeferredItem<Item> MIMICRY_CHESTPLATE =
            ITEMS.registerItem("mimicry_chestplate", p -> new MimicryArmorItem(p, ArmorType.CHESTPLATE));

    /**
     * The mimicry set has one MimicryArmorItem per slot, for chest, legs and feet only, each built
     * with default properties.
     */
    public static final DeferredItem<Item> MIMICRY_LEGGINGS =
            ITEMS.registerItem("mimicry_leggings", p -> new MimicryArmorItem(p, ArmorType.LEGGINGS));

    public static final DeferredItem<Item> MIMICRY_BOOTS =
            ITEMS.registerItem("mimicry_boots", p -> new MimicryArmorItem(p, ArmorType.BOOTS));

    // --- Boss summon / utility ---
    public static final DeferredItem<Item> CARMEN_BADGE =
            ITEMS.registerItem("carmen_badge", CarmenBadgeItem::new, p -> p.stacksTo(1));

    /**
     * Like the badge, the call item stacks to one, so each use acts on a single item.
     */
    public static final DeferredItem<Item> CARMEN_CALL =
            ITEMS.registerItem("carmen_call", CarmenCallItem::new, p -> p.stacksTo(1));

    // --- Skill tree reset ---
    public static final DeferredItem<Item> SKILL_TREE_RESET =
            ITEMS.registerItem("skill_tree_reset", SkillTreeResetItem::new, p -> p
                    .stacksTo(16)
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.skill_tree_reset.description")
                    )))
            );

    // --- 피묻은 악보 ---
    public static final DeferredItem<Item> BLOODSTAINED_SCORE =
            ITEMS.registerItem("bloodstained_score", BloodstainedScoreItem::new, p -> p
                    .component(DataComponents.LORE, new ItemLore(List.of(
                            Component.translatable("item.carmen.bloodstained_score.description")
                    )))
            );

    /**
     * stacksTo(64) equals the default stack size, so this operator only states the default
     * explicitly.
     */
    public static final DeferredItem<Item> TEST_LIGHT_FRAGMENT =
            ITEMS.registerItem("test_light_fragment", TestLightFragmentItem::new, p -> p.stacksTo(64));

    /**
     * The private constructor blocks instances; the class only holds static handles and helpers.
     */
    private ModItems() {}
}
