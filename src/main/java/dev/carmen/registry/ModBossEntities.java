/*
 * Declares the boss and helper entity types under the carmen namespace through one
 * DeferredRegister, each kept as a DeferredHolder that resolves only after registration has run,
 * and supplies their attribute sets through EntityAttributeCreationEvent. The five Nihil actor
 * types share one factory method that derives size, eye height and fire immunity from the kind,
 * while the other types configure their own builders inline. Several types reuse one entity class
 * with a boolean or kind chosen at construction, and the attribute listeners must pass the same
 * choice. register must be handed the mod event bus: it hooks the register itself, then adds
 * listeners that call get() on the holders, which works only once the types exist.
 */
package dev.carmen.registry;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.AssistantLibrarianBossEntity;
import dev.carmen.boss.FlyingMimicryEntity;
import dev.carmen.boss.NihilActorEntity;
import dev.carmen.boss.NihilAuxiliaryEntity;
import dev.carmen.boss.NihilStatueEntity;
import dev.carmen.boss.PianistBossEntity;
import dev.carmen.boss.PlantedMimicryEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RedWolfEntity;
import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.boss.YesodBossEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBossEntities {
    /**
     * Every holder below is added to this register during static initialization, but nothing
     * reaches the game registry until register(bus) hands it the bus.
     */
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("carmen");

    /**
     * Registers one Nihil actor type whose factory passes the given kind into every
     * NihilActorEntity it builds. Only JESTER differs: it is fire immune, 2.0 high with eyes at
     * 1.8, while every other kind is 1.8 high with eyes at 1.62.
     */
    private static DeferredHolder<EntityType<?>, EntityType<NihilActorEntity>> nihilActor(final String path, final NihilActorEntity.Kind kind) {
        // Computed once and captured by the builder lambda, which the register runs later when it
        // creates the type.
        final boolean jester = kind == NihilActorEntity.Kind.JESTER;
        return ENTITIES.registerEntityType(path, (type, level) -> new NihilActorEntity(type, level, kind),
                MobCategory.MONSTER, builder -> {
            if (jester) builder.fireImmune();
            // The width constants are compile-time constants, so they already hold 0.6 here even
            // though they are declared below and the class may still be initializing; both being
            // 0.6, every actor currently has the same width.
            return builder.sized(jester ? NIHIL_JESTER_WIDTH : NIHIL_GIRL_WIDTH, jester ? 2.0F : 1.8F)
                    .eyeHeight(jester ? 1.8F : 1.62F).clientTrackingRange(16).updateInterval(1)
                    .noLootTable();
        });
    }

    /**
     * Shared by the non-jester actors and NIHIL_STATUE, so changing it resizes both.
     */
    public static final float NIHIL_GIRL_WIDTH = 0.6F;
    public static final float NIHIL_JESTER_WIDTH = 0.6F;
    /**
     * The kind passed here sets the factory and size; the attribute listener in register instead
     * recovers the kind from this holder's position in its list.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NihilActorEntity>> KING_OF_GREED =
            nihilActor("king_of_greed", NihilActorEntity.Kind.GREED);
    public static final DeferredHolder<EntityType<?>, EntityType<NihilActorEntity>> QUEEN_OF_HATRED =
            nihilActor("queen_of_hatred", NihilActorEntity.Kind.HATRED);
    public static final DeferredHolder<EntityType<?>, EntityType<NihilActorEntity>> KNIGHT_OF_DESPAIR =
            nihilActor("knight_of_despair", NihilActorEntity.Kind.DESPAIR);
    public static final DeferredHolder<EntityType<?>, EntityType<NihilActorEntity>> SERVANT_OF_WRATH =
            nihilActor("servant_of_wrath", NihilActorEntity.Kind.WRATH);
    public static final DeferredHolder<EntityType<?>, EntityType<NihilActorEntity>> JESTER_OF_NIHIL =
            nihilActor("jester_of_nihil", NihilActorEntity.Kind.JESTER);
    /**
     * Uses the non-jester Nihil width and 1.8 height, giving the statue the same footprint as a
     * Nihil girl, but in MISC rather than MONSTER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NihilStatueEntity>> NIHIL_STATUE =
            ENTITIES.registerEntityType("nihil_statue", NihilStatueEntity::new, MobCategory.MISC,
                    b -> b.sized(NIHIL_GIRL_WIDTH, 1.8F).clientTrackingRange(16).updateInterval(1)
                            .noLootTable());
    /**
     * A 0.4 by 0.4 box, the smallest of the Nihil types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NihilAuxiliaryEntity>> NIHIL_AUXILIARY =
            ENTITIES.registerEntityType("nihil_auxiliary", NihilAuxiliaryEntity::new, MobCategory.MISC,
                    b -> b.sized(0.4F, 0.4F).clientTrackingRange(16).updateInterval(1)
                            .noLootTable());

    /**
     * LITTLE_RED and BIG_BAD_WOLF share RedWolfEntity; true here and false for the wolf must match
     * the flag passed to RedWolfEntity.createAttributes in register. Neither calls noLootTable, so
     * both keep the builder's default loot table.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedWolfEntity>> LITTLE_RED =
            ENTITIES.registerEntityType("little_red_mercenary",
                    (type, level) -> new RedWolfEntity(type, level, true),
                    MobCategory.MONSTER,
                    b -> b.fireImmune().sized(0.75F, 2.0F).eyeHeight(1.62F).clientTrackingRange(16).updateInterval(1))
    ;

    public static final DeferredHolder<EntityType<?>, EntityType<RedWolfEntity>> BIG_BAD_WOLF =
            ENTITIES.registerEntityType("big_bad_wolf",
                    (type, level) -> new RedWolfEntity(type, level, false),
                    MobCategory.MONSTER,
                    b -> b.fireImmune().sized(1.5F, 2.4F).eyeHeight(1.6F).clientTrackingRange(16).updateInterval(1))
    ;

    /**
     * The true flag marks this as the Ricardo variant and must match createAttributes(true) in
     * register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RicardoFighterEntity>> RICARDO =
            ENTITIES.registerEntityType(
                    "ricardo_boss",
                    (type, level) -> new RicardoFighterEntity(type, level, true),
                    MobCategory.MONSTER,
                    builder -> builder.fireImmune().sized(0.9F, 2.272344F)
                            .eyeHeight(2.02F).clientTrackingRange(16).updateInterval(1)
                              )
            ;

    /**
     * Same class as RICARDO with the flag false; unlike RICARDO it is not fire immune and has no
     * loot table.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RicardoFighterEntity>> MIDDLE_BROTHER =
            ENTITIES.registerEntityType(
                    "reliable_middle_brother",
                    (type, level) -> new RicardoFighterEntity(type, level, false),
                    MobCategory.MONSTER,
                    builder -> builder.sized(0.75F, 2.01F)
                            .eyeHeight(1.76F).clientTrackingRange(16).updateInterval(1)
                            .noLootTable()
                      )
            ;

    /**
     * From here on the bosses use a tracking range of 12 chunks instead of the 16 used above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YesodBossEntity>> YESOD =
            ENTITIES.registerEntityType(
                    "yesod_boss",
                    YesodBossEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.fireImmune().sized(0.75F, 2.375F)
                            .eyeHeight(2.16F).clientTrackingRange(12).updateInterval(1)
                            .noLootTable()
                      );
    public static final DeferredHolder<EntityType<?>, EntityType<AssistantLibrarianBossEntity>> ASSISTANT_LIBRARIAN =
            ENTITIES.registerEntityType(
                    "assistant_librarian_boss",
                    AssistantLibrarianBossEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.fireImmune().sized(0.6F, 1.95F)
                            .eyeHeight(1.75F).clientTrackingRange(12).updateInterval(1)
                            .noLootTable()
                      );
    public static final DeferredHolder<EntityType<?>, EntityType<RedMistBossEntity>> RED_MIST =
            ENTITIES.registerEntityType(
                    "red_mist_boss",
                    RedMistBossEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.fireImmune().sized(0.6F, 1.8F)
                            .eyeHeight(1.62F).clientTrackingRange(12).updateInterval(1)
                            .noLootTable()
                      );
    /**
     * By far the largest box here, 7.0 wide and 6.0 high, with eyes at half the height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PianistBossEntity>> PIANIST =
            ENTITIES.registerEntityType(
                    "pianist_boss",
                    PianistBossEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.fireImmune().sized(7.0F, 6.0F)
                            .eyeHeight(3.0F).clientTrackingRange(12).updateInterval(1)
                            .noLootTable()
                      );
    public static final DeferredHolder<EntityType<?>, EntityType<ArgaliaBossEntity>> ARGALIA =
            ENTITIES.registerEntityType(
                    "argalia_boss",
                    ArgaliaBossEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.fireImmune().sized(0.9F, 3.0F)
                            .eyeHeight(2.7F).clientTrackingRange(12).updateInterval(1)
                            .noLootTable()
                      );
    /**
     * No eyeHeight call, so the eye height is left to the builder's default for a 3.0 high box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlantedMimicryEntity>> PLANTED_MIMICRY =
            ENTITIES.registerEntityType(
                    "planted_mimicry",
                    PlantedMimicryEntity::new,
                    MobCategory.MISC,
                    builder -> builder.sized(1.0F, 3.0F)
                            .clientTrackingRange(12).updateInterval(1)
                            .noLootTable()
                      );
    /**
     * A 0.5 cube in MISC, tracked within 12 chunks and updated every tick like the others.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlyingMimicryEntity>> FLYING_MIMICRY =
            ENTITIES.registerEntityType(
                    "flying_mimicry",
                    FlyingMimicryEntity::new,
                    MobCategory.MISC,
                    builder -> builder.sized(0.5F, 0.5F)
                            .clientTrackingRange(12).updateInterval(1)
                      );

    /**
     * Call once with the mod event bus. The listeners run only when EntityAttributeCreationEvent
     * fires, after entity types are registered, which is why they can call get() on the holders.
     */
    public static void register(final IEventBus bus) {
        ENTITIES.register(bus);
        bus.addListener((EntityAttributeCreationEvent event) -> {
            for (final DeferredHolder<EntityType<?>, EntityType<NihilActorEntity>> type : List
                    .of(KING_OF_GREED, QUEEN_OF_HATRED, KNIGHT_OF_DESPAIR, SERVANT_OF_WRATH, JESTER_OF_NIHIL)) {
                // The kind is the holder's index in this list used as an ordinal into
                // Kind.values(), so the list must follow the enum's declaration order;
                // JESTER_OF_NIHIL at index 4 gets values()[4].
                NihilActorEntity.Kind kind = NihilActorEntity.Kind.values()[List
                        .of(KING_OF_GREED, QUEEN_OF_HATRED, KNIGHT_OF_DESPAIR, SERVANT_OF_WRATH, JESTER_OF_NIHIL)
                        .indexOf(type)];
                // Each kind builds its own attribute set, so the five types can differ in stats
                // while sharing one class.
                event.put(type.get(), NihilActorEntity.createAttributes(kind).build());
            }
        });
        bus.addListener((EntityAttributeCreationEvent event) -> {
            // Each flag repeats the one its type's factory passes to the constructor, keeping the
            // two variants of each class apart.
            event.put(LITTLE_RED.get(), RedWolfEntity.createAttributes(true).build());
            event.put(BIG_BAD_WOLF.get(), RedWolfEntity.createAttributes(false).build());
            event.put(RICARDO.get(), RicardoFighterEntity.createAttributes(true).build());
            event.put(MIDDLE_BROTHER.get(), RicardoFighterEntity.createAttributes(false).build());
        });
        // One listener per remaining type, each building that class's default attribute set.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(YESOD.get(),
                YesodBossEntity.createAttributes().build()));
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ASSISTANT_LIBRARIAN.get(),
                AssistantLibrarianBossEntity.createAttributes().build()));
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ARGALIA.get(),
                ArgaliaBossEntity.createAttributes().build()));
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(RED_MIST.get(),
                RedMistBossEntity.createAttributes().build()));
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(PIANIST.get(),
                PianistBossEntity.createAttributes().build()));
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(PLANTED_MIMICRY.get(),
                PlantedMimicryEntity.createAttributes().build()));
    }

    /**
     * Holds only static registrations, so no instances.
     */
    private ModBossEntities() {
    }
}
