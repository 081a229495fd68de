/*
 * Runs an in-server check of the Pianist boss challenge from start to finish and records every
 * expectation through the report's check method. verify gives BossChallengeManager a clock
 * supplier that reads nowNanos. Each scenario then moves time only through that field, either in
 * 50 ms steps via advance or by a direct jump followed by a single advanceFrame call. Scenarios
 * admit fake Challenger players by really using the invitation item, drive frames, and then
 * inspect sessions, actors, return attachments, inventories, effects and health. Every Challenger
 * created goes into one shared list, so the finally block in verifyWithClock can log out, reset
 * and discard them even when a scenario throws.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.BossArenaChunkGenerator;
import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.boss.PianistBossEntity;
import dev.carmen.boss.PianistStatusEffects;
import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.DurandalParry;
import dev.carmen.combat.DurandalWeaponActions;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.PianistArenaLayout;
import dev.carmen.core.boss.PianistBattleTimeline;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.PianistBattleNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * A runner for one verification pass. nowNanos starts at 0 and only ever moves forward, so each
 * scenario continues from the fake time the previous one left behind.
 */
final class RuntimePianistBossVerification {
    /**
     * Receives every condition and message produced by the checks in this class.
     */
    private final FrameworkRuntimeVerification report;
    /**
     * Fake time in nanoseconds, read through the supplier installed in verify. Each advance step
     * adds 50_000_000 ns, which gives 20 frames per simulated second, so the recurring advance of
     * 200 steps is 10 s and 10_000_000_000L ns is the same 10 s written directly.
     */
    private long nowNanos;

    RuntimePianistBossVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Fake participant whose damage, invulnerability and teleport behaviour is pinned so scenarios
     * can measure health exactly and force entry or return transport to fail on demand.
     */
    private static final class Challenger extends FakePlayer {
        /**
         * When set, any teleport into the Pianist arena dimension is refused, which simulates a
         * failed paid entry.
         */
        boolean failEntry;
        /**
         * When set, any teleport to a dimension other than the Pianist arena is refused, which
         * simulates a failed return.
         */
        boolean failReturn;
        /**
         * Counts every teleport attempt, successful or refused. Scenarios compare it before and
         * after a step to prove that a transport did or did not happen.
         */
        int transports;

        /**
         * Each instance gets a random UUID, so sessions keyed by player UUID never collide across
         * fixtures.
         */
        Challenger(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[Pianist-Test]"));
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // 1000 max health keeps the 20-point wave hits and 10-point probes far from lethal
            // unless a scenario lowers health on purpose.
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000D);
            setHealth(1000F);
            // Grants the "carmen:fire_suppression" entry. The admission scenario shows that
            // Pianist entry is refused once this data is replaced with the empty record.
            PlayerDataManager.set(this, new CallOfCarmenPlayerData(
                    1,
                    Map.of(),
                    "carmen:fixer",
                    Map.of(),
                    Map.of("carmen:fire_suppression", Map.of()),
                    true,
                    true));
        }

