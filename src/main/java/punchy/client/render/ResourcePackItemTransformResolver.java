package punchy.client.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_7923;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Vector3f;

import punchy.client.model.SimpleBedrockGeo;

/**
 * Reads an item's display transform from the resource packs: the "display" entry for the context
 * in the item's base model (models/item/&lt;item&gt;.json), or in the first of its parents that has
 * one. The base model is the one without any use variant, so this is the item's idle transform.
 */
public final class ResourcePackItemTransformResolver {
    private static final int MAX_PARENTS = 16;

    private ResourcePackItemTransformResolver() {
    }

    /**
     * The transform, or null when no model in the chain has one for the context or a file is
     * missing or unreadable. A left-hand context without its own entry takes the right hand's.
     */
    public static class_804 resolve(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) return null;
        String key = displayKey(context);
        class_310 client = class_310.method_1551();
        class_3300 resourceManager = client == null ? null : client.method_1478();
        if (key == null || resourceManager == null) return null;
        String fallbackKey = key.replace("lefthand", "righthand");
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        class_2960 model = class_2960.method_60655(itemId.method_12836(), "item/" + itemId.method_12832());
        for (int depth = 0; model != null && depth < MAX_PARENTS; depth++) {
            JsonObject json = readModel(resourceManager, model);
            if (json == null) return null;
            JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
            if (display != null && display.has(key)) return parseTransform(display.getAsJsonObject(key));
            if (display != null && display.has(fallbackKey)) return parseTransform(display.getAsJsonObject(fallbackKey));
            model = json.has("parent") ? class_2960.method_12829(json.get("parent").getAsString()) : null;
        }
        return null;
    }

    private static String displayKey(class_811 context) {
        return switch (context) {
            case field_4323 -> "thirdperson_lefthand";
            case field_4320 -> "thirdperson_righthand";
            case field_4321 -> "firstperson_lefthand";
            case field_4322 -> "firstperson_righthand";
            case field_4316 -> "head";
            case field_4317 -> "gui";
            case field_4318 -> "ground";
            case field_4319 -> "fixed";
            default -> null;
        };
    }

    private static JsonObject readModel(class_3300 resourceManager, class_2960 model) {
        class_2960 file = class_2960.method_60655(model.method_12836(), "models/" + model.method_12832() + ".json");
        Optional<class_3298> resource = resourceManager.method_14486(file);
        if (resource.isEmpty()) return null;
        try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482())) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * As the game reads it: rotation in degrees, translation in pixels (to blocks, within ±5) and
     * scale within ±4.
     */
    private static class_804 parseTransform(JsonObject json) {
        Vector3f rotation = SimpleBedrockGeo.readVector(json, "rotation", 0f);
        Vector3f translation = SimpleBedrockGeo.readVector(json, "translation", 0f).mul(1f / 16f);
        translation.set(class_3532.method_15363(translation.x, -5f, 5f), class_3532.method_15363(translation.y, -5f, 5f), class_3532.method_15363(translation.z, -5f, 5f));
        Vector3f scale = SimpleBedrockGeo.readVector(json, "scale", 1f);
        scale.set(class_3532.method_15363(scale.x, -4f, 4f), class_3532.method_15363(scale.y, -4f, 4f), class_3532.method_15363(scale.z, -4f, 4f));
        return new class_804(rotation, translation, scale);
    }
}
