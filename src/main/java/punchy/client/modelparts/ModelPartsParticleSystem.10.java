package punchy.client.modelparts;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import net.minecraft.class_1306;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;

public final class ModelPartsParticleSystem {

    /**
     * Hashes the normalized identity fields into a short hex key, so specs that differ only in
     * case or surrounding spaces share a key. For example, changing count from 1 to 3 changes the
     * key. The result is a 32-bit hash, so distinct specs can also collide. A null spec returns
     * "lock", the same value as the spec's default lockStableKey.
     */
    private static String buildLockStableKey(ParticleScriptSpec spec) {
        if (spec == null) return "lock";
        StringBuilder sb = new StringBuilder(128);
        sb.append("type=").append(spec.typeId == null ? "" : spec.typeId.trim().toLowerCase(Locale.ROOT));
        sb.append("|bone=").append(spec.boneName == null ? "" : spec.boneName.trim().toLowerCase(Locale.ROOT));
        sb.append("|target=").append(spec.targetType == null ? "" : spec.targetType.trim().toLowerCase(Locale.ROOT));
        // The face is null unless a face target was parsed, and a null face contributes an empty
        // segment.
        sb.append("|face=").append(spec.targetFace == null ? "" : spec.targetFace.method_10151());
        sb.append("|texture=").append(spec.textureId == null ? "" : spec.textureId.trim().toLowerCase(Locale.ROOT));
        sb.append("|count=").append(spec.count);
        sb.append("|lock=").append(spec.lockInModel);
        return Integer.toHexString(sb.toString().hashCode());
    }

    private static float applyEase(String name, float t) {
        float clamped = class_3532.method_15363(t, 0.0f, 1.0f);
        if (name == null || name.isBlank() || "linear".equals(name)) {
            return clamped;
        }
        return switch (name) {
            case "ease_in_quad" -> clamped * clamped;
            case "ease_out_quad" -> 1.0f - (1.0f - clamped) * (1.0f - clamped);
            // Both branches meet at 0.5: 4 * 0.5^3 = 0.5, and 1 - (2 - 1)^3 * 0.5 = 0.5, so the
            // curve has no jump at the midpoint.
            case "ease_in_out_cubic" -> clamped < 0.5f
                    ? 4.0f * clamped * clamped * clamped
                    : 1.0f - (float) Math.pow(-2.0f * clamped + 2.0f, 3.0) * 0.5f;
            // Unknown ease names degrade to linear rather than failing.
            default -> clamped;
        };
    }

    /**
     * Returns a fresh copy, so callers can mutate the result without changing spec.offset.
     */
    private static Vector3f effectiveParticleOffset(ParticleScriptSpec spec, class_1306 arm, String offsetSpace) {
        if (spec == null || spec.offset == null) return new Vector3f();
        return new Vector3f(spec.offset);
    }

    private static int parseInt(String value, int fallback) {
        // Catching Exception also covers null input, so a missing value yields the fallback.
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    private static float parseNormalizedAlpha(String value, float fallback) {
        float parsed = parseFloat(value, fallback);
        // Float.parseFloat accepts "NaN" and "Infinity", so non-finite values are rejected here
        // before any scaling.
        if (!Float.isFinite(parsed)) return class_3532.method_15363(fallback, 0.0f, 1.0f);
        // Accept both normalized alpha (0..1) and packed 0..255 values.
        if (parsed > 1.0f) parsed = parsed / 255.0f;
        return class_3532.method_15363(parsed, 0.0f, 1.0f);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float parseFloat(String value, float fallback) {
        try { return Float.parseFloat(value); } catch (Exception ignored) { return fallback; }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Tokens other than the listed spellings return the fallback rather than false.
        if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) return true;
        if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) return false;
        return fallback;
    }

    private static String parseProjectionMode(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // "rotation" and "rotate" are accepted as aliases and stored as the single canonical
        // "rotated".
        if ("rotation".equals(normalized) || "rotate".equals(normalized)) {
            normalized = "rotated";
        }
        if ("raw".equals(normalized) || "rotated".equals(normalized)) {
            return normalized;
        }
        // The fallback is returned as given and is not checked against the allowed modes.
        return fallback;
    }

    private static String parseRenderMode(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // "vanilla" is stored as "world", so later code only ever compares against world, custom
        // or hand.
        if ("vanilla".equals(normalized)) return "world";
        if ("world".equals(normalized) || "custom".equals(normalized) || "hand".equals(normalized)) return normalized;
        return fallback;
    }

