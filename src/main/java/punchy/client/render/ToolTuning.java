package punchy.client.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig.BetterCombatEntry;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;

/**
 * How held items are placed in first person: one global pose per hand, one per item tool kind and
 * hand, and per-item poses, plus the custom animation rules, particle emitters and Better Combat
 * names of each kind and item.
 *
 * A kind side stays attached to the global pose, taking its transform whenever the global changes,
 * until a pose of its own is marked detached. An item side made on demand by
 * {@link #getSpecificProfile} takes its kind's transform until a pose is applied for it.
 */
public final class ToolTuning {
    private static final Profile[] GLOBAL = new Profile[2];
    private static final Map<ToolKind, Profile[]> KINDS = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, boolean[]> ATTACHED = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, List<CustomAnimationEntry>> GROUP_ANIMATION = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, List<CustomAnimationEntry>> GROUP_ITEM_ANIMATION = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, List<String>> GROUP_PARTICLE_EMITTERS = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, List<BetterCombatEntry>> GROUP_BETTER_COMBAT = new EnumMap<>(ToolKind.class);
    private static final Map<class_2960, Specific> SPECIFICS = new HashMap<>();

    static {
        resetDefaults();
    }

    private ToolTuning() {
    }

    /** Item physics: NONE, or a pendulum swing of the item about its pivot. */
    public enum PhysicsMode {
        NONE,
        PENDULUM
    }

    /** Overrides of the physics parameters; a null field keeps the mode's own value. */
    public static final class PhysicsSettings {
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;

        public PhysicsSettings copy() {
            PhysicsSettings copy = new PhysicsSettings();
            copy.limitDeg = limitDeg;
            copy.limitDegUp = limitDegUp;
            copy.limitDegDown = limitDegDown;
            copy.force = force;
            copy.speed = speed;
            copy.cameraSens = cameraSens;
            copy.gravity = gravity;
            copy.motionSens = motionSens;
            copy.invert = invert;
            copy.handSpace = handSpace;
            copy.enableCreaturePhysics = enableCreaturePhysics;
            return copy;
        }
    }

    /**
     * One hand's item pose. Offsets and pivots in blocks, rotations in degrees. The flags are null
     * when unset: disableSprintLateralTilt opts out of the sprint side tilt, keepArmTuning and
     * keepTriggerArmTuning keep the whole-arm or trigger-arm tuning while the item is held.
     */
    public static final class Profile {
        public float scale;
        public float offX, offY, offZ;
        public float rotX, rotY, rotZ;
        public float pivotX, pivotY, pivotZ;
        public PhysicsMode physicsMode;
        public PhysicsSettings physicsSettings;
        public Boolean disableSprintLateralTilt;
        public Boolean keepArmTuning;
        public Boolean keepTriggerArmTuning;
        /** rotX, rotY and rotZ in radians, kept by {@link #recomputeRadians}. */
        public float radX, radY, radZ;

        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ,
                       float pivotX, float pivotY, float pivotZ, PhysicsMode physicsMode) {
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
            this.physicsMode = physicsMode;
            recomputeRadians();
        }

        public void recomputeRadians() {
            radX = (float) Math.toRadians(rotX);
            radY = (float) Math.toRadians(rotY);
            radZ = (float) Math.toRadians(rotZ);
        }

