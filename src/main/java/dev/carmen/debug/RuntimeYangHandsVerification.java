/*
 * Drives the Yang giant-hands, guard, charge-slam, capture and transformation logic through real
 * server entities and explicit tick values, and sends each outcome to the shared report as a
 * pass/fail check. verify places fake players and two cows, registers a sound listener that fills
 * a shared list, and then runs its scenario helpers in a fixed order. Each helper starts from
 * reset, feeds button edges through ActionController or YangHandsTransformation, and advances
 * YangGiantHands to chosen ticks just before and just after a contact. Block edits go through put,
 * which keeps each original state once so that verify's finally block can restore them along with
 * the entities, player data and listener.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.YangGiantHands;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.IndexPrescripts;
import dev.carmen.core.ability.YangHandsTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.YangHandState;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.YangHandsNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Stateless apart from the report sink; each scenario rebuilds its own entities and player data,
 * so verify can run more than once against the same report.
 */
final class RuntimeYangHandsVerification {
    private final FrameworkRuntimeVerification report;

    RuntimeYangHandsVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * One captured sound event, recorded after any listener changes to volume and pitch, so record
     * equality can compare whole event lists.
     */
    private record Played(String id, SoundSource source, float volume, float pitch, Vec3 position) {}

    /**
     * Passes only when exactly one sound was captured and it matches id, PLAYERS source, volume 1,
     * pitch 1 and the exact position; List.equals also fails on an extra or duplicate event, such
     * as a slash playing alongside a hand cue.
     */
    private void cue(List<Played> sounds, String name, Vec3 position) {
        report.check(sounds.equals(List.of(new Played("carmen:yang.hands." + name, SoundSource.PLAYERS, 1F, 1F, position))),
                "Giant hands emit one selected positional cue with original pitch: " + name + "; actual=" + sounds);
    }

