/*
 * Registers the tailoring and abnormality book menu types in the "carmen" namespace. Each type
 * builds its menu through the menu's constructor reference, and both are enabled under the vanilla
 * feature flag set.
 */
package dev.carmen.registry;

import dev.carmen.inventory.AbnormalityBookMenu;
import dev.carmen.inventory.TailoringMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> TYPES =
            DeferredRegister.create(Registries.MENU, "carmen");
    public static final DeferredHolder<MenuType<?>, MenuType<TailoringMenu>> TAILORING =
            TYPES.register("tailoring", () -> new MenuType<>(TailoringMenu::new, FeatureFlags.VANILLA_SET));
    public static final DeferredHolder<MenuType<?>, MenuType<AbnormalityBookMenu>> ABNORMALITY_BOOK =
            TYPES.register("abnormality_book",
                    () -> new MenuType<>(AbnormalityBookMenu::new, FeatureFlags.VANILLA_SET));

    private ModMenus() {}
}
