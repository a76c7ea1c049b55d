package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_630;

import org.joml.Vector3f;

/**
 * Reads the bones of a Bedrock .geo.json into class_630 parts keyed by bone name, each child bone
 * nested under its parent. Bones come out in the axes the animation loader gives clips: a position
 * [x, y, z] becomes (x, -z, -y), or (-x, -z, y) for "itemgrip" bones, and a rotation [x, y, z]
 * becomes (x, -z, y) degrees. Each part's pivot is relative to its parent's, and its rest pose is
 * the pose method_41923 returns to.
 */
public final class SimpleBedrockGeo {
    /**
     * The player rig: bone name to part.
     */
    public static final Map<String, class_630> loadedParts = new HashMap<>();
    /**
     * The player rig: bone name to its pivot minus its parent's pivot, in the file's own axes and
     * pixels.
     */
    public static final Map<String, Vector3f> bedrockLocalPivots = new HashMap<>();

    private SimpleBedrockGeo() {
    }

    /**
     * Replaces the player rig with the bones of the file. A missing or unreadable file leaves both
     * maps empty.
     */
    public static void load(class_2960 geoId) {
        loadedParts.clear();
        bedrockLocalPivots.clear();
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1478() != null) {
            parse(client.method_1478(), geoId, loadedParts, bedrockLocalPivots);
        }
    }

    /**
     * A new map of every bone of the file, leaving the player rig alone; empty when the file is
     * missing or unreadable. Drawing a top-level part draws its subtree with the cubes.
     */
    public static Map<String, class_630> loadParts(class_3300 resourceManager, class_2960 geoId) {
        Map<String, class_630> parts = new HashMap<>();
        if (resourceManager != null) {
            parse(resourceManager, geoId, parts, new HashMap<>());
        }
        return parts;
    }

    private static void parse(class_3300 resourceManager, class_2960 geoId, Map<String, class_630> parts, Map<String, Vector3f> localPivots) {
        Optional<class_3298> resource = resourceManager.method_14486(geoId);
        if (resource.isEmpty()) return;
        JsonObject geometry;
        try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482())) {
            geometry = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        JsonArray bones = geometry.getAsJsonArray("bones");
        if (bones == null) return;
        JsonObject description = geometry.getAsJsonObject("description");
        float textureWidth = readFloat(description, "texture_width", 64f);
        float textureHeight = readFloat(description, "texture_height", 64f);

        Map<String, JsonObject> byName = new LinkedHashMap<>();
        Map<String, Map<String, class_630>> children = new HashMap<>();
        Map<String, List<class_630.class_628>> cubes = new HashMap<>();
        for (JsonElement element : bones) {
            JsonObject bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            byName.put(name, bone);
            children.put(name, new LinkedHashMap<>());
            cubes.put(name, new ArrayList<>());
            parts.put(name, new class_630(cubes.get(name), children.get(name)));
        }
        for (Map.Entry<String, JsonObject> entry : byName.entrySet()) {
            String name = entry.getKey();
            JsonObject bone = entry.getValue();
            Vector3f absolutePivot = readVector(bone, "pivot", 0f);
            Vector3f pivot = new Vector3f(absolutePivot);
            String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
            if (parent != null && byName.containsKey(parent)) {
                pivot.sub(readVector(byName.get(parent), "pivot", 0f));
                children.get(parent).put(name, parts.get(name));
            }
            localPivots.put(name, new Vector3f(pivot));

            Vector3f rotation = readVector(bone, "rotation", 0f);
            class_630 part = parts.get(name);
            boolean grip = name.toLowerCase(Locale.ROOT).contains("itemgrip");
            part.field_3657 = grip ? -pivot.x : pivot.x;
            part.field_3656 = -pivot.z;
            part.field_3655 = grip ? pivot.y : -pivot.y;
            part.field_3654 = (float) Math.toRadians(rotation.x);
            part.field_3675 = (float) Math.toRadians(-rotation.z);
            part.field_3674 = (float) Math.toRadians(rotation.y);
            part.method_41918(part.method_32084());

            JsonArray boneCubes = bone.getAsJsonArray("cubes");
            if (boneCubes != null && !boneCubes.isEmpty()) {
                children.get(name).put("cubes", buildCubes(boneCubes, absolutePivot, textureWidth, textureHeight));
            }
        }
    }

    /**
     * Cubes are built in the usual Bedrock-to-Java box axes (x and y negated), so their box UVs land
     * on the right faces. The holder part turns those axes into the bone axes above: a quarter turn
     * about x after mirroring x maps (-x, -y, z) to (x, -z, -y). A rotated cube gets its own part
     * about the cube's pivot.
     */
    private static class_630 buildCubes(JsonArray boneCubes, Vector3f bonePivot, float textureWidth, float textureHeight) {
        List<class_630.class_628> plain = new ArrayList<>();
        Map<String, class_630> rotated = new LinkedHashMap<>();
        for (JsonElement element : boneCubes) {
            JsonObject cube = element.getAsJsonObject();
            if (!cube.has("rotation")) {
                plain.add(buildCube(cube, bonePivot, textureWidth, textureHeight));
                continue;
            }
            Vector3f cubePivot = readVector(cube, "pivot", 0f);
            Vector3f rotation = readVector(cube, "rotation", 0f);
            List<class_630.class_628> single = new ArrayList<>();
            single.add(buildCube(cube, cubePivot, textureWidth, textureHeight));
            class_630 holder = new class_630(single, new HashMap<>());
            holder.field_3657 = -(cubePivot.x - bonePivot.x);
            holder.field_3656 = -(cubePivot.y - bonePivot.y);
            holder.field_3655 = cubePivot.z - bonePivot.z;
            holder.field_3654 = (float) Math.toRadians(-rotation.x);
            holder.field_3675 = (float) Math.toRadians(-rotation.y);
            holder.field_3674 = (float) Math.toRadians(rotation.z);
            holder.method_41918(holder.method_32084());
            rotated.put("cube" + rotated.size(), holder);
        }
        class_630 axes = new class_630(plain, rotated);
        axes.field_3654 = (float) (Math.PI / 2);
        axes.field_37938 = -1f;
        axes.method_41918(axes.method_32084());
        return axes;
    }

    private static class_630.class_628 buildCube(JsonObject cube, Vector3f reference, float textureWidth, float textureHeight) {
        Vector3f origin = readVector(cube, "origin", 0f);
        Vector3f size = readVector(cube, "size", 0f);
        float inflate = readFloat(cube, "inflate", 0f);
        boolean mirror = cube.has("mirror") && cube.get("mirror").getAsBoolean();
        int u = 0;
        int v = 0;
        JsonArray uv = cube.has("uv") && cube.get("uv").isJsonArray() ? cube.getAsJsonArray("uv") : null;
        if (uv != null && uv.size() >= 2) {
            u = uv.get(0).getAsInt();
            v = uv.get(1).getAsInt();
        }
        return new class_630.class_628(u, v,
                -(origin.x + size.x - reference.x), -(origin.y + size.y - reference.y), origin.z - reference.z,
                size.x, size.y, size.z, inflate, inflate, inflate, mirror, textureWidth, textureHeight,
                EnumSet.allOf(class_2350.class));
    }

    /**
     * The three numbers of the key's array, or the fallback on every axis when it has no such array.
     */
    public static Vector3f readVector(JsonObject object, String key, float fallback) {
        JsonArray values = object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : null;
        if (values == null || values.size() < 3) return new Vector3f(fallback);
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    private static float readFloat(JsonObject object, String key, float fallback) {
        return object != null && object.has(key) ? object.get(key).getAsFloat() : fallback;
    }
}
