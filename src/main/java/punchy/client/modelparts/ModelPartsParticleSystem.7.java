package punchy.client.modelparts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_1306;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import punchy.config.PunchyConfig;

/**
 * Per-hand camera state is kept in EnumMaps, so each hand measures its own frame-to-frame delta.
 * The first call for a hand always returns class_243.field_1353.
 */
public final class ModelPartsParticleSystem {

    private static final EnumMap<class_1306, class_243> LAST_CAMERA_POS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_ROT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    private static final Map<String, class_2960> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    private static final Map<class_2960, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE = new HashMap<>();
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);
    private static final class_2960 DEFAULT_PARTICLE_TEXTURE =
            class_2960.method_60655("minecraft", "textures/particle/flame.png");

    private static boolean isParticleOccludedByWorld(class_310 client, class_243 eye, class_243 particlePos) {
        if (client == null || client.field_1687 == null || eye == null || particlePos == null) {
            return false;
        }
        if (!isFinite(eye) || !isFinite(particlePos)) {
            return false;
        }
        class_3959 context = new class_3959(
                eye,
                particlePos,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        );
        class_239 hit = client.field_1687.method_17742(context);
        if (hit == null || hit.method_17783() != class_239.class_240.field_1332 || hit.method_17784() == null) {
            return false;
        }
        double hitDist = Math.sqrt(hit.method_17784().method_1025(eye));
        double particleDist = Math.sqrt(particlePos.method_1025(eye));
        if (!Double.isFinite(hitDist) || !Double.isFinite(particleDist)) {
            return false;
        }
        // Only count the particle as occluded when the hit lies clearly in front of it.
        double minRayDistance = 0.22;
        // The particle counts as occluded only if the hit is at least 0.23 nearer than the
        // particle. With the particle at 1.0 and a hit at 0.8, 1.02 >= 0.99, so it stays visible.
        // A hit at 0.7 gives 0.92 < 0.99, which occludes it.
        if (hitDist + minRayDistance >= (particleDist - 0.01)) {
            return false;
        }
        return true;
    }

    private static class_243 resolveCameraMotionPixels(class_310 client, class_1306 hand) {
        if (client == null || client.field_1773 == null || hand == null) {
            return class_243.field_1353;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_19326() == null || camera.method_23767() == null) {
            return class_243.field_1353;
        }

        class_243 currentPos = camera.method_19326();
        // The stored position is replaced before any check. After a rejected jump, the next frame
        // therefore measures from the new spot, not the old one.
        class_243 previous = LAST_CAMERA_POS.put(hand, currentPos);
        if (previous == null) {
            return class_243.field_1353;
        }

        class_243 worldDelta = currentPos.method_1020(previous);
        // A delta that is not finite or has method_1027 above 4.0 is treated as a jump, not
        // motion, and yields no offset.
        if (!isFinite(worldDelta) || worldDelta.method_1027() > 4.0) {
            return class_243.field_1353;
        }

        // Build camera-local delta, then map it into the render root space.
        Quaternionf invCameraRot = new Quaternionf(camera.method_23767()).invert();
        Vector3f localDelta = new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350).rotate(invCameraRot);

        Matrix4f toRoot = RENDER_ROOT_INV.get(hand);
        if (toRoot != null) {
            boolean shaderPackActive = isShaderPackInUse();
            Vector3f vecInRoot;
            if (shaderPackActive) {
                // Shader path: transform the camera-local motion.
                vecInRoot = localDelta;
            } else {
                // No-shaders path: transform the world motion.
                vecInRoot = new Vector3f((float) worldDelta.field_1352, (float) worldDelta.field_1351, (float) worldDelta.field_1350);
            }
            // w = 0 makes the matrix act on a direction, so any translation in toRoot is ignored.
            Vector4f vec = new Vector4f(vecInRoot.x, vecInRoot.y, vecInRoot.z, 0.0F);
            toRoot.transform(vec);
            if (Float.isFinite(vec.x) && Float.isFinite(vec.y) && Float.isFinite(vec.z)) {
                return new class_243(vec.x, vec.y, vec.z);
            }
        }

        // This is reached when no root inverse is stored for the hand or its result is not finite.
        // Only this path scales by 16. The axes map as x' = z, z' = -x, so a local delta of
        // (1,0,0) becomes (0,0,-16).
        localDelta.mul(16.0F);
        float nx = localDelta.x;
        localDelta.x = localDelta.z;
        localDelta.z = -nx;
        return new class_243(localDelta.x, localDelta.y, localDelta.z);
    }

    private static class_243 resolveCameraTurnPixels(class_310 client, class_1306 hand, float intensity) {
        if (client == null || client.field_1773 == null || hand == null) {
            return class_243.field_1353;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_23767() == null) {
            return class_243.field_1353;
        }
        Quaternionf currentRot = new Quaternionf(camera.method_23767());
        // A copy is stored so later changes to currentRot cannot alter the saved previous
        // rotation.
        Quaternionf previous = LAST_CAMERA_ROT.put(hand, new Quaternionf(currentRot));
        if (previous == null) {
            // On the first call for a hand there is no previous rotation, so any stale turn delta
            // is dropped as well.
            LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(hand);
            return class_243.field_1353;
        }

        Vector3f prevForward = new Vector3f(0.0F, 0.0F, 1.0F).rotate(previous);
        Vector3f currForward = new Vector3f(0.0F, 0.0F, 1.0F).rotate(currentRot);
        Vector3f worldTurnDelta = currForward.sub(prevForward);
        Quaternionf invCurrentRot = new Quaternionf(currentRot).invert();
        Vector3f cameraLocalDelta = worldTurnDelta.rotate(invCurrentRot);
        Quaternionf deltaCameraLocal = new Quaternionf(invCurrentRot).mul(previous).normalize();
        LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.put(hand, deltaCameraLocal);
        Matrix4f toRoot = RENDER_ROOT_INV.get(hand);
        float mx;
        float my;
        float mz;
        if (toRoot != null) {
            boolean shaderPackActive = isShaderPackInUse();
            Vector3f vecInRoot;
            if (shaderPackActive) {
                // Shader path: transform the camera-local turn delta.
                vecInRoot = cameraLocalDelta;
            } else {
                // No-shaders path: transform the world turn delta.
                vecInRoot = worldTurnDelta;
            }
            Vector4f vec = new Vector4f(vecInRoot.x, vecInRoot.y, vecInRoot.z, 0.0F);
            toRoot.transform(vec);
            if (Float.isFinite(vec.x) && Float.isFinite(vec.y) && Float.isFinite(vec.z)) {
                mx = vec.x;
                my = vec.y;
                mz = vec.z;
            } else {
                // Fallback: swap the camera-local x and z axes.
                float lx = cameraLocalDelta.x;
                float ly = cameraLocalDelta.y;
                float lz = cameraLocalDelta.z;
                mx = lz;
                my = ly;
                mz = -lx;
            }
        } else {
            // Fallback: swap the camera-local x and z axes.
            float lx = cameraLocalDelta.x;
            float ly = cameraLocalDelta.y;
            float lz = cameraLocalDelta.z;
            mx = lz;
            my = ly;
            mz = -lx;
        }
        // Intensity is clamped to 0..3, so the scale ranges from 0 to 38.4. At intensity 1 the
        // scale is 12.8, and a forward-vector change of 0.1 gives 1.28.
        float safeIntensity = class_3532.method_15363(intensity, 0.0F, 3.0F);
        float turnScale = 16.0F * 0.8F * safeIntensity;
        return new class_243(mx * turnScale, my * turnScale, mz * turnScale);
    }

    private static class_243 orbitOffset(class_243 axis, float radius, float angleRad) {
        // Radii at or below 0.0001 give no offset. Otherwise the perpendicular unit vector is
        // turned angleRad about the axis and scaled by radius.
        if (radius <= 0.0001F) {
            return class_243.field_1353;
        }
        class_243 normalized = normalizeAxis(axis);
        class_243 perp = perpendicularUnit(normalized);
        Quaternionf rot = new Quaternionf().fromAxisAngleRad((float) normalized.field_1352, (float) normalized.field_1351, (float) normalized.field_1350, angleRad);
        Vector3f offset = new Vector3f((float) perp.field_1352, (float) perp.field_1351, (float) perp.field_1350)
                .rotate(rot)
                .mul(radius);
        return new class_243(offset.x, offset.y, offset.z);
    }

    private static class_243 normalizeAxis(class_243 axis) {
        if (!isFinite(axis)) {
            // Non-finite or near-zero axes fall back to +Y so later rotations stay defined.
            return new class_243(0.0, 1.0, 0.0);
        }
        double len2 = axis.method_1027();
        if (len2 <= 1e-8) {
            return new class_243(0.0, 1.0, 0.0);
        }
        return axis.method_1029();
    }

    private static class_243 perpendicularUnit(class_243 axis) {
        class_243 normalized = normalizeAxis(axis);
        // When the axis is close to Y, X is used as the reference so the cross product does not
        // collapse toward zero.
        class_243 ref = Math.abs(normalized.field_1351) > 0.98 ? new class_243(1.0, 0.0, 0.0) : new class_243(0.0, 1.0, 0.0);
        class_243 perpendicular = normalized.method_1036(ref);
        if (perpendicular.method_1027() <= 1e-8) {
            perpendicular = normalized.method_1036(new class_243(0.0, 0.0, 1.0));
        }
        if (perpendicular.method_1027() <= 1e-8) {
            return new class_243(1.0, 0.0, 0.0);
        }
        return perpendicular.method_1029();
    }

    private static int resolveParticleLight(class_310 client, RenderParticle particle, int vanillaLight) {
        if (particle == null) {
            return vanillaLight;
        }
        // A negative lightPercent means no percentage is set. In that case fullBright with glow
        // enabled gives the full value at once.
        if (PunchyConfig.enableModelPartsGlow() && particle.fullBright && particle.lightPercent < 0.0F) {
            return 15728880;
        }
        float amount = (particle.lightPercent < 0.0F)
                ? ((PunchyConfig.enableModelPartsGlow() && particle.fullBright) ? 1.0F : 0.0F)
                : class_3532.method_15363(particle.lightPercent / 100.0F, 0.0F, 1.0F);
        int light = vanillaLight;
        if (amount > 0.0F) {
            if (amount >= 1.0F) {
                light = 15728880;
            } else {
                light = lerpPackedLight(vanillaLight, 15728880, amount);
            }
        }
        // Checked last so the day-light override wins over any lightPercent blend.
        if (PunchyConfig.enableModelPartsGlow() && isFullDayLightActive(client, particle)) {
            light = 15728880;
        }
        return light;
    }

    private static boolean isFullDayLightActive(class_310 client, RenderParticle particle) {
        if (particle == null || !particle.fullDayLight || client == null || client.field_1687 == null) {
            return false;
        }
        if (!client.field_1687.method_8597().comp_642()) {
            return false;
        }
        // A negative time gives a negative remainder, which fails the >= 0 test and so counts as
        // not day.
        long dayTicks = client.field_1687.method_8532() % 24000L;
        return dayTicks >= 0L && dayTicks < 12000L;
    }

    private static int lerpPackedLight(int from, int to, float t) {
        float tt = class_3532.method_15363(t, 0.0F, 1.0F);
        // Both fields are read with the same shifts used to repack them. For 15728880, (v >> 4) &
        // 0xFFFF is 15 and v >> 20 is 15. Halfway from 0 to that value gives 7.5, which rounds to
        // 8 in each field.
        int fromBlock = (from >> 4) & 0xFFFF;
        int fromSky = (from >> 20) & 0xFFFF;
        int toBlock = (to >> 4) & 0xFFFF;
        int toSky = (to >> 20) & 0xFFFF;

        int outBlock = class_3532.method_15340(Math.round(class_3532.method_16439(tt, fromBlock, toBlock)), 0, 65535);
        int outSky = class_3532.method_15340(Math.round(class_3532.method_16439(tt, fromSky, toSky)), 0, 65535);
        return (outBlock << 4) | (outSky << 20);
    }

    private static class_2960 resolveAnimatedParticleTexture(class_310 client, RenderParticle particle, class_2960 base) {
        if (client == null || particle == null || base == null) {
            return base;
        }
        if (particle.lockInModel) {
            return base;
        }
        String path = base.method_12832();
        if (path == null || !path.endsWith(".png")) {
            return base;
        }
        int suffixEnd = path.length() - 4;
        int sep = path.lastIndexOf('_', suffixEnd - 1);
        // Rejects names with no '_' before ".png" and an empty index such as "a_.png".
        if (sep < 0 || sep >= suffixEnd - 1) {
            return base;
        }
        String idx = path.substring(sep + 1, suffixEnd);
        if (!"0".equals(idx)) {
            return base;
        }
        // vanilla/particle style: <name>_0, <name>_1, ...
        int frameCount = getParticleAnimationFrameCount(client, base);
        if (frameCount <= 1) {
            return base;
        }
        float fps = Math.max(1.0F, 12.0F);
        // Frames advance at 12 per 20 ticks. With ageTicks 25 and 4 frames, floor(15) % 4 = 3, so
        // name_3.png is used. Negative ages count as 0.
        int frame = (int) Math.floor(Math.max(0.0F, particle.ageTicks) * (fps / 20.0F)) % frameCount;
        if (frame <= 0) {
            return base;
        }
        String next = path.substring(0, sep + 1) + frame + ".png";
        return class_2960.method_60655(base.method_12836(), next);
    }

    private static int getParticleAnimationFrameCount(class_310 client, class_2960 firstFrameTexture) {
        Integer cached = PARTICLE_ANIM_FRAME_COUNT_CACHE.get(firstFrameTexture);
        if (cached != null) {
            return cached.intValue();
        }
        int count = detectParticleAnimationFrameCount(client, firstFrameTexture);
        // Counts are cached per texture without expiry. This includes the 1 returned after a
        // failure.
        PARTICLE_ANIM_FRAME_COUNT_CACHE.put(firstFrameTexture, count);
        return count;
    }

    private static int detectParticleAnimationFrameCount(class_310 client, class_2960 firstFrameTexture) {
        try {
            if (client == null || client.method_1478() == null || firstFrameTexture == null) {
                return 1;
            }
            String path = firstFrameTexture.method_12832();
            if (path == null || !path.endsWith(".png")) {
                return 1;
            }
            int suffixEnd = path.length() - 4;
            int sep = path.lastIndexOf('_', suffixEnd - 1);
            if (sep < 0 || sep >= suffixEnd - 1) {
                return 1;
            }
            String idx = path.substring(sep + 1, suffixEnd);
            if (!"0".equals(idx)) {
                return 1;
            }

            int count = 1;
            // Probes name_1 to name_63 and stops at the first missing file, so the count is at
            // most 64. A gap ends the sequence even if later frames exist.
            for (int i = 1; i < 64; i++) {
                String nextPath = path.substring(0, sep + 1) + i + ".png";
                class_2960 nextId = class_2960.method_60655(firstFrameTexture.method_12836(), nextPath);
                Optional<class_3298> res = client.method_1478().method_14486(nextId);
                if (res.isEmpty()) {
                    break;
                }
                count++;
            }
            return count;
        } catch (Exception ignored) {
            return 1;
        }
    }

    private static int resolveParticleWorldLight(
            class_310 client,
            RenderParticle particle,
            class_1306 hand,
            class_243 eyePos,
            Vector3f rootSpacePos,
            int fallbackVanillaLight
    ) {
        if (client == null || client.field_1687 == null || particle == null) {
            return fallbackVanillaLight;
        }
        try {
            class_243 sampleWorldPos;
            // Local-space particles take their light from the hand position, or from the eye if
            // that is null. World-space particles use their own position.
            if (particle.localSpace) {
                if (client.field_1724 == null) {
                    return fallbackVanillaLight;
                }
                sampleWorldPos = resolveHandFallback(client, client.field_1724, hand);
                if (sampleWorldPos == null && eyePos != null) {
                    sampleWorldPos = eyePos;
                }
            } else {
                sampleWorldPos = particle.position;
            }
            if (sampleWorldPos == null || !isFinite(sampleWorldPos)) {
                return fallbackVanillaLight;
            }
            class_2338 lightPos = class_2338.method_49637(sampleWorldPos.field_1352, sampleWorldPos.field_1351, sampleWorldPos.field_1350);
            // Sample the light directly from the world at that block.
            return class_761.method_23794(client.field_1687, lightPos);
        } catch (Throwable ignored) {
            return fallbackVanillaLight;
        }
    }

    private static void addBillboardQuad(
            class_4587.class_4665 entry,
            class_4588 consumer,
            Vector3f center,
            float size,
            float alpha,
            int vanillaLight,
            float r,
            float g,
            float b
    ) {
        if (entry == null || consumer == null || center == null) {
            return;
        }

        int red = scaleToByte(r);
        int green = scaleToByte(g);
        int blue = scaleToByte(b);
        int a = scaleToByte(alpha);
        // Fully transparent quads are skipped.
        if (a <= 0) {
            return;
        }

        // size is a half-extent, so the quad is 2 * size wide in the entry's local XY plane at
        // center.z.
        float minX = center.x - size;
        float maxX = center.x + size;
        float minY = center.y - size;
        float maxY = center.y + size;
        float z = center.z;

        // V is 1 at minY so the texture is upright. All four vertices share the normal (0,0,1).
        consumer.method_22918(entry.method_23761(), minX, minY, z).method_1336(red, green, blue, a)
                .method_22913(0.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
        consumer.method_22918(entry.method_23761(), maxX, minY, z).method_1336(red, green, blue, a)
                .method_22913(1.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
        consumer.method_22918(entry.method_23761(), maxX, maxY, z).method_1336(red, green, blue, a)
                .method_22913(1.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
        consumer.method_22918(entry.method_23761(), minX, maxY, z).method_1336(red, green, blue, a)
                .method_22913(0.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(vanillaLight).method_60831(entry, 0.0F, 0.0F, 1.0F);
    }

    private static class_2960 resolveCustomParticleTexture(ParticleScriptSpec spec) {
        if (spec == null) {
            return DEFAULT_PARTICLE_TEXTURE;
        }
        if (spec.textureId != null && !spec.textureId.isBlank()) {
            class_2960 parsed = class_2960.method_12829(spec.textureId.trim());
            if (parsed != null) {
                class_2960 explicit = resolveExplicitParticleTexture(parsed);
                if (explicit != null) {
                    return explicit;
                }
                // No candidate exists, so the parsed id is used with ".png" appended and no
                // existence check.
                String path = parsed.method_12832();
                if (!path.endsWith(".png")) {
                    path = path + ".png";
                }
                return class_2960.method_60655(parsed.method_12836(), path);
            }
        }
        // Fallback order: the particle definition file, then textures named after the type, then
        // keyword guesses, then the default.
        if (spec.typeId != null && !spec.typeId.isBlank()) {
            class_2960 fromParticleDef = resolveTextureFromParticleDefinition(spec.typeId);
            if (fromParticleDef != null) {
                return fromParticleDef;
            }
            class_2960 fromTypeId = resolveTextureFromType(spec.typeId);
            if (fromTypeId != null) {
                return fromTypeId;
            }
            String typeLower = spec.typeId.toLowerCase(Locale.ROOT);
            if (typeLower.contains("soul")) {
                return class_2960.method_60655("minecraft", "textures/particle/soul_0.png");
            }
            if (typeLower.contains("smoke")) {
                return class_2960.method_60655("minecraft", "textures/particle/generic_0.png");
            }
            if (typeLower.contains("campfire") || typeLower.contains("ash")) {
                return class_2960.method_60655("minecraft", "textures/particle/ash.png");
            }
        }
        return DEFAULT_PARTICLE_TEXTURE;
    }

    private static class_2960 resolveExplicitParticleTexture(class_2960 parsed) {
        if (parsed == null) {
            return null;
        }
        String path = parsed.method_12832();
        if (path == null || path.isBlank()) {
            return null;
        }
        // Keeps insertion order and drops duplicates. For "particle/x" the tries are
        // particle/x.png, textures/particle/x.png and textures/particle/particle/x.png. The later
        // textures/particle/x.png is a duplicate and is skipped.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String direct = path.endsWith(".png") ? path : (path + ".png");
        candidates.add(direct);
        if (!path.startsWith("textures/")) {
            String asTextures = "textures/" + path;
            candidates.add(asTextures.endsWith(".png") ? asTextures : (asTextures + ".png"));
            String asParticle = "textures/particle/" + path;
            candidates.add(asParticle.endsWith(".png") ? asParticle : (asParticle + ".png"));
        }
        if (path.startsWith("particle/")) {
            String fromPrefixedParticle = "textures/" + path;
            candidates.add(fromPrefixedParticle.endsWith(".png") ? fromPrefixedParticle : (fromPrefixedParticle + ".png"));
        }

        for (String candidatePath : candidates) {
            class_2960 id = class_2960.method_60655(parsed.method_12836(), candidatePath);
            if (textureExists(id)) {
                return id;
            }
        }
        return null;
    }

    private static class_2960 resolveTextureFromParticleDefinition(String particleId) {
        if (particleId == null || particleId.isBlank()) {
            return null;
        }
        String typeKey = particleId.trim().toLowerCase(Locale.ROOT);
        // containsKey is used so that cached nulls also short-circuit, and a missing definition is
        // looked up only once.
        if (PARTICLE_TEXTURE_CACHE.containsKey(typeKey)) {
            return PARTICLE_TEXTURE_CACHE.get(typeKey);
        }

        class_2960 type = class_2960.method_12829(typeKey);
        if (type == null) {
            PARTICLE_TEXTURE_CACHE.put(typeKey, null);
            return null;
        }
        class_2960 definition = class_2960.method_60655(type.method_12836(), "particles/" + type.method_12832() + ".json");
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1478() == null) {
            PARTICLE_TEXTURE_CACHE.put(typeKey, null);
            return null;
        }
        Optional<class_3298> res = client.method_1478().method_14486(definition);
        if (res.isEmpty()) {
            PARTICLE_TEXTURE_CACHE.put(typeKey, null);
            return null;
        }

        try (Reader reader = res.get().method_43039()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray textures = root.getAsJsonArray("textures");
            if (textures == null || textures.isEmpty()) {
                PARTICLE_TEXTURE_CACHE.put(typeKey, null);
                return null;
            }
            JsonElement first = textures.get(0);
            if (first == null || !first.isJsonPrimitive()) {
                PARTICLE_TEXTURE_CACHE.put(typeKey, null);
                return null;
            }
            class_2960 texRef = class_2960.method_12829(first.getAsString());
            if (texRef == null) {
                PARTICLE_TEXTURE_CACHE.put(typeKey, null);
                return null;
            }
            String shortPath = texRef.method_12832();
            // Texture references may carry a "particle/" prefix. It is stripped so the path is not
            // doubled under textures/particle/.
            if (shortPath.startsWith("particle/")) {
                shortPath = shortPath.substring("particle/".length());
            }
            class_2960 texturePng = class_2960.method_60655(texRef.method_12836(), "textures/particle/" + shortPath + ".png");
            if (textureExists(texturePng)) {
                PARTICLE_TEXTURE_CACHE.put(typeKey, texturePng);
                return texturePng;
            }
        } catch (Exception ignored) {
        }
        PARTICLE_TEXTURE_CACHE.put(typeKey, null);
        return null;
    }

    private static class_2960 resolveTextureFromType(String particleTypeId) {
        // Callers pass only non-blank ids, so trim() is not reached with null here.
        class_2960 type = class_2960.method_12829(particleTypeId.trim());
        if (type == null) {
            return null;
        }
        String namespace = type.method_12836();
        String path = type.method_12832();
        List<String> bases = new ArrayList<>();
        bases.add(path);
        // "x_particle" also tries "x". For each base, base.png is tried before base_0.png.
        if (path.endsWith("_particle")) {
            bases.add(path.substring(0, path.length() - "_particle".length()));
        }
        if (path.startsWith("particle/")) {
            bases.add(path.substring("particle/".length()));
        }

        for (String base : bases) {
            if (base == null || base.isBlank()) {
                continue;
            }
            class_2960 direct = class_2960.method_60655(namespace, "textures/particle/" + base + ".png");
            if (textureExists(direct)) {
                return direct;
            }
            class_2960 zero = class_2960.method_60655(namespace, "textures/particle/" + base + "_0.png");
            if (textureExists(zero)) {
                return zero;
            }
        }
        return null;
    }

    private static boolean textureExists(class_2960 texturePath) {
        if (texturePath == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1478() == null) {
            return false;
        }
        return client.method_1478().method_14486(texturePath).isPresent();
    }
}
