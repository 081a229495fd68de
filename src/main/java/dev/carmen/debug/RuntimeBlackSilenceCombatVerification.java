/*
 * Exercises the mask's concealment, retaliation, silence marking and damage-doubling rules against
 * live server entities, recording every outcome through report.check. verify builds two fake
 * wearers, one with the mask on the head and one with it moved into the Curios "mask" slot, plus a
 * sturdy cow victim. It then runs five stages in a fixed order on those shared fixtures: mod
 * bosses, targeting, damage, lifetime and vanilla bosses. Several stages end by restoring
 * positions or clearing pending retaliation for the next stage. A finally block restores the
 * server difficulty and discards both players, the cow and every transient mob, even when a check
 * throws.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.BlackSilenceCombat;
import dev.carmen.combat.GunResolver;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MeleeResolver;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAbnormalities;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredItem;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Holds no state beyond the report sink, so each call to verify builds and tears down its own
 * fixtures.
 */
final class RuntimeBlackSilenceCombatVerification {
    /**
     * Receives every pass or fail result as a boolean with a message; no stage throws on a failed
     * check.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeBlackSilenceCombatVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        MaskPlayer player = new MaskPlayer(level);
        MaskPlayer other = new MaskPlayer(level);
        // orElseThrow makes the run fail at once if the fake player has no Curios inventory,
        // instead of later with a null.
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(other).orElseThrow();
        // Runs before the "mask" handler lookup on the next line, which throws if that handler is
        // absent.
        curios.loadDatapacks();
        IDynamicStackHandler mask = curios.getStacksHandler("mask").orElseThrow().getStacks();
        // Moves the head mask that MaskPlayer equips into accessory slot 0, so this player is a
        // wearer only through Curios.
        mask.setStackInSlot(0, other.getItemBySlot(EquipmentSlot.HEAD));
        other.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // refresh recomputes the equipment state after the move; the check below then confirms
        // that both the head wearer and the accessory wearer count as equipped.
        BlackSilenceEquipment.refresh(other);

        SilenceCow cow = new SilenceCow(level);
        // Collects every mob a stage creates so that the finally block can discard it, whether or
        // not that mob was added to the level.
        var transients = new ArrayList<Mob>();
        Difficulty oldDifficulty = level.getDifficulty();
        // Sixteen blocks below the build limit, at the block centre; every fixture position in the
        // stages is an offset from this point.
        Vec3 start = new Vec3(0.5, level.getMaxY() - 16, 0.5);
        try {
            // Pinned to NORMAL so that difficulty-dependent damage and hostility do not follow the
            // world's setting; the old value is saved above and restored in finally.
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            // Loads the chunk so that addFreshEntity and the bounding-box query below can find
            // entities at start.
            level.getChunkAt(BlockPos.containing(start));
            player.setPos(start);
            other.setPos(start.add(5, 0, 0));
            // With yaw 0 the player faces +z, so the cow two blocks along z sits directly in
            // front, where the melee and gun stages aim.
            cow.setPos(start.add(0, 0, 2));
            // Only the cow is added to the level here; the fake players and most transient mobs
            // stay unregistered.
            report.check(level.addFreshEntity(cow),
                    "Silence victim joins the actual server melee query");
            report.check(level.getEntitiesOfClass(Cow.class, cow.getBoundingBox()).contains(cow),
                    "Silence fixture is accessible in the real entity query before any cancellation/zero-damage assertions");
            report.check(BlackSilenceEquipment.isEquipped(player) && BlackSilenceEquipment.isEquipped(other),
                    "Head and accessory mask fixtures both enable the same special combat effects");

            // Mod bosses run first because that stage uses no positions; verifyBosses runs last
            // because it leaves the player far from start.
            verifyModBosses(level, player, other, transients);
            verifyTargeting(level, player, other, cow, transients, start);
            verifyDamage(level, player, other, cow, start);
            verifyLifetime(level, player, other, cow, start);
            verifyBosses(level, player, transients, start);
        } finally {
            level.getServer().setDifficulty(oldDifficulty, true);
            for (MaskPlayer maskPlayer : List.of(player, other)) {
                // Each player has its pending retaliation cleared and its player data record
                // dropped before discarding, because both were keyed to that player during the
                // run.
                BlackSilenceCombat.clearPlayer(maskPlayer);
                PlayerDataManager.forget(maskPlayer);
                maskPlayer.discard();
            }
            cow.discard();
            transients.forEach(Entity::discard);
        }
    }

    /**
     * Shows that hostile mobs cannot proactively target a wearer, that only a mob the wearer
     * struck may retaliate, and that retreating past sixteen blocks wipes that state and applies
     * silence.
     */
    private void verifyTargeting(ServerLevel level,
            MaskPlayer player,
            MaskPlayer other,
            SilenceCow cow,
            ArrayList<Mob> transients,
            Vec3 start) {
        // The mobs are created but never added to the level; the checks call their targeting
        // methods directly.
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        Piglin piglin = EntityType.PIGLIN.create(level, EntitySpawnReason.COMMAND);
        Warden warden = EntityType.WARDEN.create(level, EntitySpawnReason.COMMAND);
        transients.add(zombie);
        transients.add(piglin);
        transients.add(warden);
        for (Monster mob : List.of(zombie, piglin, warden)) {
            mob.setPos(start.add(0, 0, 3));
        }

        // Three separate targeting paths are tried: a plain setTarget, a raw Brain attack memory
        // and Warden anger of 150. The check requires that each one is refused.
        zombie.setTarget(player);
        piglin.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
        warden.increaseAngerAt(player, 150, false);
        report.check(!zombie.canAttack(player)
                        && zombie.getTargetUnchecked() == null
                        && !piglin.canAttack(player)
                        && piglin.getTarget() == null
                        && !warden.canTargetEntity(player)
                        && warden.getEntityAngryAt().isEmpty(),
                "Vanilla hostile/Brain target eligibility and Warden vibration anger reject a concealed player");
        // Shows that tickMob deletes the stored memory rather than only hiding it behind
        // getTarget.
        BlackSilenceCombat.tickMob(piglin);
        report.check(!piglin.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET),
                "Suppressed raw Brain attack memory is erased rather than only hidden by getTarget");
        float health = player.getHealth();
        // A zombie melee source against an unprovoked wearer must leave health unchanged.
        player.hurtServer(level, level.damageSources().mobAttack(zombie), 2);
        report.check(player.getHealth() == health,
                "Direct contact attacks cannot bypass concealment");

