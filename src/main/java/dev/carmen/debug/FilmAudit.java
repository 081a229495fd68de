/*
 * Records what one player does to one target during a film run and checks the record against an
 * expected script. `reset` (called by `FilmStage.prepare`) sets the actor, the target and whether
 * this is a promotion run, and clears every flag. `register` hooks damage, player-tick and
 * server-tick listeners, and the public hooks `parked`, `meleeContact` and `backstabStart` are
 * called from combat code. Together they set sticky flags, append action ids to `hits` and write
 * `PM_FILM_*` log lines. `result` then folds that state into a PASS or FAIL line. All state is
 * static, so only one run can be tracked at a time.
 */
package dev.carmen.debug;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.FuriosoBuff;
import dev.carmen.combat.ShotGeometry;
import dev.carmen.combat.WheelsWeaponActions;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.RangaAttackDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FilmAudit {
    private static final Logger LOG = LoggerFactory.getLogger(FilmAudit.class);
    private static UUID actor;
    private static UUID target;
    private static String last = "";
    private static final List<String> hits = new ArrayList<>();
    private static boolean airborneDive;
    private static boolean groundedWave;
    private static boolean downwardWave;
    private static boolean promo;
    private static boolean fatalCrystal;
    private static boolean furioso;
    private static boolean knockedDown;
    private static boolean wheelSweep;
    private static boolean fullSpeedCharge;
    /**
     * -1 means no crystal cross has been seen yet, so the dash gap at 138 is only computed after a
     * cross start has been stored.
     */
    private static double crystalCrossStart = -1;
    private static double crystalCrossTicks = -1;
    /**
     * Set from the damage listener and exposed through `charged()`; it is volatile so readers see
     * the update without extra locking.
     */
    private static volatile boolean charged;
    public static boolean charged(){return charged;}
    /**
     * Starts at -1 so the first tick after a reset always logs the buff mask.
     */
    private static int lastMask = -1;
    /**
     * -1 until `parked` runs, which keeps the `parkingDistance>2` check in `result` failing when
     * no parking happened.
     */
    private static double parkingDistance = -1;
    private static double parkingPast;
    private static boolean parkingInSweep;
    private static volatile Aim aim;

    /**
     * Does nothing outside promotion runs or before the first server tick has captured `aim`.
     * `parkingDistance` is the horizontal gap between the parking point and the target's centre.
     * `parkingPast` is positive when that offset points along `look`, meaning the player stopped
     * beyond the target. The last check places the wheels sweep at the parking point, faces it at
     * the target with the vertical part removed, and asks whether the target's box falls inside
     * it.
     */
    public static void parked(Vec3 parked, Vec3 look) {
        var bounds = aim;
        if (!promo || bounds == null) return;
        var delta = parked.subtract(bounds.center());
        parkingDistance = delta.horizontalDistance();
        parkingPast = delta.dot(look);
        var definition = WheelsWeaponActions.SWEEP;
        var direction = bounds.center().subtract(parked).multiply(1, 0, 1).normalize();
        parkingInSweep = definition.contains(bounds.bounds(), definition.center(parked, direction), direction);
    }

    /**
     * Per-tick snapshot of the target's box and motion; the two-argument form assumes the target
     * is still.
     */
    public record Aim(UUID target, AABB bounds, Vec3 velocity) {
        public Aim(UUID target, AABB bounds) {
            this(target, bounds, Vec3.ZERO);
        }
        public Vec3 center() {
            return bounds.getCenter();
        }
    }

    public static Aim aim(){return aim;}

    /**
     * Ignores every contact except actor on target inside an allowed film world. It logs health
     * and invulnerability before and after, so the log shows whether a hit landed or was absorbed
     * by invulnerability frames.
     */
    public static void meleeContact(ServerPlayer player, Entity victim, float strength, float healthBefore, int invulnerableBefore) {
        if (!player.getUUID().equals(actor) || !victim.getUUID().equals(target)
                || !FilmStage.allowed(player.level().getServer()) || !(victim instanceof LivingEntity living)) return;
        var state = ActionController.snapshot(player);
        LOG.info("PM_FILM_CONTACT tick={} action={} strength={} healthBefore={} healthAfter={} invulnerableBefore={} invulnerableAfter={} fallDistance={} sprint={}", player.level().getGameTime(), state == null ? "idle" : state.action(), strength, healthBefore, living.getHealth(), invulnerableBefore, living.invulnerableTime, player.fallDistance, player.isSprinting());
    }

    /**
     * Uses the backstab range and field of view to find the nearest aim point on the target inside
     * the cone. `contact` is the ray distance toward that point, or positive infinity when the
     * cone misses the target entirely.
     */
    public static void backstabStart(ServerPlayer player, String reason) {
        if (!player.getUUID().equals(actor) || !FilmStage.allowed(player.level().getServer())) return;
        var victim = player.level().getEntity(target);
        if (victim == null) return;
        var definition = RangaAttackDefinition.INSTANCE;
        var eye = player.getEyePosition();
        var point = ShotGeometry.nearestAimPoint(victim.getBoundingBox(), eye, player.getLookAngle().normalize(), definition.backstabRange(), definition.backstabFovDegrees());
        var contact = point.map(value -> ShotGeometry.rayDistance(victim.getBoundingBox(), eye, value.subtract(eye).normalize())).orElse(Double.POSITIVE_INFINITY);
        LOG.info("PM_FILM_BACKSTAB tick={} result={} eye={} yaw={} pitch={} targetBox={} cone={} contact={} range={} fov={}", player.level().getGameTime(), reason, eye, player.getYRot(), player.getXRot(), victim.getBoundingBox(), point, contact, definition.backstabRange(), definition.backstabFovDegrees());
    }

    /**
     * Two-argument form starts a non-promotion run.
     */
    public static void reset(UUID player, UUID victim){reset(player,victim,false);}
    public static void reset(UUID player, UUID victim, boolean promotion) {
        actor=player; target=victim; last=""; hits.clear(); downwardWave=groundedWave=airborneDive=false; aim=null; promo=promotion;
        wheelSweep=charged=knockedDown=furioso=fatalCrystal=false; lastMask=-1; parkingDistance=-1; parkingPast=0; parkingInSweep=fullSpeedCharge=false; crystalCrossStart=crystalCrossTicks=-1;
    }
    /**
     * Without the `carmen.film` system property set to true, no listener is added and the audit
     * stays inert.
     */
    public static void register() {
        if (!Boolean.getBoolean("carmen.film")) return;
        NeoForge.EVENT_BUS.addListener(FilmAudit::damage);
        NeoForge.EVENT_BUS.addListener(FilmAudit::tick);
        NeoForge.EVENT_BUS.addListener(FilmAudit::serverTick);
        NeoForge.EVENT_BUS.addListener(ArgaliaFilmStage::spawn);
        NeoForge.EVENT_BUS.addListener(RedMistFrayFilmStage::spawn);
    }

    /**
     * The stage ticks run every server tick before the target check. After that check, `aim` is
     * rebuilt from the overworld entity; if the target cannot be found, the previous `aim` is
     * kept.
     */
    private static void serverTick(ServerTickEvent.Post event) {
        BossFilmStage.tick(event.getServer());
        ArgaliaFilmStage.tick(event.getServer());
        PianistFilmStage.tick(event.getServer());
        RedMistFrayFilmStage.tick(event.getServer());
        if (target == null || !FilmStage.allowed(event.getServer())) return;
        var victim = event.getServer().overworld().getEntity(target);
        if (victim != null) aim = new Aim(target, victim.getBoundingBox(), victim.getDeltaMovement());
    }

    /**
     * Other stages see every damage event first. The audit itself only counts positive health
     * damage dealt by the actor to the target.
     */
    private static void damage(LivingDamageEvent.Post event) {
        BossFilmStage.damage(event);
        RedMistFrayFilmStage.damage(event);
        ArgaliaFilmStage.damage(event);
        if (!event.getEntity().getUUID().equals(target) || !(event.getSource().getEntity() instanceof ServerPlayer p) || !p.getUUID().equals(actor) || !FilmStage.allowed(p.level().getServer()) || event.getHealthDamage() <= 0) return;
        // Bleeding damage is kept out of `hits` so damage-over-time ticks do not inflate the
        // per-action counts. A furioso burst is recorded under its own name instead of the action
        // running at the time.
        var s=ActionController.snapshot(p); var a=s==null?"idle":s.action(); var source=event.getSource().typeHolder().unwrapKey().map(key -> key.identifier().toString()).orElse("unknown"); var bleeding=source.equals("carmen:bleeding"); if(!bleeding) hits.add(source.equals("carmen:furioso_burst")?"furioso_burst":a);
        // Overwritten on every double-chop hit, so only the most recent one decides whether the
        // target was airborne.
        if(!bleeding&&a.equals("carmen:zelkova_double_chop")) knockedDown=!event.getEntity().onGround();
        if(!bleeding&&AllasCharge.isCharging(p)) charged=true;
        // Only a wheels hit that lands while the action is in entry stage 0 counts as the sweep.
        if(!bleeding&&a.equals("carmen:wheels_attack")&&s.entryStage()==0) wheelSweep=true;
        // Health is read after damage, so 0 or below means this crystal dash hit was the killing
        // blow.
        if(!bleeding&&a.equals("carmen:crystal_dash")&&event.getEntity().getHealth()<=0) fatalCrystal=true;
        // The target counts as grounded if the game reports it on the ground, or if its box moved
        // 0.02 down would collide, which covers resting on a block edge. Positive pitch means
        // looking down, so `downwardWave` needs the actor to be airborne and aiming downward. Both
        // flags are overwritten by each later wave hit.
        if(source.equals("carmen:mook_wave")) { groundedWave = event.getEntity().onGround() || !event.getEntity().level().noCollision(event.getEntity(), event.getEntity().getBoundingBox().move(0, -.02, 0)); downwardWave = p.getXRot() > 0 && !p.onGround(); }
        LOG.info("PM_FILM_HIT tick={} action={} source={} damage={} health={} playerY={} targetY={}",p.level().getGameTime(),a,source,event.getHealthDamage(),event.getEntity().getHealth(),p.getY(),event.getEntity().getY());
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.getUUID().equals(actor) || !FilmStage.allowed(p.level().getServer())) return;
        var s=ActionController.snapshot(p);
        if(promo&&s!=null){
            // Example: a cross starting at tick 1000 followed by a dash starting at 1008 gives
            // `crystalCrossTicks` = 8, the value `result` requires within 0.01.
            if(s.action().equals(FilmCrystalCross.ACTION.id())) crystalCrossStart=s.starts().getFirst();
            if(s.action().equals("carmen:crystal_dash")&&crystalCrossStart>=0) crystalCrossTicks=(double)s.starts().getFirst()-crystalCrossStart;
        }
        // `|=` makes both flags sticky: once seen during the run they stay true until the next
        // reset.
        furioso |= FuriosoBuff.active(p);
        fullSpeedCharge |= AllasCharge.isCharging(p) && AllasCharge.speedRatio(p, p.level().getGameTime()) >= 3.89;
        int mask=FuriosoBuff.snapshot(p).mask(); if(mask!=lastMask){lastMask=mask;LOG.info("PM_FILM_PROGRESS tick={} mask={} full={}",p.level().getGameTime(),mask,furioso);}
        // The state key joins action id, instance and number of starts, so re-entering an action
        // or adding a start changes the key and logs at 145. Motion is logged every tick for the
        // listed actions, or for any action in promotion runs.
        var a=s==null?"idle":s.action()+":"+s.instance()+":"+s.starts().size(); if(s!=null&&(promo||s.action().equals("carmen:logic_shotgun_burst")||s.action().equals("carmen:durandal_slash")||s.action().equals("carmen:ranga_backstab")||s.action().equals("carmen:wheels_attack"))){var victim=p.level().getEntity(target);if(victim!=null)LOG.info("PM_FILM_MOTION tick={} action={} player={} target={} targetVelocity={} yaw={} pitch={} sprint={} velocity={}",p.level().getGameTime(),s.action(),p.position(),victim.position(),victim.getDeltaMovement(),p.getYRot(),p.getXRot(),p.isSprinting(),p.getDeltaMovement());}
        if(s!=null&&s.action().equals(OldBoysSlamDefinition.AIR_HOLD.id())) airborneDive=true;
        if(!a.equals(last)){last=a;LOG.info("PM_FILM_ACTION tick={} state={} playerY={} grounded={}",p.level().getGameTime(),a,p.getY(),p.onGround());}
    }
    /**
     * The promotion script requires every flag, a parking point more than 2 blocks out, past the
     * target and inside the sweep, exactly an 8-tick cross-to-dash gap, exact counts for the
     * shotgun, durandal, old boys and backstab actions, and presence of the mook draw, mook wave
     * and slam landing.
     */
    public static String result(){if(promo){var pass=airborneDive&&groundedWave&&downwardWave&&knockedDown&&fullSpeedCharge&&charged&&wheelSweep&&parkingDistance>2&&parkingInSweep&&parkingPast>0&&Math.abs(crystalCrossTicks-8)<.01&&furioso&&fatalCrystal
        &&count("carmen:logic_shotgun_burst")==3&&count("carmen:durandal_slash")==2&&count("carmen:old_boys_attack")==1&&count("carmen:ranga_backstab")==1&&hits.contains("carmen:mook_draw")&&hits.contains(MookWaveDefinition.ACTION.id())&&hits.contains(OldBoysSlamDefinition.LAND.id());
        return(pass?"PASS":"FAIL")+" promo airborneDive="+airborneDive+" groundedWave="+groundedWave+" downwardWave="+downwardWave+" knockedDown="+knockedDown+" charged="+charged+" wheelSweep="+wheelSweep+" furioso="+furioso+" fatalCrystal="+fatalCrystal+" fullSpeedCharge="+fullSpeedCharge+" crystalCrossTicks="+crystalCrossTicks+" parkingDistance="+parkingDistance+" parkingPast="+parkingPast+" parkingInSweep="+parkingInSweep+" hits="+hits;}
    // The default script checks the three airborne or grounded flags plus exact counts: wheels 1,
    // durandal 2, shotgun 3, old boys 2, and at least one backstab, mook wave and slam landing.
    var pass =airborneDive&&groundedWave&&downwardWave&&hits.stream().filter("carmen:wheels_attack"::equals).count()==1&&hits.stream().filter("carmen:durandal_slash"::equals).count()==2&&hits.stream().filter("carmen:logic_shotgun_burst"::equals).count()==3&&hits.stream().filter("carmen:old_boys_attack"::equals).count()==2&&hits.contains("carmen:ranga_backstab")&&hits.contains(MookWaveDefinition.ACTION.id())&&hits.contains(OldBoysSlamDefinition.LAND.id());return(pass?"PASS":"FAIL")+" airborneDive="+airborneDive+" groundedWave="+groundedWave+" downwardWave="+downwardWave+" hits="+hits;}

    private static long count(String id){return hits.stream().filter(id::equals).count();}

    private FilmAudit(){}
}
