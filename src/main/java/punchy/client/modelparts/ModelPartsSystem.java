package punchy.client.modelparts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Matrix4f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.mixin.client.accessor.ModelPartAccessor;

/**
 * Held items drawn from model parts that packs ship. Each file <ns>:model_parts/*.json reads
 * <pre>
 * { "items": ["minecraft:iron_sword"],
 *   "geometry": "punchy:geo/iron_sword.geo.json",
 *   "texture": "punchy:textures/item/iron_sword.png",
 *   "particles": ["particle(type=minecraft:flame, bone=blade, on_animation=attack@0.2)"] }
 * </pre>
 * "particles" is optional. Bones named like the bones of the first-person clip are posed by it,
 * and the clip's timeline particle effects and the file's particle scripts emit from the bones.
 * Files are read in id order; a later file replaces an earlier one for the same item.
 */
public final class ModelPartsSystem {
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();

    /** A model built from a geometry file: every bone by name, the top-level bones, texture and particle scripts. */
    public record PartModel(Map<String, class_630> parts, Map<String, class_630> roots, class_2960 texture,
                            List<String> particles) {
    }

    /**
     * Follows one clip player for one arm, tick by tick, and hands out the particle effects on
     * the clip's timeline that the last tick passed: times in (previous time, current time], from
     * the start on a new clip, and from the start again when the time went back: after the tail
     * too when the clip loops (by itself or because the player loops it), else it restarted.
     */
    public static final class ClipWindow {
        private AnimationClip lastClip;
        private float lastTime;

        public List<String> advance(AnimationClip clip, float time, boolean forceLooping) {
            List<String> out = new ArrayList<>();
            if (clip == null) {
                lastClip = null;
                return out;
            }
            float from = clip == lastClip ? lastTime : Float.NEGATIVE_INFINITY;
            if (time < from) {
                if (forceLooping || clip.isLoop()) {
                    collectParticles(clip, from, clip.getLength(), out);
                }
                collectParticles(clip, Float.NEGATIVE_INFINITY, time, out);
            } else {
                collectParticles(clip, from, time, out);
            }
            lastClip = clip;
            lastTime = time;
            return out;
        }

