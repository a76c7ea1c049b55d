package punchy.config;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    /**
     * Set by rememberBaseline from the live tuning state.
     */
    private static Data BASELINE_STATE;
    /**
     * Source of all default bases. While null, every default lookup returns identity.
     */
    private static Data DEFAULTS_RESOURCE_STATE;

    /**
     * Either side may be null, meaning nothing is stored for that hand.
     */
    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    /**
     * Map fields start empty. The SideSet fields, emptyHand and customGroups stay null until set.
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

    /**
     * Builds a Data snapshot from the live tuning. Arm profiles are rebased onto the default
     * global base before they are stored.
     */
    private static Data captureCurrent() {
        Data d = new Data();
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            GroupEntry entry = new GroupEntry();
            boolean hasData = false;

            SideSet ss = null;
            // Only unattached sides are written here, judged by attachment alone.
            // captureCurrentItemKindTransforms also keeps attached sides that carry metadata.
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
            // Arm kinds are matched by enum constant name, so renaming a constant in either enum
            // silently drops that kind's arm data.
            try { armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name()); } catch (IllegalArgumentException e) {}
            if (armKind != null) {
                SideSet armSS = null;
                if (!ArmToolTuning.isKindAttached(armKind, false)) {
                    ArmToolTuning.Profile rightProfile = ArmToolTuning.snapshot(armKind, false);
                    // An empty-hand profile that only tracks the global offsets is left out, so it
                    // keeps following later global changes after a reload.
                    if (!isImplicitEmptyHandArmProfile(armKind, false, rightProfile)) {
                        armSS = new SideSet();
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

            // A kind with no captured side on either layer gets no entry at all.
            if (hasData) {
                d.item.put(kind.name(), entry);
            }
        }
        // Global item, arm and mesh poses are always captured for both sides, whatever their
        // attachment.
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
        // The mesh tuning is stored under the single key "global".
        d.armMesh.put("global", meshSet);
        d.itemSpecific = captureSpecificCurrent();
        d.chestProxy = captureChestProxy();
        d.fluidProxy = captureFluidProxy();
        d.enchantParticleProxy = captureEnchantParticleProxy();
        d.paddleProxy = capturePaddleProxy();
        d.fishingLineProxy = captureFishingLineProxy();
        return d;
    }

    private static void rememberBaseline() {
        BASELINE_STATE = captureCurrent();
    }

    // True when the empty-hand arm profile only follows the global arm offsets from the defaults
    private static boolean isImplicitEmptyHandArmProfile(PlayerArmModelLayer.ToolKind kind, boolean left, ArmToolTuning.Profile current) {
        // Only the empty hand can be implicit, and a null profile never is, so any other kind is
        // always captured.
        if (kind != PlayerArmModelLayer.ToolKind.EMPTY_HAND || current == null) {
            return false;
        }
        ArmToolTuning.Profile defaultEmpty = getDefaultArmEditorBase(kind, left);
        ArmToolTuning.Profile defaultGlobal = getDefaultGlobalArmBase(left);
        ArmToolTuning.Profile currentGlobal = ArmToolTuning.snapshotGlobal(left);
        if (defaultEmpty == null || defaultGlobal == null || currentGlobal == null) {
            return false;
        }
        // Scale and offsets are compared as deltas, so the profile counts as implicit when it
        // keeps the defaults' gap to the global profile. Rotations are compared absolutely.
        // Example: default empty scale 1.1, default global 1.0, current global 1.2 gives implicit
        // only if current scale is 1.3.
        return nearlyEqual(current.scale, currentGlobal.scale + (defaultEmpty.scale - defaultGlobal.scale))
                && nearlyEqual(current.offX, currentGlobal.offX + (defaultEmpty.offX - defaultGlobal.offX))
                && nearlyEqual(current.offY, currentGlobal.offY + (defaultEmpty.offY - defaultGlobal.offY))
                && nearlyEqual(current.offZ, currentGlobal.offZ + (defaultEmpty.offZ - defaultGlobal.offZ))
                && nearlyEqual(current.rotX, defaultEmpty.rotX)
                && nearlyEqual(current.rotY, defaultEmpty.rotY)
                && nearlyEqual(current.rotZ, defaultEmpty.rotZ);
    }

    /**
     * Lookup order is the emptyHand entry (EMPTY_HAND only), then the kind's item group, then the
     * matching globalArm side, then identity. A missing side falls to the global pose, never to
     * the other side.
     */
    public static ArmToolTuning.Profile getDefaultArmEditorBase(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || kind == null) {
            // Before the defaults resource state is set, every kind resolves to identity.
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

    public static ArmToolTuning.Profile getDefaultGlobalArmBase(boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || defaults.globalArm == null) {
            return new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        }
        Pose pose = left ? defaults.globalArm.left : defaults.globalArm.right;
        return pose != null ? pose.toArm() : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    private static Map<String, SpecificEntry> captureSpecificCurrent() {
        Map<String, SpecificEntry> out = new HashMap<>();
        Map<class_2960, ToolTuning.SpecificSnapshot> itemSnapshot = ToolTuning.snapshotSpecifics();
        Map<class_2960, ArmToolTuning.SpecificSnapshot> armSnapshot = ArmToolTuning.snapshotSpecifics();
        // Union of both snapshots, since an id may be tuned on only one layer.
        Set<class_2960> allIds = new HashSet<>();
        allIds.addAll(itemSnapshot.keySet());
        allIds.addAll(armSnapshot.keySet());
        for (class_2960 id : allIds) {
            SpecificEntry entry = new SpecificEntry();

            ToolTuning.SpecificSnapshot itemSpec = itemSnapshot.get(id);
            // A kind recorded in the snapshot wins. Otherwise the kind is resolved again from the
            // item registry.
            VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = itemSpec != null && itemSpec.kind() != null
                    ? itemSpec.kind()
                    : resolveCurrentItemKind(id);
            if (resolvedItemKind != null) {
                entry.kind = resolvedItemKind.name();
            }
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

            // An id that yields no transforms and no kind is not written.
            if (entry.transforms == null && entry.armTransforms == null && entry.kind == null && entry.armKind == null) continue;

            // Keys are the identifier's string form.
            out.put(id.toString(), entry);
        }
        return out;
    }

    private static VanillaFirstPersonItemLayer.ToolKind resolveCurrentItemKind(class_2960 id) {
        if (id == null) return null;
        // An id missing from the registry falls back to class_1802.field_8162, which is then
        // treated as no item.
        class_1792 item = class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
        // The registry fallback yields no kind, so entry.kind stays null.
        if (item == class_1802.field_8162) return null;
        class_1799 stack = new class_1799(item);
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    private static PlayerArmModelLayer.ToolKind resolveCurrentArmKind(class_2960 id) {
        if (id == null) return null;
        class_1792 item = class_7923.field_41178.method_17966(id).orElse(class_1802.field_8162);
        if (item == class_1802.field_8162) return null;
        class_1799 stack = new class_1799(item);
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    private static SideSet captureCurrentItemKindTransforms(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();
        if (shouldCaptureCurrentItemKindSide(kind, false)) {
            set.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        }
        if (shouldCaptureCurrentItemKindSide(kind, true)) {
            set.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        }
        // Null when no side qualifies, so callers can skip the kind.
        return set.right == null && set.left == null ? null : set;
    }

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

    private static boolean hasSerializableToolMetadata(ToolTuning.Profile profile) {
        if (profile == null) return false;
        // PhysicsMode.NONE counts as unset, the same as null.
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
        ToolTuning.Profile fallback = null;
        if (kind != null && shouldCaptureCurrentItemKindSide(kind, left)) {
            fallback = ToolTuning.snapshot(kind, left);
        }
        // With no specific profile, the kind's own profile is returned, so the kind's values are
        // saved for this id.
        if (specific == null) return fallback;
        // Metadata is filled into the value returned by copyToolProfile, not into the snapshot
        // profile passed in.
        ToolTuning.Profile merged = copyToolProfile(specific);
        if (fallback == null) return merged;
        if (merged.disableSprintLateralTilt == null) merged.disableSprintLateralTilt = fallback.disableSprintLateralTilt;
        if (merged.keepArmTuning == null) merged.keepArmTuning = fallback.keepArmTuning;
        if (merged.keepTriggerArmTuning == null) merged.keepTriggerArmTuning = fallback.keepTriggerArmTuning;
        // NONE is treated as unset here too, so the kind's mode replaces it.
        if (merged.physicsMode == null || merged.physicsMode == ToolTuning.PhysicsMode.NONE) {
            merged.physicsMode = fallback.physicsMode;
        }
        if (merged.physicsSettings == null && fallback.physicsSettings != null) {
            // A copy is taken so the merged profile does not hold the fallback's settings object.
            merged.physicsSettings = fallback.physicsSettings.copy();
        }
        return merged;
    }

    private static ArmToolTuning.Profile resolveEffectiveSpecificArmProfile(ArmToolTuning.Profile specific,
                                                                            PlayerArmModelLayer.ToolKind kind,
                                                                            boolean left) {
        // Specific arm profiles get no fallback from their kind. A null side stays null, so an id
        // with only item data writes no armTransforms.
        return specific;
    }

    private static SideSet captureSpecificItemTransforms(ToolTuning.Profile right, ToolTuning.Profile left) {
        // Null when both sides are null. Otherwise a missing side stays null in the set.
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

    private static ArmToolTuning.Profile normalizeKindArmProfileForSerialization(PlayerArmModelLayer.ToolKind kind,
                                                                                 boolean left,
                                                                                 ArmToolTuning.Profile current) {
        // Rewrites a kind profile against the default global base instead of the live global one.
        // Example: offX 0.5 with live global offX 0.2 and default global offX 0.1 is stored as
        // 0.4. deserializeKindArmProfileForRuntime turns 0.4 back into 0.5 while the live global
        // is still 0.2.
        return rebaseArmProfileWithGlobalOffsetsOnly(
                current,
                ArmToolTuning.getGlobal(left),
                getDefaultGlobalArmBase(left));
    }

    private static ArmToolTuning.Profile normalizeSpecificArmProfileForSerialization(PlayerArmModelLayer.ToolKind kind,
                                                                                     boolean left,
                                                                                     ArmToolTuning.Profile current) {
        return stripGlobalOffsetsFromSpecificArmProfile(current, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeKindArmProfileForRuntime(boolean left,
                                                                             ArmToolTuning.Profile stored) {
        return rebaseArmProfileWithGlobalOffsetsOnly(
                stored,
                getDefaultGlobalArmBase(left),
                ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeSpecificArmProfileForRuntime(PlayerArmModelLayer.ToolKind kind,
                                                                                 boolean left,
                                                                                 ArmToolTuning.Profile stored) {
        return applyGlobalOffsetsToSpecificArmProfile(stored, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeSpecificArmProfileFromSource(PlayerArmModelLayer.ToolKind kind,
                                                                                 boolean left,
                                                                                 ArmToolTuning.Profile stored) {
        // A stored null stays null instead of becoming the global profile.
        if (stored == null) return null;
        return deserializeSpecificArmProfileForRuntime(kind, left, stored);
    }

    // Moves scale and offsets from one base to another; rotations are kept as they are
    private static ArmToolTuning.Profile rebaseArmProfileWithGlobalOffsetsOnly(ArmToolTuning.Profile current,
                                                                               ArmToolTuning.Profile currentBase,
                                                                               ArmToolTuning.Profile targetBase) {
        if (current == null) return null;
        // A null base acts as identity, scale 1 with all offsets and rotations 0, so the values
        // pass through unchanged.
        ArmToolTuning.Profile sourceBase = currentBase != null ? currentBase : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        ArmToolTuning.Profile destBase = targetBase != null ? targetBase : new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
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
        // Scale is stored as a delta around 1 and offsets as plain deltas. Example: scale 1.3 over
        // global 1.2 is stored as 1.1, and offX 0.5 over global 0.2 as 0.3.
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
        // Example: stored scale 1.1 over global 1.2 gives 1.3. The round trip is exact only while
        // the global profile is unchanged. After a change, specifics follow the new global.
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
     * Same as rebaseArmProfileWithGlobalOffsetsOnly except that rotations are shifted too.
     * Example: rotY 30 with source base 10 and target base 0 gives 20.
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

}
