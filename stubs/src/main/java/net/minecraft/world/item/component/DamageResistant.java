// Stand-in for Minecraft's DamageResistant component: the damage types an item entity is not hurt by.
package net.minecraft.world.item.component;

import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public record DamageResistant(TagKey<DamageType> types) {
}
