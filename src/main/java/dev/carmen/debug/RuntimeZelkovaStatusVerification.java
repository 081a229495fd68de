/*
 * Runs runtime checks of the Zelkova bleeding and stun effects against real entities, the event
 * bus and vanilla damage, movement and packet handling, and records each outcome through the
 * shared report. Three fixture types support the checks: a cow and a fake player that expose
 * protected effect ticking and hit state, and a packet listener that drops outgoing packets.
 * verify runs the bleed, stun and stunned-fall scenarios in turn. Each scenario builds its own
 * entities at separate x positions high in the level and releases them and any global listener or
 * block change in a finally block.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Verifies Zelkova bleeding and stunning through real status/action hooks. */
final class RuntimeZelkovaStatusVerification {
    /**
     * Receives every check result; this class only calls check and never reads results back.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeZelkovaStatusVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Cow fixture with raised health and absorption caps so repeated eight-point bleeds and twelve
     * points of absorption fit without death or clamping. It disables gravity so the entity stays
     * where it was placed.
     */
    private static final class StatusCow extends Cow {
        /**
         * Counts incoming bleed hits so checks can tell a bleed pulse apart from ordinary damage.
         */
        int bleedPulses;
        /**
         * Holds the most recent bleed source, so its owner, direct entity and tags can be
         * inspected after the hit.
         */
        DamageSource lastBleed;

        StatusCow(ServerLevel level) {
            super(EntityType.COW, level);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
            getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20D);
            setHealth(100F);
            setNoGravity(true);
        }

        /**
         * Exposes the protected effect tick, so durations can be advanced one tick at a time
         * without running a full entity tick.
         */
        void effectsTick() { tickEffects(); }

        boolean immobile() { return isImmobile(); }

        /**
         * Exposes the protected lastHurt value, which bleed checks use to confirm that a bleed
         * does not replace the recorded previous hit.
         */
        float previousHit() { return lastHurt; }

