/*
 * Registers the rabbit squad entity type and a chunk ticket type in the "carmen" namespace through
 * two deferred registers. register(bus) attaches both registers and adds the listener that
 * supplies the entity's attributes; it must run during mod setup, or none of the holders here ever
 * resolve.
 */
package dev.carmen.registry;

import dev.carmen.entity.RabbitSquadEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSummonEntities {
    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("carmen");
    public static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, "carmen");
    /**
     * Registered under carmen:rabbit_follow; the holder stays empty until register has attached
     * TICKETS to the bus.
     */
    public static final DeferredHolder<TicketType, TicketType> FOLLOW_TICKET = TICKETS.register("rabbit_follow",
            () -> new TicketType(120L, 2));

    /**
     * The 0.6 by 1.8 box with eyes at 1.62 matches the vanilla player's size. The tracking range
     * of 12 chunks and the interval of 1 send position updates every tick, and noLootTable means
     * killing it drops nothing from a loot table.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RabbitSquadEntity>> RABBIT_SQUAD =
            ENTITIES.registerEntityType("rabbit_squad", (type, level) -> new RabbitSquadEntity(type, level),
                    MobCategory.CREATURE, builder -> builder.sized(0.6F, 1.8F).eyeHeight(1.62F)
                            .clientTrackingRange(12).updateInterval(1).noLootTable());

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        TICKETS.register(bus);
        // Calling get() inside the listener works because this event fires after registration has
        // filled the holder; without these attributes a living entity type cannot be spawned.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(
                RABBIT_SQUAD.get(), RabbitSquadEntity.createAttributes().build()));
    }

    private ModSummonEntities() {
    }
}
