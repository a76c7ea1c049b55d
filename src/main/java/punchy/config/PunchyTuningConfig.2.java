package punchy.config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        class_2960 itemId;
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        final LinkedHashSet<class_2960> mergedSpecificItems = new LinkedHashSet<>();
        final LinkedHashMap<String, LinkedHashMap<class_2960, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        List<CustomAnimationEntry> customAnimation;
        List<CustomAnimationEntry> customItemAnimations;
    }

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
    private static MixCatalog MIX_CATALOG = new MixCatalog();

    /**
     * Baseline types come first, then option types in insertion order, without duplicates.
     */
    public static List<String> getMixPackSlotEntryTypes(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) return List.of();
        LinkedHashSet<String> types = new LinkedHashSet<>();
        MixSlotPayload baseline = baselinePayloadForSlot(slot);
        collectEntryTypes(types, baseline == null ? null : baseline.customAnimation);
        for (MixSlotPayload payload : slot.optionPayloads.values()) {
            collectEntryTypes(types, payload == null ? null : payload.customAnimation);
        }
        return new ArrayList<>(types);
    }

    /**
     * Every option list starts with "punchy_default", so more than one id means at least one real
     * option provides the type.
     */
    public static List<String> getMixPackExpandableEntryTypes(String slotId) {
        List<String> types = getMixPackSlotEntryTypes(slotId);
        if (types.isEmpty()) return List.of();
        List<String> expandable = new ArrayList<>();
        for (String type : types) {
            if (getMixPackSlotEntryTypeOptionIds(slotId, type).size() > 1) {
                expandable.add(type);
            }
        }
        return expandable;
    }

    /**
     * "punchy_default" is always first. Other ids follow slot.optionOrder and are included only
     * when their payload carries the type.
     */
    public static List<String> getMixPackSlotEntryTypeOptionIds(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return List.of();
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.add("punchy_default");
        for (String optionId : slot.optionOrder) {
            MixSlotPayload payload = slot.optionPayloads.get(optionId);
            if (!payloadHasType(payload, normalizedType)) continue;
            ids.add(optionId);
        }
        return new ArrayList<>(ids);
    }

    public static String getMixPackSelectedEntryTypeOption(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }
        String main = getMixPackSelectedOption(slotId);
        return resolveSelectedTypeOption(slot, normalizedType, main);
    }

    /**
     * A stored blank selection counts as no override.
     */
    public static boolean hasMixPackEntryTypeOverride(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return false;
        }
        String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        return selected != null && !selected.isBlank();
    }

    /**
     * Accepts an option only if it provides this entry type or is the slot's main selection.
     * Picking the main option or "punchy_default" stores null, which clears the per-type override
     * so the type follows the main selection again.
     */
    public static boolean setMixPackEntryTypeSelection(String slotId, String entryType, String optionId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return false;
        }
        String normalizedOption = normalizeMixOption(optionId);
        if (normalizedOption == null) {
            return false;
        }
        List<String> allowed = getMixPackSlotEntryTypeOptionIds(slotId, normalizedType);
        String mainOption = getMixPackSelectedOption(slotId);
        // A blank or null main option never counts as a match here, so only the allowed list can
        // admit the option in that case.
        if (!allowed.contains(normalizedOption)
                && (mainOption == null || mainOption.isBlank() || !mainOption.equals(normalizedOption))) {
            return false;
        }
        if (normalizedOption.equals(mainOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else if ("punchy_default".equals(normalizedOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, normalizedOption);
        }
        return true;
    }

    /**
     * Returns null only when mixing is disabled. Otherwise it always returns an option id, falling
     * back to "punchy_default" when the stack is empty or no slot matches.
     */
    public static String getMixPreferredOptionForStack(class_1799 stack) {
        if (!isMixThePacksEnabled()) {
            return null;
        }
        if (stack == null || stack.method_7960()) {
            return "punchy_default";
        }
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) {
            return "punchy_default";
        }

        // Slot ids look like "specific:minecraft:stick". A specific slot wins over the kind slot
        // only when it is forced or chosen automatically.
        String specificSlotId = "specific:" + itemId;
        MixSlotDef specificSlot = MIX_CATALOG.slots.get(specificSlotId);
        if (specificSlot != null && (isSpecificSlotForced(specificSlot) || shouldAutoUseSpecificSlot(specificSlot))) {
            return resolveSelectedOption(specificSlot);
        }

        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == null) {
            return "punchy_default";
        }
        // The kind slot id is "kind:" plus the lowercased enum name, using Locale.ROOT so the key
        // does not depend on the system locale.
        String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
        MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
        if (kindSlot == null) {
            return "punchy_default";
        }
        return resolveSelectedOption(kindSlot);
    }

    /**
     * Clears every stored selection, so each slot falls back to its resource-pack order.
     */
    public static void resetMixPackSelectionsToResourcepackOrder() {
        PunchyConfig.clearAnimationPackSelections();
    }

    public static void clearGroupsRegistry() {
        REGISTRY_CUSTOM_GROUPS.clear();
    }

    /**
     * Each entry is tried as a custom group name first and then as an exact item id. Null, blank
     * and unparsable entries are skipped rather than failing the match.
     */
    public static boolean matchesItemList(class_1799 stack, List<String> items) {
        if (stack == null || items == null || items.isEmpty()) {
            return false;
        }
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        String current = itemId == null ? null : itemId.toString();
        if (current == null || current.isBlank()) {
            return false;
        }
        for (String entry : items) {
            if (entry == null) continue;
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) continue;
            List<String> groupItems = resolveCustomGroupItems(trimmed);
            if (groupItems != null && groupItems.contains(current)) {
                return true;
            }
            class_2960 parsed = class_2960.method_12829(trimmed);
            if (parsed != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exact key wins. Otherwise the first key that matches ignoring case is used, and with
     * several such keys the HashMap iteration order decides.
     */
    private static List<String> resolveCustomGroupItems(String name) {
        if (name == null) {
            return null;
        }
        List<String> items = REGISTRY_CUSTOM_GROUPS.get(name);
        if (items != null) {
            return items;
        }
        for (Map.Entry<String, List<String>> entry : REGISTRY_CUSTOM_GROUPS.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Fields are read in this fixed order, so scripts from earlier fields come first. Returns null
     * rather than an empty list when nothing was found.
     */
    private static List<String> readCompatParticleEffects(SpecificEntry entry) {
        if (entry == null) return null;
        List<String> out = new ArrayList<>();
        appendCompatParticleEffects(out, entry.particleEmitters);
        appendCompatParticleEffects(out, entry.particle);
        appendCompatParticleEffects(out, entry.particles);
        appendCompatParticleEffects(out, entry.particleEffects);
        appendCompatParticleEffects(out, entry.particleEmission);
        return out.isEmpty() ? null : out;
    }

    private static List<String> readCompatParticleEffects(GroupEntry entry) {
        if (entry == null) return null;
        List<String> out = new ArrayList<>();
        appendCompatParticleEffects(out, entry.particleEmitters);
        appendCompatParticleEffects(out, entry.particle);
        appendCompatParticleEffects(out, entry.particles);
        appendCompatParticleEffects(out, entry.particleEffects);
        appendCompatParticleEffects(out, entry.particleEmission);
        return out.isEmpty() ? null : out;
    }

    /**
     * Nested arrays are flattened recursively. Numbers and booleans at this level add nothing.
     */
    private static void appendCompatParticleEffects(List<String> out, JsonElement element) {
        if (out == null || element == null || element.isJsonNull()) return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                appendCompatParticleEffects(out, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            String script = compatParticleObjectToScript(element.getAsJsonObject());
            if (script != null && !script.isBlank()) {
                out.add(script);
            }
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String normalized = normalizeCompatParticleEffect(element.getAsString());
            if (normalized != null && !normalized.isBlank()) {
                out.add(normalized);
            }
        }
    }

    /**
     * Already-wrapped "particle(...)" strings pass through unchanged. "type=x, count=3" is wrapped
     * as is. A bare string that parses as a class_2960, e.g. "minecraft:flame", becomes
     * "particle(type=minecraft:flame)". Anything else yields null.
     */
    private static String normalizeCompatParticleEffect(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        if (trimmed.startsWith("particle(") && trimmed.endsWith(")")) {
            return trimmed;
        }
        if (trimmed.contains("=")) {
            return "particle(" + trimmed + ")";
        }
        class_2960 parsed = class_2960.method_12829(trimmed);
        if (parsed != null) {
            return "particle(type=" + parsed + ")";
        }
        return null;
    }

    /**
     * A primitive "enabled" that reads false drops the whole object. Other keys become "key=value"
     * in source order, e.g. {"type":"minecraft:flame","count":3} gives
     * "particle(type=minecraft:flame, count=3)". An object left with no tokens yields null.
     */
    private static String compatParticleObjectToScript(JsonObject object) {
        if (object == null) return null;
        if (object.has("enabled") && object.get("enabled").isJsonPrimitive() && !readCompatBoolean(object.get("enabled"), true)) {
            return null;
        }
        StringJoiner joiner = new StringJoiner(", ");
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            if ("enabled".equalsIgnoreCase(key)) continue;
            if (isIgnoredCompatParticleRenderHint(key)) continue;
            // "triggers" and "on_animation" expand into several tokens instead of one key=value
            // pair.
            if ("triggers".equalsIgnoreCase(key) && entry.getValue() != null && !entry.getValue().isJsonNull()) {
                appendCompatTriggerTokens(joiner, entry.getValue());
                continue;
            }
            if ("on_animation".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
                appendCompatOnAnimationTokens(joiner, entry.getValue().getAsJsonObject());
                continue;
            }
            String value = compatParticleValueToToken(entry.getValue());
            if (value == null || value.isBlank()) continue;
            joiner.add(key.trim() + "=" + value);
        }
        String body = joiner.toString();
        return body.isBlank() ? null : "particle(" + body + ")";
    }

    /**
     * Matching trims and ignores case. These keys are dropped from the script entirely.
     */
    private static boolean isIgnoredCompatParticleRenderHint(String key) {
        if (key == null || key.isBlank()) return false;
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        return "emissive_strength".equals(normalized)
                || "emission_strength".equals(normalized)
                || "emissive_blur".equals(normalized)
                || "emission_blur".equals(normalized)
                || "emissive_clamp".equals(normalized)
                || "emission_clamp".equals(normalized);
    }

    /**
     * Arrays need exactly three primitives and objects need primitive x, y and z. Both give
     * "1:2:3" for [1,2,3] or {"x":1,"y":2,"z":3}. Any other shape drops the key.
     */
    private static String compatParticleValueToToken(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        if (value.isJsonArray()) {
            JsonArray arr = value.getAsJsonArray();
            if (arr.size() != 3) return null;
            StringJoiner joiner = new StringJoiner(":");
            for (JsonElement part : arr) {
                if (part == null || !part.isJsonPrimitive()) return null;
                joiner.add(part.getAsString());
            }
            return joiner.toString();
        }
        if (value.isJsonObject()) {
            JsonObject obj = value.getAsJsonObject();
            if (obj.has("x") && obj.has("y") && obj.has("z")
                    && obj.get("x").isJsonPrimitive()
                    && obj.get("y").isJsonPrimitive()
                    && obj.get("z").isJsonPrimitive()) {
                return obj.get("x").getAsString() + ":" + obj.get("y").getAsString() + ":" + obj.get("z").getAsString();
            }
        }
        return null;
    }

    private static void appendCompatOnAnimationTokens(StringJoiner joiner, JsonObject onAnimation) {
        if (joiner == null || onAnimation == null) return;
        JsonElement name = onAnimation.get("name");
        JsonElement timecode = onAnimation.get("timecode");
        if (name != null && name.isJsonPrimitive()) {
            String n = name.getAsString();
            if (n != null && !n.isBlank()) {
                joiner.add("on_animation_name=" + n.trim());
            }
        }
        // The timecode is added even when the name is missing or blank.
        if (timecode != null && timecode.isJsonPrimitive()) {
            joiner.add("on_animation_timecode=" + timecode.getAsString());
        }
    }

    private static void appendCompatTriggerTokens(StringJoiner joiner, JsonElement triggersElement) {
        if (joiner == null || triggersElement == null || triggersElement.isJsonNull()) return;
        if (triggersElement.isJsonObject()) {
            appendCompatTriggerTokens(joiner, triggersElement.getAsJsonObject());
            return;
        }
        if (triggersElement.isJsonArray()) {
            appendCompatTriggerList(joiner, triggersElement.getAsJsonArray());
            return;
        }
        if (triggersElement.isJsonPrimitive()) {
            appendCompatNamedTrigger(joiner, triggersElement.getAsString());
        }
    }

    /**
     * Each token is added at most once, even when several of its aliases are true. The object form
     * adds no trigger_mode token.
     */
    private static void appendCompatTriggerTokens(StringJoiner joiner, JsonObject triggers) {
        if (joiner == null || triggers == null) return;
        appendCompatTrueTrigger(joiner, triggers, "trigger_jump", "jump", "trigger_jump", "triggerJump");
        appendCompatTrueTrigger(joiner, triggers, "trigger_landing", "landing", "trigger_landing", "triggerLanding");
        appendCompatTrueTrigger(joiner, triggers, "trigger_walking", "walking", "walkgin", "trigger_walking", "triggerWalking");
        appendCompatTrueTrigger(joiner, triggers, "trigger_sprinting", "sprinting", "trigger_sprinting", "triggerSprinting");
        appendCompatTrueTrigger(joiner, triggers, "trigger_swimming", "swimming", "swiming", "trigger_swimming", "triggerSwimming");
        appendCompatTrueTrigger(joiner, triggers, "trigger_attacking", "attacking", "attack", "trigger_attacking", "triggerAttacking");
        appendCompatTrueTrigger(joiner, triggers, "trigger_use_item", "use_item", "useitem", "useItem", "trigger_use_item", "triggerUseItem", "trigger_useitem", "triggerUseitem");
        appendCompatTrueTrigger(joiner, triggers, "trigger_mining", "mining", "trigger_mining", "triggerMining");

        // A primitive "falling" must read true. An object enables the trigger on its own and may
        // add a minimum height.
        JsonElement falling = triggers.get("falling");
        if (falling != null && !falling.isJsonNull()) {
            if (falling.isJsonPrimitive()) {
                if (readCompatBoolean(falling, false)) {
                    joiner.add("trigger_falling=true");
                }
            } else if (falling.isJsonObject()) {
                joiner.add("trigger_falling=true");
                Float minBlocks = readCompatFallingMinBlocks(falling.getAsJsonObject());
                if (minBlocks != null) {
                    joiner.add("trigger_falling_min_blocks=" + minBlocks);
                }
            }
        }

        List<String> biomes = readCompatTriggerBiomeNames(triggers.get("biome"));
        if (!biomes.isEmpty()) {
            joiner.add("trigger_biomes=" + String.join("|", biomes));
        }
    }

    /**
     * The list form always adds "trigger_mode=any", even when no name in it is recognised.
     * Repeated names add repeated tokens.
     */
    private static void appendCompatTriggerList(StringJoiner joiner, JsonArray triggers) {
        if (joiner == null || triggers == null) return;
        joiner.add("trigger_mode=any");
        for (JsonElement element : triggers) {
            if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) continue;
            appendCompatNamedTrigger(joiner, element.getAsString());
        }
    }

    /**
     * Names are compared after trimming and lowercasing, so "Jump" and "TriggerJump" both match.
     * Unknown names are ignored silently.
     */
    private static void appendCompatNamedTrigger(StringJoiner joiner, String name) {
        if (joiner == null || name == null || name.isBlank()) return;
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "jump", "trigger_jump", "triggerjump" -> joiner.add("trigger_jump=true");
            case "landing", "trigger_landing", "triggerlanding" -> joiner.add("trigger_landing=true");
            case "walking", "walkgin", "trigger_walking", "triggerwalking" -> joiner.add("trigger_walking=true");
            case "sprinting", "trigger_sprinting", "triggersprinting" -> joiner.add("trigger_sprinting=true");
            case "swimming", "swiming", "trigger_swimming", "triggerswimming" -> joiner.add("trigger_swimming=true");
            case "attacking", "attack", "trigger_attacking", "triggerattacking" -> joiner.add("trigger_attacking=true");
            case "use_item", "useitem", "trigger_use_item", "triggeruseitem" -> joiner.add("trigger_use_item=true");
            case "mining", "trigger_mining", "triggermining" -> joiner.add("trigger_mining=true");
            case "falling", "trigger_falling", "triggerfalling" -> joiner.add("trigger_falling=true");
            default -> {
            }
        }
    }

    /**
     * The first key whose value reads true emits the token. Missing or false keys fall through to
     * the next alias.
     */
    private static void appendCompatTrueTrigger(StringJoiner joiner, JsonObject triggers, String tokenKey, String... keys) {
        if (joiner == null || triggers == null || tokenKey == null || keys == null) return;
        for (String key : keys) {
            if (key == null || key.isBlank()) continue;
            if (readCompatBoolean(triggers.get(key), false)) {
                joiner.add(tokenKey + "=true");
                return;
            }
        }
    }

    /**
     * Numbers are truncated by getAsInt, so 0.5 reads as false and 2 as true. Unrecognised strings
     * and conversion failures return the fallback instead of throwing.
     */
    private static boolean readCompatBoolean(JsonElement element, boolean fallback) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return fallback;
        try {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            }
            if (element.getAsJsonPrimitive().isNumber()) {
                return element.getAsInt() != 0;
            }
            String value = element.getAsString();
            if (value == null) return fallback;
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) return true;
            if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) return false;
            return fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The first numeric key in this order wins, and non-numeric values are skipped. Negatives
     * clamp to 0, e.g. -2 gives 0.0.
     */
    private static Float readCompatFallingMinBlocks(JsonObject obj) {
        if (obj == null) return null;
        String[] keys = {"min_blocks", "minBlocks", "min_height", "minHeight", "min"};
        for (String key : keys) {
            JsonElement element = obj.get(key);
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            float value = element.getAsFloat();
            return Math.max(0.0f, value);
        }
        return null;
    }

}
