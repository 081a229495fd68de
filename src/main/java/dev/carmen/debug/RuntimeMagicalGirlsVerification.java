/*
 * Exercises a player transformation on a live server by driving it directly and passing each
 * expectation to report.check. verify resets both players and checks casting rules, the health
 * pool, saving and reloading, and cleanup. It then runs gestures, swords and will, each of which
 * recasts the form many times. Every scenario feeds simulated inputs through input and advances
 * the form tick by tick with step. The local clock is the only time the transformation sees here.
 * Spawned mobs are tracked in targets, and overwritten blocks in blocks, so the finally blocks can
 * undo them whatever check or fixture throws.
 */
package dev.carmen.debug;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.NihilAuxiliaryEntity;
import dev.carmen.boss.NihilMotion;
import dev.carmen.core.ability.AbnormalityBookAbilities;
import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.core.ability.CrimsonScarTransformation;
import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.core.ability.SwordOfTears;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPageUnlocks;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.player.MagicalGirlsState;
import dev.carmen.network.MagicalGirlsNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Isolated runtime checks for the fifth abnormality-book transformation.
 */
final class RuntimeMagicalGirlsVerification {
    /**
     * Receives every pass/fail result; nothing here stops on a failed check, so later scenarios
     * still run after one fails.
     */
    private final FrameworkRuntimeVerification report;
    /**
     * Every mob spawned through cow, plus the zombie in swords; clearTargets discards them all so
     * a scenario's damage checks only see its own fixtures.
     */
    private final List<LivingEntity> targets = new ArrayList<>();
    /**
     * Original states of positions overwritten with stone; putIfAbsent keeps the first recorded
     * state, so a position overwritten twice still restores to what was there before any change.
     */
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /**
     * Tick value handed to input and advance; it is set from the world's game time after a cast
     * and then moves only through step, so all expected ticks are counted from the cast.
     */
    private long clock;

    RuntimeMagicalGirlsVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * p is the player under test; restored serves both as the damage source for hurt and as the
     * player that loads p's saved data; packets is cleared and scanned by the checks for position
     * and burst packets.
     */
    void verify(ServerPlayer p, ServerPlayer restored, List<Packet<?>> packets) {
        // Captured once so every cast and the final cleanup put the player back at the same spot,
        // which the position checks compare against.
        Vec3 origin = p.position();
        try {
            // Both players lose any active form, swords and effects first, so state from earlier
            // runs cannot change the expected health, cooldown or entity counts.
            for (ServerPlayer reader : List.of(p, restored)) {
                CrimsonScarTransformation.end(reader);
                MagicalGirlsTransformation.end(reader);
                SwordOfTears.clear(reader);
                reader.removeAllEffects();
            }
            p.removeAllEffects();
            p.getInventory().clearContent();
            // Maximum 20 and health 13 form the original pool; later checks expect exactly 13
            // again whenever the form ends.
            p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20.0);
            p.setHealth(13.0F);
            equip(p);
            // Permanent pages give nihil only 7, while ready grants a full 15/4 cycle, so this
            // select must be rejected for the pages alone.
            p.setData(ModAttachments.ABNORMALITY_PAGES,
                    new AbnormalityPageUnlocks(Map.of("nihil", 7)));
            ready(p);
            report.check(!AbnormalityBookAbilities.select(p, 4),
                    "Magical Girls rejects a complete cycle with missing permanent pages");
            // The reverse case: pages are now complete at 15 but the cycle counter holds only 7,
            // so select must be rejected again.
            p.setData(ModAttachments.ABNORMALITY_PAGES,
                    new AbnormalityPageUnlocks(Map.of("nihil", 15)));
            p.setData(ModAttachments.ABNORMALITY_BOOK,
                    new AbnormalityBookProgress(0, Map.of("nihil", 7)));
            report.check(!AbnormalityBookAbilities.select(p, 4),
                    "Magical Girls rejects an incomplete use cycle without spending it");
            // With a full cycle restored, armor 30, absorption 4, Resistance V (amplifier 4), an
            // effect and a totem are added so the cast can be checked to hide them: health and
            // maximum 200, armor and absorption 0, no Resistance.
            ready(p);
            p.getAttribute(Attributes.ARMOR).setBaseValue(30.0);
            p.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(4.0);
            p.setAbsorptionAmount(4.0F);
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1_200, 4));
            p.addEffect(new MobEffectInstance(ModEffects.VENOM_PAGE, 1_200));
            p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            report.check(AbnormalityBookAbilities.select(p, 4)
                            && MagicalGirlsTransformation.active(p)
                            && near(p.getHealth(), 200) && near(p.getMaxHealth(), 200)
                            && near(p.getAttributeValue(Attributes.ARMOR), 0)
                            && near(p.getAbsorptionAmount(), 0)
                            && !p.hasEffect(MobEffects.RESISTANCE),
                    "Magical Girls creates a fixed independent 200-health Jester with original bonuses isolated");
            // This cast bypasses cast(), so the clock is synchronised here by hand.
            clock = p.level().getGameTime();
            // After casting, the cooldown is 1200, nihil's counter is back to 0 and scars keeps 4,
            // while slot 0 and the other transformation's cast are both refused.
            report.check(progress(p).cooldown() == 1_200
                            && progress(p).used("nihil") == 0
                            && progress(p).used("scars") == 4
                            && !AbnormalityBookAbilities.select(p, 0)
                            && !CrimsonScarTransformation.cast(p),
                    "Nihil EGO consumes only its own cycle and blocks old abilities or nested forms");
            // Requests the next hotbar slot, wrapping 8 to 0; the selected slot must not change.
            int slot = p.getInventory().getSelectedSlot();
            p.connection.handleSetCarriedItem(
                    new ServerboundSetCarriedItemPacket((slot + 1) % 9));
            report.check(p.getInventory().getSelectedSlot() == slot,
                    "Jester form also rejects vanilla hotbar packets on the server");
            // 50 damage takes the pool from 200 to 150, and the heal must not raise it; the check
            // expects the cooldown to fall from 1200 to 1150 with this hit.
            hurt(p, restored, 50);
            p.heal(50);
            report.check(near(p.getHealth(), 150) && progress(p).cooldown() == 1_150,
                    "Jester takes fixed-form damage without original armor, resistance or healing");
            // Snapshot taken while the form is active; it is loaded into the second player further
            // down.
            TagValueOutput saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, p.level().registryAccess());
            p.saveWithoutId(saved);
            // 1000 damage far exceeds the 150 left, so the form must end with the player alive at
            // 13 health, 4 absorption and the totem still held; the expected 1050 is 100 below the
            // previous 1150.
            hurt(p, restored, 1_000);
            report.check(!BookEgoTransformation.active(p) && p.isAlive()
                            && near(p.getHealth(), 13) && near(p.getAbsorptionAmount(), 4)
                            && p.getOffhandItem().is(Items.TOTEM_OF_UNDYING)
                            && progress(p).cooldown() == 1_050,
                    "Jester depletion restores original pools, preserves the totem and applies the low-health cooldown reduction");
            // Loading the mid-form snapshot must not revive the form; the recovery attachment must
            // be left pending instead.
            restored.load(TagValueInput.create(
                    ProblemReporter.DISCARDING, p.level().registryAccess(), saved.buildResult()));
            report.check(!MagicalGirlsTransformation.active(restored)
                            && restored.getData(ModAttachments.MAGICAL_GIRLS_RECOVERY).pending(),
                    "Active Jester saves recovery credentials without a resumable form");
            // Ending the form on the reloaded player consumes the pending recovery; health returns
            // to 13 and the cooldown is the 1150 held when the snapshot was taken. The message
            // carries the observed values to help diagnose a failure.
            MagicalGirlsTransformation.end(restored);
            report.check(near(restored.getHealth(), 13)
                            && !restored.hasData(ModAttachments.MAGICAL_GIRLS_RECOVERY)
                            && progress(restored).cooldown() == 1_150,
                    "Jester reconnect recovery keeps the consumed cycle and cooldown: "
                            + "health=" + restored.getHealth()
                            + ", maximum=" + restored.getMaxHealth()
                            + ", recovery=" + restored.hasData(ModAttachments.MAGICAL_GIRLS_RECOVERY)
                            + ", cooldown=" + progress(restored).cooldown());
            // Drops the armor, absorption and effects added for the isolation check, so they
            // cannot affect later health expectations.
            p.removeAllEffects();
            p.setAbsorptionAmount(0);
            p.getAttribute(Attributes.ARMOR).setBaseValue(0);

            // Each scenario starts with cast, which ends any form left over from the previous one.
            gestures(p, origin, packets);
            swords(p, origin);
            will(p, restored, origin, packets);
            cast(p, origin);
            // 1200 ticks is one minute at 20 ticks per second, the full remaining time of a fresh
            // cast.
            step(p, 1_200);
            report.check(!MagicalGirlsTransformation.active(p) && near(p.getHealth(), 13)
                            && auxiliaries(p).isEmpty(),
                    "One-minute expiry restores original life and removes all pending swords");
            // After 100 ticks the first sword wave exists, as swords shows, so the empty
            // auxiliaries check after end proves the swords are removed; the progress snapshot
            // must be unchanged, meaning nothing is refunded.
            cast(p, origin);
            step(p, 100);
            AbnormalityBookProgress spent = progress(p);
            MagicalGirlsTransformation.end(p);
            report.check(!MagicalGirlsTransformation.active(p)
                            && auxiliaries(p).isEmpty() && progress(p).equals(spent),
                    "Explicit/logout cleanup removes the Jester and its auxiliaries without refunding the EGO");
        } finally {
            // Runs even after a fixture throws; block flag 3 notifies neighbours and clients, so
            // the restored terrain is also visible to clients.
            MagicalGirlsTransformation.end(p);
            MagicalGirlsTransformation.end(restored);
            clearTargets();
            blocks.forEach((pos, state) -> p.level().setBlock(pos, state, 3));
            blocks.clear();
            p.setPos(origin);
            p.removeAllEffects();
            p.setAbsorptionAmount(0);
        }
    }

    private void gestures(ServerPlayer p, Vec3 origin, List<Packet<?>> packets) {
        // Each melee atom is checked in isolation first; the gesture checks below then reuse them
        // with random selection.
        meleeRecovery(p, origin);

        cast(p, origin);
        // With yaw 0 set by cast the player faces +z, so z offsets are distances straight ahead.
        LivingEntity target = cow(p, origin.add(0, 0, 2));
        // Operation 0 presses left; two ticks later nothing may have started and the target is
        // still at 1000.
        input(p, 0, false, false);
        step(p, 2);
        report.check(state(p).attack() == -1 && near(target.getHealth(), 1_000),
                "Pressing left does not prematurely add a normal hit before hold detection");
        // Operation 1 releases left, completing a short tap; the selected atom must land exactly
        // one hit of damage(0, true) and leave the player within 0.0001 blocks of origin (squared
        // distance below 1e-8).
        input(p, 1, false, false);
        NihilCombatRules.Attack attack = attack(p);
        int ticks = duration(attack);
        step(p, ticks);
        report.check(MagicalGirlsTransformation.MELEE.contains(attack)
                        && near(target.getHealth(), 1_000 - attack.damage(0, true))
                        && p.position().distanceToSqr(origin) < 1.0E-8
                        && state(p).attack() == -1,
                "A short tap performs exactly one inherited melee atom with no automatic lunge or continuation");

        clearTargets();
        cast(p, origin);
        // Same tap but with forward held during the press; packets is cleared just before stepping
        // so only packets from this attack are examined.
        input(p, 0, true, false);
        input(p, 1, false, false);
        attack = attack(p);
        packets.clear();
        step(p, duration(attack));
        report.check(p.position().distanceToSqr(origin) < 1.0E-8
                        && packets.stream().noneMatch(ClientboundPlayerPositionPacket.class::isInstance),
                "A short tap with forward input adds no lunge or forced owner position packets");

        // Chains 14 taps: each iteration records the running attack and its start, waits one tick,
        // taps again (forward on even i), then steps to that attack's end. For example, start 100,
        // duration 8 and clock 101 gives 7 more ticks, reaching 108. There the buffered attack
        // must start on the same tick and differ from the previous one.
        cast(p, origin);
        tap(p, false);
        for (int i = 0; i < 14; i++) {
            NihilCombatRules.Attack current = attack(p);
            long started = state(p).startedAt();
            step(p, 1);
            tap(p, i % 2 == 0);
            step(p, (int) (started + duration(current) - clock));
            report.check(state(p).attack() >= 0 && state(p).startedAt() == clock
                            && attack(p) != current
                            && MagicalGirlsTransformation.MELEE.contains(attack(p))
                            && p.position().distanceToSqr(origin) < 1.0E-8,
                    "Continuous taps chain immediately without adjacent repeats, boss combo caps or forward lunges: " + i);
        }
        // The last tap in the loop buffered one more strike; once it finishes, nothing may follow.
        step(p, duration(attack(p)));
        report.check(state(p).attack() == -1,
                "Releasing the tap sequence drains only its single buffered strike and stops");

        // Left held for 8 ticks without release; the attack must be the charged punch, aimed at a
        // cow 12 blocks ahead.
        cast(p, origin);
        target = cow(p, origin.add(0, 0, 12));
        input(p, 0, false, false);
        step(p, 8);
        report.check(attack(p) == NihilCombatRules.Attack.CHARGED_PUNCH,
                "Holding left selects the charged punch, never a preliminary random strike");
        packets.clear();
        // Twenty extra ticks beyond the punch's duration make sure no second punch starts. The
        // player must end 24 blocks ahead, the cow hit once, and at least one position packet
        // sent.
        step(p, duration(NihilCombatRules.Attack.CHARGED_PUNCH) + 20);
        report.check(near(p.getZ(), origin.z + 24)
                        && near(target.getHealth(), 1_000 - NihilCombatRules.Attack.CHARGED_PUNCH.damage(0, true))
                        && state(p).attack() == -1
                        && packets.stream().anyMatch(ClientboundPlayerPositionPacket.class::isInstance),
                "Held charge follows the existing 24-block curve, hits a swept target once and never auto-repeats");
        input(p, 1, false, false);
        step(p, 1);
        report.check(state(p).attack() == -1,
                "Releasing a consumed hold does not append a melee hit");

        // Operation 3 cancels the held press; the later release after 12 ticks must not produce an
        // attack.
        clearTargets();
        cast(p, origin);
        input(p, 0, false, false);
        input(p, 3, false, false);
        step(p, 12);
        input(p, 1, false, false);
        report.check(state(p).attack() == -1,
                "Menu/focus cancellation discards the held gesture without an eventual attack");

        cast(p, origin);
        target = cow(p, origin.add(0, 0, 10));
        // A plain right click; the cow 10 blocks ahead must lose 36 health in total (1000 to 964)
        // and the player must not move.
        input(p, 2, false, false);
        report.check(attack(p) == NihilCombatRules.Attack.MAGIC_MARK_1,
                "Right click selects Magic Mark 1");
        step(p, duration(NihilCombatRules.Attack.MAGIC_MARK_1));
        report.check(near(target.getHealth(), 964) && p.position().distanceToSqr(origin) < 1.0E-8,
                "Magic Mark 1 applies all three inherited ray nodes with no retreat");

        clearTargets();
        cast(p, origin);
        target = cow(p, origin.add(0, 0, 10));
        // Right click with back held: the player must end 6 blocks behind the origin and the cow
        // lose 12 (1000 to 988).
        input(p, 2, false, true);
        step(p, duration(NihilCombatRules.Attack.MAGIC_MARK_2));
        report.check(near(p.getZ(), origin.z - 6) && near(target.getHealth(), 988),
                "Back plus right uses the six-block retreat and its single ray node");

        // Stone wall five blocks ahead that the charge must stop at.
        clearTargets();
        cast(p, origin);
        // A wall 5 wide (x -2..2) and 3 high rises 5 blocks ahead; block entities are refused
        // because setBlock would destroy them and their contents could not be put back.
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y < 3; y++) {
                BlockPos pos = BlockPos.containing(origin).offset(x, y, 5);
                if (p.level().getBlockEntity(pos) != null) {
                    throw new IllegalStateException("Refusing to replace a fixture block entity");
                }
                blocks.putIfAbsent(pos, p.level().getBlockState(pos));
                p.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // Hold for the 8-tick threshold, then run the full punch; the player must stop between 3
        // and 5 blocks ahead instead of reaching 24.
        input(p, 0, false, false);
        step(p, 8 + duration(NihilCombatRules.Attack.CHARGED_PUNCH));
        report.check(p.getZ() < origin.z + 5 && p.getZ() > origin.z + 3,
                "Jester charge stops at real solid terrain without teleporting through it");
        // Restored right away so later scenarios have a clear path; clearing the map stops the
        // finally block from restoring it a second time.
        blocks.forEach((pos, state) -> p.level().setBlock(pos, state, 3));
        blocks.clear();
    }

    private void swords(ServerPlayer p, Vec3 origin) {
        cast(p, origin);
        // A neutral cow in reach checks that idle swords do not target animals.
        LivingEntity neutral = cow(p, origin.add(2, 0, 5));
        // No sword may exist after 99 ticks; the 100th tick (5 seconds) must create exactly four,
        // all unlaunched (negative launch tick). Their UUIDs identify this wave later.
        step(p, 99);
        report.check(auxiliaries(p).isEmpty(), "First sword wave waits the full initial five seconds");
        step(p, 1);
        List<NihilAuxiliaryEntity> first = auxiliaries(p);
        Set<UUID> ids = first.stream().map(Entity::getUUID).collect(Collectors.toSet());
        report.check(first.size() == 4
                        && first.stream().allMatch(a -> a.launchedAtTick() < 0),
                "Five seconds creates exactly four orbiting swords");
        // 220 ticks later the same four must still be waiting, with no new wave and the cow
        // unharmed.
        step(p, 220);
        List<NihilAuxiliaryEntity> waiting = auxiliaries(p);
        report.check(waiting.size() == 4
                        && waiting.stream().allMatch(a -> ids.contains(a.getUUID()) && a.launchedAtTick() < 0)
                        && near(neutral.getHealth(), 1_000),
                "Unspent swords persist without extra waves and do not automatically attack neutral animals");

        // A hostile zombie with 1000 health, no armor, no AI and no gravity is placed 8 blocks
        // ahead as the sword target.
        Zombie enemy = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        if (enemy == null) {
            throw new IllegalStateException("Missing zombie fixture");
        }
        enemy.setNoAi(true);
        enemy.setNoGravity(true);
        enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000);
        enemy.getAttribute(Attributes.ARMOR).setBaseValue(0);
        enemy.setHealth(1_000);
        enemy.setPos(origin.add(0, 0, 8));
        p.level().addFreshEntity(enemy);
        targets.add(enemy);

        // Polls for up to 100 ticks, recounting launched swords every tick. fourth keeps the
        // latest launch tick but is reset to -1 while fewer than four have launched, so the loop
        // only ends once all four are out.
        long fourth = -1;
        int launches = 0;
        for (int i = 0; i < 100 && fourth < 0; i++) {
            step(p, 1);
            launches = 0;
            for (NihilAuxiliaryEntity sword : first) {
                if (sword.launchedAtTick() >= 0) {
                    launches++;
                    fourth = Math.max(fourth, sword.launchedAtTick());
                }
            }
            if (launches < 4) {
                fourth = -1;
            }
        }
        report.check(launches == 4, "Each orbiting blade independently finds and launches at a valid enemy");
        // Guards the arithmetic below, which would be meaningless with fourth at -1.
        if (fourth < 0) {
            throw new IllegalStateException("No fourth sword launch");
        }
        // Steps to the tick 99 after the last launch. For example, fourth 5000 and clock 5003 give
        // 96 ticks, reaching 5099. By then all four swords must be gone and the zombie must have
        // lost 48 (1000 to 952).
        step(p, (int) (fourth + 99L - clock));
        report.check(auxiliaries(p).isEmpty() && near(enemy.getHealth(), 952),
                "All four swords resolve one inherited hit each, with no refill before the fourth launch plus five seconds");
        // One more tick, at fourth + 100, must bring a fresh wave of four whose UUIDs differ from
        // the first wave.
        step(p, 1);
        report.check(auxiliaries(p).size() == 4
                        && auxiliaries(p).stream().noneMatch(a -> ids.contains(a.getUUID())),
                "The next wave appears exactly five seconds after the last sword is used");
        // No tick passes between these calls, so equal remaining time shows that starting an
        // attack does not itself cost time while swords are out.
        MagicalGirlsState saved = state(p);
        input(p, 0, false, false);
        input(p, 1, false, false);
        report.check(state(p).attack() >= 0 && auxiliaries(p).size() == 4
                        && state(p).remaining() == saved.remaining(),
                "Autonomous swords coexist with player-controlled attacks without spending a turn");
        clearTargets();
    }

    /**
     * Builds the book item with page 1 selected and puts it in slot 0 of the curios slot type
     * "abnormality_book"; orElseThrow fails fast if the player has no curios inventory or no such
     * slot type.
     */
    private static void equip(ServerPlayer p) {
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        AbnormalityPages.select(book, 1);
        CuriosApi.getCuriosInventory(p).orElseThrow()
                .getStacksHandler("abnormality_book").orElseThrow()
                .getStacks().setStackInSlot(0, book);
    }

    /**
     * attacker is used only as the damage source for the depletion cases.
     */
    private void will(
            ServerPlayer p, ServerPlayer attacker, Vec3 origin, List<Packet<?>> packets) {
        // Records, in play order, every sound the checks care about; its size and contents show
        // whether audio repeated.
        ArrayList<String> sounds = new ArrayList<>();
        Consumer<PlayLevelSoundEvent> listener = new Consumer<PlayLevelSoundEvent>() {
            @Override
            public void accept(PlayLevelSoundEvent e) {
                // Ignores sounds in other levels and events without a sound, so only this player's
                // world is observed.
                if (e.getLevel() != p.level() || e.getSound() == null) {
                    return;
                }
                String id = e.getSound().value().location().toString();
                // Only these two sound ids are recorded; for each one, the category and unchanged
                // volume and pitch are checked when it plays.
                if (!id.equals("carmen:nihil.nihil_effect") && !id.equals("carmen:nihil.nihil_filter")) {
                    return;
                }
                report.check(e.getSource() == SoundSource.PLAYERS
                                && e.getNewVolume() == 1 && e.getNewPitch() == 1,
                        "Player Will uses unchanged published sounds in the player category");
                sounds.add(id);
            }
        };
        // Registered before the try so the finally can always unregister it.
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
        try {
            cast(p, origin);
            // Operation 4 presses R and 5 releases it. A 7-tick hold is too short: 1192 is the
            // initial 1200 minus the 8 ticks stepped, so no extra time was spent and no sound
            // played.
            input(p, 4, false, false);
            step(p, 7);
            input(p, 5, false, false);
            step(p, 1);
            report.check(state(p).attack() == -1 && state(p).remaining() == 1_192
                            && sounds.isEmpty(),
                    "Short R neither casts nor spends transformation time");
            // R pressed, then cancelled with operation 3; stepping 8 ticks must not reach the
            // cast.
            input(p, 4, false, false);
            input(p, 3, false, false);
            step(p, 8);
            report.check(state(p).attack() == -1 && sounds.isEmpty(),
                    "Focus/menu cancellation discards an unfinished R hold");

            // The blast centre is the point 8 blocks above origin. edge is 48 blocks from it
            // horizontally and below is 47 blocks under it (8 + 39), so both must be hit. corner
            // is about 50.9 blocks away (36 times root 2) and outside is 51 blocks under it, so
            // neither may be hit. immune is invulnerable.
            LivingEntity near = cow(p, origin.add(0, 0, 12));
            LivingEntity edge = cow(p, origin.add(0, 8, 48));
            LivingEntity corner = cow(p, origin.add(36, 8, 36));
            LivingEntity below = cow(p, origin.add(0, -39, 0));
            LivingEntity outside = cow(p, origin.add(0, -43, 0));
            LivingEntity immune = cow(p, origin.add(0, 0, 5));
            immune.setInvulnerable(true);
            packets.clear();
            // Holding R for 8 ticks starts Will with exactly one effect sound; the start tick and
            // remaining time are kept for the later comparisons.
            input(p, 4, false, false);
            step(p, 8);
            long started = state(p).startedAt();
            int remaining = state(p).remaining();
            report.check(state(p).willOfNihil()
                            && sounds.equals(List.of("carmen:nihil.nihil_effect")),
                    "R hold starts one full original charge sound at the server threshold");
            // A second R press, a tap and a right click during the charge must not restart Will,
            // and in 60 ticks no damage or burst may occur.
            input(p, 4, false, false);
            tap(p, false);
            input(p, 2, false, false);
            step(p, 60);
            report.check(state(p).startedAt() == started
                            && near(near.getHealth(), 1_000)
                            && bursts(packets).isEmpty(),
                    "Duplicate R and ordinary attacks cannot restart Will or damage before its audio release");

            // At 68 ticks after the press the player must hover 8 blocks up. A self move, a direct
            // setPos and a movement packet are all tried, and the position must be back at the
            // hovering point, with a position packet sent to the client.
            Vec3 hovering = p.position();
            p.move(MoverType.SELF, new Vec3(3, -1, 2));
            p.setPos(hovering.add(3, 0, 0));
            p.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                    hovering.add(2, -2, 1), 90, 10, false, false));
            report.check(near(p.getY(), origin.y + 8)
                            && p.position().distanceToSqr(hovering) < 1.0E-8
                            && packets.stream().anyMatch(
                                    ClientboundPlayerPositionPacket.class::isInstance),
                    "Will really ascends eight blocks and holds against gravity, external movement and player movement packets");
            int cooldown = progress(p).cooldown();
            // The 69th tick releases the blast: 60 damage to near, edge and below only, and the
            // player still at 200.
            step(p, 1);
            report.check(near(near.getHealth(), 940)
                            && near(edge.getHealth(), 940)
                            && near(below.getHealth(), 940)
                            && near(corner.getHealth(), 1_000)
                            && near(outside.getHealth(), 1_000)
                            && near(immune.getHealth(), 1_000)
                            && near(p.getHealth(), 200),
                    "Will deals 60 once within the 48-block sphere including vertical and touching boxes, excluding corners, immunity and self");
            // 61 ticks passed since remaining was read (60 + 1), plus 300 for fifteen seconds. The
            // cooldown drops by 50 only once even though three cows were hit.
            report.check(state(p).remaining() == remaining - 61 - 300
                            && progress(p).cooldown() == cooldown - 50,
                    "Will spends exactly fifteen extra seconds once and groups multi-target cooldown reduction");
            // The filter sound must follow the effect sound; exactly one burst must carry origin
            // plus 8 up and the current clock as its tick.
            report.check(sounds.equals(List.of(
                            "carmen:nihil.nihil_effect", "carmen:nihil.nihil_filter"))
                            && bursts(packets).size() == 1
                            && bursts(packets).getFirst().position()
                                    .distanceToSqr(origin.add(0, 8, 0)) < 1.0E-8
                            && bursts(packets).getFirst().tick() == clock,
                    "Will broadcasts one fixed-origin blast and Filter exactly after the complete Effect sample");
            // The state is encoded to JSON and parsed back, and must equal the original.
            JsonElement encoded = MagicalGirlsState.CODEC.encodeStart(
                    JsonOps.INSTANCE, state(p)).getOrThrow();
            report.check(MagicalGirlsState.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()
                            .equals(state(p)),
                    "Will observer attachment round-trips its distinct pose, clock and remaining time");
            // After 98 more ticks the player must be back at origin with no fall distance and
            // unfrozen; the counts of damage, sounds and bursts must not have grown.
            step(p, 98);
            report.check(state(p).attack() == -1 && near(near.getHealth(), 940)
                            && sounds.size() == 2 && bursts(packets).size() == 1
                            && p.position().distanceToSqr(origin) < 1.0E-8
                            && !BossExitMovement.frozen(p) && p.fallDistance == 0,
                    "Will returns to its starting height and unlocks movement without repeating damage, audio or cost");
            // Releasing and holding again must start a fresh Will, shown by a third sound.
            input(p, 5, false, false);
            input(p, 4, false, false);
            step(p, 8);
            report.check(state(p).willOfNihil() && sounds.size() == 3,
                    "Releasing then holding R permits a subsequent cast");
            // Ending the form mid-charge, then waiting 80 ticks, must produce no damage and no
            // second burst.
            MagicalGirlsTransformation.end(p);
            step(p, 80);
            report.check(near(near.getHealth(), 940) && sounds.size() == 3
                            && bursts(packets).size() == 1,
                    "Ending the form cancels an unreleased Will without a delayed explosion");
            clearTargets();

            cast(p, origin);
            // 1000 ticks leave 200 remaining, which the Will charge and its 300-tick cost exhaust;
            // remaining must be 0 while the form stays active and the blast still fires.
            step(p, 1_000);
            LivingEntity last = cow(p, origin.add(0, 0, 10));
            packets.clear();
            input(p, 4, false, false);
            step(p, 69);
            report.check(MagicalGirlsTransformation.active(p) && state(p).remaining() == 0
                            && state(p).willOfNihil() && near(last.getHealth(), 940)
                            && bursts(packets).size() == 1,
                    "Spending the last transformation time preserves the committed airborne attack until recovery completes");
            // Taps, right clicks and another R cycle during the descent must all be ignored; after
            // 68 ticks the form ends at origin with health 13.
            tap(p, false);
            input(p, 2, false, false);
            input(p, 5, false, false);
            input(p, 4, false, false);
            step(p, 68);
            report.check(!MagicalGirlsTransformation.active(p) && near(p.getHealth(), 13)
                            && p.position().distanceToSqr(origin) < 1.0E-8
                            && auxiliaries(p).isEmpty() && bursts(packets).size() == 1,
                    "Zero-time Will completes descent then restores original life without accepting another attack");

            clearTargets();
            cast(p, origin);
            // 1188 ticks leave only 12, so time runs out during the 69-tick charge, yet the blast
            // must still fire and the form must last through the descent.
            step(p, 1_188);
            last = cow(p, origin.add(0, 0, 10));
            packets.clear();
            input(p, 4, false, false);
            step(p, 69);
            report.check(state(p).remaining() == 0 && state(p).willOfNihil()
                            && near(last.getHealth(), 940) && bursts(packets).size() == 1,
                    "Natural timeout during the committed charge cannot cancel its later explosion");
            step(p, 68);
            report.check(!MagicalGirlsTransformation.active(p)
                            && p.position().distanceToSqr(origin) < 1.0E-8,
                    "Natural expiry also waits for the airborne recovery to finish");
            clearTargets();

            cast(p, origin);
            // 1197 ticks leave 3. The first tap starts an attack and the second only buffers one;
            // stepping one full duration in total must land exactly one hit and end the form.
            step(p, 1_197);
            last = cow(p, origin.add(0, 0, 2));
            tap(p, false);
            NihilCombatRules.Attack selected = attack(p);
            step(p, 1);
            tap(p, false);
            step(p, duration(selected) - 1);
            report.check(!MagicalGirlsTransformation.active(p)
                            && near(last.getHealth(), 1_000 - selected.damage(0, true)),
                    "Time expiry preserves the current ordinary melee hit and full recovery but discards buffered followups");

            clearTargets();
            cast(p, origin);
            last = cow(p, origin.add(0, 0, 10));
            packets.clear();
            input(p, 4, false, false);
            // Lethal form damage 16 ticks into the charge, well before release at 69, must end the
            // form with no blast and movement unfrozen.
            step(p, 16);
            hurt(p, attacker, 1_000);
            step(p, 100);
            report.check(!MagicalGirlsTransformation.active(p) && near(p.getHealth(), 13)
                            && near(last.getHealth(), 1_000) && bursts(packets).isEmpty()
                            && !BossExitMovement.frozen(p),
                    "Depleted transformation health interrupts airborne charge immediately without a later blast or stuck movement");

            clearTargets();
            cast(p, origin);
            last = cow(p, origin.add(0, 0, 10));
            packets.clear();
            input(p, 4, false, false);
            // The same damage after the release tick must keep the one blast already fired.
            step(p, 69);
            hurt(p, attacker, 1_000);
            step(p, 100);
            report.check(!MagicalGirlsTransformation.active(p) && near(p.getHealth(), 13)
                            && near(last.getHealth(), 940) && bursts(packets).size() == 1,
                    "Depletion after release ends the form immediately while preserving only the already-released blast");

            clearTargets();
            cast(p, origin);
            // A 3 by 3 stone ceiling 4 blocks above origin, recorded in blocks so it is restored
            // here or in verify's finally.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    BlockPos pos = BlockPos.containing(origin).offset(x, 4, z);
                    if (p.level().getBlockEntity(pos) != null) {
                        throw new IllegalStateException("Refusing to replace a fixture block entity");
                    }
                    blocks.putIfAbsent(pos, p.level().getBlockState(pos));
                    p.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                }
            }
            input(p, 4, false, false);
            step(p, 69);
            // The ascent must stop below the ceiling with no collision, and the descent must
            // return to origin from that reached height.
            report.check(p.getY() > origin.y && p.getY() < origin.y + 4
                            && p.level().noCollision(p),
                    "Low ceilings shorten the real ascent without clipping through blocks");
            step(p, 68);
            report.check(p.position().distanceToSqr(origin) < 1.0E-8,
                    "Obstructed ascent descends from the actual reached height");
            blocks.forEach((pos, block) -> p.level().setBlock(pos, block, 3));
            blocks.clear();
        } finally {
            // Unregistered even when a check or fixture throws, so the listener does not outlive
            // this scenario.
            NeoForge.EVENT_BUS.unregister(listener);
            clearTargets();
        }
    }

    /**
     * Extracts burst payloads from custom-payload packets in the order they appear, which getFirst
     * in the Will checks relies on.
     */
    private static List<MagicalGirlsNetwork.Burst> bursts(List<Packet<?>> packets) {
        return packets.stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(p -> ((ClientboundCustomPayloadPacket) p).payload())
                .filter(MagicalGirlsNetwork.Burst.class::isInstance)
                .map(MagicalGirlsNetwork.Burst.class::cast)
                .toList();
    }

    /**
     * A full cycle: cooldown 0, nihil 15 and scars 4; this is the progress every successful cast
     * starts from.
     */
    private static void ready(ServerPlayer p) {
        p.setData(ModAttachments.ABNORMALITY_BOOK,
                new AbnormalityBookProgress(0, Map.of("nihil", 15, "scars", 4)));
    }

    /**
     * Ends any active form first so that select is not blocked by it. Position, motion, rotation,
     * health, book, pages and progress are all reset, so every scenario starts identically. Yaw 0
     * makes forward +z.
     */
    private void cast(ServerPlayer p, Vec3 origin) {
        MagicalGirlsTransformation.end(p);
        p.setPos(origin);
        p.setDeltaMovement(Vec3.ZERO);
        p.setYRot(0);
        p.setXRot(0);
        p.setHealth(13);
        equip(p);
        p.setData(ModAttachments.ABNORMALITY_PAGES,
                new AbnormalityPageUnlocks(Map.of("nihil", 15)));
        ready(p);
        if (!AbnormalityBookAbilities.select(p, 4)) {
            throw new IllegalStateException("Jester test cast rejected");
        }
        // Synced after the cast, so tick counts in the checks are measured from the cast.
        clock = p.level().getGameTime();
    }

    /**
     * Sends the operation with movement flags and the player's current rotation, stamped with the
     * local clock rather than world time.
     */
    private void input(ServerPlayer p, int operation, boolean forward, boolean back) {
        MagicalGirlsTransformation.input(p,
                new MagicalGirlsNetwork.Input(operation, forward, back, p.getYRot(), p.getXRot()),
                clock);
    }

    /**
     * Press and release with no tick between them, the shortest possible tap.
     */
    private void tap(ServerPlayer p, boolean forward) {
        input(p, 0, forward, false);
        input(p, 1, false, false);
    }

    /**
     * Pre-increment means the first advance sees clock + 1. For example, clock 500 and step(3)
     * advance at 501, 502 and 503 and leave clock at 503, so started + duration - clock gives the
     * ticks still to run.
     */
    private void step(ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) {
            MagicalGirlsTransformation.advance(p, ++clock);
        }
    }

    /** Checks every melee atom through its own cast, scaled impact and exact recovery. */
    private void meleeRecovery(ServerPlayer p, Vec3 origin) {
        // Expected impact and end tick of each atom, counted from the tap, indexed in MELEE order.
        int[] hitTicks = {6, 5, 4, 8, 8};
        int[] endTicks = {8, 7, 10, 14, 14};
        for (int i = 0; i < MagicalGirlsTransformation.MELEE.size(); i++) {
            clearTargets();
            cast(p, origin);
            LivingEntity target = cow(p, origin.add(0, 0, 2));
            // Finds the smallest seed whose first nextInt over the MELEE size yields i and seeds
            // the player's random with it. The check after the tap confirms the selection actually
            // lands on atom i.
            long seed = 0;
            while (RandomSource.create(seed)
                    .nextInt(MagicalGirlsTransformation.MELEE.size()) != i) {
                seed++;
            }
            p.getRandom().setSeed(seed);
            tap(p, false);
            NihilCombatRules.Attack selected = MagicalGirlsTransformation.MELEE.get(i);
            report.check(attack(p) == selected,
                    "Player recovery fixture selects " + selected);
            // Stops one tick before impact, where the target must still be at 1000; the next tick
            // must deal the full damage.
            step(p, hitTicks[i] - 1);
            report.check(near(target.getHealth(), 1_000),
                    "Player recovery does not move damage before the original impact: " + selected);
            step(p, 1);
            float after = 1_000 - selected.damage(0, true);
            report.check(near(target.getHealth(), after),
                    "Player recovery keeps the original impact and damage: " + selected);
            // Steps to the tick before the end, then buffers a tap; one more tick reaches
            // endTicks. For the first atom, the hit lands at 6 and the tap at 7, so the new attack
            // must start at 8 with a different atom.
            step(p, endTicks[i] - hitTicks[i] - 1);
            report.check(attack(p) == selected && near(target.getHealth(), after),
                    "Recovery plays through its penultimate tick without another hit: " + selected);
            tap(p, false);
            step(p, 1);
            report.check(state(p).startedAt() == clock && attack(p) != selected
                            && near(target.getHealth(), after),
                    "Buffered input begins exactly at the player's accelerated recovery end: " + selected);
        }
        clearTargets();
    }

    /**
     * Converts the player-clock duration from seconds to ticks and rounds up. For example, 0.36
     * seconds is 7.2 ticks, which becomes 8, so stepping this many ticks always reaches the end.
     */
    private static int duration(NihilCombatRules.Attack attack) {
        return (int) Math.ceil(NihilMotion.playerClock(
                        MagicalGirlsTransformation.clip(attack), attack).duration() * 20);
    }

    private static MagicalGirlsState state(ServerPlayer p) {
        return p.getData(ModAttachments.MAGICAL_GIRLS);
    }

    private static NihilCombatRules.Attack attack(ServerPlayer p) {
        // Indexes the enum by the stored attack; callers use it only while an attack is running,
        // since -1 is not a valid index.
        return NihilCombatRules.Attack.values()[state(p).attack()];
    }

    private static AbnormalityBookProgress progress(ServerPlayer p) {
        return p.getData(ModAttachments.ABNORMALITY_BOOK);
    }

    /**
     * Absolute tolerance of 0.001 absorbs float rounding in health and position values.
     */
    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 1.0E-3;
    }

    /**
     * A passive fixture with 1000 health, no AI and no gravity, so it stays exactly where placed
     * and damage totals are read directly. It is tracked for clearTargets.
     */
    private LivingEntity cow(ServerPlayer p, Vec3 pos) {
        Cow cow = EntityType.COW.create(p.level(), EntitySpawnReason.COMMAND);
        if (cow == null) {
            throw new IllegalStateException("Missing cow fixture");
        }
        cow.setNoAi(true);
        cow.setNoGravity(true);
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000);
        cow.setHealth(1_000);
        cow.setPos(pos);
        p.level().addFreshEntity(cow);
        targets.add(cow);
        return cow;
    }

    /**
     * Scans every entity in the level for live auxiliaries owned by p, so swords that have been
     * removed no longer count.
     */
    private static List<NihilAuxiliaryEntity> auxiliaries(ServerPlayer p) {
        ArrayList<NihilAuxiliaryEntity> result = new ArrayList<>();
        for (Entity entity : p.level().getAllEntities()) {
            if (entity instanceof NihilAuxiliaryEntity aux && !aux.isRemoved()
                    && p.getUUID().equals(aux.ownerId())) {
                result.add(aux);
            }
        }
        return result;
    }

    /**
     * Discards every tracked fixture, then empties the list so later calls do not discard them
     * again.
     */
    private void clearTargets() {
        targets.forEach(Entity::discard);
        targets.clear();
    }

    /**
     * Resetting invulnerableTime keeps a second hit soon after the first from being reduced or
     * ignored by the hurt cooldown; the damage is a player attack from source.
     */
    private static void hurt(ServerPlayer p, ServerPlayer source, float amount) {
        p.invulnerableTime = 0;
        p.hurtServer(p.level(), source.damageSources().playerAttack(source), amount);
    }
}