        private static void collectParticles(AnimationClip clip, float from, float to, List<String> out) {
            for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(to)) {
                float time = entry.getKey();
                if (time <= from || time > to) {
                    continue;
                }
                for (String effect : entry.getValue()) {
                    if (effect.trim().startsWith("particle(")) {
                        out.add(effect);
                    }
                }
            }
        }
    }

    private final Map<String, PartModel> models = new HashMap<>();
    private final EnumMap<class_1306, ClipWindow> windows = new EnumMap<>(class_1306.class);
    private final EnumMap<class_1306, List<String>> clipParticles = new EnumMap<>(class_1306.class);

    private ModelPartsSystem() {
    }

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    /** Replaces the loaded models with those of the packs' model_parts files. */
    public void onResourceReload(class_3300 resourceManager) {
        models.clear();
        windows.clear();
        clipParticles.clear();
        for (JsonObject json : readDefinitions(resourceManager, "model_parts")) {
            PartModel model = readModel(resourceManager, json);
            if (model != null) {
                for (String item : readItems(json)) {
                    models.put(item, model);
                }
            }
        }
    }

    /**
     * Once per client tick: for each arm holding a model-part item, follows the first-person clip
     * (when it plays for that arm) so its particle triggers and timeline effects fire on time.
     */
    public void tick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        for (class_1306 arm : class_1306.values()) {
            if (!models.containsKey(itemKey(stackFor(player, arm)))) {
                windows.remove(arm);
                clipParticles.remove(arm);
                continue;
            }
            boolean playsHere = handler.isPlaying() && handler.getCurrentClip() != null
                    && (handler.getActiveArm() == null || handler.getActiveArm() == arm);
            if (playsHere) {
                ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
            }
            AnimationClip clip = playsHere ? handler.getCurrentClip() : null;
            clipParticles.put(arm, windows.computeIfAbsent(arm, key -> new ClipWindow()).advance(clip, handler.getCurrentTime(), handler.isForceLooping()));
        }
    }

    /**
     * Draws the stack from its model parts at the current pose, posed by the first-person clip,
     * and, when withParticles, emits and draws its particles. False when no model fits the stack.
     */
    public boolean tryRenderItem(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack,
                                 class_4597 buffer, int light, float partialTicks, boolean withParticles) {
        PartModel model = models.get(itemKey(stack));
        if (model == null) {
            return false;
        }
        resetPose(model);
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Also while the clip blends out; a clip posing only the other arm leaves the item at rest.
        if (handler.getActiveArm() == null || handler.getActiveArm() == arm) {
            handler.applyTransformations(model.parts(), partialTicks);
        }
        render(model, arm, poseStack, buffer, light, clipParticles.get(arm), withParticles);
        return true;
    }

    /**
     * Draws the model's top-level parts (and so their children) with its texture. With
     * particles, the bone matrices (pose scaled to model pixels times each bone's chain) feed
     * the particle system with the model's scripts plus the given clip effects, and the arm's
     * particles are drawn in the same space.
     */
    public static void render(PartModel model, class_1306 arm, class_4587 poseStack, class_4597 buffer, int light,
                              List<String> clipEffects, boolean withParticles) {
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(model.texture()));
        for (class_630 root : model.roots().values()) {
            root.method_22698(poseStack, consumer, light, class_4608.field_21444);
        }
        if (!withParticles) {
            return;
        }
        class_310 client = class_310.method_1551();
        poseStack.method_22903();
        poseStack.method_22905(1.0f / 16.0f, 1.0f / 16.0f, 1.0f / 16.0f);
        Matrix4f pixelRoot = new Matrix4f(poseStack.method_23760().method_23761());
        List<String> effects = new ArrayList<>(model.particles());
        if (clipEffects != null) {
            effects.addAll(clipEffects);
        }
        ModelPartsParticleSystem.setRenderRoot(arm, pixelRoot);
        ModelPartsParticleSystem.emitDefinitionForRenderBones(client, arm, ModelPartMath.worldMatrices(model.roots(), pixelRoot), effects);
        ModelPartsParticleSystem.renderForArm(client, arm, buffer, poseStack, light);
        poseStack.method_22909();
    }

    /** Puts every part back to its rest pose, which also drops any explicit transform. */
    public static void resetPose(PartModel model) {
        for (class_630 part : model.parts().values()) {
            part.method_41923();
        }
    }

    /**
     * Parses every <ns>:<directory>/*.json of the packs, in id order. A file that cannot be read
     * or parsed is skipped.
     */
    public static List<JsonObject> readDefinitions(class_3300 resourceManager, String directory) {
        Map<class_2960, class_3298> found = resourceManager.method_14488(directory, id -> id.method_12832().endsWith(".json"));
        List<class_2960> ids = new ArrayList<>(found.keySet());
        ids.sort(Comparator.comparing(class_2960::toString));
        List<JsonObject> out = new ArrayList<>();
        for (class_2960 id : ids) {
            try (Reader reader = found.get(id).method_43039()) {
                out.add(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                // Skipped: the other files still load.
            }
        }
        return out;
    }

    /** The item ids of a definition's "items" list. */
    public static List<String> readItems(JsonObject json) {
        List<String> items = new ArrayList<>();
        if (json.has("items")) {
            for (JsonElement item : json.getAsJsonArray("items")) {
                items.add(item.getAsString());
            }
        }
        return items;
    }

    /**
     * Builds a definition's model from its "geometry" and "texture" ids and its optional
     * "particles" scripts. Null when an id is missing or invalid or the geometry has no bones.
     */
    public static PartModel readModel(class_3300 resourceManager, JsonObject json) {
        class_2960 geometry = json.has("geometry") ? class_2960.method_12829(json.get("geometry").getAsString()) : null;
        class_2960 texture = json.has("texture") ? class_2960.method_12829(json.get("texture").getAsString()) : null;
        if (geometry == null || texture == null) {
            return null;
        }
        Map<String, class_630> parts = SimpleBedrockGeo.loadParts(resourceManager, geometry);
        if (parts.isEmpty()) {
            return null;
        }
        Set<class_630> children = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_630 part : parts.values()) {
            children.addAll(((ModelPartAccessor) part).punchy$getChildren().values());
        }
        Map<String, class_630> roots = new LinkedHashMap<>();
        for (Map.Entry<String, class_630> entry : parts.entrySet()) {
            if (!children.contains(entry.getValue())) {
                roots.put(entry.getKey(), entry.getValue());
            }
        }
        List<String> particles = new ArrayList<>();
        if (json.has("particles")) {
            for (JsonElement script : json.getAsJsonArray("particles")) {
                particles.add(script.getAsString());
            }
        }
        return new PartModel(parts, roots, texture, particles);
    }

    /** The registry id of the stack's item, "minecraft:air" for an empty stack. */
    public static String itemKey(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    /** The stack drawn on the arm's side: the held stack, or what the animations show instead. */
    public static class_1799 stackFor(class_746 player, class_1306 arm) {
        boolean mainArm = player.method_6068() == arm;
        class_1799 held = player.method_5998(mainArm ? class_1268.field_5808 : class_1268.field_5810);
        return PunchyAnimationManager.resolveRenderStack(player, arm, held);
    }
}
