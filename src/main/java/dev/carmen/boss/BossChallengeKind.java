/*
 * Lists the boss challenges and maps each to its stable string id, arena dimension, invitation
 * item, the area that counts as inside its arena, and its foundation depth. Kinds without their
 * own checks fall to shared defaults at the end of each method: ARGALIA and PIANIST get their
 * values there, and RED_MIST gets the generic boss arena. RATS and FIERY_INVITATION share the
 * library arena through usesLibrary.
 */
package dev.carmen.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.carmen.core.boss.ArgaliaArenaLayout;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.PianistArenaLayout;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.boss.RicardoArenaLayout;
import dev.carmen.core.boss.SweeperArenaLayout;
import dev.carmen.core.boss.TailorArenaLayout;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public enum BossChallengeKind {
    RED_MIST("red_mist", 0.5D),
    PIANIST("pianist", 0.0D),
    ARGALIA("argalia", 0.0D),
    FIERY_INVITATION("fiery_invitation", 0.0D),
    RATS("rats", 0.0D),
    SWEEPERS("sweepers", 0.0D),
    RICARDO("ricardo", 0.0D),
    TAILOR("tailor", 0.0D),
    RED_WOLF("red_wolf", 0.0D),
    NIHIL("nihil", 0.0D);

    /**
     * Decodes by searching the ids in declaration order and returns a DataResult error for an
     * unknown id instead of throwing. Encodes back to the same id, so with a duplicate id the
     * first constant would win.
     */
    public static final Codec<BossChallengeKind> CODEC = Codec.STRING.comapFlatMap(id -> {
        for (BossChallengeKind kind : values()) {
            if (kind.id.equals(id)) return DataResult.success(kind);
        }
        return DataResult.error(() -> "Unknown Boss challenge: " + id);
    }, kind -> kind.id);

    private final String id;
    /**
     * Only RED_MIST has a nonzero value, 0.5; every other kind uses 0.
     */
    private final double centerOffset;

    BossChallengeKind(String id, double centerOffset) {
        this.id = id;
        this.centerOffset = centerOffset;
    }
    /**
     * Puts the id in the carmen namespace; for example, RATS gives carmen:rats.
     */
    public String bossId() { return "carmen:" + id; }
    public String defeatMessageKey() { return "message.carmen.boss_defeat." + id; }
    public double centerOffset() { return centerOffset; }
    /**
     * Only RATS and SWEEPERS count as timed hunts.
     */
    public boolean timedHunt() { return this == RATS || this == SWEEPERS; }
    public boolean usesLibrary() { return this == FIERY_INVITATION || this == RATS; }
    /**
     * Each kind maps to one of the nine dimensions that isArena accepts; RED_MIST is the only kind
     * that falls through to BOSS_ARENA.
     */
    public ResourceKey<Level> dimension() {
        if (this == NIHIL) return ModWorldgen.NIHIL_ARENA;
        if (this == RED_WOLF) return ModWorldgen.RED_WOLF_ARENA;
        if (this == SWEEPERS) return ModWorldgen.SWEEPER_ARENA;
        if (this == RICARDO) return ModWorldgen.RICARDO_ARENA;
        if (this == TAILOR) return ModWorldgen.TAILOR_ARENA;
        if (usesLibrary()) return ModWorldgen.FIERY_INVITATION_ARENA;
        return this == ARGALIA ? ModWorldgen.ARGALIA_ARENA
                : this == PIANIST ? ModWorldgen.PIANIST_ARENA
                : ModWorldgen.BOSS_ARENA;
    }
    public Item invitation() {
        if (this == NIHIL) return ModItems.NIHIL_PERFORMANCE.get();
        if (this == RED_WOLF) return ModItems.HUNTING_BOUNTY.get();
        if (this == TAILOR) return ModItems.TAILOR_INVITATION.get();
        if (this == RICARDO) return ModItems.UNKNOWN_HAIR_COUPON.get();
        if (this == SWEEPERS) return ModItems.MIDNIGHT_CLEANUP.get();
        if (this == RATS) return ModItems.BASIC_INVITATION.get();
        if (this == FIERY_INVITATION) return ModItems.FIERY_INVITATION.get();
        return this == ARGALIA ? ModItems.FINALE_INVITATION.get()
                : this == PIANIST ? ModItems.BLOODSTAINED_SCORE.get()
                : ModItems.PAST_INVITATION.get();
    }
    /**
     * Takes coordinates relative to the arena center. NIHIL uses a circle of ARENA_RADIUS that
     * includes its edge. The library kinds use the rectangle |x| <= 108, |z| <= 84, so (108, -84)
     * is inside and (108.5, 0) is not.
     */
    public boolean contains(double localX, double localZ) {
        if (this == NIHIL) return localX * localX + localZ * localZ <= NihilBattle.ARENA_RADIUS * NihilBattle.ARENA_RADIUS;
        if (this == RED_WOLF) return RedWolfCombatRules.contains(localX, localZ);
        if (this == TAILOR) return TailorArenaLayout.contains(localX, localZ);
        if (this == SWEEPERS) return SweeperArenaLayout.contains(localX, localZ);
        if (this == RICARDO) return RicardoArenaLayout.contains(localX, localZ);
        if (usesLibrary()) {
            return Math.abs(localX) <= 108.0D
                    && localZ >= -84.0D
                    && localZ <= 84.0D;
        }
        return this == ARGALIA ? ArgaliaArenaLayout.contains(localX, localZ)
                : this == PIANIST ? PianistArenaLayout.contains(localX, localZ)
                : BossArenaLayout.contains(localX, localZ);
    }
    /**
     * Returns a negative layer offset; PIANIST and RED_MIST both get -7, the same layer where
     * updatePianistRuins starts its rewrite.
     */
    public int foundationBottom() {
        if (this == NIHIL) return -2;
        if (this == RED_WOLF) return -2;
        if (this == TAILOR) return -5;
        if (this == SWEEPERS) return -2;
        if (this == RICARDO) return -5;
        if (usesLibrary()) return -4;
        return this == ARGALIA ? -4
                : this == PIANIST ? -7 : -7;
    }
    /**
     * True for exactly the nine arena dimensions, so it holds for dimension() of every kind.
     */
    public static boolean isArena(ResourceKey<Level> dimension) {
        return dimension.equals(ModWorldgen.NIHIL_ARENA) || dimension.equals(ModWorldgen.RED_WOLF_ARENA) || dimension.equals(ModWorldgen.TAILOR_ARENA) || dimension.equals(ModWorldgen.SWEEPER_ARENA) || dimension.equals(ModWorldgen.RICARDO_ARENA)
                || dimension.equals(ModWorldgen.FIERY_INVITATION_ARENA) || dimension.equals(ModWorldgen.ARGALIA_ARENA) || dimension.equals(ModWorldgen.BOSS_ARENA) || dimension.equals(ModWorldgen.PIANIST_ARENA);
    }
}