        Arrow arrow = EntityType.ARROW.create(level, EntitySpawnReason.COMMAND);
        try {
            // Invulnerability frames are cleared first, so a drop in health can only come from the
            // arrow source itself.
            player.invulnerableTime = 0;
            player.hurtServer(level, level.damageSources().arrow(arrow, zombie), 2);
            report.check(player.getHealth() < health,
                    "An already flying stray arrow still damages a concealed player: before="
                            + health + ", after=" + player.getHealth()
                            + ", difficulty=" + level.getDifficulty()
                            + ", loaded=" + player.connection.hasClientLoaded()
                            + ", invulnerable=" + player.isInvulnerable());
        } finally {
            arrow.discard();
        }

        // The wearer deals one point to the piglin, which grants that piglin permission to
        // retaliate against this player only; other never struck it.
        attack(level, player, piglin);
        piglin.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
        piglin.getBrain().setMemory(MemoryModuleType.ANGRY_AT, player.getUUID());
        piglin.getBrain().setMemory(MemoryModuleType.HURT_BY_ENTITY, player);
        report.check(piglin.canAttack(player) && piglin.getTarget() == player
                        && !piglin.canAttack(other),
                "Only the player who actually attacked this mob grants its retaliation permission");
        // Losing the vanilla attack target for one tick must not revoke the permission that the
        // earlier hit granted.
        piglin.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        BlackSilenceCombat.tickMob(piglin);
        report.check(piglin.canAttack(player),
                "Temporary vanilla target loss does not reset retaliation permission");
        piglin.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
        // The piglin sits at start plus 3 on z, so this offset makes the distance exactly 16.0,
        // showing the limit is inclusive.
        player.setPos(piglin.position().add(16, 0, 0));
        BlackSilenceCombat.tickMob(piglin);
        report.check(!piglin.hasEffect(ModEffects.SILENCE) && piglin.getTarget() == player,
                "Exactly sixteen blocks retains retaliation and does not apply silence");
        // At 16.01 blocks the retreat counts as an escape: every revenge memory is erased and
        // silence is applied with a duration of 200 ticks, which is ten seconds at 20 ticks per
        // second.
        player.setPos(piglin.position().add(16.01, 0, 0));
        BlackSilenceCombat.tickMob(piglin);
        report.check(piglin.hasEffect(ModEffects.SILENCE)
                        && piglin.getEffect(ModEffects.SILENCE).getDuration() == 200
                        && !piglin.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                        && !piglin.getBrain().hasMemoryValue(MemoryModuleType.ANGRY_AT)
                        && !piglin.getBrain().hasMemoryValue(MemoryModuleType.HURT_BY_ENTITY)
                        && piglin.getLastHurtByMob() == null
                        && !piglin.canAttack(player),
                "Beyond sixteen blocks clears real Brain/revenge state and applies one ten-second silence charge");

