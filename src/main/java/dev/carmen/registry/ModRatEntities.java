/*
 * Registers one rat entity type for each of three hunt variants, with each type's height and eye
 * height taken from its height value. type() maps a variant enum to its registered type.
 * register(bus) attaches the entity register to the bus and gives every variant the same attribute
 * set when the attribute creation event fires.
 */
package dev.carmen.registry;

import dev.carmen.core.boss.RatHuntRules;
import dev.carmen.entity.RatEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRatEntities {
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("carmen");
    public static final DeferredHolder<EntityType<?>, EntityType<RatEntity>> PETE = register(RatHuntRules.Variant.PETE, 1.95F);
    public static final DeferredHolder<EntityType<?>, EntityType<RatEntity>> LENNY =
            register(RatHuntRules.Variant.LENNY, 1.90625F);
    public static final DeferredHolder<EntityType<?>, EntityType<RatEntity>> HAMMER_BRO =
            register(RatHuntRules.Variant.HAMMER_BRO, 1.95F);

    /**
     * Width is fixed at 0.6 and the eyes sit 0.2 below the given height; PETE at 1.95 gets an eye
     * height of 1.75. Entities are tracked within 12 chunks, send updates every tick and have no
     * loot table.
     */
    private static DeferredHolder<EntityType<?>, EntityType<RatEntity>> register(
            RatHuntRules.Variant variant, float height) {
        return ENTITIES.registerEntityType(variant.id(),
                (type, level) -> new RatEntity(type, level, variant),
                MobCategory.MONSTER,
                builder -> builder.sized(0.6F, height).eyeHeight(height - 0.2F)
                        .clientTrackingRange(12).updateInterval(1).noLootTable());
    }

    public static EntityType<RatEntity> type(RatHuntRules.Variant variant) {
        // The switch has no default case, so adding a Variant constant needs a new case here, and
        // a matching holder, before the code compiles.
        return switch (variant) {
            case PETE -> PETE.get();
            case LENNY -> LENNY.get();
            case HAMMER_BRO -> HAMMER_BRO.get();
        };
    }

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        bus.addListener((EntityAttributeCreationEvent event) -> {
            for (var variant : RatHuntRules.Variant.values()) {
                // All variants share one attribute set from RatEntity, built fresh for each type.
                event.put(type(variant), RatEntity.createAttributes().build());
            }
        });
    }

    private ModRatEntities() {}
}
