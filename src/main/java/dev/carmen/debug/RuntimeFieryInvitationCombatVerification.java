/*
 * Checks the Fiery Invitation boss fight against a live server level by building small arenas and
 * stepping each boss's battle clock to chosen ticks. verify loads the chunk around a spot near the
 * top of the overworld and lays a stone floor there. It then runs every scenario in a set order
 * and restores the blocks and the chunk ticket in a finally block. Each scenario opens a Fixture
 * in try-with-resources, holding a packet-less player and the three bosses. It calls advanceBattle
 * with ticks worked out from the attack definitions and passes each expectation to report.check.
 * Random attack choices are steered by searching seeds whose first draws give the wanted branch.
 */
package dev.carmen.debug;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.boss.AssistantLibrarianBossEntity;
import dev.carmen.boss.FieryInvitationCombatant;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.YesodBossEntity;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.combat.OldBoysWeaponActions;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingGroundContact;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.combat.WheelsWeaponActions;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.boss.FieryInvitationActorAssets;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.boss.YesodBossRules;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.AttackLunge;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.core.combat.SlamSoundTiming;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSounds;

import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Holds the runtime scenarios for the Yesod, assistant librarian and Red Mist fight, plus a static
 * check of the librarian model's gun anchors. Every expectation is sent to the shared report
 * rather than thrown, so one failed check does not stop later scenarios.
 */
final class RuntimeFieryInvitationCombatVerification {
 /**
  * Collector for every check in this class; each scenario passes a boolean and a message to it.
  */
 private final FrameworkRuntimeVerification report;
 RuntimeFieryInvitationCombatVerification(FrameworkRuntimeVerification report) { this.report = report; }
private static final class Challenger extends FakePlayer {
 /**
  * Survival mode, cleared invulnerability flags and a raised max health are all needed so hits
  * land and several hits fit in one scenario. The Mimicry item in the main hand and the player
  * data record give the action controller a weapon to parry with.
  */
 Challenger(ServerLevel level) { super(level, new GameProfile(UUID.randomUUID(), "[Carmen-Fiery]")); connection = new ServerGamePacketListenerImpl(level.getServer(), new Connection(PacketFlow.SERVERBOUND), this, CommonListenerCookie.createInitial(getGameProfile(), false)) { @Override public void send(Packet<?> packet) {} public void send(Packet<?> packet, ChannelFutureListener listener) {} }; connection.markClientLoaded(); setGameMode(GameType.SURVIVAL); setInvulnerable(false); getAbilities().invulnerable = false; getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D); setHealth(1000.0F); setOnGround(true); setNoGravity(true); setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get())); PlayerDataManager.set(this, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of("carmen:fixer", "kali"), Map.of("carmen:kali", Map.of()), true, true)); }
 /**
  * Returning false for every damage source makes every boss hit reach health, which is what the
  * health-based checks measure.
  */
 @Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return false; }
}

/**
 * One arena per scenario: a challenger plus all three bosses, sharing one random challenge token.
 * Because it is AutoCloseable, close runs even when a scenario throws, so entities and player
 * state never leak into the next scenario.
 */
