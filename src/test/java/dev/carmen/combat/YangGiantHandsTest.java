/*
 * Tests the Yang Giant Hands form end to end on a booted server, sending the C2S packets as a
 * client would and ticking the server between them. The first test holds the form key with six
 * blessing stacks and the Yang sword, then checks the burst, the first fist and a mode switch. The
 * second test shows that a long hold with too few stacks neither transforms nor requests a
 * prescript, while a short press does request one.
 */
package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.ability.YangHandsTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.YangHandState;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.YangHandsNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Yang Giant Hands (C2S carmen:yang_hands_hold, carmen:yang_hand_mode, hand attacks through carmen:action_input). */
class YangGiantHandsTest {
    @Test
    void sixBlessingStacksHeldWithTheYangSwordBringOutHandsThatPunch() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        AbilityFixture.learn(player, "carmen:index", "carmen:yang_bismok", "carmen:rnfmabj");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
        // Amplifier 5 is the effect's sixth level, which is the six blessing stacks the form
        // needs.
        player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 600, 5));
        double ground = AbilityFixture.ground(player);
        // This cow stands 10 blocks behind the origin, away from the later target, and exists only
        // to show that the burst reaches it.
        Cow near = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 0, ground, -10);

        NetworkRegistry.deliverToServer(player, new YangHandsNetwork.Hold(true, false));
        // After 19 ticks of holding, the form must still be off, which shows the hold needs a full
        // 20 ticks before it fires.
        AbilityFixture.ticks(start, 19);
        assertFalse(YangHandsTransformation.active(player));
        start.tick();
        assertTrue(YangHandsTransformation.active(player));
        assertTrue(player.getData(ModAttachments.YANG_HANDS).active());
        // The transformation fires the burst around the player.
        assertTrue(near.isDeadOrDying());
        // Releasing the key after the form is active must not undo it, because the attack below
        // relies on the form still being on.
        NetworkRegistry.deliverToServer(player, new YangHandsNetwork.Hold(false, false));

        // The attack button now throws a fist: 20 to what stands within reach in front, raised 7% by each blessing stack.
        Cow target = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 0, ground, 3);
        // Raising the maximum to 100 keeps the cow alive through the 28.4 damage, so the health
        // left can be measured.
        target.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(100.0);
        target.setHealth(100.0F);
        NetworkRegistry.deliverToServer(player, new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, true)));
        // The press is checked at once, before any tick, which shows the first fist is recorded as
        // soon as the packet arrives.
        assertEquals(YangHandState.Attack.FIST_LEFT, player.getData(ModAttachments.YANG_HANDS).attack());
        // Forty ticks give the fist time to land before the health is read.
        AbilityFixture.ticks(start, 40);
        // With six stacks the damage is 20 × (1 + 0.07 × 6) = 28.4, so the cow is left at 71.6.
        assertEquals(100.0F - 20.0F * (1.0F + 0.07F * 6), target.getHealth(), 1e-3);

        NetworkRegistry.deliverToServer(player, new YangHandsNetwork.Select(YangHandState.Mode.PALM));
        assertEquals(YangHandState.Mode.PALM, player.getData(ModAttachments.YANG_HANDS).mode());
    }

    @Test
    void withoutSixStacksAHoldDoesNotTransformAndAShortPressRequestsAPrescript() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        AbilityFixture.learn(player, "carmen:index", "carmen:yang_bismok", "carmen:rnfmabj");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
        // Amplifier 4 gives five stacks, one short of what the form needs.
        player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 600, 4));
        NetworkRegistry.deliverToServer(player, new YangHandsNetwork.Hold(true, false));
        AbilityFixture.ticks(start, 20);
        NetworkRegistry.deliverToServer(player, new YangHandsNetwork.Hold(false, false));
        assertFalse(YangHandsTransformation.active(player));
        // A 20-tick hold that fails to transform must also not assign a prescript.
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty());
        NetworkRegistry.deliverToServer(player, new YangHandsNetwork.Hold(true, false));
        // A 5-tick press is short enough to count as a tap rather than a hold, and the tap is what
        // requests a prescript.
        AbilityFixture.ticks(start, 5);
        NetworkRegistry.deliverToServer(player, new YangHandsNetwork.Hold(false, false));
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent());
    }
}
