/*
 * Checks that the packaged GeckoLib animation files still bake and pass the combat animation
 * contracts, and that the weapon action bindings they serve are registered as expected. Each file
 * is read from the classpath, parsed with Gson and baked with GeckoLibGsonLoader. Each baked clip
 * is then checked with AnimationContract and, for segmented humanoid clips, with
 * SegmentedAnimationContract. A second path builds deliberately broken JSON, either mutated copies
 * of a packaged clip or a synthetic neutral humanoid fixture, and records a pass only when the
 * validators reject it. All outcomes go to the shared FrameworkRuntimeVerification report, while
 * validator exceptions on packaged files propagate to the caller.
 */
package dev.carmen.debug;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.carmen.combat.FuriosoBuff;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.AllasAttackDefinition;
import dev.carmen.core.combat.AnimationContract;
import dev.carmen.core.combat.CrystalAttackDefinition;
import dev.carmen.core.combat.CrystalDashDefinition;
import dev.carmen.core.combat.DurandalAttackDefinition;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.FuriosoRules;
import dev.carmen.core.combat.HumanoidAnimationTracks;
import dev.carmen.core.combat.HumanoidJointLimits;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.core.combat.LongShengJiuZiAttackDefinition;
import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.combat.LongShengJiuZiDefenseDefinition;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.combat.MookAttackDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.core.combat.RangaAttackDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;
import dev.carmen.core.combat.SegmentedAnimationContract;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.combat.YangSwordDefenseDefinition;
import dev.carmen.core.combat.ZelkovaAttackDefinition;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.registry.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class RuntimeAnimationVerification {
    /**
     * Limb and torso bone names shared by every full-body Roland clip; "weapon" or the PAIR blades
     * are added to these sets further down.
     */
    private static final Set<String> BODY = Set.of("body", "main_arm", "free_arm", "main_leg", "free_leg");
    /**
     * Bone names of the two held blades used by dual-part weapons and by the first-person views.
     */
    private static final Set<String> PAIR = Set.of("main_blade", "free_blade");
    /**
     * Sink for every pass or fail result; each check in this class goes through its check(boolean,
     * String).
     */
    private final FrameworkRuntimeVerification report;

    RuntimeAnimationVerification(FrameworkRuntimeVerification report) { this.report = report; }

    /**
     * One expected clip in a file: the suffix is appended to "animation.<directory>.<name>" to
     * form the clip id, and duration is the length in seconds handed to the validators.
     */
    private record Clip(String suffix, double duration) {}

    /**
     * Files are checked in source order. A validate call that throws IllegalArgumentException on a
     * packaged file is not caught here, so it ends the run, while report.check records a result
     * and goes on.
     */
    void verifyCurrent() {
        file("fiery_invitation", "knockdown", List.of(new Clip(".fall", 2.0)),
                SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS);
        // Clip names come from YANG_CLIPS. "hold" is expected to last one second, and every other
        // name must equal a stage id of the Yang attack, or orElseThrow raises
        // NoSuchElementException.
        file("weapons", "yang_sword_segmented", SegmentedAnimationContract.YANG_CLIPS.stream()
                .map(name -> new Clip("." + name, name.equals("hold") ? 1.0 : YangSwordAttackDefinition.ACTION.stages().stream()
                        .filter(s -> s.id().equals(name)).findFirst().orElseThrow().duration())).toList(),
                SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS);
        // Runs the mutated-copy rejection tests on the same segmented Yang file that was just
        // validated as packaged.
        verifySegmentedHingeFailures();
        file("weapons", "yang_sword_hold", List.of(new Clip(".first_person", 1.0)), Set.of("main_blade"), Set.of("main_blade"));
        file("weapons", "yang_sword_playback_first_person", YangSwordAttackDefinition.ACTION.stages().stream()
                .map(stage -> new Clip("." + stage.id(), stage.duration())).toList(), Set.of("main_blade"), Set.of("main_blade"));
        ItemStack yang = ModItems.YANG_SWORD.get().getDefaultInstance();
        // Only the first stage of each defense action has a clip, so a multi-stage defense
        // contributes one clip.
        List<Clip> yangDefense = YangSwordDefenseDefinition.ACTIONS.stream()
                .map(a -> a.stages().getFirst()).map(s -> new Clip("." + s.id(), s.duration())).toList();
        file("weapons", "yang_sword_defense", yangDefense, SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS);
        file("weapons", "yang_sword_defense_first_person", yangDefense, Set.of("main_blade"), Set.of("main_blade"));
        WeaponActionSet yangSet = WeaponActionRegistry.find(yang);
        // The registered set must map ATTACK to the attack action and USE to the parry, hold
        // exactly seven bindings, and sit on an unstackable item.
        report.check(yangSet != null
                && yangSet.actions().get(ActionInput.Button.ATTACK).definition() == YangSwordAttackDefinition.ACTION
                && yang.getMaxStackSize() == 1
                && yangSet.actions().get(ActionInput.Button.USE).definition() == YangSwordDefenseDefinition.PARRY
                && yangSet.bindings().size() == 7, "Yang binds its approved third-person press-to-continue choreography");
        // The same hold file is baked twice, once per view, and each view has its own expected
        // bone set.
        file("weapons", "long_sheng_jiu_zi_hold", List.of(new Clip(".third_person", 1.0)), Set.of("main_arm", "main_blade"), Set.of());
        file("weapons", "long_sheng_jiu_zi_hold", List.of(new Clip(".first_person", 1.0)), Set.of("main_blade"), Set.of("main_blade"));
        file("weapons", "long_sheng_jiu_zi_segmented", List.of(new Clip(".hold", 1.0)), SegmentedAnimationContract.BONES, SegmentedAnimationContract.POSITIONS);
        ActionDefinition guandao = LongShengJiuZiAttackDefinition.ACTION;
        List<Clip> guandaoClips = guandao.stages().stream().map(stage -> new Clip("." + stage.id(), stage.duration())).toList();
        Set<String> guandaoBones = SegmentedAnimationContract.BONES, guandaoPositions = SegmentedAnimationContract.POSITIONS;
        file("weapons", "long_sheng_jiu_zi_attack", guandaoClips, guandaoBones, guandaoPositions);
        file("weapons", "long_sheng_jiu_zi_first_person", guandaoClips, Set.of("main_blade"), Set.of("main_blade"));
        WeaponActionSet guandaoSet = WeaponActionRegistry.find(ModItems.LONG_SHENG_JIU_ZI.get().getDefaultInstance());
        // The binding count must equal the sum of the charge, defense and reverse-scale action
        // lists exactly, and the weapon id must be absent from RolandWeapons.IDS.
        report.check(guandaoSet != null
                && guandaoSet.bindings().size() == LongShengJiuZiChargeDefinition.ACTIONS.size()
                        + LongShengJiuZiDefenseDefinition.ACTIONS.size() + ReverseScaleDefinition.ACTIONS.size()
                && guandaoSet.actions().get(ActionInput.Button.ATTACK).definition() == guandao
                && !RolandWeapons.IDS.contains(guandaoSet.weaponId()),
                "Guandao binds the independent Xiao attack without joining Roland's wheel");
        // Each charged action must be bound and have a stage list equal, element by element, to
        // the base attack's stages, so the clips validated above also cover every charged variant.
        for (ActionDefinition charged : LongShengJiuZiChargeDefinition.ACTIONS) {
            report.check(guandaoSet.bindings().stream().anyMatch(binding -> binding.definition() == charged)
                    && charged.stages().equals(guandao.stages()), "Every charged guandao combination reuses the original paired-view clips and markers");
        }
        // As with Yang, only the first stage of each defense action is expected as a clip.
        List<Clip> defenseClips = LongShengJiuZiDefenseDefinition.ACTIONS.stream()
                .map(a -> a.stages().getFirst()).map(s -> new Clip("." + s.id(), s.duration())).toList();
        file("weapons", "long_sheng_jiu_zi_defense", defenseClips, guandaoBones, guandaoPositions);
        file("weapons", "long_sheng_jiu_zi_defense_first_person", defenseClips, Set.of("main_blade"), Set.of("main_blade"));
        mimicry();
        // One clip per Roland weapon id, named "." plus the id, all in the shared blender_hold
        // file with a one-second length.
        for (String weapon : RolandWeapons.IDS) {
            file("blender_hold", List.of(new Clip("." + weapon, 1.0)), Set.of(), Set.of());
        }
        // A two-clip file whose clips are both fixed at one second.
        file("allas_charge", List.of(new Clip(".charge", 1.0), new Clip(".stop", 1.0)), Set.of(), Set.of());
        // sequence builds one clip per stage of the flow action returned for this id.
        sequence("zelkova_slash", CrystalAttackDefinition.INSTANCE.flowAction("carmen:zelkova_slash"), Set.of(), Set.of());
        sequence("ranga_backstab", RangaAttackDefinition.BACKSTAB, Set.of(), Set.of());
        file("old_boys_hold", List.of(new Clip(".hold", 1.0)), Set.of("main_arm"), Set.of());
        // Body plus a single held "weapon" bone, used for the one-piece Roland weapons.
        HashSet<String> wheelsBones = new HashSet<>(BODY);
        wheelsBones.add("weapon");
        sequence("old_boys_attack", OldBoysAttackDefinition.ACTION, wheelsBones, Set.of("weapon"));
        sequence("old_boys_first_person", OldBoysAttackDefinition.ACTION, Set.of("weapon"), Set.of("weapon"));
        // Map.of has no defined iteration order, so the order of the four slam checks may vary
        // between runs, but every stage file is checked in both views.
        Map<String, ActionDefinition> slamActions = Map.of(
                "charge", OldBoysSlamDefinition.CHARGE,
                "hold", OldBoysSlamDefinition.AIR_HOLD,
                "release", OldBoysSlamDefinition.RELEASE,
                "land", OldBoysSlamDefinition.LAND);
        slamActions.forEach((name, action) -> {
            sequence("old_boys_slam_" + name, action, wheelsBones, Set.of("weapon"));
            sequence("old_boys_slam_" + name + "_first_person", action, Set.of("weapon"), Set.of("weapon"));
        });
        // Body plus the two blades, used for the paired-weapon Roland clips.
        HashSet<String> pairedBones = new HashSet<>(BODY);
        pairedBones.addAll(PAIR);
        sequence("wheels_sweep", WheelsAttackDefinition.ACTION, wheelsBones, Set.of("free_arm"));
        sequence("wheels_first_person", WheelsAttackDefinition.ACTION, Set.of("weapon"), Set.of("weapon"));
        file("wheels_guard", List.of(new Clip(".guard", 1.0)), wheelsBones, Set.of("main_arm", "free_arm", "weapon"));
        file("wheels_guard_first_person", List.of(new Clip(".guard", 1.0)), Set.of("weapon"), Set.of("weapon"));
        sequence("crystal_slash_flow", CrystalAttackDefinition.ACTION, pairedBones, Set.of("free_arm"));
        // An empty suffix makes the clip id the bare "animation.roland.<name>", with its length
        // taken from animationSeconds().
        file("crystal_first_person_flow", List.of(new Clip("", CrystalAttackDefinition.INSTANCE.animationSeconds())), PAIR, PAIR);
        file("zelkova_double_chop", List.of(new Clip("", ZelkovaAttackDefinition.INSTANCE.animationSeconds())), pairedBones, PAIR);
        file("zelkova_double_chop_first_person", List.of(new Clip("", ZelkovaAttackDefinition.INSTANCE.animationSeconds())), PAIR, PAIR);
        sequence("crystal_dash_charge", CrystalDashDefinition.CHARGE, pairedBones, PAIR);
        sequence("crystal_dash_charge_first_person", CrystalDashDefinition.CHARGE, PAIR, PAIR);
        sequence("crystal_dash", CrystalDashDefinition.ACTION, pairedBones, PAIR);
        sequence("crystal_dash_first_person", CrystalDashDefinition.ACTION, PAIR, PAIR);
        sequence("ranga_slash", RangaAttackDefinition.ACTION, pairedBones, Set.of("free_arm"));
        sequence("ranga_first_person", RangaAttackDefinition.ACTION, PAIR, PAIR);
        sequence("durandal_slash", DurandalAttackDefinition.ACTION, pairedBones, Set.of("main_arm", "free_arm", "main_blade", "free_blade"));
        sequence("durandal_first_person", DurandalAttackDefinition.ACTION, PAIR, PAIR);
        // Each of the four parry-family actions contributes only its first stage as a clip.
        List<Clip> parryClips = List.of(DurandalParryDefinition.PARRY, DurandalParryDefinition.COUNTER,
                DurandalParryDefinition.DEFLECT, DurandalParryDefinition.BACKSTEP).stream()
                .map(action -> action.stages().getFirst())
                .map(stage -> new Clip("." + stage.id(), stage.duration())).toList();
        file("durandal_parry", parryClips, pairedBones, Set.of("main_arm", "free_arm", "main_blade", "free_blade"));
        file("durandal_parry_first_person", parryClips, PAIR, PAIR);
        LogicAttackDefinition guns = LogicAttackDefinition.INSTANCE;
        // The burst clip is three shotgun shots long; for example, a shotgun length of 0.5 s
        // expects 1.5 s.
        List<Clip> shots = List.of(new Clip(".revolver", guns.revolverSeconds()), new Clip(".shotgun", guns.shotgunSeconds()),
                new Clip(".shotgun_burst", guns.shotgunSeconds() * 3.0));
        file("logic_shoot", shots, pairedBones, Set.of());
        file("logic_first_person", shots, PAIR, PAIR);
        file("allas_hold", List.of(new Clip(".hold", AllasAttackDefinition.INSTANCE.attackSeconds())), wheelsBones, Set.of("main_arm", "free_arm"));
        sequence("allas_attack", AllasAttackDefinition.ACTION, wheelsBones, Set.of("main_arm", "free_arm"));
        sequence("allas_first_person", AllasAttackDefinition.ACTION, Set.of("weapon"), Set.of("weapon"));
        sequence("mook_draw", MookAttackDefinition.ACTION, pairedBones, Set.of("main_arm", "free_arm", "main_blade", "free_blade"));
        sequence("mook_first_person", MookAttackDefinition.ACTION, PAIR, PAIR);
        sequence("mook_quick", MookAttackDefinition.QUICK, pairedBones, Set.of("main_arm", "free_arm", "main_blade", "free_blade"));
        sequence("mook_quick_first_person", MookAttackDefinition.QUICK, PAIR, PAIR);
        Set<String> mookPositions = Set.of("main_arm", "free_arm", "main_blade", "free_blade");
        sequence("mook_wave_charge", MookWaveDefinition.CHARGE, pairedBones, mookPositions);
        sequence("mook_wave_charge_first_person", MookWaveDefinition.CHARGE, PAIR, PAIR);
        sequence("mook_wave", MookWaveDefinition.ACTION, pairedBones, mookPositions);
        sequence("mook_wave_first_person", MookWaveDefinition.ACTION, PAIR, PAIR);
    }

    /**
     * Expects one clip per stage of the action, in stage order, named "." plus the stage id and
     * lasting the stage's duration, in the roland directory.
     */
    private void sequence(String name, ActionDefinition action, Set<String> bones, Set<String> positions) {
        file(name, action.stages().stream().map(stage -> new Clip("." + stage.id(), stage.duration())).toList(), bones, positions);
    }

    /**
     * Proves that the hinge checks act on GeckoLib's real baked output: straight and legal bends
     * must pass, while reverse bends, over-half-turn keys and anatomical over-flexion on each
     * forearm and shin must be rejected. Every case edits a fresh deepCopy of the packaged JSON,
     * so one mutation never carries into the next.
     */
    private void verifySegmentedHingeFailures() {
        String file = "weapons/yang_sword_segmented";
        String clip = "animation.weapons.yang_sword_segmented.hold";
        try (InputStream input = RuntimeAnimationVerification.class.getResourceAsStream(
                "/assets/carmen/geckolib/animations/" + file + ".animation.json")) {
            // getResourceAsStream returns null for an absent resource, so this turns that case
            // into an IOException, which is rethrown below as IllegalStateException.
            if (input == null) throw new IOException("Missing segmented animation");
            JsonObject original = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> hinges = List.of(
                    "main_forearm", "free_forearm", "main_shin", "free_shin");
            // Forearms bend with positive JSON degrees and shins with negative ones, hence the
            // sign flip on the next line. SegmentedAnimationContract.validate throws when it
            // rejects, so reaching the following report.check(true) is itself the pass.
            for (double degrees : new double[] {0.0, 135.0}) {
                JsonObject candidate = original.deepCopy();
                for (String bone : hinges) setHingeJson(candidate, clip, bone, bone.endsWith("forearm") ? degrees : -degrees);
                BakedAnimations baked = new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(Identifier.parse("carmen:" + file),
                        candidate, MathParser.createWithDeduplication());
                SegmentedAnimationContract.validate(baked.getAnimation(clip), clip, 1.0); report.check(true,
                        "Actual Gecko hinge baking accepts straight and legal flexion: " + degrees);
            }
            for (String bone : hinges) {
                for (boolean fullTurn : new boolean[] {false, true}) {
                    JsonObject candidate = original.deepCopy();
                    // Sign of a legal bend in the authored JSON for this bone: +1 for forearms, -1
                    // for shins.
                    double legalJsonSign = bone.endsWith("forearm") ? 1.0 : -1.0;
                    // Worked values: main_forearm reverse gives -1.0 and full turn gives 361.0;
                    // main_shin reverse gives -(-1)*6 = +6.0 and full turn gives -361.0.
                    setHingeJson(candidate, clip, bone, fullTurn ? legalJsonSign * 361.0 : -legalJsonSign * (bone.endsWith("shin") ? 6 : 1));
                    BakedAnimations baked = new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(Identifier.parse("carmen:" + file),
                            candidate, MathParser.createWithDeduplication());
                    // Only IllegalArgumentException counts as rejection; any other exception
                    // escapes to the outer handler or the caller.
                    boolean rejected = false;
                    try {
                        AnimationContract.validate(baked.getAnimation(clip), clip, SegmentedAnimationContract.BONES,
                                SegmentedAnimationContract.POSITIONS, 1.0);
                    } catch (IllegalArgumentException expected) { rejected = true; }
                    report.check(rejected, "Actual Gecko baked hinge rejects " + (fullTurn ? "over-half-turn" : "reverse") + " key: " + bone);
                }
            }
            // Each hinge is pushed past its anatomical range, to 146 degrees on a forearm or -141
            // on a shin, beyond the 135-degree bend accepted above, and checked on its own.
            for (String bone : hinges) {
                JsonObject candidate = original.deepCopy();
                setHingeJson(candidate, clip, bone, bone.endsWith("forearm") ? 146.0 : -141.0);
                report.check(rejectHumanoid(candidate, clip), "Actual Gecko baked hinge rejects anatomical over-flexion: " + bone);
            }
            // The ball-joint tests use a synthetic fixture but reuse this clip id, so the
            // fixture's animation entry carries the same key.
            verifyHumanoidBallFailures(clip);
        } catch (IOException error) { throw new IllegalStateException("Cannot verify segmented hinge rejection", error); }
    }

    /**
     * Runs timing, joint-limit and interpolation cases on a neutral all-bones fixture rather than
     * on a packaged file. Most cases deep-copy base; the turned case is mutated twice in place so
     * that its second check builds on the first.
     */
    private void verifyHumanoidBallFailures(String clip) {
        JsonObject base = neutralHumanoid(clip);
        // The main_blade rotation track is replaced by an empty one, so only the three keys
        // written next exist, at 0.0, 0.4 and 1.0 s.
        JsonObject timing = base.deepCopy();
        timing.getAsJsonObject("animations").getAsJsonObject(clip).getAsJsonObject("bones")
                .getAsJsonObject("main_blade").add("rotation", new JsonObject());
        humanoidKey(timing, clip, "main_blade", 0.0, new Quaterniond());
        // JOML's rotationZYX takes (angleZ, angleY, angleX), so these keys turn only about X, by
        // 40 and 80 degrees, which angles(...).x reads back below.
        humanoidKey(timing, clip, "main_blade", 0.4, new Quaterniond().rotationZYX(0.0, 0.0, Math.toRadians(40.0)));
        humanoidKey(timing, clip, "main_blade", 1.0, new Quaterniond().rotationZYX(0.0, 0.0, Math.toRadians(80.0)));
        Animation timedAnimation = bakeHumanoid(timing, clip);
        // Expected values come from linear interpolation over the uneven intervals: 0.2 s lies
        // halfway through 0 to 0.4, giving 20; 0.7 s lies halfway through 0.4 to 1.0, giving 40 +
        // 0.5*40 = 60; 1.2 s is past the last key and holds 80.
        for (double[] point : new double[][] {
                { 0.0, 0.0 }, { 0.2, 20.0 }, { 0.4, 40.0 }, { 0.7, 60.0 }, { 1.0, 80.0 }, { 1.2, 80.0 } }) {
            double actual = HumanoidAnimationTracks.angles(timedAnimation, "main_blade", point[0]).x;
            // The tolerance is in radians; the message reports degrees so a failure shows the
            // sampled and expected angle side by side.
            report.check(Math.abs(actual - Math.toRadians(point[1])) < 1.0e-7, "Actual Gecko target timestamps and nonuniform intervals sample without a one-key delay: "
                    + point[0] + " actual=" + Math.toDegrees(actual) + " expected=" + point[1]);
        }
        for (String bone : List.of("main_arm", "free_arm", "main_leg", "free_leg", "head")) {
            JsonObject candidate = base.deepCopy();
            // Arms map to the shoulder, legs to the hip, and anything else, here only "head", to
            // the neck.
            HumanoidJointLimits.Joint joint = bone.endsWith("arm")
                    ? HumanoidJointLimits.Joint.SHOULDER
                    : bone.endsWith("leg") ? HumanoidJointLimits.Joint.HIP : HumanoidJointLimits.Joint.NECK;
            HumanoidJointLimits.BallRange range = HumanoidJointLimits.limits(joint);
            // The shoulder case goes one degree past xPositive in the first coordinate, while hip
            // and neck go one degree past twistPositive in the third, so each joint exceeds
            // exactly one bound.
            HumanoidJointLimits.Coordinates excessiveJoint = joint == HumanoidJointLimits.Joint.SHOULDER
                    ? new HumanoidJointLimits.Coordinates(range.xPositive() + Math.toRadians(1.0), 0.0, 0.0)
                    : new HumanoidJointLimits.Coordinates(0.0, 0.0, range.twistPositive() + Math.toRadians(1.0));
            // The second argument is true for the free_ bones, so the free side is built with the
            // mirrored convention of the same limit.
            Quaterniond rotation = HumanoidJointLimits.rotation(excessiveJoint, bone.startsWith("free"));
            humanoidKey(candidate, clip, bone, 0.0, rotation);
            // The same pose sits at both keys, so the whole clip holds it, and rejection must come
            // from the pose itself rather than from the sweep between keys.
            humanoidKey(candidate, clip, bone, 1.0, rotation);
            report.check(rejectHumanoid(candidate, clip), "Actual Gecko baked joint rejects excessive rotation: " + bone);
        }
        HumanoidJointLimits.Joint shoulder = HumanoidJointLimits.Joint.SHOULDER;
        JsonObject combined = base.deepCopy();
        // Coordinates of 140, -80 and 20 degrees together on the main arm; this combined shoulder
        // pose must be rejected.
        Quaterniond excessive = HumanoidJointLimits.rotation(new HumanoidJointLimits.Coordinates(
                Math.toRadians(140.0), Math.toRadians(-80.0), Math.toRadians(20.0)), false);
        humanoidKey(combined, clip, "main_arm", 0.0, excessive);
        humanoidKey(combined, clip, "main_arm", 1.0, excessive);
        report.check(rejectHumanoid(combined, clip), "Actual Gecko baking rejects combined shoulder extension and cross-body swing");
        HumanoidJointLimits.Joint hip = HumanoidJointLimits.Joint.HIP;
        // Two hip cases: one degree past zPositive in the second coordinate, and the pair -110 and
        // -45 degrees in the first two coordinates.
        for (HumanoidJointLimits.Coordinates value : List.of(
                new HumanoidJointLimits.Coordinates(0.0, HumanoidJointLimits.limits(hip).zPositive() + Math.toRadians(1.0), 0.0),
                new HumanoidJointLimits.Coordinates(Math.toRadians(-110.0), Math.toRadians(-45.0), 0.0))) {
            JsonObject invalid = base.deepCopy();
            Quaterniond rotation = HumanoidJointLimits.rotation(value, false);
            humanoidKey(invalid, clip, "main_leg", 0.0, rotation);
            humanoidKey(invalid, clip, "main_leg", 1.0, rotation);
            report.check(rejectHumanoid(invalid, clip), "Actual Gecko baking rejects hip abduction and combined swing beyond the current shared envelope");
        }
        // Removing the free_shin track from the fixture must still fail validation.
        JsonObject incomplete = base.deepCopy();
        incomplete.getAsJsonObject("animations").getAsJsonObject(clip)
                .getAsJsonObject("bones").remove("free_shin");
        report.check(rejectHumanoid(incomplete, clip), "Dropping one reserved hinge cannot bypass the common humanoid contract");
        // The end key is set to y = 360, so both endpoints describe the identity orientation while
        // Euler interpolation sweeps a full turn on the y channel; validation must catch the sweep
        // and not only compare endpoints.
        JsonObject fullTurn = base.deepCopy();
        var xyz = fullTurn.getAsJsonObject("animations").getAsJsonObject(clip).getAsJsonObject("bones")
                .getAsJsonObject("main_arm").getAsJsonObject("rotation").getAsJsonArray("1.0");
        xyz.set(1, new JsonPrimitive(360));
        report.check(rejectHumanoid(fullTurn, clip), "Equal shoulder endpoint orientations cannot hide a full-turn Euler segment");
        // Body and both legs are rotated 170 degrees about Y, so the legs are neutral relative to
        // the torso; the validator must accept this because hip limits are measured
        // torso-relative.
        JsonObject turned = base.deepCopy();
        Quaterniond turn = new Quaterniond().rotationY(Math.toRadians(170.0));
        for (String bone : List.of("body", "main_leg", "free_leg")) {
            humanoidKey(turned, clip, bone, 0.0, turn);
            humanoidKey(turned, clip, bone, 1.0, turn);
        }
        report.check(!rejectHumanoid(turned, clip), "Hip limits are torso-local while published leg channels remain in model space");
        // Resetting only main_leg's end key to identity in the same object leaves the torso at 170
        // degrees, giving the leg a 170-degree relative swing at that key that must be rejected.
        // JsonObject.add replaces the existing "1.0" key.
        humanoidKey(turned, clip, "main_leg", 1.0, new Quaterniond());
        report.check(rejectHumanoid(turned, clip), "A model-space leg cannot evade the torso-relative hip limit");
        // Two individually legal shoulder poses; the checks below sample the baked path between
        // them to make sure interpolation never leaves the limit envelope.
        JsonObject interval = base.deepCopy();
        Quaterniond first = HumanoidJointLimits.rotation(new HumanoidJointLimits.Coordinates(
                Math.toRadians(-100.0), Math.toRadians(35.0), Math.toRadians(30.0)), false);
        Quaterniond last = HumanoidJointLimits.rotation(new HumanoidJointLimits.Coordinates(
                Math.toRadians(25.0), Math.toRadians(-12.0), Math.toRadians(12.0)), false);
        humanoidKey(interval, clip, "main_arm", 0.0, first);
        humanoidKey(interval, clip, "main_arm", 1.0, last);
        Animation animation = bakeHumanoid(interval, clip);
        AnimationContract.validate(animation, clip, Set.of(), SegmentedAnimationContract.POSITIONS, 1.0);
        // Each mirror sign samples 21 times, at i/20 = 0.0, 0.05, and so on up to 1.0. With mirror
        // = -1 the rotation is validated as the mirrored hand, and any violation throws out of the
        // method, so reaching report.check(true) is the pass.
        for (float mirror : new float[] {1, -1}) {
            for (int i = 0; i <= 20; i++) {
                Quaterniond rotation = HumanoidAnimationTracks.rotation(animation, "main_arm", i / 20.0, mirror);
                HumanoidJointLimits.validate(shoulder, rotation, mirror < 0, "actual baked interpolation");
            }
        }
        report.check(true, "Actual baked shoulder interpolation and both dominant-hand mirrors remain inside the same fixed policy");
        // A half turn about X (-pi) on the main arm at both keys; the fixture must accept this
        // full overhead elevation.
        JsonObject overhead = base.deepCopy();
        humanoidKey(overhead, clip, "main_arm", 0.0, new Quaterniond().rotationZYX(0.0, 0.0, -Math.PI));
        humanoidKey(overhead, clip, "main_arm", 1.0, new Quaterniond().rotationZYX(0.0, 0.0, -Math.PI));
        report.check(!rejectHumanoid(overhead, clip), "Actual Gecko baked 180-degree shoulder elevation retains a feasible chart");
    }

    /**
     * Builds a minimal Bedrock-format animation file: one clip of length 1, and for every
     * segmented bone a rotation track keyed at "0.0" and "1.0" with the identity orientation.
     */
    private static JsonObject neutralHumanoid(String clip) {
        JsonObject file = new JsonObject(), animations = new JsonObject(), animation = new JsonObject(), bones = new JsonObject();
        file.addProperty("format_version", "1.8.0");
        file.add("animations", animations);
        animations.add(clip, animation);
        animation.addProperty("animation_length", 1);
        animation.add("bones", bones);
        for (String bone : SegmentedAnimationContract.BONES) {
            JsonObject channels = new JsonObject();
            // The rotation object must exist before humanoidKey runs, because humanoidKey walks
            // animations, clip, bones, bone and rotation without creating any level.
            channels.add("rotation", new JsonObject());
            bones.add(bone, channels);
            humanoidKey(file, clip, bone, 0.0, new Quaterniond());
            humanoidKey(file, clip, bone, 1.0, new Quaterniond());
        }
        return file;
    }

    /**
     * Writes one rotation key from a quaternion. Negating x and y follows the convention the
     * comparisons in this class use for baked rotation, where x and y equal -radians(json) and z
     * equals +radians(json), so baked angles come out equal to eulerZYX's. The key name is
     * Double.toString(time), for example "0.4", and writing an existing time replaces that key.
     */
    private static void humanoidKey(JsonObject file, String clip, String bone, double time, Quaterniond rotation) {
        Vector3d angles = HumanoidJointLimits.eulerZYX(rotation);
        JsonArray xyz = new JsonArray();
        xyz.add(-Math.toDegrees(angles.x));
        xyz.add(-Math.toDegrees(angles.y));
        xyz.add(Math.toDegrees(angles.z));
        file.getAsJsonObject("animations").getAsJsonObject(clip).getAsJsonObject("bones")
                .getAsJsonObject(bone).getAsJsonObject("rotation").add(Double.toString(time), xyz);
    }

    /**
     * Bakes a fixture under a fixed identifier; only the requested clip is returned, and null is
     * returned if the id is absent.
     */
    private static Animation bakeHumanoid(JsonObject file, String clip) {
        return new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(Identifier.parse(
                        "carmen:humanoid_contract_fixture"), file, MathParser.createWithDeduplication()).getAnimation(clip);
    }

    /**
     * True only when AnimationContract.validate throws IllegalArgumentException on the baked
     * fixture; a clean pass returns false, and any other exception propagates.
     */
    private static boolean rejectHumanoid(JsonObject file, String clip) {
        Animation animation = bakeHumanoid(file, clip);
        try { AnimationContract.validate(animation, clip, Set.of(), SegmentedAnimationContract.POSITIONS, 1.0); return false; }
        catch (IllegalArgumentException expected) { return true; }
    }

    /**
     * Overwrites only the x value of the first entry in the bone's rotation track. Gson's
     * JsonObject keeps insertion order, so this is the first key written in the file, not
     * necessarily the earliest time. The bone needs a rotation track with at least one key,
     * otherwise this line fails.
     */
    private static void setHingeJson(JsonObject file, String clip, String bone, double x) {
        JsonObject keys = file.getAsJsonObject("animations").getAsJsonObject(clip).getAsJsonObject("bones")
                .getAsJsonObject(bone).getAsJsonObject("rotation");
        var first = keys.entrySet().iterator().next().getValue().getAsJsonArray();
        first.set(0, new JsonPrimitive(x));
    }

    /**
     * Recomputes, from the authored main_blade keys, the value expected at each stroke phase
     * boundary and compares it with GeckoLib's sample of the baked track. A baking that shifted
     * keys by one slot would fail at these points. The stage id must match a stroke, or
     * orElseThrow raises.
     */
    private void verifyGuandaoViewmodel(JsonObject source, Animation animation, String stageId) {
        LongShengJiuZiAttackDefinition.Stroke stroke = LongShengJiuZiAttackDefinition.INSTANCE.strokes().stream()
                .filter(value -> value.id().equals(stageId)).findFirst().orElseThrow();
        JsonObject authored = source.getAsJsonObject("bones").getAsJsonObject("main_blade");
        BoneAnimation bone = Arrays.stream(animation.boneAnimations()).filter(value -> value.boneName().equals("main_blade"))
                .findFirst().orElseThrow();
        for (String channel : List.of("position", "rotation")) {
            KeyframeStack stack = channel.equals("rotation") ? bone.rotationKeyFrames() : bone.positionKeyFrames();
            Keyframe[][] axes = { stack.xKeyframes(), stack.yKeyframes(), stack.zKeyframes() };
            // A TreeMap keyed by parsed seconds sorts keys numerically, which floorEntry and
            // ceilingEntry need below.
            TreeMap<Double, JsonArray> keys = new TreeMap<>();
            authored.getAsJsonObject(channel).entrySet().forEach(entry -> keys.put(Double.parseDouble(entry.getKey()),
                    entry.getValue().getAsJsonArray()));
            boolean aligned = true;
            // Sampled at the start, each phase boundary, one millisecond after the strike and at
            // the end; the extra point catches a value that lags right after the strike key.
            for (double seconds : new double[] {0.0, stroke.windupSeconds(), stroke.strikeSeconds(),
                    stroke.strikeSeconds() + 0.001, stroke.transferSeconds(), stroke.seconds()}) {
                // On an exact key hit, floor and ceiling are the same entry and the ratio is 0.
                // Past the last key, the last value is held. A time before the first key would
                // leave before null, so authored tracks must start at or before 0.
                Map.Entry<Double, JsonArray> before = keys.floorEntry(seconds), after = keys.ceilingEntry(seconds);
                if (after == null) after = keys.lastEntry();
                // Example: keys 0.0 to [0,0,0] and 0.4 to [20,0,0], sampled at 0.1, give a ratio
                // of 0.25 and an expected x of 5 degrees, which becomes -0.0873 rad on the
                // rotation channel.
                double ratio = after.getKey().equals(before.getKey()) ? 0.0 : (seconds - before.getKey())
                        / (after.getKey() - before.getKey());
                for (int axis = 0; axis < 3; axis++) {
                    double a = before.getValue().get(axis).getAsDouble(), b = after.getValue().get(axis).getAsDouble();
                    double expected = a + (b - a) * ratio;
                    if (channel.equals("rotation")) expected = Math.toRadians(expected) * (axis == 2 ? 1 : -1);
                    double sampled = HumanoidAnimationTracks.sample(axes[axis], seconds);
                    aligned &= Math.abs(sampled - expected) < 2.0e-5;
                }
            }
            report.check(aligned, "Guandao viewmodel baking retains preparation, strike, transfer and recovery without a delayed key: " + stageId + "/" + channel);
        }
    }

    /**
     * Shorthand for files in the roland animation directory.
     */
    private void file(String name, List<Clip> clips, Set<String> bones, Set<String> positions) {
        file("roland", name, clips, bones, positions);
    }

    /**
     * Loads, parses and bakes one file once, then checks every listed clip. Each clip's contract
     * is validated, its baked bone names must match the expected set exactly, and extra checks
     * apply by directory or file name. Bake or validate exceptions propagate, and I/O errors
     * become IllegalStateException.
     */
    private void file(String directory, String name, List<Clip> clips, Set<String> bones, Set<String> positions) {
        String path = "/assets/carmen/geckolib/animations/" + directory + "/" + name + ".animation.json";
        try (InputStream input = RuntimeAnimationVerification.class.getResourceAsStream(path)) {
            // A missing resource is reported here; the parse on the next line cannot proceed
            // without a stream.
            report.check(input != null, "Missing animation: " + path);
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            BakedAnimations baked = new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(
                    Identifier.parse("carmen:" + directory + "/" + name), json, MathParser.createWithDeduplication());
            for (Clip clip : clips) {
                // For example, directory "roland", name "ranga_slash" and suffix ".slash" give
                // "animation.roland.ranga_slash.slash".
                String id = "animation." + directory + "." + name + clip.suffix();
                Animation animation = baked.getAnimation(id);
                // Third-person Roland files derive their expected bone and position sets from
                // their held parts through rolandParts, in place of the bones and positions
                // arguments; first-person and other directories use the arguments as given.
                boolean roland = directory.equals("roland") && !name.contains("first_person");
                Set<String> weaponBones = roland ? rolandParts(name, clip.suffix()) : Set.of();
                Set<String> expectedBones = roland ? SegmentedAnimationContract.bones(weaponBones) : bones;
                Set<String> expectedPositions = roland ? SegmentedAnimationContract.positions(weaponBones) : positions;
                AnimationContract.validate(animation, id, expectedBones, expectedPositions, clip.duration());
                if (roland) {
                    // The segmented contract is checked against the same held parts, and the
                    // authored first and last keys must survive baking.
                    SegmentedAnimationContract.validate(animation, id, clip.duration(), weaponBones);
                    verifyRolandBakedEndpoints(json.getAsJsonObject("animations").getAsJsonObject(id), animation, id);
                }
                // The non-Roland segmented files get the segmented contract with its default part
                // set.
                if (name.equals("yang_sword_segmented") || name.equals("long_sheng_jiu_zi_segmented")
                        || name.equals("long_sheng_jiu_zi_attack") || name.equals("long_sheng_jiu_zi_defense")) {
                    SegmentedAnimationContract.validate(animation, id, clip.duration());
                }
                // The backstab action's first stage must be dagger_thrust, and the baked length
                // must equal that stage's duration within 1e-6 s, in both the third-person and
                // first-person files.
                if ((name.equals("ranga_backstab") || name.equals("ranga_first_person"))
                        && clip.suffix().equals(".dagger_thrust")) {
                    ActionDefinition.Stage backstab = RangaAttackDefinition.BACKSTAB.stages().getFirst();
                    report.check(backstab.id().equals("dagger_thrust")
                            && Math.abs(animation.length() - backstab.duration()) < 1.0e-6,
                            "Ranga backstab preserves its complete fixed lifetime in both views: " + id);
                }
                // Set equality means both missing and extra baked bones fail the check.
                HashSet<String> names = new HashSet<>();
                for (BoneAnimation bone : animation.boneAnimations()) names.add(bone.boneName());
                report.check(names.equals(expectedBones), "Exact published bone contract: " + id);
                // The clip suffix minus its leading dot is the stage id the viewmodel check looks
                // up.
                if (name.equals("long_sheng_jiu_zi_first_person")) {
                    verifyGuandaoViewmodel(json.getAsJsonObject("animations").getAsJsonObject(id),
                            animation, clip.suffix().substring(1));
                }
                // For kali files, each baked bone's authored channels must keep their first and
                // last values after baking, with rotation converted using the same sign convention
                // as elsewhere.
                if (directory.equals("kali")) {
                    JsonObject authored = json.getAsJsonObject("animations").getAsJsonObject(id).getAsJsonObject("bones");
                    for (BoneAnimation bone : animation.boneAnimations()) {
                        for (Map.Entry<String, JsonElement> channel : authored.getAsJsonObject(bone.boneName()).entrySet()) {
                            KeyframeStack stack = channel.getKey().equals("rotation")
                                    ? bone.rotationKeyFrames() : bone.positionKeyFrames();
                            Keyframe[][] axes = { stack.xKeyframes(), stack.yKeyframes(), stack.zKeyframes() };
                            JsonObject track = channel.getValue().getAsJsonObject();
                            // The endpoint keys are looked up by fixed six-decimal names, so kali
                            // files must key their tracks as "0.000000" and the duration formatted
                            // the same way.
                            JsonArray first = track.getAsJsonArray("0.000000");
                            // Locale.ROOT keeps "." as the decimal separator; a duration of 0.75
                            // becomes "0.750000".
                            JsonArray last = track.getAsJsonArray(String.format(Locale.ROOT, "%.6f", clip.duration()));
                            boolean preserved = true;
                            for (int axis = 0; axis < 3; axis++) {
                                double start = first.get(axis).getAsDouble(), end = last.get(axis).getAsDouble();
                                if (channel.getKey().equals("rotation")) {
                                    double sign = axis == 2 ? 1.0 : -1.0;
                                    start = sign * Math.toRadians(start);
                                    end = sign * Math.toRadians(end);
                                }
                                Keyframe[] keys = axes[axis];
                                // An axis with no keyframes fails. Otherwise the first keyframe's
                                // start value must match the authored first key, and the last
                                // keyframe's end value the authored last key, both within 1e-5.
                                preserved &= keys.length > 0
                                        && Math.abs(keys[0].startValue().get(null) - start) < 1.0e-5
                                        && Math.abs(keys[keys.length - 1].endValue().get(null) - end) < 1.0e-5;
                            }
                            report.check(preserved, "Mimicry entry and full recovery survive baking with authored signs: "
                                    + id + "/" + bone.boneName() + "/" + channel.getKey());
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot bake " + path, failure);
        }
    }

    /**
     * Returns the held bones of a Roland third-person file. && binds tighter than ||, so every
     * wheels_, allas_ or old_boys_ file counts as single. blender_hold counts as single only for
     * the three listed suffixes; ".wheels_industry" gives {"weapon"}, while any other file such as
     * crystal_slash_flow gives the two blades.
     */
    private static Set<String> rolandParts(String file, String suffix) {
        boolean single = file.startsWith("wheels_") || file.startsWith("allas_") || file.startsWith("old_boys_")
                || file.equals("blender_hold") && Set.of(
                ".wheels_industry", ".allas_workshop", ".old_boys_workshop").contains(suffix);
        return single ? Set.of("weapon") : Set.of("main_blade", "free_blade");
    }

    /**
     * Compares, for every baked bone and authored channel, the authored first and last keys with
     * the first baked keyframe's start and the last baked keyframe's end. One aggregated check is
     * recorded per clip.
     */
    private void verifyRolandBakedEndpoints(JsonObject clip, Animation animation, String id) {
        JsonObject authored = clip.getAsJsonObject("bones");
        boolean preserved = true;
        for (BoneAnimation bone : animation.boneAnimations()) {
            for (Map.Entry<String, JsonElement> channel : authored.getAsJsonObject(bone.boneName()).entrySet()) {
                JsonObject track = channel.getValue().getAsJsonObject();
                // The keys are sorted numerically, so "10.0" follows "2.0" instead of the lexical
                // order.
                List<Map.Entry<String, JsonElement>> ordered = track.entrySet().stream()
                        .sorted(Comparator.comparingDouble(e -> Double.parseDouble(e.getKey())))
                        .toList();
                JsonArray first = ordered.getFirst().getValue().getAsJsonArray();
                JsonArray last = ordered.getLast().getValue().getAsJsonArray();
                KeyframeStack stack = channel.getKey().equals("rotation")
                        ? bone.rotationKeyFrames() : bone.positionKeyFrames();
                Keyframe[][] axes = { stack.xKeyframes(), stack.yKeyframes(), stack.zKeyframes() };
                for (int axis = 0; axis < 3; axis++) {
                    double start = first.get(axis).getAsDouble(), end = last.get(axis).getAsDouble();
                    if (channel.getKey().equals("rotation")) {
                        // Rotation JSON degrees become baked radians with x and y negated and z
                        // unchanged, the same convention humanoidKey writes.
                        double sign = axis == 2 ? 1 : -1;
                        start = sign * Math.toRadians(start);
                        end = sign * Math.toRadians(end);
                    }
                    Keyframe[] keys = axes[axis];
                    preserved &= keys.length > 0
                            && Math.abs(keys[0].startValue().get(null) - start) < 1.0e-5
                            && Math.abs(keys[keys.length - 1].endValue().get(null) - end) < 1.0e-5;
                }
            }
        }
        report.check(preserved, "All source-derived Roland body and held-part endpoints survive real GeckoLib baking: " + id);
    }

    /**
     * Checks that the mimicry item is registered, that its action set has the expected shape and
     * stays out of the Roland systems, that its hold poses bake, and that its attack, transform
     * and defense files pass in both views.
     */
    private void mimicry() {
        ItemStack item = ModItems.MIMICRY.get().getDefaultInstance();
        report.check(BuiltInRegistries.ITEM.getKey(item.getItem()).equals(Identifier.parse("carmen:mimicry"))
                && item.getMaxStackSize() == 1, "Mimicry registered as a single item");
        ActionDefinition action = MimicryAttackDefinition.ACTION;
        WeaponActionSet set = WeaponActionRegistry.find(item);
        // The set must bind exactly ATTACK and USE, hold 17 bindings, select the attack action for
        // ATTACK at index 0, have no cycles, and have 15 triggered bindings that include every
        // IntoTheFray attack.
        report.check(set != null && set.weaponId().equals("mimicry")
                && set.actions().keySet().equals(Set.of(ActionInput.Button.ATTACK, ActionInput.Button.USE))
                && set.bindings().size() == 17 && set.select(ActionInput.Button.ATTACK, 0).definition() == action
                && set.cycles().isEmpty() && set.triggered().size() == 15
                && set.triggered().containsAll(IntoTheFray.ATTACKS),
                "Mimicry registers independent attacks, defense, seven mixed transformation variants and server-only Fray strokes");
        // Mimicry must need no Roland skill, have no Furioso successor, and its attack id must not
        // be a Furioso charge action.
        report.check(!RolandWeapons.IDS.contains(set.weaponId())
                && RolandWeapons.requiredSkill(set.weaponId()).isEmpty()
                && FuriosoRules.next(set.weaponId()).isEmpty() && !FuriosoBuff.chargeAction(action.id()),
                "Mimicry adds no Roland skill, wheel collection or Furioso charge binding");
        String path = "/assets/carmen/geckolib/animations/kali/mimicry_hold.animation.json";
        try (InputStream input = RuntimeAnimationVerification.class.getResourceAsStream(path)) {
            report.check(input != null, "Mimicry held poses are packaged");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            BakedAnimations baked = new GeckoLibGsonLoader().bakeGeckoLibAnimationsFile(
                    Identifier.parse("carmen:kali/mimicry_hold"), json, MathParser.createWithDeduplication());
            for (String view : List.of("third_person", "first_person")) {
                String id = "animation.kali.mimicry_hold." + view;
                // Third person expects the full segmented bone and position sets, while first
                // person expects only main_blade.
                AnimationContract.validate(baked.getAnimation(id), id, view.equals("third_person")
                        ? SegmentedAnimationContract.BONES : Set.of("main_blade"), view.equals("third_person")
                        ? SegmentedAnimationContract.POSITIONS : Set.of("main_blade"), 1.0);
                report.check(baked.getAnimation(id) != null, "Mimicry pose bakes: " + view);
            }
        } catch (IOException exception) { throw new IllegalStateException("Cannot read Mimicry poses", exception); }
        List<Clip> clips = action.stages().stream().map(stage -> new Clip("." + stage.id(), stage.duration())).toList();
        Set<String> body = SegmentedAnimationContract.BONES, positions = SegmentedAnimationContract.POSITIONS;
        file("kali", "mimicry_attack", clips, body, positions);
        file("kali", "mimicry_first_person", clips, Set.of("main_blade"), Set.of("main_blade"));
        // Transform clip names and lengths are taken from the stages of
        // MimicryTransformDefinition.action(7).
        List<Clip> transformedClips = MimicryTransformDefinition.action(7).stages().stream()
                .map(stage -> new Clip("." + stage.id(), stage.duration())).toList();
        file("kali", "mimicry_transform", transformedClips, body, positions);
        file("kali", "mimicry_transform_first_person", transformedClips, Set.of("main_blade"), Set.of("main_blade"));
        // Defense clips come from bindings whose definition id has a negative transform mask and
        // that are not Fray attacks, using the first stage of each.
        List<Clip> defensiveClips = set.bindings().stream()
                .filter(binding -> MimicryTransformDefinition.mask(binding.definition().id()) < 0
                        && !IntoTheFray.ATTACKS.contains(binding))
                .map(binding -> binding.definition().stages().getFirst())
                .map(stage -> new Clip("." + stage.id(), stage.duration())).toList();
        file("kali", "mimicry_defense", defensiveClips, body, positions);
        file("kali", "mimicry_defense_first_person", defensiveClips, Set.of("main_blade"), Set.of("main_blade"));
    }
}
