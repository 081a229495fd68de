// Stand-in for Minecraft's ItemTransform: an item model's display rotation, translation and scale, read from its JSON.
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Type;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    /**
     * Translates, turns (degrees, X then Y then Z) and scales the pose. A left hand mirrors the transform across X.
     */
    public void apply(boolean leftHand, PoseStack.Pose pose) {
        if (this == NO_TRANSFORM) return;
        float sign = leftHand ? -1.0F : 1.0F;
        pose.translate(sign * translation.x(), translation.y(), translation.z());
        float toRadians = (float) Math.PI / 180F;
        pose.rotate(new Quaternionf().rotationXYZ(rotation.x() * toRadians, sign * rotation.y() * toRadians,
                sign * rotation.z() * toRadians));
        pose.scale(scale.x(), scale.y(), scale.z());
    }

    /** Reads "rotation", "translation" (pixels, kept within ±5 blocks) and "scale" (kept within ±4). */
    public static class Deserializer implements JsonDeserializer<ItemTransform> {
        @Override
        public ItemTransform deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            Vector3f rotation = vector(object, "rotation", new Vector3f());
            Vector3f translation = vector(object, "translation", new Vector3f()).mul(1.0F / 16.0F);
            translation.set(Math.clamp(translation.x, -5.0F, 5.0F), Math.clamp(translation.y, -5.0F, 5.0F),
                    Math.clamp(translation.z, -5.0F, 5.0F));
            Vector3f scale = vector(object, "scale", new Vector3f(1, 1, 1));
            scale.set(Math.clamp(scale.x, -4.0F, 4.0F), Math.clamp(scale.y, -4.0F, 4.0F), Math.clamp(scale.z, -4.0F, 4.0F));
            return new ItemTransform(rotation, translation, scale);
        }

        private static Vector3f vector(JsonObject object, String key, Vector3f fallback) {
            if (!object.has(key)) return fallback;
            JsonArray array = object.getAsJsonArray(key);
            if (array.size() != 3) throw new JsonParseException("Expected 3 " + key + " values, found: " + array.size());
            return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        }
    }
}
