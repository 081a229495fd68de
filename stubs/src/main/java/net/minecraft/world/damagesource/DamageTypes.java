// Stand-in for Minecraft's DamageTypes: the keys of the built-in damage types, and their entries for the host's registry.
package net.minecraft.world.damagesource;

import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> CAMPFIRE = key("campfire");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> FIREBALL = key("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> STING = key("sting");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> WITHER = key("wither");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
    }

    /** Hands each built-in damage type to the host, which fills the damage type registry with them. */
    static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        // Each entry carries only a message id and exhaustion; Minecraft's damage types also set a
        // difficulty scaling, hurt effects and a death message kind, and drown, fall, magic and
        // wither cost 0.0 exhaustion there rather than the 0.1 used here.
        register.accept(ARROW, new DamageType("arrow", 0.1F));
        register.accept(BAD_RESPAWN_POINT, new DamageType("badRespawnPoint", 0.1F));
        register.accept(CACTUS, new DamageType("cactus", 0.1F));
        register.accept(CAMPFIRE, new DamageType("inFire", 0.1F));
        register.accept(DROWN, new DamageType("drown", 0.1F));
        register.accept(EXPLOSION, new DamageType("explosion", 0.1F));
        register.accept(PLAYER_EXPLOSION, new DamageType("explosion.player", 0.1F));
        register.accept(FALL, new DamageType("fall", 0.1F));
        register.accept(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.1F));
        register.accept(FIREBALL, new DamageType("fireball", 0.1F));
        register.accept(UNATTRIBUTED_FIREBALL, new DamageType("onFire", 0.1F));
        register.accept(GENERIC, new DamageType("generic", 0.1F));
        register.accept(GENERIC_KILL, new DamageType("genericKill", 0.1F));
        register.accept(HOT_FLOOR, new DamageType("hotFloor", 0.1F));
        register.accept(IN_FIRE, new DamageType("inFire", 0.1F));
        register.accept(INDIRECT_MAGIC, new DamageType("indirectMagic", 0.1F));
        register.accept(LAVA, new DamageType("lava", 0.1F));
        register.accept(MAGIC, new DamageType("magic", 0.1F));
        register.accept(MOB_ATTACK, new DamageType("mob", 0.1F));
        register.accept(MOB_ATTACK_NO_AGGRO, new DamageType("mob", 0.1F));
        register.accept(MOB_PROJECTILE, new DamageType("mob", 0.1F));
        register.accept(ON_FIRE, new DamageType("onFire", 0.1F));
        register.accept(PLAYER_ATTACK, new DamageType("player", 0.1F));
        register.accept(SONIC_BOOM, new DamageType("sonic_boom", 0.1F));
        register.accept(STING, new DamageType("sting", 0.1F));
        register.accept(THORNS, new DamageType("thorns", 0.1F));
        register.accept(WITHER, new DamageType("wither", 0.1F));
    }

    /** The game's own tags of the built-in damage types (data files add to them), bound by the host. */
    static void bootstrapTags(BiConsumer<ResourceKey<DamageType>, TagKey<DamageType>> bind) {
        bind.accept(PLAYER_ATTACK, DamageTypeTags.IS_PLAYER_ATTACK);
        for (ResourceKey<DamageType> type : java.util.List.of(ARROW, MOB_PROJECTILE, FIREBALL, UNATTRIBUTED_FIREBALL))
            bind.accept(type, DamageTypeTags.IS_PROJECTILE);
        for (ResourceKey<DamageType> type : java.util.List.of(EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT))
            bind.accept(type, DamageTypeTags.IS_EXPLOSION);
        for (ResourceKey<DamageType> type : java.util.List.of(IN_FIRE, CAMPFIRE, ON_FIRE, LAVA, HOT_FLOOR, FIREBALL, UNATTRIBUTED_FIREBALL))
            bind.accept(type, DamageTypeTags.IS_FIRE);
        for (ResourceKey<DamageType> type : java.util.List.of(FELL_OUT_OF_WORLD, GENERIC_KILL))
            bind.accept(type, DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
}
