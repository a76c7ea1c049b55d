package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Data BASELINE_STATE;

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    /**
     * Gson fills these public fields. The maps start empty but become null if the JSON gives null
     * for them, and the other fields stay null unless present.
     */
    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<String, GroupEntry>();
        public Map<String, SideSet> armMesh = new HashMap<String, SideSet>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        public Map<String, Pose> chestProxy = new HashMap<String, Pose>();
        public Map<String, Pose> fluidProxy = new HashMap<String, Pose>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<String, Pose>();
        public Map<String, Pose> paddleProxy = new HashMap<String, Pose>();
        public Map<String, Pose> fishingLineProxy = new HashMap<String, Pose>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<String, SpecificEntry>();
        public List<CustomGroupDefinition> customGroups;
    }

    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        List<CustomAnimationEntry> customAnimation;
        List<CustomAnimationEntry> customItemAnimations;
    }

    /**
     * optionOrder keeps insertion order, which the type fallback scan walks from the end.
     * resourceOrderOption is the fallback payload when a selected option has none.
     */
    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        class_2960 itemId;
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<String>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<String, MixSlotPayload>();
        final LinkedHashSet<class_2960> mergedSpecificItems = new LinkedHashSet<class_2960>();
        final LinkedHashMap<String, LinkedHashMap<class_2960, MixSlotPayload>> optionSpecificPayloads =
            new LinkedHashMap<String, LinkedHashMap<class_2960, MixSlotPayload>>();
        String resourceOrderOption;
    }

    private static MixCatalog MIX_CATALOG = new MixCatalog();

    /**
     * Scans options from last-inserted to first, skipping blank ids and the main selection. It
     * returns the first option whose entries contain the type, and otherwise "punchy_default".
     */
    private static String resolveAnimationTypeFallbackOption(
        MixSlotDef slot,
        String normalizedType,
        String selectedMain,
        boolean baselineHasType,
        Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || normalizedType == null || entriesForOption == null) {
            return baselineHasType ? "punchy_default" : "punchy_default";
        }

        List<String> orderedOptions = new ArrayList<String>(slot.optionOrder);
        for (int i = orderedOptions.size() - 1; i >= 0; i--) {
            String optionId = orderedOptions.get(i);
            if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                continue;
            }
            if (listHasType(entriesForOption.apply(optionId), normalizedType)) {
                return optionId;
            }
        }

        return baselineHasType ? "punchy_default" : "punchy_default";
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT so matching does not depend on the default locale.
     * Null or blank types become null and never match any type.
     */
    private static String normalizeEntryType(String entryType) {
        if (entryType == null || entryType.isBlank()) {
            return null;
        }
        return entryType.trim().toLowerCase(Locale.ROOT);
    }

    private static void collectEntryTypes(Set<String> out, List<CustomAnimationEntry> entries) {
        if (out == null || entries == null || entries.isEmpty()) {
            return;
        }
        for (CustomAnimationEntry entry : entries) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null) {
                out.add(type);
            }
        }
    }

    /**
     * Only customAnimation is checked; customItemAnimations are not.
     */
    private static boolean payloadHasType(MixSlotPayload payload, String normalizedType) {
        return listHasType(payload == null ? null : payload.customAnimation, normalizedType);
    }

    private static boolean listHasType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return false;
        }
        for (CustomAnimationEntry entry : entries) {
            if (normalizedType.equals(normalizeEntryType(entry == null ? null : entry.type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a kind slot's animation list: the main option's entries form the base, and each entry
     * type listed for the slot may be supplied by a different option. The result is null rather
     * than empty when nothing remains.
     */
    private static List<CustomAnimationEntry> composeCustomAnimationByType(
        MixSlotDef slot,
        String selectedMain,
        MixSlotPayload mainPayload
    ) {
        if (slot == null) {
            return null;
        }

        List<CustomAnimationEntry> base = mainPayload == null || mainPayload.customAnimation == null
            ? List.of()
            : mainPayload.customAnimation;
        List<String> entryTypes = getMixPackSlotEntryTypes(slot.slotId);
        if (entryTypes.isEmpty()) {
            return base.isEmpty() ? null : new ArrayList<CustomAnimationEntry>(base);
        }

        LinkedHashMap<String, List<CustomAnimationEntry>> overrides = new LinkedHashMap<String, List<CustomAnimationEntry>>();
        for (String type : entryTypes) {
            String normalizedType = normalizeEntryType(type);
            if (normalizedType == null) {
                continue;
            }

            String selectedForType = resolveSelectedAnimationTypeOption(
                slot,
                normalizedType,
                selectedMain,
                base,
                optionId -> {
                    MixSlotPayload source = "punchy_default".equals(optionId)
                        ? baselinePayloadForSlot(slot)
                        : slot.optionPayloads.get(optionId);
                    return source == null ? null : source.customAnimation;
                }
            );
            // A type resolved to the main option, or to nothing, keeps the base entries unchanged.
            if (selectedForType == null
                || selectedForType.isBlank()
                || selectedForType.equals(selectedMain)) {
                continue;
            }

            List<CustomAnimationEntry> source;
            if ("punchy_default".equals(selectedForType)) {
                MixSlotPayload baseline = baselinePayloadForSlot(slot);
                source = baseline == null ? null : baseline.customAnimation;
            } else {
                MixSlotPayload overridePayload = slot.optionPayloads.get(selectedForType);
                source = overridePayload == null ? null : overridePayload.customAnimation;
            }
            // If the chosen source has no entries of this type, the filter yields an empty list,
            // and the merge then removes that type from the base.
            List<CustomAnimationEntry> entriesForType = filterCustomAnimationByType(source, normalizedType);

            overrides.put(normalizedType, entriesForType);
        }

        return mergeCustomAnimationByType(base, overrides);
    }

    private static List<CustomAnimationEntry> filterCustomAnimationByType(List<CustomAnimationEntry> entries,
                                                                          String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return List.of();
        }

        List<CustomAnimationEntry> result = new ArrayList<CustomAnimationEntry>();
        for (CustomAnimationEntry entry : entries) {
            if (normalizedType.equals(normalizeEntryType(entry == null ? null : entry.type))) {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Merges per-type overrides into the base list and keeps base order. The first base entry of
     * an overridden type is replaced in place by that type's override list, and later base entries
     * of the same type are dropped. Overrides whose type never appears in base are appended in map
     * order. Entries with no type are always kept. For example, base [A:swing, B:idle, C:swing]
     * with overrides {swing:[X], hit:[Y]} gives [X, B, Y]. An empty override list removes that
     * type. An empty result is returned as null.
     */
    private static List<CustomAnimationEntry> mergeCustomAnimationByType(
        List<CustomAnimationEntry> base,
        Map<String, List<CustomAnimationEntry>> overrides
    ) {
        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        if (overrides == null || overrides.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<CustomAnimationEntry>(safeBase);
        }

        List<CustomAnimationEntry> result = new ArrayList<CustomAnimationEntry>();
        HashSet<String> appliedTypes = new HashSet<String>();
        for (CustomAnimationEntry entry : safeBase) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null && overrides.containsKey(type)) {
                if (!appliedTypes.contains(type)) {
                    List<CustomAnimationEntry> replacement = overrides.get(type);
                    if (replacement != null && !replacement.isEmpty()) {
                        result.addAll(replacement);
                    }
                    appliedTypes.add(type);
                }
            } else {
                result.add(entry);
            }
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> override : overrides.entrySet()) {
            if (override == null || override.getKey() == null || appliedTypes.contains(override.getKey())) {
                continue;
            }
            List<CustomAnimationEntry> replacement = override.getValue();
            if (replacement != null && !replacement.isEmpty()) {
                result.addAll(replacement);
            }
        }

        return result.isEmpty() ? null : result;
    }

    private static boolean isSpecificSlotForced(MixSlotDef slot) {
        if (slot == null || slot.type != MixSlotType.SPECIFIC) {
            return false;
        }
        return PunchyConfig.isMixSpecificForceOverride(slot.slotId);
    }

    /**
     * A specific slot is used without a force flag only when it has exactly one option and that
     * option is the resource-order option. Forced slots are excluded here because they are handled
     * by isSpecificSlotForced.
     */
    private static boolean shouldAutoUseSpecificSlot(MixSlotDef slot) {
        return slot != null
            && slot.type == MixSlotType.SPECIFIC
            && !isSpecificSlotForced(slot)
            && slot.optionOrder.size() == 1
            && slot.resourceOrderOption != null
            && slot.optionOrder.contains(slot.resourceOrderOption);
    }

    /**
     * Looks up the kind slot id as "kind:" plus the lower-cased enum name, for example EMPTY_HAND
     * gives "kind:empty_hand". Returns null when no kind can be determined, and "punchy_default"
     * when no such kind slot exists.
     */
    private static String resolveInheritedKindOption(MixSlotDef slot) {
        if (slot == null) {
            return null;
        }

        VanillaFirstPersonItemLayer.ToolKind kind = slot.kind;
        if (kind == null && slot.itemId != null) {
            kind = resolveKindForItem(slot.itemId);
        }
        if (kind == null) {
            return null;
        }

        String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
        MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
        if (kindSlot == null) {
            return "punchy_default";
        }

        return resolveSelectedOption(kindSlot);
    }

    /**
     * Order matters. Overrides for every item merged into a kind slot, and for every specific slot
     * that will not be applied, are cleared first. Kind slots then apply, which re-applies their
     * merged items. Forced or auto-used specific slots run last, so for an item handled by both,
     * the specific slot's clear-and-apply wins.
     */
    private static void applyMixSelections() {
        if (MIX_CATALOG == null || MIX_CATALOG.slots.isEmpty()) {
            return;
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND || slot.mergedSpecificItems.isEmpty()) {
                continue;
            }
            for (class_2960 itemId : slot.mergedSpecificItems) {
                if (itemId == null) {
                    continue;
                }
                ToolTuning.clearSpecificAnimationOverrides(itemId);
            }
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC || slot.itemId == null) {
                continue;
            }
            if (isSpecificSlotForced(slot) || shouldAutoUseSpecificSlot(slot)) {
                continue;
            }
            ToolTuning.clearSpecificAnimationOverrides(slot.itemId);
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND) {
                continue;
            }
            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload;
            if ("punchy_default".equals(selected)) {
                payload = baselinePayloadForSlot(slot);
            } else {
                // A selected option with no payload falls back to the slot's resource-order option
                // before giving up.
                payload = slot.optionPayloads.get(selected);
                if (payload == null && slot.resourceOrderOption != null) {
                    payload = slot.optionPayloads.get(slot.resourceOrderOption);
                }
            }

            // The composed copy keeps kind and item animations from the payload and only rebuilds
            // customAnimation, so the stored option payload is not modified.
            MixSlotPayload composedPayload = payload;
            if (payload != null) {
                MixSlotPayload typeComposed = new MixSlotPayload();
                typeComposed.kind = payload.kind;
                typeComposed.customItemAnimations = payload.customItemAnimations;
                typeComposed.customAnimation = composeCustomAnimationByType(slot, selected, payload);
                composedPayload = typeComposed;
            }

            applyMixSlotPayload(slot, composedPayload);

            if (!slot.mergedSpecificItems.isEmpty()) {
                // Outside the baseline option, merged items missing from the option's map get a
                // null payload, which leaves them cleared.
                Map<class_2960, MixSlotPayload> mergedSpecificPayloads = "punchy_default".equals(selected)
                    ? Collections.emptyMap()
                    : slot.optionSpecificPayloads.getOrDefault(selected, new LinkedHashMap<class_2960, MixSlotPayload>());
                for (class_2960 itemId : slot.mergedSpecificItems) {
                    if (itemId == null) {
                        continue;
                    }
                    MixSlotPayload specificPayload = mergedSpecificPayloads.get(itemId);
                    if (specificPayload == null && "punchy_default".equals(selected)) {
                        specificPayload = baselineSpecificPayloadForItem(itemId, slot.kind);
                    }
                    applySpecificPayload(itemId, slot.kind, specificPayload);
                }
            }
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC) {
                continue;
            }
            if (!isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
                continue;
            }
            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload;
            if ("punchy_default".equals(selected)) {
                payload = baselinePayloadForSlot(slot);
            } else {
                payload = slot.optionPayloads.get(selected);
                if (payload == null && slot.resourceOrderOption != null) {
                    payload = slot.optionPayloads.get(slot.resourceOrderOption);
                }
            }
            applyMixSlotPayload(slot, payload);
        }
    }

    /**
     * Tries the exact key from itemId.toString() first, then the first baseline key that
     * specificKeyTargetsItem matches. The kind comes from the entry if it parses, otherwise from
     * fallbackKind, otherwise from resolveKindForItem.
     */
    private static MixSlotPayload baselineSpecificPayloadForItem(class_2960 itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind) {
        if (itemId == null || BASELINE_STATE == null || BASELINE_STATE.itemSpecific == null || BASELINE_STATE.itemSpecific.isEmpty()) {
            return null;
        }

        SpecificEntry entry = BASELINE_STATE.itemSpecific.get(itemId.toString());
        if (entry == null) {
            for (Map.Entry<String, SpecificEntry> candidate : BASELINE_STATE.itemSpecific.entrySet()) {
                if (candidate == null || candidate.getKey() == null || candidate.getValue() == null) {
                    continue;
                }
                if (specificKeyTargetsItem(candidate.getKey(), itemId)) {
                    entry = candidate.getValue();
                    break;
                }
            }
        }
        if (entry == null) {
            return null;
        }

        VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
        if (kind == null) {
            kind = fallbackKind != null ? fallbackKind : resolveKindForItem(itemId);
        }
        return payloadFromSpecific(entry, kind);
    }

    /**
     * Always clears the item's overrides first. A null payload, an unresolvable kind, or two empty
     * lists therefore leave the item with no specific override.
     */
    private static void applySpecificPayload(class_2960 itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind, MixSlotPayload payload) {
        if (itemId == null) {
            return;
        }

        ToolTuning.clearSpecificAnimationOverrides(itemId);
        if (payload == null) {
            return;
        }

        VanillaFirstPersonItemLayer.ToolKind kind = payload.kind != null ? payload.kind : fallbackKind;
        if (kind == null) {
            kind = resolveKindForItem(itemId);
        }
        if (kind == null) {
            return;
        }

        List<CustomAnimationEntry> customAnimation = payload.customAnimation == null ? List.of() : payload.customAnimation;
        List<CustomAnimationEntry> customItemAnimation = payload.customItemAnimations == null ? List.of() : payload.customItemAnimations;
        if (customAnimation.isEmpty() && customItemAnimation.isEmpty()) {
            return;
        }

        ToolTuning.applySpecific(
            itemId,
            kind,
            null,
            customAnimation,
            customItemAnimation,
            null,
            null,
            null,
            null
        );
    }

    /**
     * Baseline lookups read BASELINE_STATE and return null when it is not set. Group entries are
     * keyed by the upper-case enum name, unlike the lower-case slot ids.
     */
    private static MixSlotPayload baselinePayloadForSlot(MixSlotDef slot) {
        if (slot == null || BASELINE_STATE == null) {
            return null;
        }

        if (slot.type == MixSlotType.KIND) {
            // The empty hand uses its dedicated entry when present and otherwise falls through to
            // the group map.
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND && BASELINE_STATE.emptyHand != null) {
                return payloadFromEmptyHand(BASELINE_STATE.emptyHand, VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND);
            }
            if (BASELINE_STATE.item == null || slot.kind == null) {
                return null;
            }
            GroupEntry entry = BASELINE_STATE.item.get(slot.kind.name());
            if (entry == null) {
                return null;
            }
            return payloadFromGroup(entry, slot.kind);
        }

        if (slot.type == MixSlotType.SPECIFIC && slot.itemId != null && BASELINE_STATE.itemSpecific != null) {
            SpecificEntry entry = BASELINE_STATE.itemSpecific.get(slot.itemId.toString());
            if (entry == null) {
                for (Map.Entry<String, SpecificEntry> base : BASELINE_STATE.itemSpecific.entrySet()) {
                    if (base == null || base.getKey() == null || base.getValue() == null) {
                        continue;
                    }
                    if (specificKeyTargetsItem(base.getKey(), slot.itemId)) {
                        entry = base.getValue();
                        break;
                    }
                }
            }
            if (entry == null) {
                return null;
            }
            VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
            if (kind == null) {
                kind = slot.kind != null ? slot.kind : resolveKindForItem(slot.itemId);
            }
            return payloadFromSpecific(entry, kind);
        }

        return null;
    }

    private static void applyMixSlotPayload(MixSlotDef slot, MixSlotPayload payload) {
        if (slot == null) {
            return;
        }

        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == null) {
                return;
            }
            ToolTuning.setGroupAnimation(slot.kind, payload == null ? null : payload.customAnimation);
            ToolTuning.setGroupItemAnimation(slot.kind, payload == null ? null : payload.customItemAnimations);
            return;
        }

        if (slot.type == MixSlotType.SPECIFIC) {
            if (slot.itemId == null) {
                return;
            }
            // Cleared before applying, so a later call for the same item replaces anything an
            // earlier kind slot applied.
            ToolTuning.clearSpecificAnimationOverrides(slot.itemId);
            if (payload == null) {
                return;
            }

            VanillaFirstPersonItemLayer.ToolKind kind = payload.kind != null ? payload.kind : slot.kind;
            if (kind == null) {
                kind = resolveKindForItem(slot.itemId);
            }
            if (kind == null) {
                return;
            }

            List<CustomAnimationEntry> customAnimation = payload.customAnimation == null ? List.of() : payload.customAnimation;
            List<CustomAnimationEntry> customItemAnimation = payload.customItemAnimations == null ? List.of() : payload.customItemAnimations;
            if (customAnimation.isEmpty() && customItemAnimation.isEmpty()) {
                return;
            }

            ToolTuning.applySpecific(
                slot.itemId,
                kind,
                null,
                customAnimation,
                customItemAnimation,
                null,
                null,
                null,
                null
            );
        }
    }

    /**
     * Profile names are the file names after the prefix with ".json" (5 characters) removed,
     * lower-cased. For example, with prefix "compat/", "compat/Foo.json" adds "foo". A name that
     * is empty after stripping is skipped.
     */
    private static void collectCompatProfiles(class_3300 manager, String searchPath,
                                              String namespace, String prefix, Set<String> result) {
        Map<class_2960, class_3298> found = manager.method_14488(
            searchPath,
            loc -> loc.method_12836().equals(namespace)
                && loc.method_12832().startsWith(prefix)
                && loc.method_12832().endsWith(".json")
        );
        for (class_2960 id : found.keySet()) {
            String path = id.method_12832();
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) {
                file = file.substring(0, file.length() - 5);
            }
            if (!file.isBlank()) {
                result.add(file.toLowerCase(Locale.ROOT));
            }
        }
    }

    private static SideSet resolveGlobalArm(Data data) {
        if (data == null) {
            return null;
        }
        return data.globalArm;
    }

    private static SideSet resolveGlobalItem(Data data) {
        if (data == null) {
            return null;
        }
        return data.globalItem;
    }

    /**
     * profile must be non-null. Sources are folded through mergeData in a fixed order: punchy
     * bundled, minecraft namespace, then the external compat directory. Without a resource
     * manager, only the external file is read.
     */
    private static Data loadCompatProfile(class_3300 resourceManager, String profile) {
        String normalized = profile.endsWith(".json")
            ? profile.substring(0, profile.length() - 5)
            : profile;
        Data merged = null;

        if (resourceManager != null) {
            // Internal compat profiles provided by mod data.
            Data bundled = loadCompatProfileFromResource(
                resourceManager, "punchy", "compat/" + normalized + ".json", normalized);
            merged = mergeData(merged, bundled);

            // Vanilla namespace path: minecraft:punchy/compat/<profile>.json
            Data minecraft = loadCompatProfileFromResource(
                resourceManager, "minecraft", "punchy/compat/" + normalized + ".json", normalized);
            merged = mergeData(merged, minecraft);
        }

        // External compat profiles from the compat directory.
        Path compatDir = getCompatDirectory();
        // A failure to create the directory is ignored; Files.exists then simply reports the file
        // as missing.
        try {
            Files.createDirectories(compatDir);
        } catch (Exception ignored) {
        }

        Path filePath = compatDir.resolve(normalized + ".json");
        if (Files.exists(filePath)) {
            // An unreadable or malformed external file is skipped, and the merge keeps whatever
            // the resource profiles produced.
            try (FileReader reader = new FileReader(filePath.toFile())) {
                Data local = GSON.fromJson(reader, Data.class);
                merged = mergeData(merged, local);
            } catch (Exception ignored) {
            }
        }

        return finalizeCompatData(normalized, merged);
    }

}
