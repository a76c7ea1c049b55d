package punchy.client.bedrockitems;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.state.CustomAnimationResolver;
import punchy.config.PunchyTuningConfig;

/**
 * Held items in Bedrock format that packs ship, with their own animations. Each file
 * <ns>:bedrock_items/*.json reads
 * <pre>
 * { "items": ["minecraft:trident"],
 *   "geometry": "punchy:geo/trident.geo.json",
 *   "texture": "punchy:textures/item/trident.png",
 *   "animation_file": "punchy:animations/trident.animation.json",
 *   "animations": [ { "type": "useItem", "animation": "charge", "disable_swim_animation": true,
 *                     "disable_physics_bones": ["tip"] } ],
 *   "particles": ["particle(type=minecraft:flame, bone=tip)"] }
 * </pre>
 * Each "animations" entry has the fields of a tuning custom-animation entry; its "name" (or
 * "animation") is a clip of the animation file, its type the action it plays on (see
 * BedrockItemAnimationManager). Each arm has its own clip player; the clip's timeline particle
 * effects and the file's particle scripts emit from the item's bones. Files are read in id order;
 * a later file replaces an earlier one for the same item.
 */
public final class BedrockItemSystem {
    private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();
    private static final EnumMap<class_1306, Matrix4f> PHYSICS_DELTA = new EnumMap<>(class_1306.class);

    private record BedrockItem(ModelPartsSystem.PartModel model, List<PunchyTuningConfig.CustomAnimationEntry> entries,
                               Map<PunchyTuningConfig.CustomAnimationEntry, AnimationClip> clips) {
    }

    private final Map<String, BedrockItem> items = new HashMap<>();
    private final EnumMap<class_1306, PoseHandler> handlers = new EnumMap<>(class_1306.class);
    private final EnumMap<class_1306, ModelPartsSystem.ClipWindow> windows = new EnumMap<>(class_1306.class);
    private final EnumMap<class_1306, List<String>> clipParticles = new EnumMap<>(class_1306.class);

    private BedrockItemSystem() {
    }

    public static BedrockItemSystem get() {
        return INSTANCE;
    }

    /**
     * The matrix that takes the arm's current item pose back to its pose without item physics.
     * Bones listed in the active entry's disable_physics_bones are drawn with it, so they hold
     * still while the rest of the item swings. Set only around tryRenderItem.
     */
    public static void setCurrentPhysicsDelta(class_1306 arm, Matrix4f delta) {
        PHYSICS_DELTA.put(arm, new Matrix4f(delta));
    }

    public static void clearCurrentPhysicsDelta(class_1306 arm) {
        PHYSICS_DELTA.remove(arm);
    }

    /** Replaces the loaded items with those of the packs' bedrock_items files. */
    public void onResourceReload(class_3300 resourceManager) {
        items.clear();
        handlers.clear();
        windows.clear();
        clipParticles.clear();
        for (class_1306 arm : class_1306.values()) {
            BedrockItemAnimationManager.clear(arm);
        }
        Gson gson = new Gson();
        for (JsonObject json : ModelPartsSystem.readDefinitions(resourceManager, "bedrock_items")) {
            ModelPartsSystem.PartModel model = ModelPartsSystem.readModel(resourceManager, json);
            if (model == null) {
                continue;
            }
            class_2960 animationFile = json.has("animation_file") ? class_2960.method_12829(json.get("animation_file").getAsString()) : null;
            List<PunchyTuningConfig.CustomAnimationEntry> entries = new ArrayList<>();
            Map<PunchyTuningConfig.CustomAnimationEntry, AnimationClip> clips = new HashMap<>();
            if (json.has("animations")) {
                for (JsonElement element : json.getAsJsonArray("animations")) {
                    PunchyTuningConfig.CustomAnimationEntry entry = gson.fromJson(element, PunchyTuningConfig.CustomAnimationEntry.class);
                    entries.add(entry);
                    String clipName = CustomAnimationResolver.resolveSingleName(entry);
                    AnimationClip clip = animationFile == null || clipName == null ? null
                            : PunchyAnimationLoader.load(resourceManager, animationFile, clipName);
                    if (clip != null) {
                        clips.put(entry, clip);
                    }
                }
            }
            BedrockItem item = new BedrockItem(model, entries, clips);
            for (String id : ModelPartsSystem.readItems(json)) {
                items.put(id, item);
            }
        }
    }