        /**
         * Always vulnerable, so damage checks observe real health changes instead of FakePlayer
         * defaults.
         */
        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
            return false;
        }

        /**
         * Allows player-sourced damage between Challengers, so cross-participant attacks reach the
         * boss code and are rejected there rather than earlier.
         */
        @Override
        public boolean canHarmPlayer(Player target) {
            return true;
        }

        /**
         * Exposes the protected effect tick, so note-status tests can age effect durations one
         * tick at a time without a full entity tick.
         */
        void effectsTick() {
            tickEffects();
        }

        /**
         * Replaces real teleportation: it counts the attempt, may refuse it, and otherwise just
         * switches the server level and snaps position and view. This is why later checks can
         * compare exact coordinates, yaw and pitch against return anchors.
         */
        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean keepDelta) {
            transports++;
            // The destination dimension picks which failure flag applies: the arena consults
            // failEntry, and every other level consults failReturn.
            if (level.dimension().equals(ModWorldgen.PIANIST_ARENA) ? failEntry : failReturn) {
                return false;
            }
            setServerLevel(level);
            snapTo(x, y, z, yaw, pitch);
            return true;
        }
    }

    /**
     * The clock supplier reads nowNanos lazily, so any change made to the field inside
     * verifyWithClock is seen on the manager's next read.
     */
    void verify(ServerLevel sourceLevel) {
        BossChallengeManager.withPianistClockForVerification(() -> nowNanos, () -> verifyWithClock(sourceLevel));
    }

    private void verifyWithClock(ServerLevel sourceLevel) {
        // Slot allocation and actor lookups in the scenarios assume an empty manager. The plaza
        // check, for example, expects admission to slot 0.
        report.check(
                BossChallengeManager.activeCount() == 0,
                "Pianist verification requires no live challenges");
        // Scenarios always start from the overworld, whatever level was passed in, because the
        // Nether check shows admission refuses other dimensions.
        ServerLevel level = sourceLevel.getServer().overworld();
        ArrayList<Challenger> challengers = new ArrayList<>();
        // Order matters. verifyPlazaGapUpgrade runs first while no session exists, so its
        // admission can land in the slot 0 that its fixed fixture columns belong to. Later
        // scenarios end their own sessions through leave or return, but they share nowNanos.
        try {
            verifyScoreProtocol(level);
            verifyPlazaGapUpgrade(level, challengers);
            verifyAdmissionAndVictory(level, challengers);
            verifyMixedConcurrentChallenges(level, challengers);
            verifyDefeatAndRetry(level, challengers);
            verifyWavesAndDamage(level, challengers);
            verifyNoteStatuses(level, challengers);
            verifyPlatformAndDeadline(level, challengers);
            verifyDurableRefund(level, challengers);
        } finally {
            // Logouts come first, and one frame is advanced before per-player teardown. This lets
            // the manager process the departures the same way leave does before player data and
            // attachments are removed.
            for (Challenger challenger : challengers) {
                BossChallengeManager.logout(challenger);
            }
            BossChallengeManager.advanceFrame(level.getServer());
            for (Challenger challenger : challengers) {
                IntoTheFray.cancel(challenger);
                ActionController.cancel(challenger);
                AbilityManager.logout(challenger);
                PlayerDataManager.forget(challenger);
                // Clearing the return attachment keeps a discarded fake player from carrying a
                // pending anchor or refund debt.
                challenger.setData(ModAttachments.BOSS_RETURN, Optional.empty());
                challenger.discard();
            }
        }
    }

    /**
     * Round-trips a full score snapshot through the real stream codec and checks that both the
     * constructor and the decoder refuse a wave list longer than the authored score.
     */
    private void verifyScoreProtocol(ServerLevel level) {
        // Seed 116 gives a reproducible timeline. The check below expects exactly 116 waves, the
        // last at 136.9088 s.
        PianistBattleTimeline timeline = new PianistBattleTimeline(new Random(116));
        // Network waves carry only the arrival time and a white flag, so the timeline's Color is
        // flattened to a boolean here.
        List<PianistBattleNetwork.Wave> waves = timeline.waves().stream()
                .map(wave -> new PianistBattleNetwork.Wave(
                        wave.arrivalSeconds(), wave.color() == PianistBattleTimeline.Color.WHITE))
                .toList();
        // Floor changes are reduced to their time and the layout's white mask, matching how the
        // initial layout is sent as a mask.
        List<PianistBattleNetwork.FloorChange> floors = timeline.floorChanges().stream()
                .map(change -> new PianistBattleNetwork.FloorChange(
                        change.seconds(), change.layout().whiteMask()))
                .toList();

        PianistBattleNetwork.State snapshot = new PianistBattleNetwork.State(
                UUID.randomUUID(), new Vec3(1024D, 65D, -2048D), 136.9D,
                waves, timeline.initialLayout().whiteMask(), floors, false);
        // The buffer is backed by the level's registry access because the codec is a
        // registry-aware stream codec. Unpooled.buffer is reference-counted, hence the release in
        // finally.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), level.registryAccess());
        try {
            PianistBattleNetwork.State.CODEC.encode(buffer, snapshot);
            PianistBattleNetwork.State decoded = PianistBattleNetwork.State.CODEC.decode(buffer);
            // Requiring !buffer.isReadable() proves the decoder consumed exactly what the encoder
            // wrote, so no trailing bytes remain. Index 115 is the last of 116 entries.
            report.check(
                    decoded.equals(snapshot) && !buffer.isReadable()
                            && decoded.waves().size() == 116
                            && decoded.waves().get(115).arrivalSeconds() == 136.9088D,
                    "The full 116-point final score, including last wave 115, preserves every time and "
                            + "color through the real network codec");

            // clear resets both indices, so the stop snapshot is decoded from a fresh start rather
            // than after the previous payload.
            buffer.clear();
            // A stop snapshot has an empty wave list, zero music time, a floor mask of 3 and the
            // final flag true, and must still encode and decode equal.
            PianistBattleNetwork.State stopped = new PianistBattleNetwork.State(
                    snapshot.session(), Vec3.ZERO, 0D, List.of(), 3, List.of(), true);
            PianistBattleNetwork.State.CODEC.encode(buffer, stopped);
            report.check(
                    PianistBattleNetwork.State.CODEC.decode(buffer).equals(stopped),
                    "The expanded Pianist score protocol still accepts an empty stop snapshot");

            // Appending one duplicate of the last wave makes 117 entries, one beyond the 116 the
            // score holds.
            ArrayList<PianistBattleNetwork.Wave> oversized = new ArrayList<>(waves);
            oversized.add(waves.getLast());
            report.check(
                    rejectsInvalidSnapshot(() -> new PianistBattleNetwork.State(
                            snapshot.session(), snapshot.center(), snapshot.musicSeconds(),
                            oversized, snapshot.initialFloorMask(), floors, false)),
                    "Snapshot construction rejects more waves than the final authored score");

            // Writes only the leading fields, in the order this check assumes the decoder reads
            // them, then a count of 117 with no entries after it. Reading an entry would run off
            // the end of the buffer and throw something other than IllegalArgumentException, which
            // rejectsInvalidSnapshot does not catch. So the check passes only if the count itself
            // is rejected.
            buffer.clear();
            buffer.writeUUID(snapshot.session());
            buffer.writeDouble(snapshot.center().x);
            buffer.writeDouble(snapshot.center().y);
            buffer.writeDouble(snapshot.center().z);
            buffer.writeDouble(snapshot.musicSeconds());
            buffer.writeBoolean(false);
            buffer.writeVarInt(oversized.size());
            report.check(
                    rejectsInvalidSnapshot(() -> PianistBattleNetwork.State.CODEC.decode(buffer)),
                    "The network decoder rejects an oversized wave count before reading or allocating wave entries");
        } finally {
            buffer.release();
        }
    }

    /**
     * Returns true only for IllegalArgumentException. Normal completion gives false, and any other
     * exception propagates out of the whole verification.
     */
    private static boolean rejectsInvalidSnapshot(Runnable creation) {
        try {
            creation.run();
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    /**
     * Builds a flat plaza in slot 0's region by writing blocks directly into chunk sections, then
     * admits a player. It expects admission to carve that plaza into a void gap and to reconcile
     * outer terrain. Every overwritten block is restored afterwards.
     */
    @SuppressWarnings("deprecation")
    private void verifyPlazaGapUpgrade(ServerLevel validatorLevel, List<Challenger> challengers) {
        // Block work happens in the Pianist arena dimension, while the invitation is used from the
        // overworld level passed in.
        ServerLevel level = validatorLevel.getServer().getLevel(ModWorldgen.PIANIST_ARENA);
        // 64 is the platform's base height. Probe offsets such as -2 or -7..86 below are relative
        // to it, which is why materialAt receives -2 while the world position uses bottom - 2 =
        // 62.
        int bottom = 64;
        // Insertion order is kept so the finally block restores positions in the order they were
        // captured.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        BlockPos interior = new BlockPos(-24, bottom, 0);
        BlockPos outerGround = new BlockPos(-33, bottom - 2, 0);
        BlockState expectedOuter = BossArenaChunkGenerator.block(
                PianistArenaLayout.materialAt(-33, -2, 0));
        try {
            // Two columns, (-25, 0) and (31, 31), are each overwritten from y = 57 to 64 (bottom -
            // 7 to bottom): polished deepslate on the top block and deepslate beneath.
            for (BlockPos center : List.of(new BlockPos(-25, bottom, 0), new BlockPos(31, bottom, 31))) {
                for (int y = bottom - 7; y <= bottom; y++) {
                    BlockPos position = new BlockPos(center.getX(), y, center.getZ());
                    saved.put(position, level.getBlockState(position));
                    restoreTerrainFixture(level, position,
                            (y == bottom ? Blocks.POLISHED_DEEPSLATE : Blocks.DEEPSLATE).defaultBlockState());
                }
            }

            // Created from the overworld level, because admission is refused elsewhere.
            Challenger invitation = create(validatorLevel, challengers);
            invitation.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 2));
            // Requiring slot 0 matters because the fixture columns use fixed absolute coordinates
            // that only make sense for that slot.
            report.check(
                    use(invitation, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS
                            && invitation.getData(ModAttachments.BOSS_RETURN).orElseThrow().slot() == 0,
                    "Pianist invitation admits into the legacy plaza fixture before testing its upgrade");
            // Every saved position must now be air. The inner neighbour at (-24, 64, 0) must still
            // be one of the two floor concretes, and the outer ground must equal generated
            // material. The WORLD_SURFACE height at (-25, 0) must equal the level's minimum Y,
            // meaning nothing remains in that column.
            report.check(
                    saved.keySet().stream().allMatch(position -> level.getBlockState(position).isAir())
                            && (level.getBlockState(interior).is(Blocks.BLACK_CONCRETE)
                            || level.getBlockState(interior).is(Blocks.WHITE_CONCRETE))
                            && level.getBlockState(outerGround).equals(expectedOuter)
                            && level.getHeight(
                            net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                            -25,
                            0) == level.getMinY(),
                    "Admission removes saved plaza floor and foundation through the void while preserving the inner platform, ruins and heightmap");
            // Level writes must fail both on the inner platform and inside the gap. The
            // lower-level chunk setBlockState must also report null, so neither path can refill
            // the gap.
            report.check(
                    !level.setBlock(interior, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
                            && !level.setBlock(
                            new BlockPos(-25, bottom, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL)
                            && level.getChunkAt(interior)
                            .setBlockState(interior, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL) == null,
                    "Template maintenance restores both write guards and cannot leave the void gap fillable");

            boolean terrainMatches = true;
            // Three outer columns are compared against PianistArenaLayout for every offset from -7
            // to 86. The WORLD_SURFACE height must be one above the column's top solid block:
            // bottom + surfaceY + 1. For example, a surfaceY of 10 expects 75.
            for (BlockPos outerProbe : List.of(
                    new BlockPos(-80, 0, -76), new BlockPos(0, 0, 80), new BlockPos(45, 0, 45))) {
                PianistArenaLayout.Column column = PianistArenaLayout.columnAt(outerProbe.getX(), outerProbe.getZ())
                        .orElseThrow();
                for (int below = -7; below <= 86; below++) {
                    terrainMatches &= level.getBlockState(
                            new BlockPos(outerProbe.getX(), bottom + below, outerProbe.getZ()))
                            .equals(BossArenaChunkGenerator.block(column.materialAt(below)));
                }
                terrainMatches &= level.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                        outerProbe.getX(),
                        outerProbe.getZ())
                        == bottom + column.surfaceY() + 1;
            }
            // The final clause also requires level writes to the outer ground to be refused again
            // after admission.
            report.check(
                    terrainMatches && !level.setBlock(outerGround, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL),
                    "Admission reconciles saved outer streets and tower columns with the raised basin, updates heightmaps and restores exterior write protection");

            // Logout, one frame and recover end the session. The second use then re-admits the
            // same player to test the already-converted slot.
            BossChallengeManager.logout(invitation);
            advance(level, 1);
            BossChallengeManager.recover(invitation);
            report.check(
                    use(invitation, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS
                            && saved.keySet().stream().allMatch(position -> level.getBlockState(position).isAir()),
                    "Reentering an already-updated Pianist slot preserves the same open void gap");
            BossChallengeManager.logout(invitation);
            advance(level, 1);
            BossChallengeManager.recover(invitation);
        } finally {
            // Runs even if a check throws, putting back the exact states captured before the
            // fixture was built.
            saved.forEach((position, state) -> restoreTerrainFixture(level, position, state));
        }
    }

    /**
     * Writes a block straight into the chunk section and then updates heightmaps, light and the
     * save flag by hand, bypassing level.setBlock, which the plaza checks expect to refuse these
     * positions. Local coordinates use & 15, so x = -25 maps to section column 7 and y = 64 maps
     * to row 0.
     */
    @SuppressWarnings("deprecation")
    private static void restoreTerrainFixture(ServerLevel level, BlockPos position, BlockState state) {
        LevelChunk chunk = level.getChunkAt(position);
        // getSectionIndex converts the absolute Y into the chunk's section array index, which
        // accounts for a negative minimum build height.
        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(position.getY()));
        section.setBlockState(position.getX() & 15, position.getY() & 15, position.getZ() & 15, state);
        // Every heightmap type is updated, because the plaza checks read WORLD_SURFACE after these
        // writes and other types would otherwise go stale.
        for (net.minecraft.world.level.levelgen.Heightmap.Types type
                : net.minecraft.world.level.levelgen.Heightmap.Types.values()) {
            chunk.getOrCreateHeightmapUnprimed(type).update(
                    position.getX() & 15,
                    position.getY(),
                    position.getZ() & 15,
                    state);
        }
        // The section's all-air status is passed to the light engine first, so a section emptied
        // by the restore is treated as empty before the block's light is rechecked.
        level.getChunkSource().getLightEngine().updateSectionStatus(position, section.hasOnlyAir());
        level.getChunkSource().getLightEngine().checkBlock(position);
        chunk.markUnsaved();
    }

    /**
     * Walks one Pianist run from refusal cases through admission, the 10 s preparation, stationary
     * boss behaviour, victory, the disc drop and the delayed return. A second participant runs
     * alongside to show isolation, logout and recovery.
     */
    private void verifyAdmissionAndVictory(ServerLevel level, List<Challenger> challengers) {
        Challenger first = create(level, challengers);
        Challenger second = create(level, challengers);
        first.snapTo(91.25D, 80D, -33.5D, 73F, -12F);
        second.snapTo(97.5D, 80D, -33.5D, 12F, 0F);
        // Saves the qualifying data so it can be put back after the denied-mode checks run with
        // empty progress.
        CallOfCarmenPlayerData qualifiedProgress = PlayerDataManager.get(first);
        PlayerDataManager.set(first, CallOfCarmenPlayerData.empty());
        first.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 2));

        // Both survival and creative must be refused without qualifying data. Each refusal keeps
        // the stack of 2, creates no return attachment and makes no teleport attempt.
        for (GameType deniedMode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            first.setGameMode(deniedMode);
            report.check(
                    BossChallengeManager.checkEntry(first, BossChallengeKind.PIANIST)
                            .equals("message.carmen.invitation_unavailable")
                            && use(first, InteractionHand.MAIN_HAND) == InteractionResult.FAIL
                            && first.getMainHandItem().getCount() == 2
                            && first.getData(ModAttachments.BOSS_RETURN).isEmpty()
                            && first.transports == 0,
                    "Without Fire Suppression, Pianist admission refuses " + deniedMode
                            + " before consumption or transport");
        }
        first.setGameMode(GameType.SURVIVAL);
        PlayerDataManager.set(first, qualifiedProgress);
        // With the fire suppression data back, the Pianist entry check returns an empty string,
        // meaning admission is allowed. The no-argument checkEntry still reports the Gebura
        // requirement.
        report.check(
                BossChallengeManager.checkEntry(first, BossChallengeKind.PIANIST).isEmpty()
                        && BossChallengeManager.checkEntry(first)
                        .equals("message.carmen.invitation_requires_gebura"),
                "Pianist admission has no Gebura prerequisite while the original Red Mist entry still requires it");
        // Gives a fresh stack of 2, so the consumption counts that follow start from a known
        // value.
        first.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 2));

        // Spectator mode must fail even with valid progress, and the stack stays at 2.
        first.setGameMode(GameType.SPECTATOR);
        report.check(
                use(first, InteractionHand.MAIN_HAND) == InteractionResult.FAIL
                        && first.getMainHandItem().getCount() == 2,
                "Spectators cannot consume the Pianist invitation");
        first.setGameMode(GameType.SURVIVAL);
        // A Challenger created in the Nether must get the overworld-only message, and its single
        // sheet must remain.
        Challenger netherPlayer = create(level.getServer().getLevel(Level.NETHER), challengers);
        netherPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get()));
        report.check(
                BossChallengeManager.checkEntry(netherPlayer, BossChallengeKind.PIANIST)
                        .equals("message.carmen.invitation_overworld_only")
                        && use(netherPlayer, InteractionHand.MAIN_HAND) == InteractionResult.FAIL
                        && netherPlayer.getMainHandItem().getCount() == 1,
                "Pianist invitation use outside the Overworld is refused before consumption");

        // Food level 7 and saturation 1 are distinctive values. The return check expects them
        // unchanged after the 10 s victory countdown.
        first.getFoodData().setFoodLevel(7);
        first.getFoodData().setSaturation(1F);
        // Creative mode still consumes one sheet here: the check expects the offhand stack of 2 to
        // drop to 1.
        second.setGameMode(GameType.CREATIVE);
        second.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 2));
        report.check(
                use(first, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS
                        && use(second, InteractionHand.OFF_HAND) == InteractionResult.SUCCESS
                        && first.getMainHandItem().getCount() == 1
                        && second.getOffhandItem().getCount() == 1,
                "Actual survival main-hand and creative offhand Pianist invitations each consume one sheet");
        second.setGameMode(GameType.SURVIVAL);

        // A second use while a session is active must fail without consuming anything, and Red
        // Mist entry must report the player as busy.
        report.check(
                use(first, InteractionHand.MAIN_HAND) == InteractionResult.FAIL
                        && first.getMainHandItem().getCount() == 1
                        && BossChallengeManager.checkEntry(first, BossChallengeKind.RED_MIST)
                        .equals("message.carmen.invitation_busy"),
                "An active Pianist session refuses repeated invitations and concurrent admission to the other Boss kind");
        BossReturnAnchor firstAnchor = first.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        BossReturnAnchor secondAnchor = second.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        // Independent slots and tokens show the two concurrent admissions do not share arena
        // space. No actor exists yet because the boss spawns later in preparation.
        report.check(
                firstAnchor.kind() == BossChallengeKind.PIANIST
                        && firstAnchor.slot() != secondAnchor.slot()
                        && !firstAnchor.token().equals(secondAnchor.token())
                        && first.level().dimension().equals(ModWorldgen.PIANIST_ARENA)
                        && BossChallengeManager.actor(first.getUUID()) == null,
                "Pianist admissions persist their type, allocate independent slots and begin without an actor");

        // Saving first and loading into a new Challenger checks that the anchor survives real
        // attachment serialization field for field.
        Challenger attachmentClone = create(level, challengers);
        copySaved(first, attachmentClone, level);
        report.check(
                attachmentClone.getData(ModAttachments.BOSS_RETURN).orElseThrow().equals(firstAnchor),
                "Pianist type and exact return address survive the actual player attachment serialization");
        // Removes the copied anchor so only first holds it for the rest of the run.
        attachmentClone.setData(ModAttachments.BOSS_RETURN, Optional.empty());

        // 149 frames is 7.45 s, one frame before the 150th, at which the actor must appear: 150 ×
        // 50 ms = 7.5 s.
        advance(level, 149);
        report.check(BossChallengeManager.actor(first.getUUID()) == null,
                "The Pianist remains absent before the first wave reaches its outer-edge spawn time");
        advance(level, 1);
        PianistBossEntity earlyBoss =
                (PianistBossEntity) BossChallengeManager.actor(first.getUUID());
        // At 7.5 s the phase is still PREPARING. Interaction and damage are refused, and health
        // stays at the full 1500.
        report.check(
                earlyBoss != null
                        && BossChallengeManager.session(first.getUUID()).phase()
                        == BossChallengeSession.Phase.PREPARING
                        && !BossChallengeManager.allowsInteraction(first, earlyBoss)
                        && !earlyBoss.hurtServer(
                        first.level(), first.damageSources().playerAttack(first), 10F)
                        && earlyBoss.getHealth() == 1500F,
                "The Pianist appears with the first outer ring while preparation still blocks combat damage");
        // 50 more frames reach 200 in total, the 10 s preparation. The same actor instance must
        // now be in FIGHTING, and the Red Mist boss lookup must not return it.
        advance(level, 50);
        report.check(
                BossChallengeManager.actor(first.getUUID()) instanceof PianistBossEntity
                        && BossChallengeManager.actor(first.getUUID()) == earlyBoss
                        && BossChallengeManager.session(first.getUUID()).phase()
                        == BossChallengeSession.Phase.FIGHTING
                        && BossChallengeManager.actor(second.getUUID()) instanceof PianistBossEntity
                        && BossChallengeManager.boss(first.getUUID()) == null,
                "Preparation creates actual Pianist actors without exposing them as Red Mist bosses");
        PianistBossEntity boss = (PianistBossEntity) BossChallengeManager.actor(first.getUUID());
        PianistBossEntity otherBoss = (PianistBossEntity) BossChallengeManager.actor(second.getUUID());
        report.check(
                boss.ownerId().equals(first.getUUID())
                        && boss.getMaxHealth() == 1500F
                        && boss.getHealth() == 1500F
                        && boss.isNoAi()
                        && boss.getTarget() == null
                        && !boss.canAttack(first)
                        && !boss.shouldBeSaved(),
                "The real Pianist has fifteen hundred health and remains an immobile performer owned by its participant");
        // Targeting, velocity, knockback and a self-move are all applied, then 20 ticks run.
        // Position, velocity, target and first's health must all be unchanged.
        net.minecraft.world.phys.Vec3 fixedPosition = boss.position();
        float firstHealth = first.getHealth();
        boss.setTarget(first);
        boss.setDeltaMovement(1D, 1D, 1D);
        boss.knockback(2D, 1D, 0D);
        boss.move(MoverType.SELF, new net.minecraft.world.phys.Vec3(1D, 1D, 1D));
        for (int tick = 0; tick < 20; tick++) {
            boss.tick();
        }
        report.check(
                boss.position().equals(fixedPosition)
                        && boss.getDeltaMovement().equals(net.minecraft.world.phys.Vec3.ZERO)
                        && boss.getTarget() == null
                        && first.getHealth() == firstHealth,
                "Pianist ticks, attempted targeting, movement and knockback neither displace it nor damage its participant");

        // A playerAttack credited to second is aimed at first's boss. Health must stay at 1500,
        // and only first may interact.
        boss.hurtServer(first.level(), first.damageSources().playerAttack(second), 10F);
        report.check(
                boss.getHealth() == 1500F
                        && !BossChallengeManager.allowsInteraction(second, boss)
                        && BossChallengeManager.allowsInteraction(first, boss),
                "Other participants cannot damage or perform mechanism interactions on a Pianist they do not own");
        // This successful hit sets the boss's hurt cooldown, which is why invulnerableTime is
        // cleared before the killing blow below.
        report.check(
                boss.hurtServer(first.level(), first.damageSources().playerAttack(first), 10F)
                        && boss.getHealth() < 1500F,
                "The participant can deal real damage to the stationary Pianist");

        // Health 10 against 100 generic damage is lethal. Clearing invulnerableTime makes sure the
        // hit is not swallowed by a previous cooldown. The check expects survival at exactly 1
        // health with the offhand totem still present.
        first.setHealth(10F);
        first.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        first.invulnerableTime = 0;
        first.hurtServer(first.level(), first.damageSources().generic(), 100F);
        report.check(
                first.isAlive()
                        && first.getHealth() == 1F
                        && first.getOffhandItem().is(Items.TOTEM_OF_UNDYING),
                "Pianist lethal damage uses shared death protection without consuming the totem");

        boss.invulnerableTime = 0;
        // 2000 exceeds the 1500 maximum, so this single hit kills. The following frame is where
        // the manager records the win.
        boss.hurtServer(first.level(), first.damageSources().playerAttack(first), 2000F);
        advance(level, 1);
        CallOfCarmenPlayerData afterVictory = PlayerDataManager.get(first);
        // Only the Pianist completion may be added for first. Purchases must equal the saved
        // qualifying data, second gains nothing, and the session enters VICTORY_COUNTDOWN.
        report.check(
                afterVictory.hasDefeatedBoss("carmen:pianist")
                        && !afterVictory.hasDefeatedBoss("carmen:red_mist")
                        && afterVictory.purchases().equals(qualifiedProgress.purchases())
                        && !PlayerDataManager.get(second).hasDefeatedBoss("carmen:pianist")
                        && BossChallengeManager.session(first.getUUID()).phase()
                        == BossChallengeSession.Phase.VICTORY_COUNTDOWN,
                "Same-frame Pianist victory records only this participant's Pianist completion and grants no Red Mist qualification or skill");
        ServerLevel encounterLevel = first.level();
        // Searches a box grown by 3 blocks around the boss's bounds for Pianist disc item
        // entities. Exactly one stack of one is expected, none in the inventory.
        List<ItemEntity> discs = encounterLevel.getEntitiesOfClass(
                ItemEntity.class,
                boss.getBoundingBox().inflate(3D),
                item -> item.getItem().is(ModItems.PIANIST_DISC.get()));
        report.check(
                discs.size() == 1
                        && discs.getFirst().getItem().getCount() == 1
                        && count(first, ModItems.PIANIST_DISC.get()) == 0,
                "Pianist victory drops exactly one Gone Angels disc for manual pickup without automatically granting it");
        report.check(
                encounterLevel.getEntitiesOfClass(
                        ItemEntity.class,
                        boss.getBoundingBox().inflate(3D),
                        item -> item.getItem().is(ModItems.RED_MIST_DISC.get())).isEmpty()
                        && count(first, ModItems.RED_MIST_DISC.get()) == 0,
                "Pianist victory does not drop or grant the Red Mist music disc");

        // Logout plus one frame must drop second's session and remove its actor while the return
        // attachment, still marked PIANIST, stays on the player.
        BossChallengeManager.logout(second);
        advance(level, 1);
        report.check(
                BossChallengeManager.session(second.getUUID()) == null
                        && otherBoss.isRemoved()
                        && second.getData(ModAttachments.BOSS_RETURN)
                        .orElseThrow()
                        .kind() == BossChallengeKind.PIANIST,
                "Pianist logout removes its actor and session while retaining its durable return type");
        // Recovery teleports to the anchor's x and z and clears the attachment. The score count
        // stays at 1 because a consumed invitation is not refunded.
        BossChallengeManager.recover(second);
        report.check(
                second.level() == level
                        && second.getX() == secondAnchor.x()
                        && second.getZ() == secondAnchor.z()
                        && second.getData(ModAttachments.BOSS_RETURN).isEmpty()
                        && count(second, ModItems.BLOODSTAINED_SCORE.get()) == 1,
                "Pianist login recovery returns to the saved position without resuming combat or refunding the consumed invitation");

        // The frame at 516 also counts, so 1 + 198 = 199 frames have passed since the victory
        // frame and the session must still be in countdown. The next frame is the 200th, which is
        // 10 s.
        advance(level, 198);
        report.check(
                first.level() == encounterLevel
                        && BossChallengeManager.session(first.getUUID()).phase()
                        == BossChallengeSession.Phase.VICTORY_COUNTDOWN,
                "Pianist victory retains the complete first one hundred ninety-nine countdown ticks");
        advance(level, 1);
        // The return restores position and view from the anchor. Health stays at the 1 left by the
        // totem save, and food 7 and saturation 1 stay as set before entry.
        report.check(
                first.level() == level
                        && first.getX() == firstAnchor.x()
                        && first.getZ() == firstAnchor.z()
                        && first.getYRot() == firstAnchor.yaw()
                        && first.getXRot() == firstAnchor.pitch()
                        && first.getHealth() == 1F
                        && first.getFoodData().getFoodLevel() == 7
                        && first.getFoodData().getSaturationLevel() == 1F
                        && BossChallengeManager.session(first.getUUID()) == null
                        && first.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                "Pianist returns after ten seconds with exact location and view restored while retaining health and food consumption");
        // The disc entity found earlier must be removed with the arena. It must not be in the
        // inventory or queued in the returned-items attachment.
        report.check(
                discs.getFirst().isRemoved()
                        && count(first, ModItems.PIANIST_DISC.get()) == 0
                        && first.getData(ModAttachments.RETURNED_GLOVES).stream()
                        .noneMatch(stack -> stack.is(ModItems.PIANIST_DISC.get())),
                "An unclaimed Pianist disc is cleaned with the arena and never mailed or queued after return");
    }

    /**
     * Runs a Red Mist and a Pianist challenge side by side for different players. It shows each
     * gets its own actor, dimension and return kind, and that finishing the Pianist leaves the Red
     * Mist fight untouched.
     */
    private void verifyMixedConcurrentChallenges(
            ServerLevel level, List<Challenger> challengers) {
        Challenger redPlayer = create(level, challengers);
        Challenger pianistPlayer = create(level, challengers);
        redPlayer.snapTo(122.25D, 80D, -45.5D, 36F, 4F);
        pianistPlayer.snapTo(127.5D, 80D, -45.5D, 75F, 0F);
        // The Red Mist participant gets the "carmen:gebura" entry, which the admission scenario
        // shows that encounter requires.
        PlayerDataManager.set(redPlayer, new CallOfCarmenPlayerData(
                1, Map.of(), "carmen:fixer", Map.of(), Map.of("carmen:gebura", Map.of()), true, true));
        redPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAST_INVITATION.get()));
        pianistPlayer.setItemInHand(
                InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get()));

        // The Red Mist invitation is used directly, because the use helper always calls the
        // Pianist score item.
        report.check(
                ModItems.PAST_INVITATION.get().use(
                        redPlayer.level(), redPlayer, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS
                        && use(pianistPlayer, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS
                        && redPlayer.getMainHandItem().isEmpty()
                        && pianistPlayer.getMainHandItem().isEmpty(),
                "Different participants can simultaneously spend their own Red Mist and Pianist invitations");

        BossReturnAnchor redReturn = redPlayer.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        CallOfCarmenPlayerData redProgressBeforeVictory = PlayerDataManager.get(redPlayer);
        BossReturnAnchor pianistReturn = pianistPlayer.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        // 201 frames take both sessions past the 200-frame preparation, so both actors exist.
        advance(level, 201);
        Mob redActor = BossChallengeManager.actor(redPlayer.getUUID());
        Mob pianistActor = BossChallengeManager.actor(pianistPlayer.getUUID());
        report.check(
                redActor instanceof RedMistBossEntity
                        && pianistActor instanceof PianistBossEntity,
                "Mixed concurrent preparations create the correct real actor for each encounter");
        RedMistBossEntity redBoss = (RedMistBossEntity) redActor;
        PianistBossEntity pianistBoss = (PianistBossEntity) pianistActor;
        report.check(
                redBoss.level() != pianistBoss.level()
                        && redBoss.level().dimension().equals(ModWorldgen.BOSS_ARENA)
                        && pianistBoss.level().dimension().equals(ModWorldgen.PIANIST_ARENA)
                        && redBoss.ownerId().equals(redPlayer.getUUID())
                        && pianistBoss.ownerId().equals(pianistPlayer.getUUID())
                        && redReturn.kind() == BossChallengeKind.RED_MIST
                        && pianistReturn.kind() == BossChallengeKind.PIANIST,
                "Mixed encounters retain distinct dimensions, actor owners and persisted return types");

        float redHealth = redBoss.getHealth();
        float pianistHealth = pianistBoss.getHealth();
        // Each boss is hit with damage credited to the other encounter's player. Both health
        // values must stay unchanged.
        redBoss.hurtServer(
                redPlayer.level(), redPlayer.damageSources().playerAttack(pianistPlayer), 10F);
        pianistBoss.hurtServer(
                pianistPlayer.level(), pianistPlayer.damageSources().playerAttack(redPlayer), 10F);
        report.check(
                redBoss.getHealth() == redHealth
                        && pianistBoss.getHealth() == pianistHealth
                        && !BossChallengeManager.allowsInteraction(pianistPlayer, redBoss)
                        && !BossChallengeManager.allowsInteraction(redPlayer, pianistBoss),
                "Participant damage and mechanism interactions cannot cross into another Boss kind's dimension");

        // After the kill, 201 frames cover the victory frame plus the 200-frame countdown, so the
        // Pianist player has been returned by the check below.
        pianistBoss.invulnerableTime = 0;
        pianistBoss.hurtServer(
                pianistPlayer.level(), pianistPlayer.damageSources().playerAttack(pianistPlayer), 2000F);
        advance(level, 201);
        report.check(
                pianistPlayer.level() == level
                        && pianistPlayer.getX() == pianistReturn.x()
                        && pianistPlayer.getZ() == pianistReturn.z()
                        && BossChallengeManager.session(pianistPlayer.getUUID()) == null
                        && PlayerDataManager.get(pianistPlayer).hasDefeatedBoss("carmen:pianist")
                        && !PlayerDataManager.get(pianistPlayer).hasDefeatedBoss("carmen:red_mist"),
                "The Pianist participant can win, finish the countdown and return while the Red Mist fight remains active");
        // The Red Mist side must be identical to its state before the Pianist victory: same actor,
        // health, FIGHTING phase, NONE outcome, anchor and progress.
        report.check(
                BossChallengeManager.actor(redPlayer.getUUID()) == redBoss
                        && !redBoss.isRemoved()
                        && redBoss.getHealth() == redHealth
                        && redPlayer.level().dimension().equals(ModWorldgen.BOSS_ARENA)
                        && BossChallengeManager.session(redPlayer.getUUID()).phase()
                        == BossChallengeSession.Phase.FIGHTING
                        && BossChallengeManager.session(redPlayer.getUUID()).outcome()
                        == BossChallengeSession.Outcome.NONE
                        && redPlayer.getData(ModAttachments.BOSS_RETURN).orElseThrow().equals(redReturn)
                        && PlayerDataManager.get(redPlayer).equals(redProgressBeforeVictory),
                "Pianist victory and slot cleanup preserve the concurrent Red Mist actor, health, phase, progress and exact return anchor");

        // The hurt cooldown is cleared so the check measures the Red Mist encounter's acceptance
        // rather than a leftover cooldown.
        redBoss.invulnerableTime = 0;
        report.check(
                BossChallengeManager.allowsInteraction(redPlayer, redBoss)
                        && redBoss.hurtServer(
                        redPlayer.level(), redPlayer.damageSources().playerAttack(redPlayer), 10F)
                        && redBoss.getHealth() < redHealth,
                "The remaining Red Mist encounter still accepts its participant's real combat damage after Pianist cleanup");
        // Ends the Red Mist challenge through logout, one frame and recovery, and expects the
        // saved location and view back with progress unchanged.
        BossChallengeManager.logout(redPlayer);
        advance(level, 1);
        BossChallengeManager.recover(redPlayer);
        report.check(
                redPlayer.level() == level
                        && redPlayer.getX() == redReturn.x()
                        && redPlayer.getZ() == redReturn.z()
                        && redPlayer.getYRot() == redReturn.yaw()
                        && redPlayer.getXRot() == redReturn.pitch()
                        && redBoss.isRemoved()
                        && BossChallengeManager.session(redPlayer.getUUID()) == null
                        && redPlayer.getData(ModAttachments.BOSS_RETURN).isEmpty()
                        && PlayerDataManager.get(redPlayer).equals(redProgressBeforeVictory),
                "The remaining Red Mist participant can still end its challenge and recover the original return address normally");
    }

    /**
     * Shows that leaving the platform only matters once the player has fallen, that defeat freezes
     * and protects the player, and that a failed return transport is retried on the next frame.
     */
    private void verifyDefeatAndRetry(ServerLevel level, List<Challenger> challengers) {
        Challenger player = create(level, challengers);
        player.snapTo(110.25D, 81D, -39.5D, 19F, 3F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get()));
        report.check(
                use(player, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS,
                "Pianist boundary fixture enters through a paid invitation");
        BossReturnAnchor anchor = player.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        advance(level, 201);
        Mob boss = BossChallengeManager.actor(player.getUUID());
        // The slot center is derived from the anchor, so offsets here stay correct for whichever
        // slot was allocated.
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(anchor.slot());

        // x offset 25 from the center at y = 65 lies beyond the platform edge at platform height.
        // The session must stay in FIGHTING.
        player.setPos(center.x() + 25, 65D, center.z());
        advance(level, 1);
        report.check(
                BossChallengeManager.session(player.getUUID()).phase()
                        == BossChallengeSession.Phase.FIGHTING,
                "Stepping beyond the forty-eight-block platform over the gap does not defeat the player before falling");

        // The same column at y = 56, below the platform's base height of 64, must start
        // DEFEAT_COUNTDOWN, freeze movement and block interaction while the actor stays alive.
        player.setPos(center.x() + 25, 56D, center.z());
        advance(level, 1);
        report.check(
                BossChallengeManager.session(player.getUUID()).phase()
                        == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                        && BossExitMovement.frozen(player)
                        && !boss.isRemoved()
                        && !BossChallengeManager.allowsInteraction(player, boss),
                "Falling through the empty plaza gap triggers protected defeat and stops combat interactions");

        // A 2-block move and 100 generic damage with the cooldown cleared must both have no effect
        // during the defeat wait.
        net.minecraft.world.phys.Vec3 fixedPosition = player.position();
        player.setPos(fixedPosition.add(2D, 0D, 0D));
        float unchangedHealth = player.getHealth();
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().generic(), 100F);
        report.check(
                player.position().equals(fixedPosition) && player.getHealth() == unchangedHealth,
                "Pianist defeat holds position and blocks damage throughout the waiting period");

        // The 39 frames below plus the one above make 40 since defeat. That is 2 s at 20 frames
        // per second, and no transport may happen before it.
        int transportsBeforeFailure = player.transports;
        advance(level, 39);
        report.check(player.transports == transportsBeforeFailure
                        && player.level().dimension().equals(ModWorldgen.PIANIST_ARENA),
                "The Pianist defeat waits thirty-nine complete ticks without returning early");
        // With failReturn set, the 40th-frame attempt is refused. The session stays RETURNING and
        // keeps the anchor, so the next frame can try again.
        player.failReturn = true;
        advance(level, 1);
        report.check(
                player.transports == transportsBeforeFailure + 1
                        && BossExitMovement.frozen(player)
                        && BossChallengeManager.session(player.getUUID()).phase()
                        == BossChallengeSession.Phase.RETURNING
                        && player.getData(ModAttachments.BOSS_RETURN).isPresent(),
                "The fortieth defeat tick attempts return and retains the Pianist return address when transport fails");
        player.failReturn = false;
        advance(level, 1);
        // The retry returns the player to the anchor, unfreezes them and removes the actor. No
        // completion is recorded, and no score is refunded.
        report.check(
                player.level() == level
                        && player.getX() == anchor.x()
                        && player.getZ() == anchor.z()
                        && !BossExitMovement.frozen(player)
                        && boss.isRemoved()
                        && BossChallengeManager.session(player.getUUID()) == null
                        && !PlayerDataManager.get(player).hasDefeatedBoss("carmen:pianist")
                        && count(player, ModItems.BLOODSTAINED_SCORE.get()) == 0,
                "Pianist return retry clears its actor and protection without victory or a combat-loss invitation refund");
    }

    /**
     * Shows that a paid entry whose transport fails, with no free inventory space, is stored as a
     * refund debt that survives save and load and is paid exactly once.
     */
    private void verifyDurableRefund(ServerLevel level, List<Challenger> challengers) {
        Challenger player = create(level, challengers);
        // Slots 0 to 35 are the main inventory. Filling them with full stone stacks means the
        // offhand sheet, once consumed, has no free space to come back to.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get()));
        player.failEntry = true;
        // failEntry makes the arena teleport fail. The result is ignored because the check
        // inspects the stored anchor instead.
        use(player, InteractionHand.OFF_HAND);
        BossReturnAnchor interrupted = player.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        report.check(
                player.getOffhandItem().isEmpty()
                        && interrupted.returned()
                        && interrupted.pendingRefund()
                        && interrupted.kind() == BossChallengeKind.PIANIST,
                "A failed paid Pianist entry with a full inventory persists one refund debt for the correct invitation");

        // The debt is copied to a fresh player through save and load, and the original's
        // attachment is cleared, so only the reloaded copy can be refunded.
        Challenger reloaded = create(level, challengers);
        copySaved(player, reloaded, level);
        player.setData(ModAttachments.BOSS_RETURN, Optional.empty());
        report.check(
                reloaded.getData(ModAttachments.BOSS_RETURN).orElseThrow().equals(interrupted),
                "The Pianist refund debt retains its type across player save and load");
        // Frees slot 5 so the refund has room. recover runs twice to show the second call finds no
        // debt left.
        reloaded.getInventory().setItem(5, ItemStack.EMPTY);
        int transportsBeforeRecovery = reloaded.transports;
        BossChallengeManager.recover(reloaded);
        BossChallengeManager.recover(reloaded);
        report.check(
                count(reloaded, ModItems.BLOODSTAINED_SCORE.get()) == 1
                        && count(reloaded, ModItems.PAST_INVITATION.get()) == 0
                        && reloaded.getData(ModAttachments.BOSS_RETURN).isEmpty()
                        && reloaded.transports == transportsBeforeRecovery,
                "Recovery refunds exactly one Pianist sheet without substituting the Red Mist invitation or teleporting again");
    }

    /**
     * Measures wave hits against floor color, altitude, radius and same-wave repeats, and checks
     * that armor and Resistance reduce wave damage while shield, dodge, parry and Into the Fray
     * protection do not stop it. The last fixture checks that Thorns does not reflect wave damage
     * into the boss.
     */
    private void verifyWavesAndDamage(ServerLevel level, List<Challenger> challengers) {
        float base = 100F;
        // 80 is the health expected after one wave: base 100 minus the 20-point wave damage the
        // checks name.
        float hit = base - 20F;
        Challenger matching = enter(level, challengers);
        Challenger opposite = enter(level, challengers);
        // matching stands on the first quadrant whose initial color equals the first wave's color.
        // opposite stands on the first quadrant whose color differs, because the loop runs until
        // the color comparison agrees with whether the challenger is matching.
        for (Challenger challenger : List.of(matching, opposite)) {
            PianistBattleTimeline timeline = BossChallengeManager.pianistTimeline(challenger.getUUID());
            PianistBattleTimeline.Color firstColor = timeline.waves().getFirst().color();
            int matchingQuadrant = 0;
            while ((timeline.initialLayout().color(matchingQuadrant)
                    == firstColor) != (challenger == matching)) {
                matchingQuadrant++;
            }
            // Lateral 12 puts the player diagonally inside the chosen quadrant at y = 192, far
            // above the floor, to show altitude does not avoid a wave.
            position(challenger, matchingQuadrant, 12D, 192D);
            challenger.setHealth(base);
        }
        // 1 + 182 = 183 frames, 9.15 s of fake time, still before the 200-frame mark where other
        // scenarios expect FIGHTING.
        advance(level, 1);
        advance(level, 182);
        report.check(
                matching.getHealth() == base
                        && opposite.getHealth() == hit
                        && BossChallengeManager.actor(matching.getUUID()) instanceof PianistBossEntity,
                "Pre-music waves apply the configured base damage at high altitude and spare matching floor colors (matching="
                        + matching.getHealth() + ", opposite=" + opposite.getHealth()
                        + ", expected=" + base + "/" + hit + ")");
        report.check(
                !matching.hasEffect(ModEffects.DISTORTED_VOICE)
                        && opposite.getEffect(ModEffects.DISTORTED_VOICE).getAmplifier() == 0,
                "Matching floor avoids note stacks; a real opposite-color crossing adds exactly one stack");

        BossReturnAnchor oppositeReturn = opposite.getData(ModAttachments.BOSS_RETURN).orElseThrow();
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(oppositeReturn.slot());
        // The current quadrant is recomputed from offsets relative to the slot center, so the
        // re-crossing stays in the same quadrant.
        int quadrant = PianistBattleTimeline.quadrantAt(
                opposite.getX() - center.x(), opposite.getZ() - center.z());
        // Moving to lateral 3 and then back out to 14 across two frames crosses the shrinking
        // first wave inward and then outward. Health must stay at 80, with one note stack.
        position(opposite, quadrant, 3D, opposite.getY());
        advance(level, 1);
        position(opposite, quadrant, 14D, opposite.getY());
        advance(level, 1);
        report.check(
                opposite.getHealth() == hit,
                "Crossing the same shrinking wave again in both directions cannot deal a second hit (health="
                        + opposite.getHealth() + ", expected=" + hit + ")");
        report.check(
                opposite.getEffect(ModEffects.DISTORTED_VOICE).getAmplifier() == 0,
                "The same wave cannot add duplicate note stacks");
        leave(level, matching, opposite);

        Challenger inside = enter(level, challengers);
        Challenger outside = enter(level, challengers);
        // Fake time of the first wave's arrival for these sessions: the current clock plus the 10
        // s preparation plus the wave's arrival time. An arrival of 0.5 s, for example, gives
        // nowNanos + 10_500_000_000. The sum assumes preparation starts at the current nowNanos,
        // since no frame has run since admission.
        long firstWaveArrival = nowNanos + 10_000_000_000L
                + Math.round(BossChallengeManager.pianistTimeline(inside.getUUID())
                .waves().getFirst().arrivalSeconds() * 1_000_000_000D);
        for (Challenger challenger : List.of(inside, outside)) {
            PianistBattleTimeline timeline = BossChallengeManager.pianistTimeline(challenger.getUUID());
            PianistBattleTimeline.Color color = timeline.waves().getFirst().color();
            int oppositeQuadrant = 0;
            while (timeline.initialLayout().color(oppositeQuadrant) == color) {
                oppositeQuadrant++;
            }
            // Lateral 0.5 puts inside about 0.71 blocks from the center diagonally, and lateral 1
            // puts outside about 1.41. These straddle the radius of one that the check describes.
            position(challenger, oppositeQuadrant, challenger == inside ? 0.5D : 1D, 65D);
            challenger.setHealth(base);
        }
        advance(level, 1);
        // Jumps to 1 ms after arrival and runs a single frame, so the wave is evaluated once at
        // that moment.
        nowNanos = firstWaveArrival + 1_000_000L;
        BossChallengeManager.advanceFrame(level.getServer());
        report.check(
                inside.getHealth() == base
                        && outside.getHealth() == hit,
                "An opposite-color wave stops at radius one: the inner gap stays unharmed while the outer path takes configured damage (inside="
                        + inside.getHealth() + ", outside=" + outside.getHealth()
                        + ", expected=" + base + "/" + hit + ")");
        leave(level, inside, outside);

        Challenger cast = enter(level, challengers);
        // 200 frames end preparation, so the actor exists and direct wave hits run during
        // FIGHTING.
        advance(level, 200);
        Mob castActor = BossChallengeManager.actor(cast.getUUID());
        PianistBossEntity castBoss = (PianistBossEntity) castActor;
        cast.setHealth(base);
        // Two direct hits in the same frame must each take 10, giving 90 and then 80. This shows
        // the second is not absorbed by the hurt cooldown.
        report.check(
                PianistWaveDamage.hit(cast, 10F) && cast.getHealth() == base - 10F,
                "The registered wave damage type applies the explicitly supplied ten-point unarmored probe");
        report.check(
                PianistWaveDamage.hit(cast, 10F) && cast.getHealth() == base - 20F,
                "Distinct same-frame waves do not lose damage to vanilla hurt cooldown");

        // 20 armor and 8 toughness must reduce a 10-point hit to something strictly between 0 and
        // 10.
        cast.getAttribute(Attributes.ARMOR).setBaseValue(20D);
        cast.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(8D);
        float beforeArmor = cast.getHealth();
        PianistWaveDamage.hit(cast, 10F);
        float armored = beforeArmor - cast.getHealth();
        report.check(armored > 0F && armored < 10F, "Wave damage retains actual armor reduction");

        cast.getAttribute(Attributes.ARMOR).setBaseValue(0D);
        cast.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(0D);
        // Resistance at amplifier 0 gives vanilla's 20% reduction, so a 10-point hit must remove 8
        // health, within 0.001.
        cast.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 0));
        float beforeResistance = cast.getHealth();
        PianistWaveDamage.hit(cast, 10F);
        report.check(Math.abs(beforeResistance - cast.getHealth() - 8F) < 0.001,
                "Wave damage retains Resistance reduction");
        cast.removeEffect(MobEffects.RESISTANCE);

        // The shield is used for six ticks so the use has passed the short delay before a vanilla
        // shield starts blocking. The full 10 must still land.
        cast.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        cast.startUsingItem(InteractionHand.OFF_HAND);
        for (int tick = 0; tick < 6; tick++) {
            cast.tick();
        }
        float beforeShield = cast.getHealth();
        PianistWaveDamage.hit(cast, 10F);
        report.check(
                cast.isUsingItem()
                        && beforeShield - cast.getHealth() == 10F,
                "A raised vanilla shield cannot cancel or reduce the wave hit");
        cast.stopUsingItem();
        cast.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

        // Two ActiveDodge inputs under Black Silence are expected to open a dodge window, and the
        // check confirms it before the hit is tested.
        cast.addEffect(new MobEffectInstance(ModEffects.BLACK_SILENCE, 200));
        ActiveDodge.clear(cast);
        ActiveDodge.input(cast, 0, 0, 0, 0F);
        ActiveDodge.input(cast, 1, 0, 0, 0F);
        report.check(
                ActiveDodge.evading(cast),
                "Wave defense fixture starts a real active dodge window");
        float beforeDodge = cast.getHealth();
        PianistWaveDamage.hit(cast, 10F);
        report.check(
                beforeDodge - cast.getHealth() == 10F,
                "Black Silence cannot dodge wave damage inside an active dodge window");
        ActiveDodge.clear(cast);
        cast.removeEffect(ModEffects.BLACK_SILENCE);

        cast.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
        // The game time works as the action tick, so the USE press and the transition from parry
        // to counter happen at the same moment.
        double parryTick = cast.level().getGameTime();
        ActionController.input(
                cast,
                new ActionInput(ActionInput.Button.USE, true),
                parryTick);
        report.check(
                ActionController.transition(
                        cast,
                        DurandalParryDefinition.PARRY.id(),
                        DurandalWeaponActions.COUNTER,
                        parryTick)
                        && DurandalParry.counterProtected(cast),
                "Wave defense fixture establishes real parry counter protection");
        float beforeParryProtection = cast.getHealth();
        PianistWaveDamage.hit(cast, 10F);
        report.check(
                beforeParryProtection - cast.getHealth() == 10F,
                "Established parry protection cannot cancel a wave hit");
        ActionController.cancel(cast);

        // Replaces the data with entries for "carmen:kali" and "carmen:into_the_fray", which the
        // Into the Fray steps below need.
        PlayerDataManager.set(cast, new CallOfCarmenPlayerData(
                1,
                Map.of(),
                "carmen:fixer",
                Map.of(),
                Map.of("carmen:kali", Map.of(), "carmen:into_the_fray", Map.of()),
                true,
                true));
        cast.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        // Aims at the boss's bounding-box center from the eyes. yaw = atan2(-dx, dz) and pitch =
        // -atan2(dy, horizontal distance), in degrees. A target straight north, with dx = 0 and dz
        // negative, gives yaw 180.
        net.minecraft.world.phys.Vec3 direction = castBoss.getBoundingBox()
                .getCenter()
                .subtract(cast.getEyePosition());
        cast.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        cast.setXRot((float) -Math.toDegrees(Math.atan2(
                direction.y, direction.horizontalDistance())));
        // This toggle, select, toggle sequence at one tick is expected to start the protected
        // assault, which the check confirms before the wave hit.
        IntoTheFray.toggle(cast, parryTick);
        IntoTheFray.select(cast, parryTick);
        IntoTheFray.toggle(cast, parryTick);
        report.check(
                IntoTheFray.protectedNow(cast),
                "Wave defense fixture starts the real protected Into the Fray assault");
        float beforeAssaultProtection = cast.getHealth();
        PianistWaveDamage.hit(cast, 10F);
        report.check(
                beforeAssaultProtection - cast.getHealth() == 10F,
                "Into the Fray protection cannot cancel a wave hit");
        IntoTheFray.cancel(cast);
        leave(level, cast);

        // Thorns fixture: a nearly dead player stands on a quadrant whose color differs from the
        // second wave, while the boss sits at 1 health.
        Challenger thorns = enter(level, challengers);
        advance(level, 200);
        PianistBossEntity thornsBoss = (PianistBossEntity) BossChallengeManager.actor(thorns.getUUID());
        PianistBattleTimeline thornsTimeline =
                BossChallengeManager.pianistTimeline(thorns.getUUID());
        // Uses the second wave, because the first has already passed once 200 preparation frames
        // have run.
        PianistBattleTimeline.Wave thornsWave = thornsTimeline.waves().get(1);
        int matchingThornsQuadrant = 0;
        while (thornsTimeline.initialLayout().color(matchingThornsQuadrant) == thornsWave.color()) {
            matchingThornsQuadrant++;
        }
        // The variable's name notwithstanding, the loop above stops at the first quadrant whose
        // color differs from this wave.
        position(thorns, matchingThornsQuadrant, 12D, 65D);
        advance(level, 1);
        // A Thorns X chestplate would reflect damage to an attacker. The boss's health must stay
        // at 1, so the wave's source does not lead back to it.
        ItemStack armor = new ItemStack(Items.DIAMOND_CHESTPLATE);
        armor.enchant(
                thorns.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.THORNS),
                10);
        thorns.setItemSlot(EquipmentSlot.CHEST, armor);
        // Health 2 against the wave damage is lethal. The check expects protected defeat to leave
        // exactly 1 health with no completion recorded.
        thorns.setHealth(2F);
        thornsBoss.setHealth(1F);
        thornsBoss.invulnerableTime = 0;
        // A 0.9 s jump and one frame bring the second wave across the player's position.
        nowNanos += 900_000_000L;
        BossChallengeManager.advanceFrame(level.getServer());
        report.check(
                BossChallengeManager.session(thorns.getUUID()).phase()
                        == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                        && thorns.isAlive()
                        && thorns.getHealth() == 1F
                        && thornsBoss.isAlive()
                        && thornsBoss.getHealth() == 1F
                        && !PlayerDataManager.get(thorns).hasDefeatedBoss("carmen:pianist"),
                "An opposite-color wave causes protected defeat but cannot reflect Thorns damage into the Pianist");
        leave(level, thorns);
    }

    /**
     * Covers the damage eligibility of a participant outside the platform, including an owned
     * projectile fired earlier, and the real-time music deadline of 144.085 s. It shows a
     * same-frame kill wins over the deadline and that a long stall still ends in timeout defeat.
     */
    private void verifyPlatformAndDeadline(ServerLevel level, List<Challenger> challengers) {
        Challenger loser = enter(level, challengers);
        Challenger winner = enter(level, challengers);
        // Quadrant 0 with lateral 0 puts the loser on the exact slot center, at y = 128.
        position(loser, 0, 0D, 128D);
        // Music time starts when the 10 s preparation ends for these sessions, since no frame has
        // run since admission.
        long musicStart = nowNanos + 10_000_000_000L;
        advance(level, 200);
        PianistBossEntity boss = (PianistBossEntity) BossChallengeManager.actor(winner.getUUID());

        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(
                winner.getData(ModAttachments.BOSS_RETURN).orElseThrow().slot());
        // An arrow owned by the winner gives a projectile damage source whose eligibility is
        // judged by where its owner stands.
        Arrow delayedProjectile = new Arrow(net.minecraft.world.entity.EntityType.ARROW, winner.level());
        delayedProjectile.setOwner(winner);
        DamageSource delayedSource = winner.damageSources().arrow(delayedProjectile, winner);
        // x offset 25 at y = 128 is outside the platform edge but high above the fall height
        // checked in the defeat scenario.
        winner.setPos(center.x() + 25, 128D, center.z());
        float beforeOutside = boss.getHealth();
        report.check(
                !boss.hurtServer(
                        winner.level(), winner.damageSources().playerAttack(winner), 10F)
                        && !boss.hurtServer(winner.level(), delayedSource, 10F)
                        && boss.getHealth() == beforeOutside
                        && !BossChallengeManager.allowsInteraction(winner, boss),
                "Outside-platform melee and already-owned delayed projectiles cannot damage or interact with the Pianist");
        // One frame later the session must still be FIGHTING. Being airborne outside the edge only
        // blocks damage.
        advance(level, 1);
        report.check(
                BossChallengeManager.session(winner.getUUID()).phase()
                        == BossChallengeSession.Phase.FIGHTING,
                "Outside-platform airborne positioning rejects damage without immediately ending the challenge");

        // Offset 20 is back inside. With the cooldown cleared, the same arrow source must now deal
        // damage.
        winner.setPos(center.x() + 20, 128D, center.z());
        boss.invulnerableTime = 0;
        report.check(
                boss.hurtServer(winner.level(), delayedSource, 10F)
                        && boss.getHealth() < beforeOutside,
                "The same delayed projectile source becomes eligible when its owner returns inside the platform");
        delayedProjectile.discard();
        position(winner, 0, 0D, 128D);

        advance(level, 1);
        float loserHealthBeforeDeadline = loser.getHealth();
        float winnerHealthBeforeDeadline = winner.getHealth();
        // 144_084_999_999 ns is 144.084999999 s after music start, one nanosecond short of the
        // deadline. Neither session may end, and neither player takes damage in that single frame.
        nowNanos = musicStart + 144_084_999_999L;

        BossChallengeManager.advanceFrame(level.getServer());
        report.check(
                BossChallengeManager.session(loser.getUUID()).phase()
                        == BossChallengeSession.Phase.FIGHTING
                        && BossChallengeManager.session(winner.getUUID()).phase()
                        == BossChallengeSession.Phase.FIGHTING
                        && loser.getHealth() == loserHealthBeforeDeadline
                        && winner.getHealth() == winnerHealthBeforeDeadline,
                "A large real-time jump does not end the music challenge before 144.085 seconds");
        // A full main inventory shows the victory disc still drops to the floor rather than being
        // inserted or redirected.
        for (int slot = 0; slot < 36; slot++) {
            winner.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
        boss.invulnerableTime = 0;
        boss.hurtServer(
                winner.level(), winner.damageSources().playerAttack(winner), 2000F);
        // One more nanosecond reaches exactly 144.085 s. In this frame the loser's live boss
        // triggers defeat, while the winner's kill, made before the frame, takes precedence as
        // victory.
        nowNanos += 1L;
        BossChallengeManager.advanceFrame(level.getServer());
        report.check(
                BossChallengeManager.session(loser.getUUID()).phase()
                        == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                        && BossChallengeManager.session(winner.getUUID()).phase()
                        == BossChallengeSession.Phase.VICTORY_COUNTDOWN
                        && PlayerDataManager.get(winner).hasDefeatedBoss("carmen:pianist"),
                "At exactly 144.085 real seconds an alive Boss causes defeat, but a same-frame kill takes victory precedence");
        List<ItemEntity> deadlineDiscs = winner.level().getEntitiesOfClass(
                ItemEntity.class,
                boss.getBoundingBox().inflate(3D),
                item -> item.getItem().is(ModItems.PIANIST_DISC.get()));
        report.check(
                deadlineDiscs.size() == 1
                        && count(winner, ModItems.PIANIST_DISC.get()) == 0,
                "Full inventory still leaves the victory disc on the arena floor without an automatic award");
        // Leaving early must remove the dropped disc entity without giving it to the player.
        leave(level, loser, winner);
        report.check(
                deadlineDiscs.getFirst().isRemoved()
                        && count(winner, ModItems.PIANIST_DISC.get()) == 0,
                "Early departure cleans the unclaimed disc without refunding or delivering it");

        Challenger stalled = enter(level, challengers);
        position(stalled, 0, 0D, 128D);
        advance(level, 200);
        float stalledHealth = stalled.getHealth();
        // A single jump of 151 s after preparation puts the session well past the deadline in one
        // frame. The check expects immediate timeout defeat with no health lost.
        nowNanos += 151_000_000_000L;
        BossChallengeManager.advanceFrame(level.getServer());
        report.check(
                BossChallengeManager.session(stalled.getUUID()).phase()
                        == BossChallengeSession.Phase.DEFEAT_COUNTDOWN
                        && stalled.getHealth() == stalledHealth,
                "A stalled server sampling at music second 151 still synchronizes safely and immediately enters timeout defeat");
        leave(level, stalled);
    }

    /**
     * Admits through a single real score use and returns without advancing frames, so the session
     * is at the start of preparation when the caller takes over.
     */
    private Challenger enter(ServerLevel level, List<Challenger> challengers) {
        Challenger challenger = create(level, challengers);
        challenger.setItemInHand(
                InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get()));
        report.check(
                use(challenger, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS,
                "Pianist combat fixture enters through its real invitation");
        return challenger;
    }

    /**
     * Bit 0 of quadrant picks the x side and bit 1 picks the z side, with 0 meaning the negative
     * offset. Quadrant 3 with lateral 12 puts the player at (center.x + 12, y, center.z + 12), and
     * quadrant 0 at (center.x - 12, y, center.z - 12).
     */
    private static void position(
            Challenger player, int quadrant, double lateral, double y) {
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(
                player.getData(ModAttachments.BOSS_RETURN).orElseThrow().slot());
        player.setPos(
                center.x() + ((quadrant & 1) == 0 ? -lateral : lateral),
                y,
                center.z() + ((quadrant & 2) == 0 ? -lateral : lateral));
    }

    /**
     * Steps the note statuses through accumulation, refresh, expiry, conversion to confusion and
     * restart, checks the input reversal used under confusion, and confirms leaving and recovery
     * both clear the statuses.
     */
    private void verifyNoteStatuses(ServerLevel level, List<Challenger> challengers) {
        Challenger player = enter(level, challengers);
        // The 60 effect ticks between the two hits show the second note refreshes the duration to
        // 100 ticks (5 s) instead of continuing the first note's timer.
        PianistWaveDamage.hit(player, 1F);
        for (int tick = 0; tick < 60; tick++) {
            player.effectsTick();
        }
        PianistWaveDamage.hit(player, 1F);
        net.minecraft.world.effect.MobEffectInstance voice =
                player.getEffect(ModEffects.DISTORTED_VOICE);
        report.check(
                voice != null && voice.getAmplifier() == 1 && voice.getDuration() == 100,
                "The second note refreshes the two-stack voice to five seconds");

        // 100 ticks exactly use up the refreshed duration. The voice must then be gone entirely,
        // not fall back to a one-stack version.
        for (int tick = 0; tick < 100; tick++) {
            player.effectsTick();
        }
        report.check(
                !player.hasEffect(ModEffects.DISTORTED_VOICE),
                "Voice expires without restoring a hidden weaker stack");

        // The third note turns the stacks into confusion lasting 100 ticks and removes the voice.
        for (int attack = 0; attack < 3; attack++) {
            PianistWaveDamage.hit(player, 1F);
        }
        report.check(
                !player.hasEffect(ModEffects.DISTORTED_VOICE)
                        && player.getEffect(ModEffects.CONFUSION).getDuration() == 100,
                "Three notes consume the stacks and apply five seconds of confusion");
        // One tick brings confusion to 99. A note then must neither add a stack nor reset the
        // duration to 100.
        player.effectsTick();
        PianistWaveDamage.hit(player, 1F);
        report.check(
                !player.hasEffect(ModEffects.DISTORTED_VOICE)
                        && player.getEffect(ModEffects.CONFUSION).getDuration() == 99,
                "Notes during confusion neither accumulate nor refresh confusion");
        // 99 more ticks end confusion, so the next note starts again at amplifier 0, a single
        // stack.
        for (int tick = 0; tick < 99; tick++) {
            player.effectsTick();
        }
        PianistWaveDamage.hit(player, 1F);
        report.check(
                !player.hasEffect(ModEffects.CONFUSION)
                        && player.getEffect(ModEffects.DISTORTED_VOICE).getAmplifier() == 0,
                "After confusion expires, note accumulation restarts at one");

        // Bits 0 to 6 fill vanilla Input's forward, backward, left, right, jump, shift and sprint
        // in order. 5 is forward plus left, 10 is backward plus right, 15 is all four directions,
        // and 127 is every key. Mask 5 must come back as backward plus right.
        for (int mask : new int[]{0, 1, 2, 4, 8, 5, 10, 15, 127}) {
            net.minecraft.world.entity.player.Input input = new net.minecraft.world.entity.player.Input(
                    (mask & 1) != 0,
                    (mask & 2) != 0,
                    (mask & 4) != 0,
                    (mask & 8) != 0,
                    (mask & 16) != 0,
                    (mask & 32) != 0,
                    (mask & 64) != 0);
            net.minecraft.world.entity.player.Input actual = PianistStatusEffects.reverse(input);
            report.check(
                    actual.forward() == input.backward()
                            && actual.backward() == input.forward()
                            && actual.left() == input.right()
                            && actual.right() == input.left()
                            && actual.jump() == input.jump()
                            && actual.shift() == input.shift()
                            && actual.sprint() == input.sprint(),
                    "Confusion reverses only horizontal directions, including diagonal and opposite keys");
        }

        // leave logs out, runs one frame and recovers, and both statuses must be gone afterwards.
        leave(level, player);
        report.check(
                !player.hasEffect(ModEffects.DISTORTED_VOICE)
                        && !player.hasEffect(ModEffects.CONFUSION),
                "Interrupted challenge and return clear Pianist statuses");
        // Confusion is added after the session has ended, so only the recover call can be
        // responsible for removing it.
        player.addEffect(new MobEffectInstance(ModEffects.CONFUSION, 100));
        BossChallengeManager.recover(player);
        report.check(
                !player.hasEffect(ModEffects.CONFUSION),
                "Login recovery clears persisted confusion");
    }

    /**
     * Mirrors a disconnect and a reconnect: all logouts first, one frame for the manager to tear
     * sessions down, then recovery of each player to its anchor or refund.
     */
    private void leave(ServerLevel level, Challenger... challengers) {
        for (Challenger challenger : challengers) {
            BossChallengeManager.logout(challenger);
        }
        advance(level, 1);
        for (Challenger challenger : challengers) {
            BossChallengeManager.recover(challenger);
        }
    }

    /**
     * Every fake player goes into the shared list, so the final cleanup reaches it even if a later
     * step throws.
     */
    private static Challenger create(ServerLevel level, List<Challenger> challengers) {
        Challenger challenger = new Challenger(level);
        challengers.add(challenger);
        return challenger;
    }

    /**
     * Always calls the Pianist score item's use, whatever the hand holds, and returns its result.
     * Refusal cases rely on this to test the item's own checks.
     */
    private static InteractionResult use(Challenger player, InteractionHand hand) {
        return ModItems.BLOODSTAINED_SCORE.get().use(player.level(), player, hand);
    }

    /**
     * Each step adds 50 ms to the fake clock before running a frame, so advance(level, 20) covers
     * one simulated second.
     */
    private void advance(ServerLevel level, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            nowNanos += 50_000_000L;
            BossChallengeManager.advanceFrame(level.getServer());
        }
    }

    /**
     * Saves the source's entity data with registry context and loads it into the target,
     * discarding any reported problems. Attachments written during the save carry across, as the
     * anchor checks show.
     */
    private static void copySaved(Challenger source, Challenger target, ServerLevel level) {
        TagValueOutput output =
                TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        source.saveWithoutId(output);
        target.load(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
    }

    /**
     * Adds up stack counts across every slot the inventory container reports, so items in any slot
     * the container covers are counted.
     */
    private static int count(Challenger player, net.minecraft.world.item.Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                total += player.getInventory().getItem(slot).getCount();
            }
        }
        return total;
    }
}
