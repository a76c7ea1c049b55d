/*
 * Reads JSON animation files whose "animations" object maps clip names to clip data, and turns
 * each entry into an AnimationClip stored under that name. loadAll first fills the map from a copy
 * on the classpath. If a manager is given, it then reads two fixed resource ids and every matching
 * file under two directories, and later sources replace clips of the same name. buildClip turns
 * each clip's bones into tracks through parseBoneTrack, which merges rotation, position and scale
 * channels into time-sorted keyframes and converts axes for position and for item-bone scale.
 * Errors end in empty catches for each file, so a bad file keeps the clips read before the failure
 * and loading goes on with the next source.
 */
package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/**
 * Holds only static methods and no fields; each loadAll call builds a fresh map.
 */
public class PunchyThirdPersonAnimationLoader {
    /**
     * Precedence follows call order because every source writes with put: classpath defaults, then
     * the punchy base id, then the minecraft base id, then the scanned directories. A null manager
     * yields only the classpath clips.
     */
    public static Map<String, AnimationClip> loadAll(class_3300 manager) {
        Map<String, AnimationClip> result = new HashMap<>();
        loadBundledDefaults(result);
        if (manager == null) return result;
        class_2960 baseId = class_2960.method_60655("punchy", "animations/player_3_p.animation.json");
        loadFromManager(manager, baseId, result);
        class_2960 minecraftBaseId = class_2960.method_60655("minecraft", "punchy/animations/player_3_p.animation.json");
        loadFromManager(manager, minecraftBaseId, result);
        // The predicate keeps only punchy-namespace paths under animations_3p/ that end in
        // .animation.json, so other results for that prefix are ignored.
        Map<class_2960, class_3298> punchyFound = manager.method_14488("animations_3p", (loc) -> {
            return loc.method_12836().equals("punchy") && loc.method_12832().startsWith("animations_3p/") && loc.method_12832().endsWith(".animation.json");
        });
        if (!punchyFound.isEmpty()) {
            // Ids are sorted by their string form, so the load order does not depend on the map's
            // iteration order. This decides which file wins a name clash: a clip in
            // b.animation.json replaces one of the same name in a.animation.json.
            List<class_2960> ids = new ArrayList<>(punchyFound.keySet());
            ids.sort(Comparator.comparing(class_2960::toString));
            for (class_2960 id : ids) {
                loadFromResource(punchyFound.get(id), result);
            }
        }
        // The same scan for minecraft-namespace files under punchy/animations_3p/ runs last, so
        // these files win over every earlier source.
        Map<class_2960, class_3298> minecraftFound = manager.method_14488("punchy/animations_3p", (loc) -> {
            return loc.method_12836().equals("minecraft") && loc.method_12832().startsWith("punchy/animations_3p/") && loc.method_12832().endsWith(".animation.json");
        });
        if (!minecraftFound.isEmpty()) {
            List<class_2960> ids = new ArrayList<>(minecraftFound.keySet());
            ids.sort(Comparator.comparing(class_2960::toString));
            for (class_2960 id : ids) {
                loadFromResource(minecraftFound.get(id), result);
            }
        }
        return result;
    }

