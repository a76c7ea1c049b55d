package punchy.config;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Tuning settings read from compat resources, and the mix catalog that lets each animation slot
 * pick which resource pack supplies it.
 */
public final class PunchyTuningConfig {

    /**
     * Shape of one compat resource. Every section may be absent, so the readers below still
     * null-check item, emptyHand and itemSpecific.
     */
    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        public List<CustomGroupDefinition> customGroups;
    }

    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    /**
     * One option's animations for a slot. Empty lists are stored as null, so a payload never holds
     * an empty list.
     */
    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        List<CustomAnimationEntry> customAnimation;
        List<CustomAnimationEntry> customItemAnimations;
    }

    /**
     * slotId is "kind:<lowercase kind>" or "specific:<item id>". optionOrder keeps first-seen
     * order and never holds "punchy_default". resourceOrderOption is the option recorded last.
     */
    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        class_2960 itemId;
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        final LinkedHashSet<class_2960> mergedSpecificItems = new LinkedHashSet<>();
        /**
         * Payloads for items merged into a kind slot, keyed by option and then by item id.
         */
        final LinkedHashMap<String, LinkedHashMap<class_2960, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static final class MixCatalog {
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    /**
     * A blank pack id always gets a fresh number and is never remembered. A named pack keeps the
     * number it got first, drawn from the same shared counter.
     */
    private static int getOrAllocatePackPriority(
            Map<String, Integer> packPriorities,
            String packId,
            AtomicInteger nextFallbackPriority) {
        if (packId == null || packId.isBlank()) {
            return nextFallbackPriority.getAndIncrement();
        }

        Integer existing = packPriorities.get(packId);
        if (existing != null) {
            return existing;
        }

        int allocated = nextFallbackPriority.getAndIncrement();
        packPriorities.put(packId, allocated);
        return allocated;
    }

    private static Map<class_2960, String> discoverCompatResourceIds(class_3300 resourceManager) {
        Map<class_2960, String> result = new LinkedHashMap<>();
        if (resourceManager == null) {
            return result;
        }
        // Two layouts are searched, "minecraft:punchy/compat/" and "punchy:compat/". A profile can
        // come from either.
        collectCompatResourceIds(resourceManager, "punchy/compat", "minecraft", "punchy/compat/", result);
        collectCompatResourceIds(resourceManager, "compat", "punchy", "compat/", result);
        return result;
    }

    private static void collectCompatResourceIds(
            class_3300 manager,
            String searchPath,
            String namespace,
            String prefix,
            Map<class_2960, String> result) {
        Map<class_2960, class_3298> found = manager.method_14488(
            searchPath,
            loc -> loc.method_12836().equals(namespace) && loc.method_12832().startsWith(prefix) && loc.method_12832().endsWith(".json")
        );
        for (class_2960 id : found.keySet()) {
            String path = id.method_12832();
            // For example "punchy/compat/Foo_Bar.json" becomes profile "foo_bar". A nested file
            // keeps its subfolder, as in "a/b".
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) {
                // 5 is the length of ".json".
                file = file.substring(0, file.length() - 5);
            }
            if (!file.isBlank()) {
                result.putIfAbsent(id, file.toLowerCase(Locale.ROOT));
            }
        }
    }

    // Selected resource packs are ranked first, then any packs only seen in the compat resource stacks.
    private static Map<String, Integer> resolveCompatPackPriorities(
            class_3300 resourceManager,
            Set<class_2960> compatIds) {
        Map<String, Integer> priorities = new HashMap<>();
        if (compatIds == null || compatIds.isEmpty()) {
            return priorities;
        }

        // Each entry lists one resource's pack ids, walked from the stack's last element to its
        // first, with duplicates and blank ids dropped.
        List<List<String>> stackOrders = new ArrayList<>();
        for (class_2960 id : compatIds) {
            List<class_3298> stack = tryGetResourceStack(resourceManager, id);
            if (stack == null || stack.isEmpty()) {
                if (resourceManager != null) {
                    // When the direct stack lookup gives nothing, list the parent folder and take
                    // this id from it. For example "punchy/compat/foo.json" lists "punchy/compat".
                    // A path without a slash is listed as is.
                    String searchPath = id.method_12832().contains("/")
                            ? id.method_12832().substring(0, id.method_12832().lastIndexOf('/'))
                            : id.method_12832();
                    Map<class_2960, List<class_3298>> stacks = tryListResourceStacks(resourceManager, searchPath);
                    if (stacks != null && !stacks.isEmpty()) {
                        stack = stacks.get(id);
                    }
                }
            }
            if (stack == null || stack.isEmpty()) {
                continue;
            }

            List<String> lowToHigh = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = stack.size() - 1; i >= 0; i--) {
                class_3298 resource = stack.get(i);
                if (resource == null || resource.method_14480() == null || resource.method_14480().isBlank()) {
                    continue;
                }
                if (seen.add(resource.method_14480())) {
                    lowToHigh.add(resource.method_14480());
                }
            }
            if (!lowToHigh.isEmpty()) {
                stackOrders.add(lowToHigh);
            }
        }

        List<String> selectedPackIds = getSelectedResourcePackIds();
        if (!selectedPackIds.isEmpty()) {
            for (String packId : selectedPackIds) {
                if (packId == null || packId.isBlank() || priorities.containsKey(packId)) {
                    continue;
                }
                // The value is the insertion index. Selected packs take 0..n-1 in repository
                // order, and any already-ranked id is skipped.
                priorities.put(packId, priorities.size());
            }
        }

        // Packs that appear only in compat stacks rank after every selected pack, in the order the
        // stacks were collected.
        for (List<String> stackOrder : stackOrders) {
            for (String packId : stackOrder) {
                if (packId == null || packId.isBlank() || priorities.containsKey(packId)) {
                    continue;
                }
                priorities.put(packId, priorities.size());
            }
        }
        return priorities;
    }

    /**
     * Returns the repository's pack ids in its own order, skipping null and blank ones. Returns an
     * empty list when the client or repository is not available yet.
     */
    private static List<String> getSelectedResourcePackIds() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return Collections.emptyList();
        }
        class_3283 repository = client.method_1520();
        if (repository == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (class_3288 pack : repository.method_14444()) {
            if (pack == null) {
                continue;
            }
            String id = pack.method_14463();
            if (id == null || id.isBlank()) {
                continue;
            }
            result.add(id);
        }
        return result;
    }

    private static Set<String> discoverCompatProfilesFromResourcePacks(class_3300 resourceManager) {
        Set<String> result = new LinkedHashSet<>();
        if (resourceManager == null) {
            return result;
        }

        collectCompatProfiles(resourceManager, "punchy/compat", "minecraft", "punchy/compat/", result);
        collectCompatProfiles(resourceManager, "compat", "punchy", "compat/", result);
        return result;
    }

    private static MixCatalog buildMixCatalog(class_3300 resourceManager, Set<String> profiles) {
        MixCatalog catalog = new MixCatalog();
        if (resourceManager == null || profiles == null || profiles.isEmpty()) {
            return catalog;
        }

        for (String profile : profiles) {
            if (profile == null || profile.isBlank()) {
                continue;
            }

            // The "punchy" namespace is read before "minecraft". The later call wins
            // resourceOrderOption for any slot both define.
            collectMixCatalogProfile(resourceManager, catalog, profile, "punchy", "compat/" + profile + ".json");
            collectMixCatalogProfile(resourceManager, catalog, profile, "minecraft", "punchy/compat/" + profile + ".json");
        }

        for (MixSlotDef slot : catalog.slots.values()) {
        }
        return catalog;
    }

    private static void collectMixCatalogProfile(class_3300 resourceManager, MixCatalog catalog, String profile, String namespace, String path) {
        class_2960 id = class_2960.method_60655(namespace, path);
        List<class_3298> stack = tryGetResourceStack(resourceManager, id);
        if (stack == null || stack.isEmpty()) {
            if (resourceManager != null) {
                String searchPath = path.contains("/")
                        ? path.substring(0, path.lastIndexOf('/'))
                        : path;
                Map<class_2960, List<class_3298>> stacks = tryListResourceStacks(resourceManager, searchPath);
                if (stacks != null && !stacks.isEmpty()) {
                    stack = stacks.get(id);
                }
            }
        }
        if (stack != null && !stack.isEmpty()) {
            // Walked from last to first, so the stack's first resource is recorded last and ends
            // up as the slot's resourceOrderOption.
            for (int i = stack.size() - 1; i >= 0; i--) {
                class_3298 resource = stack.get(i);
                if (resource == null) {
                    continue;
                }
                Data data = readCompatResource(resource);
                if (data == null) {
                    continue;
                }
                String optionId = normalizeMixOption(resource.method_14480());
                collectMixSlotsFromData(catalog, data, optionId);
            }
            return;
        }

        // Reached only when no stack was found. A single resource is read instead, and any failure
        // leaves the catalog unchanged.
        try {
            Optional<class_3298> resource = resourceManager.method_14486(id);
            if (resource.isEmpty()) {
                return;
            }
            Data data = readCompatResource(resource.get());
            if (data == null) {
                return;
            }
            String optionId = normalizeMixOption(resource.get().method_14480());
            collectMixSlotsFromData(catalog, data, optionId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns one resource into catalog options under optionId. Slots are created even for
     * "punchy_default", but that option is never added to them.
     */
    private static void collectMixSlotsFromData(MixCatalog catalog, Data data, String optionId) {
        if (catalog == null || data == null || optionId == null || optionId.isBlank()) {
            return;
        }

        if (data.item != null) {
            for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                GroupEntry group = entry.getValue();
                // Entries without any custom animation offer nothing to choose, so they create no
                // slot.
                if (!hasAnimationPayload(group.customAnimation, group.customItemAnimations)) {
                    continue;
                }
                // The item map's key is the kind name. Unknown names are dropped.
                VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.getKey());
                if (kind == null) {
                    continue;
                }
                String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
                MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                    MixSlotDef def = new MixSlotDef();
                    def.slotId = key;
                    def.type = MixSlotType.KIND;
                    def.kind = kind;
                    def.label = prettySlotLabel(kind.name());
                    return def;
                });
                // Re-adding an option keeps its first position in optionOrder but replaces its
                // payload, and it becomes the slot's resourceOrderOption.
                if (!"punchy_default".equals(optionId)) {
                    slot.optionOrder.add(optionId);
                    slot.resourceOrderOption = optionId;
                    slot.optionPayloads.put(optionId, payloadFromGroup(group, kind));
                }
            }
        }

        if (data.emptyHand != null && hasAnimationPayload(data.emptyHand.customAnimation, data.emptyHand.customItemAnimations)) {
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
            String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
            MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                MixSlotDef def = new MixSlotDef();
                def.slotId = key;
                def.type = MixSlotType.KIND;
                def.kind = kind;
                def.label = prettySlotLabel(kind.name());
                return def;
            });
            if (!"punchy_default".equals(optionId)) {
                slot.optionOrder.add(optionId);
                slot.resourceOrderOption = optionId;
                slot.optionPayloads.put(optionId, payloadFromEmptyHand(data.emptyHand, kind));
            }
        }

        if (data.itemSpecific != null) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                SpecificEntry specific = entry.getValue();
                if (!hasAnimationPayload(specific.customAnimation, specific.customItemAnimations)) {
                    continue;
                }
                class_2960 itemId = resolveSpecificItemId(entry.getKey());
                if (itemId == null) {
                    continue;
                }

                // The kind is taken from an explicit "kind" field, matched case-insensitively, and
                // otherwise from the item registry. An id the registry doesn't hold gives null and
                // lands in its own specific slot below.
                VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(specific.kind);
                if (kind == null) {
                    kind = resolveKindForItem(itemId);
                }

                // Items with a known kind are merged into that kind's slot instead of getting their own.
                if (kind != null) {
                    // Effectively final copy, so the lambda and payload can capture it.
                    VanillaFirstPersonItemLayer.ToolKind resolvedKind = kind;
                    String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
                    MixSlotDef slot = catalog.slots.computeIfAbsent(kindSlotId, key -> {
                        MixSlotDef def = new MixSlotDef();
                        def.slotId = key;
                        def.type = MixSlotType.KIND;
                        def.kind = resolvedKind;
                        def.label = prettySlotLabel(resolvedKind.name());
                        return def;
                    });
                    // Items are listed as merged even when only "punchy_default" offers them.
                    slot.mergedSpecificItems.add(itemId);
                    if (!"punchy_default".equals(optionId)) {
                        slot.optionOrder.add(optionId);
                        slot.resourceOrderOption = optionId;
                        slot.optionSpecificPayloads
                            .computeIfAbsent(optionId, key -> new LinkedHashMap<>())
                            .put(itemId, payloadFromSpecific(specific, resolvedKind));
                    }
                    continue;
                }

                String slotId = "specific:" + itemId;
                MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                    MixSlotDef def = new MixSlotDef();
                    def.slotId = key;
                    def.type = MixSlotType.SPECIFIC;
                    def.itemId = itemId;
                    def.label = "Item Specific: " + itemId;
                    return def;
                });
                if (!"punchy_default".equals(optionId)) {
                    slot.optionOrder.add(optionId);
                    slot.resourceOrderOption = optionId;
                    // Specific slots carry no kind in their payload.
                    slot.optionPayloads.put(optionId, payloadFromSpecific(specific, null));
                }
            }
        }
    }

    private static boolean hasAnimationPayload(List<CustomAnimationEntry> customAnimation, List<CustomAnimationEntry> customItemAnimations) {
        return (customAnimation != null && !customAnimation.isEmpty())
                || (customItemAnimations != null && !customItemAnimations.isEmpty());
    }

    private static MixSlotPayload payloadFromGroup(GroupEntry entry, VanillaFirstPersonItemLayer.ToolKind kind) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.customAnimation = copyCustomAnimationList(entry.customAnimation);
        payload.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations);
        return payload;
    }

    private static MixSlotPayload payloadFromEmptyHand(EmptyHandEntry entry, VanillaFirstPersonItemLayer.ToolKind kind) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.customAnimation = copyCustomAnimationList(entry.customAnimation);
        payload.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations);
        return payload;
    }

    private static MixSlotPayload payloadFromSpecific(SpecificEntry entry, VanillaFirstPersonItemLayer.ToolKind kind) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.customAnimation = copyCustomAnimationList(entry.customAnimation);
        payload.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations);
        return payload;
    }

    /**
     * This is a shallow copy. The entries themselves are shared with the source.
     */
    private static List<CustomAnimationEntry> copyCustomAnimationList(List<CustomAnimationEntry> input) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        return new ArrayList<>(input);
    }

    /**
     * "EMPTY_HAND" becomes "Empty Hand". Empty pieces from doubled underscores are skipped.
     */
    private static String prettySlotLabel(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Trimmed and case-insensitive. Unknown names give null rather than throwing.
     */
    private static VanillaFirstPersonItemLayer.ToolKind parseToolKind(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static VanillaFirstPersonItemLayer.ToolKind resolveKindForItem(class_2960 itemId) {
        if (itemId == null) {
            return null;
        }
        class_1792 item = class_7923.field_41178.method_17966(itemId).orElse(null);
        if (item == null) {
            return null;
        }
        // INGREDIENT is passed as the resolver's fallback kind.
        return ToolKindResolver.resolveItemKind(new class_1799(item), VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    // Built-in packs map to the default option; every other pack id becomes "pack:<id>".
    private static String normalizeMixOption(String packId) {
        if (packId == null || packId.isBlank()) {
            return "punchy_default";
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        if ("punchy_default".equals(normalized)) {
            return "punchy_default";
        }
        if (normalized.startsWith("pack:")) {
            normalized = normalized.substring("pack:".length());
        }
        if ("vanilla".equals(normalized) || "punchy".equals(normalized) || "mod_resources".equals(normalized)) {
            return "punchy_default";
        }
        return "pack:" + normalized;
    }
    /**
     * Precedence: an explicit "punchy_default" wins, then a stored option the slot offers, then
     * resourceOrderOption, then the default. A stored option no longer offered falls back quietly.
     */
    private static String resolveSelectedOption(MixSlotDef slot) {
        if (slot == null) {
            return "punchy_default";
        }
        String rawSelected = PunchyConfig.getAnimationPackSelection(slot.slotId);
        if (rawSelected == null || rawSelected.isBlank()) {
            if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
                return slot.resourceOrderOption;
            }
            return "punchy_default";
        }
        String selected = normalizeMixOption(rawSelected);
        if ("punchy_default".equals(selected)) {
            return "punchy_default";
        }
        if (selected != null && slot.optionOrder.contains(selected)) {
            return selected;
        }
        if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
            return slot.resourceOrderOption;
        }
        return "punchy_default";
    }

    /**
     * A per-type selection is kept only when the slot offers it and its payload has that type.
     * Otherwise the default is used, not the main selection.
     */
    private static String resolveSelectedTypeOption(MixSlotDef slot, String normalizedType, String selectedMain) {
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }
        String selected = normalizeMixOption(PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType));
        if (selected == null || selected.isBlank()) {
            return selectedMain == null || selectedMain.isBlank() ? "punchy_default" : selectedMain;
        }
        if ("punchy_default".equals(selected)) {
            return "punchy_default";
        }
        if (slot.optionOrder.contains(selected) && payloadHasType(slot.optionPayloads.get(selected), normalizedType)) {
            return selected;
        }
        return "punchy_default";
    }

    /**
     * Picks which option supplies one animation type. An explicit option is used only if its
     * entries have the type, then the main selection if it has the type, then the fallback search.
     */
    private static String resolveSelectedAnimationTypeOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            List<CustomAnimationEntry> baselineEntries,
            Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || normalizedType == null || entriesForOption == null) {
            return "punchy_default";
        }

        // baselineEntries are the "punchy_default" animations. Choosing the default is honoured
        // only when they contain the type.
        boolean baselineHasType = listHasType(baselineEntries, normalizedType);
        boolean mainHasType = selectedMain != null
                && !selectedMain.isBlank()
                && listHasType(entriesForOption.apply(selectedMain), normalizedType);
        String selected = normalizeMixOption(PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType));
        if (selected == null || selected.isBlank()) {
            if (mainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, entriesForOption);
        }

        if ("punchy_default".equals(selected)) {
            if (baselineHasType) {
                return "punchy_default";
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, entriesForOption);
        }

        if (slot.optionOrder.contains(selected) && listHasType(entriesForOption.apply(selected), normalizedType)) {
            return selected;
        }
        if (mainHasType && selectedMain != null && !selectedMain.isBlank()) {
            return selectedMain;
        }
        return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, entriesForOption);
    }
}
