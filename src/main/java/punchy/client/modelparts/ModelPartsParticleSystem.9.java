package punchy.client.modelparts;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1044;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_630;
import net.minecraft.class_7923;
import net.minecraft.class_9851;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.mixin.client.accessor.ModelPartAccessor;

public final class ModelPartsParticleSystem {
    /**
     * Initialized when the class loads, so it already exists when the reflective create call
     * receives it.
     */
    private static final RenderPipeline PARTICLE_EMISSIVE_OVERLAY_PIPELINE = createParticleEmissiveOverlayPipeline();

    // Builds the emissive overlay render type through reflection; returns null if any step is unavailable.
    private static class_1921 tryCreateParticleEmissiveOverlay(class_2960 texture, boolean blur, boolean clamp) {
        // Every class, method and field here is looked up by these exact names. If the running
        // game lacks any of them, the Throwable catch turns the failure into null, so callers must
        // cope with a missing render type.
        try {
            Class<?> compositeStateClass = Class.forName("net.minecraft.client.renderer.RenderType$CompositeState");
            Method builderMethod = compositeStateClass.getDeclaredMethod("builder");
            builderMethod.setAccessible(true);
            Object builder = builderMethod.invoke(null);
            // Setters are looked up on the runtime class of the returned builder.
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones.
            Class<?> builderClass = builder.getClass();
            Class<?> emptyTextureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
            Class<?> overlayStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$OverlayStateShard");
            Class<?> layeringStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$LayeringStateShard");
            Constructor<?> textureCtor = emptyTextureStateClass.getDeclaredConstructor(Runnable.class, Runnable.class);
            textureCtor.setAccessible(true);
            // Binds the particle texture with the requested filtering and clamping when the state is set up.
            Runnable setupTexture = () -> {
                // Runs every time the state is set up, not once. With no client, or no texture
                // registered under the id, it returns early and binds nothing to sampler 0.
                class_310 client = class_310.method_1551();
                if (client == null) {
                    return;
                }
                class_1044 boundTexture = client.method_1531().method_4619(texture);
                if (boundTexture == null) {
                    return;
                }
                // Both the filter choice and the second argument follow blur, while clamp is
                // applied separately.
                boundTexture.method_65923(blur ? class_9851.field_52394 : class_9851.field_52395, blur);
                boundTexture.method_65924(clamp);
                RenderSystem.setShaderTexture(0, boundTexture.method_68004());
            };
            // The clear step does nothing, so the filter and clamp settings applied in setup stay
            // on the texture after this state is cleared.
            Object textureState = textureCtor.newInstance(setupTexture, (Runnable) () -> {});
            Method setTextureState = builderClass.getDeclaredMethod("setTextureState", emptyTextureStateClass);
            setTextureState.setAccessible(true);
            // Each setter's return value becomes the builder for the next step.
            builder = setTextureState.invoke(builder, textureState);

            // Overlay and layering shards are optional. If the field is missing, the setter is
            // skipped and the builder keeps its own value for that slot.
            Object overlayState = getRenderStateShardField("NO_OVERLAY");
            if (overlayState != null) {
                Method setOverlayState = builderClass.getDeclaredMethod("setOverlayState", overlayStateClass);
                setOverlayState.setAccessible(true);
                builder = setOverlayState.invoke(builder, overlayState);
            }

            Object layeringState = getRenderStateShardField("VIEW_OFFSET_Z_LAYERING");
            if (layeringState != null) {
                Method setLayeringState = builderClass.getDeclaredMethod("setLayeringState", layeringStateClass);
                setLayeringState.setAccessible(true);
                builder = setLayeringState.invoke(builder, layeringState);
            }

            Method createCompositeState = builderClass.getDeclaredMethod("createCompositeState", boolean.class);
            createCompositeState.setAccessible(true);
            Object compositeState = createCompositeState.invoke(builder, true);

            Method create = class_1921.class.getDeclaredMethod(
                    "create",
                    String.class,
                    int.class,
                    boolean.class,
                    boolean.class,
                    RenderPipeline.class,
                    compositeStateClass
            );
            create.setAccessible(true);
            Object created = create.invoke(null,
                    "punchy_particle_emissive_overlay",
                    1536,
                    true,
                    true,
                    PARTICLE_EMISSIVE_OVERLAY_PIPELINE,
                    compositeState
            );
            // A result of any other type is treated like a failure.
            return created instanceof class_1921 value ? value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object getRenderStateShardField(String name) {
        try {
            Class<?> shardClass = Class.forName("net.minecraft.client.renderer.RenderStateShard");
            Field field = shardClass.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Maps emission 1..15 linearly onto 0..1, so 6 gives 0.4. Zero or negative gives 0, and
     * anything above 15 stays at 1.
     */
    private static float emissionToBaseIntensity(int emission) {
        if (emission <= 0) {
            return 0f;
        }
        if (emission <= 15) {
            return emission / 15.0f;
        }
        return 1.0f;
    }

    /**
     * Takes over where the base intensity saturates: emission 16..100 maps to (e - 15) / 85, so 58
     * gives about 0.51 and 100 gives 1. Fifteen or below adds nothing. With emissive strength
     * clamped to 0..100 by the parser, the two functions split that range between them.
     */
    private static float emissionToExtraGlow(int emission) {
        if (emission <= 15) {
            return 0f;
        }
        return Math.min(1.0f, (emission - 15) / 85.0f);
    }

    // Average length of the matrix basis vectors.
    private static float estimateUniformScale(Matrix4f matrix) {
        if (matrix == null) {
            return 1.0f;
        }
        // Reads the first three columns as axis vectors, so rotation doesn't change the lengths. A
        // uniform scale of 2 gives 2, and axis scales of 1, 2 and 3 give 2. Null gives 1, and the
        // result never drops below 0.0001, so it can serve as a divisor without reaching zero.
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        float sx = x.length();
        float sy = y.length();
        float sz = z.length();
        return Math.max(0.0001f, (sx + sy + sz) / 3.0f);
    }

    // Exact match first, then case-insensitive, then a grip/item bone on the given arm's side.
    private static String resolveRenderBoneName(Map<String, Matrix4f> renderBoneTransforms, String requested,
            class_1306 arm) {
        // A null or empty map gives null. So does a blank request, or one that none of the rules
        // below can match.
        if (renderBoneTransforms != null && !renderBoneTransforms.isEmpty()) {
            if (requested != null && !requested.isBlank()) {
                if (renderBoneTransforms.containsKey(requested)) {
                    return requested;
                }
                String lowered = requested.toLowerCase(Locale.ROOT);
                // When several keys are equal ignoring case, the first in the map's iteration
                // order wins. The same holds for the grip and item scans.
                for (String key : renderBoneTransforms.keySet()) {
                    if (key != null && key.toLowerCase(Locale.ROOT).equals(lowered)) {
                        return key;
                    }
                }
                // Grip is tried before item, so a request containing both words reaches the item
                // scan only when no grip bone exists on that side. Null keys are scanned as "" and
                // never match.
                if (lowered.contains("grip")) {
                    // field_6183 selects "right". Every other value, null included, selects
                    // "left".
                    String side = arm == class_1306.field_6183 ? "right" : "left";
                    for (String key : renderBoneTransforms.keySet()) {
                        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                        if (n.contains("grip") && n.contains(side)) {
                            return key;
                        }
                    }
                }
                if (lowered.contains("item")) {
                    String side = arm == class_1306.field_6183 ? "right" : "left";
                    for (String key : renderBoneTransforms.keySet()) {
                        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                        if (n.contains("item") && n.contains(side)) {
                            return key;
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Same matching rules as resolveRenderBoneName, but parts must not be null. An empty map isn't
     * checked up front and simply matches nothing.
     */
    private static String resolveBoneName(Map<String, class_630> parts, String requested, class_1306 arm) {
        if (requested != null && !requested.isBlank()) {
            if (parts.containsKey(requested)) {
                return requested;
            }
            String lowered = requested.toLowerCase(Locale.ROOT);
            for (String key : parts.keySet()) {
                if (key != null && key.toLowerCase(Locale.ROOT).equals(lowered)) {
                    return key;
                }
            }
            if (lowered.contains("grip")) {
                String side = arm == class_1306.field_6183 ? "right" : "left";
                for (String key : parts.keySet()) {
                    String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                    if (n.contains("grip") && n.contains(side)) {
                        return key;
                    }
                }
            }
            if (lowered.contains("item")) {
                String side = arm == class_1306.field_6183 ? "right" : "left";
                for (String key : parts.keySet()) {
                    String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
                    if (n.contains("item") && n.contains(side)) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    private static Matrix4f computeBoneWorld(Map<String, class_630> parts, String boneName) {
        if (parts != null && boneName != null) {
            // Keyed by object identity so a child can be matched to its part itself. If one part
            // is stored under two names, the entry iterated last wins.
            Map<class_630, String> reverse = new IdentityHashMap<>();
            for (Map.Entry<String, class_630> entry : parts.entrySet()) {
                if (entry.getValue() != null) {
                    reverse.put(entry.getValue(), entry.getKey());
                }
            }
            // Child names that are not keys of the map are resolved by part identity.
            Map<String, String> parentByChild = new HashMap<>();
            for (Map.Entry<String, class_630> entry : parts.entrySet()) {
                String parentName = entry.getKey();
                class_630 parentPart = entry.getValue();
                // Only parts that carry the accessor contribute children. A child whose name and
                // identity both miss the map gets no parent link and is treated as a root.
                if (parentPart != null && parentPart instanceof ModelPartAccessor accessor) {
                    for (Map.Entry<String, class_630> child : accessor.punchy$getChildren().entrySet()) {
                        String childName = child.getKey();
                        if (!parts.containsKey(childName)) {
                            String byIdentity = reverse.get(child.getValue());
                            if (byIdentity != null) {
                                childName = byIdentity;
                            }
                        }
                        if (parts.containsKey(childName)) {
                            // If two parents list the same child, the parent iterated last is
                            // kept.
                            parentByChild.put(childName, parentName);
                        }
                    }
                }
            }
            // The parent map and cache live for this call only, so every call rebuilds the
            // hierarchy from the current parts.
            Map<String, Matrix4f> cache = new HashMap<>();
            return computeBoneWorldRecursive(parts, parentByChild, boneName, cache);
        }
        return null;
    }

    private static Matrix4f computeBoneWorldRecursive(Map<String, class_630> parts, Map<String, String> parentByChild,
            String boneName, Map<String, Matrix4f> cache) {
        // The cache holds its own copies and hands out copies. A caller mutating a returned matrix
        // therefore can't alter the parent transform used by another bone.
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            return new Matrix4f(cached);
        }
        class_630 part = parts.get(boneName);
        if (part == null) {
            return null;
        }
        Matrix4f local = ModelPartMath.getLocalMatrix(part);
        String parent = parentByChild.get(boneName);
        Matrix4f world;
        // A bone listed as its own parent is treated as a root.
        if (parent != null && !parent.equals(boneName)) {
            Matrix4f parentWorld = computeBoneWorldRecursive(parts, parentByChild, parent, cache);
            if (parentWorld != null) {
                // Parent times local: the local transform applies first, then the parent's world
                // transform. A parent with no part in the map leaves the bone at its local
                // transform.
                world = new Matrix4f(parentWorld).mul(local);
            } else {
                world = local;
            }
        } else {
            world = local;
        }
        cache.put(boneName, new Matrix4f(world));
        return world;
    }

    /**
     * A zero or negative rate means no emission. Otherwise full-animation mode wins when the clip
     * has a length, then an explicit emit_for, then the time left in the clip.
     */
    private static float resolveEmitDurationSeconds(ParticleScriptSpec spec, AnimationClip clip, float timelineTime) {
        if (spec != null && !(spec.ratePerSecond <= 0.0f)) {
            if (spec.emitFullAnimation && clip != null && clip.getLength() > 0.0001f) {
                return clip.getLength();
            }
            if (spec.emitForSeconds > 0.0f) {
                return spec.emitForSeconds;
            }
            if (clip == null) {
                return 0.0f;
            }
            float length = clip.getLength();
            if (length <= 0.0001f) {
                return 0.0f;
            }
            // Emit for the rest of the clip; a looping clip that has just ended gets a full length again.
            float keyTime = class_3532.method_15363(timelineTime, 0.0f, length);
            // With length 2.0 and time 0.5 this gives 1.5. At or past 2.0, a looping clip gets 2.0
            // and a non-looping one gets 0. Times below zero count as the clip start.
            float remaining = length - keyTime;
            if (remaining <= 0.0001f && clip.isLoop()) {
                remaining = length;
            }
            return Math.max(0.0f, remaining);
        }
        return 0.0f;
    }

    /**
     * A blank or malformed id, an unregistered type, or a type that isn't itself a class_2394
     * falls back to class_2398.field_11205.
     */
    private static class_2394 resolveParticle(String typeId) {
        if (typeId != null && !typeId.isBlank()) {
            class_2960 id = class_2960.method_12829(typeId.trim());
            if (id != null) {
                class_2396<?> type = class_7923.field_41180.method_17966(id).orElse(null);
                if (type instanceof class_2394 options) {
                    return options;
                }
            }
        }
        return class_2398.field_11205;
    }

    // Parses "particle(key=value, ...)"; unknown keys are ignored.
    private static ParticleScriptSpec parseParticleSpec(String effect) {
        if (effect != null && !effect.isBlank()) {
            String normalized = effect.trim();
            // The prefix match is case-sensitive, and the closing parenthesis must be the last
            // non-blank character. "particle()" reaches the empty-body check and yields null.
            if (normalized.startsWith("particle(") && normalized.endsWith(")")) {
                String body = normalized.substring("particle(".length(), normalized.length() - 1).trim();
                if (body.isEmpty()) {
                    return null;
                }
                ParticleScriptSpec spec = new ParticleScriptSpec();
                // A value can't contain a comma. The split cuts at every comma first, and a piece
                // without '=' is dropped, so "offset=1,2,3" hands only "1" to the offset parser
                // and loses "2" and "3".
                String[] tokens = body.split(",");
                for (String token : tokens) {
                    String kv = token.trim();
                    if (!kv.isEmpty()) {
                        int eq = kv.indexOf('=');
                        // Skips tokens with no '=', an empty key ("=x") or an empty value ("x=").
                        // Keys are matched lowercased, and values keep their case except where
                        // they are lowered below.
                        if (eq > 0 && eq < kv.length() - 1) {
                            String key = kv.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                            String value = kv.substring(eq + 1).trim();
                            // Tokens apply left to right, and each parser gets the field's current
                            // value as its fallback. A repeated key overrides the earlier one, and
                            // a value the helper can't use leaves the earlier or default value in
                            // place.
                            switch (key) {
                                case "type":
                                    spec.typeId = value;
                                    break;
                                case "bone":
                                    spec.boneName = value;
                                    break;
                                case "target":
                                case "emit_target":
                                    applyTargetToken(spec, value);
                                    break;
                                case "target_type":
                                case "emit_target_type":
                                    spec.targetType = normalizeTargetType(value, spec.targetType);
                                    break;
                                case "target_face":
                                case "face":
                                case "direction":
                                case "dir":
                                    spec.targetFace = parseDirectionName(value, spec.targetFace);
                                    break;
                                case "count":
                                case "burst":
                                    // Out-of-range numbers are clamped rather than rejected.
                                    // count=500 becomes 120, and count=-3 becomes 0.
                                    spec.count = clampInt(parseInt(value, spec.count), 0, 120);
                                    break;
                                case "chance":
                                    spec.chance = class_3532.method_15363(parseFloat(value, spec.chance), 0.0f, 1.0f);
                                    break;
                                case "offset":
                                    spec.offset = parseVec3(value, spec.offset);
                                    break;
                                case "spread":
                                    spec.spread = parseVec3(value, spec.spread);
                                    break;
                                case "velocity":
                                    spec.velocity = parseVec3(value, spec.velocity);
                                    break;
                                case "ease":
                                    spec.ease = value.toLowerCase(Locale.ROOT);
                                    break;
                                case "t":
                                    spec.t = class_3532.method_15363(parseFloat(value, spec.t), 0.0f, 1.0f);
                                    break;
                                case "emit_for":
                                case "duration":
                                    spec.emitForSeconds = class_3532.method_15363(parseFloat(value, spec.emitForSeconds),
                                            0.0f, 30.0f);
                                    break;
                                case "rate":
                                case "rate_per_sec":
                                case "pps":
                                    spec.ratePerSecond = class_3532.method_15363(parseFloat(value, spec.ratePerSecond),
                                            0.0f, 120.0f);
                                    break;
                                case "emit_interval":
                                case "emit_every_seconds":
                                case "interval_seconds":
                                case "spawn_every_seconds":
                                    spec.emitIntervalSeconds = class_3532.method_15363(parseFloat(value,
                                            spec.emitIntervalSeconds), 0.0f, 60.0f);
                                    break;
                                case "emit_ease":
                                    spec.emitEase = value.toLowerCase(Locale.ROOT);
                                    break;
                                case "emit_full_anim":
                                case "emit_full_animation":
                                case "full_anim":
                                case "full_animation":
                                    spec.emitFullAnimation = parseBoolean(value, spec.emitFullAnimation);
                                    break;
                                case "life":
                                case "lifetime":
                                    spec.lifetimeSeconds = class_3532.method_15363(parseFloat(value,
                                            spec.lifetimeSeconds), 0.05f, 60.0f);
                                    break;
                                case "size":
                                    spec.sizeStart = class_3532.method_15363(parseFloat(value, spec.sizeStart), 0.001f,
                                            2.0f);
                                    break;
                                case "size_end":
                                    spec.sizeEnd = class_3532.method_15363(parseFloat(value, spec.sizeEnd), 0.0f, 2.0f);
                                    break;
                                case "alpha":
                                    spec.alphaStart = parseNormalizedAlpha(value, spec.alphaStart);
                                    break;
                                case "alpha_end":
                                    spec.alphaEnd = parseNormalizedAlpha(value, spec.alphaEnd);
                                    break;
                                case "drag":
                                    spec.drag = class_3532.method_15363(parseFloat(value, spec.drag), 0.0f, 1.2f);
                                    break;
                                case "gravity":
                                    spec.gravity = class_3532.method_15363(parseFloat(value, spec.gravity), -2.0f, 2.0f);
                                    break;
                                case "fullbright":
                                case "full_bright":
                                    spec.fullBright = parseBoolean(value, spec.fullBright);
                                    break;
                                case "full_day_light":
                                case "fulldaylight":
                                case "day_fullbright":
                                case "daylight_fullbright":
                                    spec.fullDayLight = parseBoolean(value, spec.fullDayLight);
                                    break;
                                case "light_percent":
                                case "light_pct":
                                case "light":
                                case "brightness_percent":
                                    spec.lightPercent = class_3532.method_15363(parseFloat(value, spec.lightPercent),
                                            0.0f, 100.0f);
                                    break;
                                case "emissive_strength":
                                case "emission_strength":
                                case "emissive":
                                case "strength":
                                    spec.emissiveStrength = clampInt(parseInt(value, spec.emissiveStrength), 0, 100);
                                    break;
                                case "emissive_blur":
                                case "emission_blur":
                                case "blur":
                                    spec.emissiveBlur = parseBoolean(value, spec.emissiveBlur);
                                    break;
                                case "emissive_clamp":
                                case "emission_clamp":
                                case "clamp":
                                    spec.emissiveClamp = parseBoolean(value, spec.emissiveClamp);
                                    break;
                                case "tint":
                                case "color":
                                case "rgb":
                                    spec.tint = parseColorVec3(value, spec.tint);
                                    break;
                                case "texture":
                                    spec.textureId = value;
                                    break;
                                case "offset_space":
                                case "space_offset":
                                    spec.offsetSpace = value;
                                    break;
                                case "velocity_space":
                                case "space_velocity":
                                case "vel_space":
                                    spec.velocitySpace = value;
                                    break;
                                case "ignore_model_rotation_for_emit":
                                case "ignore_model_rotation":
                                case "emit_ignore_model_rotation":
                                case "no_model_rot_emit":
                                    spec.ignoreModelRotationForEmissionPoint = parseBoolean(value,
                                            spec.ignoreModelRotationForEmissionPoint);
                                    break;
                                case "synthetic_world_local":
                                case "fake_world_local":
                                case "pseudo_world_local":
                                    spec.syntheticWorldLocal = parseBoolean(value, spec.syntheticWorldLocal);
                                    break;
                                case "world_preview_behind_local":
                                case "world_layer_behind_local":
                                case "world_behind_local":
                                case "release_preview_layer":
                                    spec.worldPreviewBehindLocal = parseBoolean(value, spec.worldPreviewBehindLocal);
                                    break;
                                case "world_preview_bias":
                                case "world_layer_bias":
                                case "behind_local_bias":
                                case "release_preview_bias":
                                    spec.worldPreviewBehindLocalBias = class_3532.method_15363(parseFloat(value,
                                            spec.worldPreviewBehindLocalBias), 0.0f, 0.05f);
                                    break;
                                case "lock_in_model":
                                case "lock_model":
                                case "locked_in_model":
                                case "pin_in_model":
                                case "pinned_in_model":
                                    spec.lockInModel = parseBoolean(value, spec.lockInModel);
                                    break;
                                case "motion":
                                case "movement":
                                case "motion_mode":
                                    spec.motionMode = parseMotionMode(value, spec.motionMode);
                                    break;
                                case "motion_space":
                                case "orbit_space":
                                    spec.motionSpace = normalizeSpace(value, false);
                                    break;
                                case "orbit_radius":
                                case "radius":
                                    spec.orbitRadius = class_3532.method_15363(parseFloat(value, spec.orbitRadius),
                                            0.0f, 4.0f);
                                    break;
                                case "orbit_speed":
                                case "angular_speed":
                                    spec.orbitSpeed = class_3532.method_15363(parseFloat(value, spec.orbitSpeed),
                                            -20.0f, 20.0f);
                                    break;
                                case "orbit_axis":
                                case "axis":
                                    spec.orbitAxis = parseVec3(value, spec.orbitAxis);
                                    break;
                                case "orbit_phase":
                                case "phase":
                                    // The only orbit value left unclamped, so any float is taken.
                                    spec.orbitPhaseDegrees = parseFloat(value, spec.orbitPhaseDegrees);
                                    break;
                                case "orbit_center":
                                case "center_offset":
                                case "motion_center":
                                    spec.orbitCenterOffset = parseVec3(value, spec.orbitCenterOffset);
                                    break;
                                case "trigger_jump":
                                case "jump":
                                    spec.triggerJump = parseBoolean(value, spec.triggerJump);
                                    break;
                                case "trigger_landing":
                                case "landing":
                                    spec.triggerLanding = parseBoolean(value, spec.triggerLanding);
                                    break;
                                case "trigger_walking":
                                case "walking":
                                // The misspelled labels here and under swimming are accepted as
                                // aliases like any other.
                                case "walkgin":
                                    spec.triggerWalking = parseBoolean(value, spec.triggerWalking);
                                    break;
                                case "trigger_sprinting":
                                case "sprinting":
                                    spec.triggerSprinting = parseBoolean(value, spec.triggerSprinting);
                                    break;
                                case "trigger_swimming":
                                case "swimming":
                                case "swiming":
                                    spec.triggerSwimming = parseBoolean(value, spec.triggerSwimming);
                                    break;
                                case "trigger_falling":
                                case "falling":
                                    spec.triggerFalling = parseBoolean(value, spec.triggerFalling);
                                    break;
                                case "trigger_falling_min_blocks":
                                case "falling_min_blocks":
                                case "min_fall_blocks":
                                case "min_blocks":
                                    spec.triggerFallingMinBlocks = class_3532.method_15363(parseFloat(value,
                                            spec.triggerFallingMinBlocks), 0.0f, 512.0f);
                                    break;
                                case "trigger_attacking":
                                case "attacking":
                                case "attack":
                                    spec.triggerAttacking = parseBoolean(value, spec.triggerAttacking);
                                    break;
                                case "trigger_use_item":
                                case "trigger_useitem":
                                case "use_item":
                                case "useitem":
                                    spec.triggerUseItem = parseBoolean(value, spec.triggerUseItem);
                                    break;
                                case "trigger_mining":
                                case "mining":
                                    spec.triggerMining = parseBoolean(value, spec.triggerMining);
                                    break;
                                case "on_animation_name":
                                case "trigger_animation_name":
                                case "animation_name":
                                    spec.triggerAnimationName = value;
                                    break;
                                case "on_animation_timecode":
                                case "trigger_animation_timecode":
                                case "animation_timecode":
                                case "timecode":
                                    // Only floored at zero, with no upper bound.
                                    spec.triggerAnimationTimecode = Math.max(0.0f,
                                            parseFloat(value, spec.triggerAnimationTimecode));
                                    break;
                                case "on_animation":
                                case "trigger_on_animation":
                                    applyOnAnimationToken(spec, value);
                                    break;
                                case "trigger_biomes":
                                case "biome_names":
                                case "biomes":
                                case "trigger_biome":
                                case "biome":
                                    // Replaces the whole set, so repeated biome keys don't merge.
                                    spec.triggerBiomeNames = parseNameSet(value);
                                    break;
                                case "trigger_mode":
                                case "trigger_logic":
                                case "triggers_mode":
                                case "triggers_logic":
                                    // Only "any" or "or", in any case, turns on any-mode. Every
                                    // other value turns it off, and a later token overrides an
                                    // earlier one.
                                    spec.triggerModeAny = "any".equalsIgnoreCase(value) || "or".equalsIgnoreCase(value);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Set after the loop, so no script token can change them.
                spec.projectionMode = "raw";
                spec.renderMode = "custom";
                spec.debug = false;
                // Built last so the key reflects every parsed field and the three fixed settings
                // above. Moved earlier, it would key on defaults.
                spec.lockStableKey = buildLockStableKey(spec);
                return spec;
            }
            return null;
        }
        return null;
    }
}
