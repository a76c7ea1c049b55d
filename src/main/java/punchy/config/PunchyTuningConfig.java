/*
 * Loads, applies, captures and saves the first-person tuning of items, arms, the arm mesh and the
 * chest, fluid, enchant-particle, paddle and fishing-line proxies, and builds the catalog that
 * lets animation slots take their data from a chosen resource pack. loadAndApply resets the
 * runtime tables, reads the bundled defaults and the user file into Data objects and pushes each
 * through applyData, records BASELINE_STATE, merges the compat JSON found in resource packs with
 * the highest-ranked pack winning, applies that, and then records INITIAL_STATE. captureCurrent
 * reads the runtime tables back into a Data, and the save methods write computeDelta results
 * against BASELINE_STATE, INITIAL_STATE or DEFAULTS_RESOURCE_STATE. REGISTRY_CUSTOM_GROUPS must be
 * filled before applyData runs, and applyData changes the Data it is given, so snapshots are kept
 * as Gson round-trip copies. mergeData lets the overlay win field by field, while the PreferBase
 * merges let the base win and only fill its gaps.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.awt.Desktop;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;
import punchy.Punchy;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Loads a parsed tuning Data into the runtime tuning tables. Steps run in a fixed order: custom
 * groups, global item, per-kind groups, empty hand, global arm, arm mesh, proxies, item-specific
 * entries, then one refresh. A later step overrides an earlier one wherever both touch the same
 * profile.
 *
 * Tuning settings read from compat resources, and the mix catalog that lets each animation slot
 * pick which resource pack supplies it.
 */
public final class PunchyTuningConfig {
    /**
     * No serializeNulls, so null fields such as an absent physics mode or unset Boolean flags are
     * left out of written JSON.
     * Pretty printing keeps the written tuning files readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Name of the user tuning file, which getFile places under config/punchy. loadAndApply reads
     * it after the defaults, and saveData overwrites it.
     */
    private static final String FILE_NAME = "punchy_tuning.json";
    /**
     * Bundled defaults resource, looked up through the resource manager first. When there is no
     * manager, or it has no such resource, loadDefaultsFromResource reads the classpath copy at
     * /assets/punchy/default_tuning.json instead.
     */
    private static final class_2960 DEFAULTS_ID = class_2960.method_60655("punchy", "default_tuning.json");
    /**
     * Resolved against the config directory, so compat files live in
     * config/minecraft/punchy/compat. saveCompatData writes there, and copyBundledCompatProfile
     * installs the bundled profiles there.
     */
    private static final String COMPAT_DIR_NAME = "minecraft/punchy/compat";
    /**
     * Tolerance used by nearlyEqual. Two floats count as equal when they differ by at most 1e-6,
     * so 0.25f and 0.2500005f compare equal in poseEquals and in the empty-hand arm check.
     */
    private static final float EPSILON = 1.0e-6f;
    /**
     * Profiles that installBundledCompatProfiles copies from the mod's resources into the compat
     * directory on every compat overlay pass, replacing any file of the same name there.
     */
    private static final String[] BUNDLED_COMPAT_PROFILES = new String[]{
        "items_compat"
    };
    /**
     * The only armMesh map key that applyData reads, captureCurrent writes and computeDelta
     * compares. Other keys in armMesh are carried along by the merges but never applied.
     */
    private static final String ARM_MESH_SIDE_KEY = "global";
    /**
     * Option id for the built-in data. normalizeMixOption maps blank ids and the vanilla, punchy
     * and mod_resources pack ids to it. The option-id lists put it first, and it is never stored
     * in MixSlotDef.optionOrder.
     */
    private static final String MIX_DEFAULT_OPTION_ID = "punchy_default";
    /**
     * The baseline excludes compat overlays; the initial snapshot is taken after them.
     * BASELINE_STATE is the reference for compat saves and for saveCurrentDeltaToFile.
     * INITIAL_STATE is the reference for session deltas. DEFAULTS_RESOURCE_STATE is the reference
     * for profile export.
     * Set by rememberBaseline from the live tuning state.
     * The state that saved data is compared against. While this is null, nothing is stripped as
     * redundant.
     */
    private static Data BASELINE_STATE;
    /**
     * Captured at the end of loadAndApply after the compat overlays, and replaced by
     * saveCurrentDeltaToFile with a copy of the state it wrote. saveCurrent and
     * buildProfileSaveData diff the live state against it.
     */
    private static Data INITIAL_STATE;
    /**
     * Deep copy of the bundled defaults, made before applyData runs on them, because applyData
     * rewrites parts of its input: it folds right and left into transforms and fills physics names
     * and flags into poses. It is null when no defaults resource was found, and the arm-base
     * helpers then use the identity profile.
     */
    private static Data DEFAULTS_RESOURCE_STATE;
    /**
     * True only while applyData runs on the merged compat overlay. The finally block in
     * applyCompatOverlays resets it even if applyData throws.
     */
    private static boolean APPLYING_COMPAT_OVERLAY;

    private PunchyTuningConfig() {}

    /**
     * Gate for pack mixing. While it returns false, getMixPackSlotIds returns an empty list, and
     * setMixPackSelection and getMixPreferredOptionForStack return early. applyCompatOverlays then
     * builds an empty catalog and clears the stored pack selections instead of calling
     * applyMixSelections.
     */
    private static boolean isMixThePacksEnabled() {
        return false;
    }

