// Stand-in for Curios' SlotContext: which curio slot (id, index, cosmetic or not) of which entity.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
