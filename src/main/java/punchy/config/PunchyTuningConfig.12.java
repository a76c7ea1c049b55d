package punchy.config;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7923;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    /**
     * Each name is read as compat/<name>.json in the punchy namespace and copied to <name>.json in
     * the compat directory.
     */
    private static final String[] BUNDLED_COMPAT_PROFILES = {
        "items_compat"
    };

    public static final class SideSet {
        /**
         * Either side may be null. A null side means not set and never clears a value during
         * merging.
         */
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        /**
         * Map fields start empty. The SideSet, EmptyHandEntry and customGroups fields start null,
         * which the merge methods read as not set.
         */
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

    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    private static boolean groupEntryMatchesItem(Data data, String groupKey, String itemKey, class_2960 itemId) {
        if (groupKey == null || itemKey == null || itemId == null) {
            return false;
        }
        List<String> customGroupItems = resolveCustomGroupItems(data != null ? data.customGroups : null, groupKey);
        // Custom groups are checked before ToolKind groups. Group names compare
        // case-insensitively, but item keys must match exactly.
        if (customGroupItems != null && customGroupItems.contains(itemKey)) {
            return true;
        }
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for unknown names. A
            // group key that is neither a custom group nor an exact ToolKind constant name
            // therefore matches nothing.
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(groupKey);
            class_1792 item = (class_1792) class_7923.field_41178.method_17966(itemId).orElse(class_1802.field_8162);
            // An id missing from the registry falls back to field_8162, which is treated as no
            // match. This means field_8162 itself can never match a ToolKind group.
            if (item == class_1802.field_8162) {
                return false;
            }
            class_1799 stack = new class_1799(item);
            VanillaFirstPersonItemLayer.ToolKind resolvedKind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            return resolvedKind == kind;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static List<String> resolveCustomGroupItems(List<CustomGroupDefinition> customGroups, String name) {
        if (customGroups == null || customGroups.isEmpty() || name == null) {
            return null;
        }
        // The first entry whose name matches case-insensitively wins. Entries with a null name or
        // item list are skipped, and null means no such group.
        for (CustomGroupDefinition entry : customGroups) {
            if (entry == null || entry.name == null || entry.items == null) {
                continue;
            }
            if (entry.name.equalsIgnoreCase(name)) {
                return entry.items;
            }
        }
        return null;
    }

    private static boolean hasSideSetData(SideSet set) {
        // True when at least one side is set.
        return set != null && (set.right != null || set.left != null);
    }

    private static List<CustomGroupDefinition> mergeCustomGroupsPreferBase(List<CustomGroupDefinition> base, List<CustomGroupDefinition> overlay) {
        // Base wins on a case-insensitive name collision. Unnamed overlay entries are always
        // appended, and among same-named overlay entries only the first is kept. The base list is
        // mutated and returned.
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        if (base == null) {
            base = new ArrayList<>();
        }
        Set<String> knownNames = new HashSet<>();
        for (CustomGroupDefinition entry : base) {
            if (entry == null || entry.name == null || entry.name.isBlank()) {
                continue;
            }
            knownNames.add(entry.name.toLowerCase(Locale.ROOT));
        }
        for (CustomGroupDefinition entry : overlay) {
            if (entry == null) {
                continue;
            }
            if (entry.name == null || entry.name.isBlank()) {
                base.add(entry);
                continue;
            }
            String key = entry.name.toLowerCase(Locale.ROOT);
            if (knownNames.add(key)) {
                base.add(entry);
            }
        }
        return base;
    }

    private static Data mergeData(Data base, Data overlay) {
        // Fields of base are overwritten in place and base is returned. When base is null, the
        // overlay object itself becomes the result.
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        base.globalItem = mergeSideSet(base.globalItem, overlay.globalItem);
        base.globalArm = mergeSideSet(base.globalArm, overlay.globalArm);
        base.emptyHand = mergeEmptyHand(base.emptyHand, overlay.emptyHand);
        base.item = mergeGroupEntryMap(base.item, overlay.item);
        base.armMesh = mergeSideSetMap(base.armMesh, overlay.armMesh);
        base.chestProxy = mergePoseMap(base.chestProxy, overlay.chestProxy);
        base.fluidProxy = mergePoseMap(base.fluidProxy, overlay.fluidProxy);
        base.enchantParticleProxy = mergePoseMap(base.enchantParticleProxy, overlay.enchantParticleProxy);
        base.paddleProxy = mergePoseMap(base.paddleProxy, overlay.paddleProxy);
        base.fishingLineProxy = mergePoseMap(base.fishingLineProxy, overlay.fishingLineProxy);
        base.itemSpecific = mergeSpecificMap(base.itemSpecific, overlay.itemSpecific);
        // All overlay groups are appended, including names base already has.
        // resolveCustomGroupItems returns the first case-insensitive match, so a base definition
        // shadows a later one with the same name.
        if (overlay.customGroups != null && !overlay.customGroups.isEmpty()) {
            if (base.customGroups == null) {
                base.customGroups = new ArrayList<>();
            }
            base.customGroups.addAll(overlay.customGroups);
        }
        return base;
    }

    private static SideSet mergeSideSet(SideSet base, SideSet overlay) {
        // Sides merge independently: a non-null overlay side replaces that side, and a null side
        // keeps the base one. An overlay with both sides null leaves base untouched, even when
        // base is null.
        if (overlay == null || (overlay.right == null && overlay.left == null)) {
            return base;
        }
        if (base == null) {
            base = new SideSet();
        }
        if (overlay.right != null) {
            base.right = overlay.right;
        }
        if (overlay.left != null) {
            base.left = overlay.left;
        }
        return base;
    }

    private static EmptyHandEntry mergeEmptyHand(EmptyHandEntry base, EmptyHandEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            base = new EmptyHandEntry();
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
        // A JSON null physics does not clear the base value. Boxed flags override only when
        // non-null, and the animation fields only when non-null and non-empty.
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            base.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            base.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            base.keepArmTuningR = overlay.keepArmTuningR;
        }
        base.armTransforms = mergeSideSet(base.armTransforms, overlay.armTransforms);
        if (overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if (overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SideSet> mergeSideSetMap(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        if (base == null) {
            base = new HashMap<>();
        }
        // Each key's SideSet replaces the base one whole, unlike item entries, which merge per
        // side. Null keys and values are skipped.
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            base.put(entry.getKey(), entry.getValue());
        }
        return base;
    }

    private static Map<String, Pose> mergePoseMap(Map<String, Pose> base, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        if (base == null) {
            base = new HashMap<>();
        }
        // Poses are replaced whole per key. Null keys and values are skipped.
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            base.put(entry.getKey(), entry.getValue());
        }
        return base;
    }

    private static Map<String, GroupEntry> mergeGroupEntryMap(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        if (base == null) {
            base = new HashMap<>();
        }
        for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // Entries sharing a key are merged field by field rather than replaced.
            GroupEntry merged = mergeGroupEntry(base.get(entry.getKey()), entry.getValue());
            base.put(entry.getKey(), merged);
        }
        return base;
    }

    private static GroupEntry mergeGroupEntry(GroupEntry base, GroupEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        // Top-level right/left are folded into transforms when transforms is absent.
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            // This writes into the overlay object itself, and only when a base entry exists. An
            // overlay entry stored without a base keeps its top-level right and left unfolded.
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSet(base.armTransforms, overlay.armTransforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            base.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            base.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            base.keepArmTuningR = overlay.keepArmTuningR;
        }
        if (overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if (overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        return base;
    }

    private static Map<String, SpecificEntry> mergeSpecificMap(Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        if (base == null) {
            base = new HashMap<>();
        }
        for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            SpecificEntry merged = mergeSpecificEntry(base.get(entry.getKey()), entry.getValue());
            base.put(entry.getKey(), merged);
        }
        return base;
    }

    private static SpecificEntry mergeSpecificEntry(SpecificEntry base, SpecificEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        // Each field overrides only when the overlay sets it. transforms and armTransforms merge
        // per side at the end.
        if (overlay.kind != null) {
            base.kind = overlay.kind;
        }
        if (overlay.armKind != null) {
            base.armKind = overlay.armKind;
        }
        if (overlay.renamed != null) {
            base.renamed = overlay.renamed;
        }
        if (overlay.model != null) {
            base.model = overlay.model;
        }
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            base.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            base.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            base.keepArmTuningR = overlay.keepArmTuningR;
        }
        if (overlay.animation != null && !overlay.animation.isEmpty()) {
            base.animation = overlay.animation;
        }
        if (overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if (overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSet(base.armTransforms, overlay.armTransforms);
        return base;
    }

    private static class_2960 resolveSpecificItemId(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }
        String trimmed = rawKey.trim();
        // The whole trimmed key is tried first. Separators are looked for only when this returns
        // null.
        class_2960 direct = class_2960.method_12829(trimmed);
        if (direct != null) {
            return direct;
        }
        // Keys may carry a suffix after '#', '|' or '@'; the id is the part before the first of them.
        int cut = -1;
        int hash = trimmed.indexOf('#');
        int pipe = trimmed.indexOf('|');
        int at = trimmed.indexOf('@');
        // A separator at index 0 is ignored, so "#x" gives no cut. With "a:b|c@d", pipe is 3 and
        // at is 5, so cut is 3 and "a:b" is parsed.
        if (hash > 0) {
            cut = hash;
        }
        if (pipe > 0 && (cut < 0 || pipe < cut)) {
            cut = pipe;
        }
        if (at > 0 && (cut < 0 || at < cut)) {
            cut = at;
        }
        if (cut <= 0) {
            return null;
        }
        return class_2960.method_12829(trimmed.substring(0, cut).trim());
    }

    private static boolean specificKeyTargetsItem(String rawKey, class_2960 itemId) {
        if (itemId == null) {
            return false;
        }
        class_2960 parsed = resolveSpecificItemId(rawKey);
        // A match needs the key, after any suffix is cut, to parse to an id equal to itemId.
        return parsed != null && parsed.equals(itemId);
    }

    private static Data finalizeCompatData(String profile, Data data) {
        return data;
    }

    private static Path getCompatDirectory() {
        Path configDir = getConfigDirectory();
        return configDir.resolve("minecraft/punchy/compat");
    }

    private static void resetAllTunings() {
        ToolTuning.resetDefaults();
        ArmToolTuning.resetDefaults();
        ArmMeshTuning.resetDefaults();
        // Chest and fluid kinds are reset once each. Enchant particle, paddle and fishing line
        // kinds are reset for both values of the boolean argument.
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.reset(kind);
        }
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.reset(kind);
        }
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.reset(kind, false);
            EnchantParticleProxyTuning.reset(kind, true);
        }
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.reset(kind, false);
            PaddleProxyTuning.reset(kind, true);
        }
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.reset(kind, false);
            FishingLineProxyTuning.reset(kind, true);
        }
    }

    private static Path getConfigDirectory() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            return client.field_1697.toPath().resolve("config");
        }
        // Without a client instance, this path is relative to the process working directory.
        return Path.of("config");
    }

    private static void installBundledCompatProfiles() {
        for (String profile : BUNDLED_COMPAT_PROFILES) {
            copyBundledCompatProfile(profile);
        }
    }

    private static void copyBundledCompatProfile(String profile) {
        // Any lookup or IO failure ends in the empty catch with no file written.
        // try-with-resources still closes the stream.
        try (InputStream stream = openBundledCompatStream(profile)) {
            // A null stream returns before the compat directory is created, so a profile with no
            // bundled resource leaves the file system unchanged.
            if (stream == null) return;

            Path compatDir = getCompatDirectory();
            Files.createDirectories(compatDir);

            Path target = compatDir.resolve(profile + ".json");
            // REPLACE_EXISTING rewrites the file on every install, so edits to a bundled profile's
            // copy in the compat directory do not survive the next install.
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
        }
    }

    private static InputStream openBundledCompatStream(String profile) {
        class_2960 id = class_2960.method_60655("punchy", "compat/" + profile + ".json");
        class_310 client = class_310.method_1551();
        // The resource manager is asked first. If there is no client, the resource is absent or
        // the lookup throws, the classpath copy under the same assets path is used. The caller
        // closes the returned stream.
        if (client != null) {
            try {
                Optional<class_3298> resource = client.method_1478().method_14486(id);
                if (resource.isPresent()) {
                    return resource.get().method_14482();
                }
            } catch (Exception e) {
            }
        }
        return PunchyTuningConfig.class.getResourceAsStream("/assets/punchy/compat/" + profile + ".json");
    }
}
