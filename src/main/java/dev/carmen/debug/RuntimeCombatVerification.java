/*
 * Runs live assertions against the mod's combat code on a real server level and sends every
 * outcome to the shared report through check. Pure geometry helpers (shot cones and rays, ground
 * sampling, melee sectors, aimed sweep volumes) are probed with hand-built boxes and small
 * in-memory BlockGetters. Live tests spawn a fake player and AI-less, gravity-free cows with 200
 * health high in the world. They drive ActionController with press and release inputs at explicit,
 * often fractional, tick times, then compare exact health losses with the expected stage damage.
 * Each live test ends in a finally block that cancels the action, discards the entities, clears
 * player data and, where blocks were changed, puts them back.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.CrystalWeaponActions;
import dev.carmen.combat.GunResolver;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.MeleeResolver;
import dev.carmen.combat.RangaWeaponActions;
import dev.carmen.combat.ShotGeometry;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WheelsWeaponActions;
import dev.carmen.combat.ZelkovaWeaponActions;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.CrystalAttackDefinition;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.GroundImpactNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModParticles;
import dev.carmen.vfx.GroundSurface;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Holds no state but the report, so its verify methods can run in any order. A few of them chain
 * on: verifyLogicCombat ends with the burst verifier, verifyPairedRange runs two other verifiers
 * plus verifyAimedSweeps, and verifyPairedCutCombat runs the thrust and backstab checks for the
 * Ranga weapon.
 */
final class RuntimeCombatVerification {

  /**
   * Sink for every assertion made here; set once by the constructor.
   */
  private final FrameworkRuntimeVerification report;

  RuntimeCombatVerification(FrameworkRuntimeVerification report) {
    this.report = report;
  }

  /**
   * Every assertion goes through this helper so its message reaches the shared report; nothing
   * here throws on a failed condition.
   */
  private void check(boolean condition, String message) {
    report.check(condition, message);
  }

