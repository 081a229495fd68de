/*
 * Runs a scripted series of Ricardo arena visits on a live server using fake players, and passes
 * each expectation to the shared report's check method. Every visitor is made through visitor(),
 * which adds it to a list so the finally block can log out, recover, forget and discard all of
 * them even if a step throws. Coupon use starts entry, step advances the challenge manager one
 * frame at a time, and the checks read back dimension, position, coupon counts and the
 * return-anchor attachment. The steps must run in order: later checks reuse the arena level and
 * slot center taken from the first successful entry.
 */
package dev.carmen.debug;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.carmen.boss.BossArenaChunkGenerator;
import dev.carmen.boss.BossArenaProtection;
import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.boss.RicardoBattle;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;

/// Heavyweight live-server checks for Ricardo's actual generator, dimension, entry and player custody.
final class RuntimeRicardoArenaVerification {
    /**
     * Receives every outcome. This class only calls check on it, so a failed expectation is
     * recorded and the run continues.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRicardoArenaVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /// A dependency-free visitor whose movement failures deterministically model unavailable arenas.
    static final class Visitor extends FakePlayer {
        /**
         * teleportTo chooses one flag by destination: failReturn for the overworld, failEntry for
         * any other dimension. Tests flip them mid-run to refuse one move and then allow a retry.
         */
        boolean failEntry, failReturn;
        /**
         * System messages are collected here instead of being sent, since the connection has no
         * client.
         */
        final List<Component> messages = new ArrayList<>();

