package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.ability.ReverseScale;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.LongShengJiuZiAttackDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.RangaAttackDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.combat.ZelkovaAttackDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.GroundImpactNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The weapons, driven as the action controller drives them. */
class WeaponActionsTest {
    /** A fighter whose swings count as fully charged, as the mod's own checks make theirs. */
    static final class Fighter extends FakePlayer {
        Fighter(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[Fighter]"));
        }

        void charge() {
            attackStrengthTicker = 1000;
        }

        // What PlayerAttackStrengthMixin does in the game: the resolving hit's strength and source.
        @Override
        public float getAttackStrengthScale(float partial) {
            Float strength = MeleeResolver.resolvingStrength(this);
            return strength != null ? strength : super.getAttackStrengthScale(partial);
        }

        @Override
        public DamageSource createAttackSource(ItemStack weapon) {
            DamageSource source = MeleeResolver.resolvingSource(this);
            return source != null ? source : super.createAttackSource(weapon);
        }
    }

    CarmenStart start;
    ServerLevel level;
    Fighter player;
    double now;

    @BeforeEach
    void boot() {
        start = CarmenStart.boot(false);
        level = start.server.overworld();
        player = new Fighter(level);
        player.setPos(0.5, 100, 0.5);
        now = level.getGameTime();
    }

