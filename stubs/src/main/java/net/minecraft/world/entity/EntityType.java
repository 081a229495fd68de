// Stand-in for Minecraft's EntityType: a factory with category and size, and the built-in types this mod names.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", Builder.of(EnderDragon::new, MobCategory.MONSTER).fireImmune().sized(16.0F, 8.0F));
    /**
     * Ender pearls made by this type are Snowball objects here, unlike Minecraft, where this type
     * makes ThrownEnderpearl.
     */
    public static final EntityType<Snowball> ENDER_PEARL = register("ender_pearl", Builder.<Snowball>of(Snowball::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Marker> MARKER = register("marker", Builder.of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F));
    /**
     * The factory makes a plain AbstractBoat here, unlike Minecraft, where the oak boat type makes
     * Boat entities.
     */
    public static final EntityType<AbstractBoat> OAK_BOAT = register("oak_boat", Builder.of(AbstractBoat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<Piglin> PIGLIN = register("piglin", Builder.of(Piglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.79F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Slime> SLIME = register("slime", Builder.of(Slime::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<Snowball> SNOWBALL = register("snowball", Builder.of(Snowball::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Spider> SPIDER = register("spider", Builder.of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<Warden> WARDEN = register("warden", Builder.of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F).fireImmune());
    public static final EntityType<WitherBoss> WITHER = register("wither", Builder.of(WitherBoss::new, MobCategory.MONSTER).fireImmune().sized(0.9F, 3.5F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final ResourceKey<EntityType<?>> key;
    private final boolean hasLootTable;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, ResourceKey<EntityType<?>> key,
            boolean hasLootTable) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.key = key;
        this.hasLootTable = hasLootTable;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** A new entity of this type in the level, not yet added to it; null for types that cannot be made this way. */
    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }

    /** Makes the entity named by the saved "id" and loads it from the saved data. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        return input.getString("id").flatMap(id -> BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)))
                .map(type -> type.create(level, reason)).map(entity -> {
                    entity.load(input);
                    return entity;
                });
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public String getDescriptionId() { return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    /** entities/&lt;path&gt; in the type's namespace, unless the type was built without a loot table. */
    public Optional<ResourceKey<LootTable>> getDefaultLootTable() {
        return hasLootTable ? Optional.of(ResourceKey.create(Registries.LOOT_TABLE, key.identifier().withPrefix("entities/"))) : Optional.empty();
    }

    public String toShortString() { return key.identifier().getPath(); }
    public Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }

    @Override public String toString() { return key.identifier().toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private Float eyeHeight;
        private boolean fireImmune;
        private boolean hasLootTable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null, category); }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> fireImmune() { fireImmune = true; return this; }
        /**
         * Both settings are dropped here, unlike Minecraft, whose builder stores the tracking
         * range and update interval on the type.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> noLootTable() { hasLootTable = false; return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityDimensions dimensions = new EntityDimensions(width, height, eyeHeight != null ? eyeHeight : height * 0.85F);
            return new EntityType<>(factory, category, dimensions, fireImmune, key, hasLootTable);
        }
    }
}
