// Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {}

    /** The host records here what EntityAttributeCreationEvent collected. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : vanilla(type);
    }

    /** Plain starting values for the built-in living types. */
    private static AttributeSupplier vanilla(EntityType<?> type) {
        // Types without a branch below get only the shared mob attributes, where Minecraft gives
        // each living type its own supplier. Piglins here share the spider's values, while
        // Minecraft's piglins move at 0.35 and deal 5 attack damage.
        AttributeSupplier.Builder builder = Mob.createMobAttributes();
        if (type == EntityType.PLAYER) {
            builder = LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.1D)
                    .add(Attributes.ATTACK_SPEED).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
        } else if (type == EntityType.COW) {
            builder.add(Attributes.MAX_HEALTH, 10.0D).add(Attributes.MOVEMENT_SPEED, 0.2D);
        } else if (type == EntityType.ZOMBIE) {
            builder.add(Attributes.FOLLOW_RANGE, 35.0D).add(Attributes.MOVEMENT_SPEED, 0.23D).add(Attributes.ATTACK_DAMAGE, 3.0D).add(Attributes.ARMOR, 2.0D);
        } else if (type == EntityType.VILLAGER) {
            builder.add(Attributes.MOVEMENT_SPEED, 0.5D);
        } else if (type == EntityType.WITHER) {
            builder.add(Attributes.MAX_HEALTH, 300.0D).add(Attributes.MOVEMENT_SPEED, 0.6D).add(Attributes.ARMOR, 4.0D);
        } else if (type == EntityType.ENDER_DRAGON) {
            builder.add(Attributes.MAX_HEALTH, 200.0D);
        } else if (type == EntityType.WARDEN) {
            builder.add(Attributes.MAX_HEALTH, 500.0D).add(Attributes.MOVEMENT_SPEED, 0.3D).add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                    .add(Attributes.ATTACK_DAMAGE, 30.0D);
        } else if (type == EntityType.PIGLIN || type == EntityType.SPIDER) {
            builder.add(Attributes.MAX_HEALTH, 16.0D).add(Attributes.MOVEMENT_SPEED, 0.3D);
        } else if (type == EntityType.ARMOR_STAND) {
            builder = LivingEntity.createLivingAttributes();
        }
        return builder.build();
    }
}
