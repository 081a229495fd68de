/*
 * Registers the sweeper as a monster entity type in the "carmen" namespace. register(bus) attaches
 * the deferred register and supplies its attributes, so it must be called during mod setup.
 */
package dev.carmen.registry;

import dev.carmen.entity.SweeperEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSweeperEntities {
    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("carmen");

    /**
     * Unlike the rabbit squad, no noLootTable call is made, so deaths use the entity's default
     * loot table id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SweeperEntity>> SWEEPER =
            ENTITIES.registerEntityType("sweeper", (type, level) -> new SweeperEntity(type, level),
                    MobCategory.MONSTER, builder -> builder.sized(0.9F, 2.053125F).eyeHeight(1.55F)
                            .clientTrackingRange(12).updateInterval(1));

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        // The same attribute wiring as the summon registry, resolved once entity registration has
        // finished.
        bus.addListener((EntityAttributeCreationEvent event) ->
                event.put(SWEEPER.get(), SweeperEntity.createAttributes().build()));
    }

    private ModSweeperEntities() {
    }
}