    /**
     * A missing id is skipped silently, because the exception from getResourceOrThrow and any
     * parse failure both end in the empty catch.
     */
    private static void loadFromManager(class_3300 manager, class_2960 id, Map<String, AnimationClip> result) {
        if (manager != null && id != null && result != null) {
            try {
                class_3298 resource = manager.getResourceOrThrow(id);
                loadFromResource(resource, result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clips are put one at a time. If a later clip throws, the clips already put from this file
     * stay in the map and the rest of the file is skipped.
     */
    private static void loadFromResource(class_3298 resource, Map<String, AnimationClip> result) {
        if (resource != null && result != null) {
            try {
                InputStreamReader reader = new InputStreamReader(resource.method_14482());
                try {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Gson returns null when the member is absent, which is handled below. A
                    // non-object value throws, and the catch drops the file.
                    JsonObject animationsObj = json.getAsJsonObject("animations");
                    if (animationsObj == null) {
                        return;
                    }
                    for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                        // Entries whose value is not an object, JSON null included, are skipped
                        // and do not fail the file.
                        if (entry != null && entry.getKey() != null && entry.getValue().isJsonObject()) {
                            AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                            if (clip != null) {
                                result.put(entry.getKey(), clip);
                            }
                        }
                    }
                } finally {
                    // Closing the InputStreamReader also closes the stream it wraps.
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * animation_length defaults to 0 and loop to false; "loop": "hold_on_last_frame" holds. Every value under "bones" must be an
     * object; anything else throws and stops loading the rest of that file in the caller.
     */
    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (name != null && animData != null) {
            float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0.0F;
            // A string loop such as "hold_on_last_frame" reads as false through getAsBoolean, so a
            // holding clip does not loop. A boolean true gives getAsString "true", which never
            // matches, so a looping clip never holds.
            boolean loop = animData.has("loop") && animData.get("loop").getAsBoolean();
            AnimationClip clip = new AnimationClip(name, length, loop);
            clip.setHoldOnLastFrame(animData.has("loop") && "hold_on_last_frame".equals(animData.get("loop").getAsString()));
            if (animData.has("bones")) {
                JsonObject bonesObj = animData.getAsJsonObject("bones");
                for (String boneName : bonesObj.keySet()) {
                    JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                    // Tracks are added in the key order of the bones object.
                    clip.addTrack(parseBoneTrack(boneName, boneData));
                }
            }
            // Effect parsing gets the whole clip object and runs only after every track has been
            // added.
            PunchyAnimationLoader.parseEffects(clip, animData);
            PunchyAnimationLoader.parseTimelineEffects(clip, animData);
            return clip;
        } else {
            return null;
        }
    }

    private static BoneTrack parseBoneTrack(String boneName, JsonObject data) {
        BoneTrack track = new BoneTrack(boneName);
        // The TreeMap keeps the builders sorted by time, so keyframes are added to the track in
        // ascending time.
        Map<Float, KeyframeBuilder> builders = new TreeMap<>();
        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            if (rotEl.isJsonArray()) {
                // A bare array is a constant value stored as a single keyframe at time 0.
                KeyframeBuilder b = getBuilder(builders, 0.0F);
                b.rotationEuler = parseRotation(rotEl);
                // Both the raw degrees and the quaternion built from them are kept on the same
                // keyframe.
                b.rotation = parseEuler(rotEl);
            } else if (rotEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
                    // Keys are parsed as float times, so "0.5" and "0.50" land in one builder. A
                    // non-numeric key throws NumberFormatException, which aborts the rest of the
                    // file.
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.rotationEuler = parseRotation(entry.getValue());
                    b.rotation = parseEuler(entry.getValue());
                }
            }
        }
        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                getBuilder(builders, 0.0F).position = parsePosition(posEl, boneName);
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.position = parsePosition(entry.getValue(), boneName);
                }
            }
        }
        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                getBuilder(builders, 0.0F).scale = parseScale(scaleEl, boneName);
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.scale = parseScale(entry.getValue(), boneName);
                }
            }
        }
        // Example: rotation {"0":[..],"0.5":[..]} with position [1,2,3] gives two keyframes. The
        // first, at 0, has rotation and position; the second, at 0.5, has rotation and a null
        // position.
        for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();
            Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
            Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
            Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
            // Every keyframe gets "linear" interpolation. Channels not keyed at this time are
            // passed as null.
            track.addKeyframe(new Keyframe(entry.getKey().floatValue(), pos, rotEuler, rot, scl, "linear"));
        }
        return track;
    }

    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        // Float keys compare by value, so rotation, position and scale at the same time share one
        // builder.
        return map.computeIfAbsent(time, (k) -> {
            return new KeyframeBuilder();
        });
    }

    private static Vector3f parsePosition(JsonElement el, String boneName) {
        if (el.isJsonArray()) {
            // An array with fewer than three elements throws IndexOutOfBoundsException and fails
            // the file. Extra elements are ignored.
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            // Y and Z are swapped; item grip bones are additionally mirrored
            if (isItemGripBone(boneName)) {
                // Example: [1,2,3] on "ItemGrip" becomes (-1,-3,2).
                return new Vector3f(-x, -z, y);
            } else {
                // Example: [1,2,3] on another bone becomes (1,-3,-2).
                return new Vector3f(x, -z, -y);
            }
        } else {
            // A non-array value, such as an object, yields the zero vector instead of failing.
            return new Vector3f(0.0F);
        }
    }

    private static Quaternionf parseEuler(JsonElement el) {
        Vector3f e = parseRotation(el);
        float rx = (float)Math.toRadians(e.x);
        float ry = (float)Math.toRadians(e.y);
        float rz = (float)Math.toRadians(e.z);
        // Angles are converted from degrees and applied as Z, then Y, then X. The components are
        // used in their file order, with no axis swap, so [90,0,0] is a quarter turn about X.
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    private static Vector3f parseRotation(JsonElement el) {
        if (el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            // The values stay in degrees. This vector is both the stored rotationEuler and the
            // input to parseEuler.
            return new Vector3f(x, y, z);
        } else {
            return new Vector3f(0.0F);
        }
    }

    private static Vector3f parseScale(JsonElement el, String boneName) {
        if (el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            // Example: [1,2,3] on "rightItem" becomes (1,3,2). No component is negated, unlike
            // position.
            return shouldSwapScaleAxes(boneName) ? new Vector3f(x, z, y) : new Vector3f(x, y, z);
        } else {
            // A non-array value gives identity scale, not zero, so the bone keeps its size.
            return new Vector3f(1.0F, 1.0F, 1.0F);
        }
    }

    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null) {
            return false;
        } else {
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            String name = boneName.toLowerCase(Locale.ROOT);
            // Any name containing "itemgrip" also contains "item", so grip bones get both the
            // scale swap and the grip position mapping.
            return name.contains("item");
        }
    }

    private static boolean isItemGripBone(String boneName) {
        if (boneName == null) {
            return false;
        } else {
            String name = boneName.toLowerCase(Locale.ROOT);
            // The match ignores case, so "RightItemGrip" counts as a grip bone.
            return name.contains("itemgrip");
        }
    }

    /**
     * This runs even when the manager is null, and it reads the jar's classpath copy of the base
     * file.
     */
    private static void loadBundledDefaults(Map<String, AnimationClip> result) {
        if (result == null) return;
        try {
            InputStream stream = PunchyThirdPersonAnimationLoader.class.getResourceAsStream("/assets/punchy/animations/player_3_p.animation.json");
            // If the classpath has no such file, the map stays empty.
            if (stream == null) return;
            try {
                InputStreamReader reader = new InputStreamReader(stream);
                try {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonObject animationsObj = json.getAsJsonObject("animations");
                    if (animationsObj == null) {
                        return;
                    }
                    // This is the same per-entry loop as loadFromResource: clips put before a
                    // failure stay in the map.
                    for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                        if (entry != null && entry.getKey() != null && entry.getValue().isJsonObject()) {
                            AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                            if (clip != null) {
                                result.put(entry.getKey(), clip);
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // The stream is closed in its own finally, so it is closed even if building the
                // reader or parsing throws.
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A mutable accumulator for one keyframe time. A null field means that channel was not keyed
     * at that time.
     */
    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
    }
}
