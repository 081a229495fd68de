/*
 * Builds the carmen creative tab, whose title comes from the itemGroup.carmen translation key,
 * whose icon is the CARMEN_CALL item, and whose contents are the items accepted in displayItems.
 * The icon and contents are lambdas run when the game builds the tab, after items are registered,
 * so they can call get() on ModItems holders. The tab shows items in the order they are accepted
 * here.
 */
package dev.carmen.registry;

import dev.carmen.core.weapon.RolandWeapons;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * The tab exists in the game only once TABS is registered on the mod event bus.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "carmen");

    /**
     * The icon is a supplier, so CARMEN_CALL is resolved when the tab first needs it rather than
     * at class load, when the item holder is still unbound.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CARMEN = TABS.register("carmen",
            () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.carmen"))
                    .icon(() -> ModItems.CARMEN_CALL.get().getDefaultInstance()).displayItems((parameters, output) -> {
                        // Accept order is display order; inserting a line here shifts every later
                        // item in the tab. Each item should be accepted once, since the game
                        // rejects the same stack being added twice to a tab.
                        output.accept(ModItems.CARMEN_CALL.get());
                        output.accept(ModItems.CARMEN_BADGE.get());
                        output.accept(ModItems.SKILL_TREE_RESET.get());
                        output.accept(ModItems.K_CORP_AMPULE.get());
                        output.accept(ModItems.U_CORP_PRESERVATION_BOX.get());
                        output.accept(ModItems.HOT_SCALLION_PANCAKE.get());
                        output.accept(ModItems.WELL_CHEERS_SODA.get());
                        output.accept(ModItems.DRY_CHICKEN_BREAST.get());
                        output.accept(ModItems.JUICY_CHICKEN_DRUMETTE.get());
                        output.accept(ModItems.EUNBONG_FRIED_CHICKEN_BUCKET.get());
                        output.accept(ModItems.SARDINE_WHALE_ICE_CREAM.get());
                        output.accept(ModItems.N_CORP_CANNED_EXPERIENCE.get());
                        output.accept(ModItems.R_CORP_PAGER.get());
                        output.accept(ModItems.BLOODSTAINED_SCORE.get());
                        // The outfit pieces go by set, each set listed top to bottom as jacket or
                        // suit, trousers, then shoes.
                        output.accept(ModItems.BLACK_SILENCE_GLOVES.get());
                        output.accept(ModItems.BLACK_SILENCE_MASK.get());
                        output.accept(ModItems.BLACK_SUIT.get());
                        output.accept(ModItems.BLACK_TROUSERS.get());
                        output.accept(ModItems.BLACK_SHOES.get());
                        output.accept(ModItems.KALI_JACKET.get());
                        output.accept(ModItems.KALI_TROUSERS.get());
                        output.accept(ModItems.KALI_SHOES.get());
                        output.accept(ModItems.XIAO_JACKET.get());
                        output.accept(ModItems.XIAO_TROUSERS.get());
                        output.accept(ModItems.XIAO_SHOES.get());
                        output.accept(ModItems.YANG_JACKET.get());
                        output.accept(ModItems.YANG_TROUSERS.get());
                        output.accept(ModItems.YANG_SHOES.get());
                        
                        // Adds every value held in LIBRARY_OUTFITS, in that collection's iteration
                        // order rather than an order written in this file.
                        ModItems.LIBRARY_OUTFITS.values().forEach(item -> output.accept(item.get()));
                        output.accept(ModItems.MIMICRY_CHESTPLATE.get());
                        output.accept(ModItems.MIMICRY_LEGGINGS.get());
                        output.accept(ModItems.MIMICRY_BOOTS.get());
                        // Wigs are grouped apart from the outfits they go with.
                        output.accept(ModItems.BLACK_FIXER_WIG.get());
                        output.accept(ModItems.XIAO_WIG.get());
                        output.accept(ModItems.YANG_WIG.get());
                        output.accept(ModItems.KALI_WIG.get());
                        output.accept(ModItems.ARGALIA_WIG.get());
                        // Each id in RolandWeapons.IDS is looked up and dereferenced at once, so
                        // every id needs a matching entry in ROLAND_WEAPONS; the weapons follow
                        // the order of IDS.
                        for (final String id : RolandWeapons.IDS) {
                            output.accept(ModItems.ROLAND_WEAPONS.get(id).get());
                        }
                        output.accept(ModItems.MIMICRY.get());
                        output.accept(ModItems.LONG_SHENG_JIU_ZI.get());
                        output.accept(ModItems.YANG_SWORD.get());
                        // The invitation items are kept together so they sit side by side in the
                        // tab.
                        output.accept(ModItems.PAST_INVITATION.get());
                        output.accept(ModItems.FINALE_INVITATION.get());
                        output.accept(ModItems.FIERY_INVITATION.get());
                        output.accept(ModItems.BASIC_INVITATION.get());
                        output.accept(ModItems.MIDNIGHT_CLEANUP.get());
                        output.accept(ModItems.HUNTING_BOUNTY.get());
                        output.accept(ModItems.NIHIL_PERFORMANCE.get());
                        output.accept(ModItems.HAPPINESS_FIST.get());
                        output.accept(ModItems.BENEVOLENCE_RAY.get());
                        output.accept(ModItems.JUSTICE_SWORD.get());
                        output.accept(ModItems.COURAGE_HEART.get());
                        output.accept(ModItems.TAILOR_INVITATION.get());
                        output.accept(ModItems.SPECIAL_FABRIC.get());
                        output.accept(ModItems.NUOVO_TAILORING_STATION.get());
                        output.accept(ModItems.SWEEPER_FLUID.get());
                        output.accept(ModItems.SWEEPER_TANK.get());
                        output.accept(ModItems.UNKNOWN_HAIR_COUPON.get());
                        output.accept(ModItems.BARGAIN_HAIR_COUPON.get());
                        output.accept(ModItems.REVENGE_BOOK.get());
                        output.accept(ModItems.LIU_ASSOCIATION_COAT.get());
                        output.accept(ModItems.CRAVING_HEART.get());
                        output.accept(ModItems.FLUORESCENT_BRACELET.get());
                        output.accept(ModItems.ABNORMALITY_BOOK.get());
                        // The page items follow the book items, grouped in one run.
                        output.accept(ModItems.HUNTING_TARGET_PAGE.get());
                        output.accept(ModItems.SCAR_PAGE.get());
                        output.accept(ModItems.PREDATORY_INSTINCT_PAGE.get());
                        output.accept(ModItems.FEROCIOUS_CLAWS_PAGE.get());
                        output.accept(ModItems.BENEVOLENCE_PAGE.get());
                        output.accept(ModItems.SWORD_OF_TEARS_PAGE.get());
                        output.accept(ModItems.HAPPINESS_PAGE.get());
                        output.accept(ModItems.VENOM_PAGE.get());
                        output.accept(ModItems.MAGICAL_GIRLS_PAGE.get());
                        // Discs come next, then the block items close the list.
                        output.accept(ModItems.RED_MIST_DISC.get());
                        output.accept(ModItems.PIANIST_DISC.get());
                        output.accept(ModItems.ARGALIA_DISC.get());
                        output.accept(ModItems.IRON_LOTUS_DISC.get());
                        output.accept(ModItems.BOOK_PILE.get());
                        output.accept(ModItems.SCORCHED_CITY_BRICKS.get());
                        output.accept(ModItems.EMBER_CRACKED_CITY_BRICKS.get());
                        // Last entry; anything appended after it appears at the end of the tab.
                        output.accept(ModItems.TEST_LIGHT_FRAGMENT.get());
                    }).build());

    /**
     * Holds only static registrations, so no instances.
     */
    private ModCreativeTabs() {
    }
}