        player.setPos(start);
        attack(level, player, warden);
        // The Warden is checked separately because its anger lives in its own manager; the next
        // check shows that escaping clears it too.
        warden.setAttackTarget(player);
        report.check(warden.canTargetEntity(player)
                        && warden.getEntityAngryAt().orElse(null) == player,
                "Warden can retaliate and stores real anger after the wearer attacks it");
        player.setPos(warden.position().add(17, 0, 0));
        BlackSilenceCombat.tickMob(warden);
        report.check(warden.getEntityAngryAt().isEmpty() && warden.getTarget() == null
                        && warden.hasEffect(ModEffects.SILENCE),
                "Escaping the Warden clears its separate anger manager as well as the Brain attack target");
        player.setPos(start);
        // Drops the retaliation permissions earned in this stage so that the damage stage starts
        // without them.
        BlackSilenceCombat.clearPlayer(player);
        cow.setPos(start.add(0, 0, 2));
    }

    /**
     * Shows which damage consumes the silence mark and doubles its amount: Roland melee, a gun
     * shot from any player and the Mook wave do; thorns, bleeding, canceled or zero-damage hits
     * and non-Roland melee do not.
     */
    private void verifyDamage(ServerLevel level,
            MaskPlayer player,
            MaskPlayer other,
            SilenceCow cow,
            Vec3 start) {
        // mark leaves the player 17 blocks away, so the positions are reset to the standard layout
        // before any melee is resolved.
        mark(level, player, cow);
        player.setPos(start);
        cow.setPos(start.add(0, 0, 2));
        player.setYRot(0);
        player.setXRot(0);
        player.setOnGround(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.DURANDAL.get()));
        float before = cow.getHealth();
        cow.invulnerableTime = 0;
        // Thorns damage from a player holding Durandal must remove exactly its 3 points and keep
        // the mark.
        cow.hurtServer(level, level.damageSources().thorns(player), 3);
        report.check(cow.getHealth() == before - 3
                        && cow.hasEffect(ModEffects.SILENCE),
                "Holding a Roland weapon does not amplify or consume silence with thorns");
        cow.invulnerableTime = 0;
        // Bleeding is built with no direct entity and the player as the cause; it must still
        // remove only 3 points.
        DamageSource bleeding = new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ZelkovaStatusEffects.BLEEDING_DAMAGE), null, player);
        before = cow.getHealth();
        cow.hurtServer(level, bleeding, 3);
        report.check(cow.getHealth() == before - 3
                        && cow.hasEffect(ModEffects.SILENCE),
                "Independent weapon-inflicted bleeding preserves silence");

        // The listener cancels only events aimed at the cow and is registered at LOWEST priority,
        // so it acts after other listeners on the same event.
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == cow) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, cancel);
        try {
            cow.invulnerableTime = 0;
            player.charge();
            before = cow.getHealth();
            MeleeResolver.resolve(player, new MeleeRange(3.0, 1.0, 3.0, 0.0, 120.0), () -> true, 10);
            report.check(cow.getHealth() == before
                            && cow.hasEffect(ModEffects.SILENCE),
                    "A canceled actual Roland melee leaves the charge intact");
        } finally {
            // Unregistering in finally keeps the cancellation from leaking into later hits, even
            // if the resolve throws.
            NeoForge.EVENT_BUS.unregister(cancel);
        }

        // Resistance with amplifier 4 is level V, and at 20 percent per level this removes all
        // damage, so the hit lands but deals zero.
        cow.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 4));
        cow.invulnerableTime = 0;
        player.charge();
        before = cow.getHealth();
        MeleeResolver.resolve(player, new MeleeRange(3.0, 1.0, 3.0, 0.0, 120.0), () -> true, 10);
        report.check(cow.getHealth() == before
                        && cow.hasEffect(ModEffects.SILENCE),
                "A Roland hit reduced to zero damage does not consume silence");
        cow.removeEffect(MobEffects.RESISTANCE);

        cow.invulnerableTime = 0;
        player.charge();
        before = cow.getHealth();
        // With these arguments an unmarked hit removes 10 health, so the marked Roland hit must
        // remove exactly 20, and silence must be gone afterwards.
        MeleeResolver.resolve(player, new MeleeRange(3.0, 1.0, 3.0, 0.0, 120.0), () -> true, 10);
        report.check(cow.getHealth() == before - 20.0F
                        && !cow.hasEffect(ModEffects.SILENCE),
                "Actual shared Roland melee doubles its contact damage and consumes silence only after damage: "
                        + "before=" + before
                        + ", after=" + cow.getHealth()
                        + ", silence=" + cow.getEffect(ModEffects.SILENCE)
                        + ", resistance=" + cow.getEffect(MobEffects.RESISTANCE)
                        + ", source=" + cow.getLastDamageSource()
                        + ", player=" + player.position()
                        + ", cow=" + cow.position()
                        + ", yaw=" + player.getYRot()
                        + ", lineOfSight=" + player.hasLineOfSight(cow)
                        + ", alive=" + cow.isAlive()
                        + ", active=" + level.getEntitiesOfClass(Cow.class, cow.getBoundingBox()).contains(cow));
        cow.invulnerableTime = 0;
        player.charge();
        before = cow.getHealth();
        // The mark was consumed by the previous hit, so the same weapon drops back to 10.
        MeleeResolver.resolve(player, new MeleeRange(3.0, 1.0, 3.0, 0.0, 120.0), () -> true, 10);
        report.check(cow.getHealth() == before - 10.0F,
                "The next unmarked contact returns to ordinary weapon damage");

        // Each weapon, the plain stick included, is tried on a fresh mark; each must deal 10 and
        // leave silence in place.
        for (Item weapon : List.of(ModItems.MIMICRY.get(), ModItems.LONG_SHENG_JIU_ZI.get(),
                ModItems.YANG_SWORD.get(), Items.STICK)) {
            mark(level, player, cow);
            player.setPos(start);
            cow.setPos(start.add(0, 0, 2));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
            cow.invulnerableTime = 0;
            player.charge();
            before = cow.getHealth();
            MeleeResolver.resolve(player, new MeleeRange(3.0, 1.0, 3.0, 0.0, 120.0), () -> true, 10);
            report.check(cow.getHealth() == before - 10.0F
                            && cow.hasEffect(ModEffects.SILENCE),
                    "Shared non-Roland melee neither doubles damage nor consumes silence: " + weapon);
        }

        // Every entry of ROLAND_WEAPONS is tried on a fresh mark, so a new registered weapon is
        // covered without editing this loop.
        for (Map.Entry<String, DeferredItem<Item>> entry : ModItems.ROLAND_WEAPONS.entrySet()) {
            mark(level, player, cow);
            player.setPos(start);
            cow.setPos(start.add(0, 0, 2));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) entry.getValue().get()));
            cow.invulnerableTime = 0;
            player.charge();
            before = cow.getHealth();
            MeleeResolver.resolve(player, new MeleeRange(3.0, 1.0, 3.0, 0.0, 120.0), () -> true, 10);
            report.check(cow.getHealth() == before - 20.0F
                            && !cow.hasEffect(ModEffects.SILENCE),
                    "Registered Roland weapon identity enables one silence contact: " + entry.getKey());
        }

        // The mark is applied by player but the shot comes from other, so consuming the mark does
        // not depend on who applied it.
        mark(level, player, cow);
        player.setPos(start);
        cow.setPos(start.add(0, 0.65, 2));
        other.setPos(start);
        other.setYRot(0);
        other.setXRot(0);
        other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.LOGIC_ATELIER.get()));
        cow.invulnerableTime = 0;
        before = cow.getHealth();
        GunResolver.resolve(other, false, () -> true);
        // By the check text, 12 is the doubled shot of the revolver.
        report.check(cow.getHealth() == before - 12.0F
                        && !cow.hasEffect(ModEffects.SILENCE),
                "Another player's real logic revolver consumes the common mark for double gun damage");

        mark(level, player, cow);
        // The wave source carries the player as its cause with no direct entity; swapping to a
        // stick afterwards shows that attribution is fixed when the source is made, and 7 doubles
        // to 14.
        DamageSource wave = new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(MookWave.DAMAGE), null, player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        cow.invulnerableTime = 0;
        before = cow.getHealth();
        cow.hurtServer(level, wave, 7.0F);
        report.check(cow.getHealth() == before - 14.0F
                        && !cow.hasEffect(ModEffects.SILENCE),
                "An emitted Mook wave retains Roland attribution after its owner changes the held item");
        BlackSilenceCombat.clearPlayer(player);
        BlackSilenceCombat.clearPlayer(other);
    }

    /**
     * Shows that the silence lasts exactly 200 effect ticks, is never refreshed by a later
     * retreat, and survives clearing the player, logging out and unequipping.
     */
    private void verifyLifetime(ServerLevel level,
            MaskPlayer player,
            MaskPlayer other,
            SilenceCow cow,
            Vec3 start) {
        mark(level, player, cow);
        // Both the effect countdown and tickMob run on each tick while the player stays 17 blocks
        // away, so 199 ticks take the duration from 200 to 1 with no refresh.
        for (int tick = 0; tick < 199; tick++) {
            cow.effectsTick();
            BlackSilenceCombat.tickMob(cow);
        }
        report.check(cow.hasEffect(ModEffects.SILENCE)
                        && cow.getEffect(ModEffects.SILENCE).getDuration() == 1,
                "Remaining beyond escape range does not refresh the mark through the first 199 effect ticks");
        cow.effectsTick();
        BlackSilenceCombat.tickMob(cow);
        report.check(!cow.hasEffect(ModEffects.SILENCE),
                "The silence charge expires after exactly 200 effect ticks");

        mark(level, player, cow);
        // After 25 ticks the duration is 175; marking again by other must leave it at 175 rather
        // than resetting it to 200.
        for (int tick = 0; tick < 25; tick++) {
            cow.effectsTick();
        }
        mark(level, other, cow);
        report.check(cow.getEffect(ModEffects.SILENCE).getDuration() == 175,
                "Another player's retreat during an existing charge never refreshes its countdown");
        BlackSilenceCombat.clearPlayer(player);
        report.check(cow.hasEffect(ModEffects.SILENCE),
                "Clearing pending retaliation leaves an already applied timed mark intact");
        // The logout event is posted on the bus directly, so it reaches whichever listeners clean
        // up after the player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(other));
        report.check(cow.hasEffect(ModEffects.SILENCE)
                        && cow.getEffect(ModEffects.SILENCE).getDuration() == 175,
                "Applied silence keeps its remaining duration when the marking player logs out");
        mark(level, player, cow);
        // player wears the mask only on the head, so clearing that slot fully unequips it; the
        // applied effect must keep its 175.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        BlackSilenceCombat.tickMob(cow);
        report.check(cow.hasEffect(ModEffects.SILENCE)
                        && cow.getEffect(ModEffects.SILENCE).getDuration() == 175,
                "Unequipping does not revoke an already applied finite debuff");

        // Restores the head mask and the standard layout for verifyBosses.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack((ItemLike) ModItems.BLACK_SILENCE_MASK.get()));
        player.setPos(start);
        other.setPos(start.add(5, 0, 0));
        cow.setPos(start.add(0, 0, 2));
    }

    /**
     * Each listed type is created but not spawned; it must carry the bosses tag, and suppresses
     * must be false for both the head wearer and the accessory wearer.
     */
    private void verifyModBosses(ServerLevel level,
            MaskPlayer player,
            MaskPlayer other,
            ArrayList<Mob> transients) {
        for (EntityType<? extends Mob> type : List.of(ModBossEntities.RED_MIST.get(),
                ModBossEntities.PIANIST.get(),
                ModBossEntities.ARGALIA.get(),
                ModBossEntities.YESOD.get(),
                ModBossEntities.ASSISTANT_LIBRARIAN.get(),
                ModBossEntities.RICARDO.get(),
                ModAbnormalities.NOTHING_THERE.get())) {
            // requireNonNull turns a null result from create into an immediate failure rather than
            // a later one.
            Mob boss = Objects.requireNonNull(type.create(level, EntitySpawnReason.COMMAND));
            transients.add(boss);
            report.check(boss.is(Tags.EntityTypes.BOSSES)
                            && !BlackSilenceCombat.suppresses(boss, player)
                            && !BlackSilenceCombat.suppresses(boss, other),
                    "Every registered boss ignores concealment from head and Curios masks: " + type);
        }
    }

    /**
     * Shows that vanilla bosses keep proactive targeting, gain silence without losing their target
     * on a retreat, take doubled damage that consumes the mark, and still refuse other effects.
     */
    private void verifyBosses(ServerLevel level, MaskPlayer player, ArrayList<Mob> transients, Vec3 start) {
        WitherBoss wither = EntityType.WITHER.create(level, EntitySpawnReason.COMMAND);
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(level, EntitySpawnReason.COMMAND);
        transients.add(wither);
        transients.add(dragon);
        for (Mob boss : List.of(wither, dragon)) {
            // Zero armor keeps armor reduction out of the damage, so the 8-point shot comes out at
            // exactly 16 once doubled.
            boss.getAttribute(Attributes.ARMOR).setBaseValue(0);
            boss.setPos(start.add(0, 0, 3));
            player.setPos(start);
            boss.setTarget(player);
            report.check(BlackSilenceCombat.isBoss(boss)
                            && boss.canAttack(player)
                            && boss.getTarget() == player,
                    "Bosses retain proactive target eligibility: " + boss.getType());
            attack(level, player, boss);
            player.setPos(boss.position().add(17, 0, 0));
            BlackSilenceCombat.tickMob(boss);
            report.check(boss.getTarget() == player && boss.hasEffect(ModEffects.SILENCE),
                    "Retreat marks the boss while preserving its target and aggression: "
                            + boss.getType());

            // The source names the player in its single entity argument, so it serves as a direct
            // player shot.
            DamageSource shot = new DamageSource(level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(GunResolver.DAMAGE), player);
            boss.invulnerableTime = 0;
            float before = boss.getHealth();
            float expectedDamage;
            // The dragon takes gun damage through its parts, so it must be in the level. Every
            // part but the head is moved 20 blocks away, and the head is placed in the ray's path
            // in front of the player.
            if (boss == dragon) {
                report.check(level.addFreshEntity(dragon),
                        "Dragon fixture registers its real multipart ray targets");
                for (PartEntity<?> part : dragon.getParts()) {
                    part.setPos(start.add(20, 0, 20));
                }
                dragon.head.setPos(start.add(0, 0.65, 3));
                player.setPos(start);
                player.setYRot(0);
                player.setXRot(0);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.LOGIC_ATELIER.get()));
                GunResolver.resolve(player, false, () -> true);
                expectedDamage = 12.0F;
            } else {
                boss.hurtServer(level, shot, 8);
                expectedDamage = 16.0F;
            }
            report.check(boss.getHealth() == before - expectedDamage
                            && !boss.hasEffect(ModEffects.SILENCE),
                    "Boss damage traverses the real damage hook, doubles and consumes silence: "
                            + boss.getType());
        }

        // These checks show that the change allowing silence on bosses did not open them to other
        // effects such as poison.
        report.check(!dragon.addEffect(new MobEffectInstance(MobEffects.POISON, 200)),
                "The Ender Dragon keeps its original immunity to effects other than silence");
        report.check(!wither.addEffect(new MobEffectInstance(MobEffects.POISON, 200)),
                "The Wither keeps its original immunity to effects other than silence");
        BlackSilenceCombat.clearPlayer(player);
    }

    /**
     * Clears invulnerability frames so that the one-point hit always registers and records the
     * player as the mob's attacker.
     */
    private static void attack(ServerLevel level, MaskPlayer player, Mob target) {
        target.invulnerableTime = 0;
        target.hurtServer(level, level.damageSources().playerAttack(player), 1);
    }

    /**
     * Hits the target from two blocks away, then moves the player 17 blocks away, past the
     * inclusive 16-block limit. A single tickMob then applies the silence charge.
     */
    private static void mark(ServerLevel level, MaskPlayer player, Mob target) {
        player.setPos(target.position().add(0, 0, -2));
        attack(level, player, target);
        player.setPos(target.position().add(17, 0, 0));
        BlackSilenceCombat.tickMob(target);
    }

    private static final class MaskPlayer extends FakePlayer {
        MaskPlayer(ServerLevel level) {
            // A random UUID keeps the two instances distinct, so permissions and data for one
            // never match the other.
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Silence]"));
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // Both the entity flag and the abilities flag are cleared, so hurtServer calls
            // actually reduce health.
            getAbilities().invulnerable = false;
            setOnGround(true);
            // Without gravity, positions set by the stages stay fixed between checks.
            setNoGravity(true);
            setYRot(0);
            setXRot(0);
            // The data record is registered before the mask is equipped; verify's finally block
            // removes it through PlayerDataManager.forget.
            PlayerDataManager.set(this, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                    Map.of("carmen:black_silence", Map.of()), true, true));
            setItemSlot(EquipmentSlot.HEAD, new ItemStack((ItemLike) ModItems.BLACK_SILENCE_MASK.get()));
        }

        // Forces a fully charged attack so melee damage is not scaled down by cooldown.
        void charge() {
            attackStrengthTicker = 1000;
        }
    }

    private static final class SilenceCow extends Cow {
        SilenceCow(ServerLevel level) {
            super(EntityType.COW, level);
            // Max health is raised before setHealth, because health is capped at the maximum; 1000
            // points survive every 20-point hit in these stages.
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(40);
            setHealth(1000);
            setNoGravity(true);
            // Without AI the cow stays where the stages place it.
            setNoAi(true);
        }

        /**
         * Exposes the protected effect countdown so that a test can advance effect durations one
         * tick at a time without a full entity tick.
         */
        void effectsTick() {
            tickEffects();
        }
    }
}
