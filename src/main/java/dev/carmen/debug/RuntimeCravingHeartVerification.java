/*
 * Drives the Craving Heart feature end to end on a live server level and records each expectation
 * through the shared report. It uses two fake players, a cow and an arrow, and runs in stages:
 * Curios slot rules, shop purchase, attributes from a real player tick, the idle clock reaching
 * confusion, what counts as combat, logout and serialization, then unequip, cosmetic,
 * disabled-slot and spectator cases. The steps share player state (balance, inventory, the curio
 * slot, the idle attachment and effects), so each check relies on what earlier steps left behind
 * and the order cannot be shuffled. The finally block tears down every created entity whatever the
 * outcome.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.boss.PianistStatusEffects;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.CravingHeart;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Runs one ordered scenario against the shared report; apart from that report it keeps no state of
 * its own.
 */
final class RuntimeCravingHeartVerification {
    /**
     * Currency id whose balance the shop debits; the checks show the heart costs 50 of it.
     */
    private static final String MONEY = "carmen:light_fragment";
    /**
     * Sink for every pass or fail assertion made during verify.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeCravingHeartVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Checks follow a single timeline, so a changed expectation usually also shifts the numbers in
     * later checks. Entities are released in finally even if a lookup such as orElseThrow fails.
     */
    void verify(ServerLevel level) {
        FakePlayer player = player(level, "[Heart]");
        // Second player: it receives the first player's saved data and later acts as the PvP
        // victim.
        FakePlayer restored = player(level, "[Heart-Save]");
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        Arrow arrow = EntityType.ARROW.create(level, EntitySpawnReason.COMMAND);
        try {
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            // Slot definitions are loaded before the tool_abnormality handler is looked up below.
            inventory.loadDatapacks();
            ICurioStacksHandler slot = inventory.getStacksHandler("tool_abnormality").orElseThrow();
            ItemStack heart = new ItemStack(ModItems.CRAVING_HEART.get());
            // The heart must fit only the single tool_abnormality slot, stack to one and not be
            // soulbound; stone is rejected there, showing the slot filters items.
            report.check(slot.getSlots() == 1
                            && heart.getMaxStackSize() == 1
                            && !SoulboundItems.isBound(heart)
                            && CuriosApi.isStackValid(new SlotContext("tool_abnormality", player, 0, false, true), heart)
                            && !CuriosApi.isStackValid(new SlotContext("cape", player, 0, false, true), heart)
                            && !CuriosApi.isStackValid(new SlotContext("mask", player, 0, false, true), heart)
                            && !CuriosApi.isStackValid(new SlotContext("tool_abnormality", player, 0, false, true),
                            new ItemStack(Items.STONE)),
                    "Craving Heart is an ordinary single item for the tool abnormality slot only");

            // The badge takes main slot 0, so filling slots 1 to 35 below leaves no free main
            // slot.
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // 49 fragments is one short of the price of 50 that the later check subtracts.
            PlayerDataManager.set(player, CurrencyManager.add(CallOfCarmenPlayerData.empty(), MONEY, 49));
            purchase(player);
            report.check(PlayerDataManager.get(player).balance(MONEY) == 49 && count(player) == 0,
                    "Craving Heart purchase rejects insufficient funds without a charge");
            // Tops the balance up to exactly 50.
            PlayerDataManager.set(player, CurrencyManager.add(PlayerDataManager.get(player), MONEY, 1));
            // The main inventory has 36 slots; slot 0 is the badge and these 35 full stone stacks
            // close every remaining slot.
            for (int i = 1; i < 36; i++) {
                player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            }
            purchase(player);
            report.check(PlayerDataManager.get(player).balance(MONEY) == 50 && count(player) == 0,
                    "Full inventory refuses Craving Heart without a partial charge");
            // Frees slot 1, which is where the bought heart is later read from.
            player.getInventory().setItem(1, ItemStack.EMPTY);
            purchase(player);
            report.check(PlayerDataManager.get(player).balance(MONEY) == 0 && count(player) == 1,
                    "A player without skills buys exactly one Craving Heart for fifty fragments");

            // The heart is still only in the main inventory, so base values must hold: 20 health
            // and attack speed 4.
            CravingHeart.tick(player);
            report.check(player.getMaxHealth() == 20 && close(player.getAttributeValue(Attributes.ATTACK_SPEED), 4),
                    "A carried heart provides no attributes");
            // Moves the bought heart into the functional curio slot and empties the main
            // inventory; health 8 tests that the bonus does not heal.
            slot.getStacks().setStackInSlot(0, player.getInventory().getItem(1));
            player.getInventory().clearContent();
            player.setHealth(8);
            // Posts a real tick event rather than calling tick directly, so the event listener
            // wiring is covered too.
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            // 30 is base 20 plus 10; 4.4 is base 4 times 1.1.
            report.check(player.getMaxHealth() == 30 && player.getHealth() == 8
                            && close(player.getAttributeValue(Attributes.ATTACK_SPEED), 4.4),
                    "Actual player tick grants ten maximum health and ten percent attack speed without healing");
            // An unrelated +5 health modifier, so later checks can tell the heart's share apart
            // from other sources (20 + 10 + 5 = 35).
            player.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(
                    new AttributeModifier(Identifier.parse("carmen:test.heart_health"), 5,
                            AttributeModifier.Operation.ADD_VALUE));
            // An unrelated 20 percent total multiplier: 4.4 × 1.2 = 5.28 while the heart is
            // active, and 4 × 1.2 = 4.8 once it is removed.
            player.getAttribute(Attributes.ATTACK_SPEED).addPermanentModifier(
                    new AttributeModifier(Identifier.parse("carmen:test.heart_speed"), 0.2,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Hides the curio's render so the next check shows visibility does not gate the
            // effects.
            slot.getRenders().set(0, false);
            // The tick event left the clock at 1; 3598 more ticks bring it to 3599, one short of
            // the 3600 threshold.
            for (int i = 1; i < 3599; i++) {
                CravingHeart.tick(player);
            }
            // Stable 35 and 5.28 after thousands of ticks show the heart's modifiers are replaced,
            // not stacked.
            report.check(player.getData(ModAttachments.CRAVING_HEART_IDLE) == 3599
                            && !player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)
                            && player.getMaxHealth() == 35
                            && close(player.getAttributeValue(Attributes.ATTACK_SPEED), 5.28),
                    "No confusion before three minutes; renewal never duplicates attributes and visibility does not disable effects");
            // The 3600th tick crosses the threshold.
            CravingHeart.tick(player);
            report.check(player.getData(ModAttachments.CRAVING_HEART_IDLE) == 3600
                            && player.getEffect(ModEffects.CRAVING_HEART_CONFUSION).isInfiniteDuration(),
                    "The three-minute boundary starts indefinite confusion");
            // Another 120 ticks; the clock must stay at 3600 rather than keep counting.
            for (int i = 0; i < 120; i++) {
                CravingHeart.tick(player);
            }
            report.check(player.getData(ModAttachments.CRAVING_HEART_IDLE) == 3600
                            && player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "Confusion remains active beyond the boundary without overflowing the saved clock");
            // Strips every effect; one tick must put the heart confusion back.
            player.removeAllEffects();
            CravingHeart.tick(player);
            report.check(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "Cleansing cannot permanently remove idle heart confusion while its condition remains");
            PianistStatusEffects.clear(player);
            report.check(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "Pianist exit or login cleanup cannot end heart confusion");

            // Fall damage has no attacker, so the clock must stay at 3600.
            hurt(level, player, player.damageSources().fall());
            report.check(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)
                            && player.getData(ModAttachments.CRAVING_HEART_IDLE) == 3600,
                    "Environmental damage does not count as combat");
            // A player hitting itself must not reset the clock.
            hurt(level, player, player.damageSources().playerAttack(player));
            report.check(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION), "Self-damage does not count as combat");

            // Cancels only damage aimed at the cow. LOWEST priority lets other listeners see the
            // event first; it is unregistered in finally so later hits on the cow go through.
            Consumer<LivingIncomingDamageEvent> canceled = event -> {
                if (event.getEntity() == target) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, canceled);
            try {
                hurt(level, target, player.damageSources().playerAttack(player));
                report.check(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                        "Canceled attacks cannot reset the heart clock");
            } finally {
                NeoForge.EVENT_BUS.unregister(canceled);
            }
            // Resistance at amplifier 4 is level V, which in vanilla removes all damage, so the
            // 2-point hit lands as zero.
            target.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 4));
            hurt(level, target, player.damageSources().playerAttack(player));
            report.check(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "A hit reduced to zero without absorption does not count as combat");
            target.removeAllEffects();
            // A 100-tick Pianist confusion added here must survive the reset untouched.
            player.addEffect(new MobEffectInstance(ModEffects.CONFUSION, 100));
            hurt(level, target, player.damageSources().playerAttack(player));
            report.check(!player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)
                            && player.getData(ModAttachments.CRAVING_HEART_IDLE) == 0
                            && player.getEffect(ModEffects.CONFUSION).getDuration() == 100,
                    "An outgoing melee hit immediately clears heart confusion while preserving Pianist confusion");

            // makeIdle puts the player back at 3600 with heart confusion before each combat case.
            player.removeAllEffects();
            makeIdle(player);
            // Wrapped so difficulty scaling cannot change the mob hit's amount, which could
            // otherwise reduce it to zero.
            hurt(level, player, difficultyIndependent(player.damageSources().mobAttack(target)));
            report.check(!player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)
                            && player.getData(ModAttachments.CRAVING_HEART_IDLE) == 0,
                    "An incoming mob hit immediately ends heart confusion and restarts the timer");

            makeIdle(player);
            // With the player as owner, the source's direct entity is the arrow and its causing
            // entity is the player.
            arrow.setOwner(player);
            hurt(level, target, player.damageSources().arrow(arrow, player));
            report.check(!player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "A ranged hit credits the player who shot the projectile");

            makeIdle(player);
            // Raising maximum absorption keeps the 10 absorption from being capped, so a 2-point
            // hit leaves health unchanged and absorption at 8.
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(10);
            player.setAbsorptionAmount(10);
            float before = player.getHealth();
            // hurtServer is called directly instead of through hurt, which would reset health and
            // spoil the before comparison.
            player.invulnerableTime = 0;
            player.hurtServer(level, difficultyIndependent(player.damageSources().arrow(arrow, target)), 2);
            report.check(player.getHealth() == before
                            && player.getAbsorptionAmount() == 8
                            && !player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "Incoming projectile damage absorbed by yellow hearts still counts as being hit");
            // Clears absorption so it does not soak hits in later steps.
            player.setAbsorptionAmount(0);

            // Health 32 with a maximum of 35 tests that saving and loading do not clamp current
            // health to a base maximum.
            player.setData(ModAttachments.CRAVING_HEART_IDLE, 1700);
            player.setHealth(32);
            // Logout runs before the save, so whatever the logout handlers write is part of the
            // saved data.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            player.saveWithoutId(saved);
            // The second player loads the whole saved tag, including Curios contents and
            // attachments.
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    saved.buildResult()));
            report.check(CravingHeart.equipped(restored)
                            && restored.getData(ModAttachments.CRAVING_HEART_IDLE) == 1700
                            && restored.getMaxHealth() == 35 && restored.getHealth() == 32,
                    "Curios, idle time, maximum and current health survive logout and player serialization");
            // Login followed by one tick must advance the clock from 1700 to 1701.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(restored));
            CravingHeart.tick(restored);
            report.check(restored.getData(ModAttachments.CRAVING_HEART_IDLE) == 1701
                            && restored.getHealth() == 32
                            && close(restored.getAttributeValue(Attributes.ATTACK_SPEED), 5.28),
                    "Login continues the saved online clock without duplicating attributes or truncating health");

            makeIdle(restored);
            makeIdle(player);
            // The first player hits the second, so both attacker and victim must reset.
            hurt(level, restored, player.damageSources().playerAttack(player));
            report.check(!player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)
                            && !restored.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)
                            && player.getData(ModAttachments.CRAVING_HEART_IDLE) == 0
                            && restored.getData(ModAttachments.CRAVING_HEART_IDLE) == 0,
                    "One successful PvP hit resets both equipped players independently");

            // 75-tick Pianist confusion and full health 35 before the heart is removed.
            makeIdle(player);
            player.addEffect(new MobEffectInstance(ModEffects.CONFUSION, 75));
            player.setHealth(35);
            slot.getStacks().setStackInSlot(0, ItemStack.EMPTY);
            CravingHeart.tick(player);
            // Expected afterwards: maximum 20 + 5 = 25 with health clamped to 25, speed 4 × 1.2 =
            // 4.8, and no idle attachment left.
            report.check(!player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION)
                            && player.hasEffect(ModEffects.CONFUSION)
                            && !player.hasData(ModAttachments.CRAVING_HEART_IDLE)
                            && player.getMaxHealth() == 25 && player.getHealth() == 25
                            && close(player.getAttributeValue(Attributes.ATTACK_SPEED), 4.8),
                    "Unequipping removes only heart effects and clamps current health to the remaining maximum");

            // A heart only in the cosmetic stack must grant nothing.
            slot.getCosmeticStacks().setStackInSlot(0, heart.copy());
            CravingHeart.tick(player);
            report.check(!CravingHeart.equipped(player) && player.getMaxHealth() == 25,
                    "Cosmetic storage never grants heart effects");
            slot.getCosmeticStacks().setStackInSlot(0, ItemStack.EMPTY);
            // Re-equipping restores the maximum of 35 but keeps health at 25; the clock restarts
            // at 1.
            slot.getStacks().setStackInSlot(0, heart.copy());
            CravingHeart.tick(player);
            report.check(player.getData(ModAttachments.CRAVING_HEART_IDLE) == 1
                            && player.getMaxHealth() == 35 && player.getHealth() == 25
                            && !player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "Re-equipping begins a fresh timer without healing");
            makeIdle(player);
            // Deactivating the slot while it holds the heart must withdraw its attributes and
            // confusion.
            inventory.setSlotActive("tool_abnormality", 0, false);
            CravingHeart.tick(player);
            report.check(player.getMaxHealth() == 25
                            && !player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION),
                    "Disabling the functional slot withdraws attributes and heart confusion");
            // Re-enabled and ticked before switching to spectator, so the spectator check starts
            // from an active heart.
            inventory.setSlotActive("tool_abnormality", 0, true);
            CravingHeart.tick(player);
            player.setGameMode(GameType.SPECTATOR);
            CravingHeart.tick(player);
            report.check(player.getMaxHealth() == 25
                            && !player.hasData(ModAttachments.CRAVING_HEART_IDLE),
                    "Spectators retain no active heart effects or idle clock");
            LogUtils.getLogger().info(
                    "Craving Heart runtime verification: PASS (shop, Curios, attributes, combat, idle boundary, persistence, source isolation).");
        } finally {
            // Each fake player is logged out of abilities, dropped from player data and discarded;
            // the cow and arrow are discarded after.
            for (FakePlayer p : List.of(player, restored)) {
                AbilityManager.logout(p);
                PlayerDataManager.forget(p);
                p.discard();
            }
            target.discard();
            arrow.discard();
        }
    }

    /**
     * Builds a fresh fake player in survival and not invulnerable, so damage in the scenario
     * actually applies.
     */
    private static FakePlayer player(ServerLevel level, String name) {
        class VerificationPlayer extends FakePlayer {
            VerificationPlayer(ServerLevel level, GameProfile profile) {
                super(level, profile);
            }

            /**
             * Always allows PvP, so hits between the two fake players go through.
             */
            @Override
            public boolean canHarmPlayer(Player other) {
                return true;
            }
        }
        // A random UUID gives each created player its own identity.
        VerificationPlayer player = new VerificationPlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.connection.markClientLoaded();
        player.setGameMode(GameType.SURVIVAL);
        player.setInvulnerable(false);
        return player;
    }

    /**
     * Sets the clock to 3599 and ticks once, which takes an equipped player to 3600 with heart
     * confusion.
     */
    private static void makeIdle(FakePlayer player) {
        player.setData(ModAttachments.CRAVING_HEART_IDLE, 3599);
        CravingHeart.tick(player);
    }

    /**
     * Refills health and clears invulnerability frames first, so each call applies a fresh 2-point
     * hit even right after a previous one.
     */
    private static void hurt(ServerLevel level, LivingEntity target, DamageSource source) {
        target.setHealth(target.getMaxHealth());
        target.invulnerableTime = 0;
        target.hurtServer(level, source, 2);
    }

    /**
     * Copies the source's type, direct entity and causing entity but reports no difficulty
     * scaling, so the amount passed in is the amount dealt.
     */
    private static DamageSource difficultyIndependent(DamageSource source) {
        return new DamageSource(source.typeHolder(), source.getDirectEntity(), source.getEntity()) {
            @Override
            public boolean scalesWithDifficulty() {
                return false;
            }
        };
    }

    /**
     * Attribute results such as 4 × 1.1 are not exact in floating point; a 1e-5 tolerance absorbs
     * that.
     */
    private static boolean close(double a, double b) {
        return Math.abs(a - b) < 1.0e-5;
    }

    /**
     * Counts hearts in the player inventory only; curio slots are not included.
     */
    private static int count(FakePlayer player) {
        return player.getInventory().countItem(ModItems.CRAVING_HEART.get());
    }

    /**
     * Each request advances the tick counter by five, so back-to-back purchases occur at distinct
     * tick counts. The request carries the current catalog revision.
     */
    private static void purchase(FakePlayer player) {
        player.tickCount += 5;
        PlayerDataManager.handle(player,
                new NetworkHandler.Action("shop", "carmen:craving_heart", CatalogLoader.revision()));
    }
}