        /**
         * Counts and records only sources of the bleeding damage type, then defers to normal
         * damage handling so the real effect hooks still run.
         */
        @Override
        public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
            if (source.is(ZelkovaStatusEffects.BLEEDING_DAMAGE)) {
                bleedPulses++;
                lastBleed = source;
            }
            return super.hurtServer(level, source, damage);
        }
    }

    /**
     * Fake player with a working game packet listener, survival mode and vulnerability turned back
     * on. These settings let it take damage and handle movement packets like a real player.
     */
    private static final class StatusPlayer extends FakePlayer {
        StatusPlayer(ServerLevel level) {
            // A random UUID keeps each fixture player distinct when several exist at once or are
            // added to the level.
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Stun]"));
            // The listener is set before markClientLoaded so the connection counts as fully loaded
            // when movement packets are later handled.
            connection = new StatusConnection(level, this);
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            getAbilities().invulnerable = false;
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
            getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20D);
            setHealth(100F);
            setNoGravity(true);
        }

        void effectsTick() { tickEffects(); }

        /**
         * Always allows player-versus-player harm, so when a player attack is rejected the cause
         * can only be the stun rule.
         */
        @Override
        public boolean canHarmPlayer(Player target) { return true; }
    }

    /**
     * Packet listener backed by an unconnected serverbound Connection; it exists so
     * handleMovePlayer and resetPosition can run on the fixture player.
     */
    private static final class StatusConnection extends ServerGamePacketListenerImpl {
        StatusConnection(ServerLevel level, StatusPlayer player) {
            super(level.getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        /**
         * Outgoing packets are discarded, so no client is needed on the other end.
         */
        @Override public void send(Packet<?> packet) {}
        public void send(Packet<?> packet, ChannelFutureListener listener) {}
    }

    /**
     * Runs the scenarios in a fixed order. Each one creates and cleans up its own entities, so
     * none depends on state left by another.
     */
    void verify(ServerLevel level) {
        verifyBleed(level);
        verifyStun(level);
        verifyStunnedFalling(level);
    }

    /**
     * Checks bleed stacking, the damage trigger and its source, tag immunities, guards against
     * cancellation and invulnerability, expiry, the 99-stack cap, save and load, and owner
     * resolution. The target cow keeps its health and stacks from step to step, so the order of
     * steps matters.
     */
    private void verifyBleed(ServerLevel level) {
        StatusPlayer attacker = new StatusPlayer(level);
        StatusCow target = new StatusCow(level);
        StatusPlayer playerTarget = new StatusPlayer(level);
        StatusCow reloaded = new StatusCow(level);
        // Only this cow is added to the level, so after a reload the saved owner UUID can resolve
        // to a live entity.
        StatusCow mobAttacker = new StatusCow(level);
        Vec3 origin = new Vec3(70.5D, level.getMaxY() - 18D, 70.5D);
        try {
            // Loads the chunk first so the later addFreshEntity and level lookups use a loaded
            // area.
            level.getChunkAt(BlockPos.containing(origin));
            attacker.setPos(origin);
            target.setPos(origin.add(0D, 0D, 2D));
            playerTarget.setPos(origin.add(0D, 0D, 4D));
            mobAttacker.setPos(origin.add(0D, 0D, 6D));
            level.addFreshEntity(mobAttacker);

            ZelkovaStatusEffects.apply(attacker, target);
            ZelkovaStatusEffects.apply(attacker, playerTarget);
            // Both targets got eight stacks from a single apply each. The checks expect a duration
            // of 160 ticks, which is eight seconds at twenty ticks per second.
            report.check(ZelkovaStatusEffects.bleedingStacks(target) == 8
                            && target.getEffect(ModEffects.BLEEDING).getDuration() == 160,
                    "Zelkova adds eight shared bleeding stacks with an eight-second duration");

            // Ticks 39 of the 160, checking that the effect has no periodic damage of its own.
            for (int i = 0; i < 39; i++) {
                target.effectsTick();
                playerTarget.effectsTick();
            }
            report.check(target.getHealth() == 100F && playerTarget.getHealth() == 100F
                            && target.bleedPulses == 0,
                    "Bleeding countdown and particles do not cause periodic damage");

            // Twelve absorption points soak the whole 3-point generic hit, so health changes only
            // through the bleed. Trace: absorption 12 minus 3 leaves 9, and health 100 minus the
            // eight-stack bleed leaves 92.
            target.setAbsorptionAmount(12F);
            playerTarget.setAbsorptionAmount(12F);
            target.hurtServer(level, attacker.damageSources().generic(), 3F);
            playerTarget.hurtServer(level, attacker.damageSources().generic(), 3F);
            report.check(target.getHealth() == 92F && playerTarget.getHealth() == 92F
                            && target.bleedPulses == 1
                            && target.getAbsorptionAmount() == 9F
                            && playerTarget.getAbsorptionAmount() == 9F
                            && target.lastBleed.getEntity() == attacker
                            && target.lastBleed.getDirectEntity() == null,
                    "Absorption-only actual damage triggers one eight-point bleed, preserving its original owner");
            // Reuses the recorded bleed source below to test bleed hits directly, without needing
            // another triggering hit.
            DamageSource bleed = target.lastBleed;
            report.check(bleed.is(DamageTypeTags.BYPASSES_COOLDOWN)
                            && bleed.is(DamageTypeTags.BYPASSES_ARMOR)
                            && bleed.is(DamageTypeTags.BYPASSES_EFFECTS)
                            && bleed.is(DamageTypeTags.BYPASSES_ENCHANTMENTS)
                            && bleed.is(DamageTypeTags.BYPASSES_SHIELD)
                            && !bleed.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                            && bleed.is(DamageTypeTags.NO_IMPACT)
                            && bleed.is(DamageTypeTags.NO_KNOCKBACK),
                    "Bleeding retains fixed-loss protection tags while respecting true invulnerability");

            // Armor 30 and Resistance amplifier 4 (level five, a full reduction in vanilla) would
            // cancel ordinary damage. Any health loss from the bleed therefore shows that it skips
            // these reductions.
            target.getAttribute(Attributes.ARMOR).setBaseValue(30D);
            target.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1_000, 4));
            // Runs once with no invulnerability window and once with a four-tick window, to show
            // that the bleed passes the hurt cooldown and leaves the window values unchanged.
            for (int invulnerability : new int[]{0, 4}) {
                target.hurtTime = target.hurtDuration = target.invulnerableTime = invulnerability;
                Vec3 impact = new Vec3(0.12D, -0.6D, -0.09D);
                // Sets a known motion and clears hurtMarked, so the check can detect any knockback
                // or any velocity sync the hit marks.
                target.setDeltaMovement(impact);
                target.hurtMarked = false;
                float beforeHealth = target.getHealth();
                float beforeHit = target.previousHit();
                int beforePulses = target.bleedPulses;
                // A direct hit with the bleed source must count as one pulse. The pulse count
                // rises by one rather than two, which shows a bleed does not trigger another
                // bleed.
                target.hurtServer(level, bleed, 8F);
                report.check(target.getHealth() == beforeHealth - 8F
                                && target.bleedPulses == beforePulses + 1
                                && target.getAbsorptionAmount() == 9F
                                && target.getDeltaMovement().equals(impact)
                                && target.hurtTime == invulnerability
                                && target.hurtDuration == invulnerability
                                && target.invulnerableTime == invulnerability
                                && target.previousHit() == beforeHit
                                && !target.hurtMarked,
                        "Bleed ignores reductions without self-recursion, new hit reactions or changed falling momentum");
            }

            // Clears the window left by the previous loop, so the next hit is stopped only by
            // armor and resistance.
            target.invulnerableTime = 0;
            float beforeResistant = target.getHealth();
            int pulsesBeforeResistant = target.bleedPulses;
            target.hurtServer(level, attacker.damageSources().generic(), 3F);
            // A hit that does no damage at all must not fire a bleed, so health and pulse count
            // stay as they were.
            report.check(target.getHealth() == beforeResistant
                            && target.bleedPulses == pulsesBeforeResistant,
                    "A fully resisted hit does not trigger bleeding");
            // Removes every reduction and zeroes absorption, so the following hits would cause
            // damage unless something cancels them.
            target.removeEffect(MobEffects.RESISTANCE);
            target.getAttribute(Attributes.ARMOR).setBaseValue(0D);
            target.setAbsorptionAmount(0F);
            target.invulnerableTime = 0;

            // Cancels incoming damage for the target only. Registering it at the lowest priority
            // means it runs after higher-priority listeners have seen the event.
            Consumer<LivingIncomingDamageEvent> hardCancel = event -> {
                if (event.getEntity() == target) event.setCanceled(true);
            };
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, hardCancel);
            try {
                target.hurtServer(level, attacker.damageSources().generic(), 3F);
            } finally {
                // Unregistering in finally keeps the listener off the global bus even if the hurt
                // call throws.
                NeoForge.EVENT_BUS.unregister(hardCancel);
            }
            target.setInvulnerable(true);
            target.hurtServer(level, attacker.damageSources().generic(), 3F);
            target.setInvulnerable(false);
            // Health is still beforeResistant because the canceled hit and the invulnerable hit
            // both did nothing.
            report.check(target.getHealth() == beforeResistant
                            && target.bleedPulses == pulsesBeforeResistant,
                    "Canceled and invulnerable hits cannot trigger bleeding");

            // Continues from tick 39 up to tick 160, completing the full duration measured from
            // the first apply.
            for (int i = 39; i < 160; i++) {
                target.effectsTick();
                playerTarget.effectsTick();
            }
            report.check(!target.hasEffect(ModEffects.BLEEDING)
                            && !playerTarget.hasEffect(ModEffects.BLEEDING)
                            && target.getHealth() == beforeResistant
                            && !target.hasData(ModAttachments.BLEEDING_OWNER),
                    "All stacks expire together at 160 effect ticks without an extra damage pulse and clear ownership");

            target.invulnerableTime = 0;
            target.hurtServer(level, attacker.damageSources().generic(), 3F);
            // After expiry a 3-point hit removes exactly 3 health with no added bleed.
            report.check(target.getHealth() == beforeResistant - 3F
                            && target.bleedPulses == pulsesBeforeResistant,
                    "A hit after expiry causes only its ordinary damage");

            // Trace: apply gives 8 stacks at 160 ticks, 19 ticks bring it to 141, and a second
            // apply gives 16 stacks with the duration reset to 160.
            target.setHealth(100F);
            ZelkovaStatusEffects.apply(attacker, target);
            for (int i = 0; i < 19; i++) target.effectsTick();
            ZelkovaStatusEffects.apply(attacker, target);
            report.check(ZelkovaStatusEffects.bleedingStacks(target) == 16
                            && target.getEffect(ModEffects.BLEEDING).getDuration() == 160,
                    "Repeated Zelkova hits add eight stacks and refresh the entire duration");

            // Trace: Integer.MAX_VALUE is capped at 99 stacks, 21 ticks bring the duration to 139,
            // and adding one stack at the cap keeps 99 stacks and resets the duration to 160.
            ZelkovaStatusEffects.addBleeding(target, mobAttacker, Integer.MAX_VALUE);
            for (int i = 0; i < 21; i++) target.effectsTick();
            ZelkovaStatusEffects.addBleeding(target, mobAttacker, 1);
            report.check(ZelkovaStatusEffects.bleedingStacks(target) == 99
                            && target.getEffect(ModEffects.BLEEDING).getDuration() == 160,
                    "Huge additions cap safely at 99, and an addition at the cap still refreshes eight seconds");

            // Thirteen ticks bring the duration from 160 to 147, which is the value the reloaded
            // copy must report.
            for (int i = 0; i < 13; i++) target.effectsTick();
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            target.saveWithoutId(output);
            // Loads the saved data into a separate cow, so stacks, duration and owner come only
            // from serialized data.
            reloaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    output.buildResult()));
            report.check(ZelkovaStatusEffects.bleedingStacks(reloaded) == 99
                            && reloaded.getEffect(ModEffects.BLEEDING).getDuration() == 147
                            && reloaded.getData(ModAttachments.BLEEDING_OWNER)
                            .orElseThrow().equals(mobAttacker.getUUID()),
                    "Save/load retains stack count, remaining duration and a nonplayer applying source");

            reloaded.setHealth(100F);
            reloaded.invulnerableTime = 0;
            // Trace: health 100 minus 0.5 gives 99.5, and the 99-stack bleed leaves 0.5. That
            // shows the bleed amount equals the stack count, applied once.
            reloaded.hurtServer(level, attacker.damageSources().generic(), 0.5F);
            report.check(reloaded.getHealth() == 0.5F && reloaded.bleedPulses == 1
                            && reloaded.lastBleed.getEntity() == mobAttacker,
                    "Loaded bleeding resolves a live mob owner and adds exactly its capped stack count once");
            // Removing the effect must also clear the owner attachment, so no owner is left for a
            // later bleed.
            reloaded.removeEffect(ModEffects.BLEEDING);
            report.check(!reloaded.hasData(ModAttachments.BLEEDING_OWNER),
                    "Explicit removal clears the saved source as well as all stacks");

            // The remaining 147 ticks use up the refreshed duration, and the check expects nothing
            // to remain afterwards.
            for (int i = 0; i < 147; i++) target.effectsTick();
            report.check(!target.hasEffect(ModEffects.BLEEDING),
                    "A capped replacement has no hidden weaker effect after its single expiry");
            // Trace after the attacker is discarded: 100 minus the 1-point hit gives 99, and the
            // eight-stack bleed brings it to 91.
            ZelkovaStatusEffects.addBleeding(target, attacker, 8);
            attacker.discard();
            target.invulnerableTime = 0;
            target.setHealth(100F);
            target.hurtServer(level, target.damageSources().generic(), 1F);
            report.check(target.getHealth() == 91F,
                    "Existing bleeding still reacts after its source leaves the world");

            // Adds one stack with the mob as owner after every non-bleed damage event on the
            // target. Skipping bleed sources keeps the listener from firing on its own bleed.
            Consumer<LivingDamageEvent.Post> appendAndTransfer = event -> {
                if (event.getEntity() == target && !event.getSource().is(ZelkovaStatusEffects.BLEEDING_DAMAGE)) {
                    ZelkovaStatusEffects.addBleeding(target, mobAttacker, 1);
                }
            };
            NeoForge.EVENT_BUS.addListener(appendAndTransfer);
            try {
                target.invulnerableTime = 0;
                target.hurtServer(level, target.damageSources().generic(), 1F);
                // Trace: 91 minus 1 gives 90, and a bleed of the earlier eight stacks gives 82,
                // while the listener leaves 9 stacks. So the bleed amount and owner are taken
                // before the post-damage callbacks run.
                report.check(target.getHealth() == 82F
                                && ZelkovaStatusEffects.bleedingStacks(target) == 9
                                && target.lastBleed.getEntity() == attacker,
                        "A hit callback can add stacks/change owner, while that hit's bleed retains the prior eight-stack snapshot");
            } finally {
                NeoForge.EVENT_BUS.unregister(appendAndTransfer);
            }
        } finally {
            // Cancels any custom actions and discards every fixture whether the checks passed or
            // threw. The never-added entities are discarded too.
            ActionController.cancel(attacker);
            ActionController.cancel(playerTarget);
            attacker.discard();
            target.discard();
            playerTarget.discard();
            reloaded.discard();
            mobAttacker.discard();
        }
    }

    /**
     * Checks stun against custom actions, vanilla item use, interaction events, movement and jump
     * calls, movement packets, attack damage, mob tick cancellation and expiry. The player is
     * added to the level as a real player so packet handling and chunk tracking act as they do in
     * play.
     */
    private void verifyStun(ServerLevel level) {
        StatusPlayer attacker = new StatusPlayer(level);
        StatusPlayer player = new StatusPlayer(level);
        StatusCow cow = new StatusCow(level);
        Vec3 origin = new Vec3(74.5D, level.getMaxY() - 18D, 70.5D);
        try {
            level.getChunkAt(BlockPos.containing(origin));
            attacker.setPos(origin.add(0D, 0D, -2D));
            player.setPos(origin);
            cow.setPos(origin.add(0D, 0D, 2D));
            // Added through addNewPlayer instead of addFreshEntity, so the level and chunk
            // tracking used by movement packets include this player.
            level.addNewPlayer(player);
            report.check(level.getEntity(player.getUUID()) == player
                            && level.players().contains(player)
                            && player.getLastSectionPos().equals(SectionPos.of(player)),
                    "Movement-packet fixture enters normal level and chunk player tracking without joining the login list");
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.ZELKOVA_WORKSHOP.get()));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            // A held Zelkova item and an attack input start a custom action, and a shield in the
            // off hand allows vanilla item use. Both are running before the stun so the check can
            // show the stun cancels them.
            ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, true));
            report.check(ActionController.snapshot(player) != null,
                    "Stun fixture begins with a live custom attack");
            player.startUsingItem(InteractionHand.OFF_HAND);

            ZelkovaStatusEffects.apply(attacker, player);
            ZelkovaStatusEffects.apply(attacker, cow);
            report.check(ActionController.snapshot(player) == null
                            && !player.isUsingItem() && cow.immobile(),
                    "Stun immediately cancels an existing custom attack/item use and gates mob AI");
            // Sends both an attack and a use input while stunned. Neither one may start or queue a
            // custom action.
            ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, true));
            ActionController.input(player, new ActionInput(ActionInput.Button.USE, true));
            report.check(ActionController.snapshot(player) == null,
                    "Stunned players cannot start or buffer custom weapon actions");
            player.startUsingItem(InteractionHand.OFF_HAND);
            report.check(!player.isUsingItem(), "A stunned player cannot begin vanilla item use");

            PlayerInteractEvent.RightClickItem clickItem =
                    new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
            PlayerInteractEvent.RightClickBlock clickBlock =
                    new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                            player.blockPosition(),
                            new BlockHitResult(origin, Direction.UP, player.blockPosition(), false));
            PlayerInteractEvent.EntityInteract clickEntity =
                    new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, cow);
            AttackEntityEvent attack = new AttackEntityEvent(player, cow);
            // Builds each event the way the game would for this player and posts it directly, so
            // the stun listeners decide whether it is canceled.
            BreakBlockEvent breakBlock = new BreakBlockEvent(level, player.blockPosition(),
                    level.getBlockState(player.blockPosition()), player);
            NeoForge.EVENT_BUS.post(clickItem);
            NeoForge.EVENT_BUS.post(clickBlock);
            NeoForge.EVENT_BUS.post(clickEntity);
            NeoForge.EVENT_BUS.post(attack);
            NeoForge.EVENT_BUS.post(breakBlock);
            // For block breaking, the check also requires shouldNotifyClient, so the client's
            // predicted block change is corrected.
            report.check(clickItem.isCanceled() && clickBlock.isCanceled()
                            && clickEntity.isCanceled() && attack.isCanceled()
                            && breakBlock.isCanceled() && breakBlock.shouldNotifyClient(),
                    "Stun rejects interactions, attacks and delayed block breaking, correcting client block prediction");

            // Calls the real move and jump methods with both horizontal and upward input. Neither
            // stunned entity may change position or velocity.
            player.move(MoverType.PLAYER, new Vec3(1D, 0.5D, 1D));
            player.jumpFromGround();
            Vec3 cowBefore = cow.position();
            cow.move(MoverType.SELF, new Vec3(1D, 0.5D, 1D));
            cow.jumpFromGround();
            report.check(player.position().equals(origin)
                            && player.getDeltaMovement().equals(Vec3.ZERO)
                            && cow.position().equals(cowBefore)
                            && cow.getDeltaMovement().equals(Vec3.ZERO),
                    "Actual player/mob move and jump calls cannot displace stunned entities");
            // Resets the listener's last accepted position to the current one, so the packet below
            // is judged from origin.
            player.connection.resetPosition();
            // The packet asks for origin plus (1, 0.5, 1) with a new rotation. Only the rotation
            // may be applied.
            player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                    origin.add(1D, 0.5D, 1D), 45F, 10F, false, false));
            report.check(player.position().equals(origin)
                            && player.getYRot() == 45F && player.getXRot() == 10F,
                    "Vanilla accepted-position packets retain the stunned player's position while allowing view rotation");

            // One effect tick must clear the horizontal parts 0.2 and 0.2 and keep the -0.6 fall
            // speed.
            player.setDeltaMovement(0.2D, -0.6D, 0.2D);
            player.effectsTick();
            report.check(player.getDeltaMovement().equals(new Vec3(0D, -0.6D, 0D)),
                    "A stunned player retains external downward speed while active horizontal movement is cleared");
            // Of the requested (1, -0.2, 1) only the -0.2 drop is applied, leaving the player 0.2
            // below origin.
            player.move(MoverType.PLAYER, new Vec3(1D, -0.2D, 1D));
            Vec3 verticalOnly = player.position();
            report.check(verticalOnly.equals(origin.add(0D, -0.2D, 0D)),
                    "The actual movement mixin permits a stunned player's descent but blocks horizontal input");
            player.connection.resetPosition();
            player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                    verticalOnly.add(1D, -0.3D, 1D), 60F, 15F, false, false));
            // Uses a squared distance tolerance instead of equals because packet handling may
            // introduce floating-point error.
            report.check(player.position().distanceToSqr(verticalOnly.add(0D, -0.3D, 0D)) < 1.0E-8D
                            && player.getYRot() == 60F && player.getXRot() == 15F,
                    "Real movement packets accept stunned descent and camera rotation without restoring horizontal locomotion");

            // Gives the player a fresh 40-tick stun, so the tick loop below expires it at a known
            // point.
            player.addEffect(new MobEffectInstance(ModEffects.STUNNED, 40, 0, false, false, true));
            float attackerHealth = attacker.getHealth();
            // A 7-point mob attack from the stunned cow and a player attack from the stunned
            // player must both leave the attacker's health unchanged.
            attacker.hurtServer(level, level.damageSources().mobAttack(cow), 7F);
            attacker.hurtServer(level, level.damageSources().playerAttack(player), 7F);
            report.check(attacker.getHealth() == attackerHealth,
                    "Stunned mobs and players cannot deliver direct attack damage");

            // Starts true and is ANDed with every posted tick, so a single uncanceled tick before
            // expiry fails the check.
            boolean mobTickCanceled = true;
            for (int i = 1; i <= 40; i++) {
                player.effectsTick();
                EntityTickEvent.Pre tick = new EntityTickEvent.Pre(cow);
                NeoForge.EVENT_BUS.post(tick);
                mobTickCanceled &= tick.isCanceled();
                // Checks at tick 39, one before the 40-tick duration ends, that both entities are
                // still stunned.
                if (i == 39) {
                    report.check(ZelkovaStatusEffects.isStunned(player) && ZelkovaStatusEffects.isStunned(cow),
                            "Player and mob remain stunned through the first thirty-nine effect ticks");
                }
            }
            report.check(mobTickCanceled,
                    "All forty species action ticks are withheld while effect countdowns continue");

            // A tick event posted after the loop must not be canceled. The check expects the cow's
            // stun to have run out over the forty canceled tick events.
            EntityTickEvent.Pre resumed = new EntityTickEvent.Pre(cow);
            NeoForge.EVENT_BUS.post(resumed);
            report.check(!ZelkovaStatusEffects.isStunned(player)
                            && !ZelkovaStatusEffects.isStunned(cow) && !resumed.isCanceled(),
                    "Player and mob stun expires after forty ticks and species action ticks resume");
            // The same kind of input used while stunned must now move the player along x and give
            // an upward jump velocity.
            player.move(MoverType.PLAYER, new Vec3(0.2D, 0D, 0D));
            player.jumpFromGround();
            PlayerInteractEvent.RightClickItem afterItem =
                    new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
            NeoForge.EVENT_BUS.post(afterItem);
            report.check(player.getX() > origin.x && player.getDeltaMovement().y > 0D
                            && !afterItem.isCanceled(),
                    "Movement, jumping and item interactions resume after stun ends");
        } finally {
            ActionController.cancel(attacker);
            ActionController.cancel(player);
            // Removed through removePlayerImmediately to match addNewPlayer, which takes the
            // player out of level and chunk tracking.
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            attacker.discard();
            cow.discard();
            report.check(level.getEntity(player.getUUID()) == null
                            && !level.players().contains(player),
                    "Movement-packet fixture leaves level tracking and removes its player chunk tickets on cleanup");
        }
    }
    /**
     * Checks how a stunned, gravity-enabled cow falls. It places a temporary stone floor three
     * blocks below the start, and the finally block restores whatever was there.
     */
    private void verifyStunnedFalling(ServerLevel level) {
        StatusCow cow = new StatusCow(level);
        Vec3 origin = new Vec3(78.5D, level.getMaxY() - 18D, 70.5D);
        BlockPos floor = BlockPos.containing(origin).below(3);
        level.getChunkAt(floor);
        BlockState previousFloor = level.getBlockState(floor);
        // Stops if the floor position holds a block entity, since restoring only its block state
        // would lose that entity's data.
        if (previousFloor.hasBlockEntity()) {
            throw new IllegalStateException("Stun fall fixture intersects a block entity");
        }
        try {
            // Flag 3 updates neighbors and sends the change to clients, the same flag used for the
            // restore.
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
            cow.setPos(origin);
            // Unlike the other scenarios, gravity is on and the cow starts airborne, so falling
            // can be observed.
            cow.setNoGravity(false);
            cow.setOnGround(false);
            cow.setDeltaMovement(0.3D, -0.25D, 0.3D);
            // stunFor must report success and strip the 0.3 horizontal speeds, keeping the -0.25
            // descent.
            report.check(ZelkovaStatusEffects.stunFor(cow, null, 40)
                            && cow.getDeltaMovement().equals(new Vec3(0D, -0.25D, 0D)),
                    "Stun alone retains descent without a Zelkova-hit authorization");

            EntityTickEvent.Pre gravity = new EntityTickEvent.Pre(cow);
            NeoForge.EVENT_BUS.post(gravity);
            // The tick is canceled, yet the cow must still fall by more than 0.2 and speed up
            // below -0.3 with x and z unchanged.
            report.check(gravity.isCanceled() && cow.getY() < origin.y - 0.2D
                            && cow.getDeltaMovement().y < -0.3D
                            && cow.getX() == origin.x && cow.getZ() == origin.z,
                    "A normally stunned mob freely falls and accelerates while its species actions remain stopped");
            // Once such falling is active, an independent downward-hit rule can also accelerate the already-stunned target.
            report.check(EnemyAirSuspension.slamDown(cow),
                    "An independent downward hit can accelerate an already-stunned target");
            double slammed = cow.getY();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(cow));
            // One more tick must carry the slam's impulse, dropping more than 0.7 with a speed
            // below -0.8.
            report.check(cow.getY() < slammed - 0.7D && cow.getDeltaMovement().y < -0.8D,
                    "The general stun rule preserves a later forced-downward impulse through effect ticking");

            // At most eight ticks are allowed to reach the floor. The loop stops as soon as the
            // cow is on the ground.
            for (int i = 0; i < 8 && !cow.onGround(); i++) {
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(cow));
            }
            // The cow must rest on the top face of the stone, at floor y plus one, and still be
            // stunned after landing.
            report.check(cow.onGround() && Math.abs(cow.getY() - (floor.getY() + 1D)) < 1.0E-6D
                            && ZelkovaStatusEffects.isStunned(cow),
                    "A stunned fall collides with the floor and does not end the remaining action lock");

            double onGroundY = cow.getY();
            // Removes the floor while the stun is still active, to check that falling starts again
            // without a new weapon hit.
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
            for (int i = 0; i < 3; i++) NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(cow));
            report.check(cow.getY() < onGroundY - 0.1D && ZelkovaStatusEffects.isStunned(cow),
                    "Removing support restarts free fall during the same stun without another weapon hit");

            // Sets a strong fall speed of -1.6 before refreshing the stun. The next tick must drop
            // more than 1.5, so the refresh does not reset that speed.
            cow.setDeltaMovement(0D, -1.6D, 0D);
            ZelkovaStatusEffects.stunFor(cow, null, 40);
            double existing = cow.getY();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(cow));
            report.check(cow.getY() < existing - 1.5D,
                    "Refreshing stun does not erase a stronger existing downward speed");
        } finally {
            // Restores the original floor state even if a check throws, and discards the cow.
            level.setBlock(floor, previousFloor, 3);
            cow.discard();
        }
    }
}
