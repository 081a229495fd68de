/*
 * Loads and checks weapon trail data on each client resource reload. prepare checks every weapon
 * presentation's animation clips against the stage timings in the action registry. It then reads
 * each part's third-person trail profile, an optional first-person profile and the part's item
 * model display transforms, and turns the profile's anchor points into hand space. It builds an
 * immutable map that apply publishes as current, along with an emphasized copy in enhanced. The
 * get overloads read whichever of the two maps fits the caller's furioso state, and route Mimicry
 * actions to their own lookup.
 */
package dev.carmen.client.trail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.client.AllasPresentation;
import dev.carmen.client.AnimationTracks;
import dev.carmen.client.LongShengJiuZiPresentation;
import dev.carmen.client.MimicryFormRenderer;
import dev.carmen.client.MimicryPresentation;
import dev.carmen.client.RolandBlenderPresentation;
import dev.carmen.client.WeaponPresentation;
import dev.carmen.client.WheelsGuardPresentation;
import dev.carmen.client.YangSwordPresentation;
import dev.carmen.client.YangSwordSmoke;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.core.combat.MimicryAttackDefinition;
import dev.carmen.core.combat.MimicryTransformDefinition;
import dev.carmen.core.combat.SegmentedAnimationContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Vector3f;

public final class ActionTrailResources
        extends SimplePreparableReloadListener<Map<ActionTrailResources.Key, ActionTrailResources.Data>> {
    /**
     * Looks up trail data by the weapon action id and the presentation part id.
     */
    public record Key(String action, String part) {
    }

    /**
     * Trail points already transformed by a hand's display transform and scaled to blocks;
     * orientation may be null.
     */
    public record Anchors(TrailProfile.Point root, TrailProfile.Point tip,
            TrailProfile.Point orientation) {
        /**
         * Leaves orientation null, which anchors() and ActionTrailSource.section treat as having
         * no orientation point.
         */
        public Anchors(final TrailProfile.Point root, final TrailProfile.Point tip) {
            this(root, tip, null);
        }
    }

    /**
     * Third-person profile with anchors for each hand, plus a first-person profile and its
     * anchors; the first-person fields are null when the part declares no first-person trail.
     */
    public record Data(TrailProfile profile, Anchors right, Anchors left,
            TrailProfile firstPersonProfile, Anchors firstPersonRight, Anchors firstPersonLeft) {
    }

    /**
     * The ItemTransform deserializer lets the entries of a model's display object parse straight
     * into ItemTransform.
     */
    private static final Gson JSON = new GsonBuilder()
            .registerTypeAdapter(ItemTransform.class, new ItemTransform.Deserializer()).create();
    /**
     * Replaced as a whole on each apply; it is empty until the first reload, so every lookup
     * returns null before then.
     */
    private static Map<Key, Data> current = Map.of();
    /**
     * Holds the same keys as current, but every profile has been passed through emphasized().
     */
    private static Map<Key, Data> enhanced = Map.of();

    /**
     * Uses the emphasized map only when furioso is set and the action's presentation has a Roland
     * action; otherwise it uses current. Returns null when the action has no trail for that part.
     */
    public static Data get(final String action, final String part, final boolean furioso) {
        final boolean roland = WeaponPresentation.hasRolandAction(WeaponPresentation.get(action));
        return (furioso && roland ? enhanced : current).get(new Key(action, part));
    }

    /**
     * For actions that MimicryFormRenderer handles, an enhanced stage takes its trail from
     * MimicryFormRenderer. Any other stage reads current under the Mimicry attack action id, so
     * all such actions share that trail for the part, and furioso is ignored.
     */
    public static Data get(final String action, final String part, final boolean furioso, final String stage) {
        if (MimicryFormRenderer.handles(action)) {
            if (MimicryTransformDefinition.enhancedStage(stage)) {
                return MimicryFormRenderer.trail(stage);
            }
            return current.get(new Key(MimicryAttackDefinition.ACTION.id(), part));
        }
        return get(action, part, furioso);
    }

    public static void register(final AddClientReloadListenersEvent event) {
        // Registers the listener with the client reload event under the carmen:weapon_trails id.
        event.addListener(Identifier.parse("carmen:weapon_trails"), new ActionTrailResources());
    }

    @Override
    protected Map<Key, Data> prepare(final ResourceManager manager, final ProfilerFiller profiler) {
        // The validators for each presentation run before the generic clip and trail checks below.
        RolandBlenderPresentation.validate(manager);
        AllasPresentation.validate(manager);
        MimicryPresentation.validate(manager);
        LongShengJiuZiPresentation.validate(manager);
        YangSwordPresentation.validate(manager);
        WheelsGuardPresentation.validate(manager);
        final Map<Key, Data> result = new HashMap<>();
        WeaponPresentation.all().forEach((action, presentation) -> {
            final var binding = WeaponActionRegistry.action(action);
            if (binding == null) {
                throw new IllegalArgumentException("Missing action for presentation: " + action);
            }
            // Part bones are the bone names of every part of this presentation; they join the
            // standard body bones in the checks below.
            final var partBones = presentation.parts().stream()
                    .map(WeaponPresentation.Part::bone).collect(Collectors.toSet());
            // For generic third-person clips, the bone set is the body and limb bones plus the
            // part bones. The position set only holds the two arms plus the part bones.
            final var bodyBones = new HashSet<String>(Set.of("body", "main_arm", "free_arm", "main_leg", "free_leg"));
            bodyBones.addAll(partBones);
            final var bodyPositionBones = new HashSet<String>(Set.of("main_arm", "free_arm"));
            bodyPositionBones.addAll(partBones);
            // The end of the last stage is the length of the whole action, which single-clip
            // presentations are checked against.
            final double length = binding.definition().stages().getLast().endSeconds();
            // True when every part names its own first-person stage; a presentation with no parts
            // also counts as true, since allMatch holds on an empty stream.
            final boolean independentParts = presentation.parts().stream()
                    .allMatch(part -> part.firstPersonStage() != null);
            double partClipLength = -1.0;
            // A first-person stage that a part names must be one of the action's stage ids.
            for (final var part : presentation.parts()) {
                if (part.firstPersonStage() != null && binding.definition().stages()
                        .stream().noneMatch(stage -> stage.id().equals(part.firstPersonStage()))) {
                    throw new IllegalArgumentException(
                            "Unknown first-person part stage: " + action + "/" + part.id());
                }
            }
            // Per-attack presentations need a clip pair for exactly the action's stage ids, with
            // no key missing and none extra.
            if (!presentation.attacks().isEmpty()) {
                final var stages = binding.definition().stages();
                if (!presentation.attacks().keySet()
                        .equals(stages.stream().map(s -> s.id()).collect(Collectors.toSet()))) {
                    throw new IllegalArgumentException("Every independent attack needs clips: " + action);
                }
                for (final var stage : stages) {
                    final var clips = presentation.attacks().get(stage.id());
                    // There are three kinds of third-person clip: those under a roland/ path are
                    // checked against the segmented contract for the part bones, single-blade
                    // files against the fixed segmented bone sets, and any other clip against the
                    // body bone sets. Each is checked against the end of its own stage.
                    if (clips.thirdPerson().file().getPath().startsWith("roland/")) {
                        final var tracks = AnimationTracks.validate(manager, clips.thirdPerson(),
                                SegmentedAnimationContract.bones(partBones),
                                SegmentedAnimationContract.positions(partBones), stage.endSeconds());
                        SegmentedAnimationContract.validate(tracks, clips.thirdPerson().toString(),
                                stage.endSeconds(), partBones);
                    } else if (SegmentedAnimationContract.isSingleBladeThirdPersonFile(
                            clips.thirdPerson().file().getPath())) {
                        final var tracks = AnimationTracks.validate(manager, clips.thirdPerson(),
                                SegmentedAnimationContract.BONES,
                                SegmentedAnimationContract.POSITIONS, stage.endSeconds());
                        SegmentedAnimationContract.validate(tracks, clips.thirdPerson().toString(),
                                stage.endSeconds());
                    } else {
                        AnimationTracks.validate(manager, clips.thirdPerson(), bodyBones, bodyPositionBones,
                                stage.endSeconds());
                    }
                    // When the parts share the action's clock, each stage's first-person clip must
                    // animate the part bones.
                    if (presentation.firstPerson() != null && !independentParts) {
                        AnimationTracks.validate(manager, clips.firstPerson(), partBones, partBones,
                                stage.endSeconds());
                    }
                    // Independent parts must take their motion from the single shared first-person
                    // clip, so a first-person clip for each stage is rejected.
                    if (independentParts && clips.firstPerson() != null) {
                        throw new IllegalArgumentException(
                                "Independent parts must use their shared full stroke clip: " + action);
                    }
                    // Clips for each attack run on their own local time, so every stage must start
                    // at 0 and have a continue time of 0.
                    if (stage.startSeconds() != 0.0 || stage.continueSeconds() != 0.0) {
                        throw new IllegalArgumentException(
                                "Independent clips use local time and natural recovery: " + action);
                    }
                }
                // The shared first-person clip is checked without a fixed length; its measured
                // length then becomes the limit for windows that run on the part clock.
                if (independentParts && presentation.firstPerson() != null) {
                    partClipLength = AnimationTracks.validate(manager, presentation.firstPerson(), partBones,
                            partBones, -1.0).length();
                }
            } else {
                // A single-clip presentation checks its one third-person clip against the length
                // of the whole action.
                if (presentation.thirdPerson().file().getPath().startsWith("roland/")) {
                    final var tracks = AnimationTracks.validate(manager, presentation.thirdPerson(),
                            SegmentedAnimationContract.bones(partBones),
                            SegmentedAnimationContract.positions(partBones), length);
                    SegmentedAnimationContract.validate(tracks, presentation.thirdPerson().toString(),
                            length, partBones);
                } else {
                    AnimationTracks.validate(manager, presentation.thirdPerson(), bodyBones, bodyPositionBones,
                            length);
                }
                if (presentation.firstPerson() != null) {
                    // Stores the length of the first-person clip so that windows on the part clock
                    // can be checked later.
                    partClipLength = AnimationTracks.validate(manager, presentation.firstPerson(), partBones,
                            partBones, length).length();
                    // Runs only when some part follows the action clock, and needs a recovery clip
                    // for each stage except the last. For example, an action with three stages
                    // needs returns for the ids of stages 0 and 1.
                    for (int stage = 0; presentation.parts().stream()
                            .anyMatch(part -> part.firstPersonStage() == null)
                            && stage < binding.definition().stages().size() - 1; stage++) {
                        final var clip = presentation.returns()
                                .get(binding.definition().stages().get(stage).id());
                        if (clip == null) {
                            // The message reports the stage index, not its id.
                            throw new IllegalArgumentException(
                                    "Missing recovery clip: " + action + "/" + stage);
                        }
                        AnimationTracks.validate(manager, clip, partBones, partBones, -1.0);
                    }
                }
            }
            for (final var part : presentation.parts()) {
                // A part without a third-person trail gets no Data, so get returns null for it.
                if (part.thirdPersonTrail() == null) {
                    continue;
                }
                // Java skips null resources in try-with-resources, so a part without a
                // first-person trail simply opens no reader for it.
                try (BufferedReader profileReader = manager.openAsReader(part.thirdPersonTrail());
                        BufferedReader firstPersonReader = part.firstPersonTrail() == null ? null
                                : manager.openAsReader(part.firstPersonTrail());
                        BufferedReader modelReader = manager.openAsReader(part.model())) {
                    TrailProfile profile = JSON.fromJson(profileReader, TrailProfile.class);
                    TrailProfile firstPerson = firstPersonReader == null ? null
                            : JSON.fromJson(firstPersonReader, TrailProfile.class);
                    // A shared trail stage narrows both profiles to that stage's windows through
                    // forStage before any check.
                    if (part.sharedTrailStage() != null) {
                        profile = profile.forStage(part.sharedTrailStage());
                        if (firstPerson != null) {
                            firstPerson = firstPerson.forStage(part.sharedTrailStage());
                        }
                    }
                    // The window, texture and fragment checks run on the third-person profile and,
                    // if present, the first-person one.
                    for (final var candidate : firstPerson == null ? List.of(profile)
                            : List.of(profile, firstPerson)) {
                        // Only the first-person profile of a part that has its own first-person
                        // stage is timed against the shared part clip.
                        final boolean partClock = candidate == firstPerson
                                && part.firstPersonStage() != null;
                        for (final var window : candidate.windows()) {
                            // In per-attack presentations, each window on the action clock must
                            // name the stage it belongs to.
                            if (!presentation.attacks().isEmpty() && !partClock && window.stage() == null) {
                                throw new IllegalArgumentException(
                                        "Independent trails must name their attack: " + action);
                            }
                            // A window with no stage is checked against the last stage, whose
                            // endSeconds is the length of the whole action.
                            final var stage = window.stage() == null
                                    ? binding.definition().stages().getLast()
                                    : binding.definition().stages().stream()
                                            .filter(s -> s.id().equals(window.stage())).findFirst()
                                            .orElseThrow(() -> new IllegalArgumentException(
                                                    "Unknown trail attack: " + window.stage()));
                            // The window end is mapped into action time first, and 1e-8 allows for
                            // rounding. For example, a mapped end of 0.6000000001 against a limit
                            // of 0.6 is accepted.
                            if (presentation.authoredTime().applyAsDouble(window.end()) > (partClock
                                    ? partClipLength
                                    : stage.endSeconds()) + 1.0e-8) {
                                throw new IllegalArgumentException("Trail window exceeds action: " + action);
                            }
                        }
                        // Every texture a profile refers to must exist as a resource, including
                        // the layer textures of each window and the fragment texture.
                        for (TrailProfile.Layer layer : candidate.layers()) {
                            if (manager.getResource(Identifier.parse(layer.texture())).isEmpty()) {
                                throw new IllegalArgumentException("Missing trail texture: " + layer.texture());
                            }
                        }
                        for (final var window : candidate.windows()) {
                            if (window.layers() != null) {
                                for (TrailProfile.Layer layer : window.layers()) {
                                    if (manager.getResource(Identifier.parse(layer.texture())).isEmpty()) {
                                        throw new IllegalArgumentException(
                                                "Missing trail window texture: " + layer.texture());
                                    }
                                }
                            }
                        }
                        if (candidate.fragments() != null && manager
                                .getResource(Identifier.parse(candidate.fragments().texture())).isEmpty()) {
                            throw new IllegalArgumentException(
                                    "Missing trail fragment texture: " + candidate.fragments().texture());
                        }
                    }
                    // The anchor transforms come from the display object of the part's item model.
                    final var display = JsonParser.parseReader(modelReader).getAsJsonObject()
                            .getAsJsonObject("display");
                    // anchors returns null when the first-person profile is null, so those fields
                    // stay null without reading the first-person display entries.
                    result.put(new Key(action, part.id()),
                            new Data(profile,
                                    anchors(profile,
                                            JSON.fromJson(display.get("thirdperson_righthand"), ItemTransform.class),
                                            false),
                                    anchors(profile,
                                            JSON.fromJson(display.get("thirdperson_lefthand"), ItemTransform.class),
                                            true),
                                    firstPerson,
                                    anchors(firstPerson,
                                            JSON.fromJson(display.get("firstperson_righthand"), ItemTransform.class),
                                            false),
                                    anchors(firstPerson,
                                            JSON.fromJson(display.get("firstperson_lefthand"), ItemTransform.class),
                                            true)));
                } catch (IOException e) {
                    // I/O failures are wrapped with the action and part so that the failing
                    // resource can be named.
                    throw new IllegalStateException("Cannot load action trail: " + action + "/" + part.id(), e);
                }
            }
        });
        // An immutable copy is returned for apply to publish.
        return Map.copyOf(result);
    }

    /**
     * Checks for a null profile before the transform, so a missing first-person display entry only
     * fails when a first-person profile exists. Any other missing display entry reaches here as a
     * null transform and throws.
     */
    private static Anchors anchors(final TrailProfile profile, final ItemTransform transform, final boolean left) {
        if (profile == null) {
            return null;
        }
        if (transform == null) {
            throw new IllegalArgumentException("Missing part display transform");
        }
        final PoseStack.Pose pose = new PoseStack.Pose();
        // The left flag makes apply mirror the transform for the left hand before the profile
        // points are mapped.
        transform.apply(left, pose);
        return new Anchors(transform(profile.root(), pose), transform(profile.tip(), pose),
                profile.orientation() == null ? null : transform(profile.orientation(), pose));
    }

    private static TrailProfile.Point transform(final TrailProfile.Point p, final PoseStack.Pose pose) {
        // Profile points are in model pixels, so each is divided by 16 into blocks and then
        // transformed as a position, which applies the translation. For example, (8, 16, 0)
        // becomes (0.5, 1, 0) before the pose is applied.
        final Vector3f v = new Vector3f((float) p.x() / 16, (float) p.y() / 16, (float) p.z() / 16)
                .mulPosition(pose.pose());
        return new TrailProfile.Point(v.x, v.y, v.z);
    }

    @Override
    protected void apply(final Map<Key, Data> data, final ResourceManager manager, final ProfilerFiller profiler) {
        // current is published first, and enhanced is then built from the same entries: only the
        // profiles are emphasized, and the anchors are shared.
        current = data;
        final Map<Key, Data> variants = new HashMap<>();
        data.forEach((key, value) -> variants.put(key,
                new Data(value.profile().emphasized(), value.right(), value.left(),
                        value.firstPersonProfile() == null ? null : value.firstPersonProfile().emphasized(),
                        value.firstPersonRight(), value.firstPersonLeft())));
        enhanced = Map.copyOf(variants);
        // Clears the trail renderer and smoke state so that nothing built from the earlier maps
        // outlives the reload.
        WeaponTrailRenderer.clear();
        YangSwordSmoke.clear();
    }
}
