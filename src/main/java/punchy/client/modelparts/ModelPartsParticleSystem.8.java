package punchy.client.modelparts;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_10799;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPartsParticleSystem {
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(class_1306.class);
    private static final Map<ParticleEmissiveKey, class_1921> PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();

    private static Vector3f resolveCustomParticleTint(ParticleScriptSpec spec) {
        // An explicit tint wins over any type-based tint. Each channel is clamped to 0..1.
        if (spec != null && spec.tint != null) {
            return new Vector3f(
                class_3532.method_15363(spec.tint.x, 0.0f, 1.0f),
                class_3532.method_15363(spec.tint.y, 0.0f, 1.0f),
                class_3532.method_15363(spec.tint.z, 0.0f, 1.0f)
            );
        }
        String typeId = spec == null ? null : spec.typeId;
        if (typeId == null || typeId.isBlank()) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        // Matching trims, ignores case and uses substrings, so namespaced ids such as
        // "minecraft:dripping_lava" also match.
        String id = typeId.trim().toLowerCase(Locale.ROOT);
        // Lava particle types get an orange tint
        if (id.contains("falling_lava")
            || id.contains("landing_lava")
            || id.contains("dripping_lava")
            || id.contains("dripstone_lava")) {
            return new Vector3f(1.0f, 0.2857143f, 0.083333336f);
        }
        return new Vector3f(1.0f, 1.0f, 1.0f);
    }

    /**
     * Clamps, then rounds to the nearest byte. For example, 0.5 gives 128, -0.2 gives 0, and 1.7
     * gives 255.
     */
    private static int scaleToByte(float value) {
        float clamped = class_3532.method_15363(value, 0.0f, 1.0f);
        return Math.max(0, Math.min(255, Math.round(clamped * 255.0f)));
    }

    private static double randomSpread(class_310 client, double amount) {
        // Zero or negative amounts return 0 without drawing from the world's random source.
        if (amount <= 0.0) {
            return 0.0D;
        }
        return (client.field_1687.field_9229.method_43058() * 2.0D - 1.0D) * amount;
    }

    /**
     * Record equality covers all three fields, so each texture/blur/clamp combination gets its own
     * cached render type.
     */
    private record ParticleEmissiveKey(class_2960 texture, boolean blur, boolean clamp) {
    }

    private static class_243 resolveBoneBase(
        class_746 player,
        class_1306 arm,
        Map<String, class_630> parts,
        String requestedBone
    ) {
        class_243 eye = player.method_5836(1.0f);
        class_243 forward = player.method_5828(1.0f).method_1029();
        class_243 upWorld = new class_243(0.0D, 1.0D, 0.0D);
        // When looking straight up or down, forward is parallel to world up and the cross product
        // vanishes. Right then defaults to +x for field_6183 and -x otherwise.
        class_243 right = upWorld.method_1036(forward);
        if (right.method_1027() < 1.0e-6D) {
            right = new class_243(arm == class_1306.field_6183 ? 1.0D : -1.0D, 0.0D, 0.0D);
        } else {
            right = right.method_1029();
        }
        class_243 up = forward.method_1036(right).method_1029();
        // Approximate hand position: 0.45 ahead of the eye, 0.25 below it, and 0.22 to the side,
        // with the side's sign set by the arm.
        class_243 handBase = eye.method_1019(forward.method_1021(0.45D))
            .method_1019(up.method_1021(-0.25D))
            .method_1019(right.method_1021(arm == class_1306.field_6183 ? 0.22D : -0.22D));

        String bone = resolveBoneName(parts, requestedBone, arm);
        if (bone == null) {
            return handBase;
        }
        Matrix4f world = computeBoneWorld(parts, bone);
        if (world == null) {
            return handBase;
        }
        // Model translation is divided by 16 to get world units. For example, (8, 4, -16) becomes
        // (0.5, 0.25, -1.0), applied along right, up and forward.
        Vector3f translationPixels = world.getTranslation(new Vector3f());
        class_243 local = new class_243(
            translationPixels.x / 16.0D,
            translationPixels.y / 16.0D,
            translationPixels.z / 16.0D
        );
        return handBase
            .method_1019(right.method_1021(local.field_1352))
            .method_1019(up.method_1021(local.field_1351))
            .method_1019(forward.method_1021(local.field_1350));
    }

    private static class_243 applyBasis(class_746 player, class_1306 arm, Vector3f local) {
        class_243 forward = player.method_5828(1.0f).method_1029();
        class_243 upWorld = new class_243(0.0D, 1.0D, 0.0D);
        class_243 right = upWorld.method_1036(forward);
        if (right.method_1027() < 1.0e-6D) {
            right = new class_243(arm == class_1306.field_6183 ? 1.0D : -1.0D, 0.0D, 0.0D);
        } else {
            right = right.method_1029();
        }
        class_243 up = forward.method_1036(right).method_1029();
        return right.method_1021(local.x)
            .method_1019(up.method_1021(local.y))
            .method_1019(forward.method_1021(local.z));
    }

    private static class_243 resolveRenderBoneBase(
        class_310 client,
        class_746 player,
        class_243 fallback,
        Matrix4f boneTransform,
        Matrix4f localBoneTransform,
        class_1306 arm,
        String projectionMode
    ) {
        // A null fallback yields the zero vector, so callers never receive null.
        if (fallback == null) {
            return class_243.field_1353;
        }
        if (boneTransform == null) {
            return fallback;
        }
        Vector3f renderPos = boneTransform.getTranslation(new Vector3f());
        // The camera-space conversion is preferred. The raw-mode local offset is used only when
        // that conversion is null or non-finite.
        class_243 exact = cameraSpaceToWorld(client, renderPos, arm, fallback);
        if (exact != null && isFinite(exact)) {
            return exact;
        }
        if ("raw".equals(projectionMode)) {
            if (localBoneTransform == null) {
                return fallback;
            }
            // Scaled by 1/16 like the bone translation in resolveBoneBase.
            Vector3f localPos = localBoneTransform.getTranslation(new Vector3f()).mul(1.0f / 16.0f);
            class_243 localOffset = applyCameraBasis(client, localPos);
            if (localOffset == null) {
                localOffset = applyBasis(player, arm, localPos);
            }
            return fallback.method_1019(localOffset);
        }
        return fallback;
    }

    private static class_243 applyRenderBasis(
        class_310 client,
        Matrix4f boneTransform,
        Matrix4f localBoneTransform,
        Vector3f local,
        class_746 player,
        class_1306 arm,
        String space,
        boolean worldDefault,
        class_243 fallback,
        String projectionMode,
        boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        // World space uses the offset as-is, with no camera or bone rotation.
        if ("world".equals(resolved)) {
            return new class_243(local.x, local.y, local.z);
        }
        // Raw mode rotates through the camera axes directly and falls back to the player's look
        // basis only when no camera is available.
        if ("raw".equals(projectionMode)) {
            if ("camera".equals(resolved)) {
                class_243 viaCamera = applyCameraBasis(client, local);
                return viaCamera != null ? viaCamera : applyBasis(player, arm, local);
            }
            Vector3f oriented = new Vector3f(local);
            // The root-relative bone matrix is preferred. The full bone transform is used only
            // when no local one is given.
            Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
            if (basis != null) {
                transformVectorByMatrixBasis(basis, oriented);
            }
            class_243 viaCamera = applyCameraBasis(client, oriented);
            return viaCamera != null ? viaCamera : applyBasis(player, arm, oriented);
        }
        if ("camera".equals(resolved)) {
            class_243 transformed = cameraSpaceDirectionToWorld(client, local, arm, fallback);
            if (transformed != null) {
                return transformed;
            }
            return applyBasis(player, arm, local);
        }

        Vector3f orientedLocal = new Vector3f(local);
        Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
        if (basis != null) {
            transformVectorByMatrixBasis(basis, orientedLocal);
        }
        class_243 transformed = cameraSpaceDirectionToWorld(client, orientedLocal, arm, fallback);
        if (transformed != null) {
            return transformed;
        }
        return applyBasis(player, arm, orientedLocal);
    }

    private static Vector3f applyRenderBasisLocal(
        Matrix4f boneTransform,
        Vector3f local,
        String space,
        boolean worldDefault,
        boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        Vector3f out = new Vector3f(local);
        // Only bone space picks up the bone's rotation. World and camera offsets pass through
        // unchanged.
        if (!ignoreBoneRotation && "bone".equals(resolved) && boneTransform != null) {
            transformVectorByMatrixBasis(boneTransform, out);
        }
        return out;
    }

    // Rotates the vector by the matrix's orthonormalized rotation part, keeping its handedness
    private static void transformVectorByMatrixBasis(Matrix4f matrix, Vector3f vector) {
        if (matrix == null || vector == null) {
            return;
        }
        Vector3f bxRaw = new Vector3f(matrix.m00(), matrix.m10(), matrix.m20());
        Vector3f byRaw = new Vector3f(matrix.m01(), matrix.m11(), matrix.m21());
        Vector3f bzRaw = new Vector3f(matrix.m02(), matrix.m12(), matrix.m22());

        // Gram-Schmidt: x is normalized first, then y loses its component along x. Degenerate
        // columns fall back to unit axes instead of producing NaN.
        Vector3f bx = normalizeOrFallback(bxRaw, new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f by = new Vector3f(byRaw);
        by.sub(new Vector3f(bx).mul(by.dot(bx)));
        by = normalizeOrFallback(by, pickPerpendicular(bx));
        // z is rebuilt as x cross y so the frame stays orthogonal even when the raw z column is
        // skewed. The raw z column is used only if the cross product collapses.
        Vector3f bz = new Vector3f(bx).cross(by);
        bz = normalizeOrFallback(bz, normalizeOrFallback(bzRaw, new Vector3f(0.0f, 0.0f, 1.0f)));

        // The sign of the raw triple product shows whether the original matrix was mirrored. The
        // rebuilt z is flipped to match, so mirrored bones still mirror the vector.
        float handedness = bxRaw.cross(new Vector3f(byRaw)).dot(bzRaw);
        if (Float.isFinite(handedness) && handedness < 0.0f) {
            bz.negate();
        }

        float x = vector.x;
        float y = vector.y;
        float z = vector.z;
        // The components are copied out first because vector is overwritten in place while its old
        // values are still needed.
        vector.set(
            bx.x * x + by.x * y + bz.x * z,
            bx.y * x + by.y * y + bz.y * z,
            bx.z * x + by.z * y + bz.z * z
        );
    }

    private static Vector3f normalizeOrFallback(Vector3f value, Vector3f fallback) {
        Vector3f out = value == null ? new Vector3f() : new Vector3f(value);
        // Zero-length, near-zero (squared length at most 1e-12) or non-finite input gives the
        // normalized fallback. If the fallback is also unusable, the result is +x, so a unit
        // vector always comes back.
        if (out.lengthSquared() <= 1.0e-12f || !Float.isFinite(out.x) || !Float.isFinite(out.y) || !Float.isFinite(out.z)) {
            return fallback != null && fallback.lengthSquared() > 1.0e-12f
                ? new Vector3f(fallback).normalize()
                : new Vector3f(1.0f, 0.0f, 0.0f);
        }
        out.normalize();
        return out;
    }

    private static Vector3f pickPerpendicular(Vector3f axis) {
        if (axis == null) {
            return new Vector3f(0.0f, 1.0f, 0.0f);
        }
        // Starts from world up unless the axis is nearly vertical (|y| >= 0.9). This keeps the
        // projection away from a near-zero result.
        Vector3f base = Math.abs(axis.y) < 0.9f ? new Vector3f(0.0f, 1.0f, 0.0f) : new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f perp = new Vector3f(base).sub(new Vector3f(axis).mul(base.dot(axis)));
        if (perp.lengthSquared() <= 1.0e-12f) {
            return new Vector3f(0.0f, 0.0f, 1.0f);
        }
        return perp.normalize();
    }

    /**
     * Gives the bone relative to the render root (invRoot times bone). A new matrix is always
     * returned, so neither input is modified.
     */
    private static Matrix4f toLocalBoneTransform(Matrix4f boneTransform, Matrix4f invRoot) {
        if (boneTransform == null) {
            return null;
        }
        if (invRoot == null) {
            return new Matrix4f(boneTransform);
        }
        return new Matrix4f(invRoot).mul(boneTransform);
    }

    /**
     * Unknown names are treated like blank ones, so the result is always "world", "camera" or
     * "bone".
     */
    private static String normalizeSpace(String value, boolean worldDefault) {
        if (value == null || value.isBlank()) {
            return worldDefault ? "world" : "bone";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("world".equals(normalized) || "camera".equals(normalized) || "bone".equals(normalized)) {
            return normalized;
        }
        return worldDefault ? "world" : "bone";
    }

    /**
     * The camera position is preferred, and the player's eye position is used only when no camera
     * is available. Both use the same 0.45/0.25/0.22 hand offsets.
     */
    private static class_243 resolveHandFallback(class_310 client, class_746 player, class_1306 arm) {
        class_243 cameraBased = resolveCameraHandFallback(client, arm);
        if (cameraBased != null) {
            return cameraBased;
        }
        return resolvePlayerHandFallback(player, arm);
    }

    private static class_243 resolvePlayerHandFallback(class_746 player, class_1306 arm) {
        class_243 eye = player.method_5836(1.0f);
        class_243 forward = player.method_5828(1.0f).method_1029();
        class_243 upWorld = new class_243(0.0D, 1.0D, 0.0D);
        class_243 right = upWorld.method_1036(forward);
        if (right.method_1027() < 1.0e-6D) {
            right = new class_243(arm == class_1306.field_6183 ? 1.0D : -1.0D, 0.0D, 0.0D);
        } else {
            right = right.method_1029();
        }
        class_243 up = forward.method_1036(right).method_1029();
        return eye.method_1019(forward.method_1021(0.45D))
            .method_1019(up.method_1021(-0.25D))
            .method_1019(right.method_1021(arm == class_1306.field_6183 ? 0.22D : -0.22D));
    }

    private static class_243 resolveCameraHandFallback(class_310 client, class_1306 arm) {
        if (client == null || client.field_1773 == null || arm == null) {
            return null;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_19326() == null || camera.method_23767() == null) {
            return null;
        }
        class_243 cameraPos = camera.method_19326();
        Quaternionf rot = camera.method_23767();
        Vector3f rightV = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rot);
        Vector3f upV = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rot);
        Vector3f fwdV = new Vector3f(0.0f, 0.0f, 1.0f).rotate(rot);
        class_243 right = new class_243(rightV.x, rightV.y, rightV.z);
        class_243 up = new class_243(upV.x, upV.y, upV.z);
        class_243 forward = new class_243(fwdV.x, fwdV.y, fwdV.z);
        return cameraPos.method_1019(forward.method_1021(0.45D))
            .method_1019(up.method_1021(-0.25D))
            .method_1019(right.method_1021(arm == class_1306.field_6183 ? 0.22D : -0.22D));
    }

    private static class_243 applyCameraBasis(class_310 client, Vector3f local) {
        if (client == null || client.field_1773 == null || local == null) {
            return null;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null || camera.method_23767() == null) {
            return null;
        }
        Quaternionf rot = camera.method_23767();
        Vector3f rightV = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rot);
        Vector3f upV = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rot);
        Vector3f fwdV = new Vector3f(0.0f, 0.0f, 1.0f).rotate(rot);
        class_243 right = new class_243(rightV.x, rightV.y, rightV.z);
        class_243 up = new class_243(upV.x, upV.y, upV.z);
        class_243 forward = new class_243(fwdV.x, fwdV.y, fwdV.z);
        // Returns a direction only. Adding it to a position is left to the caller.
        return right.method_1021(local.x).method_1019(up.method_1021(local.y)).method_1019(forward.method_1021(local.z));
    }

    private static class_243 cameraSpaceToWorld(
        class_310 client,
        Vector3f cameraSpacePos,
        class_1306 arm,
        class_243 fallback
    ) {
        if (client == null || client.field_1773 == null || cameraSpacePos == null) {
            return null;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null) {
            return null;
        }
        class_243 cameraPos = camera.method_19326();
        Quaternionf rotation = camera.method_23767();
        if (cameraPos == null || rotation == null) {
            return null;
        }
        Vector3f worldOffset = transformByCalibration(cameraSpacePos, camera, arm, fallback);
        // Unlike cameraSpaceDirectionToWorld, this adds the camera position, so the result is a
        // world position rather than an offset.
        return cameraPos.method_1031(worldOffset.x, worldOffset.y, worldOffset.z);
    }

    private static class_243 resolveRenderRootBase(class_310 client, class_1306 arm, class_243 fallback) {
        if (arm == null) {
            return fallback == null ? class_243.field_1353 : fallback;
        }
        // The exact in-hand ghost root takes priority over the general render root for the same
        // arm.
        Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
        if (root == null) {
            root = RENDER_ROOT.get(arm);
        }
        if (root == null) {
            return fallback == null ? class_243.field_1353 : fallback;
        }
        Vector3f rootPos = root.getTranslation(new Vector3f());
        class_4184 camera = client == null || client.field_1773 == null ? null : client.field_1773.method_19418();
        class_243 cameraPos = camera == null ? null : camera.method_19326();
        Quaternionf cameraRot = camera == null ? null : camera.method_23767();
        boolean shaderPackInUse = isShaderPackInUse();
        class_243 resolved = releasePointFromRenderSpace(cameraPos, rootPos, cameraRot, shaderPackInUse);
        // Each stage runs only if the previous one gave null or non-finite values. The
        // release-point result comes first, then the plain camera conversion, then the fallback or
        // zero.
        if (resolved == null || !isFinite(resolved)) {
            resolved = cameraSpaceToWorld(client, rootPos, arm, fallback);
        }
        if (resolved == null || !isFinite(resolved)) {
            return fallback == null ? class_243.field_1353 : fallback;
        }
        return resolved;
    }

    private static Vector3f ghostAnchorRenderOffsetForArm(class_1306 arm) {
        if (GHOST_ANCHOR_RENDER_OFFSET == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(GHOST_ANCHOR_RENDER_OFFSET);
        // The offset's x is mirrored for field_6182, so both arms get symmetric anchors.
        if (arm == class_1306.field_6182) {
            out.x = -out.x;
        }
        return out;
    }

    private static Vector3f ghostReleaseOffsetForRenderPos(class_1306 arm, Quaternionf cameraRot, boolean shaderPackInUse) {
        Vector3f raw = ghostAnchorRenderOffsetForArm(arm);
        if (raw == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(raw);
        // The offset is rotated by the camera only without a shader pack. With one, it stays in
        // its unrotated frame.
        if (!shaderPackInUse && cameraRot != null) {
            out.rotate(cameraRot);
        }
        return out;
    }

    private static Vector3f resolveRenderRootRenderDelta(class_1306 arm) {
        if (arm == null) {
            return null;
        }
        Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
        if (root == null) {
            root = RENDER_ROOT.get(arm);
        }
        if (root == null) {
            return null;
        }
        Vector3f t = root.getTranslation(new Vector3f());
        // A non-finite translation is reported as null so callers take their fallback path.
        return (Float.isFinite(t.x) && Float.isFinite(t.y) && Float.isFinite(t.z)) ? t : null;
    }

    private static class_243 cameraSpaceDirectionToWorld(
        class_310 client,
        Vector3f cameraSpaceDir,
        class_1306 arm,
        class_243 fallback
    ) {
        if (client == null || client.field_1773 == null || cameraSpaceDir == null) {
            return null;
        }
        class_4184 camera = client.field_1773.method_19418();
        if (camera == null) {
            return null;
        }
        Quaternionf rotation = camera.method_23767();
        if (rotation == null) {
            return null;
        }
        Vector3f worldOffset = transformByCalibration(cameraSpaceDir, camera, arm, fallback);
        // No camera position is added here, so the result stays a direction.
        return new class_243(worldOffset.x, worldOffset.y, worldOffset.z);
    }

    private static Vector3f transformByCalibration(Vector3f source, class_4184 camera, class_1306 arm, class_243 fallback) {
        if (source == null) {
            return new Vector3f();
        }
        Quaternionf rotation = camera == null ? null : camera.method_23767();
        if (camera == null || rotation == null) {
            return new Vector3f(source);
        }
        Vector3f out = new Vector3f(source);
        // Only the camera rotation is applied. When there is no camera or rotation, the source is
        // returned as an unrotated copy.
        out.rotate(rotation);
        return out;
    }

    private static boolean isFinite(class_243 vec) {
        if (vec == null) {
            return false;
        }
        return Double.isFinite(vec.field_1352) && Double.isFinite(vec.field_1351) && Double.isFinite(vec.field_1350);
    }

    private static boolean isFinite(Vector3f vec) {
        if (vec == null) {
            return false;
        }
        return Float.isFinite(vec.x) && Float.isFinite(vec.y) && Float.isFinite(vec.z);
    }

    // Queries the Iris API reflectively, trying both of its package names
    private static boolean isShaderPackInUse() {
        try {
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = irisApi.getMethod("getInstance").invoke(null);
            Object result = irisApi.getMethod("isShaderPackInUse").invoke(instance);
            // A non-Boolean result counts as false.
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            try {
                Class<?> irisApi = Class.forName("net.coderbot.iris.api.v0.IrisApi");
                Object instance = irisApi.getMethod("getInstance").invoke(null);
                Object result = irisApi.getMethod("isShaderPackInUse").invoke(instance);
                return result instanceof Boolean b && b;
            } catch (Throwable ignoredToo) {
                // Any failure in either lookup, including the class being absent, reports that no
                // shader pack is in use.
                return false;
            }
        }
    }

    private static class_1921 emissiveOverlayRenderType(
        class_2960 texture,
        boolean shaderPackInUse,
        boolean blur,
        boolean clamp
    ) {
        // With a shader pack, the plain method_42600 type is returned directly, bypassing the
        // custom pipeline and its cache.
        if (shaderPackInUse) {
            return class_1921.method_42600(texture);
        }
        return particleEmissiveOverlay(texture, blur, clamp);
    }

    private static class_1921 particleEmissiveOverlay(class_2960 texture, boolean blur, boolean clamp) {
        ParticleEmissiveKey key = new ParticleEmissiveKey(texture, blur, clamp);
        class_1921 cached = PARTICLE_EMISSIVE_OVERLAY_TYPES.get(key);
        if (cached != null) {
            return cached;
        }
        class_1921 created = tryCreateParticleEmissiveOverlay(texture, blur, clamp);
        // A failed creation caches the method_42600 fallback as well, so creation is tried only
        // once per key.
        if (created == null) {
            created = class_1921.method_42600(texture);
        }
        PARTICLE_EMISSIVE_OVERLAY_TYPES.put(key, created);
        return created;
    }

    private static RenderPipeline createParticleEmissiveOverlayPipeline() {
        try {
            // Reaches the private snippet field and register method by reflection. Any failure, or
            // a snippet of the wrong type, yields class_10799.field_56907.
            Class<?> pipelinesClass = Class.forName("net.minecraft.client.renderer.RenderPipelines");
            Field snippetField = pipelinesClass.getDeclaredField("MATRICES_COLOR_FOG_LIGHT_DIR_SNIPPET");
            snippetField.setAccessible(true);
            Object snippet = snippetField.get(null);
            if (!(snippet instanceof RenderPipeline.Snippet snippetValue)) {
                return class_10799.field_56907;
            }

            Method register = pipelinesClass.getDeclaredMethod("register", RenderPipeline.class);
            register.setAccessible(true);

            // Depth is tested with LEQUAL but never written, so the translucent overlay can draw
            // over equal-depth surfaces without hiding what is drawn after it. Culling is off, so
            // both faces show.
            RenderPipeline pipeline = RenderPipeline.builder(snippetValue)
                .withLocation("pipeline/punchy_particle_emissive_overlay")
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withSampler("Sampler0")
                .withBlend(BlendFunction.TRANSLUCENT)
                .withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
                .build();
            Object result = register.invoke(null, pipeline);
            // The pipeline returned by register is used only if it is a RenderPipeline. Otherwise
            // the stock pipeline is used.
            return result instanceof RenderPipeline value ? value : class_10799.field_56907;
        } catch (Throwable ignored) {
            return class_10799.field_56907;
        }
    }
}
