/*
 * Tests the Xiao E.G.O. transformation through its hold request on a booted server. Killing
 * hostile mobs fills XiaoEgoGauge, and a full gauge held for twenty ticks turns the player into
 * the form. The eruption that follows gives burning stacks to nearby mobs and scorches the floor.
 * While in the form, a one-tick tap spends gauge on an E.G.O. cast of Fervent Emotions, and the
 * scripted Fiery Invitation charge still completes into the form after a tap. The transform helper
 * sets up the form shared by later tests, and the last test boots the client to check the
 * guandao's charged thrust is drawn in first person.
 */
package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.network.XiaoEgoNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import start.CarmenStart;

/** The Xiao E.G.O. hold (C2S carmen:xiao_ego_hold), its gauge, eruption and damage scales. */
class XiaoEgoTransformationTest {
    @Test
    void aFullGaugeHeldTransformsAndTheEruptionBurnsAndScorches() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        // A stone block is set under the player so the eruption has a floor to scorch, checked
        // after the transformation.
        AbilityFixture.learn(player, "carmen:fervent_emotions", "carmen:standing_alone");
        BlockPos floor = player.blockPosition().below();
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // A kill of a hostile mob feeds the gauge by ten.
        Zombie zombie = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, 40, 0, 0);
        // A killing blow on a hostile zombie adds exactly 10 to the gauge, and the gain of 90
        // below makes it exactly full.
        zombie.hurtServer(level, player.damageSources().playerAttack(player), 100.0F);
        assertEquals(10.0F, XiaoEgoGauge.amount(player));
        XiaoEgoGauge.gain(player, 90.0F, level.getGameTime());
        // With cows at 10 and 25 blocks, the eruption's reach lies between the two distances.
        Cow near = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 10, 0, 0);
        Cow far = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 25, 0, 0);

        NetworkRegistry.deliverToServer(player, new XiaoEgoNetwork.Hold(true, false));
        // After 19 ticks of holding the form is not on yet; the 20th tick triggers it.
        AbilityFixture.ticks(start, 19);
        assertFalse(XiaoEgoTransformation.active(player));
        start.tick();
        assertTrue(XiaoEgoTransformation.active(player));
        assertEquals(XiaoEgoEruption.BURNING_STACKS, FerventEmotions.burningStacks(near));
        assertEquals(0, FerventEmotions.burningStacks(far));
        BlockState scorched = level.getBlockState(floor);
        // The scorched floor is one of two block states, so either is accepted and the state is
        // printed on failure.
        assertTrue(scorched.is(Blocks.MAGMA_BLOCK) || scorched.is(Blocks.GRAY_CONCRETE_POWDER), scorched.toString());

        // The form deals 1.2 times melee on top of the passive's 1.3, and takes 0.8 on top of Standing Alone's 0.8.
        Cow target = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 2, 0, 0);
        target.hurtServer(level, player.damageSources().playerAttack(player), 5.0F);
        // Worked: 5 damage × 1.3 × 1.2 = 7.8 taken by the cow.
        assertEquals(target.getMaxHealth() - 5.0F * 1.3F * 1.2F, target.getHealth(), 1e-4);
        Zombie attacker = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, 1, 0, 0);
        float health = player.getHealth();
        player.hurtServer(level, player.damageSources().mobAttack(attacker), 10.0F);
        // Worked: 10 damage × 0.8 × 0.8 = 6.4 taken by the player.
        assertEquals(health - 10.0F * 0.8F * 0.8F, player.getHealth(), 1e-4);
        // The form drains five a second.
        AbilityFixture.ticks(start, 20);
        // The gauge was full at 100 when the hold began and is 95 after the further 20 ticks, so
        // the hold itself cost nothing.
        assertEquals(95.0F, XiaoEgoGauge.amount(player));
    }

    @Test
    void aTapWhileTransformedCastsTheEgoFerventEmotionsForTwentyGauge() {
        CarmenStart start = CarmenStart.boot(false);
        // transform returns the player already in the form with a full gauge, the start state this
        // test needs.
        ServerPlayer player = transform(start);
        assertTrue(XiaoEgoTransformation.active(player));
        assertFalse(player.hasEffect(ModEffects.FERVENT_EMOTIONS));

        // The key is held for one tick and then released, which counts as a tap and not a new
        // hold.
        NetworkRegistry.deliverToServer(player, new XiaoEgoNetwork.Hold(true, false));
        start.tick();
        NetworkRegistry.deliverToServer(player, new XiaoEgoNetwork.Hold(false, false));
        // The effect's duration is checked right after the release, so it must equal
        // EGO_ACTIVE_TICKS with no ticks spent yet.
        assertEquals(FerventEmotions.EGO_ACTIVE_TICKS, player.getEffect(ModEffects.FERVENT_EMOTIONS).getDuration());
        // The cast takes EGO_GAUGE_COST from the full gauge, and the form stays on afterwards.
        assertEquals(XiaoEgoGauge.MAX - FerventEmotions.EGO_GAUGE_COST, XiaoEgoGauge.amount(player));
        assertTrue(XiaoEgoTransformation.active(player));
    }

    /** The Fiery Invitation's scripted charge belongs to the scene: a tap of the hold key meanwhile leaves it to complete into the form. */
    @Test
    void aTapDuringTheScriptedChallengeChargeLeavesItToComplete() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        // Only the E.G.O. is granted here, with no skills learned and no gauge, so the form can
        // come only from the scripted charge.
        FieryInvitationEgo.grant(player);
        XiaoEgoTransformation.beginChallengeCharge(player);
        NetworkRegistry.deliverToServer(player, new XiaoEgoNetwork.Hold(true, false));
        start.tick();
        NetworkRegistry.deliverToServer(player, new XiaoEgoNetwork.Hold(false, false));
        // Completing the charge after the tap still yields the form, so the tap did not cancel it.
        XiaoEgoTransformation.completeChallengeCharge(player);
        assertTrue(XiaoEgoTransformation.active(player));
    }

    /** The player, with the skills the form needs and the guandao in hand, held into the Xiao form. */
    private static ServerPlayer transform(CarmenStart start) {
        // The two skills, the guandao in the main hand and a full gauge are set before the hold,
        // which is held twenty ticks and then released.
        ServerPlayer player = start.player;
        AbilityFixture.learn(player, "carmen:fervent_emotions", "carmen:standing_alone");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
        XiaoEgoGauge.gain(player, XiaoEgoGauge.MAX, start.server.overworld().getGameTime());
        NetworkRegistry.deliverToServer(player, new XiaoEgoNetwork.Hold(true, false));
        AbilityFixture.ticks(start, 20);
        NetworkRegistry.deliverToServer(player, new XiaoEgoNetwork.Hold(false, false));
        return player;
    }

    /** In the Xiao form: the guandao's third stroke held through its windup thrusts charged, and the first-person frame draws its shaft. */
    @Test
    void aChargedThrustDrawsItsShaftInFirstPerson() {
        // Boots with the client, which this test needs for Minecraft.getInstance and ClientWorld.
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = transform(start);
        Minecraft mc = Minecraft.getInstance();
        mc.setWindowActive(true);
        // The window handle is what the mouse handler's button calls take as their first argument.
        long window = mc.getWindow().handle();
        // Three left-click strokes: the first two are released at once, the third is held for 11
        // ticks, and 3 ticks pass after each release.
        for (int stroke = 0; stroke < 3; stroke++) {
            mc.mouseHandler.onButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            // The third stroke, the thrust, is held through its windup, which charges it.
            AbilityFixture.ticks(start, stroke < 2 ? 0 : 11);
            mc.mouseHandler.onButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
            AbilityFixture.ticks(start, 3);
        }
        // A positive vertex count under this key in the current frame shows the charged thrust's
        // shaft was drawn.
        assertTrue(ClientWorld.frame().vertices.getOrDefault("carmen_xiao_charged_thrust", 0) > 0);
    }
}
