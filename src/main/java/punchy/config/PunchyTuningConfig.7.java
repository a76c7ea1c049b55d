package punchy.config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_2960;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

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
     * Moves per-side flags from the two tool profiles onto the entry when both sides agree, and
     * clears the pose copies so each flag is stored only once. The keep, trigger and sprint flags
     * are hoisted only when both profiles exist. Physics is hoisted even when one profile is
     * missing.
     */
    private static void applySpecificToolMetadata(SpecificEntry entry, SideSet transforms, ToolTuning.Profile right, ToolTuning.Profile left) {
        if (entry == null) return;

        Boolean rightDisableSprintTilt = (right != null) ? right.disableSprintLateralTilt : null;
        Boolean leftDisableSprintTilt = (left != null) ? left.disableSprintLateralTilt : null;
        if (right != null && left != null && Objects.equals(rightDisableSprintTilt, leftDisableSprintTilt) && rightDisableSprintTilt != null) {
            entry.disableSprintLateralTilt = rightDisableSprintTilt;
            clearPoseDisableSprint(transforms);
        }

        Boolean rightKeep = (right != null) ? right.keepArmTuning : null;
        Boolean leftKeep = (left != null) ? left.keepArmTuning : null;
        // When the sides disagree, keepArmTuning is split into keepArmTuningR and keepArmTuningL,
        // and each is cleared only from the pose it came from. A side with a null flag leaves its
        // pose untouched.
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
     * Returns a one-element array holding a single object, or null. Null is returned when both
     * profiles exist but differ, when the mode is NONE or null with no settings, or when every
     * setting is null, which leaves the object empty.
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
        return arr;
    }

    /**
     * physicsMode is compared by reference, which is enough for enum constants. Settings are equal
     * when they are the same instance, both null, or every field matches.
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
     * Returns the fields of current that differ from base, so only user changes are kept. With no
     * base, current itself is returned, not a copy. Only keys present in current are examined, so
     * a key that exists only in base leaves no trace in the delta.
     */
    private static Data computeDelta(Data base, Data current) {
        if (base == null) return current;
        Data d = new Data();
        boolean hasData = false;

        d.globalItem = diffSideSet(current.globalItem, base.globalItem);
        if (d.globalItem != null) hasData = true;
        d.globalArm = diffSideSet(current.globalArm, base.globalArm);
        if (d.globalArm != null) hasData = true;

        Map<String, GroupEntry> itemDiff = new HashMap<>();
        if (current.item != null) {
            // Only keys that name a ToolKind constant are diffed. Any other key in current.item is
            // left out of the delta.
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

        Map<String, SideSet> meshDiff = new HashMap<>();
        if (current.armMesh != null) {
            // Only the "global" arm mesh key is diffed.
            SideSet cE = current.armMesh.get("global");
            SideSet bE = (base.armMesh != null) ? base.armMesh.get("global") : null;
            SideSet d2 = diffSideSet(cE, bE);
            if (d2 != null) {
                meshDiff.put("global", d2);
                hasData = true;
            }
        }
        d.armMesh = meshDiff.isEmpty() ? null : meshDiff;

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
            // A new entry that merely repeats resolved defaults is dropped instead of being
            // written out.
            if (bv == null && isRedundantResolvedSpecificEntry(entry.getKey(), cv)) continue;
            JsonElement physicsDiff = (bv == null) ? copyJson(cv.physics) : diffJson(cv.physics, bv.physics);
            boolean samePhysics = physicsDiff == null;
            Boolean disableSprintDiff = (bv == null) ? cv.disableSprintLateralTilt : diffNullable(cv.disableSprintLateralTilt, bv.disableSprintLateralTilt);
            Boolean keepArmDiff = (bv == null) ? cv.keepArmTuning : diffNullable(cv.keepArmTuning, bv.keepArmTuning);
            Boolean keepArmTriggerDiff = (bv == null) ? cv.keepTriggerArmTuning : diffNullable(cv.keepTriggerArmTuning, bv.keepTriggerArmTuning);
            Boolean keepArmLDiff = (bv == null) ? cv.keepArmTuningL : diffNullable(cv.keepArmTuningL, bv.keepArmTuningL);
            Boolean keepArmRDiff = (bv == null) ? cv.keepArmTuningR : diffNullable(cv.keepArmTuningR, bv.keepArmTuningR);
            SideSet transformDiff = (bv == null) ? copySideSet(cv.transforms) : diffSideSet(cv.transforms, bv.transforms);
            // For a new entry, any non-null kind counts as a change. For an existing entry, the
            // kinds must be equal.
            boolean sameKind = (bv == null) ? cv.kind == null : Objects.equals(cv.kind, bv.kind);
            SideSet armDiff = (bv == null) ? copySideSet(cv.armTransforms) : diffSideSet(cv.armTransforms, bv.armTransforms);
            boolean sameArmKind = (bv == null) ? cv.armKind == null : Objects.equals(cv.armKind, bv.armKind);
            // An entry is emitted if any single field changed. Fields that did not change stay
            // null in the emitted entry.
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

        pruneEmptyCollections(d);

        // When nothing differs, a fresh Data is returned. Its maps are empty rather than null.
        if (!hasData && d.itemSpecific == null && d.item == null && d.globalItem == null && d.globalArm == null) {
            return new Data();
        }
        return d;
    }

    /**
     * An entry with no explicit metadata is redundant when it only restates what the live tuning
     * already resolves to. Kind strings must equal the resolved names exactly. A null kind
     * therefore counts only if resolution also yields null. An unparseable kind resolves to null,
     * so its string never matches and the entry is kept.
     */
    private static boolean isRedundantResolvedSpecificEntry(String itemKey, SpecificEntry entry) {
        if (entry == null) return false;
        if (hasExplicitSpecificMetadata(entry)) return false;
        class_2960 id = class_2960.method_12829(itemKey);

        VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = (entry.kind != null) ? parseItemKind(entry.kind) : resolveCurrentItemKind(id);
        PlayerArmModelLayer.ToolKind resolvedArmKind = (entry.armKind != null) ? parseArmKind(entry.armKind) : resolveCurrentArmKind(id);
        String resolvedItemKindName = resolvedItemKind != null ? resolvedItemKind.name() : null;
        String resolvedArmKindName = resolvedArmKind != null ? resolvedArmKind.name() : null;
        if (!Objects.equals(entry.kind, resolvedItemKindName)) return false;
        if (!Objects.equals(entry.armKind, resolvedArmKindName)) return false;

        SideSet resolvedItemBase = captureResolvedSpecificItemBase(resolvedItemKind);
        if (!isSideSetEqual(entry.transforms, resolvedItemBase)) return false;
        SideSet resolvedArmBase = captureResolvedSpecificArmBase(resolvedArmKind);
        return isSideSetEqual(entry.armTransforms, resolvedArmBase);
    }

    /**
     * valueOf is case-sensitive. Blank or unknown names give null instead of throwing.
     */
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
     * Builds the right and left poses from the current tool snapshot. Returns null when neither
     * side yields a pose, so it compares equal to an entry with no transforms.
     */
    private static SideSet captureResolvedSpecificItemBase(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet out = new SideSet();
        out.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        out.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        return (out.right == null && out.left == null) ? null : out;
    }

    /**
     * A side is skipped when ArmToolTuning has no profile for it. The profile is normalized the
     * same way as for serialization, so the comparison matches what would be written.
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
     * Any of these fields marks the entry as user-authored. Such an entry is never pruned as
     * redundant, even if its transforms match the defaults. Empty strings in customAnimation,
     * customItemAnimations and betterCombat, and JSON null elements, do not count.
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
     * A side missing from current produces no diff, even if base has it. Returns null when neither
     * side differs, so callers can use null to mean "unchanged".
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
     * Null values in current are skipped. Returns null, not an empty map, when nothing differs.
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
     * A deep copy is returned, so the delta never shares a mutable JSON tree with current. A null
     * or JSON-null current gives null, which is the same as "unchanged".
     */
    private static JsonElement diffJson(JsonElement current, JsonElement base) {
        if (current == null || current.isJsonNull()) return null;
        if (base != null && !base.isJsonNull() && current.equals(base)) return null;
        return current.deepCopy();
    }

    /**
     * JSON null is treated the same as absent.
     */
    private static JsonElement copyJson(JsonElement src) {
        return src == null || src.isJsonNull() ? null : src.deepCopy();
    }

    /**
     * Null means unchanged. A value that changed to null also yields null, so a cleared value
     * looks the same as an unchanged one.
     */
    private static <T> T diffNullable(T current, T base) {
        return Objects.equals(current, base) ? null : current;
    }
}
