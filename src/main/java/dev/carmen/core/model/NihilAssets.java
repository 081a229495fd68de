/*
 * Loads an animated model asset from JSON and evaluates it over time. read parses the base
 * geometry through RedWolfAssets, then adds per-mesh metadata, opacity curves, named anchors,
 * companions and material records, checking counts and clocks as it goes. sample and blend turn a
 * Model and a time into a Pose. vertices then morphs and skins each included mesh for that pose
 * into eight-float vertices, while anchor, alpha and swordTime query the same Model. Bad input
 * surfaces as IllegalArgumentException, either from check or from read's wrapping of other runtime
 * failures.
 */
package dev.carmen.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class NihilAssets {
  public static final double STAGGER_EXIT_SECONDS = 0.12;

  /**
   * Plays the burst clip from 1.3 s towards its end over four seconds, and crossfades into kneel's
   * first frame between 3 and 4 seconds. At 2 s the burst time is 1.3 + (duration − 1.3) × 0.5 and
   * the factor is 0. At 3.5 s fadeProgress is 0.5, so the smoothstep gives 0.25 × 2 = 0.5. From 4
   * s on, the pose is kneel at time 0.
   */
  public static Pose finalDescent(Model burst, Model kneel, double seconds) {
    var finisherProgress = Math.clamp(seconds / 4.0, 0, 1);
    var sourceSeconds = 1.3 + (burst.geometry().duration() - 1.3) * finisherProgress;
    var fadeProgress = Math.clamp(seconds - 3.0, 0, 1);
    // Smoothstep from the burst pose into the kneeling pose over the last second.
    var factor = (float) (fadeProgress * fadeProgress * (3 - 2 * fadeProgress));
    return blend(kneel, 0, burst, sourceSeconds, factor);
  }

  /**
   * Piecewise-linear scalar track; at relies on strictly increasing times, which curve enforces
   * through ordered.
   */
  public record Curve(double[] times, float[] values) {
    public float at(double time) {
      // An empty curve means no authored opacity, so the mesh stays fully opaque.
      if (times.length == 0) {
        return 1;
      }
      var lower = interval(times, time);
      var upper = Math.min(lower + 1, times.length - 1);
      // Before the first key, blend is 0 on values[0]. After the last key, interval returns the
      // second-to-last index and blend clamps to 1, so the last value holds. With a single key,
      // upper equals lower and values[0] is returned.
      var blend =
          upper == lower
              ? 0f
              : (float) Math.clamp((time - times[lower]) / (times[upper] - times[lower]), 0, 1);
      return values[lower] + (values[upper] - values[lower]) * blend;
    }
  }

  /**
   * positions and directions hold three floats per key, aligned index for index with times.
   */
  public record Anchor(double[] times, float[] positions, float[] directions) {
    public Vector3f position(double time) {
      return vector(times, positions, time);
    }

    public Vector3f direction(double time) {
      // A zero-length interpolated direction cannot be normalized, so +Z is returned instead of
      // NaNs.
      var result = vector(times, directions, time);
      return result.lengthSquared() > 1e-12 ? result.normalize() : new Vector3f(0, 0, 1);
    }
  }

  /**
   * normalMorphs has one entry per morph channel, empty where no normal deltas were authored.
   * vertexAnchors holds four floats per vertex, or is empty.
   */
  public record MeshInfo(
      String name,
      String role,
      int order,
      String swordId,
      JsonObject extras,
      List<float[]> normalMorphs,
      Curve opacity,
      float[] vertexAnchors) {}

  public record Companion(String clip, JsonObject binding) {}

  /**
   * meshes lines up index for index with geometry.meshes(); read checks this and vertices relies
   * on it.
   */
  public record Model(
      RedWolfAssets.Model geometry,
      List<MeshInfo> meshes,
      Map<String, Anchor> anchors,
      JsonObject events,
      List<Companion> companions,
      JsonObject anchorSamples,
      JsonObject effectBindings,
      JsonObject effectObjects,
      JsonArray trailSections,
      List<JsonObject> materialMetadata) {}

  /**
   * seconds is the clip time actually sampled, after clamping.
   */
  public record Pose(RedWolfAssets.Sample geometry, double seconds) {}

  public static Model read(Reader reader) {
    return read(reader, SharedMeshData.inline());
  }

  public static Model read(Reader reader, SharedMeshData materialMeshes) {
    try {
      var root = JsonParser.parseReader(reader).getAsJsonObject();
      var geometry = RedWolfAssets.read(root, materialMeshes);
      var meshesJson = root.getAsJsonArray("mesh_metadata");
      // Metadata is matched to geometry by index, so the counts must agree before the loop indexes
      // both.
      check(
          meshesJson != null && meshesJson.size() == geometry.meshes().size(),
          "Missing mesh ownership");
      var opacity = root.getAsJsonObject("opacity");
      var meshes = new ArrayList<MeshInfo>();
      for (var i = 0; i < meshesJson.size(); i++) {
        var metadata = meshesJson.get(i).getAsJsonObject();
        var name = metadata.get("source_name").getAsString();
        var extras = metadata.getAsJsonObject("extras");
        var normals = new ArrayList<float[]>();
        var normalChannels =
            root.getAsJsonArray("meshes").get(i).getAsJsonObject().getAsJsonArray("morph_normals");
        // Each source vertex is 16 floats and each morph channel three floats per vertex, so 160
        // source floats give 10 vertices and a count of 30.
        var vertexCount = geometry.meshes().get(i).vertices().length / 16 * 3;
        // One normal entry per position morph keeps morph indices shared between mesh.morphs() and
        // normalMorphs.
        check(
            normalChannels != null
                && normalChannels.size() == geometry.meshes().get(i).morphs().size(),
            "Missing morph normal channels");
        for (var normal : normalChannels) {
          // A JSON null becomes an empty array, which vertices reads as no normal change for that
          // morph.
          normals.add(normal.isJsonNull() ? new float[0] : materialMeshes.floats(normal, vertexCount));
        }
        // An opacity entry keyed by the mesh's source_name wins; otherwise the curve comes from
        // the effect samples named in extras.
        var initialOpacity =
            opacity != null && opacity.has(name)
                ? curve(opacity.getAsJsonArray(name))
                : effectOpacity(root, extras);
        var vertexAnchors = new float[0];
        if (metadata.has("vertex_anchors")) {
          var anchors = metadata.getAsJsonArray("vertex_anchors");
          // One anchor per source vertex, four numbers each, flattened so vertex v starts at v *
          // 4.
          check(
              anchors.size() == geometry.meshes().get(i).vertices().length / 16,
              "Missing vertex emission anchor");
          vertexAnchors = new float[anchors.size() * 4];
          for (var vertex = 0; vertex < anchors.size(); vertex++) {
            for (var axis = 0; axis < 4; axis++) {
              vertexAnchors[vertex * 4 + axis] = anchors.get(vertex).getAsJsonArray().get(axis).getAsFloat();
            }
          }
        }
        meshes.add(
            new MeshInfo(
                name,
                metadata.get("role").getAsString(),
                metadata.get("render_order").getAsInt(),
                metadata.get("sword_id").isJsonNull() ? null : metadata.get("sword_id").getAsString(),
                extras,
                List.copyOf(normals),
                initialOpacity,
                vertexAnchors));
      }
      var anchors = new LinkedHashMap<String, Anchor>();
      for (var entry : root.getAsJsonObject("named_anchors").entrySet()) {
        var samples = entry.getValue().getAsJsonObject().getAsJsonArray("samples");
        var times = new double[samples.size()];
        var values = new float[samples.size() * 3];
        var facings = new float[values.length];
        for (var i = 0; i < samples.size(); i++) {
          var sample = samples.get(i).getAsJsonArray();
          // Each sample is seven numbers: time, position xyz, then direction xyz.
          check(sample.size() == 7, "Invalid named anchor");
          times[i] = sample.get(0).getAsDouble();
          for (var axis = 0; axis < 3; axis++) {
            values[i * 3 + axis] = sample.get(axis + 1).getAsFloat();
            facings[i * 3 + axis] = sample.get(axis + 4).getAsFloat();
          }
        }
        // Rejects unsorted, duplicate, negative or nonfinite times, which keeps interval's search
        // and the interpolation divisions valid.
        ordered(times);
        anchors.put(entry.getKey(), new Anchor(times, values, facings));
      }
      var companions = new ArrayList<Companion>();
      for (var value : root.getAsJsonArray("companions")) {
        var companion = value.getAsJsonObject();
        // A companion without a binding gets an empty object.
        companions.add(
            new Companion(
                companion.get("clip").getAsString(),
                companion.has("binding") ? companion.getAsJsonObject("binding") : new JsonObject()));
      }
      var materialStates = new ArrayList<JsonObject>();
      for (var material : root.getAsJsonArray("materials")) {
        materialStates.add(material.getAsJsonObject());
      }
      // anchor_samples, effect_bindings, effect_objects and trail_anchor_sections are optional and
      // default to empty containers.
      return new Model(
          geometry,
          List.copyOf(meshes),
          Map.copyOf(anchors),
          root.getAsJsonObject("events"),
          List.copyOf(companions),
          object(root, "anchor_samples"),
          object(root, "effect_bindings"),
          object(root, "effect_objects"),
          root.has("trail_anchor_sections")
              ? root.getAsJsonArray("trail_anchor_sections")
              : new JsonArray(),
          List.copyOf(materialStates));
    } catch (IllegalArgumentException exception) {
      // Validation failures keep their own message. NumberFormatException from Gson's number
      // getters is also an IllegalArgumentException, so it passes through unwrapped too.
      throw exception;
    } catch (RuntimeException exception) {
      // Any other runtime failure, such as a missing key yielding null or an element of the wrong
      // JSON type, becomes a single IllegalArgumentException with the cause attached.
      throw new IllegalArgumentException("Malformed Nihil asset", exception);
    }
  }

  private static JsonObject object(JsonObject root, String key) {
    return root.has(key) ? root.getAsJsonObject(key) : new JsonObject();
  }

  /**
   * Without an opacity_track or effect_samples, the empty curve is returned, which at() treats as
   * opaque. Otherwise blocks are scanned in order, and the first whose rows mention the track
   * supplies (time, value) pairs. These are rebuilt as a JSON array so curve applies its usual
   * checks; if no block has the track, reading fails.
   */
  private static Curve effectOpacity(JsonObject root, JsonObject extras) {
    if (!extras.has("opacity_track") || !root.has("effect_samples")) {
      return new Curve(new double[0], new float[0]);
    }
    var track = extras.get("opacity_track").getAsString();
    for (var block : root.getAsJsonArray("effect_samples")) {
      var rows = block.getAsJsonObject().getAsJsonArray("samples");
      var curve = new JsonArray();
      for (var value : rows) {
        var row = value.getAsJsonObject();
        var opacity = row.getAsJsonObject("opacity");
        if (opacity.has(track)) {
          var point = new JsonArray();
          point.add(row.get("time"));
          point.add(opacity.get(track));
          curve.add(point);
        }
      }
      if (!curve.isEmpty()) {
        return curve(curve);
      }
    }
    throw new IllegalArgumentException("Missing authored opacity track: " + track);
  }

  /**
   * Expects [time, value] pairs with values in 0..1 and strictly increasing times.
   */
  private static Curve curve(JsonArray samples) {
    var times = new double[samples.size()];
    var values = new float[samples.size()];
    for (var i = 0; i < samples.size(); i++) {
      var sample = samples.get(i).getAsJsonArray();
      check(sample.size() == 2, "Invalid opacity curve");
      times[i] = sample.get(0).getAsDouble();
      values[i] = sample.get(1).getAsFloat();
      check(
          Float.isFinite(values[i]) && values[i] >= 0 && values[i] <= 1, "Invalid opacity value");
    }
    ordered(times);
    return new Curve(times, values);
  }

  public static Pose sample(Model model, double seconds) {
    check(Double.isFinite(seconds), "Nonfinite animation time");
    // Out-of-range times are clamped, so −1 s samples frame 0 and the Pose reports 0; NaN and
    // infinity are rejected before this point because clamping cannot place them.
    var clamped = Math.clamp(seconds, 0, model.geometry.duration());
    return new Pose(RedWolfAssets.sample(model.geometry, clamped), clamped);
  }

  /**
   * amount 0 gives the from pose and 1 the to pose. Joint transforms are blended by
   * RedWolfAssets.blend, while morph weights and the root are interpolated here. The result
   * carries to's clamped time.
   */
  public static Pose blend(
      Model to, double toSeconds, Model from, double fromSeconds, float amount) {
    // Checked before clamping because Math.clamp returns NaN for a NaN amount.
    check(Float.isFinite(amount), "Nonfinite pose blend");
    // Both clips must share a skeleton, so base, inverse matrices and scale must match exactly.
    check(
        Arrays.equals(to.geometry.base(), from.geometry.base())
            && Arrays.equals(to.geometry.inverse(), from.geometry.inverse())
            && to.geometry.scale() == from.geometry.scale(),
        "Incompatible Nihil bind poses");
    var current = sample(to, toSeconds);
    var previous = sample(from, fromSeconds);
    var t = Math.clamp(amount, 0, 1);
    var geometry = RedWolfAssets.blend(to.geometry, current.seconds, from.geometry, previous.seconds, t);
    var weights = new LinkedHashMap<Integer, float[]>();
    // Every node that has weights in either pose is blended.
    var keys = new HashSet<Integer>(previous.geometry.weights().keySet());
    keys.addAll(current.geometry.weights().keySet());
    for (var node : keys) {
      var left = previous.geometry.weights().get(node);
      var right = current.geometry.weights().get(node);
      check(
          left == null || right == null || left.length == right.length,
          "Incompatible Nihil shape-key channels");
      // A node missing from one pose contributes zero weights.
      var weight = new float[left != null ? left.length : right.length];
      for (var index = 0; index < weight.length; index++) {
        var source = left == null ? 0 : left[index];
        var target = right == null ? 0 : right[index];
        // Linear per channel: from 0.2 towards 0.6 at t = 0.5 gives 0.4.
        weight[index] = source + (target - source) * t;
      }
      weights.put(node, weight);
    }
    // Copies the from root first, because lerp writes into the vector it is called on.
    var root = new Vector3f(previous.geometry.root()).lerp(current.geometry.root(), t);
    return new Pose(
        new RedWolfAssets.Sample(geometry.transforms(), root, Map.copyOf(weights)), current.seconds);
  }

  /**
   * A negative releaseSeconds means the sword follows the role clock. Otherwise its time is the
   * authored launch time plus the time since release, so a launch at 2.0 and a release of 0.5 give
   * 2.5.
   */
  public static double swordTime(Model model, String id, double roleSeconds, double releaseSeconds) {
    check(Double.isFinite(roleSeconds) && Double.isFinite(releaseSeconds), "Nonfinite sword clock");
    if (releaseSeconds < 0) {
      return roleSeconds;
    }
    var launches = model.events.getAsJsonObject("launches");
    check(launches != null && launches.has(id), "Missing authored sword launch");
    return launches.get(id).getAsDouble() + releaseSeconds;
  }

  public static List<float[]> vertices(Model model, Pose pose) {
    return vertices(model, pose, mesh -> true);
  }

  /**
   * Returns one array per geometry mesh in mesh order, eight floats per vertex: skinned position,
   * skinned normal and copied uv. Excluded meshes get an empty array so indices still match. Joint
   * indices address the pose's transforms directly, so the pose must come from this skeleton.
   */
  public static List<float[]> vertices(Model model, Pose pose, Predicate<MeshInfo> include) {
    var result = new ArrayList<float[]>();
    var geometry = pose.geometry;
    var skins = geometry.transforms();
    var normalSkins = new Matrix3f[skins.length];
    for (var index = 0; index < normalSkins.length; index++) {
      var linear = new Matrix3f(skins[index]);
      // Normals use the inverse-transpose of each skin's 3x3 part so they stay perpendicular under
      // non-uniform scale. Near-singular matrices fall back to identity instead of being inverted.
      normalSkins[index] =
          Math.abs(linear.determinant()) < 1.0e-15 ? new Matrix3f() : linear.invert().transpose();
    }
    // Scratch vectors are reused for every vertex to avoid allocating per vertex.
    var position = new Vector3f();
    var normal = new Vector3f();
    var skinnedPosition = new Vector3f();
    var skinnedNormal = new Vector3f();
    for (var meshIndex = 0; meshIndex < model.geometry.meshes().size(); meshIndex++) {
      var mesh = model.geometry.meshes().get(meshIndex);
      var info = model.meshes.get(meshIndex);
      if (!include.test(info)) {
        result.add(new float[0]);
        continue;
      }
      // Source vertices hold 16 floats (position, normal, uv, 4 joints, 4 weights);
      // output vertices hold 8 (position, normal, uv).
      var input = mesh.vertices();
      var output = new float[input.length / 2];
      // Morph weights are looked up by the mesh's node; a node without weights applies no morphs.
      var weights = geometry.weights().get(mesh.node());
      var active = new ArrayList<Integer>();
      if (weights != null) {
        check(weights.length == mesh.morphs().size(), "Morph weights differ");
        for (var index = 0; index < weights.length; index++) {
          // Only weights above 1e-7 in magnitude are applied, which skips channels that would
          // change nothing measurable.
          if (Math.abs(weights[index]) > 1.0e-7) {
            active.add(index);
          }
        }
      }
      int sourceOffset = 0;
      int outputOffset = 0;
      while (sourceOffset < input.length) {
        float x = input[sourceOffset],
            y = input[sourceOffset + 1],
            z = input[sourceOffset + 2],
            nx = input[sourceOffset + 3],
            ny = input[sourceOffset + 4],
            nz = input[sourceOffset + 5];
        // Morph arrays hold three floats per vertex, so vertex 5 (source offset 80) reads deltas
        // 15 to 17.
        int delta = sourceOffset / 16 * 3;
        for (var morph : active) {
          var morphVertices = mesh.morphs().get(morph);
          var morphNormals = info.normalMorphs.get(morph);
          var weight = weights[morph];
          x += morphVertices[delta] * weight;
          y += morphVertices[delta + 1] * weight;
          z += morphVertices[delta + 2] * weight;
          if (morphNormals.length > 0) {
            nx += morphNormals[delta] * weight;
            ny += morphNormals[delta + 1] * weight;
            nz += morphNormals[delta + 2] * weight;
          }
        }
        skinnedPosition.zero();
        skinnedNormal.zero();
        for (var influence = 0; influence < 4; influence++) {
          var value = input[sourceOffset + 12 + influence];
          // Zero or negative influence weights are skipped, so unused joint slots add nothing.
          if (value <= 0) {
            continue;
          }
          // Joint indices are stored as floats in the vertex and truncated to int.
          var joint = (int) input[sourceOffset + 8 + influence];
          skins[joint].transformPosition(position.set(x, y, z));
          skinnedPosition.fma(value, position);
          normalSkins[joint].transform(normal.set(nx, ny, nz));
          skinnedNormal.fma(value, normal);
        }
        // Positions are made relative to the pose root and scaled, the same frame anchor uses.
        skinnedPosition.sub(geometry.root()).mul(model.geometry.scale());
        // A vertex with no positive influence keeps a zero normal rather than normalizing into
        // NaN.
        if (skinnedNormal.lengthSquared() > 1e-20) {
          skinnedNormal.normalize();
        }
        output[outputOffset] = skinnedPosition.x;
        output[outputOffset + 1] = skinnedPosition.y;
        output[outputOffset + 2] = skinnedPosition.z;
        output[outputOffset + 3] = skinnedNormal.x;
        output[outputOffset + 4] = skinnedNormal.y;
        output[outputOffset + 5] = skinnedNormal.z;
        // Source floats 6 and 7 are the uv, copied unchanged.
        output[outputOffset + 6] = input[sourceOffset + 6];
        output[outputOffset + 7] = input[sourceOffset + 7];
        sourceOffset += 16;
        outputOffset += 8;
      }
      result.add(output);
    }
    return result;
  }

  public static Vector3f anchor(Model model, String name, double seconds) {
    var curve = model.anchors.get(name);
    check(curve != null, "Missing anchor " + name);
    // Takes the anchor position at the time, minus the geometry root at that time, times the model
    // scale. seconds is not clamped here; outside its keys the anchor curve holds its end values.
    return curve.position(seconds)
        .sub(RedWolfAssets.root(model.geometry, seconds))
        .mul(model.geometry.scale());
  }

  public static float alpha(Model model, int meshIndex, double seconds) {
    // Read-time checks keep curve values in 0..1 and an empty curve yields 1; the clamp bounds the
    // interpolated result as well.
    return Math.clamp(model.meshes.get(meshIndex).opacity.at(seconds), 0f, 1f);
  }

  public static Vector3f vector(double[] times, float[] values, double time) {
    // Interpolates three-float keys with the same end holding as Curve.at. The times must be
    // strictly increasing for the division to be defined.
    check(times.length > 0 && values.length == times.length * 3, "Invalid vector curve");
    var lower = interval(times, time);
    var upper = Math.min(lower + 1, times.length - 1);
    var blend =
        upper == lower
            ? 0f
            : (float) Math.clamp((time - times[lower]) / (times[upper] - times[lower]), 0, 1);
    return new Vector3f(values[lower * 3], values[lower * 3 + 1], values[lower * 3 + 2])
        .lerp(
            new Vector3f(values[upper * 3], values[upper * 3 + 1], values[upper * 3 + 2]),
            blend);
  }

  // Binary search for the last key whose time is at or before the given time.
  private static int interval(double[] times, double time) {
    // For n ≥ 2 keys the result lies in 0..n−2, so lower + 1 is always a valid key. Times past the
    // last key return n−2 and times before the first return 0.
    var lower = 0;
    var upper = times.length - 1;
    while (upper - lower > 1) {
      var middle = (lower + upper) >>> 1;
      if (times[middle] <= time) {
        lower = middle;
      } else {
        upper = middle;
      }
    }
    return lower;
  }

  private static void ordered(double[] times) {
    // Strictly increasing times exclude duplicates, so interpolation denominators are never zero.
    for (var i = 0; i < times.length; i++) {
      check(
          Double.isFinite(times[i])
              && times[i] >= 0
              && (i == 0 || times[i] > times[i - 1]),
          "Invalid authored clock");
    }
  }

  /**
   * Every validation failure is an IllegalArgumentException, which read rethrows with its message
   * intact.
   */
  private static void check(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  private NihilAssets() {}
}
