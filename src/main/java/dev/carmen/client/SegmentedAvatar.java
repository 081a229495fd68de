/*
 * Splits chosen arms and legs of humanoid models at elbow or knee height and draws the lower
 * segment turned by a pose-driven joint rotation. extract flags qualifying players on their render
 * state. setup reads that flag to build a RigPose per model and store it in POSES. drawModel
 * publishes that pose to the current thread while the model draws, and compile then swaps a part's
 * cubes for a cached two-half Surface. jointRotation, lowerLimb and hand apply the same lower
 * rotation to held items, and submitAttachment draws a separate part with it.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.model.JointSurface;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SegmentedAvatar {
    /**
     * Written in extract and read in enabled; an absent value counts as off because only
     * Boolean.TRUE passes.
     */
    private static final ContextKey<Boolean> ENABLED = new ContextKey<>(Identifier.parse("carmen:segmented_avatar"));
    /**
     * Weak keys let models be collected; a model has an entry only from a setup with an enabled
     * state until the next setup with a disabled one.
     */
    private static final Map<HumanoidModel<?>, RigPose> POSES = new WeakHashMap<>();
    /**
     * Filled on a part's first segmented draw and never rebuilt, so the cubes and pivot from that
     * first call stay in use for that part.
     */
    private static final Map<ModelPart, Surface> GEOMETRY = new WeakHashMap<>();
    /**
     * Pose of the model currently inside drawModel on this thread; compile reads it once per part.
     */
    private static final ThreadLocal<RigPose> DRAWING = new ThreadLocal<>();
    // Per vertex: x, y, z, u, v, normal x, y, z, and the side edge marker.
    private static final int SURFACE_STRIDE = 9;

    /**
     * pivot is the split height in model pixels (4 for arms, 6 for legs); rotation turns the lower
     * segment about that height.
     */
    private record Joint(float pivot, Quaternionf rotation) {
    }

    private record RigPose(Map<ModelPart, Joint> joints) {
    }

    private record Surface(float[] upper, float[] lower, List<JointSurface.Edge> connections) {
    }

    /**
     * True only for a player holding one of the three listed items or a weapon whose action set id
     * is in RolandWeapons.IDS, or while either client effect reports active.
     */
    static void extract(LivingEntity player, AvatarRenderState state) {
        state.setRenderData(ENABLED, player instanceof Player
                && (FieryAwakeningCamera.active(player) || NihilHappinessClient.active(player)
                || player.getMainHandItem().is(ModItems.YANG_SWORD.get())
                || player.getMainHandItem().is(ModItems.LONG_SHENG_JIU_ZI.get())
                || player.getMainHandItem().is(ModItems.MIMICRY.get()) || roland(player)));
    }

    private static boolean roland(LivingEntity player) {
        WeaponActionSet set = WeaponActionRegistry.find(player.getMainHandItem());
        return set != null && RolandWeapons.IDS.contains(set.weaponId());
    }

    /**
     * Parsed as boss state OR (avatar AND not spectator AND flag true), so any RedMistBossRenderer
     * state is enabled whatever the flag says.
     */
    public static boolean enabled(HumanoidRenderState state) {
        return state instanceof RedMistBossRenderer.State || state instanceof AvatarRenderState avatar
                && !avatar.isSpectator && Boolean.TRUE.equals(state.getRenderData(ENABLED));
    }

    public static void setup(HumanoidModel<?> model, HumanoidRenderState state) {
        // Dropping the stale pose makes compile decline this model's parts once the flag turns
        // off.
        if (!enabled(state)) {
            POSES.remove(model);
            return;
        }
        HumanoidActions.finishSegmentedPose(model, state);
        IdentityHashMap<ModelPart, Joint> joints = new IdentityHashMap<>();
        joints.put(model.rightArm, new Joint(4.0F, jointRotation(state, 2)));
        joints.put(model.leftArm, new Joint(4.0F, jointRotation(state, 3)));
        joints.put(model.rightLeg, new Joint(6.0F, jointRotation(state, 4)));
        joints.put(model.leftLeg, new Joint(6.0F, jointRotation(state, 5)));
        ModelPart mainLeg = state.mainArm == HumanoidArm.RIGHT ? model.rightLeg : model.leftLeg;
        ModelPart freeLeg = state.mainArm == HumanoidArm.RIGHT ? model.leftLeg : model.rightLeg;
        Vector3f mainOffset = HumanoidActions.posePosition(state, "main_leg");
        Vector3f freeOffset = HumanoidActions.posePosition(state, "free_leg");
        // Offsets are added to the leg's current position, not assigned; the main leg is the one
        // on the main arm's side.
        mainLeg.setPos(mainLeg.x + mainOffset.x, mainLeg.y + mainOffset.y, mainLeg.z + mainOffset.z);
        freeLeg.setPos(freeLeg.x + freeOffset.x, freeLeg.y + freeOffset.y, freeLeg.z + freeOffset.z);
        // Player overlay parts reuse the exact Joint of the limb they cover, so sleeve and arm,
        // pants and leg bend together.
        if (model instanceof PlayerModel player) {
            joints.put(player.rightSleeve, joints.get(model.rightArm));
            joints.put(player.leftSleeve, joints.get(model.leftArm));
            joints.put(player.rightPants, joints.get(model.rightLeg));
            joints.put(player.leftPants, joints.get(model.leftLeg));
        }
        Vector3f root = HumanoidActions.posePosition(state, "root");
        model.root().x += root.x;
        model.root().y += root.y;
        model.root().z += root.z;
        POSES.put(model, new RigPose(Map.copyOf(joints)));
    }

    /**
     * Restoring the previous value in finally lets a model drawn inside another's draw leave the
     * outer pose in place, even if draw throws.
     */
    public static void drawModel(Model<?> model, Runnable draw) {
        RigPose previous = DRAWING.get();
        RigPose current = model instanceof HumanoidModel<?> humanoid ? POSES.get(humanoid) : null;
        if (current == null) DRAWING.remove();
        else DRAWING.set(current);
        try {
            draw.run();
        } finally {
            if (previous == null) DRAWING.remove();
            else DRAWING.set(previous);
        }
    }

    /**
     * Returns true only after emitting the part's vertices itself; false when no rigged model is
     * drawing, the part has no joint, or it has no cubes.
     */
    public static boolean compile(ModelPart part, List<ModelPart.Cube> cubes, PoseStack.Pose pose,
            VertexConsumer buffer, int light, int overlay, int color) {
        RigPose rig = DRAWING.get();
        Joint joint = rig == null ? null : rig.joints.get(part);
        if (joint == null || cubes.isEmpty()) return false;
        Surface geometry = GEOMETRY.computeIfAbsent(part, ignored -> surface(cubes, joint.pivot));
        compileSurface(geometry, joint.pivot, joint.rotation, pose, buffer, light, overlay, color);
        return true;
    }

    /**
     * Bones 2 to 5 are right arm, left arm, right leg, left leg as used in setup; any other bone,
     * or a disabled state, gets identity. Example: bone 3 with a right-handed state gives
     * right=false, main=false, so the key is free_forearm.
     */
    public static Quaternionf jointRotation(HumanoidRenderState state, int bone) {
        if (!enabled(state) || bone < 2 || bone > 5) return new Quaternionf();
        boolean right = bone == 2 || bone == 4;
        boolean main = right == (state.mainArm == HumanoidArm.RIGHT);
        Vector3f rotation = HumanoidActions.poseRotation(state,
                (main ? "main_" : "free_") + (bone < 4 ? "forearm" : "shin"));
        return new Quaternionf().rotationZYX(rotation.z, rotation.y, rotation.x);
    }

    public static void lowerLimb(PoseStack pose, HumanoidRenderState state, int bone) {
        if (enabled(state) && bone >= 2 && bone <= 5) {
            // Rotates about the joint height in blocks: 4/16 = 0.25 for arms, 6/16 = 0.375 for
            // legs, the same point compileSurface uses.
            pose.rotateAround(jointRotation(state, bone), 0.0F, (bone < 4 ? 4 : 6) / 16.0F, 0.0F);
        }
    }

    public static void hand(AvatarRenderState state, HumanoidArm arm, PoseStack pose) {
        // Right arm maps to bone 2 and left to 3, so the held item follows the forearm rotation.
        lowerLimb(pose, state, arm == HumanoidArm.RIGHT ? 2 : 3);
    }

    public static void submitAttachment(ModelPart part, AvatarRenderState state, int bone, PoseStack pose,
            SubmitNodeCollector collector, RenderType material, int light, int overlay) {
        float pivot = bone < 4 ? 4.0F : 6.0F;
        Surface geometry = GEOMETRY.computeIfAbsent(part, ignored -> {
            ArrayList<ModelPart.Cube> cubes = new ArrayList<>();
            // The matrix given to the visitor is ignored; only the cubes are kept, in their own
            // coordinates.
            part.visit(new PoseStack(), (matrix, path, index, cube) -> cubes.add(cube));
            return surface(cubes, pivot);
        });
        Quaternionf lower = jointRotation(state, bone);
        // Color -1 sets every bit, an opaque white tint.
        collector.submitCustomGeometry(pose, material, (matrix, buffer) ->
                compileSurface(geometry, pivot, lower, matrix, buffer, light, overlay, -1));
    }

    private static Surface surface(List<ModelPart.Cube> cubes, float pivot) {
        // Each polygon contributes four vertex records of SURFACE_STRIDE floats, so a six-face
        // cube takes 24 records.
        int vertices = cubes.stream().mapToInt(c -> c.polygons.length * 4).sum();
        float[] source = new float[vertices * SURFACE_STRIDE];
        ArrayList<float[]> upperCaps = new ArrayList<>();
        ArrayList<float[]> lowerCaps = new ArrayList<>();
        int i = 0;
        for (ModelPart.Cube cube : cubes) {
            // The first pass finds the y range, used for the pivot test, and the x range, used for
            // the edge marker.
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            float minX = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            for (ModelPart.Polygon face : cube.polygons) {
                for (ModelPart.Vertex vertex : face.vertices()) {
                    min = Math.min(min, vertex.y());
                    max = Math.max(max, vertex.y());
                    minX = Math.min(minX, vertex.x());
                    maxX = Math.max(maxX, vertex.x());
                }
            }
            for (ModelPart.Polygon face : cube.polygons) {
                for (ModelPart.Vertex vertex : face.vertices()) {
                    source[i++] = vertex.x();
                    source[i++] = vertex.y();
                    source[i++] = vertex.z();
                    source[i++] = vertex.u();
                    source[i++] = vertex.v();
                    source[i++] = face.normal().x();
                    source[i++] = face.normal().y();
                    source[i++] = face.normal().z();
                    // Marker is -1 on the cube's min-x side, +1 on its max-x side and 0 elsewhere;
                    // compileRigid multiplies it by a bias to push side vertices outward along x.
                    float edge = Math.abs(vertex.x() - minX) < 1.0E-6F ? -1.0F
                            : Math.abs(vertex.x() - maxX) < 1.0E-6F ? 1.0F : 0.0F;
                    source[i++] = edge;
                    // Only cubes straddling the pivot (min < pivot < max) get caps: each vertex of
                    // a top or bottom face is copied flat at pivot height, upward normals going to
                    // the upper half and downward ones to the lower.
                    if (min < pivot && max > pivot && Math.abs(face.normal().y()) > 0.5F) {
                        float[] cap = new float[] {vertex.x(), pivot, vertex.z(), vertex.u(), vertex.v(),
                                face.normal().x(), face.normal().y(), face.normal().z(), edge};
                        (face.normal().y() > 0.0F ? upperCaps : lowerCaps).add(cap);
                    }
                }
            }
        }
        return new Surface(
                append(JointSurface.half(source, SURFACE_STRIDE, pivot, false), upperCaps),
                append(JointSurface.half(source, SURFACE_STRIDE, pivot, true), lowerCaps),
                JointSurface.connections(source, SURFACE_STRIDE, pivot, 1.0F));
    }

    /**
     * Whole faces are copied, so cap records come in fours and the appended quads stay complete.
     */
    private static float[] append(float[] source, List<float[]> extra) {
        float[] result = Arrays.copyOf(source, source.length + extra.size() * SURFACE_STRIDE);
        for (int i = 0; i < extra.size(); i++) {
            System.arraycopy(extra.get(i), 0, result, source.length + i * SURFACE_STRIDE, SURFACE_STRIDE);
        }
        return result;
    }

    private static void compileSurface(Surface geometry, float pivot, Quaternionf lower, PoseStack.Pose pose,
            VertexConsumer buffer, int light, int overlay, int color) {
        compileRigid(geometry.upper, pose, buffer, light, overlay, color, 0.0F);
        // A copy keeps the rotation off the caller's pose, which the connector below still needs
        // unrotated.
        PoseStack.Pose lowerPose = pose.copy();
        lowerPose.rotateAround(lower, 0.0F, pivot / 16.0F, 0.0F);
        compileRigid(geometry.lower, lowerPose, buffer, light, overlay, color,
                JointSurface.outerSign(lower) == 0.0F ? 0.0F : JointSurface.RENDER_BIAS_PIXELS);
        // 0.0625 is one model pixel in blocks.
        JointConnectorRenderer.draw(geometry.connections, lower, pivot, 0.0625F, pose, buffer, light, overlay,
                color, null);
    }

    private static void compileRigid(float[] geometry, PoseStack.Pose pose, VertexConsumer buffer,
            int light, int overlay, int color, float bias) {
        Vector3f point = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < geometry.length; i += SURFACE_STRIDE) {
            // Pixels become blocks by dividing by 16 after the marker shift; e.g. a max-x vertex
            // at x=2 with bias b lands at (2+b)/16.
            pose.pose().transformPosition((geometry[i] + geometry[i + 8] * bias) / 16.0F, geometry[i + 1] / 16.0F,
                    geometry[i + 2] / 16.0F, point);
            pose.transformNormal(geometry[i + 5], geometry[i + 6], geometry[i + 7], normal);
            buffer.addVertex(point.x, point.y, point.z, color, geometry[i + 3], geometry[i + 4],
                    overlay, light, normal.x, normal.y, normal.z);
        }
    }

    private SegmentedAvatar() {
    }
}