    /**
     * Once per client tick: for each arm holding a Bedrock item, picks its active entry, starts
     * or stops that entry's clip, advances the arm's clip player and follows it for particles.
     */
    public void tick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            return;
        }
        for (class_1306 arm : class_1306.values()) {
            BedrockItem item = items.get(ModelPartsSystem.itemKey(ModelPartsSystem.stackFor(player, arm)));
            if (item == null) {
                BedrockItemAnimationManager.clear(arm);
                handlers.remove(arm);
                windows.remove(arm);
                clipParticles.remove(arm);
                continue;
            }
            PoseHandler handler = handlers.computeIfAbsent(arm, key -> new PoseHandler());
            if (BedrockItemAnimationManager.update(player, arm, item.entries(), handler.isPlaying())) {
                PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
                AnimationClip clip = entry == null ? null : item.clips().get(entry);
                if (clip == null) {
                    handler.stopImmediateWithBlendOut();
                } else {
                    // An attack plays once; every other action loops its clip while it lasts.
                    handler.setLooping(!"attack".equalsIgnoreCase(entry.type));
                    handler.play(clip, 1.0f, false, false);
                }
            }
            handler.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);
            ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
            AnimationClip playing = handler.isPlaying() ? handler.getCurrentClip() : null;
            clipParticles.put(arm, windows.computeIfAbsent(arm, key -> new ModelPartsSystem.ClipWindow()).advance(playing, handler.getCurrentTime(), handler.isForceLooping()));
        }
    }

    /**
     * Draws the stack from its Bedrock model at the current pose, posed by the arm's clip, and,
     * when withParticles, emits and draws its particles. False when no Bedrock item fits the stack.
     */
    public boolean tryRenderItem(class_1799 stack, class_746 player, class_1306 arm, class_4587 poseStack,
                                 class_4597 buffer, int light, float partialTicks, boolean withParticles) {
        BedrockItem item = items.get(ModelPartsSystem.itemKey(stack));
        if (item == null) {
            return false;
        }
        ModelPartsSystem.PartModel model = item.model();
        ModelPartsSystem.resetPose(model);
        PoseHandler handler = handlers.get(arm);
        if (handler != null) {
            handler.applyTransformations(model.parts(), partialTicks);
        }
        holdPhysicsBones(model, arm);
        ModelPartsSystem.render(model, arm, poseStack, buffer, light, clipParticles.get(arm), withParticles);
        return true;
    }

    /**
     * Gives each bone of the active entry's disable_physics_bones the local transform that puts
     * it where the item would be without physics: local' = local * world^-1 * delta * world, with
     * world the bone's matrix from the item root and delta taken into model pixels.
     */
    private static void holdPhysicsBones(ModelPartsSystem.PartModel model, class_1306 arm) {
        PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
        Matrix4f delta = PHYSICS_DELTA.get(arm);
        if (entry == null || entry.disable_physics_bones == null || delta == null) {
            return;
        }
        Matrix4f pixelDelta = new Matrix4f().scaling(16.0f).mul(delta).scale(1.0f / 16.0f);
        for (String bone : entry.disable_physics_bones) {
            class_630 part = model.parts().get(bone);
            if (!(part instanceof TransformablePart transformable)) {
                continue;
            }
            Matrix4f world = ModelPartMath.worldMatrices(model.roots(), new Matrix4f()).get(bone);
            Matrix4f local = ModelPartMath.getLocalMatrix(part).mul(new Matrix4f(world).invert()).mul(pixelDelta).mul(world);
            transformable.punchy$setExplicitTransform(local);
        }
    }
}