    Fighter holding(Supplier<? extends Item> item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item.get()));
        return player;
    }

    /** A still, sturdy cow, dx to the side and dz ahead of the fighter (who faces +Z). */
    Cow cow(double dx, double dz) {
        return ActionControllerTest.cow(level, player.getX() + dx, player.getY(), player.getZ() + dz);
    }

    void input(ActionInput.Button button, boolean pressed, double tick) {
        player.charge();
        ActionController.input(player, new ActionInput(button, pressed), tick);
    }

    /** Advances the running action tick by tick, with a full swing charge at each step. */
    void advance(double from, double to) {
        for (double tick = from; tick <= to; tick++) {
            player.charge();
            ActionController.advance(player, tick);
        }
    }

    void learn(String... skills) {
        Map<String, Map<String, Long>> purchases = new HashMap<>();
        for (String skill : skills) purchases.put(skill, Map.of());
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(), purchases));
    }

    float lost(Cow cow) {
        return 1000F - cow.getHealth();
    }

    /** The third Durandal stroke is a four-block thrust that the first two cannot reach. */
    @Test
    void durandalThirdStrokeThrustsFurtherWithItsOwnDamage() {
        holding(ModItems.DURANDAL);
        Cow far = cow(0, 3.7);
        int strokes = 0;
        for (double tick = now; tick < now + 40; tick++) {
            if (strokes < 3) {
                input(ActionInput.Button.ATTACK, true, tick);
                strokes = ActionController.snapshot(player).starts().size();
                if (strokes < 3) assertEquals(0F, lost(far));
            }
            advance(tick, tick);
        }
        assertEquals(RolandWeaponDamage.base("durandal", 2), lost(far));
    }

    /** A frontal melee hit inside the parry is cancelled and turned into the counter cut. */
    @Test
    void durandalParryCountersAFrontalHitButNotOneFromBehind() {
        holding(ModItems.DURANDAL);
        Cow attacker = cow(0, 2);
        Cow behind = cow(0, -2);
        input(ActionInput.Button.USE, true, now);
        assertTrue(player.hurtServer(level, level.damageSources().mobAttack(behind), 5));
        float health = player.getHealth();
        assertEquals(player.getMaxHealth() - 5F, health);
        player.invulnerableTime = 0;
        player.hurtServer(level, level.damageSources().mobAttack(attacker), 5);
        assertEquals(health, player.getHealth());
        assertEquals(DurandalParryDefinition.COUNTER.id(), ActionController.snapshot(player).action());
        advance(now, now + 20);
        assertEquals(RolandWeaponDamage.base("durandal", 3), lost(attacker));
    }

    /** The guard (item use) keeps a fifth of a frontal hit; the sweep and the slam deal their stage damage. */
    @Test
    void wheelsGuardCutsFrontalDamageAndTheSweepLands() {
        holding(ModItems.WHEELS_INDUSTRY);
        Cow attacker = cow(0, 2);
        assertEquals(InteractionResult.CONSUME, player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND));
        float health = player.getHealth();
        player.hurtServer(level, level.damageSources().mobAttack(attacker), 10);
        assertEquals(health - 2F, player.getHealth(), 1e-5);
        player.stopUsingItem();
        input(ActionInput.Button.ATTACK, true, now);
        input(ActionInput.Button.ATTACK, true, now + 1);
        advance(now, now + 20);
        assertEquals(RolandWeaponDamage.base("wheels_industry", 0), lost(attacker));
        advance(now + 21, now + 80);
        assertEquals(RolandWeaponDamage.base("wheels_industry", 0) + RolandWeaponDamage.base("wheels_industry", 1), lost(attacker));
    }

    /** Held for ten ticks from the start the guard is still no shield: a frontal hit keeps its fifth. */
    @Test
    void wheelsGuardHeldLongStillKeepsAFifth() {
        ServerPlayer hero = start.player;
        hero.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
        hero.gameMode.useItem(hero, level, hero.getMainHandItem(), InteractionHand.MAIN_HAND);
        AbilityFixture.ticks(start, 10);
        Cow attacker = ActionControllerTest.cow(level, hero.getX(), hero.getY(), hero.getZ() + 2);
        float health = hero.getHealth();
        hero.hurtServer(level, level.damageSources().mobAttack(attacker), 10);
        assertEquals(health - 2F, hero.getHealth(), 1e-5);
    }

    /** The start's player, once it has come down onto the ground, attacks twice; the ground impacts the clients are sent. */
    long groundImpactsOfTwoStrokes(Supplier<? extends Item> weapon) {
        ServerPlayer hero = start.player;
        hero.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon.get()));
        for (int i = 0; i < 100 && !hero.onGround(); i++) start.tick();
        AerialCombatTest.click(hero);
        AerialCombatTest.click(hero);
        AbilityFixture.ticks(start, 80);
        return AbilityFixture.sent(hero, GroundImpactNetwork.Burst.class);
    }

    /** On the ground the sweep's follow-up slam strikes the floor and sends its ground impact. */
    @Test
    void wheelsSlamFromTheGroundSendsAGroundImpact() {
        assertEquals(1, groundImpactsOfTwoStrokes(ModItems.WHEELS_INDUSTRY));
    }

    /** A diagonal cut lands its stage damage; a half-second dash moves eight blocks and strikes the corridor. */
    @Test
    void crystalCutAndDashThroughTheCorridor() {
        holding(ModItems.CRYSTAL_ATELIER);
        Cow near = cow(0, 2);
        Cow corridor = cow(0.5, 6);
        corridor.setNoGravity(false);
        input(ActionInput.Button.ATTACK, true, now);
        advance(now, now + 30);
        assertEquals(RolandWeaponDamage.base("crystal_atelier", 0), lost(near));
        double press = now + 40;
        input(ActionInput.Button.USE, true, press);
        input(ActionInput.Button.USE, false, press + 5);
        advance(press, press + 10);
        assertEquals(8.5, player.getZ(), 1e-6);
        assertEquals(0F, lost(corridor));
        advance(press + 11, press + 16);
        assertEquals(RolandWeaponDamage.base("crystal_atelier", 2), lost(corridor));
        assertTrue(EnemyAirSuspension.active(corridor));
    }

    /** On the joined client: the look turned through the mouse is the server player's; the dash goes that way and keeps it on both sides. */
    @Test
    void crystalDashFollowsTheClientsLook() {
        start = CarmenStart.boot(true);
        ServerPlayer hero = start.player;
        hero.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CRYSTAL_ATELIER.get()));
        AbilityFixture.ticks(start, 40);
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().handle();
        mc.setWindowActive(true);
        mc.mouseHandler.onButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
        mc.mouseHandler.onMove(window, 0, 0);
        mc.mouseHandler.onMove(window, 4000, 0);
        AbilityFixture.ticks(start, 2);
        assertEquals(90F, hero.getYRot());
        double x = hero.getX(), z = hero.getZ();
        mc.mouseHandler.onButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
        AbilityFixture.ticks(start, 12);
        assertEquals(x - 8, hero.getX(), 1e-6);
        assertEquals(z, hero.getZ(), 1e-6);
        assertEquals(90F, hero.getYRot());
        assertEquals(90F, mc.player.getYRot());
    }

    /** The Double Chop cuts, bleeds and stuns; bleeding answers the next hit; the chop cools down; stun locks actions. */
    @Test
    void zelkovaDoubleChopBleedsStunsAndCoolsDown() {
        holding(ModItems.ZELKOVA_WORKSHOP);
        Cow cow = cow(0, 2);
        input(ActionInput.Button.USE, true, now);
        advance(now, now + 30);
        assertEquals(ZelkovaAttackDefinition.INSTANCE.damage(), lost(cow));
        assertEquals(ZelkovaStatusEffects.ZELKOVA_BLEED_STACKS, ZelkovaStatusEffects.bleedingStacks(cow));
        assertTrue(ZelkovaStatusEffects.isStunned(cow));
        cow.invulnerableTime = 0;
        cow.hurtServer(level, level.damageSources().generic(), 2);
        assertEquals(ZelkovaAttackDefinition.INSTANCE.damage() + 2 + ZelkovaStatusEffects.ZELKOVA_BLEED_STACKS, lost(cow));
        input(ActionInput.Button.USE, true, now + 31);
        assertNull(ActionController.snapshot(player));
        ZelkovaStatusEffects.stunFor(player, null, 40);
        input(ActionInput.Button.ATTACK, true, now + 32);
        assertNull(ActionController.snapshot(player));
    }

    /** The backstab needs a target in sight, lands behind it and cuts once. */
    @Test
    void rangaBackstabTeleportsBehindTheTargetAndCuts() {
        holding(ModItems.RANGA_WORKSHOP);
        input(ActionInput.Button.USE, true, now);
        assertNull(ActionController.snapshot(player));
        Cow cow = cow(0, 8);
        cow.setYBodyRot(180F);
        input(ActionInput.Button.USE, true, now);
        assertTrue(player.getZ() > cow.getZ());
        advance(now, now + 30);
        assertEquals(RangaAttackDefinition.INSTANCE.backstabDamage(), lost(cow));
    }

    /** Three revolver shots hit only the nearest body, the fourth press is a shotgun cone; all are logic shots. */
    @Test
    void logicRevolverThenShotgunWithTheLogicShotType() {
        holding(ModItems.LOGIC_ATELIER);
        player.setXRot(10F);
        Cow near = cow(0, 4);
        Cow behind = cow(0.6, 8);
        double tick = now;
        for (int shot = 0; shot < 4; shot++, tick += 30) {
            input(ActionInput.Button.ATTACK, true, tick);
            advance(tick, tick + 29);
        }
        float revolver = RolandWeaponDamage.base("logic_atelier", 0), shotgun = RolandWeaponDamage.base("logic_atelier", 1);
        assertEquals(3 * revolver + shotgun, lost(near));
        assertEquals(shotgun, lost(behind));
        assertTrue(behind.getLastDamageSource().is(GunResolver.DAMAGE));
    }

    /** The thrust lands its damage; the charge item use starts a charge that refuses attacks and brakes only when moving. */
    @Test
    void allasThrustAndCharge() {
        holding(ModItems.ALLAS_WORKSHOP);
        Cow cow = cow(0, 5);
        input(ActionInput.Button.ATTACK, true, now);
        advance(now, now + 20);
        assertEquals(RolandWeaponDamage.base("allas_workshop", 0), lost(cow));
        player.setOldPosAndRot();
        assertEquals(InteractionResult.CONSUME, player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND));
        assertTrue(AllasCharge.isCharging(player));
        input(ActionInput.Button.ATTACK, true, now + 21);
        assertNull(ActionController.snapshot(player));
        player.releaseUsingItem();
        assertFalse(AllasCharge.isMoving(player));
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        AbilityFixture.ticks(start, 10);
        player.setPos(player.getX(), player.getY(), player.getZ() + 0.3);
        player.releaseUsingItem();
        double braking = level.getGameTime();
        assertTrue(AllasCharge.isMoving(player) && !player.isUsingItem());
        assertEquals(0.5, AllasCharge.brakingProgress(player, braking + 10), 1e-9);
    }

    /** On the joined client: the use button held through the mouse callback charges the server player, and its release stops the server's use. */
    @Test
    void allasChargeHeldOnTheClientIsReleasedOnTheServer() {
        start = CarmenStart.boot(true);
        ServerPlayer hero = start.player;
        hero.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAS_WORKSHOP.get()));
        AbilityFixture.ticks(start, 1);
        Minecraft mc = Minecraft.getInstance();
        mc.setWindowActive(true);
        mc.mouseHandler.onButton(mc.getWindow().handle(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
        assertTrue(AllasCharge.isCharging(hero));
        mc.mouseHandler.onButton(mc.getWindow().handle(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
        assertFalse(hero.isUsingItem());
    }

    /** A held draw cut closes in on what it struck with mook_close damage; an early release stops at the cut. */
    @Test
    void mookDrawCutClosesWhileHeld() {
        holding(ModItems.MOOK_WORKSHOP);
        Cow held = cow(0, 3);
        input(ActionInput.Button.ATTACK, true, now);
        advance(now, now + 40);
        assertEquals(RolandWeaponDamage.base("mook_workshop", 0) + RolandWeaponDamage.base("mook_workshop", 1), lost(held));
        assertTrue(held.getLastDamageSource().is(MookWeaponActions.CLOSING_DAMAGE));
        held.setHealth(1000F);
        input(ActionInput.Button.ATTACK, true, now + 50);
        input(ActionInput.Button.ATTACK, false, now + 51);
        advance(now + 50, now + 90);
        assertEquals(RolandWeaponDamage.base("mook_workshop", 0), lost(held));
    }

    /** A released wave travels on level ticks and strikes each target once with mook_wave damage. */
    @Test
    void mookWaveAdvancesOnLevelTicks() {
        holding(ModItems.MOOK_WORKSHOP);
        Cow cow = cow(0, 6);
        input(ActionInput.Button.USE, true, now);
        input(ActionInput.Button.USE, false, now + 10);
        advance(now, now + 20);
        assertEquals(0F, lost(cow));
        AbilityFixture.ticks(start, 40);
        assertEquals(MookWaveDefinition.INSTANCE.damage(MookWaveDefinition.INSTANCE.minimumChargeSeconds()), lost(cow), 1e-4);
        assertTrue(cow.getLastDamageSource().is(MookWave.DAMAGE));
    }

    /** The slam lands, the rise hits again and launches the target upward. */
    @Test
    void oldBoysSlamThenRiseLaunches() {
        holding(ModItems.OLD_BOYS_WORKSHOP);
        player.setOnGround(true);
        Cow cow = cow(0, 2.5);
        input(ActionInput.Button.ATTACK, true, now);
        input(ActionInput.Button.ATTACK, true, now + 1);
        advance(now, now + 50);
        assertEquals(RolandWeaponDamage.base("old_boys_workshop", 0) + RolandWeaponDamage.base("old_boys_workshop", 1), lost(cow));
        assertTrue(cow.getDeltaMovement().y > 0);
    }

    /** On the ground the slam strikes the floor and sends its ground impact; the rise that follows does not. */
    @Test
    void oldBoysSlamFromTheGroundSendsAGroundImpact() {
        assertEquals(1, groundImpactsOfTwoStrokes(ModItems.OLD_BOYS_WORKSHOP));
    }

    /** A one-second ground charge hits with its charge-scaled damage; an airborne charge lands with the aerial multiplier. */
    @Test
    void oldBoysChargedSlamOnTheGroundAndFromTheAir() {
        holding(ModItems.OLD_BOYS_WORKSHOP);
        player.setOnGround(true);
        Cow cow = cow(0, 3);
        input(ActionInput.Button.USE, true, now);
        input(ActionInput.Button.USE, false, now + 20);
        advance(now, now + 40);
        OldBoysSlamDefinition slam = OldBoysSlamDefinition.INSTANCE;
        assertEquals(slam.damage(1.0, false), lost(cow), 1e-4);
        cow.setHealth(1000F);
        double air = now + 60;
        player.setOnGround(false);
        input(ActionInput.Button.USE, true, air);
        input(ActionInput.Button.USE, false, air + 20);
        advance(air, air + 20);
        assertTrue(OldBoysSlam.airborne(player));
        OldBoysSlam.land(player, air + 21);
        advance(air + 21, air + 40);
        assertEquals(slam.damage(1.0, true), lost(cow), 1e-4);
    }

    /** The plain combo's first strike; a held stroke transforms only with resolve_to_protect; the held defense guards, keeping two fifths of a frontal hit. */
    @Test
    void mimicryComboTransformAndGuard() {
        holding(ModItems.MIMICRY);
        Cow cow = cow(0, 2);
        input(ActionInput.Button.ATTACK, true, now);
        input(ActionInput.Button.ATTACK, false, now + 0.01);
        advance(now, now + 30);
        assertEquals(30F, lost(cow));
        for (boolean resolve : new boolean[] {false, true}) {
            ActionController.cancel(player);
            RedMistTransformation.clear(player);
            if (resolve) learn(RedMistTransformation.SKILL, RedMistTransformation.RESOLVE);
            else learn(RedMistTransformation.SKILL);
            long form = (long) now + 40;
            RedMistGauge.combat(player, RedMistGauge.MAX, form);
            RedMistTransformation.input(player, true, false, form);
            RedMistTransformation.advance(player, form + 20);
            RedMistTransformation.input(player, false, false, form + 20);
            assertTrue(RedMistTransformation.active(player));
            input(ActionInput.Button.ATTACK, true, form + 20);
            advance(form + 20, form + 30);
            assertEquals(resolve ? 1 : 0, MimicryTransformDefinition.mask(ActionController.snapshot(player).action()));
        }
        ActionController.cancel(player);
        RedMistTransformation.clear(player);
        AbilityFixture.ticks(start, 30);
        double guard = level.getGameTime();
        input(ActionInput.Button.USE, true, guard - 20);
        advance(guard - 20, guard);
        assertTrue(MimicryDefense.isGuarding(player));
        float health = player.getHealth();
        player.hurtServer(level, level.damageSources().mobAttack(cow), 10);
        assertEquals(health - 4F, player.getHealth(), 1e-5);
    }

    /** The guandao's first stroke; a frontal hit during the parry is countered for a flat 40. */
    @Test
    void longShengJiuZiStrokeAndParryCounter() {
        holding(ModItems.LONG_SHENG_JIU_ZI);
        Cow cow = cow(0, 2.5);
        input(ActionInput.Button.ATTACK, true, now);
        input(ActionInput.Button.ATTACK, false, now + 0.01);
        advance(now, now + 40);
        assertEquals(LongShengJiuZiAttackDefinition.INSTANCE.strokes().getFirst().damage(), lost(cow), 1e-4);
        cow.setHealth(1000F);
        input(ActionInput.Button.USE, true, level.getGameTime());
        float health = player.getHealth();
        player.hurtServer(level, level.damageSources().mobAttack(cow), 5);
        assertEquals(health, player.getHealth());
        assertEquals(LongShengJiuZiDefenseDefinition.COUNTER.id(), ActionController.snapshot(player).action());
        advance(level.getGameTime(), level.getGameTime() + 30);
        assertEquals(40F, lost(cow));
    }

    /** In the Xiao form with Reverse Scale, a melee contact on the held guard detonates half the attacker's Burning. */
    @Test
    void reverseScaleGuardDetonatesBurning() {
        holding(ModItems.LONG_SHENG_JIU_ZI);
        Cow attacker = cow(0, 2);
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                Map.of(XiaoEgoTransformation.SKILL, Map.of(), ReverseScale.SKILL, Map.of())));
        player.setData(ModAttachments.XIAO_EGO_GAUGE, 40F);
        player.setData(ModAttachments.XIAO_EGO_TRANSFORMED, true);
        XiaoEgoTransformation.refresh(player);
        AbilityFixture.ticks(start, 10);
        double tick = level.getGameTime();
        input(ActionInput.Button.USE, true, tick - 8);
        advance(tick, tick);
        for (int burning : new int[] {19, 20}) {
            attacker.removeAllEffects();
            attacker.setHealth(1000F);
            attacker.invulnerableTime = 0;
            FerventEmotions.applyBurning(player, attacker, burning);
            player.hurtServer(level, level.damageSources().mobAttack(attacker), 5);
            assertEquals(burning < ReverseScale.MINIMUM_DETONATION_STACKS ? 0F : 30F, lost(attacker));
        }
        assertEquals(10, FerventEmotions.burningStacks(attacker));
        assertTrue(attacker.getLastDamageSource().is(ReverseScaleCounter.DETONATION_DAMAGE));
    }

    /** With yang_bismok, Index and four blessings, a hit corrodes; each stack adds five percent to later damage. */
    @Test
    void yangSwordCorrodesOnlyWhenEmpowered() {
        holding(ModItems.YANG_SWORD);
        Cow cow = cow(0, 2);
        input(ActionInput.Button.ATTACK, true, now);
        input(ActionInput.Button.ATTACK, false, now + 0.01);
        advance(now, now + 30);
        assertEquals(YangSwordAttackDefinition.DAMAGE.getFirst(), lost(cow));
        learn("carmen:index", "carmen:yang_bismok");
        for (int blessings : new int[] {3, 4}) {
            player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 600, blessings - 1));
            cow.invulnerableTime = 0;
            double tick = now + 40 * blessings;
            input(ActionInput.Button.ATTACK, true, tick);
            input(ActionInput.Button.ATTACK, false, tick + 0.01);
            advance(tick, tick + 30);
            assertEquals(blessings > 3, cow.hasEffect(ModEffects.CORROSION));
        }
        cow.setHealth(1000F);
        cow.invulnerableTime = 0;
        cow.hurtServer(level, level.damageSources().generic(), 10);
        assertEquals(10.5F, lost(cow), 1e-4);
    }
}
