/*
 * Runs the mod's incoming-damage handlers in one fixed order and pays currency on kills.
 * onIncomingDamage first applies the coat and fire-immunity rules, then a group of handlers that
 * always run. Unless the damage is Pianist wave or undefendable Argalia damage, it then runs the
 * rest, ending with BlackSilenceCombat. Each handler sees the amount and cancellation left by
 * those before it. onDeath records the Wither milestone and adds a reward chosen by the kind of
 * entity killed.
 */
package dev.carmen.combat;

import dev.carmen.boss.ArgaliaCombat;
import dev.carmen.boss.HuntingTarget;
import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.core.ability.AbnormalityBookAbilities;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.boss.CarnivalCombatRules;
import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.core.boss.SweeperHuntRules;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CarmenBadgeEvents;
import dev.carmen.core.player.LiuAssociationCoat;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.RevengeBook;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.entity.SweeperEntity;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModEffects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/// Routes incoming damage through the combat handlers in a fixed order and pays kill rewards.
/// The handler order is significant: later handlers see the amount and cancellation left by earlier ones.
public final class CombatEventBridge {
    /**
     * Entity types in this tag are paid as bosses, even when they are not Enemy.
     */
    private static final TagKey<EntityType<?>> FRAGMENT_REWARD_BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.parse("carmen:fragment_reward_bosses"));
    private CombatEventBridge() {
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;
        if (!BookEgoTransformation.active(event.getEntity()))
            LiuAssociationCoat.incomingDamage(event);
        if (event.isCanceled()) return;
        // The absorption reduction is forced to zero, so absorption does not soak this burning
        // damage and all of it reaches health.
        if (event.getSource().is(FerventEmotions.BURNING_DAMAGE))
            event.addReductionModifier(DamageContainer.Reduction.ABSORPTION, (c, f) -> 0);
        // Players with the liu_association skill take no fire-tagged damage unless they are in the
        // Book EGO transformation.
        if (event.getEntity() instanceof ServerPlayer player && !BookEgoTransformation.active(player)
                && event.getSource().is(DamageTypeTags.IS_FIRE)
                && PlayerDataManager.get(player).hasSkill("carmen:liu_association")) {
            event.setCanceled(true);
            return;
        }

        // These five run with no cancellation check between them.
        Corrosion.incomingDamage(event);
        HuntingTarget.incomingDamage(event);
        AbnormalityBookAbilities.incomingDamage(event);
        RevengeBook.incomingDamage(event);
        ModEffects.standingAloneDamage(event);
        // Pianist wave and undefendable Argalia damage stop here, skipping every handler from
        // Zelkova through BlackSilenceCombat, so none of them can cancel or scale it.
        if (event.getSource().is(PianistWaveDamage.TYPE) || ArgaliaCombat.undefendable(event.getSource()))
            return;
        ZelkovaStatusEffects.incomingDamage(event);
        // A cancel from the Zelkova handler skips every later one.
        if (event.isCanceled()) return;
        MeleeResolver.incomingDamage(event);
        if (!BookEgoTransformation.active(event.getEntity()))
            DurandalParry.incomingDamage(event);
        ModEffects.incomingDamage(event);
        if (!BookEgoTransformation.active(event.getEntity()))
            WheelsGuard.incomingDamage(event);
        if (!BookEgoTransformation.active(event.getEntity()))
            YangGiantHands.incomingDamage(event);
        // Runs last, so its mob-melee cancel and Silence doubling act on the amount left by all
        // earlier handlers.
        BlackSilenceCombat.incomingDamage(event);
    }

    public static void onDeath(LivingDeathEvent event) {
        boolean fragmentBoss = event.getEntity().is(FRAGMENT_REWARD_BOSSES);
        // A reward needs a death that went through, a tagged boss or an Enemy, and a non-spectator
        // ServerPlayer as the killer.
        if (event.isCanceled() || !fragmentBoss && !(event.getEntity() instanceof Enemy)
                || !(event.getSource().getEntity() instanceof ServerPlayer p) || p.isSpectator()) return;
        var balance = CatalogLoader.current().balance();
        long reward;
        // The Wither milestone is saved and synced before the fragment check, so it is recorded
        // even for players who cannot earn fragments.
        if (event.getEntity() instanceof WitherBoss) {
            PlayerDataManager.set(p, PlayerDataManager.get(p).withMilestones(false, true));
            NetworkHandler.sync(p, false, false, "");
        }
        if (!CarmenBadgeEvents.canEarnFragments(p)) return;
        // The first matching case sets the reward: Ricardo fighters, Carnival, tagged bosses,
        // Sweeper, then any other hostile. A Sweeper in the boss tag is therefore paid as a boss.
        if (event.getEntity() instanceof RicardoFighterEntity fighter)
            reward = fighter.isRicardo() ? RicardoCombatRules.FRAGMENTS : RicardoCombatRules.BROTHER_FRAGMENTS;
        else if (event.getEntity() instanceof CarnivalEntity) reward = CarnivalCombatRules.FRAGMENTS;
        else if (fragmentBoss) reward = balance.bossKillReward();
        else if (event.getEntity() instanceof SweeperEntity) reward = SweeperHuntRules.FRAGMENTS;
        else reward = balance.hostileKillReward();
        // If adding the reward throws ArithmeticException, nothing is written and no sync is sent,
        // so the balance stays as it was.
        try {
            PlayerDataManager.set(p, CurrencyManager.add(PlayerDataManager.get(p), balance.killCurrency(), reward));
            NetworkHandler.sync(p, false, false, "");
        } catch (ArithmeticException ignored) {
        }
    }
}