    private static String parseMotionMode(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // "default" and "drag" both mean linear motion.
        if ("linear".equals(normalized) || "default".equals(normalized) || "drag".equals(normalized)) return "linear";
        if ("orbit".equals(normalized) || "orbital".equals(normalized) || "circle".equals(normalized)) return "orbit";
        return fallback;
    }

    /**
     * Expects "x:y:z". Any other part count returns a copy of the fallback, and each unparsable
     * part falls back alone: "1:abc:3" with fallback (0,0,0) gives (1,0,3). The fallback must not
     * be null.
     */
    private static Vector3f parseVec3(String text, Vector3f fallback) {
        if (text == null || text.isBlank()) return new Vector3f(fallback);
        String[] parts = text.trim().split(":");
        if (parts.length != 3) return new Vector3f(fallback);
        return new Vector3f(
                parseFloat(parts[0], fallback.x),
                parseFloat(parts[1], fallback.y),
                parseFloat(parts[2], fallback.z)
        );
    }

    private static Vector3f parseColorVec3(String text, Vector3f fallback) {
        // A null fallback becomes white, so parseVec3 always receives a non-null fallback.
        Vector3f base = fallback == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(fallback);
        Vector3f parsed = parseVec3(text, base);
        parsed.x = class_3532.method_15363(parsed.x, 0.0f, 1.0f);
        parsed.y = class_3532.method_15363(parsed.y, 0.0f, 1.0f);
        parsed.z = class_3532.method_15363(parsed.z, 0.0f, 1.0f);
        return parsed;
    }