        /** The same pose for the other hand: X offset and pivot, Y and Z rotations negated. */
        public Profile mirror() {
            Profile mirrored = new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ, -pivotX, pivotY, pivotZ, physicsMode);
            mirrored.copyFlags(this);
            return mirrored;
        }

        private Profile copy() {
            Profile copy = new Profile(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, physicsMode);
            copy.copyFlags(this);
            return copy;
        }

        private void copyFlags(Profile from) {
            physicsSettings = from.physicsSettings == null ? null : from.physicsSettings.copy();
            disableSprintLateralTilt = from.disableSprintLateralTilt;
            keepArmTuning = from.keepArmTuning;
            keepTriggerArmTuning = from.keepTriggerArmTuning;
        }

        /** Takes the other profile's transform and keeps this one's physics and flags. */
        private void setTransform(Profile from) {
            scale = from.scale;
            offX = from.offX;
            offY = from.offY;
            offZ = from.offZ;
            rotX = from.rotX;
            rotY = from.rotY;
            rotZ = from.rotZ;
            pivotX = from.pivotX;
            pivotY = from.pivotY;
            pivotZ = from.pivotZ;
            recomputeRadians();
        }
    }

    /** One tuned item: its kind and the pose of each hand (null when not tuned). */
    public record SpecificSnapshot(ToolKind kind, Profile right, Profile left) {
    }

    private static final class Specific {
        ToolKind kind;
        /** False while the item was only looked up by {@link #getSpecificProfile}, never applied. */
        boolean tuned;
        List<CustomAnimationEntry> customAnimation;
        List<CustomAnimationEntry> customItemAnimations;
        List<String> particleEmitters;
        List<BetterCombatEntry> betterCombat;
        final Profile[] profiles = new Profile[2];
        /** False while a side only follows its kind. */
        final boolean[] explicit = new boolean[2];
    }

    private static int side(boolean left) {
        return left ? 1 : 0;
    }

    private static Profile copyOf(Profile p) {
        return p == null ? null : p.copy();
    }

    /** Identity global poses, every kind attached to them, no rules and no item tuning. */
    public static void resetDefaults() {
        GLOBAL[0] = new Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, PhysicsMode.NONE);
        GLOBAL[1] = new Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, PhysicsMode.NONE);
        for (ToolKind kind : ToolKind.values()) {
            KINDS.put(kind, new Profile[]{GLOBAL[0].copy(), GLOBAL[1].copy()});
            ATTACHED.put(kind, new boolean[]{true, true});
        }
        GROUP_ANIMATION.clear();
        GROUP_ITEM_ANIMATION.clear();
        GROUP_PARTICLE_EMITTERS.clear();
        GROUP_BETTER_COMBAT.clear();
        SPECIFICS.clear();
    }

    public static Profile getGlobal(boolean left) {
        return GLOBAL[side(left)];
    }

    public static Profile snapshotGlobal(boolean left) {
        return copyOf(getGlobal(left));
    }

    public static void applyGlobal(boolean left, Profile profile) {
        GLOBAL[side(left)] = profile;
        follow();
    }

    /** Takes an in-place edit of {@link #getGlobal} into the kinds and items that follow it. */
    public static void commitGlobal(boolean left) {
        getGlobal(left).recomputeRadians();
        follow();
    }

    /** The kind's live profile for that hand. */
    public static Profile get(ToolKind kind, boolean left) {
        Profile[] profiles = KINDS.get(kind);
        return profiles == null ? null : profiles[side(left)];
    }

    public static Profile snapshot(ToolKind kind, boolean left) {
        return copyOf(get(kind, left));
    }

    /** Replaces the kind's profile for that hand; it follows the global pose until marked detached. */
    public static void apply(ToolKind kind, boolean left, Profile profile) {
        KINDS.get(kind)[side(left)] = profile;
    }

    /** Takes an in-place edit of {@link #get} into the items that follow the kind. */
    public static void commitKind(ToolKind kind, boolean left) {
        get(kind, left).recomputeRadians();
        follow();
    }

    public static boolean isKindAttached(ToolKind kind, boolean left) {
        return ATTACHED.get(kind)[side(left)];
    }

    public static void markKindDetached(ToolKind kind, boolean left) {
        ATTACHED.get(kind)[side(left)] = false;
        follow();
    }

    /** Adds the kind's custom animation rules; rules of a type already present are replaced. */
    public static void applyGroupAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        GROUP_ANIMATION.put(kind, mergeByType(GROUP_ANIMATION.get(kind), entries, entry -> entry.type));
    }

    /** Adds the kind's per-item rule overrides; rules of a type already present are replaced. */
    public static void applyGroupItemAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        GROUP_ITEM_ANIMATION.put(kind, mergeByType(GROUP_ITEM_ANIMATION.get(kind), entries, entry -> entry.type));
    }

    /** Sets the kind's particle emitter scripts, e.g. {@code particle(type=minecraft:flame, count=3)}. */
    public static void applyGroupParticleEmitters(ToolKind kind, List<String> scripts) {
        GROUP_PARTICLE_EMITTERS.put(kind, scripts);
    }

    /** Adds the kind's Better Combat attack names; entries of a type already present are replaced. */
    public static void applyGroupBetterCombat(ToolKind kind, List<BetterCombatEntry> entries) {
        GROUP_BETTER_COMBAT.put(kind, mergeByType(GROUP_BETTER_COMBAT.get(kind), entries, entry -> entry.type));
    }

    /** Replaces the kind's custom animation rules; null leaves none. */
    public static void setGroupAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        putOrRemove(GROUP_ANIMATION, kind, entries);
    }

    /** Replaces the kind's per-item rule overrides; null leaves none. */
    public static void setGroupItemAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        putOrRemove(GROUP_ITEM_ANIMATION, kind, entries);
    }

    /** Stores both hands' item poses; see the 11-argument form. */
    public static void applySpecific(class_2960 id, ToolKind kind, String renamed, Profile right, Profile left) {
        applySpecific(id, null, kind, renamed, null, null, null, null, null, right, left);
    }

    /** Stores the item's rules and poses; see the 11-argument form. */
    public static void applySpecific(class_2960 id, ToolKind kind, String renamed,
                                     List<CustomAnimationEntry> customAnimation,
                                     List<CustomAnimationEntry> customItemAnimations,
                                     List<String> particleEmitters, List<BetterCombatEntry> betterCombat,
                                     Profile right, Profile left) {
        applySpecific(id, null, kind, renamed, null, customAnimation, customItemAnimations, particleEmitters, betterCombat, right, left);
    }

    /**
     * Stores the tuning of one item, classified as {@code kind}. A null argument keeps what the
     * item had; rule lists are added by type like the group ones. customModelData, renamed and
     * model belong to the tuning file's item entries, but nothing in the mod names or models items
     * from them, so they are not kept.
     */
    public static void applySpecific(class_2960 id, Integer customModelData, ToolKind kind,
                                     String renamed, String model,
                                     List<CustomAnimationEntry> customAnimation,
                                     List<CustomAnimationEntry> customItemAnimations,
                                     List<String> particleEmitters, List<BetterCombatEntry> betterCombat,
                                     Profile right, Profile left) {
        Specific specific = SPECIFICS.computeIfAbsent(id, key -> new Specific());
        specific.kind = kind;
        specific.tuned = true;
        if (customAnimation != null) {
            specific.customAnimation = mergeByType(specific.customAnimation, customAnimation, entry -> entry.type);
        }
        if (customItemAnimations != null) {
            specific.customItemAnimations = mergeByType(specific.customItemAnimations, customItemAnimations, entry -> entry.type);
        }
        if (particleEmitters != null) {
            specific.particleEmitters = particleEmitters;
        }
        if (betterCombat != null) {
            specific.betterCombat = mergeByType(specific.betterCombat, betterCombat, entry -> entry.type);
        }
        if (right != null) {
            specific.profiles[0] = right;
            specific.explicit[0] = true;
        }
        if (left != null) {
            specific.profiles[1] = left;
            specific.explicit[1] = true;
        }
    }

    /** Drops the item's own rules, so it uses its kind's rules again. */
    public static void clearSpecificAnimationOverrides(class_2960 id) {
        Specific specific = SPECIFICS.get(id);
        if (specific != null) {
            specific.customAnimation = null;
            specific.customItemAnimations = null;
        }
    }

    /**
     * The item's live pose for that hand. An item without one gets a copy of its kind's profile,
     * which takes the kind's transform until a pose is applied for it. Until its tuning is applied,
     * the item is not classified by this look-up: it follows the kind it is looked up as.
     */
    public static Profile getSpecificProfile(class_2960 id, ToolKind kind, boolean left) {
        Specific specific = SPECIFICS.computeIfAbsent(id, key -> new Specific());
        if (!specific.tuned && specific.kind != kind) {
            specific.kind = kind;
            specific.profiles[0] = null;
            specific.profiles[1] = null;
        }
        int side = side(left);
        if (specific.profiles[side] == null) {
            specific.profiles[side] = copyOf(get(specific.kind, left));
        }
        return specific.profiles[side];
    }

    /** The stack's item pose for that hand, else the kind's profile. */
    public static Profile resolveProfile(class_1799 stack, ToolKind kind, boolean left) {
        Specific specific = specificOf(stack);
        if (specific != null && specific.profiles[side(left)] != null) {
            return specific.profiles[side(left)];
        }
        return get(kind, left);
    }

    /** The kind the stack's item is tuned as, or null when it has no item tuning. */
    public static ToolKind getSpecificKind(class_1799 stack) {
        Specific specific = specificOf(stack);
        return specific == null || !specific.tuned ? null : specific.kind;
    }

    /** The item's own custom animation rules, or null when it uses its kind's. */
    public static List<CustomAnimationEntry> getSpecificCustomAnimation(class_1799 stack) {
        Specific specific = specificOf(stack);
        if (specific == null || specific.customAnimation == null || specific.customAnimation.isEmpty()) {
            return null;
        }
        return specific.customAnimation;
    }

    /**
     * The custom animation rules that can apply to the stack, most specific first: the item's own
     * rules and per-item overrides, then its kind's per-item overrides and rules. Never null.
     */
    public static List<CustomAnimationEntry> getCustomAnimationEntries(class_1799 stack) {
        Specific specific = specificOf(stack);
        ToolKind kind = ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT);
        List<CustomAnimationEntry> out = new ArrayList<>();
        if (specific != null) {
            addAll(out, specific.customAnimation);
            addAll(out, specific.customItemAnimations);
        }
        addAll(out, GROUP_ITEM_ANIMATION.get(kind));
        addAll(out, GROUP_ANIMATION.get(kind));
        return out;
    }

    /** The stack's Better Combat entries, the item's own first, then its kind's. Never null. */
    public static List<BetterCombatEntry> getBetterCombatEntries(class_1799 stack) {
        Specific specific = specificOf(stack);
        List<BetterCombatEntry> out = new ArrayList<>();
        if (specific != null) {
            addAll(out, specific.betterCombat);
        }
        addAll(out, GROUP_BETTER_COMBAT.get(ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT)));
        return out;
    }

    /** The item's particle emitter scripts, else its kind's; null when neither has any. */
    public static List<String> getParticleEmitters(class_1799 stack) {
        Specific specific = specificOf(stack);
        if (specific != null && specific.particleEmitters != null) {
            return specific.particleEmitters;
        }
        return GROUP_PARTICLE_EMITTERS.get(ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT));
    }

    public static Map<class_2960, SpecificSnapshot> snapshotSpecifics() {
        Map<class_2960, SpecificSnapshot> out = new HashMap<>();
        for (Map.Entry<class_2960, Specific> entry : SPECIFICS.entrySet()) {
            Specific specific = entry.getValue();
            out.put(entry.getKey(), new SpecificSnapshot(specific.kind, copyOf(specific.profiles[0]), copyOf(specific.profiles[1])));
        }
        return out;
    }

    /** Brings every following kind and item side up to date after a whole load. */
    public static void refreshAll() {
        for (Profile[] profiles : KINDS.values()) {
            profiles[0].recomputeRadians();
            profiles[1].recomputeRadians();
        }
        for (Specific specific : SPECIFICS.values()) {
            for (Profile profile : specific.profiles) {
                if (profile != null) {
                    profile.recomputeRadians();
                }
            }
        }
        follow();
    }

    private static Specific specificOf(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        return SPECIFICS.get(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    /** Copies the global transform into attached kinds, then each kind's into the item sides that follow it. */
    private static void follow() {
        for (ToolKind kind : ToolKind.values()) {
            for (int side = 0; side < 2; side++) {
                if (ATTACHED.get(kind)[side] && GLOBAL[side] != null) {
                    KINDS.get(kind)[side].setTransform(GLOBAL[side]);
                }
            }
        }
        for (Specific specific : SPECIFICS.values()) {
            for (int side = 0; side < 2; side++) {
                Profile kindProfile = get(specific.kind, side == 1);
                if (!specific.explicit[side] && specific.profiles[side] != null && kindProfile != null) {
                    specific.profiles[side].setTransform(kindProfile);
                }
            }
        }
    }

    private static <T> List<T> mergeByType(List<T> current, List<T> added, Function<T, String> typeOf) {
        Set<String> addedTypes = new HashSet<>();
        for (T entry : added) {
            addedTypes.add(normalizeType(typeOf.apply(entry)));
        }
        List<T> merged = new ArrayList<>();
        if (current != null) {
            for (T entry : current) {
                if (!addedTypes.contains(normalizeType(typeOf.apply(entry)))) {
                    merged.add(entry);
                }
            }
        }
        merged.addAll(added);
        return merged;
    }

    private static <T> void addAll(List<T> out, List<T> entries) {
        if (entries != null) {
            out.addAll(entries);
        }
    }

    private static String normalizeType(String type) {
        return type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
    }

    private static <V> void putOrRemove(Map<ToolKind, V> map, ToolKind kind, V value) {
        if (value == null) {
            map.remove(kind);
        } else {
            map.put(kind, value);
        }
    }
}
