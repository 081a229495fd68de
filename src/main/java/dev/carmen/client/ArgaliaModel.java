/*
 * Loads a skinned model and its keyframed clips from JSON resources in two independent variants,
 * checks them strictly, packs faces into flat float arrays, and publishes one immutable Snapshot
 * per variant in a volatile static field. The reload's prepare step does all the parsing and
 * checking, and apply then builds the RenderType and swaps the field in. At render time a caller
 * takes a snapshot, samples or blends a per-bone pose list from it, and passes that list to
 * submit. submit draws each rigid mesh through its bone chain on the PoseStack, then draws hinge
 * wedges that are re-skinned every frame.
 */
package dev.carmen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.core.model.ArgaliaPose;
import dev.carmen.core.model.JointSurface;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Vector3f;

/** Reads and renders the authored Argalia scene with skeletal poses. */
final class ArgaliaModel extends SimplePreparableReloadListener<ArgaliaModel.Data> {
   /**
    * Also serves as the reload listener id for the first phase.
    */
   static final Identifier SCENE = Identifier.parse("carmen:argalia/argalia.scene.json");
   static final Identifier ANIMATION = Identifier.parse("carmen:argalia/argalia.animation.json");
   static final Identifier TEXTURE = Identifier.parse("carmen:textures/entity/argalia/argalia.png");
   static final Identifier DISTORTED_SCENE = Identifier.parse("carmen:argalia/distorted/argalia.scene.json");
   static final Identifier DISTORTED_ANIMATION = Identifier.parse("carmen:argalia/distorted/argalia.animation.json");
   static final Identifier DISTORTED_TEXTURE = Identifier.parse("carmen:textures/entity/argalia/distorted.png");
   /**
    * Registered once in register and shared by the RenderTypes of both phases, which differ only
    * in the bound texture.
    */
   private static final RenderPipeline SOLID = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
      .withLocation(Identifier.parse("carmen:pipeline/argalia")).withShaderDefine("PER_FACE_LIGHTING")
      .withSampler("Sampler1").withCull(false).build();
   /**
    * Stays null until the first apply finishes. Being volatile, the render thread sees a fully
    * built snapshot, and a reload replaces the whole reference at once.
    */
   private static volatile ArgaliaModel.Snapshot current;
   private static volatile ArgaliaModel.Snapshot distorted;
   /**
    * Selects which scene, animation and texture this listener reads and which static field apply
    * writes.
    */
   private final boolean secondPhase;

   private ArgaliaModel(boolean secondPhase) {
      this.secondPhase = secondPhase;
   }

   /** Returns the immutable loaded Argalia, or null during early resource loading. */
   static ArgaliaModel.Snapshot snapshot() {
      return current;
   }

   /** Returns either skeleton without mixing phase-specific authored data. */
   static ArgaliaModel.Snapshot snapshot(boolean secondPhase) {
      // Has no fallback: it returns null for the second phase while that variant is unloaded, even
      // if the first phase is ready.
      return secondPhase ? distorted : current;
   }