    private static Set<String> parseNameSet(String text) {
        if (text == null || text.isBlank()) return Set.of();
        // Names may be separated by "|" or ";". For example, "Plains; |Forest" gives {"plains",
        // "forest"}.
        String[] parts = text.split("[|;]");
        Set<String> out = new HashSet<>();
        for (String part : parts) {
            if (part == null) continue;
            String normalized = part.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) out.add(normalized);
        }
        // An empty result is the immutable Set.of(); a non-empty one is the mutable HashSet.
        return out.isEmpty() ? Set.of() : out;
    }

    private static void applyTargetToken(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) return;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // "face:north" selects face_center and sets the face. An unknown direction keeps the
        // previously set face.
        if (normalized.startsWith("face:")) {
            spec.targetType = "face_center";
            spec.targetFace = parseDirectionName(normalized.substring("face:".length()), spec.targetFace);
            return;
        }
        if (normalized.startsWith("faces:")) {
            // Only "faces:all" changes the target, and any other suffix leaves the spec untouched.
            String mode = normalized.substring("faces:".length()).trim();
            if ("all".equals(mode)) {
                spec.targetType = "all_faces";
            }
            return;
        }
        spec.targetType = normalizeTargetType(normalized, spec.targetType);
    }

    private static void applyOnAnimationToken(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) return;
        String token = value.trim();
        final int at = token.lastIndexOf('@');
        if (at > 0 && at < token.length() - 1) {
            spec.triggerAnimationName = token.substring(0, at).trim();
            // Negative times are raised to 0, and an unparsable time keeps the previous timecode.
            spec.triggerAnimationTimecode = Math.max(0.0f, parseFloat(token.substring(at + 1).trim(), spec.triggerAnimationTimecode));
        } else {
            spec.triggerAnimationName = token;
        }
    }

    private static String normalizeTargetType(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Several spellings map onto the four canonical target types. Anything else keeps the
        // fallback.
        return switch (normalized) {
            case "bone", "model_part", "modelpart" -> "bone";
            case "item_center", "center_item", "center", "item" -> "item_center";
            case "face_center", "face", "facecentre", "face_centered" -> "face_center";
            case "all_faces", "faces", "face_all" -> "all_faces";
            default -> fallback;
        };
    }

    private static class_2350 parseDirectionName(String value, class_2350 fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            // Single-letter shorthands are accepted alongside full names, and "top"/"bottom" map
            // to up/down.
            case "north", "n" -> class_2350.field_11043;
            case "south", "s" -> class_2350.field_11035;
            case "east", "e" -> class_2350.field_11034;
            case "west", "w" -> class_2350.field_11039;
            case "up", "u", "top" -> class_2350.field_11036;
            case "down", "d", "bottom" -> class_2350.field_11033;
            default -> fallback;
        };
    }

    private static final class ParticleScriptSpec {
        private String typeId = "minecraft:crit";
        private String boneName = "";
        private String targetType = "bone";
        private class_2350 targetFace = null;
        private int count = 1;
        private float chance = 1.0f;
        private Vector3f offset = new Vector3f();
        private Vector3f spread = new Vector3f();
        private Vector3f velocity = new Vector3f();
        private String ease = "linear";
        private float t = 1.0f;
        private float emitForSeconds = 0.0f;
        private float ratePerSecond = 0.0f;
        private String emitEase = "linear";
        private boolean emitFullAnimation = false;
        private float emitIntervalSeconds = 0.0f;
        private float lifetimeSeconds = 1.1f;
        private float sizeStart = 0.028f;
        private float sizeEnd = 0.006f;
        private float alphaStart = 0.95f;
        private float alphaEnd = 0.0f;
        private float drag = 0.93f;
        private float gravity = 0.0f;
        private boolean fullBright = true;
        private boolean fullDayLight = false;
        /**
         * -1 is the same value RenderParticle substitutes for a non-finite light percent.
         */
        private float lightPercent = -1.0f;
        private int emissiveStrength = 100;
        private boolean emissiveBlur = false;
        private boolean emissiveClamp = true;
        private Vector3f tint = null;
        private String textureId = "";
        private String offsetSpace = "bone";
        private String velocitySpace = "world";
        private boolean ignoreModelRotationForEmissionPoint = true;
        private boolean syntheticWorldLocal = true;
        private boolean worldPreviewBehindLocal = true;
        private float worldPreviewBehindLocalBias = 0.0015f;
        private boolean lockInModel = false;
        private String motionMode = "linear";
        private String motionSpace = "bone";
        private float orbitRadius = 0.0f;
        private float orbitSpeed = 0.0f;
        private Vector3f orbitAxis = new Vector3f(0.0f, 1.0f, 0.0f);
        private float orbitPhaseDegrees = 0.0f;
        private Vector3f orbitCenterOffset = new Vector3f();
        private boolean triggerJump = false;
        private boolean triggerLanding = false;
        private boolean triggerWalking = false;
        private boolean triggerSprinting = false;
        private boolean triggerSwimming = false;
        private boolean triggerFalling = false;
        private float triggerFallingMinBlocks = 0.0f;
        private boolean triggerAttacking = false;
        private boolean triggerUseItem = false;
        private boolean triggerMining = false;
        private String triggerAnimationName = "";
        /**
         * -1 keeps hasAnimationTrigger false until a timecode of 0 or more is parsed.
         */
        private float triggerAnimationTimecode = -1.0f;
        private Set<String> triggerBiomeNames = Set.of();
        private boolean triggerModeAny = false;
        private String projectionMode = "raw";
        private boolean debug = false;
        private String renderMode = "custom";
        /**
         * Matches buildLockStableKey's result for a null spec.
         */
        private String lockStableKey = "lock";

        private boolean hasAnimationTrigger() {
            // A name alone does not arm the trigger. Both a non-blank name and a non-negative
            // timecode are required.
            return triggerAnimationName != null && !triggerAnimationName.isBlank() && triggerAnimationTimecode >= 0.0f;
        }
    }

    private static final class ItemModelFaceCenters {
        /**
         * Shared empty instance with no face centers. faceCenter and randomFaceCenter return null
         * on it.
         */
        private static final ItemModelFaceCenters EMPTY = new ItemModelFaceCenters(class_243.field_1353, new EnumMap<>(class_2350.class));

        private final class_243 itemCenter;
        private final EnumMap<class_2350, class_243> faceCenters;

        private ItemModelFaceCenters(class_243 itemCenter, EnumMap<class_2350, class_243> faceCenters) {
            // Null arguments are replaced, so both fields are never null.
            this.itemCenter = itemCenter == null ? class_243.field_1353 : itemCenter;
            this.faceCenters = faceCenters == null ? new EnumMap<>(class_2350.class) : faceCenters;
        }

        private class_243 faceCenter(class_2350 preferred) {
            if (preferred != null) {
                class_243 direct = this.faceCenters.get(preferred);
                if (direct != null) return direct;
            }
            // When the preferred face is missing, the first stored face in direction enum order is
            // used. Null means no faces at all.
            for (class_2350 direction : class_2350.values()) {
                class_243 center = this.faceCenters.get(direction);
                if (center != null) return center;
            }
            return null;
        }

        private class_243 randomFaceCenter() {
            if (this.faceCenters.isEmpty()) return null;
            // The index is drawn over the map size. When method_1551() or its field_1687 is null,
            // the first entry is used.
            int index = class_310.method_1551() != null && class_310.method_1551().field_1687 != null
                    ? class_310.method_1551().field_1687.field_9229.method_43048(this.faceCenters.size())
                    : 0;
            int i = 0;
            for (class_243 center : this.faceCenters.values()) {
                // Null entries are skipped without advancing i, so with nulls present the drawn
                // index may never be reached. The final faceCenter(null) covers that case.
                if (center == null) continue;
                if (i++ == index) return center;
            }
            return faceCenter(null);
        }
    }

    private static final class AccumVec {
        private double x;
        private double y;
        private double z;
        private int count;

        private void add(class_243 value) {
            // Null values are ignored and do not raise count, so they do not pull the average
            // toward zero.
            if (value == null) return;
            this.x += value.field_1352;
            this.y += value.field_1351;
            this.z += value.field_1350;
            this.count++;
        }

        private class_243 avg() {
            // With nothing added, avg returns field_1353 rather than dividing by zero.
            if (this.count <= 0) return class_243.field_1353;
            return new class_243(this.x / this.count, this.y / this.count, this.z / this.count);
        }
    }

    private record PendingParticleEvent(
            ParticleScriptSpec spec,
            float timelineTime,
            float scale
    ) {
    }

    private record TriggerContext(
            boolean jump,
            boolean landing,
            boolean walking,
            boolean sprinting,
            boolean swimming,
            boolean falling,
            float fallDistance,
            boolean attacking,
            boolean useItem,
            boolean mining,
            long jumpEventId,
            long landingEventId,
            long attackEventId,
            long miningEventId,
            long useItemEventId
    ) {
        /**
         * Every event id starts at 0, the same initial values PassiveEmitter stores for its last
         * seen ids.
         */
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0f, false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

    private static final class TriggerRuntimeState {
        private boolean initialized = false;
        private boolean lastOnGround = true;
        private boolean lastAttackKeyDown = false;
        private boolean lastSwinging = false;
        private int jumpGraceTicks = 0;
        private int landingGraceTicks = 0;
        private int attackGraceTicks = 0;
        private int miningGraceTicks = 0;
        private long jumpEventId = 0L;
        private long landingEventId = 0L;
        private long attackEventId = 0L;
        private long miningEventId = 0L;
    }

    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        /**
         * Starts at Long.MIN_VALUE, the same initial value PassiveEmitter uses for lastTick and
         * lastAnimationWindowSerial.
         */
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    private static final class ActiveEmitter {
        private final ParticleScriptSpec spec;
        private final int totalTicks;
        private float ageSeconds;
        private double accumulator;
        private long lastEmitNanos;

        private ActiveEmitter(ParticleScriptSpec spec, int totalTicks) {
            this.spec = spec;
            // Zero or negative durations are raised to one tick.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0d;
            this.lastEmitNanos = 0L;
        }
    }

    private static final class PassiveEmitter {
        private final ParticleScriptSpec spec;
        private float ageSeconds;
        private double accumulator;
        private long lastTick;
        private long lastJumpEventId;
        private long lastLandingEventId;
        private long lastAttackEventId;
        private long lastMiningEventId;
        private long lastUseItemEventId;
        private long lastAnimationWindowSerial;
        private long lastEmitNanos;

        private PassiveEmitter(ParticleScriptSpec spec) {
            this.spec = spec;
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0d;
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

    private static final class AnimationTriggerWindow {
        private long serial;
        private boolean active;
        private boolean clipChanged;
        private boolean looping;
        private String currentClipName = "";
        private float previousTimeSeconds;
        private float currentTimeSeconds;
        private float clipLengthSeconds;
    }

    private static final class RenderParticle {
        private class_243 position;
        private class_243 velocity;
        private final int totalTicks;
        private float ageTicks;
        private final String ease;
        private final float sizeStart;
        private final float sizeEnd;
        private final float alphaStart;
        private final float alphaEnd;
        private final float drag;
        private final float gravity;
        private final boolean fullBright;
        private final boolean fullDayLight;
        private final float lightPercent;
        private final int emissiveStrength;
        private final boolean emissiveBlur;
        private final boolean emissiveClamp;
        private final class_2960 texture;
        private final float red;
        private final float green;
        private final float blue;
        private final boolean debug;
        private final boolean lockInModel;
        private final String lockKey;
        private boolean localSpace;
        private boolean pendingWorldRelease;
        private long spawnNanos;
        private long worldReleaseDelayNanos;
        private boolean renderInWorldPass;
        private boolean worldPreviewBehindLocal;
        private float worldPreviewBehindLocalBias;
        private boolean ignoreItemRotationForLayer;
        private boolean syntheticWorldLocal;
        private boolean pendingReleaseSnapshotReady;
        private class_243 pendingReleaseWorldPos;
        private class_243 pendingReleaseWorldVel;
        private class_243 pendingReleaseWorldCenter;
        private class_243 pendingReleaseWorldAxis;
        private final String motionMode;
        private class_243 orbitCenter;
        private class_243 orbitAxis;
        private final float orbitRadius;
        private float orbitAngle;
        private final float orbitAngularVelocity;

        private RenderParticle(class_243 position, class_243 velocity, int totalTicks, String ease,
                               float sizeStart, float sizeEnd, float alphaStart, float alphaEnd,
                               float drag, float gravity, boolean fullBright, boolean fullDayLight, float lightPercent, int emissiveStrength, boolean emissiveBlur, boolean emissiveClamp,
                               class_2960 texture, float red, float green, float blue, boolean debug, boolean lockInModel, String lockKey, boolean localSpace,
                               String motionMode, class_243 orbitCenter, class_243 orbitAxis, float orbitRadius, float orbitAngle, float orbitAngularVelocity) {
            this.position = position;
            this.velocity = velocity;
            // At least one tick, even when a zero or negative lifetime is passed.
            this.totalTicks = Math.max(1, totalTicks);
            this.ageTicks = 0.0f;
            // A blank ease is stored as "linear", matching applyEase's treatment of blank names.
            this.ease = (ease == null || ease.isBlank()) ? "linear" : ease;
            this.sizeStart = sizeStart;
            this.sizeEnd = sizeEnd;
            this.alphaStart = alphaStart;
            this.alphaEnd = alphaEnd;
            this.drag = drag;
            this.gravity = gravity;
            this.fullBright = fullBright;
            this.fullDayLight = fullDayLight;
            this.lightPercent = Float.isFinite(lightPercent) ? lightPercent : -1.0f;
            this.emissiveStrength = class_3532.method_15340(emissiveStrength, 0, 100);
            this.emissiveBlur = emissiveBlur;
            this.emissiveClamp = emissiveClamp;
            this.texture = texture;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.debug = debug;
            this.lockInModel = lockInModel;
            this.lockKey = lockKey;
            this.localSpace = localSpace;
            this.pendingWorldRelease = false;
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = 0L;
            // The world-pass, preview and synthetic flags all start false here, unlike the spec
            // defaults. They are only switched on through the enable methods below.
            this.renderInWorldPass = false;
            this.worldPreviewBehindLocal = false;
            // Same value as the spec's default worldPreviewBehindLocalBias.
            this.worldPreviewBehindLocalBias = 0.0015f;
            this.ignoreItemRotationForLayer = false;
            this.syntheticWorldLocal = false;
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
            // The mode is re-normalized, so aliases such as "circle" or unknown strings end up as
            // "orbit" or "linear".
            this.motionMode = parseMotionMode(motionMode, "linear");
            // Without an explicit center, the particle orbits its own spawn position.
            this.orbitCenter = orbitCenter == null ? position : orbitCenter;
            this.orbitAxis = normalizeAxis(orbitAxis);
            this.orbitRadius = Math.max(0.0f, orbitRadius);
            this.orbitAngle = orbitAngle;
            this.orbitAngularVelocity = orbitAngularVelocity;
        }

        private boolean orbit() {
            // A radius at or below 1e-4 falls back to non-orbit motion even in orbit mode.
            return "orbit".equals(this.motionMode) && this.orbitRadius > 1.0E-4f;
        }

        private void enableDelayedWorldRelease(long delayNanos) {
            // Only particles currently in local space can be scheduled for release into the world.
            if (!this.localSpace) return;
            this.pendingWorldRelease = true;
            // The delay is measured from this call, and any earlier release snapshot is discarded
            // so a stale one cannot be reused.
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = Math.max(0L, delayNanos);
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
        }

        private void enableWorldPreviewBehindLocal(float bias) {
            this.worldPreviewBehindLocal = true;
            this.worldPreviewBehindLocalBias = class_3532.method_15363(bias, 0.0f, 0.05f);
        }

        private void enableIgnoreItemRotationForLayer() {
            this.ignoreItemRotationForLayer = true;
        }

        private void enableSyntheticWorldLocal() {
            this.syntheticWorldLocal = true;
        }
    }

    /**
     * Record equality covers all three fields, so particles share a key only when texture, blur
     * and clamp all match.
     */
    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }
}
