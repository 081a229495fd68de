/*
 * Registers the NothingThereEntity type in the "carmen" entity deferred register and supplies its
 * attribute set. register must be given the event bus so the deferred entries are created. The
 * attribute listener runs later, during EntityAttributeCreationEvent, when the holder can be
 * resolved.
 */
package dev.carmen.registry;

import dev.carmen.core.abnormality.NothingThereRules;
import dev.carmen.entity.NothingThereEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModAbnormalities {
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("carmen");
    /**
     * The hitbox width is NothingThereRules.MAX[0] minus MIN[0], and the height is MAX[1].
     * Tracking range is 12, and updateInterval(1) sends position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NothingThereEntity>> NOTHING_THERE =
            ENTITIES.registerEntityType("nothing_there", NothingThereEntity::new, MobCategory.MONSTER,
                    b -> b.sized((float)(NothingThereRules.MAX[0]-NothingThereRules.MIN[0]), (float)NothingThereRules.MAX[1])
                            .eyeHeight(2.1F).clientTrackingRange(12).updateInterval(1));
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        // NOTHING_THERE.get() is only valid after registration, which is why it is deferred into
        // this event listener.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(NOTHING_THERE.get(), NothingThereEntity.createAttributes().build()));
    }
    private ModAbnormalities() {}
}