   /** Registers the reload listeners for both phases and the render pipeline. */
   static void register(IEventBus bus) {
      // Each phase gets its own listener keyed by its own scene id, so the two variants load and
      // fail independently.
      bus.addListener((AddClientReloadListenersEvent event) -> {
         event.addListener(SCENE, new ArgaliaModel(false));
         event.addListener(DISTORTED_SCENE, new ArgaliaModel(true));
      });
      bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(SOLID));
   }

   /** Samples a pose from the named clip, mapping derived motions onto parts of authored clips. */
   static List<ArgaliaPose.Transform> sample(ArgaliaModel.Snapshot snapshot, String animation, double seconds) {
      ArgaliaModel.Data data = snapshot.data();
      // Flight is null for the first phase, and also for a second phase without a flight block. In
      // that case transition_kneel plays stagger 0.62/0.35 times faster and stops at 0.62 s. For
      // example, 0.175 s maps to 0.31 s into stagger.
      if (data.flight() == null && animation.equals("transition_kneel")) {
         return sample(data, data.clips().get("stagger"), Math.min(0.62, seconds * 0.62 / 0.35));
      }
      if (data.flight() == null && animation.equals("transform")) {
         // Clamps to one second and maps it onto stagger from 2.42 s to 3.0 s. For example, 0.5 s
         // maps to 2.71 s. If stagger is shorter, the private sample holds its last frame.
         return sample(data, data.clips().get("stagger"), 2.42 + Math.clamp(seconds, 0.0, 1.0) * 0.58);
      }
      if (data.flight() != null && animation.equals("eruption_recovery")) {
         // Continues conduct_eruption from 3.0 s, so 0.5 s of recovery maps to 3.5 s. Negative
         // input pins it at 3.0 s.
         return sample(data, data.clips().get("conduct_eruption"), 3.0 + Math.max(0.0, seconds));
      }
      // A name with no clip yields a null clip, so the hold pose is returned.
      return sample(data, data.clips().get(animation), seconds);
   }

   /**
    * The transforms must be indexed like data.bones(). Each mesh is drawn inside its own push/pop
    * so one mesh's bone chain never leaks into the next.
    */
   static void submit(ArgaliaModel.Snapshot snapshot, List<ArgaliaPose.Transform> transforms, PoseStack pose,
         SubmitNodeCollector collector, int light, int overlay) {
      ArgaliaModel.Data data = snapshot.data();
      for (ArgaliaModel.Mesh mesh : snapshot.data().meshes()) {
         pose.pushPose();
         Binding binding = mesh.binding();
         applyBone(data.bones(), transforms, binding.bone(), pose);
         // Pushes vertices away from the hinge midline while the lower bone is bent.
         float bias = binding.lower() >= 0
            && JointSurface.outerSign(transforms.get(binding.lower()).rotation()) != 0.0F
            ? 0.000125F
            : 0.0F;
         // Mesh arrays use a stride of 8 floats: position, UV, then normal. A color of -1 sets all
         // ARGB bits, giving opaque white.
         collector.submitCustomGeometry(pose, snapshot.material(), (matrix, buffer) -> {
            float[] vertices = mesh.vertices();
            for (int i = 0; i < vertices.length; i += 8) {
               buffer.addVertex(matrix.pose(), vertices[i]
                     + Math.signum(vertices[i] - binding.xMid()) * bias,
                     vertices[i + 1], vertices[i + 2])
                  .setColor(-1).setUv(vertices[i + 3], vertices[i + 4]).setOverlay(overlay)
                  .setLight(light).setNormal(matrix, vertices[i + 5], vertices[i + 6],
                     vertices[i + 7]);
            }
         });
         pose.popPose();
      }
      // Wedges come after every mesh has popped, so the pose here is the caller's root pose. Bone
      // placement reaches deformWedge through the full bone matrices and the lower bone's
      // rotation. Stored wedge arrays carry a ninth float per corner, the lower-bone weight, while
      // the array returned here is read in steps of 8.
      if (!data.wedges().isEmpty()) {
         List<org.joml.Matrix4f> matrices = ArgaliaPose.matrices(data.bones(), transforms);
         for (ArgaliaModel.Wedge wedge : data.wedges()) {
            float[] vertices = JointSurface.deformWedge(wedge.vertices(), wedge.side(), wedge.xMid(),
                  transforms.get(wedge.lower()).rotation(), matrices.get(wedge.upper()),
                  matrices.get(wedge.lower()));
            // An empty deformed array submits nothing for that wedge.
            if (vertices.length == 0) {
               continue;
            }
            collector.submitCustomGeometry(pose, snapshot.material(), (matrix, buffer) -> {
               for (int i = 0; i < vertices.length; i += 8) {
                  buffer.addVertex(matrix.pose(), vertices[i], vertices[i + 1], vertices[i + 2])
                     .setColor(-1).setUv(vertices[i + 3], vertices[i + 4]).setOverlay(overlay)
                     .setLight(light).setNormal(matrix, vertices[i + 5], vertices[i + 6],
                        vertices[i + 7]);
               }
            });
         }
      }
   }

   /**
    * Recurses to the root first, so transforms compose from the parent down. Each bone rotates
    * about its pivot, shifted by its animated translation. prepare only accepts parents that
    * appear earlier, so the recursion always ends. For example, pivot (0,1,0) with zero
    * translation rotates around the point y = 1.
    */
   static void applyBone(List<ArgaliaPose.Bone> bones, List<ArgaliaPose.Transform> transforms, int index,
         PoseStack pose) {
      ArgaliaPose.Bone bone = bones.get(index);
      if (bone.parent() >= 0) {
         applyBone(bones, transforms, bone.parent(), pose);
      }
      ArgaliaPose.Transform transform = transforms.get(index);
      org.joml.Vector3f pivot = bone.pivot();
      pose.translate(pivot.x + transform.translation().x, pivot.y + transform.translation().y,
         pivot.z + transform.translation().z);
      pose.mulPose(transform.rotation());
      pose.translate(-pivot.x, -pivot.y, -pivot.z);
   }

   /**
    * Relies on the clip checks in clips: at least two frames, strictly increasing times, the first
    * at 0 and the last at the duration. A non-finite time gives the hold pose, and times outside
    * (0, duration) return the end frames unchanged.
    */
   private static List<ArgaliaPose.Transform> sample(ArgaliaModel.Data data, ArgaliaModel.Clip clip, double seconds) {
      if (clip == null || !java.lang.Double.isFinite(seconds)) {
         return data.hold();
      }
      List<ArgaliaModel.Frame> frames = clip.frames();
      if (seconds <= 0.0) {
         return frames.getFirst().pose();
      }
      if (seconds >= clip.duration()) {
         return frames.getLast().pose();
      }
      int lower = 0;
      int upper = frames.size() - 1;
      // Keeps frames[lower].time <= seconds < frames[upper].time until the two are adjacent. For
      // example, times 0, 0.5, 1.0 and seconds 0.75 end with lower 1 and upper 2, so t is 0.5. The
      // divisor is never zero because times strictly increase.
      while (upper - lower > 1) {
         // Addition binds tighter than >>>, so the sum is halved. The unsigned shift also keeps
         // the result positive if the sum overflows.
         int middle = lower + upper >>> 1;
         if (frames.get(middle).time() <= seconds) {
            lower = middle;
         } else {
            upper = middle;
         }
      }
      ArgaliaModel.Frame a = frames.get(lower);
      ArgaliaModel.Frame b = frames.get(upper);
      float t = (float)((seconds - a.time()) / (b.time() - a.time()));
      return ArgaliaPose.blend(data.bones(), a.pose(), b.pose(), t);
   }

   static List<ArgaliaPose.Transform> blend(ArgaliaModel.Snapshot snapshot, List<ArgaliaPose.Transform> a,
         List<ArgaliaPose.Transform> b, float fraction) {
      return ArgaliaPose.blend(snapshot.data().bones(), a, b, fraction);
   }

   @Override
   protected ArgaliaModel.Data prepare(ResourceManager manager, ProfilerFiller profiler) {
      // Both readers close automatically. The texture lookup only checks that the texture exists
      // and throws if it is absent.
      try (BufferedReader reader = manager.openAsReader(secondPhase ? DISTORTED_SCENE : SCENE);
            BufferedReader motionReader = manager.openAsReader(secondPhase ? DISTORTED_ANIMATION : ANIMATION)) {
         manager.getResourceOrThrow(secondPhase ? DISTORTED_TEXTURE : TEXTURE);
         JsonObject scene = JsonParser.parseReader(reader).getAsJsonObject();
         JsonObject animation = JsonParser.parseReader(motionReader).getAsJsonObject();
         // Both files must declare the same unit string; any other value rejects the load.
         if (!"minecraft_blocks".equals(scene.get("units").getAsString())
               || !"minecraft_blocks".equals(animation.get("units").getAsString())) {
            throw new IllegalArgumentException("Argalia model must use block coordinates");
         }
         // The two bone arrays must be equal JSON, so bone names in poses resolve to the scene's
         // indices.
         if (!scene.getAsJsonArray("bones").equals(animation.getAsJsonArray("bones"))) {
            throw new IllegalArgumentException("Argalia mesh and animation skeletons differ");
         }
         List<ArgaliaPose.Bone> bones = new ArrayList<>();
         Map<String, Integer> boneIndices = new LinkedHashMap<>();
         for (JsonElement value : scene.getAsJsonArray("bones")) {
            JsonObject bone = value.getAsJsonObject();
            String name = bone.get("name").getAsString();
            JsonElement parentValue = bone.get("parent");
            // -2 marks a parent that has not been read yet. Parents must therefore precede their
            // children, which also rules out cycles. A non-null putIfAbsent rejects a duplicate
            // name.
            int parent = parentValue.isJsonNull()
               ? -1
               : boneIndices.getOrDefault(parentValue.getAsString(), -2);
            if (parent == -2 || boneIndices.putIfAbsent(name, bones.size()) != null) {
               throw new IllegalArgumentException("Invalid Argalia bone hierarchy: " + name);
            }
            bones.add(new ArgaliaPose.Bone(name, parent, vector(bone.getAsJsonArray("pivot"))));
         }
         if (bones.isEmpty()) {
            throw new IllegalArgumentException("Empty Argalia skeleton");
         }
         // Rigid elements with an equal Binding (bone, lower, xMid) merge into one mesh. The
         // LinkedHashMap keeps first-seen order, which becomes the draw order.
         Map<ArgaliaModel.Binding, ArrayList<Float>> groups = new LinkedHashMap<>();
         List<ArgaliaModel.Wedge> wedges = new ArrayList<>();
         Set<String> seen = new HashSet<>();
         for (JsonElement value : scene.getAsJsonArray("elements")) {
            JsonObject element = value.getAsJsonObject();
            String name = element.get("name").getAsString();
            if (!seen.add(name)) {
               throw new IllegalArgumentException("Duplicate Argalia element: " + name);
            }
            ArrayList<Vector3f> vertices = new ArrayList<>();
            for (JsonElement vertex : element.getAsJsonArray("vertices")) {
               vertices.add(vector(vertex.getAsJsonArray()));
            }
            JsonArray faces = element.getAsJsonArray("faces");
            JsonArray uvs = element.getAsJsonArray("uvs");
            if (faces.size() != uvs.size()) {
               throw new IllegalArgumentException("Missing Argalia UVs: " + name);
            }
            // Computed over all faces, including degenerate ones, so the normal flip below applies
            // to the whole element.
            double volume = signedVolume(vertices, faces);
            Integer binding = boneIndices.get(element.get("group").getAsString());
            if (binding == null) {
               throw new IllegalArgumentException("Unknown Argalia mesh bone: " + name);
            }
            JsonObject skin = element.getAsJsonObject("skin");
            JsonObject bias = element.getAsJsonObject("render_hinge_bias");
            // Without a render_hinge_bias block, lower is -1 and xMid is 0.
            int lower = bias == null ? -1 : boneIndices.get(bias.get("lower").getAsString());
            float xMid = bias == null ? 0.0F : bias.get("x_mid").getAsFloat();
            // The declared bias must match the shared constant within 1e-7, or the element is
            // rejected.
            if (bias != null && Math.abs(bias.get("pixels").getAsFloat() - JointSurface.RENDER_BIAS_PIXELS) > 1e-7F) {
               throw new IllegalArgumentException("Argalia connector bias differs from the shared rig");
            }
            // Skinned elements collect into a fresh list of their own, so they never join a mesh
            // group.
            List<Float> group = skin == null ? groups.computeIfAbsent(
                     new ArgaliaModel.Binding(binding, lower, xMid),
                     ignored -> new ArrayList<>()) : new ArrayList<>();
            // A skin block needs kind hinge_wedge and a hinge lower bone whose parent is the
            // element's own bone.
            if (skin != null && (!skin.get("kind").getAsString().equals("hinge_wedge") || lower < 0
                  || bones.get(lower).parent() != binding)) {
               throw new IllegalArgumentException("Invalid derived Argalia connector: " + name);
            }
            for (int i = 0; i < faces.size(); i++) {
               JsonArray face = faces.get(i).getAsJsonArray();
               JsonArray uv = uvs.get(i).getAsJsonArray();
               // Each face must have 3 or 4 corners and one UV per corner.
               if (face.size() < 3 || face.size() > 4 || face.size() != uv.size()) {
                  throw new IllegalArgumentException("Argalia mesh needs triangle or quad faces: " + name);
               }
               Vector3f a = vertices.get(face.get(0).getAsInt());
               Vector3f b = vertices.get(face.get(1).getAsInt());
               Vector3f c = vertices.get(face.get(2).getAsInt());
               // A quad's normal comes from its first three corners only.
               Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
               // Rigid faces with a squared normal length under 1e-12 emit no vertices at all.
               if (normal.lengthSquared() < 1.0E-12F) {
                  if (skin == null) {
                     continue;
                  }
                  // Degenerate wedge faces are kept with a zero normal, since skinning can open them.
                  normal.zero();
               } else {
                  normal.normalize();
               }
               // A negative signed volume means the element is wound inside-out, so every face
               // normal is flipped.
               if (volume < 0.0) {
                  normal.negate();
               }
               // Every face writes four corners, and a triangle repeats its last one (0, 1, 2, 2).
               // A rigid face therefore adds 32 floats and a skinned face adds 36.
               for (int corner = 0; corner < 4; corner++) {
                  int index = Math.min(corner, face.size() - 1);
                  Vector3f p = vertices.get(face.get(index).getAsInt());
                  JsonArray tex = uv.get(index).getAsJsonArray();
                  group.add(p.x);
                  group.add(p.y);
                  group.add(p.z);
                  group.add(number(tex, 0));
                  group.add(number(tex, 1));
                  group.add(normal.x);
                  group.add(normal.y);
                  group.add(normal.z);
                  if (skin != null) {
                     // The weight is looked up by the corner's vertex index, not by face position.
                     group.add(number(skin.getAsJsonArray("lower_weights"), face.get(index).getAsInt()));
                  }
               }
            }
            if (skin != null) {
               // The element's own bone becomes the wedge's upper bone.
               wedges.add(new ArgaliaModel.Wedge(binding, lower,
                  skin.get("outer_side").getAsFloat(), xMid, floats(group)));
            }
         }
         List<ArgaliaModel.Mesh> meshes = new ArrayList<>();
         groups.forEach((key, values) -> meshes.add(new ArgaliaModel.Mesh(key, floats(values))));
         // Fails when every element was skinned or every rigid face was degenerate.
         if (meshes.isEmpty()) {
            throw new IllegalArgumentException("Empty Argalia model");
         }
         // Read only for the second phase. A missing flight object leaves it null, but a present
         // one must supply hub, tip and rest_rotation.
         JsonObject flight = secondPhase ? animation.getAsJsonObject("flight") : null;
         return new ArgaliaModel.Data(List.copyOf(meshes), List.copyOf(wedges), List.copyOf(bones),
            readPose(animation.getAsJsonObject("hold"), bones),
            clips(animation, bones, secondPhase),
            flight == null ? null : new ArgaliaModel.Flight(
               vector(flight.getAsJsonArray("hub")), vector(flight.getAsJsonArray("tip")),
               rotationMatrix(flight.getAsJsonArray("rest_rotation"))));
      } catch (IOException error) {
         // Only I/O failures are wrapped here; validation errors propagate as
         // IllegalArgumentException.
         throw new IllegalStateException("Cannot load the Argalia model and animation", error);
      }
   }

   /**
    * Needs exactly one channel per bone, found by name. Matching sizes plus a name check for every
    * bone rules out extra entries. Quaternions are read x, y, z, w and must be within 1e-4 of unit
    * length before they are normalized.
    */
   private static List<ArgaliaPose.Transform> readPose(JsonObject source, List<ArgaliaPose.Bone> bones) {
      if (source.size() != bones.size()) {
         throw new IllegalArgumentException("Incomplete Argalia pose");
      }
      List<ArgaliaPose.Transform> result = new ArrayList<>(bones.size());
      for (ArgaliaPose.Bone bone : bones) {
         if (!source.has(bone.name())) {
            throw new IllegalArgumentException("Missing Argalia pose bone: " + bone.name());
         }
         JsonObject channel = source.getAsJsonObject(bone.name());
         JsonArray rotation = channel.getAsJsonArray("rotation");
         if (rotation.size() != 4) {
            throw new IllegalArgumentException("Invalid Argalia quaternion");
         }
         org.joml.Quaternionf quaternion = new org.joml.Quaternionf(
            number(rotation, 0), number(rotation, 1), number(rotation, 2), number(rotation, 3));
         if (Math.abs(quaternion.lengthSquared() - 1.0F) > 0.0001) {
            throw new IllegalArgumentException("Argalia quaternion must have unit length");
         }
         result.add(new ArgaliaPose.Transform(vector(channel.getAsJsonArray("translation")),
            quaternion.normalize()));
      }
      ArgaliaPose.validate(bones, result);
      // Returned in bone order, so index i always refers to bones.get(i).
      return List.copyOf(result);
   }

   private static float[] floats(List<Float> values) {
      float[] data = new float[values.size()];
      for (int i = 0; i < data.length; i++) {
         data[i] = values.get(i);
      }
      return data;
   }

   /**
    * Enforces what the private sample needs: a non-blank id, a finite positive duration, and at
    * least two strictly increasing frame times. The first frame must be exactly 0 and the last
    * exactly the duration. Duplicate ids are rejected.
    */
   private static Map<String, ArgaliaModel.Clip> clips(JsonObject animation, List<ArgaliaPose.Bone> bones,
         boolean secondPhase) {
      Map<String, ArgaliaModel.Clip> result = new HashMap<>();
      for (JsonElement value : animation.getAsJsonArray("clips")) {
         JsonObject source = value.getAsJsonObject();
         String id = source.get("id").getAsString();
         double duration = source.get("duration").getAsDouble();
         if (id.isBlank() || !java.lang.Double.isFinite(duration) || duration <= 0.0) {
            throw new IllegalArgumentException("Invalid Argalia clip: " + id);
         }
         List<ArgaliaModel.Frame> frames = new ArrayList<>();
         double previous = -1.0;
         for (JsonElement frame : source.getAsJsonArray("frames")) {
            JsonObject key = frame.getAsJsonObject();
            double time = key.get("time").getAsDouble();
            if (!java.lang.Double.isFinite(time) || time <= previous || time < 0.0 || time > duration) {
               throw new IllegalArgumentException("Invalid Argalia animation time: " + id);
            }
            previous = time;
            frames.add(new ArgaliaModel.Frame(time, readPose(key.getAsJsonObject("pose"), bones)));
         }
         if (frames.size() < 2 || frames.getFirst().time() != 0.0 || frames.getLast().time() != duration) {
            throw new IllegalArgumentException("Incomplete Argalia motion: " + id);
         }
         if (result.put(id, new ArgaliaModel.Clip(duration, List.copyOf(frames))) != null) {
            throw new IllegalArgumentException("Duplicate Argalia motion: " + id);
         }
      }
      // The first phase must include stagger because the derived kneel and transform motions read
      // from it.
      Set<String> required = secondPhase
         ? Set.of("conduct_sweep", "conduct_reverse", "conduct_cleave", "conduct_hook", "conduct_waves",
            "conduct_eruption", "floating_stagger", "transform")
         : Set.of("step_slash", "reverse_slash", "reach_hook", "pursuit_cleave", "stagger");
      if (!result.keySet().containsAll(required)) {
         throw new IllegalArgumentException("Missing Argalia combat motion");
      }
      return Map.copyOf(result);
   }

   /**
    * Sums a·(b×c) over a triangle fan of each face, which is six times the signed volume enclosed
    * relative to the origin. The result is positive for a closed surface wound counter-clockwise
    * when seen from outside.
    */
   private static double signedVolume(List<Vector3f> vertices, JsonArray faces) {
      double volume = 0.0;
      for (JsonElement value : faces) {
         JsonArray face = value.getAsJsonArray();
         if (face.size() < 3) {
            throw new IllegalArgumentException("Invalid Argalia face");
         }
         Vector3f a = vertices.get(face.get(0).getAsInt());
         for (int i = 1; i < face.size() - 1; i++) {
            Vector3f b = vertices.get(face.get(i).getAsInt());
            Vector3f c = vertices.get(face.get(i + 1).getAsInt());
            volume += a.dot(new Vector3f(b).cross(c));
         }
      }
      return volume;
   }

   private static Vector3f vector(JsonArray array) {
      if (array.size() != 3) {
         throw new IllegalArgumentException("Invalid Argalia vector");
      }
      return new Vector3f(number(array, 0), number(array, 1), number(array, 2));
   }

   /**
    * Only the determinant is checked. A determinant of 1 within 1e-4 rejects reflections and
    * uniform scaling, and setFromNormalized then reads the matrix as a rotation.
    */
   private static org.joml.Quaternionf rotationMatrix(JsonArray rows) {
      if (rows == null || rows.size() != 3) {
         throw new IllegalArgumentException("Missing Argalia baked scythe rotation");
      }
      Vector3f first = vector(rows.get(0).getAsJsonArray());
      Vector3f second = vector(rows.get(1).getAsJsonArray());
      Vector3f third = vector(rows.get(2).getAsJsonArray());
      // The stored rows are transposed into the column vectors JOML's constructor takes.
      org.joml.Matrix3f matrix = new org.joml.Matrix3f(
         new Vector3f(first.x, second.x, third.x),
         new Vector3f(first.y, second.y, third.y),
         new Vector3f(first.z, second.z, third.z));
      if (Math.abs(matrix.determinant() - 1.0F) > 0.0001) {
         throw new IllegalArgumentException("Invalid Argalia baked scythe rotation");
      }
      return new org.joml.Quaternionf().setFromNormalized(matrix).normalize();
   }

   /**
    * Rejects NaN and infinities, including doubles too large for a float, which convert to
    * infinity.
    */
   private static float number(JsonArray array, int index) {
      float number = array.get(index).getAsFloat();
      if (!Float.isFinite(number)) {
         throw new IllegalArgumentException("Nonfinite Argalia coordinate");
      }
      return number;
   }

   @Override
   protected void apply(ArgaliaModel.Data result, ResourceManager manager, ProfilerFiller profiler) {
      ArgaliaModel.Snapshot snapshot = new ArgaliaModel.Snapshot(result, RenderType.create(
         secondPhase ? "carmen_argalia_distorted" : "carmen_argalia",
         RenderSetup.builder(SOLID)
            .withTexture("Sampler0", secondPhase ? DISTORTED_TEXTURE : TEXTURE)
            .useLightmap().useOverlay().createRenderSetup()));
      if (secondPhase) {
         distorted = snapshot;
      } else {
         current = snapshot;
      }
   }

   /**
    * The grouping key for rigid meshes. A lower of -1 means the mesh has no hinge bias.
    */
   record Binding(int bone, int lower, float xMid) {
   }

   record Mesh(ArgaliaModel.Binding binding, float[] vertices) {
      int bone() {
         return this.binding.bone();
      }
   }

   /**
    * Its vertices use a stride of 9 floats: the mesh layout plus the lower-bone weight.
    */
   record Wedge(int upper, int lower, float side, float xMid, float[] vertices) {
   }

   record Frame(double time, List<ArgaliaPose.Transform> pose) {
   }

   record Clip(double duration, List<ArgaliaModel.Frame> frames) {
   }

   record Flight(org.joml.Vector3f hub, org.joml.Vector3f tip, org.joml.Quaternionf restRotation) {
   }

   /**
    * Flight is non-null only for a second phase whose animation file has a flight block.
    */
   record Data(List<ArgaliaModel.Mesh> meshes, List<ArgaliaModel.Wedge> wedges, List<ArgaliaPose.Bone> bones,
         List<ArgaliaPose.Transform> hold,
         Map<String, ArgaliaModel.Clip> clips, ArgaliaModel.Flight flight) {
   }

   record Snapshot(ArgaliaModel.Data data, RenderType material) {
   }
}
