package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.List;
import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Keeps particle simulation state separately for each arm. Every map is keyed by the arm value, so
 * the two arms never share roots, timing or camera-turn deltas.
 */
public final class ModelPartsParticleSystem {
    private static final EnumMap<class_1306, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> LAST_SIM_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Long> LAST_SIM_NANOS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(class_1306.class);

    /**
     * Advances one arm's particles by the real time since that arm's previous call. It does
     * nothing without a client, a level (field_1687) or an arm, and it returns early when the arm
     * has no particles.
     */
    private static void tickRenderParticles(class_310 client, class_1306 arm) {
        if (client == null || client.field_1687 == null || arm == null) return;

        long nowNanos = System.nanoTime();
        // Recording now before computing dt makes the next call measure from this one, even if
        // this call returns early because there are no particles.
        long lastNanos = LAST_SIM_NANOS.getOrDefault(arm, 0L);
        LAST_SIM_NANOS.put(arm, nowNanos);
        // On the first call there is no previous timestamp, so one 60 Hz frame is assumed.
        float dtSeconds = lastNanos <= 0L ? (1.0F / 60.0F) : (float) ((nowNanos - lastNanos) / 1_000_000_000.0D);
        // dt is passed with the bounds 1/240 s and 0.1 s.
        dtSeconds = class_3532.method_15363(dtSeconds, 1.0F / 240.0F, 0.1F);
        // Converts seconds into 20-per-second ticks. For example, dt = 1/60 s gives tickScale ≈
        // 0.333.
        float tickScale = dtSeconds * 20.0F;

        Matrix4f currentRoot = RENDER_ROOT.get(arm);
        Matrix4f lastRoot = LAST_SIM_ROOT.get(arm);
        Matrix4f localDelta = null;
        if (currentRoot != null && lastRoot != null) {
            // This is inverse(current) × last. It re-expresses a point given under last frame's
            // root in the current root's coordinates. A local-space particle therefore keeps its
            // render-space place while the root moves, instead of being dragged along.
            localDelta = new Matrix4f(currentRoot).invert().mul(lastRoot);
        }
        if (currentRoot != null) {
            // A copy is stored so that later changes to the RENDER_ROOT matrix do not alter the
            // saved previous root.
            LAST_SIM_ROOT.put(arm, new Matrix4f(currentRoot));
        }
        class_243 cameraMotionPixels = resolveCameraMotionPixels(client, arm);
        class_243 cameraTurnPixels = resolveCameraTurnPixels(client, arm, tickScale);
        boolean shaderPackInUse = isShaderPackInUse();
        Matrix4f syntheticCameraTurnLocalDelta = null;
        if (shaderPackInUse && currentRoot != null) {
            Matrix4f currentRootInv = RENDER_ROOT_INV.get(arm);
            Quaternionf cameraTurnDeltaCameraLocal = LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.get(arm);
            if (currentRootInv != null && cameraTurnDeltaCameraLocal != null) {
                Matrix4f cameraDelta = new Matrix4f().rotation(new Quaternionf(cameraTurnDeltaCameraLocal));
                // Conjugates the camera-turn rotation into root-local coordinates: rootInv × turn
                // × root. It is only built when a shader pack is in use and both the inverse root
                // and a turn delta exist.
                syntheticCameraTurnLocalDelta = new Matrix4f(currentRootInv).mul(cameraDelta).mul(currentRoot);
            }
        }

        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) return;
        // The loop runs backwards so that removing index i does not shift entries that have not
        // been visited yet.
        for (int i = particles.size() - 1; i >= 0; i--) {
            RenderParticle p = particles.get(i);
            if (p == null) {
                particles.remove(i);
                continue;
            }

            // Particles age before any release or lock check, so pending or locked particles still
            // expire on time.
            p.ageTicks += tickScale;
            if (p.ageTicks > p.totalTicks) {
                particles.remove(i);
                continue;
            }

            // Once the snapshot is applied, the particle is in world space. It skips the rest of
            // this tick and starts moving on the next one.
            if (p.localSpace && p.pendingWorldRelease && p.pendingReleaseSnapshotReady && applyPendingWorldReleaseSnapshot(p)) {
                continue;
            }

            // A particle that is waiting for release but has no usable snapshot stays frozen in
            // place until one is recorded.
            if (p.localSpace && p.pendingWorldRelease) continue;
            if (p.lockInModel) continue;

            if (p.localSpace && localDelta != null) {
                // For this layer only the translation of the delta is applied. The root's rotation
                // is ignored, and velocity is left unchanged.
                if (p.ignoreItemRotationForLayer) {
                    Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                    p.position = p.position.method_1031(deltaT.x, deltaT.y, deltaT.z);
                } else {
                    Vector4f p4 = new Vector4f((float) p.position.field_1352, (float) p.position.field_1351, (float) p.position.field_1350, 1.0F);
                    localDelta.transform(p4);
                    p.position = new class_243(p4.x, p4.y, p4.z);
                    // w = 0 makes the transform apply rotation and scale but not translation,
                    // which is correct for a direction.
                    Vector4f v4 = new Vector4f((float) p.velocity.field_1352, (float) p.velocity.field_1351, (float) p.velocity.field_1350, 0.0F);
                    localDelta.transform(v4);
                    p.velocity = new class_243(v4.x, v4.y, v4.z);
                }

                if (p.orbit()) {
                    if (p.ignoreItemRotationForLayer) {
                        Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                        p.orbitCenter = p.orbitCenter.method_1031(deltaT.x, deltaT.y, deltaT.z);
                    } else {
                        Vector4f c4 = new Vector4f((float) p.orbitCenter.field_1352, (float) p.orbitCenter.field_1351, (float) p.orbitCenter.field_1350, 1.0F);
                        localDelta.transform(c4);
                        p.orbitCenter = new class_243(c4.x, c4.y, c4.z);
                        Vector4f a4 = new Vector4f((float) p.orbitAxis.field_1352, (float) p.orbitAxis.field_1351, (float) p.orbitAxis.field_1350, 0.0F);
                        localDelta.transform(a4);
                        // The axis is renormalized because any scale in the delta changes its
                        // length.
                        p.orbitAxis = normalizeAxis(new class_243(a4.x, a4.y, a4.z));
                    }
                }
            }
            if (p.localSpace && cameraMotionPixels != null && !p.ignoreItemRotationForLayer) {
                p.position = p.position.method_1020(cameraMotionPixels);
                if (p.orbit()) {
                    p.orbitCenter = p.orbitCenter.method_1020(cameraMotionPixels);
                }
            }
            // Synthetic world-local particles follow the camera turn through the matrix here. The
            // pixel-offset turn below is applied only to the other particles, so the two never
            // both apply.
            if (p.localSpace && p.syntheticWorldLocal && syntheticCameraTurnLocalDelta != null && !p.ignoreItemRotationForLayer) {
                Vector4f pTurn = new Vector4f((float) p.position.field_1352, (float) p.position.field_1351, (float) p.position.field_1350, 1.0F);
                syntheticCameraTurnLocalDelta.transform(pTurn);
                p.position = new class_243(pTurn.x, pTurn.y, pTurn.z);
                Vector4f vTurn = new Vector4f((float) p.velocity.field_1352, (float) p.velocity.field_1351, (float) p.velocity.field_1350, 0.0F);
                syntheticCameraTurnLocalDelta.transform(vTurn);
                p.velocity = new class_243(vTurn.x, vTurn.y, vTurn.z);
                if (p.orbit()) {
                    Vector4f cTurn = new Vector4f((float) p.orbitCenter.field_1352, (float) p.orbitCenter.field_1351, (float) p.orbitCenter.field_1350, 1.0F);
                    syntheticCameraTurnLocalDelta.transform(cTurn);
                    p.orbitCenter = new class_243(cTurn.x, cTurn.y, cTurn.z);
                    Vector4f aTurn = new Vector4f((float) p.orbitAxis.field_1352, (float) p.orbitAxis.field_1351, (float) p.orbitAxis.field_1350, 0.0F);
                    syntheticCameraTurnLocalDelta.transform(aTurn);
                    p.orbitAxis = normalizeAxis(new class_243(aTurn.x, aTurn.y, aTurn.z));
                }
            }
            if (p.localSpace && cameraTurnPixels != null && !p.syntheticWorldLocal && !p.ignoreItemRotationForLayer) {
                p.position = p.position.method_1019(cameraTurnPixels);
                if (p.orbit()) {
                    p.orbitCenter = p.orbitCenter.method_1019(cameraTurnPixels);
                }
            }
            if (p.orbit()) {
                p.orbitAngle += p.orbitAngularVelocity * tickScale;
                class_243 target = p.orbitCenter.method_1019(orbitOffset(p.orbitAxis, p.orbitRadius, p.orbitAngle));
                // The 0.001 floor keeps the division finite when tickScale is tiny. Velocity
                // becomes the displacement per tick that was needed to reach the orbit target.
                double inv = 1.0D / Math.max(0.001F, tickScale);
                p.velocity = target.method_1020(p.position).method_1021(inv);
                p.position = target;
            } else {
                float dragTick = class_3532.method_15363(p.drag, 0.0F, 1.2F);
                // Raising drag to tickScale makes the per-tick drag independent of frame rate. For
                // example, drag 0.9 at tickScale 0.5 gives about 0.949 per frame, and two such
                // frames compound to 0.9. A drag above 1 speeds the particle up.
                double dragScale = Math.pow(dragTick, tickScale);
                p.velocity = p.velocity.method_1021(dragScale);
                // Gravity is added at gravity/20 per tick-scaled step. Over one second, where
                // tickScale sums to 20, velocity changes by exactly gravity.
                p.velocity = p.velocity.method_1031(0.0D, p.gravity / 20.0F * tickScale, 0.0D);
                p.position = p.position.method_1019(p.velocity.method_1021(tickScale));
            }
        }
    }

    /**
     * Converts a pending local-space particle's rendered pose into world position, velocity, orbit
     * center and axis, and stores them as a snapshot. The tick applies the snapshot later. The
     * method returns false on every path.
     */
    private static boolean tryReleaseParticleFromRenderedPose(class_310 client, class_1306 arm, RenderParticle p, class_4587 poseStack, class_243 cameraPos, Quaternionf cameraRot, Vector3f currentRenderPos, boolean shaderPackInUse) {
        if (p == null || !p.localSpace || !p.pendingWorldRelease || poseStack == null || cameraPos == null) return false;
        // With a shader pack the release happens at once; otherwise wait for the particle's release delay.
        long requiredDelay = shaderPackInUse ? 0L : p.worldReleaseDelayNanos;
        if (System.nanoTime() - p.spawnNanos < requiredDelay) return false;
        if (currentRenderPos == null || !isFinite(currentRenderPos)) return false;

        Matrix4f pose = poseStack.method_23760().method_23761();
        boolean releaseRenderVectorsAreCameraSpace = shaderPackInUse;
        class_243 handFallback = (client == null || client.field_1724 == null || arm == null) ? null : resolveHandFallback(client, client.field_1724, arm);
        // Only the layer that ignores item rotation gets the release offset. Other particles use
        // currentRenderPos unchanged.
        Vector3f ghostReleaseOffset = p.ignoreItemRotationForLayer ? ghostReleaseOffsetForRenderPos(arm, cameraRot, shaderPackInUse) : new Vector3f();
        Vector3f adjustedRenderPos = new Vector3f(currentRenderPos).add(ghostReleaseOffset);

        class_243 worldPos;
        if (p.ignoreItemRotationForLayer) {
            class_243 ghostRootWorld = resolveRenderRootBase(client, arm, handFallback);
            Vector3f ghostRootRender = resolveRenderRootRenderDelta(arm);
            if (ghostRootWorld != null && ghostRootRender != null) {
                Vector3f rel = new Vector3f(adjustedRenderPos).sub(ghostRootRender);
                class_243 relWorld = shaderPackInUse
                        ? releaseVectorFromRenderSpace(new Vector4f(rel.x, rel.y, rel.z, 0.0F), cameraRot, true)
                        : new class_243(rel.x, rel.y, rel.z);
                worldPos = ghostRootWorld.method_1019(relWorld);
            } else if (shaderPackInUse) {
                worldPos = cameraSpaceToWorld(client, adjustedRenderPos, arm, handFallback);
                if (worldPos == null || !isFinite(worldPos)) {
                    worldPos = releasePointFromRenderSpace(cameraPos, adjustedRenderPos, cameraRot, true);
                }
            } else {
                worldPos = releasePointFromRenderSpace(cameraPos, adjustedRenderPos, cameraRot, false);
            }
        } else {
            worldPos = releasePointFromRenderSpace(cameraPos, currentRenderPos, cameraRot, releaseRenderVectorsAreCameraSpace);
        }
        Vector4f v4 = new Vector4f((float) p.velocity.field_1352, (float) p.velocity.field_1351, (float) p.velocity.field_1350, 0.0F);
        if (!p.ignoreItemRotationForLayer) {
            pose.transform(v4);
        } else {
            Vector3f scaled = transformVectorIgnoringPoseRotation(pose, new Vector3f(v4.x, v4.y, v4.z));
            v4.set(scaled.x, scaled.y, scaled.z, 0.0F);
        }
        class_243 worldVel;
        if (p.ignoreItemRotationForLayer) {
            class_243 converted = cameraSpaceDirectionToWorld(client, new Vector3f(v4.x, v4.y, v4.z), arm, handFallback);
            worldVel = converted != null ? converted : releaseVectorFromRenderSpace(v4, cameraRot, true);
        } else {
            worldVel = releaseVectorFromRenderSpace(v4, cameraRot, releaseRenderVectorsAreCameraSpace);
        }

        class_243 worldCenter = worldPos;
        // The orbit center is carried as an offset from the particle and then added to worldPos,
        // so the center keeps its position relative to the particle after release.
        if (p.orbitCenter != null) {
            Vector4f centerDelta4 = new Vector4f(
		    	(float) (p.orbitCenter.field_1352 - p.position.field_1352),
		    	(float) (p.orbitCenter.field_1351 - p.position.field_1351),
		    	(float) (p.orbitCenter.field_1350 - p.position.field_1350),
		    	0.0F
		    );
            if (!p.ignoreItemRotationForLayer) {
                pose.transform(centerDelta4);
            } else {
                Vector3f scaled = transformVectorIgnoringPoseRotation(pose, new Vector3f(centerDelta4.x, centerDelta4.y, centerDelta4.z));
                centerDelta4.set(scaled.x, scaled.y, scaled.z, 0.0F);
            }
            class_243 centerDeltaWorld;
            if (p.ignoreItemRotationForLayer) {
                class_243 converted = cameraSpaceDirectionToWorld(client, new Vector3f(centerDelta4.x, centerDelta4.y, centerDelta4.z), arm, handFallback);
                centerDeltaWorld = converted != null ? converted : releaseVectorFromRenderSpace(centerDelta4, cameraRot, true);
            } else {
                centerDeltaWorld = releaseVectorFromRenderSpace(centerDelta4, cameraRot, releaseRenderVectorsAreCameraSpace);
            }
            worldCenter = worldPos.method_1019(centerDeltaWorld);
        }

        // With no axis, +Y is used so that an orbit still has a defined plane after release.
        class_243 worldAxis = p.orbitAxis == null ? new class_243(0.0D, 1.0D, 0.0D) : p.orbitAxis;
        Vector4f a4 = new Vector4f((float) worldAxis.field_1352, (float) worldAxis.field_1351, (float) worldAxis.field_1350, 0.0F);
        if (!p.ignoreItemRotationForLayer) {
            pose.transform(a4);
        } else {
            Vector3f scaled = transformVectorIgnoringPoseRotation(pose, new Vector3f(a4.x, a4.y, a4.z));
            a4.set(scaled.x, scaled.y, scaled.z, 0.0F);
        }
        if (p.ignoreItemRotationForLayer) {
            class_243 converted = cameraSpaceDirectionToWorld(client, new Vector3f(a4.x, a4.y, a4.z), arm, handFallback);
            worldAxis = normalizeAxis(converted != null ? converted : releaseVectorFromRenderSpace(a4, cameraRot, true));
        } else {
            worldAxis = normalizeAxis(releaseVectorFromRenderSpace(a4, cameraRot, releaseRenderVectorsAreCameraSpace));
        }

        // Nothing is written unless all four values are finite, so the snapshot is never left
        // half-filled.
        if (!isFinite(worldPos) || !isFinite(worldVel) || !isFinite(worldCenter) || !isFinite(worldAxis)) return false;
        class_243 localPosBeforeRelease = p.position;
        Vector3f localRenderPosBeforeRelease = new Vector3f(currentRenderPos);
        p.pendingReleaseWorldPos = worldPos;
        p.pendingReleaseWorldVel = worldVel;
        p.pendingReleaseWorldCenter = worldCenter;
        p.pendingReleaseWorldAxis = worldAxis;
        p.pendingReleaseSnapshotReady = true;
        return false;
    }

    private static boolean applyPendingWorldReleaseSnapshot(RenderParticle p) {
        if (p == null || !p.localSpace || !p.pendingWorldRelease || !p.pendingReleaseSnapshotReady) return false;
        // A snapshot that is not finite is discarded rather than applied. The ready flag is
        // cleared so the particle can record a new one.
        if (!isFinite(p.pendingReleaseWorldPos) || !isFinite(p.pendingReleaseWorldVel)
                || !isFinite(p.pendingReleaseWorldCenter) || !isFinite(p.pendingReleaseWorldAxis)) {
            p.pendingReleaseSnapshotReady = false;
            return false;
        }
        p.position = p.pendingReleaseWorldPos;
        p.velocity = p.pendingReleaseWorldVel;
        p.orbitCenter = p.pendingReleaseWorldCenter;
        p.orbitAxis = p.pendingReleaseWorldAxis;
        p.localSpace = false;
        p.pendingWorldRelease = false;
        p.pendingReleaseSnapshotReady = false;
        return true;
    }

    private static class_243 releasePointFromRenderSpace(class_243 cameraPos, Vector3f renderPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        // Without cameraPos this returns class_243.field_1353. Without renderPos it returns
        // cameraPos unchanged.
        if (cameraPos == null || renderPos == null) return cameraPos == null ? class_243.field_1353 : cameraPos;
        // With a shader pack, render vectors are in camera orientation, so they are rotated by
        // cameraRot before being offset from cameraPos.
        if (shaderPackInUse && cameraRot != null) {
            Vector3f rotated = new Vector3f(renderPos).rotate(cameraRot);
            return cameraPos.method_1031(rotated.x, rotated.y, rotated.z);
        }
        return cameraPos.method_1031(renderPos.x, renderPos.y, renderPos.z);
    }

    private static Vector3f transformRenderPoint(Matrix4f pose, class_243 localPos) {
        if (localPos == null) return new Vector3f();
        Vector4f view4 = new Vector4f((float) localPos.field_1352, (float) localPos.field_1351, (float) localPos.field_1350, 1.0F);
        if (pose != null) {
            pose.transform(view4);
        }
        return new Vector3f(view4.x, view4.y, view4.z);
    }

    /**
     * Keeps the pose's translation and per-axis scale but drops its rotation.
     */
    private static Vector3f renderPointIgnoringPoseRotation(Matrix4f pose, class_243 localPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (localPos == null) return new Vector3f();
        if (pose == null) return new Vector3f((float) localPos.field_1352, (float) localPos.field_1351, (float) localPos.field_1350);

        Vector3f translation = pose.getTranslation(new Vector3f());
        // Scale is taken from the lengths of the upper-left 3×3 entries. For example, a rotation
        // scaled uniformly by 2 gives sx = sy = sz = 2.
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m10() * pose.m10() + pose.m20() * pose.m20());
        float sy = (float) Math.sqrt(pose.m01() * pose.m01() + pose.m11() * pose.m11() + pose.m21() * pose.m21());
        float sz = (float) Math.sqrt(pose.m02() * pose.m02() + pose.m12() * pose.m12() + pose.m22() * pose.m22());
        // A zero or non-finite scale falls back to 1, so a degenerate pose leaves that axis
        // unscaled.
        if (!Float.isFinite(sx) || sx <= 0.0F) sx = 1.0F;
        if (!Float.isFinite(sy) || sy <= 0.0F) sy = 1.0F;
        if (!Float.isFinite(sz) || sz <= 0.0F) sz = 1.0F;

        Vector3f localScaled = new Vector3f((float) localPos.field_1352 * sx, (float) localPos.field_1351 * sy, (float) localPos.field_1350 * sz);
        // Without a shader pack, orient the scaled offset by the camera rotation.
        if (!shaderPackInUse && cameraRot != null) {
            localScaled.rotate(cameraRot);
        }

        return new Vector3f(translation.x + localScaled.x,
                translation.y + localScaled.y,
                translation.z + localScaled.z);
    }

    private static Vector3f transformVectorIgnoringPoseRotation(Matrix4f pose, Vector3f localVec) {
        if (localVec == null) return new Vector3f();
        if (pose == null) return new Vector3f(localVec);
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m10() * pose.m10() + pose.m20() * pose.m20());
        float sy = (float) Math.sqrt(pose.m01() * pose.m01() + pose.m11() * pose.m11() + pose.m21() * pose.m21());
        float sz = (float) Math.sqrt(pose.m02() * pose.m02() + pose.m12() * pose.m12() + pose.m22() * pose.m22());
        if (!Float.isFinite(sx) || sx <= 0.0F) sx = 1.0F;
        if (!Float.isFinite(sy) || sy <= 0.0F) sy = 1.0F;
        if (!Float.isFinite(sz) || sz <= 0.0F) sz = 1.0F;
        return new Vector3f(localVec.x * sx, localVec.y * sy, localVec.z * sz);
    }

    private static class_243 releaseVectorFromRenderSpace(Vector4f renderVec, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (renderVec == null) return class_243.field_1353;
        Vector3f v = new Vector3f(renderVec.x, renderVec.y, renderVec.z);
        if (shaderPackInUse && cameraRot != null) {
            v.rotate(cameraRot);
        }
        return new class_243(v.x, v.y, v.z);
    }

    /**
     * Moves worldPos by at least 0.0001 along the direction from cameraPos to worldPos.
     */
    private static class_243 pushBehindLocalLayer(class_243 cameraPos, class_243 worldPos, float bias, Quaternionf cameraRot) {
        if (worldPos == null || !isFinite(worldPos)) return worldPos;
        double distSq = cameraPos == null ? 0.0D : worldPos.method_1025(cameraPos);
        double amount = Math.max(0.0001D, bias);
        if (cameraPos != null && distSq > 1.0e-10D) {
            class_243 dir = worldPos.method_1020(cameraPos).method_1029();
            return worldPos.method_1019(dir.method_1021(amount));
        }
        // When the point sits on the camera, the distance gives no direction. The camera's rotated
        // +Z is used instead, or world +Z if there is no rotation either.
        if (cameraRot != null) {
            Vector3f forward = new Vector3f(0.0F, 0.0F, 1.0F).rotate(cameraRot);
            return worldPos.method_1031(forward.x * amount, forward.y * amount, forward.z * amount);
        }
        return worldPos.method_1031(0.0D, 0.0D, amount);
    }
}
