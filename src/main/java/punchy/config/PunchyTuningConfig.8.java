package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import punchy.client.render.ToolTuning;

public final class PunchyTuningConfig {

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        public Map<String, SideSet> armMesh = new HashMap<>();
        // Global ("All items/arms") transform tabs
        public SideSet globalItem;   // Global items tab
        public SideSet globalArm;    // Global arms tab
        public EmptyHandEntry emptyHand;
        // Proxy transforms
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>(); // enchantment particles
        // Paddle proxies
        public Map<String, Pose> paddleProxy = new HashMap<>();
        // Fishing line proxies
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        // Per-item specific entries
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        /**
         * Entries with a null name or a null items list are ignored when the overlay is applied.
         */
        public List<CustomGroupDefinition> customGroups; // User-defined item groups
    }
    
    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A single compat JSON found in one pack. The three ints are the sort keys used by
     * collectCompatResourceEntries.
     */
    private static final class CompatResourceEntry {
        final class_2960 id;
        final String profile;
        final class_3298 resource;
        final int packPriority;
        final int discoveryOrder;
        final int stackOrder;

        CompatResourceEntry(class_2960 id, String profile, class_3298 resource, int packPriority, int discoveryOrder, int stackOrder) {
            this.id = id;
            this.profile = profile;
            this.resource = resource;
            this.packPriority = packPriority;
            this.discoveryOrder = discoveryOrder;
            this.stackOrder = stackOrder;
        }
    }

    /**
     * The state that saved data is compared against. While this is null, nothing is stripped as
     * redundant.
     */
    private static Data BASELINE_STATE;
    /**
     * Set only for the duration of applyData inside applyCompatOverlays.
     */
    private static boolean APPLYING_COMPAT_OVERLAY;

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();

    private static final class MixCatalog {
        /**
         * A LinkedHashMap keeps slots in the order they were added.
         */
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    private static MixCatalog MIX_CATALOG = new MixCatalog();

    private static SpecificEntry copySpecificEntryForProfile(SpecificEntry src) {
        if (src == null) return null;
        SpecificEntry copy = new SpecificEntry();
        copy.kind = src.kind;
        copy.armKind = src.armKind;
        copy.renamed = src.renamed;
        copy.model = src.model;
        copy.customModelData = src.customModelData;
        copy.animation = src.animation;
        copy.customAnimation = src.customAnimation;
        copy.customItemAnimations = src.customItemAnimations;
        // JSON-shaped fields go through copyJson. Fields assigned directly, such as
        // customItemAnimations, leave the copy sharing those objects with src.
        copy.particleEmitters = copyJson(src.particleEmitters);
        copy.particle = copyJson(src.particle);
        copy.particles = copyJson(src.particles);
        copy.particleEffects = copyJson(src.particleEffects);
        copy.particleEmission = copyJson(src.particleEmission);
        copy.betterCombat = src.betterCombat;
        copy.physics = copyJson(src.physics);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;
        copy.transforms = copySideSet(src.transforms);
        copy.armTransforms = copySideSet(src.armTransforms);
        return copy;
    }

    private static ToolTuning.Profile copyToolProfile(ToolTuning.Profile src) {
        if (src == null) return null;
        ToolTuning.Profile copy = new ToolTuning.Profile(src.scale, src.offX, src.offY, src.offZ,
            src.rotX, src.rotY, src.rotZ, src.pivotX, src.pivotY, src.pivotZ, src.physicsMode);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        // physicsSettings is copied only when present. Otherwise the profile built by the
        // constructor keeps whatever default it sets.
        if (src.physicsSettings != null) {
            copy.physicsSettings = src.physicsSettings.copy();
        }
        return copy;
    }

    /**
     * Returns null when the pose matches the base, so unchanged poses are not written. With no
     * base, the current pose is always copied.
     */
    private static Pose diffPose(Pose current, Pose base) {
        if (current == null) return null;
        if (base != null && poseEquals(current, base)) return null;
        return copyPose(current);
    }

    private static Pose copyPose(Pose src) {
        if (src == null) return null;
        Pose copy = new Pose(
            src.scale,
            src.offX, src.offY, src.offZ,
            src.rotX, src.rotY, src.rotZ,
            src.pivotX, src.pivotY, src.pivotZ,
            src.physics);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;
        return copy;
    }

    private static SideSet copySideSet(SideSet src) {
        if (src == null) return null;
        SideSet copy = new SideSet();
        copy.right = copyPose(src.right);
        copy.left = copyPose(src.left);
        // A side set with neither side present collapses to null, so it is dropped like an absent
        // one.
        if (copy.right == null && copy.left == null) return null;
        return copy;
    }

    private static boolean poseEquals(Pose a, Pose b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return nearlyEqual(a.scale, b.scale)
            && nearlyEqual(a.offX, b.offX)
            && nearlyEqual(a.offY, b.offY)
            && nearlyEqual(a.offZ, b.offZ)
            && nearlyEqual(a.rotX, b.rotX)
            && nearlyEqual(a.rotY, b.rotY)
            && nearlyEqual(a.rotZ, b.rotZ)
            && nearlyEqual(a.pivotX, b.pivotX)
            && nearlyEqual(a.pivotY, b.pivotY)
            && nearlyEqual(a.pivotZ, b.pivotZ)
            && Objects.equals(a.physics, b.physics)
            && Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
            && Objects.equals(a.keepArmTuning, b.keepArmTuning)
            && Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
            && Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
            && Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    private static boolean nearlyEqual(float a, float b) {
        // The tolerance is absolute, not relative. 1.0000005 equals 1.0, but near 1000 a float
        // step is about 6e-5, so any difference there counts as unequal.
        return Math.abs(a - b) <= 1.0e-6f;
    }

    private static Boolean resolveSideKeepArmTuning(Boolean common, Boolean sideSpecific) {
        // A side-specific value overrides the common one, and null on the side falls back to
        // common.
        return sideSpecific != null ? sideSpecific : common;
    }

    private static void pruneEmptyCollections(Data data) {
        // Empty maps are nulled because Gson omits null fields, which keeps saved files limited to
        // real overrides.
        if (data.item != null && data.item.isEmpty()) data.item = null;
        if (data.armMesh != null && data.armMesh.isEmpty()) data.armMesh = null;
        if (data.chestProxy != null && data.chestProxy.isEmpty()) data.chestProxy = null;
        if (data.fluidProxy != null && data.fluidProxy.isEmpty()) data.fluidProxy = null;
        if (data.enchantParticleProxy != null && data.enchantParticleProxy.isEmpty()) data.enchantParticleProxy = null;
        if (data.paddleProxy != null && data.paddleProxy.isEmpty()) data.paddleProxy = null;
        if (data.fishingLineProxy != null && data.fishingLineProxy.isEmpty()) data.fishingLineProxy = null;
        if (data.itemSpecific != null && data.itemSpecific.isEmpty()) data.itemSpecific = null;
    }

    private static boolean isSideSetEqual(SideSet a, SideSet b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return poseEquals(a.right, b.right) && poseEquals(a.left, b.left);
    }

    private static boolean isGroupEntryEqual(GroupEntry a, GroupEntry b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return isSideSetEqual(a.transforms, b.transforms) 
            && isSideSetEqual(a.armTransforms, b.armTransforms)
            && Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
            && Objects.equals(a.keepArmTuning, b.keepArmTuning)
            && Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
            && Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
            && Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    private static boolean isDataEmpty(Data data) {
        if (data == null) return true;
        boolean globalsEmpty = (data.globalItem == null || (data.globalItem.right == null && data.globalItem.left == null))
            && (data.globalArm == null || (data.globalArm.right == null && data.globalArm.left == null));
        boolean mapsEmpty = (data.item == null || data.item.isEmpty())
            && (data.itemSpecific == null || data.itemSpecific.isEmpty())
            && (data.chestProxy == null || data.chestProxy.isEmpty())
            && (data.fluidProxy == null || data.fluidProxy.isEmpty())
            && (data.enchantParticleProxy == null || data.enchantParticleProxy.isEmpty())
            && (data.paddleProxy == null || data.paddleProxy.isEmpty())
            && (data.fishingLineProxy == null || data.fishingLineProxy.isEmpty());
        return globalsEmpty && mapsEmpty;
    }

    private static void stripRedundantEntries(Data data) {
        // Stripping needs a baseline. Without one, data is left untouched.
        if (data == null || BASELINE_STATE == null) return;

        if (isSideSetEqual(data.globalItem, BASELINE_STATE.globalItem)) data.globalItem = null;
        if (isSideSetEqual(data.globalArm, BASELINE_STATE.globalArm)) data.globalArm = null;

        if (data.item != null) {
            Map<String, GroupEntry> base = BASELINE_STATE.item;
            // A key that is missing from the baseline is compared against null. Such an entry is
            // therefore kept unless its own value is null.
            data.item.entrySet().removeIf(e -> isGroupEntryEqual(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (data.item.isEmpty()) data.item = null;
        }
        if (data.armMesh != null) {
            Map<String, SideSet> base = BASELINE_STATE.armMesh;
            data.armMesh.entrySet().removeIf(e -> isSideSetEqual(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (data.armMesh.isEmpty()) data.armMesh = null;
        }
        if (data.chestProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.chestProxy;
            data.chestProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (data.chestProxy.isEmpty()) data.chestProxy = null;
        }
        if (data.fluidProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fluidProxy;
            data.fluidProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (data.fluidProxy.isEmpty()) data.fluidProxy = null;
        }
        if (data.enchantParticleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.enchantParticleProxy;
            data.enchantParticleProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (data.enchantParticleProxy.isEmpty()) data.enchantParticleProxy = null;
        }
        if (data.paddleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.paddleProxy;
            data.paddleProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (data.paddleProxy.isEmpty()) data.paddleProxy = null;
        }
        if (data.fishingLineProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fishingLineProxy;
            data.fishingLineProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (data.fishingLineProxy.isEmpty()) data.fishingLineProxy = null;
        }
        if (data.itemSpecific != null) {
            Map<String, SpecificEntry> baseSpecific = BASELINE_STATE.itemSpecific;
            // Only the fields compared below decide whether a specific entry is redundant. Other
            // fields, such as particles, physics, model and animations, do not affect whether it
            // is dropped.
            data.itemSpecific.entrySet().removeIf(e -> {
                SpecificEntry base = baseSpecific != null ? baseSpecific.get(e.getKey()) : null;
                boolean kindMatches = Objects.equals(e.getValue().kind, base != null ? base.kind : null);
                boolean armKindMatches = Objects.equals(e.getValue().armKind, base != null ? base.armKind : null);
                boolean renamedMatches = Objects.equals(e.getValue().renamed, base != null ? base.renamed : null);
                boolean disableSprintTiltMatches = Objects.equals(e.getValue().disableSprintLateralTilt, base != null ? base.disableSprintLateralTilt : null);
                boolean keepArmTuningMatches = Objects.equals(e.getValue().keepArmTuning, base != null ? base.keepArmTuning : null);
                boolean keepTriggerArmTuningMatches = Objects.equals(e.getValue().keepTriggerArmTuning, base != null ? base.keepTriggerArmTuning : null);
                boolean keepArmTuningLeftMatches = Objects.equals(e.getValue().keepArmTuningL, base != null ? base.keepArmTuningL : null);
                boolean keepArmTuningRightMatches = Objects.equals(e.getValue().keepArmTuningR, base != null ? base.keepArmTuningR : null);
                boolean transformsMatch = isSideSetEqual(e.getValue().transforms, base != null ? base.transforms : null);
                boolean armTransformsMatch = isSideSetEqual(e.getValue().armTransforms, base != null ? base.armTransforms : null);
                return kindMatches && armKindMatches && renamedMatches && disableSprintTiltMatches
                    && keepArmTuningMatches && keepTriggerArmTuningMatches
                    && keepArmTuningLeftMatches && keepArmTuningRightMatches
                    && transformsMatch && armTransformsMatch;
            });
            if (data.itemSpecific.isEmpty()) data.itemSpecific = null;
        }

        // Maps that were emptied become null, so Gson leaves them out of the written file.
        pruneEmptyCollections(data);
    }

    /**
     * The config file is overwritten in full. Write failures are swallowed, so a failed save
     * leaves no trace.
     */
    private static void saveData(Data d) {
        File f = getFile();
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            GSON.toJson(d, w);
        } catch (Exception ignored) {}
    }

    private static void saveCompatData(String profile, Data data) {
        Path compatDir = getCompatDirectory();
        try {
            Files.createDirectories(compatDir);
            // The profile name becomes the file name directly, for example "items_compat" becomes
            // items_compat.json.
            Path target = compatDir.resolve(profile + ".json");
            try (FileWriter writer = new FileWriter(target.toFile())) {
                GSON.toJson(data, writer);
            }
            // Mirroring runs only after the write completes. Any exception before this point skips
            // it.
            mirrorCompatResource(profile, target);
        } catch (Exception ignored) {
        }
    }

    private static void mirrorCompatResource(String profile, Path source) {
        // Only the "items_compat" profile is mirrored, and only when the working directory
        // contains a src folder.
        if (!"items_compat".equals(profile) || source == null) return;
        try {
            Path workspace = Path.of("").toAbsolutePath();
            Path srcRoot = workspace.resolve("src");
            if (!Files.exists(srcRoot)) return;
            Path compatDir = srcRoot.resolve("main")
                .resolve("resources")
                .resolve("assets")
                .resolve("minecraft")
                .resolve("punchy")
                .resolve("compat");
            Files.createDirectories(compatDir);
            Path dest = compatDir.resolve(source.getFileName());
            // An existing copy in the resources tree is replaced.
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    private static void applyCompatOverlays(class_3300 resourceManager) {
        installBundledCompatProfiles();
        Set<String> profiles = discoverCompatProfilesFromResourcePacks(resourceManager);
        // The mix catalog is rebuilt or cleared before the empty-profile return. Because of that,
        // turning mixing off clears animation pack selections even when no compat profiles exist.
        if (isMixThePacksEnabled()) {
            MIX_CATALOG = buildMixCatalog(resourceManager, profiles);
        } else {
            MIX_CATALOG = new MixCatalog();
            PunchyConfig.clearAnimationPackSelections();
        }
        if (profiles.isEmpty()) {
            return;
        }
        Data mergedCompat = buildMergedCompatOverlay(resourceManager);
        if (mergedCompat == null) {
            return;
        }
        if (mergedCompat.customGroups != null) {
            // Groups are keyed by name, so a later definition with the same name replaces an
            // earlier one.
            for (CustomGroupDefinition g : mergedCompat.customGroups) {
                if (g.name != null && g.items != null) {
                    REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                }
            }
        }
        // Flag the overlay application so other code can tell it apart from user edits
        APPLYING_COMPAT_OVERLAY = true;
        // The finally block resets the flag even if applyData throws, so later edits are not
        // treated as overlay work.
        try {
            applyData(mergedCompat);
        } finally {
            APPLYING_COMPAT_OVERLAY = false;
        }
        // Mix selections are applied after the merged overlay so that they layer on top of it.
        if (isMixThePacksEnabled()) {
            applyMixSelections();
        }
    }

    private static Data buildMergedCompatOverlay(class_3300 resourceManager) {
        List<CompatResourceEntry> entries = collectCompatResourceEntries(resourceManager);
        if (entries.isEmpty()) {
            return null;
        }

        // Entries are ordered with the preferred resource first for each identifier.
        Data merged = null;
        for (CompatResourceEntry entry : entries) {
            Data data = readCompatResource(entry.resource);
            // Unreadable resources are skipped rather than aborting the merge. If none can be
            // read, merged stays null.
            if (data == null) {
                continue;
            }
            // Because merged is passed as the base, values already merged from earlier,
            // higher-ranked entries are preferred. Each parsed resource is copied before it is
            // merged.
            merged = mergeDataPreferBase(merged, copyData(data));
        }
        return finalizeCompatData("resourcepacks", merged);
    }

    private static List<CompatResourceEntry> collectCompatResourceEntries(class_3300 resourceManager) {
        Map<class_2960, String> compatResources = discoverCompatResourceIds(resourceManager);
        if (compatResources.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> packPriorities = resolveCompatPackPriorities(resourceManager, compatResources.keySet());
        List<CompatResourceEntry> entries = new ArrayList<>();
        // Fallback priorities start one above the highest resolved priority. For example, resolved
        // {0, 3} start the counter at 4, and no resolved priorities start it at 0. Under the
        // descending sort these fallback entries come before every resolved pack.
        AtomicInteger nextFallbackPriority = new AtomicInteger(
            packPriorities.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1
        );

        int discoveryOrder = 0;
        for (Map.Entry<class_2960, String> compatEntry : compatResources.entrySet()) {
            class_2960 id = compatEntry.getKey();
            String profile = compatEntry.getValue();
            List<class_3298> stack = tryGetResourceStack(resourceManager, id);
            if (stack == null || stack.isEmpty()) {
                if (resourceManager != null) {
                    // The fallback listing searches the id's parent folder. For example,
                    // "punchy/compat/x.json" lists "punchy/compat", and a path with no '/' lists
                    // itself.
                    String searchPath = id.method_12832().contains("/")
                        ? id.method_12832().substring(0, id.method_12832().lastIndexOf('/'))
                        : id.method_12832();
                    Map<class_2960, List<class_3298>> stacks = tryListResourceStacks(resourceManager, searchPath);
                    if (stacks != null && !stacks.isEmpty()) {
                        stack = stacks.get(id);
                    }
                }
            }
            // As a last resort, a single resource is taken. It gets stackOrder 0, and
            // discoveryOrder still advances so later ids keep their relative order.
            if (stack == null || stack.isEmpty()) {
                try {
                    Optional<class_3298> resource = resourceManager.method_14486(id);
                    if (resource.isPresent()) {
                        class_3298 resolved = resource.get();
                        int packPriority = getOrAllocatePackPriority(packPriorities, resolved.method_14480(), nextFallbackPriority);
                        entries.add(new CompatResourceEntry(id, profile, resolved, packPriority, discoveryOrder, 0));
                    }
                } catch (Exception ignored) {
                }
                discoveryOrder++;
                continue;
            }
            int stackOrder = 0;
            // The stack is walked from its last element to its first, so the last resource in the
            // stack gets stackOrder 0 and sorts first when priority and discovery order tie.
            for (int i = stack.size() - 1; i >= 0; i--) {
                class_3298 resource = stack.get(i);
                if (resource == null) {
                    continue;
                }
                int packPriority = getOrAllocatePackPriority(packPriorities, resource.method_14480(), nextFallbackPriority);
                entries.add(new CompatResourceEntry(id, profile, resource, packPriority, discoveryOrder, stackOrder++));
            }
            discoveryOrder++;
        }

        // Order: higher packPriority first, then earlier discoveryOrder, then lower stackOrder,
        // then id text. buildMergedCompatOverlay relies on this order, because the first entry
        // read wins.
        entries.sort((a, b) -> {
            int byPriority = Integer.compare(b.packPriority, a.packPriority);
            if (byPriority != 0) {
                return byPriority;
            }
            int byDiscovery = Integer.compare(a.discoveryOrder, b.discoveryOrder);
            if (byDiscovery != 0) {
                return byDiscovery;
            }
            int byStackOrder = Integer.compare(a.stackOrder, b.stackOrder);
            if (byStackOrder != 0) {
                return byStackOrder;
            }
            return a.id.toString().compareTo(b.id.toString());
        });
        return entries;
    }

}
