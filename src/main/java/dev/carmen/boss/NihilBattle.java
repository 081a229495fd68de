/*
 * Runs one server-side boss encounter for a single player, identified by a session token. The
 * encounter moves from a preparing scene to a girls scene, where the first pair of actors spawns
 * at lamp corners and a second pair joins later. After all four girls fall, a transition scene
 * lowers the jester, and the jester scene is then driven by NihilPhaseRules until victory or
 * defeat. Each tick advances the scene, then actors, statues, auxiliary projectiles and the
 * player's fist dash; those entities call back into this object, and owns() checks their token.
 * Every visible change is pushed to the client through sync(), and pauseForExit(), close() and
 * cleanupInventory() tear the session down.
 */
package dev.carmen.boss;

import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.boss.NihilPhaseRules;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.core.combat.SweptAttackBox;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.CarmenBadgeEvents;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.item.NihilMechanismItem;
import dev.carmen.network.BossMusicNetwork;
import dev.carmen.network.NetworkHandler;
import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSounds;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class NihilBattle {
  /**
   * Length of the preparing scene in ticks, which is five seconds at the 20 ticks per second
   * implied by the 0.05 tick-to-second factor used throughout.
   */
  public static final int PREPARATION_TICKS = 100;

  /**
   * Horizontal radius around center. Movement clamps, sword travel and afterimage placement all
   * use it, usually minus half the entity width so the whole hitbox stays inside.
   */
  public static final double ARENA_RADIUS = 32.0D;

  public static final double SHIELD_RADIUS = 1.5D;

  /**
   * Custom-data key that stamps mechanism drops with this session's token string; useMechanismItem
   * rejects stacks whose stamp does not match.
   */
  private static final String ITEM_TOKEN = "carmen_nihil_session";

  private final ServerPlayer player;

  /**
   * Session id that every bound actor, statue and auxiliary carries; owns() requires an exact
   * match.
   */
  private final UUID token;

  private final ServerLevel level;

  /**
   * Arena center, always placed at y 65 whatever height the layout gives.
   */
  private final Vec3 center;

  /**
   * Holds at most one actor per kind; spawn() fills it before the entity is added to the level, so
   * owns() already holds during the entity's first callbacks.
   */
  private final EnumMap<NihilActorEntity.Kind, NihilActorEntity> actors =
      new EnumMap<>(NihilActorEntity.Kind.class);

  private final EnumMap<NihilActorEntity.Kind, NihilStatueEntity> statues =
      new EnumMap<>(NihilActorEntity.Kind.class);

  /**
   * Attack controller for each actor kind, created together with the actor in spawn() and
   * cancelled when its owner dies or the jester changes phase.
   */
  private final EnumMap<NihilActorEntity.Kind, NihilAttackController> controllers =
      new EnumMap<>(NihilActorEntity.Kind.class);

  private final List<NihilAuxiliaryEntity> auxiliaries = new ArrayList<>();

  /**
   * Mechanism drops are tracked here only so close() can discard any that were never picked up.
   */
  private final List<net.minecraft.world.entity.item.ItemEntity> items = new ArrayList<>();

  /**
   * Death tick for each girl, indexed by kind ordinal; -1 means that girl is still alive. It is
   * sent to the client in presentationState.
   */
  private final List<Long> deathTicks = new ArrayList<>(List.of(-1L, -1L, -1L, -1L));

  /**
   * Schedules the jester's afterimage rays, in seconds (tick * 0.05), through ready/generated,
   * which are called in advancePhase.
   */
  private final NihilCombatRules.AuxiliaryClock rays =
      new NihilCombatRules.AuxiliaryClock(NihilCombatRules.Auxiliary.RAY);

  private final NihilCombatRules.AuxiliaryClock swords =
      new NihilCombatRules.AuxiliaryClock(NihilCombatRules.Auxiliary.SWORDS);

  /**
   * Current jester phase and stage; it only changes through changePhase, so parry counters, timers
   * and sync stay consistent.
   */
  private NihilPhaseRules.State phase = NihilPhaseRules.initial();

  private NihilBattleNetwork.ScenePhase scene;

  private long sceneAt;

  /**
   * Tick of the last phase or stage change. It is the time origin for the weak point, card
   * positions and every lerp in advancePhase.
   */
  private long phaseAt;

  /**
   * Starts at Long.MIN_VALUE so the first tick always runs, and later repeats of the same tick are
   * ignored.
   */
  private long lastTick = Long.MIN_VALUE;

  private long lightAt;

  private long swordCooldown;

  /**
   * One bit per girl kind ordinal; the value 15 means all four girls are defeated.
   */
  private int defeatedMask;

  private int brokenStatuesMask;

  /**
   * Bitmask of the four star cards that the player's swords have broken during the DESPAIR
   * mechanism; reaching 15 interrupts the charge.
   */
  private int brokenCards;

  /**
   * Counts jester melee parries toward a stagger; it is reset on a stage change and on returning
   * to center.
   */
  private int meleeParries;

  private int lightStage = -1;

  private boolean secondPair;

  private boolean lightOn;

  /**
   * Set when a courage heart is used, read by resolveMechanism, and cleared once it yields
   * FINAL_BURST or the session pauses.
   */
  private boolean heart;

  private boolean paused;

  private boolean rewards;

  private boolean finaleSpawned;

  private boolean effectPlayed;

  /**
   * Jester position captured at each phase change, used as the start point of the return, landing
   * and final descent lerps.
   */
  private net.minecraft.world.phys.Vec3 phaseOrigin;

  /**
   * Where the player is held during a fist dash or pause; it is exposed through frozenPosition.
   */
  private net.minecraft.world.phys.Vec3 lockedPlayerPosition;

  /**
   * Tick the fist dash started; -1 means no dash is running.
   */
  private long fistAt = -1L;

  private float fistYaw;

  private float fistPitch;

  /**
   * Root-motion progress already applied, so each tick moves the player only by the new
   * difference.
   */
  private double fistProgress;

  private boolean fistHit;

  /**
   * True only while advanceFist itself moves the player, so frozenPosition returns null and that
   * scripted move is not undone.
   */
  private boolean scriptedMovement;

  /**
   * Tick source, which is game time unless useVerificationClock replaces it.
   */
  private java.util.function.LongSupplier clock;

  /**
   * The clock must be assigned before sceneAt is read through now().
   */
  public NihilBattle(
      ServerPlayer player, UUID token, ServerLevel level, BossArenaLayout.Center center) {
    this.player = player;
    this.token = token;
    this.level = level;
    this.clock = level::getGameTime;
    this.center = new Vec3(center.x(), 65.0D, center.z());
    this.scene = NihilBattleNetwork.ScenePhase.PREPARING;
    this.sceneAt = now();
  }

  public ServerPlayer player() {
    return player;
  }

  public UUID token() {
    return token;
  }

  public long now() {
    return clock.getAsLong();
  }

  /**
   * Allows only a simulated player still in the preparing scene to swap the clock. sceneAt is
   * reset so the preparation timing follows the new clock.
   */
  public void useVerificationClock(java.util.function.LongSupplier clock) {
    if (!(player instanceof FakePlayer) || scene != NihilBattleNetwork.ScenePhase.PREPARING) {
      throw new IllegalStateException(
          "Nihil verification clock requires a preparing simulated participant");
    }
    this.clock = Objects.requireNonNull(clock);
    this.sceneAt = now();
  }

  public Vec3 center() {
    return center;
  }

  public NihilPhaseRules.State phaseState() {
    return phase;
  }

  public int meleeParryCount() {
    return meleeParries;
  }

  public NihilBattleNetwork.ScenePhase scene() {
    return scene;
  }

  public NihilActorEntity actor(NihilActorEntity.Kind kind) {
    return actors.get(kind);
  }

  public List<NihilActorEntity> actors() {
    return List.copyOf(actors.values());
  }

  public List<NihilStatueEntity> statues() {
    return List.copyOf(statues.values());
  }

  public List<NihilAuxiliaryEntity> auxiliaries() {
    return List.copyOf(auxiliaries);
  }

  /**
   * Elapsed phase time is converted to seconds and clamped to 0–10; for example, 60 ticks after a
   * phase change gives 3.0 s. The weak-point anchor of the charge clip at that time is placed in
   * the world by the jester's position and yaw, so a jester must already exist.
   */
  public Vec3 weakPointPosition() {
    NihilActorEntity jester = actor(NihilActorEntity.Kind.JESTER);
    double time = Math.clamp((now() - phaseAt) * 0.05D, 0.0D, 10.0D);
    return NihilMotion.world(
        NihilMotion.anchor("jester_air_charge", "Weak_Point", time).point(),
        jester.position(),
        jester.getYRot());
  }

  /**
   * Uses the same seconds-since-phase timing as the weak point, so the star cards move in step
   * with the charge animation.
   */
  public Vec3 cardCenter(int index) {
    NihilActorEntity jester = actor(NihilActorEntity.Kind.JESTER);
    return NihilCollision.starCenter(
        jester.position(), index, (now() - phaseAt) * 0.05D);
  }

  public boolean complete() {
    return phase.phase() == NihilPhaseRules.Phase.VICTORY;
  }

  public boolean failed() {
    return phase.phase() == NihilPhaseRules.Phase.DEFEAT;
  }

  public boolean courageHeart() {
    return heart;
  }

  /**
   * While this is true, strike() refuses to hurt the player.
   */
  public boolean playerProtected() {
    return scene == NihilBattleNetwork.ScenePhase.TRANSITION || paused;
  }

  /**
   * Adds a running fist dash to the protected states, so the player cannot damage actors, break
   * statues or use items mid-dash.
   */
  public boolean blocksPlayerActions() {
    return scene == NihilBattleNetwork.ScenePhase.TRANSITION || fistAt >= 0L || paused;
  }

  public boolean scriptedMovement() {
    return scriptedMovement;
  }

  /**
   * Operator precedence reads this as (no dash and not paused) or scripted move, which returns
   * null. The locked position is reported only during a dash or pause, and never while advanceFist
   * is moving the player.
   */
  public net.minecraft.world.phys.Vec3 frozenPosition() {
    return fistAt < 0L && !paused || scriptedMovement ? null : lockedPlayerPosition;
  }

  /**
   * The entity must be the same instance stored for this session, not just one of the same kind,
   * and it must carry this token.
   */
  public boolean owns(Entity entity) {
    if (entity instanceof NihilActorEntity actor) {
      return actors.get(actor.kind()) == actor && token.equals(actor.sessionId());
    }
    if (entity instanceof NihilStatueEntity statue) {
      return statues.get(statue.girlKind()) == statue
          && token.equals(statue.sessionId());
    }
    return entity instanceof NihilAuxiliaryEntity aux
        && auxiliaries.contains(aux)
        && token.equals(aux.sessionId());
  }

  /**
   * In the girls scene any live owned actor may attack; in the jester scene only the jester may,
   * and only when the phase allows ordinary attacks.
   */
  public boolean actorCanAct(NihilActorEntity actor) {
    if (!actorInCombat(actor)) {
      return false;
    }
    if (scene == NihilBattleNetwork.ScenePhase.GIRLS) {
      return true;
    }
    return phase.ordinaryAttacksAllowed();
  }

  boolean actorCanUseAuxiliaries(NihilActorEntity actor) {
    return actorInCombat(actor) && (scene == NihilBattleNetwork.ScenePhase.GIRLS
        || phase.auxiliaryAttacksAllowed());
  }

  /**
   * Shared gate for attacking and auxiliary use: not paused, owned, alive and not removed, and
   * either the girls scene or the jester during the jester scene.
   */
  private boolean actorInCombat(NihilActorEntity actor) {
    return !paused && owns(actor) && actor.isAlive() && !actor.isRemoved()
        && (scene == NihilBattleNetwork.ScenePhase.GIRLS
            || scene == NihilBattleNetwork.ScenePhase.JESTER
                && actor.kind() == NihilActorEntity.Kind.JESTER);
  }

  /**
   * Counts only parries by this session's player against a jester melee attack that is in
   * progress. The attackId < 0 check comes before the values() lookup so that lookup never gets a
   * negative index. With a threshold of 3, the first two parries return early and the third resets
   * the count and enters the parry stagger.
   */
  public void onMeleeParried(NihilActorEntity actor, ServerPlayer defender) {
    if (defender != player || actor.kind() != NihilActorEntity.Kind.JESTER
        || !actorCanAct(actor) || actor.motion() != NihilActorEntity.Motion.ATTACK
        || actor.attackId() < 0
        || !NihilCombatRules.Attack.values()[actor.attackId()].melee()) {
      return;
    }
    if (++meleeParries < NihilCombatRules.parriesToStagger(phase.stage())) {
      return;
    }
    meleeParries = 0;
    changePhase(phase.parryStagger(), now());
  }

  /**
   * A damage source with no entity passes the attacker filter; otherwise only the player or a
   * projectile the player owns may hit.
   */
  public boolean mayDamageActor(NihilActorEntity actor, DamageSource source) {
    if (paused || !owns(actor) || blocksPlayerActions()) {
      return false;
    }
    Entity attacker = source.getEntity();
    if (attacker != null
        && attacker != player
        && !(attacker instanceof Projectile projectile && projectile.getOwner() == player)) {
      return false;
    }
    // While the jester awaits the final strike, only a direct hit by the player counts; thorns and
    // bleeding damage are refused even though their source is the player.
    if (actor.kind() == NihilActorEntity.Kind.JESTER
        && phase.phase() == NihilPhaseRules.Phase.AWAITING_FINAL_STRIKE
        && (attacker != player
            || source.is(DamageTypes.THORNS)
            || source.is(ZelkovaStatusEffects.BLEEDING_DAMAGE))) {
      return false;
    }
    // Girls can only be hurt in the girls scene, and the jester only in the jester scene while the
    // phase allows ordinary damage.
    return actor.kind() == NihilActorEntity.Kind.JESTER
        ? scene == NihilBattleNetwork.ScenePhase.JESTER && phase.ordinaryDamageAllowed()
        : scene == NihilBattleNetwork.ScenePhase.GIRLS;
  }

  /**
   * Begins the fight with the first pair, greed and hatred; the second pair is added later by
   * joinSecondPair.
   */
  public void start() {
    scene = NihilBattleNetwork.ScenePhase.GIRLS;
    sceneAt = now();
    spawn(NihilActorEntity.Kind.GREED, lamp(NihilActorEntity.Kind.GREED));
    spawn(NihilActorEntity.Kind.HATRED, lamp(NihilActorEntity.Kind.HATRED));
    music(BossMusicNetwork.Command.START);
    sync();
  }

  /**
   * Picks the track from progress: jester once the finale spawned, then the second pair, otherwise
   * the first pair.
   */
  public BossMusicNetwork.Track musicTrack() {
    return finaleSpawned
        ? BossMusicNetwork.Track.NIHIL_JESTER
        : secondPair ? BossMusicNetwork.Track.NIHIL_SECOND_PAIR :
                BossMusicNetwork.Track.NIHIL_FIRST_PAIR;
  }

  public void music(BossMusicNetwork.Command command) {
    BossMusicNetwork.send(player, token, command, musicTrack());
  }

  public void entered() {
    sync();
  }

  /**
   * The actor is put in the map and bound before addFreshEntity so ownership checks already pass
   * when the level adds it. A null create or a refused spawn throws instead of leaving a
   * half-registered actor.
   */
  private NihilActorEntity spawn(NihilActorEntity.Kind kind, Vec3 position) {
    EntityType<NihilActorEntity> actorType =
        switch (kind) {
          case GREED -> ModBossEntities.KING_OF_GREED.get();
          case HATRED -> ModBossEntities.QUEEN_OF_HATRED.get();
          case DESPAIR -> ModBossEntities.KNIGHT_OF_DESPAIR.get();
          case WRATH -> ModBossEntities.SERVANT_OF_WRATH.get();
          case JESTER -> ModBossEntities.JESTER_OF_NIHIL.get();
        };
    NihilActorEntity actor = actorType.create(level, EntitySpawnReason.EVENT);
    if (actor == null) {
      throw new IllegalStateException("Nihil actor creation refused");
    }
    actors.put(kind, actor);
    actor.bind(this);
    actor.snapTo(position.x, position.y, position.z, 180.0F, 0.0F);
    actor.faceTarget();
    controllers.put(kind, new NihilAttackController(this, actor));
    if (!level.addFreshEntity(actor)) {
      throw new IllegalStateException("Nihil actor spawn refused");
    }
    return actor;
  }

  /**
   * Places each kind at a corner 15 blocks from center on both axes: GREED (+15, +15), HATRED
   * (-15, +15), DESPAIR (+15, -15), and every other kind (-15, -15).
   */
  private Vec3 lamp(NihilActorEntity.Kind kind) {
    return center.add(
        switch (kind) {
          case GREED, DESPAIR -> 15.0D;
          default -> -15.0D;
        },
        0.0D,
        switch (kind) {
          case GREED, HATRED -> 15.0D;
          default -> -15.0D;
        });
  }

  /**
   * For the jester, phase rules receive health before the hit and the damage dealt; for example,
   * 80 to 70 passes (80, 10). A girl dies at 0 health or below, and any girl damage may trigger
   * the second pair.
   */
  public void actorDamaged(NihilActorEntity actor, float before, float after) {
    if (actor.kind() == NihilActorEntity.Kind.JESTER) {
      NihilPhaseRules.State next = phase.ordinaryDamage(before, before - after).state();
      changePhase(next, now());
    } else {
      if (after <= 0.0F) {
        actorDied(actor);
      }
      joinSecondPair();
    }
  }

  /**
   * The defeat bit makes repeated death calls no-ops. A statue replaces the girl at her position
   * and yaw, her controller is cancelled, and she is paused. When all four bits are set, the scene
   * turns to TRANSITION and pending auxiliaries are cancelled.
   */
  public void actorDied(NihilActorEntity actor) {
    if (!owns(actor) || actor.kind() == NihilActorEntity.Kind.JESTER) {
      return;
    }
    int index = actor.kind().ordinal();
    int bit = 1 << index;
    if ((defeatedMask & bit) != 0) {
      return;
    }
    defeatedMask |= bit;
    deathTicks.set(index, now());
    NihilStatueEntity statue =
        ModBossEntities.NIHIL_STATUE.get().create(level, EntitySpawnReason.EVENT);
    if (statue == null) {
      throw new IllegalStateException("Nihil statue creation refused");
    }
    statue.bind(this, actor.kind());
    statue.snapTo(actor.getX(), actor.getY(), actor.getZ(), actor.getYRot(), 0.0F);
    statues.put(actor.kind(), statue);
    if (!level.addFreshEntity(statue)) {
      throw new IllegalStateException("Nihil statue spawn refused");
    }
    controllers.get(actor.kind()).cancel();
    actor.pauseForExit();
    joinSecondPair();
    if (defeatedMask == 15) {
      scene = NihilBattleNetwork.ScenePhase.TRANSITION;
      sceneAt = now();
      cancelAuxiliaries(sceneAt);
    }
    sync();
  }

  /**
   * Runs at most once and only in the girls scene; the join decision depends on the first pair's
   * current health.
   */
  private void joinSecondPair() {
    if (secondPair || scene != NihilBattleNetwork.ScenePhase.GIRLS) {
      return;
    }
    NihilActorEntity greed = actors.get(NihilActorEntity.Kind.GREED);
    NihilActorEntity hatred = actors.get(NihilActorEntity.Kind.HATRED);
    if (greed == null
        || hatred == null
        || !NihilPhaseRules.secondPairShouldJoin(greed.getHealth(), hatred.getHealth())) {
      return;
    }
    secondPair = true;
    spawn(NihilActorEntity.Kind.DESPAIR, lamp(NihilActorEntity.Kind.DESPAIR));
    spawn(NihilActorEntity.Kind.WRATH, lamp(NihilActorEntity.Kind.WRATH));
    music(BossMusicNetwork.Command.START);
  }

  /**
   * Reports an actor removed from the level without a defeat: the jester at any time, or a girl
   * whose defeat bit is unset. Defeated girls may be removed freely.
   */
  public boolean missingActor() {
    if (paused || scene == NihilBattleNetwork.ScenePhase.PREPARING) {
      return false;
    }
    for (NihilActorEntity actor : actors.values()) {
      if (actor.isRemoved() && (actor.kind() == NihilActorEntity.Kind.JESTER
          || (defeatedMask & 1 << actor.kind().ordinal()) == 0)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The argument is ignored; timing comes only from now(), and the lastTick guard makes a second
   * call in the same tick return immediately.
   */
  public void tick(long ignoredManagerFrame) {
    long tick = now();
    if (tick <= lastTick || paused) {
      return;
    }
    lastTick = tick;
    if (scene == NihilBattleNetwork.ScenePhase.TRANSITION) {
      // After ARRIVAL_START_TICKS the jester is spawned above center without gravity, statues
      // start moving to their lamps, and the arrival line is sent.
      if (!finaleSpawned && tick - sceneAt >= NihilPhaseRules.ARRIVAL_START_TICKS) {
        finaleSpawned = true;
        NihilActorEntity jester = spawn(NihilActorEntity.Kind.JESTER, center.add(0.0D, NihilPhaseRules.ARRIVAL_HEIGHT, 0.0D));
        jester.setNoGravity(true);
        jester.setMotion(NihilActorEntity.Motion.ARRIVAL, null, tick);
        music(BossMusicNetwork.Command.START);
        for (NihilStatueEntity statue : statues.values()) {
          statue.moveToLight(lamp(statue.girlKind()), tick);
        }
        NihilBattleNetwork.dialogue(
            player, token, NihilBattleNetwork.Line.ARRIVAL);
      }
      if (finaleSpawned) {
        NihilActorEntity jester = actor(NihilActorEntity.Kind.JESTER);
        long elapsed = tick - jester.actionStartTick();
        // Height is recomputed from elapsed arrival time every tick, and velocity and fall
        // distance are zeroed so physics and fall damage do not interfere.
        jester.setPos(center.add(
            0.0D, NihilPhaseRules.arrivalHeight(elapsed), 0.0D));
        jester.setDeltaMovement(Vec3.ZERO);
        jester.fallDistance = 0.0D;
        // Landing ends the transition: gravity returns, the scene becomes JESTER, the player lock
        // is released and the auxiliary clocks restart.
        if (elapsed >= NihilPhaseRules.ARRIVAL_TICKS) {
          jester.setNoGravity(false);
          jester.setOnGround(true);
          scene = NihilBattleNetwork.ScenePhase.JESTER;
          sceneAt = tick;
          lockedPlayerPosition = null;
          jester.setMotion(NihilActorEntity.Motion.IDLE, null, tick);
          restartAuxiliaries(tick);
          sync();
        }
      }
    } else if (scene == NihilBattleNetwork.ScenePhase.JESTER) {
      advancePhase(tick);
    }
    // Iterates copies because these callbacks may spawn or remove entities while the loop runs.
    for (NihilActorEntity actor : List.copyOf(actors.values())) {
      actor.advanceCombat(tick);
    }
    for (NihilStatueEntity statue : statues.values()) {
      if (!statue.isRemoved()) {
        statue.advanceMovement(tick);
      }
    }
    for (NihilAuxiliaryEntity aux : List.copyOf(auxiliaries)) {
      aux.advance(tick);
    }
    // Pruned after advancing so removed auxiliaries and picked-up drops stop being tracked.
    auxiliaries.removeIf(Entity::isRemoved);
    items.removeIf(Entity::isRemoved);
    advanceFist(tick);
  }

  private void advancePhase(long tick) {
    NihilActorEntity jester = actor(NihilActorEntity.Kind.JESTER);
    long elapsed = tick - phaseAt;
    switch (phase.phase()) {
      case RETURNING_TO_CENTER -> {
        // The return takes 40 ticks (f goes from 0 to 1). Airborne stages end 8 blocks above
        // center; ground stages add a hop of sin(pi * f), peaking one block up at 20 ticks.
        double f = Math.clamp(elapsed / 40.0D, 0.0D, 1.0D);
        Vec3 destination =
            center.add(0.0D, phase.stage().airborneMechanism() ? 8.0D : 0.0D, 0.0D);
        Vec3 position = phaseOrigin.lerp(destination, f);
        if (!phase.stage().airborneMechanism()) {
          position = position.add(0.0D, Math.sin(Math.PI * f), 0.0D);
        }
        jester.setPos(position);
        jester.setDeltaMovement(Vec3.ZERO);
        if (elapsed >= NihilPhaseRules.CENTER_RETURN_TICKS) {
          changePhase(phase.arrivedAtCenter(), tick);
        }
      }
      case MECHANISM -> {
        // The effect sound plays once per mechanism; effectPlayed is reset when MECHANISM is
        // entered.
        if (!effectPlayed && elapsed >= NihilSounds.EFFECT_START_TICK) {
          effectPlayed = true;
          NihilSounds.play(jester, ModSounds.NIHIL_EFFECT);
        }
        if (elapsed >= NihilPhaseRules.MECHANISM_TICKS) {
          NihilPhaseRules.State next = phase.resolveMechanism(elapsed, heart);
          if (next.phase() == NihilPhaseRules.Phase.FINAL_BURST) {
            heart = false;
          }
          changePhase(next, tick);
        }
      }
      case LANDING -> {
        // The landing lerps to center over 20 ticks.
        jester.setPos(phaseOrigin.lerp(center, Math.clamp(elapsed / 20.0D, 0.0D, 1.0D)));
        if (elapsed >= NihilPhaseRules.LANDING_TICKS) {
          changePhase(phase.landed(elapsed), tick);
        }
      }
      // These finish calls run every tick; changePhase ignores an unchanged state, so nothing
      // happens until the rules return a new one.
      case STAGGER, PARRY_STAGGER -> changePhase(phase.finishStagger(elapsed), tick);
      case FINAL_BURST -> changePhase(phase.finishFinalBurst(elapsed), tick);
      case FINAL_DESCENT -> {
        jester.setPos(phaseOrigin.lerp(center, NihilPhaseRules.finalDescentProgress(elapsed)));
        jester.setDeltaMovement(Vec3.ZERO);
        jester.fallDistance = 0.0D;
        changePhase(phase.finishFinalDescent(elapsed), tick);
      }
      default -> {}
    }
    // A ray is only counted as generated when spawnAfterimage finds a spot, so a failed placement
    // retries next tick. Swords are always generated once ready.
    if (phase.auxiliaryAttacksAllowed()) {
      double now = tick * 0.05D;
      if (rays.ready(now) && spawnAfterimage(tick)) {
        rays.generated(now, player.getRandom().nextDouble());
      }
      if (swords.ready(now)) {
        spawnSwords(jester, true, tick);
        swords.generated(now, player.getRandom().nextDouble());
      }
    }
  }

  /**
   * Equal states are ignored. A change within the same phase and stage is stored without resetting
   * phaseAt, running side effects or syncing.
   */
  private void changePhase(NihilPhaseRules.State next, long tick) {
    if (next.equals(phase)) {
      return;
    }
    NihilPhaseRules.State old = phase;
    phase = next;
    if (old.phase() == next.phase() && old.stage() == next.stage()) {
      return;
    }
    if (old.stage() != next.stage()
        || next.phase() == NihilPhaseRules.Phase.RETURNING_TO_CENTER) {
      meleeParries = 0;
    }
    // Without a jester the new state is still stored, but positions and motions are left alone.
    phaseAt = tick;
    NihilActorEntity jester = actor(NihilActorEntity.Kind.JESTER);
    if (jester == null) {
      return;
    }
    jester.setStage(next.stage());
    phaseOrigin = jester.position();
    switch (next.phase()) {
      // Returning cancels the jester's attack, its auxiliaries and both clocks, and disables
      // gravity so advancePhase can fly it to center.
      case RETURNING_TO_CENTER -> {
        controllers.get(jester.kind()).cancel();
        cancelAuxiliaries(tick);
        rays.stop();
        swords.stop();
        jester.setNoGravity(true);
        jester.setMotion(NihilActorEntity.Motion.RETURNING, null, tick);
      }
      // The dialogue line names the next girl (a GREED stage sends the HATRED line), and WRATH
      // sends the final charge line. The statue with the stage's ordinal becomes breakable, and
      // the lamp for the stage lights.
      case MECHANISM -> {
        effectPlayed = false;
        NihilBattleNetwork.dialogue(
            player,
            token,
            switch (next.stage()) {
              case GREED -> NihilBattleNetwork.Line.HATRED;
              case HATRED -> NihilBattleNetwork.Line.DESPAIR;
              case DESPAIR -> NihilBattleNetwork.Line.WRATH;
              case WRATH -> NihilBattleNetwork.Line.FINAL_CHARGE;
            });
        brokenCards = 0;
        jester.setBrokenCardsMask(0);
        jester.setMotion(NihilActorEntity.Motion.CHARGE, null, tick);
        lightOn = true;
        lightAt = tick;
        lightStage = next.stage().ordinal();
        NihilStatueEntity statue = statues.get(
            NihilActorEntity.Kind.values()[next.stage().ordinal()]);
        if (statue != null && !statue.isRemoved()) {
          statue.setBreakable(true);
        }
      }
      // The effect sound is stopped only if it actually started during this mechanism.
      case LANDING -> {
        if (effectPlayed) {
          NihilSounds.stopEffect(player);
        }
        lightOn = false;
        lightAt = tick;
        disableStatues();
        jester.setMotion(NihilActorEntity.Motion.LANDING, null, tick);
      }
      case STAGGER, PARRY_STAGGER -> {
        controllers.get(jester.kind()).cancel();
        jester.setNoGravity(false);
        jester.setMotion(NihilActorEntity.Motion.STAGGER, null, tick);
      }
      // Both end the charge and strip mechanism items from the player; only DEFEAT also switches
      // the scene and pauses the jester.
      case FINAL_BURST, DEFEAT -> {
        if (next.phase() == NihilPhaseRules.Phase.DEFEAT) {
          scene = NihilBattleNetwork.ScenePhase.DEFEAT;
          sceneAt = tick;
        }
        lightOn = false;
        lightAt = tick;
        disableStatues();
        cancelAuxiliaries(tick);
        jester.setMotion(NihilActorEntity.Motion.BURST, null, tick);
        NihilSounds.play(jester, ModSounds.NIHIL_FILTER);
        if (next.phase() == NihilPhaseRules.Phase.DEFEAT) {
          jester.pauseForExit();
        }
        cleanupInventory(player);
      }
      case FINAL_DESCENT -> {
        jester.setNoGravity(true);
        jester.setMotion(NihilActorEntity.Motion.FINAL_DESCENT, null, tick);
      }
      case COMBAT -> {
        jester.setNoGravity(false);
        jester.setMotion(NihilActorEntity.Motion.IDLE, null, tick);
        controllers.get(jester.kind()).resumed(tick);
        // After a parry stagger the auxiliary clocks keep their schedule; other returns to combat
        // reseed them.
        if (old.phase() != NihilPhaseRules.Phase.PARRY_STAGGER) {
          restartAuxiliaries(tick);
        }
      }
      // The jester kneels on the ground at center with invulnerableTime cleared, so the player's
      // next qualifying hit registers at once.
      case AWAITING_FINAL_STRIKE -> {
        jester.setPos(center);
        jester.fallDistance = 0.0D;
        jester.setNoGravity(false);
        jester.setOnGround(true);
        jester.invulnerableTime = 0;
        jester.setMotion(NihilActorEntity.Motion.FINAL_KNEEL, null, tick);
        NihilBattleNetwork.dialogue(
            player, token, NihilBattleNetwork.Line.DEFEATED);
      }
      case VICTORY -> {
        scene = NihilBattleNetwork.ScenePhase.VICTORY;
        sceneAt = tick;
        jester.pauseForExit();
        cleanupInventory(player);
        jester.discard();
      }
    }
    // Sync happens once, after a real phase or stage change has applied all its side effects.
    sync();
  }

  /**
   * Actors that may not act are held in place: navigation stops and velocity is zeroed.
   */
  public void advanceActor(NihilActorEntity actor, long tick) {
    if (actorCanAct(actor)) {
      controllers.get(actor.kind()).advance(tick);
    } else {
      actor.stopNavigation();
      actor.setDeltaMovement(Vec3.ZERO);
    }
  }

  void beginActorAttack(NihilActorEntity actor, NihilCombatRules.Attack attack, long tick) {
    if (actorCanAct(actor)) {
      controllers.get(actor.kind()).begin(attack, tick);
    }
  }

  /**
   * Both clocks are reseeded from the current stage, the time in seconds and a fresh random value.
   */
  private void restartAuxiliaries(long tick) {
    rays.restart(phase.stage(), tick * 0.05D, player.getRandom().nextDouble());
    swords.restart(phase.stage(), tick * 0.05D, player.getRandom().nextDouble());
  }

  private void cancelAuxiliaries(long tick) {
    for (NihilAuxiliaryEntity aux : auxiliaries) {
      aux.cancel(tick);
    }
  }

  private void disableStatues() {
    for (NihilStatueEntity statue : statues.values()) {
      statue.setBreakable(false);
    }
  }

  /**
   * A statue breaks only while its own stage's mechanism runs and the player hits it directly
   * while free to act. The drop is stamped with the token, invulnerable, immediately collectable,
   * targeted at the player, never despawns, and is tracked for close().
   */
  public boolean breakStatue(NihilStatueEntity statue, DamageSource source) {
    if (!paused
        && !statue.isRemoved()
        && owns(statue)
        && statue.breakable()
        && phase.phase() == NihilPhaseRules.Phase.MECHANISM
        && statue.girlKind().ordinal() == phase.stage().ordinal()
        && source.getEntity() == player
        && !blocksPlayerActions()) {
      ItemStack item = new ItemStack(mechanismItem(phase.stage()));
      CustomData.update(
          DataComponents.CUSTOM_DATA, item, tag -> tag.putString(ITEM_TOKEN, token.toString()));
      net.minecraft.world.entity.item.ItemEntity drop =
          new net.minecraft.world.entity.item.ItemEntity(
              level, statue.getX(), statue.getY() + 0.2D, statue.getZ(), item);
      drop.setInvulnerable(true);
      drop.setNoPickUpDelay();
      drop.setTarget(player.getUUID());
      drop.setUnlimitedLifetime();
      items.add(drop);
      if (!level.addFreshEntity(drop)) {
        throw new IllegalStateException("Nihil mechanism drop refused");
      }
      statue.discard();
      brokenStatuesMask |= 1 << statue.girlKind().ordinal();
      lightOn = false;
      lightAt = now();
      sync();
      // The shatter packet reuses the statue's position and yaw, which remain readable after
      // discard.
      NihilBattleNetwork.shatter(
          player,
          new NihilBattleNetwork.StatueShatter(
              token, statue.girlKind().ordinal(), statue.position(),
              statue.getYRot(), level.getGameTime()));
      level.playSound(
          null, statue.getX(), statue.getY() + 0.8D, statue.getZ(), SoundEvents.STONE_BREAK,
          SoundSource.BLOCKS, 1.1F, 1.0F);
      return true;
    }
    return false;
  }

  /**
   * The item for each stage is matched by ordinal against NihilMechanismItem.Kind in
   * useMechanismItem.
   */
  private static Item mechanismItem(NihilPhaseRules.Stage stage) {
    return switch (stage) {
      case GREED -> ModItems.HAPPINESS_FIST.get();
      case HATRED -> ModItems.BENEVOLENCE_RAY.get();
      case DESPAIR -> ModItems.JUSTICE_SWORD.get();
      case WRATH -> ModItems.COURAGE_HEART.get();
    };
  }

  public InteractionResult useMechanismItem(
      ServerPlayer user, InteractionHand hand, NihilMechanismItem.Kind kind) {
    ItemStack stack = user.getItemInHand(hand);
    long tick = now();
    // A stack with no custom data yields an empty stamp, so it never matches a token and the use
    // fails.
    if (user != player
        || paused
        || phase.phase() != NihilPhaseRules.Phase.MECHANISM
        || blocksPlayerActions()
        || kind.ordinal() != phase.stage().ordinal()
        || !token
        .toString()
        .equals(
            stack
                .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getStringOr(ITEM_TOKEN, ""))) {
      return InteractionResult.FAIL;
    }
    switch (kind) {
      // The dash consumes the item, records aim and position, and announces the animation;
      // advanceFist performs the movement.
      case HAPPINESS_FIST -> {
        stack.shrink(1);
        fistAt = tick;
        fistYaw = player.getYRot();
        fistPitch = player.getXRot();
        fistProgress = 0.0D;
        fistHit = false;
        lockedPlayerPosition = player.position();
        player.setDeltaMovement(Vec3.ZERO);
        NihilBattleNetwork.ability(
            player,
            new NihilBattleNetwork.PlayerAbility(
                token, player.getId(), true, tick,
                NihilMotion.duration("greed_charged_punch"), fistYaw, fistPitch));
      }
      case BENEVOLENCE_RAY -> {
        stack.shrink(1);
        Vec3 origin = player.getEyePosition();
        Vec3 direction = player.getLookAngle();
        NihilAuxiliaryEntity beam =
            auxiliary(NihilAuxiliaryEntity.Kind.BENEVOLENCE_RAY, -1, 0, false, tick);
        String clip = "queen_magic_mark_1";
        beam.beam(36.0D, NihilMotion.rayVisible(clip), NihilMotion.rayLifetime(clip));
        beam.launch(origin, direction, tick);
        // Capsule test around the 36-block beam: along is the weak point's distance down the look
        // direction, radial its distance off the axis, and axial its overshoot past either end.
        // For example, 10 ahead and 1.0 off axis gives 0.4² = 0.16 ≤ 0.36, a hit, so the reach is
        // 1.2 from the axis.
        Vec3 weak = weakPointPosition();
        Vec3 delta = weak.subtract(origin);
        double along = delta.dot(direction);
        double radial = delta.subtract(direction.scale(along)).length();
        double axial = along < 0.0D ? -along : Math.max(0.0D, along - 36.0D);
        if (Math.pow(Math.max(0.0D, radial - 0.6D), 2.0D) + axial * axial <= 0.36D) {
          changePhase(phase.interrupted(NihilPhaseRules.Stage.HATRED), tick);
        }
      }
      case JUSTICE_SWORD -> {
        // The cooldown is checked before anything changes, so a blocked throw consumes nothing.
        if (tick < swordCooldown) {
          return InteractionResult.FAIL;
        }
        swordCooldown = tick + 4L;
        // Damage value serves as the throw counter: throws 0–2 increment it, and the fourth throw
        // (index 3) consumes the stack.
        int index = stack.getDamageValue();
        NihilAuxiliaryEntity sword =
            auxiliary(NihilAuxiliaryEntity.Kind.SWORD, -1, index, false, tick);
        sword.launch(player.getEyePosition(), player.getLookAngle(), tick);
        if (index >= 3) {
          stack.shrink(1);
        } else {
          stack.setDamageValue(index + 1);
        }
      }
      case COURAGE_HEART -> {
        stack.shrink(1);
        heart = true;
        sync();
      }
    }
    player.inventoryMenu.broadcastChanges();
    return InteractionResult.SUCCESS;
  }

  /**
   * Each tick moves the player by CHARGED_PUNCH_DISTANCE times the change in root progress; for
   * example, progress from 0.25 to 0.40 moves 0.15 of that distance. Direction uses yaw only, so
   * the dash stays horizontal.
   */
  private void advanceFist(long tick) {
    if (fistAt < 0L) {
      return;
    }
    double seconds = (tick - fistAt) * 0.05D;
    NihilMotion.Window window =
        NihilMotion.movement(
            "greed_charged_punch", NihilCombatRules.Attack.CHARGED_PUNCH, 0);
    double progress = NihilMotion.rootProgress("greed_charged_punch", window, seconds);
    Vec3 before = player.position();
    double distance =
        NihilCombatRules.CHARGED_PUNCH_DISTANCE * Math.max(0.0D, progress - fistProgress);
    Vec3 direction = Vec3.directionFromRotation(0.0F, fistYaw);
    if (distance > 0.0D) {
      scriptedMovement = true;
      // The finally block clears scriptedMovement even if the move or teleport throws, so the
      // freeze cannot stay lifted.
      try {
        player.move(MoverType.SELF, boundedMovement(player, direction.scale(distance)));
        player.connection.teleport(
            player.getX(), player.getY(), player.getZ(),
            player.getYRot(), player.getXRot());
      } finally {
        scriptedMovement = false;
      }
      player.hurtMarked = true;
      player.connection.resetPosition();
      lockedPlayerPosition = player.position();
    }
    player.setDeltaMovement(Vec3.ZERO);
    fistProgress = progress;
    // Hits count from the window start until one tick (0.05 s) after its end. A 1.5-radius sphere
    // around the jester's body is tested against the player box swept back over this tick's
    // travel.
    if (!fistHit
        && seconds >= window.start()
        && seconds <= window.end() + 0.05D
        && phase.phase() == NihilPhaseRules.Phase.MECHANISM
        && phase.stage() == NihilPhaseRules.Stage.GREED) {
      NihilActorEntity jester = actor(NihilActorEntity.Kind.JESTER);
      Vec3 travel = player.position().subtract(before);
      if (NihilCollision.sphereAabbSweep(
          jester.position().add(0.0D, 1.5D, 0.0D),
          1.5D,
          player.getBoundingBox().move(travel.scale(-1.0D)),
          travel)) {
        fistHit = true;
        changePhase(phase.interrupted(NihilPhaseRules.Stage.GREED), tick);
      }
    }
    if (seconds >= NihilMotion.duration("greed_charged_punch")) {
      stopFist();
    }
  }

  private void stopFist() {
    if (fistAt < 0L) {
      return;
    }
    NihilBattleNetwork.ability(
        player,
        new NihilBattleNetwork.PlayerAbility(
            token, player.getId(), false, fistAt, 0.0D, fistYaw, fistPitch));
    fistAt = -1L;
    // During the transition the lock is kept so the player stays held while the jester arrives.
    if (scene != NihilBattleNetwork.ScenePhase.TRANSITION) {
      lockedPlayerPosition = null;
    }
  }

  /**
   * Only the horizontal part is scaled by the fraction that keeps the entity inside the arena;
   * vertical movement passes through unchanged.
   */
  public Vec3 boundedMovement(Entity entity, Vec3 movement) {
    double safe = RedWolfCombatRules.safeFraction(
        entity.getX() - center.x, entity.getZ() - center.z, movement.x, movement.z,
        ARENA_RADIUS - entity.getBbWidth() * 0.5D);
    return new Vec3(movement.x * safe, movement.y, movement.z * safe);
  }

  /**
   * Points outside the arena are pulled radially back onto its edge; for example, width 0.6 gives
   * radius 31.7, so a request 40 blocks east returns 31.7 east.
   */
  public Vec3 boundedPosition(Entity entity, Vec3 requested) {
    double dx = requested.x - center.x;
    double dz = requested.z - center.z;
    double length = Math.sqrt(dx * dx + dz * dz);
    double radius = ARENA_RADIUS - entity.getBbWidth() * 0.5D;
    return length <= radius
        ? requested
        : new Vec3(center.x + dx * radius / length, requested.y, center.z + dz * radius / length);
  }

  /**
   * invulnerableTime is cleared so several session hits in one tick all land, then restored to the
   * larger of old and new. The result is true when health or absorption actually dropped.
   */
  boolean strike(NihilActorEntity source, float damage, boolean projectile) {
    if (paused || !player.isAlive() || playerProtected()) {
      return false;
    }
    float health = player.getHealth();
    float absorption = player.getAbsorptionAmount();
    int invulnerable = player.invulnerableTime;
    player.invulnerableTime = 0;
    try {
      player.hurtServer(
          level,
          projectile
              ? level.damageSources().mobProjectile(source, source)
              : level.damageSources().mobAttack(source),
          damage);
    } finally {
      player.invulnerableTime = Math.max(player.invulnerableTime, invulnerable);
    }
    return player.getHealth() < health || player.getAbsorptionAmount() < absorption;
  }

  static boolean boxHit(
      float yaw, NihilCombatRules.Box box, Vec3 a, Vec3 b, net.minecraft.world.phys.AABB target) {
    return SweptAttackBox.hits(
        yaw, box.length(), box.width(), box.height(), a.x, a.y, a.z, b.x, b.y, b.z,
        target.minX, target.minY, target.minZ, target.maxX, target.maxY, target.maxZ);
  }

  /**
   * The auxiliary is listed before it joins the level so owns() holds for its first callbacks; a
   * null create or a refused spawn throws.
   */
  NihilAuxiliaryEntity auxiliary(
      NihilAuxiliaryEntity.Kind kind,
      int source,
      int index,
      boolean inherited,
      long tick) {
    NihilAuxiliaryEntity aux =
        ModBossEntities.NIHIL_AUXILIARY.get().create(level, EntitySpawnReason.EVENT);
    if (aux == null) {
      throw new IllegalStateException("Nihil projection creation refused");
    }
    aux.bind(this, kind, source, index, inherited, tick);
    auxiliaries.add(aux);
    if (!level.addFreshEntity(aux)) {
      throw new IllegalStateException("Nihil projection spawn refused");
    }
    return aux;
  }

  /**
   * Four swords are spawned at their clip anchors at time 0 around the source, and each locks the
   * source's current look direction.
   */
  void spawnSwords(NihilActorEntity source, boolean inherited, long tick) {
    String clip = inherited ? "jester_sword_volley" : "despair_swords";
    for (int i = 0; i < 4; i++) {
      NihilAuxiliaryEntity sword = auxiliary(NihilAuxiliaryEntity.Kind.SWORD, source.getId(), i, inherited, tick);
      sword.sourceClip = clip;
      sword.scheduledLaunch = NihilMotion.swordLaunch(clip, i);
      sword.setPos(NihilMotion.world(
          NihilMotion.swordAnchor(clip, i, 0.0D),
          source.position(),
          source.getYRot()));
      sword.lockDirection(Vec3.directionFromRotation(source.getXRot(), source.getYRot()));
    }
  }

  /**
   * Tries up to 32 random points on a ring 8–12 blocks from the player at floor height. It rejects
   * points beyond the arena edge, points where the jester's box would collide, and points above
   * air, returning false if none fit.
   */
  private boolean spawnAfterimage(long tick) {
    NihilActorEntity jester = actor(NihilActorEntity.Kind.JESTER);
    Vec3 position = null;
    for (int attempt = 0; attempt < 32; attempt++) {
      double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
      double radius = 8.0D + player.getRandom().nextDouble() * 4.0D;
      Vec3 candidate = new Vec3(
          player.getX() + Math.cos(angle) * radius, center.y,
          player.getZ() + Math.sin(angle) * radius);
      if (candidate.subtract(center).horizontalDistance() > ARENA_RADIUS
          - jester.getBbWidth() * 0.5D) {
        continue;
      }
      net.minecraft.world.phys.AABB bounds =
          jester.getDimensions(jester.getPose()).makeBoundingBox(candidate);
      if (level.noCollision(bounds)
          && !level.getBlockState(net.minecraft.core.BlockPos.containing(candidate).below())
              .isAir()) {
        position = candidate;
        break;
      }
    }
    if (position == null) {
      return false;
    }
    NihilAuxiliaryEntity projection =
        auxiliary(
            NihilAuxiliaryEntity.Kind.AFTERIMAGE_RAY,
            jester.getId(), 0, true, tick);
    projection.setPos(position);
    projection.sourceClip = "jester_magic_mark_1";
    projection.lockDirection(player.getBoundingBox().getCenter().subtract(position));
    return true;
  }

  /**
   * Pausing cancels every auxiliary. The branches handle the player's ray lifetime, beams
   * following their emitter, afterimages through the controller, swords held before launch, and
   * launched swords.
   */
  public void advanceAuxiliary(NihilAuxiliaryEntity aux, long tick) {
    if (paused) {
      aux.cancel(tick);
      return;
    }
    double seconds = aux.actionSeconds(tick);
    if (aux.kind() == NihilAuxiliaryEntity.Kind.BENEVOLENCE_RAY) {
      if (seconds >= NihilMotion.duration("queen_magic_mark_1")) {
        aux.discard();
      }
    } else if (aux.kind() == NihilAuxiliaryEntity.Kind.BEAM) {
      if (aux.emitterEntityId >= 0) {
        Entity emitter = level.getEntity(aux.emitterEntityId);
        if (emitter != null && !emitter.isRemoved()) {
          aux.setPos(
              NihilMotion.rayOrigin(
                  aux.emitterClip, aux.emitterAttack,
                  (tick - aux.emitterStartTick) * 0.05D,
                  emitter.position(), aux.emitterYaw, aux.direction));
        }
      }
      if (seconds >= aux.beamLifetimeSeconds()) {
        aux.discard();
      }
    } else if (aux.kind() == NihilAuxiliaryEntity.Kind.AFTERIMAGE_RAY) {
      NihilAttackController.advanceAfterimage(this, aux, tick);
    } else if (aux.launchedAtTick() < 0L) {
      Entity source = level.getEntity(aux.sourceActorId());
      if (!(source instanceof NihilActorEntity actor) || !actorCanUseAuxiliaries(actor)) {
        aux.cancel(tick);
        return;
      }
      Vec3 origin = NihilMotion.world(
          NihilMotion.swordAnchor(
              aux.sourceClip, aux.swordIndex(),
              Math.min(seconds, aux.scheduledLaunch)),
          actor.position(), aux.lockedYaw());
      aux.setPos(origin);
      if (seconds >= aux.scheduledLaunch) {
        aux.launch(origin, player.getBoundingBox().getCenter().subtract(origin), tick);
        NihilSounds.play(aux, ModSounds.NIHIL_DESPAIR_STAB);
      }
    } else {
      // Swords accelerate over 0.1 s to 28 blocks per second. Travel is 28t²/0.2 (1.4 blocks at
      // 0.1 s), then 28(t - 0.05), for example 12.6 at 0.5 s. Inherited swords scale their time by
      // INHERITED_SPEED.
      double rate = aux.inherited() ? NihilCombatRules.INHERITED_SPEED : 1.0D;
      double t = (tick - aux.launchedAtTick()) * 0.05D * rate;
      double acceleration = 0.10D;
      double travel =
          t < acceleration
              ? 28.0D * t * t / (2.0D * acceleration)
              : 28.0D * (t - acceleration * 0.5D);
      Vec3 before = aux.position();
      Vec3 after = aux.launchOrigin.add(aux.direction.scale(Math.min(ARENA_RADIUS, travel)));
      NihilCollision.Box swept = NihilCollision.sword(before, after, aux.direction);
      if (!aux.resolved) {
        // Player swords have no source actor and only break unbroken cards during the DESPAIR
        // mechanism; breaking all four interrupts it.
        if (aux.sourceActorId() < 0) {
          if (phase.phase() == NihilPhaseRules.Phase.MECHANISM
              && phase.stage() == NihilPhaseRules.Stage.DESPAIR) {
            for (int i = 0; i < 4; i++) {
              if ((brokenCards & 1 << i) == 0
                  && NihilCollision.hitsStar(
                      swept,
                      actor(NihilActorEntity.Kind.JESTER).position(),
                      i,
                      (tick - phaseAt) * 0.05D)) {
                brokenCards |= 1 << i;
                actor(NihilActorEntity.Kind.JESTER).setBrokenCardsMask(brokenCards);
                aux.resolved = true;
                aux.discard();
                if (brokenCards == 15) {
                  changePhase(phase.interrupted(NihilPhaseRules.Stage.DESPAIR), tick);
                }
                break;
              }
            }
          }
        } else if (NihilCollision.overlaps(
            swept, NihilCollision.aabb(player.getBoundingBox()))) {
          Entity source = level.getEntity(aux.sourceActorId());
          if (source instanceof NihilActorEntity actor) {
            // Actor swords deal 12 damage when inherited and 10 otherwise, and resolve on first
            // overlap even if strike() lands no damage.
            strike(actor, aux.inherited() ? 12.0F : 10.0F, true);
          }
          aux.resolved = true;
          aux.discard();
        }
      }
      aux.setPos(after);
      // Swords are removed after 32 blocks of travel or once they leave the arena circle.
      if (travel >= NihilBattle.ARENA_RADIUS
          || after.subtract(center).horizontalDistance() > NihilBattle.ARENA_RADIUS) {
        aux.discard();
      }
    }
  }

  /**
   * Pays out once after victory: four page drops targeted at the player, plus 100 kill currency if
   * fragments are allowed. If the currency addition throws ArithmeticException, player data is not
   * written.
   */
  public void awardVictory() {
    if (rewards || !complete()) {
      return;
    }
    rewards = true;
    for (var item :
        List.of(
            ModItems.BENEVOLENCE_PAGE,
            ModItems.SWORD_OF_TEARS_PAGE,
            ModItems.HAPPINESS_PAGE,
            ModItems.VENOM_PAGE)) {
      net.minecraft.world.entity.item.ItemEntity drop =
          new net.minecraft.world.entity.item.ItemEntity(
              level, center.x, center.y + 0.3D, center.z, new ItemStack(item.get()));
      drop.setTarget(player.getUUID());
      drop.setNoPickUpDelay();
      drop.setInvulnerable(true);
      level.addFreshEntity(drop);
    }
    if (CarmenBadgeEvents.canEarnFragments(player)) {
      Definitions.Balance balance = CatalogLoader.current().balance();
      try {
        PlayerDataManager.set(
            player,
            CurrencyManager.add(
                PlayerDataManager.get(player), balance.killCurrency(), 100L));
        if (!(player instanceof FakePlayer)) {
          NetworkHandler.sync(player, false, false, "");
        }
      } catch (ArithmeticException ignored) {
      }
    }
  }

  /**
   * Idempotent. It ends any dash, drops the heart, holds the player in place, pauses all actors,
   * locks statues, cancels auxiliaries and strips mechanism items.
   */
  public void pauseForExit() {
    if (paused) {
      return;
    }
    paused = true;
    stopFist();
    heart = false;
    lockedPlayerPosition = player.position();
    NihilSounds.stopEffect(player);
    for (NihilActorEntity actor : actors.values()) {
      actor.pauseForExit();
    }
    disableStatues();
    cancelAuxiliaries(now());
    cleanupInventory(player);
    sync();
  }

  /**
   * The CLOSED state is synced before entities are discarded so the client sees the end of the
   * session.
   */
  public void close() {
    pauseForExit();
    scene = NihilBattleNetwork.ScenePhase.CLOSED;
    sync();
    NihilSounds.stopAll(player);
    for (NihilActorEntity actor : actors.values()) {
      actor.discard();
    }
    for (NihilStatueEntity statue : statues.values()) {
      statue.discard();
    }
    for (NihilAuxiliaryEntity aux : auxiliaries) {
      aux.discard();
    }
    for (net.minecraft.world.entity.item.ItemEntity item : items) {
      item.discard();
    }
  }

  /**
   * Cleans the inventory container, every menu slot and the carried stack, so a mechanism item
   * cannot survive in any of them.
   */
  public static void cleanupInventory(ServerPlayer player) {
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
      player.getInventory().setItem(i, cleanStack(player.getInventory().getItem(i)));
    }
    for (Slot slot : player.inventoryMenu.slots) {
      slot.set(cleanStack(slot.getItem()));
    }
    player.containerMenu.setCarried(cleanStack(player.containerMenu.getCarried()));
    player.getInventory().setChanged();
    player.inventoryMenu.broadcastChanges();
  }

  /**
   * Mechanism items become empty, recursively inside bundles and containers. Bundles drop the
   * emptied entries, while containers keep them as empty slots so item positions stay put.
   */
  private static ItemStack cleanStack(ItemStack stack) {
    if (stack.isEmpty() || isMechanism(stack)) {
      return ItemStack.EMPTY;
    }
    var bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
    if (bundle != null) {
      List<ItemStackTemplate> contents =
          bundle.itemCopyStream()
              .map(NihilBattle::cleanStack)
              .filter(item -> !item.isEmpty())
              .map(ItemStackTemplate::fromNonEmptyStack)
              .toList();
      stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(contents));
    }
    var container = stack.get(DataComponents.CONTAINER);
    if (container != null) {
      stack.set(
          DataComponents.CONTAINER,
          ItemContainerContents.fromItems(
              container.allItemsCopyStream().map(NihilBattle::cleanStack).toList()));
    }
    return stack;
  }

  private static boolean isMechanism(ItemStack item) {
    return item.getItem() instanceof NihilMechanismItem;
  }

  /**
   * The closed flag is derived from the scene, so close() only needs to set CLOSED and sync.
   */
  public NihilBattleNetwork.State presentationState() {
    return new NihilBattleNetwork.State(
        token, center, scene, sceneAt, defeatedMask, brokenStatuesMask,
        deathTicks, lightStage, lightAt, lightOn, heart,
        scene == NihilBattleNetwork.ScenePhase.CLOSED);
  }

  public void sync() {
    NihilBattleNetwork.send(player, presentationState());
  }
}
