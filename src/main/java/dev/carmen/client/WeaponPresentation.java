/*
 * Describes how one weapon action looks on the client — animation clips, held parts, resting pose
 * and aim flags — and keeps static lookups from action id and from item id. The shorter
 * constructors chain down to the canonical one, filling the missing trailing values with an empty
 * attack map or false. The canonical constructor validates and copies every collection. forStack
 * resolves a stack through WeaponActionRegistry's ATTACK binding and falls back to the
 * resting-item table, and forPlayback prefers the action currently playing. register also marks
 * presentations bound to a Roland weapon, which reads WeaponActionRegistry at that moment.
 */
package dev.carmen.client;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;

import dev.carmen.client.trail.TrailProfile;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.weapon.RolandWeapons;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side presentation of a weapon action: clips, parts, resting pose
 * and aim options.
 */
public record WeaponPresentation(
        Clip thirdPerson,
        Clip firstPerson,
        Map<String, Clip> returns,
        List<Part> parts,
        BiConsumer<HumanoidModel<?>, HumanoidRenderState> restingPose,
        Predicate<HumanoidRenderState> allowed,
        DoubleUnaryOperator authoredTime,
        Map<String, AttackClips> attacks,
        boolean aimWithHead,
        boolean aimUpperBody,
        boolean waistPivot
) {
    /**
     * Action id to presentation; register rejects a second entry for the same id.
     */
    private static final Map<String, WeaponPresentation> PRESENTATIONS = new LinkedHashMap<>();
    /** Presentations bound to a Roland weapon action, compared by identity. */
    private static final Set<WeaponPresentation> ROLAND_PRESENTATIONS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Item registry id to presentation, used by forStack only when the stack has no ATTACK
     * binding.
     */
    private static final Map<Identifier, WeaponPresentation> RESTING_ITEMS = new LinkedHashMap<>();

    /**
     * Omits waistPivot, which becomes false.
     */
    public WeaponPresentation(
            Clip thirdPerson,
            Clip firstPerson,
            Map<String, Clip> returns,
            List<Part> parts,
            BiConsumer<HumanoidModel<?>, HumanoidRenderState> restingPose,
            Predicate<HumanoidRenderState> allowed,
            DoubleUnaryOperator authoredTime,
            Map<String, AttackClips> attacks,
            boolean aimWithHead,
            boolean aimUpperBody) {
        this(thirdPerson, firstPerson, returns, parts, restingPose, allowed, authoredTime,
                attacks, aimWithHead, aimUpperBody, false);
    }

    /**
     * Omits aimUpperBody, which becomes false and so passes the head-aim check.
     */
    public WeaponPresentation(
            Clip thirdPerson,
            Clip firstPerson,
            Map<String, Clip> returns,
            List<Part> parts,
            BiConsumer<HumanoidModel<?>, HumanoidRenderState> restingPose,
            Predicate<HumanoidRenderState> allowed,
            DoubleUnaryOperator authoredTime,
            Map<String, AttackClips> attacks,
            boolean aimWithHead) {
        this(thirdPerson, firstPerson, returns, parts, restingPose, allowed, authoredTime,
                attacks, aimWithHead, false);
    }

    /**
     * Omits all aim flags, which become false.
     */
    public WeaponPresentation(
            Clip thirdPerson,
            Clip firstPerson,
            Map<String, Clip> returns,
            List<Part> parts,
            BiConsumer<HumanoidModel<?>, HumanoidRenderState> restingPose,
            Predicate<HumanoidRenderState> allowed,
            DoubleUnaryOperator authoredTime,
            Map<String, AttackClips> attacks) {
        this(thirdPerson, firstPerson, returns, parts, restingPose, allowed, authoredTime, attacks, false);
    }

    /**
     * Shortest form: no attack overrides and all three flags false.
     */
    public WeaponPresentation(
            Clip thirdPerson,
            Clip firstPerson,
            Map<String, Clip> returns,
            List<Part> parts,
            BiConsumer<HumanoidModel<?>, HumanoidRenderState> restingPose,
            Predicate<HumanoidRenderState> allowed,
            DoubleUnaryOperator authoredTime) {
        this(thirdPerson, firstPerson, returns, parts, restingPose, allowed, authoredTime, Map.of());
    }

    public WeaponPresentation {
        // Upper-body aim is only accepted together with head aim; head aim alone is allowed.
        if (aimUpperBody && !aimWithHead) {
            throw new IllegalArgumentException("Upper-body aim requires head aim");
        }
        // Map.copyOf and List.copyOf make immutable copies and reject null containers, keys and
        // elements, so later changes to the caller's collections have no effect.
        attacks = Map.copyOf(attacks);
        // The third-person clip is required, but firstPerson may be null for a presentation with
        // no viewmodel.
        thirdPerson = Objects.requireNonNull(thirdPerson);
        returns = Map.copyOf(returns);
        restingPose = Objects.requireNonNull(restingPose);
        allowed = Objects.requireNonNull(allowed);
        authoredTime = Objects.requireNonNull(authoredTime);
        parts = List.copyOf(parts);
        // Either one part or two parts whose ids differ and whose secondary flags differ. For
        // example, two primary parts give one distinct flag against a size of 2 and are rejected.
        if (parts.isEmpty() || parts.size() > 2
                || parts.stream().map(Part::id).distinct().count() != parts.size()
                || parts.stream().map(Part::secondary).distinct().count() != parts.size()) {
            throw new IllegalArgumentException("Presentation needs one primary and optional secondary part");
        }
        // Fixes the order, so getFirst() is always the primary part.
        if (parts.getFirst().secondary()) {
            throw new IllegalArgumentException("First part must be primary");
        }
        // Without a first-person clip, neither return clips nor any part's first-person trail may
        // be given.
        if (firstPerson == null && (!returns.isEmpty()
                || parts.stream().anyMatch(part -> part.firstPersonTrail() != null))) {
            throw new IllegalArgumentException("A third-person-only presentation cannot bind viewmodel resources");
        }
    }

    /** Clips overriding the defaults for one timeline stage; the first-person clip is optional. */
    public record AttackClips(Clip thirdPerson, Clip firstPerson) {
        public AttackClips {
            // Only the third-person clip is required; a null first-person clip falls back to the
            // presentation default.
            thirdPerson = Objects.requireNonNull(thirdPerson);
        }
    }

    public Clip thirdPerson(final ActionTimeline timeline, final double tick) {
        // A null timeline, a tick with no stage, or a stage without an override all give the
        // default clip.
        final String stage = timeline == null ? null : timeline.stageId(tick);
        final AttackClips clips = stage == null ? null : attacks.get(stage);
        return clips == null ? thirdPerson : clips.thirdPerson();
    }

    public Clip firstPerson(final ActionTimeline timeline, final double tick) {
        final String stage = timeline == null ? null : timeline.stageId(tick);
        final AttackClips clips = stage == null ? null : attacks.get(stage);
        // Falls back per clip: with an override of (A, null) for a stage, that stage plays A in
        // third person and the default clip in first person.
        return clips == null || clips.firstPerson() == null ? firstPerson : clips.firstPerson();
    }

    public record Clip(Identifier file, String name) {
        public Animation animation() {
            // Looked up in GeckoLib's baked animation cache on every call. If the file is not
            // cached, the result is null, so callers must handle a missing animation.
            final BakedAnimations file = GeckoLibResources.getBakedAnimations().cache().get(this.file);
            return file == null ? null : file.getAnimation(name);
        }
    }
    public record Part(
            String id,
            String bone,
            boolean secondary,
            Identifier displayModel,
            TrailProfile.Point grip,
            Identifier model,
            Identifier thirdPersonTrail,
            Identifier firstPersonTrail,
            String firstPersonStage,
            Identifier muzzleFlash,
            String sharedTrailStage
    ) {
        /**
         * Omits sharedTrailStage, which becomes null.
         */
        public Part(
                String id,
                String bone,
                boolean secondary,
                Identifier displayModel,
                TrailProfile.Point grip,
                Identifier model,
                Identifier thirdPersonTrail,
                Identifier firstPersonTrail,
                String firstPersonStage,
                Identifier muzzleFlash) {
            this(id, bone, secondary, displayModel, grip, model, thirdPersonTrail,
                    firstPersonTrail, firstPersonStage, muzzleFlash, null);
        }

        /**
         * Also omits muzzleFlash, which becomes null.
         */
        public Part(
                String id,
                String bone,
                boolean secondary,
                Identifier displayModel,
                TrailProfile.Point grip,
                Identifier model,
                Identifier thirdPersonTrail,
                Identifier firstPersonTrail,
                String firstPersonStage) {
            this(id, bone, secondary, displayModel, grip, model, thirdPersonTrail,
                    firstPersonTrail, firstPersonStage, null);
        }

        /**
         * Also omits firstPersonStage, which becomes null.
         */
        public Part(
                String id,
                String bone,
                boolean secondary,
                Identifier displayModel,
                TrailProfile.Point grip,
                Identifier model,
                Identifier thirdPersonTrail,
                Identifier firstPersonTrail) {
            this(id, bone, secondary, displayModel, grip, model, thirdPersonTrail, firstPersonTrail, null);
        }

        public Part {
            id = Objects.requireNonNull(id);
            bone = Objects.requireNonNull(bone);
            grip = Objects.requireNonNull(grip);
            model = Objects.requireNonNull(model);
            // A primary part may reuse the equipped stack's model, but a secondary part has no
            // stack of its own and must name one.
            if (secondary && displayModel == null) {
                throw new IllegalArgumentException("Secondary part needs a display model");
            }
            // A first-person trail is only valid alongside a third-person trail; the reverse is
            // allowed.
            if (firstPersonTrail != null && thirdPersonTrail == null) {
                throw new IllegalArgumentException("A viewmodel trail requires its world profile");
            }
            // Null means no stage, while a blank string is rejected.
            if (firstPersonStage != null && firstPersonStage.isBlank()) {
                throw new IllegalArgumentException("Empty part stage");
            }
            // A shared trail stage needs a non-blank name and a third-person trail to select from.
            if (sharedTrailStage != null && (sharedTrailStage.isBlank() || thirdPersonTrail == null)) {
                throw new IllegalArgumentException("Shared trail selection requires a named stage and profiles");
            }
        }

        public ItemStack displayStack(final ItemStack equipped) {
            if (displayModel == null) {
                // Returns the equipped stack itself, not a copy, so callers must not modify the
                // result.
                return equipped;
            }
            // The copy gets the display model, and the equipped stack is left unchanged.
            final ItemStack display = equipped.copy();
            display.set(DataComponents.ITEM_MODEL, displayModel);
            return display;
        }
    }

    public static void register(final String action, final WeaponPresentation presentation) {
        // putIfAbsent keeps the first registration, so a duplicate throws without replacing it.
        if (PRESENTATIONS.putIfAbsent(action, presentation) != null) {
            throw new IllegalArgumentException("Duplicate presentation action: " + action);
        }
        // Remember the presentation if any Roland weapon binds this action.
        for (final String weapon : RolandWeapons.IDS) {
            // Weapons not yet in WeaponActionRegistry are skipped, so a presentation registered
            // before its Roland weapon is never marked. The loop stops at the first weapon that
            // binds the action.
            final WeaponActionSet set = WeaponActionRegistry.weapon(weapon);
            if (set != null && set.bindings().stream().anyMatch(binding -> binding.definition().id().equals(action))) {
                ROLAND_PRESENTATIONS.add(presentation);
                break;
            }
        }
    }

    public static WeaponPresentation get(final String action) {
        // Returns null for an action with no registered presentation.
        return PRESENTATIONS.get(action);
    }

    /** Whether this exact instance was registered for a Roland weapon action. */
    public static boolean hasRolandAction(final WeaponPresentation presentation) {
        // Identity lookup: an equal record built separately reports false.
        return ROLAND_PRESENTATIONS.contains(presentation);
    }

    public static void registerRestingItem(final Identifier item, final WeaponPresentation presentation) {
        // Like register, the first presentation for an item wins and a duplicate throws.
        if (RESTING_ITEMS.putIfAbsent(item, presentation) != null) {
            throw new IllegalArgumentException("Duplicate resting item: " + item);
        }
    }

    public static Map<String, WeaponPresentation> all() {
        // An immutable snapshot: later registrations do not appear in it, and Map.copyOf does not
        // keep insertion order.
        return Map.copyOf(PRESENTATIONS);
    }

    /**
     * The presentation of the stack's ATTACK binding, or the item's resting
     * presentation when it has none.
     */
    public static WeaponPresentation forStack(final ItemStack stack) {
        // A stack with no action set, or a set without an ATTACK binding, goes to the resting-item
        // table.
        final WeaponActionSet set = WeaponActionRegistry.find(stack);
        final WeaponActionSet.Binding binding = set == null ? null
                : set.actions().get(ActionInput.Button.ATTACK);
        // When an ATTACK binding exists but its action has no presentation, the result is null,
        // with no fallback to the resting item.
        return binding == null ? RESTING_ITEMS.get(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                : get(binding.definition().id());
    }

    public static WeaponPresentation forPlayback(
            final ActionPlayback.Playing playing, final ItemStack stack) {
        // A playing action takes precedence and the stack is ignored; otherwise the result comes
        // from forStack.
        return playing == null ? forStack(stack) : get(playing.timeline().definition().id());
    }
}
