/*
 * Reads animation JSON into AnimationClip objects in three forms: a single clip, a flat map from
 * clip name to clip, or a map from clip name to per-pack variants. Each path reads the top-level
 * animations object and passes each entry to buildClip. buildClip reads length and loop settings,
 * builds a BoneTrack per bone through parseBoneTrack and the axis-remapping parsers, then collects
 * effect strings and timed sound effects. Both bulk loaders start from the player.animation.json
 * bundled in the jar, then read matching files from resourceManager in a fixed order. Parse
 * failures are swallowed: load returns null, and the bulk loaders skip the rest of a failing file.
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
import java.util.LinkedHashMap;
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

public class PunchyAnimationLoader {

    /**
     * Option key for bundled clips in the variant maps, and for clips from packs whose id
     * optionIdFromPackId maps to the default, so those share one slot.
     */
    public static final String DEFAULT_PACK_OPTION_ID = "punchy_default";

    /**
     * Returns the named clip from one file, or the clip under the first key of its animations
     * object when animationNameInJson is null. A missing animations object, an absent name or an
     * exception from any step gives null rather than an exception.
     */
    public static AnimationClip load(class_3300 resourceManager, class_2960 location, String animationNameInJson) {
        try {
            class_3298 resource = resourceManager.getResourceOrThrow(location);
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }

            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) return null;

            String targetKey = animationNameInJson;
            if (targetKey == null) {
                // With an empty animations object, next() throws and the catch below turns that
                // into null; with several keys, the first in the object's iteration order is used.
                targetKey = animationsObj.keySet().iterator().next();
            }

            if (!animationsObj.has(targetKey)) return null;

            JsonObject animData = animationsObj.getAsJsonObject(targetKey);
            return buildClip(targetKey, animData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the flat name-to-clip map, where later puts overwrite earlier ones, so the load order
     * below decides which file wins for a repeated clip name. The order is bundled defaults, the
     * punchy player.animation.json, the other punchy files sorted by id string, then the minecraft
     * files sorted the same way. A null resourceManager yields only the bundled defaults.
     */
    public static Map<String, AnimationClip> loadAll(class_3300 resourceManager) {
        Map<String, AnimationClip> result = new HashMap<>();
        loadBundledDefaults(result);
        if (resourceManager == null) return result;
        // The predicate keeps only ids whose method_12836 equals punchy and whose method_12832
        // starts with animations/ and ends with .animation.json.
        Map<class_2960, class_3298> punchyFound = resourceManager.method_14488("animations",
                (loc) -> loc.method_12836().equals("punchy") && loc.method_12832().startsWith("animations/") && loc.method_12832().endsWith(".animation.json"));
        // Same filter for the second folder, with minecraft and punchy/animations/ as the required
        // values.
        Map<class_2960, class_3298> minecraftFound = resourceManager.method_14488("punchy/animations",
                (loc) -> loc.method_12836().equals("minecraft") && loc.method_12832().startsWith("punchy/animations/") && loc.method_12832().endsWith(".animation.json"));

        // When no matching files are found, the bundled defaults alone are returned.
        if (punchyFound.isEmpty() && minecraftFound.isEmpty()) return result;

        class_2960 baseId = class_2960.method_60655("punchy", "animations/player.animation.json");
        // The base file is loaded before the others, so any other file defining the same clip name
        // overrides it.
        if (punchyFound.containsKey(baseId)) {
            loadFromResource(punchyFound.get(baseId), result);
        }

        List<class_2960> ids = new ArrayList<>(punchyFound.keySet());
        ids.remove(baseId);
        // The third-person base file shares this folder and its clip names; its own loader reads it.
        ids.remove(class_2960.method_60655("punchy", "animations/player_3_p.animation.json"));
        // Sorting by toString keeps the override order stable whatever order the found map
        // iterates in: the file whose id string sorts later is applied later and wins on shared
        // clip names.
        ids.sort(Comparator.comparing(class_2960::toString));
        for (class_2960 id : ids) {
            loadFromResource(punchyFound.get(id), result);
        }

        List<class_2960> minecraftIds = new ArrayList<>(minecraftFound.keySet());
        // Only the third-person file is excluded here; a minecraft-side player.animation.json is
        // loaded like any other file.
        minecraftIds.remove(class_2960.method_60655("minecraft", "punchy/animations/player_3_p.animation.json"));
        minecraftIds.sort(Comparator.comparing(class_2960::toString));
        for (class_2960 id : minecraftIds) {
            loadFromResource(minecraftFound.get(id), result);
        }

        return result;
    }

    /**
     * Variant form of loadAll: for each clip name it keeps a LinkedHashMap from option id to clip,
     * so each pack supplying a clip keeps its own version instead of overwriting another's. It
     * visits the same files with the same exclusions and order, but reads each id through its
     * whole resource stack.
     */
    public static Map<String, LinkedHashMap<String, AnimationClip>> loadAllWithPackVariants(class_3300 resourceManager) {
        Map<String, LinkedHashMap<String, AnimationClip>> result = new HashMap<>();
        loadBundledDefaultsVariant(result);
        if (resourceManager == null) return result;
        Map<class_2960, class_3298> punchyFound = resourceManager.method_14488("animations",
                (loc) -> loc.method_12836().equals("punchy") && loc.method_12832().startsWith("animations/") && loc.method_12832().endsWith(".animation.json"));
        Map<class_2960, class_3298> minecraftFound = resourceManager.method_14488("punchy/animations",
                (loc) -> loc.method_12836().equals("minecraft") && loc.method_12832().startsWith("punchy/animations/") && loc.method_12832().endsWith(".animation.json"));

        if (punchyFound.isEmpty() && minecraftFound.isEmpty()) return result;

        class_2960 baseId = class_2960.method_60655("punchy", "animations/player.animation.json");
        if (punchyFound.containsKey(baseId)) {
            // Unlike loadAll, the base id is read through every resource stacked under it, giving
            // one variant per pack.
            loadVariantsFromResourceStack(resourceManager, baseId, result);
        }

        List<class_2960> ids = new ArrayList<>(punchyFound.keySet());
        ids.remove(baseId);
        ids.remove(class_2960.method_60655("punchy", "animations/player_3_p.animation.json"));
        ids.sort(Comparator.comparing(class_2960::toString));
        for (class_2960 id : ids) {
            loadVariantsFromResourceStack(resourceManager, id, result);
        }

        List<class_2960> minecraftIds = new ArrayList<>(minecraftFound.keySet());
        minecraftIds.remove(class_2960.method_60655("minecraft", "punchy/animations/player_3_p.animation.json"));
        minecraftIds.sort(Comparator.comparing(class_2960::toString));
        for (class_2960 id : minecraftIds) {
            loadVariantsFromResourceStack(resourceManager, id, result);
        }

        return result;
    }

    /**
     * Merges a bone's rotation, position and scale channels into keyframes keyed by time. A
     * channel given as a plain array becomes one keyframe at time 0, and an object maps time
     * strings to values. The TreeMap sorts times in ascending order and lets channels sharing a
     * time fill one builder. For example, rotation at 0.5 and position at 0.5 give a single
     * keyframe with both set, while a channel absent at that time stays null there.
     */
    private static BoneTrack parseBoneTrack(String boneName, JsonObject data, float animationLength, boolean stretchToLength) {
        BoneTrack track = new BoneTrack(boneName);

        TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();

        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            if (rotEl.isJsonArray()) {
                KeyframeBuilder b = getBuilder(builders, 0f);
                b.rotationEuler = parseRotation(rotEl);
                b.rotation = parseEuler(rotEl);
            } else if (rotEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
                    // Float.parseFloat throws on a non-numeric key, which aborts the whole clip;
                    // only the calling loader catches it.
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.rotationEuler = parseRotation(entry.getValue());
                    b.rotation = parseEuler(entry.getValue());
                    // An interpolation read from a later channel at the same time replaces an
                    // earlier one, so scale beats position, which beats rotation.
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                getBuilder(builders, 0f).position = parsePosition(posEl, boneName);
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.position = parsePosition(entry.getValue(), boneName);
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                getBuilder(builders, 0f).scale = parseScale(scaleEl, boneName);
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.scale = parseScale(entry.getValue(), boneName);
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        // For hold-on-last-frame clips, the final keyframe is moved, not copied, to the clip
        // length so its pose is reached exactly at the end. For example, keys 0 and 0.5 with
        // length 1.0 become 0 and 1.0, and the motion now spans the full second. A gap of 0.0001
        // or less is left alone.
        if (stretchToLength && animationLength > 0f && !builders.isEmpty()) {
            Float lastTime = builders.lastKey();
            if (lastTime != null && (animationLength - lastTime) > 0.0001f) {
                if (!builders.containsKey(animationLength)) {
                    KeyframeBuilder last = builders.remove(lastTime);
                    if (last != null) {
                        builders.put(animationLength, last);
                    }
                }
            }
        }

        for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();
            // JOML copy constructors give each Keyframe its own vectors, separate from the
            // builder's.
            Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
            Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
            Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
            // A keyframe gets linear when no channel at its time set lerp_mode or easing.
            String interpolation = (b.interpolation != null) ? b.interpolation : "linear";
            track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, interpolation));
        }

        return track;
    }

    /**
     * Float keys compare by value, so channels at the same parsed time share one builder.
     */
    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }

    /**
     * Mutable per-time accumulator; any field that no channel set at that time stays null and is
     * passed to Keyframe as null.
     */
    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
        String interpolation;
    }

    /**
     * Remaps a position's axes. Ordinary bones map [x, y, z] to (x, -z, -y), so [1, 2, 3] becomes
     * (1, -3, -2). Bones whose lowercased name contains itemgrip map to (-x, -z, y), giving (-1,
     * -3, 2). Null or non-array values give the zero vector, and an array shorter than three
     * throws.
     */
    private static Vector3f parsePosition(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el != null && el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            if (isItemGripBone(boneName)) {
                return new Vector3f(-x, -z, y);
            }
            return new Vector3f(x, -z, -y);
        }
        return new Vector3f(0, 0, 0);
    }

    /**
     * Builds the quaternion from the same remapped degrees that parseRotation returns, converted
     * to radians. JOML's rotationZYX(rz, ry, rx) equals rotationZ(rz).rotateY(ry).rotateX(rx).
     */
    private static Quaternionf parseEuler(JsonElement el) {
        Vector3f e = parseRotation(el);

        float rx = (float) Math.toRadians(e.x);
        float ry = (float) Math.toRadians(e.y);
        float rz = (float) Math.toRadians(e.z);

        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    /**
     * Returns Euler angles in degrees, with axes remapped as (x, -z, y), so [10, 20, 30] becomes
     * (10, -30, 20); null or non-array values give zero.
     */
    private static Vector3f parseRotation(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el != null && el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            return new Vector3f(x, -z, y);
        }
        return new Vector3f(0, 0, 0);
    }

    /**
     * Keeps the axis order except for bones whose lowercased name contains item, which swap y and
     * z, so [1, 2, 3] becomes (1, 3, 2). Missing values give (1, 1, 1), the neutral scale, rather
     * than zero.
     */
    private static Vector3f parseScale(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el != null && el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            if (shouldSwapScaleAxes(boneName)) {
                return new Vector3f(x, z, y);
            }
            return new Vector3f(x, y, z);
        }
        return new Vector3f(1, 1, 1);
    }

    /**
     * Only object-form keyframes carry interpolation; lerp_mode takes precedence over easing, and
     * the value is trimmed and lowercased.
     */
    private static String readInterpolation(JsonElement el) {
        if (el == null || !el.isJsonObject()) {
            return null;
        }

        JsonObject obj = el.getAsJsonObject();
        if (obj.has("lerp_mode")) {
            return obj.get("lerp_mode").getAsString().trim().toLowerCase(Locale.ROOT);
        }
        if (obj.has("easing")) {
            return obj.get("easing").getAsString().trim().toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Matches any name containing item, so itemgrip bones also swap scale axes.
     */
    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null) {
            return false;
        }

        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("item");
    }

    /**
     * Narrower than shouldSwapScaleAxes: it matches only names containing itemgrip, ignoring case.
     */
    private static boolean isItemGripBone(String boneName) {
        if (boneName == null) {
            return false;
        }

        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("itemgrip");
    }

    /**
     * Picks the vector out of an object-form keyframe, preferring post, then vector, then pre.
     * Arrays and other non-objects pass through unchanged. JSON null becomes Java null, so callers
     * fall back to their default vectors.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (!el.isJsonObject()) {
            return el;
        }

        JsonObject obj = el.getAsJsonObject();
        if (obj.has("post")) {
            return obj.get("post");
        }
        if (obj.has("vector")) {
            return obj.get("vector");
        }
        if (obj.has("pre")) {
            return obj.get("pre");
        }
        // Single embedded keyframe: use the object itself as vector value.
        return el;
    }

    /**
     * Untimed effects: the effects, effect, events and event keys are all flattened into the
     * clip's effect list, in that order. sound_effects is read separately, with times.
     */
    static void parseEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null) {
            return;
        }

        if (animData.has("effects")) {
            collectEffectStrings(clip, animData.get("effects"));
        }
        if (animData.has("effect")) {
            collectEffectStrings(clip, animData.get("effect"));
        }
        if (animData.has("events")) {
            collectEffectStrings(clip, animData.get("events"));
        }
        if (animData.has("event")) {
            collectEffectStrings(clip, animData.get("event"));
        }
        if (animData.has("sound_effects")) {
            collectSoundEffects(clip, animData.get("sound_effects"));
        }
    }

    /**
     * Each timeline key is a time, and unparsable keys count as 0. Its value may be a string, an
     * array or an object, all flattened by collectTimelineEffects.
     */
    static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null || !animData.has("timeline")) {
            return;
        }

        JsonObject timeline = animData.getAsJsonObject("timeline");
        for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
            float time = parseTime(entry.getKey());
            collectTimelineEffects(clip, time, entry.getValue());
        }
    }

    /**
     * Recursively flattens strings. Each string is split on semicolons, and each part is trimmed,
     * lowercased and kept if non-empty, so "Shake; Flash;" adds shake and flash. Arrays and object
     * values are walked while object keys are ignored, and numbers or booleans add nothing.
     */
    private static void collectEffectStrings(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) {
                return;
            }

            String[] parts = value.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    clip.addEffect(trimmed.toLowerCase(Locale.ROOT));
                }
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectEffectStrings(clip, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectEffectStrings(clip, entry.getValue());
            }
        }
    }

    /**
     * Same flattening as collectEffectStrings, but each string found under one timeline entry is
     * tagged with that entry's time.
     */
    private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) {
                return;
            }

            String[] parts = value.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    clip.addTimelineEffect(time, trimmed.toLowerCase(Locale.ROOT));
                }
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectTimelineEffects(clip, time, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectTimelineEffects(clip, time, entry.getValue());
            }
        }
    }

    /**
     * Each key is a time, and its value is either a string or an object with an effect member.
     * Unlike the other effects, sound effect names are only trimmed and keep their case; blank
     * names and other value types are skipped.
     */
    private static void collectSoundEffects(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull() || !element.isJsonObject()) {
            return;
        }

        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            float time = parseTime(entry.getKey());
            JsonElement value = entry.getValue();
            if (value == null || !value.isJsonObject()) {
                if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String effect = value.getAsString();
                    if (effect != null && !effect.isBlank()) {
                        clip.addSoundEffect(time, effect.trim());
                    }
                }
                continue;
            }

            JsonObject soundObj = value.getAsJsonObject();
            if (!soundObj.has("effect")) {
                continue;
            }

            String effect = soundObj.get("effect").getAsString();
            if (effect == null || effect.isBlank()) {
                continue;
            }

            clip.addSoundEffect(time, effect.trim());
        }
    }

    /**
     * Lenient time parsing: null, empty or non-numeric keys become 0, so such entries land at the
     * clip start; "0.25" gives 0.25.
     */
    private static float parseTime(String key) {
        if (key == null || key.isEmpty()) {
            return 0f;
        }

        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException ignored) {
            return 0f;
        }
    }

    /**
     * A boolean sets loop directly. The strings loop and true, in any case and trimmed, set loop,
     * while hold_on_last_frame sets only the hold flag. Any other value, including "false" or a
     * number, leaves both flags false.
     */
    private static LoopInfo parseLoopInfo(JsonObject animData) {
        boolean loop = false;
        boolean holdOnLastFrame = false;
        if (animData != null && animData.has("loop")) {
            JsonElement loopEl = animData.get("loop");
            if (loopEl.isJsonPrimitive()) {
                if (loopEl.getAsJsonPrimitive().isBoolean()) {
                    loop = loopEl.getAsBoolean();
                } else if (loopEl.getAsJsonPrimitive().isString()) {
                    String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();
                    if ("hold_on_last_frame".equals(value)) {
                        holdOnLastFrame = true;
                    } else if ("loop".equals(value) || "true".equals(value)) {
                        loop = true;
                    }
                }
            }
        }

        return new LoopInfo(loop, holdOnLastFrame);
    }

    /**
     * Carries both flags out of parseLoopInfo; no branch there sets both to true.
     */
    private record LoopInfo(boolean loop, boolean holdOnLastFrame) {
    }

    /**
     * Adds every clip of one file to the flat map, overwriting earlier clips of the same name. An
     * exception in any entry stops the rest of this file, but clips already put from it stay.
     */
    private static void loadFromResource(class_3298 resource, Map<String, AnimationClip> result) {
        if (resource == null || result == null) {
            return;
        }

        try (InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) {
                return;
            }

            for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }

                AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                if (clip != null) {
                    result.put(entry.getKey(), clip);
                }
            }
        } catch (Exception e) {
            // Ignore malformed resources and continue with remaining resources.
        }
    }

    /**
     * Reads each resource stacked under id, from the last list entry back to the first, and tags
     * each with the option id derived from method_14480. A LinkedHashMap keeps a key at the
     * position of its first insertion. Options therefore appear in this reversed order after any
     * bundled default, and a later resource mapping to an existing option id replaces the clip but
     * keeps its slot.
     */
    private static void loadVariantsFromResourceStack(
        class_3300 resourceManager,
        class_2960 id,
        Map<String, LinkedHashMap<String, AnimationClip>> result
    ) {
        if (resourceManager == null || id == null || result == null) {
            return;
        }

        // A null or empty stack leaves result untouched.
        List<class_3298> stack = resourceManager.method_14489(id);
        if (stack == null || stack.isEmpty()) {
            return;
        }

        for (int i = stack.size() - 1; i >= 0; i--) {
            class_3298 resource = stack.get(i);
            if (resource == null) {
                continue;
            }

            String optionId = optionIdFromPackId(resource.method_14480());
            loadVariantFromResource(resource, optionId, result);
        }
    }

    /**
     * Stores each clip of one resource under its clip name and then its option id; a repeated
     * option id for the same clip overwrites the earlier clip.
     */
    private static void loadVariantFromResource(
        class_3298 resource,
        String optionId,
        Map<String, LinkedHashMap<String, AnimationClip>> result
    ) {
        if (resource == null || optionId == null || result == null) {
            return;
        }

        try (InputStreamReader reader = new InputStreamReader(resource.method_14482())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) {
                return;
            }

            for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }

                AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                if (clip == null) {
                    continue;
                }

                LinkedHashMap<String, AnimationClip> clipOptions = result.computeIfAbsent(entry.getKey(), key -> new LinkedHashMap<>());
                clipOptions.put(optionId, clip);
            }
        } catch (Exception e) {
            // Ignore malformed resources and continue with remaining resources.
        }
    }

    /**
     * Builds a clip from one animations entry. A missing animation_length means 0, which also
     * turns off stretching in parseBoneTrack. The hold flag doubles as the stretch switch, so only
     * hold_on_last_frame clips have their last keyframe moved to the length. Every bone value must
     * be an object, or getAsJsonObject throws.
     */
    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (name == null || animData == null) {
            return null;
        }

        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0f;
        LoopInfo loopInfo = parseLoopInfo(animData);
        AnimationClip clip = new AnimationClip(name, length, loopInfo.loop());
        clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame());

        // Record whether the JSON set length and loop explicitly.
        clip.setLengthDefined(animData.has("animation_length"));
        clip.setLoopDefined(animData.has("loop"));

        if (animData.has("bones")) {
            JsonObject bonesObj = animData.getAsJsonObject("bones");
            for (String boneName : bonesObj.keySet()) {
                JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                clip.addTrack(parseBoneTrack(boneName, boneData, length, loopInfo.holdOnLastFrame()));
            }
        }

        parseEffects(clip, animData);
        parseTimelineEffects(clip, animData);
        return clip;
    }

    /**
     * Reads the player file from the classpath rather than through a resource manager, so it loads
     * even with no packs. A missing stream adds nothing, and bad JSON keeps only the clips put
     * before the error.
     */
    private static void loadBundledDefaults(Map<String, AnimationClip> result) {
        if (result == null) {
            return;
        }

        // Load bundled player action animations from jar resources.
        try (InputStream stream = PunchyAnimationLoader.class.getResourceAsStream("/assets/punchy/animations/player.animation.json")) {
            if (stream == null) {
                return;
            }

            try (InputStreamReader reader = new InputStreamReader(stream)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject animationsObj = json.getAsJsonObject("animations");
                if (animationsObj == null) {
                    return;
                }

                for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                    if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject()) {
                        continue;
                    }

                    AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                    if (clip != null) {
                        result.put(entry.getKey(), clip);
                    }
                }
            }
        } catch (Exception e) {
            // Bundled defaults are optional; runtime can continue with resource-pack content.
        }
    }

    /**
     * Same bundled read as loadBundledDefaults, but each clip becomes the first option, under
     * DEFAULT_PACK_OPTION_ID, in its variant map.
     */
    private static void loadBundledDefaultsVariant(Map<String, LinkedHashMap<String, AnimationClip>> result) {
        if (result == null) {
            return;
        }

        try (InputStream stream = PunchyAnimationLoader.class.getResourceAsStream("/assets/punchy/animations/player.animation.json")) {
            if (stream == null) {
                return;
            }

            try (InputStreamReader reader = new InputStreamReader(stream)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject animationsObj = json.getAsJsonObject("animations");
                if (animationsObj == null) {
                    return;
                }

                for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                    if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject()) {
                        continue;
                    }

                    AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                    if (clip == null) {
                        continue;
                    }

                    LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(entry.getKey(), key -> new LinkedHashMap<>());
                    variants.put(DEFAULT_PACK_OPTION_ID, clip);
                }
            }
        } catch (Exception e) {
            // Bundled defaults are optional; runtime can continue with resource-pack content.
        }
    }

    /**
     * Maps a pack id to an option key. Null, blank, vanilla, punchy and mod_resources, trimmed and
     * in any case, all give punchy_default. Anything else gets a pack: prefix on the normalized
     * id, so " Fancy_Pack " becomes pack:fancy_pack.
     */
    public static String optionIdFromPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return DEFAULT_PACK_OPTION_ID;
        }

        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        if ("vanilla".equals(normalized)
            || "punchy".equals(normalized)
            || "mod_resources".equals(normalized)) {
            return DEFAULT_PACK_OPTION_ID;
        }

        return "pack:" + normalized;
    }
}
