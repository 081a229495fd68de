/*
 * Registers the single carnival entity type in its own DeferredRegister under the carmen namespace
 * and supplies its attributes when the attribute event fires; register must be handed the mod
 * event bus for either to happen.
 */
package dev.carmen.registry;

import dev.carmen.entity.CarnivalEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCarnivalEntities {
    /**
     * A second register for the same namespace, so its ids must not clash with any registered in
     * ModBossEntities.
     */
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("carmen");

    /**
     * 1.2 wide, 3.0 high with eyes at 2.3; noLootTable is not called, so the default loot table
     * stays.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarnivalEntity>> CARNIVAL =
            ENTITIES.registerEntityType(
                    "carnival",
                    CarnivalEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(1.2F, 3.0F)
                            .eyeHeight(2.3F).clientTrackingRange(12).updateInterval(1)
                              );

    public static void register(final IEventBus bus) {
        ENTITIES.register(bus);
        // Runs only when the event fires, after registration, so CARNIVAL.get() resolves.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(CARNIVAL.get(),
                CarnivalEntity.createAttributes().build()));
    }

    private ModCarnivalEntities() {
    }
}