    /**
     * Each instance gets a random UUID, so the main player, the attacker and the victim never
     * share one profile or one entry in PlayerDataManager.
     */
    private static final class YangPlayer extends FakePlayer {
        YangPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Yang-T3]"));
        }

        // Fills the attack cooldown so the next hit lands at full strength.
        void charge() {
            // At the attack speeds set here the vanilla attack delay is only a few ticks (20/2.857
            // = 7, 20/4 = 5), so 1000 always saturates the strength scale.
            attackStrengthTicker = 1000;
        }

        /**
         * Forced to false so the guard and slam checks observe real incoming damage instead of a
         * fake-player immunity.
         */
        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
            return false;
        }

        /**
         * Lets these fake players hurt each other, which the attacker-based guard checks and the
         * PvP capture path need.
         */
        @Override
        public boolean canHarmPlayer(Player other) {
            return true;
        }
    }

    /**
     * A real game packet listener over an unconnected serverbound Connection, so handleMovePlayer
     * runs the server's own movement handling while outgoing packets are discarded instead of
     * written.
     */
    private static final class CaptureConnection extends ServerGamePacketListenerImpl {
        CaptureConnection(ServerLevel level, YangPlayer player) {
            super(level.getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {}

        /**
         * Also discards packets sent with a completion listener.
         */
        public void send(Packet<?> packet, ChannelFutureListener listener) {}
    }

    /**
     * Replaces the player's data outright: level 1, fixer path "yang", and the index and
     * yang_bismok skills every time, with rnfmabj added only when t3 is true. Calling it with
     * false is how the scenarios take away T3.
     */
    private static void learn(YangPlayer p, boolean t3) {
        var skills = new HashMap<String, Map<String, Long>>();
        skills.put("carmen:index", Map.of());
        skills.put("carmen:yang_bismok", Map.of());
        if (t3) {
            skills.put("carmen:rnfmabj", Map.of());
        }
        PlayerDataManager.set(p, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer",
                Map.of("carmen:fixer/", "yang"), skills));
    }

    /**
     * Puts the player back into a known transformed state in the given mode and returns a start
     * tick 20 ticks after the current game time. Hands are advanced to 14.001 ticks past that time
     * first, so every scenario begins later than that advance.
     */
    private static double reset(YangPlayer p, YangHandState.Mode mode) {
        // Clears the transformation and any sword action first, so state from the previous
        // scenario cannot carry into the new mode.
        YangHandsTransformation.clear(p);
        ActionController.cancel(p);
        // Also removes corrosion, nine-stack blessings and other effects that earlier scenarios
        // left behind.
        p.removeAllEffects();
        learn(p, true);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
        // Four stacks; the damage checks expect 1.28 times the base hit at this count.
        blessing(p, 4);
        // Sets the transformed flag directly, so the reset does not go through the
        // hold-to-transform burst.
        p.setData(ModAttachments.YANG_TRANSFORMED, true);
        // 20/2.857142857142857 gives a vanilla attack delay of exactly 7 ticks.
        p.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(2.857142857142857D);
        // Yaw and pitch zero face +Z, which is why targets are placed at positive Z offsets.
        p.setYRot(0F);
        p.setXRot(0F);
        p.setOnGround(true);
        // refresh runs before select so the hands are active when the mode is chosen.
        YangGiantHands.refresh(p);
        YangGiantHands.select(p, mode);
        double now = p.level().getGameTime();
        YangGiantHands.advance(p, now + 14.001D);
        return now + 20D;
    }

    /**
     * Wraps one button edge with an explicit tick, so the scenarios control time instead of the
     * server clock.
     */
    private static void input(YangPlayer p, ActionInput.Button button, boolean down, double tick) {
        ActionController.input(p, new ActionInput(button, down), tick);
    }

    /**
     * Max health was raised to 1000 beforehand, so setHealth(1000) is not clamped, and every
     * damage check can subtract from 1000.
     */
    private static void target(Cow cow, Vec3 position) {
        cow.setPos(position);
        cow.setHealth(1000F);
        // Clears the hurt cooldown so the next hit is not swallowed by the previous one.
        cow.invulnerableTime = 0;
        cow.removeAllEffects();
        cow.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Stack count n maps to amplifier n-1, and zero removes the effect. The effect is removed
     * first because vanilla addEffect keeps a higher amplifier, so without it a drop from six
     * stacks to three would not take effect.
     */
    private static void blessing(YangPlayer p, int stacks) {
        p.removeEffect(ModEffects.PRESCRIPT_BLESSING);
        if (stacks > 0) {
            p.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 1200, stacks - 1));
        }
    }

    void verify(ServerLevel level) {
        YangPlayer p = new YangPlayer(level);
        YangPlayer attacker = new YangPlayer(level);
        Cow cow = new Cow(EntityType.COW, level);
        Cow second = new Cow(EntityType.COW, level);
        // Ordered by first edit; put's putIfAbsent keeps the oldest state for each position, so
        // the restore in finally returns the world to its state before any edit.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Played> sounds = new ArrayList<>();
        // Records only events in this level whose sound is a hand cue or one of three other
        // sounds. Filtering out unrelated ambient sounds lets cue require an exact list.
        var listener = (Consumer<PlayLevelSoundEvent>) event -> {
            if (event.getLevel() != level || event.getSound() == null) {
                return;
            }
            var id = BuiltInRegistries.SOUND_EVENT.getKey(event.getSound().value()).toString();
            if (!id.startsWith("carmen:yang.hands.") && !Set.of(
                    "carmen:roland.slash",
                    "minecraft:entity.iron_golem.attack",
                    "minecraft:item.shield.block").contains(id)) {
                return;
            }
            // Positioned events use their own point, entity events use the entity's position, and
            // any other kind records Vec3.ZERO, which no cue check expects.
            var position = event instanceof PlayLevelSoundEvent.AtPosition at ? at.getPosition()
                    : event instanceof PlayLevelSoundEvent.AtEntity atEntity ? atEntity.getEntity().position() : Vec3.ZERO;
            sounds.add(new Played(id, event.getSource(), event.getNewVolume(), event.getNewPitch(), position));
        };
        // Registered before the try, so the unregister in finally always pairs with it.
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
        try {
            // The .5 offsets centre the player on a block, so put edits land on predictable block
            // positions relative to it.
            p.setPos(174.5D, level.getMaxY() - 22, 52.5D);
            attacker.setPos(p.position().add(0D, 0D, 2D));
            // Max health is raised before target calls setHealth(1000). AI and gravity are turned
            // off so the cows stay where placed, and their chunk is loaded before spawning so
            // addFreshEntity can succeed.
            for (Cow c : List.of(cow, second)) {
                c.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000D);
                c.setNoAi(true);
                c.setNoGravity(true);
                target(c, p.position().add(0D, 0D, 3D));
                level.getChunkAt(c.blockPosition());
                report.check(level.addFreshEntity(c), "Giant hand target enters the actual entity query");
            }
            // Moves the second cow 15 blocks sideways, off the +Z line the hands aim along.
            target(second, p.position().add(15D, 0D, 0D));

            // Runs first because it covers entry into the form from an untransformed player; reset
            // later sets the transformed flag directly.
            transformation(p, cow, second);
            target(second, p.position().add(15D, 0D, 0D));
            // Kept as a reference so the identity check after the loop proves the hands never
            // replaced the offhand stack.
            var offhand = new ItemStack(Items.STICK);
            p.setItemInHand(InteractionHand.OFF_HAND, offhand);

            // Two strikes per mode: the first must be a LEFT attack and the second a RIGHT one,
            // with damage, timing and cue checked for each.
            for (var mode : YangHandState.Mode.values()) {
                double start = reset(p, mode);
                target(cow, p.position().add(0D, 0D, 3D));
                target(second, p.position().add(0D, 0D, 4D));
                for (int strike = 0; strike < 2; strike++) {
                    sounds.clear();
                    input(p, ActionInput.Button.ATTACK, true, start);
                    // A press and a release 0.001 ticks apart form one click; the attack starts on
                    // the press.
                    input(p, ActionInput.Button.ATTACK, false, start + .001D);
                    var state = p.getData(ModAttachments.YANG_HANDS);
                    report.check(state.attack().name().endsWith(strike == 0 ? "LEFT" : "RIGHT")
                            && ActionController.snapshot(p) == null,
                            "Giant hands alternate sides and never create a sword action");
                    // Attack contact and duration values are scaled by 20 to get tick offsets from
                    // the press.
                    double contact = start + state.attack().contact * 20D;
                    float before = cow.getHealth();
                    YangGiantHands.advance(p, contact - .001D);
                    report.check(cow.getHealth() == before && sounds.isEmpty(),
                            "Hand windup has no premature damage or contact sound");
                    p.charge();
                    YangGiantHands.advance(p, contact + .001D);
                    // Fist expects 20 × 1.28 = 25.6 damage and the other modes 17 × 1.28 = 21.76,
                    // both within 0.001.
                    report.check(Math.abs(before - cow.getHealth()
                                    - (mode == YangHandState.Mode.FIST ? 20D : 17D) * 1.28D) < .001,
                            "Real giant hand contact includes the required four-stack blessing: " + mode);
                    float after = cow.getHealth();
                    // A later advance must not apply the same contact again.
                    YangGiantHands.advance(p, contact + .01D);
                    report.check(cow.getHealth() == after, "One hand contact cannot settle twice");
                    cue(sounds, mode == YangHandState.Mode.FIST ? "punch" : "claw",
                            p.position().add(0D, 1D, 0D));
                    // Clears the corrosion from this hit so the next strike starts from the same
                    // cow state.
                    cow.removeEffect(ModEffects.CORROSION);
                    // The next strike starts one tick after the full clip ends, and advancing to
                    // that tick lets the hand state finish the current attack.
                    start += state.attack().duration * 20D + 1D;
                    YangGiantHands.advance(p, start);
                    // Returns the cow to three blocks ahead in case the hit moved it.
                    cow.setPos(p.position().add(0D, 0D, 3D));
                }
            }
            target(second, p.position().add(15D, 0D, 0D));
            report.check(p.getOffhandItem() == offhand,
                    "The two giant hands occupy only the existing mainhand sword item");
            geometry(p);
            guardMovement(p);
            // Claw guard scenario: USE stays held while hits arrive from an attacker at several
            // angles.
            double start = reset(p, YangHandState.Mode.CLAW);
            input(p, ActionInput.Button.USE, true, start);
            // The attacker stands 3 blocks away at each angle, with sin giving X and cos giving Z,
            // so 0 is straight ahead. 134 is just inside a 135-degree half-angle (270 degrees in
            // total) and 136 just outside it, while 180 is directly behind.
            for (double angle : new double[] {0D, 90D, 134D, 136D, 180D, 270D}) {
                sounds.clear();
                double rad = Math.toRadians(angle);
                attacker.setPos(p.position().add(Math.sin(rad) * 3D, 0D, Math.cos(rad) * 3D));
                var event = new LivingIncomingDamageEvent(p,
                        new DamageContainer(level.damageSources().playerAttack(attacker), 10F));
                NeoForge.EVENT_BUS.post(event);
                // A guarded 10-damage hit expects 2 × 0.88 = 1.76 and an unguarded one 10 × 0.88 =
                // 8.8; the event must not be canceled in either case, so a guard reduces damage
                // but never parries.
                float expected = (angle == 136D || angle == 180D ? 10 : 2) * 0.88F;
                report.check(!event.isCanceled() && Math.abs(event.getAmount() - expected) < .001,
                        "Held claw reduces damage by eighty percent within the front 270 degrees without parrying");
                if (angle == 136D || angle == 180D) {
                    report.check(sounds.isEmpty(), "Unblocked rear damage has no guard cue");
                } else {
                    cue(sounds, "guard", p.position().add(0D, 1D, 0D));
                }
            }
            // Attacking while USE is held must give GUARD_RIGHT, whose clip lasts twice as long as
            // CLAW_RIGHT.
            input(p, ActionInput.Button.ATTACK, true, start + 1D);
            input(p, ActionInput.Button.ATTACK, false, start + 1.001D);
            var held = p.getData(ModAttachments.YANG_HANDS);
            report.check(held.holding() && held.attack() == YangHandState.Attack.GUARD_RIGHT
                    && held.attack().duration == YangHandState.Attack.CLAW_RIGHT.duration * 2D,
                    "Right claw uses its complete half-speed clip while left guard persists");
            sounds.clear();
            // Contact time comes from the held attack's own contact value, which already includes
            // the doubled clip.
            double guardContact = start + 1D + held.attack().contact * 20D;
            YangGiantHands.advance(p, guardContact - .001D);
            report.check(sounds.isEmpty(), "Held right claw waits for its half-speed contact cue");
            p.charge();
            YangGiantHands.advance(p, guardContact + .001D);
            YangGiantHands.advance(p, guardContact + .01D);
            cue(sounds, "claw", p.position().add(0D, 1D, 0D));
            // Releasing USE must end the hold immediately, without waiting for the clip.
            input(p, ActionInput.Button.USE, false, guardContact + 1D);
            report.check(!p.getData(ModAttachments.YANG_HANDS).holding(),
                    "Use release ends protection immediately");

            // The floor block sits under a point 1.91756705 blocks ahead; the expected slam cue
            // position uses the same Z offset.
            BlockPos floor = BlockPos.containing(p.position().add(0D, -1D, 1.91756705D));
            put(level, blocks, floor, Blocks.STONE.defaultBlockState());
            // Charge lengths in ticks: contact comes at max(10, charge) + 2 after the press. For
            // example, a 2-tick charge hits at start + 12, a 30-tick charge at start + 32, and a
            // 200-tick charge at start + 202.
            for (double charge : new double[] {2D, 20D, 30D, 200D}) {
                start = reset(p, YangHandState.Mode.FIST);
                target(cow, p.position().add(0D, 0D, 2D));
                sounds.clear();
                input(p, ActionInput.Button.USE, true, start);
                YangGiantHands.advance(p, start + charge);
                // Holding past the maximum must leave the phase at CHARGE with no damage; only the
                // release starts the slam.
                report.check(cow.getHealth() == 1000F
                        && p.getData(ModAttachments.YANG_HANDS).phase() == YangHandState.Phase.CHARGE,
                        "Charge does not auto-release or damage even after reaching maximum");
                input(p, ActionInput.Button.USE, false, start + charge);
                double contact = start + Math.max(10D, charge) + 2D;
                YangGiantHands.advance(p, contact - .001D);
                report.check(cow.getHealth() == 1000F && sounds.isEmpty(),
                        "Accelerated slam is silent and does not hit before contact");
                // Whatever the charge, baseSeconds at the contact tick must equal 1.52, so the
                // authored contact frame lines up with the server hit.
                report.check(Math.abs(p.getData(ModAttachments.YANG_HANDS).baseSeconds(contact) - 1.52D) < 1.0E-6D,
                        "Both views reach the authored ground contact at the authoritative hit");
                p.charge();
                YangGiantHands.advance(p, contact + .001D);
                // Expected damage is slamDamage(charge) scaled by the same 1.28 four-stack factor
                // as ordinary strikes.
                float expected = YangHandState.slamDamage(charge) * 1.28F;
                report.check(Math.abs(1_000F - cow.getHealth() - expected) < .001,
                        "Both slam contacts deal one interpolated hit: " + charge);
                float after = cow.getHealth();
                // A full tick later the shared target set must still block a second hit on the
                // same cow.
                YangGiantHands.advance(p, contact + 1D);
                report.check(cow.getHealth() == after,
                        "Shared slam target set cannot double damage the overlap");
                // The slam cue is expected 1.1 above the floor block's Y, at the player's X and
                // the floor point's Z.
                cue(sounds, "slam", new Vec3(p.getX(), floor.getY() + 1.1D, p.getZ() + 1.91756705D));
            }

            // With both cows 15 and 17 blocks to the side, the punch hits nothing but must still
            // play its cue at contact.
            target(cow, p.position().add(15D, 0D, 0D));
            target(second, p.position().add(17D, 0D, 0D));
            start = reset(p, YangHandState.Mode.FIST);
            sounds.clear();
            input(p, ActionInput.Button.ATTACK, true, start);
            YangGiantHands.advance(p, start + YangHandState.Attack.FIST_LEFT.contact * 20D + .001D);
            cue(sounds, "punch", p.position().add(0D, 1D, 0D));
            start = reset(p, YangHandState.Mode.FIST);
            sounds.clear();
            input(p, ActionInput.Button.ATTACK, true, start);
            // Swapping the mainhand to a stick before contact must drop the pending punch cue,
            // even when the hands are advanced 100 ticks.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            YangGiantHands.advance(p, start + 100D);
            report.check(sounds.isEmpty(), "Weapon switch cancels unplayed hand contact audio");
            // Goes through put so the stone is overwritten, while the original state recorded
            // earlier is kept for the restore.
            put(level, blocks, floor, Blocks.AIR.defaultBlockState());

            start = reset(p, YangHandState.Mode.FIST);
            sounds.clear();
            input(p, ActionInput.Button.USE, true, start);
            // Released at 20 ticks, so contact falls at start + 22, and advancing to start + 23
            // covers it; with no floor there must be no impact cue.
            input(p, ActionInput.Button.USE, false, start + 20D);
            YangGiantHands.advance(p, start + 23D);
            report.check(sounds.isEmpty(),
                    "A slam without a visible ground contact has no impact cue");

            // The capture scenarios place their own targets; afterwards both cows are moved out of
            // reach so the player-capture scenario can only select the victim.
            capture(p, cow, second, blocks, sounds);
            target(cow, p.position().add(15D, 0D, 0D));
            target(second, p.position().add(17D, 0D, 0D));
            playerCapture(p);

            start = reset(p, YangHandState.Mode.FIST);
            target(cow, p.position().add(0D, 0D, 3D));
            // Attack speed 4 with nine blessing stacks; the contact time is divided by 1.9 for
            // this setup.
            p.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4D);
            // Amplifier 8 is nine stacks and replaces the four from reset because it is higher.
            // The expected 32.6 is 20 × 1.63, and together with 1.28 at four stacks both values
            // fit 0.07 per stack.
            p.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 600, 8));
            input(p, ActionInput.Button.ATTACK, true, start);
            p.charge();
            YangGiantHands.advance(p, start + YangHandState.Attack.FIST_LEFT.contact * 20D / 1.9D + .001D);
            report.check(Math.abs(1_000F - cow.getHealth() - 32.6D) < .001
                    && cow.getEffect(ModEffects.CORROSION).getAmplifier() == 0,
                    "Nine blessings increase actual hand damage and apply one corrosion stack after the hit");

            // Taking away T3 and refreshing prescripts must deactivate the hands and lower nine
            // stacks to six.
            learn(p, false);
            IndexPrescripts.refresh(p);
            report.check(!p.getData(ModAttachments.YANG_HANDS).active()
                    && IndexPrescripts.stacks(p) == 6,
                    "Losing T3 removes the hands and clamps blessings to the T2 cap");
            sounds.clear();
            start = level.getGameTime();
            // Release first, then press, so the press is a fresh edge that ActionController turns
            // into a sword action.
            input(p, ActionInput.Button.ATTACK, false, start);
            input(p, ActionInput.Button.ATTACK, true, start + 1D);
            report.check(ActionController.snapshot(p) != null && sounds.isEmpty(),
                    "Leaving giant-hand mode restores ordinary sword input without an early cue");
            // Advances just past the sword's first hit time, scaled by 20 and divided by 1.4, and
            // then expects exactly one slash sound and no hand cue.
            ActionController.advance(p, start + 1D + YangSwordAttackDefinition.HIT_SECONDS.getFirst().doubleValue()
                    * 20D / 1.4D + .001D);
            report.check(sounds.equals(List.of(new Played("carmen:roland.slash", SoundSource.PLAYERS,
                            1F, 1F, p.position().add(0D, 1D, 0D)))),
                    "Returning from giant hands restores the sword's slash cue instead of silence or a hand cue");
            LogUtils.getLogger().info("Yang giant hands runtime verification: PASS"
                    + " (damage, clocks, selected sound events, guard, charge, capture/collision, cleanup, blessings and corrosion).");
        } finally {
            // Cleanup runs whether or not a check threw: listener, transformation and action
            // state, entities and player data go first, then blocks are restored in the order they
            // were first changed.
            NeoForge.EVENT_BUS.unregister(listener);
            YangHandsTransformation.clear(p);
            ActionController.cancel(p);
            cow.discard();
            second.discard();
            p.discard();
            attacker.discard();
            PlayerDataManager.forget(p);
            PlayerDataManager.forget(attacker);
            blocks.forEach((pos, state) -> level.setBlockAndUpdate(pos, state));
        }
    }

    /**
     * A transient +30% ADD_MULTIPLIED_TOTAL bonus stands in for an outside speed source, so each
     * check can tell whether guard handling keeps modifiers it does not own.
     */
    private void guardMovement(YangPlayer p) {
        var speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        var bonus = Identifier.parse("carmen:test_yang_guard_speed");
        speed.addTransientModifier(new AttributeModifier(bonus, .3D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        try {
            for (var mode : YangHandState.Mode.values()) {
                double tick = reset(p, mode);
                double before = speed.getValue();
                // The duplicate press checks that a repeated USE edge does not apply the slowdown
                // twice.
                input(p, ActionInput.Button.USE, true, tick);
                input(p, ActionInput.Button.USE, true, tick + .01D);
                YangGiantHands.advance(p, tick + 1D);
                // Only claw cuts speed to 0.2 of its value before guarding, and no mode may leave
                // the player in vanilla item use.
                report.check(Math.abs(speed.getValue()
                                - before * (mode == YangHandState.Mode.CLAW ? .2D : 1D)) < 1.0E-9D
                        && !p.isUsingItem(),
                        "Only held claw slows movement once, preserving other speed modifiers: "
                                + mode);
                input(p, ActionInput.Button.USE, false, tick + 2D);
                report.check(Math.abs(speed.getValue() - before) < 1.0E-9D,
                        "Release immediately restores movement before the exit pose finishes: " + mode);
            }
            // Six ways out of a held claw guard: mode change, empty mainhand, clearing the
            // transformation, logout, death, and a refresh while swimming.
            for (int exit = 0; exit < 6; exit++) {
                double tick = reset(p, YangHandState.Mode.CLAW);
                double before = speed.getValue();
                var blessingSpeed = speed.getModifier(Identifier.parse(
                                "carmen:prescript_blessing.movement"));
                // Only the death case expects the blessing's movement modifier to be gone, so its
                // factor is divided out. For example, with an amount of 0.1 a speed of 0.11
                // becomes 0.1. Every other case expects the speed from before the guard.
                double afterExit = exit == 4 && blessingSpeed != null
                        ? before / (1D + blessingSpeed.amount()) : before;
                input(p, ActionInput.Button.USE, true, tick);
                input(p, ActionInput.Button.ATTACK, true, tick + 1D);
                report.check(Math.abs(speed.getValue() - before * .2D) < 1.0E-9D,
                        "Held right-claw attack retains the same guard slowdown");
                switch (exit) {
                    case 0 -> YangGiantHands.select(p, YangHandState.Mode.PALM);
                    case 1 -> {
                        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        YangGiantHands.refresh(p);
                    }
                    case 2 -> YangHandsTransformation.clear(p);
                    case 3 -> NeoForge.EVENT_BUS.post(
                            new PlayerEvent.PlayerLoggedOutEvent(p));
                    case 4 -> NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, p.damageSources().generic()));
                    case 5 -> {
                        p.setSwimming(true);
                        YangGiantHands.refresh(p);
                        p.setSwimming(false);
                    }
                    default -> {}
                }
                report.check(Math.abs(speed.getValue() - afterExit) < 1.0E-9D && speed.hasModifier(bonus),
                        "Guard exit restores movement, preserving external bonuses and ordinary death cleanup: " + exit);
            }
        } finally {
            // Clears the hands before removing the bonus, so no guard slowdown is left on the
            // attribute.
            YangGiantHands.clear(p);
            speed.removeModifier(bonus);
        }
    }

    /**
     * Works through entry into the form: blessing and T3 gates, the 20-tick hold threshold, short
     * taps, cancellation, the burst, keeping the form, save/load, reverting at three stacks and
     * invalidated charges. The third argument of input marks a cancellation.
     */
    private void transformation(YangPlayer p, Cow cow, Cow outside) {
        learn(p, true);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
        p.setYRot(0F);
        p.setXRot(0F);
        p.setOnGround(true);
        target(cow, p.position().add(0D, 0D, 5D));
        target(outside, p.position().add(22D, 0D, 0D));
        long now = p.level().getGameTime();
        // Zero, three and five stacks are all below entry. Each press is spaced 30 ticks from the
        // last, so no charge overlaps the next.
        for (int stacks : new int[] {0, 3, 5}) {
            blessing(p, stacks);
            YangGiantHands.refresh(p);
            YangGiantHands.select(p, YangHandState.Mode.PALM);
            report.check(!YangGiantHands.equipped(p),
                    "Learning T3 or selecting a wheel mode cannot activate the hands");
            // Press, advance 20 ticks, then release at 21: a hold that would transform with enough
            // stacks must here give neither a burst nor a tap.
            YangHandsTransformation.input(p, true, false, now);
            YangHandsTransformation.advance(p, now + 20L);
            YangHandsTransformation.input(p, false, false, now + 21L);
            report.check(!YangHandsTransformation.active(p) && cow.getHealth() == 1_000F
                    && p.getData(ModAttachments.YANG_TRANSFORM_CHARGE) == -1L
                    && p.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty(),
                    "Insufficient blessing rejects a long hold without burst or tap: " + stacks);
            now += 30L;
        }
        blessing(p, 6);
        learn(p, false);
        YangHandsTransformation.input(p, true, false, now);
        YangHandsTransformation.advance(p, now + 20L);
        report.check(!YangHandsTransformation.active(p),
                "Six blessings never bypass the T3 prerequisite");
        learn(p, true);
        now += 30L;
        // Stick in the mainhand: even with T3 and six stacks, no transformation. The press is then
        // ended with a cancel release before the sword returns.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        YangHandsTransformation.input(p, true, false, now);
        YangHandsTransformation.advance(p, now + 20L);
        report.check(!YangHandsTransformation.active(p),
                "Transformation requires the actual mainhand greatsword");
        YangHandsTransformation.input(p, false, true, now + 21L);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));

        now += 30L;
        YangHandsTransformation.input(p, true, false, now);
        // Released at 19 ticks, one short of the threshold, so it counts as a tap and assigns a
        // Prescript.
        YangHandsTransformation.input(p, false, false, now + 19L);
        report.check(p.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent()
                && !YangHandsTransformation.active(p)
                && p.getData(ModAttachments.YANG_TRANSFORM_CHARGE) == -1L,
                "A short transformation-key press still receives one Prescript");
        // Removed so the later isEmpty checks reflect only presses made after this point.
        p.removeData(ModAttachments.INDEX_ASSIGNMENT);

        now += 30L;
        YangHandsTransformation.input(p, true, false, now);
        // A cancel release at 19 ticks must give neither a tap nor, after advancing to 20, a
        // transformation.
        YangHandsTransformation.input(p, false, true, now + 19L);
        YangHandsTransformation.advance(p, now + 20L);
        report.check(!YangHandsTransformation.active(p)
                && p.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty()
                && p.getData(ModAttachments.YANG_TRANSFORM_CHARGE) == -1L,
                "UI/focus cancellation produces neither a tap nor a transformation");

        now += 30L;
        YangHandsTransformation.input(p, true, false, now);
        report.check(p.getData(ModAttachments.YANG_TRANSFORM_CHARGE) == now,
                "Charge starts from the server clock");
        // A second press at +10 must not restart the clock; the release at +20 then transforms,
        // which it could not do if the charge had restarted only 10 ticks earlier.
        YangHandsTransformation.input(p, true, false, now + 10L);
        YangHandsTransformation.advance(p, now + 19L);
        report.check(!YangHandsTransformation.active(p) && cow.getHealth() == 1_000F,
                "Repeated begin cannot restart the clock or cause early damage");
        // Puts the cow in hurt cooldown; the burst must still land, taking health from 1000 to
        // 960, while the other cow 22 blocks away is untouched.
        cow.invulnerableTime = 20;
        YangHandsTransformation.input(p, false, false, now + 20L);
        report.check(YangGiantHands.equipped(p) && cow.getHealth() == 960F && outside.getHealth() == 1_000F
                && p.getData(ModAttachments.YANG_TRANSFORM_CHARGE) == -1L
                && p.getData(ModAttachments.YANG_TRANSFORM_BURST) == now + 20L
                && p.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty(),
                "Release exactly at the threshold transforms and deals one forty-damage burst, bypassing hurt cooldown");

        // A second long hold and a cancelled one while transformed must neither end the form nor
        // deal damage again.
        YangHandsTransformation.input(p, true, false, now + 21L);
        YangHandsTransformation.advance(p, now + 60L);
        YangHandsTransformation.input(p, false, true, now + 61L);
        report.check(YangHandsTransformation.active(p) && cow.getHealth() == 960F,
                "Another long hold or cancellation cannot revert or repeat the burst");
        for (int stacks : new int[] {5, 4}) {
            blessing(p, stacks);
            YangGiantHands.refresh(p);
            report.check(YangGiantHands.equipped(p),
                    "The established form remains below its entry threshold: " + stacks);
        }
        // The same stack instance is put back later, so re-equipping restores the hands; the
        // replacement check near the end uses a new stack instead.
        var sword = p.getMainHandItem();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        YangGiantHands.refresh(p);
        report.check(YangHandsTransformation.active(p)
                && !p.getData(ModAttachments.YANG_HANDS).active(),
                "Switching items suspends hands without dismissing the form");
        p.setItemInHand(InteractionHand.MAIN_HAND, sword);
        YangGiantHands.refresh(p);
        report.check(YangGiantHands.equipped(p),
                "Re-equipping at four stacks restores the established hands without another burst");

        // Round-trips the player through saved entity data into a new instance. Skills are set
        // again with learn and a logout is posted before the hands are refreshed on the copy.
        var restored = new YangPlayer(p.level());
        try {
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    p.level().registryAccess());
            p.saveWithoutId(saved);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, p.level().registryAccess(),
                    saved.buildResult()));
            learn(restored, true);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(restored));
            YangGiantHands.refresh(restored);
            report.check(YangGiantHands.equipped(restored)
                    && restored.getData(ModAttachments.YANG_TRANSFORM_CHARGE) == -1L
                    && restored.getData(ModAttachments.YANG_TRANSFORM_BURST) == -1L,
                    "Save/load and logout preserve only the form with its blessing, without replaying the burst");
        } finally {
            YangHandsTransformation.clear(restored);
            PlayerDataManager.forget(restored);
            restored.discard();
        }

        YangGiantHands.select(p, YangHandState.Mode.PALM);
        // Advances 30 ticks past the current time before pressing USE, so the palm capture starts
        // after that advance.
        double action = p.level().getGameTime() + 30D;
        YangGiantHands.advance(p, action);
        input(p, ActionInput.Button.USE, true, action);
        report.check(YangGiantHands.captured(cow),
                "The transformed palm can hold the burst survivor");
        // Dropping to three stacks must end the form, unequip the hands and release the captured
        // cow in the same refresh.
        blessing(p, 3);
        YangGiantHands.refresh(p);
        report.check(!YangHandsTransformation.active(p) && !YangGiantHands.equipped(p)
                        && !YangGiantHands.captured(cow),
                "Exactly three stacks automatically restore the sword and immediately release captured targets");
        // A long advance after the revert must not settle the cancelled hand action or repeat the
        // burst, so health stays at 960.
        YangGiantHands.advance(p, action + 100D);
        report.check(cow.getHealth() == 960F,
                "Reversion cannot settle a canceled hand attack or another burst");

        blessing(p, 6);
        YangGiantHands.refresh(p);
        report.check(!YangGiantHands.equipped(p),
                "Recovering six stacks does not transform without a fresh hold");

        now += 100L;
        YangHandsTransformation.input(p, true, false, now);
        // Dropping to five stacks mid-charge cancels the press; releasing at 11 ticks then must
        // not count as a short tap.
        blessing(p, 5);
        YangHandsTransformation.advance(p, now + 10L);
        YangHandsTransformation.input(p, false, false, now + 11L);
        report.check(p.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty(),
                "Interrupted charge never turns into a short Prescript tap");
        blessing(p, 6);
        now += 30L;
        YangHandsTransformation.input(p, true, false, now);
        // Stacks dip below six during the charge and recover before 20 ticks; that press is still
        // consumed, so advancing to +40 gives no transformation.
        blessing(p, 5);
        YangHandsTransformation.advance(p, now + 19L);
        blessing(p, 6);
        YangHandsTransformation.advance(p, now + 40L);
        report.check(!YangHandsTransformation.active(p)
                        && p.getData(ModAttachments.YANG_TRANSFORM_CHARGE) == -1L,
                "Losing the entry threshold during charge consumes that press even if the blessing recovers");
        YangHandsTransformation.input(p, false, false, now + 41L);
        YangHandsTransformation.input(p, true, false, now + 42L);
        // A new sword stack replaces the held one between press and threshold, so the charge must
        // not finish after 20 ticks.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
        YangHandsTransformation.advance(p, now + 62L);
        report.check(!YangHandsTransformation.active(p),
                "Replacing the held sword invalidates an in-progress charge");
        YangHandsTransformation.clear(p);

        // The buffer is released in finally because it is allocated outside the pooled allocator
        // and nothing else frees it.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), p.level().registryAccess());
        try {
            // Encode-then-decode must give back each of the three Hold values: press, plain
            // release and cancel release.
            for (var edge : List.of(new YangHandsNetwork.Hold(true, false),
                    new YangHandsNetwork.Hold(false, false), new YangHandsNetwork.Hold(false, true))) {
                YangHandsNetwork.Hold.CODEC.encode(buffer, edge);
                report.check(YangHandsNetwork.Hold.CODEC.decode(buffer).equals(edge),
                        "Yang input codec preserves key edges and cancellation");
            }
        } finally {
            buffer.release();
        }
    }

    /**
     * Palm capture scenarios: aim selection, pull speed, an indefinite hold, movement lock, a
     * right claw while holding, release, four rejection cases, wall collision, and release on mode
     * change, weapon switch or death.
     */
    private void capture(YangPlayer p, Cow cow, Cow second, Map<BlockPos, BlockState> blocks,
                         List<Played> sounds) {
        double start = reset(p, YangHandState.Mode.PALM);
        target(cow, p.position().add(0D, .3D, 15D));
        target(second, p.position().add(.2D, .3D, 17D));
        sounds.clear();
        input(p, ActionInput.Button.USE, true, start);
        // A second press 0.001 ticks later must not pick another target or capture twice.
        input(p, ActionInput.Button.USE, true, start + .001D);
        report.check(YangGiantHands.captured(cow) && !YangGiantHands.captured(second),
                "Aim assist captures exactly one visible target on the crosshair; selected="
                        + p.getData(ModAttachments.YANG_HANDS).targetId());
        var before = cow.position();
        YangGiantHands.advance(p, start + 1D);
        // After one tick the cow must have moved more than 0.9 blocks and no more than one block
        // (plus a tiny tolerance).
        report.check(cow.position().distanceTo(before) <= 1.000001D
                        && cow.position().distanceTo(before) > .9D,
                "Pull moves at most one block per server tick");
        // Advances tick by tick up to 399 ticks to show the hold has no timeout and ends at the
        // control point.
        for (int n = 2; n < 400; n++) {
            YangGiantHands.advance(p, start + n);
        }
        report.check(YangGiantHands.captured(cow)
                        && cow.position().distanceTo(YangGiantHands.controlPoint(p, cow)) < .001D,
                "Capture remains held indefinitely at the agreed left palm point");
        cue(sounds, "capture", p.position().add(0D, 1D, 0D));
        // A self-move of two blocks sideways and two down must be undone, leaving the cow at the
        // control point.
        cow.move(MoverType.SELF, new Vec3(2D, -2D, 0D));
        report.check(cow.position().distanceTo(YangGiantHands.controlPoint(p, cow)) < .001D,
                "Captured AI travel and gravity cannot escape the lease");

        input(p, ActionInput.Button.ATTACK, true, start + 400D);
        report.check(p.getData(ModAttachments.YANG_HANDS).attack()
                        == YangHandState.Attack.CAPTURE_RIGHT && YangGiantHands.captured(cow),
                "Right half-speed claw leaves the captured target held");
        sounds.clear();
        double contact = start + 400D
                + YangHandState.Attack.CAPTURE_RIGHT.contact * 20D;
        YangGiantHands.advance(p, contact - .001D);
        report.check(sounds.isEmpty(),
                "Capture's right claw waits for its half-speed contact cue");
        p.charge();
        YangGiantHands.advance(p, contact + .001D);
        cue(sounds, "claw", p.position().add(0D, 1D, 0D));
        input(p, ActionInput.Button.USE, false, contact + 1D);
        // The cows began with AI and gravity off; release must leave those flags as they were, not
        // reset them to defaults.
        report.check(!YangGiantHands.captured(cow) && cow.isNoAi() && cow.isNoGravity(),
                "Release preserves pre-existing AI and gravity settings");

        // Four rejections: full knockback resistance, 22 blocks away, 4 blocks off-axis at 15
        // ahead, and a stone block in the line of sight. Each attempt still plays the capture cue
        // once.
        for (String rejection : List.of("resistant", "range", "angle", "wall")) {
            start = reset(p, YangHandState.Mode.PALM);
            target(second, p.position().add(15D, 0D, 0D));
            target(cow, p.position().add(rejection.equals("angle") ? 4D : 0D, 0D,
                    rejection.equals("range") ? 22D : 15D));
            cow.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(rejection.equals("resistant") ? 1D : 0D);
            BlockPos wall = BlockPos.containing(p.position().add(0D, 1D, 5D));
            if (rejection.equals("wall")) {
                put(p.level(), blocks, wall, Blocks.STONE.defaultBlockState());
            }
            sounds.clear();
            input(p, ActionInput.Button.USE, true, start);
            report.check(!YangGiantHands.captured(cow), "Capture rejects " + rejection);
            cue(sounds, "capture", p.position().add(0D, 1D, 0D));
            if (rejection.equals("wall")) {
                // Puts back the state saved by put, because later scenarios aim along the same
                // line.
                p.level().setBlockAndUpdate(wall, blocks.get(wall));
            }
        }
        cow.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0D);

        start = reset(p, YangHandState.Mode.PALM);
        target(cow, p.position().add(0D, 0D, 10D));
        input(p, ActionInput.Button.USE, true, start);
        // A wall 7 blocks ahead is placed after the capture starts, so the cow pulled from 10
        // blocks must stop on its far side. With cow width 0.9, its Z must stay at least the
        // wall's Z + 1.45.
        BlockPos wall = BlockPos.containing(p.position().add(0D, 0D, 7D));
        put(p.level(), blocks, wall, Blocks.STONE.defaultBlockState());
        for (int n = 1; n < 7; n++) {
            YangGiantHands.advance(p, start + n);
        }
        report.check(cow.getZ() >= wall.getZ() + 1 + cow.getBbWidth() / 2F - .001D
                        && YangGiantHands.captured(cow),
                "Pull collision stops before a low wall instead of passing through it");
        p.level().setBlockAndUpdate(wall, blocks.get(wall));

        YangGiantHands.select(p, YangHandState.Mode.CLAW);
        report.check(!YangGiantHands.captured(cow), "Mode change releases the target immediately");

        start = reset(p, YangHandState.Mode.PALM);
        target(cow, p.position().add(0D, 0D, 10D));
        input(p, ActionInput.Button.USE, true, start);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        YangGiantHands.advance(p, start + 1D);
        report.check(!YangGiantHands.captured(cow)
                        && !p.getData(ModAttachments.YANG_HANDS).active(),
                "Weapon switch clears hands and capture");

        start = reset(p, YangHandState.Mode.PALM);
        target(cow, p.position().add(0D, 0D, 10D));
        input(p, ActionInput.Button.USE, true, start);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, p.damageSources().generic()));
        report.check(!YangGiantHands.captured(cow)
                        && !p.getData(ModAttachments.YANG_HANDS).active(),
                "Death event removes the capture lease");
    }

    /**
     * Captures a vulnerable player through the real movement packet handler, checking that dodge
     * and movement are blocked while rotation still gets through.
     */
    private void playerCapture(YangPlayer p) {
        ServerLevel level = p.level();
        var victim = new YangPlayer(level);
        // The victim needs a connection before addNewPlayer and handleMovePlayer; markClientLoaded
        // lets its movement packets be processed.
        victim.connection = new CaptureConnection(level, victim);
        victim.connection.markClientLoaded();
        victim.setGameMode(GameType.SURVIVAL);
        victim.setInvulnerable(false);
        victim.getAbilities().invulnerable = false;
        victim.setNoGravity(true);
        try {
            double start = reset(p, YangHandState.Mode.PALM);
            victim.setPos(p.position().add(0D, 0D, 8D));
            level.addNewPlayer(victim);
            // The perception effect makes the victim eligible to dodge, so losing eligibility
            // after capture can be attributed to the capture.
            victim.addEffect(new MobEffectInstance(ModEffects.PERCEPTION_ENHANCEMENT, 200));
            report.check(ActiveDodge.eligible(victim), "An uncontrolled opponent can use active dodge");
            input(p, ActionInput.Button.USE, true, start);
            report.check(YangGiantHands.captured(victim),
                    "A vulnerable opponent can be captured through the common PvP filter");
            ActiveDodge.input(victim, 0, 0, 0, 0F);
            ActiveDodge.input(victim, 1, 0, 0, 0F);
            report.check(!ActiveDodge.eligible(victim) && !ActiveDodge.evading(victim),
                    "Palm control rejects dodge input and cannot grant stationary evasion");
            Vec3 position = victim.position();
            // resetPosition syncs the listener's last known position with the entity, so the
            // packet is judged against the victim's current position.
            victim.connection.resetPosition();
            // Asks for a move of 0.5, 0.4, 0.5 with yaw 45 and pitch 10; only the rotation may be
            // applied.
            victim.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                    position.add(.5D, .4D, .5D), 45F, 10F, false, false));
            report.check(victim.position().equals(position)
                            && victim.getYRot() == 45F && victim.getXRot() == 10F,
                    "Real movement packets cannot escape capture and camera rotation remains available");
            input(p, ActionInput.Button.USE, false, start + 1D);
            victim.connection.resetPosition();
            victim.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                    position.add(.2D, 0D, 0D), 50F, 15F, false, false));
            report.check(victim.getX() > position.x,
                    "Releasing capture restores accepted player movement packets");

            start = reset(p, YangHandState.Mode.PALM);
            victim.setPos(p.position().add(0D, 0D, 8D));
            input(p, ActionInput.Button.USE, true, start);
            // Swimming starts after the capture; the next server advance alone must drop both the
            // capture and the hands.
            p.setSwimming(true);
            YangGiantHands.advance(p, start + 1D);
            report.check(!YangGiantHands.captured(victim)
                            && !p.getData(ModAttachments.YANG_HANDS).active(),
                    "The server enforces the same common weapon-use posture restrictions as input");
            p.setSwimming(false);
        } finally {
            p.setSwimming(false);
            YangGiantHands.clear(p);
            level.removePlayerImmediately(victim, Entity.RemovalReason.DISCARDED);
            PlayerDataManager.forget(victim);
        }
    }

    /**
     * Checks the hit shapes with tiny boxes just inside and just outside their edges.
     */
    private void geometry(YangPlayer p) {
        // A punch from the origin along +Z with length 7: a box touching x 1.25 at z 7 is inside,
        // x 1.251 is outside, and z 7.01 lies beyond the flat end.
        var thrust = YangGiantHands.PUNCH.at(Vec3.ZERO, new Vec3(0D, 0D, 1D), 7D);
        report.check(thrust.contains(new AABB(1.249D, 0D, 6.99D, 1.25D, .001D, 7D))
                        && !thrust.contains(new AABB(1.251D, 0D, 3D, 1.26D, .001D, 3.01D))
                        && !thrust.contains(new AABB(0D, 0D, 7.01D, .001D, .001D, 7.02D)),
                "Punch keeps a seven-block flat end and 1.25 radius");
        var sector = YangGiantHands.SWIPE.aimed(p);
        Vec3 origin = sector.origin();
        // Boxes at heights 1.499 to 1.5 and 1.501 to 1.51 above the sector origin test a
        // half-thickness of 1.5, or three blocks in total.
        report.check(sector.contains(new AABB(origin.add(0D, 1.499D, 3D), origin.add(.001D, 1.5D, 3.01D)))
                        && !sector.contains(new AABB(origin.add(0D, 1.501D, 3D), origin.add(.001D, 1.51D, 3.01D))),
                "Claw uses total three-block thickness around the aimed sector plane");
    }

    /**
     * Loads the chunk, refuses any position that holds a block entity, saves the first original
     * state for each position, and then sets the new state.
     */
    private static void put(ServerLevel level, Map<BlockPos, BlockState> saved, BlockPos pos, BlockState state) {
        level.getChunkAt(pos);
        var old = level.getBlockState(pos);
        if (old.hasBlockEntity()) {
            throw new IllegalStateException("Giant hand fixture intersects a block entity");
        }
        saved.putIfAbsent(pos, old);
        level.setBlockAndUpdate(pos, state);
    }
}