private final class Fixture implements AutoCloseable {
 /**
  * The token is the value passed to bindChallenge for Yesod and the librarian, and later to the
  * mist's configureFieryInvitation. Fixtures are told apart by it.
  */
 final ServerLevel level; final Challenger player; final YesodBossEntity yesod; final AssistantLibrarianBossEntity librarian; final RedMistBossEntity mist; final Vec3 origin; final UUID token = UUID.randomUUID();
 /**
  * The origin sits at block centre 384.5 and 24 below the level's top, the same spot verify covers
  * with stone at y-1. The player stands 2 blocks toward +z with yaw 180, which faces back toward
  * Yesod at the origin.
  */
 Fixture(ServerLevel level) { this.level = level; origin = new Vec3(384.5D, level.getMaxY() - 24, 384.5D); player = new Challenger(level); player.setPos(origin.add(0.0D, 0.0D, 2.0D)); player.setYRot(180.0F); player.setYHeadRot(180.0F);
  // create can return null, so the following requireNonNull calls stop the scenario before any
  // entity is added.
  yesod = ModBossEntities.YESOD.get().create(level, EntitySpawnReason.COMMAND); librarian = ModBossEntities.ASSISTANT_LIBRARIAN.get().create(level, EntitySpawnReason.COMMAND); mist = ModBossEntities.RED_MIST.get().create(level, EntitySpawnReason.COMMAND);
  // Yesod stands at the origin, the librarian 10 blocks toward +x and the mist 10 blocks toward
  // -x, all on the stone floor. The mist is tied to the player through bindOwner and setTarget
  // instead of bindChallenge. Gravity is off so scripted positions stay exact.
  Objects.requireNonNull(yesod); Objects.requireNonNull(librarian); Objects.requireNonNull(mist); yesod.setPos(origin); yesod.bindChallenge(token, player, origin); yesod.setNoGravity(true); yesod.setOnGround(true); librarian.setPos(origin.add(10.0D, 0.0D, 0.0D)); librarian.bindChallenge(token, player, origin); librarian.setNoGravity(true); mist.setPos(origin.add(-10.0D, 0.0D, 0.0D)); mist.bindOwner(player.getUUID()); mist.setTarget(player); mist.setNoGravity(true);
  // The && chain stops at the first failed add, so later actors are not spawned once one fails;
  // the single check then reports that failure.
  report.check(level.addFreshEntity(player) && level.addFreshEntity(yesod) && level.addFreshEntity(librarian) && level.addFreshEntity(mist), "Fiery combat actors join server collision queries"); }
 /**
  * Swaps roles for the librarian scenarios. Yesod moves 12 blocks away along +x, the librarian
  * takes the origin facing yaw 0 (+z), and the player stands 8 blocks toward +z facing back at it.
  */
 void librarianAtOrigin() { yesod.setPos(origin.add(12.0D, 0.0D, 0.0D)); librarian.setPos(origin); librarian.setYRot(0.0F); librarian.setXRot(0.0F); player.setPos(origin.add(0.0D, 0.0D, 8.0D)); player.setYRot(180.0F); }
 /**
  * Clears the player's action, stored data and Red Mist gauge before discarding entities, so no
  * static per-player state survives into the next fixture.
  */
 @Override public void close() { ActionController.cancel(player); PlayerDataManager.forget(player); RedMistGauge.clear(player); yesod.discard(); librarian.discard(); mist.discard(); player.discard(); }
}

 /**
  * Entry point, always run on the overworld whatever level is passed in. The order matters only
  * for the shared floor; each scenario builds its own fixtures and picks its own ticks from the
  * current game time.
  */
 void verify(ServerLevel source) {
  // Reads only bundled JSON resources, so it runs before any chunk or block is touched.
  librarianModelAnchors();
  ServerLevel level = source.getServer().overworld();
  // Same block column as Fixture.origin, so the floor below sits directly under every fixture
  // actor.
  BlockPos origin = new BlockPos(384, level.getMaxY() - 24, 384);
  ChunkPos chunk = ChunkPos.containing(origin);
  // Keeps each replaced position and its old state in insertion order so the finally block can put
  // every block back.
  java.util.LinkedHashMap<BlockPos, BlockState> ground = new java.util.LinkedHashMap<>();
  TicketType ticket = TicketType.PLAYER_LOADING;
  // The finally block restores the recorded blocks with the same flags and removes the ticket. It
  // runs even if a scenario throws, and even if the block-entity guard stops the floor halfway,
  // because only already-replaced positions are in the map.
  try {
   // Loads a radius-1 area around the chunk. managedBlock keeps running server tasks until the
   // future finishes, so the load can complete on this thread, and join then surfaces any failure.
   CompletableFuture<?> load = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 1);
   level.getServer().managedBlock(load::isDone);
   load.join();
   // Entities in the area must be loaded before fixtures spawn into it.
   level.waitForEntities(chunk, 1);
   // Floor spans x -14..14 and z -2..12 one block below the origin, 29 by 15 blocks. It covers the
   // mist at x -10, the librarian at +10, Yesod at the origin and player spots up to z 12.
   for (int x = -14; x <= 14; x++) for (int z = -2; z <= 12; z++) {
    BlockPos p = origin.offset(x, -1, z); BlockState old = level.getBlockState(p);
    // Only the BlockState is saved, so a block entity's contents could not be put back; the run
    // stops before replacing such a block.
    if (old.hasBlockEntity()) throw new IllegalStateException("Fiery verification intersects block entity");
    // Flag 18 combines sending the change to clients (2) with skipping neighbour shape updates
    // (16), so the floor does not trigger updates in nearby blocks; the restore uses the same
    // flags.
    ground.put(p, old); level.setBlock(p, Blocks.STONE.defaultBlockState(), 18);
   }
   slamAndImmunity(level);
   slamContacts(level);
   yesodMovementAndReach(level);
   yesodLunge(level);
   yesodCombos(level);
   yesodSelectionSequence(level);
   yesodEmpowerment(level);
   shootingAndDefense(level);
   librarianFacing(level);
  redMistVariant(level);
  redMistLunge(level);
  redMistChargedLunge(level);
  redMistChargedThrust(level);
  } finally { ground.forEach((pos, oldState) -> level.setBlock(pos, oldState, 18)); level.getChunkSource().removeTicketWithRadius(ticket, chunk, 1); }
 }

 /**
  * Rebuilds the librarian's hold pose from the published scene and animation files and compares it
  * with the server-side constants in FieryInvitationActorAssets. This covers aim-pitch bones, the
  * shoulder pivot, each gun's muzzle and the flame's direction.
  */
 private void librarianModelAnchors() {
  // A missing resource gives a null stream. The requireNonNull calls below turn that into an
  // exception before parsing, and try-with-resources closes whichever streams opened.
  try (InputStream sceneIn = getClass().getResourceAsStream("/assets/carmen/fiery_invitation/actors/librarian.scene.json");
       InputStream animationIn = getClass().getResourceAsStream("/assets/carmen/fiery_invitation/actors/librarian.animation.json")) {
   JsonObject scene = JsonParser.parseReader(new java.io.InputStreamReader(Objects.requireNonNull(sceneIn), StandardCharsets.UTF_8)).getAsJsonObject();
   // Only the "hold" clip is used, and the loop below reads one pose object from it per bone name.
   JsonObject hold = JsonParser.parseReader(new java.io.InputStreamReader(Objects.requireNonNull(animationIn), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("hold");
   HashMap<String, Matrix4d> world = new HashMap<>();
   // Bones must come before their children in the array, because a child's world matrix is built
   // from world.get(parent); an earlier child would find no parent entry and fail.
   for (JsonElement value : scene.getAsJsonArray("bones")) {
    JsonObject bone = value.getAsJsonObject(); String name = bone.get("name").getAsString();
    Vector3d p = modelVector(bone.getAsJsonArray("pivot")); JsonObject pose = hold.getAsJsonObject(name);
    Vector3d t = modelVector(pose.getAsJsonArray("translation")); JsonArray q = pose.getAsJsonArray("rotation");
    // Local transform is translate(pivot + pose translation) · rotate(q) · translate(-pivot): the
    // bone rotates about its own pivot, then shifts by the pose translation. The quaternion is
    // read in x, y, z, w order, as JOML's constructor takes it.
    Matrix4d local = new Matrix4d().translation(p.x + t.x, p.y + t.y, p.z + t.z)
     .rotate(new Quaterniond(q.get(0).getAsDouble(), q.get(1).getAsDouble(), q.get(2).getAsDouble(), q.get(3).getAsDouble()))
     .translate(-p.x, -p.y, -p.z);
    // Root bones, whose parent is JSON null, use the local matrix as is. Others multiply a copy of
    // the parent's world matrix by the local one, leaving the stored parent matrix unchanged.
    world.put(name, bone.get("parent").isJsonNull() ? local : new Matrix4d(world.get(bone.get("parent").getAsString())).mul(local));
    // Rule checked per bone: aim pitch applies exactly when the name ends in neither _leg nor
    // _shin. This keeps both leg segments out of the upper-body pitch.
    report.check(FieryInvitationActorAssets.receivesAimPitch(name) == (!name.endsWith("_leg") && !name.endsWith("_shin")), "Librarian aiming keeps both segments of each leg outside upper-body pitch");
    // Only the right_arm pivot is compared, to within 1e-12, against AIM_PIVOT_Y.
    if (name.equals("right_arm")) report.check(Math.abs(p.y - FieryInvitationActorAssets.AIM_PIVOT_Y) < 1.0E-12D, "Librarian aim pivot loads the published shoulder height");
   }
   // Runs once with white false ("black") and once with true ("white"); each variant reads its own
   // binding block and its own <variant>_gun bone.
   for (boolean white : List.of(false, true)) {
    String variant = white ? "white" : "black"; JsonObject b = scene.getAsJsonObject("bindings").getAsJsonObject(variant);
    Matrix4d gun = world.get(variant + "_gun");
    // The muzzle_rest point is moved into model space by the gun bone's world matrix. It must
    // equal the server muzzle, and the flash vertex at local (0,0,0) must map to the same spot,
    // both within 1e-9.
    Vector3d held = gun.transformPosition(modelVector(b.getAsJsonArray("muzzle_rest"))); Vec3 server = FieryInvitationActorAssets.muzzle(white); Vec3 flash = FieryInvitationActorAssets.flashVertex(white, 0.0D, 0.0D, 0.0D);
    report.check(held.distance(new Vector3d(server.x, server.y, server.z)) < 1.0E-9D && gun.transformPosition(new Vector3d(flash.x, flash.y, flash.z)).distance(held) < 1.0E-9D, "Published gun, server origin and flame anchor agree: " + variant);
    Vec3 ahead = FieryInvitationActorAssets.flashVertex(white, 1.0D, 0.0D, 0.0D);
    // The flash vertex at local x = 1 must end up exactly one unit along model +z from the muzzle,
    // so the flame's forward axis follows the held barrel.
    report.check(gun.transformPosition(new Vector3d(ahead.x, ahead.y, ahead.z)).sub(held).distance(new Vector3d(0.0D, 0.0D, 1.0D)) < 1.0E-9D, "Flame points along the held barrel: " + variant);
   }
  } catch (IOException error) { throw new IllegalStateException("Cannot verify librarian model anchors", error); }
 }

 /**
  * Reads the first three numbers of a JSON array as a JOML vector; model pivots, translations and
  * muzzle points all use this form.
  */
 private static Vector3d modelVector(JsonArray p) { return new Vector3d(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()); }

 /**
  * Makes Yesod open with the wanted attack group. It searches seeds 0 to 9999 for one whose first
  * nextDouble falls on the right side of 0.5: below for SLAM, at or above for WHEELS_SWEEP,
  * matching openingMotion. It throws if no seed qualifies.
  */
 private void startYesod(Fixture f, long tick, YesodBossEntity.Motion opening) {
  for (long seed = 0L; seed < 10_000L; seed++) {
   f.yesod.getRandom().setSeed(seed);
   // Example: a first draw of 0.3 goes to SLAM, so the search skips that seed when WHEELS_SWEEP
   // was asked for.
   if ((f.yesod.getRandom().nextDouble() < 0.5D) != (opening == YesodBossEntity.Motion.SLAM)) continue;
   Vec3 targetPosition = f.player.position();
   // If the player is farther than the slam lunge's starting distance, it is moved temporarily to
   // 2 blocks from Yesod along the same line, so advanceBattle is able to start an attack.
   if (f.yesod.distanceTo(f.player) > YesodBossRules.SLAM_LUNGE.startingDistance()) f.player.setPos(f.yesod.position().add(targetPosition.subtract(f.yesod.position()).normalize().scale(2.0D)));
   // The probe above used up the seed's first draw. Reseeding lets advanceBattle take the same
   // draw and so pick the group that was checked.
   f.yesod.getRandom().setSeed(seed); f.yesod.advanceBattle(tick);
   // Putting the player back after the attack has started keeps each scenario's chosen separation
   // for the lunge and contact checks.
   f.player.setPos(targetPosition);
   report.check(f.yesod.motion() == opening, "Yesod begins the selected equal-probability attack group: " + opening);
   return;
  }
  throw new IllegalStateException("Cannot seed Yesod attack selection");
 }

 /**
  * Turns seconds into ticks at 20 per second with a constant 1.2 divisor, rounding up. The 1e-9
  * stops float noise from pushing an exact whole number up one tick; 0.6 s gives 0.6 × 20 / 1.2 =
  * 10, not 11.
  */
 private static long yesodTicks(double seconds) { return (long) Math.ceil(seconds * 20.0D / 1.2D - 1.0E-9D); }
 /**
  * Turns a source-clip time into Yesod ticks for one stage by first removing the part of the
  * stroke window played faster. For SLAM the window is 0.34 to 0.78 s at 2x, so half of the time
  * spent inside it is removed.
  */
 private static long yesodTicks(YesodBossEntity.Motion stage, double sourceSeconds) {
  double shortened = switch (stage) {
   // Worked example: sourceSeconds 0.78 gives clamp(0.44, 0, 0.44) / 2 = 0.22, so 0.56 real source
   // seconds and yesodTicks(0.56) = ceil(9.33) = 10 ticks.
   case SLAM -> Math.clamp(sourceSeconds - 0.34D, 0.0D, 0.44D) / 2.0D;
   // The 0.3 s window after 0.56 is shortened by 1 − 1/1.3, which matches the 1.30 multiplier that
   // yesodCombos passes to verifyStrokeClock for RISE.
   case RISE -> Math.clamp(sourceSeconds - 0.56D, 0.0D, 0.29999999999999993D) * 0.23076923076923084D;
   case CHARGED_SLAM -> Math.clamp(sourceSeconds, 0.0D, 0.44D) / 2.0D;
   // These window lengths equal the end minus start pairs passed to verifyStrokeClock for each
   // stage (0.955... − 0.34 and 1.13 − 0.62), each removed at half rate for a 2x stroke.
   case WHEELS_SWEEP -> Math.clamp(sourceSeconds - 0.34D, 0.0D, 0.615384615385D) / 2.0D;
   case WHEELS_SLAM -> Math.clamp(sourceSeconds - 0.62D, 0.0D, 0.5099999999999999D) / 2.0D;
   // Other motions have no fast window, so their source seconds convert directly.
   default -> 0.0D;
  };
  return yesodTicks(sourceSeconds - shortened);
 }
 /**
  * Times are counted from the current action's start, so after a stage change a later call
  * measures from the new stage. Returns the absolute tick it advanced to, so callers can add
  * further offsets.
  */
 private static long advanceYesod(Fixture f, double seconds) { long tick = f.yesod.actionStartedAt() + yesodTicks(f.yesod.motion(), seconds); f.yesod.advanceBattle(tick); return tick; }
 /**
  * Checks one heavy stroke's time mapping. Yesod and the matching player action timeline, built at
  * the same start tick and speed, must agree mid-stroke. Time before start and after end must keep
  * its length, and only start..end is divided by multiplier. fastEnd is the real source time where
  * the stroke ends; for SLAM, 0.34 + 0.44 / 2 = 0.56.
  */
 private void verifyStrokeClock(YesodBossEntity yesod, double start, double end, double multiplier, double duration) {
  double beginning = yesod.actionStartedAt(), base = yesod.animationSpeedMultiplier();
  double fastEnd = start + (end - start) / multiplier;
  // Chooses the player action whose timeline Yesod shares; any other motion throws, so callers
  // must be inside one of these five strokes.
  ActionDefinition playerAction = switch (yesod.motion()) {
   case SLAM, RISE -> OldBoysAttackDefinition.ACTION;
   case CHARGED_SLAM -> OldBoysSlamDefinition.RELEASE;
   case WHEELS_SWEEP, WHEELS_SLAM -> WheelsAttackDefinition.ACTION;
   default -> throw new IllegalArgumentException("Not a shared heavy stroke");
  };
  // RISE and WHEELS_SLAM are the second stage of their player actions, so the player timeline is
  // read at stage 1.
  int playerStage = yesod.motion() == YesodBossEntity.Motion.RISE || yesod.motion() == YesodBossEntity.Motion.WHEELS_SLAM ? 1 : 0;
  ActionTimeline playerClock = ActionTimeline.startAt(playerAction, playerStage, beginning, base);
  // Halfway through the fast stroke in real source time, turned into an absolute tick by dividing
  // by the base speed and multiplying by 20.
  double middle = beginning + (start + ((end - start) / (2.0D * multiplier))) / base * 20.0D;
  report.check(Math.abs(playerClock.seconds(middle) - yesod.animationSeconds(middle)) < 1.0E-9D
    && Math.abs(playerClock.stageTick(playerStage, end) - (beginning + fastEnd / base * 20.0D)) < 1.0E-8D,
   "Player and Yesod consume the same single stroke map at equal captured speed: " + yesod.motion());
  // Preparation must map one to one: half of start and start itself read back unchanged.
  report.check(Math.abs(yesod.animationSeconds(beginning + start * 0.5D / base * 20.0D) - start * 0.5D) < 1.0E-9D
    && Math.abs(yesod.animationSeconds(beginning + start / base * 20.0D) - start) < 1.0E-9D,
   "Yesod preparation retains its previous real duration: " + yesod.motion());
  // The midpoint of the fast stroke must read as the midpoint of the source window, and fastEnd
  // must read exactly as end, so both edges stay continuous.
  report.check(Math.abs(yesod.animationSeconds(beginning + ((start + ((end - start) / (2.0D * multiplier))) / base * 20.0D)) - ((start + end) / 2.0D)) < 1.0E-9D
    && Math.abs(yesod.animationSeconds(beginning + fastEnd / base * 20.0D) - end) < 1.0E-9D,
   "Only the Yesod stroke receives its requested speed multiplier with continuous boundaries: " + yesod.motion());
  // After the stroke, 0.10 s more must read as end + 0.10, and the clip's last tick must read as
  // duration, so hold and recovery keep their length.
  report.check(Math.abs(yesod.animationSeconds(beginning + (fastEnd + 0.10D) / base * 20.0D) - (end + 0.10D)) < 1.0E-9D
    && Math.abs(yesod.animationSeconds(beginning + (fastEnd + duration - end) / base * 20.0D) - duration) < 1.0E-9D,
   "Yesod apex hold and recovery retain their previous real duration after the faster stroke: " + yesod.motion());
 }

 /**
  * Sound recorded by the slam listener: which event played, where, and the pitch after other
  * listeners.
  */
 private record SlamCue(SoundEvent sound, Vec3 position, float pitch) {}
 /**
  * Tracks the slam's swing and impact sounds through a temporary event-bus listener while stepping
  * Yesod's slam. It covers the normal slam, a slam with no floor beneath, and a dodged slam.
  */
 private void slamContacts(ServerLevel level) {
  OldBoysAttackDefinition d = OldBoysAttackDefinition.INSTANCE;
  // The swing tick is 0.30 source seconds before the hit, both mapped through the SLAM stage's
  // shortened clock.
  long swingTick = yesodTicks(YesodBossEntity.Motion.SLAM, d.slamHitSeconds() - 0.30D), hitTick = yesodTicks(YesodBossEntity.Motion.SLAM, d.slamHitSeconds());
  ArrayList<SlamCue> cues = new ArrayList<>();
  // Keeps only positioned sound events in this level whose sound is GROUND_SWING or GROUND_IMPACT,
  // and stores the adjusted pitch.
  Consumer<PlayLevelSoundEvent> listener = event -> { if (event.getLevel() == level && event.getSound() != null && event instanceof PlayLevelSoundEvent.AtPosition at && (event.getSound().value() == ModSounds.GROUND_SWING.get() || event.getSound().value() == ModSounds.GROUND_IMPACT.get())) cues.add(new SlamCue(event.getSound().value(), at.getPosition(), event.getNewPitch())); };
  // Registered here and removed in the finally below, so later scenarios do not keep filling this
  // list.
  NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
  try {
   try (Fixture f = new Fixture(level)) {
    long start = level.getGameTime(); startYesod(f, start, YesodBossEntity.Motion.SLAM);
    // Total duration is transfer plus solo recovery, the clip length used for the last continuity
    // check.
    verifyStrokeClock(f.yesod, 0.34D, 0.78D, 2.00D, d.transferSeconds() + d.soloRecoverySeconds());
    // One tick before the swing tick nothing may sound and no damage may land.
    f.yesod.advanceBattle(start + swingTick - 1L);
    report.check(cues.isEmpty() && f.player.getHealth() == 1000.0F, "Yesod windup has no premature sound or damage");
    f.yesod.advanceBattle(start + swingTick);
    f.yesod.advanceBattle(start + hitTick - 1L);
    // After the swing tick and before contact there must be exactly one cue: the swing sound at
    // the pitch SlamSoundTiming gives for 2.4, within 1e-6.
    report.check(cues.size() == 1 && cues.getFirst().sound() == ModSounds.GROUND_SWING.get() && f.player.getHealth() == 1000.0F && Math.abs(cues.getFirst().pitch() - SlamSoundTiming.swingPitch(2.4D)) < 1.0E-6D, "Yesod shares the Old Boys downstroke sound before contact");
    // Finds the sweep and its ground point directly to prove the player sits inside both the swing
    // sweep and the ground shock. That makes the single-damage check below meaningful.
    SweepVolume swing = OldBoysWeaponActions.SLAM_SWING.aimed(f.yesod); Vec3 ground = SwingGroundContact.find(f.yesod, swing);
    report.check(ground != null && swing.contains(f.player.getBoundingBox()) && OldBoysWeaponActions.SLAM.contains(f.player.getBoundingBox(), ground, swing.forward()), "Yesod fixture overlaps sweep and real ground shock");
    // Advancing the hit tick and then one more tick gives any second hit from the other volume a
    // chance to land.
    f.yesod.advanceBattle(start + hitTick); f.yesod.advanceBattle(start + hitTick + 1L);
    // 1000 − 24 = 976 shows the overlapping volumes deal one hit. The impact cue must sit 0.1
    // above the found ground point.
    report.check(f.player.getHealth() == 976.0F && cues.size() == 2 && cues.getLast().sound() == ModSounds.GROUND_IMPACT.get() && cues.getLast().position().distanceTo(ground.add(0.0D, 0.1D, 0.0D)) < 1.0E-6D, "Overlapping slam volumes settle once and play one impact at the actual surface");
   }
   // Raised 8 blocks above the floor, the slam finds no ground, which is checked first. With near,
   // the player stays 3 blocks away in the sweep and loses 24; without it, it moves to 9 blocks
   // before contact and keeps 1000. Either way only the swing cue plays.
   for (boolean near : List.of(true, false)) try (Fixture f = new Fixture(level)) { cues.clear(); f.yesod.setPos(f.origin.add(0.0D, 8.0D, 0.0D)); f.player.setPos(f.origin.add(0.0D, 8.0D, 3.0D)); long start = level.getGameTime(); startYesod(f, start, YesodBossEntity.Motion.SLAM); f.yesod.advanceBattle(start + hitTick - 1L); if (!near) f.player.setPos(f.origin.add(0.0D, 8.0D, 9.0D)); report.check(SwingGroundContact.find(f.yesod, OldBoysWeaponActions.SLAM_SWING.aimed(f.yesod)) == null, "Void fixture cannot reach a floor"); f.yesod.advanceBattle(start + hitTick); report.check(f.player.getHealth() == (near ? 976 : 1000) && cues.size() == 1 && cues.getFirst().sound() == ModSounds.GROUND_SWING.get(), "Void slam keeps direct sweep but emits no ground shock or collision sound: near=" + near); }
   // The player steps to (12, 0, 4) one tick before contact, so no damage lands, yet two cues
   // still play, ending with the ground impact.
   try (Fixture f = new Fixture(level)) { cues.clear(); long start = level.getGameTime(); startYesod(f, start, YesodBossEntity.Motion.SLAM); f.yesod.advanceBattle(start + hitTick - 1L); f.player.setPos(f.origin.add(12.0D, 0.0D, 4.0D)); f.yesod.advanceBattle(start + hitTick); report.check(f.player.getHealth() == 1000.0F && cues.size() == 2 && cues.getLast().sound() == ModSounds.GROUND_IMPACT.get(), "A dodged slam still emits its floor contact sound and shared impact presentation"); }
  } finally { NeoForge.EVENT_BUS.unregister(listener); }
 }

 /**
  * Presses USE at the current game time. A non-null controller snapshot afterwards means the parry
  * action actually started.
  */
 private static boolean parry(Challenger player) { ActionController.input(player, new ActionInput(ActionInput.Button.USE, true), player.level().getGameTime()); return ActionController.snapshot(player) != null; }
 /**
  * Checks boss stats and that effects, knockback, launch and air control cannot move or disable
  * Yesod and the librarian. It then checks the slam's damage and debuffs, the pacing gap after a
  * missed combo, and the stagger from two parried contacts in each group.
  */
 private void slamAndImmunity(ServerLevel level) {
  try (Fixture f = new Fixture(level)) {
   report.check(f.yesod.getMaxHealth() == 600.0F && f.librarian.getMaxHealth() == 400.0F && f.yesod.getArmorValue() == 15 && f.librarian.getArmorValue() == 15, "P1 health and 15-point librarian armor");
   for (FieryInvitationCombatant actor : List.of(f.yesod, f.librarian)) {
    // Slowness and the mod's stun are rejected, while burning is still allowed.
    report.check(!actor.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100)) && !actor.addEffect(new MobEffectInstance(ModEffects.STUNNED, 100)) && actor.canBeAffected(new MobEffectInstance(ModEffects.BURNING, 100)), "P1 rejects harmful effects except burning");
    Vec3 velocity = actor.getDeltaMovement(); actor.knockback(4.0D, 1.0D, 0.0D);
    report.check(actor.getDeltaMovement().equals(velocity), "P1 ignores external knockback");
    // Turns gravity on and gives a known velocity. If any launch or suspension call changed the
    // motion, the equality check below would catch it.
    actor.setNoGravity(false); actor.setOnGround(false); actor.setDeltaMovement(0.2D, -0.4D, 0.3D);
    OldBoysLaunch.apply(f.player, actor, 15.0D, 2.0D); EnemyAirSuspension.applyLightHit(actor); EnemyAirSuspension.apply(actor, 16); EnemyAirSuspension.hold(actor, this, 20, () -> true);
    report.check(!EnemyAirSuspension.active(actor) && !EnemyAirSuspension.controlled(actor) && !EnemyAirSuspension.slamDown(actor) && actor.getDeltaMovement().equals(new Vec3(0.2D, -0.4D, 0.3D)), "P1 ignores real launch, air support, light-hit control and forced slam");
    // Put back to the fixture's grounded, motionless state before the next actor or the slam
    // below.
    actor.setNoGravity(true); actor.setOnGround(true); actor.setDeltaMovement(Vec3.ZERO);
   }
   long start = level.getGameTime(); startYesod(f, start, YesodBossEntity.Motion.SLAM);
   // The player moves to 9 blocks after the attack starts; the check then expects the hit to land
   // there anyway with 24 damage.
   f.player.setPos(f.origin.add(0.0D, 0.0D, 9.0D));
   advanceYesod(f, OldBoysAttackDefinition.INSTANCE.slamHitSeconds());
   // 1000 − 24 = 976; slowness and weakness must each last 100 ticks and no stun may be applied.
   report.check(f.player.getHealth() == 976.0F && !f.player.hasEffect(ModEffects.STUNNED) && f.player.getEffect(MobEffects.SLOWNESS).getDuration() == 100 && f.player.getEffect(MobEffects.WEAKNESS).getDuration() == 100, "Regret slam deals 24 with authored debuffs");
   advanceYesod(f, OldBoysAttackDefinition.INSTANCE.transferSeconds()); advanceYesod(f, OldBoysAttackDefinition.INSTANCE.riseSeconds());
   // The PACING length must be 40 to 80 ticks, two to four seconds at 20 ticks per second, counted
   // after both stages ran without hitting.
   report.check(f.yesod.motion() == YesodBossEntity.Motion.PACING && f.yesod.actionEndsAt() - f.yesod.actionStartedAt() >= 40L && f.yesod.actionEndsAt() - f.yesod.actionStartedAt() <= 80L,
    "Yesod two-to-four-second interval starts after the complete missed two-hit combo");
  }
  // Each group is parried twice. The first parry is counted on the first contact with no damage;
  // the second contact staggers Yesod for 60 ticks and resets the count.
  for (YesodBossEntity.Motion opening : List.of(YesodBossEntity.Motion.SLAM, YesodBossEntity.Motion.WHEELS_SWEEP)) try (Fixture f = new Fixture(level)) {
   OldBoysAttackDefinition old = OldBoysAttackDefinition.INSTANCE; WheelsAttackDefinition wheels = WheelsAttackDefinition.INSTANCE; boolean oldBoys = opening == YesodBossEntity.Motion.SLAM;
   startYesod(f, level.getGameTime(), opening);
   report.check(parry(f.player), "Yesod first contact accepts real parry input: " + opening);
   // Old Boys hits at slamHitSeconds; Wheels hits at its retimed sweep hit.
   advanceYesod(f, oldBoys ? old.slamHitSeconds() : wheels.retime(wheels.sweepHitSeconds()));
   report.check(f.yesod.meleeParryCount() == 1 && f.player.getHealth() == 1000.0F, "Successful melee parry immediately counts without a counter hit: " + opening);
   // Ends the parry action and puts the player back 2 blocks away, so the second contact starts
   // from the same spot and a new parry can start.
   ActionController.cancel(f.player); f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D));
   advanceYesod(f, oldBoys ? old.transferSeconds() : wheels.retime(wheels.transferSeconds()));
   report.check(parry(f.player), "Yesod second contact accepts real parry input: " + opening);
   // Wheels times are measured from the sweep's start, so the transfer time is subtracted to make
   // the slam hit relative to the second stage, which is where advanceYesod counts from.
   long secondHit = advanceYesod(f, oldBoys ? old.riseHitSeconds() : (wheels.retime(wheels.slamHitSeconds()) - wheels.retime(wheels.transferSeconds())));
   f.yesod.advanceBattle(secondHit + 1L);
   // Checked one tick after the second hit: STAGGERED for exactly 60 ticks, count back to 0, full
   // health, and no vertical speed of 1 or more.
   report.check(f.yesod.motion() == YesodBossEntity.Motion.STAGGERED && f.yesod.meleeParryCount() == 0 && f.yesod.actionEndsAt() - f.yesod.actionStartedAt() == 60L && f.player.getHealth() == 1000.0F && f.player.getDeltaMovement().y < 1.0D,
    "Two real parried contacts interrupt the group for exactly three seconds without launch or late damage: " + opening);
  }
 }

 /**
  * Runs an Old Boys first contact on the player, then puts it back 2 blocks away with zero
  * velocity and known movement. It advances the transfer into RISE and returns the RISE start
  * tick. Clearing known movement keeps later descent tests from reading motion left by the first
  * hit.
  */
 private long startYesodRise(Fixture f) { long tick = f.level.getGameTime(); startYesod(f, tick, YesodBossEntity.Motion.SLAM); advanceYesod(f, OldBoysAttackDefinition.INSTANCE.slamHitSeconds()); f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D)); f.player.setDeltaMovement(Vec3.ZERO); f.player.setKnownMovement(Vec3.ZERO); advanceYesod(f, OldBoysAttackDefinition.INSTANCE.transferSeconds()); report.check(f.yesod.motion() == YesodBossEntity.Motion.RISE, "Old Boys first contact continues into the new rising second stage"); return f.yesod.actionStartedAt(); }
 /**
  * Covers the 50/50 opening split, the Old Boys rise and charged follow-up with their launch and
  * landing rules, the ways the follow-up fails, and the Wheels two-stage combo.
  */
 private void yesodCombos(ServerLevel level) {
  OldBoysAttackDefinition old = OldBoysAttackDefinition.INSTANCE; OldBoysSlamDefinition charged = OldBoysSlamDefinition.INSTANCE; WheelsAttackDefinition wheels = WheelsAttackDefinition.INSTANCE;
  // The split falls at 0.5 exactly: 0 and the largest double below 0.5 give SLAM, while 0.5 and
  // the largest below 1.0 give WHEELS_SWEEP.
  report.check(YesodBossEntity.openingMotion(0.0D) == YesodBossEntity.Motion.SLAM && YesodBossEntity.openingMotion(Math.nextDown(0.5D)) == YesodBossEntity.Motion.SLAM && YesodBossEntity.openingMotion(0.5D) == YesodBossEntity.Motion.WHEELS_SWEEP && YesodBossEntity.openingMotion(Math.nextDown(1.0D)) == YesodBossEntity.Motion.WHEELS_SWEEP, "Yesod selection divides the random unit interval into exactly equal Old Boys and Wheels groups");

  try (Fixture f = new Fixture(level)) {
   long rise = startYesodRise(f);
   float first = RolandWeaponDamage.base("old_boys_workshop", 0), second = RolandWeaponDamage.base("old_boys_workshop", 1);
   verifyStrokeClock(f.yesod, 0.56D, 0.86D, 1.30D, old.riseSeconds());
   // Used only for the apex-hold check below: 0.05 real seconds past this value must read as
   // source time 0.92.
   double apex = 0.658974358974359D;
   report.check(Math.abs(f.yesod.animationSeconds(rise + (apex + 0.05D) * 20.0D) - 0.92D) < 1.0E-9D, "Old Boys rising apex holds for its original .06 source seconds after the 1.3x moving stroke");
   // One tick before the rise's contact only the first stage's damage may be missing from health.
   f.yesod.advanceBattle(rise + yesodTicks(YesodBossEntity.Motion.RISE, old.riseHitSeconds()) - 1L);
   report.check(f.player.getHealth() == 1000.0F - first, "Old Boys second stage waits for its authored contact");
   long hit = advanceYesod(f, old.riseHitSeconds()); f.yesod.advanceBattle(hit + 1L);
   // hurtMarked shows the upward velocity was flagged for client sync, and a y speed above 1 shows
   // the launch really happened.
   report.check(f.player.getHealth() == 1000.0F - first - second && f.player.getDeltaMovement().y > 1.0D && f.player.hurtMarked, "Old Boys second stage damages once and synchronizes its actual upward launch");
   // Puts the player 12 blocks up, still rising at 0.40, so the charge starts while the target is
   // clearly airborne.
   f.player.setOnGround(false); f.player.setPos(f.origin.add(0.0D, 12.0D, 2.0D)); f.player.setDeltaMovement(0.0D, 0.40D, 0.0D); f.player.setKnownMovement(new Vec3(0.0D, 0.40D, 0.0D));
   long charge = advanceYesod(f, old.riseSeconds());
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGING, "Only the successful rising launch queues the grounded charged follow-up after full recovery");
   // Velocity is pushed on Yesod after the charge starts. After 9 ticks it must not have moved,
   // and animation time must be 9 / 20 = 0.45 s, unaffected by the speed multiplier.
   Vec3 anchored = f.yesod.position(); f.yesod.setDeltaMovement(0.40D, 0.0D, 0.40D); f.yesod.advanceBattle(charge + 9L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGING && f.yesod.position().equals(anchored) && f.yesod.getNavigation().isDone() && f.yesod.getDeltaMovement().horizontalDistanceSqr() == 0.0D && Math.abs(f.yesod.animationSeconds(charge + 9L) - 9.0D / 20.0D) < 1.0E-9D,
    "Charging holds Yesod in place and uses real seconds while the player rises");
   // Descending at 0.20 per tick while 12 blocks up is too high to release, even 30 ticks into the
   // charge.
   f.player.setDeltaMovement(0.0D, -0.20D, 0.0D); f.player.setKnownMovement(new Vec3(0.0D, -0.20D, 0.0D));
   f.yesod.advanceBattle(charge + 30L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGING && f.player.getHealth() == 1000.0F - first - second, "A full charge waits while the descending player is still well above the floor");
   // At 1.10 above the origin falling 0.25 per tick, three ticks cover 0.75 and miss the floor,
   // while five would cover 1.25. The charge must hold.
   f.player.setPos(f.origin.add(0.0D, 1.10D, 2.0D)); f.player.setDeltaMovement(0.0D, 0.40D, 0.0D); f.player.setKnownMovement(new Vec3(0.0D, -0.25D, 0.0D));
   f.yesod.advanceBattle(charge + 31L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGING && f.player.getHealth() == 1000.0F - first - second, "Faster charged release predicts only its new three-tick impact horizon, not the old five ticks");
   // At 0.15 up with known movement −0.30, release must happen even though the server velocity
   // still says +0.40; the known movement decides.
   f.player.setPos(f.origin.add(0.0D, 0.15D, 2.0D)); f.player.setDeltaMovement(0.0D, 0.40D, 0.0D); f.player.setKnownMovement(new Vec3(0.0D, -0.30D, 0.0D));
   f.yesod.advanceBattle(charge + 40L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGED_SLAM && f.yesod.position().equals(anchored) && f.player.getDeltaMovement().y > 0.0D && f.player.getKnownMovement().y < 0.0D, "Observed player descent releases the grounded charge despite a stale upward server impulse");
   // The charged release speeds up its stroke from 0 to 0.44 s at 2x.
   verifyStrokeClock(f.yesod, 0.0D, 0.44D, 2.00D, charged.releaseSeconds());
   long release = f.yesod.actionStartedAt(); long impact = yesodTicks(YesodBossEntity.Motion.CHARGED_SLAM, charged.impactSeconds());
   f.yesod.advanceBattle(release + impact - 1L);
   report.check(f.player.getHealth() == 1000.0F - first - second, "Charged release preserves its windup before contact");
   f.yesod.advanceBattle(release + impact); f.yesod.advanceBattle(release + impact + 1L);
   // Damage is the charged damage at the maximum charge seconds, taken from the definition so the
   // cap sets the expected value.
   report.check(f.player.getHealth() == 1000.0F - first - second - charged.damage(charged.maximumChargeSeconds(), false), "Charged landing contact settles once with the original capped ground damage");
   // One tick before the full release length Yesod must still be in CHARGED_SLAM, so the faster
   // impact does not cut recovery.
   f.yesod.advanceBattle(release + yesodTicks(YesodBossEntity.Motion.CHARGED_SLAM, charged.releaseSeconds()) - 1L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGED_SLAM, "Faster charged impact retains the complete original recovery interval");
   advanceYesod(f, charged.releaseSeconds());
   report.check(f.yesod.motion() == YesodBossEntity.Motion.PACING, "The charged group's interval starts after its complete return");
  }

  // Each case spoils the rising launch a different way. miss moves the player 12 blocks off,
  // resisted gives full knockback resistance, parried and guarded block the stroke, and
  // no_airborne keeps the player grounded. Every case must end in PACING with no charged
  // follow-up.
  for (String failure : List.of("miss", "resisted", "parried", "guarded", "no_airborne")) try (Fixture f = new Fixture(level)) {
   startYesodRise(f); float before = f.player.getHealth();
   switch (failure) { case "miss" -> f.player.setPos(f.origin.add(0.0D, 0.0D, 12.0D));
    case "resisted" -> f.player.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
    case "parried" -> { report.check(parry(f.player), "Rising launch failure fixture accepts a real parry"); }
    // Using the Wheels item opens a guard while the player still faces Yesod from 2 blocks toward
    // +z. The check confirms the guard is active before the hit.
    case "guarded" -> { f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get())); f.player.getMainHandItem().getItem().use(level, f.player, InteractionHand.MAIN_HAND); report.check(WheelsGuard.isGuarding(f.player), "Rising launch failure fixture opens real directional guard"); } }
   advanceYesod(f, old.riseHitSeconds());
   // A frontal guard must let some damage through while staying below the full second-stage
   // damage, and the launch must not happen.
   if (failure.equals("guarded")) report.check(f.player.getHealth() < before && f.player.getHealth() > before - RolandWeaponDamage.base("old_boys_workshop", 1) && f.player.getDeltaMovement().y < 1.0D, "Successful partial guard permits chip damage without the dedicated upward launch");
   if (failure.equals("parried")) report.check(f.player.getHealth() == before && f.player.getDeltaMovement().y < 1.0D && f.yesod.meleeParryCount() == 1, "A successfully parried rising stroke neither damages nor launches");
   // Every case except no_airborne is lifted 8 blocks so that only its own failure blocks the
   // follow-up; no_airborne is pinned on the ground.
   if (!failure.equals("no_airborne")) { f.player.setOnGround(false); f.player.setPos(f.origin.add(0.0D, 8.0D, 2.0D)); } else f.player.setOnGround(true);
   advanceYesod(f, old.riseSeconds()); report.check(f.yesod.motion() == YesodBossEntity.Motion.PACING, "Failed rising launch never queues charged follow-up: " + failure);
  }

  // Two ways a hit can be softened without stopping the launch. In one, 24 absorption soaks the
  // whole second hit; in the other, a guard faces yaw 0, away from Yesod, so it blocks nothing.
  for (boolean absorption : List.of(true, false)) try (Fixture f = new Fixture(level)) {
   startYesodRise(f); float before = f.player.getHealth();
   if (absorption) { f.player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(24.0D); f.player.setAbsorptionAmount(24.0F); }
   else { f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get())); f.player.setYRot(0.0F); f.player.getMainHandItem().getItem().use(level, f.player, InteractionHand.MAIN_HAND); }
   advanceYesod(f, old.riseHitSeconds());
   // Absorption must end at 0 in both runs. Health drops by nothing with absorption and by the
   // full second-stage damage with the backward guard, and the launch must still pass 1.0 upward.
   report.check(f.player.getDeltaMovement().y > 1.0D && f.player.getHealth() == before - (absorption ? 0.0F : RolandWeaponDamage.base("old_boys_workshop", 1)) && f.player.getAbsorptionAmount() == 0.0F, "Absorption damage and an incorrectly facing guard still permit a landed rising launch: absorption=" + absorption);
   f.player.setOnGround(false); f.player.setPos(f.origin.add(0.0D, 12.0D, 2.0D)); f.player.setKnownMovement(f.player.getDeltaMovement());
   long charge = advanceYesod(f, old.riseSeconds()); report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGING, "A valid rising launch keeps its follow-up despite absorption or ineffective guard: absorption=" + absorption);
   if (absorption) {
    f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D)); f.player.setOnGround(true); f.player.setDeltaMovement(Vec3.ZERO); f.player.setKnownMovement(Vec3.ZERO);
    // Minimum charge in ticks, rounded up, e.g. 0.5 s gives 10 ticks.
    long minimum = (long) Math.ceil(charged.minimumChargeSeconds() * 20.0D);
    f.yesod.advanceBattle(charge + minimum - 1L);
    report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGING, "Even an early landing cannot bypass the minimum real-time preparation");
    // An early landing releases only once the minimum ticks are reached, and the damage must equal
    // the charged damage at the minimum charge time.
    f.yesod.advanceBattle(charge + minimum); advanceYesod(f, charged.impactSeconds());
    report.check(f.player.getHealth() == before - charged.damage(charged.minimumChargeSeconds(), false), "A landing at the minimum charge uses the original minimum ground damage");
   }
  }

  try (Fixture f = new Fixture(level)) {
   startYesodRise(f); advanceYesod(f, old.riseHitSeconds());
   f.player.setOnGround(false); f.player.setPos(f.origin.add(0.0D, 12.0D, 2.0D)); f.player.setDeltaMovement(0.0D, 0.30D, 0.0D); f.player.setKnownMovement(new Vec3(0.0D, 0.30D, 0.0D));
   // After 100 ticks with the player still airborne at 12 blocks, the charge expires to PACING.
   // Expected health 952 means only the two combo contacts landed.
   long charge = advanceYesod(f, old.riseSeconds()); f.yesod.advanceBattle(charge + 100L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.PACING && f.player.getHealth() == 952.0F, "An indefinitely airborne target expires the grounded charge without a phantom impact");
  }

  try (Fixture f = new Fixture(level)) {
   long start = level.getGameTime(); startYesod(f, start, YesodBossEntity.Motion.WHEELS_SWEEP);
   // Wheels sweep speeds up 0.34 to 0.955... at 2x within a clip of SWEEP.duration().
   verifyStrokeClock(f.yesod, 0.34D, 0.955384615385D, 2.00D, WheelsAttackDefinition.SWEEP.duration());
   long sweep = yesodTicks(YesodBossEntity.Motion.WHEELS_SWEEP, wheels.retime(wheels.sweepHitSeconds()));
   f.yesod.advanceBattle(start + sweep - 1L); report.check(f.player.getHealth() == 1000.0F, "Wheels sweep waits for its retimed contact");
   f.yesod.advanceBattle(start + sweep); f.yesod.advanceBattle(start + sweep);
   float afterSweep = 1000.0F - RolandWeaponDamage.base("wheels_industry", 0);
   report.check(f.player.getHealth() == afterSweep, "Wheels first stage applies the original sweep damage once");
   advanceYesod(f, wheels.retime(wheels.transferSeconds()));
   report.check(f.yesod.motion() == YesodBossEntity.Motion.WHEELS_SLAM, "Wheels sweep always proceeds to its second slam");
   verifyStrokeClock(f.yesod, 0.62D, 1.13D, 2.00D, WheelsAttackDefinition.SLAM.duration());
   // Second-stage hit time relative to the WHEELS_SLAM start, found by subtracting the retimed
   // transfer.
   double slamHit = wheels.retime(wheels.slamHitSeconds()) - wheels.retime(wheels.transferSeconds());
   long secondStart = f.yesod.actionStartedAt(), secondHit = yesodTicks(YesodBossEntity.Motion.WHEELS_SLAM, slamHit);
   f.yesod.advanceBattle(secondStart + secondHit - 1L);
   report.check(f.player.getHealth() == afterSweep, "Wheels second stage keeps its independent windup");
   f.yesod.advanceBattle(secondStart + secondHit); f.yesod.advanceBattle(secondStart + secondHit + 1L);
   report.check(f.player.getHealth() == afterSweep - RolandWeaponDamage.base("wheels_industry", 1), "Wheels second contact applies original damage once despite overlapping sweep and ground volumes");
   // The whole retimed clip minus the transfer gives the second stage's full length, measured from
   // its own start.
   double complete = wheels.retime(wheels.animationSeconds()) - wheels.retime(wheels.transferSeconds());
   f.yesod.advanceBattle(secondStart + yesodTicks(YesodBossEntity.Motion.WHEELS_SLAM, complete) - 1L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.WHEELS_SLAM, "The faster Wheels strike does not shorten the final recovery");
   advanceYesod(f, complete);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.PACING, "Wheels completes its two-stage return without an Old Boys charged follow-up");
   // Reuses the PACING state just reached to check movement and facing without attacking.
   yesodPacingFacing(f);
  }
 }

 /**
  * Steps PACING twice, moving the player from 3 blocks toward +z to 3 blocks toward +x. Each step
  * measures one ground step at the navigation speed, then runs a full entity tick, which must move
  * Yesod while keeping body, head and yaw on the facing set by advanceBattle.
  */
 private void yesodPacingFacing(Fixture f) {
  YesodBossEntity boss = f.yesod; long start = boss.actionStartedAt();
  for (int step = 1; step <= 2; step++) {
   f.player.setPos(boss.position().add(step == 1 ? new Vec3(0.0D, 0.0D, 3.0D) : new Vec3(3.0D, 0.0D, 0.0D)));
   // Gravity, ground and navigation are reset each step so the ground step starts from a
   // standstill.
   boss.setNoGravity(false); boss.setOnGround(true); boss.setDeltaMovement(Vec3.ZERO); boss.getNavigation().stop();
   // Adding the step number to the PACING start gives later ticks without ending the pacing
   // interval; the yaw read here is the facing the tick must keep.
   boss.advanceBattle(start + step); float facing = boss.getYRot();
   boss.getNavigation().tick(); boss.getMoveControl().tick();
   // The ground step for the current strafe input must equal getSpeed within 1e-5, so no attack
   // halving applies while pacing.
   report.check(boss.motion() == YesodBossEntity.Motion.PACING && boss.getSpeed() > 0.0F
     && Math.abs(groundStep(boss, new Vec3(boss.xxa, 0.0D, boss.zza)) - boss.getSpeed()) < 1.0E-5D,
    "Yesod pacing ground travel uses the linear navigation speed without attack halving: empowered=" + boss.empowered());
   Vec3 before = boss.position();
   // A real entity tick must move Yesod more than 0.001 horizontally while yaw, body and head stay
   // within 0.001 degrees.
   boss.tick();
   report.check(boss.position().subtract(before).horizontalDistance() > 0.001D
     && Math.abs(Mth.wrapDegrees(boss.getYRot() - facing)) < 0.001D
     && Math.abs(Mth.wrapDegrees(boss.yBodyRot - facing)) < 0.001D
     && Math.abs(Mth.wrapDegrees(boss.getYHeadRot() - facing)) < 0.001D,
    "Yesod keeps body and head facing the moving player through a complete pacing tick: empowered=" + boss.empowered() + ", step=" + step);
  }
 }

 /**
  * Runs unforced combat from a constant seed, once normal and once empowered, until 256 groups end
  * in PACING or 100000 ticks pass. Player health is refilled and the player kept grounded each
  * tick so the fight keeps going. Counts show both groups are picked and each group runs its
  * expected stages.
  */
 private void yesodSelectionSequence(ServerLevel level) {
  for (boolean empowered : List.of(false, true)) try (Fixture f = new Fixture(level)) {
   long start = level.getGameTime(); f.yesod.getRandom().setSeed(383_415_177_028L); f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D));
   if (empowered) f.yesod.onLibrarianDefeated(start);
   int oldBoys = 0, wheels = 0, rises = 0, slams = 0, completed = 0, run = 0, longestRun = 0; YesodBossEntity.Motion lastOpening = null;
   for (long tick = start; completed < 256 && tick < start + 100_000L; tick++) {
    YesodBossEntity.Motion before = f.yesod.motion(); long beforeStart = f.yesod.actionStartedAt();
    f.player.setHealth(f.player.getMaxHealth()); f.player.setOnGround(true);
    f.yesod.advanceBattle(tick); YesodBossEntity.Motion after = f.yesod.motion();
    // Openings are counted only on a switch from PURSUING into SLAM or WHEELS_SWEEP; run tracks
    // the current streak of the same group.
    if (before == YesodBossEntity.Motion.PURSUING && (after == YesodBossEntity.Motion.SLAM || after == YesodBossEntity.Motion.WHEELS_SWEEP)) {
     if (after == YesodBossEntity.Motion.SLAM) oldBoys++; else wheels++;
     run = after == lastOpening ? run + 1 : 1; longestRun = Math.max(longestRun, run); lastOpening = after;
    }
    // A new action is either a motion change or the same motion starting again. The second case
    // counts repeated WHEELS_SLAM stages, which keep the same motion.
    if (before != after || beforeStart != f.yesod.actionStartedAt()) {
     if (after == YesodBossEntity.Motion.RISE) rises++;
     if (after == YesodBossEntity.Motion.WHEELS_SLAM) slams++;
     if (after == YesodBossEntity.Motion.PACING) completed++;
    }
   }
   report.check(completed == 256 && oldBoys + wheels == completed && oldBoys > 0 && wheels > 0,
    "Unforced normal/empowered combat repeatedly exits pacing and selects both groups: empowered=" + empowered
     + ", completed=" + completed + ", old=" + oldBoys + ", wheels=" + wheels + ", motion=" + f.yesod.motion()
     + ", health=" + f.player.getHealth() + ", distance=" + f.yesod.distanceTo(f.player));
   // Each Old Boys group must give one RISE. Each Wheels group gives one WHEELS_SLAM normally and
   // three when empowered.
   report.check(rises == oldBoys && slams == wheels * (empowered ? 3 : 1),
    "Natural choices execute Old Boys rises and the exact normal/empowered Wheels slam count");
   // The longest streak is logged only and never checked.
   LogUtils.getLogger().info("Yesod natural selection: empowered={}, groups={}, old_boys={}, wheels={}, longest_same_group_run={}", empowered, completed, oldBoys, wheels, longestRun);
  }
 }

 /**
  * Uses Yesod's own time map and current speed multiplier, so it stays correct after empowerment
  * changes the speed. The 1e-9 keeps exact whole ticks from rounding up.
  */
 private long advanceEmpoweredYesod(Fixture f, double sourceSeconds) { long tick = f.yesod.actionStartedAt() + (long) Math.ceil(f.yesod.animationTimeMap().elapsedSeconds(sourceSeconds) * 20.0D / f.yesod.animationSpeedMultiplier() - 1.0E-9D); f.yesod.advanceBattle(tick); return tick; }
 /**
  * Covers empowerment after the librarian's death: a movement boost that does not stack, a 1.3x
  * faster animation, 10 percent more damage, three Wheels slams, a halved pacing gap, a stagger
  * that needs four parries, and a death during preparation or pacing.
  */
 private void yesodEmpowerment(ServerLevel level) {
  WheelsAttackDefinition wheels = WheelsAttackDefinition.INSTANCE; OldBoysAttackDefinition old = OldBoysAttackDefinition.INSTANCE; OldBoysSlamDefinition special = OldBoysSlamDefinition.INSTANCE;
  double slamHit = wheels.retime(wheels.slamHitSeconds()) - wheels.retime(wheels.transferSeconds());
  try (Fixture f = new Fixture(level)) {
   // The second call one tick later must not change empoweredAt or boost speed again; movement
   // speed must read 0.15.
   long start = level.getGameTime(); f.yesod.onLibrarianDefeated(start); f.yesod.onLibrarianDefeated(start + 1L);
   report.check(f.yesod.empoweredAt() == start && Math.abs(f.yesod.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.15D) < 1.0E-9D, "Assistant death applies one persistent 25 percent movement boost without stacking");
   startYesod(f, start, YesodBossEntity.Motion.WHEELS_SWEEP);
   // 1.56 is 1.2 × 1.3, the base rate times the boost.
   report.check(Math.abs(f.yesod.animationSpeedMultiplier() - 1.56D) < 1.0E-9D, "Empowered attacks multiply the existing base and stroke speeds by 1.3");
   advanceEmpoweredYesod(f, wheels.retime(wheels.sweepHitSeconds()));
   // Expected health tracks each boosted hit as base × 1.10 and is compared within 0.001 to allow
   // for float rounding.
   float expected = 1000.0F - RolandWeaponDamage.base("wheels_industry", 0) * 1.10F;
   report.check(Math.abs(f.player.getHealth() - expected) < 0.001D, "Empowered sweep deals ten percent more damage");
   advanceEmpoweredYesod(f, wheels.retime(wheels.transferSeconds()));
   for (int i = 0; i < 3; i++) {
    // The first slam uses the wheels_slam clip and the two that follow use wheels_slam_repeat.
    report.check(f.yesod.motion() == YesodBossEntity.Motion.WHEELS_SLAM && f.yesod.animationClip().equals(i == 0 ? "wheels_slam" : "wheels_slam_repeat"), "Empowered Wheels executes the intended first or repeated slam: " + i);
    // Hit tick is worked out directly at the 1.56 multiplier, and one tick earlier must leave
    // health unchanged.
    long hit = f.yesod.actionStartedAt() + (long) Math.ceil((slamHit - 0.15D) * 20.0D / 1.56D - 1.0E-9D); f.yesod.advanceBattle(hit - 1L);
    report.check(Math.abs(f.player.getHealth() - expected) < 0.001D, "Each empowered slam preserves its own accelerated windup"); f.yesod.advanceBattle(hit); f.yesod.advanceBattle(hit + 1L);
    expected -= RolandWeaponDamage.base("wheels_industry", 1) * 1.10F;
    report.check(Math.abs(f.player.getHealth() - expected) < 0.001D, "Each of three slams deals boosted damage exactly once");
    // Advancing a slam's full duration from its own start moves to the next repeat or, after the
    // third, to PACING.
    advanceEmpoweredYesod(f, WheelsAttackDefinition.SLAM.duration());
   }
   // 20 to 40 ticks, half of the normal 40 to 80, checked only after the third slam.
   report.check(f.yesod.motion() == YesodBossEntity.Motion.PACING && f.yesod.actionEndsAt() - f.yesod.actionStartedAt() >= 20L && f.yesod.actionEndsAt() - f.yesod.actionStartedAt() <= 40L,
    "Only the third complete slam ends the empowered combo and starts its halved pacing interval");
   yesodPacingFacing(f);
  }
  try (Fixture f = new Fixture(level)) {
   long start = level.getGameTime(); startYesod(f, start, YesodBossEntity.Motion.WHEELS_SWEEP);
   // The pose read just before death must match after onLibrarianDefeated at the same tick, so the
   // speed change does not jump the animation.
   long death = start + 4L; double pose = f.yesod.animationSeconds(death); f.yesod.advanceBattle(death); f.yesod.onLibrarianDefeated(death);
   report.check(Math.abs(f.yesod.animationSeconds(death) - pose) < 1.0E-9D && f.player.getHealth() == 1000.0F, "Death during preparation changes speed without jumping the pose or applying early damage");
   double mapped = f.yesod.animationTimeMap().elapsedSeconds(f.yesod.animationSeconds(death + 2L));
   report.check(Math.abs(mapped - 0.396D) < 1.0E-9D, "The synchronized clock integrates normal time before death and boosted time afterwards");
   // The tick for the first contact window is worked out from the death tick at the boosted 1.56
   // rate; the parry is pressed before advancing to it.
   long transfer = death + (long) Math.ceil((f.yesod.animationTimeMap().elapsedSeconds(wheels.retime(wheels.transferSeconds())) - 0.24D) * 20.0D / 1.56D); report.check(parry(f.player), "Empowered sweep accepts the first parry");
   f.yesod.advanceBattle(transfer); report.check(f.yesod.meleeParryCount() == 1, "Empowered sweep counts the first successful parry");
   ActionController.cancel(f.player); f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D)); f.player.setYRot(180.0F); f.player.setXRot(0.0F);
   report.check(parry(f.player), "Empowered first slam accepts parry");
   // Empowered, the second parry only raises the count to 2 and the slam goes on, unlike the
   // normal two-parry stagger.
   advanceEmpoweredYesod(f, slamHit); report.check(f.yesod.motion() == YesodBossEntity.Motion.WHEELS_SLAM && f.yesod.meleeParryCount() == 2, "Two successful parries no longer stagger empowered Yesod");
   ActionController.cancel(f.player); advanceEmpoweredYesod(f, WheelsAttackDefinition.SLAM.duration());
   report.check(parry(f.player), "Repeated slam accepts another parry");
   advanceEmpoweredYesod(f, slamHit); report.check(f.yesod.motion() == YesodBossEntity.Motion.WHEELS_SLAM && f.yesod.meleeParryCount() == 3, "Three successful parries still allow the empowered combo to continue");
   ActionController.cancel(f.player); advanceEmpoweredYesod(f, WheelsAttackDefinition.SLAM.duration());
   report.check(parry(f.player), "Final repeated slam accepts the fourth parry");
   // The fourth parry staggers for 60 ticks and resets the count to 0.
   advanceEmpoweredYesod(f, slamHit); report.check(f.yesod.motion() == YesodBossEntity.Motion.STAGGERED && f.yesod.meleeParryCount() == 0 && f.yesod.actionEndsAt() - f.yesod.actionStartedAt() == 60L, "Four parries cancel the empowered combo, reset the count and retain three real seconds of stagger");
  }
  try (Fixture f = new Fixture(level)) {
   startYesod(f, level.getGameTime(), YesodBossEntity.Motion.WHEELS_SWEEP); advanceYesod(f, wheels.retime(wheels.transferSeconds())); advanceYesod(f, WheelsAttackDefinition.SLAM.duration());
   long death = f.yesod.actionStartedAt() + 4L; long oldEnd = f.yesod.actionEndsAt(); f.yesod.onLibrarianDefeated(death);
   // Remaining time halves, rounding up: with oldEnd − death = 41, the end becomes death + 42 / 2
   // = death + 21.
   report.check(f.yesod.actionEndsAt() == death + ((oldEnd - death + 1L) / 2L), "Death during pacing halves its remaining time immediately");
  }
  try (Fixture f = new Fixture(level)) {
   // Empowered before the opening, so every stage of this Old Boys combo uses the boosted clock.
   long start = level.getGameTime(); f.yesod.onLibrarianDefeated(start); startYesod(f, start, YesodBossEntity.Motion.SLAM);
   advanceEmpoweredYesod(f, old.slamHitSeconds()); advanceEmpoweredYesod(f, old.transferSeconds());
   f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D)); advanceEmpoweredYesod(f, old.riseHitSeconds());
   float ordinary = (RolandWeaponDamage.base("old_boys_workshop", 0) + RolandWeaponDamage.base("old_boys_workshop", 1)) * 1.10F;
   report.check(Math.abs(f.player.getHealth() - (1000.0F - ordinary)) < 0.001D, "Both Old Boys contacts gain ten percent damage");
   f.player.setOnGround(false); f.player.setPos(f.origin.add(0.0D, 12.0D, 2.0D));
   long charge = advanceEmpoweredYesod(f, old.riseSeconds());
   // The charge ignores the empowered speed, so its multiplier is 1.0 and 9 ticks read as 0.45 s.
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGING && f.yesod.animationSpeedMultiplier() == 1.0D && Math.abs(f.yesod.animationSeconds(charge + 9L) - 9.0D / 20.0D) < 1.0E-9D, "Empowerment retains the charge's real-time preparation and strength clock");
   // Landing at 30 ticks is 1.5 s of charge, the value passed to special.damage below.
   f.player.setOnGround(true); f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D)); f.yesod.advanceBattle(charge + 30L);
   report.check(f.yesod.motion() == YesodBossEntity.Motion.CHARGED_SLAM, "Empowered successful launch still follows with the grounded special");
   advanceEmpoweredYesod(f, special.impactSeconds());
   // Charge strength comes from the 1.5 s charge; only the final damage is raised by 10 percent.
   report.check(Math.abs(f.player.getHealth() - (1000.0F - ordinary - special.damage(1.5D, false) * 1.10F)) < 0.001D, "Charged special uses boosted animation and damage without amplifying charge strength");
  }
 }

 /**
  * Checks the librarian's guns: each shot deals 10 health damage without touching food, there is a
  * half-second gap, movement slows while shooting, a parry deflects with no damage either way, and
  * a held guard lets 20 percent through.
  */
 private void shootingAndDefense(ServerLevel level) {
  try (Fixture f = new Fixture(level)) {
   f.librarianAtOrigin(); f.player.getFoodData().setFoodLevel(20); f.player.getFoodData().setSaturation(1.0F);
   // The first battle tick fires the black gun: 1000 − 10 = 990, while food stays 20 and
   // saturation 1.0.
   long tick = level.getGameTime(); f.librarian.advanceBattle(tick);
   report.check(f.player.getHealth() == 990.0F && f.player.getFoodData().getFoodLevel() == 20 && f.player.getFoodData().getSaturationLevel() == 1.0F, "Black gun only damages health");
   // lastShotTick(true) below 0 means the white gun has not fired yet at +9 ticks.
   f.librarian.advanceBattle(tick + 9L); report.check(f.librarian.lastShotTick(true) < 0L, "White gun does not fire before half a second");
   f.librarian.advanceBattle(tick + 10L); report.check(f.player.getHealth() == 980.0F && f.player.getFoodData().getFoodLevel() == 20 && f.player.getFoodData().getSaturationLevel() == 1.0F, "White gun also deals ten health damage without draining food or saturation");
   report.check(f.librarian.shooting() && f.librarian.getNavigation().isDone(), "Librarian holds the preferred distance during recoil");
   // The shooting pose ends at +22, twelve ticks after the white shot.
   f.librarian.advanceBattle(tick + 22L); report.check(!f.librarian.shooting(), "Shooting pose ends after white recoil completes");
  }
  try (Fixture f = new Fixture(level)) {
   // With the player 11 blocks off, the librarian must move while the black gun fires; one
   // measured ground step is 0.045, half the normal 0.09.
   f.librarianAtOrigin(); f.librarian.setOnGround(true); f.player.setPos(f.origin.add(0.0D, 0.0D, 11.0D));
   long tick = level.getGameTime(); f.librarian.advanceBattle(tick);
   report.check(f.librarian.shooting() && !f.librarian.getNavigation().isDone() && Math.abs(movementSpeed(f.librarian) - 0.045D) < 1.0E-6D, "Black shot moves half the normal ground distance");
   // Moving the player to 4 blocks makes the white shot at +10 come with a retreat, also at half
   // the step.
   f.player.setPos(f.origin.add(0.0D, 0.0D, 4.0D)); f.librarian.advanceBattle(tick + 10L);
   report.check(f.librarian.lastShotTick(true) == tick + 10L && !f.librarian.getNavigation().isDone() && Math.abs(movementSpeed(f.librarian) - 0.045D) < 1.0E-6D, "White shot retreats half the normal ground distance when the player closes in");
   f.librarian.advanceBattle(tick + 21L); report.check(f.librarian.shooting() && Math.abs(movementSpeed(f.librarian) - 0.045D) < 1.0E-6D, "Half ground displacement lasts through white recoil");
   f.librarian.advanceBattle(tick + 22L); report.check(!f.librarian.shooting() && !f.librarian.getNavigation().isDone() && Math.abs(movementSpeed(f.librarian) - 0.09D) < 1.0E-6D, "Normal spacing ground displacement returns as recoil ends");
   // A story pause at +23 must clear navigation and horizontal velocity.
   f.librarian.setStoryPaused(true); f.librarian.advanceBattle(tick + 23L);
   report.check(f.librarian.getNavigation().isDone() && f.librarian.getDeltaMovement().horizontalDistanceSqr() == 0.0D, "Story pause still stops librarian movement");
  }
  try (Fixture f = new Fixture(level)) {
   f.librarianAtOrigin(); f.player.getFoodData().setFoodLevel(20); f.player.getFoodData().setSaturation(0.0F);
   // With a parry active, a black shot is deflected; the player takes nothing and no reflected
   // damage is applied.
   report.check(parry(f.player), "Gun parry accepts real input"); f.librarian.fireAt(f.player, false, level.getGameTime());
   report.check(f.player.getHealth() == 1000.0F, "Black ray deflection causes no reflected damage");
   ActionController.cancel(f.player); report.check(parry(f.player), "White gun parry accepts input");
   f.librarian.fireAt(f.player, true, level.getGameTime() + 10L);
   // After the white deflection the librarian must still have its full 400 health.
   report.check(f.player.getHealth() == 1000.0F && f.player.getFoodData().getFoodLevel() == 20 && f.librarian.getHealth() == 400.0F, "White deflection damages neither player nor boss");
   // The controller is advanced 30 ticks past the press, so the two shots at +31 and +41 meet the
   // held guard rather than the parry.
   ActionController.cancel(f.player); parry(f.player); ActionController.advance(f.player, level.getGameTime() + 30L);
   f.librarian.fireAt(f.player, false, level.getGameTime() + 31L); f.librarian.fireAt(f.player, true, level.getGameTime() + 41L);
   // Each 10-point shot lets 2 through: 1000 − 2 − 2 = 996, with food unchanged.
   report.check(f.player.getHealth() == 996.0F && f.player.getFoodData().getFoodLevel() == 20, "Held weapon guard retains twenty percent of each gun shot without changing food");
  }
 }

 /**
  * Over 40 ticks the player alternates between 4 blocks (retreat, ticks 0–11 and 22–39) and 11
  * blocks (approach, ticks 12–21). Yaw, head and body must stay on the aim set by advanceBattle,
  * while the move input points straight toward or away from the player.
  */
 private void librarianFacing(ServerLevel level) {
  try (Fixture f = new Fixture(level)) {
   f.librarianAtOrigin(); f.librarian.setOnGround(true); long start = level.getGameTime();
   for (int tick = 0; tick < 40; tick++) {
    boolean retreat = tick < 12 || tick >= 22; f.player.setPos(f.origin.add(0.0D, 0.0D, retreat ? 4.0D : 11.0D));
    // movementSpeed is called for its navigation and move-control ticks, which fill xxa and zza;
    // its return value is not used here.
    f.librarian.advanceBattle(start + tick); float facing = f.librarian.getYRot(); movementSpeed(f.librarian);
    report.check(Math.abs(Mth.wrapDegrees(f.librarian.getYRot() - facing)) < 0.0001D && Math.abs(Mth.wrapDegrees(f.librarian.getYHeadRot() - facing)) < 0.0001D && Math.abs(Mth.wrapDegrees(f.librarian.yBodyRot - facing)) < 0.0001D, "Librarian navigation preserves aim through recoil and idle spacing: tick=" + tick);
    // The local strafe and forward input is rotated by the facing yaw into world axes; with the
    // player toward +z, a retreat must point toward −z and an approach toward +z, with no sideways
    // part.
    Vec3 travel = new Vec3(f.librarian.xxa, 0.0D, f.librarian.zza).yRot((float) -Math.toRadians(facing));
    report.check((retreat ? travel.z < -0.01D : travel.z > 0.01D) && Math.abs(travel.x) < 0.0001D, "Librarian spacing travels toward its path without turning away: tick=" + tick);
   }
  }
 }

 /**
  * Runs one navigation and one move-control tick so the entity's input is up to date, then
  * measures the ground distance that input gives.
  */
 private static double movementSpeed(AssistantLibrarianBossEntity librarian) { librarian.getNavigation().tick(); librarian.getMoveControl().tick(); return groundStep(librarian, new Vec3(librarian.xxa, 0.0D, librarian.zza)); }
 /**
  * Measures one travel call's horizontal distance on the ground from a standstill. It then puts
  * back position, velocity and ground flag, so the measuring does not disturb the scenario.
  */
 private static double groundStep(net.minecraft.world.entity.LivingEntity actor, Vec3 input) {
  Vec3 position = actor.position(), velocity = actor.getDeltaMovement(); boolean grounded = actor.onGround();
  actor.setOnGround(true); actor.setDeltaMovement(Vec3.ZERO); actor.travel(input);
  double distance = actor.position().subtract(position).horizontalDistance();
  actor.setPos(position); actor.setDeltaMovement(velocity); actor.setOnGround(grounded); return distance;
 }

 /**
  * Compares Yesod's real ground step with a player walking at 0.10: 1.2x when pursuing, 1.5x when
  * empowered, zero during the opening attack's authored step, and half of pursuit during the
  * rising stage. It also checks the rising strike's 5-block reach.
  */
 private void yesodMovementAndReach(ServerLevel level) {
  try (Fixture f = new Fixture(level)) {
   f.player.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.10D); f.player.setSpeed(0.10F);
   // Baseline: one step of the player walking straight ahead at speed 0.10.
   double walking = groundStep(f.player, new Vec3(0.0D, 0.0D, 1.0D));
   f.yesod.getMoveControl().setWantedPosition(f.origin.x, f.origin.y, f.origin.z + 10.0D, 1.0D); f.yesod.getMoveControl().tick();
   double pursuit = groundStep(f.yesod, new Vec3(f.yesod.xxa, 0.0D, f.yesod.zza));
   report.check(walking > 0.09D && Math.abs(pursuit / walking - 1.20D) < 1.0E-5D, "Yesod actual ground pursuit is 1.2 times unmodified player walking");
   f.yesod.onLibrarianDefeated(level.getGameTime()); f.yesod.getMoveControl().setWantedPosition(f.origin.x, f.origin.y, f.origin.z + 10.0D, 1.0D); f.yesod.getMoveControl().tick();
   double boosted = groundStep(f.yesod, new Vec3(f.yesod.xxa, 0.0D, f.yesod.zza));
   report.check(Math.abs(boosted / walking - 1.50D) < 1.0E-5D, "Empowered Yesod actual ground travel is 1.5 times player walking");
   startYesod(f, level.getGameTime(), YesodBossEntity.Motion.SLAM);
   f.yesod.getMoveControl().setWantedPosition(f.origin.x, f.origin.y, f.origin.z + 10.0D, 1.0D); f.yesod.getMoveControl().tick();
   report.check(groundStep(f.yesod, new Vec3(f.yesod.xxa, 0.0D, f.yesod.zza)) == 0.0D, "Yesod opening attack suppresses ordinary navigation during its authored step");
   // Yesod was empowered a few lines above, so the boosted clock helper is needed to land on the
   // transfer.
   advanceEmpoweredYesod(f, OldBoysAttackDefinition.INSTANCE.transferSeconds());
   f.yesod.getMoveControl().setWantedPosition(f.origin.x, f.origin.y, f.origin.z + 10.0D, 1.0D); f.yesod.getMoveControl().tick();
   report.check(Math.abs(groundStep(f.yesod, new Vec3(f.yesod.xxa, 0.0D, f.yesod.zza)) / boosted - 0.50D) < 1.0E-5D,
    "Yesod following rising attack ground travel remains half of pursuit");
  }
  // 4.80 is inside the 5-block reach and must be hit and launched; 5.60 is outside and must take
  // nothing.
  for (double distance : List.of(4.80D, 5.60D)) try (Fixture f = new Fixture(level)) {
   startYesodRise(f); f.player.setPos(f.origin.add(0.0D, 0.0D, distance)); float before = f.player.getHealth();
   advanceYesod(f, OldBoysAttackDefinition.INSTANCE.riseHitSeconds());
   report.check(distance < 5.0D ? f.player.getHealth() < before && f.player.getDeltaMovement().y > 1.0D : f.player.getHealth() == before, "Yesod five-block rising strike hits and launches inside its reach, misses beyond the target box: " + distance);
  }
 }

 /**
  * Same tick formula as advanceEmpoweredYesod but returns the tick without advancing, so both
  * lunge markers can be worked out up front.
  */
 private static long yesodMarker(YesodBossEntity yesod, double seconds) { return yesod.actionStartedAt() + (long) Math.ceil(yesod.animationTimeMap().elapsedSeconds(seconds) * 20.0D / yesod.animationSpeedMultiplier() - 1.0E-9D); }
 /**
  * For each of the 16 combinations of empowerment, group and separation, the opening lunge holds,
  * travels clamp(sep − 2, 0, 3) toward +z, lands one contact and never repeats. Extra cases cover
  * the 5-block start threshold, a target moving after release, a blocking wall and three ways to
  * interrupt.
  */
 private void yesodLunge(ServerLevel level) {
  for (boolean empowered : List.of(false, true)) for (YesodBossEntity.Motion opening : List.of(YesodBossEntity.Motion.SLAM, YesodBossEntity.Motion.WHEELS_SWEEP)) for (double separation : List.of(2.0D, 3.5D, 5.0D, 8.0D)) try (Fixture f = new Fixture(level)) {
   boolean old = opening == YesodBossEntity.Motion.SLAM; AttackLunge lunge = old ? YesodBossRules.SLAM_LUNGE : YesodBossRules.SWEEP_LUNGE;
   long start = level.getGameTime(); if (empowered) f.yesod.onLibrarianDefeated(start); f.player.setPos(f.origin.add(0.0D, 0.0D, separation)); startYesod(f, start, opening);
   long release = yesodMarker(f.yesod, lunge.startsAt()), hit = yesodMarker(f.yesod, lunge.endsAt());
   f.yesod.advanceBattle(release - 1L);
   report.check(f.yesod.position().equals(f.origin) && f.player.getHealth() == 1000.0F && f.yesod.getNavigation().isDone(), "Both opening lunges hold position through preparation: " + opening + ", empowered=" + empowered);
   // Travel cap per separation: 2.0 gives 0, 3.5 gives 1.5, and both 5.0 and 8.0 give 3.
   f.yesod.advanceBattle(hit - 1L); double distance = Math.clamp(separation - 2.0D, 0.0D, 3.0D);
   report.check(f.player.getHealth() == 1000.0F && f.yesod.position().distanceTo(f.origin) <= distance + 1.0E-6D, "Opening travel has no damage before the original contact and never exceeds its elastic cap");
   f.yesod.advanceBattle(hit); double damage = RolandWeaponDamage.base(old ? "old_boys_workshop" : "wheels_industry", 0) * (empowered ? 1.10D : 1.0D);
   report.check(f.yesod.position().distanceTo(f.origin.add(0.0D, 0.0D, distance)) < 1.0E-6D && Math.abs(1000.0F - f.player.getHealth() - damage) < 0.001D, "Opening finishes its elastic step and one original contact: " + opening + ", empowered=" + empowered + ", target=" + separation);
   float health = f.player.getHealth(); f.yesod.advanceBattle(hit); f.yesod.advanceBattle(hit + 1L);
   report.check(f.player.getHealth() == health && f.yesod.position().distanceTo(f.origin.add(0.0D, 0.0D, distance)) < 1.0E-6D, "Opening recovery repeats neither movement nor damage");
   double transfer = old ? OldBoysAttackDefinition.INSTANCE.transferSeconds() : WheelsAttackDefinition.INSTANCE.retime(WheelsAttackDefinition.INSTANCE.transferSeconds());
   // Advances to the transfer only if the opening stage is still running, since a finished stage
   // must not be pushed again.
   if (f.yesod.motion() == opening) f.yesod.advanceBattle(yesodMarker(f.yesod, transfer));
   // The player is moved 5 blocks toward +x; the second stage must turn to yaw −90 (facing +x) and
   // stay put.
   Vec3 endpoint = f.yesod.position(); f.player.setPos(endpoint.add(5.0D, 0.0D, 0.0D));
   double secondHit = old ? OldBoysAttackDefinition.INSTANCE.riseHitSeconds() : (WheelsAttackDefinition.INSTANCE.retime(WheelsAttackDefinition.INSTANCE.slamHitSeconds()) - transfer);
   f.yesod.advanceBattle(yesodMarker(f.yesod, secondHit));
   report.check(f.yesod.position().equals(endpoint) && Math.abs(Mth.wrapDegrees(f.yesod.getYRot() + 90.0F)) < 0.0001D, "Second stage independently aims without another opening lunge: " + opening + ", empowered=" + empowered + ", target=" + separation);
  }
  // Parsed as (motion != PURSUING) == (separation == 5.0). At 5.00 an attack must start, while at
  // 5.01 Yesod must still be pursuing.
  for (double separation : List.of(5.00D, 5.01D)) try (Fixture f = new Fixture(level)) { f.player.setPos(f.origin.add(0.0D, 0.0D, separation)); f.yesod.advanceBattle(level.getGameTime()); report.check(f.yesod.motion() != YesodBossEntity.Motion.PURSUING == (separation == 5.0D), "Opening acquisition uses the confirmed five-block threshold: " + separation); }
  // The lunge target is captured at release with the player 5 blocks off, so Yesod ends 3 blocks
  // along +z at yaw 0 whatever the later move. Standing at z 1 is outside the final sweep, but
  // without dodge it lies in the traversed path and still takes damage.
  for (boolean dodge : List.of(false, true)) try (Fixture f = new Fixture(level)) {
   AttackLunge lunge = YesodBossRules.SWEEP_LUNGE; f.player.setPos(f.origin.add(0.0D, 0.0D, 5.0D));
   startYesod(f, level.getGameTime(), YesodBossEntity.Motion.WHEELS_SWEEP); f.yesod.advanceBattle(yesodMarker(f.yesod, lunge.startsAt()));
   f.player.setPos(f.origin.add(dodge ? 8.0D : 0.0D, 0.0D, 1.0D)); f.yesod.advanceBattle(yesodMarker(f.yesod, lunge.endsAt()));
   report.check(f.yesod.position().distanceTo(f.origin.add(0.0D, 0.0D, 3.0D)) < 1.0E-6D && Math.abs(f.yesod.getYRot()) < 0.0001D, "A later target move cannot redirect or shorten the captured opening step");
   report.check(!WheelsWeaponActions.SWEEP.aimed(f.yesod).contains(f.player.getBoundingBox()) && (dodge ? f.player.getHealth() == 1000.0F : f.player.getHealth() == 1000.0F - RolandWeaponDamage.base("wheels_industry", 0)), "Swept opening tests only the current target at contact, including the traversed sector: dodge=" + dodge);
  }
  // Separate record for the wall blocks, restored in this try's finally block even if a check
  // throws.
  java.util.LinkedHashMap<BlockPos, BlockState> wall = new java.util.LinkedHashMap<>();
  try (Fixture f = new Fixture(level)) {
   f.player.setPos(f.origin.add(0.0D, 0.0D, 5.0D)); startYesod(f, level.getGameTime(), YesodBossEntity.Motion.SLAM);
   // A wall 3 wide and 4 high sits 3 blocks toward +z from the origin block, in the slam lunge's
   // path.
   for (int x = -1; x <= 1; x++) for (int y = 0; y < 4; y++) {
    BlockPos p = BlockPos.containing(f.origin).offset(x, y, 3); BlockState state = level.getBlockState(p); if (state.hasBlockEntity()) throw new IllegalStateException("Lunge wall intersects block entity"); wall.put(p, state); level.setBlock(p, Blocks.STONE.defaultBlockState(), 18);
   }
   advanceYesod(f, YesodBossRules.SLAM_LUNGE.endsAt());
   // The origin z is 384.5 and the wall face is at 387, 2.5 ahead, so Yesod stops where its half
   // width touches the face.
   double expected = 2.5D - f.yesod.getBbWidth() / 2.0F;
   report.check(Math.abs(f.yesod.getZ() - f.origin.z - expected) < 1.0E-6D && f.player.getHealth() == 1000.0F, "Actual block collision shortens Yesod's lunge and a solid wall prevents damage");
  } finally { wall.forEach((pos, oldState) -> level.setBlock(pos, oldState, 18)); }
  // Each interruption happens at lunge release: a story pause, the player switching to spectator,
  // or a challenge-exit pause. After 40 more ticks Yesod must be in PURSUING at the stopped spot
  // with no damage dealt.
  for (String interruption : List.of("story", "owner", "exit")) try (Fixture f = new Fixture(level)) {
   f.player.setPos(f.origin.add(0.0D, 0.0D, 5.0D)); startYesod(f, level.getGameTime(), YesodBossEntity.Motion.SLAM);
   long release = yesodMarker(f.yesod, YesodBossRules.SLAM_LUNGE.startsAt()); f.yesod.advanceBattle(release);
   Vec3 stopped = f.yesod.position();
   if (interruption.equals("owner")) f.player.setGameMode(GameType.SPECTATOR); else if (interruption.equals("exit")) f.yesod.pauseForChallengeExit(); else f.yesod.setStoryPaused(true);
   f.yesod.advanceBattle(release + 40L);
   report.check(f.yesod.position().equals(stopped) && f.player.getHealth() == 1000.0F && f.yesod.motion() == YesodBossEntity.Motion.PURSUING, "Interrupted opening clears future movement and contact: " + interruption);
   // Only the story pause can be lifted here. With the player 2 blocks off, the new attack has no
   // step, so Yesod must not move yet the player must be hit.
   if (interruption.equals("story")) { f.yesod.setStoryPaused(false); f.player.setPos(stopped.add(0.0D, 0.0D, 2.0D)); f.yesod.advanceBattle(release + 41L); f.yesod.advanceBattle(yesodMarker(f.yesod, f.yesod.motion() == YesodBossEntity.Motion.SLAM ? YesodBossRules.SLAM_LUNGE.endsAt() : YesodBossRules.SWEEP_LUNGE.endsAt())); report.check(f.yesod.position().equals(stopped) && f.player.getHealth() < 1000.0F, "Resume starts a fresh attack with no old step or swept-path residue"); }
  }
 }

 private void redMistLunge(ServerLevel level) {
  // Looks for a seed whose first draw does not turn the P3 combo into a dash and whose next three
  // draws leave each of the three strokes uncharged.
  long seed = 0; while (seed < 10_000L) { RandomSource random = RandomSource.create(seed); if (!RedMistBossRules.replacesComboWithDash(RedMistBossRules.Phase.THREE, random.nextDouble()) && !RedMistBossRules.chargesStroke(RedMistBossRules.Phase.THREE, random.nextDouble())
   && !RedMistBossRules.chargesStroke(RedMistBossRules.Phase.THREE, random.nextDouble()) && !RedMistBossRules.chargesStroke(RedMistBossRules.Phase.THREE, random.nextDouble())) break; seed++; }
  if (seed == 10_000L) throw new IllegalStateException("No ordinary P3 combo seed");
  for (boolean awakened : List.of(false, true)) try (Fixture f = new Fixture(level)) {
   // Configures the fiery variant and advances 20 ticks, which redMistVariant shows is enough to
   // finish the transformation into phase three.
   RedMistBossEntity mist = f.mist; mist.configureFieryInvitation(f.token, f.origin); long tick = level.getGameTime() + 20L; mist.advanceBattle(tick);
   // Awakening is set while story-paused, the same way redMistVariant awakens the mist.
   mist.setStoryPaused(true); mist.setFieryAwakened(awakened); mist.setStoryPaused(false);
   Vec3 origin = mist.position(); f.player.setPos(origin.add(0.0D, 0.0D, 5.0D));
   mist.getRandom().setSeed(seed); mist.advanceBattle(++tick);
   report.check(mist.fieryInvitation() && mist.phase() == RedMistBossRules.Phase.THREE && mist.motion() == RedMistBossEntity.Motion.ATTACKING && !mist.dashAttack() && !mist.chargedAttack() && mist.stroke() == RedMistBossRules.Stroke.VERTICAL, "Fiery mist uses the shared five-block ordinary vertical before/after awakening: " + awakened);
   mist.advanceBattle(tick + 1L); report.check(mist.position().distanceTo(origin) < 1.0E-6D, "Fiery ordinary vertical stays still during preparation");
   // The contact tick is the lunge end marker at the mist's action speed, counted from this tick.
   float health = f.player.getHealth(); long contact = tick + (long) Math.ceil(RedMistBossRules.VERTICAL_LUNGE.endsAt() * 20.0D / mist.actionSpeed());
   // With the player 5 blocks off the step is 3 blocks, and one P3 vertical contact deals 50.70.
   mist.advanceBattle(contact); report.check(mist.position().distanceTo(origin.add(0.0D, 0.0D, 3.0D)) < 1.0E-6D && Math.abs(health - f.player.getHealth() - 50.70D) < 0.001D, "Fiery mist completes the same three-block step and one P3 contact at the original marker");
   health = f.player.getHealth(); mist.advanceBattle(contact); mist.advanceBattle(contact + 1L); report.check(f.player.getHealth() == health, "Fiery lunge has no repeated contact during recovery");
   // These two advances step from the vertical to the horizontal stroke; each time is measured
   // from actionStartedAt at the time of the call.
   mist.advanceBattle(mist.actionStartedAt() + (long) Math.ceil(MimicryAttackDefinition.INSTANCE.verticalTransferSeconds() * 20.0D / mist.actionSpeed()));
   mist.advanceBattle(mist.actionStartedAt() + (long) Math.ceil(MimicryAttackDefinition.INSTANCE.horizontalStrikeSeconds() * 20.0D / mist.actionSpeed()));
   // Moving the player 5 blocks toward +x before the thrust must turn the mist to yaw −90.
   Vec3 thrustOrigin = mist.position(); f.player.setPos(thrustOrigin.add(5.0D, 0.0D, 0.0D));
   mist.advanceBattle(mist.actionStartedAt() + (long) Math.ceil(MimicryAttackDefinition.INSTANCE.horizontalTransferSeconds() * 20.0D / mist.actionSpeed()));
   report.check(mist.stroke() == RedMistBossRules.Stroke.THRUST && !mist.chargedAttack() && Math.abs(mist.getYRot() + 90.0F) < 0.001D, "Fiery ordinary thrust independently retargets after horizontal before/after awakening: " + awakened);
   // Clears the hurt cooldown so the thrust's contact is not absorbed by the earlier hit's
   // invulnerability window.
   f.player.invulnerableTime = 0; health = f.player.getHealth(); contact = mist.actionStartedAt() + (long) Math.ceil(RedMistBossRules.THRUST_LUNGE.endsAt() * 20.0D / mist.actionSpeed());
   // The thrust moves 3 blocks toward +x and deals 42.25 once.
   mist.advanceBattle(contact); report.check(mist.position().distanceTo(thrustOrigin.add(3.0D, 0.0D, 0.0D)) < 1.0E-6D && Math.abs(health - f.player.getHealth() - 42.25D) < 0.001D, "Fiery ordinary thrust reuses the three-block lunge and original single contact at P3 speed");
   health = f.player.getHealth(); mist.advanceBattle(contact); mist.advanceBattle(contact + 1L); report.check(f.player.getHealth() == health, "Fiery thrust does not retry damage during recovery");
  }
 }

 /**
  * Needs a seed whose first draw gives no dash and whose second charges the opening vertical. From
  * 8 blocks the charged stroke moves 5 blocks and lands one contact whose damage follows the
  * planned charge length.
  */
 private void redMistChargedLunge(ServerLevel level) {
  long seed = 0; while (seed < 10_000L) { RandomSource random = RandomSource.create(seed); if (!RedMistBossRules.replacesComboWithDash(RedMistBossRules.Phase.THREE, random.nextDouble()) && RedMistBossRules.chargesStroke(RedMistBossRules.Phase.THREE, random.nextDouble())) break; seed++; }
  if (seed == 10_000L) throw new IllegalStateException("No charged fiery mist seed");
  for (boolean awakened : List.of(false, true)) try (Fixture f = new Fixture(level)) {
   RedMistBossEntity mist = f.mist; mist.configureFieryInvitation(f.token, f.origin); long tick = level.getGameTime() + 20L; mist.advanceBattle(tick);
   mist.setStoryPaused(true); mist.setFieryAwakened(awakened); mist.setStoryPaused(false);
   Vec3 origin = mist.position(); f.player.setPos(origin.add(0.0D, 0.0D, 8.0D));
   mist.getRandom().setSeed(seed); mist.advanceBattle(++tick);
   report.check(mist.chargedAttack() && !mist.dashAttack() && mist.motion() == RedMistBossEntity.Motion.ATTACKING, "Fiery mist starts the shared charged vertical at eight blocks before/after awakening: " + awakened);
   AttackLunge lunge = RedMistBossRules.CHARGED_VERTICAL_LUNGE;
   // Release is the charge start plus the planned charge in ticks; one tick earlier the mist must
   // still be at its origin.
   long release = (long) Math.ceil(mist.chargeStartedAt() + mist.plannedChargeSeconds() * 20.0D); mist.advanceBattle(release - 1L);
   report.check(mist.position().distanceTo(origin) < 1.0E-6D, "Fiery charged hold remains stationary");
   float health = f.player.getHealth(); double damage = RedMistBossRules.chargedDamage(mist.phase(), mist.stroke(), mist.plannedChargeSeconds());
   // The hit tick adds the charged lunge end, at action speed, to the planned charge ticks, both
   // from actionStartedAt.
   long hit = mist.actionStartedAt() + (long) Math.ceil(lunge.endsAt() * 20.0D / mist.actionSpeed() + mist.plannedChargeSeconds() * 20.0D); mist.advanceBattle(hit);
   report.check(mist.position().distanceTo(origin.add(0.0D, 0.0D, 5.0D)) < 1.0E-6D && Math.abs(health - f.player.getHealth() - damage) < 0.001D, "Fiery charged blade and shock share the original single contact after five blocks of movement");
   // Pausing the story 20 ticks after the hit must freeze position and stop any further damage.
   health = f.player.getHealth(); mist.setStoryPaused(true); Vec3 stopped = mist.position(); mist.advanceBattle(hit + 20L);
   report.check(mist.position().equals(stopped) && f.player.getHealth() == health, "Story pause clears charged movement and further contact");
  }
 }

 /**
  * Uses the charged-thrust seed from the Red Mist verification. It steps through both combo
  * transfers, adding the transform time and charge only while a stroke is charged. The final
  * charged thrust must carry the mist one block past a player 7 blocks away.
  */
 private void redMistChargedThrust(ServerLevel level) {
  for (boolean awakened : List.of(false, true)) try (Fixture f = new Fixture(level)) {
   RedMistBossEntity mist = f.mist; mist.configureFieryInvitation(f.token, f.origin); long tick = level.getGameTime() + 20L; mist.advanceBattle(tick);
   mist.setStoryPaused(true); mist.setFieryAwakened(awakened); mist.setStoryPaused(false);
   f.player.setPos(mist.position().add(0.0D, 0.0D, 2.0D));
   mist.getRandom().setSeed(RuntimeRedMistBossVerification.chargedThrustSeed()); mist.advanceBattle(++tick);
   for (int stage = 0; stage < 2; stage++) {
    // Before the second transfer the player moves 7 blocks toward +x, the direction the thrust
    // must travel.
    if (stage == 1) f.player.setPos(mist.position().add(7.0D, 0.0D, 0.0D));
    double branch = stage == 0 ? MimicryAttackDefinition.INSTANCE.verticalTransferSeconds() : MimicryAttackDefinition.INSTANCE.horizontalTransferSeconds();
    mist.advanceBattle(mist.actionStartedAt() + (long) Math.ceil((branch + (mist.chargedAttack() ? MimicryTransformDefinition.TRANSFORM_SECONDS : 0.0D)) * 20.0D / mist.actionSpeed() + mist.plannedChargeSeconds() * 20.0D));
   }
   report.check(mist.stroke() == RedMistBossRules.Stroke.THRUST && mist.chargedAttack(), "Fiery combo reaches its independently planned charged thrust before/after awakening: " + awakened);
   Vec3 origin = mist.position(); f.player.invulnerableTime = 0; float health = f.player.getHealth();
   // Hit is 16 ticks at action speed plus the planned charge ticks, counted from the thrust's
   // action start.
   long release = (long) Math.ceil(mist.chargeStartedAt() + mist.plannedChargeSeconds() * 20.0D), hit = mist.actionStartedAt() + (long) Math.ceil(16.0D / mist.actionSpeed() + mist.plannedChargeSeconds() * 20.0D);
   mist.advanceBattle(release - 1L); report.check(mist.position().distanceTo(origin) < 1.0E-6D, "Fiery charged thrust holds position before release");
   mist.advanceBattle(hit); double damage = RedMistBossRules.chargedDamage(mist.phase(), mist.stroke(), mist.plannedChargeSeconds());
   // 8 blocks of travel is the 7-block gap plus 1, and damage must equal the charged thrust damage
   // once.
   report.check(mist.position().distanceTo(origin.add(8.0D, 0.0D, 0.0D)) < 1.0E-6D && Math.abs(health - f.player.getHealth() - damage) < 0.001D, "Both fiery variants carry the actor one block beyond the player and resolve a single swept contact");
   mist.setStoryPaused(true); Vec3 stopped = mist.position(); health = f.player.getHealth(); mist.advanceBattle(hit + 20L);
   report.check(mist.position().equals(stopped) && f.player.getHealth() == health, "Story pause cancels the charged thrust state and remaining damage");
  }
 }

 /**
  * Checks the fiery mist: 3000 health, transformation straight into P3 with no opening, parries
  * ignored before awakening, and healing up to the full 3000. It then checks a health-keeping
  * story pause, moving the arena anchor, and a stagger on every sixth parry once awakened.
  */
 private void redMistVariant(ServerLevel level) {
  try (Fixture f = new Fixture(level)) {
   f.mist.configureFieryInvitation(f.token, f.origin); long tick = level.getGameTime();
   report.check(f.mist.getMaxHealth() == 3000.0F && f.mist.getHealth() == 3000.0F && f.mist.motion() == RedMistBossEntity.Motion.TRANSFORMING && f.mist.preparingInvulnerable(), "Fiery mist enters with 3000 and transformation invulnerability");
   f.mist.advanceBattle(tick + 20L);
   report.check(f.mist.phase() == RedMistBossRules.Phase.THREE && !f.mist.preparingInvulnerable() && f.mist.openingPreparation() == null && !f.mist.openingAttack(), "Entrance jumps directly to regular P3 without planted opening");
   f.player.setPos(f.mist.position().add(0.0D, 0.0D, 2.0D));
   f.mist.advanceBattle(tick + 21L);
   report.check(f.mist.motion() == RedMistBossEntity.Motion.ATTACKING, "Unawakened mist starts its normal offense");
   // Six parries before awakening must leave the count at 0 and the attack running.
   for (int count = 0; count < 6; count++) f.mist.onMeleeParried(f.player);
   report.check(f.mist.meleeParryCount() == 0 && f.mist.motion() == RedMistBossEntity.Motion.ATTACKING, "Before awakening, even six melee parry callbacks neither accumulate nor stagger the mist");
   // From 1100, 2500 of absorbed damage would go past the top, so health must stop at 3000.
   f.mist.setHealth(1_100.0F); f.mist.absorbHealthDamage(2_500.0F);
   report.check(f.mist.getHealth() == 3_000.0F, "Fiery P3 lifesteal heals through the original 1200 ceiling to 3000");
   report.check(f.mist.capHealthDamage(3_000.0F) == 3_000.0F, "Fiery mist has no original 800/400 phase floors");
   // While story-paused, absorbing 100 must not heal, and a 20-point player attack must be refused
   // with hurtServer returning false.
   f.mist.setHealth(875.0F); f.mist.setStoryPaused(true); f.mist.absorbHealthDamage(100.0F); f.mist.advanceBattle(tick + 100L);
   report.check(f.mist.getHealth() == 875.0F && !f.mist.hurtServer(level, f.player.damageSources().playerAttack(f.player), 20.0F), "Story suspension preserves remaining health and rejects damage/lifesteal");
   // Moving the mist and its arena anchor 30 blocks toward +x keeps the same entity. Awakening is
   // set before unpausing, as in the lunge scenarios.
   UUID oldId = f.mist.getUUID(); f.mist.setPos(f.origin.add(30.0D, 0.0D, 0.0D)); f.mist.updateArenaAnchor(f.origin.add(30.0D, 0.0D, 0.0D)); f.mist.setFieryAwakened(true); f.mist.setStoryPaused(false);
   report.check(f.mist.getUUID().equals(oldId) && f.mist.getHealth() == 875.0F && f.mist.meleeParryCount() == 0, "Scene anchor transfer retains the same mist and health with reset parry progress");
   f.player.setPos(f.mist.position().add(0.0D, 0.0D, 2.0D)); f.mist.advanceBattle(tick + 101L);
   report.check(f.mist.motion() == RedMistBossEntity.Motion.ATTACKING, "Awakened mist resumes its normal offense");
   for (int count = 1; count <= 6; count++) {
    f.mist.onMeleeParried(f.player);
    // The count runs 1 to 5 and wraps to 0 on the sixth, when the mist switches to KNEELING.
    report.check(f.mist.meleeParryCount() == count % 6 && f.mist.motion() == (count == 6 ? RedMistBossEntity.Motion.KNEELING : RedMistBossEntity.Motion.ATTACKING), "Awakened mist only staggers and clears its count on the sixth melee parry");
   }
   report.check(f.mist.actionEndsAt() - f.mist.actionStartedAt() == 60L, "Awakened mist retains its three-second stagger");
  }
 }
}