    /**
     * Returns the slot ids in catalog insertion order as a new list, so callers cannot change
     * MIX_CATALOG through it. The list is empty when mixing is off or when no compat data carried
     * animation lists.
     */
    public static List<String> getMixPackSlotIds() {
        if (!isMixThePacksEnabled()) {
            return List.of();
        }
        if (MIX_CATALOG.slots.isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(MIX_CATALOG.slots.keySet());
    }

    /**
     * Label shown for a slot. A null or blank id gives an empty string, and an id not in the
     * catalog echoes back unchanged. A SPECIFIC slot that is neither forced nor auto-used gets "
     * (Inherit Kind)" appended. That is the same case in which getMixPackSelectedOption reports
     * the kind slot's choice instead of the slot's own.
     */
    public static String getMixPackSlotLabel(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return "";
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return slotId;
        }
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            return slot.label + " (Inherit Kind)";
        }
        return slot.label;
    }

    /**
     * Returns punchy_default followed by the slot's pack options in first-seen order, e.g.
     * [punchy_default, pack:a, pack:b]. An unknown slot gives an empty list. The method does not
     * check isMixThePacksEnabled, but the catalog is empty while that returns false.
     */
    public static List<String> getMixPackSlotOptionIds(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        ids.add(MIX_DEFAULT_OPTION_ID);
        ids.addAll(slot.optionOrder);
        return ids;
    }

    /**
     * A SPECIFIC slot in inherit mode reports the selection of the kind slot its item resolves to,
     * or the default when no kind is found. Every other slot goes through resolveSelectedOption,
     * which falls back from the stored choice to the last recorded resource option.
     */
    public static String getMixPackSelectedOption(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            String inherited = resolveInheritedKindOption(slot);
            return inherited == null ? MIX_DEFAULT_OPTION_ID : inherited;
        }
        return resolveSelectedOption(slot);
    }

    /**
     * Stores a whole-slot pack choice and returns whether it was stored. The option is normalized
     * first, so "Pack:Foo" and "foo" both become "pack:foo". It must then be the default or one of
     * the slot's options. Anything else returns false and changes nothing.
     */
    public static boolean setMixPackSelection(String slotId, String optionId) {
        if (!isMixThePacksEnabled()) {
            return false;
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return false;
        }

        String normalized = normalizeMixOption(optionId);
        if (normalized == null) {
            return false;
        }
        if (!MIX_DEFAULT_OPTION_ID.equals(normalized) && !slot.optionOrder.contains(normalized)) {
            return false;
        }

        // A new main choice drops every per-type override for the slot, so each entry type follows
        // the new choice until it is set again.
        PunchyConfig.setAnimationPackSelection(slot.slotId, normalized);
        PunchyConfig.clearAnimationPackTypeSelections(slot.slotId);
        // For SPECIFIC slots, a non-default pick forces the slot to override its kind. Picking the
        // default turns forcing off, which returns the slot to inherit mode unless
        // shouldAutoUseSpecificSlot applies.
        if (slot.type == MixSlotType.SPECIFIC) {
            boolean force = !MIX_DEFAULT_OPTION_ID.equals(normalized);
            PunchyConfig.setMixSpecificForceOverride(slot.slotId, force);
        }
        return true;
    }

    /**
     * One side's transform in JSON form: scale, offsets, rotations, pivots, an optional physics
     * mode name and optional flags. The same shape serves item, arm, mesh and proxy profiles.
     * Converting to arm, mesh or proxy profiles keeps only scale, offsets and rotations.
     */
    public static final class Pose {
        public float scale;
        public float offX, offY, offZ;
        public float rotX, rotY, rotZ;
        public float pivotX, pivotY, pivotZ;
        /** null/absent = NONE (no physics). Otherwise a {@link ToolTuning.PhysicsMode} name. */
        public String physics;
        /** Inline per-profile sprint-tilt opt-out; see {@link ToolTuning.Profile#disableSprintLateralTilt}. */
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        /** Inline per-profile whole-arm suppression mode; see {@link ToolTuning.Profile#keepArmTuning}. */
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        /** Inline per-profile trigger-arm suppression; see {@link ToolTuning.Profile#keepTriggerArmTuning}. */
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {
            "keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"
        })
        public Boolean keepTriggerArmTuning;
        /** Optional per-side whole-arm suppression inputs normalized into {@link #keepArmTuning}. */
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;

        /**
         * Used by Gson when reading JSON poses. Any omitted number reads as 0, so a pose written
         * without scale gets scale 0, not 1.
         */
        public Pose() {}

        public Pose(float scale, float offX, float offY, float offZ,
                    float rotX, float rotY, float rotZ) {
            // The seven-value form leaves the pivot at 0,0,0 and the physics at null, which means
            // no physics.
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, 0f, 0f, 0f, null);
        }

        public Pose(float scale, float offX, float offY, float offZ,
                    float rotX, float rotY, float rotZ,
                    float pivotX, float pivotY, float pivotZ) {
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, null);
        }

        /**
         * Stores the values as given. All flag fields stay null, which the apply and merge code
         * reads as unset.
         */
        public Pose(float scale, float offX, float offY, float offZ,
                    float rotX, float rotY, float rotZ,
                    float pivotX, float pivotY, float pivotZ,
                    String physics) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.physics = physics;
        }

        /**
         * A mode of NONE or null becomes a null physics name, so Gson leaves physics out of the
         * written JSON. The three profile flags are copied as they are. keepArmTuningL and
         * keepArmTuningR are never set from a profile.
         */
        public static Pose fromTool(ToolTuning.Profile p) {
            String phys = (p.physicsMode == null || p.physicsMode == ToolTuning.PhysicsMode.NONE)
                    ? null : p.physicsMode.name();
            Pose pose = new Pose(p.scale, p.offX, p.offY, p.offZ,
                p.rotX, p.rotY, p.rotZ, p.pivotX, p.pivotY, p.pivotZ, phys);
            pose.disableSprintLateralTilt = p.disableSprintLateralTilt;
            pose.keepArmTuning = p.keepArmTuning;
            pose.keepTriggerArmTuning = p.keepTriggerArmTuning;
            return pose;
        }

        /**
         * Arm profiles hold only scale, offsets and rotations, so the pose gets zero pivots, null
         * physics and null flags.
         */
        public static Pose fromArm(ArmToolTuning.Profile p) {
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        /**
         * The mode is looked up by the upper-cased physics name, so a mode name in lower case is
         * accepted. A blank or unknown name falls back to NONE without error.
         */
        public ToolTuning.Profile toTool() {
            ToolTuning.PhysicsMode mode = ToolTuning.PhysicsMode.NONE;
            if (physics != null && !physics.isBlank()) {
                try { mode = ToolTuning.PhysicsMode.valueOf(physics.toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException ignored) {}
            }
            ToolTuning.Profile profile = new ToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ,
                pivotX, pivotY, pivotZ, mode);
            profile.disableSprintLateralTilt = disableSprintLateralTilt;
            // Whole-arm suppression uses keepArmTuning when set, otherwise keepArmTuningL,
            // otherwise keepArmTuningR. For example, null, true and false give true. The same
            // order applies whichever hand the pose belongs to.
            profile.keepArmTuning = keepArmTuning != null ? keepArmTuning : keepArmTuningL != null ? keepArmTuningL : keepArmTuningR;
            profile.keepTriggerArmTuning = keepTriggerArmTuning;
            return profile;
        }

        /**
         * Pivots, physics and flags are not carried into arm profiles.
         */
        public ArmToolTuning.Profile toArm() {
            return new ArmToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        /**
         * A null profile gives null, so captureCurrent stores a null side for a missing mesh
         * snapshot.
         */
        public static Pose fromArmMesh(ArmMeshTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ArmMeshTuning.Profile toArmMesh() {
            return new ArmMeshTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        /**
         * Null in gives null out. Chest proxy profiles carry only scale, offsets and rotations.
         */
        public static Pose fromChestProxy(ChestProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        /**
         * Passes scale as the last constructor argument, unlike the arm and mesh conversions,
         * which pass it first. The fluid, enchant-particle, paddle and fishing-line conversions
         * below use the same order.
         */
        public ChestProxyTuning.Profile toChestProxy() {
            return new ChestProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFluidProxy(FluidProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public FluidProxyTuning.Profile toFluidProxy() {
            return new FluidProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromEnchantParticleProxy(EnchantParticleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public EnchantParticleProxyTuning.Profile toEnchantParticleProxy() {
            return new EnchantParticleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromPaddleProxy(PaddleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public PaddleProxyTuning.Profile toPaddleProxy() {
            return new PaddleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFishingLineProxy(FishingLineProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public FishingLineProxyTuning.Profile toFishingLineProxy() {
            return new FishingLineProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    /**
     * One pose per hand. A null side means the stored profile for that side is kept and only
     * patched with group flags; it is not replaced.
     * Either side may be null, meaning nothing is stored for that hand.
     */
    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    /**
     * One value of Data.item. Its key is either a ToolKind enum name, handled by the per-kind loop
     * in applyData, or a custom group name registered in REGISTRY_CUSTOM_GROUPS, applied per
     * listed item. The physics element and the flags are group-wide defaults that fill in for
     * whatever a pose leaves unset.
     */
    public static final class GroupEntry {
        /**
         * Per-hand item poses. When this is null but the flat right or left fields are set,
         * applyData and the group merges fold those flat fields into a new SideSet here.
         */
        public SideSet transforms;
        /**
         * Per-hand arm poses. For kind keys, applyData rebases them from the default global arm
         * onto the current global arm. For custom groups it adds the current global arm offsets
         * for each listed item.
         */
        public SideSet armTransforms;
        /** Optional inline physics config: object or string value. */
        public JsonElement physics;
        /** Group-level sprint-tilt opt-out; see {@link ToolTuning.Profile#disableSprintLateralTilt}. */
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        /** Group-level whole-arm suppression mode; see {@link ToolTuning.Profile#keepArmTuning}. */
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        /** Group-level trigger-arm suppression; see {@link ToolTuning.Profile#keepTriggerArmTuning}. */
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {
            "keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"
        })
        public Boolean keepTriggerArmTuning;
        /** Optional group-level per-side whole-arm suppression inputs. */
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        /** Optional custom animation rule(list) metadata. */
        public List<CustomAnimationEntry> customAnimation;
        /** Optional per-item overrides for a custom animation rule-group. */
        public List<CustomAnimationEntry> customItemAnimations;
        /** Optional per-item particle emitter definitions (JSON object/list). */
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        /** Optional alias for particle emitter definitions. */
        public JsonElement particle;
        /** Optional alias for particle emitter definitions. */
        public JsonElement particles;
        /** Optional alias for particle emitter definitions. */
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        /** Optional alias for particle emitter definitions. */
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        /** Optional Better Combat hand/weapon metadata. */
        public List<BetterCombatEntry> betterCombat;
        /**
         * Flat alternative to transforms.right and transforms.left, read only while transforms is
         * null. After folding, both fields point to the same Pose objects, so a change made
         * through one shows in the other.
         */
        public Pose right;
        public Pose left;
    }

    /**
     * Empty-hand section of Data. applyData handles it like a kind group for ToolKind.EMPTY_HAND
     * and the arm kind EMPTY_HAND. Unlike GroupEntry, it has no particle fields and no flat right
     * and left form.
     */
    public static final class EmptyHandEntry {
        public SideSet transforms;
        /** Optional inline physics config for empty-hand overrides. */
        public JsonElement physics;
        /** Empty-hand sprint-tilt opt-out; see {@link ToolTuning.Profile#disableSprintLateralTilt}. */
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        /** Empty-hand whole-arm suppression mode; see {@link ToolTuning.Profile#keepArmTuning}. */
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        /** Empty-hand trigger-arm suppression; see {@link ToolTuning.Profile#keepTriggerArmTuning}. */
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {
            "keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"
        })
        public Boolean keepTriggerArmTuning;
        /** Optional empty-hand per-side whole-arm suppression inputs. */
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        /**
         * Arm poses for the empty hand. They are stored relative to the default global arm and
         * rebased onto the current global arm when applied.
         */
        public SideSet armTransforms;
        /** Optional custom animation rule(list) metadata. */
        public List<CustomAnimationEntry> customAnimation;
        /** Optional per-item overrides for a custom animation rule-group. */
        public List<CustomAnimationEntry> customItemAnimations;
        /** Optional Better Combat hand/weapon metadata. */
        public List<BetterCombatEntry> betterCombat;
    }

    /**
     * Top-level JSON shape of the tuning file, and the shape of one compat resource. Gson fills
     * these public fields.
     * Map fields start empty, so an absent JSON key leaves an empty map. An explicit null in the
     * JSON replaces the map with null, and merged data may also hold null here, so applyData and
     * every merge check each map before use. customGroups and the single-entry fields (the
     * SideSet fields and emptyHand) have no initializer and stay null when absent, which the merge
     * methods read as not set. Every section may be absent, so the readers below still null-check
     * item, emptyHand and itemSpecific.
     */
    public static final class Data {
        // General item defaults keyed by group
        public Map<String, GroupEntry> item = new HashMap<>();
        /**
         * captureCurrent fills this with a single entry under ARM_MESH_SIDE_KEY holding both
         * hands' global mesh profiles.
         */
        public Map<String, SideSet> armMesh = new HashMap<>();
        // Global ("All items/arms") transform tabs
        // Global items tab
        public SideSet globalItem;
        // Global arms tab
        public SideSet globalArm;
        // Defaults for empty hand / arm
        // optional
        public EmptyHandEntry emptyHand;
        // Proxy transforms
        public Map<String, Pose> chestProxy = new HashMap<>();
        /**
         * Keys are water, lava or milk in any letter case. applyFluidProxy skips every other key.
         */
        public Map<String, Pose> fluidProxy = new HashMap<>();
        // enchantment particles
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        // Paddle proxies
        public Map<String, Pose> paddleProxy = new HashMap<>();
        // Fishing line proxies
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        // Per-item overrides keyed by item id
        // Per-item specific entries
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        // Custom groups: { "name": "my_group", "items": ["minecraft:stick", ...] }
        /**
         * Entries with a null name or a null items list are ignored when the overlay is applied.
         */
        // User-defined item groups
        public List<CustomGroupDefinition> customGroups;
    }

    /**
     * One entry of SpecificEntry.animation. A non-null list marks the entry as explicit in
     * hasExplicitSpecificMetadata, and the merges take whole lists rather than single entries.
     */
    public static final class AnimationRef {
        public String type;
        public String name;
    }

    /**
     * Physics data can be a bare mode name, an object with overrides, or an array of either.
     * Every field is boxed so that an absent value stays null and can be told apart from an
     * explicit zero or false.
     */
    public static final class PhysicsEntry {
        /**
         * resolvePhysicsEntry turns a blank name into null. An unknown name makes
         * resolvePhysicsMode return null, and applyData then applies neither the mode nor the
         * settings.
         */
        public String name; // physics mode name, case-insensitive
        /** Maximum swing angle in degrees. */
        public Float limitDeg;
        /** Optional upward swing limit in degrees. */
        public Float limitDegUp;
        /** Optional downward swing limit in degrees. */
        public Float limitDegDown;
        /**
         * resolvePhysicsSettings copies each non-null field from here down into a
         * ToolTuning.PhysicsSettings. If all of them are null, no settings object is made, and the
         * mode alone is applied.
         */
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;
    }

    /**
     * One custom animation rule. This class reads only type, trimmed and lower-cased, to group
     * rules for per-type pack mixing. The whole list is handed to ToolTuning unchanged. Gson also
     * accepts the listed alternate JSON names, e.g. minBlocks or trigger_falling_min_blocks for
     * min_blocks.
     */
    public static final class CustomAnimationEntry {
        public String type;
        public String key;
        @SerializedName(value = "min_blocks", alternate = {"minBlocks", "falling_min_blocks", "trigger_falling_min_blocks"})
        public Float min_blocks;
        public String var_1;
        public String var_2;
        public String var_3;
        public String critical_hit;
        public String name;
        public String animation;
        public String keep_looping;
        public List<String> items;
        public JsonObject blockState;
        public Boolean in_water;
        public Boolean inside_water;
        public BlockDetection block_detection;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BiomeDetection biome_detection;
        public Boolean skip_blend_in;
        public Boolean skip_blend_out;
        public Boolean disable_swim_animation;
        public Boolean disable_walk_on_water_animation;
        public Boolean disable_rain_dry_out;
        public Boolean disable_all_particles;
        @SerializedName(value = "disable_physics_bones", alternate = {"disable_pendulum_bones"})
        public List<String> disable_physics_bones;
        public Float interfaceDelay;
        @SerializedName(value = "supressItemUsage", alternate = {"suppressItemUsage"})
        public Boolean supressItemUsage;
        @SerializedName(value = "starItemUsagenow", alternate = {"startItemUsageNow", "startItemUsagenow"})
        public Boolean starItemUsagenow;
        public Boolean stop_immediate;
        @SerializedName(value = "skip_hand_equip", alternate = {"disable_hand_equip", "no_hand_equip"})
        public Boolean skip_hand_equip;
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Boolean isJavaBlock;
    }

    /**
     * Block condition nested in a CustomAnimationEntry. It is not read here and reaches ToolTuning
     * as part of the entry.
     */
    public static final class BlockDetection {
        public String block;
        public List<String> blocks;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    /**
     * Weather condition nested in a CustomAnimationEntry, passed to ToolTuning unchanged with the
     * entry.
     */
    public static final class WeatherDetection {
        public Boolean raining;
        public Boolean thundering;
        public Boolean clear;
    }

    /**
     * Time condition given as min and max or as a range list. It is passed on unchecked inside its
     * CustomAnimationEntry.
     */
    public static final class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    /**
     * Biome condition nested in a CustomAnimationEntry. Like BlockDetection, it carries a name or
     * list, a radius and offsets.
     */
    public static final class BiomeDetection {
        public String biome;
        public List<String> biomes;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    /**
     * Up to six attack names per type. The list is passed to ToolTuning as given, for groups, the
     * empty hand and specific entries.
     */
    public static final class BetterCombatEntry {
        public String type;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    /**
     * Named list of item ids. Names are registered in REGISTRY_CUSTOM_GROUPS exactly as written,
     * and matchesItemList and groupEntryMatchesItem also look them up case-insensitively. Items
     * must be full id strings, because membership is tested against the id's toString form.
     */
    public static final class CustomGroupDefinition {
        public String name;
        // item ids
        public List<String> items;
    }

    /**
     * Registry of custom groups: group name -> list of item ids.
     * Maps a group name to its item id strings. applyData only reads it. An item key with no entry
     * here is matched only against tool kind names in the per-kind loop.
     */
    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();

    /**
     * KIND slots hold per-ToolKind animation lists, and items with a resolvable kind are merged
     * into them. SPECIFIC slots exist only for item ids whose kind could not be resolved when the
     * catalog was built.
     */
    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    /**
     * The animation lists that one pack offers for a slot. kind is the ToolKind used when applying
     * them as item-specific overrides. It is null for payloads of SPECIFIC slots.
     */
    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        List<CustomAnimationEntry> customAnimation;
        List<CustomAnimationEntry> customItemAnimations;
    }

    /**
     * slotId is "kind:<lowercase kind>" or "specific:<item id>". optionOrder keeps first-seen
     * order and never holds "punchy_default". resourceOrderOption is the option recorded last.
     * optionOrder keeps insertion order, which the type fallback scan walks from the end.
     * resourceOrderOption is the fallback payload when a selected option has none.
     */
    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        class_2960 itemId;
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        /**
         * Items with a resolvable kind whose specific animation lists were folded into this kind
         * slot. applyMixSelections clears and re-applies their specific overrides together with
         * the slot.
         */
        final LinkedHashSet<class_2960> mergedSpecificItems = new LinkedHashSet<>();
        /**
         * For each pack option, the specific payload of each merged item in that pack.
         * applyMixSelections looks it up by the slot's selected option.
         */
        final LinkedHashMap<String, LinkedHashMap<class_2960, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static final class MixCatalog {
        /**
         * Insertion order here is the slot order returned by getMixPackSlotIds.
         * A LinkedHashMap keeps slots in the order they were added.
         */
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    /**
     * Rebuilt by applyCompatOverlays on every load. It stays empty while isMixThePacksEnabled
     * returns false, so every mix getter then answers as for an unknown slot.
     */
    private static MixCatalog MIX_CATALOG = new MixCatalog();

    /**
     * One compat JSON from one pack, plus the keys collectCompatResourceEntries sorts by:
     * packPriority descending, then discoveryOrder and stackOrder ascending, then the id string.
     */
    private static final class CompatResourceEntry {
        final class_2960 id;
        final String profile;
        final class_3298 resource;
        final int packPriority;
        final int discoveryOrder;
        final int stackOrder;

        CompatResourceEntry(class_2960 id, String profile, class_3298 resource, int packPriority,
                            int discoveryOrder, int stackOrder) {
            this.id = id;
            this.profile = profile;
            this.resource = resource;
            this.packPriority = packPriority;
            this.discoveryOrder = discoveryOrder;
            this.stackOrder = stackOrder;
        }
    }

    /**
     * Per-item tuning entry, keyed by item id in {@link Data#itemSpecific}.
     */
    public static final class SpecificEntry {
        /** Optional kind mapping for this item. */
        public String kind;

        /** Optional arm kind override for this item. */
        public String armKind;

        /** Optional display name for this item. */
        public String renamed;

        /** Optional per-specific physics config: object or string value. */
        public JsonElement physics;
        /** Specific-entry sprint-tilt opt-out; see {@link ToolTuning.Profile#disableSprintLateralTilt}. */
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        /** Specific-entry whole-arm suppression mode; see {@link ToolTuning.Profile#keepArmTuning}. */
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        /** Specific-entry trigger-arm suppression; see {@link ToolTuning.Profile#keepTriggerArmTuning}. */
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {
            "keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"
        })
        public Boolean keepTriggerArmTuning;
        /** Optional specific-entry per-side whole-arm suppression inputs. */
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;

        /** Optional model path for this item. */
        public String model;
        /** Optional custom model data value for this item. */
        @SerializedName(value = "customModelData", alternate = {"custom_model_data", "custommodeldata"})
        public Integer customModelData;
        /** Optional animation bindings for this specific id. */
        public List<AnimationRef> animation;
        /** Optional custom animation rule(list) metadata for this specific id. */
        public List<CustomAnimationEntry> customAnimation;
        /** Optional per-item overrides for a custom animation rule-group. */
        public List<CustomAnimationEntry> customItemAnimations;
        /** Optional one emitter object or an array of emitters for this specific item type. */
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        /** Optional alias for particle emitter definitions. */
        public JsonElement particle;
        /** Optional alias for particle emitter definitions. */
        public JsonElement particles;
        /** Optional alias for particle emitter definitions. */
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        /** Optional alias for particle emitter definitions. */
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        /** Optional Better Combat per-specific metadata. */
        public List<BetterCombatEntry> betterCombat;
        /** Per-id transforms: {@code {"right": {...}, "left": {...}}}. */
        public SideSet transforms;
        /** Per-id arm transforms. Same shape as {@link #transforms}. */
        public SideSet armTransforms;
    }

    /**
     * Collects the normalized customAnimation types, first from the baseline payload and then from
     * each pack option in insertion order, without duplicates. customItemAnimations are not
     * scanned. For example, a baseline [Swing] and a pack [swing, Idle] give [swing, idle].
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
     * Keeps the types that at least one pack option carries. The option list always starts with
     * the default, so it has more than one id only in that case.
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
     * Lists the default plus each option whose whole-slot payload contains the type. Options that
     * only supplied merged item-specific payloads to a kind slot have no optionPayloads entry, so
     * they are left out.
     */
    public static List<String> getMixPackSlotEntryTypeOptionIds(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return List.of();
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.add(MIX_DEFAULT_OPTION_ID);
        for (String optionId : slot.optionOrder) {
            MixSlotPayload payload = slot.optionPayloads.get(optionId);
            if (!payloadHasType(payload, normalizedType)) continue;
            ids.add(optionId);
        }
        return new ArrayList<>(ids);
    }

    /**
     * Resolves with the slot's current main selection as the fallback, so a type with no stored
     * choice reports the main option.
     */
    public static String getMixPackSelectedEntryTypeOption(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        String main = getMixPackSelectedOption(slotId);
        return resolveSelectedTypeOption(slot, normalizedType, main);
    }

    /**
     * True only when a non-blank per-type choice is stored. The stored value is not checked
     * against the slot's current options.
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
     * Accepts an option the type's list allows, or the current main option even when its payload
     * lacks the type. Returns false for an unknown slot, a blank type or any other option.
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
        if (!allowed.contains(normalizedOption)
                && (mainOption == null || mainOption.isBlank() || !mainOption.equals(normalizedOption))) {
            return false;
        }
        // Picking the main option or the default stores null, so the type goes back to following
        // the main selection. Only other options are stored.
        if (normalizedOption.equals(mainOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else if (MIX_DEFAULT_OPTION_ID.equals(normalizedOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, normalizedOption);
        }
        return true;
    }

    /**
     * Chooses the pack option whose animations a stack would use. Returns null while mixing is
     * off, and the default for an empty stack or an id the registry does not give. Otherwise it
     * checks the item's SPECIFIC slot, then the slot of the item's kind.
     */
    public static String getMixPreferredOptionForStack(class_1799 stack) {
        if (!isMixThePacksEnabled()) {
            return null;
        }
        if (stack == null || stack.method_7960()) {
            return MIX_DEFAULT_OPTION_ID;
        }
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (itemId == null) {
            return MIX_DEFAULT_OPTION_ID;
        }

        // An item's SPECIFIC slot wins only when it is forced or auto-used. Otherwise the stack
        // falls through to its kind slot.
        String specificSlotId = "specific:" + itemId;
        MixSlotDef specificSlot = MIX_CATALOG.slots.get(specificSlotId);
        if (specificSlot != null && (isSpecificSlotForced(specificSlot) || shouldAutoUseSpecificSlot(specificSlot))) {
            return resolveSelectedOption(specificSlot);
        }

        // The slot id is built from the lower-cased kind name, e.g. INGREDIENT gives
        // kind:ingredient. A kind without a slot uses the default.
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (kind == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
        MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
        if (kindSlot == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        return resolveSelectedOption(kindSlot);
    }

    /**
     * Clears every stored pack choice, so each slot again follows resolveSelectedOption's fallback
     * to the last recorded resource option.
     */
    public static void resetMixPackSelectionsToResourcepackOrder() {
        PunchyConfig.clearAnimationPackSelections();
    }

    /**
     * Emptied at the start of loadAndApply, before the groups from the defaults, the user file and
     * the compat overlay are registered again.
     */
    public static void clearGroupsRegistry() {
        REGISTRY_CUSTOM_GROUPS.clear();
    }

    /**
     * True when any entry of items names a custom group containing the stack's item, or parses to
     * the stack's own id. Null or blank entries are skipped. For example, ["my_group",
     * "minecraft:stick"] matches a stick, or any item listed in my_group.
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
            // A group name is tried first. If the group exists but does not list the item, the
            // same entry is still tried as a plain item id.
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
     * Tries an exact key first, then the first case-insensitive match in HashMap iteration order.
     * When two names differ only in case, the result depends on that order.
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
     * Gathers the five alias fields, in this fixed field order, into one list of particle(...)
     * scripts. Returns null when none yields a script, and applySpecific then receives null.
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

    /**
     * Same gathering as the SpecificEntry form, for group entries. Used by both the custom-group
     * loop and the per-kind loop in applyData.
     */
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
     * Flattens one particle value into scripts. Arrays recurse element by element, objects go
     * through compatParticleObjectToScript, and strings through normalizeCompatParticleEffect.
     * Numbers, booleans and JSON null add nothing.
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
     * Turns a string into a particle(...) script. A string already written as particle(...) is
     * kept. One containing '=' is wrapped, e.g. "type=minecraft:flame, count=3" gives
     * "particle(type=minecraft:flame, count=3)". One that parses as an id becomes
     * particle(type=<id>). Anything else gives null.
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
     * Builds "particle(key=value, ...)" from an object in its entry order. For example,
     * {"type":"minecraft:flame","offset":[0,1,0]} gives "particle(type=minecraft:flame,
     * offset=0:1:0)". Keys whose value cannot be turned into a token are dropped, and an object
     * left with no tokens gives null.
     */
    private static String compatParticleObjectToScript(JsonObject object) {
        if (object == null) return null;
        // A primitive enabled value that reads as false, e.g. false, 0 or "no", drops the whole
        // emitter. A non-primitive enabled value is ignored.
        if (object.has("enabled") && object.get("enabled").isJsonPrimitive() && !readCompatBoolean(object.get("enabled"), true)) {
            return null;
        }
        StringJoiner joiner = new StringJoiner(", ");
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            if ("enabled".equalsIgnoreCase(key)) continue;
            if (isIgnoredCompatParticleRenderHint(key)) continue;
            // triggers and on_animation expand into several tokens each, instead of one key=value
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
     * True for the six emissive or emission strength, blur and clamp keys, in any letter case.
     * These keys are left out of the script.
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
     * Primitives become their string form. A three-element array of primitives, or an object with
     * primitive x, y and z, becomes "x:y:z", e.g. [0, 1.5, 0] gives "0:1.5:0". Arrays of any other
     * length, and other shapes, give null.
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

    /**
     * Emits on_animation_name with a trimmed, non-blank name, and on_animation_timecode as the
     * primitive's string. For example, {"name":" swing ","timecode":0.5} adds
     * on_animation_name=swing and on_animation_timecode=0.5.
     */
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
        if (timecode != null && timecode.isJsonPrimitive()) {
            joiner.add("on_animation_timecode=" + timecode.getAsString());
        }
    }

    /**
     * Dispatches on the JSON shape. An object reads named boolean keys, an array is a list of
     * trigger names, and a single string is one trigger name.
     */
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
     * Each trigger adds its token once, at the first alias that reads as true. Tokens come in this
     * fixed order, not in JSON order. For example, {"attack":true,"jump":"yes"} adds
     * trigger_jump=true and then trigger_attacking=true.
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

        // falling can be a boolean-like primitive, or an object that always enables the trigger
        // and may add a minimum. For example, {"falling":{"min":3}} adds trigger_falling=true and
        // trigger_falling_min_blocks=3.0.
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

        // Biome names are joined with '|', e.g. ["minecraft:plains", " minecraft:desert "] gives
        // trigger_biomes=minecraft:plains|minecraft:desert.
        List<String> biomes = readCompatTriggerBiomeNames(triggers.get("biome"));
        if (!biomes.isEmpty()) {
            joiner.add("trigger_biomes=" + String.join("|", biomes));
        }
    }

    /**
     * A list adds trigger_mode=any ahead of its trigger tokens. The object form never adds a mode
     * token. For example, ["jump","attack"] gives trigger_mode=any, trigger_jump=true and
     * trigger_attacking=true. Non-string elements are skipped.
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
     * Matches the trimmed, lower-cased name against the known aliases. Unknown names add nothing,
     * so a list can mix known and unknown triggers without error.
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
     * Stops at the first alias in keys that reads as true, so the token is added at most once even
     * when several aliases are set.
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
     * Reads booleans directly. Numbers read as true when their int value is not 0, so 0.5
     * truncates to 0 and reads false. The strings true, 1 and yes, or false, 0 and no, are matched
     * after trimming, in any case. Other strings, non-primitives and failures return the fallback.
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
     * Takes the first numeric value among min_blocks, minBlocks, min_height, minHeight and min,
     * and clamps it to at least 0, e.g. {"min":-2} gives 0.0. Non-numeric values are skipped, and
     * null means no minimum.
     */
    private static Float readCompatFallingMinBlocks(JsonObject obj) {
        if (obj == null) return null;
        String[] keys = {"min_blocks", "minBlocks", "min_height", "minHeight", "min"};
        for (String key : keys) {
            JsonElement element = obj.get(key);
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            return Math.max(0.0f, element.getAsFloat());
        }
        return null;
    }

    /**
     * Accepts a string, an array of strings, or an object holding names or biomes, or else name or
     * biome, each read recursively. Names are trimmed and blanks dropped. When a names key is
     * present, a name key in the same object is ignored.
     */
    private static List<String> readCompatTriggerBiomeNames(JsonElement biome) {
        if (biome == null || biome.isJsonNull()) return List.of();
        List<String> out = new ArrayList<>();
        if (biome.isJsonPrimitive() && biome.getAsJsonPrimitive().isString()) {
            String value = biome.getAsString();
            if (value != null && !value.isBlank()) out.add(value.trim());
            return out;
        }
        if (biome.isJsonArray()) {
            for (JsonElement el : biome.getAsJsonArray()) {
                if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) continue;
                String value = el.getAsString();
                if (value != null && !value.isBlank()) out.add(value.trim());
            }
            return out;
        }
        if (!biome.isJsonObject()) return out;

        JsonObject obj = biome.getAsJsonObject();
        JsonElement names = obj.has("names") ? obj.get("names") : obj.get("biomes");
        if (names != null) {
            out.addAll(readCompatTriggerBiomeNames(names));
            return out;
        }

        JsonElement one = obj.has("name") ? obj.get("name") : obj.get("biome");
        if (one != null) out.addAll(readCompatTriggerBiomeNames(one));
        return out;
    }

    /**
     * Creates only the config directory itself. saveData creates the punchy subfolder before
     * writing.
     */
    private static File getFile() {
        Path configDir = getConfigDirectory();
        try { Files.createDirectories(configDir); } catch (Exception ignored) {}
        return configDir.resolve("punchy").resolve(FILE_NAME).toFile();
    }

    /** Load defaults and overlay with disk config (best effort). */
    public static void loadAndApply() {
        // Uses the running client's resource manager when there is a client. With null, the
        // defaults come from the classpath copy, and no compat profiles are found.
        class_310 client = class_310.method_1551();
        loadAndApply(client != null ? client.method_1478() : null);
    }

    /** Load defaults and overlay with disk config (best effort), with explicit resources. */
    public static void loadAndApply(class_3300 resourceManager) {
        // Everything runs inside one try. An exception anywhere ends the load silently, and the
        // steps that already ran keep their effect.
        try {
            // The group registry and the runtime tables are reset first, so a reload starts from
            // the built-in tuning rather than from the previous session's values.
            clearGroupsRegistry();
            resetAllTunings();

            Data defaults = loadDefaultsFromResource(resourceManager);
            // Kept as a Gson round-trip copy taken before applyData, so the changes applyData
            // makes to the defaults object do not reach this snapshot.
            DEFAULTS_RESOURCE_STATE = defaults == null
                    ? null
                    : GSON.fromJson(GSON.toJsonTree(defaults), Data.class);
            if (defaults != null) {
                // Groups must be registered before applyData, because its custom-group loop acts
                // only on keys found in REGISTRY_CUSTOM_GROUPS.
                if (defaults.customGroups != null) {
                    for (CustomGroupDefinition g : defaults.customGroups) {
                        if (g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(defaults);
            }
            File f = getFile();
            // On the first run this writes the defaults as the user file. It runs after applyData,
            // so the file carries the transforms and flags that applyData filled into the defaults
            // object. The file is then read back below and applied a second time.
            if (defaults != null && !f.exists()) saveData(defaults);

            Data d = null;
            if (f.exists()) {
                // A malformed file throws here, and the outer catch ends the whole load. Only the
                // defaults are then applied, and BASELINE_STATE and INITIAL_STATE keep their
                // earlier values.
                try (FileReader r = new FileReader(f)) { d = GSON.fromJson(r, Data.class); }
            }

            if (d != null) {
                if (d.customGroups != null) {
                    for (CustomGroupDefinition g : d.customGroups) {
                        if (g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                // Applied after the defaults, so the user file's values win for every profile both
                // touch.
                applyData(d);
            }

            // With neither source there is no baseline, and the compat overlays are skipped, so
            // compat packs are not applied in that case.
            if (defaults == null && d == null) {
                BASELINE_STATE = null;
            } else {
                // Baseline should represent the user's saved/default tuning state,
                // WITHOUT temporary compatibility animation overlays.
                rememberBaseline();

                applyCompatOverlays(resourceManager);
            }

            // Snapshot current state
            INITIAL_STATE = captureCurrent();
        } catch (Exception ignored) {}
    }

    /**
     * Returns the parsed defaults, or null when neither the resource manager nor the classpath has
     * the file, or when reading or parsing fails.
     */
    private static Data loadDefaultsFromResource(class_3300 resourceManager) {
        try {
            InputStream s = null;
            if (resourceManager != null) {
                class_3298 res = resourceManager.method_14486(DEFAULTS_ID).orElse(null);
                if (res != null) {
                    s = res.method_14482();
                }
            }
            if (s == null) {
                s = PunchyTuningConfig.class.getResourceAsStream("/assets/punchy/default_tuning.json");
            }
            if (s == null) return null;

            // Closes the stream whichever source it came from.
            try (var in = s; var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, Data.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads physics data in three shapes. A string is a bare mode name. An object maps its fields
     * through Gson, with a blank name turned to null. An array yields the first element whose name
     * is non-blank. For example, ["", {"name":"a","force":2}] takes the object, and a nameless
     * object inside an array is skipped together with its settings.
     */
    private static PhysicsEntry resolvePhysicsEntry(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        try {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String name = e.getAsString();
                if (name == null || name.isBlank()) return null;
                PhysicsEntry pe = new PhysicsEntry();
                pe.name = name;
                return pe;
            }
            if (e.isJsonObject()) {
                PhysicsEntry pe = GSON.fromJson(e, PhysicsEntry.class);
                if (pe != null && pe.name != null && pe.name.isBlank()) pe.name = null;
                return pe;
            }
            if (e.isJsonArray()) {
                for (JsonElement sub : e.getAsJsonArray()) {
                    PhysicsEntry pe = resolvePhysicsEntry(sub);
                    if (pe != null && pe.name != null && !pe.name.isBlank()) return pe;
                }
                return null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Case-insensitive enum lookup. An unknown name gives null, and the callers then apply neither
     * the mode nor the settings.
     */
    private static ToolTuning.PhysicsMode resolvePhysicsMode(PhysicsEntry pe) {
        if (pe == null || pe.name == null || pe.name.isBlank()) return null;
        try { return ToolTuning.PhysicsMode.valueOf(pe.name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Returns null when every field is null. An entry that only names a mode therefore leaves the
     * profiles' existing settings in place.
     */
    private static ToolTuning.PhysicsSettings resolvePhysicsSettings(PhysicsEntry pe) {
        if (pe == null) return null;
        ToolTuning.PhysicsSettings s = new ToolTuning.PhysicsSettings();
        boolean any = false;
        if (pe.limitDeg != null) { s.limitDeg = pe.limitDeg; any = true; }
        if (pe.limitDegUp != null) { s.limitDegUp = pe.limitDegUp; any = true; }
        if (pe.limitDegDown != null) { s.limitDegDown = pe.limitDegDown; any = true; }
        if (pe.force != null) { s.force = pe.force; any = true; }
        if (pe.speed != null) { s.speed = pe.speed; any = true; }
        if (pe.cameraSens != null) { s.cameraSens = pe.cameraSens; any = true; }
        if (pe.gravity != null) { s.gravity = pe.gravity; any = true; }
        if (pe.motionSens != null) { s.motionSens = pe.motionSens; any = true; }
        if (pe.invert != null) { s.invert = pe.invert; any = true; }
        if (pe.handSpace != null) { s.handSpace = pe.handSpace; any = true; }
        if (pe.enableCreaturePhysics != null) { s.enableCreaturePhysics = pe.enableCreaturePhysics; any = true; }
        return any ? s : null;
    }

    /**
     * Changes its argument: flat right and left are folded into transforms, and group physics
     * names and flags are written into the poses. Callers that need the original pass a copy, as
     * loadAndApply does for DEFAULTS_RESOURCE_STATE. A null argument does nothing.
     */
    private static void applyData(Data data) {
        if (data == null) {
            return;
        }
        // An explicit null item section is replaced by an empty map, so the per-kind loop below
        // can look up keys without a null check.
        if (data.item == null) {
            data.item = new HashMap<>();
        }
        
        // First pass: item groups whose key is a registered custom group name. They become
        // item-specific profiles, one per listed item.
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            String key = entry.getKey();
            GroupEntry groupConfig = entry.getValue();
            if (groupConfig == null) {
                continue;
            }
            
            // Keys that are not registered group names, ToolKind names included, are skipped here
            // and handled by the per-kind loop.
            List<String> items = REGISTRY_CUSTOM_GROUPS.get(key);
            if (items != null) {
                if (groupConfig.transforms == null && (groupConfig.right != null || groupConfig.left != null)) {
                    groupConfig.transforms = new SideSet();
                    groupConfig.transforms.right = groupConfig.right;
                    groupConfig.transforms.left = groupConfig.left;
                }
                for (String itemId : items) {
                    // Skips ids that do not parse, and ids that the registry resolves to its
                    // fallback class_1802.field_8162.
                    class_2960 id = class_2960.method_12829(itemId);
                    if (id == null) {
                        continue;
                    }
                    class_1792 item = class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
                    if (item == class_1802.field_8162) {
                        continue;
                    }
                    // A throwaway stack lets ToolKindResolver pick the kind the specific profile
                    // is stored under.
                    class_1799 dummyStack = new class_1799(item);
                    VanillaFirstPersonItemLayer.ToolKind resolvedKind = ToolKindResolver.resolveItemKind(
                        dummyStack, 
                        VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
                    );
                    
                    // Converted again for every item, so each item gets its own Profile objects.
                    ToolTuning.Profile right = groupConfig.transforms != null && groupConfig.transforms.right != null ? 
                        groupConfig.transforms.right.toTool() : null;
                    ToolTuning.Profile left = groupConfig.transforms != null && groupConfig.transforms.left != null ? 
                        groupConfig.transforms.left.toTool() : null;
                    
                    // The group physics is parsed once per item. Settings are attached only where
                    // a mode also resolves.
                    PhysicsEntry physicsEntry = resolvePhysicsEntry(groupConfig.physics);
                    ToolTuning.PhysicsMode mode = resolvePhysicsMode(physicsEntry);
                    ToolTuning.PhysicsSettings settings = resolvePhysicsSettings(physicsEntry);
                    
                    // Here the group mode replaces any mode the pose named itself, unlike the
                    // per-kind loop, which keeps a pose's own physics name.
                    if (mode != null) {
                        if (right != null) {
                            right.physicsMode = mode;
                            if (settings != null) {
                                right.physicsSettings = settings.copy();
                            }
                        }
                        if (left != null) {
                            left.physicsMode = mode;
                            if (settings != null) {
                                left.physicsSettings = settings.copy();
                            }
                        }
                    }
                    
                    // Group-level disableSprintLateralTilt and the keep flags are not read in this
                    // loop. Only flags set inside each Pose reach the profiles. Particles come
                    // from the group's five alias fields.
                    ToolTuning.applySpecific(id, resolvedKind, null, groupConfig.customAnimation, 
                        groupConfig.customItemAnimations, readCompatParticleEffects(groupConfig), 
                        groupConfig.betterCombat, right, left);
                    
                    // For a hand the group gives no pose for, the profile that getSpecificProfile
                    // returns for this item, if any, gets the group mode and settings.
                    if (mode != null) {
                        if (right == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, resolvedKind, false);
                            if (profile != null) {
                                profile.physicsMode = mode;
                                if (settings != null) {
                                    profile.physicsSettings = settings.copy();
                                }
                            }
                        }
                        if (left == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, resolvedKind, true);
                            if (profile != null) {
                                profile.physicsMode = mode;
                                if (settings != null) {
                                    profile.physicsSettings = settings.copy();
                                }
                            }
                        }
                    }

                    // The arm kind comes from resolveArmKind, called with AXE as its second
                    // argument. The stored arm poses are offsets from the current global arm, and
                    // deserializeSpecificArmProfileForRuntime adds that arm back.
                    if (groupConfig.armTransforms != null) {
                        PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(
                            dummyStack,
                            PlayerArmModelLayer.ToolKind.AXE
                        );
                        ArmToolTuning.Profile armRight = groupConfig.armTransforms.right != null
                            ? deserializeSpecificArmProfileForRuntime(armKind, false, groupConfig.armTransforms.right.toArm())
                            : null;
                        ArmToolTuning.Profile armLeft = groupConfig.armTransforms.left != null
                            ? deserializeSpecificArmProfileForRuntime(armKind, true, groupConfig.armTransforms.left.toArm())
                            : null;
                        ArmToolTuning.applySpecific(id, armKind, armRight, armLeft);
                    }
                }
            }
        }

        // Each hand that is present replaces the global item profile, and a null hand leaves it as
        // it was.
        SideSet globalItem = resolveGlobalItem(data);
        if (globalItem != null) {
            if (globalItem.right != null) {
                ToolTuning.applyGlobal(false, globalItem.right.toTool());
            }
            if (globalItem.left != null) {
                ToolTuning.applyGlobal(true, globalItem.left.toTool());
            }
        }

        // Second pass: one lookup per ToolKind, so only keys spelled exactly as an enum name are
        // applied here.
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            // Lookup is by the exact enum name, e.g. "AXE". A key such as "axe" is not applied
            // here, though collectMixSlotsFromData accepts it.
            GroupEntry entry = data.item.get(kind.name());
            if (entry == null) {
                continue;
            }
            if (entry.transforms == null && (entry.right != null || entry.left != null)) {
                entry.transforms = new SideSet();
                entry.transforms.right = entry.right;
                entry.transforms.left = entry.left;
            }
            // Animation, particle and Better Combat lists are applied whenever present, even when
            // the entry has no transforms.
            if (entry.customAnimation != null) {
                ToolTuning.applyGroupAnimation(kind, entry.customAnimation);
            }
            if (entry.customItemAnimations != null) {
                ToolTuning.applyGroupItemAnimation(kind, entry.customItemAnimations);
            }
            List<String> groupParticles = readCompatParticleEffects(entry);
            if (groupParticles != null) {
                ToolTuning.applyGroupParticleEmitters(kind, groupParticles);
            }
            if (entry.betterCombat != null) {
                ToolTuning.applyGroupBetterCombat(kind, entry.betterCombat);
            }

            // From here on, each group value is handled twice. It is written into a hand's Pose
            // when that Pose leaves it unset. For a hand with no Pose, it is written into the
            // current kind profile, followed by commitKind.
            SideSet set = entry.transforms;
            PhysicsEntry physicsEntry = resolvePhysicsEntry(entry.physics);
            ToolTuning.PhysicsMode groupPhysics = resolvePhysicsMode(physicsEntry);
            ToolTuning.PhysicsSettings groupSettings = resolvePhysicsSettings(physicsEntry);
            Boolean groupDisableSprintLateralTilt = entry.disableSprintLateralTilt;
            Boolean groupKeepTriggerArmTuning = entry.keepTriggerArmTuning;
            Boolean groupKeepArmTuningRight = resolveSideKeepArmTuning(entry.keepArmTuning, entry.keepArmTuningR);
            Boolean groupKeepArmTuningLeft = resolveSideKeepArmTuning(entry.keepArmTuning, entry.keepArmTuningL);

            // A pose's own non-blank physics name is kept. Only blank or missing names take the
            // group mode.
            if (groupPhysics != null) {
                if (set != null) {
                    if (set.right != null) {
                        if (set.right.physics == null || set.right.physics.isBlank()) {
                            set.right.physics = groupPhysics.name();
                        }
                    }
                    if (set.left != null) {
                        if (set.left.physics == null || set.left.physics.isBlank()) {
                            set.left.physics = groupPhysics.name();
                        }
                    }
                }
                // No pose for this hand: the kind profile already in ToolTuning is patched, so
                // group physics works on top of the poses from earlier layers.
                if (set == null || set.right == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.physicsMode = groupPhysics;
                        if (groupSettings != null) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (set == null || set.left == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.physicsMode = groupPhysics;
                        if (groupSettings != null) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Same two-way handling for the sprint-tilt flag.
            if (groupDisableSprintLateralTilt != null) {
                if (set != null) {
                    if (set.right != null && set.right.disableSprintLateralTilt == null) {
                        set.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (set.left != null && set.left.disableSprintLateralTilt == null) {
                        set.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                }
                if (set == null || set.right == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (set == null || set.left == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // keepArmTuning is resolved per hand: keep_arm_tuning_r or keep_arm_tuning_l wins over
            // keep_arm_tuning. For example, keep true with keepL false gives right true and left
            // false.
            if (groupKeepArmTuningRight != null || groupKeepArmTuningLeft != null) {
                if (set != null) {
                    if (set.right != null && set.right.keepArmTuning == null && groupKeepArmTuningRight != null) {
                        set.right.keepArmTuning = groupKeepArmTuningRight;
                    }
                    if (set.left != null && set.left.keepArmTuning == null && groupKeepArmTuningLeft != null) {
                        set.left.keepArmTuning = groupKeepArmTuningLeft;
                    }
                }
                if ((set == null || set.right == null) && groupKeepArmTuningRight != null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.keepArmTuning = groupKeepArmTuningRight;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if ((set == null || set.left == null) && groupKeepArmTuningLeft != null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.keepArmTuning = groupKeepArmTuningLeft;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Same two-way handling for trigger-arm suppression.
            if (groupKeepTriggerArmTuning != null) {
                if (set != null) {
                    if (set.right != null && set.right.keepTriggerArmTuning == null) {
                        set.right.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                    if (set.left != null && set.left.keepTriggerArmTuning == null) {
                        set.left.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                }
                if (set == null || set.right == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, false);
                    if (profile != null) {
                        profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (set == null || set.left == null) {
                    ToolTuning.Profile profile = ToolTuning.get(kind, true);
                    if (profile != null) {
                        profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Hands that do have a pose replace the kind profile outright, with group defaults
            // filling what the pose leaves unset.
            if (set != null) {
                if (set.right != null) {
                    ToolTuning.Profile profile = set.right.toTool();
                    if (groupDisableSprintLateralTilt != null && set.right.disableSprintLateralTilt == null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (groupKeepArmTuningRight != null && set.right.keepArmTuning == null) {
                        profile.keepArmTuning = groupKeepArmTuningRight;
                    }
                    if (groupKeepTriggerArmTuning != null && set.right.keepTriggerArmTuning == null) {
                        profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                    if (groupPhysics != null && (set.right.physics == null || set.right.physics.isBlank())) {
                        profile.physicsMode = groupPhysics;
                    }
                    // Settings go only to a profile whose mode equals the group mode. That
                    // includes a pose that named the group's mode itself, while a pose naming
                    // another mode gets no settings from the group.
                    if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                        profile.physicsSettings = groupSettings.copy();
                    }
                    // apply stores the profile, and markKindDetached marks the side.
                    // captureCurrent saves only sides for which isKindAttached is false.
                    ToolTuning.apply(kind, false, profile);
                    ToolTuning.markKindDetached(kind, false);
                }
                if (set.left != null) {
                    ToolTuning.Profile profile = set.left.toTool();
                    if (groupDisableSprintLateralTilt != null && set.left.disableSprintLateralTilt == null) {
                        profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (groupKeepArmTuningLeft != null && set.left.keepArmTuning == null) {
                        profile.keepArmTuning = groupKeepArmTuningLeft;
                    }
                    if (groupKeepTriggerArmTuning != null && set.left.keepTriggerArmTuning == null) {
                        profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                    if (groupPhysics != null && (set.left.physics == null || set.left.physics.isBlank())) {
                        profile.physicsMode = groupPhysics;
                    }
                    if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                        profile.physicsSettings = groupSettings.copy();
                    }
                    ToolTuning.apply(kind, true, profile);
                    ToolTuning.markKindDetached(kind, true);
                }
            }

            SideSet armSet = entry.armTransforms;
            if (armSet != null) {
                PlayerArmModelLayer.ToolKind armKind = null;
                try {
                    // Only item kinds whose name also exists in PlayerArmModelLayer.ToolKind get
                    // arm poses. Others are skipped without error.
                    armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name());
                } catch (IllegalArgumentException ignored) {
                }
                if (armKind != null) {
                    if (armSet.right != null) {
                        // Stored kind arm poses are relative to the default global arm, and
                        // rebasing moves them onto the current one. For example, stored offX 0.4
                        // with default global 0.1 and current global 0.2 gives 0.5.
                        ArmToolTuning.apply(armKind, false, deserializeKindArmProfileForRuntime(false, armSet.right.toArm()));
                        ArmToolTuning.markKindDetached(armKind, false);
                    }
                    if (armSet.left != null) {
                        ArmToolTuning.apply(armKind, true, deserializeKindArmProfileForRuntime(true, armSet.left.toArm()));
                        ArmToolTuning.markKindDetached(armKind, true);
                    }
                }
            }
        }

        // Empty-hand section: animation and Better Combat lists first, then the same pose and flag
        // handling as the per-kind loop, for ToolKind.EMPTY_HAND.
        if (data.emptyHand != null) {
            if (data.emptyHand.customAnimation != null) {
                ToolTuning.applyGroupAnimation(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, data.emptyHand.customAnimation);
            }
            if (data.emptyHand.customItemAnimations != null) {
                ToolTuning.applyGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, data.emptyHand.customItemAnimations);
            }
            if (data.emptyHand.betterCombat != null) {
                ToolTuning.applyGroupBetterCombat(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, data.emptyHand.betterCombat);
            }
            // The flags are read only inside this block. An empty-hand entry with flags but
            // neither transforms nor physics therefore leaves the profiles untouched.
            if (data.emptyHand.transforms != null || data.emptyHand.physics != null) {
                VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
                SideSet set = data.emptyHand.transforms;
                PhysicsEntry physicsEntry = resolvePhysicsEntry(data.emptyHand.physics);
                ToolTuning.PhysicsMode groupPhysics = resolvePhysicsMode(physicsEntry);
                ToolTuning.PhysicsSettings groupSettings = resolvePhysicsSettings(physicsEntry);
                Boolean groupDisableSprintLateralTilt = data.emptyHand.disableSprintLateralTilt;
                Boolean groupKeepTriggerArmTuning = data.emptyHand.keepTriggerArmTuning;
                Boolean groupKeepArmTuningRight = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningR);
                Boolean groupKeepArmTuningLeft = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningL);

                // Same physics handling as the per-kind loop: fill blank pose names, and patch and
                // commit the hands that have no pose.
                if (groupPhysics != null) {
                    if (set != null) {
                        if (set.right != null) {
                            if (set.right.physics == null || set.right.physics.isBlank()) {
                                set.right.physics = groupPhysics.name();
                            }
                        }
                        if (set.left != null) {
                            if (set.left.physics == null || set.left.physics.isBlank()) {
                                set.left.physics = groupPhysics.name();
                            }
                        }
                    }
                    if (set == null || set.right == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.physicsMode = groupPhysics;
                            if (groupSettings != null) {
                                profile.physicsSettings = groupSettings.copy();
                            }
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (set == null || set.left == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.physicsMode = groupPhysics;
                            if (groupSettings != null) {
                                profile.physicsSettings = groupSettings.copy();
                            }
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupDisableSprintLateralTilt != null) {
                    if (set != null) {
                        if (set.right != null && set.right.disableSprintLateralTilt == null) {
                            set.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (set.left != null && set.left.disableSprintLateralTilt == null) {
                            set.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                    }
                    if (set == null || set.right == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (set == null || set.left == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupKeepArmTuningRight != null || groupKeepArmTuningLeft != null) {
                    if (set != null) {
                        if (set.right != null && set.right.keepArmTuning == null && groupKeepArmTuningRight != null) {
                            set.right.keepArmTuning = groupKeepArmTuningRight;
                        }
                        if (set.left != null && set.left.keepArmTuning == null && groupKeepArmTuningLeft != null) {
                            set.left.keepArmTuning = groupKeepArmTuningLeft;
                        }
                    }
                    if ((set == null || set.right == null) && groupKeepArmTuningRight != null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.keepArmTuning = groupKeepArmTuningRight;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if ((set == null || set.left == null) && groupKeepArmTuningLeft != null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.keepArmTuning = groupKeepArmTuningLeft;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupKeepTriggerArmTuning != null) {
                    if (set != null) {
                        if (set.right != null && set.right.keepTriggerArmTuning == null) {
                            set.right.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                        if (set.left != null && set.left.keepTriggerArmTuning == null) {
                            set.left.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                    }
                    if (set == null || set.right == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, false);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (set == null || set.left == null) {
                        ToolTuning.Profile profile = ToolTuning.get(kind, true);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                // Pose hands replace the EMPTY_HAND profile and are marked detached, exactly as in
                // the per-kind loop.
                if (set != null) {
                    if (set.right != null) {
                        ToolTuning.Profile profile = set.right.toTool();
                        if (groupDisableSprintLateralTilt != null && set.right.disableSprintLateralTilt == null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (groupKeepArmTuningRight != null && set.right.keepArmTuning == null) {
                            profile.keepArmTuning = groupKeepArmTuningRight;
                        }
                        if (groupKeepTriggerArmTuning != null && set.right.keepTriggerArmTuning == null) {
                            profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                        if (groupPhysics != null && (set.right.physics == null || set.right.physics.isBlank())) {
                            profile.physicsMode = groupPhysics;
                        }
                        if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.apply(kind, false, profile);
                        ToolTuning.markKindDetached(kind, false);
                    }
                    if (set.left != null) {
                        ToolTuning.Profile profile = set.left.toTool();
                        if (groupDisableSprintLateralTilt != null && set.left.disableSprintLateralTilt == null) {
                            profile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (groupKeepArmTuningLeft != null && set.left.keepArmTuning == null) {
                            profile.keepArmTuning = groupKeepArmTuningLeft;
                        }
                        if (groupKeepTriggerArmTuning != null && set.left.keepTriggerArmTuning == null) {
                            profile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                        if (groupPhysics != null && (set.left.physics == null || set.left.physics.isBlank())) {
                            profile.physicsMode = groupPhysics;
                        }
                        if (groupSettings != null && groupPhysics != null && profile.physicsMode == groupPhysics) {
                            profile.physicsSettings = groupSettings.copy();
                        }
                        ToolTuning.apply(kind, true, profile);
                        ToolTuning.markKindDetached(kind, true);
                    }
                }
            }
            // Empty-hand arm poses are applied even when the item-side block above was skipped.
            if (data.emptyHand.armTransforms != null) {
                SideSet armSet = data.emptyHand.armTransforms;
                PlayerArmModelLayer.ToolKind armKind = PlayerArmModelLayer.ToolKind.EMPTY_HAND;
                if (armSet.right != null) {
                    ArmToolTuning.apply(armKind, false, deserializeKindArmProfileForRuntime(false, armSet.right.toArm()));
                    ArmToolTuning.markKindDetached(armKind, false);
                }
                if (armSet.left != null) {
                    ArmToolTuning.apply(armKind, true, deserializeKindArmProfileForRuntime(true, armSet.left.toArm()));
                    ArmToolTuning.markKindDetached(armKind, true);
                }
            }
        }

        // This runs after the kind and empty-hand arm poses were rebased with
        // ArmToolTuning.getGlobal, so those used the global arm from before this call. The
        // item-specific arm poses further down use the new one.
        SideSet globalArm = resolveGlobalArm(data);
        if (globalArm != null) {
            if (globalArm.right != null) {
                ArmToolTuning.applyGlobal(false, globalArm.right.toArm());
            }
            if (globalArm.left != null) {
                ArmToolTuning.applyGlobal(true, globalArm.left.toArm());
            }
            // Any globalArm section resets both global mesh profiles. A layer with globalArm but
            // no armMesh therefore clears mesh values set by earlier layers. The armMesh step
            // below must stay after this reset.
            ArmMeshTuning.resetGlobal(false);
            ArmMeshTuning.resetGlobal(true);
        }
        
        if (data.armMesh != null) {
            // Only the global key is read. Each hand that is present replaces that hand's global
            // mesh profile.
            SideSet meshSet = data.armMesh.get(ARM_MESH_SIDE_KEY);
            if (meshSet != null) {
                if (meshSet.right != null) {
                    ArmMeshTuning.applyGlobal(false, meshSet.right.toArmMesh());
                }
                if (meshSet.left != null) {
                    ArmMeshTuning.applyGlobal(true, meshSet.left.toArmMesh());
                }
            }
        }

        // Each proxy map is applied key by key, and keys its parser does not know are skipped.
        if (data.chestProxy != null) {
            applyChestProxy(data.chestProxy);
        }
        if (data.fluidProxy != null) {
            applyFluidProxy(data.fluidProxy);
        }
        if (data.enchantParticleProxy != null) {
            applyEnchantParticleProxy(data.enchantParticleProxy);
        }
        if (data.paddleProxy != null) {
            applyPaddleProxy(data.paddleProxy);
        }
        if (data.fishingLineProxy != null) {
            applyFishingLineProxy(data.fishingLineProxy);
        }

        // Last pass: per-item entries. They run after the groups and the globals, so they override
        // them for their item.
        if (data.itemSpecific != null) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                // Keys may carry a suffix after #, | or @ (see resolveSpecificItemId). Several
                // keys can therefore target one item, and they are applied in map order.
                class_2960 id = resolveSpecificItemId(entry.getKey());
                if (id == null) {
                    continue;
                }

                VanillaFirstPersonItemLayer.ToolKind kind = null;
                // kind must be an exact enum name here. parseToolKind, used elsewhere, also
                // accepts lower case.
                if (entry.getValue().kind != null) {
                    try {
                        kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(entry.getValue().kind);
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                // Without a valid kind, the item's own kind is resolved through the registry. An
                // unknown item leaves kind null, which skips applySpecific but still applies the
                // arm transforms.
                if (kind == null) {
                    class_1792 item = class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
                    if (item != class_1802.field_8162) {
                        class_1799 dummyStack = new class_1799(item);
                        kind = ToolKindResolver.resolveItemKind(dummyStack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                    }
                }

                // Unlike the group path, this path writes its defaults into the built profiles,
                // not into the poses, so the Data is not changed here.
                SideSet transforms = entry.getValue().transforms;
                ToolTuning.Profile right = (transforms != null && transforms.right != null) ? transforms.right.toTool() : null;
                ToolTuning.Profile left = (transforms != null && transforms.left != null) ? transforms.left.toTool() : null;

                Boolean specificDisableSprintLateralTilt = entry.getValue().disableSprintLateralTilt;
                Boolean specificKeepTriggerArmTuning = entry.getValue().keepTriggerArmTuning;
                Boolean specificKeepArmTuningRight = resolveSideKeepArmTuning(entry.getValue().keepArmTuning, entry.getValue().keepArmTuningR);
                Boolean specificKeepArmTuningLeft = resolveSideKeepArmTuning(entry.getValue().keepArmTuning, entry.getValue().keepArmTuningL);

                if (specificDisableSprintLateralTilt != null) {
                    if (transforms != null) {
                        if (transforms.right != null && transforms.right.disableSprintLateralTilt == null) {
                            if (right != null) {
                                right.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                        if (transforms.left != null && transforms.left.disableSprintLateralTilt == null) {
                            if (left != null) {
                                left.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                    }
                    
                    // Hands without a pose patch the specific profile already stored for this item
                    // and kind. This happens before applySpecific runs below.
                    if (transforms == null || transforms.right == null) {
                        if (kind != null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                            if (profile != null) {
                                profile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                    }
                    if (transforms == null || transforms.left == null) {
                        if (kind != null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                            if (profile != null) {
                                profile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                            }
                        }
                    }
                }

                // keepArmTuning is resolved per hand with resolveSideKeepArmTuning, as in the
                // group path.
                if (specificKeepArmTuningRight != null || specificKeepArmTuningLeft != null) {
                    if (transforms != null) {
                        if (transforms.right != null && transforms.right.keepArmTuning == null && right != null && specificKeepArmTuningRight != null) {
                            right.keepArmTuning = specificKeepArmTuningRight;
                        }
                        if (transforms.left != null && transforms.left.keepArmTuning == null && left != null && specificKeepArmTuningLeft != null) {
                            left.keepArmTuning = specificKeepArmTuningLeft;
                        }
                    }
                    if ((transforms == null || transforms.right == null) && specificKeepArmTuningRight != null && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                        if (profile != null) {
                            profile.keepArmTuning = specificKeepArmTuningRight;
                        }
                    }
                    if ((transforms == null || transforms.left == null) && specificKeepArmTuningLeft != null && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                        if (profile != null) {
                            profile.keepArmTuning = specificKeepArmTuningLeft;
                        }
                    }
                }

                if (specificKeepTriggerArmTuning != null) {
                    if (transforms != null) {
                        if (transforms.right != null && transforms.right.keepTriggerArmTuning == null && right != null) {
                            right.keepTriggerArmTuning = specificKeepTriggerArmTuning;
                        }
                        if (transforms.left != null && transforms.left.keepTriggerArmTuning == null && left != null) {
                            left.keepTriggerArmTuning = specificKeepTriggerArmTuning;
                        }
                    }
                    if ((transforms == null || transforms.right == null) && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = specificKeepTriggerArmTuning;
                        }
                    }
                    if ((transforms == null || transforms.left == null) && kind != null) {
                        ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                        if (profile != null) {
                            profile.keepTriggerArmTuning = specificKeepTriggerArmTuning;
                        }
                    }
                }

                PhysicsEntry physicsEntry = resolvePhysicsEntry(entry.getValue().physics);
                ToolTuning.PhysicsMode specificPhysics = resolvePhysicsMode(physicsEntry);
                ToolTuning.PhysicsSettings specificSettings = resolvePhysicsSettings(physicsEntry);

                // The specific mode is written only where the pose's physics field is null. A pose
                // with an empty physics string keeps the NONE mode that toTool gave it.
                if (specificPhysics != null) {
                    if (right != null && (transforms.right == null || transforms.right.physics == null)) {
                        right.physicsMode = specificPhysics;
                    }
                    if (left != null && (transforms.left == null || transforms.left.physics == null)) {
                        left.physicsMode = specificPhysics;
                    }
                    if (kind != null) {
                        if (transforms == null || transforms.right == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, false);
                            if (profile != null) {
                                profile.physicsMode = specificPhysics;
                                if (specificSettings != null) {
                                    profile.physicsSettings = specificSettings.copy();
                                }
                            }
                        }
                        if (transforms == null || transforms.left == null) {
                            ToolTuning.Profile profile = ToolTuning.getSpecificProfile(id, kind, true);
                            if (profile != null) {
                                profile.physicsMode = specificPhysics;
                                if (specificSettings != null) {
                                    profile.physicsSettings = specificSettings.copy();
                                }
                            }
                        }
                    }
                }

                // Settings attach only to a built profile whose mode equals the specific mode,
                // whether the mode came from the pose or from the entry.
                if (specificSettings != null && specificPhysics != null) {
                    if (right != null && right.physicsMode == specificPhysics) {
                        right.physicsSettings = specificSettings.copy();
                    }
                    if (left != null && left.physicsMode == specificPhysics) {
                        left.physicsSettings = specificSettings.copy();
                    }
                }

                // customModelData, the display name and the model go through in the same call.
                // Without a kind, none of the item side is applied.
                if (kind != null) {
                    ToolTuning.applySpecific(id, entry.getValue().customModelData, kind, entry.getValue().renamed, entry.getValue().model, entry.getValue().customAnimation, entry.getValue().customItemAnimations, readCompatParticleEffects(entry.getValue()), entry.getValue().betterCombat, right, left);
                }

                SideSet armTransforms = entry.getValue().armTransforms;
                if (armTransforms != null) {
                    // The arm kind is chosen in order: armKind, then kind, then AXE. Both names
                    // must be exact PlayerArmModelLayer.ToolKind names.
                    PlayerArmModelLayer.ToolKind armKind = null;
                    if (entry.getValue().armKind != null) {
                        try {
                            armKind = PlayerArmModelLayer.ToolKind.valueOf(entry.getValue().armKind);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (armKind == null && entry.getValue().kind != null) {
                        try {
                            armKind = PlayerArmModelLayer.ToolKind.valueOf(entry.getValue().kind);
                        } catch (IllegalArgumentException ignored) {
                            // An item kind name that has no arm counterpart maps to AXE.
                            armKind = PlayerArmModelLayer.ToolKind.AXE;
                        }
                    }
                    if (armKind == null) {
                        armKind = PlayerArmModelLayer.ToolKind.AXE;
                    }
                    ArmToolTuning.Profile armRight = armTransforms.right != null
                        ? deserializeSpecificArmProfileFromSource(armKind, false, armTransforms.right.toArm())
                        : null;
                    ArmToolTuning.Profile armLeft = armTransforms.left != null
                        ? deserializeSpecificArmProfileFromSource(armKind, true, armTransforms.left.toArm())
                        : null;
                    ArmToolTuning.applySpecific(id, armKind, armRight, armLeft);
                }
            }
        }

        // Runs once, after every step, so ToolTuning.refreshAll sees the finished state instead of
        // running after each partial write.
        ToolTuning.refreshAll();
    }

    /**
     * Keys are matched case-insensitively as boat, raft or minecart. Chest proxies have one
     * profile per kind and no hand split.
     */
    private static void applyChestProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            ChestProxyTuning.Kind kind = parseChestProxyKind(entry.getKey());
            if (kind == null) continue;
            ChestProxyTuning.Profile profile = entry.getValue().toChestProxy();
            ChestProxyTuning.apply(kind, profile);
        }
    }

    private static void applyFluidProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FluidProxyTuning.Kind kind = parseFluidProxyKind(entry.getKey());
            if (kind == null) continue;
            FluidProxyTuning.Profile profile = entry.getValue().toFluidProxy();
            FluidProxyTuning.apply(kind, profile);
        }
    }

    /**
     * The key suffix picks the hand. book_left sets only the left profile and book_right only the
     * right, while book sets both from one converted profile.
     */
    private static void applyEnchantParticleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            EnchantParticleProxySide side = parseEnchantParticleProxySide(entry.getKey());
            EnchantParticleProxyTuning.Kind kind = parseEnchantParticleProxyKind(entry.getKey());
            if (kind == null) continue;
            EnchantParticleProxyTuning.Profile profile = entry.getValue().toEnchantParticleProxy();
            if (side == EnchantParticleProxySide.LEFT) {
                EnchantParticleProxyTuning.apply(kind, true, profile);
            } else if (side == EnchantParticleProxySide.RIGHT) {
                EnchantParticleProxyTuning.apply(kind, false, profile);
            } else {
                EnchantParticleProxyTuning.apply(kind, false, profile);
                EnchantParticleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    /**
     * Same suffix rule for boat and raft paddles, e.g. raft_left sets the left raft paddle and
     * raft sets both.
     */
    private static void applyPaddleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            PaddleProxySide side = parsePaddleProxySide(entry.getKey());
            PaddleProxyTuning.Kind kind = parsePaddleProxyKind(entry.getKey());
            if (kind == null) continue;
            PaddleProxyTuning.Profile profile = entry.getValue().toPaddleProxy();
            if (side == PaddleProxySide.LEFT) {
                PaddleProxyTuning.apply(kind, true, profile);
            } else if (side == PaddleProxySide.RIGHT) {
                PaddleProxyTuning.apply(kind, false, profile);
            } else {
                PaddleProxyTuning.apply(kind, false, profile);
                PaddleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    /**
     * Same suffix rule. rod and fishing_rod both name the rod, e.g. fishing_rod_right sets only
     * the right-hand line.
     */
    private static void applyFishingLineProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FishingLineProxySide side = parseFishingLineProxySide(entry.getKey());
            FishingLineProxyTuning.Kind kind = parseFishingLineProxyKind(entry.getKey());
            if (kind == null) continue;
            FishingLineProxyTuning.Profile profile = entry.getValue().toFishingLineProxy();
            if (side == FishingLineProxySide.LEFT) {
                FishingLineProxyTuning.apply(kind, true, profile);
            } else if (side == FishingLineProxySide.RIGHT) {
                FishingLineProxyTuning.apply(kind, false, profile);
            } else {
                FishingLineProxyTuning.apply(kind, false, profile);
                FishingLineProxyTuning.apply(kind, true, profile);
            }
        }
    }

    /**
     * Keys are lower-cased kind names, the same form parseChestProxyKind reads, so a captured map
     * can be applied back.
     */
    private static Map<String, Pose> captureChestProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.Profile profile = ChestProxyTuning.get(kind);
            if (profile == null) continue;
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromChestProxy(profile));
        }
        return out;
    }

    private static Map<String, Pose> captureFluidProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.Profile profile = FluidProxyTuning.get(kind);
            if (profile == null) continue;
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromFluidProxy(profile));
        }
        return out;
    }

    /**
     * Writes <kind>_right and <kind>_left keys, e.g. book_right, which the side and kind parsers
     * split back apart.
     */
    private static Map<String, Pose> captureEnchantParticleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.Profile right = EnchantParticleProxyTuning.get(kind, false);
            EnchantParticleProxyTuning.Profile left = EnchantParticleProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromEnchantParticleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromEnchantParticleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> capturePaddleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.Profile right = PaddleProxyTuning.get(kind, false);
            PaddleProxyTuning.Profile left = PaddleProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromPaddleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromPaddleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> captureFishingLineProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.Profile right = FishingLineProxyTuning.get(kind, false);
            FishingLineProxyTuning.Profile left = FishingLineProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromFishingLineProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromFishingLineProxy(left));
        }
        return out;
    }

    private static ChestProxyTuning.Kind parseChestProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "boat" -> ChestProxyTuning.Kind.BOAT;
            case "raft" -> ChestProxyTuning.Kind.RAFT;
            case "minecart" -> ChestProxyTuning.Kind.MINECART;
            default -> null;
        };
    }

    private static FluidProxyTuning.Kind parseFluidProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "water" -> FluidProxyTuning.Kind.WATER;
            case "lava" -> FluidProxyTuning.Kind.LAVA;
            case "milk" -> FluidProxyTuning.Kind.MILK;
            default -> null;
        };
    }

    /**
     * The _right or _left suffix is removed first, so book, book_left and book_right all map to
     * BOOK.
     */
    private static EnchantParticleProxyTuning.Kind parseEnchantParticleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "book" -> EnchantParticleProxyTuning.Kind.BOOK;
            default -> null;
        };
    }

    private static PaddleProxyTuning.Kind parsePaddleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "boat" -> PaddleProxyTuning.Kind.BOAT;
            case "raft" -> PaddleProxyTuning.Kind.RAFT;
            default -> null;
        };
    }

    /**
     * rod and fishing_rod are both accepted, with or without a hand suffix.
     */
    private static FishingLineProxyTuning.Kind parseFishingLineProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "rod", "fishing_rod" -> FishingLineProxyTuning.Kind.ROD;
            default -> null;
        };
    }

    private enum PaddleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    /**
     * A null key, or one without a side suffix, means both hands. The match ignores case.
     */
    private static PaddleProxySide parsePaddleProxySide(String raw) {
        if (raw == null) return PaddleProxySide.BOTH;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) return PaddleProxySide.LEFT;
        if (key.endsWith("_right")) return PaddleProxySide.RIGHT;
        return PaddleProxySide.BOTH;
    }

    private enum FishingLineProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static FishingLineProxySide parseFishingLineProxySide(String raw) {
        if (raw == null) return FishingLineProxySide.BOTH;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) return FishingLineProxySide.LEFT;
        if (key.endsWith("_right")) return FishingLineProxySide.RIGHT;
        return FishingLineProxySide.BOTH;
    }

    private enum EnchantParticleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static EnchantParticleProxySide parseEnchantParticleProxySide(String raw) {
        if (raw == null) return EnchantParticleProxySide.BOTH;
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) return EnchantParticleProxySide.LEFT;
        if (key.endsWith("_right")) return EnchantParticleProxySide.RIGHT;
        return EnchantParticleProxySide.BOTH;
    }

    /**
     * Writes up to three outputs from one capture. The session delta always goes to the helper
     * file. Then either the active compat profile or the user file is written. All failures are
     * swallowed.
     */
    public static void saveCurrent() {
        try {
            Data data = captureCurrent();

            // Save creator helper data without the global item/arm and arm mesh fields
            if (INITIAL_STATE != null) {
                // The helper file holds the changes since load, without the globals and the arm
                // mesh.
                Data sessionDelta = computeDelta(INITIAL_STATE, data);
                sessionDelta.globalItem = null;
                sessionDelta.globalArm  = null;
                sessionDelta.armMesh    = null;
                saveHelperData(sessionDelta);
            }

            // Compat tuning edit saves only that compat's tuned values (delta vs baseline)
            String compatTarget = Punchy.ACTIVE_COMPAT_EDIT_TARGET;
            // While a compat profile is being edited, the save goes to that profile's file as a
            // delta against the pre-overlay baseline. The user file and BASELINE_STATE are left
            // alone.
            if (compatTarget != null && !compatTarget.isBlank()) {
                Data toSave = (BASELINE_STATE != null) ? computeDelta(BASELINE_STATE, data) : data;
                saveCompatData(compatTarget, toSave);
                return;
            }

            // Normal save: delta vs initial state
            Data toSave = (INITIAL_STATE != null) ? computeDelta(INITIAL_STATE, data) : data;
            saveData(toSave);
            BASELINE_STATE = data;

        } catch (Exception ignored) {}
    }

    /**
     * Writes the current tuning to the given file as a delta against the baseline
     * state, then makes the current values the new initial state.
     * Returns true on success.
     */
    public static boolean saveCurrentDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            // With no baseline, the full capture is written.
            Data toSave  = (BASELINE_STATE != null) ? computeDelta(BASELINE_STATE, current) : current;
            if (toSave == null) toSave = new Data();
            // Empty maps are nulled so that Gson leaves them out of the file.
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            try (FileWriter w = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, w);
            }

            // The file now reflects the current state.
            INITIAL_STATE = copyData(current);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Profile-version export: merges the session changes into the target file's
     * stored values and writes the result as a delta against the bundled defaults.
     * Returns true on success.
     */
    public static boolean saveCurrentProfileDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            // Builds the merged and canonical content described on buildProfileSaveData.
            // INITIAL_STATE is not touched, unlike saveCurrentDeltaToFile.
            Data toSave = buildProfileSaveData(targetFile, current);
            if (toSave == null) toSave = new Data();
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileWriter w = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, w);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Combines three sources: the session changes since INITIAL_STATE, the target file's current
     * content, and the bundled defaults. For example, if the defaults have AXE right scale 1.0,
     * the file 1.2 and the session changed it to 1.5, the merge gives 1.5, which differs from the
     * defaults and is kept. Values equal to the defaults are dropped from the result.
     */
    private static Data buildProfileSaveData(Path targetFile, Data current) {
        Data sessionDelta = (INITIAL_STATE != null) ? computeDelta(INITIAL_STATE, current) : copyData(current);
        if (sessionDelta == null) sessionDelta = new Data();

        // Update the file's own stored values with the current session changes.
        Data currentFile = readDataFile(targetFile);
        // The file's own values are the base and the session delta overrides them, so file entries
        // the session did not touch survive.
        Data merged = mergeData(currentFile, copyData(sessionDelta));
        if (merged == null) merged = new Data();

        // Without a defaults snapshot, the merged file content is written as it is.
        if (DEFAULTS_RESOURCE_STATE == null) {
            pruneEmptyCollections(merged);
            return merged;
        }

        // Expand the updated file onto the defaults, then keep only what differs from them.
        Data effective = mergeData(copyData(DEFAULTS_RESOURCE_STATE), copyData(merged));
        // computeDelta keeps only globals, kind group transforms, arm mesh, proxies and specific
        // entries. The effective data's emptyHand, custom groups and animation lists are not
        // written.
        Data canonical = computeDelta(DEFAULTS_RESOURCE_STATE, effective);
        if (canonical == null) canonical = new Data();
        pruneEmptyCollections(canonical);
        return canonical;
    }

    /**
     * A missing, unreadable or malformed file gives null, which mergeData treats as having no
     * base.
     */
    private static Data readDataFile(Path file) {
        if (file == null || !Files.isRegularFile(file)) return null;
        try (FileReader r = new FileReader(file.toFile())) {
            return GSON.fromJson(r, Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Best-effort export: writes tuning_helper_dev.json into
     * config/punchy/dev_tuning_helper and opens that folder, falling back to
     * Desktop if opening fails.
     * Returns true when the folder was opened, false on failure.
     */
    public static boolean exportTuningHelperDevAndOpen() {
        // First attempt: saveCurrentDeltaToFile writes the export, which also resets
        // INITIAL_STATE. If it returns false, the method returns false without trying the
        // fallback.
        try {
            Path exportDir = getConfigDirectory()
                .resolve("punchy")
                .resolve("dev_tuning_helper");
            Files.createDirectories(exportDir);

            Path target = exportDir.resolve("tuning_helper_dev.json");
            if (!saveCurrentDeltaToFile(target)) return false;

            // Opens the folder with class_156.method_668().method_60932. Any exception in this
            // block moves on to the Desktop fallback below.
            class_156.method_668().method_60932(exportDir);
            return true;
        } catch (Exception ignored) {}
        // Reached after any exception above, including one thrown while creating the directory, so
        // the export may not have been written when the folder opens.
        try {
            Path exportDir = getConfigDirectory()
                .resolve("punchy")
                .resolve("dev_tuning_helper");
            if (!Desktop.isDesktopSupported()) return false;
            Desktop.getDesktop().open(exportDir.toFile());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // ----------------------------
    // File Output Helpers
    // ----------------------------

    private static void saveHelperData(Data data) {
        // Writes config/punchy/creator_tuning_helper.json, replacing its previous content.
        // Failures are ignored.
        Path configDir  = getConfigDirectory();
        try {
            Files.createDirectories(configDir.resolve("punchy"));
            File file = configDir.resolve("punchy").resolve("creator_tuning_helper.json").toFile();
            try (FileWriter w = new FileWriter(file)) { GSON.toJson(data, w); }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the runtime tables back into a fresh Data: detached kind sides, global item, arm and
     * mesh profiles, specific entries and the proxies. Group animation lists, the empty-hand
     * section and custom groups are not captured.
     */
    private static Data captureCurrent() {
        Data d = new Data();
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            GroupEntry entry = new GroupEntry();
            boolean hasData = false;

            SideSet ss = null;
            // Only sides for which isKindAttached is false are captured. A kind with neither item
            // nor arm data gets no entry.
            if (!ToolTuning.isKindAttached(kind, false)) {
                ss = new SideSet();
                ss.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
            }
            if (!ToolTuning.isKindAttached(kind, true)) {
                if (ss == null) ss = new SideSet();
                ss.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
            }
            if (ss != null) {
                entry.transforms = ss;
                hasData = true;
            }

            // Not every item kind has a matching arm kind
            PlayerArmModelLayer.ToolKind armKind = null;
            // Item kinds whose name is missing from PlayerArmModelLayer.ToolKind throw in valueOf
            // and are left without arm data.
            try { armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name()); } catch (IllegalArgumentException e) {}
            if (armKind != null) {
                SideSet armSS = null;
                if (!ArmToolTuning.isKindAttached(armKind, false)) {
                    ArmToolTuning.Profile rightProfile = ArmToolTuning.snapshot(armKind, false);
                    // The empty-hand arm side is skipped when it only follows the global arm the
                    // way the defaults set it up.
                    if (!isImplicitEmptyHandArmProfile(armKind, false, rightProfile)) {
                        armSS = new SideSet();
                        // Saved relative to the default global arm, the inverse of
                        // deserializeKindArmProfileForRuntime.
                        armSS.right = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, false, rightProfile));
                    }
                }
                if (!ArmToolTuning.isKindAttached(armKind, true)) {
                    ArmToolTuning.Profile leftProfile = ArmToolTuning.snapshot(armKind, true);
                    if (!isImplicitEmptyHandArmProfile(armKind, true, leftProfile)) {
                        if (armSS == null) armSS = new SideSet();
                        armSS.left = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, true, leftProfile));
                    }
                }
                if (armSS != null) {
                    entry.armTransforms = armSS;
                    hasData = true;
                }
            }

            if (hasData) {
                d.item.put(kind.name(), entry);
            }
        }
        // Globals are always captured for both hands, so every capture has globalItem and
        // globalArm set.
        SideSet globalItem = new SideSet();
        globalItem.right = Pose.fromTool(ToolTuning.snapshotGlobal(false));
        globalItem.left = Pose.fromTool(ToolTuning.snapshotGlobal(true));
        d.globalItem = globalItem;

        SideSet globalArm = new SideSet();
        globalArm.right = Pose.fromArm(ArmToolTuning.snapshotGlobal(false));
        globalArm.left = Pose.fromArm(ArmToolTuning.snapshotGlobal(true));
        d.globalArm = globalArm;

        SideSet meshSet = new SideSet();
        meshSet.right = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(false));
        meshSet.left = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(true));
        // A mesh snapshot may be null, which leaves that side null in the set.
        d.armMesh.put(ARM_MESH_SIDE_KEY, meshSet);
        d.itemSpecific = captureSpecificCurrent();
        d.chestProxy = captureChestProxy();
        d.fluidProxy = captureFluidProxy();
        d.enchantParticleProxy = captureEnchantParticleProxy();
        d.paddleProxy = capturePaddleProxy();
        d.fishingLineProxy = captureFishingLineProxy();
        return d;
    }

    /**
     * Called in loadAndApply before the compat overlays are applied, and replaced after each
     * normal saveCurrent.
     */
    private static void rememberBaseline() {
        BASELINE_STATE = captureCurrent();
    }

    // True when the empty-hand arm profile only follows the global arm offsets from the defaults
    private static boolean isImplicitEmptyHandArmProfile(PlayerArmModelLayer.ToolKind kind, boolean left, ArmToolTuning.Profile current) {
        // True when the EMPTY_HAND arm equals the current global arm plus the defaults'
        // empty-minus-global offset, with the default rotations. For example, default empty offX
        // 0.3, default global 0.1 and current global 0.2 expect offX 0.4. Other kinds and null
        // profiles give false.
        if (kind != PlayerArmModelLayer.ToolKind.EMPTY_HAND || current == null) {
            return false;
        }
        ArmToolTuning.Profile defaultEmpty = getDefaultArmEditorBase(kind, left);
        ArmToolTuning.Profile defaultGlobal = getDefaultGlobalArmBase(left);
        ArmToolTuning.Profile currentGlobal = ArmToolTuning.snapshotGlobal(left);
        if (defaultEmpty == null || defaultGlobal == null || currentGlobal == null) {
            return false;
        }
        return nearlyEqual(current.scale, currentGlobal.scale + (defaultEmpty.scale - defaultGlobal.scale))
                && nearlyEqual(current.offX, currentGlobal.offX + (defaultEmpty.offX - defaultGlobal.offX))
                && nearlyEqual(current.offY, currentGlobal.offY + (defaultEmpty.offY - defaultGlobal.offY))
                && nearlyEqual(current.offZ, currentGlobal.offZ + (defaultEmpty.offZ - defaultGlobal.offZ))
                && nearlyEqual(current.rotX, defaultEmpty.rotX)
                && nearlyEqual(current.rotY, defaultEmpty.rotY)
                && nearlyEqual(current.rotZ, defaultEmpty.rotZ);
    }

    /**
     * Default arm pose for a kind and hand. It is taken from the defaults' empty-hand arm
     * transforms for EMPTY_HAND, else from the item group named after the kind, else from the
     * default global arm, and finally from the identity profile with scale 1 and everything else
     * 0.
     */
    public static ArmToolTuning.Profile getDefaultArmEditorBase(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || kind == null) {
            return new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        }
        SideSet direct = null;
        if (kind == PlayerArmModelLayer.ToolKind.EMPTY_HAND && defaults.emptyHand != null) {
            direct = defaults.emptyHand.armTransforms;
        }
        if (direct == null && defaults.item != null) {
            GroupEntry group = defaults.item.get(kind.name());
            if (group != null) {
                direct = group.armTransforms;
            }
        }
        Pose pose = direct != null ? (left ? direct.left : direct.right) : null;
        if (pose != null) {
            return pose.toArm();
        }
        SideSet global = defaults.globalArm;
        Pose globalPose = global != null ? (left ? global.left : global.right) : null;
        return globalPose != null
                ? globalPose.toArm()
                : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    /**
     * Default global arm for a hand, or the identity profile when the defaults or that hand are
     * missing.
     */
    public static ArmToolTuning.Profile getDefaultGlobalArmBase(boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || defaults.globalArm == null) {
            return new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        }
        Pose pose = left ? defaults.globalArm.left : defaults.globalArm.right;
        return pose != null ? pose.toArm() : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    /**
     * Builds one SpecificEntry per id found in either the item or the arm specific snapshot. The
     * ids come from a HashSet, so map order is arbitrary. Each entry records its kinds, both
     * transform sets and the hoisted metadata.
     */
    private static Map<String, SpecificEntry> captureSpecificCurrent() {
        Map<String, SpecificEntry> out = new HashMap<>();
        Map<class_2960, ToolTuning.SpecificSnapshot> itemSnapshot = ToolTuning.snapshotSpecifics();
        Map<class_2960, ArmToolTuning.SpecificSnapshot> armSnapshot = ArmToolTuning.snapshotSpecifics();
        Set<class_2960> allIds = new HashSet<>();
        allIds.addAll(itemSnapshot.keySet());
        allIds.addAll(armSnapshot.keySet());
        for (class_2960 id : allIds) {
            SpecificEntry entry = new SpecificEntry();

            ToolTuning.SpecificSnapshot itemSpec = itemSnapshot.get(id);
            VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = itemSpec != null && itemSpec.kind() != null
                    ? itemSpec.kind()
                    : resolveCurrentItemKind(id);
            if (resolvedItemKind != null) {
                entry.kind = resolvedItemKind.name();
            }
            // An id with only an arm snapshot still gets item transforms when its kind's side is
            // captured, because the kind snapshot serves as the fallback.
            ToolTuning.Profile itemRight = resolveEffectiveSpecificItemProfile(itemSpec != null ? itemSpec.right() : null, resolvedItemKind, false);
            ToolTuning.Profile itemLeft = resolveEffectiveSpecificItemProfile(itemSpec != null ? itemSpec.left() : null, resolvedItemKind, true);
            entry.transforms = captureSpecificItemTransforms(itemRight, itemLeft);
            applySpecificToolMetadata(entry, entry.transforms, itemRight, itemLeft);

            ArmToolTuning.SpecificSnapshot armSpec = armSnapshot.get(id);
            PlayerArmModelLayer.ToolKind resolvedArmKind = armSpec != null && armSpec.kind() != null
                    ? armSpec.kind()
                    : resolveCurrentArmKind(id);
            if (resolvedArmKind != null) {
                entry.armKind = resolvedArmKind.name();
            }
            ArmToolTuning.Profile armRight = resolveEffectiveSpecificArmProfile(armSpec != null ? armSpec.right() : null, resolvedArmKind, false);
            ArmToolTuning.Profile armLeft = resolveEffectiveSpecificArmProfile(armSpec != null ? armSpec.left() : null, resolvedArmKind, true);
            entry.armTransforms = captureSpecificArmTransforms(resolvedArmKind, armRight, armLeft);

            // An entry is skipped only when neither transforms nor kinds resolved at all.
            if (entry.transforms == null && entry.armTransforms == null && entry.kind == null && entry.armKind == null) continue;

            out.put(id.toString(), entry);
        }
        return out;
    }

    /**
     * Resolves the kind through a throwaway stack. A null id, or an id the registry resolves to
     * its fallback item, gives null.
     */
    private static VanillaFirstPersonItemLayer.ToolKind resolveCurrentItemKind(class_2960 id) {
        if (id == null) return null;
        class_1792 item = class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
        if (item == class_1802.field_8162) return null;
        class_1799 stack = new class_1799(item);
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    /**
     * Same as resolveCurrentItemKind for arm kinds, with AXE passed as the resolver's second
     * argument.
     */
    private static PlayerArmModelLayer.ToolKind resolveCurrentArmKind(class_2960 id) {
        if (id == null) return null;
        class_1792 item = class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
        if (item == class_1802.field_8162) return null;
        class_1799 stack = new class_1799(item);
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    /**
     * Captures a kind's item poses for the hands that shouldCaptureCurrentItemKindSide allows.
     * Null when neither hand qualifies.
     */
    private static SideSet captureCurrentItemKindTransforms(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();
        if (shouldCaptureCurrentItemKindSide(kind, false)) {
            set.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        }
        if (shouldCaptureCurrentItemKindSide(kind, true)) {
            set.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        }
        return set.right == null && set.left == null ? null : set;
    }

    /**
     * Captures a kind's detached arm sides without normalization. Null when both sides are
     * attached.
     */
    private static SideSet captureCurrentArmKindTransforms(PlayerArmModelLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();
        if (!ArmToolTuning.isKindAttached(kind, false)) {
            set.right = Pose.fromArm(ArmToolTuning.snapshot(kind, false));
        }
        if (!ArmToolTuning.isKindAttached(kind, true)) {
            set.left = Pose.fromArm(ArmToolTuning.snapshot(kind, true));
        }
        return set.right == null && set.left == null ? null : set;
    }

    // Attached sides are still captured when they carry metadata worth saving
    private static boolean shouldCaptureCurrentItemKindSide(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) return false;
        if (!ToolTuning.isKindAttached(kind, left)) {
            return true;
        }
        return hasSerializableToolMetadata(ToolTuning.get(kind, left));
    }

    /**
     * Any non-null flag, a mode other than NONE, or a settings object counts as metadata.
     */
    private static boolean hasSerializableToolMetadata(ToolTuning.Profile profile) {
        if (profile == null) return false;
        return profile.disableSprintLateralTilt != null
                || profile.keepArmTuning != null
                || profile.keepTriggerArmTuning != null
                || (profile.physicsMode != null && profile.physicsMode != ToolTuning.PhysicsMode.NONE)
                || profile.physicsSettings != null;
    }

    // Fills unset metadata of a specific profile from the current profile of its kind
    private static ToolTuning.Profile resolveEffectiveSpecificItemProfile(ToolTuning.Profile specific,
                                                                          VanillaFirstPersonItemLayer.ToolKind kind,
                                                                          boolean left) {
        // The fallback is the kind snapshot, and only when that side would be captured. A missing
        // specific profile returns the fallback itself. Otherwise unset flags and a NONE mode are
        // filled from the kind, and its settings are copied.
        ToolTuning.Profile fallback = null;
        if (kind != null && shouldCaptureCurrentItemKindSide(kind, left)) {
            fallback = ToolTuning.snapshot(kind, left);
        }
        if (specific == null) return fallback;
        ToolTuning.Profile merged = copyToolProfile(specific);
        if (fallback == null) return merged;
        if (merged.disableSprintLateralTilt == null) merged.disableSprintLateralTilt = fallback.disableSprintLateralTilt;
        if (merged.keepArmTuning == null) merged.keepArmTuning = fallback.keepArmTuning;
        if (merged.keepTriggerArmTuning == null) merged.keepTriggerArmTuning = fallback.keepTriggerArmTuning;
        if (merged.physicsMode == null || merged.physicsMode == ToolTuning.PhysicsMode.NONE) {
            merged.physicsMode = fallback.physicsMode;
        }
        if (merged.physicsSettings == null && fallback.physicsSettings != null) {
            merged.physicsSettings = fallback.physicsSettings.copy();
        }
        return merged;
    }

    /**
     * Arm specifics are used as stored. The kind and the side are not consulted.
     */
    private static ArmToolTuning.Profile resolveEffectiveSpecificArmProfile(ArmToolTuning.Profile specific,
                                                                            PlayerArmModelLayer.ToolKind kind,
                                                                            boolean left) {
        return specific;
    }

    /**
     * Null when both hands are missing. Otherwise each present hand is converted with
     * Pose.fromTool, which carries its physics name and flags.
     */
    private static SideSet captureSpecificItemTransforms(ToolTuning.Profile right, ToolTuning.Profile left) {
        if (right == null && left == null) return null;
        SideSet set = new SideSet();
        if (right != null) {
            set.right = Pose.fromTool(right);
        }
        if (left != null) {
            set.left = Pose.fromTool(left);
        }
        return set;
    }

    /**
     * Each present hand is stored relative to the current global arm before conversion.
     */
    private static SideSet captureSpecificArmTransforms(PlayerArmModelLayer.ToolKind kind,
                                                        ArmToolTuning.Profile right,
                                                        ArmToolTuning.Profile left) {
        if (right == null && left == null) return null;
        SideSet set = new SideSet();
        if (right != null) {
            set.right = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, false, right));
        }
        if (left != null) {
            set.left = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, true, left));
        }
        return set;
    }

    /**
     * Kind arm profiles are saved relative to the default global arm. Scale and offsets move from
     * the current global arm to the default one, and rotations stay.
     */
    private static ArmToolTuning.Profile normalizeKindArmProfileForSerialization(PlayerArmModelLayer.ToolKind kind,
                                                                                 boolean left,
                                                                                 ArmToolTuning.Profile current) {
        return rebaseArmProfileWithGlobalOffsetsOnly(
                current,
                ArmToolTuning.getGlobal(left),
                getDefaultGlobalArmBase(left));
    }

    /**
     * Specific arm profiles are saved as differences from the current global arm, with scale
     * measured from 1.
     */
    private static ArmToolTuning.Profile normalizeSpecificArmProfileForSerialization(PlayerArmModelLayer.ToolKind kind,
                                                                                     boolean left,
                                                                                     ArmToolTuning.Profile current) {
        return stripGlobalOffsetsFromSpecificArmProfile(current, ArmToolTuning.getGlobal(left));
    }

    /**
     * Inverse of normalizeKindArmProfileForSerialization: moves a stored pose from the default
     * global arm onto the current one.
     */
    private static ArmToolTuning.Profile deserializeKindArmProfileForRuntime(boolean left,
                                                                             ArmToolTuning.Profile stored) {
        return rebaseArmProfileWithGlobalOffsetsOnly(
                stored,
                getDefaultGlobalArmBase(left),
                ArmToolTuning.getGlobal(left));
    }

    /**
     * Inverse of normalizeSpecificArmProfileForSerialization: adds the current global arm back
     * onto a stored difference.
     */
    private static ArmToolTuning.Profile deserializeSpecificArmProfileForRuntime(PlayerArmModelLayer.ToolKind kind,
                                                                                 boolean left,
                                                                                 ArmToolTuning.Profile stored) {
        return applyGlobalOffsetsToSpecificArmProfile(stored, ArmToolTuning.getGlobal(left));
    }

    /**
     * Null-safe wrapper that applyData uses for the arm poses of item-specific entries.
     */
    private static ArmToolTuning.Profile deserializeSpecificArmProfileFromSource(PlayerArmModelLayer.ToolKind kind,
                                                                                 boolean left,
                                                                                 ArmToolTuning.Profile stored) {
        if (stored == null) return null;
        return deserializeSpecificArmProfileForRuntime(kind, left, stored);
    }

    // Moves scale and offsets from one base to another; rotations are kept as they are
    private static ArmToolTuning.Profile rebaseArmProfileWithGlobalOffsetsOnly(ArmToolTuning.Profile current,
                                                                               ArmToolTuning.Profile currentBase,
                                                                               ArmToolTuning.Profile targetBase) {
        if (current == null) return null;
        ArmToolTuning.Profile sourceBase = currentBase != null ? currentBase : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        ArmToolTuning.Profile destBase = targetBase != null ? targetBase : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        // For example, current scale 1.1 with a current base of 1.0 and a target base of 0.9 gives
        // 1.0. Offsets move the same way, and rotations are copied.
        return new ArmToolTuning.Profile(
                destBase.scale + (current.scale - sourceBase.scale),
                destBase.offX + (current.offX - sourceBase.offX),
                destBase.offY + (current.offY - sourceBase.offY),
                destBase.offZ + (current.offZ - sourceBase.offZ),
                current.rotX,
                current.rotY,
                current.rotZ);
    }

    // Stores a specific profile relative to the global arm profile (scale relative to 1)
    private static ArmToolTuning.Profile stripGlobalOffsetsFromSpecificArmProfile(ArmToolTuning.Profile current,
                                                                                  ArmToolTuning.Profile globalBase) {
        if (current == null) return null;
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        // For example, current scale 1.1 against a global 0.9 stores 1.2, and offY 0.3 against 0.1
        // stores 0.2. Rotations are stored as they are.
        return new ArmToolTuning.Profile(
                1f + (current.scale - global.scale),
                current.offX - global.offX,
                current.offY - global.offY,
                current.offZ - global.offZ,
                current.rotX,
                current.rotY,
                current.rotZ);
    }

    // Inverse of stripGlobalOffsetsFromSpecificArmProfile
    private static ArmToolTuning.Profile applyGlobalOffsetsToSpecificArmProfile(ArmToolTuning.Profile stored,
                                                                                ArmToolTuning.Profile globalBase) {
        if (stored == null) return null;
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        // For example, stored scale 1.2 on a global 0.9 gives 1.1, and stored offY 0.2 on 0.1
        // gives 0.3, which round-trips the strip example.
        return new ArmToolTuning.Profile(
                global.scale + (stored.scale - 1f),
                global.offX + stored.offX,
                global.offY + stored.offY,
                global.offZ + stored.offZ,
                stored.rotX,
                stored.rotY,
                stored.rotZ);
    }

    /**
     * Like rebaseArmProfileWithGlobalOffsetsOnly, but rotations also move by the base difference,
     * e.g. rotY 30 with bases 10 and 15 gives 35.
     */
    private static ArmToolTuning.Profile rebaseArmProfile(ArmToolTuning.Profile current,
                                                          ArmToolTuning.Profile currentBase,
                                                          ArmToolTuning.Profile targetBase) {
        if (current == null) return null;
        ArmToolTuning.Profile sourceBase = currentBase != null ? currentBase : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        ArmToolTuning.Profile destBase = targetBase != null ? targetBase : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        return new ArmToolTuning.Profile(
                destBase.scale + (current.scale - sourceBase.scale),
                destBase.offX + (current.offX - sourceBase.offX),
                destBase.offY + (current.offY - sourceBase.offY),
                destBase.offZ + (current.offZ - sourceBase.offZ),
                destBase.rotX + (current.rotX - sourceBase.rotX),
                destBase.rotY + (current.rotY - sourceBase.rotY),
                destBase.rotZ + (current.rotZ - sourceBase.rotZ));
    }

    /**
     * Hoists metadata shared by both hands from the poses up to the entry, and clears it from the
     * poses so that it is stored once. Each hoist happens only when both hands exist.
     */
    private static void applySpecificToolMetadata(SpecificEntry entry, SideSet transforms, ToolTuning.Profile right, ToolTuning.Profile left) {
        if (entry == null) return;

        Boolean rightDisableSprintTilt = (right != null) ? right.disableSprintLateralTilt : null;
        Boolean leftDisableSprintTilt = (left != null) ? left.disableSprintLateralTilt : null;
        // The sprint-tilt flag is hoisted only when both hands hold the same non-null value.
        // Otherwise it stays on the poses.
        if (right != null && left != null && Objects.equals(rightDisableSprintTilt, leftDisableSprintTilt) && rightDisableSprintTilt != null) {
            entry.disableSprintLateralTilt = rightDisableSprintTilt;
            clearPoseDisableSprint(transforms);
        }

        Boolean rightKeep = (right != null) ? right.keepArmTuning : null;
        Boolean leftKeep = (left != null) ? left.keepArmTuning : null;
        // Equal keepArmTuning values move to keepArmTuning. Different ones move to keepArmTuningR
        // and keepArmTuningL, e.g. right true and left false give R true and L false, with both
        // pose fields cleared.
        if (right != null && left != null) {
            if (Objects.equals(rightKeep, leftKeep) && rightKeep != null) {
                entry.keepArmTuning = rightKeep;
                clearPoseKeepArmTuning(transforms);
            } else {
                if (rightKeep != null) {
                    entry.keepArmTuningR = rightKeep;
                    if (transforms != null && transforms.right != null) transforms.right.keepArmTuning = null;
                }
                if (leftKeep != null) {
                    entry.keepArmTuningL = leftKeep;
                    if (transforms != null && transforms.left != null) transforms.left.keepArmTuning = null;
                }
            }
        }

        Boolean rightKeepTrigger = (right != null) ? right.keepTriggerArmTuning : null;
        Boolean leftKeepTrigger = (left != null) ? left.keepTriggerArmTuning : null;
        if (right != null && left != null && Objects.equals(rightKeepTrigger, leftKeepTrigger) && rightKeepTrigger != null) {
            entry.keepTriggerArmTuning = rightKeepTrigger;
            clearPoseKeepTriggerArmTuning(transforms);
        }

        // The physics definition is added to the entry when both hands share it. The poses keep
        // their own physics names.
        JsonElement physics = buildSharedPhysicsDefinition(right, left);
        if (physics != null) entry.physics = physics;
    }

    private static void clearPoseDisableSprint(SideSet transforms) {
        if (transforms == null) return;
        if (transforms.right != null) transforms.right.disableSprintLateralTilt = null;
        if (transforms.left != null) transforms.left.disableSprintLateralTilt = null;
    }

    private static void clearPoseKeepArmTuning(SideSet transforms) {
        if (transforms == null) return;
        if (transforms.right != null) transforms.right.keepArmTuning = null;
        if (transforms.left != null) transforms.left.keepArmTuning = null;
    }

    private static void clearPoseKeepTriggerArmTuning(SideSet transforms) {
        if (transforms == null) return;
        if (transforms.right != null) transforms.right.keepTriggerArmTuning = null;
        if (transforms.left != null) transforms.left.keepTriggerArmTuning = null;
    }

    /**
     * Builds a one-object physics definition from the hand profiles, using the right hand when
     * present. Returns null when both hands exist with different definitions, or when there is
     * neither a mode other than NONE nor settings.
     */
    private static JsonElement buildSharedPhysicsDefinition(ToolTuning.Profile right, ToolTuning.Profile left) {
        ToolTuning.Profile source = right != null ? right : left;
        if (source == null) return null;
        if (right != null && left != null && !samePhysicsDefinition(right, left)) return null;
        boolean hasMode = source.physicsMode != null && source.physicsMode != ToolTuning.PhysicsMode.NONE;
        if (!hasMode && source.physicsSettings == null) return null;
        JsonObject obj = new JsonObject();
        if (hasMode) obj.addProperty("name", source.physicsMode.name());
        ToolTuning.PhysicsSettings p = source.physicsSettings;
        if (p != null) {
            if (p.limitDeg != null) obj.addProperty("limitDeg", p.limitDeg);
            if (p.limitDegUp != null) obj.addProperty("limitDegUp", p.limitDegUp);
            if (p.limitDegDown != null) obj.addProperty("limitDegDown", p.limitDegDown);
            if (p.force != null) obj.addProperty("force", p.force);
            if (p.speed != null) obj.addProperty("speed", p.speed);
            if (p.cameraSens != null) obj.addProperty("cameraSens", p.cameraSens);
            if (p.gravity != null) obj.addProperty("gravity", p.gravity);
            if (p.motionSens != null) obj.addProperty("motionSens", p.motionSens);
            if (p.invert != null) obj.addProperty("invert", p.invert);
            if (p.handSpace != null) obj.addProperty("handSpace", p.handSpace);
            if (p.enableCreaturePhysics != null) obj.addProperty("enableCreaturePhysics", p.enableCreaturePhysics);
        }
        if (obj.entrySet().isEmpty()) return null;
        JsonArray arr = new JsonArray();
        arr.add(obj);
        // Wrapped in a one-element array. resolvePhysicsEntry reads arrays by taking the first
        // element with a non-blank name.
        return arr;
    }

    /**
     * Modes must be identical, and the settings either the same object or equal field by field
     * with Objects.equals. A null settings object on only one side counts as different.
     */
    private static boolean samePhysicsDefinition(ToolTuning.Profile a, ToolTuning.Profile b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.physicsMode != b.physicsMode) return false;
        ToolTuning.PhysicsSettings as = a.physicsSettings;
        ToolTuning.PhysicsSettings bs = b.physicsSettings;
        if (as == bs) return true;
        if (as == null || bs == null) return false;
        return Objects.equals(as.limitDeg, bs.limitDeg)
            && Objects.equals(as.limitDegUp, bs.limitDegUp)
            && Objects.equals(as.limitDegDown, bs.limitDegDown)
            && Objects.equals(as.force, bs.force)
            && Objects.equals(as.speed, bs.speed)
            && Objects.equals(as.cameraSens, bs.cameraSens)
            && Objects.equals(as.gravity, bs.gravity)
            && Objects.equals(as.motionSens, bs.motionSens)
            && Objects.equals(as.invert, bs.invert)
            && Objects.equals(as.handSpace, bs.handSpace)
            && Objects.equals(as.enableCreaturePhysics, bs.enableCreaturePhysics);
    }

    /**
     * Returns what current holds that base does not: whole poses that differ, specific entries
     * with changed fields, and proxy poses that differ. Fields absent from current produce
     * nothing, so removals are not recorded.
     */
    private static Data computeDelta(Data base, Data current) {
        // With no base, current itself is returned, not a copy, so callers that change the result
        // also change current.
        if (base == null) return current;
        Data d = new Data();
        boolean hasData = false;

        // diffSideSet keeps a whole Pose whenever any of its fields differ, so the delta never
        // holds partial poses.
        d.globalItem = diffSideSet(current.globalItem, base.globalItem);
        if (d.globalItem != null) hasData = true;
        d.globalArm = diffSideSet(current.globalArm, base.globalArm);
        if (d.globalArm != null) hasData = true;

        Map<String, GroupEntry> itemDiff = new HashMap<>();
        if (current.item != null) {
            // Only keys named after a ToolKind are compared. Custom-group entries, and each
            // group's animation, particle, physics and flag fields, do not appear in the delta.
            for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
                GroupEntry cE = current.item.get(kind.name());
                GroupEntry bE = (base.item != null) ? base.item.get(kind.name()) : null;
                SideSet t = null;
                SideSet at = null;
                if (cE != null) {
                    t = diffSideSet(cE.transforms, (bE != null) ? bE.transforms : null);
                    at = diffSideSet(cE.armTransforms, (bE != null) ? bE.armTransforms : null);
                }
                if (t != null || at != null) {
                    GroupEntry e = new GroupEntry();
                    e.transforms = t;
                    e.armTransforms = at;
                    itemDiff.put(kind.name(), e);
                    hasData = true;
                }
            }
        }
        d.item = itemDiff.isEmpty() ? null : itemDiff;

        // Only the global mesh key is compared.
        Map<String, SideSet> meshDiff = new HashMap<>();
        if (current.armMesh != null) {
            SideSet cE = current.armMesh.get(ARM_MESH_SIDE_KEY);
            SideSet bE = (base.armMesh != null) ? base.armMesh.get(ARM_MESH_SIDE_KEY) : null;
            SideSet meshSetDiff = diffSideSet(cE, bE);
            if (meshSetDiff != null) {
                meshDiff.put(ARM_MESH_SIDE_KEY, meshSetDiff);
                hasData = true;
            }
        }
        d.armMesh = meshDiff.isEmpty() ? null : meshDiff;

        // Each proxy map keeps the poses that differ from the base pose under the same key. An
        // empty result becomes null.
        Map<String, Pose> chestProxyDiff = diffPoseMap(current.chestProxy, base.chestProxy);
        d.chestProxy = (chestProxyDiff == null || chestProxyDiff.isEmpty()) ? null : chestProxyDiff;
        Map<String, Pose> fluidProxyDiff = diffPoseMap(current.fluidProxy, base.fluidProxy);
        d.fluidProxy = (fluidProxyDiff == null || fluidProxyDiff.isEmpty()) ? null : fluidProxyDiff;
        Map<String, Pose> enchantParticleDiff = diffPoseMap(current.enchantParticleProxy, base.enchantParticleProxy);
        d.enchantParticleProxy = (enchantParticleDiff == null || enchantParticleDiff.isEmpty()) ? null : enchantParticleDiff;
        Map<String, Pose> paddleProxyDiff = diffPoseMap(current.paddleProxy, base.paddleProxy);
        d.paddleProxy = (paddleProxyDiff == null || paddleProxyDiff.isEmpty()) ? null : paddleProxyDiff;
        Map<String, Pose> fishingLineProxyDiff = diffPoseMap(current.fishingLineProxy, base.fishingLineProxy);
        d.fishingLineProxy = (fishingLineProxyDiff == null || fishingLineProxyDiff.isEmpty()) ? null : fishingLineProxyDiff;
        if (d.chestProxy != null || d.fluidProxy != null || d.enchantParticleProxy != null || d.paddleProxy != null || d.fishingLineProxy != null) hasData = true;

        Map<String, SpecificEntry> specificDiff = new HashMap<>();
        Map<String, SpecificEntry> currentSpecific = current.itemSpecific != null ? current.itemSpecific : Collections.emptyMap();
        Map<String, SpecificEntry> baseSpecific = base.itemSpecific != null ? base.itemSpecific : Collections.emptyMap();
        for (Map.Entry<String, SpecificEntry> entry : currentSpecific.entrySet()) {
            SpecificEntry cv = entry.getValue();
            if (cv == null) continue;
            SpecificEntry bv = baseSpecific.get(entry.getKey());
            // An entry that is new since the base is dropped when it only restates what its kind
            // would give anyway.
            if (bv == null && isRedundantResolvedSpecificEntry(entry.getKey(), cv)) continue;
            // A new entry copies its values. An existing one keeps only the fields that differ
            // from the base entry.
            JsonElement physicsDiff = (bv == null) ? copyJson(cv.physics) : diffJson(cv.physics, bv.physics);
            boolean samePhysics = physicsDiff == null;
            Boolean disableSprintDiff = (bv == null) ? cv.disableSprintLateralTilt : diffNullable(cv.disableSprintLateralTilt, bv.disableSprintLateralTilt);
            Boolean keepArmDiff = (bv == null) ? cv.keepArmTuning : diffNullable(cv.keepArmTuning, bv.keepArmTuning);
            Boolean keepArmTriggerDiff = (bv == null) ? cv.keepTriggerArmTuning : diffNullable(cv.keepTriggerArmTuning, bv.keepTriggerArmTuning);
            Boolean keepArmLDiff = (bv == null) ? cv.keepArmTuningL : diffNullable(cv.keepArmTuningL, bv.keepArmTuningL);
            Boolean keepArmRDiff = (bv == null) ? cv.keepArmTuningR : diffNullable(cv.keepArmTuningR, bv.keepArmTuningR);
            SideSet transformDiff = (bv == null) ? copySideSet(cv.transforms) : diffSideSet(cv.transforms, bv.transforms);
            // For a new entry, a non-null kind counts as a change. Entries from
            // captureSpecificCurrent, which set kind whenever it resolves, are therefore kept
            // unless judged redundant.
            boolean sameKind = (bv == null) ? cv.kind == null : Objects.equals(cv.kind, bv.kind);
            SideSet armDiff = (bv == null) ? copySideSet(cv.armTransforms) : diffSideSet(cv.armTransforms, bv.armTransforms);
            boolean sameArmKind = (bv == null) ? cv.armKind == null : Objects.equals(cv.armKind, bv.armKind);
            if (transformDiff != null || armDiff != null || !sameKind || !sameArmKind || !samePhysics || disableSprintDiff != null || keepArmDiff != null || keepArmTriggerDiff != null || keepArmLDiff != null || keepArmRDiff != null) {
                SpecificEntry ne = new SpecificEntry();
                if (!sameKind) ne.kind = cv.kind;
                if (!sameArmKind) ne.armKind = cv.armKind;
                if (!samePhysics) ne.physics = physicsDiff;
                ne.disableSprintLateralTilt = disableSprintDiff;
                ne.keepArmTuning = keepArmDiff;
                ne.keepTriggerArmTuning = keepArmTriggerDiff;
                ne.keepArmTuningL = keepArmLDiff;
                ne.keepArmTuningR = keepArmRDiff;
                ne.transforms = transformDiff;
                ne.armTransforms = armDiff;
                specificDiff.put(entry.getKey(), ne);
                hasData = true;
            }
        }
        d.itemSpecific = specificDiff.isEmpty() ? null : specificDiff;

        // Prune first, then test. An all-empty delta comes back as a fresh Data with empty maps
        // and no globals.
        pruneEmptyCollections(d);

        if (!hasData && d.itemSpecific == null && d.item == null && d.globalItem == null && d.globalArm == null) {
            return new Data();
        }
        return d;
    }

    /**
     * True when an entry holds no explicit metadata, its kind names match what would be resolved
     * anyway, and its transforms equal the resolved kind poses. Such an entry only mirrors its
     * kind.
     */
    private static boolean isRedundantResolvedSpecificEntry(String itemKey, SpecificEntry entry) {
        if (entry == null) return false;
        if (hasExplicitSpecificMetadata(entry)) return false;
        class_2960 id = class_2960.method_12829(itemKey);

        VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = (entry.kind != null) ? parseItemKind(entry.kind) : resolveCurrentItemKind(id);
        PlayerArmModelLayer.ToolKind resolvedArmKind = (entry.armKind != null) ? parseArmKind(entry.armKind) : resolveCurrentArmKind(id);
        String resolvedItemKindName = resolvedItemKind != null ? resolvedItemKind.name() : null;
        String resolvedArmKindName = resolvedArmKind != null ? resolvedArmKind.name() : null;
        // An entry with kind null, for an item whose kind does resolve, is not redundant, because
        // null does not equal the resolved name.
        if (!Objects.equals(entry.kind, resolvedItemKindName)) return false;
        if (!Objects.equals(entry.armKind, resolvedArmKindName)) return false;

        SideSet resolvedItemBase = captureResolvedSpecificItemBase(resolvedItemKind);
        if (!isSideSetEqual(entry.transforms, resolvedItemBase)) return false;
        SideSet resolvedArmBase = captureResolvedSpecificArmBase(resolvedArmKind);
        return isSideSetEqual(entry.armTransforms, resolvedArmBase);
    }

    private static VanillaFirstPersonItemLayer.ToolKind parseItemKind(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static PlayerArmModelLayer.ToolKind parseArmKind(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return PlayerArmModelLayer.ToolKind.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Both hands of the kind's current snapshot, used as what a specific entry without poses of
     * its own would resolve to.
     */
    private static SideSet captureResolvedSpecificItemBase(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet out = new SideSet();
        out.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        out.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        return (out.right == null && out.left == null) ? null : out;
    }

    /**
     * Normalized the same way as captureSpecificArmTransforms, so that
     * isRedundantResolvedSpecificEntry compares poses in the same frame.
     */
    private static SideSet captureResolvedSpecificArmBase(PlayerArmModelLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet out = new SideSet();
        ArmToolTuning.Profile right = ArmToolTuning.get(kind, false);
        ArmToolTuning.Profile left = ArmToolTuning.get(kind, true);
        if (right != null) out.right = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, false, right));
        if (left != null) out.left = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, true, left));
        return (out.right == null && out.left == null) ? null : out;
    }

    /**
     * True when any field beyond kinds and transforms is set. Empty lists and JSON null do not
     * count as set.
     */
    private static boolean hasExplicitSpecificMetadata(SpecificEntry entry) {
        return entry.renamed != null
            || entry.model != null
            || entry.customModelData != null
            || entry.animation != null
            || (entry.customAnimation != null && !entry.customAnimation.isEmpty())
            || (entry.customItemAnimations != null && !entry.customItemAnimations.isEmpty())
            || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
            || (entry.physics != null && !entry.physics.isJsonNull())
            || (entry.particleEmitters != null && !entry.particleEmitters.isJsonNull())
            || (entry.particle != null && !entry.particle.isJsonNull())
            || (entry.particles != null && !entry.particles.isJsonNull())
            || (entry.particleEffects != null && !entry.particleEffects.isJsonNull())
            || (entry.particleEmission != null && !entry.particleEmission.isJsonNull())
            || entry.disableSprintLateralTilt != null
            || entry.keepArmTuning != null
            || entry.keepTriggerArmTuning != null
            || entry.keepArmTuningL != null
            || entry.keepArmTuningR != null;
    }

    /**
     * A hand missing from current stays out of the result, and a hand missing from base counts as
     * changed. Returns null when no hand differs.
     */
    private static SideSet diffSideSet(SideSet current, SideSet base) {
        if (current == null) return null;
        SideSet out = new SideSet();
        if (current.right != null) {
            out.right = diffPose(current.right, base != null ? base.right : null);
        }
        if (current.left != null) {
            out.left = diffPose(current.left, base != null ? base.left : null);
        }
        if (out.right == null && out.left == null) return null;
        return out;
    }

    /**
     * Keeps the poses that are new or different under their keys. Null when none are.
     */
    private static Map<String, Pose> diffPoseMap(Map<String, Pose> current, Map<String, Pose> base) {
        if (current == null) return null;
        Map<String, Pose> out = new HashMap<>();
        for (Map.Entry<String, Pose> e : current.entrySet()) {
            if (e == null) continue;
            Pose cp = e.getValue();
            if (cp == null) continue;
            Pose bp = (base != null) ? base.get(e.getKey()) : null;
            Pose np = diffPose(cp, bp);
            if (np != null) out.put(e.getKey(), np);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Missing or JSON-null current gives null. Otherwise the result is a deep copy, unless current
     * equals the base by Gson element equality.
     */
    private static JsonElement diffJson(JsonElement current, JsonElement base) {
        if (current == null || current.isJsonNull()) return null;
        if (base != null && !base.isJsonNull() && current.equals(base)) return null;
        return current.deepCopy();
    }

    private static JsonElement copyJson(JsonElement src) {
        return src == null || src.isJsonNull() ? null : src.deepCopy();
    }

    /**
     * Returns current when it differs from base and null when they are equal, so an unchanged
     * value drops out of the delta.
     */
    private static <T> T diffNullable(T current, T base) {
        return Objects.equals(current, base) ? null : current;
    }

    /**
     * Field-by-field copy. The JSON elements and the transforms are deep-copied, while the
     * animation, customAnimation, customItemAnimations and betterCombat lists are shared with the
     * source.
     */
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

    /**
     * Copies values, flags and mode. physicsSettings is copied, not shared, so later edits to the
     * copy do not reach the source.
     */
    private static ToolTuning.Profile copyToolProfile(ToolTuning.Profile src) {
        if (src == null) return null;
        ToolTuning.Profile copy = new ToolTuning.Profile(src.scale, src.offX, src.offY, src.offZ,
            src.rotX, src.rotY, src.rotZ, src.pivotX, src.pivotY, src.pivotZ, src.physicsMode);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        if (src.physicsSettings != null) {
            copy.physicsSettings = src.physicsSettings.copy();
        }
        return copy;
    }

    /**
     * Null when the pose matches the base. Otherwise a copy, so the delta does not share Pose
     * objects with the capture.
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

    /**
     * Null when both hands are null, so empty side sets disappear from deltas.
     */
    private static SideSet copySideSet(SideSet src) {
        if (src == null) return null;
        SideSet copy = new SideSet();
        copy.right = copyPose(src.right);
        copy.left = copyPose(src.left);
        if (copy.right == null && copy.left == null) return null;
        return copy;
    }

    /**
     * Floats compare within EPSILON. Physics names and flags must match exactly, so a physics name
     * written in a different letter case counts as different.
     */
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

    /**
     * NaN never compares equal, even to itself, since the difference is NaN.
     */
    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }

    /**
     * The per-hand value wins over the shared one, e.g. shared true with a left value of false
     * gives left false and right true.
     */
    private static Boolean resolveSideKeepArmTuning(Boolean common, Boolean sideSpecific) {
        return sideSpecific != null ? sideSpecific : common;
    }

    /**
     * Turns empty maps into null so that Gson leaves them out of written JSON. customGroups is not
     * touched.
     */
    private static void pruneEmptyCollections(Data data) {
        if (data.item != null && data.item.isEmpty()) data.item = null;
        if (data.armMesh != null && data.armMesh.isEmpty()) data.armMesh = null;
        if (data.chestProxy != null && data.chestProxy.isEmpty()) data.chestProxy = null;
        if (data.fluidProxy != null && data.fluidProxy.isEmpty()) data.fluidProxy = null;
        if (data.enchantParticleProxy != null && data.enchantParticleProxy.isEmpty()) data.enchantParticleProxy = null;
        if (data.paddleProxy != null && data.paddleProxy.isEmpty()) data.paddleProxy = null;
        if (data.fishingLineProxy != null && data.fishingLineProxy.isEmpty()) data.fishingLineProxy = null;
        if (data.itemSpecific != null && data.itemSpecific.isEmpty()) data.itemSpecific = null;
    }

    /**
     * Both null counts as equal. Otherwise each hand is compared with poseEquals, where two nulls
     * also match.
     */
    private static boolean isSideSetEqual(SideSet a, SideSet b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return poseEquals(a.right, b.right) && poseEquals(a.left, b.left);
    }

    /**
     * Compares the poses and the flags. Physics JSON, animation and particle fields are not
     * compared.
     */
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

    /**
     * Empty when both globals have no hands and every listed map is null or empty. armMesh and
     * emptyHand are not considered.
     */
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

    /**
     * Removes from data every entry equal to its BASELINE_STATE counterpart, then prunes empty
     * maps. A key missing from the baseline compares against null, so only all-null values are
     * removed in that case.
     */
    private static void stripRedundantEntries(Data data) {
        if (data == null || BASELINE_STATE == null) return;

        if (isSideSetEqual(data.globalItem, BASELINE_STATE.globalItem)) data.globalItem = null;
        if (isSideSetEqual(data.globalArm, BASELINE_STATE.globalArm)) data.globalArm = null;

        if (data.item != null) {
            Map<String, GroupEntry> base = BASELINE_STATE.item;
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
            data.itemSpecific.entrySet().removeIf(e -> {
                SpecificEntry base = baseSpecific != null ? baseSpecific.get(e.getKey()) : null;
                // An entry is removed only when kind, arm kind, name, every flag and both
                // transform sets equal the baseline entry's values.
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

        pruneEmptyCollections(data);
    }

    /**
     * Creates the parent folder if needed and overwrites the user file. Write failures are
     * ignored.
     */
    private static void saveData(Data d) {
        File f = getFile();
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            GSON.toJson(d, w);
        } catch (Exception ignored) {}
    }

    /**
     * Writes <profile>.json in the compat directory, then mirrors it for items_compat. Failures
     * are ignored.
     */
    private static void saveCompatData(String profile, Data data) {
        Path compatDir = getCompatDirectory();
        try {
            Files.createDirectories(compatDir);
            Path target = compatDir.resolve(profile + ".json");
            try (FileWriter writer = new FileWriter(target.toFile())) {
                GSON.toJson(data, writer);
            }
            mirrorCompatResource(profile, target);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies items_compat.json into src/main/resources/assets/minecraft/punchy/compat under the
     * working directory, but only when that directory has a src folder. Every other profile is not
     * mirrored.
     */
    private static void mirrorCompatResource(String profile, Path source) {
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
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the compat JSON found in resource packs on top of the state already loaded. The mix
     * catalog is rebuilt, or cleared while mixing is off, before any profile is applied.
     */
    private static void applyCompatOverlays(class_3300 resourceManager) {
        // Reinstalls the bundled profiles into the compat directory, replacing user copies. This
        // step does not read that directory.
        installBundledCompatProfiles();
        Set<String> profiles = discoverCompatProfilesFromResourcePacks(resourceManager);
        if (isMixThePacksEnabled()) {
            MIX_CATALOG = buildMixCatalog(resourceManager, profiles);
        } else {
            MIX_CATALOG = new MixCatalog();
            PunchyConfig.clearAnimationPackSelections();
        }
        // With no compat resources in either location, nothing more is applied.
        if (profiles.isEmpty()) {
            return;
        }
        Data mergedCompat = buildMergedCompatOverlay(resourceManager);
        if (mergedCompat == null) {
            return;
        }
        // Overlay groups are registered before applyData, so that its custom-group loop sees them.
        // On a name clash, the latest group put wins.
        if (mergedCompat.customGroups != null) {
            for (CustomGroupDefinition g : mergedCompat.customGroups) {
                if (g.name != null && g.items != null) {
                    REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                }
            }
        }
        // Flag the overlay application so other code can tell it apart from user edits
        APPLYING_COMPAT_OVERLAY = true;
        try {
            applyData(mergedCompat);
        } finally {
            APPLYING_COMPAT_OVERLAY = false;
        }
        if (isMixThePacksEnabled()) {
            applyMixSelections();
        }
    }

    /**
     * Merges every compat resource, ordered by collectCompatResourceEntries, into one Data.
     * Returns null when none exist.
     */
    private static Data buildMergedCompatOverlay(class_3300 resourceManager) {
        List<CompatResourceEntry> entries = collectCompatResourceEntries(resourceManager);
        if (entries.isEmpty()) {
            return null;
        }

        // Entries are ordered with the preferred resource first for each identifier.
        Data merged = null;
        for (CompatResourceEntry entry : entries) {
            Data data = readCompatResource(entry.resource);
            if (data == null) {
                continue;
            }
            // Prefer-base merge: the first entry to set a value keeps it, so higher-ranked packs
            // win and lower ones only fill gaps.
            merged = mergeDataPreferBase(merged, copyData(data));
        }
        return finalizeCompatData("resourcepacks", merged);
    }

    /**
     * Lists every copy of every compat resource with its sort keys, and returns them with the
     * preferred copy first.
     */
    private static List<CompatResourceEntry> collectCompatResourceEntries(class_3300 resourceManager) {
        Map<class_2960, String> compatResources = discoverCompatResourceIds(resourceManager);
        if (compatResources.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> packPriorities = resolveCompatPackPriorities(resourceManager, compatResources.keySet());
        List<CompatResourceEntry> entries = new ArrayList<>();
        // Packs missing from the ranking get numbers above all ranked ones, and larger numbers
        // sort first. With ranks {a:0, b:1}, an unranked pack c gets 2, and the order is c, b, a.
        AtomicInteger nextFallbackPriority = new AtomicInteger(
            packPriorities.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1
        );

        int discoveryOrder = 0;
        for (Map.Entry<class_2960, String> compatEntry : compatResources.entrySet()) {
            class_2960 id = compatEntry.getKey();
            String profile = compatEntry.getValue();
            // Tries the full stack for the id, then the stacks listed for the id's directory, then
            // below a single resource.
            List<class_3298> stack = tryGetResourceStack(resourceManager, id);
            if (stack == null || stack.isEmpty()) {
                if (resourceManager != null) {
                    // The directory part of the path, e.g. punchy/compat/items_compat.json lists
                    // punchy/compat. A path without a slash is listed as itself.
                    String searchPath = id.method_12832().contains("/")
                        ? id.method_12832().substring(0, id.method_12832().lastIndexOf('/'))
                        : id.method_12832();
                    Map<class_2960, List<class_3298>> stacks = tryListResourceStacks(resourceManager, searchPath);
                    if (stacks != null && !stacks.isEmpty()) {
                        stack = stacks.get(id);
                    }
                }
            }
            // Last resort: the single resource the manager returns for the id, with stackOrder 0.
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
            // The stack is walked from its last element down, with stackOrder counting from 0, so
            // the last element sorts first among ties.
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

        // Sorts by pack priority descending, then by discovery and stack order, then by id text,
        // so the order is fully determined.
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

    /**
     * Returns the pack's rank, giving unranked packs the next free number and recording it. Blank
     * pack ids get a fresh number on every call.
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

    /**
     * Finds compat JSON in two places: the minecraft namespace under punchy/compat/, and the
     * punchy namespace under compat/.
     */
    private static Map<class_2960, String> discoverCompatResourceIds(class_3300 resourceManager) {
        Map<class_2960, String> result = new LinkedHashMap<>();
        if (resourceManager == null) {
            return result;
        }
        // For example, minecraft:punchy/compat/Items_Compat.json gives profile items_compat, and
        // punchy:compat/sub/x.json gives sub/x.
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
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) {
                file = file.substring(0, file.length() - 5);
            }
            if (!file.isBlank()) {
                // putIfAbsent keeps the first profile name recorded for an id.
                result.putIfAbsent(id, file.toLowerCase(Locale.ROOT));
            }
        }
    }

    // Selected resource packs are ranked first, then any packs only seen in the compat resource stacks.
    private static Map<String, Integer> resolveCompatPackPriorities(
            class_3300 resourceManager,
            Set<class_2960> compatIds) {
        // Ranks the packs that supply compat resources. Each new pack id gets the next consecutive
        // number, starting from 0.
        Map<String, Integer> priorities = new HashMap<>();
        if (compatIds == null || compatIds.isEmpty()) {
            return priorities;
        }

        List<List<String>> stackOrders = new ArrayList<>();
        for (class_2960 id : compatIds) {
            List<class_3298> stack = tryGetResourceStack(resourceManager, id);
            if (stack == null || stack.isEmpty()) {
                if (resourceManager != null) {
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

            // lowToHigh lists each pack once, in the order met while walking the stack from its
            // end.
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

        // Selected packs are numbered first, in list order. Packs seen only in the stacks get the
        // following numbers.
        List<String> selectedPackIds = getSelectedResourcePackIds();
        if (!selectedPackIds.isEmpty()) {
            for (String packId : selectedPackIds) {
                if (packId == null || packId.isBlank() || priorities.containsKey(packId)) {
                    continue;
                }
                priorities.put(packId, priorities.size());
            }
        }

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
     * Pack ids from the client's pack repository via method_1520 and method_14444, skipping null
     * packs and blank ids. Empty without a client.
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

    /**
     * Profile names from the same two locations as discoverCompatResourceIds, lower-cased and
     * without duplicates.
     */
    private static Set<String> discoverCompatProfilesFromResourcePacks(class_3300 resourceManager) {
        Set<String> result = new LinkedHashSet<>();
        if (resourceManager == null) {
            return result;
        }

        collectCompatProfiles(resourceManager, "punchy/compat", "minecraft", "punchy/compat/", result);
        collectCompatProfiles(resourceManager, "compat", "punchy", "compat/", result);
        return result;
    }

    /**
     * Reads each profile from both locations and adds its animation lists to the catalog, one
     * option per pack. Returns an empty catalog without a manager or profiles.
     */
    private static MixCatalog buildMixCatalog(class_3300 resourceManager, Set<String> profiles) {
        MixCatalog catalog = new MixCatalog();
        if (resourceManager == null || profiles == null || profiles.isEmpty()) {
            return catalog;
        }

        for (String profile : profiles) {
            if (profile == null || profile.isBlank()) {
                continue;
            }

            collectMixCatalogProfile(resourceManager, catalog, profile, "punchy", "compat/" + profile + ".json");
            collectMixCatalogProfile(resourceManager, catalog, profile, "minecraft", "punchy/compat/" + profile + ".json");
        }

        return catalog;
    }

    /**
     * Reads every copy of one compat resource, treating each copy's pack id from method_14480 as
     * the option it supplies. The fallback chain is the same as in collectCompatResourceEntries.
     */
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
            for (int i = stack.size() - 1; i >= 0; i--) {
                class_3298 resource = stack.get(i);
                if (resource == null) {
                    continue;
                }
                Data data = readCompatResource(resource);
                if (data == null) {
                    continue;
                }
                // Built-in pack ids normalize to punchy_default and are ignored by
                // collectMixSlotsFromData.
                String optionId = normalizeMixOption(resource.method_14480());
                collectMixSlotsFromData(catalog, data, optionId);
            }
            return;
        }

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
     * Adds slot options from one pack's Data. Only groups, empty hand and specific entries with a
     * non-empty animation list take part. Each pack option is recorded in optionOrder and becomes
     * the slot's resourceOrderOption.
     */
    private static void collectMixSlotsFromData(MixCatalog catalog, Data data, String optionId) {
        if (catalog == null || data == null || optionId == null || optionId.isBlank()) {
            return;
        }

        // Group keys are parsed case-insensitively. Custom group names do not parse and are
        // skipped.
        if (data.item != null) {
            for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                GroupEntry group = entry.getValue();
                if (!hasAnimationPayload(group.customAnimation, group.customItemAnimations)) {
                    continue;
                }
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
                // Built-in packs map to punchy_default and add no option. Their data is reached
                // through baselinePayloadForSlot instead.
                if (!MIX_DEFAULT_OPTION_ID.equals(optionId)) {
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
            if (!MIX_DEFAULT_OPTION_ID.equals(optionId)) {
                slot.optionOrder.add(optionId);
                slot.resourceOrderOption = optionId;
                slot.optionPayloads.put(optionId, payloadFromEmptyHand(data.emptyHand, kind));
            }
        }

        // Specific entries use the entry's own kind, or failing that the kind resolved for the
        // item.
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

                VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(specific.kind);
                if (kind == null) {
                    kind = resolveKindForItem(itemId);
                }

                // Items with a known kind are merged into that kind's slot instead of getting their own.
                if (kind != null) {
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
                    // Recorded even for the default option, so applyMixSelections also clears and
                    // re-applies this item's overrides when the default is selected.
                    slot.mergedSpecificItems.add(itemId);
                    if (!MIX_DEFAULT_OPTION_ID.equals(optionId)) {
                        slot.optionOrder.add(optionId);
                        slot.resourceOrderOption = optionId;
                        slot.optionSpecificPayloads
                            .computeIfAbsent(optionId, key -> new LinkedHashMap<>())
                            .put(itemId, payloadFromSpecific(specific, resolvedKind));
                    }
                    continue;
                }

                // Reached only when no kind resolves, for example when the id is not found in the
                // registry.
                String slotId = "specific:" + itemId;
                MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                    MixSlotDef def = new MixSlotDef();
                    def.slotId = key;
                    def.type = MixSlotType.SPECIFIC;
                    def.itemId = itemId;
                    def.label = "Item Specific: " + itemId;
                    return def;
                });
                if (!MIX_DEFAULT_OPTION_ID.equals(optionId)) {
                    slot.optionOrder.add(optionId);
                    slot.resourceOrderOption = optionId;
                    slot.optionPayloads.put(optionId, payloadFromSpecific(specific, null));
                }
            }
        }
    }

    /**
     * True when either list has at least one entry.
     */
    private static boolean hasAnimationPayload(List<CustomAnimationEntry> customAnimation, List<CustomAnimationEntry> customItemAnimations) {
        return (customAnimation != null && !customAnimation.isEmpty())
                || (customItemAnimations != null && !customItemAnimations.isEmpty());
    }

    /**
     * The lists are shallow-copied, and empty ones become null.
     */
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
     * Null for null or empty input. Otherwise a new list holding the same entry objects.
     */
    private static List<CustomAnimationEntry> copyCustomAnimationList(List<CustomAnimationEntry> input) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        return new ArrayList<>(input);
    }

    /**
     * Lower-cases the name, splits it on underscores and capitalizes each part, e.g. EMPTY_HAND
     * gives Empty Hand.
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
     * Trims and upper-cases before valueOf, so " axe " gives AXE. Unknown names give null.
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

    /**
     * Null when the id is missing from the registry. Otherwise the kind ToolKindResolver gives for
     * a throwaway stack.
     */
    private static VanillaFirstPersonItemLayer.ToolKind resolveKindForItem(class_2960 itemId) {
        if (itemId == null) {
            return null;
        }
        class_1792 item = class_7923.field_41178.method_17966(itemId).orElse(null);
        if (item == null) {
            return null;
        }
        return ToolKindResolver.resolveItemKind(new class_1799(item), VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    // Built-in packs map to the default option; every other pack id becomes "pack:<id>".
    private static String normalizeMixOption(String packId) {
        if (packId == null || packId.isBlank()) {
            return MIX_DEFAULT_OPTION_ID;
        }
        // For example, " Pack:MyPack " gives "pack:mypack", and "pack:vanilla" gives the default.
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        if (MIX_DEFAULT_OPTION_ID.equals(normalized)) {
            return MIX_DEFAULT_OPTION_ID;
        }
        if (normalized.startsWith("pack:")) {
            normalized = normalized.substring("pack:".length());
        }
        if ("vanilla".equals(normalized) || "punchy".equals(normalized) || "mod_resources".equals(normalized)) {
            return MIX_DEFAULT_OPTION_ID;
        }
        return "pack:" + normalized;
    }
    /**
     * Resolution order: no stored choice gives the last recorded resource option. A stored default
     * stays the default. A stored option the slot still offers is kept. Anything else falls back
     * to the resource option, then to the default. For example, with options [pack:a, pack:b] and
     * pack:b recorded last, "A" gives pack:a and "pack:gone" gives pack:b.
     */
    private static String resolveSelectedOption(MixSlotDef slot) {
        if (slot == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        String rawSelected = PunchyConfig.getAnimationPackSelection(slot.slotId);
        if (rawSelected == null || rawSelected.isBlank()) {
            if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
                return slot.resourceOrderOption;
            }
            return MIX_DEFAULT_OPTION_ID;
        }
        String selected = normalizeMixOption(rawSelected);
        if (MIX_DEFAULT_OPTION_ID.equals(selected)) {
            return MIX_DEFAULT_OPTION_ID;
        }
        if (selected != null && slot.optionOrder.contains(selected)) {
            return selected;
        }
        if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
            return slot.resourceOrderOption;
        }
        return MIX_DEFAULT_OPTION_ID;
    }

    /**
     * With no per-type selection stored, the type follows the main selection. A stored one is
     * kept only when the slot offers it and its payload has that type; otherwise the default is
     * used, not the main selection.
     */
    private static String resolveSelectedTypeOption(MixSlotDef slot, String normalizedType, String selectedMain) {
        if (slot == null || normalizedType == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        String rawSelected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        String selected = rawSelected == null || rawSelected.isBlank() ? null : normalizeMixOption(rawSelected);
        if (selected == null || selected.isBlank()) {
            return selectedMain == null || selectedMain.isBlank() ? MIX_DEFAULT_OPTION_ID : selectedMain;
        }
        if (MIX_DEFAULT_OPTION_ID.equals(selected)) {
            return MIX_DEFAULT_OPTION_ID;
        }
        if (slot.optionOrder.contains(selected) && payloadHasType(slot.optionPayloads.get(selected), normalizedType)) {
            return selected;
        }
        return MIX_DEFAULT_OPTION_ID;
    }

    /**
     * Picks the option that supplies one entry type. With no stored choice, the main option is
     * used when it has the type. A stored default is kept only when baselineEntries has the type;
     * compose passes the main payload's list there. A stored option that has the type is kept.
     * Every other case scans for another option that has the type.
     */
    private static String resolveSelectedAnimationTypeOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            List<CustomAnimationEntry> baselineEntries,
            Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || normalizedType == null || entriesForOption == null) {
            return MIX_DEFAULT_OPTION_ID;
        }

        boolean baselineHasType = listHasType(baselineEntries, normalizedType);
        boolean mainHasType = selectedMain != null
                && !selectedMain.isBlank()
                && listHasType(entriesForOption.apply(selectedMain), normalizedType);
        String rawSelected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        String selected = rawSelected == null || rawSelected.isBlank() ? null : normalizeMixOption(rawSelected);
        if (selected == null || selected.isBlank()) {
            if (mainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, entriesForOption);
        }

        if (MIX_DEFAULT_OPTION_ID.equals(selected)) {
            if (baselineHasType) {
                return MIX_DEFAULT_OPTION_ID;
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

    /**
     * Walks the options from the newest back, skipping the main one, and returns the first that
     * has the type. For example, options [a, b, c] with main c and the type only in a and b give
     * b. When none has it, the default is returned.
     */
    private static String resolveAnimationTypeFallbackOption(
        MixSlotDef slot,
        String normalizedType,
        String selectedMain,
        boolean baselineHasType,
        Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || normalizedType == null || entriesForOption == null) {
            return MIX_DEFAULT_OPTION_ID;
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

        return MIX_DEFAULT_OPTION_ID;
    }

    /**
     * Trims and lower-cases the type, so " Swing " and "swing" share a type. Blank gives null.
     */
    private static String normalizeEntryType(String entryType) {
        if (entryType == null || entryType.isBlank()) {
            return null;
        }
        return entryType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Adds each entry's normalized type and skips entries without one.
     */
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
     * Looks only at customAnimation, not customItemAnimations.
     */
    private static boolean payloadHasType(MixSlotPayload payload, String normalizedType) {
        return listHasType(payload == null ? null : payload.customAnimation, normalizedType);
    }

    /**
     * True when any entry's normalized type equals the given one. Always false for a null type or
     * an empty list.
     */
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
     * Starts from the main payload's animation list and, for each entry type, swaps in the entries
     * of the option chosen for that type. Types that resolve to the main option stay as they are.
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
                    MixSlotPayload source = MIX_DEFAULT_OPTION_ID.equals(optionId)
                        ? baselinePayloadForSlot(slot)
                        : slot.optionPayloads.get(optionId);
                    return source == null ? null : source.customAnimation;
                }
            );
            // Types that resolve to the main option need no override.
            if (selectedForType == null
                || selectedForType.isBlank()
                || selectedForType.equals(selectedMain)) {
                continue;
            }

            List<CustomAnimationEntry> source;
            if (MIX_DEFAULT_OPTION_ID.equals(selectedForType)) {
                MixSlotPayload baseline = baselinePayloadForSlot(slot);
                source = baseline == null ? null : baseline.customAnimation;
            } else {
                MixSlotPayload overridePayload = slot.optionPayloads.get(selectedForType);
                source = overridePayload == null ? null : overridePayload.customAnimation;
            }
            // Only the entries of that type are taken from the chosen option. An empty result
            // removes the type from the merged list.
            List<CustomAnimationEntry> entriesForType = filterCustomAnimationByType(source, normalizedType);

            overrides.put(normalizedType, entriesForType);
        }

        return mergeCustomAnimationByType(base, overrides);
    }

    /**
     * Keeps the entries whose normalized type matches, in their original order.
     */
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
     * Each overridden type is replaced at the position where it first appears in base, and its
     * later base entries are dropped. Types absent from base are appended in override order. For
     * example, base [A1, B1, A2, C1] with overrides {a:[X]} gives [X, B1, C1]. An empty result
     * gives null.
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

    /**
     * Reads the stored force flag. Always false for KIND slots.
     */
    private static boolean isSpecificSlotForced(MixSlotDef slot) {
        if (slot == null || slot.type != MixSlotType.SPECIFIC) {
            return false;
        }
        return PunchyConfig.isMixSpecificForceOverride(slot.slotId);
    }

    /**
     * A specific slot applies on its own when it is not forced but exactly one pack supplies it,
     * and that pack is its recorded resource option.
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
     * The kind slot's selection for the slot's item. Null when no kind resolves, and the default
     * when that kind has no slot.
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
            return MIX_DEFAULT_OPTION_ID;
        }

        return resolveSelectedOption(kindSlot);
    }

    /**
     * Pushes the mix choices into ToolTuning in four passes over the catalog. First it clears the
     * specific overrides of items merged into kind slots, then those of SPECIFIC slots in inherit
     * mode. Next it applies each KIND slot's composed payload together with its merged items, and
     * finally the forced or auto-used SPECIFIC slots. Clearing comes first, so the later passes
     * start without stale overrides.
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
            // The default selection reads its lists from the baseline. A pack option without a
            // whole-slot payload falls back to the payload of the last recorded resource option,
            // which may also be missing.
            if (MIX_DEFAULT_OPTION_ID.equals(selected)) {
                payload = baselinePayloadForSlot(slot);
            } else {
                payload = slot.optionPayloads.get(selected);
                if (payload == null && slot.resourceOrderOption != null) {
                    payload = slot.optionPayloads.get(slot.resourceOrderOption);
                }
            }

            MixSlotPayload composedPayload = payload;
            if (payload != null) {
                MixSlotPayload typeComposed = new MixSlotPayload();
                typeComposed.kind = payload.kind;
                typeComposed.customItemAnimations = payload.customItemAnimations;
                // Only customAnimation is composed per type. customItemAnimations comes whole from
                // the selected payload.
                typeComposed.customAnimation = composeCustomAnimationByType(slot, selected, payload);
                composedPayload = typeComposed;
            }

            applyMixSlotPayload(slot, composedPayload);

            if (!slot.mergedSpecificItems.isEmpty()) {
                // Merged items use the selected pack's per-item payloads, or the baseline specific
                // entries when the default is selected. An item the pack does not cover has its
                // overrides cleared.
                Map<class_2960, MixSlotPayload> mergedSpecificPayloads = MIX_DEFAULT_OPTION_ID.equals(selected)
                    ? Collections.emptyMap()
                    : slot.optionSpecificPayloads.getOrDefault(selected, new LinkedHashMap<class_2960, MixSlotPayload>());
                for (class_2960 itemId : slot.mergedSpecificItems) {
                    if (itemId == null) {
                        continue;
                    }
                    MixSlotPayload specificPayload = mergedSpecificPayloads.get(itemId);
                    if (specificPayload == null && MIX_DEFAULT_OPTION_ID.equals(selected)) {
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
            if (MIX_DEFAULT_OPTION_ID.equals(selected)) {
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
     * Finds the baseline entry for an item: the exact id key first, then the first key whose part
     * before #, | or @ names the item, in map iteration order. Its kind comes from the entry, the
     * fallback or the registry.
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
     * Always clears the item's overrides first. Only a payload with a resolvable kind and at least
     * one non-empty list is applied again.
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
     * Builds the built-in payload of a slot from BASELINE_STATE. KIND slots read the empty-hand
     * section or the item group named after the kind. SPECIFIC slots read the matching specific
     * entry. Null when nothing matches.
     */
    private static MixSlotPayload baselinePayloadForSlot(MixSlotDef slot) {
        if (slot == null || BASELINE_STATE == null) {
            return null;
        }

        if (slot.type == MixSlotType.KIND) {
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

    /**
     * KIND slots replace the group animation lists, passing null lists when the payload is null.
     * SPECIFIC slots clear the item's overrides and, like applySpecificPayload, apply a payload
     * only when it has a kind and at least one non-empty list.
     */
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
     * Adds the lower-cased file name of each JSON under prefix in the given namespace, e.g.
     * compat/Items_Compat.json gives items_compat.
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

    /**
     * Null-safe read of globalArm.
     */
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
     * Merges one profile from three sources with later ones winning: the punchy namespace
     * resource, then the minecraft namespace resource, then the file in the compat directory. A
     * trailing .json on the name is removed first.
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
        try {
            Files.createDirectories(compatDir);
        } catch (Exception ignored) {
        }

        Path filePath = compatDir.resolve(normalized + ".json");
        if (Files.exists(filePath)) {
            try (FileReader reader = new FileReader(filePath.toFile())) {
                Data local = GSON.fromJson(reader, Data.class);
                merged = mergeData(merged, local);
            } catch (Exception ignored) {
            }
        }

        return finalizeCompatData(normalized, merged);
    }

	/**
	 * Merges every copy of the resource from the last stack element to the first with
	 * overlay-wins, so the first element is read last and wins. Without a stack, the single
	 * resource is used. Null on any failure.
	 */
	private static Data loadCompatProfileFromResource(class_3300 resourceManager, String namespace, String path, String profile) {
		class_2960 id = class_2960.method_60655(namespace, path);
		try {
			List<class_3298> stack = tryGetResourceStack(resourceManager, id);
			if ((stack == null || stack.isEmpty()) && resourceManager != null) {
				String searchPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
				Map<class_2960, List<class_3298>> stacks = tryListResourceStacks(resourceManager, searchPath);
				if (stacks != null && !stacks.isEmpty()) {
					stack = stacks.get(id);
				}
			}
			if (stack != null && !stack.isEmpty()) {
				Data merged = null;
				for (int i = stack.size() - 1; i >= 0; i--) {
					Data data = readCompatResource(stack.get(i));
					merged = mergeData(merged, data);
				}
				return finalizeCompatData(profile, merged);
			}
			Optional<class_3298> resource = resourceManager.method_14486(id);
			if (resource.isEmpty()) {
				return null;
			}
			return finalizeCompatData(profile, readCompatResource(resource.get()));
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Lists every resource under the folder, copying each non-empty stack. Null when none are
	 * found or the call fails.
	 */
	private static Map<class_2960, List<class_3298>> tryListResourceStacks(class_3300 resourceManager, String searchPath) {
		if (resourceManager == null || searchPath == null || searchPath.isBlank()) {
			return null;
		}

		try {
			Map<class_2960, List<class_3298>> value = resourceManager.method_41265(searchPath, loc -> true);
			if (value == null || value.isEmpty()) {
				return null;
			}

			Map<class_2960, List<class_3298>> result = new LinkedHashMap<>();
			for (Map.Entry<class_2960, List<class_3298>> entry : value.entrySet()) {
				class_2960 id = entry.getKey();
				List<class_3298> list = entry.getValue();
				if (id != null && list != null && !list.isEmpty()) {
					result.put(id, new ArrayList<>(list));
				}
			}
			return result.isEmpty() ? null : result;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Returns a copy of the resource stack for the id, or null when it is empty or the call fails.
	 */
	private static List<class_3298> tryGetResourceStack(class_3300 resourceManager, class_2960 id) {
		if (resourceManager == null || id == null) {
			return null;
		}

		try {
			List<class_3298> stack = resourceManager.method_14489(id);
			if (stack == null || stack.isEmpty()) {
				return null;
			}
			return new ArrayList<>(stack);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Parses one resource as Data. Null on read or parse failure.
	 */
	private static Data readCompatResource(class_3298 resource) {
		if (resource == null) {
			return null;
		}

		try (InputStream stream = resource.method_14482(); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return GSON.fromJson(reader, Data.class);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Deep copy through a Gson tree. The copy shares no objects with the input, and it is written
	 * with the primary JSON names.
	 */
	private static Data copyData(Data input) {
		if (input == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(input), Data.class);
	}

	/**
	 * Same tree round-trip for a single group entry.
	 */
	private static GroupEntry copyGroupEntry(GroupEntry input) {
		if (input == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(input), GroupEntry.class);
	}

	private static EmptyHandEntry copyEmptyHandEntry(EmptyHandEntry input) {
		if (input == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(input), EmptyHandEntry.class);
	}

	private static SpecificEntry copySpecificEntry(SpecificEntry input) {
		if (input == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(input), SpecificEntry.class);
	}

	/**
	 * Base-wins merge of two whole Data objects. The overlay only fills what base leaves unset,
	 * and base is changed and returned. With no base, the overlay itself is returned.
	 */
	private static Data mergeDataPreferBase(Data base, Data overlay) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			return overlay;
		}
		base.globalItem = mergeSideSetPreferBase(base.globalItem, overlay.globalItem);
		base.globalArm = mergeSideSetPreferBase(base.globalArm, overlay.globalArm);
		base.emptyHand = mergeEmptyHandPreferBase(base.emptyHand, overlay.emptyHand);

		base.item = mergeGroupEntryMapPreferBase(base.item, overlay.item);
		base.armMesh = mergeSideSetMapPreferBase(base.armMesh, overlay.armMesh);
		base.chestProxy = mergePoseMapPreferBase(base.chestProxy, overlay.chestProxy);
		base.fluidProxy = mergePoseMapPreferBase(base.fluidProxy, overlay.fluidProxy);
		base.enchantParticleProxy = mergePoseMapPreferBase(base.enchantParticleProxy, overlay.enchantParticleProxy);
		base.paddleProxy = mergePoseMapPreferBase(base.paddleProxy, overlay.paddleProxy);
		base.fishingLineProxy = mergePoseMapPreferBase(base.fishingLineProxy, overlay.fishingLineProxy);

		base.itemSpecific = mergeSpecificMapPreferBase(base, base.itemSpecific, overlay.itemSpecific);
		base.customGroups = mergeCustomGroupsPreferBase(base.customGroups, overlay.customGroups);

		return base;
	}

	/**
	 * Fills each missing hand of base with the overlay's Pose object, which is shared rather than
	 * copied.
	 */
	private static SideSet mergeSideSetPreferBase(SideSet base, SideSet overlay) {
		if (overlay == null || (overlay.right == null && overlay.left == null)) {
			return base;
		}
		if (base == null) {
			base = new SideSet();
		}
		if (base.right == null && overlay.right != null) {
			base.right = overlay.right;
		}
		if (base.left == null && overlay.left != null) {
			base.left = overlay.left;
		}
		return base;
	}

	/**
	 * Base-wins merge of the empty-hand section: each field or list is taken from the overlay only
	 * when base leaves it unset or empty.
	 */
	private static EmptyHandEntry mergeEmptyHandPreferBase(EmptyHandEntry base, EmptyHandEntry overlay) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			base = new EmptyHandEntry();
		}
		base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
		if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
			base.physics = overlay.physics;
		}
		if (base.disableSprintLateralTilt == null) {
			base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
		}
		if (base.keepArmTuning == null) {
			base.keepArmTuning = overlay.keepArmTuning;
		}
		if (base.keepTriggerArmTuning == null) {
			base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
		}
		if (base.keepArmTuningL == null) {
			base.keepArmTuningL = overlay.keepArmTuningL;
		}
		if (base.keepArmTuningR == null) {
			base.keepArmTuningR = overlay.keepArmTuningR;
		}
		base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
		if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
			base.customAnimation = overlay.customAnimation;
		}
		if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
			base.customItemAnimations = overlay.customItemAnimations;
		}

		if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
			base.betterCombat = overlay.betterCombat;
		}
		return base;
	}

	/**
	 * New keys are added, and existing keys merge hand by hand with the base winning.
	 */
	private static Map<String, SideSet> mergeSideSetMapPreferBase(Map<String, SideSet> base, Map<String, SideSet> overlay) {
		if (overlay == null || overlay.isEmpty()) {
			return base;
		}
		if (base == null) {
			base = new HashMap<>();
		}
		for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			SideSet existing = base.get(entry.getKey());
			if (existing == null) {
				base.put(entry.getKey(), entry.getValue());
			} else {
				base.put(entry.getKey(), mergeSideSetPreferBase(existing, entry.getValue()));
			}
		}
		return base;
	}

	/**
	 * putIfAbsent: the first pose seen for a key is kept.
	 */
	private static Map<String, Pose> mergePoseMapPreferBase(Map<String, Pose> base, Map<String, Pose> overlay) {
		if (overlay == null || overlay.isEmpty()) {
			return base;
		}
		if (base == null) {
			base = new HashMap<>();
		}
		for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			base.putIfAbsent(entry.getKey(), entry.getValue());
		}
		return base;
	}

	/**
	 * Each key's group is merged with the base winning. A key new to base takes the overlay's
	 * object itself.
	 */
	private static Map<String, GroupEntry> mergeGroupEntryMapPreferBase(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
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
			GroupEntry merged = mergeGroupEntryPreferBase(base.get(entry.getKey()), entry.getValue());
			base.put(entry.getKey(), merged);
		}
		return base;
	}

	private static GroupEntry mergeGroupEntryPreferBase(GroupEntry base, GroupEntry overlay) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			return overlay;
		}
		// Flat right/left values on the base and the overlay are folded into a transforms set
		// before merging. This changes both objects. A missing base returns the overlay without
		// this step.
		if (base.transforms == null && (base.right != null || base.left != null)) {
			base.transforms = new SideSet();
			base.transforms.right = base.right;
			base.transforms.left = base.left;
		}
		if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
			overlay.transforms = new SideSet();
			overlay.transforms.right = overlay.right;
			overlay.transforms.left = overlay.left;
		}
		base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
		base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
		if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
			base.physics = overlay.physics;
		}
		if (base.disableSprintLateralTilt == null) {
			base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
		}
		if (base.keepArmTuning == null) {
			base.keepArmTuning = overlay.keepArmTuning;
		}
		if (base.keepTriggerArmTuning == null) {
			base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
		}
		if (base.keepArmTuningL == null) {
			base.keepArmTuningL = overlay.keepArmTuningL;
		}
		if (base.keepArmTuningR == null) {
			base.keepArmTuningR = overlay.keepArmTuningR;
		}
		if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null
			&& !overlay.customAnimation.isEmpty()) {
			base.customAnimation = overlay.customAnimation;
		}
		if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty())
			&& overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
			base.customItemAnimations = overlay.customItemAnimations;
		}
		if ((base.particleEmitters == null || base.particleEmitters.isJsonNull())
			&& overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
			base.particleEmitters = overlay.particleEmitters;
		}
		if ((base.particle == null || base.particle.isJsonNull())
			&& overlay.particle != null && !overlay.particle.isJsonNull()) {
			base.particle = overlay.particle;
		}
		if ((base.particles == null || base.particles.isJsonNull())
			&& overlay.particles != null && !overlay.particles.isJsonNull()) {
			base.particles = overlay.particles;
		}
		if ((base.particleEffects == null || base.particleEffects.isJsonNull())
			&& overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
			base.particleEffects = overlay.particleEffects;
		}
		if ((base.particleEmission == null || base.particleEmission.isJsonNull())
			&& overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
			base.particleEmission = overlay.particleEmission;
		}

		if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
			base.betterCombat = overlay.betterCombat;
		}
		return base;
	}

	/**
	 * Item ids whose transforms or arm transforms are already set at a higher rank, through a
	 * specific entry or a matching group, have the overlay's corresponding transforms dropped.
	 * This matters because applyData applies specific entries after groups, so a lower pack's
	 * per-item pose would otherwise override a higher pack's group pose.
	 */
	private static Map<String, SpecificEntry> mergeSpecificMapPreferBase(Data baseData, Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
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
			class_2960 itemId = resolveSpecificItemId(entry.getKey());
			boolean protectedTransforms = hasHigherPriorityTransformsForItem(baseData, itemId);
			boolean protectedArmTransforms = hasHigherPriorityArmTransformsForItem(baseData, itemId);
			SpecificEntry merged = mergeSpecificEntryPreferBase(base.get(entry.getKey()), entry.getValue(), protectedTransforms, protectedArmTransforms);
			base.put(entry.getKey(), merged);
		}
		return base;
	}

	/**
	 * Unprotected form: transforms merge normally, hand by hand.
	 */
	private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay) {
		return mergeSpecificEntryPreferBase(base, overlay, false, false);
	}

	/**
	 * Base-wins merge of one specific entry. A protected transform set is not filled at all, even
	 * on a hand base lacks: base right only plus overlay left stays right only.
	 */
	private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay, boolean protectTransforms, boolean protectArmTransforms) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			if (!protectTransforms && !protectArmTransforms) {
				return overlay;
			}
			// A new entry with protected transforms is copied, so clearing its transforms does not
			// change the overlay's object.
			SpecificEntry copy = copySpecificEntry(overlay);
			if (protectTransforms) {
				copy.transforms = null;
			}
			if (protectArmTransforms) {
				copy.armTransforms = null;
			}
			return copy;
		}
		if (base.kind == null) {
			base.kind = overlay.kind;
		}
		if (base.armKind == null) {
			base.armKind = overlay.armKind;
		}
		if (base.renamed == null) {
			base.renamed = overlay.renamed;
		}
		if (base.model == null) {
			base.model = overlay.model;
		}
		if (base.customModelData == null) {
			base.customModelData = overlay.customModelData;
		}
		if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
			base.physics = overlay.physics;
		}
		if (base.disableSprintLateralTilt == null) {
			base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
		}
		if (base.keepArmTuning == null) {
			base.keepArmTuning = overlay.keepArmTuning;
		}
		if (base.keepTriggerArmTuning == null) {
			base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
		}
		if (base.keepArmTuningL == null) {
			base.keepArmTuningL = overlay.keepArmTuningL;
		}
		if (base.keepArmTuningR == null) {
			base.keepArmTuningR = overlay.keepArmTuningR;
		}
		if ((base.animation == null || base.animation.isEmpty()) && overlay.animation != null && !overlay.animation.isEmpty()) {
			base.animation = overlay.animation;
		}
		if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
			base.customAnimation = overlay.customAnimation;
		}
		if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
			base.customItemAnimations = overlay.customItemAnimations;
		}
		if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
			base.particleEmitters = overlay.particleEmitters;
		}
		if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
			base.particle = overlay.particle;
		}
		if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
			base.particles = overlay.particles;
		}
		if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
			base.particleEffects = overlay.particleEffects;
		}
		if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
			base.particleEmission = overlay.particleEmission;
		}
		if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
			base.betterCombat = overlay.betterCombat;
		}
		if (!protectTransforms) {
			base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
		}
		if (!protectArmTransforms) {
			base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
		}
		return base;
	}

	/**
	 * True when the already-merged data gives the item transforms through its exact-id specific
	 * entry, or through the first group entry matching the item.
	 */
	private static boolean hasHigherPriorityTransformsForItem(Data data, class_2960 itemId) {
		if (data == null || itemId == null) {
			return false;
		}

		SpecificEntry specific = data.itemSpecific != null ? data.itemSpecific.get(itemId.toString()) : null;
		if (specific != null && hasSideSetData(specific.transforms)) {
			return true;
		}

		GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
		return group != null && hasSideSetData(group.transforms);
	}

	/**
	 * Same check as hasHigherPriorityTransformsForItem, for arm transforms.
	 */
	private static boolean hasHigherPriorityArmTransformsForItem(Data data, class_2960 itemId) {
		if (data == null || itemId == null) {
			return false;
		}

		SpecificEntry specific = data.itemSpecific != null ? data.itemSpecific.get(itemId.toString()) : null;
		if (specific != null && hasSideSetData(specific.armTransforms)) {
			return true;
		}

		GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
		return group != null && hasSideSetData(group.armTransforms);
	}

	/**
	 * Returns the first group entry matching the item in the map's iteration order, even when a
	 * later matching entry is the one that has poses.
	 */
	private static GroupEntry resolveHighestPriorityGroupEntryForItem(Data data, class_2960 itemId) {
		if (data == null || itemId == null || data.item == null || data.item.isEmpty()) {
			return null;
		}

		String itemKey = itemId.toString();
		for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			if (groupEntryMatchesItem(data, entry.getKey(), itemKey, itemId)) {
				return entry.getValue();
			}
		}
		return null;
	}

    /**
     * Matches a custom group of data that lists the item's exact id, with the group name compared
     * case-insensitively. Failing that, the key must be an exact ToolKind name that equals the
     * kind resolved for the item.
     */
    private static boolean groupEntryMatchesItem(Data data, String groupKey, String itemKey, class_2960 itemId) {
        if (groupKey == null || itemKey == null || itemId == null) {
            return false;
        }
        List<String> customGroupItems = resolveCustomGroupItems(data != null ? data.customGroups : null, groupKey);
        if (customGroupItems != null && customGroupItems.contains(itemKey)) {
            return true;
        }
        try {
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(groupKey);
            class_1792 item = class_7923.field_41178.method_17966(itemId).orElse(class_1802.field_8162);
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

    /**
     * Searches the Data's own group list, unlike the registry lookup, and returns the first
     * case-insensitive match.
     */
    private static List<String> resolveCustomGroupItems(List<CustomGroupDefinition> customGroups, String name) {
        if (customGroups == null || customGroups.isEmpty() || name == null) {
            return null;
        }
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
        return set != null && (set.right != null || set.left != null);
    }

    /**
     * Keeps base groups and adds overlay groups whose lower-cased name is new, e.g. base [Tools]
     * with overlay [tools, extra] gives [Tools, extra]. Nameless overlay groups are always added.
     */
    private static List<CustomGroupDefinition> mergeCustomGroupsPreferBase(List<CustomGroupDefinition> base, List<CustomGroupDefinition> overlay) {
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

    /**
     * Overlay-wins merge of two whole Data objects. The overlay replaces each value it sets, and
     * its custom groups are appended without de-duplication. base is changed and returned.
     */
    private static Data mergeData(Data base, Data overlay) {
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
        if (overlay.customGroups != null && !overlay.customGroups.isEmpty()) {
            if (base.customGroups == null) {
                base.customGroups = new ArrayList<>();
            }
            base.customGroups.addAll(overlay.customGroups);
        }
        return base;
    }

    /**
     * Each hand the overlay has replaces base's hand. Hands the overlay lacks stay.
     */
    private static SideSet mergeSideSet(SideSet base, SideSet overlay) {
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

    /**
     * Overlay-wins merge of the empty-hand section. Non-null overlay fields and non-empty lists
     * replace base's.
     */
    private static EmptyHandEntry mergeEmptyHand(EmptyHandEntry base, EmptyHandEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            base = new EmptyHandEntry();
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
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

    /**
     * Overlay entries replace base entries under the same key whole, without a per-hand merge.
     */
    private static Map<String, SideSet> mergeSideSetMap(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        if (base == null) {
            base = new HashMap<>();
        }
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            base.put(entry.getKey(), entry.getValue());
        }
        return base;
    }

    /**
     * Overlay poses replace base poses under the same key.
     */
    private static Map<String, Pose> mergePoseMap(Map<String, Pose> base, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        if (base == null) {
            base = new HashMap<>();
        }
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            base.put(entry.getKey(), entry.getValue());
        }
        return base;
    }

    /**
     * Groups under the same key merge field by field, with the overlay winning.
     */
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
            GroupEntry merged = mergeGroupEntry(base.get(entry.getKey()), entry.getValue());
            base.put(entry.getKey(), merged);
        }
        return base;
    }

    /**
     * Only the overlay's flat right and left are folded before merging. Then non-null overlay
     * fields replace base's, and transforms merge hand by hand.
     */
    private static GroupEntry mergeGroupEntry(GroupEntry base, GroupEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        // Top-level right/left are folded into transforms when transforms is absent.
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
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

    /**
     * Entries under the same key merge field by field, with the overlay winning.
     */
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

    /**
     * Non-null overlay values replace base's, and transforms merge hand by hand with the overlay
     * winning.
     */
    private static SpecificEntry mergeSpecificEntry(SpecificEntry base, SpecificEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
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

    /**
     * Parses the whole key first. When that fails, the key is cut at its earliest #, | or @ and
     * the part before is parsed. For example, "minecraft:bow|x@y" is cut at | and gives
     * minecraft:bow. A key that starts with one of these characters gives null.
     */
    private static class_2960 resolveSpecificItemId(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }
        String trimmed = rawKey.trim();
        class_2960 direct = class_2960.method_12829(trimmed);
        if (direct != null) {
            return direct;
        }
        // Keys may carry a suffix after '#', '|' or '@'; the id is the part before the first of them.
        int cut = -1;
        int hash = trimmed.indexOf('#');
        int pipe = trimmed.indexOf('|');
        int at = trimmed.indexOf('@');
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

    /**
     * True when the key, with any suffix removed, names exactly the given item.
     */
    private static boolean specificKeyTargetsItem(String rawKey, class_2960 itemId) {
        if (itemId == null) {
            return false;
        }
        class_2960 parsed = resolveSpecificItemId(rawKey);
        return parsed != null && parsed.equals(itemId);
    }

    /**
     * Returns the data unchanged. The profile name is not used.
     */
    private static Data finalizeCompatData(String profile, Data data) {
        return data;
    }

    private static Path getCompatDirectory() {
        return getConfigDirectory().resolve(COMPAT_DIR_NAME);
    }

    /**
     * Resets every runtime table, including both hands of each sided proxy, so that applyData
     * layers start from the built-in values.
     */
    private static void resetAllTunings() {
        ToolTuning.resetDefaults();
        ArmToolTuning.resetDefaults();
        ArmMeshTuning.resetDefaults();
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

    /**
     * The config folder under client.field_1697 when a client exists, else a relative config path.
     */
    private static Path getConfigDirectory() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            return client.field_1697.toPath().resolve("config");
        }
        return Path.of("config");
    }

    /**
     * Copies each bundled profile into the compat directory, replacing the existing file.
     */
    private static void installBundledCompatProfiles() {
        for (String profile : BUNDLED_COMPAT_PROFILES) {
            copyBundledCompatProfile(profile);
        }
    }

    /**
     * Does nothing when the bundled stream is missing. Copy failures are ignored.
     */
    private static void copyBundledCompatProfile(String profile) {
        try (InputStream stream = openBundledCompatStream(profile)) {
            if (stream == null) return;

            Path compatDir = getCompatDirectory();
            Files.createDirectories(compatDir);

            Path target = compatDir.resolve(profile + ".json");
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
        }
    }

    /**
     * Opens punchy:compat/<profile>.json through the client's resource manager first, then the
     * classpath copy. Null when neither exists.
     */
    private static InputStream openBundledCompatStream(String profile) {
        class_2960 id = class_2960.method_60655("punchy", "compat/" + profile + ".json");
        class_310 client = class_310.method_1551();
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
