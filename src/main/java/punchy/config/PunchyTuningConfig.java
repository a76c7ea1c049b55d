package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    /**
     * No serializeNulls, so null fields such as an absent physics mode or unset Boolean flags are
     * left out of written JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy_tuning.json";
    private static final class_2960 DEFAULTS_ID = class_2960.method_60655("punchy", "default_tuning.json");
    private static final String COMPAT_DIR_NAME = "minecraft/punchy/compat";
    private static final float EPSILON = 1.0e-6f;
    private static final String[] BUNDLED_COMPAT_PROFILES = new String[]{
        "items_compat"
    };
    private static final String ARM_MESH_SIDE_KEY = "global";
    /**
     * Reserved option id meaning "no pack choice". Every slot accepts it, even though it never
     * appears in a slot's optionOrder.
     */
    private static final String MIX_DEFAULT_OPTION_ID = "punchy_default";
    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;
    private static Data DEFAULTS_RESOURCE_STATE;
    private static boolean APPLYING_COMPAT_OVERLAY;

    private PunchyTuningConfig() {}

    /**
     * This always returns false, so getMixPackSlotIds always returns an empty list and
     * setMixPackSelection always returns false without changing any selection. The label, option
     * and selected-option getters do not check this flag and still read the catalog.
     */
    private static boolean isMixThePacksEnabled() {
        return false;
    }

    public static List<String> getMixPackSlotIds() {
        if (!isMixThePacksEnabled()) {
            return List.of();
        }
        if (MIX_CATALOG.slots.isEmpty()) {
            return List.of();
        }
        // This is a fresh copy in catalog insertion order, so callers may modify it without
        // touching MIX_CATALOG.
        return new ArrayList<>(MIX_CATALOG.slots.keySet());
    }

    public static String getMixPackSlotLabel(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return "";
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            // An unknown slot id is shown as its raw id. A null or blank id gives an empty label.
            return slotId;
        }
        // This condition matches getMixPackSelectedOption. The label gains the "(Inherit Kind)"
        // suffix exactly when the reported selection is the inherited one.
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            return slot.label + " (Inherit Kind)";
        }
        return slot.label;
    }

    public static List<String> getMixPackSlotOptionIds(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        // The reserved default id always comes first, followed by the slot's options in insertion
        // order. For example, optionOrder [a, b] returns [punchy_default, a, b].
        ids.add(MIX_DEFAULT_OPTION_ID);
        ids.addAll(slot.optionOrder);
        return ids;
    }

    public static String getMixPackSelectedOption(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            // Unknown or null slot ids report the default option rather than null.
            return MIX_DEFAULT_OPTION_ID;
        }
        // A SPECIFIC slot that is neither forced nor auto-used reports its kind's option instead
        // of its own. When the kind has no option, it reports punchy_default.
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            String inherited = resolveInheritedKindOption(slot);
            return inherited == null ? MIX_DEFAULT_OPTION_ID : inherited;
        }
        return resolveSelectedOption(slot);
    }

    public static boolean setMixPackSelection(String slotId, String optionId) {
        if (!isMixThePacksEnabled()) {
            return false;
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return false;
        }

        // A null result from normalization means the option id is unusable, and nothing is stored.
        String normalized = normalizeMixOption(optionId);
        if (normalized == null) {
            return false;
        }
        // Accepts only the reserved default id or an id listed in the slot's optionOrder. Anything
        // else is rejected before any config is written.
        if (!MIX_DEFAULT_OPTION_ID.equals(normalized) && !slot.optionOrder.contains(normalized)) {
            return false;
        }

        // Order matters. The slot-level choice is stored first, then any per-type choices under
        // the same slot are cleared so they cannot override it. For SPECIFIC slots, the force flag
        // is written last.
        PunchyConfig.setAnimationPackSelection(slot.slotId, normalized);
        PunchyConfig.clearAnimationPackTypeSelections(slot.slotId);
        if (slot.type == MixSlotType.SPECIFIC) {
            // Picking a real option forces the specific slot. Picking punchy_default clears the
            // force flag, so getMixPackSelectedOption can again fall back to the option inherited
            // from the slot's kind.
            boolean force = !MIX_DEFAULT_OPTION_ID.equals(normalized);
            PunchyConfig.setMixSpecificForceOverride(slot.slotId, force);
        }
        return true;
    }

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
        /**
         * The snake_case name is written and both spellings are read. If a file has both, Gson
         * keeps whichever comes last.
         */
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;

        /**
         * Gson creates instances through this constructor. Fields missing from the JSON keep their
         * defaults: 0 for floats, including scale, and null for the rest.
         */
        public Pose() {}

        public Pose(float scale, float offX, float offY, float offZ,
                    float rotX, float rotY, float rotZ) {
            // Delegates with pivot at the origin and no physics mode.
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, 0f, 0f, 0f, null);
        }

        public Pose(float scale, float offX, float offY, float offZ,
                    float rotX, float rotY, float rotZ,
                    float pivotX, float pivotY, float pivotZ) {
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, null);
        }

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

        public static Pose fromTool(ToolTuning.Profile p) {
            // Both a null mode and NONE are stored as null, so a Pose written back out carries no
            // physics key for the no-physics case.
            String phys = (p.physicsMode == null || p.physicsMode == ToolTuning.PhysicsMode.NONE)
                    ? null : p.physicsMode.name();
            Pose pose = new Pose(p.scale, p.offX, p.offY, p.offZ,
                p.rotX, p.rotY, p.rotZ, p.pivotX, p.pivotY, p.pivotZ, phys);
            pose.disableSprintLateralTilt = p.disableSprintLateralTilt;
            // Only the combined keepArmTuning value is carried over. The per-side L/R inputs stay
            // null on the resulting Pose.
            pose.keepArmTuning = p.keepArmTuning;
            pose.keepTriggerArmTuning = p.keepTriggerArmTuning;
            return pose;
        }

        public static Pose fromArm(ArmToolTuning.Profile p) {
            // Arm profiles carry no pivot, physics or suppression flags. Pivots become 0 and the
            // rest stay null.
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ToolTuning.Profile toTool() {
            ToolTuning.PhysicsMode mode = ToolTuning.PhysicsMode.NONE;
            if (physics != null && !physics.isBlank()) {
                // Names are matched case-insensitively using Locale.ROOT, so case mapping does not
                // depend on the user's locale. An unrecognised name quietly falls back to NONE.
                try { mode = ToolTuning.PhysicsMode.valueOf(physics.toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException ignored) {}
            }
            ToolTuning.Profile profile = new ToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ,
                pivotX, pivotY, pivotZ, mode);
            profile.disableSprintLateralTilt = disableSprintLateralTilt;
            // Precedence is the combined flag, then the left flag, then the right flag. For
            // example, keepArmTuning=null, L=false, R=true gives false. When all three are null,
            // the result is null.
            profile.keepArmTuning = keepArmTuning != null ? keepArmTuning : keepArmTuningL != null ? keepArmTuningL : keepArmTuningR;
            profile.keepTriggerArmTuning = keepTriggerArmTuning;
            return profile;
        }

        public ArmToolTuning.Profile toArm() {
            return new ArmToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        public static Pose fromArmMesh(ArmMeshTuning.Profile p) {
            // A null profile maps to a null Pose, so an absent proxy entry stays absent.
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ArmMeshTuning.Profile toArmMesh() {
            return new ArmMeshTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        public static Pose fromChestProxy(ChestProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ChestProxyTuning.Profile toChestProxy() {
            // The proxy Profile constructors take offsets, then rotations, then scale last. Pose
            // takes scale first, so the argument order must not be copied across.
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

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class GroupEntry {
        public SideSet transforms;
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
        /**
         * Same key spellings and precedence as the Pose per-side flags.
         */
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
        public Pose right;
        public Pose left;
    }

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
        /**
         * Same key spellings and precedence as the Pose per-side flags.
         */
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public SideSet armTransforms;
        /** Optional custom animation rule(list) metadata. */
        public List<CustomAnimationEntry> customAnimation;
        /** Optional per-item overrides for a custom animation rule-group. */
        public List<CustomAnimationEntry> customItemAnimations;
        /** Optional Better Combat hand/weapon metadata. */
        public List<BetterCombatEntry> betterCombat;
    }

    /**
     * Map fields start empty, so an absent JSON key leaves an empty map. An explicit null in the
     * JSON replaces the map with null. customGroups and the single-entry fields have no
     * initializer and stay null when absent.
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

    public static final class AnimationRef {
        public String type;
        public String name;
    }

    public static final class PhysicsEntry {
        public String name;
        /** Maximum swing angle in degrees. */
        public Float limitDeg;
        /** Optional upward swing limit in degrees. */
        public Float limitDegUp;
        /** Optional downward swing limit in degrees. */
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;
    }

    public static final class CustomAnimationEntry {
        public String type;
        public String key;
        /**
         * All four key spellings fill the same field. Only min_blocks is written back.
         */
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
        /**
         * disable_pendulum_bones is read into the same list and written back as
         * disable_physics_bones.
         */
        @SerializedName(value = "disable_physics_bones", alternate = {"disable_pendulum_bones"})
        public List<String> disable_physics_bones;
        public Float interfaceDelay;
        /**
         * The key written is supressItemUsage; suppressItemUsage is also read into this field.
         */
        @SerializedName(value = "supressItemUsage", alternate = {"suppressItemUsage"})
        public Boolean supressItemUsage;
        /**
         * The key written is starItemUsagenow; both startItemUsage spellings are also read into
         * this field.
         */
        @SerializedName(value = "starItemUsagenow", alternate = {"startItemUsageNow", "startItemUsagenow"})
        public Boolean starItemUsagenow;
        public Boolean stop_immediate;
        /**
         * disable_hand_equip and no_hand_equip are read as skip_hand_equip.
         */
        @SerializedName(value = "skip_hand_equip", alternate = {"disable_hand_equip", "no_hand_equip"})
        public Boolean skip_hand_equip;
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Boolean isJavaBlock;
    }

    public static final class BlockDetection {
        public String block;
        public List<String> blocks;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static final class WeatherDetection {
        public Boolean raining;
        public Boolean thundering;
        public Boolean clear;
    }

    public static final class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    public static final class BiomeDetection {
        public String biome;
        public List<String> biomes;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static final class BetterCombatEntry {
        public String type;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();

    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        List<CustomAnimationEntry> customAnimation;
        List<CustomAnimationEntry> customItemAnimations;
    }

    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        class_2960 itemId;
        /**
         * Insertion order here is the order options are offered by getMixPackSlotOptionIds.
         */
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        final LinkedHashSet<class_2960> mergedSpecificItems = new LinkedHashSet<>();
        final LinkedHashMap<String, LinkedHashMap<class_2960, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static final class MixCatalog {
        /**
         * Insertion order here is the slot order returned by getMixPackSlotIds.
         */
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    /**
     * Starts empty. While it is empty, every slot lookup misses and the getters return their
     * fallbacks.
     */
    private static MixCatalog MIX_CATALOG = new MixCatalog();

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
        /**
         * Same key spellings and precedence as the Pose per-side flags.
         */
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
        public com.google.gson.JsonElement particleEmitters;
        /** Optional alias for particle emitter definitions. */
        public com.google.gson.JsonElement particle;
        /** Optional alias for particle emitter definitions. */
        public com.google.gson.JsonElement particles;
        /** Optional alias for particle emitter definitions. */
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public com.google.gson.JsonElement particleEffects;
        /** Optional alias for particle emitter definitions. */
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public com.google.gson.JsonElement particleEmission;
        /** Optional Better Combat per-specific metadata. */
        public List<BetterCombatEntry> betterCombat;
        /** Per-id transforms: {@code {"right": {...}, "left": {...}}}. */
        public SideSet transforms;
        /** Per-id arm transforms. Same shape as {@link #transforms}. */
        public SideSet armTransforms;
    }

}
