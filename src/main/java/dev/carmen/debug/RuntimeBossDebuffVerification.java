/*
 * Runs an in-world self-check that the four supported debuffs (hunting target, corrosion, burning,
 * bleeding) can be applied to and deal damage to every listed boss, three Carnival variants, a
 * Fiery Invitation Red Mist and the vanilla Wither and Ender Dragon, while other harmful effects,
 * foreign immunity, ownership and pause or phase protection still hold. verify creates every
 * fixture through keep, which records it and parks it at full health in the air, and then runs
 * each boss through bind, verifyApplications, verifyDamage and verifyBoundaries in that order.
 * Dragon bleed ownership and immunity checks for other entities follow. Every outcome goes to the
 * shared report through report.check. The finally block strips effects from every recorded fixture
 * and discards it, even when an exception escapes.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.FieryInvitationCombatant;
import dev.carmen.boss.PianistBossEntity;
import dev.carmen.boss.PlantedMimicryEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RedWolfEntity;
import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.combat.Corrosion;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModAbnormalities;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModCarnivalEntities;
import dev.carmen.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeBossDebuffVerification {
    /**
     * Receives every check, each with a message naming the entity type under test.
     */
    private final FrameworkRuntimeVerification report;
    /**
     * Every entity made through keep, so the finally block in verify can remove it; cleared after
     * each run so a second call starts empty.
     */
    private final List<LivingEntity> fixtures = new ArrayList<>();

    RuntimeBossDebuffVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Each instance gets a random UUID, so the player and the stranger in verify count as two
     * distinct owners; survival mode with invulnerability off lets it take part as an ordinary
     * damage source.
     */
    private static final class Player extends FakePlayer {
        Player(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Debuffs]"));
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
        }
    }

    /**
     * Refuses every effect through canBeAffected, so it shows whether the supported debuffs still
     * respect an entity's own immunity.
     */
    private static final class ImmuneCow extends Cow {
        ImmuneCow(ServerLevel level) {
            super(EntityType.COW, level);
        }

        @Override
        public boolean canBeAffected(MobEffectInstance effect) {
            return false;
        }
    }

    /**
     * The four effects that bosses must accept; every call returns a new immutable list.
     */
    private static List<Holder<MobEffect>> supported() {
        return List.of(ModEffects.HUNTING_TARGET, ModEffects.CORROSION,
                ModEffects.BURNING, ModEffects.BLEEDING);
    }

    void verify(ServerLevel source) {
        // Always uses the overworld, whatever level was passed in, so all fixtures share one
        // level.
        ServerLevel level = source.getServer().overworld();
        try {
            Player player = keep(new Player(level));
            Player stranger = keep(new Player(level));
            ArrayList<LivingEntity> bosses = new ArrayList<>();
            for (EntityType<? extends Mob> type : List.of(
                    ModBossEntities.LITTLE_RED.get(), ModBossEntities.BIG_BAD_WOLF.get(),
                    ModBossEntities.RICARDO.get(), ModBossEntities.MIDDLE_BROTHER.get(),
                    ModBossEntities.YESOD.get(), ModBossEntities.ASSISTANT_LIBRARIAN.get(),
                    ModBossEntities.RED_MIST.get(), ModBossEntities.PIANIST.get(),
                    ModBossEntities.ARGALIA.get(), ModAbnormalities.NOTHING_THERE.get(),
                    EntityType.WITHER, EntityType.ENDER_DRAGON)) {
                // requireNonNull stops the run at once if a type cannot be created, instead of
                // failing later on a null boss.
                bosses.add(keep(Objects.requireNonNull((Mob) type.create(
                        level, EntitySpawnReason.COMMAND))));
            }
            // Variants 0, 1 and 2, each bound to the player under a fresh random challenge id.
            for (int variant = 0; variant < 3; variant++) {
                CarnivalEntity carnival = keep(Objects.requireNonNull(
                        ModCarnivalEntities.CARNIVAL.get().create(
                                level, EntitySpawnReason.COMMAND)));
                carnival.bindChallenge(UUID.randomUUID(), player, variant);
                bosses.add(carnival);
            }
            // A second Red Mist, set up for a Fiery Invitation with its story unpaused, is tested
            // alongside the plain one from the list.
            RedMistBossEntity fieryRed = keep(Objects.requireNonNull(
                    ModBossEntities.RED_MIST.get().create(
                            level, EntitySpawnReason.COMMAND)));
            fieryRed.configureFieryInvitation(UUID.randomUUID(), Vec3.ZERO);
            fieryRed.setStoryPaused(false);
            bosses.add(fieryRed);
            // bind must come first, because the stranger check in verifyBoundaries relies on the
            // player being the owner. verifyBoundaries runs last because it leaves the boss
            // paused, invulnerable or dying and never undoes that.
            for (LivingEntity boss : bosses) {
                bind(boss, player);
                verifyApplications(boss, player);
                verifyDamage(level, boss, player);
                verifyBoundaries(level, boss, player, stranger);
            }
            // Uses a fresh dragon, since the one in the list was left in the DYING phase by
            // verifyBoundaries.
            verifyDragonBleedOwners(level, player);

            ImmuneCow immune = keep(new ImmuneCow(level));
            PlantedMimicryEntity planted = keep(Objects.requireNonNull(
                    ModBossEntities.PLANTED_MIMICRY.get().create(
                            level, EntitySpawnReason.COMMAND)));
            // Both entities must refuse every supported effect, so the debuffs do not override
            // immunity outside the boss roster.
            for (Holder<MobEffect> effect : supported()) {
                report.check(!immune.addEffect(
                        new MobEffectInstance(effect, 80), player),
                        "Foreign entity immunity is untouched: " + effect);
                report.check(!planted.addEffect(
                        new MobEffectInstance(effect, 80), player),
                        "Planted weapon mechanism remains immune: " + effect);
            }
            LogUtils.getLogger().info("Boss debuff runtime verification: PASS "
                    + "(four effects, all registered combat actors, Nothing There, "
                    + "Carnival variants, vanilla bosses, production stacks/damage, "
                    + "immunity/ownership/protection boundaries).");
        } finally {
            // Runs even when a check throws, so no fixture outlives the verification.
            for (LivingEntity entity : fixtures) {
                entity.removeAllEffects();
                entity.discard();
            }
            fixtures.clear();
        }
    }

    /**
     * Places the entity at x 100, z 100, 18 blocks below the level's maximum Y (for example 302
     * when the top is 320), with gravity off and health refilled, so it stays in place at full
     * health.
     */
    private <T extends LivingEntity> T keep(T entity) {
        fixtures.add(entity);
        entity.setPos(100.0D, entity.level().getMaxY() - 18, 100.0D);
        entity.setNoGravity(true);
        entity.setHealth(entity.getMaxHealth());
        return entity;
    }

    /**
     * Only the first matching branch applies, so a boss that fits several of the ownership types
     * gets only the earliest binding.
     */
    private static void bind(LivingEntity boss, Player player) {
        if (boss instanceof RedMistBossEntity red) {
            red.bindOwner(player.getUUID());
        } else if (boss instanceof ArgaliaBossEntity argalia) {
            argalia.bindOwner(player.getUUID());
        } else if (boss instanceof PianistBossEntity pianist) {
            pianist.bindOwner(player.getUUID());
        } else if (boss instanceof FieryInvitationCombatant actor) {
            actor.bindChallenge(UUID.randomUUID(), player, Vec3.ZERO);
        } else if (boss instanceof RicardoFighterEntity fighter) {
            fighter.bindChallenge(UUID.randomUUID(), player);
        }
        if (boss instanceof EnderDragon dragon) {
            // Puts the dragon in an ordinary flying phase before the damage checks.
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }
        if (boss instanceof WitherBoss wither) {
            // Clears the Wither's invulnerability countdown so it can be hurt at once.
            wither.setInvulnerableTicks(0);
        }
    }

    private void verifyApplications(LivingEntity boss, Player player) {
        for (Holder<MobEffect> effect : supported()) {
            // 80 ticks at amplifier 0, with the ambient and visible flags off and the icon flag
            // on.
            MobEffectInstance instance = new MobEffectInstance(
                    effect, 80, 0, false, false, true);
            // The && chain stops early, so addEffect runs only if canBeAffected allowed the
            // effect, and hasEffect runs only if addEffect accepted it.
            report.check(boss.canBeAffected(instance)
                            && boss.addEffect(instance, player)
                            && boss.hasEffect(effect),
                    "Boss accepts supported effect through ordinary applicability "
                            + "and addEffect: " + boss.getType() + "/" + effect);
            if (effect.equals(ModEffects.HUNTING_TARGET)) {
                // A mark that is accepted must also set the visual attachment that observers read.
                report.check(boss.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                        "Accepted Boss mark publishes its observer visual");
            }
            // Clears the boss before the next effect, so each effect is judged on its own.
            boss.removeAllEffects();
        }
        // && binds tighter than ||, so the isRicardo test applies only to the Ricardo fighter
        // term; any other boss type is not checked for immunity to other effects.
        boolean restrictive = boss instanceof RedMistBossEntity
                || boss instanceof ArgaliaBossEntity
                || boss instanceof FieryInvitationCombatant
                || boss instanceof RedWolfEntity
                || boss instanceof RicardoFighterEntity fighter && fighter.isRicardo()
                || boss instanceof EnderDragon || boss instanceof WitherBoss;
        if (restrictive) {
            report.check(!boss.addEffect(new MobEffectInstance(
                            MobEffects.POISON, 80), player)
                            && !boss.addEffect(new MobEffectInstance(
                            ModEffects.STUNNED, 80), player),
                    "Other harmful effects retain existing immunity: " + boss.getType());
        }
        // Silence is the one extra effect the vanilla bosses are still expected to take.
        if (boss instanceof EnderDragon || boss instanceof WitherBoss) {
            report.check(boss.addEffect(new MobEffectInstance(
                            ModEffects.SILENCE, 80), player),
                    "Existing vanilla Boss silence exception remains supported: "
                            + boss.getType());
            boss.removeAllEffects();
        }
        // Twelve applications are more than the cap; the expected amplifier 9 with a 160-tick
        // duration shows that extra applications stop raising the level but still renew the timer.
        for (int i = 0; i < 12; i++) {
            Corrosion.apply(boss);
        }
        MobEffectInstance corrosion = boss.getEffect(ModEffects.CORROSION);
        report.check(corrosion != null && corrosion.getAmplifier() == 9
                        && corrosion.getDuration() == 160,
                "Production corrosion stacks, caps and refreshes on Boss: "
                        + boss.getType());
        boss.removeAllEffects();

        // Adding 2 stacks and then 3 must give 5 stacks, a 160-tick timer and the player as owner.
        // orElseThrow throws if no owner was recorded, rather than reporting a failed check.
        report.check(ZelkovaStatusEffects.addBleeding(boss, player, 2)
                        && ZelkovaStatusEffects.addBleeding(boss, player, 3)
                        && ZelkovaStatusEffects.bleedingStacks(boss) == 5
                        && boss.getEffect(ModEffects.BLEEDING).getDuration() == 160
                        && boss.getData(ModAttachments.BLEEDING_OWNER).orElseThrow()
                                .equals(player.getUUID()),
                "Production bleed replacement retains stacks, refreshed timer and "
                        + "owner on Boss: " + boss.getType());
        boss.removeAllEffects();
    }

    private void verifyDamage(ServerLevel level, LivingEntity boss, Player player) {
        // Applying 1 stack and then 9 is expected to end at amplifier 9 with a 120-tick timer.
        FerventEmotions.applyBurning(player, boss, 1);
        FerventEmotions.applyBurning(player, boss, 9);
        MobEffectInstance burning = boss.getEffect(ModEffects.BURNING);
        report.check(burning != null && burning.getAmplifier() == 9
                        && burning.getDuration() == 120,
                "Production burning stacks and refreshes on Boss: " + boss.getType());
        float before = boss.getHealth();
        // Calls the effect's tick handler 36 times directly, skipping its normal tick schedule;
        // across those calls the boss must lose 10 health in total.
        for (int tick = 0; tick < 36; tick++) {
            ModEffects.BURNING.get().applyEffectTick(level, boss, burning.getAmplifier());
        }
        report.check(close(before - boss.getHealth(), 10.0F),
                "Boss takes real periodic burning damage: " + boss.getType());
        boss.removeAllEffects();

        // Burning damage attributed to the player, reused as a plain damage source for the three
        // amplification probes below.
        DamageSource source = burningSource(level, player);
        boss.addEffect(new MobEffectInstance(ModEffects.HUNTING_TARGET, 80), player);
        // A 10-damage hit on a marked boss must remove 11 health.
        loss(level, boss, source, 10.0F, 11.0F,
                "Hunting Target amplifies real Boss damage");
        boss.removeAllEffects();
        // Ten corrosion applications must raise a 10-damage hit to a 15-health loss.
        for (int i = 0; i < 10; i++) {
            Corrosion.apply(boss);
        }
        loss(level, boss, source, 10.0F, 15.0F,
                "Corrosion amplifies real Boss damage");
        boss.removeAllEffects();
        report.check(ZelkovaStatusEffects.addBleeding(boss, player, 5),
                "Boss receives bleed for damage regression");
        // With 5 bleed stacks, a 1-damage hit must remove exactly 6 health: the hit plus one bleed
        // of 5. Any more would mean the bleed damage set off another bleed.
        loss(level, boss, source, 1.0F, 6.0F,
                "Actual Boss damage triggers one five-stack bleed without recursion");
        boss.removeAllEffects();
    }

    private void verifyBoundaries(ServerLevel level, LivingEntity boss,
                                  Player player, Player stranger) {
        DamageSource burning = burningSource(level, player);
        DamageSource bleeding = new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ZelkovaStatusEffects.BLEEDING_DAMAGE), null, player);
        // The invulnerable flag must block both burning and bleeding completely; it is cleared
        // afterwards so the ownership check sees normal damage.
        boss.setInvulnerable(true);
        loss(level, boss, burning, 10.0F, 0.0F,
                "Burning respects explicit entity invulnerability");
        loss(level, boss, bleeding, 10.0F, 0.0F,
                "Bleeding respects explicit entity invulnerability");
        boss.setInvulnerable(false);
        // These owner-bound types must ignore damage from a player who is not their owner.
        if (boss instanceof RedMistBossEntity || boss instanceof ArgaliaBossEntity
                || boss instanceof PianistBossEntity
                || boss instanceof FieryInvitationCombatant) {
            loss(level, boss, burningSource(level, stranger), 10.0F, 0.0F,
                    "Another challenger cannot damage the owned Boss");
        }

        // Each branch puts the boss into its paused, exit, invulnerable or dying state; a boss
        // without such a state skips the checks that follow.
        boolean protectedState = true;
        if (boss instanceof RedMistBossEntity red) {
            red.setStoryPaused(true);
        } else if (boss instanceof ArgaliaBossEntity argalia) {
            argalia.pauseForChallengeExit();
        } else if (boss instanceof PianistBossEntity pianist) {
            pianist.pauseForChallengeExit();
        } else if (boss instanceof FieryInvitationCombatant actor) {
            actor.setStoryPaused(true);
        } else if (boss instanceof RicardoFighterEntity fighter) {
            fighter.pauseForExit();
        } else if (boss instanceof RedWolfEntity actor) {
            actor.pauseForExit();
        } else if (boss instanceof WitherBoss wither) {
            wither.setInvulnerableTicks(100);
        } else if (boss instanceof EnderDragon dragon) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.DYING);
        } else {
            protectedState = false;
        }
        if (protectedState) {
            loss(level, boss, burning, 10.0F, 0.0F,
                    "Burning retains Boss story/exit/phase protection");
            loss(level, boss, bleeding, 10.0F, 0.0F,
                    "Bleeding retains Boss story/exit/phase protection");
        }
    }

    private void verifyDragonBleedOwners(ServerLevel level, Player player) {
        EnderDragon dragon = keep(Objects.requireNonNull(EntityType.ENDER_DRAGON.create(
                level, EntitySpawnReason.COMMAND)));
        bind(dragon, player);
        Cow mob = keep(new Cow(EntityType.COW, level));
        // Bleed is added once with no owner and once with a cow as owner, and the dragon must take
        // the 1-plus-5 loss both times.
        for (Entity owner : new Entity[] {null, mob}) {
            report.check(ZelkovaStatusEffects.addBleeding(dragon, owner, 5),
                    "Dragon accepts unattributed or mob-owned bleeding");
            loss(level, dragon, burningSource(level, player), 1.0F, 6.0F,
                    "Dragon takes bleed even without a player owner");
            dragon.removeAllEffects();
        }
        DamageSource bleeding = new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ZelkovaStatusEffects.BLEEDING_DAMAGE), null, null);
        // From 5 health, a 10-damage bleed with no owner must leave the dragon at 1 health in the
        // DYING phase instead of killing it outright.
        dragon.setHealth(5.0F);
        dragon.hurt(level, dragon.head, bleeding, 10.0F);
        report.check(dragon.getHealth() == 1.0F && dragon.getPhaseManager()
                        .getCurrentPhase().getPhase() == EnderDragonPhase.DYING,
                "Lethal ownerless bleeding preserves the dragon's normal flying death phase");
    }

    private void loss(ServerLevel level, LivingEntity target, DamageSource source,
                      float amount, float expected, String message) {
        // The dragon is hurt through its head part, and every other entity through hurtServer; the
        // health lost is then compared with the expected amount.
        float before = target.getHealth();
        if (target instanceof EnderDragon dragon) {
            dragon.hurt(level, dragon.head, source, amount);
        } else {
            target.hurtServer(level, source, amount);
        }
        report.check(close(before - target.getHealth(), expected),
                message + ": " + target.getType());
    }

    private static DamageSource burningSource(ServerLevel level, Entity owner) {
        // No direct entity is given, and owner is recorded as the causing entity, which may be
        // null.
        return new DamageSource(level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(FerventEmotions.BURNING_DAMAGE), null, owner);
    }

    private static boolean close(float actual, float expected) {
        // The 0.002 tolerance absorbs float rounding, so a loss of 10.001 still counts as 10,
        // while 10.01 does not.
        return Math.abs(actual - expected) < 0.002F;
    }
}