  /**
   * Checks the shotgun cone and revolver ray geometry first, then a live five-shot cycle, rapid
   * fire, aim capture, weapon switching and the gun damage type's tags. After its own cleanup it
   * hands off to the burst verifier.
   */
  void verifyLogicCombat(ServerLevel level) {
    LogicAttackDefinition settings = LogicAttackDefinition.INSTANCE;
    double range = settings.shotgunRange();
    double arc = settings.shotgunArcDegrees();
    // The boundary samples below are built around these exact values: 14.9 and 15.1 blocks bracket
    // the range, and 29 and 31 degrees bracket half of the 60-degree arc.
    check(range == 15.0 && arc == 60.0,
        "Shotgun uses the damage table's fifteen-block, sixty-degree cone");
    Vec3 eye = Vec3.ZERO;
    // Straight up and straight down are included so the cone is shown to follow pitch as well as
    // yaw, not only horizontal facing.
    for (Vec3 forward : List.of(new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0),
        new Vec3(0, -1, 0))) {
      // For a horizontal forward (x, 0, z), (-z, 0, x) is perpendicular in the horizontal plane;
      // forward (0,0,1) gives (-1,0,0). For a vertical forward that formula would give the zero
      // vector, so the x axis is used instead.
      Vec3 lateral =
          Math.abs(forward.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(-forward.z, 0, forward.x);
      // Each sample is {distance, degrees off the axis, 1 if it must hit}. {10, 120} puts the
      // point well outside the 30-degree half-angle, roughly sideways and slightly behind.
      for (double[] sample : new double[][] {{14.9, 0, 1}, {15.1, 0, 0}, {10, 29, 1}, {10, 31, 0},
          {10, 120, 0}}) {
        double radians = Math.toRadians(sample[1]);
        // The point lies at distance d from the eye, rotated by the sample angle toward lateral.
        // For {10, 29}: about 8.75 along forward and 4.85 sideways.
        Vec3 point = forward.scale(sample[0] * Math.cos(radians))
            .add(lateral.scale(sample[0] * Math.sin(radians)));
        // A box inflated by 0.001 stands in for a point, because the intersection test takes
        // boxes.
        AABB box = new AABB(point, point).inflate(1e-3);
        Optional<Vec3> hit =
            ShotGeometry.coneIntersection(box, eye, forward, range, arc);
        check(hit.isPresent() == (sample[2] == 1.0),
            "Shotgun radial/angular boundary follows pitch and yaw: " + point);
        if (hit.isPresent()) {
          // The returned witness must itself lie in the cone; the 1e-5 slack on range and arc
          // absorbs rounding in the search.
          check(ShotGeometry.inCone(hit.get(), eye, forward, range + 1.0E-5, arc + 1.0E-5),
              "Cone intersection supplies a real witness within the firing volume");
        }
      }
    }
    // This face spans plus or minus 25 in x and y at z 10 to 11. Every corner is about 36.7 blocks
    // away and far off axis, yet the face center (0, 0, 10) is on the axis and within 15 blocks.
    AABB face = new AABB(-25, -25, 10, 25, 25, 11);
    check(ShotGeometry.coneIntersection(face, eye, new Vec3(0, 0, 1), range, arc).isPresent(),
        "Cone intersects a large box face even when every corner is outside");
    // Relative to the apex this point is only about 2.2e-6 long, and it lies atan(0.5), about 26.6
    // degrees, off the +x axis. A search that dropped such tiny vectors would miss it.
    Vec3 nearApex = new Vec3(2.0E-6, 0, 1.0E-6);
    check(ShotGeometry
        .coneIntersection(new AABB(nearApex, nearApex).inflate(1e-9), eye, new Vec3(1, 0, 0),
            range, arc)
        .isPresent(),
        "Cone search preserves nonzero directions below vanilla Vec3's normalization cutoff");
    // Entering at the z = 1,000,000 face, the +z ray must return exactly that distance. The +x ray
    // never meets the box and must return infinity, the value rayDistance uses for a miss.
    AABB distant = new AABB(-1, -1, 1.0E6, 1, 1, 1_000_001.0);
    check(ShotGeometry.rayDistance(distant, eye, new Vec3(0, 0, 1)) == 1.0E6
        && Double.isInfinite(ShotGeometry.rayDistance(distant, eye, new Vec3(1, 0, 0))),
        "Revolver ray has no numerical range cap and cannot hit off-crosshair targets");
    // The witness sits on the box's top edge: its y equals the box's maxY, and its z is about
    // 2e-15 below the box's minZ.
    Vec3 pursuitEye = new Vec3(0.5, 73.62000000476837, 3.2497364655030605);
    AABB pursuitBox = new AABB(0.19999998807907104, 86.73678240614635, 10.326218019140965,
        0.800000011920929, 88.68678245383006, 10.926218042982823);
    Vec3 witness =
        new Vec3(0.5006601983673071, 88.68678245383006, 10.326218019140963);
    // The distance along the normalized direction must equal the eye-to-witness distance within
    // 1e-10, so a contact exactly on an edge still counts despite rounding.
    double edgeContact =
        ShotGeometry.rayDistance(pursuitBox, pursuitEye, witness.subtract(pursuitEye).normalize());
    check(Math.abs(edgeContact - pursuitEye.distanceTo(witness)) < 1e-10,
        "Backstab cone edge remains a finite ray contact after direction normalization");
    // Moving the witness up by 1e-6 and back by 1e-6 puts it above maxY and in front of minZ. The
    // ray then passes outside the box, so the rounding tolerance has to stay far smaller than
    // that.
    check(Double.isInfinite(ShotGeometry.rayDistance(pursuitBox, pursuitEye,
            witness.add(0, 1e-6, -1e-6).subtract(pursuitEye).normalize())),
        "Ray rounding tolerance does not accept a real miss outside the target edge");

    // A random UUID gives every run a fresh player identity for the action controller and
    // player-data maps.
    FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Logic]"));
    ArrayList<Cow> targets = new ArrayList<>();
    ActionInput press = new ActionInput(ActionInput.Button.ATTACK, true);
    ActionInput release = new ActionInput(ActionInput.Button.ATTACK, false);
    // Kept as a double because the controller takes fractional tick times, such as tick + 0.01
    // below.
    double tick = level.getGameTime();
    try {
      // Sixteen blocks below the build limit. The loop below loads the chunks at z 0, 16, ... 80,
      // so targets up to z 72.5 sit in loaded chunks.
      double y = level.getMaxY() - 16;
      player.setPos(0.5, y, 0.5);
      player.setYRot(0);
      player.setXRot(0);
      player.setOnGround(true);
      ItemStack gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
      player.setItemInHand(InteractionHand.OFF_HAND, gloves);
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LOGIC_ATELIER.get()));
      // A 50-second (1000-tick) melee damage buff; the exact 6 and 18 damage checked later show
      // the guns ignore it.
      player.addEffect(new MobEffectInstance(ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 20 * 50));
      for (int z = 0; z <= 80; z += 16) {
        level.getChunkAt(BlockPos.containing(0.5, y, z));
      }

      // Offsets from the player. Index 0 is 12 ahead; 1 is 72 ahead; 2 is 6 to the side at 12
      // (26.6 degrees, inside); 3 is 9 to the side (36.9 degrees, outside); 4 is behind; 5 is 21
      // ahead, beyond range; 6 is 6 up at 12 (inside); 7 is 9 up (outside).
      for (double[] offset : new double[][] {{0, 0, 12}, {0, 0, 72}, {6, 0, 12}, {9, 0, 12},
          {0, 0, -4}, {0, 0, 21}, {0, 6, 12}, {0, 9, 12}}) {
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        // Feet go 0.7 below the player's eye height, so each cow's body spans the aim line; with
        // no gravity it stays there.
        target.setPos(0.5 + offset[0], player.getEyeY() - 0.7 + offset[1], 0.5 + offset[2]);
        target.setNoAi(true);
        target.setNoGravity(true);
        // 200 health lets every expected hit land without killing the cow, so health differences
        // stay exact.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        target.setHealth(200);
        level.getChunkAt(target.blockPosition());
        targets.add(target);
        check(level.addFreshEntity(target), "Gun test target enters loaded entity query");
      }
      // All eight cows start with this value, so it is the baseline for every unhit target.
      float health = targets.getFirst().getHealth();

      // In this fake world the only solid blocks are those with z == 4, which makes a wall across
      // the z axis; every other position reads as air.
      class Barrier implements BlockGetter {
        @Override public BlockState getBlockState(BlockPos pos) {
          return pos.getZ() == 4 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        @Override public FluidState getFluidState(BlockPos pos) {
          return getBlockState(pos).getFluidState();
        }
        @Override public int getHeight() { return 384; }
        @Override public int getMinY() { return -64; }
        @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
      }
      // A sightline from z 0.5 to 10.5 crosses the z = 4 wall and must be blocked; one ending at
      // 3.5 stops short of it and must be clear.
      check(!GunResolver.visible(new Barrier(), player, new Vec3(0.5, y, 0.5),
              new Vec3(0.5, y, 10.5))
          && GunResolver.visible(new Barrier(), player, new Vec3(0.5, y, 0.5),
              new Vec3(0.5, y, 3.5)),
          "Hitscan uses real block collision and cannot penetrate a wall");

      // With the gun in the main hand, a plain vanilla melee hit on the nearest cow must leave its
      // health unchanged.
      player.attack(targets.getFirst());
      check(targets.getFirst().getHealth() == health,
          "Guns block immediate vanilla melee damage");

      // The shot cursor runs revolver, revolver, revolver, shotgun, then wraps round. Shot 3 is
      // the shotgun and shot 4 shows the wrap back to the revolver.
      for (int shot = 0; shot < 5; shot++) {
        for (Cow target : targets) {
          // Cooldowns are cleared before each shot so earlier hits cannot affect the exact damage
          // checked afterwards.
          target.invulnerableTime = 0;
        }
        boolean shotgun = shot == 3;
        float damage = shotgun ? 18 : 6;
        float before = targets.getFirst().getHealth();
        // The health check right after this press, with no advance in between, shows a ready gun
        // fires on the press itself.
        ActionController.input(player, press, tick);
        ActionNetwork.State state = ActionController.snapshot(player);
        check(state.action().equals("carmen:logic_" + (shotgun ? "shotgun" : "revolver"))
                && state.starts().size() == 1,
            "Paused clicks preserve three revolver shots, one shotgun and wraparound");
        // A release, then another press one tick later while the shot is still active, must keep
        // the same action instance, with nothing replaced or queued.
        ActionController.input(player, release, tick + 0.01);
        ActionController.input(player, press, tick + 1.0);
        check(ActionController.snapshot(player).instance() == state.instance(),
            "Busy click cannot replace or prefill a gun action");

        check(targets.getFirst().getHealth() == before - damage,
            "Ready gun fires immediately with its stage's base damage");
        // Advancing one tick must add no damage, so each shot's damage is applied only once.
        ActionController.advance(player, tick + 1.0);
        check(targets.getFirst().getHealth() == before - damage,
            "Each shot resolves once at base damage without melee buff amplification");
        check(targets.get(1).getHealth() == health,
            "Revolver hits the nearest target only; distant target is outside shotgun range");
        // Targets 2 and 6 are hit only by the shotgun and their health is never reset. They read
        // full health before shot 3 and full minus 18 from then on, including the wrapped shot 4.
        check(targets.get(2).getHealth() == health - (shot >= 3 ? 18 : 0)
            && targets.get(6).getHealth() == health - (shot >= 3 ? 18 : 0),
            "Shotgun hits distinct horizontal and elevated targets inside its 3D cone exactly once");
        check(targets.subList(3, 6).stream().allMatch(t -> t.getHealth() == health)
                && targets.get(7).getHealth() == health,
            "Shotgun excludes rear and beyond-range targets, plus horizontal/elevated targets between 30 and 45 degrees");
        // Seventy ticks later the action must be gone, and the press that is still held must not
        // have fired again.
        ActionController.advance(player, tick + 70);
        check(ActionController.snapshot(player) == null
            && targets.getFirst().getHealth() == before - damage,
            "Recovery and a long hold never generate an unrequested shot");
        // A 100-tick gap lets each action finish, so the cursor carries over between separate,
        // paused clicks.
        tick += 100;
      }

      ActionController.cancel(player);
      targets.getFirst().setHealth(health);
      targets.getFirst().invulnerableTime = 0;

      // Cooldowns are not cleared between these four presses. The expected losses of 6, 12, 18 and
      // then 18 + 18 = 36 can only build up if each gun hit lands despite hurt cooldown.
      for (int shot = 0; shot < 4; shot++) {
        ActionController.input(player, press, tick);
        ActionNetwork.State state = ActionController.snapshot(player);
        // The revolver runs at speed 3, so its stage lasts a third as long; the shotgun stays at
        // speed 1.
        check(state.speed() == (shot == 3 ? 1 : 3),
            "Revolver plays three times faster while shotgun keeps its base speed");
        check(targets.getFirst().getHealth() == health - (shot == 3 ? 36 : 6 * (shot + 1)),
            "Three rapid revolver hits and their following shotgun each deal damage through existing hurt cooldown");
        // The next press lands right where the previous stage ends: its length in seconds times
        // 20, divided by the captured speed.
        tick += (shot == 3 ? settings.shotgunSeconds() : settings.revolverSeconds()) * 20 / state.speed();
      }
      ActionController.advance(player, tick);
      // Straight after the gun hits, generic damage must still be refused, so the target's
      // ordinary hurt cooldown is still in force.
      check(!targets.getFirst().hurtServer(level, level.damageSources().generic(), 1),
          "Ordinary damage still obeys the target's unchanged native hurt cooldown");
      tick += 100;
      // Moves cow 0 off the aim axis and cow 5 sideways, leaving cow 1, 72 blocks ahead, as the
      // only cow on the revolver's line. The next shot in the cycle is a revolver shot.
      targets.getFirst().setPos(8, y, 0.5);
      targets.get(5).setPos(8, y, 21.5);
      ActionController.input(player, press, tick);
      ActionController.advance(player, tick + 20);
      check(targets.get(1).getHealth() == health - 6,
          "Unbounded revolver reaches a visible loaded target 72 blocks away");
      tick += 100;
      // Holding a stick for one advance after the action ended must reset the cursor, so the next
      // four presses again give three revolver shots and then the shotgun.
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
      ActionController.advance(player, tick);
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LOGIC_ATELIER.get()));
      for (int shot = 0; shot < 4; shot++) {
        ActionController.input(player, press, tick);
        check(ActionController.snapshot(player).action()
                .equals("carmen:logic_" + (shot == 3 ? "shotgun" : "revolver")),
            "Switching after recovery resets the persistent shot cursor");
        ActionController.advance(player, tick + 30);
        tick += 100;
      }
      // This press fires a revolver shot at once, before before is read. The swap to an empty hand
      // must then end the action with no further damage.
      ActionController.input(player, press, tick);
      player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
      float before = targets.get(1).getHealth();
      ActionController.advance(player, tick + 20);
      check(ActionController.snapshot(player) == null && targets.get(1).getHealth() == before,
          "Switch during recovery cancels the action without firing again");

      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LOGIC_ATELIER.get()));
      // Agility's 1.2 multiplier combines with the revolver's 3 to give 3.6.
      player.addEffect(new MobEffectInstance(ModEffects.BASIC_AGILITY_ENHANCEMENT, 20 * 50));
      tick += 100;
      // Yaw 90 aims along -x, away from cow 1. The press fires at once at that aim, and turning
      // back to yaw 0 before advancing must not add a hit.
      player.setYRot(90);
      ActionController.input(player, press, tick);
      check(Math.abs(ActionController.snapshot(player).speed() - 3.6) < 1.0E-8,
          "Revolver combines triple speed with common agility");
      // Raising attack speed to 8 after the press must leave the speed captured in the snapshot
      // unchanged.
      player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(8);
      check(Math.abs(ActionController.snapshot(player).speed() - 3.6) < 1.0E-8,
          "Attack-speed changes cannot retime an in-flight shot");
      player.setYRot(0);
      ActionController.advance(player, tick + 20);
      check(targets.get(1).getHealth() == before, "Revolver uses aim on immediate firing, never a later recovery tick");
      check(player.getOffhandItem() == gloves, "Both guns leave the actual offhand gloves untouched");
      // Builds a source from the gun damage type with the player as its entity and no projectile,
      // so its tags can be checked directly.
      DamageSource source = new DamageSource(level.registryAccess()
          .lookupOrThrow(Registries.DAMAGE_TYPE)
          .getOrThrow(GunResolver.DAMAGE), player);
      check(source.is(DamageTypeTags.IS_PROJECTILE) && !source.is(DamageTypes.PLAYER_ATTACK)
              && source.getEntity() == player,
          "Gun damage keeps ranged protections and player kill attribution without a projectile entity");
      check(source.is(DamageTypeTags.BYPASSES_COOLDOWN)
              && !source.is(DamageTypeTags.BYPASSES_ARMOR)
              && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
              && !source.is(DamageTypeTags.BYPASSES_SHIELD),
          "Independent gun hits bypass hurt cooldown only, retaining armor, shields and true invulnerability");
    } finally {
      // Cancels the action before discarding anything, so no pending marker can resolve against
      // removed cows, then drops the player's ability and data state.
      ActionController.cancel(player);
      for (Entity target : targets) {
        target.discard();
      }
      AbilityManager.logout(player);
      PlayerDataManager.forget(player);
      player.discard();
    }
    // Runs after cleanup, so the burst verifier starts without this method's player or cows.
    new RuntimeLogicBurstVerification(report).verify(level);
  }

  /**
   * Checks ground-surface sampling on an in-memory world, the impact payload's codec and radius
   * limits, and the dust particle's registry key.
   */
  void verifyGroundImpacts(ServerLevel level) {
    // Positions missing from the map read as air, and fluids come from the block state, so placing
    // water gives a real fluid surface. The height range matches an overworld of 384 blocks from
    // -64.
    class SurfaceWorld implements BlockGetter {
      final Map<BlockPos, BlockState> blocks = new HashMap<>();

      @Override public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
      }
      @Override public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
      }
      @Override public int getHeight() { return 384; }
      @Override public int getMinY() { return -64; }
      @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    }
    SurfaceWorld world = new SurfaceWorld();
    BlockPos pos = new BlockPos(0, 0, 0);
    world.blocks.put(pos, Blocks.STONE.defaultBlockState());
    // Samples at horizontal (0.25, 0.25) from height 1, exactly the top of the stone block at the
    // origin.
    GroundSurface.Surface stone = GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75);
    check(stone != null && stone.position().y == 1.0 && stone.state().is(Blocks.STONE)
        && stone.block().equals(pos), "Ground impact samples the actual solid block and top position");
    // x = 1.25 lies over block (1, 0, 0), which is air.
    check(GroundSurface.find(world, 1.25, 0.25, 1, 0.55, 0.75) == null,
        "Impact has no surface over air");
    // Starting two blocks above the top must find nothing, with either method.
    check(GroundSurface.find(world, 0.25, 0.25, 3, 0.55, 0.75) == null,
        "Airborne impact cannot reach distant ground");
    check(GroundSurface.findCollision(world, 0.25, 0.25, 3, 0.55, 0.75) == null,
        "Mimicry's magical impact cannot attach to distant ground while airborne");
    // A barrier has a collision top but no debris. findCollision must still report y = 1 while
    // find returns null.
    world.blocks.put(pos, Blocks.BARRIER.defaultBlockState());
    GroundSurface.Surface collisionOnly =
        GroundSurface.findCollision(world, 0.25, 0.25, 1, 0.55, 0.75);
    check(collisionOnly != null && collisionOnly.position().y == 1.0
            && GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75) == null,
        "Mimicry samples collision tops independently of block debris eligibility while Roland terrain effects retain their filter");
    // A bottom slab's top face is at half height, 0.5.
    world.blocks.put(pos, Blocks.STONE_SLAB.defaultBlockState());
    GroundSurface.Surface slab = GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75);
    check(slab != null && slab.position().y == 0.5, "Bottom slab emits from half height");
    world.blocks.put(pos, Blocks.STONE_SLAB.defaultBlockState()
        .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
    check(GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75).position().y == 1.0,
        "Top slab emits from full top height");
    // East-facing stairs have their full-height step on the east half (x 0.5 to 1). So x = 0.75
    // must read 1.0 and x = 0.25 must read 0.5, not the block's overall top.
    world.blocks.put(pos, Blocks.STONE_STAIRS.defaultBlockState()
        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
    GroundSurface.Surface stairLow = GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75);
    GroundSurface.Surface stairHigh = GroundSurface.find(world, 0.75, 0.25, 1, 0.55, 0.75);
    check(stairLow != null && stairHigh != null && stairLow.position().y == 0.5
            && stairHigh.position().y == 1.0,
        "Stair sampling respects the exact horizontal location, not the block bounding-box maximum");

    // Grass above the dirt has no collision, so the sample passes through it and reports dirt.
    world.blocks.put(pos, Blocks.DIRT.defaultBlockState());
    world.blocks.put(pos.above(), Blocks.SHORT_GRASS.defaultBlockState());
    check(GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75).state().is(Blocks.DIRT),
        "Non-solid plants do not replace the ground material");
    // Water in the block above the ground makes both methods return null.
    world.blocks.put(pos.above(), Blocks.WATER.defaultBlockState());
    check(GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75) == null,
        "Water prevents a submerged dry-ground impact");
    check(GroundSurface.findCollision(world, 0.25, 0.25, 1, 0.55, 0.75) == null,
        "Magical ground paint also refuses to appear under a water surface");
    // With stone in the block above, the sample start y = 1 is inside a solid block, so no surface
    // is returned.
    world.blocks.put(pos.above(), Blocks.STONE.defaultBlockState());
    check(GroundSurface.find(world, 0.25, 0.25, 1, 0.55, 0.75) == null,
        "Sampling from inside a tall obstacle does not spawn dust inside it");

    world.blocks.clear();
    // The sample (-0.25, -0.25) lies in block column x -1 to 0, z -1 to 0. Rounding toward zero
    // would pick column 0 and miss the deepslate, whose top is at y = -1.
    BlockPos negative = new BlockPos(-1, -2, -1);
    world.blocks.put(negative, Blocks.DEEPSLATE.defaultBlockState());
    GroundSurface.Surface underground =
        GroundSurface.find(world, -0.25, -0.25, -1, 0.55, 0.75);
    check(underground != null && underground.block().equals(negative) && underground.position().y == -1.0,
        "Impact sampling handles negative world coordinates");

    // Backed by an unpooled Netty buffer that must be released; the finally below does that.
    RegistryFriendlyByteBuf buf =
        new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
    try {
      // Valid radii up to 15; the loop below shows that the next double above 15 is already
      // rejected.
      for (double radius : new double[] {3.0, 8.0, 10.0, 15.0}) {
        // Clearing resets both indices, so each encode and decode reuses the same buffer from the
        // start.
        buf.clear();
        GroundImpactNetwork.Burst event = new GroundImpactNetwork.Burst(
            Identifier.parse("carmen:wheels_slam"), level.dimension().identifier(),
            new Vec3(-4.25, 65.5, 8.75), -135.0F, radius, 123_456L, level.getGameTime());
        GroundImpactNetwork.Burst.CODEC.encode(buf, event);
        check(event.equals(GroundImpactNetwork.Burst.CODEC.decode(buf)),
            "Impact payload preserves every field through ordinary and maximum charged radii: " + radius);
      }
      // Math.nextUp(15.0) is the smallest double above 15, and NaN is not finite. The constructor
      // and the decoder must each throw IllegalArgumentException for both.
      for (double invalidRadius : new double[] {Math.nextUp(15.0D), Double.NaN}) {
        boolean rejected = false;
        try {
          new GroundImpactNetwork.Burst(Identifier.parse("carmen:old_boys_slam"),
              level.dimension().identifier(), Vec3.ZERO, 0.0F, invalidRadius, 0L,
              level.getGameTime());
        } catch (IllegalArgumentException expected) {
          rejected = true;
        }
        check(rejected,
            "Impact event rejects an out-of-range or non-finite radius: " + invalidRadius);
        buf.clear();
        // The raw fields are written in the order of the constructor's arguments, without going
        // through the constructor, so decode's own radius check is what gets tested.
        buf.writeIdentifier(Identifier.parse("carmen:old_boys_slam"));
        buf.writeIdentifier(level.dimension().identifier());
        buf.writeDouble(0);
        buf.writeDouble(0);
        buf.writeDouble(0);
        buf.writeFloat(0);
        buf.writeDouble(invalidRadius);
        buf.writeLong(0);
        buf.writeLong(level.getGameTime());
        rejected = false;
        try {
          GroundImpactNetwork.Burst.CODEC.decode(buf);
        } catch (IllegalArgumentException expected) {
          rejected = true;
        }
        check(rejected,
            "Impact payload decode rejects an out-of-range or non-finite radius: " + invalidRadius);
      }
    } finally {
      buf.release();
    }
    // Looks the dust type up in the server-side registry and expects the key carmen:ground_dust.
    check(BuiltInRegistries.PARTICLE_TYPE.getKey(ModParticles.GROUND_DUST.get())
            .equals(Identifier.parse("carmen:ground_dust")),
        "Shared dust type registers on dedicated server without loading client classes");
  }

  /**
   * Checks the Wheels sweep and slam on a stone floor: hit timing, damage, ranges, cancellation,
   * agility scaling, snapshot codecs and input validation.
   */
  void verifyWheelsCombat(ServerLevel level) {
    // denyVision forces a failed line-of-sight check. charge sets the attack-strength ticker far
    // past any cooldown, so the strength scale reads 1.
    class CombatPlayer extends FakePlayer {
      boolean denyVision;

      CombatPlayer() {
        super(level, new GameProfile(UUID.randomUUID(), "[PM-Wheels]"));
      }

      void charge() {
        this.attackStrengthTicker = 1000;
      }

      @Override public boolean hasLineOfSight(Entity entity) {
        return !this.denyVision && super.hasLineOfSight(entity);
      }
    }
    CombatPlayer p = new CombatPlayer();
    ArrayList<Cow> targets = new ArrayList<>();
    double y = level.getMaxY() - 16;
    // Keeps the original states of the 14 by 19 block layer under the fixtures, in insertion
    // order, so the finally block can put each one back.
    LinkedHashMap<BlockPos, BlockState> groundBlocks = new LinkedHashMap<>();
    for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-6, (int) y - 1, -6),
        new BlockPos(7, (int) y - 1, 12))) {
      level.getChunkAt(pos);
      groundBlocks.put(pos.immutable(), level.getBlockState(pos));
    }
    // The list order sets the indices used below: 0 front, 1 second, 2 back, 3 slamOnly, 4 beyond
    // the slam, 5 the corner, 6 elevated.
    double[][] positions = new double[][] {
        {0.5, y, 2.0},   // directly forward
        {1.5, y, 4.5},   // front boundary
        {0.5, y, -4.0},  // rear
        {0.5, y, 9.5},   // beyond sweep radius, within ordinary slam range
        {0.5, y, 11.5},  // beyond the slam radius
        {4.9, y, 9.9},   // corner outside the slam circle
        {0.5, y + 4.0, 2.0}  // elevated, within the vertical blade reach
    };
    // For each yaw the slam center must sit five blocks ahead of the origin, with a radius of
    // five, the same point used for damage and for the particle event.
    MeleeRange slam = WheelsWeaponActions.SLAM;
    for (float yaw : new float[] {0, 45, 90, 180, -90}) {
      Vec3 facing = MeleeRange.forward(yaw);
      Vec3 origin = new Vec3(0.5, y, 0.5);
      check(slam.center(origin, facing).distanceTo(origin.add(facing.scale(5.0))) < 1.0E-8
                && slam.radius() == 5.0,
            "Slam damage and particle event use the same five-block forward center: " + yaw);
    }
    try {
      // Every recorded floor block becomes stone; the finally block restores the saved states.
      groundBlocks.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState()));
      p.setPos(0.5, y, 0.5);
      p.setYRot(0);
      p.setOnGround(true);
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
      for (double[] position : positions) {
        level.getChunkAt(BlockPos.containing(position[0], position[1], position[2]));
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        target.setPos(position[0], position[1], position[2]);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        target.setHealth(200);
        targets.add(target);
        check(level.addFreshEntity(target), "Range test target enters world query");
      }
      Cow front = targets.get(0);
      Cow second = targets.get(1);
      Cow back = targets.get(2);
      Cow slamOnly = targets.get(3);
      check(level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(10)).contains(front),
          "Test targets are visible to server range queries");
      float full = front.getHealth();
      // After charge, a vanilla attack must neither damage the cow nor reset the attack-strength
      // scale below 1.
      p.charge();
      p.attack(front);
      check(front.getHealth() == full && p.getAttackStrengthScale(0.5F) == 1.0F,
          "Vanilla click is blocked before damage and cooldown reset");

      // Expected hit times. The sweep hit is its retimed marker mapped through the sweep stage's
      // time map. The slam hit is the transfer point in the sweep clock plus the slam stage's
      // elapsed time from transfer to its hit marker.
      WheelsAttackDefinition wheelsDefinition = WheelsAttackDefinition.INSTANCE;
      double sweepSeconds = WheelsAttackDefinition.SWEEP.timeMap()
          .elapsedSeconds(wheelsDefinition.retime(wheelsDefinition.sweepHitSeconds()));
      double branchSeconds = WheelsAttackDefinition.SWEEP.timeMap()
          .elapsedSeconds(wheelsDefinition.retime(wheelsDefinition.transferSeconds()));
      double slamSeconds = branchSeconds + WheelsAttackDefinition.SLAM.timeMap().elapsedSeconds(
          wheelsDefinition.retime(wheelsDefinition.slamHitSeconds())
              - wheelsDefinition.retime(wheelsDefinition.transferSeconds()));
      // Rounded up to whole ticks: a marker between two ticks resolves on the first tick at or
      // after it, which the checks at sweepTick - 1 and sweepTick confirm.
      double sweepTick = Math.ceil(sweepSeconds * 20.0);
      double slamTick = Math.ceil(slamSeconds * 20.0);
      double start = level.getGameTime();
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      ActionController.advance(p, start + sweepTick - 1);
      check(front.getHealth() == full && second.getHealth() == full, "Preparation has no damage");
      ActionController.advance(p, start + sweepTick);
      // Both the forward cow and the boundary cow take the full charged sweep damage of 20.
      check(front.getHealth() == full - 20 && second.getHealth() == full - 20,
          "Single delayed sweep uses full charge for every target: " + front.getHealth() + ", " + second.getHealth());
      check(back.getHealth() == full && slamOnly.getHealth() == full,
          "Sweep excludes rear and beyond radius");
      // A vanilla click plus one more tick after the hit must leave both cows at full minus 20.
      p.attack(front);
      ActionController.advance(p, start + sweepTick + 1);
      check(front.getHealth() == full - 20 && second.getHealth() == full - 20,
          "Repeated ticks and vanilla clicks add no damage");

      // Presses at the branch point and one tick later must leave the snapshot exactly equal, so
      // no slam is scheduled late.
      double branch = start + branchSeconds * 20.0;
      ActionNetwork.State beforeRecovery = ActionController.snapshot(p);
      ActionInput press = new ActionInput(ActionInput.Button.ATTACK, true);
      ActionController.input(p, press, branch);
      ActionController.input(p, press, branch + 1.0);
      check(beforeRecovery.equals(ActionController.snapshot(p)),
          "Branch and recovery clicks cannot schedule a late Wheels slam");
      // Rebuilds the timeline the way an observer would, from the snapshot's start ticks and
      // speed. Just past the transfer point the local clock keeps running and the pose weight
      // stays 1.
      ActionTimeline singleClock = ActionTimeline.restore(WheelsAttackDefinition.ACTION,
          beforeRecovery.starts(), beforeRecovery.speed());
      check(singleClock.seconds(branch + 1.0)
              > wheelsDefinition.retime(wheelsDefinition.transferSeconds())
              && singleClock.weight(branch + 1.0) == 1.0F,
          "Authoritative single sweep continues moving through its own recovery");
      // Tick where the single sweep stage ends; the snapshot must exist 0.001 before it and be
      // gone 0.001 after it.
      double singleEnd = singleClock.stageTick(0, WheelsAttackDefinition.SWEEP.duration());
      ActionController.advance(p, singleEnd - 0.001);
      check(ActionController.snapshot(p) != null, "Single sweep retains authority throughout recovery");
      ActionController.advance(p, singleEnd + 0.001);
      check(ActionController.snapshot(p) == null,
          "Single sweep ends without an added waiting phase");
      ActionController.advance(p, start + slamTick + 1);
      check(slamOnly.getHealth() == full, "One press never causes a slam");
      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      p.charge();
      // The first press starts the sweep and the second buffers the slam; the third is extra and
      // must not add a second slam.
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      // After the sweep hit, cooldowns are cleared and the charge refilled, so the slam's damage
      // is measured on its own.
      ActionController.advance(p, start + sweepTick);
      for (Cow target : targets) {
        target.invulnerableTime = 0;
      }
      p.charge();
      ActionController.advance(p, start + slamTick - 1);
      check(slamOnly.getHealth() == full, "Slam waits until the blade reaches the bottom");
      ActionController.advance(p, start + slamTick);
      // Front and second take 20 from the sweep plus 30 from the slam, 50 in total. slamOnly, 4
      // blocks from the slam center at z 5.5, takes only the 30.
      check(front.getHealth() == full - 50 && second.getHealth() == full - 50
              && slamOnly.getHealth() == full - 30,
          "Slam resolves once around the forward landing point");
      // The rear cow, the cow at z 11.5 (6 from the center) and the corner cow stay full. The
      // elevated cow misses the sweep but takes the slam's 30.
      check(back.getHealth() == full && targets.get(4).getHealth() == full
              && targets.get(5).getHealth() == full
              && targets.get(6).getHealth() == full - 30,
          "Ground shock excludes rear/corners while the vertical blade reaches the elevated target");
      ActionController.advance(p, start + slamTick + 1);
      check(slamOnly.getHealth() == full - 30,
          "Extra queued click and repeated slam tick cannot duplicate damage");
      ActionController.cancel(p);

      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      // Swapping to a stick before the sweep marker must drop the pending hit.
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
      ActionController.advance(p, start + sweepTick);
      check(front.getHealth() == full, "Switching weapon cancels pending damage");

      p.charge();
      // A stick has no damage modifier, so this ordinary hit deals the player's base 1.
      p.attack(front);
      check(front.getHealth() == full - 1, "Ordinary weapon attacks are unaffected");
      front.setHealth(full);
      front.invulnerableTime = 0;
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
      // The hand is refilled with a new stack of the same item; the stack swap alone must cancel
      // the attack begun with the old stack.
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
      ActionController.advance(p, start + sweepTick);
      check(front.getHealth() == full, "Replacing with a different Wheels stack cancels old attack");

      p.charge();
      // Line of sight is denied for the whole swing, so no target can take range damage.
      p.denyVision = true;
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      ActionController.advance(p, start + sweepTick);
      check(front.getHealth() == full, "Obstructed line of sight rejects range damage");
      ActionController.cancel(p);
      p.denyVision = false;

      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      // Swimming counts as an ineligible pose and must cancel the pending hit.
      p.setSwimming(true);
      ActionController.advance(p, start + sweepTick);
      check(front.getHealth() == full, "Ineligible movement cancels pending damage");
      p.setSwimming(false);

      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      // The death event is posted straight to the event bus, without killing the player, and must
      // clear the queued hit.
      NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, p.damageSources().generic()));
      ActionController.advance(p, start + sweepTick);
      check(front.getHealth() == full, "Death event clears queued damage");

      // Facing (0.707, 0, -0.707). The box's nearest corner (-3.83, -0.17) is about 3.8 blocks
      // away, well inside the circle, but every corner has a negative dot product with the facing,
      // so the whole box is behind the sector's front plane.
      Vec3 origin = new Vec3(0, y, 0);
      Vec3 diagonal = new Vec3(Math.sqrt(0.5), 0, -Math.sqrt(0.5));
      check(!WheelsWeaponActions.SWEEP.contains(
              new AABB(-5, y, -4.166667, -3.833333, y + 1, -0.166667), origin, diagonal),
          "Diagonal sector rejects circle intersection that lies entirely behind its front plane");
      // A box reaching from z 4.9 to 5.5 touches the 5-block radius and is included; starting at
      // 5.01 it lies wholly beyond and is excluded.
      check(WheelsWeaponActions.SWEEP.contains(new AABB(-0.2, y, 4.9, 0.2, y + 1, 5.5), origin, new Vec3(0, 0, 1)),
          "Large target touching the radius is included");
      check(!WheelsWeaponActions.SWEEP.contains(new AABB(-0.2, y, 5.01, 0.2, y + 1, 5.5), origin, new Vec3(0, 0, 1)),
          "Target wholly beyond radius is excluded");

      // Gives the player 100 fragments, buys both basic enhancements and applies them. Attack
      // speed reads 4.8, the vanilla player base of 4 times 1.2.
      CallOfCarmenPlayerData data =
          CurrencyManager.add(CallOfCarmenPlayerData.empty(), "carmen:light_fragment", 100L);
      data = SkillManager.purchase(CatalogLoader.current(), data, "carmen:basic_physical_enhancement").data();
      data = SkillManager.purchase(CatalogLoader.current(), data, "carmen:basic_agility_enhancement").data();
      PlayerDataManager.set(p, data);
      AbilityManager.refresh(p);
      check(Math.abs(p.getAttributeValue(Attributes.ATTACK_SPEED) - 4.8) < 1.0E-6,
          "Existing agility supplies the common action multiplier");
      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      p.charge();
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      // Agility's 1.2 shortens both marker times, so each is recomputed as the ceiling of seconds
      // times 20 divided by 1.2.
      double agileSweepTick = Math.ceil(sweepSeconds * 20.0 / 1.2);
      double agileSlamTick = Math.ceil(slamSeconds * 20.0 / 1.2);
      ActionController.advance(p, start + agileSweepTick - 1);
      check(front.getHealth() == full, "Agility does not deal damage before accelerated marker");
      ActionController.advance(p, start + agileSweepTick);
      // Physical enhancement raises the sweep's 20 to 24.
      check(Math.abs(front.getHealth() - (full - 24)) < 1.0E-5
              && Math.abs(second.getHealth() - (full - 24)) < 1.0E-5,
          "Agility advances hit timing and physical enhancement still scales actual damage");
      // Agility is removed between the two stages. The slam must still land at the agile tick,
      // with 30 raised to 36 by the remaining physical enhancement.
      p.removeEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT);
      p.charge();
      for (Cow target : targets) {
        target.invulnerableTime = 0;
      }
      ActionController.advance(p, start + agileSlamTick - 1);
      check(slamOnly.getHealth() == full, "Accelerated slam remains pending before its marker");
      ActionController.advance(p, start + agileSlamTick);
      check(Math.abs(slamOnly.getHealth() - (full - 36)) < 1.0E-5,
          "Second stage retains captured speed after effect changes");
      ActionController.cancel(p);

      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      // The two cows swap places after the press; only their positions at the hit tick decide
      // which one is struck.
      front.setPos(0.5, y, 8);
      second.setPos(1.5, y, 2);
      p.charge();
      ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
      front.setPos(0.5, y, 2);
      second.setPos(1.5, y, 8);
      ActionController.advance(p, start + sweepTick);
      check(front.getHealth() < full && second.getHealth() == full,
          "Entering/leaving range before impact changes hit result");
      ActionController.cancel(p);

      RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
      try {
        ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
        ActionNetwork.State packet = ActionController.snapshot(p);
        // The snapshot from the first press must decode back to an equal value.
        ActionNetwork.State.CODEC.encode(buf, packet);
        check(packet.equals(ActionNetwork.State.CODEC.decode(buf)),
            "Combat snapshot round trip preserves identity, dimension, phases and speed");
        ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, false));
        check(packet.equals(ActionController.snapshot(p)),
            "Release does not interrupt the existing finite Wheels swing");
        ActionController.input(p, new ActionInput(ActionInput.Button.USE, true));
        check(packet.equals(ActionController.snapshot(p)),
            "Unregistered right action leaves the left action unchanged");
        // A second press keeps the instance id, raises the revision and adds a second start tick.
        ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
        ActionNetwork.State continued = ActionController.snapshot(p);
        check(continued.instance() == packet.instance()
                && continued.revision() > packet.revision() && continued.starts().size() == 2,
            "Continuation updates the same action instance with a second scheduled stage");
        ActionTimeline observer = ActionTimeline.restore(
            WheelsAttackDefinition.ACTION, continued.starts(), continued.speed());
        // Just before the second start tick the observer reports the sweep; from that tick it
        // reports the slam, with its local clock at zero.
        check(observer.stageId(continued.starts().get(1) - 0.001).equals("sweep")
                && observer.stageId(continued.starts().get(1)).equals("slam")
                && Math.abs(observer.seconds(continued.starts().get(1))) < 1.0E-8,
            "Future continuation snapshot selects the correct independent attack and local clock");
        buf.clear();
        ActionNetwork.State.CODEC.encode(buf, continued);
        check(continued.equals(ActionNetwork.State.CODEC.decode(buf)),
            "Generic payload round trip preserves a buffered continuation");

        buf.clear();
        ActionNetwork.Request released = new ActionNetwork.Request(
            new ActionInput(ActionInput.Button.ATTACK, false));
        ActionNetwork.Request.CODEC.encode(buf, released);
        check(released.equals(ActionNetwork.Request.CODEC.decode(buf)),
            "Input protocol preserves button and release intent");
        buf.clear();
        // An out-of-range button index of 99 followed by a pressed flag must fail in decode,
        // before the request reaches any handler.
        buf.writeVarInt(99);
        buf.writeBoolean(true);
        boolean invalidInput = false;
        try {
          ActionNetwork.Request.CODEC.decode(buf);
        } catch (IllegalArgumentException expected) {
          invalidInput = true;
        }
        check(invalidInput, "Unknown input button rejected before dispatch");
        boolean oversized = false;
        try {
          // A schedule of 33 start ticks must be refused when the state is built.
          new ActionNetwork.State(packet.player(), packet.dimension(), packet.weapon(),
              packet.action(), packet.instance(), packet.revision(),
              Collections.nCopies(33, 1.0D), 1.0);
        } catch (IllegalArgumentException expected) {
          oversized = true;
        }
        check(oversized, "Action schedule has a bounded payload size");

        ActionController.cancel(p);
        check(ActionController.snapshot(p) == null,
            "Cancellation removes the authoritative action instance");
        // After cancel, a new press gets a larger instance id than the cancelled one.
        ActionController.input(p, new ActionInput(ActionInput.Button.ATTACK, true));
        check(ActionController.snapshot(p).instance() > packet.instance(),
            "A restarted action has a fresh identity");
        // Every weapon item in the map must resolve to a registered action set.
        check(ModItems.ROLAND_WEAPONS.values().stream()
                .allMatch(item -> WeaponActionRegistry.find(new ItemStack(item.get())) != null),
            "All nine weapon sets bind their custom attacks, including Durandal");
      } finally {
        buf.release();
      }
    } finally {
      // The floor states are written back after the cows are gone, in the order they were
      // recorded.
      ActionController.cancel(p);
      for (Cow target : targets) {
        target.discard();
      }
      groundBlocks.forEach((pos, state) -> level.setBlockAndUpdate(pos, state));
      AbilityManager.logout(p);
      PlayerDataManager.forget(p);
      p.discard();
    }
  }

  /**
   * Runs two other range verifiers and the aimed-sweep checks, then tests the Crystal cut wedge
   * with fixed boxes. Yaw 0 faces +z in Minecraft.
   */
  void verifyPairedRange(ServerLevel level) {
    new RuntimeArgaliaPhaseTwoRangeVerification(report).verify();
    new RuntimeSwingVerification(report).verify(level);
    verifyAimedSweeps(level);
    double y = level.getMaxY() - 16;
    MeleeRange range = CrystalWeaponActions.CUT;
    Vec3 origin = new Vec3(0, y, 0);
    Vec3 forward = MeleeRange.forward(0);
    // The point (2.5, 1.5) in this box is 59 degrees off +z and 2.92 blocks away, so it lies
    // inside the 120-degree wedge, while the box's nearest point (2.5, 1.2) is about 64 degrees
    // off.
    check(range.contains(new AABB(2.5, y, 1.2, 2.7, y + 1, 1.7), origin, forward),
        "120-degree wedge includes a box crossing its edge even when the nearest point is outside");
    // The box's least-angled point (2.5, 1.3) is about 62.5 degrees off +z, outside the 60-degree
    // half-angle on every side.
    check(!range.contains(new AABB(2.5, y, 1.0, 2.7, y + 1, 1.3), origin, forward),
        "120-degree wedge excludes a nearby box wholly outside the angle");
    check(!range.contains(new AABB(2.8, y, 1.2, 3.0, y + 1, 1.8), origin, forward),
        "Separate circle and angle overlap cannot falsely include a box whose clipped portion is beyond radius");
    // The near face at z 2.9 lies inside the three-block radius and the one at 3.01 just beyond
    // it, so the box's own distance sets the result, not its center.
    check(range.contains(new AABB(-0.1, y, 2.9, 0.1, y + 1, 3.2), origin, forward)
            && !range.contains(new AABB(-0.1, y, 3.01, 0.1, y + 1, 3.2), origin, forward),
        "Crystal uses actual bounding-box distance at the three-block boundary");
    // At every yaw a point 2.5 ahead must be inside, and a point turned 80 degrees away must be
    // outside the 60-degree half-angle.
    for (float yaw : new float[] {-135, -90, -45, 0, 45, 90, 135, 180}) {
      Vec3 facing = MeleeRange.forward(yaw);
      Vec3 side = MeleeRange.forward(yaw + 80);
      Vec3 point = origin.add(facing.scale(2.5));
      Vec3 flank = origin.add(side.scale(2.5));
      check(range.contains(new AABB(point, point.add(0.001, 0.001, 0.001)), origin, facing)
              && !range.contains(new AABB(flank, flank.add(0.001, 0.001, 0.001)), origin, facing),
          "Sector rotates with player facing: " + yaw);
    }
  }

  /**
   * Builds aimed sweep volumes for several yaw and pitch pairs, checks sample points in each
   * volume's own frame, then runs the real melee resolver while looking straight up.
   */
  private void verifyAimedSweeps(ServerLevel level) {
    MeleeRange range = CrystalWeaponActions.CUT;
    Vec3 eye = new Vec3(0.5, level.getMaxY() - 16, 0.5);
    for (float yaw : new float[] {0, 47, 135}) {
      for (float pitch : new float[] {-90, -60, 0, 45, 90}) {
        SweepVolume volume = SweepVolume.at(range, eye, yaw, pitch);
        // Each sample is {distance, angle in the sweep plane, offset along the normal, 1 if
        // inside}. The pairs 2.5/3.02, 59/61 degrees and 0.49/0.52 bracket a three-block radius, a
        // 60-degree half-angle and a half-thickness of 0.5.
        for (double[] sample : new double[][] {
            {2.5, 0, 0, 1}, {3.02, 0, 0, 0}, {2.5, 59, 0, 1}, {2.5, 61, 0, 0},
            {2.0, 0, 0.49, 1}, {2.0, 0, 0.52, 0}, {2.0, 0, -0.49, 1}, {2.0, 0, -0.52, 0},
            {2.0, 180, 0, 0}
        }) {
          double angle = Math.toRadians(sample[1]);
          // Built from the volume's own forward, right and normal vectors, so the same samples
          // test every yaw and pitch.
          Vec3 point = eye.add(volume.forward().scale(sample[0] * Math.cos(angle)))
              .add(volume.right().scale(sample[0] * Math.sin(angle)))
              .add(volume.normal().scale(sample[2]));
          AABB box = new AABB(point, point).inflate(1.0E-3);
          check(volume.contains(box) == (sample[3] == 1.0),
              "Aimed sweep radius, angle and one-block thickness: " + yaw + "/" + pitch + "/" + Arrays.toString(sample));
          if (sample[3] == 1.0) {
            // Every point the exact test accepts must also pass the coarse bounds test.
            check(volume.bounds().intersects(box), "Aimed broadphase includes tilted sector");
          }
        }
      }
    }
    // The same partial-angle boxes as the flat wedge tests, now through the aimed volume at pitch
    // 0.
    SweepVolume flat = SweepVolume.at(range, Vec3.ZERO, 0, 0);
    check(flat.contains(new AABB(2.5, -0.2, 1.2, 2.7, 0.2, 1.7))
            && !flat.contains(new AABB(2.8, -0.2, 1.2, 3.0, 0.2, 1.8)),
        "Aimed sector retains partial angular overlap without independent radius/angle false positives");
    // Pitch -90 looks straight up. A broad thin slab two blocks overhead must meet the vertical
    // sweep, while a small box two blocks ahead at eye level lies outside it.
    SweepVolume up = SweepVolume.at(range, Vec3.ZERO, 0, -90);
    check(up.contains(new AABB(-4, 2, -1, 4, 2.1, 1))
            && !up.contains(new AABB(-0.1, -0.1, 2, 0.1, 0.1, 2.1)),
        "Vertical sweep intersects broad box faces but rejects the old horizontal front");

    class AimPlayer extends FakePlayer {
      AimPlayer() { super(level, new GameProfile(UUID.randomUUID(), "[Sweep-Aim]")); }
      void charge() { this.attackStrengthTicker = 1000; }
    }
    AimPlayer player = new AimPlayer();
    ArrayList<Cow> targets = new ArrayList<>();
    try {
      // Eye height for a standing player is 1.62, so this puts the eye exactly on eye.
      player.setPos(eye.subtract(0, 1.62, 0));
      player.setYRot(0);
      player.setXRot(-90);
      // One cow sits two blocks above the eye and one two blocks ahead at foot level.
      for (Vec3 point : List.of(player.getEyePosition().add(0, 2, 0), player.position().add(0, 0, 2))) {
        level.getChunkAt(BlockPos.containing(point));
        Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        cow.setPos(point);
        cow.setNoAi(true);
        cow.setNoGravity(true);
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        cow.setHealth(100);
        targets.add(cow);
        check(level.addFreshEntity(cow), "Aimed sweep target enters real query");
      }
      player.charge();
      // Calls the resolver directly while the player looks up; only the overhead cow may lose
      // health.
      MeleeResolver.resolve(player, range, () -> true, 10);
      check(targets.get(0).getHealth() < 100 && targets.get(1).getHealth() == 100,
          "Actual melee resolver looking up hits overhead and leaves horizontal-front target unharmed");
    } finally {
      targets.forEach(Entity::discard);
      player.discard();
    }
  }

  /**
   * Runs the paired cut checks for one weapon id. Non-Zelkova weapons deal 10 and 10, Zelkova 12
   * and 14, and Ranga adds an 18-damage third stage.
   */
  void verifyPairedCutCombat(ServerLevel level, String weaponId) {
    boolean ranga = weaponId.equals("ranga_workshop");
    float firstDamage = weaponId.equals("zelkova_workshop") ? 12 : 10;
    float secondDamage = weaponId.equals("zelkova_workshop") ? 14 : 10;
    float pairedDamage = firstDamage + secondDamage;
    float cycleDamage = pairedDamage + (ranga ? 18 : 0);
    // Each stage spans 12 unscaled ticks, so a cycle is 24 ticks, or 36 for Ranga.
    // finalStageOffset moves the final-stage clicks into that third stage.
    int stagesPerCycle = ranga ? 3 : 2;
    double cycleTicks = stagesPerCycle * 12;
    double finalStageOffset = ranga ? 12 : 0;

    class CombatPlayer extends FakePlayer {
      boolean denyVision;
      CombatPlayer() {
        super(level, new GameProfile(UUID.randomUUID(), "[PM-PairedCut]"));
      }
      void charge() { this.attackStrengthTicker = 1000; }
      @Override public boolean hasLineOfSight(Entity entity) {
        return !this.denyVision && super.hasLineOfSight(entity);
      }
    }
    CombatPlayer player = new CombatPlayer();
    ArrayList<Cow> targets = new ArrayList<>();
    double y = level.getMaxY() - 16;
    try {
      player.setPos(0.5, y, 0.5);
      player.setYRot(0);
      player.setOnGround(true);
      ItemStack gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
      player.setItemInHand(InteractionHand.OFF_HAND, gloves);
      player.setItemInHand(InteractionHand.MAIN_HAND,
          new ItemStack(ModItems.ROLAND_WEAPONS.get(weaponId).get()));
      // Index 0 is 2 ahead; 1 is ahead and slightly to the side; 2 is on the flank; 3 is behind; 4
      // is 3.7 blocks ahead, beyond the cut radius but used for Ranga's thrust.
      for (double[] p : new double[][] {{0.5, y, 2.5}, {ranga ? 1.5 : 1.3, y, 2.3}, {3.0, y, 0.7},
          {0.5, y, -2.0}, {0.5, y, 4.2}}) {
        level.getChunkAt(BlockPos.containing(p[0], p[1], p[2]));
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        target.setPos(p[0], p[1], p[2]);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        target.setHealth(200);
        targets.add(target);
        check(level.addFreshEntity(target), "Crystal target enters server query");
      }
      float full = targets.getFirst().getHealth();
      double start = level.getGameTime();
      // Every scheduled time below is divided by this, so Crystal's 1.2 speed compresses the whole
      // timeline.
      double baseSpeed = weaponId.equals("crystal_atelier") ? 1.2 : 1.0;
      ActionInput press = new ActionInput(ActionInput.Button.ATTACK, true);
      ActionInput release = new ActionInput(ActionInput.Button.ATTACK, false);
      player.charge();
      player.attack(targets.getFirst());
      check(targets.getFirst().getHealth() == full, "Crystal blocks immediate vanilla damage");

      // The first-blade marker lies between 7 and 8 scaled ticks; a release does not cancel the
      // swing.
      ActionController.input(player, press);
      ActionController.input(player, release);
      ActionController.advance(player, start + 7 / baseSpeed);
      check(targets.stream().allMatch(t -> t.getHealth() == full),
          "Crystal preparation and release cause no premature damage");
      ActionController.advance(player, start + 8 / baseSpeed);
      check(targets.get(0).getHealth() == full - firstDamage
              && targets.get(1).getHealth() == full - firstDamage,
          "First blade resolves exactly one shared-charge attack per target");
      check(targets.subList(2, 5).stream().allMatch(t -> t.getHealth() == full),
          "Cut excludes flank, rear and beyond radius");
      ActionNetwork.State solo = ActionController.snapshot(player);
      // Presses at 12 and 14 come after the solo blade's window. Instance, start count and
      // revision must all stay unchanged.
      ActionController.input(player, press, start + 12 / baseSpeed);
      ActionController.input(player, press, start + 14 / baseSpeed);
      ActionNetwork.State recovering = ActionController.snapshot(player);
      check(recovering.instance() == solo.instance() && recovering.starts().size() == 1
              && recovering.revision() == solo.revision(),
          "Late paired-cut inputs cannot interrupt solo recovery or synchronize an unrequested second hand");
      // Without a second press the action ends between 18.99 and 19.01 scaled ticks.
      ActionController.advance(player, start + 18.99 / baseSpeed);
      check(ActionController.snapshot(player) != null, "Single cut stays active through its natural recovery");
      ActionController.advance(player, start + 19.01 / baseSpeed);
      check(ActionController.snapshot(player) == null,
          "Single cut ends without a continuation wait");
      ActionController.advance(player, start + 80 / baseSpeed);
      check(targets.getFirst().getHealth() == full - firstDamage,
          "Single press never attacks with the second blade");

      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      player.charge();
      // Press, release, press, press: the second press buffers the second blade, and the extra
      // press must not add a third entry.
      ActionController.input(player, press);
      ActionController.input(player, release);
      ActionController.input(player, press);
      ActionController.input(player, press);

      ActionNetwork.State state = ActionController.snapshot(player);
      ActionDefinition expectedAction = switch (weaponId) {
        case "crystal_atelier" -> CrystalAttackDefinition.ACTION;
        case "zelkova_workshop" -> ZelkovaWeaponActions.ACTION;
        case "ranga_workshop" -> RangaWeaponActions.ACTION;
        default -> throw new IllegalArgumentException("Unknown paired weapon: " + weaponId);
      };
      check(state.weapon().equals(weaponId) && state.action().equals(expectedAction.id()),
          "Shared clips preserve distinct synchronized weapon and action identities: " + weaponId);
      // Zelkova must share Crystal's stage timing and markers exactly; Ranga has a different third
      // stage and is skipped.
      if (!ranga) {
        List<ActionDefinition.Stage> expectedStages = CrystalAttackDefinition.ACTION.stages();
        for (int i = 0; i < expectedStages.size(); i++) {
          ActionDefinition.Stage actual = expectedAction.stages().get(i);
          ActionDefinition.Stage expected = expectedStages.get(i);
          check(actual.duration() == expected.duration()
                  && actual.startSeconds() == expected.startSeconds()
                  && actual.continueSeconds() == expected.continueSeconds()
                  && actual.returnSeconds() == expected.returnSeconds()
                  && actual.markers().equals(expected.markers()),
              "Paired weapon retains its timing: " + weaponId);
        }
      }
      check(expectedAction.bufferRepeat() && expectedAction.stages().stream().map(s -> s.id()).toList()
              .equals(weaponId.equals("ranga_workshop")
                  ? List.of("claw_swipe", "dagger_sweep", "dagger_thrust")
                  : List.of("main_cut", "free_cut")),
          "Server synchronizes the correct attack order: " + weaponId);
      check(expectedAction.baseSpeed() == baseSpeed && Math.abs(state.speed() - baseSpeed) < 1.0E-8,
          "The server captures the per-weapon multiplier once: " + weaponId);
      check(state.starts().size() == 2 && state.revision() == 1,
          "Only one pending second blade is buffered");
      // The first blade lands at 8. Cooldowns and charge are then reset so the second blade, whose
      // stage starts at 12 and whose marker is at 12 + 8 = 20, is measured on its own.
      ActionController.advance(player, start + 8 / baseSpeed);
      for (Cow target : targets) {
        target.invulnerableTime = 0;
      }
      player.charge();
      ActionController.advance(player, start + 19 / baseSpeed);
      check(targets.getFirst().getHealth() == full - firstDamage,
          "Second cut waits for its own hit time");
      ActionController.advance(player, start + 20 / baseSpeed);
      ActionController.advance(player, start + 21 / baseSpeed);
      check(targets.get(0).getHealth() == full - pairedDamage
              && targets.get(1).getHealth() == full - pairedDamage,
          "Second blade hits once without an extra vanilla sweep or duplicate buffered attack");
      check(player.getOffhandItem() == gloves, "Both blades keep the real offhand gloves untouched");
      // Without a third press, the two-stage weapons end by 24 and Ranga by 31.01, with no extra
      // damage.
      ActionController.advance(player, start + (ranga ? 31.01 : 24) / baseSpeed);
      check(ActionController.snapshot(player) == null
          && targets.getFirst().getHealth() == full - pairedDamage,
          "Two clicks end at the neutral pose without an automatic third cut");

      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      player.charge();
      // The Ranga third stage starts at 24, so the press at 13 schedules a thrust marker at 24 + 8
      // = 32.
      ActionController.input(player, press, start);
      ActionController.input(player, press, start + 1 / baseSpeed);
      ActionController.advance(player, start + 8 / baseSpeed);
      if (ranga) {
        ActionController.input(player, press, start + 13 / baseSpeed);
      }
      for (Cow target : targets) {
        target.invulnerableTime = 0;
      }
      player.charge();
      ActionController.advance(player, start + 20 / baseSpeed);
      if (ranga) {
        for (Cow target : targets) {
          target.invulnerableTime = 0;
        }
        player.charge();
        ActionController.advance(player, start + 31 / baseSpeed);
        check(targets.getFirst().getHealth() == full - pairedDamage,
            "Requested thrust waits for the third hit marker");
        ActionController.advance(player, start + 32 / baseSpeed);
        ActionController.advance(player, start + 32.1 / baseSpeed);
        // Cow 0 takes both cuts plus 18. Cow 1 takes only the cuts, since the narrow thrust misses
        // it. Cow 4 takes only the 18, and the flank and rear cows take nothing.
        check(targets.get(0).getHealth() == full - cycleDamage
                && targets.get(1).getHealth() == full - pairedDamage
                && targets.get(4).getHealth() == full - 18
                && targets.subList(2, 4).stream().allMatch(t -> t.getHealth() == full),
            "Third Ranga click deals eighteen damage in its longer, narrower cylinder instead of the sweep sector");
      }
      // The press, release and press fall inside the final stage and must queue exactly one
      // next-cycle attack, leaving both revision and start count equal to the number of stages.
      ActionController.input(player, press, start + (20 + finalStageOffset) / baseSpeed);
      ActionController.input(player, release, start + (20 + finalStageOffset) / baseSpeed);
      ActionController.input(player, press, start + (21 + finalStageOffset) / baseSpeed);
      ActionNetwork.State queued = ActionController.snapshot(player);
      check(queued.revision() == stagesPerCycle && queued.starts().size() == stagesPerCycle,
          "Final-stage clicks buffer only one next-cycle attack");
      ActionController.advance(player, start + (cycleTicks - 1) / baseSpeed);
      check(ActionController.snapshot(player).instance() == queued.instance()
          && targets.getFirst().getHealth() == full - cycleDamage,
          "Buffering never cancels the current stroke or hits early");
      // A press exactly at the cycle boundary opens a new instance starting there, with its second
      // stroke 12 scaled ticks later. For Crystal that is 24 / 1.2 = 20 and 36 / 1.2 = 30 ticks
      // after start.
      ActionController.input(player, press, start + cycleTicks / baseSpeed);
      ActionNetwork.State repeated = ActionController.snapshot(player);
      check(repeated.instance() > queued.instance() && repeated.starts().size() == 2
              && Math.abs(repeated.starts().get(0) - (start + cycleTicks / baseSpeed)) < 1.0E-8
              && Math.abs(repeated.starts().get(1) - (start + (cycleTicks + 12) / baseSpeed)) < 1.0E-8,
          "A boundary click preserves the buffered first stroke and requests the second on a fresh instance");

      for (Cow target : targets) {
        target.invulnerableTime = 0;
      }
      player.charge();
      // The repeated first stroke lands 8 ticks into the new cycle, and the second stroke 20 ticks
      // in.
      ActionController.advance(player, start + (cycleTicks + 7) / baseSpeed);
      check(targets.getFirst().getHealth() == full - cycleDamage,
          "Queued next cycle still waits for its first hit marker");
      ActionController.advance(player, start + (cycleTicks + 8) / baseSpeed);
      check(targets.getFirst().getHealth() == full - cycleDamage - firstDamage,
          "Repeated first stroke keeps its scaled interval");
      for (Cow target : targets) {
        target.invulnerableTime = 0;
      }
      player.charge();
      ActionController.advance(player, start + (cycleTicks + 20) / baseSpeed);
      check(targets.getFirst().getHealth() == full - cycleDamage - pairedDamage,
          "Repeated second stroke keeps its scaled interval");
      ActionController.advance(player, start + (cycleTicks + 40) / baseSpeed);
      check(ActionController.snapshot(player) == null
              && targets.getFirst().getHealth() == full - cycleDamage - pairedDamage,
          "Extra clicks while one repeat was pending cannot leave an unrequested attack");
      ActionController.cancel(player);

      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      // Base attack speed 16 is four times the vanilla 4, so every time is divided by 4 ×
      // baseSpeed. No cooldown is cleared between the two hits.
      player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(16);
      player.charge();
      ActionController.input(player, press, start);
      ActionController.input(player, press, start + 1 / (4 * baseSpeed));
      ActionController.advance(player, start + 8 / (4 * baseSpeed));
      player.charge();
      ActionController.advance(player, start + 20 / (4 * baseSpeed));
      check(targets.getFirst().getHealth() == full - firstDamage - secondDamage,
          "Rapid paired cuts each deal full damage through the target's hurt cooldown");
      // The last source must be a player attack that skips hurt cooldown but keeps armor, shields
      // and invulnerability. A plain player-attack source must not skip cooldown, and generic
      // damage must still be refused.
      DamageSource contactSource = targets.getFirst().getLastDamageSource();
      check(contactSource != null && contactSource.is(DamageTypes.PLAYER_ATTACK)
              && contactSource.is(DamageTypeTags.BYPASSES_COOLDOWN)
              && !contactSource.is(DamageTypeTags.BYPASSES_ARMOR)
              && !contactSource.is(DamageTypeTags.BYPASSES_SHIELD)
              && !contactSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
              && !level.damageSources().playerAttack(player).is(DamageTypeTags.BYPASSES_COOLDOWN)
              && !targets.getFirst().hurtServer(level, level.damageSources().generic(), 1),
          "Only authored contacts bypass hurt cooldown; defenses and unrelated attacks keep their native rules");
      // 1.0 is the player's base attack damage, so no stage modifier may remain on the attribute
      // after the hit.
      check(player.getAttributeValue(Attributes.ATTACK_DAMAGE) == 1.0,
          "Stage damage leaves no attack-attribute modifier after the hit");
      ActionController.cancel(player);
      player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);

      for (Cow target : targets) {
        target.setHealth(full);
        target.invulnerableTime = 0;
      }
      player.charge();
      player.denyVision = true;
      ActionController.input(player, press);
      ActionController.advance(player, start + 8 / baseSpeed);
      check(targets.getFirst().getHealth() == full, "Crystal respects blocked line of sight");
      ActionController.cancel(player);
      player.denyVision = false;

      // Two blades and a third press are requested, then the hand switches to a different paired
      // weapon, which must cancel everything.
      ActionController.input(player, press);
      ActionController.input(player, press, start + 1 / baseSpeed);
      ActionController.input(player, press, start + 13 / baseSpeed);
      player.setItemInHand(InteractionHand.MAIN_HAND,
          new ItemStack(weaponId.equals("crystal_atelier") ? (ItemLike) ModItems.ZELKOVA_WORKSHOP.get() : (ItemLike) ModItems.CRYSTAL_ATELIER.get()));
      ActionController.advance(player, start + 40 / baseSpeed);
      check(targets.getFirst().getHealth() == full && ActionController.snapshot(player) == null,
          "Switching weapons cancels both pending markers and a buffered next-cycle cut");

      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ROLAND_WEAPONS.get(weaponId).get()));
      // Buys the agility and physical enhancements. The first marker moves to 8 / 1.2, about 6.67
      // scaled ticks, between the checks at 5 and 7, and damage is raised by 1.2.
      CallOfCarmenPlayerData data =
          CurrencyManager.add(CallOfCarmenPlayerData.empty(), "carmen:light_fragment", 100L);
      data = SkillManager.purchase(CatalogLoader.current(), data, "carmen:basic_physical_enhancement").data();
      data = SkillManager.purchase(CatalogLoader.current(), data, "carmen:basic_agility_enhancement").data();
      PlayerDataManager.set(player, data);
      AbilityManager.refresh(player);
      player.charge();
      ActionController.input(player, press);
      ActionController.advance(player, start + 5 / baseSpeed);
      check(targets.getFirst().getHealth() == full, "Crystal agility still waits for the scaled marker");
      ActionController.advance(player, start + 7 / baseSpeed);
      check(Math.abs(targets.getFirst().getHealth() - (full - firstDamage * 1.2F)) < 1.0E-5,
          "Crystal shares attack-speed scaling and physical enhancement damage");
      ActionNetwork.State boosted = ActionController.snapshot(player);
      check(Math.abs(boosted.speed() - baseSpeed * 1.2) < 1.0E-8,
          "Weapon speed multiplies agility instead of replacing it: " + weaponId);
      AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
      // Attack speed 8 with agility's 1.2 gives 9.6, or 2.4 times the vanilla 4, but only a new
      // cycle may pick this up.
      attackSpeed.setBaseValue(8);
      ActionController.input(player, press, start + 8 / baseSpeed);
      ActionController.input(player, press, start + 11 / baseSpeed);
      check(Math.abs(ActionController.snapshot(player).speed() - boosted.speed()) < 1.0E-8,
          "Continuation retains the speed captured before the attribute change");
      if (ranga) {
        // Ranga's cycle needs an extra click for its third stage before the repeat.
        ActionController.input(player, press, start + 25 / boosted.speed());
      }
      // The current cycle still runs at the boosted speed, so the repeat starts at cycleTicks
      // divided by that speed.
      double repeatAt = start + cycleTicks / boosted.speed();
      ActionController.advance(player, repeatAt + 1.0E-5);
      ActionNetwork.State faster = ActionController.snapshot(player);
      check(faster != null && faster.instance() > boosted.instance()
              && Math.abs(faster.speed() - baseSpeed * 2.4) < 1.0E-8
              && Math.abs(faster.starts().getFirst() - repeatAt) < 1.0E-8,
          "Buffered next cycle recaptures both player and weapon speed exactly once");
      ActionTimeline observer = ActionTimeline.restore(expectedAction, faster.starts(), faster.speed());
      // 7.2 ticks at the new speed after the repeat, the observer clock must read 7.2 / 20 = 0.36
      // seconds. Applying the weapon speed a second time would give a different value.
      double hitAt = repeatAt + 7.2 / faster.speed();
      check(Math.abs(observer.seconds(hitAt) - 0.36) < 1.0E-8,
          "Observers use the combined snapshot speed without applying weapon speed a second time");
    } finally {
      ActionController.cancel(player);
      targets.forEach(Entity::discard);
      AbilityManager.logout(player);
      PlayerDataManager.forget(player);
      player.discard();
    }
    // Runs after cleanup, so the thrust and backstab checks start without this method's cows.
    if (ranga) {
      verifyRangaThrustRange(level);
      new RuntimeRangaBackstabVerification(report).verify(level);
    }
  }

  /**
   * Checks Ranga's third-contact cylinder against points placed along each aim, then shows that a
   * wall stops the thrust.
   */
  private void verifyRangaThrustRange(ServerLevel level) {
    class ThrustPlayer extends FakePlayer {
      ThrustPlayer() {
        super(level, new GameProfile(UUID.randomUUID(), "[PM-RangaRange]"));
      }
      void charge() { this.attackStrengthTicker = 1000; }
    }
    ThrustPlayer player = new ThrustPlayer();
    ArrayList<Cow> targets = new ArrayList<>();
    double y = level.getMaxY() - 20;
    // The wall block is at z 3, just ahead of the player's z 0.5 and level with the eye. Its
    // original state is saved and restored in finally.
    BlockPos wall = BlockPos.containing(40.0, y + 1, 3.0);
    level.getChunkAt(wall);
    BlockState originalWall = level.getBlockState(wall);
    ActionInput press = new ActionInput(ActionInput.Button.ATTACK, true);
    double start = level.getGameTime();
    try {
      player.setPos(40.5, y, 0.5);
      player.setOnGround(true);
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RANGA_WORKSHOP.get()));
      // Seven cows are spawned together and moved onto the sample points for each aim.
      for (int i = 0; i < 7; i++) {
        Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        target.setPos(40.5, y, 10.5);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        target.setHealth(200);
        targets.add(target);
        check(level.addFreshEntity(target), "Ranga cylinder fixture enters the server query");
      }

      // Each pair is {yaw, pitch}: forward, turned 90 degrees, aimed up 45 degrees and aimed down
      // 45 degrees.
      for (float[] aim : new float[][] {{0, 0}, {90, 0}, {0, -45}, {0, 45}}) {
        player.setYRot(aim[0]);
        player.setXRot(aim[1]);
        Vec3 forward = player.getLookAngle().normalize();
        // Horizontal vector perpendicular to the look direction, used for the sideways samples.
        Vec3 right = new Vec3(forward.z, 0, -forward.x).normalize();
        Vec3 origin = player.getEyePosition();
        // In order: 3.9 and 4.1 along the aim bracket the four-block cap; 0.49 and 0.52 to the
        // side bracket the half-block radius; -0.1 is behind the eye; 1.5 and 2.9 are plain hits.
        List<Vec3> samples = List.of(
            forward.scale(3.9), forward.scale(4.1), forward.scale(2).add(right.scale(0.49)),
            forward.scale(2).add(right.scale(0.52)), forward.scale(-0.1),
            forward.scale(1.5), forward.scale(2.9));
        // The three-stage chain is set up facing away at yaw 180, then the player turns to the aim
        // before the thrust marker at 32, so the aim at hit time decides.
        ActionController.cancel(player);
        player.setYRot(180);
        player.setXRot(0);
        player.charge();
        ActionController.input(player, press, start);
        ActionController.input(player, press, start + 1);
        ActionController.advance(player, start + 8);
        ActionController.input(player, press, start + 13);
        ActionController.advance(player, start + 20);
        player.setYRot(aim[0]);
        player.setXRot(aim[1]);
        for (int i = 0; i < targets.size(); i++) {
          Vec3 point = origin.add(samples.get(i));
          Cow target = targets.get(i);
          target.setPos(point);
          // Tiny boxes, 0.005 in each direction, make each cow act as a point at its sample.
          target.setBoundingBox(new AABB(point, point).inflate(0.005));
          target.setHealth(200);
          target.invulnerableTime = 0;
        }
        player.charge();
        ActionController.advance(player, start + 32);
        // A hit leaves 200 - 18 = 182; samples 0, 2, 5 and 6 are inside and 1, 3 and 4 are
        // outside.
        check(List.of(0, 2, 5, 6).stream().allMatch(i -> targets.get(i).getHealth() == 182)
                && List.of(1, 3, 4).stream().allMatch(i -> targets.get(i).getHealth() == 200),
            "Ranga third contact follows yaw/pitch with a four-block flat cap and half-block circular radius");
      }

      ActionController.cancel(player);
      player.setYRot(180);
      player.setXRot(0);
      player.charge();
      ActionController.input(player, press, start);
      ActionController.input(player, press, start + 1);
      ActionController.advance(player, start + 8);
      ActionController.input(player, press, start + 13);
      ActionController.advance(player, start + 20);
      player.setYRot(0);
      for (int i = 0; i < targets.size(); i++) {
        Cow target = targets.get(i);
        // From the eye at z 0.5, the sample 1.5 ahead is at z 2.0, in front of the wall. The
        // sample 2.9 ahead is at z 3.4, inside the wall block.
        Vec3 point = player.getEyePosition().add(0, 0, i == 0 ? 1.5 : 2.9);
        target.setPos(point);
        target.setBoundingBox(new AABB(point, point).inflate(0.005));
        target.setHealth(200);
        target.invulnerableTime = 0;
      }
      // The stone goes in only after the chain is set up, so only the thrust's reach is affected.
      level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
      player.charge();
      ActionController.advance(player, start + 32);
      check(targets.getFirst().getHealth() == 182
              && targets.subList(1, targets.size()).stream().allMatch(t -> t.getHealth() == 200),
          "Ranga's third contact stops at the first wall while preserving the nearer cylinder hit");
    } finally {
      ActionController.cancel(player);
      targets.forEach(Entity::discard);
      level.setBlockAndUpdate(wall, originalWall);
      player.discard();
    }
  }
}
