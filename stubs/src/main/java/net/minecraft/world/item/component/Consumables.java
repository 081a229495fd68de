// Stand-in for Minecraft's Consumables: the default eating and drinking consumables.
package net.minecraft.world.item.component;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemUseAnimation;

public final class Consumables {
    public static final Consumable DEFAULT_FOOD = defaultFood().build();
    public static final Consumable DEFAULT_DRINK = Consumable.builder().animation(ItemUseAnimation.DRINK).sound(SoundEvents.GENERIC_DRINK)
            .hasConsumeParticles(false).build();

    private Consumables() {}

    public static Consumable.Builder defaultFood() { return Consumable.builder().consumeSeconds(1.6F).animation(ItemUseAnimation.EAT); }
}