        Visitor(ServerLevel level) {
            // A random UUID per visitor keeps each one's session and battle lookups separate in
            // the challenge manager.
            super(level, new GameProfile(UUID.randomUUID(), "[Ricardo-Verify]"));
            setGameMode(GameType.SURVIVAL); setInvulnerable(false);
            // Both send overloads are emptied, so packets produced during entry, combat or return
            // are dropped and never reach a channel.
            connection = new ServerGamePacketListenerImpl(level.getServer(),
                new Connection(PacketFlow.SERVERBOUND), this, CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) {}
                public void send(Packet<?> packet, ChannelFutureListener listener) {}
            };
            connection.markClientLoaded();
            // Registers empty player data so that later reads of completedBosses have a record to
            // inspect.
            PlayerDataManager.set(this, CallOfCarmenPlayerData.empty());
            // These exact coordinates and angles are the home position that the successful return
            // is later compared against.
            snapTo(40.25D, 90.0D, 41.75D, 13.0F, 4.0F);
        }

        /**
         * Every damage source applies, so the visitor can be hurt like a survival player.
         */
        @Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return false; }
        /**
         * Calls tickEffects once per requested tick; zero or a negative count does nothing.
         */
        void effects(int ticks) { for (int i = 0; i < ticks; i++) tickEffects(); }
        @Override public void sendSystemMessage(Component message) { messages.add(message); }
        @Override public boolean teleportTo(ServerLevel destination, double x, double y, double z,
            Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
            // For example, a move to the overworld while failReturn is true returns false and
            // leaves the visitor where it is.
            boolean refused = destination.dimension().equals(Level.OVERWORLD) ? failReturn : failEntry;
            if (refused) return false;
            // On success the visitor only switches level and snaps position; no real dimension
            // transfer happens.
            setServerLevel(destination); snapTo(x, y, z, yaw, pitch); return true;
        }
    }

    /// Validates the full server lifecycle, including a codec round-trip of the return anchor.
    void verify(ServerLevel source) {
        // Any encounter left running would take up slots and change slot allocation, and this
        // check only records the problem without stopping the run.
        report.check(BossChallengeManager.activeCount() == 0, "Ricardo arena checks require no active encounters");
        // All visitors start in the overworld whatever level was passed in, because return checks
        // compare against this world.
        ServerLevel world = source.getServer().overworld(); ArrayList<Visitor> visitors = new ArrayList<>();
        try {
            // With entry refused, the stack of 2 should end at 2 again: the charged coupon is
            // refunded once and no anchor remains.
            Visitor failed = visitor(world, visitors); failed.failEntry = true; use(failed, InteractionHand.MAIN_HAND);
            step(world, 1L);
            report.check(failed.level() == world && count(failed) == 2 && failed.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                "Failed transfer restores the coupon once and clears the return debt");

            // Each entry starts from a stack of 2, so a count of 1 afterwards means exactly one
            // coupon was charged, creative mode included.
            Visitor p = visitor(world, visitors); use(p, InteractionHand.MAIN_HAND);
            Visitor other = visitor(world, visitors); other.setGameMode(GameType.CREATIVE); use(other, InteractionHand.OFF_HAND);
            BossReturnAnchor a = p.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            BossReturnAnchor b = other.getData(ModAttachments.BOSS_RETURN).orElseThrow();
            report.check(a.kind() == BossChallengeKind.RICARDO && b.kind() == a.kind() && a.slot() != b.slot()
                    && p.level().dimension().equals(ModWorldgen.RICARDO_ARENA) && count(p) == 1 && count(other) == 1,
                "Either hand and creative admission cost one coupon and allocate separate Ricardo slots");

            // The arena level and slot center taken from p are reused by the deck, protection and
            // restart checks further down.
            ServerLevel arena = p.level();
            BossArenaLayout.Center center = BossArenaLayout.centerForSlot(a.slot());
            // The cast expects the arena dimension to use this mod's generator; any other
            // generator throws here.
            BossArenaChunkGenerator generator = (BossArenaChunkGenerator) arena.getChunkSource().getGenerator();
            report.check(generator.isRicardo() && arena.dimensionTypeRegistration().is(ModWorldgen.RICARDO_ARENA_TYPE),
                "The real dimension selects Ricardo's generator and environment");
            // Arrival is five blocks west of the slot center at y 65, facing yaw -90.
            report.check(p.getX() == center.x() - 5.0D && p.getY() == 65.0D && p.getZ() == center.z() && p.getYRot() == -90.0F,
                "Arrival is on the clear deck and faces along the bridge");
            // Sampled offsets from the center are two far corners, the center itself and a point
            // 92 blocks west. Each needs barrier at y 64 and y 59 and air at y 58.
            for (int[] local : new int[][] {{-106, -24}, {105, 23}, {0, 0}, {-92, 0}}) {
                BlockPos pos = new BlockPos(center.x() + local[0], 64, center.z() + local[1]);
                report.check(arena.getBlockState(pos).is(Blocks.BARRIER)
                        && arena.getBlockState(pos.below(5)).is(Blocks.BARRIER)
                        && arena.getBlockState(pos.below(6)).isAir(),
                    "Real generated deck supports its exact footprint and depth");
                // The base column at the same x and z must also report barrier at y 64, so height
                // queries agree with the placed blocks.
                report.check(generator.getBaseColumn(pos.getX(), pos.getZ(), arena, arena.getChunkSource().randomState())
                        .getBlock(64).is(Blocks.BARRIER),
                    "Height/column queries agree with collision generation");
            }
            BlockPos floor = new BlockPos(center.x(), 64, center.z());
            // setBlock with flag 3 must return false and leave the barrier in place in a protected
            // arena level.
            report.check(BossArenaProtection.protectedLevel(arena)
                    && !arena.setBlock(floor, Blocks.AIR.defaultBlockState(), 3) && arena.getBlockState(floor).is(Blocks.BARRIER),
                "Gameplay cannot remove the invisible structural deck");
            // Sixty blocks south of the center at deck height must be air.
            report.check(arena.getBlockState(floor.offset(0, 0, 60)).isAir(), "The visual sea has no unintended solid floor");

            // A repeated use is an intentional no-op during an existing visit, including a non-empty hand.
            p.gameMode.useItem(p, arena, p.getMainHandItem(), InteractionHand.MAIN_HAND);
            // The token must equal the first anchor's, which shows no new slot or anchor replaced
            // it.
            report.check(count(p) == 1 && p.getData(ModAttachments.BOSS_RETURN).orElseThrow().token().equals(a.token()),
                "Repeated use during a visit cannot allocate or charge again");

            // Let preparation finish so that both arenas spawn their first wave.
            step(world, 220L);
            // Battles and sessions are looked up by player UUID, one per visitor.
            RicardoBattle battle = BossChallengeManager.ricardoBattle(p.getUUID());
            RicardoBattle otherBattle = BossChallengeManager.ricardoBattle(other.getUUID());
            report.check(BossChallengeManager.session(p.getUUID()).phase() == BossChallengeSession.Phase.FIGHTING
                    && battle.actors().size() == 4 && otherBattle.actors().size() == 4
                    && battle.boss() == null && otherBattle.boss() == null
                    && battle.actors().stream().allMatch(actor -> actor.canAttack(p) && !actor.canAttack(other))
                    && otherBattle.actors().stream().allMatch(actor -> actor.canAttack(other) && !actor.canAttack(p)),
                "Preparation starts two isolated four-brother waves without spawning Ricardo or a generic Boss");
            // Arrival x is center.x - 5, so the row stands at center.x + 5, with z offsets of -3,
            // -1, 1 and 3 from the center.
            report.check(battle.actors().stream().allMatch(actor -> !actor.isRicardo()
                        && actor.getX() == p.getX() + 10.0D && actor.getY() == 65.0D)
                    && battle.actors().stream().mapToDouble(actor -> actor.getZ() - center.z()).sorted().boxed().toList()
                        .equals(List.of(-3.0D, -1.0D, 1.0D, 3.0D)),
                "Four brothers form a clear centered row ten blocks ahead of the player's initial position");

            // Setting the flag before leaving makes the first return teleport fail, so the session
            // should stay in RETURNING.
            p.failReturn = true;
            report.check(BossChallengeManager.leaveRicardoArena(p), "An ordinary visitor can request return");
            step(world, 1L);
            report.check(BossChallengeManager.session(p.getUUID()).phase() == BossChallengeSession.Phase.RETURNING
                    && p.getData(ModAttachments.BOSS_RETURN).isPresent(),
                "A refused return retains the saved destination and protection");
            // Once the flag is cleared, two more frames should complete the retry and restore the
            // constructor's 40.25, 90, 41.75 position with yaw 13 and pitch 4.
            p.failReturn = false; step(world, 2L);
            report.check(p.level() == world && p.getX() == 40.25D && p.getY() == 90.0D && p.getZ() == 41.75D
                    && p.getYRot() == 13.0F && p.getXRot() == 4.0F && p.getData(ModAttachments.BOSS_RETURN).isEmpty()
                    && count(p) == 1, "Retry restores exact position and facing, clears ownership, and does not refund a successful visit");

            // y 58 is below the lowest checked barrier layer at y 59, and one frame is enough to
            // record the defeat.
            other.setPos(other.getX(), 58.0D, other.getZ()); step(world, 1L);
            report.check(BossChallengeManager.session(other.getUUID()).outcome() == BossChallengeSession.Outcome.DEFEAT,
                "Falling below the deck records a defeat");
            // 41 more frames give the manager time to finish the return after the defeat.
            step(world, 41L);
            report.check(other.level() == world && other.getData(ModAttachments.BOSS_RETURN).isEmpty()
                    && PlayerDataManager.get(other).completedBosses().isEmpty(),
                "Falling out safely returns without victory, rewards or progression");

            // A disconnected participant keeps its return address until it rejoins.
            Visitor offline = visitor(world, visitors); use(offline, InteractionHand.MAIN_HAND);
            // A single frame after logout must leave the anchor in place while the visitor is
            // treated as offline.
            BossChallengeManager.logout(offline); step(world, 1L);
            report.check(offline.getData(ModAttachments.BOSS_RETURN).isPresent(),
                "Disconnect preserves the durable return address");
            BossChallengeManager.recover(offline); step(world, 1L);
            report.check(offline.level() == world && offline.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                "Rejoin restores the entrance without restoring a fight");

            // A codec round-trip of the anchor simulates recovery after a restart.
            Visitor recovered = visitor(world, visitors);
            // Slot 5 is passed straight to capture. The anchor then goes through JSON encoding and
            // parsing before it is attached.
            BossReturnAnchor saved = BossReturnAnchor.capture(recovered, 5, BossChallengeKind.RICARDO);
            JsonElement encoded = BossReturnAnchor.CODEC.encodeStart(JsonOps.INSTANCE, saved).getOrThrow();
            recovered.setData(ModAttachments.BOSS_RETURN, Optional.of(
                BossReturnAnchor.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()));
            // The visitor is placed in the arena at its origin, as if it reloaded there, before
            // recover runs.
            recovered.setServerLevel(arena); recovered.setPos(0.0D, 65.0D, 0.0D); BossChallengeManager.recover(recovered); step(world, 1L);
            report.check(recovered.level() == world && recovered.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                "Serialized restart recovery retains Ricardo's kind and safely clears the anchor");
        } finally {
            // Clearing failReturn first lets any pending return succeed during the two frames
            // after logout. Recovery, forgetting data and discard come next.
            for (Visitor visitor : visitors) { visitor.failReturn = false; BossChallengeManager.logout(visitor); }
            step(world, 2L);
            for (Visitor visitor : visitors) { BossChallengeManager.recover(visitor); PlayerDataManager.forget(visitor); visitor.discard(); }
            step(world, 1L);
        }
        // Runs after cleanup, so it checks that the finally block released every slot.
        report.check(BossChallengeManager.activeCount() == 0, "Ricardo verification leaves no active slots");
    }

    private static Visitor visitor(ServerLevel world, List<Visitor> visitors) {
        // Every visitor must go through here so that the finally block cleans it up.
        Visitor visitor = new Visitor(world); visitors.add(visitor); return visitor;
    }

    static void use(Visitor player, InteractionHand hand) {
        // Replaces whatever was in that hand with exactly 2 coupons, the starting count the
        // inventory checks rely on.
        player.setItemInHand(hand, new ItemStack(ModItems.UNKNOWN_HAIR_COUPON.get(), 2));
        player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    /**
     * Adds up coupon stacks across every slot the inventory reports, so a refund placed in any
     * slot is still counted.
     */
    private static int count(Visitor player) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.UNKNOWN_HAIR_COUPON)) count += stack.getCount();
        }
        return count;
    }

    /// Advances the challenge manager by the given number of frames.
    static void step(ServerLevel level, long ticks) {
        for (long i = 0L; i < ticks; i++) BossChallengeManager.advanceFrame(level.getServer());
    }
}
